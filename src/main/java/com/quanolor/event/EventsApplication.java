package com.quanolor.event;

import android.app.Application;
import android.graphics.drawable.Drawable;

/**
 * The application object named in the manifest. It gives the code a context outside any
 * activity, the display height, the stream-image placeholder, and the command generation.
 */
public class EventsApplication extends Application {

	/**
	 * Generation of the command pool: commands stamp it when they start and fail their next
	 * checkExecutorId() once ThreadPoolService.onDestroy() has bumped it.
	 */
	public static volatile long executorId = 0;

	/**
	 * Placeholder shown in stream image slots until the image is loaded.
	 */
	public static Drawable placeholder;

	private static EventsApplication instance;

	private static int displayHeight;

	public static EventsApplication getApplication() {
		return instance;
	}

	public static int getDisplayHeight() {
		return displayHeight;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		displayHeight = getResources().getDisplayMetrics().heightPixels;
		placeholder = getResources().getDrawable(R.drawable.dash_ic_placeholder);
	}
}
