/*
 * Names a content-provider contract: two authorities, their base URIs, static helpers that build
 * request URIs, and nested holder classes that list table, view, column and URI-path strings. Each
 * helper starts from CONTENT_URI or STORAGE_CONTENT_URI. It then adds path segments, a numeric id,
 * a single fragment such as "limit:N" or "skipnotify", or the query parameter tryToUpdate=1. The
 * result is returned as an immutable Uri. Nothing here touches a database. Any change to a string
 * value changes every URI and column name built from it.
 */
package com.quanolor.event.store;

import android.content.ContentUris;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Has only static members. No constructor is declared, so Java supplies the implicit public one,
 * but no helper here needs an instance.
 */
public final class GlomperStore {
	/**
	 * Authority of CONTENT_URI. Every helper except the storageContentUri overloads builds on it,
	 * so changing this value moves all main URIs at once.
	 */
	public static final String AUTHORITY = "com.quanolor.event.store";

	/**
	 * A separate authority used in this class only by STORAGE_CONTENT_URI and, through it, by both
	 * storageContentUri overloads.
	 */
	public static final String STORAGE_AUTHORITY = "com.quanolor.event.store.storage";

	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

	public static final Uri STORAGE_CONTENT_URI = Uri.parse("content://"
			+ STORAGE_AUTHORITY);

	public static final Uri storageContentUri(String key, String type) {
		Uri uri = Uri.withAppendedPath(STORAGE_CONTENT_URI, type);
		return Uri.withAppendedPath(uri, key);
	}

	public static final Uri storageContentUri() {
		return Uri.withAppendedPath(
				Uri.withAppendedPath(STORAGE_CONTENT_URI, "type"), "key");
	}

	/**
	 * Sets the fragment to "limit:" followed by the decimal number; for example, 20 gives
	 * #limit:20. A Uri holds only one fragment, so this replaces any fragment already present,
	 * including skipnotify. The number is concatenated as is, so -1 yields limit:-1.
	 */
	public static final Uri limit(Uri uri, int limit) {
		return uri.buildUpon().fragment(FRAGMENT_LIMIT + limit).build();
	}

	/**
	 * Changes the builder passed in and returns that same builder, so the caller can keep chaining
	 * before build(). The same one-fragment replacement rule applies.
	 */
	public static final Uri.Builder limit(Uri.Builder builder, int limit) {
		return builder.fragment(FRAGMENT_LIMIT + limit);
	}

	public static final Uri limit(String path, int limit) {
		return limit(contentUri(path), limit);
	}

	/**
	 * Package-private, so it is visible only inside this package. It is a compile-time constant,
	 * so the limit overloads above may use it even though it is declared below them.
	 */
	static final String FRAGMENT_LIMIT = "limit:";

	/**
	 * Fragment value written by noNotifyUri and noNotifyUriTryToUpdate; callers can also pass it
	 * to contentUriWithFragment. It cannot coexist with a limit fragment on the same Uri.
	 */
	public static final String SKIP_NOTIFY_FRAGMENT = "skipnotify";

	public static final String URI_PATH_DELET_ALL = "delete_all";

	/**
	 * Built during class initialization by calling contentUri, which reads CONTENT_URI. This works
	 * only because CONTENT_URI is declared earlier in the file. If this line moved above it,
	 * CONTENT_URI would still be null when contentUri ran, and class loading would fail.
	 */
	public static final Uri DELETE_ALL = contentUri(URI_PATH_DELET_ALL);

	/**
	 * The helpers below that use this key always give it the value "1".
	 */
	public static final String QUERY_TRY_TO_UPDATE_KEY = "tryToUpdate";

	/**
	 * No helper in this class appends this key or the other query keys down to
	 * QUERY_DO_NOT_DOWNLAOD. They are only names, and any value attached to them comes from
	 * outside this class.
	 */
	public static final String QUERY_DOWNLOAD_IMAGE = "downloadImage";

	public static final String QUERY_SEARCH = "search";

	public static final String QUERY_COMMENTS = "comments";

	public static final String QUERY_ESSENCE = "essence";

	public static final String QUERY_DO_NOT_DOWNLAOD = "doNotDownload";

	/**
	 * A fragment value, not a query key. Pass it through contentUriWithFragment, which puts the
	 * exact string after "#".
	 */
	public static final String FRAGMENT_FRIENDS = "frineds";

	public static final Uri noNotifyUri(String path) {
		return Uri.withAppendedPath(CONTENT_URI, path).buildUpon()
				.fragment(SKIP_NOTIFY_FRAGMENT).build();
	}

