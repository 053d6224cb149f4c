package com.quanolor.event.ui.activities.streams;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.widget.ResourceCursorAdapter;

/**
 * Cursor adapter of the stream lists. It is told the list's scroll state and reports content
 * changes to the owning fragment.
 */
public abstract class ScrollableAdapter extends ResourceCursorAdapter {

	public interface ContentChangedListener {
		void onContentChanged();
	}

	private ContentChangedListener changedListener;

	public ScrollableAdapter(Context context, int layout, Cursor c, boolean autoRequery) {
		super(context, layout, c, autoRequery);
	}

	public abstract void onScrollStateChanged(int scrollState);

	/** The context given to the constructor, i.e. the hosting activity. */
	public Context getContext() {
		return mContext;
	}

	public Resources getResources() {
		return mContext.getResources();
	}

	public void setOnChangedListener(ContentChangedListener listener) {
		changedListener = listener;
	}

	@Override
	protected void onContentChanged() {
		super.onContentChanged();
		if (changedListener != null) {
			changedListener.onContentChanged();
		}
	}
}
