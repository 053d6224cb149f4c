package com.quanolor.event.network.commands.tabs;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.quanolor.event.ItemType;
import com.quanolor.event.Utils;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.GlomperStore.StreamCacheTable;
import com.quanolor.event.store.Storage;
import com.quanolor.event.store.StreamObject.CommentObject;
import com.quanolor.event.store.StreamObject.Image;
import com.quanolor.event.store.StreamObject.ImagesObject;
import com.quanolor.event.store.StreamObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the rows of the stream caches (_stream_cache, _stream_img_cache) and of the events'
 * visit history from the stored posts, users and items.
 */
public class RebuildCacheUtils {

	private static final Uri URI_USERS = GlomperStore.contentUri("users/user");

	private static final Uri URI_IMAGES = GlomperStore.contentUri("items/images");

	private static final String[][] JOIN_USERS = {
			{ StreamCacheTable.EVENT_USER1_ID, StreamCacheTable.EVENT_USER1_AVATAR },
			{ StreamCacheTable.EVENT_USER2_ID, StreamCacheTable.EVENT_USER2_AVATAR },
			{ StreamCacheTable.EVENT_USER3_ID, StreamCacheTable.EVENT_USER3_AVATAR },
			{ StreamCacheTable.EVENT_USER4_ID, StreamCacheTable.EVENT_USER4_AVATAR },
			{ StreamCacheTable.EVENT_USER5_ID, StreamCacheTable.EVENT_USER5_AVATAR },
			{ StreamCacheTable.EVENT_USER6_ID, StreamCacheTable.EVENT_USER6_AVATAR } };

	private static final String[][] UNREAD_USERS = {
			{ StreamCacheTable.EVENT_UNREAD_USER1_ID, StreamCacheTable.EVENT_UNREAD_USER1_AVATAR, StreamCacheTable.EVENT_UNREAD_USER1_COUNT },
			{ StreamCacheTable.EVENT_UNREAD_USER2_ID, StreamCacheTable.EVENT_UNREAD_USER2_AVATAR, StreamCacheTable.EVENT_UNREAD_USER2_COUNT },
			{ StreamCacheTable.EVENT_UNREAD_USER3_ID, StreamCacheTable.EVENT_UNREAD_USER3_AVATAR, StreamCacheTable.EVENT_UNREAD_USER3_COUNT },
			{ StreamCacheTable.EVENT_UNREAD_USER4_ID, StreamCacheTable.EVENT_UNREAD_USER4_AVATAR, StreamCacheTable.EVENT_UNREAD_USER4_COUNT } };

	/**
	 * The first six stored users of the comma-separated ids, in list order, for the event's
	 * "going" avatars. Unused slots are cleared.
	 */
	public static ContentValues getAcceptedUsers(Context context, ContentResolver cr, String ids) {
		final String[] list = ids.split(",");
		final Map<Long, String> avatars = new HashMap<Long, String>();
		final Cursor c = cr.query(URI_USERS, new String[] { "_id", "avatar" }, "_id in (" + placeholders(list.length) + ")",
				trim(list), null);
		while (c.moveToNext()) {
			avatars.put(c.getLong(0), c.getString(1));
		}
		c.close();

		final ContentValues values = new ContentValues();
		int slot = 0;
		for (String id : list) {
			final long userId = Utils.toLong(id.trim(), 0);
			if (slot < JOIN_USERS.length && avatars.containsKey(userId)) {
				values.put(JOIN_USERS[slot][0], userId);
				values.put(JOIN_USERS[slot][1], avatars.remove(userId));
				slot++;
			}
		}
		for (; slot < JOIN_USERS.length; slot++) {
			values.putNull(JOIN_USERS[slot][0]);
			values.putNull(JOIN_USERS[slot][1]);
		}
		return values;
	}

	public static ContentValues getUnreadUsersCount(ContentResolver cr, long remoteEventId) {
		final Cursor c = cr.query(GlomperStore.contentUri(StreamCacheTable.QUERY_PATH_UNREAD_POSTS_COUNT, remoteEventId), null,
				null, null, null);
		try {
			return getUnreadUsersCount(c);
		} finally {
			c.close();
		}
	}

