/*
 * Fetches posts by id and writes them through the same content URIs the subscription command uses,
 * then rebuilds the stream cache for them. Online, executeOnline fetches, parses via
 * SubscriptionAdapter, inserts, rebuilds and notifies, and its finally block sends exactly one
 * result code to the receiver. Offline, it only reports success. The ids and receiver are carried
 * through a Parcel, written and read in the same order.
 */
package com.quanolor.event.network.commands.tabs;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;

import com.quanolor.event.network.JsonServiceCommand;
import com.quanolor.event.network.commands.SubscriptionAdapter;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.LocalProviderManager;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

/**
 * Reloads given posts (for example an event after the user answered it): GET posts/{ids} answers
 * in the shape of posts/subscription (users, posts, places), which is stored and cached like a
 * subscription page, without moving the subscription's serial.
 */
public class GetSubscriptionPostsCommand extends JsonServiceCommand {

	private final String postIds;

	private final ResultReceiver receiver;

	/**
	 * @param postIds server post ids, comma-separated
	 */
	public GetSubscriptionPostsCommand(String postIds, ResultReceiver receiver) {
		this.postIds = postIds;
		this.receiver = receiver;
	}

	/**
	 * Public so other commands can run it on their own thread.
	 */
	@Override
	public void execute(Context context) {
		super.execute(context);
	}

	@Override
	protected void executeOnline(Context context) {
		// Stays RESULT_OK unless a step below throws; the finally block sends it either way, so
		// the receiver hears back once per run.
		int resultCode = RESULT_OK;
		final ContentResolver resolver = context.getContentResolver();
		try {
			// The whole comma-separated id string becomes one path segment after "posts", so one
			// request covers every id.
			final String url = getUriBuilder(context).appendPath("posts").appendPath(postIds).build().toString();
			log.d("GetSubscriptionPostsCommand: request %s", url);
			final JSONObject json = getJsonObject(new HttpGet(url));

			final SubscriptionAdapter.SubscriptonValues values = new SubscriptionAdapter(context, timestamp, false)
					.toContentValues(json);
			// All five row sets are stored before the cache rebuild, which works from values.posts
			// and so runs after the rows just inserted.
			resolver.bulkInsert(GetSubscriptionCommand.URI_USERS, values.users);
			resolver.bulkInsert(GetSubscriptionCommand.URI_IMAGES, values.items);
			resolver.bulkInsert(GetSubscriptionCommand.URI_DOTS, values.dots);
			resolver.bulkInsert(GetSubscriptionCommand.URI_PLACES, values.places);
			resolver.bulkInsert(GetSubscriptionCommand.URI_STREAMS, values.posts);
			LocalProviderManager.rebuildStreamCache(context, values.posts, true);
			// Observers of the stream view are told to requery only after the cache holds the
			// reloaded posts.
			resolver.notifyChange(GlomperStore.contentUri("stream/view"), null);
		} catch (Exception e) {
			resultCode = RESULT_EXCEPTION;
			log.e(e, "GetSubscriptionPostsCommand: cannot load posts %s", postIds);
		} finally {
			sendResult(receiver, resultCode);
		}
	}

	@Override
	protected void executeOffline(Context context) {
		log.w("%s no offline support yet", getClass().getSimpleName());
		// Reports RESULT_OK without loading anything, so a caller waiting on the receiver is still
		// answered.
		sendResult(receiver, RESULT_OK);
	}

	@Override
	protected String getApiPath() {
		// executeOnline builds its own URL from getUriBuilder, so no API path is supplied.
		return null;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Field order here must match createFromParcel: the id string first, then the receiver.
		dest.writeString(postIds);
		dest.writeParcelable(receiver, flags);
	}

	public static final Parcelable.Creator<GetSubscriptionPostsCommand> CREATOR = new Parcelable.Creator<GetSubscriptionPostsCommand>() {

		@Override
		public GetSubscriptionPostsCommand[] newArray(int size) {
			return new GetSubscriptionPostsCommand[size];
		}

		@Override
		public GetSubscriptionPostsCommand createFromParcel(Parcel source) {
			return new GetSubscriptionPostsCommand(source.readString(),
					(ResultReceiver) source.readParcelable(GetSubscriptionPostsCommand.class.getClassLoader()));
		}
	};
}
