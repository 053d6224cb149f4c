/*
 * Fetches one user's plans by handing a user-specific filter to GetAllEventsCommand; only userId
 * travels through the Parcel.
 */
package com.quanolor.event.network.commands.user;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.quanolor.event.network.JsonServiceCommand;
import com.quanolor.event.network.commands.tabs.GetAllEventsCommand;

public class GetPlansCommand extends JsonServiceCommand {

	/**
	 * String.format puts userId into the %d slot, so user 42 yields a who clause matching user_id
	 * value 42 and a when clause on plans.
	 */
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
		// The plans are an events feed: fetched and stored as GetAllEventsCommand does it.
		new GetAllEventsCommand(0, String.format(filter, userId), GetAllEventsCommand.DEFAULT_VALUE, 0, false, null).execute(context);
	}

	@Override
	protected void executeOffline(Context context) {
		// Offline it only logs; nothing is fetched or stored.
		log.w(GetPlansCommand.class.getName() + ": command not maintained in offline mode");
	}

	@Override
	protected String getApiPath() {
		return null;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This single long is exactly what createFromParcel reads back.
		dest.writeLong(userId);
	}
}
