/*
 * Declares the SQLite schema as Schema objects: tables with typed columns, with composite primary
 * keys where a row is identified by a pair; indexes on looked-up columns; two views generated by
 * the nested SelectList builder and one written as raw SQL. The per-post caches, _stream_cache and
 * _stream_img_cache, are read back through the generated views, which left-join them to posts,
 * users_table and items_table. IMAGE_SLOTS drives both the image-cache columns and the
 * _stream_images joins, so adding or renaming a slot changes both at once.
 */
package com.quanolor.event.store;

import com.quanolor.event.store.Schema.Column;
import com.quanolor.event.store.Schema.Index;
import com.quanolor.event.store.Schema.PrimaryKey;
import com.quanolor.event.store.Schema.Table;
import com.quanolor.event.store.Schema.View;

import java.util.HashMap;
import java.util.Map;

/**
 * The database: tables, indexes and views, in the order GlomperProvider hands them to Schema.
 * Column names are GlomperStore's.
 *
 * Joined queries tell the tables apart with marker columns: a column named "#group" opens the
 * columns of that group, and a trailing ":N" on a name is dropped (see MultiTableColumnMap). The
 * two views are built that way: each group of columns comes after its "#group" marker, and every
 * column but the view's own _id carries a ":N" suffix, so no view column hides a posts, users or
 * places column of the same name in the provider's joins.
 *
 * Latitude and longitude live in dot_table only, since the provider's joins name them without a
 * table.
 */
class GlomperSchema {

	/**
	 * Type strings are raw SQL. KEY makes the column SQLite's rowid alias, and callers append
	 * clauses such as " AUTOINCREMENT" or " DEFAULT 0" to them.
	 */
	private static final String INTEGER = "INTEGER";
	private static final String TEXT = "TEXT";
	private static final String REAL = "REAL";
	private static final String KEY = "INTEGER PRIMARY KEY";

	/**
	 * With is_event DEFAULT 0, a row inserted without that column counts as a plain place.
	 */
	final Table placesMeta = new Table("places_table",
			new Column("_id", KEY),
			new Column("type", TEXT),
			new Column("name", TEXT),
			new Column("address", TEXT),
			new Column("likes", INTEGER),
			new Column("is_liked", INTEGER),
			new Column("code", TEXT),
			new Column("created_at", INTEGER),
			new Column("checkins", INTEGER),
			new Column("count_users_now", INTEGER),
			new Column("visits", INTEGER),
			new Column("stars", INTEGER),
			new Column("dislikes", INTEGER),
			new Column("pros", TEXT),
			new Column("cons", TEXT),
			new Column("url", TEXT),
			new Column("phone", TEXT),
			new Column("wifi", INTEGER),
			new Column("_category_id", INTEGER),
			new Column("_category_name", TEXT),
			new Column("temp_user_id", INTEGER),
			new Column("places_nearby", INTEGER),
			new Column("photos", INTEGER),
			new Column("photo_ids", TEXT),
			new Column("text", TEXT),
			// plain places are selected with is_event = 0
			new Column("is_event", INTEGER + " DEFAULT 0"),
			new Column("_nearby", INTEGER));

	/**
	 * register, is_friend and is_friend_me are the flags FriendsUtil counts by, and update_friend
	 * and update_friend_me are the times it compares with the friends-list visit.
	 */
	final Table usersMeta = new Table("users_table",
			new Column("_id", KEY),
			new Column("fb_id", INTEGER),
			new Column("first_name", TEXT),
			new Column("full_name", TEXT),
			new Column("avatar", TEXT),
			new Column("cover", TEXT),
			new Column("gender", INTEGER),
			new Column("city", TEXT),
			new Column("country", TEXT),
			new Column("register", INTEGER),
			new Column("age", INTEGER),
			new Column("rate", TEXT),
			new Column("likes", INTEGER),
			new Column("updates", INTEGER),
			new Column("is_mutual_friend", INTEGER),
			new Column("mutual_friends", INTEGER),
			new Column("friends", INTEGER),
			new Column("plans", INTEGER),
			new Column("places", INTEGER),
			new Column("mentions", INTEGER),
			new Column("events", INTEGER),
			new Column("images", INTEGER),
			new Column("timestamp", INTEGER),
			new Column("place_now", INTEGER),
			new Column("is_friend", INTEGER),
			new Column("is_friend_me", INTEGER),
			new Column("update_friend", INTEGER),
			new Column("update_friend_me", INTEGER),
			new Column("last_comment_id", INTEGER),
			new Column("is_invited", INTEGER),
			new Column("distance", INTEGER),
			new Column("_nearby", INTEGER));

