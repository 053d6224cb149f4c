package com.quanolor.event.network.commands.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.quanolor.event.GlomperLogger;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.ProviderHelper;
import com.quanolor.event.store.Storage;
import com.quanolor.event.ui.activities.posters.PostersListFragment;

public class PosterUtils {
	private static final GlomperLogger log = GlomperLogger.getLogger();

	/** The STREAM poster without filters: it opens the Lifestream. */
	private static final String SUBSCRIPTION_POSTER = "type = ? and ifnull(filters, '') = ''";

	/**
	 * Each poster's total_posts and new_posts from the posts its stream lists, comments left out;
	 * a post's serial is its local id, and new ones are past last_read_serial. The Lifestream's
	 * poster counts the Lifestream (updateSubscriptionPoster).
	 */
	public static void updateAllPosterCounts(Context context){
		ContentResolver resolver = context.getContentResolver();
		Cursor posters = resolver.query(GlomperStore.contentUri("poster"),
				new String[] {"_id", "stream_id", "last_read_serial"}, "not (" + SUBSCRIPTION_POSTER + ")",
				new String[] {String.valueOf(PostersListFragment.ViewType.STREAM.ordinal())}, null);
		while (posters.moveToNext()) {
			storeCounts(resolver, posters.getString(0), resolver.query(GlomperStore.contentUri("view/posterstream"),
					new String[] {"count(posts._id)", "sum(posts._id > ?)", "max(posts._id)"},
					"poster_streams.stream_id = ? and posts.original_id is null",
					new String[] {String.valueOf(posters.getLong(2)), posters.getString(1)}, null));
		}
		posters.close();
		updateSubscriptionPoster(context, resolver, Storage.getUserLongId(context));
	}

	/** Stores a counts row (total, new, last serial) on the poster and closes it. */
	private static void storeCounts(ContentResolver resolver, String posterId, Cursor counts) {
		counts.moveToFirst();
		ContentValues values = new ContentValues();
		values.put("total_posts", counts.getInt(0));
		values.put("new_posts", counts.getInt(1));
		values.put("last_known_serial", counts.getLong(2));
		counts.close();
		resolver.update(GlomperStore.contentUri("poster"), values, "_id = ?", new String[] {posterId});
	}

	public static String getEventsNearbySelection(Context context){
		double myLat = Storage.getMyLat(context);
		double myLon = Storage.getMyLon(context);
		// The saved filter coordinates are degrees scaled by 1E6, for example 40712800 becomes
		// 40.7128. A saved 0 counts as unset.
		double lat = Storage.loadEventsFilterLatitude(context)/1E6;
		double lon = Storage.loadEventsFilterLongitude(context)/1E6;
		int range = Storage.loadEventsFilterRadius(context);
		// fall back to the current location and the default radius when no filter is saved
		lat = (lat != 0 ? lat : myLat);
		lon = (lon != 0 ? lon : myLon);
		// The radius is likewise 0 when nothing is saved.
		range = (range != 0 ? range : 8046);
		return ProviderHelper.getNearbyPointSelectionWithNull(lat, lon, range);
	}
	
	public static void updateFavPoster(final ContentResolver resolver, final long userId, final PostersListFragment.ViewType type){
	}

	/**
	 * The Lifestream's poster counts the stored Lifestream posts, comments left out, with the
	 * same serial as the other posters; the user's own posts are never new.
	 */
	public static void updateSubscriptionPoster(Context context, ContentResolver resolver, final long userId){
		Cursor posters = resolver.query(GlomperStore.contentUri("poster"), new String[] {"_id", "last_read_serial"},
				SUBSCRIPTION_POSTER, new String[] {String.valueOf(PostersListFragment.ViewType.STREAM.ordinal())}, null);
		while (posters.moveToNext()) {
			storeCounts(resolver, posters.getString(0), resolver.query(GlomperStore.contentUri("stream/posts"),
					new String[] {"count(_id)", "sum(_id > ? and user_id != ?)", "max(_id)"},
					"_is_subscription = 1 and original_id is null",
					new String[] {String.valueOf(posters.getLong(1)), String.valueOf(userId)}, null));
		}
		posters.close();
	}
}
