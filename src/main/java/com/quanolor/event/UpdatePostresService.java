package com.quanolor.event;

import android.content.Context;

public class UpdatePostresService {

    public static void start(final Context context) {
    }

    public static void cancel(final Context context) {
    }

    /**
     * derived from the same JSON as FILTER_JUST_EVENTS, so the two literals must stay identical;
     * String.hashCode is an int widened to long
     */
    public final static long FILTER_JUST_EVENTS_STREAM_ID = "{\"what\":[{\"dataIndex\":\"is_event\",\"value\":true}]}"
	    .hashCode();
    private final static String FILTER_JUST_EVENTS = "{\"what\":[{\"dataIndex\":\"is_event\",\"value\":true}]}";
}