	/**
	 * The composite key allows one row per user and friend pair, with mutual stored on that pair.
	 */
	final Table friendsMeta = new Table("friends_table",
			new Column("user_id", INTEGER),
			new Column("friend_id", INTEGER),
			new Column("mutual", INTEGER),
			new PrimaryKey("user_id", "friend_id"));

	/**
	 * One dot per place: the joins with places and posts must not repeat rows.
	 */
	final Table placesDotsMeta = new Table("dot_table",
			new Column("place_id", KEY),
			new Column("latitude", REAL),
			new Column("longitude", REAL),
			new Column("radius", REAL));

	/**
	 * Keyed on both _id and place_id, so the same category id can be attached to many places, but
	 * only once to each.
	 */
	final Table placesCatigoriesMeta = new Table("catigory_table",
			new Column("_id", INTEGER),
			new Column("place_id", INTEGER),
			new Column("name", TEXT),
			new PrimaryKey("_id", "place_id"));

	/**
	 * Posts, comments and events. _id is local and never reused (the caches and the visit history
	 * are keyed by it); post_id is the server's id, 0 for a post not sent yet.
	 */
	final Table postsSub = new Table("posts",
			new Column("_id", KEY + " AUTOINCREMENT"),
			new Column("post_id", INTEGER),
			new Column("id", INTEGER),
			new Column("user_id", INTEGER),
			new Column("place_id", INTEGER),
			new Column("place_string", TEXT),
			new Column("event_id", INTEGER),
			new Column("original_id", INTEGER),
			new Column("server_original_id", INTEGER),
			new Column("guid", TEXT),
			new Column("serial", INTEGER),
			new Column("last_id", INTEGER),
			new Column("event_last_id", INTEGER),
			new Column("text", TEXT),
			new Column("full_status", TEXT),
			new Column("kind", INTEGER),
			new Column("kind_text", TEXT),
			new Column("status_action", TEXT),
			new Column("status_at", INTEGER),
			new Column("emocode", INTEGER),
			new Column("likes", INTEGER),
			new Column("is_liked", INTEGER),
			new Column("dislikes", INTEGER),
			new Column("is_public", INTEGER),
			new Column("is_deleted", INTEGER),
			new Column("is_event", INTEGER),
			new Column("event_name", TEXT),
			new Column("event_cover", TEXT),
			new Column("event_my_status", INTEGER),
			new Column("my_status_timestamp", INTEGER),
			new Column("accepted_user_count", INTEGER),
			new Column("event_accepted_user_ids", TEXT),
			new Column("event_checked_user_count", INTEGER),
			new Column("event_checked_user_ids", TEXT),
			new Column("created_at", INTEGER),
			new Column("updated_at", INTEGER),
			new Column("start_date", INTEGER),
			new Column("end_date", INTEGER),
			new Column("fuzzy_date", INTEGER),
			new Column("create_date_only", INTEGER),
			new Column("start_date_only", INTEGER),
			new Column("end_date_only", INTEGER),
			new Column("comments_count", INTEGER),
			new Column("_local_comments_count", INTEGER),
			new Column("_items_list", TEXT),
			new Column("_item_count", INTEGER),
			new Column("_photos_count", INTEGER),
			new Column("_photos_count_without_me", INTEGER),
			new Column("_is_subscription", INTEGER),
			new Column("with_friend1", INTEGER),
			new Column("with_friend2", INTEGER),
			new Column("with_more_count", INTEGER),
			new Column("action_object_id", INTEGER),
			new Column("action_object_name", TEXT));

	/**
	 * last_id is a post's newest activity; the visit-history rebuild takes its maximum over an
	 * event's posts as event_last_id.
	 */
	final Index idxPostsSubByLastId = new Index("posts_sub_by_last_id", postsSub, "last_id");

	/**
	 * original_id ties a comment to its post; buildPhotosObject's subquery selects posts by it to
	 * reach the comments' photos.
	 */
	final Index idxPostsSubByOriginalId = new Index("posts_sub_by_original_id", postsSub, "original_id");

