package com.teldefen.malottery;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(4, java.util.concurrent.TimeUnit.SECONDS);
        assertNotNull(activity.getActionBar());
        System.out.println("URL " + org.robolectric.Shadows.shadowOf(activity.getContainer().getChildAt(0) instanceof android.webkit.WebView ? (android.webkit.WebView) activity.getContainer().getChildAt(0) : null));
    }
}
