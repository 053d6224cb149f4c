/*
 * Shows a cached list of posts, then refreshes it from the server. onCreate starts two local
 * queries on one handler: the posts already linked to the stream, and the poster's filters. When
 * the filters arrive, loadFeed sends them to the server. The server's answer sets feedLoaded and
 * reruns the posts query. The progress indicator stays up while the list is empty and the feed has
 * not answered.
 */
package com.quanolor.event.ui.activities.posters;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.quanolor.event.R;
import com.quanolor.event.network.commands.rpc.CallMethodCommand;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.Storage;
import com.quanolor.event.ui.activities.mystream.MyPostStreamAdapter;
import com.quanolor.event.ui.activities.streams.PostStreamAdapter;
import com.quanolor.event.ui.activities.streams.QuickAsyncQueryHandler;
import com.quanolor.event.utils.AbstractListActivity;
import com.quanolor.event.utils.LazyImageBinderAsync2;

import org.json.JSONObject;

/**
 * The posts of a poster's stream. The poster's filters are sent to sources/feed by
 * CallMethodCommand, which links the returned posts to the stream in poster_streams; the list
 * shows view/posterstream for the stream, newest first.
 */
public class PosterStreamActivity extends AbstractListActivity implements PostStreamAdapter.OnStreamItemButtonsClickListener {

    private static final String KEY_POSTER_STREAM_ID = "KEY_POSTER_STREAM_ID";
    private static final String KEY_POSTER_NAME = "KEY_POSTER_NAME";
    /**
     * Tokens tell apart the two queries that share the StreamLoader's single onQueryComplete.
     */
    private static final int TOKEN_POSTS = 0;
    private static final int TOKEN_POSTER = 1;

    private long streamId;
    /**
     * Set once by the feed's answer and never reset. It decides whether an empty result means
     * loading or empty.
     */
    private boolean feedLoaded;
    private LazyImageBinderAsync2 imageBinder;
    private StreamLoader loader;

    public static void runActivity(FragmentActivity activity, long streamId, String shortName) {
        Intent intent = new Intent(activity, PosterStreamActivity.class);
        intent.putExtra(KEY_POSTER_STREAM_ID, streamId);
        intent.putExtra(KEY_POSTER_NAME, shortName);
        activity.startActivity(intent);
    }

    @Override
    protected void initSubArguments() {
        streamId = getIntent().getLongExtra(KEY_POSTER_STREAM_ID, 0);
        imageBinder = new LazyImageBinderAsync2(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideSearchBox();
        ((TextView) findViewById(R.id.list_title)).setText(getIntent().getStringExtra(KEY_POSTER_NAME));
        // The progress indicator is shown before either query starts. Only the posts branch of
        // onQueryComplete clears it.
        setProgress(true);
        loader = new StreamLoader();
        // Posts already stored for this stream can show at once, while the poster query leads on
        // to the server request.
        loader.loadPosts();
        loader.loadPoster();
    }

    @Override
    protected void onStart() {
        super.onStart();
        imageBinder.onStart();
    }

    @Override
    protected void onStop() {
        imageBinder.onStop();
        super.onStop();
    }

    @Override
    protected int getListTitle() {
        return R.string.app_name;
    }

    @Override
    protected ListAdapter createAdapter() {
        // Events in their own row, as in the Lifestream that a filtered stream poster stands beside.
        PostStreamAdapter adapter = new MyPostStreamAdapter(this, null, true, imageBinder);
        // Rows open the post details only while a listener is set.
        adapter.setOnStreamItemButtonsClickListener(this);
        // The list runs on a null cursor until the first posts query completes.
        return adapter;
    }

    @Override
    public PostStreamAdapter getAdapter() {
        // This cast holds because createAdapter always returns a PostStreamAdapter.
        return (PostStreamAdapter) super.getAdapter();
    }

    @Override
    public void onLikeClick(View v, long postId, boolean isLiked) {
    }

    @Override
    public void onCommentslick(View v, long postId) {
    }

    @Override
    public void onItemClick(View v, long postId) {
    }

    private void loadFeed(String filters) {
        // quote escapes the filters and wraps them in quotes. For example, the filters a"b give
        // {"filters":"a\"b"}.
        String params = "{\"filters\":" + JSONObject.quote(filters) + "}";
        new CallMethodCommand(streamId, "sources/feed", params, Storage.getMyLat(this), Storage.getMyLon(this),
                new ResultReceiver(new Handler()) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        // Any result code, failure included, ends the wait. The reload then shows
                        // whatever the store holds.
                        feedLoaded = true;
                        loader.loadPosts();
                    }
                }).start(this);
    }

    private class StreamLoader extends QuickAsyncQueryHandler {

        public StreamLoader() {
            super(getContentResolver());
        }

        public void loadPosts() {
            // The view's seven "#table" marker columns are SQLite parameters ?1..?7, so the
            // stream id is bound as the eighth.
            startQuery(TOKEN_POSTS, null, GlomperStore.contentUri("view/posterstream"), null,
                    "poster_streams.stream_id = ? and posts.original_id is null",
                    new String[] {"", "", "", "", "", "", "", String.valueOf(streamId)},
                    "posts.last_id DESC, posts._id DESC");
        }

        public void loadPoster() {
            startQuery(TOKEN_POSTER, null, GlomperStore.contentUri("poster"), new String[] {"filters"}, "stream_id = ?",
                    new String[] {String.valueOf(streamId)}, null);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            // The poster branch only starts the feed request and closes its cursor. It never
            // touches the adapter.
            if (token == TOKEN_POSTER) {
                // A poster without filters never reaches this screen.
                if (cursor.moveToFirst()) {
                    // Column 0 is filters, the only column in the projection.
                    loadFeed(cursor.getString(0));
                }
                cursor.close();
                return;
            }
            // The old cursor is released from activity management before changeCursor closes it.
            // The new one is managed so it follows the activity's lifecycle.
            Cursor old = getAdapter().getCursor();
            if (old != null) {
                stopManagingCursor(old);
            }
            startManagingCursor(cursor);
            getAdapter().changeCursor(cursor);
            // Until the feed has answered, an empty list only means it is still loading.
            if (feedLoaded || cursor.getCount() > 0) {
                // For example, the first reload returns 0 rows before the feed answers, so the
                // indicator stays. 5 rows end it at once, and 0 rows after the feed answer show
                // the empty message.
                setProgress(false);
                if (cursor.getCount() == 0) {
                    setupEmptyMessage(getString(R.string.stream_no_posts));
                }
            }
        }
    }
}