	/**
	 * Reads up to four rows of (user_id, avatar, count of unread posts) into the unread-user slots;
	 * unused slots are cleared. The cursor is left open.
	 */
	public static ContentValues getUnreadUsersCount(Cursor c) {
		final ContentValues values = new ContentValues();
		int slot = 0;
		while (slot < UNREAD_USERS.length && c.moveToNext()) {
			values.put(UNREAD_USERS[slot][0], c.getLong(0));
			values.put(UNREAD_USERS[slot][1], c.getString(1));
			values.put(UNREAD_USERS[slot][2], c.getInt(2));
			slot++;
		}
		for (; slot < UNREAD_USERS.length; slot++) {
			values.putNull(UNREAD_USERS[slot][0]);
			values.putNull(UNREAD_USERS[slot][1]);
			values.putNull(UNREAD_USERS[slot][2]);
		}
		return values;
	}

	public static ContentValues[] getEventVisitHistoryUpdatedRow(Context context, ContentResolver cr, long remoteEventId) {
		return getEventVisitHistoryUpdatedRow(context, cr.query(
				GlomperStore.contentUri(StreamCacheTable.QUERY_PATH_UPDATED_EVENT_HISTORY, remoteEventId), null, null, null, null),
				remoteEventId);
	}

	/**
	 * Reads the posts at an event and their comments (event_id, _id, original_id, last_id,
	 * _photos_count_without_me, last_visit_time, user_id) and closes the cursor. [0] is the
	 * event's user_visit_history_table row: how many of them and of their photos there are, and
	 * how many were seen (visited, or the user's own); it is empty when there are none. [1] holds
	 * the event's event_last_id, the newest activity at the event, or is empty.
	 */
	public static ContentValues[] getEventVisitHistoryUpdatedRow(Context context, Cursor c, long placeId) {
		final ContentValues history = new ContentValues();
		final ContentValues event = new ContentValues();
		final long me = Storage.getUserLongId(context);
		try {
			long eventId = 0;
			long lastId = 0;
			int total = 0;
			int seen = 0;
			int photos = 0;
			int seenPhotos = 0;
			while (c.moveToNext()) {
				eventId = c.getLong(0);
				lastId = Math.max(lastId, c.getLong(3));
				final int postPhotos = c.getInt(4);
				total++;
				photos += postPhotos;
				if (!c.isNull(5) || c.getLong(6) == me) {
					seen++;
					seenPhotos += postPhotos;
				}
			}
			if (total > 0) {
				history.put(GlomperStore.UserVisitHistoryTable.ENTITY_ID, eventId);
				history.put(GlomperStore.UserVisitHistoryTable.EVENTS_TOTAL_COUNT, total);
				history.put(GlomperStore.UserVisitHistoryTable.EVENTS_SOW_COUNT, seen);
				history.put(GlomperStore.UserVisitHistoryTable.EVENTS_PHOTO_TOTAL_COUNT, photos);
				history.put(GlomperStore.UserVisitHistoryTable.EVENTS_PHOTO_SOW_COUNT, seenPhotos);
				if (lastId > 0) {
					event.put(GlomperStore.PostTable.EVENT_LAST_ID, lastId);
				}
			}
		} finally {
			c.close();
		}
		return new ContentValues[] { history, event };
	}

	/**
	 * The first max stored items of the comma-separated ids, in list order.
	 */
	public static ImagesObject buildImagesObject(ContentResolver cr, String items, int max) {
		final Image[] images = new Image[5];
		if (!TextUtils.isEmpty(items)) {
			final String[] ids = items.split(",");
			final Map<Long, Image> found = new HashMap<Long, Image>();
			final Cursor c = cr.query(URI_IMAGES, new String[] { "_id", "image", "url" }, "_id in (" + placeholders(ids.length) + ")",
					trim(ids), null);
			while (c.moveToNext()) {
				found.put(c.getLong(0), toImage(c));
			}
			c.close();
			int count = 0;
			for (String id : ids) {
				final Image image = found.get(Utils.toLong(id.trim(), 0));
				if (count < max && count < images.length && image != null) {
					images[count++] = image;
				}
			}
		}
		return new ImagesObject(images[0], images[1], images[2], images[3], images[4]);
	}

