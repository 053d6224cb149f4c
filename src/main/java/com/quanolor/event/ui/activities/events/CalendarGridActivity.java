/*
 * Shows a calendar grid of days under a scrollable date strip, marks each day with its event count
 * and RSVP flag, and opens the event list for a tapped day. The activity reads an optional start
 * date and selection string from its intent and builds the grid fragment. While resumed, it
 * watches the stream view URI for changes. Each change, and the end of the fragment's own setup,
 * starts an async count query. The result comes back through EventsCountLoader to the main
 * fragment, which fills the grid adapter's date-to-count map. A tap on a day hands that date to
 * CalendarListActivity and finishes this screen.
 */
package com.quanolor.event.ui.activities.events;

import android.app.Activity;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.quanolor.event.R;
import com.quanolor.event.Utils;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.ProviderHelper;
import com.quanolor.event.store.Storage;
import com.quanolor.event.ui.activities.BaseActivity;
import com.quanolor.event.ui.activities.menu.MenuEnum;
import com.quanolor.event.ui.activities.streams.QuickAsyncQueryHandler;
import com.quanolor.event.ui.adapters.CalendarGridAdapter;
import com.quanolor.event.ui.adapters.CalendarStripAdapter;
import com.quanolor.event.ui.adapters.StripAdapter;
import com.quanolor.event.ui.controls.BaseStrip;
import com.quanolor.event.ui.controls.CreatePanelView;
import com.quanolor.event.ui.controls.TimeStrip;
import com.quanolor.event.utils.format.DateToDescription;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CalendarGridActivity extends BaseActivity

