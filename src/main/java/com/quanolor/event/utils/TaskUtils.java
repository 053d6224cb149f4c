/*
 * Inspects the foreground task through ActivityManager.getRunningTasks(1) to tell whether a
 * package or activity is on top and how many activities that task holds. It also starts or stops
 * the app's background work as a pair: the analytics session, scheduled refresh and poster
 * updates. Each query reads only the first task entry.
 */
package com.quanolor.event.utils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.quanolor.event.GlomperLogger;
import com.quanolor.event.SchedulerService;
import com.quanolor.event.UpdatePostresService;

import java.util.List;

public class TaskUtils {
    private static final GlomperLogger log = GlomperLogger.getLogger();

    public static boolean isThisTaskCurrent(ActivityManager am, String packageName) {
        List<ActivityManager.RunningTaskInfo> taskList =
                am.getRunningTasks(1);
        ActivityManager.RunningTaskInfo topActivity = taskList.get(0);
        log.d("TaskUtils: topActivity.getPackageName()=%s packageName=%s", topActivity.topActivity.getPackageName(), packageName);
        return topActivity.topActivity.getPackageName().equals(packageName);
    }

    public static boolean isThisActivityCurrent(ActivityManager am, ComponentName activity) {
        List<ActivityManager.RunningTaskInfo> taskList =
                am.getRunningTasks(1);
        ActivityManager.RunningTaskInfo topActivity = taskList.get(0);
        log.d("TaskUtils: topActivity=%s activity=%s", topActivity.topActivity, activity);
        return topActivity.topActivity.equals(activity);
    }

    /**
     * Counts only when the package owns the root activity of the top task, returning that task's
     * activity count; otherwise it returns 0.
     */
    public static int getActivitiesNumber(ActivityManager am, String packageName) {
        List<ActivityManager.RunningTaskInfo> taskList =
                am.getRunningTasks(1);
        ActivityManager.RunningTaskInfo topActivity = taskList.get(0);
        if (topActivity.baseActivity.getPackageName().equals(packageName))
            return topActivity.numActivities;
        return 0;
    }

    /**
     * Mirrors startServices step for step: ends the analytics session, sends the cancel-refresh
     * action to SchedulerService and cancels poster updates.
     */
    public static void stopServices(Context context) {
        log.d("TaskUtils: stopServices()");
        FlurryAgent.onEndSession(context);
        SchedulerService.start(context, SchedulerService.ACTION_CANCEL_REFRESH, null);
        UpdatePostresService.cancel(context);
    }

    public static void startServices(Context context) {
        log.d("TaskUtils: startServices()");
        FlurryAgent.onStartSession(context, "YOUR_FLURRY_API_KEY");
        SchedulerService.start(context, SchedulerService.ACTION_SCHEDULE_REFRESH, null);
        UpdatePostresService.start(context);
    }
}