	final Index idxPostsSubByCreateDateId = new Index("posts_sub_by_create_date", postsSub, "create_date_only");

	final Index idxPostsSubByStartDateId = new Index("posts_sub_by_start_date", postsSub, "start_date_only");

	/**
	 * One row per post, keyed by its local _id: the author, up to four unread users with their
	 * unread counts, up to six going users, and the local ids of the two shown comments, which
	 * streamCacheView joins back to posts.
	 */
	final Table postsStreamCache = new Table("_stream_cache",
			new Column("_id", KEY),
			new Column("user_id", INTEGER),
			new Column("event_unread_user1_id", INTEGER),
			new Column("event_unread_user1_avatar", TEXT),
			new Column("event_unread_user1_count", INTEGER),
			new Column("event_unread_user2_id", INTEGER),
			new Column("event_unread_user2_avatar", TEXT),
			new Column("event_unread_user2_count", INTEGER),
			new Column("event_unread_user3_id", INTEGER),
			new Column("event_unread_user3_avatar", TEXT),
			new Column("event_unread_user3_count", INTEGER),
			new Column("event_unread_user4_id", INTEGER),
			new Column("event_unread_user4_avatar", TEXT),
			new Column("event_user4_count", INTEGER),
			new Column("event_user1_id", INTEGER),
			new Column("event_user1_avatar", TEXT),
			new Column("event_user2_id", INTEGER),
			new Column("event_user2_avatar", TEXT),
			new Column("event_user3_id", INTEGER),
			new Column("event_user3_avatar", TEXT),
			new Column("event_user4_id", INTEGER),
			new Column("event_user4_avatar", TEXT),
			new Column("event_user5_id", INTEGER),
			new Column("event_user5_avatar", TEXT),
			new Column("event_user6_id", INTEGER),
			new Column("event_user6_avatar", TEXT),
			new Column("c1_id", INTEGER),
			new Column("c2_id", INTEGER));

	/**
	 * Slot prefixes of _stream_img_cache (each slot has _id and _url) and the group each slot has
	 * in _stream_images.
	 */
	private static final String[][] IMAGE_SLOTS = {
			{ "post_pht_1", "post_pht1" }, { "post_pht_2", "post_pht2" }, { "post_pht_3", "post_pht3" },
			{ "post_pht_4", "post_pht4" }, { "post_pht_5", "post_pht5" },
			{ "post_img_1", "post_img1" }, { "post_img_2", "post_img2" }, { "post_img_3", "post_img3" },
			{ "post_img_4", "post_img4" },
			{ "c1_img_1", "c1_img1" }, { "c1_img_2", "c1_img2" }, { "c1_img_3", "c1_img3" }, { "c1_img_4", "c1_img4" },
			{ "c1_img_5", "c1_img5" },
			{ "c2_img_1", "c2_img1" }, { "c2_img_2", "c2_img2" }, { "c2_img_3", "c2_img3" }, { "c2_img_4", "c2_img4" },
			{ "c2_img_5", "c2_img5" } };

	/**
	 * Built from IMAGE_SLOTS by imageCacheColumns. Its names must match what
	 * RebuildCacheUtils.putImages forms (prefix plus slot number plus _id or _url), with 5 photo
	 * slots, 4 image slots and 5 slots for each comment.
	 */
	final Table postsStreamImgCache = new Table("_stream_img_cache", imageCacheColumns());

	/**
	 * The composite key lets a post sit in many feeds but only once in each; _generation is 1 when
	 * an insert leaves it out.
	 */
	final Table feeds = new Table("_feeds",
			new Column("feed_id", INTEGER),
			new Column("post_id", INTEGER),
			new Column("_generation", INTEGER + " DEFAULT 1"),
			new PrimaryKey("feed_id", "post_id"));

	/**
	 * Indexes the same two columns as the primary key; the next two serve lookups by post alone or
	 * by feed alone.
	 */
	final Index idxFeedsByPk = new Index("feeds_by_pk", feeds, "feed_id", "post_id");

	final Index idxFeedsByPostId = new Index("feeds_by_post_id", feeds, "post_id");

