/*
 * Simulates GCM deliveries to the app and checks what follows: token registration with the push
 * server, in-app alerts while the activity is in front, and notifications posted by
 * GcmSecondaryIntentService otherwise. _gcmDelivers sends the receive broadcast with an optional
 * payload. _runStartedService then runs any service the receiver started, since Robolectric only
 * records started services. A notification tap is replayed by handing its saved intent to the
 * activity through the controller.
 */
package com.teldefen.malottery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;

import com.teldefen.malottery.start.AppStart;
import com.teldefen.mdinativeshelllib.models.NativeShellAppModel;
import com.teldefen.mdinativeshelllib.pushnotifications.GcmSecondaryIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

public class PushTest extends AppTestBase {
    private static final String WINNERS = "http://127.0.0.1:18765/site/winners";
    /**
     * A url-type push: aps.alert is the text that is shown and sgi.url is the page that is opened.
     */
    private static final String URL_PUSH = "{\"aps\":{\"alert\":\"You won a prize!\"},"
            + "\"sgi\":{\"type\":\"url\",\"url\":\"" + WINNERS + "\"}}";

    private final Application _app = RuntimeEnvironment.getApplication();

    /** GCM delivers a message to the app as an ordered broadcast. */
    private void _gcmDelivers(String payload) {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // The category is the app's package name, which addresses the app's receiver.
        message.addCategory(_app.getPackageName());
        if (payload != null) {
            message.putExtra("payload", payload);
        }
        // the sender holds GCM's permission
        shadowOf(_app).grantPermissions("com.google.android.c2dm.permission.SEND");
        // The broadcast is ordered; idling the looper runs the receivers.
        _app.sendOrderedBroadcast(message, null);
        ShadowLooper.idleMainLooper();
    }

    /** Runs the service that the wakeful receiver started, if any; answers whether one ran. */
    private boolean _runStartedService() {
        // Null when no service was started, as when the activity in front shows the alert itself.
        Intent started = shadowOf(_app).getNextStartedService();
        if (started == null) {
            return false;
        }
        assertEquals(GcmSecondaryIntentService.class.getName(), started.getComponent().getClassName());
        // Creates the service and runs handleIntent directly on the test thread.
        Robolectric.buildIntentService(GcmSecondaryIntentService.class, started).create().handleIntent();
        return true;
    }

    private NotificationManager _notifications() {
        return (NotificationManager) _app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void theTokenReachesThePushServiceAndIsKept() {
        launch();
        // Registration runs in the background, so the test waits until the stored registration id
        // is non-empty.
        AppStart.waitFor(() -> !model().getPreferences().getString(NativeShellAppModel.PROPERTY_REG_ID, "").isEmpty());

        String token = model().getPushToken();
        assertTrue(token.startsWith("gcm:com.teldefen.malottery:"));
        assertEquals(token, server.pushTokens().get("a1b2c3d4e5f60789"));
        assertEquals(token, model().getPreferences().getString(NativeShellAppModel.PROPERTY_REG_ID, ""));
        assertTrue(events().contains("Push/Push Token Registration Succeeded"));
    }

    @Test
    public void inTheBackgroundAPushPostsANotificationWhoseTapOpensItsPage() {
        launch();
        // Pausing and stopping puts the app in the background, so the push takes the notification
        // path.
        activityController.pause().stop();

        _gcmDelivers(URL_PUSH);
        assertTrue(_runStartedService());
        Notification notification = shadowOf(_notifications()).getAllNotifications().get(0);
        assertEquals("You won a prize!", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("MA Lottery 2nd Chance", notification.extras.getString(Notification.EXTRA_TITLE));
        // Android 8 and later drop a notification without a channel from an app that targets 26 or later
        assertTrue(notification.getChannelId() != null || _app.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.O);

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // The tap's intent reaches the existing activity through newIntent, and the activity then
        // restarts and resumes.
        activityController.newIntent(tap).restart().resume();
        assertEquals(WINNERS, loadedUrl());
        // once only
        AppStart.finishPage(activity);
        activityController.pause().resume();
        // The payload extra is gone after the page opens, so a later resume does not open it
        // again.
        assertFalse(activity.getIntent().hasExtra("payload"));
    }

    @Test
    public void theNotificationOfASecondPushOpensItsOwnPage() {
        launch();
        activityController.pause().stop();
        _gcmDelivers(URL_PUSH);
        _runStartedService();
        _gcmDelivers(URL_PUSH.replace("/winners", "/promotions"));
        _runStartedService();

        // The notification at index 0 must open the second push's page, so each notification keeps
        // its own intent.
        Notification latest = shadowOf(_notifications()).getAllNotifications().get(0);
        activityController.newIntent(shadowOf(latest.contentIntent).getSavedIntent()).restart().resume();
        assertEquals("http://127.0.0.1:18765/site/promotions", loadedUrl());
    }

    @Test
    public void afterAnAppUpdateTheAppRegistersForPushAgain() throws Exception {
        launch();
        AppStart.waitFor(() -> !model().getPreferences().getString(NativeShellAppModel.PROPERTY_REG_ID, "").isEmpty());
        String firstToken = model().getPushToken();

        // Raising the installed version code makes the next launch see an app update.
        shadowOf(_app.getPackageManager()).getInternalMutablePackageInfo(_app.getPackageName()).versionCode++;
        relaunch();
        // Waits until the token has changed and the push server holds the new one.
        AppStart.waitFor(() -> !model().getPushToken().equals(firstToken)
                && model().getPushToken().equals(server.pushTokens().get("a1b2c3d4e5f60789")));
    }

    @Test
    public void inFrontAUrlPushShowsTheAlertWhoseShowButtonOpensItsPage() {
        launch();

        _gcmDelivers(URL_PUSH);
        // In front, a url push is handled in-app, so no service starts.
        assertFalse(_runStartedService());
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("You won a prize!", shadowOf(alert).getMessage().toString());
        // The Show button is the positive one.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(WINNERS, loadedUrl());
    }

    @Test
    public void inFrontOtherPushTypesGoToTheNotification() {
        launch();
        // A news-type push shows no alert in front; it starts the service, and exactly one
        // notification is posted.
        _gcmDelivers("{\"aps\":{\"alert\":\"New draw tonight\"},\"sgi\":{\"type\":\"news\"}}");
        assertNull(ShadowAlertDialog.getLatestDialog());
        assertTrue(_runStartedService());
        assertEquals(1, shadowOf(_notifications()).size());
    }

    @Test
    public void noPayloadBadJsonOrAnAlertThatIsNoTextPostsNothing() {
        launch();
        // in front, the in-app alert leaves it to the notification path
        _gcmDelivers(URL_PUSH.replace("\"You won a prize!\"", "{\"title\":\"Prize\",\"body\":\"You won!\"}"));
        // An alert that is an object instead of text gets no dialog; the service still runs, but
        // the final count shows it posts nothing.
        assertNull(ShadowAlertDialog.getLatestDialog());
        assertTrue(_runStartedService());

        activityController.pause().stop();
        // No payload, then text that is not JSON: the service runs for each but posts nothing.
        _gcmDelivers(null);
        _runStartedService();
        _gcmDelivers("{not json");
        _runStartedService();
        // Zero across all three cases, including the one delivered in front.
        assertEquals(0, shadowOf(_notifications()).size());
        // No delivery loaded the winners page.
        assertNotEquals(WINNERS, loadedUrl());
    }
}
