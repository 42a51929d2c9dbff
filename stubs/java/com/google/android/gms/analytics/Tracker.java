package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Analytics tracker of one property: each hit gets the property id ("tid") and
 * the current screen name ("cd") and is recorded by GoogleAnalytics.
 */
public class Tracker {
    private final GoogleAnalytics _analytics;
    private final String _propertyId;
    private String _screenName;
    private boolean _advertisingIdCollection;

    Tracker(GoogleAnalytics analytics, String propertyId) {
        _analytics = analytics;
        _propertyId = propertyId;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        _advertisingIdCollection = enabled;
    }

    public void setScreenName(String screenName) {
        _screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        hit.put("tid", _propertyId);
        hit.put("aip", _advertisingIdCollection ? "0" : "1");
        if (_screenName != null) {
            hit.put("cd", _screenName);
        }
        _analytics.record(hit);
    }
}
