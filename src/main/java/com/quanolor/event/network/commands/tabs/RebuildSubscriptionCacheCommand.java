/*
 * Rebuilds the cached display rows for a batch of stream posts, reading current database state
 * through a ContentResolver and writing to the post and image cache tables. For each
 * StreamPostInfo, execute gathers accepted-user and unread-user statistics and queues
 * visit-history and comment-count updates as ContentProviderOperations. It also builds a
 * StreamObject from the post images, the event photos and the two newest comments. After the loop
 * the queued updates are applied in one batch, and only then are the cache rows bulk-inserted. The
 * command is parcelled as an entry count, the entries, then the image-download flag.
 */
package com.quanolor.event.network.commands.tabs;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.quanolor.event.network.ServiceCommand;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.StreamObject;
import com.quanolor.event.store.StreamObject.CommentObject;
import com.quanolor.event.store.StreamObject.ImagesObject;

import java.util.ArrayList;
import java.util.List;

public class RebuildSubscriptionCacheCommand extends ServiceCommand {

	/**
	 * Posts to rebuild; each entry yields exactly one post cache row and one image cache row.
	 */
	private final StreamPostInfo[] spis;

	/**
	 * Chosen once, at insert time, to pick between the two image cache URIs.
	 */
	private final boolean needDownloadImages;

	@Override
	public void start(final Context context) {
		// Running through start is rejected; callers must invoke execute directly.
		throw new IllegalStateException("use execute only!!!");
	}

	public RebuildSubscriptionCacheCommand(final StreamPostInfo[] ids, final boolean needDownloadImages) {
		this.spis = ids;
		this.needDownloadImages = needDownloadImages;
	}

	/**
	 * Reads one post by local id and returns null when no row matches. Projection order maps onto
	 * the constructor: post_id becomes remoteId, then user_id, place_id, comments_count,
	 * _items_list as items, and is_event as a flag that is true when above zero. acceptedUsersList
	 * is always null here, so execute skips the accepted-user lookup for entries built this way.
	 */
	public static StreamPostInfo getStreamPostInfo(ContentResolver cr, long postId) {
		Uri uri = ContentUris.withAppendedId(URI_POSTS, postId);
		Cursor cursor = cr.query(uri, new String[] { "post_id", "user_id", "place_id", "comments_count", "_items_list", "is_event" }, null, null, null);
		StreamPostInfo spi = null;
		if (cursor.moveToFirst()) {
			spi = new StreamPostInfo(postId, cursor.getLong(0), cursor.getLong(1), cursor.getLong(2), cursor.getInt(3), cursor.getString(4), null,
					cursor.getInt(5) > 0);
		}
		cursor.close();
		return spi;
	}

