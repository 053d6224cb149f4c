/*
 * Shows the rows of the poster content table, sorted by tab_order, as a list of tiles and opens a
 * matching screen when a tile is tapped. PostersLoader runs the query in the background and passes
 * the cursor to updateList, which swaps it into PostersAdapter. PostersObserver reruns that query
 * whenever the table changes while the fragment is started. bindView copies each row's routing
 * fields into the view's Holder, so the click handler can choose an activity without reading the
 * cursor. onActivityCreated must run before onStart, because onStart uses the loader, observer and
 * image binder that it creates.
 */
package com.quanolor.event.ui.activities.posters;

import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.quanolor.event.ImageUtils;
import com.quanolor.event.R;
import com.quanolor.event.network.commands.tabs.GetSubscriptionCommand;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.ui.activities.BaseActivity;
import com.quanolor.event.ui.activities.MyStreamActivity;
import com.quanolor.event.ui.activities.events.CalendarListActivity;
import com.quanolor.event.ui.activities.events.TypedListActivity;
import com.quanolor.event.ui.activities.streams.QuickAsyncQueryHandler;
import com.quanolor.event.utils.LazyImageBinderAsync2;
import com.quanolor.event.utils.view.RemoteImageView;

public class PostersListFragment extends Fragment {

    private ListView listView;

    private PostersLoader loader;
    private PostersObserver observer;

    /**
     * Loaded once and shared by every row; shown whenever bindImageNotAsync returns true.
     */
    private Drawable posterHolder;

    private LazyImageBinderAsync2 binderAsync;

