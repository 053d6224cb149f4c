package com.quanolor.event.streams;

/**
 * What a stream list shows. Stored by name in fragment arguments and commands.
 */
public enum StreamMode {
	NORMAL, EVENTS, EVENT_FEED, USER_EVENTS_FEED, USER_PLANS_FEED, PLACES_FEED, USER_POSTS_FEED
}
