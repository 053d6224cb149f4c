/*
 * Base for Parcelable background commands. start() places the command in an Intent for
 * ThreadPoolService, which unparcels it and calls execute on a worker thread. The base execute
 * stamps the command with the current EventsApplication.executorId. checkExecutorId throws once
 * the service has raised that id, and this is how running commands are canceled. Results go back
 * through an optional ResultReceiver.
 */
package com.quanolor.event.network;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.ResultReceiver;

import com.quanolor.event.EventsApplication;
import com.quanolor.event.GlomperLogger;

/**
 * Command running on thread created in ThreadPoolService
 * 
 */
public abstract class ServiceCommand implements Parcelable {
    protected static final GlomperLogger log = GlomperLogger.getLogger();

    // Progress notifications
    public static final int RESULT_PROGRESS = 0x10;
    public static final int RESULT_OK = 0x1 << 12; 
    public static final int RESULT_EXCEPTION = 0xFFFF;

    /**
     * Holds the EventsApplication.executorId value taken when execute runs, and checkExecutorId
     * compares against it.
     */
    private long executorId;

    /**
     * Sets the executor id at the moment of command submission - used for cancellation check.
     *
     * @param executorId
     */
    public void setExecutorId(long executorId) {
        this.executorId = executorId;
        log.d("ServiceCommand: executorId=%d", executorId);
    }

    protected void checkExecutorId() {
        log.d("ServiceCommand: this.executorId=%d ThreadPoolService.executorId=%d",
                executorId, EventsApplication.executorId);
        // Example: a command stamped with id 3 is still running when onDestroy raises the global
        // id to 4, so its next check throws "Command canceled!".
        if (executorId != EventsApplication.executorId) {
            throw new RuntimeException("Command canceled!");
        }
    }

    public long getExecutorId() {
        return executorId;
    }

    /**
     * Builds an unique notification URI for the given command.
     *
     * @param command the command class name.
     * @return a notification URI unique for the give command class name.
     */
    protected static Uri buildNotifyUri(Class<? extends com.quanolor.event.network.ServiceCommand> command) {
        return Uri.parse("notify://" + command.getName());
    }

    public ServiceCommand() {
        super();
    }

    public void start(Context context) {
        context = context.getApplicationContext();
        Intent intent = new Intent(context, ThreadPoolService.class);
        intent.putExtra(ThreadPoolService.EXTRA_COMMAND, this);
        context.startService(intent);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returning true makes ThreadPoolService run this command one at a time with the other
     * serialized commands.
     */
    public boolean serializeExecution() {
        return false;
    }

    protected void execute(Context context) {
        // Overriding execute without calling this leaves checkExecutorId comparing against an old
        // or default id.
        setExecutorId(EventsApplication.executorId);
    }

    protected void sendResult(ResultReceiver receiver, int resultCode) {
        sendResult(receiver, resultCode, new Bundle());
    }

    protected void sendResult(ResultReceiver receiver, int resultCode, Bundle data) {
        // With a null receiver the result is dropped without notice.
        if (receiver != null) {
            receiver.send(resultCode, data);
        }
    }

    protected boolean hasNetworkConnection(Context context) {
        ConnectivityManager cm =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // Returns false when there is no active network, since getActiveNetworkInfo then returns
        // null.
        return (ni != null && ni.isConnected());
    }
}
