package com.teldefen.malottery.start;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;

import com.androidquery.util.XmlDom;
import com.teldefen.malottery.MainActivity;
import com.teldefen.mdimobilelib.views.revealmenu.MdiRevealMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

/**
 * The start: does the host's part for the app under Robolectric. It starts the stand-in servers,
 * creates MainActivity, plays the web engine's part for the pages that the app loads, runs the
 * looper past the splash, and reports what shows: a PNG of the window (target/screenshot.png),
 * the URL that the web view loaded, the action bar's title and the reveal menu's labels.
 * Its helpers serve the tests too.
 */
public class AppStart {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Host.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Host {
        @Test
        public void start() throws IOException {
            StubServer server = StubServer.forProject(new File(".")).start();
            try {
                MainActivity activity = launch();
                finishPage(activity);
                // the dynamic config update that resume started
                waitFor(() -> server.requests().contains("GET /config/images/android/menu/home.png"));
                ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
                waitFor(() -> menuLabels(activity).contains("Second Chance Drawings"));

                File png = new File("target/screenshot.png");
                screenshot(activity, png);
                System.out.println("Screenshot: " + png.getAbsolutePath());
                System.out.println("Web view URL: " + shadowOf(webView(activity)).getLastLoadedUrl());
                System.out.println("Action bar: " + revealMenu(activity).customActionBarTextView.getText());
                System.out.println("Menu: " + menuLabels(activity));
                System.out.println("Push token at the push service: " + server.pushTokens().values());
            } finally {
                server.stop();
            }
        }
    }

    /** The device's part, then the app's start: the launcher intent creates, starts and resumes MainActivity. */
    public static ActivityController<MainActivity> launchController() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60789");
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    public static MainActivity launch() {
        return launchController().get();
    }

    public static WebView webView(MainActivity activity) {
        ViewGroup container = activity.getContainer();
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof WebView) {
                return (WebView) container.getChildAt(i);
            }
        }
        throw new IllegalStateException("no web view in the wrapper");
    }

    public static MdiRevealMenu revealMenu(MainActivity activity) {
        return (MdiRevealMenu) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The labels that the reveal menu's current level lists. */
    public static List<String> menuLabels(MainActivity activity) {
        ShadowLooper.idleMainLooper();
        List<String> labels = new ArrayList<>();
        ListAdapter adapter = revealMenu(activity).currentMenuFragment.getListAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            labels.add(((XmlDom) adapter.getItem(i)).child("label").text());
        }
        return labels;
    }

    /** Plays the web engine: the page last asked for starts and finishes loading. */
    public static String finishPage(MainActivity activity) {
        ShadowLooper.idleMainLooper();
        WebView webView = webView(activity);
        String url = shadowOf(webView).getLastLoadedUrl();
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        ShadowLooper.idleMainLooper();
        return url;
    }

    /** Runs the main looper until the condition holds: library I/O answers from other threads. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.nanoTime() + Duration.ofSeconds(15).toNanos();
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out waiting");
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void screenshot(MainActivity activity, File file) throws IOException {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
