/*
 * Checks a first and a later launch of the app's main activity: the splash shown over the first
 * page, the menu, the launch event and the analytics start, and then the action bar once the
 * splash leaves. _splash scans the activity's container for a splash view and answers null once it
 * has been removed.
 */
package com.teldefen.malottery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.View;

import com.kochava.android.tracker.Feature;
import com.teldefen.malottery.start.AppStart;
import com.teldefen.mdimobilelib.views.splashscreen.MdiSplashScreen;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

public class LaunchTest extends AppTestBase {

    private MdiSplashScreen _splash() {
        for (int i = 0; i < activity.getContainer().getChildCount(); i++) {
            View child = activity.getContainer().getChildAt(i);
            if (child instanceof MdiSplashScreen) {
                return (MdiSplashScreen) child;
            }
        }
        return null;
    }

    @Test
    public void launchShowsTheSplashThenTheFirstPageWithTheMenu() {
        int eventsBefore = events().size();
        // The times taken around launch bound the splash's start: idling to 2.9 s after
        // beforeLaunch stays before its end, and idling to 3 s after afterLaunch goes past it.
        long beforeLaunch = SystemClock.uptimeMillis();
        launch();
        long afterLaunch = SystemClock.uptimeMillis();

        assertEquals("http://127.0.0.1:18765/site/first", loadedUrl());
        assertTrue(_splash() != null && _splash().getVisibility() == View.VISIBLE);
        // The action bar stays hidden while the splash shows.
        assertFalse(activity.getActionBar().isShowing());
        List<String> labels = AppStart.menuLabels(activity);
        assertTrue(labels.containsAll(Arrays.asList("Home", "Log In", "Games", "Follow Us")));
        assertEquals("Debug Menu", labels.get(labels.size() - 1));
        // Only the events added by this launch are searched.
        assertTrue(events().subList(eventsBefore, events().size()).contains("General/App Launched"));
        // The most recently started tracker's app id is checked.
        assertEquals("YOUR_KOCHAVA_APP_ID", Feature.getStarted().get(Feature.getStarted().size() - 1)
                .get(Feature.INPUTITEMS.KOCHAVA_APP_ID));

        // shown for 3 s from its start
        ShadowLooper.idleMainLooper(beforeLaunch + 2900 - SystemClock.uptimeMillis(), TimeUnit.MILLISECONDS);
        assertTrue(_splash() != null);
        ShadowLooper.idleMainLooper(afterLaunch + 3000 - SystemClock.uptimeMillis(), TimeUnit.MILLISECONDS);
        assertTrue(_splash() == null);
        assertTrue(activity.getActionBar().isShowing());
        assertEquals("MA Lottery", AppStart.revealMenu(activity).customActionBarTextView.getText().toString());
    }

    @Test
    public void laterLaunchesOpenTheHomePage() throws Exception {
        launch();
        activity.finish();
        // Clears the model's singleton so the second launch builds its model afresh from stored
        // state.
        _setStatic(com.teldefen.mdinativeshelllib.models.NativeShellAppModel.class, "_instance", null);

        launch();
        // A later launch opens the home page instead of the first page.
        assertEquals("http://127.0.0.1:18765/site/home", loadedUrl());
    }
}