	public static final Uri noNotifyUriTryToUpdate(String path) {
		return Uri.withAppendedPath(CONTENT_URI, path).buildUpon()
				.fragment(SKIP_NOTIFY_FRAGMENT)
				.appendQueryParameter(QUERY_TRY_TO_UPDATE_KEY, "1").build();
	}

	public static final Uri contentUriTryToUpdate(String path) {
		return Uri.withAppendedPath(CONTENT_URI, path).buildUpon()
				.appendQueryParameter(QUERY_TRY_TO_UPDATE_KEY, "1").build();
	}

	/**
	 * A multi-segment constant such as "users/user" becomes two path segments because
	 * withAppendedPath treats its argument as already encoded. Reserved characters in path
	 * therefore pass through unescaped.
	 */
	public static final Uri contentUri(String path) {
		return Uri.withAppendedPath(CONTENT_URI, path);
	}

	public static final Uri contentUriWithFragment(String path, String fragment) {
		return TextUtils.isEmpty(fragment) ? Uri.withAppendedPath(CONTENT_URI,
				path) : Uri.withAppendedPath(CONTENT_URI, path).buildUpon()
				.fragment(fragment).build();
	}

	public static final Uri contentUri(String path, long id) {
		return ContentUris.withAppendedId(
				Uri.withAppendedPath(CONTENT_URI, path), id);
	}

	/**
	 * Android's CursorAdapter requires a column named _id. Most nested classes alias this constant
	 * as ID, so their ID fields all name the same column string.
	 */
	public static final String _ID = "_id";

	/**
	 * Separates the SQL table name (users_table) from the URI paths. CONTENT_PATH has two
	 * segments, while the other URI_* paths here have one segment each.
	 */
	public static final class UsersTable {
		public static final String CONTENT_PATH = "users/user";

		public static final String TABLE_NAME = "users_table";

		public static final String URI_USERS_DOT_PATH = "users_dot";

		public static final String URI_USERS_AND_POSTS_PATH = "users_and_posts";

		public static final String URI_USERS_NOW_PATH = "users_now";

		public static final String URI_USERS_PROFILE_PATH = "profile";

		public static final String URI_USERS_NEW_EVENT_PATH = "users_new_event";

		public static final String URI_USERS_NOW_POST_PATH = "users_now_post";

		public static final String URI_USERS_NEW_PHOTO_PATH = "users_new_photo";

		public static final String URI_USERS_FRIENDS_PATH = "users_friends";

		/**
		 * Same string as the outer _ID; selecting by either constant reads the same column.
		 */
		public static final String ID = _ID;

		public static final String FB_ID = "fb_id";

		public static final String FIRST_NAME = "first_name";

		public static final String FULL_NAME = "full_name";

		public static final String AVATAR = "avatar";

		public static final String COVER = "cover";

		public static final String GENDER = "gender";

		public static final String CITY = "city";

		public static final String COUNTRY = "country";

		public static final String IS_REGISTER = "register";

		public static final String AGE = "age";

		public static final String RATE = "rate";

		public static final String LIKES = "likes";

		public static final String UPDATES = "updates";

		public static final String IS_MUTUAL_FRIEND = "is_mutual_friend";

		public static final String MUTUAL_FRIENDS = "mutual_friends";

		public static final String FRIENDS = "friends";

		public static final String PLANS = "plans";

		public static final String PLACES = "places";

		public static final String MENTIONS = "mentions";

		public static final String EVENTS = "events";

		public static final String IMAGES = "images";

		public static final String TIMESTAMP = "timestamp";

		public static final String PLACE_NOW = "place_now";

		public static final String IS_FRIEND = "is_friend";

		public static final String IS_FRIEND_ME = "is_friend_me";

		public static final String UPDATE_FRIEND = "update_friend";

		public static final String UPDATE_FRIEND_ME = "update_friend_me";

		/**
		 * Although the constant is named LAST_POST_ID, the column string it holds is
		 * last_comment_id, and that string is what appears in SQL and in cursor column lookups.
		 */
		public static final String LAST_POST_ID = "last_comment_id";

		public static final String IS_INVITED = "is_invited";

		public static final String DISTANCE = "distance";

		/**
		 * Holds the same string as PlacesTable._NEARBY. If both appear in one query result, a
		 * cursor lookup by this name cannot tell them apart.
		 */
		public static final String _NEARBY = "_nearby";
	}

	/**
	 * Three URI paths share a prefix pair. CONTENT_PATH_TABLE is the single segment friends, while
	 * CONTENT_PATH adds a second segment, friend. The table itself is friends_table.
	 */
	public static final class FriendsTable {
		public static final String CONTENT_PATH = "friends/friend";

