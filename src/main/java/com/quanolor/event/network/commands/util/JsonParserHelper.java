/*
 * Turns server JSON for users, places, posts, photo items and comments into ContentValues rows
 * keyed by local column names, and builds and edits comma-joined id strings for event invitees and
 * checked-in users. buildPostContentValues is the central path: it reads the post's own fields,
 * builds id lists through toIdsString and toInvidedIdsString, and works out the current user's
 * status from the invite data and isMeAccepted, using the user id stored in Storage.
 * buildWithValues runs afterwards on such a row, because it reads its dates, is_event and user_id.
 * Required keys are read with get calls, so a missing one raises JSONException; optional ones go
 * through opt calls or isNull checks.
 */
package com.quanolor.event.network.commands.util;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.quanolor.event.EventsApplication;
import com.quanolor.event.ImageUtils;
import com.quanolor.event.ItemType;
import com.quanolor.event.Utils;
import com.quanolor.event.network.commands.JsonDateParser;
import com.quanolor.event.store.Storage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParserHelper {

	/**
	 * Keeps the array's order, one row per user, all stamped with the same recordTime. A null or
	 * empty array gives Collections.emptyList(), which cannot be added to.
	 */
	public static List<ContentValues> buildUserContentValues(JSONArray users,
			long recordTime) throws JSONException {
		final List<ContentValues> usersAr;
		if(users != null && users.length() != 0) {
			usersAr = new ArrayList<ContentValues>(users.length());
			for (int i = 0; i < users.length(); i++) {
				JSONObject user = users.getJSONObject(i);
				usersAr.add(buildUserContentValues(user, recordTime));
			}
		} else {
			usersAr = Collections.emptyList();
		}
		return usersAr;
	}
	
	/**
	 * id, full_name, avatar and glomp_rate are required. gender, age and fb_id fall back to 0 when
	 * missing.
	 */
	public static ContentValues buildUserContentValues(JSONObject user,
			long recordTime) throws JSONException {
		ContentValues values = new ContentValues();
		values.put("timestamp", Long.valueOf(recordTime));
		values.put("_id", Long.valueOf(user.getLong("id")));
		values.put("full_name", user.getString("full_name"));
		values.put("avatar",
				ImageUtils.normalizeFbAvatar(user.getString("avatar")));
		values.put("rate", user.getString("glomp_rate"));
		values.put("gender", Integer.valueOf(user.optInt("gender")));
		values.put("age", Integer.valueOf(user.optInt("age")));
		values.put("fb_id", Long.valueOf(user.optLong("fb_id")));

		// Each relationship flag is written as 1 or 0 only when the key is present and not JSON
		// null. A missing flag therefore leaves its column out of the row rather than writing 0.
		if (!user.isNull("registered")) {
			values.put("register",
					Integer.valueOf(user.getBoolean("registered") ? 1 : 0));
		}
		if (!user.isNull("friend")) {
			values.put("is_friend",
					Integer.valueOf(user.getBoolean("friend") ? 1 : 0));
		}
		if (!user.isNull("friends_me")) {
			values.put("is_friend_me",
					Integer.valueOf(user.getBoolean("friends_me") ? 1 : 0));
		}
		if (!user.isNull("mutual_friend")) {
			values.put("is_mutual_friend",
					Integer.valueOf(user.getBoolean("mutual_friend") ? 1 : 0));
		}

		return values;
	}

	/**
	 * Builds the base user row first and then adds profile counters; every added key is required.
	 */
	public static ContentValues buildFullUserContentValues(JSONObject user,
			long recordTime) throws JSONException {
		final ContentValues values = buildUserContentValues(user, recordTime);
		values.put("first_name", user.getString("first_name"));
		values.put("likes", Integer.valueOf(user.getInt("likes_count")));
		values.put("events", Integer.valueOf(user.getInt("events_count")));
		values.put("places", Integer.valueOf(user.getInt("places_count")));
		values.put("plans", Integer.valueOf(user.getInt("plans_count")));
		values.put("mentions", Integer.valueOf(user.getInt("mentions_count")));
		// Only the sizes of the friends and mutual_friends arrays are stored, not their ids.
		values.put("friends",
				Integer.valueOf(user.getJSONArray("friends").length()));
		values.put("mutual_friends",
				Integer.valueOf(user.getJSONArray("mutual_friends").length()));
		values.put("country", user.getString("country"));
		values.put("city", user.getString("city"));
		values.put("updates", Integer.valueOf(user.getInt("updates_count")));
		return values;
	}

	/**
	 * Returns null when no dots array with at least one entry is found. Only the first dot is
	 * used, and its coordinates and radius are stored as strings.
	 */
	public static ContentValues buildDotsContentValues(JSONObject place)
			throws JSONException {
		ContentValues values = null;
		// The id is read before the loop below replaces place, so the row always points at the
		// outermost object even when the dots come from a nested place.
		final long placeId = place.getLong("id");

		// events without their own dots take them from the nested place
		int index = 0;
		while (place.isNull("dots") && place.optBoolean("is_event")
				&& !place.isNull("place")) {
			place = place.getJSONObject("place");
			index++;
		}
		if (!place.isNull("dots")) {
			JSONArray array = place.getJSONArray("dots");
			if (array.length() != 0) {
				values = new ContentValues();
				JSONObject dot = array.getJSONObject(0);
				values.put("place_id", placeId);
				values.put("latitude", dot.getString("latitude"));
				values.put("longitude", dot.getString("longitude"));
				values.put("radius", dot.getString("radius"));
			}
		}

		return values;
	}

	public static ContentValues buildPlaceContentValues(JSONObject place)
	throws JSONException {
		// Every optional field is put only when its key exists and is not JSON null, so a partial
		// place object yields a row holding just the columns it carries.
		final ContentValues placeValues = new ContentValues();
		// is_event is written only when the key is present and the place is not marked deleted.
		// Inside this branch mark_deleted is already false, so the stored value is simply 1 or 0
		// from is_event.
		if (!place.isNull("is_event") && !place.optBoolean("mark_deleted", false)) {
			placeValues.put(
					"is_event",
					Integer.valueOf(place.getBoolean("is_event") && !place.optBoolean("mark_deleted", false) ? 1 : 0));
		}

		placeValues.put("_id", Integer.valueOf(place.getInt("id")));

		if (!place.isNull("phone")) {
			placeValues.put("phone", place.optString("phone"));
		}
		if (!place.isNull("code")) {
			placeValues.put("code", place.optString("code"));
		}
		if (!place.isNull("type")) {
			placeValues.put("type", place.optString("type"));
		}
		if (!place.isNull("url")) {
			placeValues.put("url", place.optString("url"));
		}
		if (!place.isNull("wifi")) {
			placeValues.put("wifi", Boolean.valueOf(place.optBoolean("wifi")));
		}
		if (!place.isNull("address")) {
			placeValues.put("address", place.optString("address"));
		}
		if (!place.isNull("stars")) {
			placeValues.put("stars",
					Integer.valueOf(place.optInt("stars")));
		}
		if (!place.isNull("name")) {
			placeValues.put("name", place.optString("name"));
		}
		if (!place.isNull("likes")) {
			placeValues.put("likes",
					Integer.valueOf(place.optInt("likes")));
		}
		if (!place.isNull("dislikes")) {
			placeValues.put("dislikes",
					Integer.valueOf(place.optInt("dislikes")));
		}
		if (!place.isNull("count_users_now")) {
			placeValues.put("count_users_now",
					Integer.valueOf(place.optInt("count_users_now")));
		}
		if (!place.isNull("created_at")) {
			// The server date string becomes epoch milliseconds through the shared parser.
			placeValues.put("created_at",
					parseJsonDate(place.optString("created_at")).getTime());
		}
		if (!place.isNull("likes")) {
			placeValues.put("likes",
					Integer.valueOf(place.optInt("likes")));
		}
		// Only the first category counts. Its name and the first int of its category_groups are
		// stored, and nothing is written when either array is empty.
		if (!place.isNull("categories")) {
			final JSONArray categories = place.getJSONArray("categories");
			if(categories.length() > 0) {
				final JSONObject primCat = categories.getJSONObject(0);
				final JSONArray catGroup = primCat.getJSONArray("category_groups");
				if(catGroup.length() > 0) {
					placeValues.put("_category_id", catGroup.getInt(0));
					placeValues.put("_category_name", primCat.getString("name"));
				}
			}
		}
		return placeValues;
	}

	/**
	 * One parser instance serves parseJsonDate and createItem, so both read and write the same
	 * date format.
	 */
	private static final JsonDateParser jsonDateParser = new JsonDateParser();

	public static Date parseJsonDate(String str) {
		return jsonDateParser.parseJsonDate(str);
	}

	/**
	 * Only entries whose type is exactly "Entity::Photo" become rows; any other type is skipped. A
	 * null array gives an empty, modifiable list.
	 */
	public static List<ContentValues> buildItemsContentValues(JSONArray items)
			throws JSONException {
		List<ContentValues> images = new ArrayList<ContentValues>();
		if (items != null) {
			for (int i = 0, count = items.length(); i < count; i++) {
				JSONObject postItem = items.getJSONObject(i);
				final String type = postItem.optString("type");
				if ("Entity::Photo".equals(type)) {
					ContentValues item = new ContentValues();
					item.put("_id",
							Integer.valueOf(postItem.getInt("id")));
					item.put("created_at",
							parseJsonDate(postItem.getString("created_at")).getTime());
					item.put("image", postItem.optString("image"));
					item.put("server_root_id",
							postItem.getString("root_id"));
					item.put("type", postItem.getString("type"));
					item.put("url", postItem.getString("url"));
					item.put("user_id", postItem.getString("user_id"));
					images.add(item);
				}
			}
		}
		return images;
	}
	/**
	 * Same row shape as the photo rows above, but without the type filter; the server's root_id
	 * becomes server_root_id.
	 */
	public static ContentValues buildItemContentValues(JSONObject postItem)
			throws JSONException {
		ContentValues item = new ContentValues();
		item.put("_id", Integer.valueOf(postItem.getInt("id")));
		item.put("created_at",
				parseJsonDate(postItem.getString("created_at")).getTime());
		item.put("image", postItem.optString("image"));
		item.put("server_root_id", postItem.getString("root_id"));
		item.put("type", postItem.getString("type"));
		item.put("url", postItem.getString("url"));
		item.put("user_id", postItem.getString("user_id"));
		return item;
	}
	
	/**
	 * Builds a photo item in the shape that buildItemContentValues reads back: root_id holds
	 * postId, image and url both hold the uri, and created_at is formatted by the shared parser.
	 * Passing the result to buildItemContentValues therefore yields a ready row.
	 */
	public static JSONObject createItem(long postId, long userId, long itemId, long time, Uri imageUri) throws JSONException{
		JSONObject item = new JSONObject();
		item.put("id", itemId);
		item.put("created_at", jsonDateParser.formatJsonDate(time));
		item.put("image", imageUri.toString());
		item.put("root_id", postId);
		item.put("type", "Entity::Photo");
		item.put("url", imageUri.toString());
		item.put("user_id", userId);
		return item;
	}
	
	/**
	 * The comment's own id goes into post_id and its root_id into server_original_id. A missing
	 * is_liked is stored as 0.
	 */
	public static ContentValues buildRecentCommentsValues(JSONObject jsonComment) throws JSONException{
		ContentValues comment = new ContentValues();
		comment.put("post_id", jsonComment.getInt("id"));
		comment.put("likes", jsonComment.getInt("likes"));
		comment.put("text", jsonComment.getString("text"));
		comment.put("server_original_id", jsonComment.getInt("root_id"));
		comment.put("user_id", jsonComment.getInt("user_id"));
		comment.put("is_liked", Integer.valueOf(jsonComment.optBoolean("is_liked", false) ? 1 : 0));
		return comment;
	}
	public static ContentValues buildPostContentValues(JSONObject post, long postId, long time)
			throws JSONException {
		final ContentValues values = new ContentValues();
		// postId of -1 means no local id, and then the id column is left out.
		values.put(MY_STATUS_TIMESTAMP, time);
		final String guid = post.optString("guid", null);
		if (guid != null) {
			values.put(GUID, guid);
		}

		final int originalId = post.optInt("original_id");
		if (originalId > 0) {
			values.put(SERVER_ORIGINAL_ID, originalId);
		}
		
		
		values.put(CREATED_AT, parseJsonDate(post.getString("created_at")).getTime());
		// A missing or null updated_at falls back to the created_at value already in the row, so
		// both columns hold the same millisecond value.
		final String updated_at = post.isNull("updated_at") ? null : post.optString("updated_at", null);
		values.put(UPDATED_AT, (updated_at != null) ? 
				parseJsonDate(updated_at).getTime() : values.getAsLong(CREATED_AT).longValue());
		
		// optString renders a JSON null as the text "null", which is why that text is checked as
		// well as Java null.
		final String start_date = post.optString("start_date", null);
		if(start_date != null && !"null".equals(start_date)) {
			values.put(START_DATE, parseJsonDate(start_date).getTime());
		}
		
		final String end_date = post.optString("end_date", null);
		if(end_date != null && !"null".equals(end_date)) {
			values.put(END_DATE, parseJsonDate(end_date).getTime());
		}
		
		values.put(FUZZY_DATE, Integer.valueOf(post.optInt("fuzzy_date")));
		
		if (-1 != postId) {
			values.put(ID, postId);
		}
		// The server's last_id fills both last_id and event_last_id.
		values.put("last_id", post.getLong("last_id"));
		values.put("event_last_id", post.getLong("last_id"));
		if (!post.isNull("serial")) {
			values.put("serial", post.getLong("serial"));
		}
		values.put("user_id", post.getLong("user_id"));
		values.put(TEXT, post.getString("text"));
		values.put("comments_count",
				Integer.valueOf(post.optInt("comments_count")));

		// A missing emocode stores null.
		values.put(EMOCODE, post.optString("emocode", null));
		

		if (!post.isNull("def_icon")) {
			final String url = post.getString("def_icon");
			if(!"".equals(url) && !"null".equals(url)) {
				values.put(EVENT_COVER, url);
			}
		}

		// checked_users takes priority and checked_user_ids is the fallback. With neither present,
		// the UserList holds null ids and a count of 0.
		final UserList checked_users_ids = !post.isNull("checked_users") ? toIdsString(
				post.getJSONArray("checked_users"), null) : toIdsString(
						post.optJSONArray("checked_user_ids"), null);

		// The event name and both counts are written only when is_event is present and not null.
		if (!post.isNull("is_event")) {
			values.put(IS_EVENT,
					Integer.valueOf(post.getBoolean("is_event") ? 1 : 0));
			values.put(EVENT_NAME, post.optString("name"));
			values.put(ACCEPTED_USER_COUNT,
					Integer.valueOf(post.optInt("accepted_users_count", 0)));
			values.put(EVENT_CHECKED_USER_COUNT,
					Integer.valueOf(checked_users_ids.count));
		}

		values.put(IS_PUBLIC,
				Integer.valueOf(post.optBoolean("public") ? 1 : 0));
		values.put(KIND, post.optString("kind"));
		values.put(LIKES, post.optInt("likes", 0));
		values.put(IS_LIKED, post.optBoolean("is_liked", false));
		values.put(PLACE_ID, post.optLong("place_id", 0));
		if (!post.isNull("place_string")) {
			values.put(PLACE_STRING, post.getString("place_string"));
		}
		// The server id goes to post_id, defaulting to 0. The local row id is the postId argument,
		// stored under id above.
		values.put(POST_ID, post.optLong("id", 0));
		boolean doInvite = false;
		boolean statusKnown = false;

		// status codes: 1 accepted, 2 no answer, 3 checked in
		values.put(EVENT_MY_STATUS, Integer.valueOf(2));
		// An invite for the current user overrides the default status. A state of 0 is mapped to
		// 2, and any other state is stored as sent.
		final JSONObject userInvite = post.optJSONObject("user_invite");
		if (userInvite != null) {
			final String myId = Storage.getUserIdFromPreference(EventsApplication
					.getApplication());
			if (myId.equals(userInvite.optString("user_id"))) {
				final int userCheckState = userInvite.getInt("state");
				final int userCheckStateReal = 
						(userCheckState == 0) ? 2 : userCheckState; 
				values.put(EVENT_MY_STATUS, Integer.valueOf(userCheckStateReal));
				statusKnown = true;

				// When the current user's accepted invite is on a post whose author has the same
				// id, the author object is handed to toInvidedIdsString below so that this id is
				// in the accepted list.
				if (!post.isNull("user")
						&& userInvite.getLong("user_id") == post.getJSONObject("user")
						.getLong("id")
						&& 1 == userInvite.getInt("state")) {
					doInvite = true;
				}
			}
		}

		// user_checked may arrive as a positive number or as true; either one marks the user as
		// checked in (3). This overrides the invite status.
		if (!post.isNull("user_checked")
				&& (post.optInt("user_checked") > 0 || post
						.optBoolean("user_checked"))) {
			values.put(EVENT_MY_STATUS, Integer.valueOf(3));
			statusKnown = true;
		}

		values.put(EVENT_CHECKED_USER_IDS, checked_users_ids.ids);

		// When user_checked is missing or null, the status column is dropped and statusKnown is
		// set. The invites fallback below then runs only when user_checked is present but neither
		// positive nor true, and no invite for the current user set a status.
		if (post.isNull("user_checked") && values.containsKey(EVENT_MY_STATUS)) {
			values.remove(EVENT_MY_STATUS);
			statusKnown = true;
		}

		if (!post.isNull("invites")) {
			String ids = toInvidedIdsString(post.getJSONArray("invites"),
					doInvite ? post.getJSONObject("user") : null);
			values.put(EVENT_ACCEPTED_USER_IDS, ids);
			// Status from the invites array: 1 when any accepted invite belongs to the current
			// user, otherwise 2.
			if (!statusKnown) {
				values.put(
						EVENT_MY_STATUS,
						Integer.valueOf(isMeAccepted(
								post.getJSONArray("invites"),
								Storage.getUserIdFromPreference(EventsApplication
										.getApplication())) ? 1
										: 2));
			}
		}

		values.put(IS_DELETED,
				Integer.valueOf(post.optBoolean("mark_deleted", false) ? 1 : 0));
		
		String actionName = post.optString("action_object_name", null);
		// An empty, null or "null" action name stores SQL null. The action object id is also
		// nulled when missing, so both columns are always present in the row.
		if(!TextUtils.isEmpty(actionName) && !"null".equals(actionName)) {
		  values.put(ACTION_OBJECT_NAME, post.getString("action_object_name"));
		} else {
		  values.putNull(ACTION_OBJECT_NAME);
		}
		
		if(!post.isNull("action_object_id")) {
			values.put(ACTION_OBJECT_ID, post.getLong("action_object_id"));
		} else {
			values.putNull(ACTION_OBJECT_ID);
		}
		return values;
	}
	
    /**
     * Matches an invite whose state is 1 and whose user_id string equals myId; an empty or null
     * array gives false. state and user_id are required on every entry scanned before a match.
     */
    public static boolean isMeAccepted(JSONArray invites, String myId) throws JSONException{
    	if(invites != null && invites.length() != 0) {
    		boolean isMeAccepted = false;
    		for (int i = 0; i < invites.length(); i++) {
    			JSONObject invite = invites.getJSONObject(i);
    			final int state = invite.getInt("state");
    			final String id = invite.getString("user_id");
    			if(1 == state && myId.equals(id)) {
        			isMeAccepted = true;
    				break;
    			}
    		}
    		return isMeAccepted;
    	}
    	return false;
    }
    
	/**
	 * Joins the user_id of each invite in state 1, once per id and in first-seen order. Example:
	 * states 1 for "3", 2 for "4" and 1 for "3" give "3". A null or empty array returns null; if
	 * no invite is accepted and user is null, the result is "".
	 */
	public static String toInvidedIdsString(JSONArray acceptedUsers, JSONObject user) throws JSONException{
		String emails = null;
		if(acceptedUsers != null && acceptedUsers.length() != 0) {
			Set<String> ids = new HashSet<String>();
			final StringBuilder sb = new StringBuilder();
			for (int i = 0; i < acceptedUsers.length(); i++) {
				JSONObject acceptedUser = acceptedUsers.getJSONObject(i);
				final int state = acceptedUser.getInt("state");
				if(1 == state) {
					String id = acceptedUser.getString("user_id");
					if(ids.add(id)) {
						sb.append(id).append(",");
					}
				}
			}
			// The extra user's id is appended only if no accepted invite already carries it.
			if(user != null && !ids.contains(user.getString("id"))) {
				sb.append(user.getString("id")).append(",");
			}

			if(sb.length() > 0) {
				sb.setLength(sb.length() - 1);
			}
			emails = sb.toString();
		}
		return emails;
	}
    
    /**
     * Pairs a comma-joined id string with a count of distinct ids. The private constructor means
     * only this class builds instances.
     */
    public static class UserList {
    	public final String ids;
    	public final int count;
    	
		private UserList(String ids, int count) {
			this.ids = ids;
			this.count = count;
		}
    }
    
	/**
	 * Numbers at index 0 mean a plain id array; if optLong(0) gives 0, such as for an object,
	 * every entry is read as an object with an "id". Example: [5,7,5] gives "5,7" with count 2.
	 * The count is the size of the id set, so an id appended from user is not counted.
	 */
	public static UserList toIdsString(JSONArray acceptedUsers, JSONObject user) throws JSONException{
		UserList list;
		if(acceptedUsers != null && acceptedUsers.length() != 0) {
			boolean objects = acceptedUsers.optLong(0) == 0;
			final StringBuilder sb = new StringBuilder();
			Set<String> ids = new HashSet<String>();
			for (int i = 0; i < acceptedUsers.length(); i++) {
				String id = String.valueOf(objects ? acceptedUsers.getJSONObject(i).getLong("id") : acceptedUsers.getLong(i));
				if(ids.add(id)) {
					sb.append(id).append(",");
				}
			}

			if(user != null && !ids.contains(user.getString("id"))) {
				sb.append(user.getString("id")).append(",");
			}
			
			if(sb.length() > 0) {
				sb.setLength(sb.length() - 1);
			}
			list = new UserList(sb.toString(), ids.size());
		} else {
			list = new UserList(null, 0);
		}
		return list;
	}
	
	/**
	 * An empty or null list becomes just id with count 1. Otherwise id is appended only when
	 * absent: "1,2" plus "3" gives "1,2,3" with count 3, and "1,2" plus "2" is unchanged with
	 * count 2. The count is of distinct entries, so duplicates already in list count once.
	 */
	public static UserList addId2List(String list, String id){
		final UserList userList;
		if(TextUtils.isEmpty(list)) {
			userList = new UserList(id, 1);
		} else {
			final String[] invites = list.split(",");
			final Set<String> ids = new HashSet<String>();
			for (String invite : invites) {
				ids.add(invite);
			}
			
			String result = list;
			if(ids.add(id)) {
				result = list + "," + id;
			}
			userList = new UserList(result, ids.size());
		}
		return userList;
	}
	
	/**
	 * An empty list is returned as given with count 0. Otherwise the list is rebuilt from a
	 * HashSet, so duplicates are dropped and the order of the remaining ids is not kept. Example:
	 * "4,5,4" minus "5" gives "4" with count 1.
	 */
	public static UserList removeIdFromList(String list, String whoRemove){
		final UserList userList;
		if(TextUtils.isEmpty(list)) {
			userList = new UserList(list, 0);
		} else {
			final String[] invites = list.split(",");
			final Set<String> ids = new HashSet<String>();
			for (String invite : invites) {
				ids.add(invite);
			}
			ids.remove(whoRemove);
			userList = new UserList(setToString(ids), ids.size());
		}
		return userList;
	}

	/**
	 * null gives null, an empty set gives "", and otherwise the entries are joined by commas in
	 * iteration order with no trailing comma.
	 */
	public static String setToString(Set<String> myFriends) {
		String list;
		if (myFriends == null) {
			list = null;
		} else {
			final StringBuilder sb = new StringBuilder();
			for (String email : myFriends) {
				sb.append(email).append(",");
			}
			if (sb.length() > 0) {
				sb.setLength(sb.length() - 1);
			}
			list = sb.toString();
		}
		return list;
	}
	
    /**
     * Matches whole comma-separated tokens only: "12,3" contains "3" but not "1". An empty or null
     * list never contains anything.
     */
    public static boolean isContains(String list, String what){
		boolean contains = false;
		if(!TextUtils.isEmpty(list)) {
			String[] lst = list.split(",");
			for (String i : lst) {
				if(what.equals(i)) {
					contains = true;
					break;
				}
			}
		}
		return contains;
	}
    
	public static class ItemsCount{
		public final int itemsCount;
		public final int photosCount;
		public final int photosCountWithoutMe;
		public ItemsCount(int itemsCount, int photosCount, int photosCountWithoutMe) {
			this.itemsCount = itemsCount;
			this.photosCount = photosCount;
			this.photosCountWithoutMe = photosCountWithoutMe;
		}
	}
	
	/**
	 * Photos, videos and links count as items. Photos whose "user_id" equals userId are left out of
	 * photosCountWithoutMe, and a missing "user_id" reads as 0.
	 */
	public static ItemsCount getItemsCount(long userId, JSONArray items) throws JSONException{
		// A null array counts as zero of everything; entries of any other type are read but not
		// counted.
		ItemsCount count;
		if(items == null) {
			count = new ItemsCount(0, 0, 0);
		} else {
			int itemsCount = 0;
			int photosCount = 0;
			int photosCountWithoutMe = 0;
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				long geoId = item.optLong("user_id");
				ItemType type = ItemType.parseType(item.getString("type"));
				if(ItemType.Photo == type) {
					itemsCount++;
					photosCount++;
					if(geoId != userId) {
						photosCountWithoutMe++;
					}
				} else if(ItemType.Video == type || ItemType.Link == type) {
					itemsCount++;
				}
			}
			count = new ItemsCount(itemsCount, photosCount, photosCountWithoutMe);
		}
		return count;
	}
	
	/**
	 * One row per friend object, each linking userId to the friend's id with mutual set to 0. The
	 * array's entries must be objects carrying an id.
	 */
	public static ContentValues[] buildFrinedsContentValues(JSONArray friendsIds, long userId) throws JSONException {
		final int size = friendsIds.length();
		final ContentValues[] friendsIdsValues = new ContentValues[size];
		for (int i = 0; i < size; i++) {
			final JSONObject friend = friendsIds.getJSONObject(i);
			
			final ContentValues values = new ContentValues();
			values.put("user_id", userId);
			values.put("friend_id", friend.getLong("id"));
			values.put("mutual", Integer.valueOf(0));
			
			friendsIdsValues[i] = values;
		}
		return friendsIdsValues;
	}

	/**
	 * Expects a post row from buildPostContentValues, because it reads start_date, end_date,
	 * created_at, is_event and user_id from it; missing dates count as 0. It writes with_friend1,
	 * with_friend2 and with_more_count back into the same values.
	 */
	public static void buildWithValues(Context context,
			ContentValues values, JSONArray invitedUsers, JSONArray checkedUsers)
			throws JSONException {
		long startTime = (values.containsKey("start_date")) ? values
				.getAsLong("start_date") : 0;
		long endTime = (values.containsKey("end_date")) ? values
				.getAsLong("end_date") : 0;
		long createdTime = (values.containsKey("created_at")) ? values
				.getAsLong("created_at") : 0;

		// upcoming events show invited users, everything else checked-in users
		final JSONArray users = (values.containsKey("is_event") && values
				.getAsInteger("is_event").intValue() != 0)
				&& !Utils.isOld(endTime, createdTime) && !Utils
						.isStarted(startTime, endTime, createdTime) ? invitedUsers
				: checkedUsers;
		if (users != null && users.length() != 0) {

			// Shape detection: a nonzero number at index 0 means a plain id array. Otherwise the
			// entries are objects, and they are invites when the first one has a nonzero user_id.
			boolean objects = users.optLong(0) == 0;
			boolean invites = objects ? users.getJSONObject(0).optLong(
					"user_id") != 0 : false;
			long myId = values.getAsLong("user_id");

			int count = 0;
			int me = 0;
			int rejected = 0;
			for (int i = 0; i < users.length(); i++) {
				// Invites not in state 1 are counted as rejected and skipped, so they never fill a
				// friend slot.
				if (invites && users.getJSONObject(i).getInt("state") != 1) {
					rejected++;
					continue;
				}
				long userId = objects ? users.getJSONObject(i).getLong(invites ? "user_id"
						: "id")
						: users.getLong(i);
				// Entries matching the row's user_id are counted separately and never shown as a
				// friend.
				if (myId == userId) {
					me++;
					continue;
				}
				if (count == 0) {
					values.put("with_friend1", userId);
					count++;
				} else if (count == 1) {
					values.put("with_friend2", userId);
					count++;
				}
			}
			// Slots that no other user filled are set to null explicitly, so old values in the row
			// are cleared.
			if (count < 2) {
				values.putNull("with_friend2");
			}
			if (count == 0) {
				values.putNull("with_friend1");
			}
			// Whatever is left after the two shown friends, the row's user and rejected invites.
			// Example: five accepted invites, one of them the row's user, give friend1, friend2
			// and 5 - 1 - 2 - 0 = 2. The floor at 0 keeps the stored count from going negative.
			int withMore = users.length() - me - count - rejected;
			if (withMore < 0) {
				withMore = 0;
			}
			values.put("with_more_count", withMore);
		} else {
			values.putNull("with_friend1");
			values.putNull("with_friend2");
			values.putNull("with_more_count");
		}
	}

	/**
	 * Column names used as keys by buildPostContentValues.
	 */
	private static String MY_STATUS_TIMESTAMP = "my_status_timestamp";
	private static String GUID = "guid" ;
	private static String SERVER_ORIGINAL_ID = "server_original_id";
	private static String CREATED_AT = "created_at";
	private static String UPDATED_AT = "updated_at";
	private static String START_DATE= "start_date";
	private static String END_DATE = "end_date";
	private static String FUZZY_DATE = "fuzzy_date";
	private static String ID = "id";
	private static String TEXT = "text";
	private static String EMOCODE = "emocode";
	private static String EVENT_COVER = "event_cover";
	private static String IS_EVENT = "is_event";
	private static String EVENT_NAME = "event_name";
	private static String ACCEPTED_USER_COUNT = "accepted_user_count";
	private static String EVENT_CHECKED_USER_COUNT = "event_checked_user_count";
	private static String IS_PUBLIC = "is_public";
	private static String IS_LIKED = "is_liked";
	private static String KIND  = "kind";
	private static String PLACE_ID = "place_id";
	private static String PLACE_STRING = "place_string";
	private static String POST_ID = "post_id";
	private static String EVENT_MY_STATUS = "event_my_status";
	private static String EVENT_CHECKED_USER_IDS = "event_checked_user_ids";
	private static String EVENT_ACCEPTED_USER_IDS = "event_accepted_user_ids";
	private static String IS_DELETED = "is_deleted";
	private static String ACTION_OBJECT_NAME = "action_object_name";
	private static String ACTION_OBJECT_ID = "action_object_id";
	private static String LIKES = "likes";
}
