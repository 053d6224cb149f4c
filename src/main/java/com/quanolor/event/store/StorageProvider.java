/*
 * Exposes the app's default SharedPreferences through a content provider whose URIs carry a value
 * type and a key as their two path segments. insert writes each ContentValues entry under its own
 * key with the matching typed put and commits. delete clears every preference, and query reads one
 * key back as a one-column cursor. A URI that does not fit the two-segment pattern under the
 * storage authority is rejected with IllegalArgumentException. The type segment only steers how
 * query reads a value, while insert picks the put method from each value's runtime class.
 */
package com.quanolor.event.store;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.quanolor.event.GlomperLogger;

import java.util.Map;

public class StorageProvider extends ContentProvider {

	private static final GlomperLogger log = GlomperLogger.getLogger();

	public static final Uri CONTENT_URI = GlomperStore.STORAGE_CONTENT_URI;
	
	public static final String KEY = "key";
	public static final String TYPE = "type";
	public static final String STRING_TYPE = "string";
	public static final String BOOLEAN_TYPE = "boolean";
	public static final String INTEGER_TYPE = "integer";
	public static final String LONG_TYPE = "long";
	public static final String FLOAT_TYPE = "float";

	/**
	 * The low four bits carry the item-or-dir kind read by getType; 1 | 1 << 16 equals 65537,
	 * whose low four bits give 1, an item.
	 */
	private static final int MATCH_DATA = 1 | 1 << 16;
	private static final int MATCH_TYPE_MASK = 0xF;
	private static final int MATCH_TYPE_ITEM = 1;
	private static final int MATCH_TYPE_DIR = 2;
	private static final UriMatcher matcher = new UriMatcher(
			UriMatcher.NO_MATCH);
	static {
		matcher.addURI("com.quanolor.event.store.storage", "*/*",
				MATCH_DATA);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		final String type;
		// NO_MATCH is -1, whose low four bits are 15, so an unmatched URI falls to the default and
		// throws.
		switch (matcher.match(uri) & MATCH_TYPE_MASK) {
		case MATCH_TYPE_ITEM: {
			type = "vnd.android.cursor.item/vnd.com.quanolor.event.store.storage.item";
			break;
		}
		case MATCH_TYPE_DIR: {
			type = "vnd.android.cursor.dir/vnd.com.quanolor.event.store.storage.dir";
			break;
		}
		default:
			throw new IllegalArgumentException("Unsupported uri " + uri);
		}
		return type;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		switch (matcher.match(uri)) {
		case MATCH_DATA: {			
			final SharedPreferences.Editor prefsWriter = PreferenceManager
					.getDefaultSharedPreferences(this.getContext().getApplicationContext()).edit();
			// Clears the whole preference file, not a single key; the selection, its arguments and
			// the key segment are not consulted.
			prefsWriter.clear();
			prefsWriter.commit();
			break;
		}
		default:
			throw new IllegalArgumentException("Unsupported uri " + uri);
		}
		return 0;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		switch (matcher.match(uri)) {
		case MATCH_DATA: {			
			final SharedPreferences.Editor prefsWriter = PreferenceManager
					.getDefaultSharedPreferences(this.getContext().getApplicationContext()).edit();
			// An entry of any other class throws before commit, so entries already staged are
			// discarded with the editor. A null value goes through putString, which
			// SharedPreferences treats as removing the key.
			for (final Map.Entry<String, Object> entry : values.valueSet()) {
				final Object value = entry.getValue();
				final String key = entry.getKey();
				if (value instanceof Long) {
					prefsWriter.putLong(key, (Long) value);
				} else if (value instanceof Integer) {
					prefsWriter.putInt(key, (Integer) value);
				} else if (value instanceof Float) {
					prefsWriter.putFloat(key, (Float) value);
				} else if (value instanceof Boolean) {
					prefsWriter.putBoolean(key, (Boolean) value);
				} else if (value instanceof String) {
					prefsWriter.putString(key, (String) value);
				} else if (value == null) {
					prefsWriter.putString(key, null);
				} else {
					throw new IllegalArgumentException("Unsupported type "
							+ uri);
				}
			}
			// commit writes synchronously, so the values are visible to a following query.
			prefsWriter.commit();
			break;
		}
		default:
			throw new IllegalArgumentException("Unsupported uri " + uri);
		}
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		switch (matcher.match(uri)) {
		case MATCH_DATA: {
			final String type = uri.getPathSegments().get(0);
			final String key = uri.getPathSegments().get(1);
			// The cursor's single column is named after the key itself, and a missing key yields
			// this cursor with no rows rather than null.
			final MatrixCursor cursor = new MatrixCursor(new String[] { key });
			final SharedPreferences prefsReader = PreferenceManager
					.getDefaultSharedPreferences(this.getContext().getApplicationContext());
			if (prefsReader.contains(key)) {
				MatrixCursor.RowBuilder builder = cursor.newRow();
				final Object value;
				// The type segment must match how the value was stored, and booleans come back as
				// the integer 1 or 0. An unknown type throws only when the key exists; a missing
				// key returns the empty cursor without checking the type.
				if (STRING_TYPE.equals(type)) {
					value = prefsReader.getString(key, null);
				} else if (BOOLEAN_TYPE.equals(type)) {
					value = prefsReader.getBoolean(key, false) ? 1 : 0;
				} else if (INTEGER_TYPE.equals(type)) {
					value = prefsReader.getInt(key, 0);
				} else if (LONG_TYPE.equals(type)) {
					value = prefsReader.getLong(key, 0L);
				} else if (FLOAT_TYPE.equals(type)) {
					value = Float.valueOf(prefsReader.getFloat(key, 0));
				} else {
					throw new IllegalArgumentException("Unsupported type "
							+ uri);
				}
				builder.add(value);
			}
			return cursor;
		}
		default:
			throw new IllegalArgumentException("Unsupported uri " + uri);
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}
}