		public static final String MUTUAL_FRIENDS_PATH = "mutual_friends/friend";

		public static final String MUTUAL_FRIENDS_AND_POSTS_PATH = "mutual_friends/posts";

		public static final String CONTENT_PATH_TABLE = "friends";

		public static final String TABLE_NAME = "friends_table";

		public static final String USER_ID = "user_id";

		public static final String FRIEND_ID = "friend_id";

		public static final String MUTUAL = "mutual";

	}

	/**
	 * Declares a table name and columns but no URI path constant.
	 */
	public static final class StreamsTable {
		public static final String TABLE_NAME = "streams_table";

		public static final String ID = _ID;

		public static final String NAME = "name";

		public static final String KIND = "kind";

		public static final String IS_PUBLIC = "is_public";
	}

	/**
	 * Uses the same string, groups, both as the SQL table name and as the URI path segment.
	 */
	public static final class GroupsTable {
		public static final String CONTENT_PATH = "groups";

		public static final String TABLE_NAME = "groups";

		public static final String ID = _ID;

		public static final String NAME = "name";

		public static final String KIND = "kind";

		public static final String USER_IDS = "user_ids";

		public static final String IS_PUBLIC = "is_public";

		public static final String _SERIAL = "_serial";

		public static final String _ORDINAL = "_ordinal";
	}

	/**
	 * Has no _id column, unlike GroupsUsersTable, so its rows are identified only by the stream_id
	 * and user_id pair.
	 */
	public static final class StreamUsersTable {
		public static final String TABLE_NAME = "streams_users_table";

		public static final String STREAM_ID = "stream_id";

		public static final String USER_ID = "user_id";
	}

	public static final class GroupsUsersTable {
		public static final String TABLE_NAME = "groups_users_table";

		public static final String GROUP_ID = "group_id";

		public static final String USER_ID = "user_id";

		public static final String ID = _ID;
	}

	/**
	 * TEXT maps to comment_text, not the plain text column name used by PlacesTable, PostTable and
	 * PosterTable.
	 */
	public static final class StreamCommentsTable {
		public static final String TABLE_NAME = "streams_comments_table";

		public static final String ID = _ID;

		public static final String ROOT_ID = "root_id";

		public static final String TEXT = "comment_text";

		public static final String USER_ID = "user_id";

		public static final String LIKES = "likes";

		public static final String DISLIKES = "dislikes";

		public static final String IS_LIKED = "is_liked";

		public static final String CREATED_AT = "created_at";

		public static final String _IS_RECENT = "_is_recent";

		public static final String _ITEMS_LIST = "_items_list";

		public static final String _ITEMS_COUNT = "_items_count";

	}

	/**
	 * ORDER ends in an underscore because ORDER is a reserved SQL word, so this column name needs
	 * no quoting. SQLite compares column names case-insensitively, so tab_objectType also matches
	 * tab_objecttype.
	 */
	public static final class TabTable {
		public static final String CONTENT_PATH = "user_tab";

		public static final String TABLE_NAME = "tab_table";

		public static final String ID = _ID;

		public static final String NAME = "name";

		public static final String USER_ID = "user_id";

		public static final String FILTERS = "filters";

		public static final String CREATED_AT = "created_at";

		public static final String UPDATED_AT = "updated_at";

		public static final String ORDER = "order_";

		public static final String TAB_OBJECT_TYPE = "tab_objectType";

		public static final String TAB_OBJECT_ID = "tab_object_id";
	}

	/**
	 * CONTENT_PATH and URI_PATH_PLACES hold the same string, so both build the same Uri.
	 * URI_PATH_INFO adds one more segment after it, and URI_PATH_NEARBY_CATEGORIES holds the same
	 * value as PostsView.URI_PATH_NEARBY_CATEGORIES.
	 */
	public static final class PlacesTable {
		public static final String CONTENT_PATH = "places/place";

		public static final String URI_PATH_PLACES = "places/place";

		public static final String URI_PATH_PLACES_DOT = "places/dot";

		public static final String URI_PATH_INFO = "places/place/info";

		public static final String URI_PATH_NEARBY = "places/nearby";

		public static final String URI_PATH_CATEGORY = "places/category";

		public static final String URI_PATH_NEARBY_CATEGORIES = "places/nearby/categories";

		public static final String URI_PATH_USERS_PLACES = "places/user";

		public static final String TABLE_NAME = "places_table";

		public static final String ID = _ID;

		public static final String TYPE = "type";

		public static final String LATITUDE = "latitude";

		public static final String LONGITUDE = "longitude";

		public static final String NAME = "name";

