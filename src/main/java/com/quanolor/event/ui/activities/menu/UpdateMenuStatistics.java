package com.quanolor.event.ui.activities.menu;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.Storage;

/**
 * Recounts the menu figures off the UI thread: today's events and today's events the user goes to,
 * and the new posts of the subscription. The figures are stored; the listener then reads them.
 */
public class UpdateMenuStatistics extends AsyncTask<Void, Void, Void> {

	public interface UpdateStatisticListener {
		void setMenuCounters();
	}

	private final Context context;
	private final UpdateStatisticListener listener;

	public UpdateMenuStatistics(Activity activity, UpdateStatisticListener listener) {
		this.context = activity.getApplicationContext();
		this.listener = listener;
	}

	@Override
	protected Void doInBackground(Void... params) {
		final ContentResolver resolver = context.getContentResolver();

		int events = 0;
		int favEvents = 0;
		Cursor c = resolver.query(GlomperStore.contentUri("event_dates_statistic"), null, null, null, null);
		if (c.moveToFirst()) {
			events = c.getInt(0);
			favEvents = c.getInt(1);
		}
		c.close();
		Storage.saveTodayEventsCount(context, events);
		Storage.saveTodayFavEventsCount(context, favEvents);

		int newPosts = 0;
		c = resolver.query(GlomperStore.contentUri("user_visit_history_subscription"), null, null, null, null);
		if (c.moveToFirst()) {
			newPosts = c.getInt(0);
		}
		c.close();
		Storage.saveNewPostCount(context, newPosts);
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		listener.setMenuCounters();
	}
}
