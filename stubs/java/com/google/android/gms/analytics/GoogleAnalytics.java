package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Analytics (Play services): the hits are recorded on this device, in the log
 * and in a list that getHits() reads, and sent nowhere.
 */
public class GoogleAnalytics {
    private static GoogleAnalytics _instance;
    private final List<Map<String, String>> _hits = new ArrayList<Map<String, String>>();

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (_instance == null) {
            _instance = new GoogleAnalytics();
        }
        return _instance;
    }

    public Tracker newTracker(String propertyId) {
        return new Tracker(this, propertyId);
    }

    public synchronized List<Map<String, String>> getHits() {
        return new ArrayList<Map<String, String>>(_hits);
    }

    synchronized void record(Map<String, String> hit) {
        Log.i("GoogleAnalytics", "hit " + hit);
        _hits.add(new HashMap<String, String>(hit));
    }
}