	final Index idxFeedsByFeedId = new Index("feeds_by_feed_id", feeds, "feed_id");

	/**
	 * order_ is TEXT here, and _TABS_AND_GROUPS exposes it as _ordinal beside the groups' INTEGER
	 * _ordinal.
	 */
	final Table tabMeta = new Table("tab_table",
			new Column("_id", KEY),
			new Column("name", TEXT),
			new Column("user_id", INTEGER),
			new Column("filters", TEXT),
			new Column("created_at", INTEGER),
			new Column("updated_at", INTEGER),
			new Column("order_", TEXT),
			new Column("tab_objectType", TEXT),
			new Column("tab_object_id", INTEGER));

	/**
	 * Photos, videos and links. root_id is the local post, -1 until that post is stored;
	 * server_root_id is the server's post id.
	 */
	final Table itemsMeta = new Table("items_table",
			new Column("_id", KEY),
			new Column("image", TEXT),
			new Column("url", TEXT),
			new Column("type", TEXT),
			new Column("root_id", INTEGER),
			new Column("server_root_id", INTEGER),
			new Column("user_id", INTEGER),
			new Column("created_at", INTEGER));

	/**
	 * url is the full link, which the stream falls back to when an item has no thumbnail in image.
	 */
	final Index idxItemsByUrl = new Index("items_by_url", itemsMeta, "url");

	final Table groups = new Table("groups",
			new Column("_id", KEY),
			new Column("name", TEXT),
			new Column("kind", TEXT),
			new Column("user_ids", TEXT),
			new Column("is_public", INTEGER),
			new Column("_serial", INTEGER),
			new Column("_ordinal", INTEGER));

	final Table userInGroups = new Table("groups_users_table",
			new Column("_id", KEY),
			new Column("group_id", INTEGER),
			new Column("user_id", INTEGER));

	/**
	 * Because name is UNIQUE, the table holds at most one row per name, each with the id range,
	 * update time and total it records.
	 */
	final Table metadata = new Table("glomper_meta",
			new Column("_id", KEY),
			new Column("name", TEXT + " UNIQUE"),
			new Column("least_recent_id", INTEGER),
			new Column("most_recent_id", INTEGER),
			new Column("updated_at", INTEGER),
			new Column("total_count", INTEGER));

	final Table offlineQueue = new Table("_offline_queue",
			new Column("_id", KEY),
			new Column("guid", TEXT),
			new Column("created_at", INTEGER),
			new Column("state", INTEGER),
			new Column("operation", TEXT),
			new Column("data", TEXT),
			new Column("extra", TEXT));

	/**
	 * Per post: the author (post_user), the two shown comments and their authors (post_cmnt1,
	 * post_cmnt1_usr, post_cmnt2, post_cmnt2_usr), the event's unread and going users.
	 */
	final View streamCacheView = new View("_stream_cache_view", new SelectList()
			.key("s._id", "_id")
			.group("post_user").column("s.user_id", "_id")
			.group("post_cmnt1").comment("c1")
			.group("post_cmnt1_usr").commentUser("u1")
			.group("post_cmnt2").comment("c2")
			.group("post_cmnt2_usr").commentUser("u2")
			.group("event_unread_user1").cacheColumns("event_unread_user1_id", "event_unread_user1_avatar", "event_unread_user1_count")
			.group("event_unread_user2").cacheColumns("event_unread_user2_id", "event_unread_user2_avatar", "event_unread_user2_count")
			.group("event_unread_user3").cacheColumns("event_unread_user3_id", "event_unread_user3_avatar", "event_unread_user3_count")
			.group("event_unread_user4").cacheColumns("event_unread_user4_id", "event_unread_user4_avatar", "event_user4_count")
			.group("event_join_user1").cacheColumns("event_user1_id", "event_user1_avatar")
			.group("event_join_user2").cacheColumns("event_user2_id", "event_user2_avatar")
			.group("event_join_user3").cacheColumns("event_user3_id", "event_user3_avatar")
			.group("event_join_user4").cacheColumns("event_user4_id", "event_user4_avatar")
			.group("event_join_user5").cacheColumns("event_user5_id", "event_user5_avatar")
			.group("event_join_user6").cacheColumns("event_user6_id", "event_user6_avatar")
			.from("_stream_cache s"
					+ " left outer join posts c1 on c1._id = s.c1_id"
					+ " left outer join users_table u1 on u1._id = c1.user_id"
					+ " left outer join posts c2 on c2._id = s.c2_id"
					+ " left outer join users_table u2 on u2._id = c2.user_id"));

