/*
 * Keeps the app's small settings and counters as named values behind an Android ContentResolver,
 * with one static accessor pair per setting. Each save builds a ContentValues keyed by one or more
 * of the string constants below and inserts it at GlomperStore.storageContentUri(). Each read
 * queries storageContentUri(key, typeName) and hands the cursor to a typed helper that takes
 * column 0 of the first row, falls back to a default and closes the cursor. The static userId
 * caches the numeric user id so the id getters can skip the query once it is positive. Some writes
 * group several keys in one insert, such as resetSubsState, saveEventsFilter, saveContacts and
 * saveFb.
 */
package com.quanolor.event.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.quanolor.event.GlomperLogger;
import com.quanolor.event.Utils;
import com.quanolor.event.ui.activities.SettingsActivity;

import twitter4j.auth.AccessToken;

public class Storage {

	/**
	 * Shared logger, used here by resetSubsState and saveNewPostCount; the contact methods log
	 * through android.util.Log instead.
	 */
	protected static final GlomperLogger log = GlomperLogger.getLogger();

	/**
	 * Each constant is both the ContentValues key when saving and the key passed to
	 * storageContentUri when reading, so a setter and its getter must use the same constant for
	 * the read to find what was written.
	 */
	public static final String ACCESS_TOKEN = "ACCESS_TOKEN";
	public static final String USER_ID = "USER_ID";
	public static final String USER_FB_ID = "USER_FB_ID";
	public static final String USER_NAME = "USER_NAME";
	public static final String LAST_NOTIFICATION_TIME = "LAST_NOTIFICATION_TIME";
	public static final String SUB_LOAD_BEFORE = "SUB_LOAD_BEFORE";
	public static final String SUB_LAST_SERIAL = "SUB_LAST_SERIAL";
	public static final String STREAMS_LAST_UPDATE_TIME = "STREAMS_LAST_UPDATE_TIME";
	public static final String EVENTS_COUNT = "EVENTS_COUNT";
	public static final String EVENTS_FAV_COUNT = "EVENTS_FAV_COUNT";
	public static final String GET_SUB_MY_STATE = "GET_SUB_MY_STATE";
	public static final String CONTACTS_COUNT = "CONTACTS_COUNT";
	public static final String NEW_POST_COUNT = "NEW_POST_COUNT";
	public static final String NEW_CONTACTS_COUNT = "NEW_CONTACTS_COUNT";
	public static final String NEW_FRIENDS_ME_COUNT = "NEW_FRIENDS_ME_COUNT";
	public static final String SUB_LOAD_BEFORE_DATE = "SUB_LOAD_BEFORE_DATE";
	/**
	 * Written as floats by saveMyLocation and read back with the "float" type by getMyLat and
	 * getMyLon.
	 */
	public static final String MY_LOCATION_LAT = "loc_lat";
	public static final String MY_LOCATION_LON = "loc_lon";
	public static final String FRIENDS_COUNT = "FRIENDS_COUNT";
	public static final String FRIENDS_ME_COUNT = "FRIENDS_ME_COUNT";

	public static final String LAST_CONNECTIVITY_STATUS = "LAST_CONNECTIVITY_STATUS";
	public static final String FRIEND_LIST_LAST_VISIT_TIME = "FRIEND_LIST_LAST_VISIT_TIME";

	public static final String PHOTOS_COUNT = "PHOTOS_COUNT";
	public static final String NEW_PHOTOS_COUNT = "NEW_PHOTOS_COUNT";

	public static final String MY_AVATAR_URL = "MY_AVATAR_URL";

	/**
	 * The five filter keys are written together by saveEventsFilter and read back one at a time by
	 * the loadEventsFilter methods.
	 */
	public static final String EVENTS_FILTER_CITY_NAME = "EVENTS_FILTER_CITY_NAME";
	public static final String EVENTS_FILTER_LATITUDE = "EVENTS_FILTER_LATITUDE";
	public static final String EVENTS_FILTER_LONGITUDE = "EVENTS_FILTER_LONGITUDE";
	public static final String EVENTS_FILTER_RADIUS = "EVENTS_FILTER_RADIUS";
	public static final String EVENTS_FILTER_CITY_ID = "EVENTS_FILTER_CITY_ID";

	public static final String TWITTER_IS_CONNECTED = "TWITTER_IS_CONNECTED";
	public static final String FACEBOOK_IS_CONNECTED = "FACEBOOK_IS_CONNECTED";
	public static final String DEFAULT_POST_PRIVACY = "DEFAULT_POST_PRIVACY";
	/**
	 * The stored key string differs from the constant's name, so code must use the constant and
	 * not the name.
	 */
	public static final String START_ACTIVITY = "START_ACTIVITY_2";
	public static final String NOTIFICATION_TIME = "NOTIFICATION_TIME";

