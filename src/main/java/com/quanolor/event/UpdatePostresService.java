/*
 * Runs a main-thread loop that queries poster rows with non-empty filters and issues one feed
 * request per row, then re-posts itself. The static update field holds the current loop, so start
 * replaces it and cancel removes it.
 */
package com.quanolor.event;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import com.quanolor.event.network.commands.rpc.CallMethodCommand;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.Storage;

import org.json.JSONObject;

public class UpdatePostresService {

    private static final long UPDATE_INTERVAL_MILLIS = 15 * 60 * 1000;

    private static final Handler handler = new Handler(Looper.getMainLooper());

    private static Runnable update;

    /**
     * fetches the stream of every poster with filters now and again every 15 min until cancel;
     * CallMethodCommand links the posts to the poster's stream_id in poster_streams
     */
    public static void start(final Context context) {
        // Removing the previous runnable first keeps at most one loop alive; without it, each
        // start would add another self-reposting chain.
        cancel(context);
        final Context app = context.getApplicationContext();
        update = new Runnable() {
            @Override
            public void run() {
                // This runs on the main thread. The "filters != ''" condition excludes both empty
                // strings and NULLs, since an SQL comparison with NULL is never true.
                Cursor posters = app.getContentResolver().query(GlomperStore.contentUri("poster"),
                        new String[] {"stream_id", "filters"}, "filters != ''", null, null);
                while (posters.moveToNext()) {
                    // JSONObject.quote escapes the stored text, so filters a"b become
                    // {"filters":"a\"b"}.
                    new CallMethodCommand(posters.getLong(0), "sources/feed",
                            "{\"filters\":" + JSONObject.quote(posters.getString(1)) + "}",
                            Storage.getMyLat(app), Storage.getMyLon(app), null).start(app);
                }
                posters.close();
                // Re-posts after 15 * 60 * 1000 = 900,000 ms.
                handler.postDelayed(this, UPDATE_INTERVAL_MILLIS);
            }
        };
        handler.post(update);
    }

    public static void cancel(final Context context) {
        handler.removeCallbacks(update);
    }

    /**
     * The id is the String hashCode of the same JSON as FILTER_JUST_EVENTS, widened to long, so
     * both strings must stay identical.
     */
    public final static long FILTER_JUST_EVENTS_STREAM_ID = "{\"what\":[{\"dataIndex\":\"is_event\",\"value\":true}]}"
	    .hashCode();
    private final static String FILTER_JUST_EVENTS = "{\"what\":[{\"dataIndex\":\"is_event\",\"value\":true}]}";
}