		public static final String ADDRESS = "address";

		public static final String LIKES = "likes";

		public static final String IS_LIKED = "is_liked";

		public static final String CODE = "code";

		public static final String CREATED_AT = "created_at";

		public static final String CHECKINS = "checkins";

		public static final String COUNT_USERS_NOW = "count_users_now";

		public static final String VISITS = "visits";

		public static final String STARS = "stars";

		public static final String DISLIKES = "dislikes";

		public static final String PROS = "pros";

		public static final String CONS = "cons";

		public static final String URL = "url";

		public static final String PHONE = "phone";

		public static final String WIFI = "wifi";

		public static final String _CATEGORY_ID = "_category_id";

		public static final String _CATEGORY_NAME = "_category_name";

		public static final String TEMP_USER_ID = "temp_user_id";

		public static final String PLACES_NEARBY = "places_nearby";

		public static final String PHOTOS = "photos";

		public static final String PHOTO_IDS = "photo_ids";

		public static final String TEXT = "text";

		public static final String IS_EVENT = "is_event";

		public static final String _NEARBY = "_nearby";

		/**
		 * LATITUDE and LONGITUDE repeat the outer PlacesTable column names. In a SQL join of the
		 * two tables these names must be qualified with a table name, or they are ambiguous.
		 */
		public static final class DotTable {
			public static final String TABLE_NAME = "dot_table";

			public static final String PLACE_ID = "place_id";

			public static final String LATITUDE = "latitude";

			public static final String LONGITUDE = "longitude";

			public static final String RADIUS = "radius";

		}

		/**
		 * ID resolves to the outermost _ID. PLACE_ID is the same string as DotTable.PLACE_ID.
		 */
		public static final class CatigoryTable {
			public static final String TABLE_NAME = "catigory_table";

			public static final String ID = _ID;

			public static final String NAME = "name";

			public static final String PLACE_ID = "place_id";

		}

	}

	/**
	 * Unlike every other member of this class, these two fields are not final. They are not
	 * compile-time constants, so they are read at run time, and any assignment to them changes the
	 * value for every user of the class.
	 */
	public static final class TabsAndGroupsView {

		public static String VIEW_NAME = "_TABS_AND_GROUPS";

		public static String CONTENT_PATH = "tabs_and_groups";

	}

	/**
	 * Its column names carry a leading underscore (_name, _start_date, _is_event), unlike the
	 * PlacesTable and PostTable columns. Cursor code reading this path must use these constants,
	 * not the table ones.
	 */
	public static final class PlacesAndEventsView {
		public static final String URI_PATH_PLACES_AND_EVENTS = "places/events_and_places";

		public static final String ID = _ID;

		public static final String NAME = "_name";

		public static final String START_DATE = "_start_date";

		public static final String END_DATE = "_end_date";

		public static final String CATEGORY = "_category";

		public static final String IS_EVENT = "_is_event";

		public static final String ACCEPTED_USER_COUNT = "_accepted_user_count";

		public static final String CHECKED_USER_COUNT = "_checked_user_count";
		
		public static final String CREATED_DATE = "_created_date";

	}

	/**
	 * Holds fixed numbered slots: four unread-user slots with id, avatar and count; six event-user
	 * slots with id and avatar; and two comment ids. The fourth count's column string is
	 * event_user4_count, without the unread part. The two QUERY_PATH constants are URI paths, not
	 * columns.
	 */
	public static final class StreamCacheTable {
		public static final String ID = _ID;

		public static final String CONTENT_PATH = "cache/stream/post";

		public static final String TABLE_NAME = "_stream_cache";

		public static final String USER_ID = "user_id";

		public static final String EVENT_UNREAD_USER1_ID = "event_unread_user1_id";

		public static final String EVENT_UNREAD_USER1_AVATAR = "event_unread_user1_avatar";

		public static final String EVENT_UNREAD_USER1_COUNT = "event_unread_user1_count";

		public static final String EVENT_UNREAD_USER2_ID = "event_unread_user2_id";

		public static final String EVENT_UNREAD_USER2_AVATAR = "event_unread_user2_avatar";

		public static final String EVENT_UNREAD_USER2_COUNT = "event_unread_user2_count";

		public static final String EVENT_UNREAD_USER3_ID = "event_unread_user3_id";

		public static final String EVENT_UNREAD_USER3_AVATAR = "event_unread_user3_avatar";

		public static final String EVENT_UNREAD_USER3_COUNT = "event_unread_user3_count";

		public static final String EVENT_UNREAD_USER4_ID = "event_unread_user4_id";

		public static final String EVENT_UNREAD_USER4_AVATAR = "event_unread_user4_avatar";

