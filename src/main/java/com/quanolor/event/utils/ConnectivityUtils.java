/*
 * Reads whether an active network is connected, keeps the last known state in Storage, and starts
 * playback of the offline queue only when the state turns from offline to online and requests are
 * waiting.
 */
package com.quanolor.event.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.quanolor.event.GlomperLogger;
import com.quanolor.event.network.offline.PlaybackOfflineQueueCommand;
import com.quanolor.event.store.Storage;

/**
 * Tracks the network state: when the device comes back online with requests queued offline, the
 * queue is played back.
 */
public final class ConnectivityUtils {

	private static final GlomperLogger log = GlomperLogger.getLogger();

	private ConnectivityUtils() {
	}

	public static void checkConnectivity(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// No active network at all counts as offline.
		boolean connected = ni != null && ni.isConnected();
		boolean wasConnected = Storage.getLastConnectivityStatus(context);
		if (connected != wasConnected) {
			log.d("ConnectivityUtils: connected %s -> %s", wasConnected, connected);
			Storage.saveLastConnectivityStatus(context, connected);
		}
		// Uses wasConnected as read before the save, so playback starts on the transition alone
		// and not on every later call while online.
		if (connected && !wasConnected && PlaybackOfflineQueueCommand.hasOfflineRequests(context)) {
			new PlaybackOfflineQueueCommand().start(context);
		}
	}
}
