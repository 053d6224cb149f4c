package com.quanolor.event.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quanolor.event.SchedulerService;
import com.quanolor.event.utils.ConnectivityUtils;

/**
 * Registered by the screens for ConnectivityManager.CONNECTIVITY_ACTION while they are resumed, and in the
 * manifest for the battery and background-data broadcasts.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityUtils.checkConnectivity(context);
		// the refresh alarm follows the network and the battery: the scheduler cancels or sets it again
		SchedulerService.start(context, intent.getAction(), intent.getExtras());
	}
}