		public static final String EVENT_UNREAD_USER4_COUNT = "event_user4_count";

		public static final String EVENT_USER1_ID = "event_user1_id";

		public static final String EVENT_USER1_AVATAR = "event_user1_avatar";

		public static final String EVENT_USER2_ID = "event_user2_id";

		public static final String EVENT_USER2_AVATAR = "event_user2_avatar";

		public static final String EVENT_USER3_ID = "event_user3_id";

		public static final String EVENT_USER3_AVATAR = "event_user3_avatar";

		public static final String EVENT_USER4_ID = "event_user4_id";

		public static final String EVENT_USER4_AVATAR = "event_user4_avatar";

		public static final String EVENT_USER5_ID = "event_user5_id";

		public static final String EVENT_USER5_AVATAR = "event_user5_avatar";

		public static final String EVENT_USER6_ID = "event_user6_id";

		public static final String EVENT_USER6_AVATAR = "event_user6_avatar";

		public static final String COMMENT1_ID = "c1_id";

		public static final String COMMENT2_ID = "c2_id";

		public static final String QUERY_PATH_UNREAD_POSTS_COUNT = "event/posts/unread";

		public static final String QUERY_PATH_UPDATED_EVENT_HISTORY = "event/history/updated";

	}

	/**
	 * Each slot is an id/url column pair: five post photos, four post images, and five images for
	 * each of the two comments, 38 columns in total.
	 */
	public static final class StreamImgCacheTable {
		public static final String ID = _ID;

		public static final String CONTENT_PATH = "cache/stream/img";

		public static final String TABLE_NAME = "_stream_img_cache";

		public static final String POST_PHOTO_1_URL = "post_pht_1_url";

		public static final String POST_PHOTO_1_ID = "post_pht_1_id";

		public static final String POST_PHOTO_2_URL = "post_pht_2_url";

		public static final String POST_PHOTO_2_ID = "post_pht_2_id";

		public static final String POST_PHOTO_3_URL = "post_pht_3_url";

		public static final String POST_PHOTO_3_ID = "post_pht_3_id";

		public static final String POST_PHOTO_4_URL = "post_pht_4_url";

		public static final String POST_PHOTO_4_ID = "post_pht_4_id";

		public static final String POST_PHOTO_5_URL = "post_pht_5_url";

		public static final String POST_PHOTO_5_ID = "post_pht_5_id";

		public static final String POST_IMAGE_1_URL = "post_img_1_url";

		public static final String POST_IMAGE_1_ID = "post_img_1_id";

		public static final String POST_IMAGE_2_URL = "post_img_2_url";

		public static final String POST_IMAGE_2_ID = "post_img_2_id";

		public static final String POST_IMAGE_3_URL = "post_img_3_url";

		public static final String POST_IMAGE_3_ID = "post_img_3_id";

		public static final String POST_IMAGE_4_URL = "post_img_4_url";

		public static final String POST_IMAGE_4_ID = "post_img_4_id";

		public static final String COMMENT1_IMAGE_1_ID = "c1_img_1_id";
		public static final String COMMENT1_IMAGE_1_URL = "c1_img_1_url";

		public static final String COMMENT1_IMAGE_2_ID = "c1_img_2_id";
		public static final String COMMENT1_IMAGE_2_URL = "c1_img_2_url";

		public static final String COMMENT1_IMAGE_3_ID = "c1_img_3_id";
		public static final String COMMENT1_IMAGE_3_URL = "c1_img_3_url";

		public static final String COMMENT1_IMAGE_4_ID = "c1_img_4_id";
		public static final String COMMENT1_IMAGE_4_URL = "c1_img_4_url";

		public static final String COMMENT1_IMAGE_5_ID = "c1_img_5_id";
		public static final String COMMENT1_IMAGE_5_URL = "c1_img_5_url";

		public static final String COMMENT2_IMAGE_1_ID = "c2_img_1_id";
		public static final String COMMENT2_IMAGE_1_URL = "c2_img_1_url";

		public static final String COMMENT2_IMAGE_2_ID = "c2_img_2_id";
		public static final String COMMENT2_IMAGE_2_URL = "c2_img_2_url";

		public static final String COMMENT2_IMAGE_3_ID = "c2_img_3_id";
		public static final String COMMENT2_IMAGE_3_URL = "c2_img_3_url";

		public static final String COMMENT2_IMAGE_4_ID = "c2_img_4_id";
		public static final String COMMENT2_IMAGE_4_URL = "c2_img_4_url";

