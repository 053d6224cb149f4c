/*
 * Parcelable command that GETs a JSON array of users from a stored Uri, turns each element into a
 * user row and bulk-inserts the rows through the content resolver. Only the Uri is written to the
 * parcel, and CREATOR rebuilds the command from that Uri alone. Offline execution only logs a
 * warning.
 */
package com.quanolor.event.network.commands;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.quanolor.event.network.JsonServiceCommand;
import com.quanolor.event.network.commands.util.JsonParserHelper;
import com.quanolor.event.store.GlomperStore;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONObject;

public class UsersCommand extends JsonServiceCommand {

	public static final Parcelable.Creator<UsersCommand> CREATOR = new Parcelable.Creator<UsersCommand>() {

		@Override
		public UsersCommand createFromParcel(Parcel source) {
			return new UsersCommand(Uri.CREATOR.createFromParcel(source));
		}

		@Override
		public UsersCommand[] newArray(int size) {
			return new UsersCommand[size];
		}
	};

	private final Uri uri;

	public UsersCommand(Uri uri) {
		this.uri = uri;
	}

	@Override
	protected void executeOffline(Context context) {
		log.w("%s no offline support yet", getClass().getSimpleName());
	}

	@Override
	protected void executeOnline(Context context) {
		long stime = System.currentTimeMillis();
		try {
			log.d("Request to %s", this.uri.getPath());

			// Any failure in the fetch, the parse or the insert is caught below and only logged.
			// bulkInsert runs only after every row has been built.
			JSONArray json = getJsonArray(new HttpGet(this.uri.toString()));
			log.d("JSON response: %s", json);

			long sstime = System.currentTimeMillis();
			int size = json.length();

			ContentValues[] list = new ContentValues[size];

			for (int i = 0; i < size; i++) {
				JSONObject user = json.getJSONObject(i);
				list[i] = JsonParserHelper.buildUserContentValues(user, timestamp);
			}

			ContentResolver resolver = context.getContentResolver();

			Uri uri = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "users/user");
			// The insert goes to the users/user path under the store's content URI, with
			// tryToUpdate=1 appended as a query parameter.
			uri = uri.buildUpon().appendQueryParameter("tryToUpdate", "1").build();

			resolver.bulkInsert(uri, list);

			log.d("Updated %d places in %d millis", json.length(), System.currentTimeMillis() - sstime);
		} catch (Exception e) {
			log.e(e, "Cannot load data");
		} finally {
			// This total includes the network request, unlike the earlier timing, which starts
			// after the response has arrived.
			log.d("Elapsed %s millis [%d]", System.currentTimeMillis() - stime, Thread.currentThread().getId());
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		uri.writeToParcel(dest, flags);
	}

	@Override
	protected String getApiPath() {
		return null;
	}
}
