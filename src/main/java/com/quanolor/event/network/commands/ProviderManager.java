package com.quanolor.event.network.commands;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.net.Uri;

import java.util.ArrayList;

/**
 * Builds provider batch operations.
 */
public class ProviderManager {

	/**
	 * Adds one insert on uri per row. The uri is kept whole, so its query and fragment flags
	 * (tryToUpdate, skipnotify, doNotDownload) reach the provider's insert. A null array and null
	 * rows add nothing.
	 */
	public static void bulkInsert(ArrayList<ContentProviderOperation> operations, Uri uri, ContentValues[] values) {
		if (values == null) {
			return;
		}
		for (ContentValues v : values) {
			if (v != null) {
				operations.add(ContentProviderOperation.newInsert(uri).withValues(v).build());
			}
		}
	}
}
