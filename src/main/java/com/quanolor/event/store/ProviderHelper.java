/*
 * Builds SQL WHERE fragments for event and post queries, mostly over the posts, users_table,
 * dot_table and user_visit_history_table columns. Each small getter returns a fragment or null.
 * add AND-joins the non-null fragments, and the public builders wrap the result in parentheses.
 * Location filters turn a point and distance into a latitude and longitude box from
 * Utils.squareWithHalfSize; the WithNull variant also admits rows without coordinates.
 */
package com.quanolor.event.store;

import android.location.Location;

import com.quanolor.event.Utils;
import com.quanolor.event.ui.activities.events.EventsListFragment;

public class ProviderHelper {

	/**
	 * Matches posts with a non-zero start date whose start to end range contains time, plus posts
	 * without a start date whose create date equals time.
	 */
	public final static String getEventSelectionByTime(long time) {
		return "((posts.start_date_only is NOT NULL and " 
					+ "posts.start_date_only != 0 and " 
					+ "posts.start_date_only <= " + time + " and " 
					+ "posts.end_date_only >= " + time +" ) or ( (" 
					+ "posts.start_date_only is NULL  or " 
					+ "posts.start_date_only = 0 ) and " 
					+ "posts.create_date_only = " + time +"))";
	} 
	
	/**
	 * Combines type, friends, favourite and recent-activity restrictions with "and". The
	 * recent-activity fragment is never null, so the result is never empty.
	 */
	public final static String getEventSelectionByType(long type, boolean isFriendsOnly, boolean isFavoriteOnly) {
		final String typeRestr = getSelectionByType(type);
		final String myFriendsRestr = getSelectionByFriends(isFriendsOnly);
		final String myFavoriteRestr = getSelectionByFavorite(isFavoriteOnly);
		final String onlyForNextWeekRestr = getTypedListRestricition();
		
		StringBuilder selection = new StringBuilder();
		ProviderHelper.add(selection, typeRestr);
		ProviderHelper.add(selection, myFriendsRestr);
		ProviderHelper.add(selection, myFavoriteRestr);
		ProviderHelper.add(selection, onlyForNextWeekRestr);
		
		return selection.length() == 0 ? "" : "(" + selection.toString() + ")";
	}

	public final static String getEventCountSelection(Location myCurrentLocation, int searchDistance, boolean isFriendsOnly, boolean isFavoriteOnly,
													  EventsListFragment.PeopleFilter peopleFilter, boolean isByType) {
		// The friends restriction applies if either the flag or the FRIENDS people filter asks for
		// it.
		final String myFriendsRestr = getSelectionByFriends(isFriendsOnly || peopleFilter == EventsListFragment.PeopleFilter.FRIENDS);
		final String myFavoriteRestr = getSelectionByFavorite(isFavoriteOnly);
		// The location box is dropped when either the favourite or the friends filter is on; the
		// non-short-circuit | gives the same result here as ||.
		final String currentLocationPointSelection = (isFavoriteOnly | isFriendsOnly) ? null : getNearbyPointSelectionWithNull(myCurrentLocation, searchDistance);
		final String onlyForNextWeekRestr = isByType ? getTypedListRestricition() : null;
		
		StringBuilder selection = new StringBuilder();
		// The event condition always comes first, so the selection is never empty and the ""
		// branch below is not reached.
		selection.append("posts.is_event = 1 ");
		ProviderHelper.add(selection, myFriendsRestr);
		ProviderHelper.add(selection, currentLocationPointSelection);
		ProviderHelper.add(selection, myFavoriteRestr);
		ProviderHelper.add(selection, onlyForNextWeekRestr);
		
		return selection.length() == 0 ? "" : "(" + selection.toString() + ")";
	}
	
	/**
	 * A kind of 1000 yields null, which add skips, so the type filter is left out; any other value
	 * matches posts.kind exactly.
	 */
	private static final String getSelectionByType(long kind) {
		String result = null;
		if(1000L != kind ) {
			result =  "posts.kind = " + kind;
		}
		return result;
	}

	private static final String getSelectionByFriends(boolean isFriendsOnly) {
		return isFriendsOnly 
				? "users_table.is_friend = 1 and users_table.register = 1 " 
				: null;
	}
	
	/**
	 * Keeps events whose event_my_status is anything but 2.
	 */
	private static final String getSelectionByFavorite(boolean isFavoriteOnly) {
		return isFavoriteOnly 
				? "posts.event_my_status <> 2"  
				: null;
	}
	
    /**
     * Matches events whose end date is at or after Utils.getDateMinus(7), events with
     * event_my_status 3, or events updated after the user's last recorded visit.
     */
    public static final String getTypedListRestricition() {
    	// Events that ended within the last week, attended events, or events updated since the last visit
    	final String historyTableRestr = "user_visit_history_table.last_visit_time is not null and " 
    										+ "posts.updated_at > user_visit_history_table.last_visit_time";  
    	
        long endWeek = Utils.getDateMinus(7);
        return "(posts.end_date_only >= " + endWeek
        		+ " or posts.event_my_status = 3"
        		+" or (" + historyTableRestr +"))";
    }

	/**
	 * Appends s with " and " only when both sides are non-empty, and skips null, e.g. "" plus "a"
	 * gives "a" and then plus "b" gives "a and b".
	 */
	public static StringBuilder add(StringBuilder selection, String s) {
		if (s != null) {
			if (selection.length() > 0) {
				selection.append(" and ");
			}
			selection.append(s);
		}
		return selection;
	}
    
    /**
     * String form of the same join; a null initial is treated as empty, so add(null, null) gives
     * "".
     */
    public static String add(String initial, String s) {
    	StringBuilder result = new StringBuilder(initial == null ? "" : initial);
    	add(result, s);
    	return result.toString();
    }
    
    /**
     * A null location falls back to latitude 0 and longitude 0.
     */
    public static String getNearbyPointSelectionWithNull(Location location, int distance) {
    	return getNearbyPointSelectionWithNull(
    			location == null ? 0 : location.getLatitude(),
    			location == null ? 0 : location.getLongitude(), 
    			distance);
    }

    /**
     * Rows with no latitude and no longitude in dot_table also pass, besides those inside the box.
     */
    public static String getNearbyPointSelectionWithNull(double latitude, double longitude, int distance) {
		return "((dot_table.latitude is NULL"
					+ " and dot_table.longitude is NULL)"
					+ " or (" + getNearbyPointSelection(latitude, longitude, distance) + "))";
	}
	
	public static String getNearbyPointSelection(Location location, int distance) {
    	return getNearbyPointSelection(
    			location == null ? 0 : location.getLatitude(),
    			location == null ? 0 : location.getLongitude(), 
    			distance);
	}

    /**
     * Takes min and max of the two corners from squareWithHalfSize, so the BETWEEN bounds are
     * ordered whatever corner order it returns.
     */
    public static String getNearbyPointSelection(double latitude, double longitude, int distance) {
    	double[][] square = Utils.squareWithHalfSize(latitude, longitude, distance);
    	double min_latitude = Math.min(square[0][0], square[1][0]);
    	double max_latitude = Math.max(square[0][0], square[1][0]);
    	double min_longitude = Math.min(square[0][1], square[1][1]);
    	double max_longitude = Math.max(square[0][1], square[1][1]);
    	return "(dot_table.latitude between " + min_latitude + " and " + max_latitude + ")"
				+" and (dot_table.longitude between " + min_longitude + " and " + max_longitude + ")";
	}
}
