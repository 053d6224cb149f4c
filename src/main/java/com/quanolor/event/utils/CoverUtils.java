/*
 * Maps an event type code to cover artwork in three drawable forms (rounded icon, background and
 * icon) and to a numeric cover id, which is then formatted into a default cover URL. Each mapper
 * starts from a party default and overrides it inside a switch. Any unlisted code, including 1003
 * and 1008, therefore gets the default.
 */
package com.quanolor.event.utils;

import android.content.res.Resources;

import com.quanolor.event.R;

public class CoverUtils {

    /**
     * Example: type 1005 returns cover_exhibition_main, while 1004 and 1011 both return the sport
     * drawable.
     */
    public static int getCoverRoundedIconResId(int type) {
        int icon = R.drawable.cover_party_main;
        switch(type) {
            case 1001:
                icon = R.drawable.cover_concert_main;
                break;
            case 1002:
                icon = R.drawable.cover_meetup_main;
                break;
            case 1004:
                icon = R.drawable.cover_sport_main;
                break;
            case 1005:
                icon = R.drawable.cover_exhibition_main;
                break;
            case 1006:
                icon = R.drawable.cover_conference_main;
                break;
            case 1007:
                icon = R.drawable.cover_festival_main;
                break;
            case 1009: icon = R.drawable.cover_drinks_main;
                break;
            case 1010:
                icon = R.drawable.cover_eat_main;
                break;
            case 1011:
                icon = R.drawable.cover_sport_main;
                break;
            case 1012:
                icon = R.drawable.cover_watch_main;
                break;
            case 1013:
                icon = R.drawable.cover_coffee_main;
                break;
        }
        return icon;
    }

    /**
     * Covers the same codes as getCoverIconResId, so a background and an icon of the same theme
     * are returned for every type; 1014 gives the travel pair.
     */
    public static int getCoverBgResId(int type) {
        int icon = R.drawable.event_cover_bg_party_main;
        switch(type){
            case 1001: icon = R.drawable.event_cover_bg_concert_main; break;
            case 1002: icon = R.drawable.event_cover_bg_meetup_main; break;
            case 1004: icon = R.drawable.event_cover_bg_sport_main; break;
            case 1005: icon = R.drawable.event_cover_bg_exhibition_main; break;
            case 1006: icon = R.drawable.event_cover_bg_conference_main; break;
            case 1007: icon = R.drawable.event_cover_bg_festival_main; break;
            case 1009: icon = R.drawable.event_cover_bg_drinks_main; break;
            case 1010: icon = R.drawable.event_cover_bg_eat_main; break;
            case 1011: icon = R.drawable.event_cover_bg_sport_main; break;
            case 1012: icon = R.drawable.event_cover_bg_watch_main;break;
            case 1013: icon = R.drawable.event_cover_bg_coffee_main;break;
            case 1014: icon = R.drawable.event_cover_bg_travel_main;break;
        }

        return icon;
    }

    public static int getCoverIconResId(int type) {
        int icon = R.drawable.icon_event_cover_party_main;
        switch(type){
            case 1001: icon = R.drawable.icon_event_cover_concert_main; break;
            case 1002: icon = R.drawable.icon_event_cover_meetup_main; break;
            case 1004: icon = R.drawable.icon_event_cover_sport_main; break;
            case 1005: icon = R.drawable.icon_event_cover_exhibition_main; break;
            case 1006: icon = R.drawable.icon_event_cover_conference_main; break;
            case 1007: icon = R.drawable.icon_event_cover_festival_main; break;
            case 1009: icon = R.drawable.icon_event_cover_drinks_main; break;
            case 1010: icon = R.drawable.icon_event_cover_eat_main; break;
            case 1011: icon = R.drawable.icon_event_cover_sport_main;break;
            case 1012: icon = R.drawable.icon_event_cover_watch_main;break;
            case 1013: icon = R.drawable.icon_event_cover_coffee_main;break;
            case 1014: icon = R.drawable.icon_event_cover_travel_main;break;
        }

        return icon;
    }

    /**
     * Unlisted codes yield 2, and 1004 and 1011 share 22. No case returns 0, so getDefaultCoverUrl
     * always builds a URL.
     */
    public static int getCoverId(int type){
        int icon = 2;
        switch(type){
            case 1001: icon = 8; break;
            case 1002: icon = 3; break;
            case 1004: icon = 22; break;
            case 1005: icon = 4; break;
            case 1006: icon = 9; break;
            case 1007: icon = 23; break;
            case 1009: icon = 6; break;
            case 1010: icon = 5; break;
            case 1011: icon = 22; break;
            case 1012: icon = 10; break;
            case 1013: icon = 1; break;
        }

        return icon;
    }

    /**
     * A coverId of 0 gives null instead of a URL. Otherwise the event_cover_url_path format
     * receives the host_url string and the id as its two arguments, in that order.
     */
    public static String buildDefaultCoverUrl(Resources res, int coverId) {
        return coverId == 0? null : String.format(res.getString(R.string.event_cover_url_path),
                                                    res.getString(R.string.host_url), coverId);
    }
    
    /**
     * Example: type 1002 maps to cover id 3, which is formatted together with the host into the
     * URL; an unknown type maps to id 2.
     */
    public static String getDefaultCoverUrl(Resources res, int type) {
        return buildDefaultCoverUrl(res, getCoverId(type));
    }
}
