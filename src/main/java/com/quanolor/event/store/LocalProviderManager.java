/*
 * Static helpers around the local post store. rebuildStreamCache takes freshly inserted post rows
 * and looks up their local _id values. It turns each resolvable post, or the original post it
 * refers to, into a StreamPostInfo, and passes them all to RebuildSubscriptionCacheCommand in one
 * batch. rebuildPostCache does the same for a single post already stored locally. The remaining
 * methods build comma-joined id lists for SQL IN clauses, or map a local _id to its server
 * post_id.
 */
package com.quanolor.event.store;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.quanolor.event.network.commands.tabs.RebuildSubscriptionCacheCommand;
import com.quanolor.event.network.commands.tabs.RebuildSubscriptionCacheCommand.StreamPostInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LocalProviderManager {
	
	private static final Uri URI_STREAM_CACHE = GlomperStore.noNotifyUriTryToUpdate("cache/stream/post");

	/**
	 * Joins one column's values with commas, e.g. three rows with 5, 7 and 9 give "5,7,9"; null or
	 * empty input gives "".
	 */
	public static String toInvidedIdsString(ContentValues[] idsArray, String colName) {
		if (idsArray == null || idsArray.length == 0) {
			return "";
		}
		StringBuilder ids = new StringBuilder();
		for (ContentValues id : idsArray) {
			ids.append(id.getAsString(colName));
			ids.append(",");
		}
		// Drops the trailing comma added after the last value.
		if (ids.length() > 0) {
			ids.setLength(ids.length() - 1);
		}
		return ids.toString();
	}
	
	/**
	 * Same joining as above but over plain strings, e.g. {"a","b"} gives "a,b".
	 */
	public static String toIdsString(String[] idsArray) {
		if (idsArray == null || idsArray.length == 0) {
			return "";
		}
		StringBuilder ids = new StringBuilder();
		for (String id : idsArray) {
			ids.append(id);
			ids.append(",");
		}
		if (ids.length() > 0) {
			ids.setLength(ids.length() - 1);
		}
		return ids.toString();
	}
	
	/**
	 * Returns the server post_id to local _id map for the given inserts, built before any cache
	 * work, so it holds only posts already present in stream/posts.
	 */
	public static Map<Long, Long> rebuildStreamCache(Context context, 
			ContentValues[] inserts, boolean needDownloadImages) {
		long time = System.currentTimeMillis();
		String ids = toInvidedIdsString(inserts, "post_id");
		Cursor c = context.getContentResolver().query(
				GlomperStore.contentUri("stream/posts"), 
				new String[] {
						"post_id", "_id",
				},
				"post_id in (" + ids + ")",
				null, null);
		// Server post_id to local _id, for the inserted posts found locally.
		Map<Long, Long> idMaps = new HashMap<Long, Long>(); 		
		while (c.moveToNext()) {
			idMaps.put(c.getLong(0), c.getLong(1));
		}
		c.close();
		
		// Original post ids already handled in this batch, so each original is looked up and added
		// at most once.
		Set<Long> commentsPostIds = new HashSet<Long>();
		
		List<StreamPostInfo> infoList = new ArrayList<StreamPostInfo>(inserts.length);
		for (ContentValues item : inserts) {
			String acceptedUserIds = null;
			
			// Accepted user ids are carried only for rows flagged as events; for other rows the
			// value stays null.
			if (item.containsKey("is_event") && item.getAsInteger("is_event").intValue() == 1 && item.containsKey("event_accepted_user_ids")) {
				acceptedUserIds = item.getAsString("event_accepted_user_ids");
			}
			
			// A row with server_original_id refers to another post. That original is read from the
			// local store and added instead of this row. It is skipped if it is also in this
			// batch, since its own row adds it, or if it was already added.
			if (item.containsKey("server_original_id")) {
				if (idMaps.containsKey(item.getAsLong("server_original_id")) 
						|| commentsPostIds.contains(item.getAsLong("server_original_id"))) {
					continue;
				}
				commentsPostIds.add(item.getAsLong("server_original_id"));
				c = context.getContentResolver().query(
						GlomperStore.contentUri("stream/posts"), 
						new String[] {
							"_id",
							"post_id",
							"user_id",
							"place_id",
							"comments_count",
							"_items_list",
							"event_accepted_user_ids",
							"is_event",
						},
						"post_id = " + item.getAsLong("server_original_id"),
						null, null);
				if (c.moveToFirst()) {
					infoList.add(new StreamPostInfo(
							c.getLong(c.getColumnIndex("_id")),
							c.getLong(c.getColumnIndex("post_id")),
							c.getLong(c.getColumnIndex("user_id")),
							c.getLong(c.getColumnIndex("place_id")),
							c.getInt(c.getColumnIndex("comments_count")),
							c.getString(c.getColumnIndex("_items_list")),
							c.getString(c.getColumnIndex("event_accepted_user_ids")),
							c.getInt(c.getColumnIndex("is_event")) > 0));	
				} 
				c.close();
				continue;
			}
			
			// Rows whose post was not found locally, or map to id 0, are left out of the rebuild.
			Long localId = idMaps.get(item.getAsLong("post_id"));
			if (localId == null || localId == 0) {
				continue;
			}
			infoList.add(new StreamPostInfo(
					localId,
					item.getAsLong("post_id"),
					item.getAsLong("user_id"),
					item.getAsLong("place_id"),
					item.getAsInteger("comments_count"),
					item.getAsString("_items_list"),
					acceptedUserIds,
					item.containsKey("is_event") && item.getAsInteger("is_event") > 0));
		}
		// Logs the time spent preparing, then resets the timer to measure the rebuild command
		// alone.
		Log.d("TIME", "RebuildCache: prepare = " + (System.currentTimeMillis() - time));
		time = System.currentTimeMillis();
		new RebuildSubscriptionCacheCommand(
				infoList.toArray(new StreamPostInfo[infoList.size()]), 
				needDownloadImages).execute(context);
		Log.d("TIME", "RebuildCache: execute = " + (System.currentTimeMillis() - time));
		
		return idMaps;
	}
	
	/**
	 * Rebuilds the cache for one locally stored post, looked up by its local _id, always with
	 * image download on; nothing runs if no row matches.
	 */
	public static void rebuildPostCache(Context context, long localPostId) {
		ContentResolver resolver = context.getContentResolver();
		StreamPostInfo postInfo = null;
		Cursor c = resolver.query(
				GlomperStore.contentUri("stream/posts"), 
				new String[] {
						"_id",
						"post_id",
						"user_id",
						"place_id",
						"comments_count",
						"_items_list",
						"event_accepted_user_ids",
						"is_event"
				},
				"_id = ? ", new String[] {String.valueOf(localPostId)}, 
				null);
		if (c.moveToFirst()) {
			// Read by position, so these indexes must follow the order of the projection above.
			postInfo = new StreamPostInfo(
					c.getLong(0),
					c.getLong(1),
					c.getLong(2),
					c.getLong(3),
					c.getInt(4),
					c.getString(5),
					c.getString(6),
					c.getInt(7) > 0);	
		}
		c.close();
		
		
		if (postInfo !=null) {
			new RebuildSubscriptionCacheCommand(
					new StreamPostInfo[] {postInfo}, 
					true).execute(context);
		}
	}
	
	/**
	 * Returns the server post_id for a local _id, or -1 when no row matches.
	 */
	public static long getPostIdById(Context context, long id) {
		long postId = -1;
		Cursor c = context.getContentResolver().query(
				GlomperStore.contentUri("stream/posts"), 
				new String[] {
						"post_id"
				},
				"_id = " + id,
				null, null);
		if (c.moveToFirst()) {
			postId = c.getLong(0);
		}
		c.close();
		return postId;
	}
	
	/**
	 * Same lookup as the method above but queries the posts table of an open database directly,
	 * without the content resolver.
	 */
	public static long getPostIdById(SQLiteDatabase sql, long id) {
		long postId = -1;
		Cursor c = sql.query(
				"posts", 
				new String[] {
						"post_id"
				},
				"_id = " + id,
				null, null, null, null);
		if (c.moveToFirst()) {
			postId = c.getLong(0);
		}
		c.close();
		return postId;
	}
}
