package com.quanolor.event.network.offline;

import android.content.Context;
import android.net.Uri;
import android.os.ResultReceiver;

import com.quanolor.event.network.commands.events.CreatePostWithAttachmentsCommand;
import com.quanolor.event.utils.ImageUploadQueue;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A post saved locally as unsent. The row is keyed by the post's guid, the same key its queued
 * image copies are stored under, so both can be found and dropped together once it is sent.
 */
public class CreatePostOfflineCommand extends OfflineCommand {

	static final String OPERATION = CreatePostOfflineCommand.class.getSimpleName();

	private final JSONObject event;
	private final Uri[] attachments;

	/**
	 * Playback builds instances with this constructor and only calls execute(UUID) on them.
	 */
	public CreatePostOfflineCommand(Context context) {
		super(context);
		event = null;
		attachments = null;
	}

	public CreatePostOfflineCommand(Context context, JSONObject event, Uri[] attachments) {
		super(context);
		this.event = event;
		this.attachments = attachments;
	}

	@Override
	public UUID createOfflineRequest() {
		// Data is the post JSON, extra a JSON array of the queued attachment URIs.
		try {
			JSONArray uris = new JSONArray();
			for (Uri uri : attachments) {
				uris.put(uri.toString());
			}
			return add(new OfflineRequest(OPERATION, event.toString(), uris.toString()),
					UUID.fromString(event.getString("guid")));
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public boolean execute(UUID guid) {
		OfflineRequest request = get(guid);
		StatusResultReceiver result = new StatusResultReceiver();
		try {
			JSONArray array = new JSONArray(request.extra);
			Uri[] uris = new Uri[array.length()];
			for (int i = 0; i < uris.length; i++) {
				uris[i] = Uri.parse(array.getString(i));
			}
			new Post(new JSONObject(request.data), uris, result).execute(context);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		// Reports only a result code sent before execute returned.
		if (result.getStatus()) {
			new ImageUploadQueue(context).purge(guid);
		}
		return result.getStatus();
	}

	private static class Post extends CreatePostWithAttachmentsCommand {

		public Post(JSONObject event, Uri[] images, ResultReceiver r) {
			super(event, images, r);
		}

		@Override
		protected void execute(Context context) {
			super.execute(context);
		}
	}
}