		public static final String COMMENT2_IMAGE_5_ID = "c2_img_5_id";
		public static final String COMMENT2_IMAGE_5_URL = "c2_img_5_url";

	}

	/**
	 * Its slot counts match StreamCacheTable: two comments, each with a user, four unread users,
	 * six join users and one post user.
	 */
	public static final class StreamCacheView {
		public static final String VIEW_NAME = "_stream_cache_view";

		public static final String ID = _ID;

		public static final String POST_COMMENT1 = "post_cmnt1";

		public static final String POST_COMMENT1_USER = "post_cmnt1_usr";

		public static final String POST_COMMENT2 = "post_cmnt2";

		public static final String POST_COMMENT2_USER = "post_cmnt2_usr";

		public static final String EVENT_UNREAD_USER1 = "event_unread_user1";

		public static final String EVENT_UNREAD_USER2 = "event_unread_user2";

		public static final String EVENT_UNREAD_USER3 = "event_unread_user3";

		public static final String EVENT_UNREAD_USER4 = "event_unread_user4";

		public static final String EVENT_JOIN_USER1 = "event_join_user1";

		public static final String EVENT_JOIN_USER2 = "event_join_user2";

		public static final String EVENT_JOIN_USER3 = "event_join_user3";

		public static final String EVENT_JOIN_USER4 = "event_join_user4";

		public static final String EVENT_JOIN_USER5 = "event_join_user5";

		public static final String EVENT_JOIN_USER6 = "event_join_user6";

		public static final String POST_USER = "post_user";

	}

	/**
	 * Apart from TABLE_NAME, names three columns: _id, updated_at and object.
	 */
	public static final class StreamObjectCache {
		public static final String TABLE_NAME = "_stream_object_cache";

		public static final String ID = _ID;

		public static final String UPDATED_AT = "updated_at";

		public static final String OBJECT = "object";
	}

	/**
	 * ENTITY_ID is an alias of _id, so the row key column is named _id even though the constant
	 * reads ENTITY_ID. The three URI_PATH constants are single segments that share the
	 * user_visit_history prefix with CONTENT_PATH.
	 */
	public static final class UserVisitHistoryTable {
		public static final String TABLE_NAME = "user_visit_history_table";

		public static final String ENTITY_ID = _ID;

		public static final String LAST_VISIT_TIME = "last_visit_time";

		public static final String CHECKED_USERS_COUNT = "checked_users_count";

		public static final String ACCEPTED_USERS_COUNT = "accepted_users_count";

		public static final String COMMENTS_COUNT = "comments_count";

		public static final String ITEMS_COUNT = "items_count";

		public static final String EVENTS_TOTAL_COUNT = "events_total_count";

		public static final String EVENTS_PHOTO_TOTAL_COUNT = "events_photo_total_count";

		public static final String EVENTS_SOW_COUNT = "events_sow_count";

		public static final String EVENTS_PHOTO_SOW_COUNT = "events_photo_sow_count";

		public static final String CONTENT_PATH = "user_visit_history";

		public static final String URI_PATH_EVENT = "user_visit_history_events_posts";

		public static final String URI_PATH_SUBSCRIPTION = "user_visit_history_subscription";

		public static final String URI_PATH_BY_USER = "user_visit_history_users_posts";
	}

	/**
	 * Declares only a table and columns, with no URI path; an _id key is paired with recent-id
	 * bounds, an update time and a total count.
	 */
	public static final class Meta {
		public static final String TABLE_NAME = "glomper_meta";

		public static final String ID = _ID;

		public static final String NAME = "name";

		public static final String LEAST_RECENT_ID = "least_recent_id";

		public static final String MOST_RECENT_ID = "most_recent_id";

		public static final String UPDATED_AT = "updated_at";

		public static final String TOTAL_COUNT = "total_count";
	}

	public static final class OfflineQueueTable {
		public static final String TABLE_NAME = "_offline_queue";

		public static final String ID = _ID;

		public static final String STATE = "state";

		public static final String OPERATION = "operation";

		public static final String CONTENT_PATH = "offline/queue";

		public static final String DATA = "data";

		public static final String EXTRA = "extra";

		public static final String CREATED_AT = "created_at";

		public static final String GUID = "guid";
	}

	/**
	 * TABLE_NAME and CONTENT_PATH hold the same string, so the URI segment and the SQL table share
	 * the name poster_streams.
	 */
	public static final class PosterStreamsTable {
		public static final String TABLE_NAME = "poster_streams";

		public static final String STREAM_ID = "stream_id";

		public static final String POST_ID = "post_id";

		public static final String CONTENT_PATH = "poster_streams";
	}

