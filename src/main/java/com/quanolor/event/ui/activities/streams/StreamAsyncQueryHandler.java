package com.quanolor.event.ui.activities.streams;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.quanolor.event.GlomperLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Loader shared by the stream fragments of one activity. A query's cookie is the requesting list;
 * its result goes to onStreamsQueryComplete (token 16) or onMetadataQueryComplete (token 32) on
 * the UI thread. Unlike AsyncQueryHandler, cancelOperation tells how many queries will never
 * complete, so the callers can release their progress count.
 */
public class StreamAsyncQueryHandler {

	private static final GlomperLogger log = GlomperLogger.getLogger();

	private static final int TOKEN_STREAMS = 16;
	private static final int TOKEN_METADATA = 32;

	private final QuickAsyncQueryHandler handler;
	/** Queries started and neither delivered nor cancelled yet; touched on the UI thread only. */
	private final List<PendingQuery> pending = new ArrayList<PendingQuery>();

	public StreamAsyncQueryHandler(ContentResolver cr) {
		handler = new QuickAsyncQueryHandler(cr) {
			@Override
			protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
				deliver((PendingQuery) cookie, cursor);
			}
		};
	}

	public void startQuery(int token, IAutoRefreshList list, Uri uri, String[] projection, String selection,
			String[] selectionArgs, String orderBy) {
		PendingQuery query = new PendingQuery(token, list);
		pending.add(query);
		handler.startQuery(token, query, uri, projection, selection, selectionArgs, orderBy);
	}

	/** Inserts report nothing back. */
	public void startInsert(int token, Object cookie, Uri uri, ContentValues values) {
		handler.startInsert(token, cookie, uri, values);
	}

	/**
	 * Cancels every undelivered query with this token and returns their number. A query that is
	 * already running cannot be stopped; its cursor is closed and dropped when it arrives.
	 */
	public int cancelOperation(int token) {
		handler.cancelOperation(token);
		int count = 0;
		for (Iterator<PendingQuery> it = pending.iterator(); it.hasNext();) {
			if (it.next().token == token) {
				it.remove();
				count++;
			}
		}
		return count;
	}

	private void deliver(PendingQuery query, Cursor cursor) {
		if (!pending.remove(query)) {
			if (cursor != null) {
				cursor.close();
			}
			return;
		}
		if (cursor == null) {
			// The lists expect a cursor, so a failed query only ends its share of the progress.
			log.w("Stream query %d returned no cursor", query.token);
			query.list.setProgress(false, false);
		} else if (query.token == TOKEN_STREAMS) {
			query.list.onStreamsQueryComplete(cursor);
		} else if (query.token == TOKEN_METADATA) {
			query.list.onMetadataQueryComplete(cursor);
		} else {
			cursor.close();
		}
	}

	private static class PendingQuery {

		final int token;
		final IAutoRefreshList list;

		PendingQuery(int token, IAutoRefreshList list) {
			this.token = token;
			this.list = list;
		}
	}
}
