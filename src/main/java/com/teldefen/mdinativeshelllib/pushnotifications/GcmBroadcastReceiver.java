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
 * go back to sleep in the transition.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        MdiUtils.log("=== GcmBroadcastReceiver.onReceive");
        // The component is rebuilt from this app's own package name, so the broadcast is delivered
        // to GcmIntentService instead of its original target.
        ComponentName comp = new ComponentName(context.getPackageName(),
                GcmIntentService.class.getName());
        MdiUtils.log("changed intent component intent on to: "+comp);
        // Start the service, keeping the device awake while it is launching.
        startWakefulService(context, (intent.setComponent(comp)));
        // Reports success for the ordered broadcast once the wakeful service start has been
        // requested.
        setResultCode(Activity.RESULT_OK);
    }
}