	/**
	 * All four Facebook keys are written by the single insert in saveFb and read back by separate
	 * getters.
	 */
	public static final String FB_ACCESS_TOKEN = "FB_ACCESS_TOKEN", FB_EXPIRE = "FB_EXPIRE", FB_TOKEN_TIME = "FB_TOKEN_TIME", FB_IS_SSO = "FB_IS_SSO";
	public static final String CROSS_POST_FB = "CROSS_POST_FB";
	public static final String CROSS_POST_TW = "CROSS_POST_TW";

	/**
	 * Written together by saveTw; getTwToken reads the secret only after it finds a non-empty
	 * token.
	 */
	public static final String TW_ACCESS_TOKEN = "TW_ACCESS_TOKEN", TW_ACCESS_TOKEN_SECRET = "TW_ACCESS_TOKEN_SECRET";

	public static final String DB_VERSION = "DB_VERSION";

	public static final String INVITED_FRIENDS = "INVITED_FRIENDS";

	public static final String LAST_SPACE_CHECK_TIMESTAMP = "LAST_SPACE_CHECK_TIMESTAMP";

	public static final String OG_FLAGS = "OG_FLAGS";

	public static final String CHECKED_USER_ID = "CHECKED_USER_ID";
	public static final String CHECKED_USER_SIZE = "CHECKED_USER_SIZE";

	public static final String IS_FB_SETTINGS_SHOWN = "IS_FB_SETTINGS_SHOWN";

	/**
	 * Process-wide cache of the numeric user id, set by saveUserIdInPreference; 0 or any
	 * non-positive value means not cached, and the two id getters then query the store on every
	 * call.
	 */
	public static long userId = 0;


