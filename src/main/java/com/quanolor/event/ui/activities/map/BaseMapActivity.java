/*
 * Base activity for map screens. It places a side menu and a content page in a two-page pager,
 * with page 0 the menu and page 1 the content. Subclasses supply the content fragment through
 * createPageFragment. initMap and initMenuButton look up map_view and btn_menu in the current
 * layout. The lifecycle methods work in pairs: onResume registers a connectivity receiver, resumes
 * the location finder and re-enables the location overlay, and onPause undoes each of these.
 * Background services start when this activity is the task root. They are stopped on pause or stop
 * once the task is no longer current, and the isServicesCanceled flag restarts them on the next
 * resume.
 */
package com.quanolor.event.ui.activities.map;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.location.Location;
import android.location.LocationListener;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.MapFragment;
import android.support.v4.app.MapFragmentActivity;
import android.support.v4.app.MapFragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;

import com.quanolor.event.GlomperLogger;
import com.quanolor.event.R;
import com.quanolor.event.flurry.FlurryUtils;
import com.quanolor.event.location.LocationFinder;
import com.quanolor.event.network.ConnectivityReceiver;
import com.quanolor.event.store.Storage;
import com.quanolor.event.ui.activities.FacebookHelper;
import com.quanolor.event.ui.activities.HScrollableViewPager;
import com.quanolor.event.ui.activities.SplashActivity;
import com.quanolor.event.ui.activities.menu.MenuEnum;
import com.quanolor.event.ui.activities.menu.MenuListener;
import com.quanolor.event.ui.activities.menu.MenuSupportActivity;
import com.quanolor.event.ui.controls.CreatePanelView;
import com.quanolor.event.utils.ActivitiesNavigationUtils;
import com.quanolor.event.utils.ConnectivityUtils;
import com.quanolor.event.utils.TaskUtils;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

import java.util.Calendar;

public class BaseMapActivity extends MapFragmentActivity implements LocationListener, MenuSupportActivity {

	protected static final GlomperLogger log = GlomperLogger.getLogger();

	private static final String KEY_MAIN_FRAGMENT = "KEY_MAIN_FRAGMENT";
	public static final String KEY_SHOW_DASH_ACTION = "showDashAction";
	public static final String KEY_NAVIGATION = "KEY_NAVIGATION";
	/**
	 * Stays -1 unless a new intent carries a positive navigation id.
	 */
	protected int navigationId = -1;
	private ConnectivityReceiver connectivityReceiver;
	private ActivityManager activityManager;
	/**
	 * Set when onPause or onStop stops services, so they are stopped once and restarted in
	 * onResume; doNotCancelServices lets a subclass keep them running while it is away.
	 */
	private boolean isServicesCanceled;
	protected boolean doNotCancelServices;

	/** Google Map */
	private MapView mapView;
	private MyLocationOverlay myLocationOverlay;
	private MapFragment restoredMainFragment;

	/** Position */

	private LocationFinder locationFinder;
	private Location location;

	/**
	 * Distance and time limits passed to LocationFinder.getLastKnownLocation in onResume.
	 */
	private static long TIME_TO_UPDATE = 216000L;
	private static int DIST_TO_UPDATE = 55;
	
	public static final String COORDINATE_LATITUDE = "latitude";
	public static final String COORDINATE_LONGITUDE = "longitude";

	protected boolean inNewIntent;