    /**
     * Order matters: bindView picks a constant by the row's integer type column, so 0 is TYPE, 1
     * is DATE and 2 is STREAM.
     */
    public enum ViewType {TYPE, DATE, STREAM}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.posters_activity, container, false);
        listView = (ListView) v.findViewById(android.R.id.list);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // These are created here rather than in field initializers because the loader and adapter
        // constructors call getActivity(), which is null before the fragment is attached.
        loader = new PostersLoader();
        observer = new PostersObserver();
        posterHolder = getResources().getDrawable(R.drawable.poster_holder);

        ((BaseActivity) getActivity()).initMenuButton();

        binderAsync = new LazyImageBinderAsync2(getActivity());

        // The adapter starts with no cursor, and rows appear once the first query from onStart
        // completes.
        adapter = new PostersAdapter();

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                onPosterClick(v);
            }
        });

        new GetSubscriptionCommand(true, 0, null).start(getActivity());
    }

    @Override
    public void onStop() {
        // This pairs with the registration in onStart, so table changes made while stopped trigger
        // no queries; onStart reloads anyway.
        getActivity().getContentResolver()
                .unregisterContentObserver(observer);
        binderAsync.onStop();
        super.onStop();
    }

    protected void onPosterClick(View v) {
        // The tag is the Holder created in newView and refilled in bindView, so it describes the
        // row currently shown in that view.
        Holder holder = (Holder) v.getTag();
        // An empty or null filter opens the broad screen for this view type; otherwise a screen
        // for this particular poster is opened with its stream id and short name.
        switch (holder.viewType) {
            case DATE:
                if (TextUtils.isEmpty(holder.filter))
                    CalendarListActivity.runActivity(getActivity(), holder.streamId);
                else
                    CalendarListActivity.runActivity(getActivity(), holder.filter,
                            holder.shortName, holder.streamId);
                break;
            case STREAM:
                if (TextUtils.isEmpty(holder.filter)) {
                    MyStreamActivity.start(getActivity());
                } else {
                    PosterStreamActivity.runActivity(getActivity(), holder.streamId, holder.shortName);
                }
                break;
            case TYPE:
                if (TextUtils.isEmpty(holder.filter))
                    TypedListActivity.runActivityByType(getActivity(), false, holder.streamId);
                else
                    TypedListActivity.runActivity(getActivity(), holder.filter,
                            holder.shortName, holder.streamId);
                break;
        }
        // This runs after every tap, whatever the type, and marks the stream as read up to the
        // serial captured when the row was bound.
        loader.resetNewPosts(holder.streamId, holder.lastKnowSerial);
    }

    @Override
    public void onStart() {
        super.onStart();
        binderAsync.onStart();
        // Reloading on each start picks up changes made while the observer was unregistered.
        loader.loadPosters();
        // notifyForDescendants is true, so changes to any URI under the poster URI also trigger a
        // reload.
        getActivity().getContentResolver()
                .registerContentObserver(GlomperStore.contentUri("poster"),
                        true,
                        observer);
    }

    private CursorAdapter adapter;

    private void updateList(Cursor cursor) {
        // The query can finish after the fragment is detached, and in that case the cursor is
        // closed instead of being left open.
        if (getActivity() == null)
            cursor.close();
        else {
            Cursor old = adapter.getCursor();

            if (old != null) {
                // The old cursor is released from the activity before it is closed, so the
                // activity does not keep a closed cursor in its managed set.
                getActivity().stopManagingCursor(old);
                old.close();
            }

            adapter.changeCursor(cursor);
            // The activity then ties the new cursor to its own lifecycle.
            getActivity().startManagingCursor(cursor);
        }
    }

    private class PostersObserver extends ContentObserver {
        public PostersObserver() {
            // The Handler binds to the thread that creates the observer, the main thread in
            // onActivityCreated, so onChange runs there.
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            loader.loadPosters();
        }
    }

    private class PostersLoader extends QuickAsyncQueryHandler {
        public PostersLoader() {
            super(PostersListFragment.this.getActivity().getContentResolver());
        }


        public void loadPosters() {
            // Token and cookie go unused; projection, selection and arguments are null, so every
            // column of every row comes back, sorted by tab_order.
            startQuery(0,
                    null,
                    GlomperStore.contentUri("poster"),
                    null,
                    null,
                    null,
                    "tab_order");
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            super.onQueryComplete(token, cookie, cursor);
            // updateList takes ownership of the cursor from here on.
            updateList(cursor);
        }

        public void resetNewPosts(long streamId, long lastKnowSerial) {
            ContentValues values = new ContentValues();
            values.put("new_posts", 0);
            values.put("last_read_serial", lastKnowSerial);
            // This clears new_posts and stores the serial. The selection is built by
            // concatenation: for streamId 42 it becomes "stream_id = 42", which matches only that
            // stream's rows.
            startUpdate(0,
                    null,
                    GlomperStore.contentUri("poster"),
                    values,
                    "stream_id = " + streamId,
                    null);
        }
    }

    private class PostersAdapter extends ResourceCursorAdapter {

        public PostersAdapter() {
            super(PostersListFragment.this.getActivity(), R.layout.poster_list_item, null);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            Holder holder = (Holder) view.getTag();
            holder.title.setText(cursor.getString(cursor.getColumnIndex("title")));
            String subText = cursor.getString(cursor.getColumnIndex("text"));
            // A null or empty text clears the subtitle, so a recycled view does not keep the
            // previous row's text.
            if (TextUtils.isEmpty(subText))
                holder.text.setText("");
            else
                holder.text.setText(subText);
            boolean async=binderAsync.bindImageNotAsync(ImageUtils.getPosterUrl(cursor.getString(cursor.getColumnIndex("image"))), holder.image);
            if (async)
                holder.image.setImageDrawable(posterHolder);
            // A type value outside 0 to 2 throws ArrayIndexOutOfBoundsException.
            holder.viewType
                    = ViewType.values()[cursor.getInt(cursor.getColumnIndex("type"))];
            holder.filter = cursor.getString(cursor.getColumnIndex("filters"));
            // shortName reuses the title column.
            holder.shortName = cursor.getString(cursor.getColumnIndex("title"));
            holder.streamId = cursor.getLong(cursor.getColumnIndex("stream_id"));
            holder.lastKnowSerial = cursor.getLong(cursor.getColumnIndex("last_known_serial"));

            int n = cursor.getInt(cursor.getColumnIndex("new_posts"));
            int total = cursor.getInt(cursor.getColumnIndex("total_posts"));
            // For example, new_posts 3 with total_posts 10 shows "3" at background level 1, while
            // new_posts 0 shows "10" at level 0, letting the badge drawable style unread counts
            // differently.
            if (n > 0) {
                holder.counter.setText(String.valueOf(n));
                holder.counter.getBackground().setLevel(1);
            } else {
                holder.counter.setText(String.valueOf(total));
                holder.counter.getBackground().setLevel(0);
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // One Holder is made per inflated view, and bindView reuses it each time the list
            // recycles that view.
            View v = super.newView(context, cursor, parent);
            v.setTag(new Holder(
                    (TextView) v.findViewById(R.id.title),
                    (TextView) v.findViewById(R.id.text),
                    (TextView) v.findViewById(R.id.counter),
                    (RemoteImageView) v.findViewById(R.id.image))
            );
            return v;
        }
    }

    /**
     * The four views are fixed for the life of the row view; the routing fields are overwritten on
     * every bind.
     */
    private class Holder {
        private final TextView title;
        private final TextView text;
        private final TextView counter;
        private final RemoteImageView image;
        private ViewType viewType;
        private String filter;
        private long streamId;
        private String shortName;
        private long lastKnowSerial;

        public Holder(TextView title, TextView text, TextView counter, RemoteImageView image) {
            this.title = title;
            this.text = text;
            this.image = image;
            this.counter = counter;
        }
    }
}
