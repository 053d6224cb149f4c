/*
 * Shows one user's posts by supplying, through createPageFragment, a page fragment built for the
 * user id taken from the launching intent. onCreate reads that id and a from-menu flag, then
 * builds the query handler and stream manager that fragments reach through the delegate getters;
 * the stream manager is paused and resumed with the activity. A successful create-form result
 * scrolls the fragment's list to the top, and any other result is forwarded to the fragment. Back
 * first closes an open create panel; otherwise it starts an insert on a content URI built from the
 * user id before finishing.
 */
package com.quanolor.event.ui.activities.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.quanolor.event.flurry.FlurryUtils;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.Storage;
import com.quanolor.event.ui.activities.BaseActivity;
import com.quanolor.event.ui.activities.menu.MenuEnum;
import com.quanolor.event.ui.activities.streams.StreamAsyncQueryHandler;
import com.quanolor.event.ui.activities.streams.StreamFragmentownerDelegate;
import com.quanolor.event.ui.activities.streams.StreamManager;
import com.quanolor.event.ui.controls.CreatePanelView;

public class UserProfileActivity extends BaseActivity implements StreamFragmentownerDelegate {
	/**
	 * Stays 0 when the intent has no user id extra, and that 0 then reaches the fragment and the
	 * content URI.
	 */
	private long id;

	public static final String USER_ID_EXTRA = "user_id_extra";
	private static final String ARG_FROM_MENU = "fromMenu";

	private StreamManager streamManager;
	private StreamAsyncQueryHandler loader;
	private UserPostsListFragment userPostsListFragment;
	private boolean fromMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getIntent() != null) {
			id = getIntent().getLongExtra(USER_ID_EXTRA, 0);
		}
		fromMenu = getIntent().getBooleanExtra(ARG_FROM_MENU, false);
		// Both objects exist only after onCreate; the delegate getters return null before it.
		loader = new StreamAsyncQueryHandler(getContentResolver());
		streamManager = new StreamManager(this);
	}

	@Override
	protected void collectFlurry() {
		// Opening the signed-in user's own profile logs a separate event instead of the base
		// activity's logging.
		if (id == Storage.getUserLongId(this)) {
			FlurryUtils.onMyProfileOpened();
		} else {
			super.collectFlurry();
		}
	}

	@Override
	protected void onPause() {
		// The stream manager pauses before super and resumes after it, mirroring the activity's
		// own lifecycle order.
		streamManager.onActivityPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		streamManager.onActivityResume();
	}

	@Override
	public MenuEnum getCurrentMenuItem() {
		// The profile menu entry is highlighted only when the screen was opened from the menu.
		return fromMenu ? MenuEnum.USER_NAME : MenuEnum.NONE;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {}

	@Override
	protected Fragment createPageFragment() {
		// The reference is kept for result and back handling and stays null until this is called.
		userPostsListFragment = UserPostsListFragment.create(id);
		return userPostsListFragment;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A successful create form only scrolls and is not passed on; a cancelled create form or
		// any other request reaches the fragment.
		if (requestCode == CreatePanelView.REQ_CREATE_FORM && resultCode == RESULT_OK) {
			if (userPostsListFragment != null) {
				userPostsListFragment.scrollToUp();
			}
		} else {
			if (userPostsListFragment != null) {
				userPostsListFragment.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	public void onBackPressed() {
		if (userPostsListFragment != null && userPostsListFragment.isCreatePanelOpened()) {
			userPostsListFragment.closeCreatePanel();
		} else {
			// The insert is started before super finishes the activity, and nothing waits for it
			// to complete.
			loader.startInsert(0, null, GlomperStore.contentUri("user_visit_history_users_posts", id), null);
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		deleteEventPosts();
		super.onDestroy();
	}

	private void deleteEventPosts() {
	}

	@Override
	public StreamAsyncQueryHandler getStreamLoader() {
		return loader;
	}

	@Override
	public StreamManager getStreamManager() {
		return streamManager;
	}

	@Override
	public void setScrollableArea(View... scrollableViewIds) {
		super.setScrollableArea(scrollableViewIds);
	}

	/**
	 * The value passed as postId is stored under USER_ID_EXTRA and so becomes the profile's user
	 * id.
	 */
	public static void start(Context context, long postId) {
		start(context, postId, false);
	}

	public static void start(Context context, long postId, boolean fromMenu) {
		Intent intent = new Intent(context, UserProfileActivity.class);
		intent.putExtra(USER_ID_EXTRA, postId);
		intent.putExtra(ARG_FROM_MENU, fromMenu);
		context.startActivity(intent);
	}
}