	private HScrollableViewPager viewPager;
	private ImageButton menuBtn;
	private MenuListener menuListener;

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent != null) {
			// A positive KEY_NAVIGATION extra forwards straight to that screen; zero or a missing
			// extra resets the navigation state.
			if (intent.getIntExtra(KEY_NAVIGATION, 0) > 0) {
				inNewIntent = true;
				navigationId = intent.getIntExtra(KEY_NAVIGATION, 0);
				ActivitiesNavigationUtils.runActivity(this, navigationId);
			} else {
				inNewIntent = false;
				navigationId = -1;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window format is set before super.onCreate so the window is created with 32-bit
		// color.
		getWindow().setFormat(PixelFormat.RGBA_8888);
		super.onCreate(savedInstanceState);
		activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		menuListener = new MenuListener(this);
		locationFinder = new LocationFinder(this, this);
		String token = Storage.getTokenFromPreference(getApplicationContext());
		// When the stored token equals this literal, the splash screen starts and this activity
		// finishes; there is no return, so the layout setup below still runs.
		if ("ACCESS_TOKEN".equals(token)) {
			SplashActivity.start(this);
			finish();
		}
		setContentView(R.layout.menu_swipe_activity);
		viewPager = (HScrollableViewPager) findViewById(R.id.menu_swipe_pager);
		// A negative page margin makes neighbouring pages overlap by 56 pixels, and starting on
		// item 1 opens with the content shown and the menu closed.
		viewPager.setPageMargin(-56);
		viewPager.setAdapter(new MenuPagerAdapter());
		viewPager.setCurrentItem(1);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int pos) {
				// Selecting page 0 counts as opening the menu; selecting any other page counts as
				// closing it.
				if (pos == 0) {
					onMenuOpened();
				} else {
					onMenuClosed();
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		log.d("BaseMapActivity.onCreate(): isTaskRoot()=%s", isTaskRoot());
		// Only the root activity of the task starts services; onDestroy stops them when the root
		// is the last activity left.
		if (isTaskRoot()) {
			log.d("BaseMapActivity.onCreate(): startServices()");
			TaskUtils.startServices(getApplicationContext());
		}
		collectFlurry();
	}

	protected MapFragment getPage() {
		// This returns the cached page. It is null until the pager has instantiated page 1 or
		// getItem(1) has run.
		return viewPager.getAdapter() == null ? null : ((MenuPagerAdapter) viewPager.getAdapter()).page;
	}

	protected void collectFlurry() {
		FlurryUtils.onScreenOpened(this);
	}

	@Override
	protected void onDestroy() {
		if (isTaskRoot()) {
			// Stops services only when at most one activity of this package remains.
			if (TaskUtils.getActivitiesNumber(activityManager, getPackageName()) <= 1) {
				TaskUtils.stopServices(getApplicationContext());
			}
		}
		super.onDestroy();
	}

	@Override
	public MenuEnum getCurrentMenuItem() {
		return MenuEnum.NONE;
	}

	public void initMenuButton() {
		menuBtn = (ImageButton) findViewById(R.id.btn_menu);
		if (menuBtn != null) {
			if (!isShowMenuButton()) {
				menuBtn.setVisibility(View.GONE);
			}
			menuBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The button toggles by current page: on the menu page it closes the menu,
					// otherwise it opens it.
					if (viewPager.getCurrentItem() == 0) {
						closeMenu();
					} else {
						openMenu();
					}
				}
			});
		}
	}

	public void initMap() {
		mapView = (MapView) findViewById(R.id.map_view);
		// Centers on the last known location converted to microdegrees, for example latitude 52.5
		// becomes 52500000; the overlay is created once and reused on later calls.
		mapView.getController().setZoom(14);
		if (location != null) {
			mapView.getController().setCenter(
					new GeoPoint((int) (location.getLatitude() * 1e6), (int) (location.getLongitude() * 1e6)));
		}

		if (myLocationOverlay == null) {
			myLocationOverlay = new MyLocationOverlay(this, mapView);
			mapView.getOverlays().add(myLocationOverlay);
			myLocationOverlay.enableMyLocation();
		}
	}

	protected boolean isShowMenuButton() {
		return false;
	}

	protected void onMenuOpened() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the soft keyboard so it does not stay open over the menu.
		imm.hideSoftInputFromWindow(viewPager.getWindowToken(), 0);

		MapFragment page = getPage();
		// The create panel is closed only when the content fragment supports one.
		if (page != null && page instanceof CreatePanelView.CreatePanelSupportedFragment) {
			((CreatePanelView.CreatePanelSupportedFragment) page).closeCreatePanel();
		}

		getMenuFragment().closePopup();

		runMenuUpdater();
	}

	private MapMenuFragment getMenuFragment() {
		// getItem returns its cached fragment, so repeated calls yield the same menu instance
		// rather than a new one.
		return (MapMenuFragment) ((MenuPagerAdapter) viewPager.getAdapter()).getItem(0);
	}

	protected MapFragment getMainFragment() {
		return (MapFragment) ((MenuPagerAdapter) viewPager.getAdapter()).getItem(1);
	}

	public void runMenuUpdater() {
		MapMenuFragment menu = (MapMenuFragment) ((MenuPagerAdapter) viewPager.getAdapter()).getItem(0);
		if (menu != null) {
			menu.updateMenuCounters();
		}
	}

	protected void onMenuClosed() {
		MapMenuFragment menu = getMenuFragment();
		menu.resetUpdates();
	}

	@Override
	public void openMenu() {
		viewPager.setCurrentItem(0);
	}

	@Override
	public final void closeMenu() {
		viewPager.setCurrentItem(1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 with any result other than OK finishes this activity; every other result
		// goes to the superclass.
		if (requestCode == 0 && resultCode != RESULT_OK) {
			finish();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onStop() {
		// Stops services when the user has left for another task, at most once until onResume
		// clears the flag.
		if (!isServicesCanceled && !doNotCancelServices && !TaskUtils.isThisTaskCurrent(activityManager, getPackageName())) {
			isServicesCanceled = true;
			TaskUtils.stopServices(getApplicationContext());
		}
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Every start returns the pager to the content page.
		closeMenu();
		FacebookHelper.tryToUpdateFacebookToken(this);
	}

	public void setScrollableArea(View... views) {
		viewPager.setScrollableView(views);
	}

	protected MapFragment createPageFragment() {
		return null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		log.d("BaseMapActivity.onResume(): isTaskRoot()=%s", isTaskRoot());
		if (isServicesCanceled) {
			isServicesCanceled = false;
			TaskUtils.startServices(getApplicationContext());
		}
		// A new receiver is registered on each resume and unregistered in onPause, keeping the two
		// calls paired.
		connectivityReceiver = new ConnectivityReceiver();
		registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		ConnectivityUtils.checkConnectivity(this);

		locationFinder.onResume();
		// The location is refreshed on each resume; initMap and onLocationChanged read it to
		// center the map.
		location = locationFinder.getLastKnownLocation(DIST_TO_UPDATE, TIME_TO_UPDATE);
		if (myLocationOverlay != null) {
			if (!myLocationOverlay.isMyLocationEnabled()) {
				myLocationOverlay.enableMyLocation();
			}
		}

	}

	@Override
	protected void onPause() {
		log.d("BaseMapActivity.onPause()");
		// The menu popup is closed before pausing so it is not left open when the activity
		// returns.
		getMenuFragment().closePopup();
		unregisterReceiver(connectivityReceiver);
		locationFinder.onPause();
		if (myLocationOverlay != null) {
			if (myLocationOverlay.isMyLocationEnabled()) {
				myLocationOverlay.disableMyLocation();
			}
		}

		// Same check as in onStop; whichever runs first stops the services and sets the flag, so
		// the other skips.
		if (!isServicesCanceled && !doNotCancelServices && !TaskUtils.isThisTaskCurrent(activityManager, getPackageName())) {
			isServicesCanceled = true;
			TaskUtils.stopServices(getApplicationContext());
		}
		super.onPause();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	protected int getBaseActivityTitleFeature() {
		return Window.FEATURE_NO_TITLE;
	}

	@Override
	public final void onMenuSelected(MenuEnum menuItem) {
		menuListener.onMenuSelected(menuItem);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The main fragment is saved under a key so onRestoreInstanceState can hand it back and
		// getItem reuses it instead of calling createPageFragment.
		MapFragment main = getMainFragment();
		if (main != null) {
			getSupportFragmentManager().putFragment(outState, KEY_MAIN_FRAGMENT, main);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Read by getItem the first time the content page is requested after recreation.
		restoredMainFragment = (MapFragment) getSupportFragmentManager().getFragment(savedInstanceState, KEY_MAIN_FRAGMENT);

	}

	@Override
	public void onLocationChanged(Location location) {
		this.location = location;
		if (location != null && mapView != null) {
			mapView.getController().setCenter(
					new GeoPoint((int) (location.getLatitude() * 1e6), (int) (location.getLongitude() * 1e6)));
		}
	}

	@Override
	public void onProviderDisabled(String arg0) {
	}

	@Override
	public void onProviderEnabled(String arg0) {
	}

	@Override
	public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
	}

	/**
	 * Caches one menu fragment and one content fragment. instantiateItem overwrites both caches
	 * with whatever the fragment manager returns, so restored fragments take the place of newly
	 * built ones.
	 */
	private class MenuPagerAdapter extends MapFragmentPagerAdapter {

		private MapFragment page;
		private MapMenuFragment menu;

		public MenuPagerAdapter() {
			super(getSupportFragmentManager());
		}

		@Override
		public Object instantiateItem(ViewGroup container, int pos) {
			// After recreation the fragment manager may hand back restored fragments without getItem.
			MapFragment fragment = (MapFragment) super.instantiateItem(container, pos);
			if (pos == 0) {
				menu = (MapMenuFragment) fragment;
			} else {
				page = fragment;
			}
			return fragment;
		}

		@Override
		public MapFragment getItem(int pos) {
			MapFragment fragment;
			if (pos == 0) {
				if (menu == null) {
					fragment = menu = new MapMenuFragment();
				} else {
					fragment = menu;
				}
			} else {
				if (page == null) {
					// On first use, the content page comes from a restored fragment if one exists,
					// otherwise from createPageFragment, which returns null in this class.
					if (restoredMainFragment == null) {
						fragment = createPageFragment();
					} else {
						fragment = restoredMainFragment;
					}
					page = fragment;
				} else {
					fragment = page;
				}
			}
			return fragment;
		}

		@Override
		public int getCount() {
			// Fixed at two pages: the menu at 0 and the content at 1.
			return 2;
		}
	}

	public void removeScrollableArea(View... views) {
		viewPager.removeScrollableArea(views);
	}

	public Location getLocation() {
		return location;
	}

	public Calendar getCurSelectedDate() {
		// Returns the current moment in this class.
		return Calendar.getInstance();
	}

	@Override
	public void showUpdatesIndicator() {
		if (menuBtn != null) {
			// Image level 1 marks pending updates on the menu button and level 0 clears the mark;
			// both calls do nothing until initMenuButton has found the button.
			menuBtn.setImageLevel(1);
		}

	}

	@Override
	public void hideUpdatesIndicator() {
		if (menuBtn != null) {
			menuBtn.setImageLevel(0);
		}
	}
}
