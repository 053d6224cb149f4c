/*
 * Loads one page of an event's feed from the server and stores the events, their recent comments,
 * users, places, dots and images through the content provider. executeOnline builds a POST to
 * sources/feed with a place_id filter, count and paging parameters, and turns each returned object
 * into ContentValues. It gathers these in the instance's maps and lists, then writes them in one
 * pass through bulkInsert and rebuilds the stream cache. In every case it ends by notifying the
 * event's URI and sending count, new and hasMore to the ResultReceiver.
 */
package com.quanolor.event.network.commands.tabs;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.util.Log;

import com.quanolor.event.network.JsonServiceCommand;
import com.quanolor.event.network.commands.SubscriptionPostAdapter;
import com.quanolor.event.network.commands.util.JsonParserHelper;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.LocalProviderManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetEventFeedCommand extends JsonServiceCommand {

	/**
	 * Page size used when the caller passes a count of -1.
	 */
	public static final int MAX_COUNT = 20;
	/**
	 * Base URI notified when a load ends; the local event id is appended to it.
	 */
	public static final Uri URI_NOTIFY = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "posts/event");
	private final ResultReceiver receiver;
	/**
	 * -1 means use MAX_COUNT; zero or any other negative value sends no count parameter.
	 */
	private int count;
	/**
	 * -1 means read the paging id from local rows; zero or less after that sends no paging
	 * parameter.
	 */
	private long lastId;
	private long localId;
	private long remotePostId;
	private boolean recent;
	private String filters;

	protected final static Uri URI_EVENTS = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "stream/posts").buildUpon().fragment("skipnotify").appendQueryParameter("tryToUpdate", "1").build();
	protected final static Uri URI_USERS = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "users/user").buildUpon().fragment("skipnotify").appendQueryParameter("tryToUpdate", "1").build();
	protected final static Uri URI_PLACES = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "places/place").buildUpon().fragment("skipnotify").appendQueryParameter("tryToUpdate", "1").build();
	protected final static Uri URI_DOTS = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "places/dot").buildUpon().fragment("skipnotify").build();
	final static Uri URI_IMAGES = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "items/images").buildUpon().fragment("skipnotify").build();
	/**
	 * Users and places are keyed by their "_id", so a user or place repeated across events is
	 * stored once, with the last one parsed kept; dots and images are plain lists and keep
	 * repeats.
	 */
	private final Map<String, ContentValues> users = new HashMap<String, ContentValues>();
	private final Map<String, ContentValues> places = new HashMap<String, ContentValues>();
	private final List<ContentValues> dots = new ArrayList<ContentValues>();
	private final List<ContentValues> items = new ArrayList<ContentValues>();
	/**
	 * Holds each event row followed by its comment rows, in response order.
	 */
	private final List<ContentValues> postValues = new ArrayList<ContentValues>();

	public GetEventFeedCommand(long localId, long postId, int count, boolean recent, long lastId, ResultReceiver reciever) {
		// The filter matches the feed's place_id to postId; for postId 42 it yields
		// {"where":[{"dataIndex":"place_id","value":42}]}. filters is not written to the parcel,
		// so it is rebuilt from postId here when a parcel is read.
		filters = getEventsFilter(postId);
		this.localId = localId;
		this.remotePostId = postId;
		this.count = count;
		this.recent = recent;
		this.lastId = lastId;
		this.receiver = reciever;
	}

	private static String getEventsFilter(long id) {
		return String.format("{\"where\":[{\"dataIndex\":\"place_id\",\"value\":%d}]}", id);
	}

	@Override
	protected void executeOnline(Context context) {
		final long stime = System.currentTimeMillis();
		// -1 marks a count that was never reached because an exception came first.
		int countEvents = -1;
		int newEventsCount = -1;
		int status = RESULT_OK;
		try {
			final Uri.Builder builder = getUriBuilder(context);
			builder.appendPath("sources");
			builder.appendPath("feed");
			if (null != filters) {
				builder.appendQueryParameter("filters", filters);
			}

			// Resolved before the request is sent, so the hasMore check in the finally block
			// compares against the page size that was actually requested.
			if (this.count == -1) {
				this.count = MAX_COUNT;
			}
			if (this.count > 0) {
				builder.appendQueryParameter("count", Integer.toString(this.count));
			}

			// With recent set, the paging id is the highest stored last_id; otherwise it is the
			// lowest.
			if (lastId == -1) {
				lastId = getLastId(context, recent);
			}

			if (lastId > 0) {
				// recent asks for items newer than lastId ("updates"); otherwise the request pages
				// backwards from it ("offset").
				builder.appendQueryParameter(recent ? "updates" : "offset", Long.toString(lastId));
			}
			String uri = builder.build().toString();
			log.d("GetEventFeedCommand: Request to %s", uri);
			final HttpPost post = new HttpPost(uri);
			final JSONArray result = getJsonArray(post);
			log.d("GetEventFeedCommand: JSON response: %s", result);
			// A null or empty response gives a count of 0 and writes nothing.
			if (result == null || result.length() == 0) {
				countEvents = 0;
			}
			if (result != null && result.length() > 0) { // Has at least one
															// item
				countEvents = result.length();
				for (int i = 0; i < result.length(); i++) {
					final JSONObject object = result.getJSONObject(i);
					// A new adapter is built for each event.
					SubscriptionPostAdapter adapter = new SubscriptionPostAdapter(context, timestamp, false);

					// The adapter's image rows for the event go into items, and its post row goes
					// into postValues.
					SubscriptionPostAdapter.PostValues fullEvent = adapter.toContentValues(object, -1, false, localId);
					final ContentValues event = fullEvent.post;
					adapter.buildWithValues(context, event,
							object.optJSONArray("invites"), object.optJSONArray("checked_users"));
					collectEventItem(fullEvent);

					postValues.add(event);

					// getJSONObject throws when "user" is missing. The catch below handles it, and
					// nothing is written because all inserts happen after the loop.
					final ContentValues user = JsonParserHelper.buildUserContentValues(object.getJSONObject("user"), timestamp);
					if (null != user) {
						users.put(user.getAsString("_id"), user);
					}

					if (!object.isNull("place")) {
						JSONObject placeJson = object.getJSONObject("place");
						final ContentValues place = JsonParserHelper.buildPlaceContentValues(placeJson);
						if (null != place) {
							places.put(place.getAsString("_id"), place);
							// A dot row is built only when its place row was built.
							final ContentValues dot = JsonParserHelper.buildDotsContentValues(placeJson);
							if (null != dot) {
								dots.add(dot);
							}
						}
					}

					// Comment rows are linked to the event through the event's post_id and are
					// added after it in postValues.
					buildCommentsContentValues(context, event.getAsLong("post_id"), object.getJSONArray("recent_comments"));
				}
				final ContentValues[] eventsValues = new ContentValues[postValues.size()];
				postValues.toArray(eventsValues);
				final ContentResolver resolver = context.getContentResolver();
				bulkInsert(eventsValues, resolver);
				// New posts are counted only when a paging id was used; otherwise "new" stays -1.
				if (0 != lastId) {
					newEventsCount = getNewPostsCount(context.getContentResolver(), lastId);
				}
				LocalProviderManager.rebuildStreamCache(context, eventsValues, true);
				if (countEvents > 0) {
					resolver.notifyChange(GlomperStore.contentUri("stream/view"), null);
				}
			}
		} catch (Exception e) {
			log.e(e, "GetEventFeedCommand: Cannot load data");
			e.printStackTrace();
			log.e("trace: ", Log.getStackTraceString(e));
			status = RESULT_EXCEPTION;
		} finally {
			// Runs on success and failure alike, so listeners on this event's URI always refresh.
			context.getContentResolver().notifyChange(Uri.withAppendedPath(URI_NOTIFY, Long.toString(localId)), null);
			log.d(String.format("GetEventFeedCommand - Elapsed: [%d]", System.currentTimeMillis() - stime));
			final Bundle data = new Bundle();
			data.putInt("count", countEvents);
			data.putInt("new", newEventsCount);
			// With count 20, a page of 20 gives hasMore true, a page of 7 gives false, and a
			// failed load (count -1) gives false.
			data.putBoolean("hasMore", countEvents >= count);
			sendResult(receiver, status, data);
		}
	}

	/**
	 * Counts this event's stored posts whose last_id is above lastId, and returns 0 when the
	 * cursor has no row.
	 */
	private int getNewPostsCount(ContentResolver resolver, long lastId) {
		int newPosts = 0;
		final Cursor cursorNew = resolver.query(GlomperStore.contentUri("stream/posts"), new String[] { "count(post_id)" }, "last_id > ? and event_id = ?",
				new String[] { Long.toString(lastId), Long.toString(localId) }, null);
		if (cursorNew.moveToFirst()) {
			newPosts = cursorNew.getInt(0);
		}
		cursorNew.close();
		log.d("GetEventFeedCommand: posts with id > %d: %d", lastId, newPosts);
		return newPosts;
	}

	/**
	 * Reads the min and max last_id over this event's stream rows whose id is -1 and returns one
	 * of the two, or 0 when the cursor has no row.
	 */
	private long getLastId(Context context, boolean recent) {
		long result = 0;
		Cursor cursorMaxId = context.getContentResolver().query(GlomperStore.contentUri("stream/posts"), new String[] { "min(posts.last_id)", "max(posts.last_id)" },
				"event_id = ? and id=?", new String[] { Long.toString(localId), Long.toString(-1) }, null);
		if (cursorMaxId.moveToFirst()) {
			result = cursorMaxId.getInt(recent ? 1 : 0);
		}
		cursorMaxId.close();
		log.d("GetEventFeedCommand: last id: %d", result);
		return result;
	}

	/**
	 * Writes users, images, places, dots and then posts. Each URI carries the skipnotify fragment,
	 * so notification comes from the explicit notifyChange calls in executeOnline.
	 */
	private void bulkInsert(final ContentValues[] posts, final ContentResolver resolver) {
		ContentValues[] listUsers = new ContentValues[users.size()];
		ContentValues[] listPlaces = new ContentValues[places.size()];
		ContentValues[] listDots = new ContentValues[dots.size()];
		ContentValues[] listItems = new ContentValues[items.size()];
		resolver.bulkInsert(URI_USERS, users.values().toArray(listUsers));
		resolver.bulkInsert(URI_IMAGES, items.toArray(listItems));
		resolver.bulkInsert(URI_PLACES, places.values().toArray(listPlaces));
		resolver.bulkInsert(URI_DOTS, dots.toArray(listDots));
		resolver.bulkInsert(URI_EVENTS, posts);
	}

	/**
	 * Converts each comment with one shared adapter, sets its original_id to eventId, and adds its
	 * image rows to items and its post row to postValues.
	 */
	private void buildCommentsContentValues(Context context, long eventId, JSONArray recentComments) throws JSONException {
		final int size = recentComments.length();
		SubscriptionPostAdapter adapter = new SubscriptionPostAdapter(context, timestamp, false);
		for (int i = 0; i < size; i++) {
			final JSONObject comment = recentComments.getJSONObject(i);

			SubscriptionPostAdapter.PostValues fullComment = adapter.toContentValues(comment, -1, false, localId);
			final ContentValues cv = fullComment.post;
			ContentValues[] items = fullComment.items;
			cv.put("original_id", eventId);
			if (items != null) {
				for (ContentValues v : items) {
					this.items.add(v);
				}
			}
			postValues.add(cv);
		}
	}

	private void collectEventItem(SubscriptionPostAdapter.PostValues fullEvent) {
		// Accepts a null result or a null items array without adding anything.
		if (fullEvent != null && fullEvent.items != null) {
			for (ContentValues v : fullEvent.items) {
				items.add(v);
			}
		}
	}

	@Override
	protected void executeOffline(Context context) {
		log.w("%s no offline support yet", getClass().getSimpleName());
		sendResult(receiver, RESULT_OK);
		context.getContentResolver().notifyChange(Uri.withAppendedPath(URI_NOTIFY, Long.toString(localId)), null);
	}

	public static final Parcelable.Creator<GetEventFeedCommand> CREATOR = new Parcelable.Creator<GetEventFeedCommand>() {

		@Override
		public GetEventFeedCommand[] newArray(int size) {
			return new GetEventFeedCommand[size];
		}

		@Override
		public GetEventFeedCommand createFromParcel(Parcel source) {
			// Reads the fields in the order writeToParcel writes them: localId, remotePostId,
			// count, recent as an int, lastId and then the receiver.
			return new GetEventFeedCommand(source.readLong(), source.readLong(), source.readInt(), source.readInt() > 0, source.readLong(), (ResultReceiver) source
					.readParcelable(GetEventFeedCommand.class.getClassLoader()));
		}
	};

	@Override
	protected String getApiPath() {
		return null;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(localId);
		dest.writeLong(remotePostId);
		dest.writeInt(count);
		dest.writeInt(recent ? 1 : 0);
		dest.writeLong(lastId);
		dest.writeParcelable(receiver, flags);
	}
}
