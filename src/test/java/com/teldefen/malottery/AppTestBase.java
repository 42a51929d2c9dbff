package com.teldefen.malottery;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.teldefen.malottery.start.AppStart;
import com.teldefen.mdimobilelib.MdiWebViewController;
import com.teldefen.mdinativeshelllib.models.NativeShellAppModel;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

/**
 * Starts the stand-in servers and the app as its launcher does; the app's singletons start anew.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected StubServer server;
    protected MainActivity activity;
    protected ActivityController<MainActivity> activityController;

    @Before
    public void startServers() throws Exception {
        _setStatic(NativeShellAppModel.class, "_instance", null);
        _setStatic(NativeShellAppModel.class, "googlePlayDialogDisplayed", false);
        server = createServer();
        server.start();
    }

    protected StubServer createServer() throws Exception {
        return StubServer.forProject(new File("."));
    }

    @After
    public void stopServers() {
        // ends the activity's Cordova load timers, which would otherwise fire in a later test
        if (activityController != null) {
            activityController.destroy();
        }
        server.stop();
    }

    static void _setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Launches the app and plays the web engine for its first page. */
    protected MainActivity launch() {
        activityController = AppStart.launchController();
        activity = activityController.get();
        AppStart.finishPage(activity);
        return activity;
    }

    /** The system ends the app's process after the user leaves it; the launcher starts it again. */
    protected MainActivity relaunch() throws Exception {
        activityController.pause().stop().destroy();
        _setStatic(NativeShellAppModel.class, "_instance", null);
        return launch();
    }

    /** Launches the app and waits for the config update that its resume starts. */
    protected MainActivity launchUpdated() {
        launch();
        awaitConfigUpdate();
        return activity;
    }

    /** Waits for the config update that the app's resume starts. */
    protected void awaitConfigUpdate() {
        AppStart.waitFor(() -> model().isConfigDataDownloaded() && !model().isConfigUpdating());
        ShadowLooper.idleMainLooper();
    }

    protected NativeShellAppModel model() {
        return NativeShellAppModel.getSharedInstance();
    }

    protected WebView webView() {
        return AppStart.webView(activity);
    }

    protected MdiWebViewController controller() {
        return (MdiWebViewController) shadowOf(webView()).getWebViewClient();
    }

    protected String loadedUrl() {
        ShadowLooper.idleMainLooper();
        return shadowOf(webView()).getLastLoadedUrl();
    }

    protected File downloadedConfig() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "mdiDynamicConfig/config.xml");
    }

    /** The analytics events ("category/action") sent so far. */
    protected static List<String> events() {
        List<String> events = new ArrayList<>();
        for (Map<String, String> hit : GoogleAnalytics.getInstance(null).getHits()) {
            if ("event".equals(hit.get("t"))) {
                events.add(hit.get("ec") + "/" + hit.get("ea"));
            }
        }
        return events;
    }
}
