package com.quanolor.event.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quanolor.event.SchedulerService;
import com.quanolor.event.utils.ConnectivityUtils;

/**
 * Registered by the screens for ConnectivityManager.CONNECTIVITY_ACTION while they are resumed.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityUtils.checkConnectivity(context);
		// the refresh alarm follows the network: the scheduler cancels it offline, sets it again online
		SchedulerService.start(context, intent.getAction(), intent.getExtras());
	}
}
