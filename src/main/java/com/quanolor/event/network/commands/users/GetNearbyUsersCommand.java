/*
 * Fetches users near an optional location, stores them as user rows, and keeps a _nearby counter
 * column marking which stored users were in the latest answer. executeOnline ages the existing
 * marks, inserts the fresh list, clears marks still above 1 and then notifies observers once. An
 * empty answer changes nothing in the store. The parcel methods write a presence flag before the
 * Location so a null location survives the round trip.
 */
package com.quanolor.event.network.commands.users;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;

import com.quanolor.event.network.JsonServiceCommand;
import com.quanolor.event.network.commands.util.JsonParserHelper;
import com.quanolor.event.store.GlomperStore;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetNearbyUsersCommand extends JsonServiceCommand {
	private final Location location;
	private final ResultReceiver result;

	/**
	 * Observers get the single notification on this plain URI; the writes use the variant with the
	 * skipnotify fragment and tryToUpdate=1.
	 */
	private static final Uri URI_USERS = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "users/user");
	private static final Uri URI_USERS_NO_NOTIFY = URI_USERS.buildUpon().fragment("skipnotify")
			.appendQueryParameter("tryToUpdate", "1").build();

	public GetNearbyUsersCommand(Location location) {
		this(location, null);
	}

	public GetNearbyUsersCommand(Location location, ResultReceiver result) {
		this.location = location;
		this.result = result;
	}

	@Override
	protected void executeOffline(Context context) {
		log.w("%s no offline support yet", getClass().getSimpleName());
		sendResult(result, RESULT_OK);
	}

	@Override
	protected void executeOnline(Context context) {
		long stime = System.currentTimeMillis();
		int resultCode = RESULT_OK;
		try {
			Uri.Builder builder = getUriBuilder(context);
			builder.appendPath("users");
			builder.appendPath("nearby");
			// Without a location the request carries no coordinates; a latitude of 48.5 is sent as
			// latitude=48.5.
			if (location != null) {
				builder.appendQueryParameter("latitude", Double.toString(location.getLatitude()));
				builder.appendQueryParameter("longitude", Double.toString(location.getLongitude()));
			}
			String uri = builder.build().toString();
			log.d("Request to %s", uri);

			JSONArray json = getJsonArray(new HttpGet(uri));
			log.d("JSON response: %s", json);

			long sstime = System.currentTimeMillis();

			int size = json.length();
			ContentResolver resolver = context.getContentResolver();
			ContentValues[] list = new ContentValues[size];
			// Skipping on an empty list keeps the old marks and avoids a notification when nothing
			// was received.
			if (size > 0) {
				// age the existing nearby marks before the fresh list is stored
				ContentValues values = new ContentValues(1);
				values.put("_nearby", "_nearby+1");
				resolver.update(URI_USERS_NO_NOTIFY, values, "_nearby>0", null);
			}
			for (int i = 0; i < size; i++) {
				JSONObject user = json.getJSONObject(i);
				list[i] = JsonParserHelper.buildUserContentValues(user, timestamp);
			}
			// The clear step must follow the insert: only rows whose counter is still above 1
			// after the fresh list is stored are reset to 0.
			if (size > 0) {
				resolver.bulkInsert(URI_USERS_NO_NOTIFY, list);
				// clear the marks of users that were not in the fresh list
				ContentValues values = new ContentValues(1);
				values.put("_nearby", 0);
				resolver.update(URI_USERS_NO_NOTIFY, values, "_nearby>1", null);
				resolver.notifyChange(URI_USERS, null);
			}
			log.d("Updated %d places in %d millis", json.length(), (System.currentTimeMillis() - sstime));
		} catch (Exception e) {
			resultCode = RESULT_EXCEPTION;
			log.e(e, "Cannot load data");
		} finally {
			log.d("Elapsed %s millis [%d]", System.currentTimeMillis() - stime, Thread.currentThread().getId());
			sendResult(result, resultCode);
		}
	}

	public static final Parcelable.Creator<GetNearbyUsersCommand> CREATOR = new Parcelable.Creator<GetNearbyUsersCommand>() {
		@Override
		public GetNearbyUsersCommand[] newArray(int size) {
			return new GetNearbyUsersCommand[size];
		}

		@Override
		public GetNearbyUsersCommand createFromParcel(Parcel source) {
			// The leading int says whether a Location follows; it is read with Location.CREATOR
			// directly, matching location.writeToParcel on the write side.
			Location location = (source.readInt() > 0) ? Location.CREATOR.createFromParcel(source) : null;
			ResultReceiver reciever = (ResultReceiver) source.readParcelable(GetNearbyUsersCommand.class
					.getClassLoader());
			return new GetNearbyUsersCommand(location, reciever);
		}
	};

	@Override
	protected String getApiPath() {
		return null;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt((location != null) ? 1 : 0);
		if (location != null) {
			location.writeToParcel(dest, flags);
		}
		dest.writeParcelable(result, flags);
	}
}
