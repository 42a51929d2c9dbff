/*
 * Drives the app's Cordova plugin the way the page's script would, through the WebView's Cordova
 * bridge, after AppTestBase launches the app. _call fetches the bridge once by reflection and
 * performs the gap_init handshake to learn its secret. It then sends each action with a fresh
 * callback id. Answers given at once come back directly; later answers, such as a scan result, are
 * pulled by _laterAnswers after the main looper is idled. Scanning tests feed the started
 * CaptureActivity's result back to the app's activity, then check the answer and the analytics
 * events.
 */
package com.teldefen.malottery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.apache.cordova.CordovaBridge;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import scanner.CaptureActivity;

public class CordovaPluginTest extends AppTestBase {
    /**
     * Numbers the calls so each gets a distinct callback id ending in 1, 2, and so on; the first
     * call of a test is callback 1, which the scan answer is matched against.
     */
    private int _callbacks;
    private CordovaBridge _bridge;
    /**
     * Secret returned by gap_init; every jsExec and jsRetrieveJsMessages call must present it.
     */
    private int _secret;

    /** The page's script calls the plugin through the app's bridge; answers what comes back at once. */
    private String _call(String action, String args) throws Exception {
        if (_bridge == null) {
            // The bridge is private to the injected _cordovaNative interface, so reflection reads
            // its bridge field.
            Object api = shadowOf(webView()).getJavascriptInterface("_cordovaNative");
            Field field = api.getClass().getDeclaredField("bridge");
            field.setAccessible(true);
            _bridge = (CordovaBridge) field.get(api);
            // as cordova.js starts: the bridge's secret, with online events telling of later answers
            _secret = Integer.parseInt(_bridge.promptOnJsPrompt("http://127.0.0.1:18765/site/home", "", "gap_init:0"));
        }
        String answer = _bridge.jsExec(_secret, "SgiNativeShellCordovaPlugin", action,
                "SgiNativeShellCordovaPlugin" + (++_callbacks), args);
        // A null answer means nothing came back at once; it becomes an empty string so callers can
        // use contains.
        return (answer == null) ? "" : answer;
    }

    /** Answers that came later, as the page's script fetches them. */
    private String _laterAnswers() throws Exception {
        // Runs work posted to the main looper first, so results it produces are queued before they
        // are retrieved.
        ShadowLooper.idleMainLooper();
        String answers = _bridge.jsRetrieveJsMessages(_secret, true);
        return (answers == null) ? "" : answers;
    }

    /** The scanner stand-in: the user types a code and taps Scan, or taps Cancel. */
    private Intent _scan(Intent request, String code) {
        Activity scanner = Robolectric.buildActivity(CaptureActivity.class, request).setup().get();
        ViewGroup layout = (ViewGroup) scanner.findViewById(android.R.id.content);
        // The scanner's content holds one layout; its children at positions 1, 2 and 3 are the
        // code field, the Scan button and the Cancel button.
        ViewGroup views = (ViewGroup) layout.getChildAt(0);
        if (code != null) {
            ((EditText) views.getChildAt(1)).setText(code);
            ((Button) views.getChildAt(2)).performClick();
        } else {
            ((Button) views.getChildAt(3)).performClick();
        }
        // Scan and Cancel both finish with RESULT_OK; a cancel is told apart by the result
        // intent's contents, not by the code.
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        return shadowOf(scanner).getResultIntent();
    }

    private void _autofocus(boolean present) {
        // The plugin checks this feature before it opens the scanner; when the feature is absent,
        // the user is warned first, as the last scan test shows.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, present);
    }

    @Test
    public void getDeviceUdidAnswersTheDeviceId() throws Exception {
        launch();
        assertTrue(_call("getDeviceUdid", "[]").contains("a1b2c3d4e5f60789"));
    }

    @Test
    public void getMobileGatewayInfoAnswersTheRegistration() throws Exception {
        launchUpdated();
        String registrationId = server.devices().keySet().iterator().next();
        String answer = _call("getMobileGatewayInfo", "[]");
        assertTrue(answer, answer.contains("\"deviceRegId\":\"" + registrationId + "\""));
        assertTrue(answer.contains("\"sig\":\""));
    }

    @Test
    public void changePromotionSetsThePromotion() throws Exception {
        launch();
        _call("changePromotion", "[\"Spring Bonus\"]");
        assertEquals("Spring Bonus", activity.promoString);
    }

    @Test
    public void scanBarcodeAnswersWhatTheScannerRead() throws Exception {
        launch();
        _autofocus(true);

        // Starts the scanner; the immediate answer is ignored, and the result arrives later under
        // callback id 1.
        _call("scanBarcode", "[]");
        // the page asks for something else while the scanner is open
        assertTrue(_call("getDeviceUdid", "[]").contains("a1b2c3d4e5f60789"));
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), request.getComponent().getClassName());
        assertEquals(Arrays.asList("QR_CODE", "CODE_128"), request.getStringArrayListExtra("formats"));
        assertEquals("1", request.getStringExtra("direction"));
        assertEquals("0.8", request.getStringExtra("scanAreaWidth"));

        // Hands the scanner's result back, as if the scanner activity had returned to the app's
        // activity.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, _scan(request, "123456789"));
        String answer = _laterAnswers();
        // The answer is keyed to callback 1, the scanBarcode call, not to the getDeviceUdid call
        // made in between.
        assertTrue(answer, answer.contains(" SgiNativeShellCordovaPlugin1 {\"result\":\"123456789\",\"format\":\"QR_CODE\"}"));
        assertTrue(events().contains("Scanner/Scanning Initiated"));
        assertTrue(events().contains("Scanner/Scanning Success"));
    }

    @Test
    public void aCancelledOrFailedScanAnswersAnEmptyResult() throws Exception {
        launch();
        _autofocus(true);

        _call("scanBarcode", "[]");
        Intent request = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, _scan(request, null));
        // A Cancel click still returns RESULT_OK, and the answer has an empty result and the
        // USER_CANCELLED format.
        assertTrue(_laterAnswers().contains("{\"result\":\"\",\"format\":\"USER_CANCELLED\"}"));
        assertTrue(events().contains("Scanner/Scanning Canceled"));

        _call("scanBarcode", "[]");
        request = shadowOf(activity).getNextStartedActivity();
        // RESULT_CANCELED with no data counts as a failure: both fields are empty and a failure
        // event is logged.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertTrue(_laterAnswers().contains("{\"result\":\"\",\"format\":\"\"}"));
        assertTrue(events().contains("Scanner/Scanning Failure"));
    }

    @Test
    public void withoutAutofocusTheUserIsWarnedFirst() throws Exception {
        launch();
        _autofocus(false);

        _call("scanBarcode", "[]");
        // Without autofocus, nothing is started until the warning's positive button is tapped.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        AlertDialog warning = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Camera Warning", shadowOf(warning).getTitle().toString());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the scanner start that follows the click run.
        ShadowLooper.idleMainLooper();
        assertEquals(CaptureActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anUnknownActionIsRefused() throws Exception {
        launch();
        String answer = _call("fly", "[]");
        // An unknown action gets an error answer that contains F07.
        assertTrue(answer, answer.contains(" F07 "));
    }
}
