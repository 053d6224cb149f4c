/*
 * Shows events as a list or a map, filtered either by day (date strip) or by event kind (type
 * strip), with per-day or per-kind counts. The factory methods pack the settings into a Bundle,
 * initSubArguments reads them back, and onActivityCreated wires the strips, buttons, map overlay
 * and count loader. List rows come from loadContent with getSelection and getOrder. Counts come
 * from EventsCountLoader, which feeds setEventsCount and the strip adapters. The fields filters,
 * isTypeFilter, date, currentType, peopleFilter, location and radius are shared by the query
 * builders. Changing any of them is followed by loadContent and, where counts depend on it,
 * loadEventsCount.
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
import android.text.TextUtils;
import android.view.View;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanolor.event.GlomperLogger;
import com.quanolor.event.R;
import com.quanolor.event.Utils;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.ProviderHelper;
import com.quanolor.event.store.Storage;
import com.quanolor.event.streams.StreamMode;
import com.quanolor.event.ui.activities.events.adapter.EventsAdapter;
import com.quanolor.event.ui.activities.events.adapter.EventsByTypeAdapter;
import com.quanolor.event.ui.activities.map.MarketItemOverlay;
import com.quanolor.event.ui.activities.streams.AbsAutoRefreshListMapFragment;
import com.quanolor.event.ui.activities.streams.QuickAsyncQueryHandler;
import com.quanolor.event.ui.activities.streams.ScrollableAdapter;
import com.quanolor.event.ui.activities.streams.StreamFilterUtils;
import com.quanolor.event.ui.activities.streams.StreamFilters;
import com.quanolor.event.ui.activities.streams.StreamFragmentownerDelegate;
import com.quanolor.event.ui.adapters.EventTypeStripAdapter;
import com.quanolor.event.ui.adapters.StripAdapter;
import com.quanolor.event.ui.controls.BaseStrip;
import com.quanolor.event.ui.controls.CreatePanelView;
import com.quanolor.event.ui.controls.TimeStrip;
import com.quanolor.event.ui.controls.TypeStrip;
import com.quanolor.event.utils.MultiTableColumnMap;
import com.quanolor.event.utils.TaskUtils;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Listens for strip selections through onItemSelected and for the calendar and filter buttons
 * through onClick. It also lets the owner query and close the create panel.
 */