	/**
	 * Per post: the item of every _stream_img_cache slot, one group per slot.
	 */
	final View streamImagesView = new View("_stream_images", imagesSelect());

	/**
	 * Tabs get is_group 0 and null user_ids; groups get is_group 1 and null filters. Both halves
	 * of the union all therefore have the same six columns in the same order, and union all keeps
	 * rows whose values repeat.
	 */
	final View tabsAndGroupsView = new View("_TABS_AND_GROUPS",
			"select _id, name, 0 as is_group, filters, null as user_ids, order_ as _ordinal from tab_table"
					+ " union all select _id, name, 1 as is_group, null as filters, user_ids, _ordinal from groups");

	/**
	 * The days an event covers; my_status is 1 while the user has not declined it.
	 */
	final Table eventDates = new Table("event_dates_table",
			new Column("event_id", INTEGER),
			new Column("date", INTEGER),
			new Column("my_status", INTEGER),
			new PrimaryKey("event_id", "date"));

	/**
	 * The events_* columns are the counts the visit-history rebuild fills: all posts at an event
	 * and their photos, and how many of each were seen.
	 */
	final Table userVisitHistory = new Table("user_visit_history_table",
			new Column("_id", KEY),
			new Column("last_visit_time", INTEGER),
			new Column("checked_users_count", INTEGER),
			new Column("accepted_users_count", INTEGER),
			new Column("comments_count", INTEGER),
			new Column("items_count", INTEGER),
			new Column("events_total_count", INTEGER),
			new Column("events_photo_total_count", INTEGER),
			new Column("events_sow_count", INTEGER),
			new Column("events_photo_sow_count", INTEGER));

	final Table posters = new Table("poster",
			new Column("_id", KEY),
			new Column("type", INTEGER),
			new Column("title", TEXT),
			new Column("text", TEXT),
			new Column("image", TEXT),
			new Column("tab_order", INTEGER),
			new Column("last_known_serial", INTEGER),
			new Column("last_read_serial", INTEGER),
			new Column("total_posts", INTEGER),
			new Column("new_posts", INTEGER),
			new Column("stream_id", INTEGER),
			new Column("filters", TEXT));

	/**
	 * Links a poster's stream_id to posts, once per pair by the composite key.
	 */
	final Table posterStreams = new Table("poster_streams",
			new Column("stream_id", INTEGER),
			new Column("post_id", INTEGER),
			new PrimaryKey("stream_id", "post_id"));

	final Table userCovers = new Table("user_covers",
			new Column("_id", KEY),
			new Column("file", TEXT));

	/**
	 * Custom streams (StreamsTable) and their members (StreamUsersTable), as the stream commands write them.
	 */
	final Table streams = new Table("streams_table",
			new Column("_id", KEY),
			new Column("name", TEXT),
			new Column("kind", TEXT),
			new Column("is_public", INTEGER));

	/**
	 * Members of custom streams, one row per stream and user by the composite key.
	 */
	final Table streamUsers = new Table("streams_users_table",
			new Column("stream_id", INTEGER),
			new Column("user_id", INTEGER),
			new PrimaryKey("stream_id", "user_id"));

	/**
	 * Lays out _id and then an _id/_url pair per slot. With 19 slots that is 1 + 19 * 2 = 39
	 * columns, slot i at indexes 1 + 2i and 2 + 2i: slot 0 gives post_pht_1_id at 1 and
	 * post_pht_1_url at 2, and the last slot, c2_img_5, fills 37 and 38.
	 */
	private static Column[] imageCacheColumns() {
		Column[] columns = new Column[1 + IMAGE_SLOTS.length * 2];
		columns[0] = new Column("_id", KEY);
		for (int i = 0; i < IMAGE_SLOTS.length; i++) {
			columns[1 + i * 2] = new Column(IMAGE_SLOTS[i][0] + "_id", INTEGER);
			columns[2 + i * 2] = new Column(IMAGE_SLOTS[i][0] + "_url", TEXT);
		}
		return columns;
	}

