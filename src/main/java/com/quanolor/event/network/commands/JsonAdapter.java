/*
 * Base of the adapters that map a server answer, given as a JSON array or as a single object, onto
 * a Values row set.
 */
package com.quanolor.event.network.commands;

import com.quanolor.event.GlomperLogger;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a server answer into the ContentValues rows to store.
 */
public abstract class JsonAdapter {

	protected static final GlomperLogger log = GlomperLogger.getLogger();

	/**
	 * One parser serves every adapter; JsonDateParser keeps a SimpleDateFormat per thread.
	 */
	private static final JsonDateParser jsonDateParser = new JsonDateParser();

	public abstract Values toContentValues(JSONArray array) throws JSONException;

	public abstract Values toContentValues(JSONObject json) throws JSONException;

	protected Date parseJsonDate(String date) {
		return jsonDateParser.parseJsonDate(date);
	}
}
