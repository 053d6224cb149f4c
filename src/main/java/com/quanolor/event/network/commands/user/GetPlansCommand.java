package com.quanolor.event.network.commands.user;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.quanolor.event.network.JsonServiceCommand;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;

public class GetPlansCommand extends JsonServiceCommand {

	private String filter = "{\"who\":[{\"dataIndex\":\"user_id\",\"value\":%d}],\"when\":[{\"dataIndex\":\"plans\"}]}";

	private long userId;

	public GetPlansCommand(long userId) {
		this.userId = userId;
	}

	public static final Parcelable.Creator<GetPlansCommand> CREATOR = new Parcelable.Creator<GetPlansCommand>() {
		@Override
		public GetPlansCommand createFromParcel(Parcel source) {
			return new GetPlansCommand(source.readLong());
		}

		@Override
		public GetPlansCommand[] newArray(int size) {
			return new GetPlansCommand[size];
		}
	};

	@Override
	protected void executeOnline(Context context) {
		try {
			Uri.Builder builder = getUriBuilder(context);
			builder.appendPath("sources");
			builder.appendPath("feed");
			builder.appendQueryParameter("filters", String.format(filter, userId));
			String url = builder.build().toString();
			log.d("GetAllEventsCommand: Request to %s", url);

			JSONArray response = getJsonArray(new HttpPost(url));
			int size = response.length();
			log.d("GetAllEventsCommand: JSON response: %s", response);

		} catch (Exception e) { // possible exceptions in getJsonArray
		}
	}

	@Override
	protected void executeOffline(Context context) {
		log.w(GetPlansCommand.class.getName() + ": command not maintained in offline mode");
	}

	@Override
	protected String getApiPath() {
		return null;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only userId is parcelled; the filter is the field's initial value after
		// createFromParcel.
		dest.writeLong(userId);
	}
}
