/*
 * executeOnline builds a GET request from getApiPath and getParams through the inherited
 * getCommandUrl and reads a JSON object answer. It inserts a stream_users row only when the status
 * is ok; any failure is logged and nothing is stored. An offline run only logs a warning, and both
 * ids travel through the parcel in the order they are written.
 */
package com.quanolor.event.network.commands.streams;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.quanolor.event.network.JsonServiceCommand;
import com.quanolor.event.store.GlomperStore;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

/**
 * Asks the server to add userId to streamId; on success the member row is stored locally.
 */
public class AddUserToStream extends JsonServiceCommand {

	private static final String ADD_USER_PREFIX = "/streams/%s/add_user";

	private String streamId;
	private String userId;

	public AddUserToStream(String streamId, String userId) {
		this.streamId = streamId;
		this.userId = userId;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(streamId);
		dest.writeString(userId);
	}

	@Override
	protected String getParams() {
		// The user id is appended as is, without URL encoding, so userId u9 gives user=u9.
		return "user=" + userId;
	}

	@Override
	protected String getApiPath() {
		return String.format(ADD_USER_PREFIX, streamId);
	}

	@Override
	protected void executeOffline(Context context) {
		log.w("%s no offline support yet", getClass().getSimpleName());
	}


	@Override
	protected void executeOnline(Context context) {
		final long stime = System.currentTimeMillis();
		try {
			String url = getCommandUrl(context);
			log.d("Request to %s", url);

			JSONObject json = getJsonObject(new HttpGet(url));
			log.d("JSON response: %s", json);

			// The status check ignores case, so OK also counts. A missing status field throws and
			// lands in the catch below.
			if (json.getString("status").equalsIgnoreCase("ok")) {
				ContentValues cv = new ContentValues();
				cv.put("stream_id", streamId);
				cv.put("user_id", userId);
				context.getContentResolver().insert(Uri.withAppendedPath(GlomperStore.CONTENT_URI, "stream_users"), cv);
			}

		} catch (Exception e) {
			// Every exception is logged and dropped, so no row is written.
			log.e(e, "Cannot load data");
		} finally {
			log.d(String.format("Create stream - Elapsed: [%d]", (System.currentTimeMillis() - stime)));
		}
	}

	public static final Parcelable.Creator<AddUserToStream> CREATOR = new Parcelable.Creator<AddUserToStream>() {

		@Override
		public AddUserToStream createFromParcel(Parcel source) {
			return new AddUserToStream(source.readString(),
					source.readString());
		}

		@Override
		public AddUserToStream[] newArray(int size) {
			return new AddUserToStream[size];
		}
	};

}