	/**
	 * As in PosterStreamsTable, the table name and URI path are the same string, here _feeds.
	 */
	public static final class FeedsTable {
		public static final String TABLE_NAME = "_feeds";

		public static final String POST_ID = "post_id";

		public static final String FEED_ID = "feed_id";

		public static final String CONTENT_PATH = "_feeds";

		public static final String _GENERATION = "_generation";
	}

	/**
	 * The two PATH constants are single URI segments, separate from the three column names.
	 */
	public static final class EventDatesTable {
		public static final String TABLE_NAME = "event_dates_table";

		public static final String EVENT_ID = "event_id";

		public static final String DATE = "date";

		public static final String MY_STATUS = "my_status";

		public static final String PATH_TODAY_STATISTIC = "event_dates_statistic";

		public static final String PATH_EVENTS_COUNT_BY_DATES = "events_count_by_dates";
	}

	/**
	 * The table is posts but CONTENT_PATH is stream/posts. TAB_ID is the column id, without an
	 * underscore, so it is a different column from ID (_id). EVENT_ACCEPTED_USER_COUNT maps to
	 * accepted_user_count, without the event_ prefix its sibling event_checked_user_count has.
	 */
	public static final class PostTable {
		public static final String ID = _ID;

		public static final String USER_ID = "user_id";

		public static final String PLACE_ID = "place_id";

		public static final String FULL_STATUS = "full_status";

		public static final String KIND = "kind";

		public static final String KIND_TEXT = "kind_text";

		public static final String LIKES = "likes";

		public static final String IS_LIKED = "is_liked";

		public static final String DISLIKES = "dislikes";

		public static final String MY_STATUS_TIMESTAMP = "my_status_timestamp";

		public static final String STATUS_ACTION = "status_action";

		public static final String TEXT = "text";

		public static final String IS_PUBLIC = "is_public";

		public static final String IS_DELETED = "is_deleted";

		public static final String IS_EVENT = "is_event";

		public static final String START_DATE = "start_date";

		public static final String END_DATE = "end_date";

		public static final String FUZZY_DATE = "fuzzy_date";

		public static final String POST_ID = "post_id";

		public static final String CREATED_AT = "created_at";

		public static final String SERIAL = "serial";

		public static final String STATUS_AT = "status_at";

		public static final String ACTION_OBJECT_ID = "action_object_id";

		public static final String ACTION_OBJECT_NAME = "action_object_name";

		public static final String TABLE_NAME = "posts";

		public static final String CONTENT_PATH = "stream/posts";

		public static final String TAB_ID = "id";

		public static final String EVENT_COVER = "event_cover";

		public static final String EVENT_MY_STATUS = "event_my_status";

		public static final String EVENT_NAME = "event_name";

		public static final String EVENT_ID = "event_id";

		public static final String URI_PATH_EVENTS_BY_KIND_COUNT = "posts/events_by_kind_count";

		public static final String UPDATED_AT = "updated_at";

		public static final String _IS_SUBSCRIPTION = "_is_subscription";

		public static final String LAST_ID = "last_id";

		public static final String URI_PATH_EVENT_POSTS = "posts/event";

		public static final String USER_POSTS_PATH = "posts/user";

		public static final String START_DATE_ONLY = "start_date_only";

		public static final String END_DATE_ONLY = "end_date_only";

		public static final String CREATE_DATE_ONLY = "create_date_only";

		public static final String SERVER_ORIGINAL_ID = "server_original_id";

		public static final String ORIGINAL_ID = "original_id";

		public static final String PLACE_STRING = "place_string";

		public static final String WITH_FRIEND1_ID = "with_friend1";

		public static final String WITH_FRIEND2_ID = "with_friend2";

		public static final String WITH_MORE_COUNT = "with_more_count";

		public static final String COMMENTS_COUNT = "comments_count";

		public static final String _PHOTOS_COUNT_WITHOUT_ME = "_photos_count_without_me";

		public static final String EMOCODE = "emocode";

		public static final String _PHOTOS_COUNT = "_photos_count";

		public static final String _ITEMS_LIST = "_items_list";

		public static final String _LOCAL_COMMENTS_COUNT = "_local_comments_count";

		public static final String _ITEM_COUNT = "_item_count";

		public static final String GUID = "guid";

		public static final String EVENT_CHECKED_USER_COUNT = "event_checked_user_count";

		public static final String EVENT_CHECKED_USER_IDS = "event_checked_user_ids";

		public static final String EVENT_ACCEPTED_USER_COUNT = "accepted_user_count";

		public static final String EVENT_ACCEPTED_USER_IDS = "event_accepted_user_ids";

		public static final String EVENT_LAST_ID = "event_last_id";

	}

