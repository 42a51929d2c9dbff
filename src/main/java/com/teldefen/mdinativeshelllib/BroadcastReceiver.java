/*
 * Turns an incoming push broadcast into an in-app alert. onReceive reads the "payload" extra as
 * JSON, takes the message from aps.alert, and acts only when sgi.type is "url". Any missing or
 * unreadable step ends the call without a dialog. The dialog's "Show" button hands the original
 * intent to the shared NativeShellActivity, and the broadcast is then aborted.
 */
package com.teldefen.mdinativeshelllib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.teldefen.mdimobilelib.MdiUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class BroadcastReceiver
        extends android.content.BroadcastReceiver {

    /**
     * Dialog raised by the latest onReceive on this instance, kept so that a newer notification
     * can cancel it first.
     */
    private AlertDialog _notificationAlert;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only one alert is kept at a time: an older one still held is cancelled before the new
        // payload is read, even if the new one then shows nothing.
        if (_notificationAlert != null) {
            _notificationAlert.cancel();
            _notificationAlert = null;
        }

        String payload = intent.getExtras().getString("payload");

        if (payload == null) {
            MdiUtils.log("Received Push Notification with empty payload!");
            return;
        }

        // decode payload
        JSONObject json = null;
        try {
            json = new JSONObject(payload);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (json == null) {
            return;
        }

        // get the alert message
        String msg = null;
        try {
            // Expects a payload such as {"aps":{"alert":"Hi"},"sgi":{"type":"url"}}. A non-string
            // alert leaves msg null, like a missing one.
            msg = (String) json.getJSONObject("aps").get("alert");
        } catch (JSONException | ClassCastException e) {
            e.printStackTrace();
        }
        if (msg == null) {
            return;
        }

        // get type
        String type = null;
        try {
            type = (String) json.getJSONObject("sgi").get("type");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (type == null) {
            return;
        }
        // Case is ignored, so "URL" and "Url" pass; every other type is dropped without a dialog.
        if (!type.equalsIgnoreCase("url")) {
            return;
        }

        String btnTitle = "Show";

        // create a simple AlertDialog to show the message
        final Intent theIntent = intent;
        _notificationAlert = new AlertDialog.Builder(context)
                .setTitle("Notification Alert")
                .setMessage(msg)
                .setPositiveButton(btnTitle, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The intent passed here is the broadcast one, with its payload extra
                        // intact.
                        NativeShellActivity.getSharedInstance().checkForNotification(theIntent);
                    }
                })
                .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();

        // abort broadcast, we display our own
        abortBroadcast();
    }
}
