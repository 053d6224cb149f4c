/*
 * Shows one user's events, newest start date first, either as a scrolling list or as map markers.
 * create packs the user, city, radius, location and friend flag into arguments, and
 * initSubArguments reads them back. onActivityCreated wires the map overlay, row clicks and mode
 * buttons, and must run before any query result arrives because those callbacks use the views it
 * looks up. Each completed query rebuilds the markers from the cursor and refreshes the event
 * count. Content observers on each result cursor, and on the stream/view URI between onResume and
 * onPause, also refresh that count.
 */
package com.quanolor.event.ui.activities.events;

import android.app.ActivityManager;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanolor.event.R;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.streams.StreamMode;
import com.quanolor.event.ui.activities.events.adapter.EventsAdapter;
import com.quanolor.event.ui.activities.events.adapter.EventsByTypeAdapter;
import com.quanolor.event.ui.activities.map.MarketItemOverlay;
import com.quanolor.event.ui.activities.streams.AbsAutoRefreshListMapFragment;
import com.quanolor.event.ui.activities.streams.ScrollableAdapter;
import com.quanolor.event.ui.activities.streams.StreamFragmentownerDelegate;
import com.quanolor.event.utils.MultiTableColumnMap;
import com.quanolor.event.utils.TaskUtils;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

