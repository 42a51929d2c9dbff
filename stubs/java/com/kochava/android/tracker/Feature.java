/*
 * Each tracker copies its settings into a static list; getStarted returns a copy made under the
 * same lock.
 */
package com.kochava.android.tracker;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Kochava's attribution tracker: starting one records its settings on this device
 * (the log and getStarted()); nothing is sent.
 */
public class Feature {
    public static final class INPUTITEMS {
        public static final String KOCHAVA_APP_ID = "kochava_app_id";
    }

    private static final List<Map<String, Object>> _started = new ArrayList<Map<String, Object>>();
    private static boolean _debug;

    public Feature(Context context, HashMap<String, Object> datamap) {
        synchronized (_started) {
            _started.add(new HashMap<String, Object>(datamap));
        }
        Log.i("Kochava", "attribution tracker started for " + context.getPackageName() + ": " + datamap);
    }

    public static void enableDebug(boolean debug) {
        _debug = debug;
        Log.i("Kochava", "debug " + (debug ? "on" : "off"));
    }

    public static List<Map<String, Object>> getStarted() {
        synchronized (_started) {
            return new ArrayList<Map<String, Object>>(_started);
        }
    }
}
