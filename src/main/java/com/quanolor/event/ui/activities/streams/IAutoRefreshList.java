package com.quanolor.event.ui.activities.streams;

import android.database.Cursor;

import com.quanolor.event.streams.StreamMode;

/**
 * A stream list as StreamManager and StreamAsyncQueryHandler see it.
 */
public interface IAutoRefreshList {

	long getStreamId();

	boolean isGroup();

	long getLocalPostId();

	long getRemotePostId();

	StreamMode getMode();

	/** The filter JSON sent with the events feed request. */
	String getFilter();

	void setProgress(boolean inProgress);

	void setProgress(boolean inProgress, boolean updateTime);

	void hideNoPostMsg();

	void onFirstLoaded(boolean endOfStream);

	void onOlderLoaded(boolean endOfStream);

	/** Result of the stream query (token 16); never null. */
	void onStreamsQueryComplete(Cursor cursor);

	/** Result of the stream metadata query (token 32); never null. */
	void onMetadataQueryComplete(Cursor cursor);
}