	/**
	 * The newest max photos posted to the event (remote id): on the event itself, on posts at it,
	 * and on their comments.
	 */
	public static ImagesObject buildPhotosObject(ContentResolver cr, long remoteEventId, int max) {
		final Image[] images = new Image[5];
		if (remoteEventId > 0) {
			final String id = String.valueOf(remoteEventId);
			final Cursor c = cr.query(GlomperStore.limit(URI_IMAGES, max), new String[] { "_id", "image", "url" },
					"type = ? and root_id in (select _id from posts where post_id = ? or place_id = ? or original_id in "
							+ "(select _id from posts where post_id = ? or place_id = ?))",
					new String[] { ItemType.Photo.type(), id, id, id, id }, "created_at DESC");
			int count = 0;
			while (count < images.length && c.moveToNext()) {
				images[count++] = toImage(c);
			}
			c.close();
		}
		return new ImagesObject(images[0], images[1], images[2], images[3], images[4]);
	}

	/**
	 * Holds a _stream_img_cache row.
	 */
	public static class ImgCacheValues {
		public final ContentValues content;

		ImgCacheValues(ContentValues content) {
			this.content = content;
		}
	}

	/**
	 * The _stream_img_cache row of a post: id and url of its photos, its images and the images of
	 * its two shown comments. Empty slots are cleared.
	 */
	public static ImgCacheValues getImgCacheValues(long localPostId, StreamObject streamObject) {
		final ContentValues values = new ContentValues();
		values.put(GlomperStore.StreamImgCacheTable.ID, localPostId);
		putImages(values, "post_pht_", 5, streamObject.photos);
		putImages(values, "post_img_", 4, streamObject.images);
		putImages(values, "c1_img_", 5, streamObject.comment1 != null ? streamObject.comment1.images : null);
		putImages(values, "c2_img_", 5, streamObject.comment2 != null ? streamObject.comment2.images : null);
		return new ImgCacheValues(values);
	}

	/**
	 * The two comments of a post that the stream shows: rows of uri whose parentColumn is the post,
	 * in sortOrder. Both elements are null when there are no such rows.
	 */
	public static CommentObject[] buildSubCommentObject(Uri uri, String parentColumn, String sortOrder, ContentResolver cr,
			long localPostId) {
		final CommentObject[] comments = new CommentObject[2];
		final Cursor c = cr.query(uri, new String[] { "_id", "post_id", "created_at", "text", "likes", "is_liked", "_items_list" },
				parentColumn + " = ?", new String[] { String.valueOf(localPostId) }, sortOrder);
		int count = 0;
		while (count < comments.length && c.moveToNext()) {
			comments[count++] = new CommentObject(c.getLong(0), c.getLong(2), c.getString(3), c.getInt(4), c.getInt(5) > 0,
					buildImagesObject(cr, c.getString(6), 5));
		}
		c.close();
		return comments;
	}

	private static void putImages(ContentValues values, String prefix, int count, ImagesObject images) {
		final Image[] list = images == null ? new Image[0]
				: new Image[] { images.image1, images.image2, images.image3, images.image4, images.image5 };
		for (int i = 0; i < count; i++) {
			final String name = prefix + (i + 1);
			final Image image = i < list.length ? list[i] : null;
			if (image != null) {
				values.put(name + "_id", image.id);
				values.put(name + "_url", image.url);
			} else {
				values.putNull(name + "_id");
				values.putNull(name + "_url");
			}
		}
	}

	/**
	 * The thumbnail ("image") is what the stream shows; the full url stands in when there is none.
	 */
	private static Image toImage(Cursor c) {
		final String image = c.getString(1);
		return new Image(c.getLong(0), TextUtils.isEmpty(image) ? c.getString(2) : image);
	}

	private static String placeholders(int count) {
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			sb.append(i == 0 ? "?" : ",?");
		}
		return sb.toString();
	}

	private static String[] trim(String[] ids) {
		final String[] result = new String[ids.length];
		for (int i = 0; i < ids.length; i++) {
			result[i] = ids[i].trim();
		}
		return result;
	}
}
