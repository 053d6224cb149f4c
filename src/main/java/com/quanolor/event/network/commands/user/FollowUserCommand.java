/*
 * Follows or unfollows one user on the server with a POST to users/{id}/follow or
 * users/{id}/unfollow. On success it mirrors the change locally: the id list of the 'follows'
 * group, the user's is_friend flag and timestamp, a FriendsUtil recalculation, and a
 * friends/friend row that is inserted or deleted. The ResultReceiver always gets the resulting
 * follow state and the user id. Offline, nothing is sent to the server. The parcel order is
 * userId, flag, receiver.
 */
package com.quanolor.event.network.commands.user;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.quanolor.event.network.JsonServiceCommand;
import com.quanolor.event.network.commands.util.FriendsUtil;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.Storage;

import java.util.StringTokenizer;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONObject;

public class FollowUserCommand extends JsonServiceCommand {
	private final ResultReceiver result;

	private final long userId;
	
	private final boolean follow;

	public static final String FOLLOW_EXTRA = "follow";

	public static final String FOLLOW_USER_ID="user_id";
	
	public FollowUserCommand(final long userId, final boolean follow,final ResultReceiver result) {
		this.userId = userId;
		this.result = result;
		this.follow = follow;
	}

	@Override
	protected void executeOffline(final Context context) {
		log.w("%s no offline support yet", this.getClass().getSimpleName());
		Bundle data = new Bundle();
		data.putBoolean("offline", true);
		// Offline reports the opposite of the requested state, as a failed online call does, with
		// offline=true added.
		data.putBoolean(FOLLOW_EXTRA, !follow);
		data.putLong(FOLLOW_USER_ID, userId);
		sendResult(result, RESULT_OK, data);
	}

	@Override
	protected void executeOnline(final Context context) {
		final long stime = System.currentTimeMillis();
		int resultCode = RESULT_OK;
		final Uri.Builder builder = getUriBuilder(context);
		builder.appendPath("users");
		builder.appendPath(Long.toString(userId));
		if(follow){
			builder.appendPath("follow");
		}else{
			builder.appendPath("unfollow");
		}
		final String uri = builder.build().toString();
		log.d("follow %s user uri %s ",String.valueOf(follow),uri);
		try {
			log.d("Users Command: Follow: id=%d start", userId);
			JSONObject jObject = getJsonObject(new HttpPost(uri));
			// A response without a "user" object throws here, before any local change is made.
			JSONObject user = jObject.getJSONObject("user");
			log.d("user %d followed %s: %s", userId, String.valueOf(follow), user);
			ContentValues cv = new ContentValues();
			
			ContentResolver cr = context.getContentResolver();
			
			// Reads the comma-separated id list of the group named 'follows'; users stays null
			// when no such row exists.
			Cursor c = cr.query(Uri.withAppendedPath(GlomperStore.CONTENT_URI, "groups"), null,
					"name='follows'", null, null);
			String users=null;
			if(c.moveToFirst()){
				users = c.getString(c.getColumnIndex("user_ids"));
			}
			c.close();
			users=setFollowIds(users);
			cv.put("user_ids", users);
			cr.update(Uri.withAppendedPath(GlomperStore.CONTENT_URI, "groups"), cv, "name='follows'", null);
			
			cv.clear();
			cv.put("is_friend", follow ? 1 : 0);
			// Value of the inherited timestamp field.
			cv.put("timestamp", timestamp);
			cr.update(GlomperStore.contentUri("users/user", userId), cv, null, null);

			FriendsUtil.calculateAndSaveOnly(context);

			cr.notifyChange(GlomperStore.contentUri("users/user"), null);
			log.d("Users Command: Follow: id=%d end", userId);
			if(follow){
				cv.clear();
				// Following adds a link row from the current user to the followed user.
				cv.put("user_id", Storage.getUserLongId(context));
				cv.put("friend_id", userId);
				cr.insert(GlomperStore.noNotifyUriTryToUpdate("friends/friend"), cv);
			}else{
				// Unfollowing deletes the link row matching the current user and this friend_id.
				cr.delete(GlomperStore.contentUri("friends/friend", Storage.getUserLongId(context)), 
						"friend_id = " + userId, null);
			}
		} catch (final Exception e) {
			// Local writes completed before the exception are kept; only the reported state
			// reverts.
			resultCode = RESULT_EXCEPTION;
			log.e(e, "cannot follow %s user %d", String.valueOf(follow), userId);
		} finally {
			log.d("Follow %s user - Elapsed %s millis [%d]", String.valueOf(follow), (System.currentTimeMillis() - stime), Thread.currentThread().getId());
			Bundle data = new Bundle();
			
			// Receives the requested state on success and its opposite on any exception.
			data.putBoolean(FOLLOW_EXTRA, resultCode==RESULT_EXCEPTION ? !follow : follow);
			data.putLong(FOLLOW_USER_ID, userId);
			result.send(resultCode, data);
		}
	}

	/**
	 * Returns the follows list with userId added or removed. Following 9 turns "5,7" into "5,7,9",
	 * leaves "5,9" unchanged, and turns an empty list into "9". Unfollowing 9 turns "5,9,7" into
	 * "5,7", dropping every occurrence and any empty tokens, and returns a null or empty list as
	 * is.
	 */
	private  String setFollowIds(String users) {
		String user = String.valueOf(userId);
		StringBuilder builder = new StringBuilder();
		if(follow){
			if (TextUtils.isEmpty(users)) {
				return user;
			}
			StringTokenizer stringTokenizer = new StringTokenizer(users, ",");
			boolean findFollow=false;
			while (stringTokenizer.hasMoreTokens()) {
				if (stringTokenizer.nextToken().equals(user)) {
					findFollow=true;
					break;
				}
			}
			if(!findFollow){
				builder.append(users);
				builder.append(",");
				builder.append(user);
			}else{
				return users;
			}
		}else{
			if (TextUtils.isEmpty(users)) {
				return users;
			}
			StringTokenizer stringTokenizer = new StringTokenizer(users, ",");
			while (stringTokenizer.hasMoreTokens()) {
				String userId = stringTokenizer.nextToken();
				if(!userId.equals(user)){
					if (builder.length() > 0) {
						builder.append(",");
					}
					builder.append(userId);
				}
			}
		}
		return builder.toString();
	}

	@Override
	protected String getApiPath() {
		return null;
	}

	@Override
	public void writeToParcel(final Parcel out, final int flags) {
		out.writeLong(userId);
		out.writeInt(follow?1:0);
		// Order must match createFromParcel: userId, follow as 1 or 0, then the receiver.
		out.writeParcelable(result, flags);
	}

	public static final Parcelable.Creator<FollowUserCommand> CREATOR = new Parcelable.Creator<FollowUserCommand>() {
		@Override
		public FollowUserCommand[] newArray(final int size) {
			return new FollowUserCommand[size];
		}

		@Override
		public FollowUserCommand createFromParcel(final Parcel in) {
			return new FollowUserCommand(in.readLong(),in.readInt()==1, in.<ResultReceiver> readParcelable(FollowUserCommand.class.getClassLoader()));
		}
	};

}
