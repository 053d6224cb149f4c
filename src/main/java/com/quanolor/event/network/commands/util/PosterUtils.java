package com.quanolor.event.network.commands.util;

import android.content.ContentResolver;
import android.content.Context;

import com.quanolor.event.GlomperLogger;
import com.quanolor.event.store.ProviderHelper;
import com.quanolor.event.store.Storage;
import com.quanolor.event.ui.activities.posters.PostersListFragment;

public class PosterUtils {
	private static final GlomperLogger log = GlomperLogger.getLogger();

	public static void updateAllPosterCounts(Context context){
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

	public static void updateSubscriptionPoster(Context context, ContentResolver resolver, final long userId){
	}
}
