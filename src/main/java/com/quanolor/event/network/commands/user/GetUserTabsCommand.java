/*
 * Downloads the tab list of a user, or of the signed-in user when no id is given, and bulk-inserts
 * one user_tab row per tab. executeOnline builds the request, maps each JSON tab to ContentValues,
 * inserts the batch and reports a result code to the receiver. The parcel methods carry the id and
 * the receiver.
 */
package com.quanolor.event.network.commands.user;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;

import com.quanolor.event.network.JsonServiceCommand;
import com.quanolor.event.store.GlomperStore;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetUserTabsCommand extends JsonServiceCommand {
	/**
	 * Marker that makes the request go to users/self/tabs instead of a numeric id; for example, id
	 * 7 gives users/7/tabs.
	 */
	private static final long SELF_UID = -1;

	private final long userId;
	private final ResultReceiver receiver;

	public GetUserTabsCommand(ResultReceiver reciever) {
		this(SELF_UID, reciever);
	}

	public GetUserTabsCommand(long userId, ResultReceiver receiver) {
		this.userId = userId;
		this.receiver = receiver;
	}

	@Override
	protected void executeOffline(Context context) {
		// Only logs; no request is made and no result is sent to the receiver.
		log.w("%s no offline support yet", getClass().getSimpleName());
	}

	@Override
	protected void executeOnline(Context context) {
		int resultCode = RESULT_OK;
		long stime = System.currentTimeMillis();

		try {
			final String url = getUriBuilder(context)
					.appendPath("users")
					.appendPath((SELF_UID != userId) ? Long.toString(userId) : "self")
					.appendPath("tabs")
					.build().toString();

			log.d("Request to %s", url);

			JSONArray json = getJsonArray(new HttpGet(url));
			log.d("JSON response: %s", json);

			long sstime = System.currentTimeMillis();

			int size = json.length();
			ContentValues[] list = new ContentValues[size];

			// Keys read with getInt or getString throw JSONException when absent, which aborts
			// before bulkInsert, so one bad tab stores nothing. tab_object_id and tab_object_type
			// fall back to 0 and an empty string.
			for (int i = 0; i < size; i++) {
				JSONObject tab = json.getJSONObject(i);

				// 4 is only an initial capacity; the map grows to hold the nine values put below.
				ContentValues values = new ContentValues(4);
				values.put("_id", tab.getInt("id"));
				values.put("name", tab.getString("name"));
				// Both dates are stored as the millisecond value from getTime on the parsed date.
				values.put("created_at", parseJsonDate(tab.getString("created_at")).getTime());
				values.put("updated_at", parseJsonDate(tab.getString("updated_at")).getTime());
				values.put("order_", tab.getString("order"));
				values.put("filters", tab.getString("filters"));
				values.put("tab_object_id", tab.optInt("tab_object_id"));
				values.put("tab_objectType", tab.optString("tab_object_type"));
				values.put("user_id", tab.getString("user_id"));

				list[i] = values;
			}

			ContentResolver resolver = context.getContentResolver();
			Uri uri = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "user_tab");
			resolver.bulkInsert(uri, list);

			log.d("Updated %d places in %d millis", json.length(), (System.currentTimeMillis() - sstime));
		} catch (Exception e) {
			resultCode = RESULT_EXCEPTION;
			log.e(e, "Cannot load data");
		} finally {
			// Runs on success and failure alike, so the receiver always learns RESULT_OK or
			// RESULT_EXCEPTION.
			sendResult(receiver, resultCode);
			log.d("Elapsed %s millis [%d]", System.currentTimeMillis() - stime, Thread.currentThread().getId());
		}
	}

	public static final Parcelable.Creator<GetUserTabsCommand> CREATOR = new Parcelable.Creator<GetUserTabsCommand>() {
		@Override
		public GetUserTabsCommand createFromParcel(Parcel source) {
			return new GetUserTabsCommand(source.readLong(), (ResultReceiver) source
					.readParcelable(GetUserTabsCommand.class.getClassLoader()));
		}

		@Override
		public GetUserTabsCommand[] newArray(int size) {
			return new GetUserTabsCommand[size];
		}
	};

	@Override
	protected String getApiPath() {
		return null;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(userId);
		dest.writeParcelable(receiver, flags);
	}

	/**
	 * Builds the URL by plain concatenation with no encoding: host h, userId 5 and token t give
	 * h/users/5/tabs?access_token=t.
	 */
	public static Uri getUrl(String token, String host, String userId) {
		return Uri.parse(new StringBuilder().append(host).append("/users/").append(userId).append("/tabs")
				.append("?access_token=").append(token).toString());
	}

}
