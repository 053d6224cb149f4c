/*
 * An Android started service that runs ServiceCommand objects delivered in Intents on background
 * threads. Each start id is queued. The command runs directly on a pool of up to 128 daemon
 * threads, or, when serializeExecution is true, through a serial executor that feeds the same pool
 * one task at a time. After each finished or rejected command, one queued start id is passed to
 * stopSelf. A partial wake lock is held from onCreate to onDestroy, and onDestroy raises
 * EventsApplication.executorId so that commands still running fail their executor check.
 */
package com.quanolor.event.network;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import com.quanolor.event.EventsApplication;
import com.quanolor.event.GlomperLogger;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyLog;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class ThreadPoolService extends Service {
    public static volatile int createCounter = 0;
    private static final GlomperLogger log = GlomperLogger.getLogger();

    /**
     * Resolves to com.quanolor.event.network.EXTRA_COMMAND, the key that start() and this service
     * share.
     */
    static final String EXTRA_COMMAND = ThreadPoolService.class.getPackage().getName()
            + ".EXTRA_COMMAND";

    private static final ThreadFactory threadFactory = new ThreadFactory() {
        public Thread newThread(Runnable runnable) {
            Thread t = new Thread(runnable, "[ThreadPoolService]");
            t.setDaemon(true);
            return t;
        }
    };

    public static Semaphore createSemaphore = new Semaphore(1, true);
    public static ReentrantLock friendsLock = new ReentrantLock(true);

    private WakeLock wakeLock;
    private final ConcurrentLinkedQueue<Integer> startIdQueue = new ConcurrentLinkedQueue<Integer>();
    /**
     * Two core threads and up to 128 in total, with extra threads ending after 2 seconds idle. The
     * SynchronousQueue holds no backlog, so a 129th simultaneous task is rejected with
     * RejectedExecutionException.
     */
    private final ExecutorService pool = new ThreadPoolExecutor(2, 128, 2L, TimeUnit.SECONDS,
            new SynchronousQueue<Runnable>(), threadFactory);
    /**
     * Runs queued tasks in order: each wrapper schedules the next one in its finally block, so
     * only one of them is on the pool at a time.
     */
    private final Executor serialExecutor = new Executor() {
        private final Queue<Runnable> mTasks = new LinkedList<Runnable>();
        private Runnable mActive;

        public synchronized void execute(final Runnable r) {
            mTasks.offer(new Runnable() {
                public void run() {
                    try {
                        r.run();
                    } finally {
                        scheduleNext();
                    }
                }
            });
            // mActive is null only when the chain is idle, so this call restarts it. Otherwise the
            // running task's finally block reaches the new task.
            if (mActive == null) {
                scheduleNext();
            }
        }

        protected synchronized void scheduleNext() {
            if ((mActive = mTasks.poll()) != null) {
                try {
                    pool.execute(mActive);
                } catch (RejectedExecutionException e) {
                    log.w(e, "Command rejected!");
                    mActive = null;
                    // The rejected task is dropped, but a start id is still released so the
                    // service can stop.
                    stopSelf(startIdQueue.remove());
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        TapjoyLog.enableLogging(true);

        if (TapjoyConnect.getTapjoyConnectInstance() == null) {
            // Initial Tapjoy Connect
            TapjoyConnect.requestTapjoyConnect(this,
                    "YOUR_TAPJOY_APP_ID",
                    "YOUR_TAPJOY_SECRET_KEY");
        }

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, ThreadPoolService.class
                .getName());
        // Acquired without a timeout and released in onDestroy, so the CPU stays awake for the
        // whole life of the service.
        wakeLock.acquire();
    }

    @Override
    public void onDestroy() {
        // shutdownNow interrupts running workers, and together with the id increment below this
        // cancels commands still in progress.
        pool.shutdownNow();
        if (startIdQueue.size() > 0) {
            log.w("Service shutdown when " + startIdQueue.size() + " still pending");
        }
        wakeLock.release();
        
        EventsApplication.executorId++;
        
        log.w("ThreadPoolService shut down: executorId=%d", EventsApplication.executorId);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onStart(final Intent intent, final int startId) {
        final ServiceCommand command = getServiceCommand(intent);
        if (command != null) {
            final Runnable r = new Runnable() {
                public void run() {
                    try {
                        log.w("Request " + startId + " in " + Thread.currentThread().getId());
                        handleIntent(intent);
                    } catch (Throwable t) {
                        log.e(t, "Cannot handle command");
                    } finally {
                        // Removes the oldest queued id, not this request's own. stopSelf(int)
                        // stops only when given the latest start id, so the service ends when the
                        // most recent start is removed.
                        stopSelf(startIdQueue.remove());
                    }
                }
            };
            // Queued before submission, so both the finally block and the rejection path have an
            // id to remove.
            startIdQueue.add(startId);
            if (command.serializeExecution()) {
                serialExecutor.execute(r);
            } else {
                try {
                    pool.submit(r);
                } catch (RejectedExecutionException e) {
                    log.w(e, "Command rejected!");
                    stopSelf(startIdQueue.remove());
                }
            }
        } else {
            log.w("No ServiceCommand: %s", intent);
            // This start was never queued, so its own id is released directly.
            stopSelf(startId);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onStart(intent, startId);
        // START_NOT_STICKY stops the system from restarting the service with a null Intent after
        // it has been killed.
        return START_NOT_STICKY;
    }

    private ServiceCommand getServiceCommand(Intent intent) {
        return (ServiceCommand) intent.getParcelableExtra(EXTRA_COMMAND);
    }

    /**
     * Override here rather than {@link #onStart(Intent, int)} as that runs on
     * main thread.
     * 
     * @param intent
     */
    protected void handleIntent(Intent intent) {
        ServiceCommand command = (ServiceCommand) intent.getParcelableExtra(EXTRA_COMMAND);
        if (command != null) {
            command.execute(this);
        } else {
            log.w("Command not suplied: " + intent);
        }
    }
}