public class EventsListFragment extends AbsAutoRefreshListMapFragment implements BaseStrip.StripItemSelectedListener, View.OnClickListener,
		CreatePanelView.CreatePanelSupportedFragment {

	/**
	 * FRIENDS narrows the event selection to friends and is passed to the type and count
	 * selections; ALL adds no people condition.
	 */
	public static enum PeopleFilter {
		FRIENDS, ALL;
	}

	private final static GlomperLogger log = GlomperLogger.getLogger();

	/**
	 * The one token used by the count loader, so cancelOperation with it drops any pending count
	 * query before a new one starts.
	 */
	private static final int TOKEN_QUERY = 1;

	protected static final String ARG_IS_TYPE_FILTER = "EventsListFragment.ARG_IS_TYPE_FILTER";
	protected final static String ARG_RADIUS_INT = "EventsListFragment.ARG_RADIUS_INT";
	protected static final String ARG_LOCATION = "EventsListFragment.ARG_LOCAITON";

	protected static final String ARG_IS_FRIENDS_ONLY = "EventsListFragment.ARG_IS_FRIENDS_ONLY";
	protected static final String ARG_POSTER_STREAM_ID = "EventsListFragment.ARG_POSTER_STREAM_ID";
	protected static final String ARG_CITY_NAME_STRING = "EventsListFragment.ARG_CITY_NAME_STRING";
	protected static final String ARG_POSTER_NAME_STRING = "EventsListFragment.ARG_POSTER_NAME_STRING";

	protected static final String ARG_DATE= "EventsListFragment.ARG_DATE";
		/**
		 * When non-empty and filters are present, the header shows this poster title instead of
		 * the criteria title.
		 */
		private String posterName;

	/**
	 * Day used for the time condition in date mode. It is set to now in onCreate and replaced by
	 * onItemSelected, or by setEventsCount when currentDate is set.
	 */
	private Date date;

	private TimeStrip dateStrip;
	private TypeStrip typeStrip;

	private EventTypeStripAdapter typeStripAdapter;
	private StripAdapter dateStripAdapter;

	private View stripContainer;

	/**
	 * Only the two people buttons change this, and they get listeners only when the fragment is
	 * not friends-only.
	 */
	private PeopleFilter peopleFilter = PeopleFilter.ALL;

	/**
	 * Returned unchanged by getStreamId.
	 */
	private long posterStreamId;

	/**
	 * Chooses the type strip over the date strip, along with the adapter class, count URI and
	 * ordering. initSubArguments forces it to true for favorites.
	 */
	private boolean isTypeFilter;
	private boolean isFriendsOnly;
	/**
	 * Taken from the arguments, then overwritten by a NearPointFilter range in prepareFilters and
	 * by updateSearchCriteriaLocation. It is shown converted by Utils.toMiles.
	 */
	private int radius;
	private Location location;
	private String cityName;


	private TextView eventsCount;
	private TextView eventsFilterPosterTitle;
	private TextView eventsFilterCriteria;
	private TextView eventsFilterCriteriaTitle;

	private ImageView btnMap;
	private ImageView btnList;

	private ImageView btnAllPeople;
	private ImageView btnOnlyFriends;

	/**
	 * Set by showMap and updateSearchCriteriaLocation, cleared by onItemSelected. setEventsCount
	 * reloads the list only while the map is shown and this is set.
	 */
	private volatile boolean needMapUpdate;

	/**
	 * Null unless passed as ARG_DATE or set by onItemSelected. When non-null it selects the strip
	 * day on start and overrides date after counts load.
	 */
	private Calendar currentDate;


	/**
	 * Stays -1 until a type strip item is picked; it is passed as is to getEventSelectionByType.
	 */
	private int currentType = -1;

	/**
	 * Built when the fragment is constructed; eventsCountObserver delivers its callbacks through
	 * it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Registered on the stream/view URI in onResume and removed in onPause, so counts are reloaded
	 * only while the fragment is resumed.
	 */
	private final ContentObserver eventsCountObserver = new ContentObserver(handler) {

		@Override
		public void onChange(boolean selfChange) {
			log.d("EventsListFragment: eventsCountObserver.onChange(): PostsView");
			loadEventsCount();
		}
	};

	// MAP STUFF
	private MapView mapView;
	/**
	 * Cleared and refilled from every list query result, and cleared again whenever the search
	 * location changes.
	 */
	private MarketItemOverlay markerItemizedOverlay;
	private CreatePanelView createPanelView;
	// MAP STUFF

	public static EventsListFragment create(String cityName, int radius, Location location, boolean isTypeFilter, boolean isFriendsOnly,
			long posterStreamId) {
		// Passes isFavorite as false and no date, so the strip keeps its own default selection.
		return create(cityName, radius, location, isTypeFilter, isFriendsOnly, false, posterStreamId,null);
	}
	
	/**
	 * Every instance is created in EVENTS feed mode with the group flag set. A null currentDate is
	 * stored as is, and onActivityCreated then skips onPickDate.
	 */
	public static EventsListFragment create(String cityName, int radius, Location location, boolean isTypeFilter, boolean isFriendsOnly,
			boolean isFavorite, long posterStreamId,Calendar currentDate) {
		EventsListFragment fragment = new EventsListFragment();

		Bundle args = new Bundle();
		args.putString(ARG_FEED_MODE_ENUM, StreamMode.EVENTS.name());
		args.putBoolean(ARG_IS_GROUP_BOOL, true);

		args.putString(ARG_CITY_NAME_STRING, cityName);
		args.putInt(ARG_RADIUS_INT, radius);
		args.putParcelable(ARG_LOCATION, location);
		args.putBoolean(ARG_IS_TYPE_FILTER, isTypeFilter);
		args.putBoolean(ARG_IS_FRIENDS_ONLY, isFriendsOnly);
		args.putBoolean(ARG_IS_FAVORITE, isFavorite);
		args.putLong(ARG_POSTER_STREAM_ID, posterStreamId);
		args.putSerializable(ARG_DATE, currentDate);
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Takes a filter string and poster name but no city name. getString then yields null for the
	 * city, so isCityFilter stays false until updateSearchCriteriaLocation supplies one.
	 */
	public static EventsListFragment create(String posterName, int radius, Location location,String filters, boolean isTypeFilter, boolean isFriendsOnly,
			boolean isFavorite, long posterStreamId,Calendar currentDate) {
		EventsListFragment fragment = new EventsListFragment();

		Bundle args = new Bundle();
		args.putString(ARG_FEED_MODE_ENUM, StreamMode.EVENTS.name());
		args.putBoolean(ARG_IS_GROUP_BOOL, true);

		args.putParcelable(ARG_LOCATION, location);
		args.putString(ARG_FILTERS_STRING, filters);
		args.putBoolean(ARG_IS_TYPE_FILTER, isTypeFilter);
		args.putBoolean(ARG_IS_FRIENDS_ONLY, isFriendsOnly);
		args.putBoolean(ARG_IS_FAVORITE, isFavorite);
		args.putString(ARG_POSTER_NAME_STRING, posterName);
		args.putLong(ARG_POSTER_STREAM_ID, posterStreamId);
		args.putInt(ARG_RADIUS_INT, radius);
		args.putSerializable(ARG_DATE, currentDate);
		
		fragment.setArguments(args);

		return fragment;
	}
	
	
	/**
	 * Parses the filter string. A result of exactly one EventsFilter leaves this.filters
	 * untouched. Otherwise a NearPointFilter range is copied into radius, truncated to int (a
	 * range of 5000.7 gives 5000), and the parsed array, possibly null, replaces filters.
	 */
	@Override
	protected void prepareFilters(String filtersStr) {
		
		StreamFilters.Filter[] filters = StreamFilters.build(filtersStr);
		// Class equality is exact, so subclasses of EventsFilter do not take this branch.
		if(filters!=null&&filters.length==1&&StreamFilters.EventsFilter.class.equals(filters[0].getClass())){
			// a lone events filter is not used
		}else{
			if(filters!=null){
				for (StreamFilters.Filter filter : filters) {
					if(StreamFilters.NearPointFilter.class.equals(filter.getClass())){
						this.radius=(int) ((StreamFilters.NearPointFilter)filter).getRange();
					}
				}
			}
			this.filters=filters;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Recreated on every onCreate; the time condition later cuts it to its day with
		// Utils.cutTime.
		date = new Date();
	}

	@Override
	protected int getNoMoreText() {
		return R.string.no_more_events;
	}

	@Override
	protected void loadContent() {
		// With filters, EVENTS mode and a city name, the list query goes straight to stream/view
		// under token 16, newest last_id first, after cancelling any pending token 16 query. Every
		// other case uses the superclass query.
		if(filters!=null&&filters.length>0&&getMode()== StreamMode.EVENTS&&isCityFilter()){
			setProgress(false, false);
			getStreamLoader().cancelOperation(16);
			setProgress(true);
			getStreamLoader().startQuery(16, this, GlomperStore.contentUri("stream/view"), null,
					getSelection(), getSelectionArgs(), "posts.last_id DESC");
		}else{
			super.loadContent();
		}
	}

	@Override
	protected String getOrder() {
		// Type mode lists events by start date, newest first.
		return isTypeFilter ? "posts.start_date DESC" : super.getOrder();
	}

	@Override
	protected String getSelection() {
		String s;
		
		// In city mode, NearPointFilter entries are left out of the selection and the event
		// conditions from getEventAdditionalSelection are appended.
		if(filters!=null&&filters.length>0&&getMode()== StreamMode.EVENTS&&isCityFilter()){
			List<StreamFilters.Filter>ignoreDistance=new ArrayList<StreamFilters.Filter>();
			for (StreamFilters.Filter filter : filters) {
				if(!StreamFilters.NearPointFilter.class.equals(filter.getClass())){
					ignoreDistance.add(filter);
				}
			}
			
			s=StreamFilters.getSelection(ignoreDistance)+getEventAdditionalSelection();
		}else{
		
		s= super.getSelection();
		}
		return s;
	}

	/**
	 * Same three-way choice as getSelection, but without the extra event conditions. The count
	 * queries use it, and so does the calendar screen opened from the calendar button.
	 */
	protected String getEventsCounSelection() {
		String selection;
		if(filters!=null&&filters.length>0&&getMode()== StreamMode.EVENTS&&isCityFilter()){
		
			List<StreamFilters.Filter>ignoreDistance=new ArrayList<StreamFilters.Filter>();
			for (StreamFilters.Filter filter : filters) {
				if(!StreamFilters.NearPointFilter.class.equals(filter.getClass())){
					ignoreDistance.add(filter);
				}
			}
			
			selection=StreamFilters.getSelection(ignoreDistance);
		}else{
		
		
		if (filters != null && filters.length > 0)
			selection = StreamFilters.getSelection(filters);
		else
			selection = ProviderHelper.getEventCountSelection(location, radius, isFriendsOnly, isFavorite, peopleFilter, isTypeFilter);
		}
		
		return selection;
	}

	@Override
	protected String getEventAdditionalSelection() {
		// Either the friends-only argument or the FRIENDS button turns on the friends condition.
		boolean friends = (isFriendsOnly || (peopleFilter == PeopleFilter.FRIENDS));
		// Favorites and friends-only skip the distance condition. Every part the builder adds
		// begins with " and ", so the result can only be appended after an existing selection.
		StringBuilder builder = new StringBuilder(isFavorite || isFriendsOnly ? "" : " and "
				+ ProviderHelper.getNearbyPointSelectionWithNull(location, radius));

		if (!isTypeFilter) {
			// Date mode limits events by the day of date and adds the friends condition as raw SQL
			// on the users_table columns.
			long time = Utils.cutTime(date.getTime());
			builder.append(" and ").append(ProviderHelper.getEventSelectionByTime(time));

			if (friends) {
				builder.append(" and ").append("users_table.is_friend = 1 and users_table.register = 1 ");
			}
		} else {
			// Type mode depends on currentType; an empty selection adds nothing.
			String selection = ProviderHelper.getEventSelectionByType(currentType, friends, isFavorite);
			builder.append(TextUtils.isEmpty(selection) ? "" : " and " + selection);
		}
		return builder.toString();
	}

	/**
	 * Reloads both the list and the counts, since both selections read peopleFilter.
	 */
	public void changePeopleMode(PeopleFilter filter) {
		peopleFilter = filter;
		loadContent();
		loadEventsCount();
	}

	@Override
	protected String getEventQueryFragment() {
		// Null for ALL; otherwise the literal shown is returned.
		return peopleFilter == PeopleFilter.ALL ? null : "frineds";
	}

	@Override
	protected boolean isListenScroll() {
		return false;
	}

	public CalendarListActivity getBaseActivity() {
		// Throws ClassCastException unless the host is a CalendarListActivity.
		return (CalendarListActivity) getActivity();
	}

	@Override
	protected void initSubArguments(Bundle args) {
		// isFavorite and filters are read below as they stand after the superclass call.
		super.initSubArguments(args);

		posterStreamId = args.getLong(ARG_POSTER_STREAM_ID);
		cityName = args.getString(ARG_CITY_NAME_STRING);
		radius = args.getInt(ARG_RADIUS_INT);
		location = (Location) args.getParcelable(ARG_LOCATION);
		isTypeFilter = args.getBoolean(ARG_IS_TYPE_FILTER);
		isFriendsOnly = args.getBoolean(ARG_IS_FRIENDS_ONLY);
		posterName = args.getString(ARG_POSTER_NAME_STRING);
		currentDate=(Calendar) args.getSerializable(ARG_DATE);
		// Favorites always use the type strip and type selection.
		if(isFavorite)
			isTypeFilter=true;
		
		StreamFilterUtils.updateFilterLocation(filters,location,0);
	}

	private ActivityManager activityManager;
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// isFavorite is widened here by a FavouritesFilter only after initSubArguments has run, so
		// in that case isTypeFilter keeps its argument value while the filter button and distance
		// condition see the new isFavorite.
		super.onActivityCreated(savedInstanceState);
		
		// Used by the row click handler to check that this activity is the current one.
		activityManager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);

		getBaseActivity().initMenuButton();
		createPanelView = (CreatePanelView) getView().findViewById(R.id.create_panel_view);
	isFavorite =isFavorite || isContainsFavFilter();
		View v = getView().findViewById(R.id.screen_progress_block);
		getListView().setLoadingView(v);

		// MAP STUFF
		mapView = (MapView) getView().findViewById(R.id.map_view);
		// MAP STUFF

		markerItemizedOverlay = new MarketItemOverlay(mapView);
		// Clearing focus (a null item) removes the open marker popup.
		markerItemizedOverlay.setOnFocusChangeListener(new ItemizedOverlay.OnFocusChangeListener() {

			@Override
			public void onFocusChanged(ItemizedOverlay overlay, OverlayItem newFocus) {
				if (null == newFocus) {
					markerItemizedOverlay.removePopup(newFocus);
				}
			}
		});
		// MAP STUFF
		mapView.getOverlays().add(markerItemizedOverlay);
		// MAP STUFF

		loader = new EventsCountLoader();

		dateStrip = (TimeStrip) getView().findViewById(R.id.calendar_strip);
		typeStrip = (TypeStrip) getView().findViewById(R.id.event_type_strip);

		stripContainer = getView().findViewById(R.id.strip_container);
		// Lets the host treat the strip area as scrollable.
		getDelegate().setScrollableArea(stripContainer);

		// The filter button works only for the plain nearby view: not friends-only, not favorites
		// and with no filters. Otherwise it is hidden.
		if (!isFriendsOnly && !isFavorite && !isUseFilter()) {
			getView().findViewById(R.id.bt_event_list_filter).setOnClickListener(this);
		} else {
			getView().findViewById(R.id.bt_event_list_filter).setVisibility(View.GONE);
		}

		View calendarButton = getView().findViewById(R.id.calendar_button);
		// Only one strip adapter is created, so dateStripAdapter is null in type mode and
		// typeStripAdapter is null in date mode. Every later use checks isTypeFilter first.
		if (isTypeFilter) {
			calendarButton.setVisibility(View.GONE);
			dateStrip.setVisibility(View.GONE);
			typeStrip.setVisibility(View.VISIBLE);
			typeStripAdapter = new EventTypeStripAdapter(getActivity());
			typeStrip.setAdapter(typeStripAdapter);
			typeStrip.setStripItemSelectedListener(this);
		} else {
			calendarButton.setVisibility(View.VISIBLE);
			calendarButton.setOnClickListener(this);
			dateStrip.setVisibility(View.VISIBLE);
			typeStrip.setVisibility(View.GONE);
			dateStripAdapter = new StripAdapter(getActivity());
			dateStrip.setAdapter(dateStripAdapter);
			dateStrip.setStripItemSelectedListener(this);
		}

		((EventsAdapter) getAdapter()).setOnItemClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens details only while this activity is current and the row has a post id
				// above 0.
				if (TaskUtils.isThisActivityCurrent(activityManager, getActivity().getComponentName())) {
					EventsAdapter.PostIdHolder holder = (EventsAdapter.PostIdHolder) v.getTag();
					long id = holder.getPostId();
					if (id > 0) {
						EventDetailsListActivity.start(getActivity(), id, holder.getRemoteId());
					}
				}

			}
		});
		eventsCount = (TextView) getView().findViewById(R.id.events_count);
		eventsFilterCriteria = (TextView) getView().findViewById(R.id.events_filter_criteria);
		eventsFilterPosterTitle = (TextView) getView().findViewById(R.id.events_filter_poster_title);
		
		// Picks the header: the poster title for filtered poster views, the second criteria title
		// with the criteria hidden for friends-only, and the default criteria title otherwise.
		if (!TextUtils.isEmpty(posterName)&&isUseFilter()) {
			eventsFilterPosterTitle.setText(posterName);
		} else if (isFriendsOnly) {
			eventsFilterCriteriaTitle = (TextView) getView().findViewById(R.id.events_filter_criteria_title2);
			eventsFilterCriteria.setVisibility(View.GONE);
		} else {
			eventsFilterCriteriaTitle = (TextView) getView().findViewById(R.id.events_filter_criteria_title);
		}

		initButtons();
		updateSearchCriteriaText(cityName);

		// Selects the passed day on the date strip before the first refresh.
		if (currentDate != null) {
			onPickDate(currentDate);
		}
		// Only date mode asks the stream manager to refresh here.
		if (!isTypeFilter) {
			getDelegate().getStreamManager().refresh(this);
		}

	}

	@Override
	public void onStart() {
		super.onStart();
		// onActivityCreated runs before onStart, so loader already exists here.
		loadEventsCount();
	}

	private boolean isUseFilter() {
		return filters!=null&&filters.length>0;
	}
	/**
	 * Matches only the exact FavouritesFilter class; null or empty filters give false.
	 */
	private boolean isContainsFavFilter() {
		if(filters==null||filters.length==0)
			return false;
		for (StreamFilters.Filter filter : filters) {
			if(StreamFilters.FavouritesFilter.class.equals(filter.getClass())){
				return true;
			}

		}
		return false;
	}
	/**
	 * Without a city the criteria show the radius in miles; with one they show the city name.
	 */
	private void updateSearchCriteriaText(String cityName) {
		if (null == cityName) {
			eventsFilterCriteria.setText(String.format(getString(R.string.events_filter_distance_criteria), Utils.toMiles(radius)));
		} else {
			eventsFilterCriteria.setText(String.format(getString(R.string.events_filter_city_criteria), cityName));
		}
	}

	/**
	 * Friends-only sets the friends icon level and attaches no people listeners, so the mode
	 * cannot change. Otherwise each button swaps the icon levels and calls changePeopleMode only
	 * when the mode actually changes. The list button starts selected.
	 */
	private void initButtons() {
		btnOnlyFriends = (ImageView) getView().findViewById(R.id.bt_event_list_friends_mode);
		btnAllPeople = (ImageView) getView().findViewById(R.id.bt_event_list_all_people_mode);

		if (isFriendsOnly) {
			btnOnlyFriends.setImageLevel(1);
			btnAllPeople.setImageLevel(0);
		} else {
			btnOnlyFriends.setImageLevel(0);
			btnAllPeople.setImageLevel(1);

			btnOnlyFriends.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (peopleFilter != PeopleFilter.FRIENDS) {
						btnAllPeople.setImageLevel(0);
						btnOnlyFriends.setImageLevel(1);
						changePeopleMode(PeopleFilter.FRIENDS);
					}
				}
			});

			btnAllPeople.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (peopleFilter != PeopleFilter.ALL) {
						btnAllPeople.setImageLevel(1);
						btnOnlyFriends.setImageLevel(0);
						changePeopleMode(PeopleFilter.ALL);
					}
				}
			});
		}

		btnMap = (ImageView) getView().findViewById(R.id.bt_event_list_map_mode);
		btnList = (ImageView) getView().findViewById(R.id.bt_event_list_list_mode);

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

	/**
	 * If a city id above 0 and a city name are stored, centers on the stored coordinates at zoom
	 * 14. Those longs go straight into GeoPoint, which takes microdegrees, and either coordinate
	 * being 0 skips the centering. Without a stored city the activity sets up the map instead.
	 */
	private void showMap() {
		needMapUpdate = true;

		int cityId = Storage.loadEventsFilterCityId(getActivity());
		String cityName = Storage.loadEventsFilterCityName(getActivity());

		if (cityId > 0 && cityName != null) {
			long latitude = Storage.loadEventsFilterLatitude(getActivity());
			long longitude = Storage.loadEventsFilterLongitude(getActivity());
			if (0 != latitude && 0 != longitude) {

				GeoPoint loc = new GeoPoint((int) latitude, (int) longitude);
				mapView.getController().setZoom(14);
				mapView.getController().setCenter(loc);
			}
		} else {
			getBaseActivity().initMap();
		}

		getListView().setVisibility(View.GONE);
		mapView.setVisibility(View.VISIBLE);

		// The map joins the strip container as a scrollable area while it is shown; showList
		// removes it again.
		getBaseActivity().setScrollableArea(stripContainer, mapView);
	}

	/**
	 * Reverses showMap's view changes but leaves needMapUpdate as it is.
	 */
	private void showList() {
		getListView().setVisibility(View.VISIBLE);

		mapView.setVisibility(View.GONE);
		getBaseActivity().removeScrollableArea(mapView);
	}

	protected StreamFragmentownerDelegate getDelegate() {
		return (StreamFragmentownerDelegate) getActivity();
	}

	private EventsCountLoader loader;

	@Override
	public void onResume() {
		super.onResume();
		// With notifyForDescendants false, only notifications for this exact URI trigger a count
		// reload.
		getActivity().getContentResolver().registerContentObserver(
				Uri.withAppendedPath(GlomperStore.CONTENT_URI, "stream/view"), false, eventsCountObserver);
	}

	@Override
	public void onPause() {
		getActivity().getContentResolver().unregisterContentObserver(eventsCountObserver);
		super.onPause();
	}

	@Override
	public void onStreamsQueryComplete(Cursor cursor) {
		// The superclass handles the cursor first. A closed or null cursor skips the markers but
		// still refreshes the count text.
		super.onStreamsQueryComplete(cursor);

		if (cursor != null && !cursor.isClosed()) {
			if (markerItemizedOverlay.size() > 0) {
				markerItemizedOverlay.clear();
			}

			getMarkersFromCursor(cursor);

			// A new observer is attached to every delivered cursor; on change it refreshes the
			// count text and asks the host to update its menu.
			cursor.registerContentObserver(new ContentObserver(new Handler()) {
				@Override
				public void onChange(boolean selfChange) {
					updateEventsCount();
					if (getBaseActivity() != null)
						getBaseActivity().runMenuUpdater();
				}
			});
		}

		updateEventsCount();
	}

	private void getMarkersFromCursor(Cursor cursor) {

		// Post and user columns are resolved by table name through MultiTableColumnMap, while
		// latitude and longitude are looked up by their bare names.
		MultiTableColumnMap map = new MultiTableColumnMap(cursor);
		markerItemizedOverlay.addAll(cursor, map.getColumnIndex("posts", "_id"), map.getColumnIndex("posts", "post_id"),
				map.getColumnIndex("posts", "kind"), map.getColumnIndex("posts", "event_name"), map.getColumnIndex("users_table", "full_name"),
				cursor.getColumnIndex("latitude"), cursor.getColumnIndex("longitude"));

		mapView.postInvalidate();
	}

	/**
	 * The number shown is adapter.getCount(), the rows in the list, not the result of the count
	 * query. A null adapter hides the count and criteria.
	 */
	private void updateEventsCount() {
		Adapter adapter = getAdapter();
		if (null == adapter) {
			eventsCount.setVisibility(View.GONE);
			eventsFilterCriteriaTitle.setVisibility(View.GONE);
			eventsFilterCriteria.setVisibility(View.GONE);
		} else {

			if (!TextUtils.isEmpty(posterName)&&isUseFilter()) {
				eventsFilterPosterTitle.setVisibility(View.VISIBLE);
			} else {
				eventsFilterCriteriaTitle.setVisibility(View.VISIBLE);
				if (!isFriendsOnly) {
					eventsFilterCriteria.setVisibility(View.VISIBLE);
				}
			}

			eventsCount.setVisibility(View.VISIBLE);
			eventsCount.setText(String.valueOf(adapter.getCount()));
		}
	}

	@Override
	public void onClick(View v) {
		// The calendar screen gets the picked day and the count selection, so its counts match
		// this list.
		switch (v.getId()) {
		case R.id.calendar_button:
			
			if(getActivity()!=null ){
					Calendar date=getPickedDate();
				
					CalendarGridActivity.startActivity(getActivity(), date,getEventsCounSelection());
			}
		
			break;
		case R.id.bt_event_list_filter:
			getBaseActivity().startFilterActivity();
			break;
		}
	}

	/**
	 * Ignored in type mode; the strip position comes from the date adapter's lookup of the
	 * calendar.
	 */
	public void onPickDate(Calendar date) {
		if (!isTypeFilter) {
			dateStrip.setSelection(dateStripAdapter.getItemPosition(date));
		}
	}

	public Calendar getPickedDate() {
		// Always null in type mode, which has no date strip.
		return isTypeFilter ? null : dateStrip.getAdapter().getDate(dateStrip.getSelectedItemPosition());
	}

	/**
	 * Cancels any pending count query, then asks for counts per date in date mode or per kind in
	 * type mode. Both type mode branches issue the same query. Results arrive through
	 * EventsCountLoader.onQueryComplete.
	 */
	private void loadEventsCount() {
		loader.cancelOperation(TOKEN_QUERY);
		if (!isTypeFilter) {
			loader.startQuery(TOKEN_QUERY, null, GlomperStore.contentUri("events_count_by_dates"), null, getEventsCounSelection(),
					null, null);
		} else {
			Uri uri = GlomperStore.contentUri("posts/events_by_kind_count");
			if (filters != null && filters.length > 0) {
				loader.startQuery(TOKEN_QUERY, null, uri, null, getEventsCounSelection(), null, null);
			} else {
				loader.startQuery(TOKEN_QUERY, null, uri, null, getEventsCounSelection(), null, null);
			}
		}
	}

	private void setEventsCount(Cursor cursor) {
		// Date mode reads column 0 as the day time, column 1 as the count and column 2 as a
		// friends flag (above 0 means true). For example, a row (t, 3, 0) becomes EventHolder(3,
		// false) under key t, and a later row with the same t replaces it.
		if (!isTypeFilter) {
			final Map<Long, StripAdapter.EventHolder> dateCountMap = new HashMap<Long, StripAdapter.EventHolder>();
			long time;
			int count;
			boolean hasFriends;
			while (cursor.moveToNext()) {
				time = cursor.getLong(0);
				count = cursor.getInt(1);
				hasFriends = cursor.getInt(2) > 0;
				dateCountMap.put(time, new StripAdapter.EventHolder(count, hasFriends));
			}
			// The cursor is closed here after reading; the loader does not close it.
			cursor.close();
			dateStripAdapter.setDateCountMap(dateCountMap);

			if (null != currentDate) {
				
				date=currentDate.getTime();
			}
		} else {
			// Type mode takes the count from the last column and the kind from the "kind" column;
			// a repeated kind keeps its last count.
			final Map<Integer, Integer> typeCountMap = new HashMap<Integer, Integer>();
			int count;
			int type;
			while (cursor.moveToNext()) {
				count = cursor.getInt(cursor.getColumnCount() - 1);
				type = cursor.getInt(cursor.getColumnIndex("kind"));
				typeCountMap.put(type, count);
			}
			cursor.close();
			typeStripAdapter.setTypeCountMap(typeCountMap);
			if (-1 != currentType) {
			}
		}

		// Counts can finish after the map is shown, so this reloads the markers once the map needs
		// them.
		if (mapView.isShown() && needMapUpdate) {
			loadContent();
		}
	}

	/**
	 * Its constructor takes getActivity()'s content resolver, so it must be built while attached.
	 * A null cursor is ignored and leaves the strip counts as they were.
	 */
	private class EventsCountLoader extends QuickAsyncQueryHandler {
		public EventsCountLoader() {
			super(getActivity().getContentResolver());
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			if (cursor == null) {
				return;
			}
			setEventsCount(cursor);
		}
	}

	@Override
	protected int getLayout() {
		return R.layout.calendar_events_list;
	}

	@Override
	protected ScrollableAdapter creaetAdapter() {
		EventsAdapter adapter;

		if (isTypeFilter) {
			getListView().getListView().setDivider(null);
			adapter = new EventsByTypeAdapter(getActivity(), getImageBinder());
		} else {
			adapter = new EventsAdapter(getActivity(), getImageBinder());
		}
		return adapter;
	}

	@Override
	public void onItemSelected(long data) {
		needMapUpdate = false;

		if (!isTypeFilter) {
			Calendar date = Calendar.getInstance();
			date.setTimeInMillis(data);
			
			currentDate=date;
			this.date = date.getTime();
			
			dateStripAdapter.setSelected(dateStrip.getSelectedItemPosition());
		} else {
			currentType = (int) data;
		}

		loadContent();
	}

	private Location getSearchLocation() {
		return location;
	}
	 /**
	  * Ignored when filters are set; otherwise keeps the current radius and city name.
	  */
	 public void updateLocation(Location loc){
		 if(!isUseFilter()){
			 updateSearchCriteriaLocation(radius, loc,cityName);
		 }
	 }
	public void updateSearchCriteriaLocation(int radius,Location loc, String cityName) {
		
		// Favorites ignore location changes entirely, including the criteria text.
		if(!isFavorite){
		
		needMapUpdate = true;
		this.cityName = cityName;
		boolean isUpdated = true;
		// The filters get the new location and radius even when nothing else is reloaded.
		StreamFilterUtils.updateFilterLocation(filters, loc,radius);
			// a missing or unchanged location with the same radius needs no reload
			if ((loc == null || Utils.isLocationsEqual(location, loc)) && this.radius == radius) {
		
				// A null location, or one equal to the current location, with an unchanged radius
				// counts as no change.
				isUpdated = false;
			}

		// A real change clears the markers, stores the new location and radius, and reloads
		// counts, list and stream data. The map animates in microdegrees, so latitude 40.5 becomes
		// 40500000.
		if (isUpdated && getActivity() != null) {
			if (markerItemizedOverlay.size() > 0) {
				markerItemizedOverlay.clear();
			}
			location = loc;
			this.radius = radius;
			loadEventsCount();

			loadContent();

			if (loc != null) {
				GeoPoint location = new GeoPoint((int) (loc.getLatitude() * 1E6), (int) (loc.getLongitude() * 1E6));
				mapView.getController().animateTo(location);
			}
			getManager().load(this);
		}

		updateSearchCriteriaText(cityName);
		}
	}

	private boolean isCityFilter() {
		// A null or empty city name means no city filter.
		return !TextUtils.isEmpty(cityName);
	}

	@Override
	public String getFilter() {
		String s;
		
		// Existing filters are sent as JSON. Otherwise a missing location, or one exactly at 0,0,
		// gives the default events filter, and any other location gives a filter around it with
		// the current radius.
		if(filters!=null&&filters.length>0){
			s=StreamFilters.toJsonString(filters);
			
		}else{
		double lat = 0;
		double lon = 0;
		if (getSearchLocation() != null) {
			lat = getSearchLocation().getLatitude();
			lon = getSearchLocation().getLongitude();
		}
		if (lat == 0 && lon == 0) {
			s=		StreamFilterUtils.getEventsFilter();
			
		} else {

			s= StreamFilterUtils.getEventsFilter(lat, lon, radius);
		}
		}
		return 	s;
	}
	 

	@Override
	public long getStreamId() {
		return posterStreamId;
	}

	@Override
	public boolean isCreatePanelOpened() {
		// Reports closed when the panel view was not found.
		return createPanelView != null && createPanelView.isOpened();
	}

	@Override
	public void closeCreatePanel() {
		if (createPanelView != null) {
			createPanelView.close();
		}
	}
}
