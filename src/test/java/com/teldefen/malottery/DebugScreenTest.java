/*
 * Checks the debug screen and its config screen as reached from the app's reveal menu.
 * _openDebugScreen clicks the menu's Debug Menu item, checks that DebugInfoActivity was started,
 * and builds that activity from the intent. _openConfigScreen goes one step further, through
 * btnConfig, to DynamicConfigActivity. Views are found by resource name through _view. Config
 * tests wait for the model's isConfigUpdating flag to clear before they read the status, menu
 * labels or server requests.
 */
package com.teldefen.malottery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.teldefen.malottery.start.AppStart;
import com.teldefen.mdinativeshelllib.DebugInfoActivity;
import com.teldefen.mdinativeshelllib.DynamicConfigActivity;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

public class DebugScreenTest extends AppTestBase {

    private View _view(Activity screen, String name) {
        // getIdentifier answers 0 for an unknown name, so a misspelt name leaves nothing to find.
        return screen.findViewById(screen.getResources().getIdentifier(name, "id", screen.getPackageName()));
    }

    /** Opens the debug screen from the reveal menu's debug item. */
    private Activity _openDebugScreen() {
        AppStart.revealMenu(activity).toggle(false);
        List<String> labels = AppStart.menuLabels(activity);
        ListView list = AppStart.revealMenu(activity).currentMenuFragment.getListView();
        // The item is looked up by label, so menu items added above it do not shift the test;
        // indexOf answers -1 if the label is missing.
        int position = labels.indexOf("Debug Menu");
        // performItemClick needs a row view, made here from the adapter, plus the position and an
        // id equal to it.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DebugInfoActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric only records the started intent, so the debug activity is built and set up
        // from it here.
        return Robolectric.buildActivity(DebugInfoActivity.class, intent).setup().get();
    }

    private Activity _openConfigScreen() {
        Activity debug = _openDebugScreen();
        _view(debug, "btnConfig").performClick();
        Intent intent = shadowOf(debug).getNextStartedActivity();
        // Builds the config activity from the intent that the Config button recorded.
        return Robolectric.buildActivity(DynamicConfigActivity.class, intent).setup().get();
    }

    /** Debug screen, Config: the environment at the given position, with these credentials, then Update. */
    private void _updateConfig(int environment, String password) {
        Activity config = _openConfigScreen();

        Spinner environments = (Spinner) _view(config, "dyconfSpinner");
        // The config screen offers exactly two environments; position 1 is the one whose secure
        // config needs credentials.
        assertEquals(2, environments.getAdapter().getCount());
        environments.setSelection(environment);
        // Idling lets the spinner's selection callback run before the credentials are typed.
        ShadowLooper.idleMainLooper();
        ((EditText) _view(config, "dynconfUsername")).setText(StubServer.CONFIG_USER);
        ((EditText) _view(config, "dynconfPassword")).setText(password);
        _view(config, "btn_dynconfUpdate").performClick();
        // Update closes the config screen at once while the download goes on in the background,
        // hence the wait that follows.
        assertTrue(config.isFinishing());
        AppStart.waitFor(() -> !model().isConfigUpdating());
    }

    private String _status() {
        return model().getEnvironmentInfo().get("Dynamic Config Status");
    }

    @Test
    public void theDebugScreenListsTheEnvironment() {
        launchUpdated();
        // The push token arrives asynchronously, so the test waits for it before the debug text,
        // which includes the token, is built.
        AppStart.waitFor(() -> !model().getPushToken().isEmpty());
        // The device registered with the gateway on the updated launch is the first one the server
        // recorded.
        String registrationId = server.devices().keySet().iterator().next();

        String info = ((TextView) _view(_openDebugScreen(), "txtDebugInfo")).getText().toString();
        assertTrue(info, info.contains("Dynamic Config Status: Idle (last update succeeded)."));
        assertTrue(info.contains("Config URL: http://127.0.0.1:18765/config/config.xml"));
        assertTrue(info.contains("Push Token: " + model().getPushToken()));
        assertTrue(info.contains("UDID: a1b2c3d4e5f60789"));
        assertTrue(info.contains("SGI Gateway Device ID: " + registrationId));
    }

    @Test
    public void eMailHandsOnTheInfoAndTheLog() {
        launch();
        Activity debug = _openDebugScreen();
        _view(debug, "btnEmail").performClick();

        // The mail intent carries the environment info followed by the log text, and the log must
        // mention the library's name.
        Intent mail = shadowOf(debug).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.startsWith("SGI Native Shell SDK Environment Info"));
        assertTrue(text.contains("Detailed logs below:"));
        assertTrue(text, text.contains("MdiMobileLib"));
    }

    @Test
    public void configWithAnEnvironmentAndItsCredentialsLoadsThatConfig() {
        launchUpdated();
        // Environment 1 with the right password fetches the secure config, whose menu includes
        // Staging Drawings.
        _updateConfig(1, StubServer.CONFIG_PASSWORD);

        assertEquals("Idle (last update succeeded).", _status());
        assertTrue(server.requests().contains("GET /secure/config.xml"));
        assertTrue(AppStart.menuLabels(activity).contains("Staging Drawings"));
    }

    @Test
    public void aWrongPasswordKeepsTheConfigAndTheStatusSaysWhy() {
        launchUpdated();
        // A wrong password leaves the earlier config in place, shown by its Second Chance Drawings
        // item, while the status names the failed address and the error.
        _updateConfig(1, "wrong");

        assertTrue(_status(), _status().startsWith(
                "Config xml download failed: http://127.0.0.1:18765/secure/config.xml, Error:"));
        assertTrue(AppStart.menuLabels(activity).contains("Second Chance Drawings"));
    }

    @Test
    public void configWithNoAddressResetsTheConfigAndRegistersPushAgain() {
        launchUpdated();
        AppStart.waitFor(() -> !model().getPushToken().isEmpty());
        String firstToken = model().getPushToken();

        Activity config = _openConfigScreen();
        ((EditText) _view(config, "dynconfUrl")).setText("");
        _view(config, "btn_dynconfUpdate").performClick();
        assertTrue(config.isFinishing());
        // A new token that the push server has also recorded shows that push registration ran
        // again.
        AppStart.waitFor(() -> !model().getPushToken().equals(firstToken)
                && server.pushTokens().containsValue(model().getPushToken()));
        assertFalse(model().isConfigDataDownloaded());
        assertFalse(AppStart.menuLabels(activity).contains("Second Chance Drawings"));
    }

    @Test
    public void urlLoadsATypedAddress() {
        launch();
        _view(_openDebugScreen(), "btnUrl").performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("http://127.0.0.1:18765/site/winners");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 100 ms of looper time lets the load start before the URL is read.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals("http://127.0.0.1:18765/site/winners", loadedUrl());
    }
}
