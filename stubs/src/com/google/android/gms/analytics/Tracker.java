/*
 * Stand-in for Google Analytics' Tracker, which no registry here serves: it keeps the hits it is
 * given in memory and sends nothing.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private final String trackingId;
    private String screenName;
    private final List<Map<String, String>> hits = new ArrayList<>();

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> stored = new HashMap<>(hit);
        if (screenName != null) {
            stored.put("screenName", screenName);
        }
        hits.add(stored);
    }
}