public class UserEventsListFragment extends AbsAutoRefreshListMapFragment implements
        View.OnClickListener {
    protected static final String ARG_USER_NAME = "EventsListFragment.ARG_USER_NAME";
    protected static final String ARG_IS_FRIEND = "EventsListFragment.ARG_IS_FRIEND";
    protected static final String ARG_CITY_NAME_STRING = "EventsListFragment.ARG_CITY_NAME_STRING";
    protected static final String ARG_RADIUS_INT = "EventsListFragment.ARG_RADIUS_INT";
    protected static final String ARG_LOCATION = "EventsListFragment.ARG_LOCAITON";
    /**
     * Starts as ALL, so no query fragment is added until changePeopleMode switches to FRIENDS.
     */
    private PeopleFilter peopleFilter = PeopleFilter.ALL;
    private ImageView btnOnlyFriends;
    private ImageView btnAllPeople;
    private ImageView btnMap;
    private ImageView btnList;
    private String cityName;
    private int radius;
    private Location location;
    private boolean isFriend = false;
    private MapView mapView;
    private MarketItemOverlay markerItemizedOverlay;
    /**
     * Created when the fragment is constructed; eventsCountObserver delivers its onChange through
     * this handler.
     */
    private final Handler handler = new Handler();
    private TextView eventsCount;
    private TextView eventsFilterCriteriaTitle;

    private ActivityManager activityManager;
    /**
     * Registered in onResume and unregistered in onPause, so it fires only while the fragment is
     * resumed.
     */
    private final ContentObserver eventsCountObserver = new ContentObserver(handler) {
        @Override
        public void onChange(boolean selfChange) {
            updateEventsCount();
        }
    };

    /**
     * Every instance uses the user-events feed mode, the group flag set to true, stream id -2, and
     * the single user id written as a decimal string.
     */
    public static UserEventsListFragment create(long userId, String userName, boolean isFriend,
            String currentCity, int radius, Location location) {
        UserEventsListFragment f = new UserEventsListFragment();
        // Supply index input as an argument.
        Bundle args = new Bundle();
        args.putString(ARG_FEED_MODE_ENUM, StreamMode.USER_EVENTS_FEED.name());
        args.putBoolean(ARG_IS_GROUP_BOOL, true);
        args.putString(ARG_CITY_NAME_STRING, currentCity);
        args.putInt(ARG_RADIUS_INT, radius);
        args.putParcelable(ARG_LOCATION, location);
        args.putString(ARG_USER_IDS_STRING, String.valueOf(userId));
        args.putLong(ARG_STREAM_ID_LONG, -2L);
        args.putString(ARG_USER_NAME, userName);
        args.putBoolean(ARG_IS_FRIEND, isFriend);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void changePeopleMode(PeopleFilter peopleFilter) {
        // The filter is stored before loadContent runs, so the reload happens after the new value
        // is in place.
        this.peopleFilter = peopleFilter;
        loadContent();
    }

    @Override
    protected String getOrder() {
        return "posts.start_date DESC";
    }

    @Override
    protected String getEventQueryFragment() {
        // ALL yields null; FRIENDS yields the literal fragment string.
        return peopleFilter == PeopleFilter.ALL ? null : "frineds";
    }

    @Override
    protected boolean isListenScroll() {
        return true;
    }

    public UserEventsListActivity getBaseActivity() {
        // The cast throws if the host is not a UserEventsListActivity. It yields null while the
        // fragment is detached, which is why the cursor observer checks for null.
        return (UserEventsListActivity) getActivity();
    }

    @Override
    protected void initSubArguments(Bundle args) {
        // Reads getView(), so the fragment's view must already exist when this runs.
        super.initSubArguments(args);
        cityName = args.getString(ARG_CITY_NAME_STRING);
        radius = args.getInt(ARG_RADIUS_INT);
        location = (Location) args.getParcelable(ARG_LOCATION);
        isFriend = args.getBoolean(ARG_IS_FRIEND);
        ((TextView) getView().findViewById(R.id.user_name)).setText(String.format(
                getString(R.string.user_events_title), args.getString(ARG_USER_NAME)));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Kept in a field so that each row click can check whether this activity is the current
        // top task.
        activityManager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        getBaseActivity().initMap();
        final View v = getView().findViewById(R.id.screen_progress_block);
        getListView().setLoadingView(v);
        mapView = (MapView) getView().findViewById(R.id.map_view);
        // The overlay must exist before onStreamsQueryComplete, which clears it and refills it on
        // every result.
        markerItemizedOverlay = new MarketItemOverlay(mapView);
        markerItemizedOverlay.setOnFocusChangeListener(new ItemizedOverlay.OnFocusChangeListener() {
            @Override
            public void onFocusChanged(ItemizedOverlay overlay, OverlayItem newFocus) {
                // A null focus means the selection was cleared, and the popup is removed in that
                // case.
                if (newFocus == null) {
                    markerItemizedOverlay.removePopup(newFocus);
                }
            }
        });
        // Add the marker overlay to the MapView
        mapView.getOverlays().add(markerItemizedOverlay);
        ((EventsAdapter) getAdapter()).setOnItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isTop = TaskUtils.isThisActivityCurrent(activityManager, getActivity()
                        .getComponentName());
                // Taps are ignored unless this activity is the current top task.
                if (isTop) {
                    EventsAdapter.PostIdHolder holder = (EventsAdapter.PostIdHolder) v.getTag();
                    long postId = holder.getPostId();
                    // Rows whose post id is zero or negative do not open details.
                    if (postId > 0) {
                        EventDetailsListActivity.start(getActivity(), postId, holder.getRemoteId());
                    }
                }
            }
        });
        // Both labels must be found before updateEventsCount can run. The observers that call it
        // are registered only in onResume, which follows this method.
        eventsCount = (TextView) getView().findViewById(R.id.events_count);
        eventsFilterCriteriaTitle = (TextView) getView().findViewById(
                R.id.events_filter_criteria_title);
        initButtons();
        updateSearchCriteriaText(cityName);
    }

    @Override
    protected int getNoMoreText() {
        return R.string.no_more_events;
    }

    private void updateSearchCriteriaText(final String cityName) {
    }

    private void initButtons() {
        // top short buttons
        btnOnlyFriends = (ImageView) getView().findViewById(R.id.bt_event_list_friends_mode);
        btnAllPeople = (ImageView) getView().findViewById(R.id.bt_event_list_all_people_mode);
        // Image level 1 marks the selected button: a friend gets the friends button highlighted,
        // anyone else gets the all-people button.
        if (isFriend) {
            btnAllPeople.setImageLevel(0);
            btnOnlyFriends.setImageLevel(1);
        } else {
            btnOnlyFriends.setImageLevel(0);
            btnAllPeople.setImageLevel(1);
        }
        // bottom small buttons
        btnMap = (ImageView) getView().findViewById(R.id.bt_event_list_map_mode);
        btnList = (ImageView) getView().findViewById(R.id.bt_event_list_list_mode);
        // The list mode is selected initially, matching the visible list view.
        btnList.setImageLevel(1);
        btnMap.setImageLevel(0);
        btnMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnList.setImageLevel(0);
                btnMap.setImageLevel(1);
                showMap();
            }
        });
        btnList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnList.setImageLevel(1);
                btnMap.setImageLevel(0);
                showList();
            }
        });
    }

    private void showMap() {
        // Hides the list and registers the map with the host activity as a scrollable area;
        // showList reverses both steps.
        getListView().setVisibility(View.GONE);
        mapView.setVisibility(View.VISIBLE);
        getBaseActivity().setScrollableArea(mapView);
    }

    private void showList() {
        getListView().setVisibility(View.VISIBLE);
        mapView.setVisibility(View.GONE);
        getBaseActivity().removeScrollableArea(mapView);
    }

    protected StreamFragmentownerDelegate getDelegate() {
        return (StreamFragmentownerDelegate) getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity()
                .getContentResolver()
                .registerContentObserver(
                        Uri.withAppendedPath(GlomperStore.CONTENT_URI, "stream/view"), false,
                        eventsCountObserver);
    }

    @Override
    public void onPause() {
        getActivity().getContentResolver().unregisterContentObserver(eventsCountObserver);
        super.onPause();
    }

    @Override
    public void onStreamsQueryComplete(Cursor c) {
        super.onStreamsQueryComplete(c);
        // A null cursor skips the marker rebuild, but the count is still refreshed below.
        if (c != null) {
            // Old markers are cleared first so results from the previous query do not mix with the
            // new ones.
            if (markerItemizedOverlay.size() > 0) {
                markerItemizedOverlay.clear();
            }
            getmarkersFromCursor(c);
            // A fresh observer is attached to each new cursor. A change then refreshes both the
            // count and the host's menu, if the host is still attached.
            c.registerContentObserver(new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange) {
                    updateEventsCount();
                    if (getBaseActivity() != null) {
                        getBaseActivity().runMenuUpdater();
                    }
                }
            });
        }
        updateEventsCount();
    }

    private void getmarkersFromCursor(Cursor c) {
        // The map resolves table-qualified columns such as posts._id. Latitude and longitude are
        // looked up by bare name on the cursor.
        MultiTableColumnMap mapp = new MultiTableColumnMap(c);
        markerItemizedOverlay.addAll(c,
                mapp.getColumnIndex("posts", "_id"),
                mapp.getColumnIndex("posts", "post_id"),
                mapp.getColumnIndex("posts", "kind"),
                mapp.getColumnIndex("posts", "event_name"),
                mapp.getColumnIndex("users_table", "full_name"), c.getColumnIndex("latitude"),
                c.getColumnIndex("longitude"));
        // postInvalidate schedules a redraw of the map and can be called from outside the UI
        // thread.
        mapView.postInvalidate();
    }

    private void updateEventsCount() {
        // With no adapter, both labels are hidden. Otherwise the count shows the adapter's row
        // count; for example, 12 rows display "12".
        final Adapter a = getAdapter();
        if (a == null) {
            eventsCount.setVisibility(View.GONE);
            eventsFilterCriteriaTitle.setVisibility(View.GONE);
        } else {
            eventsFilterCriteriaTitle.setVisibility(View.VISIBLE);
            eventsCount.setVisibility(View.VISIBLE);
            eventsCount.setText(String.valueOf(a.getCount()));
        }
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    protected int getLayout() {
        return R.layout.user_events_list;
    }

    @Override
    protected ScrollableAdapter creaetAdapter() {
        // The divider is removed before the adapter is built.
        getListView().getListView().setDivider(null);
        return new EventsByTypeAdapter(getActivity(), getImageBinder());
    }

    public void updateLocation(Location loc) {

    }

    @Override
    public String getFilter() {
        return null;
    }

    @Override
    protected int getFooterLoadingLayout() {
        return R.layout.loading_row_normal;
    }

    @Override
    protected int getFooterEndOfStreamLayout() {
        return R.layout.end_of_stream_row_normal;
    }

    public enum PeopleFilter {
        FRIENDS, ALL
    }
}
