/*
 * Lists events for a date, a poster stream, a filter string or a saved location inside a
 * map-capable base activity. The runActivity overloads pack these values into an intent with
 * CLEAR_TOP and SINGLE_TOP, so an instance already on top of the stack gets onNewIntent and jumps
 * to the new date. onCreate reads the extras, loads the saved location filter unless the list is
 * friends-only, and creates the query handler and StreamManager that the list fragment reaches
 * through StreamFragmentownerDelegate. createPageFragment builds the fragment either for the
 * filter string or for the saved city, radius and location. A result from FilterActivity saves new
 * filter values and pushes them into the fragment.
 */
package com.quanolor.event.ui.activities.events;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.MapFragment;
import android.text.TextUtils;
import android.view.View;

import com.quanolor.event.flurry.FlurryUtils;
import com.quanolor.event.store.Storage;
import com.quanolor.event.ui.activities.ScheduledHandler;
import com.quanolor.event.ui.activities.filter.FilterActivity;
import com.quanolor.event.ui.activities.map.BaseMapActivity;
import com.quanolor.event.ui.activities.menu.MenuEnum;
import com.quanolor.event.ui.activities.streams.StreamAsyncQueryHandler;
import com.quanolor.event.ui.activities.streams.StreamFilters;
import com.quanolor.event.ui.activities.streams.StreamFragmentownerDelegate;
import com.quanolor.event.ui.activities.streams.StreamManager;
import com.quanolor.event.utils.ActivitiesNavigationUtils;

import java.util.Calendar;

public class CalendarListActivity extends BaseMapActivity implements StreamFragmentownerDelegate
{
    /**
     * Fallback radius, used wherever a stored or returned radius is 0.
     */
    public static final int DEFAULT_SEARCH_RADIUS = 8046;

    public static final String KEY_POSTER_STREAM_ID = "KEY_POSTER_STREAM_ID";

    public static final String KEY_POSTER_NAME = "KEY_POSTER_NAME";

    public static final String KEY_FILTER = "key_filter";

    public static final String KEY_ONLY_FRIENDS = "key_only_friends";

    public static final String KEY_FAVORITE = "key_favorite";

    public static final String KEY_BY_TYPE = "key_by_type";

    /**
     * Request code that onActivityResult matches to results from FilterActivity.
     */
    public static final int FILTER_DATA_REQUESR = 2;

    public static final String DATE_EXTRA = "date_extra";

    private StreamAsyncQueryHandler loader;
    private EventsListFragment eventsListFragment;

    private Calendar date;
    private boolean byType;
    private String filter;
    private String posterName;
    private boolean friendsOnly;

    private boolean favorite;


