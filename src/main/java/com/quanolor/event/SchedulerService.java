/*
 * An IntentService that arms and cancels a one-shot alarm, which later delivers
 * ACTION_REFRESH_SUBSCRIPTION back to this service. It reacts to background-data, connectivity and
 * battery broadcasts and to its own schedule and cancel actions. A refresh broadcasts a start
 * notice and cancels the pending alarm. It then fetches the subscription in portions through
 * GetSubscriptionCommand, whose receiver keeps requesting while the result says hasMore. When the
 * fetch ends, the receiver broadcasts finish and asks the service to schedule again, so the alarm
 * is re-armed only after a refresh completes. The static volatile canceled flag is shared between
 * onHandleIntent and the receiver.
 */
package com.quanolor.event;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import com.quanolor.event.network.commands.tabs.GetSubscriptionCommand;
import com.quanolor.event.store.Storage;

public class SchedulerService extends IntentService {

    /**
     * The action strings are prefixed with this package name, e.g.
     * "com.quanolor.event.ACTION_SCHEDULE_REFRESH".
     */
    private static final String PACKAGE = SchedulerService.class.getPackage().getName();

    public static final String ACTION_SCHEDULE_REFRESH = PACKAGE + ".ACTION_SCHEDULE_REFRESH";

    public static final String ACTION_CANCEL_REFRESH = PACKAGE + ".ACTION_CANCEL_REFRESH";

    public static final String ACTION_REFRESH_SUBSCRIPTION = PACKAGE + ".ACTION_REFRESH_SUBSCRIPTION";

    public static final String EXTRA_REFRESH_INTERVAL_MILLIS = PACKAGE + ".EXTRA_REFRESH_INTERVAL_MILLIS";

    public static final String ACTION_REFRESH_NOTIFY_START = PACKAGE + ".ACTION_REFRESH_NOTIFY_START";

    public static final String ACTION_REFRESH_NOTIFY_FINISH = PACKAGE + ".ACTION_REFRESH_NOTIFY_FINISH";

    public static final String EXTRA_REFRESH_NOTIFY_DATA = PACKAGE + ".EXTRA_REFRESH_NOTIFY_DATA";

    public static final String EXTRA_REFRESH_NOTIFY_CODE = PACKAGE + ".EXTRA_REFRESH_NOTIFY_CODE";

    private final GlomperLogger log = GlomperLogger.getLogger();

    /**
     * Created without an explicit Looper, so it binds to the Looper of the thread that first
     * initializes this class. Every BgRefreshResultReceiver callback runs there.
     */
    private static final Handler handler = new Handler();

    /**
     * Set true only by ACTION_CANCEL_REFRESH and cleared by the refresh and schedule actions;
     * battery and connectivity cancels leave it alone. It is volatile because onHandleIntent
     * writes it on the worker thread while the receiver reads it on the handler thread.
     */
    private static volatile boolean canceled = false;

    public SchedulerService() {
        super("[Glomper SchedulerService]");
    }

    // //////////////////////////////////////////////////////////////////////
    // PUBLIC STATIC
    public static void start(final Context context, final String action, final Bundle extras) {
        // Explicit intent to this service; a null extras bundle is allowed and simply adds
        // nothing.
        final Intent intent = new Intent(context, SchedulerService.class);
        intent.setAction(action);
        if (extras != null)
            intent.putExtras(extras);
        context.startService(intent);
    }

    // //////////////////////////////////////////////////////////////////////
    // IntentService
    @Override
    protected void onHandleIntent(final Intent intent) {
        final String action = intent.getAction();

        if (ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED.equals(action)) {
            handleBackgroundDataSettings();

        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            handleConnectivityChange(intent.getExtras());

        } else if (ACTION_REFRESH_SUBSCRIPTION.equals(action)) {
            canceled = false;
            // Alarm-triggered intents from getRefreshPendingIntent carry no "notify" extra, so
            // those refreshes run with notify false.
            handleRefreshSubscription(intent.getBooleanExtra("notify", false));

        } else if (ACTION_SCHEDULE_REFRESH.equals(action)) {
            log.d("SchedulerService: handleStartRefresh");
            canceled = false;
            handleScheduleRefresh();

        } else if (ACTION_CANCEL_REFRESH.equals(action)) {
            log.d("SchedulerService: handleCancelRefresh");
            canceled = true;
            handleCancelRefresh();

        } else if (Intent.ACTION_BATTERY_LOW.equals(action)) {
            log.d("SchedulerService: battery low, canceling refresh");
            // Unlike ACTION_CANCEL_REFRESH this does not set canceled, so a later connectivity
            // change can schedule again before the battery recovers.
            handleCancelRefresh();

        } else if (Intent.ACTION_BATTERY_OKAY.equals(action)) {
            log.d("SchedulerService: battery OK, scheduling refresh");
            handleScheduleRefresh();

        } else {
            // Any other action is logged and otherwise ignored.
            log.w("SchedulerService: unsupported action: %s", intent);
        }
    }

