/*
 * Lets the user pick a place for an event from a list of non-event places read from the content
 * provider, and returns the choice to the caller. onResume reads any status extras, starts an
 * asynchronous query through PlacesLoader and attaches a FilterTextWatcher. Typing runs the
 * adapter's PlaceNameFilter, which queries again and swaps the cursor. Pressing the search key
 * with text runs GetPlacesNearbyCommand and reloads when its result arrives. The shared searchText
 * field drives both the SQL selection and an extra first row holding the typed text, and tapping a
 * row returns its id, name and status extras before finishing.
 */
package com.quanolor.event.ui.activities.posts;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CursorAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.quanolor.event.R;
import com.quanolor.event.Utils;
import com.quanolor.event.network.commands.places.GetPlacesNearbyCommand;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.ProviderHelper;
import com.quanolor.event.store.Storage;
import com.quanolor.event.ui.activities.streams.QuickAsyncQueryHandler;
import com.quanolor.event.utils.AbstractListActivity;
import com.quanolor.event.utils.adapter.TextWatcherAdapter;

import java.util.Locale;

public class EventLocationActivity extends AbstractListActivity {
	public final static String PLACE_EXTRA = "place";
	public final static String PLACE_EXTRA_NAME = "place_name";
	public final static String PLACE_RADIUS = "radius";
	public final static String PLACE_LANGITUDE = "langitude";
	public final static String PLACE_LONGITUDE = "longitude";
	public final static String LAST_FILTER = "last_filter";

	/**
	 * Marks "no status supplied": statusIndex keeps this value unless the launching intent has a
	 * "status" extra.
	 */
	private static int DEFAULT_VALUE = -1;
	public static final long CURR_LOCATION_ID = DEFAULT_VALUE;

	private int statusIndex = DEFAULT_VALUE;
	private String statusAction;

	private FilterTextWatcher filterTextWatcher;

