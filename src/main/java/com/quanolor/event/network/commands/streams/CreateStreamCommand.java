/*
 * Creates a stream on the server from a name and a list of user ids, then copies the new stream
 * and its members into the local store. getParams builds the POST query from both fields. On an ok
 * status, executeOnline inserts the stream row and then its stream_users rows from the response.
 * An offline run only logs a warning.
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

import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONObject;

public class CreateStreamCommand extends JsonServiceCommand implements Parcelable {

	private static final String CREATE_PREFIX = "/streams/create";

	/**
	 * Both values are URL-encoded and users is sent as a JSON array, so name "My trip" with users
	 * a and b gives name=My+trip&users=%5B%22a%22%2C%22b%22%5D.
	 */
	private static final String CREATE_PARAMS = "name=%s&users=%s";

	private String name;
	private List<String> users;

	public CreateStreamCommand(String name, List<String> users) {
		this.name = name;
		this.users = users;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeStringList(users);
	}

	@Override
	protected String getApiPath() {
		return CREATE_PREFIX;
	}

	@Override
	protected String getParams() {

		String params = "";
		try {
			String usersJsonEncoded = URLEncoder.encode(new JSONArray(users).toString(), "UTF-8");
			String nameEncoded = URLEncoder.encode(name, "UTF-8");
			params = String.format(CREATE_PARAMS, nameEncoded, usersJsonEncoded);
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

			JSONObject json = getJsonObject(new HttpPost(url));
			log.d("JSON response: %s", json);

			if (json.getString("status").equalsIgnoreCase("ok")) {
				ContentResolver resolver = context.getContentResolver();

				Uri streamUri = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "stream");
				JSONObject fields = json.getJSONObject("stream");
				ContentValues cv = new ContentValues();

				// The local row takes the id the server assigned, read from the response's stream
				// object.
				String streamId = fields.getString("id");

				cv.put("_id", streamId);
				cv.put("kind", fields.getString("kind"));
				cv.put("name", fields.getString("name"));
				cv.put("is_public", fields.getBoolean("is_public"));

				resolver.insert(streamUri, cv);

				Uri streamUsersUri = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "stream_users");

				// A missing user_ids field throws only after the stream row was inserted, which
				// leaves a stream with no member rows. An empty array skips the bulk insert.
				JSONArray jstreamUsers = fields.getJSONArray("user_ids");

				int length = jstreamUsers.length();
				if (length > 0) {
					ContentValues[] streamUsers = new ContentValues[length];
					for(int i = 0; i < length; i++) {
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
			log.d(String.format("Create stream - Elapsed: [%d]", (System.currentTimeMillis() - stime)));
		}
	}

	public static final Parcelable.Creator<CreateStreamCommand> CREATOR = new Parcelable.Creator<CreateStreamCommand>() {

		@Override
		public CreateStreamCommand createFromParcel(Parcel source) {
			// Reads the name, then the user list into a new LinkedList, in the order writeToParcel
			// wrote them.
			String name = source.readString();
			List<String> users = new LinkedList<String>();
			source.readStringList(users);
			return new CreateStreamCommand(name, users);
		}

		@Override
		public CreateStreamCommand[] newArray(int size) {
			return new CreateStreamCommand[size];
		}
	};

}