    private void handleBackgroundDataSettings() {
        final ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm.getBackgroundDataSetting()) {
            log.d("SchedulerService: background data enabled, scheduling refresh");
            handleScheduleRefresh();
        } else {
            log.d("SchedulerService: background data disabled, canceling refresh");
            handleCancelRefresh();
        }
    }

    private void handleConnectivityChange(final Bundle extras) {
        final ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        final boolean backgroundData = cm.getBackgroundDataSetting();

        final NetworkInfo ni = cm.getActiveNetworkInfo();
        // A refresh is scheduled only when a network is connected or connecting, background data
        // is on and no explicit cancel is in effect. Having no active network cancels the alarm.
        if (ni != null && ni.isConnectedOrConnecting()) {
            if (backgroundData && !canceled) {
                log.d("SchedulerService: connectivity enabled, scheduling refresh");
                handleScheduleRefresh();
            } else {
                log.d("SchedulerService: connectivity enabled, but background data disabled, no refresh");
            }
        } else {
            log.d("SchedulerService: connectivity disabled, canceling refresh");
            handleCancelRefresh();
        }
    }

    // //////////////////////////////////////////////////////////////////////
    // REFRESH
    private void handleRefreshSubscription(final boolean notify) {
        // the receiver keeps requesting further portions while the result reports hasMore
        final Intent notifyIntent = new Intent(ACTION_REFRESH_NOTIFY_START);
        // Restricting the broadcast to this package keeps the start notice inside the app.
        notifyIntent.setPackage(getPackageName());
        sendBroadcast(notifyIntent);
        // Clears any alarm still pending so it cannot start a second overlapping refresh; the
        // receiver re-arms it once the fetch finishes.
        handleCancelRefresh();
        new GetSubscriptionCommand(notify, true, 20,
        new BgRefreshResultReceiver(getApplicationContext(), notify)).start(getApplicationContext());
    }

    /**
     * Schedule and cancel both build this intent with request code 0 and the same component and
     * action. Because PendingIntent matching ignores extras, cancel hits the alarm that set armed.
     * FLAG_UPDATE_CURRENT refreshes the extras in place.
     */
    private PendingIntent getRefreshPendingIntent(final long refreshIntervalMillis) {
        final Context context = getApplicationContext();
        final Intent refreshIntent = new Intent(context, SchedulerService.class);
        refreshIntent.setAction(ACTION_REFRESH_SUBSCRIPTION);
        refreshIntent.putExtra(EXTRA_REFRESH_INTERVAL_MILLIS, refreshIntervalMillis);
        return PendingIntent.getService(context, 0, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void handleScheduleRefresh() {
        final AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Scheduling is skipped when the stored token equals the literal "ACCESS_TOKEN", which the
        // log treats as not logged in.
        final boolean startup = "ACCESS_TOKEN".equals(
                Storage.getTokenFromPreference(getApplicationContext()));

        if (startup) {
            log.d("Not logged in yet, not scheduling refresh");
        } else {
            // This is a one-shot RTC alarm that does not wake the device; it fires 60,000 ms from
            // now. Because it is not repeating, each completed refresh must schedule the next one.
            final long time = System.currentTimeMillis() + getRefreshIntervalMillis();
            am.set(AlarmManager.RTC, time, getRefreshPendingIntent(60 * 1000));
        }
    }

    /**
     * Fixed at 60 * 1000 = 60,000 ms.
     */
    private long getRefreshIntervalMillis() {
        // enabling refresh per 1 min
        return 60 * 1000;
    }

    private void handleCancelRefresh() {
        final AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        am.cancel(getRefreshPendingIntent(60 * 1000));
    }

    // //////////////////////////////////////////////////////////////////////
    // INNER CLASSES
    private static class BgRefreshResultReceiver extends ResultReceiver {

        private final Context context;
        private final boolean notify;

        /**
         * Results are delivered through the static handler, so onReceiveResult runs on that
         * handler's thread, not on the IntentService worker.
         */
        public BgRefreshResultReceiver(final Context context, final boolean notify) {
            super(handler);
            this.context = context;
            this.notify = notify;
        }

        @Override
        protected void onReceiveResult(final int resultCode, final Bundle resultData) {

            // A missing "hasMore" key counts as false, which ends the chain.
            final boolean hasMore = resultData.getBoolean("hasMore", false);
            if (!hasMore || canceled) {

                final Intent notifyIntent = new Intent(ACTION_REFRESH_NOTIFY_FINISH);
                notifyIntent.setPackage(context.getPackageName());
                notifyIntent.putExtra(EXTRA_REFRESH_NOTIFY_CODE, resultCode);
                // The whole result bundle is forwarded to listeners, along with the result code.
                notifyIntent.putExtra(EXTRA_REFRESH_NOTIFY_DATA, resultData);
                context.sendBroadcast(notifyIntent);

                // After an explicit cancel the finish broadcast still goes out, but nothing is
                // rescheduled and the update time is not saved.
                if (canceled)
                    return;
                // Goes through a service intent because this static class holds no service
                // instance; the alarm is re-armed there.
                start(context, ACTION_SCHEDULE_REFRESH, null);
                Storage.saveLastStreamUdpateTime(context);

            } else {
                Log.d("BgRefreshResultReceiver", "hasMore");
                // The next portion gets a fresh receiver with the same notify flag, and the chain
                // repeats until hasMore is false or canceled is set.
                new GetSubscriptionCommand(notify, true, 20,
                        new BgRefreshResultReceiver(context, notify)).start(context);
            }
        }
    }
}