	@Override
	public void execute(final Context context) {
		final ContentResolver cr = context.getContentResolver();
		final List<ContentValues> postValues = new ArrayList<ContentValues>(spis.length);
		final List<ContentValues> imagesValues = new ArrayList<ContentValues>(spis.length);
		final ArrayList<ContentProviderOperation> updateOperations = new ArrayList<ContentProviderOperation>();
		// Used only for the timing logs below.
		long time = System.currentTimeMillis();

		for (final StreamPostInfo spi : spis) {
			ContentValues acceptedUsers = null;
			// With a null or empty list no accepted-user columns are merged into the cache row.
			if (!TextUtils.isEmpty(spi.acceptedUsersList)) {
				acceptedUsers = RebuildCacheUtils.getAcceptedUsers(context, cr, spi.acceptedUsersList);
			}
			ContentValues unreadUsersStat = null;
			// Unread statistics and visit-history updates are gathered for event posts only; for
			// other posts unreadUsersStat stays null.
			if (spi.isEvent) {
				unreadUsersStat = RebuildCacheUtils.getUnreadUsersCount(cr, spi.remoteId);
				log.d("updateEventsVisitHistory: rebuild: _ID = %d, PLACE_ID=%d, unreadUsersStat.values=%s", spi.postId, spi.remoteId, unreadUsersStat.toString());

				// обновляем на наже event_visit_history
				final ContentValues[] updateHistory = RebuildCacheUtils.getEventVisitHistoryUpdatedRow(context, cr, spi.remoteId);
				// When the helper returns an empty first set, the row id and four zeroed counters
				// are put in instead, so the queued update always carries values and resets this
				// post's counters.
				if (updateHistory[0].size() == 0) {
					updateHistory[0].put("_id", spi.postId);
					updateHistory[0].put("events_total_count", 0);
					updateHistory[0].put("events_sow_count", 0);
					updateHistory[0].put("events_photo_total_count", 0);
					updateHistory[0].put("events_photo_sow_count", 0);
				}
				// Visit history is keyed by the local post id, while the helper above looked it up
				// by remoteId.
				Builder builder = ContentProviderOperation.newUpdate(GlomperStore.contentUri("user_visit_history", spi.postId));
				builder.withValues(updateHistory[0]);
				updateOperations.add(builder.build());
				log.d("updateEventsVisitHistory: rebuild: _ID = %d, PLACE_ID=%d, values=%s", spi.postId, spi.remoteId, updateHistory[0].toString());

				// The second set is optional and becomes a posts update only when it holds values.
				if (updateHistory[1].size() != 0) {
					builder = ContentProviderOperation.newUpdate(GlomperStore.contentUri("stream/posts", spi.postId));
					builder.withValues(updateHistory[1]);
					updateOperations.add(builder.build());
				}

			}

			final ImagesObject postImages = RebuildCacheUtils.buildImagesObject(cr, spi.items, 4);
			// Non-event posts get an ImagesObject whose four parts are all null.
			final ImagesObject photosObject = spi.isEvent ? RebuildCacheUtils.buildPhotosObject(cr, spi.remoteId, 5) : new ImagesObject(null, null, null,
					null);
			// Besides returning the first two comments, this queues a local comment-count update
			// into the same batch.
			final CommentObject[] comments = buildCommentObject(context, cr, spi.postId, spi.remoteId, spi.commentsCount, updateOperations);
			final StreamObject streamObject = new StreamObject(spi.userId, postImages, photosObject, comments[0], comments[1]);
			// Both value lists stay index-aligned with spis, one entry per post.
			postValues.add(getCacheValues(spi.postId, streamObject, acceptedUsers, unreadUsersStat));
			imagesValues.add(RebuildCacheUtils.getImgCacheValues(spi.postId, streamObject).content);
		}
		Log.d("TIME", "==");
		Log.d("TIME", "Rebuild: prepare values = " + (System.currentTimeMillis() - time));
		time = System.currentTimeMillis();
		// Batch failures are only printed, and the cache inserts below still run afterwards.
		try {
			cr.applyBatch("com.quanolor.event.store", updateOperations);
		} catch (final Throwable e) {
			e.printStackTrace();
		}

		cr.bulkInsert(URI_CACHE, postValues.toArray(new ContentValues[postValues.size()]));
		cr.bulkInsert(needDownloadImages ? URI_IMGCACHE_NEED_DOWNLOAD : URI_IMGCACHE, imagesValues.toArray(new ContentValues[imagesValues.size()]));
		Log.d("TIME", "Rebuild: after insert values = " + (System.currentTimeMillis() - time));
		Log.d("TIME", "==");
	}

	/**
	 * Counts the rows whose original_id equals the post id; returns 0 when the cursor has no row.
	 */
	private int countActualComments(final ContentResolver cr, final long postId) {
		final Cursor cursor = cr.query(URI_POSTS, new String[] { "count(_id)" }, "original_id=?", new String[] { Long.toString(postId) }, null);
		int count = 0;
		if (cursor.moveToFirst()) {
			count = cursor.getInt(0);
		}
		cursor.close();
		return count;
	}

	/**
	 * The count is queued rather than written, so it is applied by the single applyBatch in
	 * execute.
	 */
	private void updateActualCommentsCount(final ContentResolver cr, final long postId, final int actualCount,
			final List<ContentProviderOperation> updateOperations) {
		final Builder builder = ContentProviderOperation.newUpdate(ContentUris.withAppendedId(URI_POSTS, postId));
		builder.withValue("_local_comments_count", actualCount);
		updateOperations.add(builder.build());
	}

	/**
	 * The count update is queued first. The two comments are then read through URI_POSTS_LIMIT_2,
	 * matching original_id to the local post id, ordered newest post_id first.
	 */
	private CommentObject[] buildCommentObject(final Context context, final ContentResolver cr, final long localPostId, final long remotePostId,
			final int commentsCount, final ArrayList<ContentProviderOperation> updateOperations) {
		updateActualCommentsCount(cr, localPostId, countActualComments(cr, localPostId), updateOperations);
		return RebuildCacheUtils.buildSubCommentObject(URI_POSTS_LIMIT_2, "original_id", "post_id DESC, created_at DESC", cr, localPostId);
	}

