package com.quanolor.event.network.commands.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.quanolor.event.GlomperLogger;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.Storage;

/**
 * Counts the user's contacts (followed users and followers) and friends' photos, and stores the
 * counts the menu and the stream header show.
 */
public class FriendsUtil {

	private static final GlomperLogger log = GlomperLogger.getLogger();

	/**
	 * Notified after calculateStatistics() stored new counts.
	 */
	public static final Uri URI_NOTIFY = Uri.parse("notify://" + FriendsUtil.class.getName());

	private static final Uri URI_USERS = GlomperStore.contentUri("users/user");

	private static final Uri URI_FRIENDS_PHOTOS = GlomperStore.contentUri("items/images/friend");

	private static final String REGISTERED_OTHERS = "register = 1 and _id != ?";

	/**
	 * Stores all counts and the "new" ones, then notifies URI_NOTIFY. New followers and contacts are
	 * those changed since the friends list was last opened (none before its first visit); new photos
	 * are those added since the count was last stored (none on the first count after sign-in).
	 */
	public static void calculateStatistics(Context context) {
		final ContentResolver resolver = context.getContentResolver();
		final String me = String.valueOf(Storage.getUserLongId(context));
		final long visit = Storage.getFriendsListVisitTime(context);

		int contacts = count(resolver, "(is_friend = 1 or is_friend_me = 1)", me);
		int friends = count(resolver, "is_friend = 1", me);
		int friendsMe = count(resolver, "is_friend_me = 1", me);
		int newContacts = 0;
		int newFriendsMe = 0;
		if (visit > 0) {
			String time = String.valueOf(visit);
			newContacts = count(resolver, "((is_friend = 1 and update_friend > ?) or (is_friend_me = 1 and update_friend_me > ?))",
					me, time, time);
			newFriendsMe = count(resolver, "is_friend_me = 1 and update_friend_me > ?", me, time);
		}
		Storage.saveContacts(context, contacts, newContacts, friends, friendsMe, newFriendsMe);

		int photos = countPhotos(resolver);
		int oldPhotos = Storage.getPhotosCount(context);
		int newPhotos = Storage.getNewPhotosCount(context);
		newPhotos = newPhotos < 0 ? 0 : newPhotos + Math.max(0, photos - oldPhotos);
		Storage.savePhotos(context, photos, newPhotos);

		log.d("FriendsUtil: contacts %d (+%d), friends %d, followers %d (+%d), photos %d (+%d)", contacts, newContacts,
				friends, friendsMe, newFriendsMe, photos, newPhotos);
		resolver.notifyChange(URI_NOTIFY, null);
	}

	/**
	 * Stores the totals only; the "new" counts stay as they are and nobody is notified.
	 */
	public static void calculateAndSaveOnly(Context context) {
		final ContentResolver resolver = context.getContentResolver();
		final String me = String.valueOf(Storage.getUserLongId(context));
		Storage.saveContacts(context, count(resolver, "(is_friend = 1 or is_friend_me = 1)", me),
				count(resolver, "is_friend = 1", me));
		Storage.savePhotos(context, countPhotos(resolver));
	}

	private static int count(ContentResolver resolver, String selection, String... args) {
		return count(resolver.query(URI_USERS, new String[] { "count(_id)" }, REGISTERED_OTHERS + " and " + selection, args, null));
	}

	private static int countPhotos(ContentResolver resolver) {
		return count(resolver.query(URI_FRIENDS_PHOTOS, new String[] { "count(items_table._id)" }, null, null, null));
	}

	private static int count(Cursor c) {
		int count = 0;
		if (c.moveToFirst()) {
			count = c.getInt(0);
		}
		c.close();
		return count;
	}
}
