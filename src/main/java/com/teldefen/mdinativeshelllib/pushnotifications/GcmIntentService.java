/*
 * Turns a push message delivered to this service into a system notification that reopens the app's
 * launcher activity with the raw payload attached. onHandleIntent reads the "payload" extra, hands
 * it to _sendNotification, then releases the wake lock taken when the service was started with
 * startWakefulService. The payload must be JSON whose "aps" object carries a string "alert", e.g.
 * {"aps":{"alert":"Hi"}}; anything else is logged and dropped without a notification.
 * IntentService runs each intent on one worker thread, one after another.
 */
package com.teldefen.mdinativeshelllib.pushnotifications;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.teldefen.mdimobilelib.MdiUtils;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmSecondaryBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a
 * partial wake lock for this service while the service does its work. When the
 * service is finished, it calls {@code completeWakefulIntent()} to release the
 * wake lock.
 */
public class GcmIntentService extends IntentService {
    /**
     * Posting under an id that is already showing replaces that notification, so apps that use
     * this fixed id keep at most one of these notifications at a time.
     */
    public static final int NOTIFICATION_ID = 1;

    public GcmIntentService() {
        super("GcmSecondaryIntentService");
    }

    private static int value = 0;

    /**
     * The wake-lock release comes last so the device cannot sleep before the notification is
     * posted. completeWakefulIntent is a static WakefulBroadcastReceiver method that finds the
     * lock through the intent, so calling it through this class name still releases the lock held
     * for this intent.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        MdiUtils.log("=== GcmSecondaryIntentService.onHandleIntent");
        Bundle extras = intent.getExtras();
        String msg = extras.getString("payload");
        _sendNotification(msg);
        MdiUtils.log("=== GcmSecondaryIntentService.onHandleIntent complete");

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmSecondaryBroadcastReceiver.completeWakefulIntent(intent);
    }

    // Put the message into a notification and post it.
    private void _sendNotification(String payload) {

        MdiUtils.log("GcmSecondaryIntentService._sendNotification");

        if (payload != null) {
            // A parse failure leaves json null, which skips everything below.
            JSONObject json = null;
            try {
                json = new JSONObject(payload);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (json != null) {

                String msg = null;
                try {
                    // Only a string "alert" is handled. A missing "aps" or "alert" key, or an alert
                    // that is not a string, leaves msg null, so nothing is shown.
                    msg = (String) json.getJSONObject("aps").get("alert");
                } catch (JSONException | ClassCastException e) {
                    e.printStackTrace();
                }
                if (msg != null) {

                    NotificationManager mNotificationManager = (NotificationManager) this
                            .getSystemService(GcmIntentService.NOTIFICATION_SERVICE);

                    String packageName = getApplicationContext().getPackageName();

                    String appClass = null;
                    // The activity class comes from the package's launch intent, so tapping the
                    // notification opens the same activity the launcher would start.
                    Intent launchApp = getApplicationContext().getPackageManager().getLaunchIntentForPackage(
                            packageName);
                    appClass = launchApp.getComponent().getClassName();

                    MdiUtils.log("Creating payload intent. appClass is "+appClass);

                    Intent payloadIntent = null;
                    try {
                        payloadIntent = new Intent(
                                getApplicationContext(),
                                Class.forName(appClass));
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                    payloadIntent.putExtra("payload", payload);
                    // If that activity is already in the task, the activities above it are
                    // finished and it receives this intent through onNewIntent instead of being
                    // created again.
                    payloadIntent.setFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // The action and category match the launcher's own intent for the activity.
                    payloadIntent.setAction(Intent.ACTION_MAIN);
                    payloadIntent.addCategory(Intent.CATEGORY_LAUNCHER);

                    // Extras are ignored when intents are matched, so an existing matching
                    // PendingIntent is updated to carry this payload.
                    PendingIntent contentIntent = PendingIntent.getActivity(
                            getApplicationContext(), 0,
                            payloadIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    try {
                        PackageManager pm = getPackageManager();
                        // The package info only feeds the log line; a NameNotFoundException here
                        // skips posting.
                        PackageInfo pinfo = pm.getPackageInfo(getPackageName(), 0);
                        MdiUtils.log("Creating notification. app_name) is "+pinfo.packageName);
                        String app_name = getApplicationContext().getString(MdiUtils.getResourceIdByName(getPackageName(), "string", "app_name"));
                        int iconId = MdiUtils.getResourceIdByName(getPackageName(), "drawable", "ic_stat_gcm");
                        // BigTextStyle shows the whole alert when the notification is expanded,
                        // while setContentText gives the collapsed one-line text; auto-cancel
                        // removes the notification once it is tapped.
                        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                                getApplicationContext())
                                .setSmallIcon(iconId)
                                .setContentTitle(app_name)
                                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                                .setAutoCancel(true)
                                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                                .setContentText(msg);
                        mBuilder.setContentIntent(contentIntent);

                        Random rand = new Random();

                        // nextInt(8999) returns 0 to 8998, so ids run from 1000 to 9998; a draw of
                        // 42 gives id 1042. Distinct ids let notifications stack instead of
                        // replacing each other, though two draws can repeat by chance.
                        int randomNum = rand.nextInt((9999 - 1000)) + 1000;

                        // Only this one hard-coded package gets random ids; every other package
                        // reuses NOTIFICATION_ID.
                        if(packageName.equalsIgnoreCase("com.teldefen.ncel")) {
                            mNotificationManager.notify(randomNum, mBuilder.build());
                        }
                        else {
                            mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
                        }

                        MdiUtils.log("GcmSecondaryIntentService._sendNotification completed");

                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }


                }
            }
        }
    }
}
