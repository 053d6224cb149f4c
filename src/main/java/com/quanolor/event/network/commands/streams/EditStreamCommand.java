/*
 * getParams encodes the new name and a JSON array of user ids, and executeOnline sends them with a
 * GET request built by getCommandUrl. On an ok status, it writes kind, name and is_public to the
 * stream row chosen by the response's id. It then deletes every stream_users row for that id and
 * rebuilds them from user_ids. Errors are logged and end the run; an offline run only logs a
 * warning.
 */
package com.quanolor.event.network.commands.streams;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.quanolor.event.network.JsonServiceCommand;
import com.quanolor.event.store.GlomperStore;

import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends a new name and member list for streamId, then updates the local stream row and replaces
 * its member rows with those of the response.
 */
public class EditStreamCommand extends JsonServiceCommand {

	private static final String EDIT_PREFFIX = "/streams/%s/edit";

	/**
	 * For name "My trip" and user a this gives name=My+trip&users=%5B%22a%22%5D, with both values
	 * URL-encoded.
	 */
	private static final String EDIT_PARAMS = "name=%s&users=%s";
	private String streamId;
	private String name;
	private List<String> users;

	public EditStreamCommand(String streamId, String name,
			List<String> users) {
		this.streamId = streamId;
		this.name = name;
		this.users = users;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(streamId);
		dest.writeString(name);
		dest.writeStringList(users);
	}

	@Override
	protected String getApiPath() {
		return String.format(EDIT_PREFFIX, streamId);
	}

	@Override
	protected String getParams() {

		String params = "";
		try {
			String usersJsonEncoded = URLEncoder.encode(new JSONArray(users).toString(), "UTF-8");
			String nameEncoded = URLEncoder.encode(name, "UTF-8");
			params = String.format(EDIT_PARAMS, nameEncoded, usersJsonEncoded);
		} catch (Exception e) {
			log.e(e, "Create stream - params enconding problem");
		}
		return params;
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

			if (json.getString("status").equalsIgnoreCase("ok")) {

				JSONObject fields = json.getJSONObject("stream");
				// The id from the response, not the field, selects the rows to update and relink.
				String streamId = fields.getString("id");

				ContentResolver resolver = context.getContentResolver();

				Uri streamUri = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "stream" + "/" + streamId);

				ContentValues cv = new ContentValues();
				cv.put("kind", fields.getString("kind"));
				cv.put("name", fields.getString("name"));
				cv.put("is_public", fields.getBoolean("is_public"));

				// Only kind, name and is_public change. If one of them is missing, the read throws
				// before the update and the local row stays as it was.
				resolver.update(streamUri, cv, null, null);

				Uri streamUsersUri = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "stream_users");

				// user_ids is read before the delete, so if the array is missing the exception
				// comes while the old member rows still exist.
				JSONArray jstreamUsers = fields.getJSONArray("user_ids");
				// The old members are cleared first. With an empty user_ids array nothing is
				// inserted, and the stream ends with no member rows.
				resolver.delete(streamUsersUri, "stream_id = ?", new String[] {streamId});

				int length = jstreamUsers.length();
				if (length > 0) {
					ContentValues[] streamUsers = new ContentValues[length];
					for (int i = 0; i < length; i++) {
						streamUsers[i] = new ContentValues();
						streamUsers[i].put("stream_id", streamId);
						streamUsers[i].put("user_id", jstreamUsers.getString(i));
					}
					resolver.bulkInsert(streamUsersUri, streamUsers);
				}
			}
		} catch (Exception e) {
			log.e(e, "Cannot load data");
		} finally {
			log.d(String.format("Edit stream - Elapsed: [%d]", (System.currentTimeMillis() - stime)));
		}
	}

	public static final Parcelable.Creator<EditStreamCommand> CREATOR = new Parcelable.Creator<EditStreamCommand>() {

		@Override
		public EditStreamCommand createFromParcel(Parcel source) {
			String streamId = source.readString();
			String name = source.readString();
			List<String> users = new LinkedList<String>();
			source.readStringList(users);
			return new EditStreamCommand(streamId, name, users);
		}

		@Override
		public EditStreamCommand[] newArray(int size) {
			return new EditStreamCommand[size];
		}
	};
}
