/*
 * Fetches one user's profile from users/{id|self}/info and spreads it over the local content
 * provider. It stores the friend user rows and friend links, the latest post and, when asked,
 * gallery images, then writes the user row last with friend and image counts recomputed.
 * executeOnline runs the whole sequence inside one try block, calls updateProgress between steps,
 * and sends one result from finally. writeToParcel and CREATOR flatten and rebuild the command,
 * and both must use the same field order.
 */
package com.quanolor.event.network.commands.users;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;

import com.quanolor.event.network.JsonServiceCommand;
import com.quanolor.event.network.commands.util.JsonParserHelper;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.Storage;
import com.quanolor.event.utils.ProgressResultReciever;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Load user data by userId
 */
public class GetUserInfoCommand extends JsonServiceCommand {

	/**
	 * Path segment sent instead of a numeric id when the command targets the authenticated user.
	 */
	public static final String PARAM_USER_ID_SELF = "self";
	/**
	 * Sentinel id for the authenticated user: it becomes "self" in the request URL, and it is the
	 * only case where avatar, name and fb_id are copied to Storage.
	 */
	public static final long USER_ID_SELF = -1;
	public static final int USER_INFO_UPDATE_PROGRESS = 10001;
	/**
	 * Not built with the no-notify helpers, unlike the URIs below; only the final user-row insert
	 * goes through it.
	 */
	private static final Uri URI_USERS = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "users/user").buildUpon().appendQueryParameter("tryToUpdate", "1").build();
	private static final Uri URI_USERS_NO_NOTIFY = GlomperStore.noNotifyUriTryToUpdate("users/user");
	private static final Uri URI_FRIENDS_NO_NOTIFY = GlomperStore.noNotifyUri("friends/friend");
	private static final Uri URI_ITEMS_NO_NOTIFY = GlomperStore.noNotifyUriTryToUpdate("items/images");

	private final long userId;
	private final ResultReceiver result;
	private final boolean loadGallery;

	/**
	 * 
	 * @param userId
	 *            - user id or {@link #USER_ID_SELF}
	 * @param loadGallery
	 *            - also load the user's images
	 * @param result
	 */
	public GetUserInfoCommand(long userId, boolean loadGallery, ResultReceiver result) {
		this.userId = userId;
		this.result = result;
		this.loadGallery = loadGallery;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes the id, then the gallery flag as an int 0/1, then the receiver;
		// CREATOR.createFromParcel reads in exactly this order.
		dest.writeLong(userId);
		dest.writeInt(loadGallery ? 1 : 0);
		dest.writeParcelable(result, flags);
	}

	@Override
	protected void executeOffline(Context context) {
		log.w("%s no offline support yet", getClass().getSimpleName());

		// Offline runs fetch nothing but still reply RESULT_OK, with "offline"=true in the bundle
		// so the receiver can tell no data arrived.
		Bundle data = new Bundle();
		data.putBoolean("offline", true);

		sendResult(result, RESULT_OK, data);
	}

	@Override
	protected void executeOnline(Context context) {
		long stime = System.currentTimeMillis();
		int resultCode = RESULT_OK;

		Uri.Builder builder = getUriBuilder(context);
		updateProgress();

		builder.appendPath("users");
		// Example: userId -1 requests .../users/self/info and 42 requests .../users/42/info; with
		// loadGallery the query also gets gallery=1.
		builder.appendPath(userId == -1 ? PARAM_USER_ID_SELF : Long.toString(userId));
		builder.appendPath("info");
		if (loadGallery) {
			builder.appendQueryParameter("gallery", "1");
		}
		String uri = builder.build().toString();
		log.d("GetUserInfoCommand: Request to %s", uri);

		updateProgress();

		try {
			JSONObject user = getJsonObject(new HttpGet(uri));

			log.d("GetUserInfoCommand: user %d Respond: %s", userId, user);
			
			updateProgress();
			
			ContentValues values = JsonParserHelper.buildFullUserContentValues(user, timestamp);

			long realUserId;
			if (userId == -1) {
				// Replaces -1 with the stored id of the signed-in user, so the friend links and
				// the image-count query below use a real row id.
				realUserId = Storage.getUserLongId(context);
			}
			else {
				realUserId = userId;
			}
			
			updateProgress();
			
			ContentResolver resolver = context.getContentResolver();
			// Counts only friends whose register value is 1, and this count later overwrites the
			// friends value built from the JSON. Example: three friends, two with register=1,
			// store friends=2; with no friends array it stays 0.
			int realFriends = 0;
			// do friends
			if (!user.isNull("friends")) {
				// save friends
				ContentValues[] friendsValues = getFriends(user.getJSONArray("friends"));
				// Friend user rows are saved before their links are rebuilt.
				resolver.bulkInsert(URI_USERS_NO_NOTIFY, friendsValues);

				// then add links
				ArrayList<ContentProviderOperation> updateOperations = new ArrayList<ContentProviderOperation>();
				// delete old links 
				final ContentProviderOperation.Builder deleteBuilder = ContentProviderOperation.newDelete(URI_FRIENDS_NO_NOTIFY
						.buildUpon().appendPath(String.valueOf(realUserId)).build());
				// The delete is queued first, so every existing link for realUserId is removed
				// before the new ones are inserted; without it, friends removed on the server
				// would stay linked.
				updateOperations.add(deleteBuilder.build());
				// save new
				for (ContentValues f : friendsValues) {

					if (f.containsKey("register") && (f.getAsInteger("register") == 1)) {
						realFriends += 1;
					}

				    long frinedId = f.getAsLong("_id");

				    final ContentProviderOperation.Builder insertBuilder = ContentProviderOperation.newInsert(URI_FRIENDS_NO_NOTIFY);
				    insertBuilder.withValue("friend_id", frinedId);
				    insertBuilder.withValue("user_id", realUserId);

				    updateOperations.add(insertBuilder.build());
				}
				// do batch relink friends
				resolver.applyBatch("com.quanolor.event.store", updateOperations);
			}

			// overwrite the friends total count
			values.put("friends", realFriends);
			
			updateProgress();
			
			// do updates
			if (!user.isNull("latest_update")) {
				JSONObject latestUpdate = user.getJSONObject("latest_update");
				ContentValues post = JsonParserHelper.buildPostContentValues(latestUpdate, -1, timestamp);
				// When the helper yields null, no post is stored and last_comment_id is not set
				// here; otherwise the post's post_id becomes the user's last_comment_id.
				if (post != null) {
					resolver.insert(GlomperStore.noNotifyUriTryToUpdate("stream/posts"), post);
					values.put("last_comment_id", post.getAsLong("post_id"));
				}
			}

			updateProgress();
			
			// save avatar url
			if (userId == USER_ID_SELF) {
				// Only the authenticated user's avatar, full name and fb_id are copied into
				// Storage.
				log.d("GetUserInfoCommand: MY_AVATAR_URL=%s", values.getAsString("avatar"));
				Storage.saveMyAvatarUrl(context, values.getAsString("avatar"));
				Storage.saveUserName(context, values.getAsString("full_name"));
				Storage.saveFbId(values.getAsLong("fb_id"), context);
			}

			// do images
			int imgCount = 0;
			updateProgress();
			// Images are parsed only when the gallery was requested and the response has a
			// non-null images array.
			if (loadGallery && !user.isNull("images")){
				List<ContentValues> images = JsonParserHelper.buildItemsContentValues(user.getJSONArray("images"));
				if (images != null && images.size() > 0){
					ContentValues[] imagesValues = new ContentValues[images.size()];
					images.toArray(imagesValues);
					resolver.bulkInsert(URI_ITEMS_NO_NOTIFY, imagesValues);
					imgCount = images.size();
				}
			}
			
			updateProgress();

			// take this number from local storage
			Cursor c = resolver.query(GlomperStore.contentUri("items/images"), new String[]{"count(_id)"}, "user_id = " + realUserId + " AND type='Entity::Photo'", null, null);
			// The count comes from local rows of type 'Entity::Photo' for realUserId, so it
			// includes images stored by earlier loads; the count from the response, or 0, survives
			// only when the cursor has no row.
			if (c.moveToFirst()) {
				imgCount = c.getInt(0);
			}
			updateProgress();
			c.close();

			values.put("images", imgCount);

			// The user row is written last so it carries the recomputed friends, last_comment_id
			// and images values.
			resolver.insert(URI_USERS, values);

		}
		catch (Exception e) {
			// Network, JSON and provider failures all land here; writes already applied stay
			// stored and the result becomes RESULT_EXCEPTION.
			log.e(e, "GetUserInfoCommand: cannot load user %d info", userId);
			resultCode = RESULT_EXCEPTION;
		}
		finally {
			log.d("GetUserInfoCommand - Elapsed %s millis [%d]", (System.currentTimeMillis() - stime),
					Thread.currentThread().getId());
			sendResult(result, resultCode);
		}
	}

	/**
	 * Each call sends the same code, USER_INFO_UPDATE_PROGRESS, with no step index; it does
	 * nothing unless the receiver is a ProgressResultReciever.
	 */
	private void updateProgress() {
		if (result != null && result instanceof ProgressResultReciever) {
			((ProgressResultReciever)result).sendProgress(USER_INFO_UPDATE_PROGRESS);
		}
	}

	/**
	 * Builds one ContentValues per element, in array order, stamped with the command's timestamp;
	 * a malformed element throws and aborts the whole load.
	 */
	private ContentValues[] getFriends(JSONArray friends) throws JSONException {
		final int size = friends.length();
		ContentValues[] friendsValues = new ContentValues[size];

		for (int i = 0; i < size; i++) {
			friendsValues[i] = JsonParserHelper.buildUserContentValues(friends.getJSONObject(i), timestamp);
		}
		return friendsValues;
	}

	@Override
	protected String getApiPath() {
		return null;
	}

	public static final Parcelable.Creator<GetUserInfoCommand> CREATOR = new Parcelable.Creator<GetUserInfoCommand>() {

		public GetUserInfoCommand[] newArray(int size) {
			return new GetUserInfoCommand[size];
		}

		public GetUserInfoCommand createFromParcel(Parcel source) {
			// Reads in writeToParcel order, and any positive int restores loadGallery as true.
			return new GetUserInfoCommand(source.readLong(), source.readInt() > 0,(ResultReceiver)source.readParcelable(GetUserInfoCommand.class.getClassLoader()));
		}
	};
}