	/**
	 * Declares no view name, only URI paths and two column aliases. URI_PATH_NEARBY_CATEGORIES
	 * equals PlacesTable's constant, so both produce the same Uri.
	 */
	public static final class PostsView {
		public static final String URI_PATH_NEARBY_CATEGORIES = "places/nearby/categories";

		public static final String CONTENT_PATH = "stream/view";

		public static final String FRIEND1_TABLE_NAME = "friend1_table_name";

		public static final String FRIEND2_TABLE_NAME = "friend2_table_name";

		public static final String URI_PATH_FRIENDS_EVENT_STATISTICS = "events/friends";

		public static final String URI_POSTER_STREAM = "view/posterstream";

	}

	/**
	 * Its table (user_covers) and URI path (covers/user) differ; besides _id, it has one column,
	 * file.
	 */
	public static final class UserCoversTable {
		public static final String TABLE_NAME = "user_covers";

		public static final String CONTENT_PATH = "covers/user";

		public static final String ID = _ID;

		public static final String FILE = "file";
	}

	/**
	 * VIEW_TYPE maps to the column type; code reading a cursor by the constant's name will not
	 * find a view_type column.
	 */
	public static final class PosterTable {
		public static final String TABLE_NAME = "poster";

		public static final String CONTENT_PATH = "poster";

		public static final String ID = _ID;

		public static final String VIEW_TYPE = "type";

		public static final String TITLE = "title";

		public static final String TEXT = "text";

		public static final String IMAGE = "image";

		public static final String TAB_ORDER = "tab_order";

		public static final String LAST_KNOWN_SERIAL = "last_known_serial";

		public static final String LAST_READ_SERIAL = "last_read_serial";

		public static final String TOTAL_POSTS = "total_posts";

		public static final String NEW_POSTS = "new_posts";

		public static final String STREAM_ID = "stream_id";

		public static final String FILTERS = "filters";
	}

	/**
	 * URI_PATH_FRIENDS and URI_PATH_PLACE_IMAGES each add one segment to URI_PATH_IMAGES.
	 * URI_PATH_OFFLINE_UPLOADED is one segment joined by underscores.
	 */
	public static final class ItemsTable {
		public static final String TABLE_NAME = "items_table";

		public static final String URI_PATH_IMAGES = "items/images";

		public static final String URI_PATH_OFFLINE_UPLOADED = "items_offline_uploaded";

		public static final String URI_PATH_FRIENDS = "items/images/friend";

		public static final String URI_PATH_PLACE_IMAGES = "items/images/place";

		public static final String ID = _ID;

		public static final String IMAGE = "image";

		public static final String URL = "url";

		public static final String TYPE = "type";

		public static final String ROOT_ID = "root_id";

		public static final String USER_ID = "user_id";

		public static final String CREATED_AT = "created_at";

		public static final String SERVER_ROOT_ID = "server_root_id";

	}

	/**
	 * Slot names mirror StreamImgCacheTable with its _id and _url suffixes removed: five post
	 * photos, four post images and five images for each of two comments, 19 columns besides _id.
	 */
	public static final class StreamImagesView {
		public static final String VIEW_NAME = "_stream_images";

		public static final String ID = _ID;

		public static final String POST_PHT1 = "post_pht1";

		public static final String POST_PHT2 = "post_pht2";

		public static final String POST_PHT3 = "post_pht3";

		public static final String POST_PHT4 = "post_pht4";

		public static final String POST_PHT5 = "post_pht5";

		public static final String POST_IMG1 = "post_img1";

		public static final String POST_IMG2 = "post_img2";

		public static final String POST_IMG3 = "post_img3";

		public static final String POST_IMG4 = "post_img4";

		public static final String COMMENT1_IMAGE1 = "c1_img1";

		public static final String COMMENT1_IMAGE2 = "c1_img2";

		public static final String COMMENT1_IMAGE3 = "c1_img3";

		public static final String COMMENT1_IMAGE4 = "c1_img4";

		public static final String COMMENT1_IMAGE5 = "c1_img5";

		public static final String COMMENT2_IMAGE1 = "c2_img1";

		public static final String COMMENT2_IMAGE2 = "c2_img2";

		public static final String COMMENT2_IMAGE3 = "c2_img3";

		public static final String COMMENT2_IMAGE4 = "c2_img4";

		public static final String COMMENT2_IMAGE5 = "c2_img5";

	}

	/**
	 * Declares only a view name, with no columns or URI path.
	 */
	public static final class PostOnlyView {
		public static final String VIEW_NAME = "post_and_user_and_stream";
	}
}
