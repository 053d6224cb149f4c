/*
 * Downloads either the followers or the followed users of one user and stores them as user rows
 * through the content resolver. It then clears the matching friend flag on older rows.
 * executeOnline builds the path, converts the JSON array with getFriends, and runs the insert and
 * the flag reset together under ThreadPoolService.friendsLock. After that it recomputes friend
 * statistics and notifies observers once. writeToParcel and CREATOR must stay in step so a
 * parcelled command rebuilds with the same user, direction and receiver.
 */
package com.quanolor.event.network.commands.user;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;

import com.quanolor.event.network.JsonServiceCommand;
import com.quanolor.event.network.ThreadPoolService;
import com.quanolor.event.network.commands.util.FriendsUtil;
import com.quanolor.event.network.commands.util.JsonParserHelper;
import com.quanolor.event.store.GlomperStore;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetFollows extends JsonServiceCommand {
	/**
	 * Observers are notified through this URI once all writes are done; the writes use
	 * URI_USERS_NO_NOTIFY, which adds the skipnotify fragment.
	 */
	private static final Uri URI_USERS = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "users/user").buildUpon()
			.appendQueryParameter("tryToUpdate", "1").build();
	private static final Uri URI_USERS_NO_NOTIFY = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "users/user")
			.buildUpon().fragment("skipnotify").appendQueryParameter("tryToUpdate", "1").build();

	public static final Parcelable.Creator<GetFollows> CREATOR = new Parcelable.Creator<GetFollows>() {
		@Override
		public GetFollows[] newArray(int size) {
			return new GetFollows[size];
		}

		@Override
		public GetFollows createFromParcel(Parcel source) {
			return new GetFollows(source.readLong(), source.readInt() > 0, (ResultReceiver) source
					.readParcelable(GetFollows.class.getClassLoader()));
		}
	};

	private final long userId;
	private final ResultReceiver result;
	/**
	 * True selects the followers list and the is_friend_me flag; false selects the follows list
	 * and the is_friend flag.
	 */
	private boolean followers;

	public GetFollows(long userId, boolean followers, ResultReceiver result) {
		this.userId = userId;
		this.result = result;
		this.followers = followers;
	}

	@Override
	protected void executeOffline(Context context) {
		log.w("%s no offline support yet", getClass().getSimpleName());
		// Reports RESULT_OK without touching the store, so a caller waiting on the receiver still
		// gets an answer offline.
		sendResult(result, RESULT_OK);
	}

	@Override
	protected void executeOnline(Context context) {
		long stime = System.currentTimeMillis();
		int resultCode = RESULT_OK;
		Uri.Builder builder = getUriBuilder(context);
		builder.appendPath("users");
		builder.appendPath(Long.toString(userId));
		// For example, userId 42 with followers true gives the path users/42/followers under the
		// base URI.
		builder.appendPath(followers ? "followers" : "follows");

		String uri = builder.build().toString();
		log.d("GetFollows: load user info from %s", uri);

		try {
			log.d("Users Command: Get: start");
			JSONArray friends = getJsonArray(new HttpGet(uri));
			log.d("GetFollows: response %s", friends);
			ContentResolver resolver = context.getContentResolver();
			final JsonParserHelper.UserList userList = JsonParserHelper.toIdsString(friends, null);
			ContentValues friendsValues[] = getFriends(friends);
			final ContentValues values = new ContentValues();
			if (followers) {
				values.put("is_friend_me", 0);
			} else {
				values.put("is_friend", 0);
			}
			values.put("timestamp", timestamp);
			// The lock spans both calls so they don't interleave with other holders of
			// friendsLock; the finally block releases it even if either call throws.
			ThreadPoolService.friendsLock.lock();
			try {
				resolver.bulkInsert(URI_USERS_NO_NOTIFY, friendsValues);
				resolver.update(
						URI_USERS_NO_NOTIFY,
						values,
						"timestamp < ? and _id not in(?)",
						new String[] { Long.toString(timestamp), (userList.ids == null) ? "" : userList.ids });
			} finally {
				ThreadPoolService.friendsLock.unlock();
			}
			log.d("Users Command: Get: end");

			log.d("FriendsUtil: start from Follows");
			FriendsUtil.calculateStatistics(context);
			// This comes after the statistics step, so observers hear of the change once per
			// command.
			resolver.notifyChange(URI_USERS, null);
		} catch (Exception e) {
			resultCode = RESULT_EXCEPTION;
			log.e(e, "GetFollows: cannot load user %d info", userId);
		} finally {
			log.d("GetFollows - Elapsed %s millis [%d]", System.currentTimeMillis() - stime, Thread.currentThread()
					.getId());
			sendResult(result, resultCode);
		}
	}

	/**
	 * Each element must be a JSON object or a JSONException aborts the whole command; an empty
	 * array gives an empty result.
	 */
	private ContentValues[] getFriends(JSONArray friends) throws JSONException {
		final int size = friends.length();
		ContentValues[] friendsValues = new ContentValues[size];

		for (int i = 0; i < size; i++) {
			JSONObject friend = friends.getJSONObject(i);
			friendsValues[i] = JsonParserHelper.buildUserContentValues(friend, timestamp);
		}
		return friendsValues;
	}

	@Override
	protected String getApiPath() {
		return null;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(userId);
		// Written as 1 or 0 and read back as greater than zero; the long, int and receiver must
		// keep this order in both directions.
		dest.writeInt(followers ? 1 : 0);
		dest.writeParcelable(result, flags);
	}
}
