/*
 * Deletes a stream on the server with a POST request. When the server answers with status ok, it
 * removes the stream and its stream_users rows locally. The id removed locally is the one in the
 * response's stream object. Any exception is logged and stops the local cleanup, and an offline
 * run only logs a warning.
 */
package com.quanolor.event.network.commands.streams;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.quanolor.event.network.JsonServiceCommand;
import com.quanolor.event.store.GlomperStore;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONObject;

public class DeleteStreamCommand extends JsonServiceCommand {

	private static final String DELETE_PREFIX = "/api/streams/%s/delete";

	private String streamId;

	public DeleteStreamCommand(String streamId) {
		this.streamId = streamId;
	}

	/**
	 * Only the id is parceled, and CREATOR reads it back.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(streamId);
	}

	@Override
	protected String getApiPath() {
		return String.format(DELETE_PREFIX, streamId);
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
				JSONObject feed = json.getJSONObject("stream");

				// This local variable hides the field, so the local delete uses the id the server
				// reports.
				String streamId = feed.getString("id");

				// Member rows are removed only when the stream delete removed at least one row, so
				// a stream that is not stored locally leaves its stream_users rows untouched.
				if (resolver.delete(Uri.withAppendedPath(streamUri, streamId), null, null) > 0) {
					Uri streamUsersUri = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "stream_users" + "/" + streamId);
					resolver.delete(streamUsersUri, null, null);
				}
			}
		} catch (Exception e) {
			log.e(e, "Cannot load data");
		} finally {
			log.d(String.format("Delete stream - Elapsed: [%d]", (System.currentTimeMillis() - stime)));
		}
	}

	public static final Parcelable.Creator<DeleteStreamCommand> CREATOR = new Parcelable.Creator<DeleteStreamCommand>() {

		@Override
		public DeleteStreamCommand createFromParcel(Parcel source) {
			return new DeleteStreamCommand(source.readString());
		}

		@Override
		public DeleteStreamCommand[] newArray(int size) {
			return new DeleteStreamCommand[size];
		}
	};

}
