/*
 * Builds the mobile OAuth login URL for the Facebook dialog. The redirect, display mode, scope and
 * token response type go into a HashMap, which genParamString joins as key=value pairs after the
 * client_id.
 */
package com.quanolor.event.fb;

import java.util.HashMap;
import java.util.Map;

public class FbUtils {
    private static final String FACEBOOK_URL = "https://m.facebook.com";

    /**
     *
     * @param redirect_url - Returning url
     * @param appId - Application ID
     * @return URL of the OAuth login dialog
     */
    public static String createLoginUrl(String redirect_url, String appId) {
        // client_id is placed first with a trailing '&' so that the generated pairs can be
        // appended directly.
        String full_location = FACEBOOK_URL + "/dialog/oauth?client_id=" + appId + "&";

        Map<String, String> GET_PARAMETERS = new HashMap<String, String>();
        GET_PARAMETERS.put("redirect_uri", redirect_url);
        GET_PARAMETERS.put("display", "touch");
        GET_PARAMETERS.put("scope", "publish_stream,manage_friendlists");
        GET_PARAMETERS.put("response_type", "token");

        full_location += genParamString(GET_PARAMETERS);
        return full_location;
    }

    /**
     * Joins entries as key=value separated by '&', in HashMap iteration order, which is not fixed.
     * Keys and values are appended as given.
     */
    private static String genParamString(Map<String, String> params) {
        StringBuffer buf = new StringBuffer();

        for (Map.Entry<String, String> e : params.entrySet()) {
            buf.append(e.getKey()).append("=").append(e.getValue());
            buf.append("&");
        }

        // Removes the '&' after the last pair.
        if (buf.length() > 0) {
            buf.deleteCharAt(buf.length() - 1);
        }

        return buf.toString();
    }
}