{
    /**
     * Extra keys are prefixed with the package name; ARG_DATE_SER is also reused as the fragment
     * argument key for the same date.
     */
    private static final String PACKAGE = CalendarGridActivity.class.getPackage().getName();
    private static final String ARG_DATE_SER = PACKAGE + ".ARG_DATE_SER";
    private static final String ARG_EXTERNAL_SELECTION = PACKAGE + ".ARG_EXTERNAL_SELECTION";

    private Calendar date;
    private EventsCountLoader loader;
    private CalendarFragment calendarFragment;

    /**
     * Created while the activity is constructed, so it is bound to that thread's looper and the
     * observer's onChange runs there.
     */
    private final Handler handler = new Handler();

    /**
     * Any notification on the observed URI re-runs the count query, so the grid badges follow
     * changes to stored stream data while the screen is resumed.
     */
    private final ContentObserver eventsCountObserver = new ContentObserver(handler)
    {
        @Override
        public void onChange(boolean selfChange)
        {
            loadEventsCount();
        }
    };

	private String externalSelection;

    public static void startActivity(Activity context)
    {
        startActivity(context, null);
    }

    /**
     * A null date leaves the extra unset; the fragment then falls back to today's date.
     */
    public static void startActivity(Activity context, Calendar date)
    {
        Intent intent = new Intent(context, CalendarGridActivity.class);
        if (date != null) {
            intent.putExtra(ARG_DATE_SER, date);
        }
        context.startActivity(intent);
    }

    /**
     * The filter extra is written even when null; getSelection treats null and empty alike and
     * builds the location-based selection instead.
     */
    public static void startActivity(Activity context, Calendar date, String filter)
    {
        Intent intent = new Intent(context, CalendarGridActivity.class);
        if (date != null) {
            intent.putExtra(ARG_DATE_SER, date);
        }
        intent.putExtra(ARG_EXTERNAL_SELECTION, filter);
        context.startActivity(intent);
    }

    /**
     * Extras are read before super.onCreate, so date and externalSelection are already set if the
     * base class builds the page fragment during it. The loader must exist before the fragment
     * calls loadEventsCount at the end of its onActivityCreated.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        if (getIntent() != null) {
            date = (Calendar) getIntent().getSerializableExtra(ARG_DATE_SER);
            externalSelection = getIntent().getStringExtra(ARG_EXTERNAL_SELECTION);    
        }        
        super.onCreate(savedInstanceState);
        loader = new EventsCountLoader();        
    }

    @Override
    public MenuEnum getCurrentMenuItem()
    {
        return MenuEnum.EVENTS_CALENDAR;
    }

    /**
     * Keeps the fragment in a field so onBackPressed can reach its create panel. date may be null
     * here, and the fragment handles that case.
     */
    @Override
    protected Fragment createPageFragment()
    {
        calendarFragment = new CalendarFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_DATE_SER, date);
        calendarFragment.setArguments(args);
        return calendarFragment;
    }

    @Override
    protected boolean isShowMenuButton()
    {
        return true;
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        // notifyForDescendants is false, so only notifications for exactly this URI trigger a
        // reload. The matching unregister in onPause keeps registrations from stacking across
        // resume cycles.
        getContentResolver().registerContentObserver(Uri.withAppendedPath(GlomperStore.CONTENT_URI, "stream/view"), 
                false, eventsCountObserver);
    }

    @Override
    public void onPause()
    {
        getContentResolver().unregisterContentObserver(eventsCountObserver);
        super.onPause();
    }

    /**
     * Token and cookie are unused. The rows arrive in EventsCountLoader.onQueryComplete, and the
     * selection limits which events are counted.
     */
    private void loadEventsCount()
    {
        loader.startQuery(0, null, GlomperStore.contentUri("events_count_by_dates"), null, getSelection(), null, null);        
    }
    
	/**
	 * A non-empty external selection is passed through unchanged. Otherwise a nearby-point
	 * selection is built from the saved filter. Stored coordinates are integer millionths of a
	 * degree, so 40712800 becomes 40.7128. A stored radius of 0 means unset and becomes
	 * DEFAULT_SEARCH_RADIUS. Each coordinate that is stored as 0 is replaced separately by the
	 * device's last saved position.
	 */
	private String getSelection() {
		String selection;
		if (!TextUtils.isEmpty(externalSelection)) {
			selection = externalSelection;
		} else {
			int radius = Storage.loadEventsFilterRadius(this);
			double filterLat = Storage.loadEventsFilterLatitude(this) / 1000000d;
			double filterLon = Storage.loadEventsFilterLongitude(this) / 1000000d;
	        if (radius == 0) radius = CalendarListActivity.DEFAULT_SEARCH_RADIUS;
	        
	        double myLat = Storage.getMyLat(this);
	        double myLon = Storage.getMyLon(this);
			selection = ProviderHelper.getNearbyPointSelectionWithNull(
	                (filterLat != 0 ? filterLat : myLat), 
	                (filterLon != 0 ? filterLon : myLon), radius);
		}
		
		return selection;
	}

	/**
	 * A back press first closes an open create panel, and leaves the screen only when no panel is
	 * open.
	 */
	@Override
    public void onBackPressed()
    {
        if (calendarFragment != null && calendarFragment.isCreatePanelOpened()) {
            calendarFragment.closeCreatePanel();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Holds the grid, its adapter and the date strip. It consumes the count cursor that the owning
     * activity's loader delivers.
     */
    public static class CalendarFragment extends Fragment
        implements CreatePanelView.CreatePanelSupportedFragment
    {
        private GridView calendarGrid;
        private CalendarGridAdapter calendarGridAdapter;
        private Calendar date;
        private DateToDescription dateFormat;
        /**
         * Lets the one-time step after the first count load run once, even though counts reload on
         * every observer change.
         */
        private boolean firstRun = true;
        private CreatePanelView createPanelView;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            return inflater.inflate(R.layout.calendar_grid, null);
        }

        /**
         * The order matters here: dateFormat must exist before setWeekDayLabels, and the adapter
         * must be attached before the date is applied. The final call asks the activity to load
         * counts only after the grid is ready to receive them.
         */
        @Override
        public void onActivityCreated(Bundle savedInstanceState)
        {
            super.onActivityCreated(savedInstanceState);

            createPanelView = (CreatePanelView) getView().findViewById(R.id.create_panel_view);

            ((BaseActivity) getActivity()).initMenuButton();

            dateFormat = new DateToDescription(getActivity());

            setWeekDayLabels();

            TimeStrip calendarStrip = (TimeStrip) getView().findViewById(R.id.calendar_strip);
            calendarStrip.setItemsSpacing(getResources().getDimension(R.dimen.calendar_grid_header_spacing));

            CalendarStripAdapter stripAdapter = new CalendarStripAdapter(getActivity());
            calendarStrip.setAdapter(stripAdapter);

            // Registers the strip as a scrollable area with the hosting BaseActivity.
            getDelegate().setScrollableArea(calendarStrip);

            calendarGridAdapter = new CalendarGridAdapter(getActivity());
            calendarGrid = (GridView) getView().findViewById(R.id.calendar);
            calendarGrid.setAdapter(calendarGridAdapter);
            // These padding values are raw pixels, not density-scaled units.
            calendarGrid.setPadding(15, 15, 15, 15);

            // With a date argument, the strip scrolls to it and the adapter shows it. Without one,
            // the current date in the default locale is used after Utils.cutTime, and only the
            // grid selection is applied.
            date = (Calendar) getArguments().get(ARG_DATE_SER);
            if (date != null)
            {
                calendarStrip.setSelection(stripAdapter.getItemPosition(date));
                calendarGridAdapter.setDate(date);
                setCalendarGridSelection(date, true);
            }
            else
            {
                date = Calendar.getInstance(Locale.getDefault());
                Utils.cutTime(date);
                setCalendarGridSelection(date, true);
            }
            calendarStrip.setStripItemSelectedListener(new BaseStrip.StripItemSelectedListener()
            {
                @Override
                public void onItemSelected(long data)
                {
                    // The strip reports a time in milliseconds. The adapter is reset and redrawn
                    // only when isSetDate says that date is not already shown, which avoids
                    // redundant refreshes while scrolling.
                    Calendar date = Calendar.getInstance();
                    date.setTimeInMillis(data);

                    if (!calendarGridAdapter.isSetDate(date))
                    {
                        calendarGridAdapter.setDate(date);
                        calendarGridAdapter.notifyDataSetChanged();
                    }
                }
            });
            calendarGrid.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long count)
                {
                    // Marks the cell, then opens the list for that day with poster stream id 0 and
                    // finishes this activity. The null check skips the launch when the fragment is
                    // no longer attached.
                    calendarGridAdapter.onItemSelected(position);
                    if (getActivity() != null) {
                        Calendar date = calendarGridAdapter.getDate(position);
                        CalendarListActivity.runActivity(getActivity(), date, 0);
                        getActivity().finish();                
                    }
                }
            });

            ((CalendarGridActivity)getActivity()).loadEventsCount();
        }

        /**
         * Moves a single Calendar through each day of the current week and formats it for the
         * matching fixed Sunday-to-Saturday label. The text is upper-cased in the default locale.
         */
        private void setWeekDayLabels()
        {
            Calendar dayDate = Calendar.getInstance();
            
            dayDate.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
            ((TextView) getView().findViewById(R.id.week_day_label_sunday)).setText(
                    dateFormat.dateFormatStripDay(dayDate.getTimeInMillis()).toUpperCase());
            
            dayDate.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            ((TextView) getView().findViewById(R.id.week_day_label_monday)).setText(
                    dateFormat.dateFormatStripDay(dayDate.getTimeInMillis()).toUpperCase());

            dayDate.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
            ((TextView) getView().findViewById(R.id.week_day_label_tuesday)).setText(
                    dateFormat.dateFormatStripDay(dayDate.getTimeInMillis()).toUpperCase());

            dayDate.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
            ((TextView) getView().findViewById(R.id.week_day_label_wednesday)).setText(
                    dateFormat.dateFormatStripDay(dayDate.getTimeInMillis()).toUpperCase());

            dayDate.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
            ((TextView) getView().findViewById(R.id.week_day_label_thursday)).setText(
                    dateFormat.dateFormatStripDay(dayDate.getTimeInMillis()).toUpperCase());

            dayDate.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
            ((TextView) getView().findViewById(R.id.week_day_label_friday)).setText(
                    dateFormat.dateFormatStripDay(dayDate.getTimeInMillis()).toUpperCase());

            dayDate.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
            ((TextView) getView().findViewById(R.id.week_day_label_saturday)).setText(
                    dateFormat.dateFormatStripDay(dayDate.getTimeInMillis()).toUpperCase());
        }

        protected BaseActivity getDelegate()
        {
            return (BaseActivity) getActivity();
        }

        /**
         * With changeStripSelection false, the grid position is only looked up and no selection is
         * applied.
         */
        private void setCalendarGridSelection(Calendar date, boolean changeStripSelection) {
            int gridPosition = calendarGridAdapter.getItemPosition(date);
            if (changeStripSelection) {
                calendarGridAdapter.onItemSelected(gridPosition);
            }
        }

        /**
         * Expects column 0 to be a day time in milliseconds, column 1 an event count and column 2
         * an RSVP value, where anything above 0 means true. A row (t, 3, 1) becomes EventHolder(3,
         * true) under key t. A later row with the same time replaces an earlier one. The cursor is
         * closed here after it is read.
         */
        private void setEventsCount(Cursor cursor)
        {
            Map<Long, StripAdapter.EventHolder> dateCountMap = new HashMap<Long, StripAdapter.EventHolder>();
            while (cursor.moveToNext())
            {
                long time = cursor.getLong(0);
                int count = cursor.getInt(1);
                boolean isRsvp = (cursor.getInt(2) > 0);
                StripAdapter.EventHolder eventHolder = new StripAdapter.EventHolder(count, isRsvp);
                dateCountMap.put(time, eventHolder);

            }
            calendarGridAdapter.setDateCountMap(dateCountMap);

            if (firstRun) {
                firstRun = false;
                setCalendarGridSelection(date, false);
            }
            cursor.close();
        }

        @Override
        public boolean isCreatePanelOpened()
        {
            return createPanelView != null && createPanelView.isOpened();
        }

        @Override
        public void closeCreatePanel()
        {
            if (createPanelView != null) {
                createPanelView.close();
            }
        }
    }

    /**
     * Runs the count query on the activity's content resolver. It ignores a null cursor, which
     * leaves the existing counts in place.
     */
    private class EventsCountLoader extends QuickAsyncQueryHandler
    {
        public EventsCountLoader()
        {
            super(getContentResolver());
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor)
        {
            if (cursor == null) {
                return;
            }
            // The main fragment is cast to CalendarFragment, the type that createPageFragment
            // returns.
            CalendarFragment calendarFragment = (CalendarFragment) getMainFragment();
            calendarFragment.setEventsCount(cursor);
        }
    }
}
