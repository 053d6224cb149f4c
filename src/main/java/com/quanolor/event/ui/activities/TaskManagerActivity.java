package com.quanolor.event.ui.activities;

import android.app.ActivityManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.quanolor.event.GlomperLogger;
import com.quanolor.event.utils.TaskUtils;

/**
 * Keeps the app's background services tied to the task: the task's root starts them, they stop
 * while another app's task is in front and restart on return, and the last activity of the root
 * task stops them when it is destroyed.
 */
public class TaskManagerActivity extends FragmentActivity {

	protected static final GlomperLogger log = GlomperLogger.getLogger();

	private ActivityManager activityManager;
	private boolean isServicesCanceled;
	/** Lets a subclass keep the services running while it leaves the front, e.g. for a preview. */
	protected boolean doNotCancelServices;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		if (isTaskRoot()) {
			log.d("%s.onCreate(): startServices()", getClass().getSimpleName());
			TaskUtils.startServices(getApplicationContext());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (isServicesCanceled) {
			isServicesCanceled = false;
			TaskUtils.startServices(getApplicationContext());
		}
	}

	@Override
	protected void onPause() {
		stopServicesIfLeft();
		super.onPause();
	}

	@Override
	protected void onStop() {
		stopServicesIfLeft();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		if (isTaskRoot() && TaskUtils.getActivitiesNumber(activityManager, getPackageName()) <= 1) {
			TaskUtils.stopServices(getApplicationContext());
		}
		super.onDestroy();
	}

	/**
	 * Stops the services at most once while the task is not current. onResume restarts them.
	 */
	private void stopServicesIfLeft() {
		if (!isServicesCanceled && !doNotCancelServices && !TaskUtils.isThisTaskCurrent(activityManager, getPackageName())) {
			isServicesCanceled = true;
			TaskUtils.stopServices(getApplicationContext());
		}
	}
}
