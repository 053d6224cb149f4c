/*
 * Fetches users/{current user id}/contacts and, for each returned group, replaces that group's
 * membership rows, then bulk-inserts all group rows at once. The command keeps no state: nothing
 * is parcelled, and the constructor argument is not retained. Errors are only logged, and nothing
 * is reported back to a caller.
 */
package com.quanolor.event.network.commands.user;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.quanolor.event.network.JsonServiceCommand;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.Storage;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the current user's contact groups and their members
 * 
 */
public class GetContactsCommand extends JsonServiceCommand {

	/**
	 * Holds no fields, so every instance behaves the same, including one recreated from a parcel.
	 */
	public GetContactsCommand(final Uri uri) {
	}


	@Override
	public void writeToParcel(final Parcel out, final int flags) {
	}

	public static final Parcelable.Creator<GetContactsCommand> CREATOR = new Parcelable.Creator<GetContactsCommand>() {
		@Override
		public GetContactsCommand createFromParcel(final Parcel in) {
			return new GetContactsCommand(null);
		}

		@Override
		public GetContactsCommand[] newArray(final int size) {
			return new GetContactsCommand[size];
		}
	};

	@Override
	protected void executeOffline(final Context context) {
		// Offline, the command only logs a warning.
		log.w("%s no offline support yet", this.getClass().getSimpleName());
	}

	@Override
	protected void executeOnline(final Context context) {
		final long stime = System.currentTimeMillis();
		try {
			final Uri.Builder builder = getUriBuilder(context);
			builder.appendPath("users");
			builder.appendPath(Storage.getUserIdFromPreference(context));
			builder.appendPath("contacts");
			final String uri = builder.build().toString();
			log.d("Request to %s", uri);
			final JSONObject response = getJsonObject(new HttpGet(uri));
			log.d("JSON response: %s", response);
			final long sstime = System.currentTimeMillis();
			final ContentResolver cr = context.getContentResolver();
			Uri uri_users_in_group = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "users_in_group");
			Uri uri_groups = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "groups");
			JSONArray jsonArray = response.getJSONArray("groups");
			int size = jsonArray.length();
			ContentValues[] values_groups = new ContentValues[size];
			
			for (int i = 0; i < size; i++) {
				JSONObject group = jsonArray.getJSONObject(i);
				ContentValues cvGroup = new ContentValues(4);
				
				// A group without an id gets -1, used as both its row id and its members'
				// group_id.
				int gid = group.optInt("id", -1);
				cvGroup.put("_id", gid);
				
				// getString and getJSONArray throw on missing keys, which aborts the loop.
				// Memberships replaced for earlier groups remain, but no group rows are inserted.
				String nGroup = group.getString("name");
				cvGroup.put("name", nGroup);
				
				String k = group.getString("kind");
				cvGroup.put("kind", k);
				
				String isPublic = group.getString("is_public");
				cvGroup.put("is_public", isPublic);

				JSONArray userIds = group.getJSONArray("user_ids");
				
				ContentValues[] values = new ContentValues[userIds.length()];
				for (int j = 0; j < values.length; j++) {
					
					ContentValues cv = new ContentValues();
					int id = userIds.getInt(j);
					cv.put("group_id", gid);
					cv.put("user_id", id);
					values[j] = cv;

				}
				// Membership is replaced per group; groups absent from the response keep their old
				// member rows.
				cr.delete(uri_users_in_group, "group_id = ?", new String[] {String.valueOf(gid)});
				cr.bulkInsert(uri_users_in_group, values);

				values_groups[i] = cvGroup;
				
				
			}
			// Group rows are inserted only after every group has been parsed successfully.
			cr.bulkInsert(uri_groups, values_groups);
			// The logged count is response.length(), the number of keys in the response object.
			log.d("Updated %d places in %d millis", response.length(), System.currentTimeMillis() - sstime);
		} catch (final Exception e) {
			log.e(e, "Cannot load data");
		} finally {
			log.d("Elapsed %s millis [%d]", (System.currentTimeMillis() - stime), Thread.currentThread().getId());
		}
	}

	@Override
	protected String getApiPath() {
		return null;
	}

}
