package com.quanolor.event.ui.activities.streams;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;

/**
 * The platform's AsyncQueryHandler made concrete: queries and updates run on its worker thread and
 * the callbacks, empty by default, arrive on the constructing thread. A delivered cursor belongs
 * to the callback.
 */
public class QuickAsyncQueryHandler extends AsyncQueryHandler {

	public QuickAsyncQueryHandler(ContentResolver cr) {
		super(cr);
	}
}
