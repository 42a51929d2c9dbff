/*
 * Handles push messages like the other service but has two display paths, chosen by the
 * application package name. One hard-coded package gets a custom RemoteViews layout and a random
 * id for each message; every other package gets the standard big-text notification under one fixed
 * id. Both paths parse the "payload" extra as JSON, read aps.alert and attach the raw payload to
 * an intent for the app's launcher activity. onHandleIntent stores the package name in a field
 * before choosing a path, and _sendNotification reads that field, so it must only run after that
 * assignment.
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
import android.view.View;
import android.widget.RemoteViews;

import com.teldefen.mdimobilelib.MdiUtils;
import com.teldefen.mdinativeshelllib.R;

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
public class GcmSecondaryIntentService extends IntentService {
    public static final int NOTIFICATION_ID = 1;
    /**
     * Set at the start of each onHandleIntent and read by the notification paths. IntentService
     * runs both on its single worker thread, so the write always comes before the reads.
     */
    String packageName;

    public GcmSecondaryIntentService() {
        super("GcmSecondaryIntentService");
    }

    private static int value = 0;

    @Override
    protected void onHandleIntent(Intent intent) {
        MdiUtils.log("=== GcmSecondaryIntentService.onHandleIntent");
        Bundle extras = intent.getExtras();

        packageName = getApplicationContext().getPackageName();

        String msg = extras.getString("payload");
        // The match ignores case; only this single package takes the custom-layout path.
        if(packageName.equalsIgnoreCase("com.teldefen.ncel")) {
            _NCELsendNotification(msg);
        }
        else {
            _sendNotification(msg);
        }
        MdiUtils.log("=== GcmSecondaryIntentService.onHandleIntent complete");

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmSecondaryBroadcastReceiver.completeWakefulIntent(intent);
    }

    // Put the message into a custom-layout notification and post it.
    private void _NCELsendNotification(String payload) {

        // This path logs the same tag as _sendNotification, so the log alone does not show which
        // path ran.
        MdiUtils.log("GcmSecondaryIntentService._sendNotification");

        if (payload != null) {
            JSONObject json = null;
            try {
                json = new JSONObject(payload);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (json != null) {

                // Either fulltext (string alert) or title and body (object alert) are filled. The
                // display step below chooses its layout by whether fulltext is null.
                String fulltext = null;
                String title = null;
                String body = null;

                String app_name = getApplicationContext().getString(MdiUtils.getResourceIdByName(getPackageName(), "string", "app_name"));

                try {
                    JSONObject jobject = json.getJSONObject("aps");
                    // "alert" is either a plain string or an object with title and body
                    if (((json.getJSONObject("aps").get("alert")).getClass()).equals(String.class)) {
                        fulltext = (String) json.getJSONObject("aps").get("alert");
                    }
                    else {
                        JSONObject jobjectAlert = jobject.getJSONObject("alert");
                        // get throws JSONException when a key is missing, which jumps to the
                        // catch; a missing "title" therefore leaves body null as well. In
                        // org.json, JSONObject.NULL.equals(null) is true, so an explicit JSON null
                        // keeps the field null. For example,
                        // {"aps":{"alert":{"title":"A","body":"B"}}} gives title "A" and body "B".
                        if (!jobjectAlert.get("title").equals(null)) {
                            title = (String) jobjectAlert.get("title");
                        }
                        if (!jobjectAlert.get("body").equals(null)) {
                            body = (String) jobjectAlert.get("body");
                        }
                    }
                } catch (JSONException e) {
                    // A missing "aps" or "alert" ends up here with all three texts null. The
                    // notification is still posted, taking the title/body branch with null texts.
                    e.printStackTrace();
                }
                String appClass = null;
                Intent launchApp = getApplicationContext().getPackageManager().getLaunchIntentForPackage(
                        packageName);
                // The launcher activity of this package becomes the target of the notification
                // tap.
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
                // Clear-top with single-top brings an existing instance of the activity forward,
                // and it receives this intent through onNewIntent.
                payloadIntent.setFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                );
                payloadIntent.setAction(Intent.ACTION_MAIN);
                payloadIntent.addCategory(Intent.CATEGORY_LAUNCHER);

                // Extras are ignored when intents are matched, so an existing matching
                // PendingIntent is updated to carry this payload.
                PendingIntent pi = PendingIntent.getActivity(
                        getApplicationContext(), 0,
                        payloadIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                try {
                    RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.customnotification_new);
                    Notification notify = null;
                    NotificationCompat.Builder builder  = new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.ic_stat_gcm)
                            .setAutoCancel(true)
                            .setContentIntent(pi)
                            .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                            .setContent(remoteViews);

                    // The left image always shows the app's launcher icon, whatever the message
                    // says.
                    remoteViews.setImageViewResource(R.id.imagenotileft, R.drawable.ic_launcher);

                    // For a string alert, the title view is hidden and the whole text goes into
                    // the body view.
                    if(fulltext!=null) {
                        remoteViews.setViewVisibility(R.id.title, View.GONE);
                        remoteViews.setTextViewText(R.id.body, fulltext);
                    }
                    else {
                        // For an object alert, the title view is shown again, because the
                        // RemoteViews may carry no earlier visibility state.
                        remoteViews.setViewVisibility(R.id.title, View.VISIBLE);
                        remoteViews.setTextViewText(R.id.title, title);
                        remoteViews.setTextViewText(R.id.body, body);
                    }

                    NotificationManager mNotificationManager =
                            (NotificationManager) this.getSystemService(GcmIntentService.NOTIFICATION_SERVICE);

                    // Random id so that notifications do not replace each other
                    Random rand = new Random();
                    // The id falls in 1000 to 9998 (nextInt(8999) plus 1000), so messages stack
                    // instead of replacing one another. Every message still shares the
                    // request-code-0 PendingIntent, so tapping an older notification delivers the
                    // latest payload.
                    int randomNum = rand.nextInt((9999 - 1000)) + 1000;

                    notify = builder.build();

                    mNotificationManager.notify(randomNum, notify);

                    MdiUtils.log("GcmSecondaryIntentService._sendNotification completed");

                } catch (Exception e) {
                    // Any exception from building or posting the notification is caught here, so a
                    // failure is only logged and the wake lock is still released.
                    e.printStackTrace();
                }
            }
        }
    }

    // Put the message into a notification and post it.
    private void _sendNotification(String payload) {

        MdiUtils.log("GcmSecondaryIntentService._sendNotification");

        if (payload != null) {
            JSONObject json = null;
            try {
                json = new JSONObject(payload);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (json != null) {

                String msg = null;
                try {
                    // Only a string "alert" is used here. A missing "aps" or "alert" key, or an
                    // alert that is not a string, is caught and leaves msg null, so nothing is shown.
                    msg = (String) json.getJSONObject("aps").get("alert");
                } catch (JSONException | ClassCastException e) {
                    e.printStackTrace();
                }
                if (msg != null) {

                    NotificationManager mNotificationManager = (NotificationManager) this
                            .getSystemService(GcmIntentService.NOTIFICATION_SERVICE);

                    String appClass = null;
                    // This reads the packageName field assigned in onHandleIntent.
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
                    payloadIntent.setFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    payloadIntent.setAction(Intent.ACTION_MAIN);
                    payloadIntent.addCategory(Intent.CATEGORY_LAUNCHER);

                    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
                    // replaces its extras with this payload.
                    PendingIntent contentIntent = PendingIntent.getActivity(
                            getApplicationContext(), 0,
                            payloadIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    try {
                        PackageManager pm = getPackageManager();
                        // The package info only feeds the log line; a NameNotFoundException skips
                        // posting.
                        PackageInfo pinfo = pm.getPackageInfo(getPackageName(), 0);
                        MdiUtils.log("Creating notification. app_name) is "+pinfo.packageName);
                        String app_name = getApplicationContext().getString(MdiUtils.getResourceIdByName(getPackageName(), "string", "app_name"));
                        int iconId = MdiUtils.getResourceIdByName(getPackageName(), "drawable", "ic_stat_gcm");
                        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                                getApplicationContext())
                                .setSmallIcon(iconId)
                                .setContentTitle(app_name)
                                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                                .setAutoCancel(true)
                                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                                .setContentText(msg);
                        mBuilder.setContentIntent(contentIntent);

                        // The fixed id makes each new message replace the one already shown.
                        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

                        MdiUtils.log("GcmSecondaryIntentService._sendNotification completed");

                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }


                }
            }
        }
    }
}