	/**
	 * Returns column 0 of the first row, or defValue when the cursor is null or has no rows. The
	 * cursor is always closed here, so callers must not touch it afterwards; the four helpers
	 * below follow the same pattern.
	 */
	private static String getStringValue(Cursor cursor, String defValue) {
		String value = defValue;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				value  = cursor.getString(0);
			}
			cursor.close();
		}
		return value;
	}

	private static boolean getBooleanValue(Cursor cursor, boolean defValue) {
		boolean value = defValue;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				// Any positive integer reads as true and zero or a negative value as false, so a
				// stored 1 gives true and a stored 0 gives false.
				value  = (cursor.getInt(0) > 0);
			}
			cursor.close();
		}
		return value;
	}

	/**
	 * Same pattern as getStringValue but reads column 0 as an int; used for counts, ids, flags and
	 * the start-screen ordinal.
	 */
	private static int getIntegerValue(Cursor cursor, int defValue) {
		int value = defValue;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				value  = cursor.getInt(0);
			}
			cursor.close();
		}
		return value;
	}

	/**
	 * Reads column 0 as a long; used for timestamps, serials and the filter coordinates.
	 */
	private static long getLongValue(Cursor cursor, long defValue) {
		long value = defValue;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				value  = cursor.getLong(0);
			}
			cursor.close();
		}
		return value;
	}

	/**
	 * Reads column 0 as a float; only the location getters use it.
	 */
	private static float getFloatValue(Cursor cursor, float defValue) {
		float value = defValue;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				value  = cursor.getFloat(0);
			}
			cursor.close();
		}
		return value;
	}

	/**
	 * Single-key insert; the value is read back by getTokenFromPreference with the "string" type.
	 */
	public static void saveTokenInPreference(String token, Context context) {
		ContentValues values = new ContentValues();
		values.put(ACCESS_TOKEN, token);
		context.getContentResolver().insert(GlomperStore.storageContentUri(), values);
	}

	public static String getTokenFromPreference(Context context) {
		return getStringValue(context.getContentResolver().query(GlomperStore.storageContentUri(ACCESS_TOKEN, "string"), null, null, null, null), ACCESS_TOKEN);
	}

	/**
	 * The cache is updated before the insert, so the id getters return the new value at once. For
	 * "42" the cache becomes 42, and from then on getUserIdFromPreference returns "42" without a
	 * query.
	 */
	public static void saveUserIdInPreference(String userId, Context context) {
		Storage.userId = Utils.toLong(userId, 0);
		ContentValues values = new ContentValues();
		values.put(USER_ID, userId);
		context.getContentResolver().insert(GlomperStore.storageContentUri(), values);
	}

	public static void saveFbId(long fbId, Context context) {
		ContentValues values = new ContentValues();
		values.put(USER_FB_ID, fbId);
		context.getContentResolver().insert(GlomperStore.storageContentUri(), values);
	}

	/**
	 * A positive cache is turned back into a string; otherwise the stored USER_ID string is
	 * queried.
	 */
	public static String getUserIdFromPreference(Context context) {
		String res;
		if (userId > 0) {
			res = String.valueOf(userId);
		} else {
			res = getStringValue(context.getContentResolver().query(GlomperStore.storageContentUri(USER_ID, "string"), null, null, null, null), USER_ID);
		}
		return res;
	}

	/**
	 * Same cache check as getUserIdFromPreference; on a miss the stored string is parsed with
	 * Utils.toLong using 0 as the fallback argument, and the result is returned boxed as a Long.
	 */
	public static Long getUserLongId(Context context) {
		Long res;
		if (userId > 0) {
			res = userId;
		} else {
			res = Utils.toLong(getStringValue(context.getContentResolver().query(GlomperStore.storageContentUri(USER_ID, "string"), null, null, null, null), USER_ID), 0);
		}
		return res;
	}

	/**
	 * Returns 0 when no Facebook id has been stored.
	 */
	public static Long getUserFbId(Context context) {
		return getLongValue(context.getContentResolver().query(GlomperStore.storageContentUri(USER_FB_ID, "long"), null, null, null, null), 0);
	}

	/**
	 * Stores the wall-clock time of the call in milliseconds, not a value supplied by the caller.
	 */
	public static void saveLastStreamUdpateTime(Context context) {
		ContentValues values = new ContentValues();
		values.put(STREAMS_LAST_UPDATE_TIME, System.currentTimeMillis());
		context.getContentResolver().insert(GlomperStore.storageContentUri(), values);
	}

	/**
	 * Returns 0 when saveLastStreamUdpateTime has never run.
	 */
	public static long getLastStreamUdpateTime(Context context) {
		return getLongValue(context.getContentResolver().query(GlomperStore.storageContentUri(STREAMS_LAST_UPDATE_TIME, "long"), null, null, null, null), 0);
	}

	public static int getTodayEventsCount(Context context) {
		return getIntegerValue(context.getContentResolver().query(GlomperStore.storageContentUri(EVENTS_COUNT, "integer"), null, null, null, null), 0);
	}

	public static void saveTodayEventsCount(Context context, int count) {
		ContentValues values = new ContentValues();
		values.put(EVENTS_COUNT, count);
		context.getContentResolver().insert(GlomperStore.storageContentUri(), values);
	}

	public static int getTodayFavEventsCount(Context context) {
		return getIntegerValue(context.getContentResolver().query(GlomperStore.storageContentUri(EVENTS_FAV_COUNT, "integer"), null, null, null, null), 0);
	}

	public static void saveTodayFavEventsCount(Context context, int count) {
		ContentValues values = new ContentValues();
		values.put(EVENTS_FAV_COUNT, count);
		context.getContentResolver().insert(GlomperStore.storageContentUri(), values);
	}

	/**
	 * The default "0" matches the value resetSubsState writes, so an absent value and a reset
	 * value read the same.
	 */
	public static String getSubsMyState(Context context) {
		return getStringValue(context.getContentResolver().query(GlomperStore.storageContentUri(GET_SUB_MY_STATE, "string"), null, null, null, null), "0");
	}

	/**
	 * The subscription paging getters below return 0 when nothing is stored, the same value
	 * resetSubsState writes for them.
	 */
	public static long getSubsLoadBefore(Context context) {
		return getLongValue(context.getContentResolver().query(GlomperStore.storageContentUri(SUB_LOAD_BEFORE, "long"), null, null, null, null), 0);
	}

	public static long getSubsLastSerial(Context context) {
		return getLongValue(context.getContentResolver().query(GlomperStore.storageContentUri(SUB_LAST_SERIAL, "long"), null, null, null, null), 0);
	}

	public static void saveSubsMyState(Context context, String myState) {
		ContentValues values = new ContentValues();
		values.put(GET_SUB_MY_STATE, myState);
		context.getContentResolver().insert(GlomperStore.storageContentUri(), values);
	}

	public static void saveSubsLoadBefore(Context context, long loadBefore) {
		ContentValues values = new ContentValues();
		values.put(SUB_LOAD_BEFORE, loadBefore);
		context.getContentResolver().insert(GlomperStore.storageContentUri(), values);
	}

	public static void saveSubsLastSerial(Context context, long lastSerial) {
		ContentValues values = new ContentValues();
		values.put(SUB_LAST_SERIAL, lastSerial);
		context.getContentResolver().insert(GlomperStore.storageContentUri(), values);
	}

	public static long getSubsLoadBeforeDate(Context context) {
		return getLongValue(context.getContentResolver().query(GlomperStore.storageContentUri(SUB_LOAD_BEFORE_DATE, "long"), null, null, null, null), 0);
	}

	public static void saveSubsLoadBeforeDate(Context context, long loadBeforeDate) {
		ContentValues values = new ContentValues();
		values.put(SUB_LOAD_BEFORE_DATE, loadBeforeDate);
		context.getContentResolver().insert(GlomperStore.storageContentUri(), values);
	}

	/**
	 * One insert writes twelve keys. The subscription paging values return to 0 or "0", the three
	 * new-item counts to -1 (the same value their getters return when absent), the four totals to
	 * 0 and the friend-list visit time to 0. NEW_POST_COUNT is not touched here.
	 */
	public static void resetSubsState(Context context) {
		log.d("Storage: resetSubsState()");
		ContentValues values = new ContentValues();
		// The 0L literals select the Long overload of put, matching the "long" type used when
		// these keys are read.
		values.put(SUB_LAST_SERIAL, 0L);
		values.put(SUB_LOAD_BEFORE, 0L);
		values.put(GET_SUB_MY_STATE, "0");
		values.put(SUB_LOAD_BEFORE_DATE, 0L);
		values.put(NEW_CONTACTS_COUNT, -1);
		values.put(NEW_FRIENDS_ME_COUNT, -1);
		values.put(NEW_PHOTOS_COUNT, -1);
		values.put(CONTACTS_COUNT, 0);
		values.put(FRIENDS_COUNT, 0);
		values.put(FRIENDS_ME_COUNT, 0);
		values.put(PHOTOS_COUNT, 0);
        values.put(FRIEND_LIST_LAST_VISIT_TIME, 0L);
		context.getContentResolver().insert(GlomperStore.storageContentUri(), values);
	}

	/**
	 * Latitude and longitude are stored as longs, not floating point, and read back as longs by
	 * the load methods.
	 */
	public static void saveEventsFilter(Context context, int cityId, String cityName, long latitude, long longitude, int radius) {
		ContentValues values = new ContentValues();
		values.put(EVENTS_FILTER_CITY_ID, cityId);
		values.put(EVENTS_FILTER_CITY_NAME, cityName);
		values.put(EVENTS_FILTER_LATITUDE, latitude);
		values.put(EVENTS_FILTER_LONGITUDE, longitude);
		values.put(EVENTS_FILTER_RADIUS, radius);
		context.getContentResolver().insert(GlomperStore.storageContentUri(), values);
	}

	/**
	 * Returns null when no filter has been saved.
	 */
	public static String loadEventsFilterCityName(Context context) {
		Cursor cursor = context.getContentResolver().query(GlomperStore.storageContentUri(EVENTS_FILTER_CITY_NAME, "string"), null, null, null, null);
		return getStringValue(cursor, null);
	}

	public static long loadEventsFilterLatitude(Context context) {
		Cursor cursor = context.getContentResolver().query(GlomperStore.storageContentUri(EVENTS_FILTER_LATITUDE, "long"), null, null, null, null);
		return getLongValue(cursor, 0l);
	}

	public static long loadEventsFilterLongitude(Context context) {
		Cursor cursor = context.getContentResolver().query(GlomperStore.storageContentUri(EVENTS_FILTER_LONGITUDE, "long"), null, null, null, null);
		return getLongValue(cursor, 0l);
	}

	/**
	 * Radius, latitude and longitude each return 0 when nothing is stored.
	 */
	public static int loadEventsFilterRadius(Context context) {
		Cursor cursor = context.getContentResolver().query(GlomperStore.storageContentUri(EVENTS_FILTER_RADIUS, "integer"), null, null, null, null);
		return getIntegerValue(cursor, 0);
	}

	/**
	 * Unlike the other filter values, a missing city id comes back as -1, not 0.
	 */
	public static int loadEventsFilterCityId(Context context) {
		Cursor cursor = context.getContentResolver().query(GlomperStore.storageContentUri(EVENTS_FILTER_CITY_ID, "integer"), null, null, null, null);
		return getIntegerValue(cursor, -1);
	}

	public static int getFriendsCount(Context context) {
		return getIntegerValue(context.getContentResolver().query(GlomperStore.storageContentUri(FRIENDS_COUNT, "integer"), null, null, null, null), 0);
	}

	public static int getFriendsMeCount(Context context) {
		return getIntegerValue(context.getContentResolver().query(GlomperStore.storageContentUri(FRIENDS_ME_COUNT, "integer"), null, null, null, null), 0);
	}


	public static int getContactsCount(Context context) {
		return getIntegerValue(context.getContentResolver().query(GlomperStore.storageContentUri(CONTACTS_COUNT, "integer"), null, null, null, null), 0);
	}

	/**
	 * The log line runs four queries before the insert, so it shows the stored values from before
	 * this call next to the new ones. Five keys are then written in one insert.
	 */
	public static void saveContacts(Context context, int contactsCount, int newContactsCount, int friendsCount, int friendsMeCount, int newFriendsMeCount) {
		Log.d("CONTACTS", "contacts: "+contactsCount + "; newCont = " + newContactsCount + "; friends = " + friendsCount + "; newFriends = " + newFriendsMeCount+"; nowFriends: "+ getFriendsCount(context)+"; nowContacts: "+getContactsCount(context)+"; oldnewcontacts: "+getNewContactsCount(context)+"; oldnewfriends: "+getNewFriendsMeCount(context));
		ContentValues values = new ContentValues();
		values.put(FRIENDS_COUNT, friendsCount);
		values.put(FRIENDS_ME_COUNT, friendsMeCount);
		values.put(NEW_FRIENDS_ME_COUNT, newFriendsMeCount);
		values.put(CONTACTS_COUNT, contactsCount);
		values.put(NEW_CONTACTS_COUNT, newContactsCount);
		context.getContentResolver().insert(GlomperStore.storageContentUri(), values);
		Log.d("CONTACTS", "end");
	}

	/**
	 * Writes only the two totals; the new-item counts and FRIENDS_ME_COUNT keep their stored
	 * values.
	 */
	public static void saveContacts(Context context, int contactsCount, int friendsCount) {
		Log.d("CONTACTS", "contacts: "+contactsCount + "; friends = " + friendsCount + "; nowFriends: "+getFriendsCount(context)+"; nowContacts: "+getContactsCount(context)+"; oldnewcontacts: "+getNewContactsCount(context)+"; oldnewfriends: "+getNewFriendsMeCount(context));
		ContentValues values = new ContentValues();
		values.put(FRIENDS_COUNT, friendsCount);
		values.put(CONTACTS_COUNT, contactsCount);
		context.getContentResolver().insert(GlomperStore.storageContentUri(), values);
        Log.d("CONTACTS", "end");
	}

	public static int getNewPostsCount(Context context) {
		return getIntegerValue(context.getContentResolver().query(GlomperStore.storageContentUri(NEW_POST_COUNT, "integer"), null, null, null, null), 0);
	}

	/**
	 * Returns -1 when nothing is stored, the same value resetSubsState writes; the reset methods
	 * below write 0 instead.
	 */
	public static int getNewFriendsMeCount(Context context) {
		return getIntegerValue(context.getContentResolver().query(GlomperStore.storageContentUri(NEW_FRIENDS_ME_COUNT, "integer"), null, null, null, null), -1);
	}

	/**
	 * Also returns -1 when absent, matching resetSubsState.
	 */
	public static int getNewContactsCount(Context context) {
		return getIntegerValue(context.getContentResolver().query(GlomperStore.storageContentUri(NEW_CONTACTS_COUNT, "integer"), null, null, null, null), -1);
	}

	/**
	 * The notification time is recorded only when the new count is positive and greater than the
	 * stored one, and the comparison must run before the insert below overwrites the stored count.
	 * With 3 stored, a count of 5 gives 5 - 3 = 2 > 0, so the time is saved; a count of 2 does not
	 * save it. For counts of 0 or less the stored count is not read at all.
	 */
	public static void saveNewPostCount(Context context, int count) {
		log.d("Storage: saveNewPostCount(): start newPosts=%d", count);
		if (count > 0) {
			if ((count - getNewPostsCount(context)) > 0) {
				saveNotificationTime(context);
			}
		}
		ContentValues values = new ContentValues();
		values.put(NEW_POST_COUNT, count);
		context.getContentResolver().insert(GlomperStore.storageContentUri(), values);
		log.d("Storage: saveNewPostCount(): end");
	}

	public static void saveNewPhotosCount(Context context, int count) {
		ContentValues values = new ContentValues();
		values.put(NEW_PHOTOS_COUNT, count);
		context.getContentResolver().insert(GlomperStore.storageContentUri(), values);
	}

	/**
	 * Writes 0, unlike resetSubsState, which writes -1 for the same key.
	 */
	public static void resetNewPhotosCount(Context context) {
		ContentValues values = new ContentValues();
		values.put(NEW_PHOTOS_COUNT, 0);
		context.getContentResolver().insert(GlomperStore.storageContentUri(), values);
	}

	/**
	 * Clears both new-item counts in one insert: NEW_FRIENDS_ME_COUNT and NEW_CONTACTS_COUNT.
	 */
	public static void resetNewFriendsMeCount(Context context) {
		ContentValues values = new ContentValues();
		values.put(NEW_FRIENDS_ME_COUNT, 0);
		values.put(NEW_CONTACTS_COUNT, 0);
		context.getContentResolver().insert(GlomperStore.storageContentUri(), values);
	}


	public static void resetNewPostsCount(Context context) {

		ContentValues values = new ContentValues();
		values.put(NEW_POST_COUNT, 0);
		context.getContentResolver().insert(GlomperStore.storageContentUri(), values);
	}

	public static int getPhotosCount(Context context) {
		return getIntegerValue(context.getContentResolver().query(GlomperStore.storageContentUri(PHOTOS_COUNT, "integer"), null, null, null, null), 0);
	}

	/**
	 * Returns -1 when nothing is stored.
	 */
	public static int getNewPhotosCount(Context context) {
		return getIntegerValue(context.getContentResolver().query(GlomperStore.storageContentUri(NEW_PHOTOS_COUNT, "integer"), null, null, null, null), -1);
	}

	/**
	 * Writes the total and the new count together.
	 */
	public static void savePhotos(Context context, int photos, int newPhotos) {
		ContentValues values = new ContentValues();
		values.put(PHOTOS_COUNT, photos);
		values.put(NEW_PHOTOS_COUNT, newPhotos);
		context.getContentResolver().insert(GlomperStore.storageContentUri(), values);
	}


	/**
	 * Overload that updates only the total and leaves NEW_PHOTOS_COUNT as stored.
	 */
	public static void savePhotos(Context context, int photos) {
		ContentValues values = new ContentValues();
		values.put(PHOTOS_COUNT, photos);
		context.getContentResolver().insert(GlomperStore.storageContentUri(), values);
	}

	public static void saveMyAvatarUrl(Context context, String avatarUrl) {
		ContentValues values = new ContentValues();
		values.put(MY_AVATAR_URL, avatarUrl);
		context.getContentResolver().insert(GlomperStore.storageContentUri(), values);
	}

	/**
	 * Returns null when no avatar URL has been saved.
	 */
	public static String getMyAvatarUrl(Context context) {
		Cursor cursor = context.getContentResolver().query(GlomperStore.storageContentUri(MY_AVATAR_URL, "string"), null, null, null, null);
		return getStringValue(cursor, null);
	}

	public static void saveUserName(Context context, String name) {
		ContentValues values = new ContentValues();
		values.put(USER_NAME, name);
		context.getContentResolver().insert(GlomperStore.storageContentUri(), values);
	}

	/**
	 * Returns null when no name has been saved.
	 */
	public static String getUserName(Context context) {
		Cursor cursor = context.getContentResolver().query(GlomperStore.storageContentUri(USER_NAME, "string"), null, null, null, null);
		return getStringValue(cursor, null);
	}

	/**
	 * Returns 0 when no location has been saved, as getMyLon does.
	 */
	public static float getMyLat(Context context) {
		return getFloatValue(context.getContentResolver().query(GlomperStore.storageContentUri(MY_LOCATION_LAT, "float"), null, null, null, null), 0);
	}

	public static float getMyLon(Context context) {
		return getFloatValue(context.getContentResolver().query(GlomperStore.storageContentUri(MY_LOCATION_LON, "float"), null, null, null, null), 0);
	}

	/**
	 * Both coordinates go in one insert, so a reader never gets a latitude from one save and a
	 * longitude from another through this method.
	 */
	public static void saveMyLocation(Context context, float lat, float lon) {
		ContentValues values = new ContentValues();
		values.put(MY_LOCATION_LAT, lat);
		values.put(MY_LOCATION_LON, lon);
		context.getContentResolver().insert(GlomperStore.storageContentUri(), values);
	}

	/**
	 * Booleans are put directly and read back through getBooleanValue, which treats any positive
	 * integer as true.
	 */
	public static void saveAccountsSettings(Context context, boolean isFacebookConnected, boolean isTwitterConnected) {
		ContentValues values = new ContentValues();
		values.put(FACEBOOK_IS_CONNECTED, isFacebookConnected);
		values.put(TWITTER_IS_CONNECTED, isTwitterConnected);
		context.getContentResolver().insert(GlomperStore.storageContentUri(), values);
	}

	/**
	 * Both account getters return false when nothing is stored.
	 */
	public static boolean getFacebookAccauntSettings(Context context) {
		return getBooleanValue(context.getContentResolver().query(GlomperStore.storageContentUri(FACEBOOK_IS_CONNECTED, "boolean"), null, null, null, null), false);
	}

	public static boolean getTwitterAccauntSettings(Context context) {
		return getBooleanValue(context.getContentResolver().query(GlomperStore.storageContentUri(TWITTER_IS_CONNECTED, "boolean"), null, null, null, null), false);
	}

	public static void saveDefaultPostPrivacy(Context context, boolean isPrivate) {
		ContentValues values = new ContentValues();
		values.put(DEFAULT_POST_PRIVACY, isPrivate);
		context.getContentResolver().insert(GlomperStore.storageContentUri(), values);
	}

	/**
	 * Returns false when nothing has been saved.
	 */
	public static boolean getDefaultPostPrivacy(Context context) {
		return getBooleanValue(context.getContentResolver().query(GlomperStore.storageContentUri(DEFAULT_POST_PRIVACY, "boolean"), null, null, null, null), false);
	}

	public static void saveStartActivityId(Context context, int id) {
		ContentValues values = new ContentValues();
		values.put(START_ACTIVITY, id);
		context.getContentResolver().insert(GlomperStore.storageContentUri(), values);
	}

	/**
	 * When nothing is stored this falls back to the ordinal of StartScreen.LIFESTREAM. Because
	 * ordinals are stored, reordering that enum changes which screen a saved id selects.
	 */
	public static int getStartActivityId(Context context) {
		Cursor cursor = context.getContentResolver().query(GlomperStore.storageContentUri(START_ACTIVITY, "integer"), null, null, null, null);
		return getIntegerValue(cursor, SettingsActivity.StartScreen.LIFESTREAM.ordinal());
	}

	/**
	 * Deletes at the base storage URI with no selection; the static userId field is a separate
	 * value in memory.
	 */
	public static void resetAll(Context context) {
		context.getContentResolver().delete(GlomperStore.storageContentUri(), null, null);
	}

	/**
	 * Stamps NOTIFICATION_TIME with the current time in milliseconds; saveNewPostCount calls it
	 * when the new-post count grows.
	 */
	public static void saveNotificationTime(Context context) {
		ContentValues values = new ContentValues();
		values.put(NOTIFICATION_TIME, System.currentTimeMillis());
		context.getContentResolver().insert(GlomperStore.storageContentUri(), values);
	}

	/**
	 * Writes 0 to LAST_NOTIFICATION_TIME.
	 */
	public static void resetNotificationTime(Context context) {
		ContentValues values = new ContentValues();
		values.put(LAST_NOTIFICATION_TIME, 0L);
		context.getContentResolver().insert(GlomperStore.storageContentUri(), values);
	}

	/**
	 * Copies the stored NOTIFICATION_TIME into LAST_NOTIFICATION_TIME; if none was ever stored, 0
	 * is copied.
	 */
	public static void resetLastNotificationTime(Context context) {
		ContentValues values = new ContentValues();
		values.put(LAST_NOTIFICATION_TIME, getNotificationTime(context));
		context.getContentResolver().insert(GlomperStore.storageContentUri(), values);
	}

	public static long getLastNotificationTime(Context context) {
		return getLongValue(context.getContentResolver().query(GlomperStore.storageContentUri(LAST_NOTIFICATION_TIME, "long"), null, null, null, null), 0);
	}

	public static long getNotificationTime(Context context) {
		return getLongValue(context.getContentResolver().query(GlomperStore.storageContentUri(NOTIFICATION_TIME, "long"), null, null, null, null), 0);
	}

	/**
	 * FB_EXPIRE is stored as the caller passed it, while FB_TOKEN_TIME is set to the current time,
	 * so getFBTokenTime reports when this save happened.
	 */
	public static void saveFb(Context context, String accessToken, long expireTime, boolean sso) {
		ContentValues values = new ContentValues();
		values.put(FB_ACCESS_TOKEN, accessToken);
		values.put(FB_EXPIRE, expireTime);
		values.put(FB_IS_SSO, sso);
		values.put(FB_TOKEN_TIME, System.currentTimeMillis());
		context.getContentResolver().insert(GlomperStore.storageContentUri(), values);
	}

	/**
	 * Returns null when no token is stored.
	 */
	public static String getFBAccessToken(Context context) {
		Cursor cursor = context.getContentResolver().query(GlomperStore.storageContentUri(FB_ACCESS_TOKEN, "string"), null, null, null, null);
		return getStringValue(cursor, null);
	}

	/**
	 * FB_EXPIRE, FB_TOKEN_TIME and FB_IS_SSO default to 0, 0 and false when absent.
	 */
	public static long getFBExpire(Context context) {
		return getLongValue(context.getContentResolver().query(GlomperStore.storageContentUri(FB_EXPIRE, "long"), null, null, null, null), 0);
	}

	public static long getFBTokenTime(Context context) {
		return getLongValue(context.getContentResolver().query(GlomperStore.storageContentUri(FB_TOKEN_TIME, "long"), null, null, null, null), 0);
	}

	public static boolean isFbSso(Context context) {
		return getBooleanValue(context.getContentResolver().query(GlomperStore.storageContentUri(FB_IS_SSO, "boolean"), null, null, null, null), false);
	}

	public static void saveCrossPostFb(Context context, boolean value) {
		ContentValues values = new ContentValues();
		values.put(CROSS_POST_FB, value);
		context.getContentResolver().insert(GlomperStore.storageContentUri(), values);
	}

	/**
	 * Cross-posting defaults to true when nothing is stored, unlike the other boolean getters
	 * here, which default to false.
	 */
	public static boolean getCrossPostFb(Context context) {
		return getBooleanValue(context.getContentResolver().query(GlomperStore.storageContentUri(CROSS_POST_FB, "boolean"), null, null, null, null), true);
	}

	public static boolean getCrossPostTw(Context context) {
		return getBooleanValue(context.getContentResolver().query(GlomperStore.storageContentUri(CROSS_POST_TW, "boolean"), null, null, null, null), true);
	}

	public static void saveCrossPostTw(Context context, boolean value) {
		ContentValues values = new ContentValues();
		values.put(CROSS_POST_TW, value);
		context.getContentResolver().insert(GlomperStore.storageContentUri(), values);
	}

	/**
	 * Returns 0 when no version has been saved.
	 */
	public static int getDbVersion(Context context) {
		return getIntegerValue(context.getContentResolver().query(GlomperStore.storageContentUri(DB_VERSION, "integer"), null, null, null, null), 0);
	}

	public static void saveDbVersion(Context context, int dbVersion) {
		ContentValues values = new ContentValues();
		values.put(DB_VERSION, dbVersion);
		context.getContentResolver().insert(GlomperStore.storageContentUri(), values);
	}

	/**
	 * Returns false when no status has been saved.
	 */
	public static boolean getLastConnectivityStatus(Context context) {
		return getBooleanValue(context.getContentResolver().query(GlomperStore.storageContentUri(LAST_CONNECTIVITY_STATUS, "boolean"), null, null, null, null), false);
	}

	public static void saveLastConnectivityStatus(Context context, boolean isConnected) {
		ContentValues values = new ContentValues();
		values.put(LAST_CONNECTIVITY_STATUS, isConnected);
		context.getContentResolver().insert(GlomperStore.storageContentUri(), values);
	}

	/**
	 * Returns an empty string, not null, when nothing is stored.
	 */
	public static String getInvitePeople(Context context) {
		return getStringValue(context.getContentResolver().query(GlomperStore.storageContentUri(INVITED_FRIENDS, "string"), null, null, null, null), "");
	}

	public static void saveInvitedFriends(Context context, String userIds) {
		ContentValues values = new ContentValues();
		values.put(INVITED_FRIENDS, userIds);
		context.getContentResolver().insert(GlomperStore.storageContentUri(), values);
	}

	public static void saveLastSpaceCheck(Context context, long millis) {
		ContentValues values = new ContentValues();
		values.put(LAST_SPACE_CHECK_TIMESTAMP, millis);
		context.getContentResolver().insert(GlomperStore.storageContentUri(), values);
	}


	/**
	 * Returns 0 when no check time has been saved.
	 */
	public static long getLastSpaceCheck(Context context) {
		return getLongValue(context.getContentResolver().query(GlomperStore.storageContentUri(LAST_SPACE_CHECK_TIMESTAMP, "long"), null, null, null, null), 0);
	}

	public static void saveOgFlags(Context context, int flags) {
		ContentValues values = new ContentValues();
		values.put(OG_FLAGS, flags);
		context.getContentResolver().insert(GlomperStore.storageContentUri(), values);
	}

	/**
	 * Returns 0, meaning no bits set, when nothing is stored.
	 */
	public static int getOgFlags(Context context) {
		return getIntegerValue(context.getContentResolver().query(GlomperStore.storageContentUri(OG_FLAGS, "integer"), null, null, null, null), 0);
	}

	public static void saveFriendsListVisitTime(Context context, long friendsListVisitTime) {
		ContentValues values = new ContentValues();
		// The explicit cast boxes the value so the Long overload of put is used, matching the
		// "long" read in getFriendsListVisitTime.
		values.put(FRIEND_LIST_LAST_VISIT_TIME, (Long)friendsListVisitTime);
		context.getContentResolver().insert(GlomperStore.storageContentUri(), values);
	}

	public static long getFriendsListVisitTime(Context context) {
		return getLongValue(context.getContentResolver().query(GlomperStore.storageContentUri(FRIEND_LIST_LAST_VISIT_TIME, "long"), null, null, null, null), 0);
	}

	/**
	 * Always writes true; no method here writes false, so after the first call isFbSettingsShown
	 * stays true until resetAll deletes the stored values.
	 */
	public static void saveFbSettingsShownTime(Context context) {
		ContentValues values = new ContentValues();
		values.put(IS_FB_SETTINGS_SHOWN, true);
		context.getContentResolver().insert(GlomperStore.storageContentUri(), values);
	}

	public static boolean isFbSettingsShown(Context context) {
		return getBooleanValue(context.getContentResolver().query(GlomperStore.storageContentUri(IS_FB_SETTINGS_SHOWN, "boolean"), null, null, null, null), false);
	}

	/**
	 * Dereferences token, so a null token throws before anything is written; token and secret go
	 * in one insert.
	 */
	public static void saveTw(Context context, AccessToken token) {
		ContentValues values = new ContentValues();
		values.put(TW_ACCESS_TOKEN, token.getToken());
		values.put(TW_ACCESS_TOKEN_SECRET, token.getTokenSecret());
		context.getContentResolver().insert(GlomperStore.storageContentUri(), values);
	}

	/**
	 * Returns null unless a non-empty token is stored. The secret is queried only then and is
	 * passed to AccessToken as read, or as null if it is missing.
	 */
	public static AccessToken getTwToken(Context context) {
		AccessToken res = null;
		Cursor cur = context.getContentResolver().query(GlomperStore.storageContentUri(TW_ACCESS_TOKEN, "string"), null, null, null, null);
		String token = getStringValue(cur, null);
		if (!TextUtils.isEmpty(token)) {
			Cursor curSec = context.getContentResolver().query(GlomperStore.storageContentUri(TW_ACCESS_TOKEN_SECRET, "string"), null, null, null, null);
			String tokenSecret = getStringValue(curSec, null);
			res = new AccessToken(token, tokenSecret);
		}
		return res;
	}

}
