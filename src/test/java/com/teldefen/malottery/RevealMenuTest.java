/*
 * Drives the reveal menu under Robolectric and checks the menu's showing state, the bar's title,
 * colours and icons, the loaded URL and the started activities. The helpers click the action bar's
 * title or a row of the current menu fragment, then idle the main looper so that the delayed work
 * the click queued runs before a test asserts. Row positions come from AppStart.menuLabels, so a
 * label's index there is taken as its place in the list view. One test parses colour XML through
 * MdiColorInfo and launches nothing.
 */
package com.teldefen.malottery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ListView;

import com.androidquery.util.XmlDom;
import com.teldefen.malottery.start.AppStart;
import com.teldefen.mdimobilelib.MdiColorInfo;
import com.teldefen.mdimobilelib.views.revealmenu.MdiRevealMenu;
import com.teldefen.mdinativeshelllib.DebugInfoActivity;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

public class RevealMenuTest extends AppTestBase {

    /**
     * Looked up anew on each call rather than kept in a field, so every assertion reads the menu
     * that AppStart gives for the current activity.
     */
    private MdiRevealMenu _menu() {
        return AppStart.revealMenu(activity);
    }

    private void _tapBar() {
        _menu().customActionBarTextView.performClick();
        // Moves the main looper's clock 500 ms ahead, so that the slide and any work the click
        // posted within that time have run before the caller checks the result.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    private void _tapItem(String label) {
        List<String> labels = AppStart.menuLabels(activity);
        ListView list = _menu().currentMenuFragment.getListView();
        // The row is found by the label's index in AppStart.menuLabels, which assumes the adapter
        // holds the rows in that order; a label not in the list gives -1.
        int position = labels.indexOf(label);
        // The row view is built fresh from the adapter, with no recycled view, and passed as the
        // clicked view; the position also serves as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    private String _title() {
        return _menu().customActionBarTextView.getText().toString();
    }

    @Test
    public void tappingTheBarTogglesTheMenuAndRestylesTheBar() {
        launchUpdated();
        assertFalse(_menu().isMenuShowing());

        _tapBar();
        assertTrue(_menu().isMenuShowing());
        assertEquals("Menu", _title());
        assertEquals(Color.parseColor("#FFEB3B"), _menu().customActionBarTextView.getCurrentTextColor());
        // The open bar has a top-to-bottom GradientDrawable, and the closed bar below has a
        // ColorDrawable, so each cast also checks which kind of background is set.
        GradientDrawable open = (GradientDrawable) _menu().customActionBar.getBackground();
        assertEquals(GradientDrawable.Orientation.TOP_BOTTOM, open.getOrientation());

        _tapBar();
        assertFalse(_menu().isMenuShowing());
        assertEquals(Color.parseColor("#B71C1C"), ((ColorDrawable) _menu().customActionBar.getBackground()).getColor());
        assertEquals(Typeface.BOLD, _menu().customActionBarTextView.getTypeface().getStyle());
        assertEquals(View.VISIBLE, _menu().menuIcon.getVisibility());
    }

    @Test
    public void aLeafLoadsItsPageAndClosesTheMenu() {
        launchUpdated();
        _tapBar();
        _tapItem("Second Chance Drawings");

        assertEquals("http://127.0.0.1:18765/site/promotions", loadedUrl());
        assertFalse(_menu().isMenuShowing());
    }

    @Test
    public void subMenusOpenAndGoBackByTheBackIconAndTheBackKey() {
        launchUpdated();
        _tapBar();
        _tapItem("Games");
        // Games opens a sub menu instead of loading a page: the list then shows its children, the
        // title takes its label and the back icon appears.
        assertEquals("[Winners, Promotions]", AppStart.menuLabels(activity).toString());
        assertEquals("Games", _title());
        assertEquals(View.VISIBLE, _menu().backIcon.getVisibility());

        _menu().backIcon.performClick();
        // This idles only the tasks already due, without moving the clock, which is enough to go
        // back one level.
        ShadowLooper.idleMainLooper();
        assertEquals("Home", AppStart.menuLabels(activity).get(0));
        assertEquals("Menu", _title());
        assertEquals(View.GONE, _menu().backIcon.getVisibility());

        _tapItem("Games");
        // The first back press inside the sub menu climbs to the root and leaves the menu open;
        // the second, at the root, closes the menu, so the test then waits 500 ms for the slide.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals("Home", AppStart.menuLabels(activity).get(0));
        assertTrue(_menu().isMenuShowing());
        activity.onBackPressed();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertFalse(_menu().isMenuShowing());

        // A leaf inside a sub menu loads its page and also puts the menu back on the root list, as
        // the first label shows.
        _tapBar();
        _tapItem("Games");
        _tapItem("Winners");
        assertEquals("http://127.0.0.1:18765/site/winners", loadedUrl());
        assertEquals("Home", AppStart.menuLabels(activity).get(0));
    }

