package com.google.android.gms.gcm;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Cloud Messaging: register hands out a registration token that it makes for
 * the app. Messages reach the app as the broadcast com.google.android.c2dm.intent.RECEIVE, which
 * whoever plays the push service sends.
 */
public class GoogleCloudMessaging {
    private final Context _context;

    private GoogleCloudMessaging(Context context) {
        _context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    public String register(String... senderIds) throws IOException {
        String token = "gcm:" + _context.getPackageName() + ":" + UUID.randomUUID();
        Log.i("GoogleCloudMessaging", "registered " + token);
        return token;
    }
}
