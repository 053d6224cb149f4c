/*
 * Shows a filter picker with two modes and returns the user's choice to the caller through
 * setResult. One mode is a fixed list of distances; the other is a searchable list of cities.
 * onCreate loads parallel resource arrays for radius values, city radii and city locations. It
 * then opens the city mode if the extras carry a city index, and otherwise the distance mode with
 * the matching radius preselected. Each mode switch builds a fresh SearchAdapter, and the text
 * watcher filters whichever adapter is current. Tapping a row returns either the city's index,
 * name, radius and coordinates, or just a radius, and finishes.
 */
package com.quanolor.event.ui.activities.filter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quanolor.event.R;
import com.quanolor.event.Utils;
import com.quanolor.event.ui.activities.TaskManagerActivity;
import com.google.android.maps.GeoPoint;

import java.util.Arrays;

public class FilterActivity extends TaskManagerActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

	public static final String SEARCH_CITY_ID_KEY = "CITY_ID_KEY";
	public static final String SEARCH_CITY_NAME_KEY = "CITY_NAME_KEY";
	public static final String SEARCH_RADIUS_KEY = "RADIUS_KEY";
	public static final String GEO_POINT_LAT_LONG_KEY = "GEO_POINT_LAT_LONG_KEY";
	public static final String GEO_POINT_LON_LONG_KEY = "GEO_POINT_LON_LONG_KEY";

	private ImageView btn_range;
	private ImageView btn_city;

	private ListView listView;
	private TextView title;
	private EditText searchBox;

	private SearchAdapter adapter;

	private int[] radiusArray;
	private int[] citiesRadius;
	private GeoPoint[] cityLocations;
	/**
	 * -1 means nothing is checked; the mode methods pass these values to the adapter to mark the
	 * selected row.
	 */
	private int selectedCityPos = -1;
	private int selectedRadiusPos = -1;

	private TextView tvRange, tvCity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.filter_main_activity);

		radiusArray = getResources().getIntArray(R.array.filters_ranges_values);
		citiesRadius = getResources().getIntArray(R.array.filters_cities_radius);
		initLocations();

		init();
		searchBox.addTextChangedListener(new SearchWatcher());
		Bundle bundle = getIntent().getExtras();

		selectedCityPos = bundle.getInt(SEARCH_CITY_ID_KEY, -1);
		// A city index of -1 or less, which is also the default when the key is absent, opens the
		// distance mode.
		if (selectedCityPos <= -1) {
			int radius = bundle.getInt(SEARCH_RADIUS_KEY, 0);
			// Finds the passed radius in the value array; if no entry matches, selectedRadiusPos
			// stays -1 and no row is checked.
			for (int i = 0; i < radiusArray.length; i++) {
				if (radius == radiusArray[i]) {
					selectedRadiusPos = i;
					break;
				}
			}
			tapOnRange();
		} else {
			tapOnCity();
		}
	}

	/**
	 * Each location string becomes a GeoPoint at the same index as its city name and radius, so
	 * one index reaches all three arrays.
	 */
	private void initLocations() {
		String[] locations = getResources().getStringArray(R.array.filters_cities_location);
		cityLocations = new GeoPoint[locations.length];
		for (int i = 0; i < locations.length; i++) {
			cityLocations[i] = Utils.locToGeoPoint(locations[i]);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent();

		// The search box is visible only in city mode, so its visibility tells which list was
		// tapped.
		if (searchBox.isShown()) {
			String cityName = adapter.getItem(position);
			// the list may be filtered, so look up the city's index in the full list
			int cityIdx = Arrays.asList(getResources().getStringArray(R.array.filters_cities_names)).indexOf(cityName);
			// Only the text before the first comma is returned as the name, so an entry like
			// "Name, Region" returns "Name".
			int separatorIdx = cityName.indexOf(",");
			if (-1 != separatorIdx) {
				cityName = cityName.substring(0, separatorIdx);
			}
			intent.putExtra(SEARCH_CITY_ID_KEY, cityIdx);
			intent.putExtra(SEARCH_CITY_NAME_KEY, cityName);
			// Radius and E6 integer coordinates are read at the full-list index, not at the
			// possibly filtered row position.
			intent.putExtra(SEARCH_RADIUS_KEY, citiesRadius[cityIdx]);
			intent.putExtra(GEO_POINT_LAT_LONG_KEY, cityLocations[cityIdx].getLatitudeE6());
			intent.putExtra(GEO_POINT_LON_LONG_KEY, cityLocations[cityIdx].getLongitudeE6());
		} else {
			// The distance list is never filtered, so the row position indexes radiusArray
			// directly.
			intent.putExtra(SEARCH_RADIUS_KEY, radiusArray[position]);
		}

		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_city_filter:
			tapOnCity();
			break;
		case R.id.btn_range_filter:
			tapOnRange();
			break;
		default:
			break;
		}
	}

	private void init() {
		searchBox = (EditText) findViewById(R.id.search_box);

		btn_range = (ImageView) findViewById(R.id.btn_range_filter);
		btn_range.setOnClickListener(this);
		btn_city = (ImageView) findViewById(R.id.btn_city_filter);
		btn_city.setOnClickListener(this);

		title = (TextView) findViewById(R.id.text_filter_issue);
		tvRange = (TextView) findViewById(R.id.textRange);
		tvCity = (TextView) findViewById(R.id.textCity);
		searchBox.setVisibility(View.GONE);

		listView = (ListView) findViewById(R.id.listFilterView);
		listView.setOnItemClickListener(this);
	}

	private void tapOnRange() {
		btn_range.setImageLevel(1);
		btn_city.setImageLevel(0);
		title.setText("Distance");
		tvRange.setTextColor(getResources().getColor(R.color.filter_item_press));
		tvCity.setTextColor(getResources().getColor(R.color.filter_item_default));

		searchBox.setVisibility(View.GONE);
		// A new adapter replaces the old one, so the watcher's next filter call acts on this list.
		adapter = new SearchAdapter(FilterActivity.this, R.layout.filter_list_item,
				getResources().getStringArray(R.array.filters_ranges_names), selectedRadiusPos);
		listView.setAdapter(adapter);
	}

	private void tapOnCity() {
		btn_range.setImageLevel(0);
		btn_city.setImageLevel(1);
		tvRange.setTextColor(getResources().getColor(R.color.filter_item_default));
		tvCity.setTextColor(getResources().getColor(R.color.filter_item_press));

		searchBox.setVisibility(View.VISIBLE);
		adapter = new SearchAdapter(FilterActivity.this, R.layout.filter_list_item,
				getResources().getStringArray(R.array.filters_cities_names), selectedCityPos);
		// The title shows the selected city's name up to the first comma, or stays blank when no
		// city is selected; the new adapter is unfiltered, so the position matches the full array.
		title.setText(selectedCityPos >= 0 ? adapter.getItem(selectedCityPos).split(",")[0] : "");
		listView.setAdapter(adapter);
	}

	protected class SearchAdapter extends ArrayAdapter<String> {

		private int selectionPosition = -1;

		/**
		 * Keeps the unfiltered array so the checked row can still be found by its text after
		 * filtering shifts positions.
		 */
		private final String[] allItems;

		public SearchAdapter(Context context, int textViewResourceId, String[] objects, int selected) {
			super(context, textViewResourceId, objects);
			selectionPosition = selected;
			allItems = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			if (row == null) {
				row = View.inflate(getContext(), R.layout.filter_list_item, null);
			}

			TextView label = (TextView) row.findViewById(R.id.name_filter_round);
			label.setText(getItem(position));

			// Compares text rather than positions, because filtering changes which item sits at
			// each position.
			if (selectionPosition >= 0 && getItem(position).equals(allItems[selectionPosition])) {
				((ImageView) row.findViewById(R.id.check_buttonless)).setVisibility(View.VISIBLE);
			} else {
				((ImageView) row.findViewById(R.id.check_buttonless)).setVisibility(View.INVISIBLE);
			}

			return row;
		}
	}

	private class SearchWatcher implements TextWatcher {
		@Override
		public void afterTextChanged(Editable arg0) {
		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
		}

		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			// Each text change reruns the current adapter's built-in ArrayAdapter filter with the
			// typed text.
			adapter.getFilter().filter(arg0);
		}
	}
}
