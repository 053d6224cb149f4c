package com.quanolor.event.ui.activities.streams;

import android.view.View;

/**
 * Implemented by the activity hosting stream fragments: it shares one loader and one stream
 * manager between them and lets them keep horizontal swipes in their own views.
 */
public interface StreamFragmentownerDelegate {

	StreamAsyncQueryHandler getStreamLoader();

	StreamManager getStreamManager();

	void setScrollableArea(View... views);
}
