package com.quanolor.event.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.location.Location;
import android.location.LocationListener;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;

import com.quanolor.event.R;
import com.quanolor.event.flurry.FlurryUtils;
import com.quanolor.event.location.LocationFinder;
import com.quanolor.event.network.ConnectivityReceiver;
import com.quanolor.event.store.Storage;
import com.quanolor.event.ui.activities.map.MapMenuFragment;
import com.quanolor.event.ui.activities.menu.MenuEnum;
import com.quanolor.event.ui.activities.menu.MenuListener;
import com.quanolor.event.ui.activities.menu.MenuSupportActivity;
import com.quanolor.event.ui.controls.CreatePanelView;
import com.quanolor.event.utils.ActivitiesNavigationUtils;
import com.quanolor.event.utils.ConnectivityUtils;

/**
 * Base of the screens without a map: the same side-menu pager, logged-out guard, navigation and
 * location handling as BaseMapActivity, on plain support fragments. Service start/stop comes from
 * TaskManagerActivity.
 */
public class BaseActivity extends TaskManagerActivity implements LocationListener, MenuSupportActivity {

	/** Broadcast action carrying a tw.Message under the extra "KEY_SHARING_DATA" to cross-post. */
	public static final String KEY_SHARING_DATA = "com.quanolor.event.ui.activities.BaseActivity.KEY_SHARING_DATA";
	public static final String KEY_NAVIGATION = "KEY_NAVIGATION";
	private static final String KEY_MAIN_FRAGMENT = "KEY_MAIN_FRAGMENT";

	private static long TIME_TO_UPDATE = 216000L;
	private static int DIST_TO_UPDATE = 55;

	protected int navigationId = -1;
	protected boolean inNewIntent;
	/** Set when this screen only forwarded a navigation, so a subclass may skip its reset on the next pause. */
	protected boolean ignoreResetOnPause;

	private ConnectivityReceiver connectivityReceiver;
	private LocationFinder locationFinder;
	private Location location;
	private Fragment restoredMainFragment;
	private HScrollableViewPager viewPager;
	private ImageButton menuBtn;
	private MenuListener menuListener;
	private boolean onBack;

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent != null) {
			// Same rule as BaseMapActivity: only a positive KEY_NAVIGATION forwards to another
			// screen.
			if (intent.getIntExtra(KEY_NAVIGATION, 0) > 0) {
				inNewIntent = true;
				ignoreResetOnPause = true;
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
		getWindow().setFormat(PixelFormat.RGBA_8888);
		super.onCreate(savedInstanceState);
		menuListener = new MenuListener(this);
		locationFinder = new LocationFinder(this, this);
		// A stored token equal to the literal "ACCESS_TOKEN" means logged out.
		if ("ACCESS_TOKEN".equals(Storage.getTokenFromPreference(getApplicationContext()))) {
			SplashActivity.start(this);
			finish();
		}
		// Subclasses with their own layout call setContentView again and drop this pager.
		setContentView(R.layout.menu_swipe_activity);
		viewPager = (HScrollableViewPager) findViewById(R.id.menu_swipe_pager);
		viewPager.setPageMargin(-56);
		viewPager.setAdapter(new MenuPagerAdapter());
		// Page 0 is the menu, page 1 the screen's content.
		viewPager.setCurrentItem(1);
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int pos) {
				if (pos == 0) {
					onMenuOpened();
				} else {
					onMenuClosed();
				}
			}
		});
		collectFlurry();
	}

	protected void collectFlurry() {
		FlurryUtils.onScreenOpened(this);
	}

	/** The page fragment; created lazily by the pager, so subclasses may read their extras first. */
	protected Fragment createPageFragment() {
		return null;
	}

	protected Fragment getMainFragment() {
		return getPagerAdapter().getItem(1);
	}

	private MapMenuFragment getMenuFragment() {
		return (MapMenuFragment) getPagerAdapter().getItem(0);
	}

	private MenuPagerAdapter getPagerAdapter() {
		return (MenuPagerAdapter) viewPager.getAdapter();
	}

	protected boolean isShowMenuButton() {
		return false;
	}

	/** True once onBackPressed has run, so onStop/onDestroy can tell a back press from other exits. */
	protected boolean isOnBack() {
		return onBack;
	}

	@Override
	public void onBackPressed() {
		onBack = true;
		super.onBackPressed();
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
					if (viewPager.getCurrentItem() == 0) {
						closeMenu();
					} else {
						openMenu();
					}
				}
			});
		}
	}

	protected void onMenuOpened() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(viewPager.getWindowToken(), 0);
		Fragment page = getPagerAdapter().page;
		if (page instanceof CreatePanelView.CreatePanelSupportedFragment) {
			((CreatePanelView.CreatePanelSupportedFragment) page).closeCreatePanel();
		}
		getMenuFragment().closePopup();
		runMenuUpdater();
	}

	protected void onMenuClosed() {
		getMenuFragment().resetUpdates();
	}

	public void runMenuUpdater() {
		getMenuFragment().updateMenuCounters();
	}

	@Override
	public MenuEnum getCurrentMenuItem() {
		return MenuEnum.NONE;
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
	public final void onMenuSelected(MenuEnum menuItem) {
		menuListener.onMenuSelected(menuItem);
	}

	@Override
	public void showUpdatesIndicator() {
		if (menuBtn != null) {
			menuBtn.setImageLevel(1);
		}
	}

	@Override
	public void hideUpdatesIndicator() {
		if (menuBtn != null) {
			menuBtn.setImageLevel(0);
		}
	}

	public void setScrollableArea(View... views) {
		viewPager.setScrollableView(views);
	}

	public Location getLocation() {
		return location;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A non-OK result for request code 0 closes this screen too.
		if (requestCode == 0 && resultCode != RESULT_OK) {
			finish();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		closeMenu();
		FacebookHelper.tryToUpdateFacebookToken(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		connectivityReceiver = new ConnectivityReceiver();
		registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		ConnectivityUtils.checkConnectivity(this);
		locationFinder.onResume();
		location = locationFinder.getLastKnownLocation(DIST_TO_UPDATE, TIME_TO_UPDATE);
	}

	@Override
	protected void onPause() {
		getMenuFragment().closePopup();
		unregisterReceiver(connectivityReceiver);
		locationFinder.onPause();
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Fragment main = getMainFragment();
		if (main != null) {
			getSupportFragmentManager().putFragment(outState, KEY_MAIN_FRAGMENT, main);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Used by the pager only if the page has not been created yet.
		restoredMainFragment = getSupportFragmentManager().getFragment(savedInstanceState, KEY_MAIN_FRAGMENT);
	}

	@Override
	public void onLocationChanged(Location location) {
		this.location = location;
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	private class MenuPagerAdapter extends FragmentPagerAdapter {

		private Fragment page;
		private MapMenuFragment menu;

		public MenuPagerAdapter() {
			super(getSupportFragmentManager());
		}

		@Override
		public Fragment getItem(int pos) {
			// Both fragments are created once and cached.
			if (pos == 0) {
				if (menu == null) {
					menu = new MapMenuFragment();
				}
				return menu;
			}
			if (page == null) {
				page = (restoredMainFragment == null) ? createPageFragment() : restoredMainFragment;
			}
			return page;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int pos) {
			// After recreation the fragment manager may hand back restored fragments without getItem.
			Fragment fragment = (Fragment) super.instantiateItem(container, pos);
			if (pos == 0) {
				menu = (MapMenuFragment) fragment;
			} else {
				page = fragment;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return 2;
		}
	}
}