    @Test
    public void fiveQuickTapsOnTheTitleOpenTheDebugScreen() {
        launch();
        // The five clicks come with no looper idling in between, so the clock stands still and all
        // of them count as quick taps.
        for (int i = 0; i < 5; i++) {
            _menu().customActionBarTextView.performClick();
        }
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DebugInfoActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.hasExtra("configEnviros"));
    }

    @Test
    public void theItemsFollowTheLoginState() {
        launch();
        List<String> loggedOut = AppStart.menuLabels(activity);
        assertTrue(loggedOut.contains("Log In"));
        assertFalse(loggedOut.contains("My Account") || loggedOut.contains("Log Out"));

        // Only the model's state changes here, with no tap or reload, and the labels that
        // AppStart.menuLabels reports follow it at once.
        model().setState("loggedIn");
        List<String> loggedIn = AppStart.menuLabels(activity);
        assertTrue(loggedIn.contains("My Account") && loggedIn.contains("Log Out"));
        assertFalse(loggedIn.contains("Log In"));
    }

    @Test
    public void colorsParseAsSolidOrGradient() throws Exception {
        MdiColorInfo solid = MdiColorInfo.createFromXml(new XmlDom("<bgColor>#102030</bgColor>"));
        assertFalse(solid.isGradient);
        assertEquals(Color.parseColor("#102030"), ((ColorDrawable) solid.getDrawable()).getColor());

        MdiColorInfo gradient = MdiColorInfo.createFromXml(new XmlDom("<bgColor><linearGradient>"
                + "<direction>Horizontal</direction><startColor>#FF0000</startColor></linearGradient></bgColor>"));
        assertTrue(gradient.isGradient);
        assertFalse(gradient.isVertical);
        assertEquals(Color.RED, gradient.gradientStart);
        // A gradient without a stopColor leaves gradientStop at 0, and the direction Horizontal
        // gives a LEFT_RIGHT drawable.
        assertEquals(0, gradient.gradientStop);
        assertEquals(GradientDrawable.Orientation.LEFT_RIGHT, ((GradientDrawable) gradient.getDrawable()).getOrientation());

        // With no direction the gradient is vertical, and the root tag's name does not matter,
        // since <c> parses as well as <bgColor>.
        assertTrue(MdiColorInfo.createFromXml(new XmlDom("<c><linearGradient/></c>")).isVertical);
        // A null node yields null instead of throwing.
        assertNull(MdiColorInfo.createFromXml(null));
        try {
            // Text that is not a colour must throw IllegalArgumentException; if it returns
            // instead, the AssertionError below is not caught by that handler and fails the test.
            MdiColorInfo.createFromXml(new XmlDom("<bgColor>teal-ish</bgColor>"));
            throw new AssertionError("an unknown colour parsed");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void subMenusTakeTheirParentsLookWhereTheyGiveNone() {
        launchUpdated();
        _tapBar();
        // The root fragment's font is read before tapping Games, because currentMenuFragment then
        // points to the sub menu's fragment.
        float rootSize = _menu().currentMenuFragment.cellFontSize;
        int rootStyle = _menu().currentMenuFragment.cellFontStyle;
        _tapItem("Games");
        assertEquals(16f, rootSize, 0);
        assertEquals(Typeface.BOLD, rootStyle);
        // The sub menu keeps the root's size of 16 and its bold style, while its cell background
        // is checked to be #303030.
        assertEquals(rootSize, _menu().currentMenuFragment.cellFontSize, 0);
        assertEquals(rootStyle, _menu().currentMenuFragment.cellFontStyle);
        assertEquals(Color.parseColor("#303030"), _menu().currentMenuFragment.cellBgColor.solidColor);
    }
}