	/**
	 * Starts with _id and user_id, merges the accepted-user and unread statistics when present,
	 * and adds c1_id or c2_id only for comments that exist.
	 */
	private ContentValues getCacheValues(final long localPostId, final StreamObject streamObject, final ContentValues acceptedUsers,
			final ContentValues unreadUsersStat) {
		final ContentValues cache = new ContentValues();
		cache.put(BaseColumns._ID, localPostId);
		cache.put("user_id", streamObject.userId);
		if (acceptedUsers != null)
			cache.putAll(acceptedUsers);
		if (unreadUsersStat != null)
			cache.putAll(unreadUsersStat);

		if (streamObject.comment1 != null) {
			cache.put("c1_id", streamObject.comment1.id);
		}
		if (streamObject.comment2 != null) {
			cache.put("c2_id", streamObject.comment2.id);
		}
		return cache;
	}

	private static final Uri URI_POSTS;
	static {
		URI_POSTS = GlomperStore.contentUri("stream/posts");
	}

	private static final Uri URI_POSTS_LIMIT_2;
	static {
		// The posts URI with a limit of 2 and comments=1 appended.
		URI_POSTS_LIMIT_2 = GlomperStore.limit(URI_POSTS, 2).buildUpon().appendQueryParameter("comments", "1").build();
	}

	private final static Uri URI_CACHE;
	static {
		URI_CACHE = GlomperStore.noNotifyUri("cache/stream/post");
	}

	private final static Uri URI_IMGCACHE;
	static {
		URI_IMGCACHE = GlomperStore.noNotifyUri("cache/stream/img");
	}
	private final static Uri URI_IMGCACHE_NEED_DOWNLOAD;
	static {
		// Same path as URI_IMGCACHE, with downloadImage=1 appended.
		URI_IMGCACHE_NEED_DOWNLOAD = GlomperStore.noNotifyUri("cache/stream/img").buildUpon().appendQueryParameter("downloadImage", "1").build();
	}

	/**
	 * Snapshot of one post for parcelling. postId is the local row id used for every write, and
	 * remoteId is the id the event helpers query by.
	 */
	public static final class StreamPostInfo implements Parcelable {
		public final long postId;
		public final long remoteId;
		public final long userId;
		public final long placeId;
		public final int commentsCount;
		public final String items;
		public final String acceptedUsersList;
		public final boolean isEvent;

		public StreamPostInfo(final long postId, final long remoteId, final long userId, final long placeId, final int commentsCount, final String items,
				final String acceptedUsersList, final boolean isEvent) {
			super();
			this.postId = postId;
			this.remoteId = remoteId;
			this.userId = userId;
			this.placeId = placeId;
			this.commentsCount = commentsCount;
			this.items = items;
			this.acceptedUsersList = acceptedUsersList;
			this.isEvent = isEvent;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(final Parcel out, final int flags) {
			out.writeLong(postId);
			out.writeLong(remoteId);
			out.writeLong(userId);
			out.writeLong(placeId);
			out.writeInt(commentsCount);
			out.writeString(items);
			out.writeString(acceptedUsersList);
			out.writeInt(isEvent ? 1 : 0);
		}

		public static final Parcelable.Creator<StreamPostInfo> CREATOR = new Parcelable.Creator<StreamPostInfo>() {
			public StreamPostInfo[] newArray(final int size) {
				return new StreamPostInfo[size];
			}

			public StreamPostInfo createFromParcel(final Parcel in) {
				// Reads fields in write order; arguments are evaluated left to right, so the order
				// of these calls is significant.
				return new StreamPostInfo(in.readLong(), in.readLong(), in.readLong(), in.readLong(), in.readInt(), in.readString(), in.readString(),
						in.readInt() > 0);
			}
		};

	}

	/**
	 * Writes the count first, then each entry, then the flag. For example, two posts with
	 * downloads enabled are written as 2, two entry blocks, and then 1.
	 */
	public void writeToParcel(final Parcel out, final int flags) {
		out.writeInt(spis.length);

		for (final StreamPostInfo spi : spis) {
			spi.writeToParcel(out, 0);
		}
		out.writeInt(needDownloadImages ? 1 : 0);
	}

	public static final Parcelable.Creator<RebuildSubscriptionCacheCommand> CREATOR = new Parcelable.Creator<RebuildSubscriptionCacheCommand>() {
		public RebuildSubscriptionCacheCommand[] newArray(final int size) {
			return new RebuildSubscriptionCacheCommand[size];
		}

		public RebuildSubscriptionCacheCommand createFromParcel(final Parcel in) {
			final int size = in.readInt();
			final StreamPostInfo[] spi = new StreamPostInfo[size];
			for (int i = 0; i < size; i++) {
				spi[i] = StreamPostInfo.CREATOR.createFromParcel(in);
			}
			// The flag is read after all entries and is true only when it equals 1.
			return new RebuildSubscriptionCacheCommand(spi, in.readInt() == 1);
		}
	};

}