	/**
	 * Each slot joins its own alias of items_table (m0 to m18) on that slot's _id column; left
	 * outer joins keep the cache row when a slot is null or its item is missing. Slot 0 adds the
	 * marker "#post_pht1", then m0.image, m0.type and m0.url as "image:1", "type:1" and "url:1",
	 * and the join m0._id = i.post_pht_1_id; the last slot's columns end in ":19".
	 */
	private static String imagesSelect() {
		// The group marker comes before the key here, so _id falls in the _stream_images group
		// rather than ahead of every group.
		SelectList select = new SelectList().group("_stream_images").key("i._id", "_id");
		StringBuilder from = new StringBuilder("_stream_img_cache i");
		for (int i = 0; i < IMAGE_SLOTS.length; i++) {
			String item = "m" + i;
			select.group(IMAGE_SLOTS[i][1])
					.column(item + ".image", "image")
					.column(item + ".type", "type")
					.column(item + ".url", "url");
			from.append(" left outer join items_table ").append(item)
					.append(" on ").append(item).append("._id = i.").append(IMAGE_SLOTS[i][0]).append("_id");
		}
		return select.from(from.toString());
	}

	/**
	 * A select list in the marker form described above.
	 */
	private static class SelectList {
		/**
		 * Collects the select terms, each an expression with a quoted alias, joined by commas.
		 */
		private final StringBuilder sql = new StringBuilder();
		/**
		 * Suffix counters per column name are shared across the whole list, since group() does not
		 * reset them. In streamCacheView the author's _id becomes "_id:1", the first comment's
		 * "_id:2" and the second's "_id:3".
		 */
		private final Map<String, Integer> counts = new HashMap<String, Integer>();

		/**
		 * A group marker is a literal null column whose alias is the group name behind "#";
		 * group("post_user") adds null as "#post_user".
		 */
		SelectList group(String name) {
			return append("null", "#" + name);
		}

		/**
		 * The key goes in under its bare name and does not advance the counter, so it is the one
		 * data column without a suffix.
		 */
		SelectList key(String expression, String name) {
			return append(expression, name);
		}

		/**
		 * The first use of a name gets ":1" and each later use the next number: column("c1.likes",
		 * "likes") then column("c2.likes", "likes") give "likes:1" and "likes:2".
		 */
		SelectList column(String expression, String name) {
			Integer count = counts.get(name);
			count = count == null ? 1 : count + 1;
			counts.put(name, count);
			return append(expression, name + ":" + count);
		}

		/**
		 * Nine columns of the comment row aliased c1 or c2. Through the left outer join they are
		 * all null when that comment slot is empty.
		 */
		SelectList comment(String post) {
			return column(post + "._id", "_id")
					.column(post + "._item_count", "_item_count")
					.column(post + "._items_list", "_items_list")
					.column(post + ".created_at", "created_at")
					.column(post + ".emocode", "emocode")
					.column(post + ".is_liked", "is_liked")
					.column(post + ".likes", "likes")
					.column(post + ".text", "text")
					.column(post + ".user_id", "user_id");
		}

		/**
		 * The commenting user's avatar, name and mutual-friend flag, from the users row joined on
		 * the comment's user_id.
		 */
		SelectList commentUser(String user) {
			return column(user + ".avatar", "avatar")
					.column(user + ".full_name", "full_name")
					.column(user + ".is_mutual_friend", "is_mutual_friend");
		}

		/**
		 * Copies cache columns from alias s under their own names; each name appears once in the
		 * list, so each gets ":1".
		 */
		SelectList cacheColumns(String... names) {
			for (String name : names) {
				column("s." + name, name);
			}
			return this;
		}

		/**
		 * key("s._id", "_id"), group("post_user"), column("s.user_id", "_id") and from("t") give
		 * select s._id as "_id", null as "#post_user", s.user_id as "_id:1" from t.
		 */
		String from(String from) {
			return "select " + sql + " from " + from;
		}

		private SelectList append(String expression, String name) {
			// No comma goes before the first term.
			if (sql.length() > 0) {
				sql.append(", ");
			}
			// Aliases are double-quoted because markers such as "#post_user" and suffixed names
			// such as "_id:2" are not plain SQL identifiers.
			sql.append(expression).append(" as \"").append(name).append('"');
			return this;
		}
	}
}