    /**
     * CalendarGridActivity passes 0 as the poster stream id. An id of -1 first sets
     * RESET_TASK_IF_NEEDED as the only flag, and the clear-top and single-top flags are then added
     * to it.
     */
    public static void runActivity(Context context, Calendar date, long posterStreamId)
    {
        Intent intent = new Intent(context, CalendarListActivity.class);
        intent.putExtra(CalendarListActivity.DATE_EXTRA, date);
        intent.putExtra(CalendarListActivity.KEY_POSTER_STREAM_ID, posterStreamId);
        if (posterStreamId == -1L) intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    /**
     * setFlags replaces any existing flags with exactly clear-top and single-top.
     */
    public static void runActivity(Context context, String filter, String poster, long posterStreamId)
    {
        Intent intent = new Intent(context, CalendarListActivity.class);
        intent.putExtra(KEY_FILTER, filter);
        intent.putExtra(KEY_POSTER_NAME, poster);
        intent.putExtra(KEY_POSTER_STREAM_ID, posterStreamId);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    public static void runActivity(Context context, long posterStreamId) {
        runActivity(context, posterStreamId, 0, false);
    }

    /**
     * The navigation extra is written only for a positive value when callIntern is false, so a
     * navigation of 0 or an internal call leaves it absent.
     */
    public static void runActivity(Context context, long posterStreamId, int navigation, boolean callIntern) {
        Intent intent = new Intent(context, CalendarListActivity.class);        
        intent.putExtra(KEY_POSTER_STREAM_ID, posterStreamId);
        intent.putExtra(KEY_POSTER_STREAM_ID, posterStreamId);
        if (navigation > 0 && !callIntern) intent.putExtra("KEY_NAVIGATION", navigation);
        if (posterStreamId == -1L) intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    /**
     * A missing poster stream id reads as 0, and missing boolean extras read as false.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        posterStreamId = getIntent().getLongExtra(KEY_POSTER_STREAM_ID, 0);
        date = (Calendar) getIntent().getSerializableExtra(DATE_EXTRA);
        byType = getIntent().getBooleanExtra(KEY_BY_TYPE, false);
        friendsOnly = getIntent().getBooleanExtra(KEY_ONLY_FRIENDS, false);
        favorite = getIntent().getBooleanExtra(KEY_FAVORITE, false);
        filter = getIntent().getStringExtra(KEY_FILTER);
        posterName = getIntent().getStringExtra(KEY_POSTER_NAME);
        // Periodic refresh is created only for lists not opened by type. onStart and onStop check
        // it for null for this reason.
        if (!byType) updateListHandler = new ScheduledHandler()
        {
            @Override
            protected void onRefresh()
            {
                if (eventsListFragment != null) {
                    getStreamManager().refresh(eventsListFragment);                
                }
            }
        };
        // A filter that parses to exactly one EventsFilter is cleared, so createPageFragment takes
        // the saved-location branch instead of the filter branch.
        final StreamFilters.Filter[] filters = StreamFilters.build(filter);
        if (filters != null && filters.length == 1 && StreamFilters.EventsFilter.class.equals(filters[0].getClass())) filter = null;
        // Friends-only lists skip the saved filter and keep cityId -1, the default radius and a
        // null cityLoc.
        if (!friendsOnly) loadEventsFilter();
        loader = new StreamAsyncQueryHandler(getContentResolver());
        streamManager = new StreamManager(this);
    }

    public boolean isFavorite()
    {
        return favorite;
    }

    public boolean isFriendsOnly()
    {
        return friendsOnly;
    }

    @Override
    protected void collectFlurry()
    {
        if (favorite)
            FlurryUtils.onFavEventsOpened();
        else
            super.collectFlurry();
    }

    /**
     * A pending new-intent flag is consumed on the first call, returning the menu item for
     * navigationId once. Later calls return the calendar item.
     */
    @Override
    public MenuEnum getCurrentMenuItem()
    {
        if (inNewIntent) {
            inNewIntent = false;
            return ActivitiesNavigationUtils.getActiveMenuItem(navigationId);
        }
        return MenuEnum.EVENTS_CALENDAR;
    }

    @Override
    protected boolean isShowMenuButton()
    {
        return true;
    }

    @Override
    protected void onPause()
    {
        streamManager.onActivityPause();
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        streamManager.onActivityResume();
    }

    /**
     * The body is empty and super is not called, so nothing is written to outState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
    }

    /**
     * A cityId of -1 means no city is chosen. A null cityLoc means the device location is used
     * instead.
     */
    private int cityId = -1;
    private int radius = DEFAULT_SEARCH_RADIUS;
    private String cityName;
    private Location cityLoc;
	private long posterStreamId;
	private ScheduledHandler updateListHandler;
	private StreamManager streamManager;

    /**
     * A stored radius of 0 becomes the default. Coordinates are stored as millionths of a degree,
     * so 55755800 becomes 55.7558. cityLoc is created only when at least one coordinate is
     * non-zero; otherwise it stays null.
     */
    private void loadEventsFilter()
    {
        cityId = Storage.loadEventsFilterCityId(this);
        cityName = Storage.loadEventsFilterCityName(this);
        int tempRadius = Storage.loadEventsFilterRadius(this);
        if (tempRadius == 0) tempRadius = DEFAULT_SEARCH_RADIUS;
        radius = tempRadius;
        long latitude = Storage.loadEventsFilterLatitude(this);
        long longitude = Storage.loadEventsFilterLongitude(this);
        if (0 != latitude || 0 != longitude) {
            cityLoc = new Location("gps");
            cityLoc.setLatitude(latitude / 1000000d);
            cityLoc.setLongitude(longitude / 1000000d);
        }
    }

	/**
	 * The filter branch uses the poster name, the default radius and the current location.
	 * Otherwise the saved city name and radius are used, with the saved city location or else the
	 * current location.
	 */
	@Override
    protected MapFragment createPageFragment()
    {
        if (!TextUtils.isEmpty(filter)) {
            eventsListFragment = EventsListFragment.create(posterName, CalendarListActivity.DEFAULT_SEARCH_RADIUS,
                    getLocation(), filter, byType, friendsOnly, favorite, posterStreamId, date);
        } else {
            eventsListFragment = EventsListFragment.create(cityName, radius,
                    (cityLoc == null ? getLocation() : cityLoc), byType, friendsOnly, favorite, posterStreamId, date);
        }
        return eventsListFragment;
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Only a non-null date is forwarded, so a new intent without a date keeps the fragment's
        // current day.
        date = (Calendar) intent.getExtras().getSerializable(DATE_EXTRA);
        if (date != null) {
            if (eventsListFragment != null) {
                eventsListFragment.onPickDate(date);
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The periodic refresh runs only between onStart and onStop.
        if (updateListHandler != null) updateListHandler.onStart();
    }

    @Override
    protected void onStop()
    {
        if (updateListHandler != null) updateListHandler.onStop();
        super.onStop();
    }

    @Override
    public StreamAsyncQueryHandler getStreamLoader()
    {
        return loader;
    }

	@Override
	public StreamManager getStreamManager() {
		return streamManager;
	}

    @Override
	public void setScrollableArea(View... areas) {
        super.setScrollableArea(areas);
    }

    public void startFilterActivity()
    {
        Intent intent = new Intent(this, FilterActivity.class);
        intent.putExtra("CITY_ID_KEY", cityId);
        intent.putExtra("RADIUS_KEY", radius);
        startActivityForResult(intent, FILTER_DATA_REQUESR);
    }

    /**
     * Location updates reach the fragment only when no fixed city location is set.
     */
    @Override
    public void onLocationChanged(Location location)
    {
        super.onLocationChanged(location);
        if (location != null && cityLoc == null && eventsListFragment != null) {
            eventsListFragment.updateLocation(location);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // The stream manager is notified of every OK result, whatever the request code.
        if (resultCode == RESULT_OK){
        	streamManager.onActivityResult();
            switch (requestCode) {
                case FILTER_DATA_REQUESR:
                    if (data != null){
                    	Bundle bundle = data.getExtras();
                        cityId = bundle.getInt("CITY_ID_KEY", -1);
                        radius = bundle.getInt("RADIUS_KEY");
                        if (radius == 0) radius = DEFAULT_SEARCH_RADIUS;
                        String cityName = null;
                        // A non-negative cityId carries a city name and integer coordinates in
                        // millionths of a degree. Otherwise cityLoc is cleared to follow the
                        // device.
                        if (cityId >=0) {
                            cityName = bundle.getString("CITY_NAME_KEY");                            
                            cityLoc = new Location("gps");
                            cityLoc.setLatitude((float) bundle.getInt("GEO_POINT_LAT_LONG_KEY") / 1E06);
                            cityLoc.setLongitude((float) bundle.getInt("GEO_POINT_LON_LONG_KEY") / 1E06);
                        } else {
                            cityLoc = null;
                        }
                        // The filter is saved and applied only while the fragment exists. It falls
                        // back to the current location and stores its coordinates back as
                        // millionths of a degree, or 0 when no location is known.
                        if (eventsListFragment != null) {
                            if (cityLoc == null) cityLoc = getLocation();
                            Storage.saveEventsFilter(this, cityId, cityName, (cityLoc == null ? 0 : (long)(cityLoc.getLatitude() * 1E6)), (cityLoc == null ? 0 : (long)(cityLoc.getLongitude() * 1E6)), radius);
                            eventsListFragment.updateSearchCriteriaLocation(radius, cityLoc, cityName);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * The fragment's picked date wins when one is set; otherwise the base activity's date is
     * returned.
     */
    @Override
    public Calendar getCurSelectedDate()
    {
        return (eventsListFragment != null && eventsListFragment.getPickedDate() != null ?  eventsListFragment.getPickedDate() : super.getCurSelectedDate());
    }

    @Override
    public void onBackPressed()
    {
        if (eventsListFragment != null && eventsListFragment.isCreatePanelOpened()) {
            eventsListFragment.closeCreatePanel();
        } else {
            super.onBackPressed();
        }
    }
}
