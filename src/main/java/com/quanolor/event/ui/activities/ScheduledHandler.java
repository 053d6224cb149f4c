package com.quanolor.event.ui.activities;

import android.os.Handler;
import android.os.Message;

/**
 * Calls onRefresh on the constructing (UI) thread once per period between onStart and onStop. The
 * period matches the scheduler service's refresh interval.
 */
public abstract class ScheduledHandler extends Handler {

	private static final int MSG_REFRESH = 1;
	private static final long REFRESH_PERIOD = 60 * 1000L;

	protected abstract void onRefresh();

	public void onStart() {
		// A second onStart does not stack a second timer.
		removeMessages(MSG_REFRESH);
		sendEmptyMessageDelayed(MSG_REFRESH, REFRESH_PERIOD);
	}

	public void onStop() {
		removeMessages(MSG_REFRESH);
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == MSG_REFRESH) {
			onRefresh();
			sendEmptyMessageDelayed(MSG_REFRESH, REFRESH_PERIOD);
		}
	}
}
