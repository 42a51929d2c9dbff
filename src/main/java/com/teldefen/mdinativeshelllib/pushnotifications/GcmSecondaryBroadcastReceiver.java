package com.teldefen.mdinativeshelllib.pushnotifications;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.teldefen.mdimobilelib.MdiUtils;

/**
 * This {@code WakefulBroadcastReceiver} takes care of creating and managing a
 * partial wake lock for your app. It passes off the work of processing the GCM
 * message to an {@code IntentService}, while ensuring that the device does not
 * go back to sleep in the transition. The {@code IntentService} calls
 * {@code GcmSecondaryBroadcastReceiver.completeWakefulIntent()} when it is ready to
 * release the wake lock.
 */
public class GcmSecondaryBroadcastReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        MdiUtils.log("=== GcmSecondaryBroadcastReceiver.onReceive");
        // This is the same redirect as the primary receiver, but to GcmSecondaryIntentService.
        // That service must call completeWakefulIntent on this class to release the wake lock
        // taken here.
        ComponentName comp = new ComponentName(context.getPackageName(),
                GcmSecondaryIntentService.class.getName());
        MdiUtils.log("changed intent component intent on to: "+comp);
        // Start the service, keeping the device awake while it is launching.
        startWakefulService(context, (intent.setComponent(comp)));
        // Marks the ordered broadcast as handled after the wakeful service start.
        setResultCode(Activity.RESULT_OK);
    }
}
