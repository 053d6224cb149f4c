/*
 * Hosts the user's activity-feed stream page inside BaseActivity and supplies the fragment, loader
 * and StreamManager that the stream fragments obtain through StreamFragmentownerDelegate. Each
 * pause without the ignore flag resets the new-post and new-photo counters and inserts into the
 * visit-history table. A broadcast receiver, registered in onCreate and removed in onDestroy,
 * takes sharing messages and crossposts them to Twitter, asking first when no session is valid or
 * being created.
 */
package com.quanolor.event.ui.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.Storage;
import com.quanolor.event.tw.Message;
import com.quanolor.event.tw.TwitterSharing;
import com.quanolor.event.ui.activities.menu.MenuEnum;
import com.quanolor.event.ui.activities.mystream.StreamListFragment;
import com.quanolor.event.ui.activities.streams.StreamAsyncQueryHandler;
import com.quanolor.event.ui.activities.streams.StreamFragmentownerDelegate;
import com.quanolor.event.ui.activities.streams.StreamManager;
import com.quanolor.event.ui.controls.CreatePanelView;
import com.quanolor.event.utils.ActivitiesNavigationUtils;

public class MyStreamActivity extends BaseActivity implements
		StreamFragmentownerDelegate {

	public static void start(Context context) {
		start(context, 0, false, false);
	}

	/**
	 * The navigation extra is added only for a positive id with runMuself false; start(context)
	 * passes 0, so it carries only KEY_IN_ROOT. CLEAR_TOP together with SINGLE_TOP brings back an
	 * existing instance instead of stacking a new one.
	 */
	public static void start(Context context, int navigationId,
			boolean runMuself, boolean alredyInRoot) {
		Intent intent = new Intent(context, MyStreamActivity.class);
		intent.putExtra("KEY_IN_ROOT", alredyInRoot);
		if (navigationId > 0 && !runMuself) {
			intent.putExtra("KEY_NAVIGATION", navigationId);
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(intent);
	}

	private StreamManager streamManager;
	private StreamAsyncQueryHandler loader;
	private StreamListFragment streamListFragment;
	private ShareReciver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Storage.resetNewPostsCount(this);

		loader = new StreamAsyncQueryHandler(getContentResolver());
		streamManager = new StreamManager(this);
		// The action string must match the one broadcast with the sharing data; the same receiver
		// is unregistered in onDestroy.
		registerReceiver(receiver = new ShareReciver(), new IntentFilter(
				"com.quanolor.event.ui.activities.BaseActivity.KEY_SHARING_DATA"));
	}

	@Override
	protected void onDestroy() {
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result goes to the main fragment; after a successful create form, the list scrolls
		// back to the top so the new post is visible.
		getMainFragment().onActivityResult(requestCode, resultCode, data);
		if (requestCode == CreatePanelView.REQ_CREATE_FORM && resultCode == RESULT_OK
				&& streamListFragment != null) {
			streamListFragment.scrollToUp();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// not saving
	}

	@Override
	protected void onPause() {
		streamManager.onActivityPause();
		// ignoreResetOnPause skips exactly one reset and is then cleared, so the pause after it
		// resets as usual.
		if (!ignoreResetOnPause) {
			resetStatistics();
		} else {
			ignoreResetOnPause = false;
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		streamManager.onActivityResume();
	}

	private void resetStatistics() {
		Storage.resetNewPostsCount(this);
		Storage.resetNewPhotosCount(this);
		// The insert runs off the main thread through the query handler with token 0, no cookie
		// and no values; the row's contents are left to the provider behind that URI.
		loader.startInsert(0, null,
				GlomperStore.contentUri("user_visit_history_subscription"), null);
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
	protected Fragment createPageFragment() {
		// The reference is kept for back handling and for scrolling to the top after a post is
		// created.
		streamListFragment = StreamListFragment.create(this);
		return streamListFragment;
	}

	@Override
	protected boolean isShowMenuButton() {
		return true;
	}

	@Override
	public MenuEnum getCurrentMenuItem() {
		// inNewIntent is consumed on first read, so only the first query after a new intent uses
		// navigationId and later ones fall back to ACTIVITY_FEED.
		if (inNewIntent) {
			inNewIntent = false;
			return ActivitiesNavigationUtils.getActiveMenuItem(navigationId);
		}
		return MenuEnum.ACTIVITY_FEED;
	}

	@Override
	public void onBackPressed() {
		// Back closes an open create panel first and leaves the screen only when no panel is open.
		if (streamListFragment != null && streamListFragment.isCreatePanelOpened()) {
			streamListFragment.closeCreatePanel();
		} else {
			super.onBackPressed();
		}
	}
	private class ShareReciver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final Message msg = (Message) intent
					.getSerializableExtra("KEY_SHARING_DATA");
			final TwitterSharing tw = TwitterSharing
					.init(getApplicationContext());
			// Without a valid session and with no login in progress, the user chooses: Connect
			// passes the message to shareMsg, and Cancel drops the crosspost; otherwise the
			// message is shared at once.
			if (!tw.isSessionValid() && !tw.isLoginProcessing()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						MyStreamActivity.this);
				builder.setTitle("Twitter Account is not set!");
				builder.setMessage("Would you like to connect twitter account? Touch cancel to skip crossposting of this message");
				builder.setPositiveButton("Connect",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								tw.shareMsg(msg);
							}
						});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
				builder.show();
			} else {
				tw.shareMsg(msg);
			}

		}
	}
}