	private double myLat;
	private double myLon;
	private Locale locale;
	private String peopleHereFormat;
	/**
	 * Trimmed text from FilterTextWatcher, null until the first edit; TextUtils.isEmpty treats
	 * null and "" alike, so both give the nearby list with no extra row.
	 */
	private String searchText;
	private int lastFilter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myLat = Storage.getMyLat(this);
		myLon = Storage.getMyLon(this);
		peopleHereFormat = getString(R.string.post_location_there_are);
		// Makes the keyboard show a search key, whose action onSearchActionListener handles.
		searchEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		searchEditText.setOnEditorActionListener(onSearchActionListener);
	}

	@Override
	protected int getListTitle() {
		return R.string.create_event_select_location_title;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Read again on every resume because LocationsAdapter.getDistance picks miles or
		// kilometres from this locale's country.
		locale = Locale.getDefault();

		Intent prevIntent = getIntent();
		if (prevIntent != null) {
			if (prevIntent.hasExtra("status")) {
				statusIndex = prevIntent.getIntExtra("status", 0);
				statusAction = prevIntent.getStringExtra("status_text");
			}
		}

		getAdapter();
		new PlacesLoader().loadPlaces();
		// The previous watcher is removed first so repeated resumes do not stack watchers, each of
		// which would run filterList on every edit.
		if (filterTextWatcher != null) searchEditText.removeTextChangedListener(filterTextWatcher);
		searchEditText.addTextChangedListener(filterTextWatcher = new FilterTextWatcher());
	}

	private Uri getContentUri() {
		return GlomperStore.contentUri("places/place");
	}

	/**
	 * Listener for the search EditText action (i.e. when the search button is pressed)
	 */
	private final TextView.OnEditorActionListener onSearchActionListener = new TextView.OnEditorActionListener() {
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Returns true only when a non-empty search starts; with empty text the list is just
			// reloaded and the key event is left unconsumed.
			boolean consumed = false;
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				if (TextUtils.isEmpty(searchText)) {
					new PlacesLoader().loadPlaces();
				} else {
					// Detaches the watcher while the network search runs; startSearch's result
					// callback attaches it again.
					searchEditText.removeTextChangedListener(filterTextWatcher);
					hideKeyboard(v);
					startSearch(searchText);
					consumed = true;
				}
			}
			return consumed;
		}
	};

	@Override
	public PlacesCursroWrapper getAdapter() {
		return (PlacesCursroWrapper) super.getAdapter();
	}

	/**
	 * The filterFor text reaches the filter but performFiltering ignores it and builds its
	 * selection from searchText, which the watcher sets just before calling this.
	 */
	public void filterList(CharSequence filterFor) {
		final PlacesCursroWrapper adapter = getAdapter();
		final Cursor oldCursor = adapter.getCursor();
		adapter.getFilter().filter(filterFor, new Filter.FilterListener() {
			@Override
			public void onFilterComplete(int count) {
				setProgress(false);
				if (getAdapter().getCount() == 0) {
					setupEmptyMessage(!TextUtils.isEmpty(searchText) ? String.format(
							getString(R.string.picker_location_no_search_result), searchText) : getString(R.string.picker_location_no_places));
				}
				// The swap in publishResults may already have closed oldCursor, so the isClosed
				// check keeps it from being closed twice.
				stopManagingCursor(oldCursor);
				Cursor newCursor = adapter.getCursor(); // get fresh cursor
				startManagingCursor(newCursor);
				if (oldCursor != null && !oldCursor.isClosed()) {
					oldCursor.close();
				}
			}
		});
	}

	@Override
	protected ListAdapter createAdapter() {
		return new PlacesCursroWrapper();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		sendResult(view);
	}

	/**
	 * The place id comes from the label tag set in bindView; a search-text row built fresh by
	 * createRow has no tag, so placeId stays 0 and the typed text becomes the name.
	 */
	private void sendResult(final View row) {
		Intent i = new Intent();
		Holder holder = (Holder) row.getTag();
		long placeId = 0;
		if (holder.label.getTag() != null) placeId = (Long) holder.label.getTag();
		String placeName = (String) holder.label.getText();

		log.d("placeId", placeId);
		i.putExtra(PLACE_EXTRA, placeId);
		i.putExtra(PLACE_EXTRA_NAME, placeName);
		// Status extras are passed back only when the launching intent supplied them.
		if (DEFAULT_VALUE != statusIndex) {
			i.putExtra("status", statusIndex);
			i.putExtra("status_text", statusAction);
		}
		i.putExtra(LAST_FILTER, lastFilter);
		setResult(RESULT_OK, i);
		finish();
	}

	/**
	 * Whatever result code the command returns, the list is reloaded from the provider and the
	 * watcher is reattached.
	 */
	public void startSearch(final String query) {
		log.d("startSearch: %s", query);

		setProgress(true);

		// requesting and inserting nearby places and loading from content provider to listview
		GetPlacesNearbyCommand command = new GetPlacesNearbyCommand(query, new ResultReceiver(new Handler()) {

			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				PlacesLoader pLoader = new PlacesLoader();
				pLoader.loadPlaces();
				// Removing before adding keeps the watcher from being registered twice if it was
				// already attached.
				searchEditText.removeTextChangedListener(filterTextWatcher);
				searchEditText.addTextChangedListener(filterTextWatcher);
			}

		});
		command.start(this);
	}

	/**
	 * get places with query or no filter and nearby distance
	 */
	private String getSelection() {
		// Returns a fragment beginning with " and " so it can follow "is_event = 0 ". With text
		// "Joe's" it is " and name LIKE '%Joe''s%'" with no distance limit. With no text it limits
		// to points near myLat/myLon using the value 5000.
		if (!TextUtils.isEmpty(searchText)) return " and " + PlacesFilterHelper.getFilterSelection("name", searchText);

		StringBuilder sb = new StringBuilder();
		sb.append(" and ");
		sb.append(ProviderHelper.getNearbyPointSelection(myLat, myLon, 5000));
		sb.append(TextUtils.isEmpty(searchText) ? "" : " and " + PlacesFilterHelper.getFilterSelection("name", searchText));
		return sb.toString();
	}

	/**
	 * Runs the place query off the UI thread and installs the resulting cursor when it completes.
	 */
	private class PlacesLoader extends QuickAsyncQueryHandler {

		public PlacesLoader() {
			super(getContentResolver());
		}

		public void loadPlaces() {
			// The token and cookie are not used by onQueryComplete, and rows are sorted by name.
			startQuery(0, null, getContentUri(), null, "is_event = 0 " + getSelection(), null, "name");
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			setProgress(false);
			Cursor oldCursor = getAdapter().getCursor();
			// The activity stops managing the old cursor before changeCursor replaces it, so its
			// lifecycle handling does not touch that cursor again.
			if (oldCursor != null) stopManagingCursor(oldCursor);
			getAdapter().changeCursor(cursor);
			if (getAdapter().getCount() == 0) {
				setupEmptyMessage(!TextUtils.isEmpty(searchText) ? String.format(getString(R.string.picker_location_no_search_result), searchText)
						: getString(R.string.picker_location_no_places));
			}
		}
	}

	/**
	 * Acts only when the trimmed text differs from searchText, so edits that only add or remove
	 * surrounding spaces start no query.
	 */
	public class FilterTextWatcher extends TextWatcherAdapter {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			String newText = s.toString().trim();
			if (newText.equals(searchText)) return;
			searchText = newText;
			// Notifying first makes the extra search-text row appear or vanish at once, before the
			// new cursor arrives.
			getAdapter().notifyDataSetChanged();
			filterList(s);
		}
	}

	/**
	 * performFiltering runs on the Filter's worker thread and queries the provider synchronously;
	 * publishResults runs on the UI thread and releases the old cursor before installing the new
	 * one.
	 */
	private class PlaceNameFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults filterResults = new FilterResults();

			Cursor placesCursor = getContentResolver().query(getContentUri(), null,
					"is_event = 0 " + getSelection(), null, "name");
			filterResults.count = placesCursor.getCount();
			filterResults.values = placesCursor;
			return filterResults;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			Cursor oldCursor = getAdapter().getCursor();
			if (oldCursor != null) {
				// release the old cursor
				stopManagingCursor(oldCursor);
				if (!oldCursor.isClosed()) {
					oldCursor.close();
				}
			}

			Cursor cur = (Cursor) results.values;
			getAdapter().changeCursor(cur);
		}
	}

	/**
	 * Binds place rows from the cursor, caching column indexes per cursor and forwarding content
	 * changes to the wrapping adapter that the list actually observes.
	 */
	private class LocationsAdapter extends CursorAdapter {
		private static final String US = "US";
		/**
		 * Metres in a mile, used both as the US threshold and as the divisor.
		 */
		private static final int MILE = 1609;

		private BaseAdapter parent;

		private EventLocationActivity activity;

		private int idIdx;
		private int nameIdx;
		private int latIdx;
		private int lonIdx;
		private int peopleIdx;
		private int categoryIdx;

		private PlaceNameFilter filter;

		private String distanceFmtMeter;
		private String distanceFmtKiloMeter;
		private String distanceFmtMiles;

		/**
		 * Starts with no cursor; a cursor arrives later through changeCursor.
		 */
		public LocationsAdapter(EventLocationActivity c, BaseAdapter parent) {
			super(c, null);
			this.parent = parent;
			activity = c;

			distanceFmtMeter = activity.getString(R.string.meters_abr);
			distanceFmtKiloMeter = activity.getString(R.string.kilometers_abr);
			distanceFmtMiles = activity.getString(R.string.miles_abr);
		}

		@Override
		protected void onContentChanged() {
			super.onContentChanged();
			parent.notifyDataSetChanged();
		}

		public LocationsAdapter(Context context, Cursor c, boolean autoRequery) {
			super(context, c, autoRequery);
			findColumns(c);
		}

		public LocationsAdapter(Context context, Cursor c) {
			super(context, c);
			findColumns(c);
		}

		@Override
		public void changeCursor(Cursor cursor) {
			super.changeCursor(cursor);
			findColumns(cursor);
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		/**
		 * Reads "_id" by moving the cursor to the position, and returns -1 when there is no open
		 * cursor.
		 */
		@Override
		public long getItemId(int position) {
			long id = -1;
			Cursor cursor = getCursor();
			if (cursor != null && (!cursor.isClosed())) {
				cursor.moveToPosition(position);
				int idIndex = cursor.getColumnIndex("_id");
				id = cursor.getLong(idIndex);
			}
			return id;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			Holder holder = (Holder) view.getTag();
			holder.label.setText(cursor.getString(nameIdx));
			// The id is stored as a Long on the label so sendResult can return it.
			holder.label.setTag(new Long(cursor.getString(idIdx)));
			holder.label.setTextColor(getResources().getColor(R.color.picker_normal_text_color));
			setPeoplesCount(cursor, holder);
			holder.icon.setImageLevel(cursor.getInt(categoryIdx));
			// getDistance treats the result as metres and -1 as unknown.
			setDistance(holder.destination, Utils.getDistance(myLat, myLon, cursor.getDouble(latIdx), cursor.getDouble(lonIdx)));
		}

		private void setPeoplesCount(Cursor current, Holder holder) {
			int peopleCount = current.getInt(peopleIdx);
			// A zero count hides the line entirely rather than showing zero people.
			if (peopleCount != 0) {
				holder.peoples.setText(String.format(peopleHereFormat, peopleCount));
				holder.peoples.setVisibility(View.VISIBLE);
			} else {
				holder.peoples.setVisibility(View.GONE);
			}
		}

		private void setDistance(TextView destinationTxtView, int lastdistance) {
			String distanceStr = getDistance(lastdistance);
			destinationTxtView.setText(distanceStr);
		}

		/**
		 * Integer division truncates: outside the US 2500 gives the kilometre format with 2 and
		 * 800 the metre format with 800; in the US 1609 still uses metres, while 3300 gives miles
		 * with 2. -1 gives an empty string.
		 */
		private String getDistance(final int lastdistance) {
			String destinationTxt;
			String country;
			if (-1 == lastdistance) {
				destinationTxt = "";
			} else {
				country = activity.locale.getCountry();
				if (US.equals(country)) {
					if (lastdistance <= MILE) {
						destinationTxt = String.format(distanceFmtMeter, lastdistance);
					} else {
						destinationTxt = String.format(distanceFmtMiles, lastdistance / MILE);
					}
				} else {
					if (lastdistance < 1000) {
						destinationTxt = String.format(distanceFmtMeter, lastdistance);
					} else {
						destinationTxt = String.format(distanceFmtKiloMeter, lastdistance / 1000);
					}
				}
			}
			return destinationTxt;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return createRow(context);
		}

		@Override
		public Filter getFilter() {
			// Created on first use and reused afterwards.
			if (null == filter) {
				filter = new PlaceNameFilter();
			}
			return filter;
		}

		/**
		 * Indexes are looked up again for each cursor; a null cursor leaves the earlier values in
		 * place.
		 */
		private void findColumns(Cursor cursor) {
			if (null != cursor) {
				idIdx = cursor.getColumnIndex("_id");
				nameIdx = cursor.getColumnIndex("name");
				latIdx = cursor.getColumnIndex("latitude");
				lonIdx = cursor.getColumnIndex("longitude");
				peopleIdx = cursor.getColumnIndex("count_users_now");
				categoryIdx = cursor.getColumnIndex("_category_id");
			}
		}
	}

	/**
	 * Wrapping original adapter for adding additional custom list item to the list
	 */
	private class PlacesCursroWrapper extends BaseAdapter {

		/**
		 * Place rows shift down by one whenever searchText is non-empty, because row 0 then holds
		 * the typed text.
		 */
		private CursorAdapter adapter = new LocationsAdapter(EventLocationActivity.this, this);

		public PlacesCursroWrapper() {
		}

		public void changeCursor(Cursor cursor) {
			adapter.changeCursor(cursor);
			// The list observes this wrapper, so it is notified after the inner swap.
			notifyDataSetChanged();
		}

		public Filter getFilter() {
			return adapter.getFilter();
		}

		public int getViewTypeCount() {
			// Type 0 is the search-text row and type 1 a place row, so a recycled search-text
			// view, whose distance is hidden, is never passed to a place row.
			return 2;
		}

		public Cursor getCursor() {
			return adapter.getCursor();
		}

		public int getItemViewType(int position) {
			return (position == 0 && !TextUtils.isEmpty(searchText)) ? 0 : 1;
		}

		public int getCount() {
			// With four places and searchText "cafe" this gives five rows, and row 3 maps through
			// getPos to inner position 2.
			return TextUtils.isEmpty(searchText) ? adapter.getCount() : adapter.getCount() + 1;
		}

		public Object getItem(int position) {
			return (position == 0 && !TextUtils.isEmpty(searchText)) ? searchText : adapter.getItem(getPos(position));
		}

		public long getItemId(int position) {
			return (position == 0 && !TextUtils.isEmpty(searchText)) ? 0L : adapter.getItemId(getPos(position));
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view;

			if (position == 0 && !TextUtils.isEmpty(searchText)) {
				// row offering the typed search text as the location
				if (convertView == null) {
					convertView = createRow(EventLocationActivity.this);
				}

				Holder holder = (Holder) convertView.getTag();
				holder.label.setText(searchText);
				holder.peoples.setText(getString(R.string.tap_to_use_as_location));
				holder.destination.setVisibility(View.GONE);
				view = convertView;
			} else {
				view = adapter.getView(getPos(position), convertView, parent);
			}

			return view;
		}

		private int getPos(int initialPosition) {
			return !TextUtils.isEmpty(searchText) ? initialPosition - 1 : initialPosition;
		}
	}

	/**
	 * Stores a Holder as the row's tag; bindView, getView and sendResult all read it back.
	 */
	private View createRow(final Context context) {
		View view = LayoutInflater.from(context).inflate(R.layout.post_location_row, null, false);

		Holder holder = new Holder((TextView) view.findViewById(R.id.explore_name),
				(ImageView) view.findViewById(R.id.explore_row_icon),
				(TextView) view.findViewById(R.id.explore_people_here),
				(TextView) view.findViewById(R.id.explore_destination));

		view.setTag(holder);
		return view;
	}

	/**
	 * Caches a row's four views so binding does not repeat findViewById.
	 */
	static class Holder {

		private final TextView label;
		private final ImageView icon;
		private final TextView peoples;
		private final TextView destination;

		public Holder(TextView label, ImageView icon, TextView peoples, TextView destination) {
			this.label = label;
			this.icon = icon;
			this.peoples = peoples;
			this.destination = destination;
		}
	}

}
