package com.melvevex.memevoicevk.utils;

import com.melvevex.apphelpers.NetUtils;

/**
 * Requests to the app's own servers (config, promos, memes, speechkit): the body of the answer, or
 * null when the request fails.
 */
public class NetUtilsApp {

    public static String getRequest(String url) {
        return NetUtils.getRequest(url);
    }

    /** keyValues: key, value, key, value, ... sent as a form. */
    public static String postRequest(String url, String... keyValues) {
        return NetUtils.postRequest(url, keyValues);
    }
}
