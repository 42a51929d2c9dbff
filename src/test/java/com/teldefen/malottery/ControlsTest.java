/*
 * Exercises the overlay menu, drop-down, curtain and spinner views under Robolectric with native
 * graphics. ControlsExample builds each view on one shared screen and wires it to a Recorder,
 * whose calls list keeps every delegate callback in order. Each test drives a view through clicks,
 * taps and main-looper idling, then checks visibility, child counts and the exact sequence of
 * recorded calls.
 */
package com.teldefen.malottery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.teldefen.malottery.start.ControlsExample;
import com.teldefen.malottery.start.ControlsExample.Recorder;
import com.teldefen.mdimobilelib.R;
import com.teldefen.mdimobilelib.views.MdiCurtain;
import com.teldefen.mdimobilelib.views.MdiSpinner;
import com.teldefen.mdimobilelib.views.overlaymenu.MdiOverlayMenu;
import com.teldefen.mdimobilelib.views.overlaymenu.MdiOverlayMenuPagerAdapter;
import com.teldefen.mdimobilelib.views.simpledropdown.MdiSimpleDropDown;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ControlsTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own screen and
     * recorder and no recorded calls carry over between tests.
     */
    private final Activity _screen = ControlsExample.screen();
    private final Recorder _delegate = new Recorder();

    @Test
    public void theOverlayMenuOpensFromItsButtonAndReportsTheButtonTapped() throws Exception {
        MdiOverlayMenu menu = ControlsExample.overlayMenu(_screen, _delegate);
        // A fresh pager adapter over the menu is used only to read the page count; the example
        // menu must span exactly two pages.
        assertEquals(2, new MdiOverlayMenuPagerAdapter(menu).getCount());
        assertFalse(menu.isOpen());

        // The view with id 2000 is clicked as the menu's opening button, so this id must match the
        // one ControlsExample assigns.
        menu.findViewById(2000).performClick();
        // Opening is animated, so a second of main-looper time lets it finish before isOpen is
        // checked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(menu.isOpen());
        ((ViewGroup) menu.getPages().get(0).getChildAt(0)).getChildAt(2).performClick();
        // The hide callbacks come before the show callbacks, and the last entry carries the tapped
        // button's target.
        assertEquals(Arrays.asList("menuWillHide", "menuDidHide", "menuWillShow", "menuDidShow",
                "buttonEngaged http://127.0.0.1:18765/site/game3"), _delegate.calls);
    }

    @Test
    public void anOverlayMenuWithNoOrEmptyOrientationSitsAtTheBottom() throws Exception {
        // An absent orientation and an empty orientation element must both fall back to the bottom
        // layout.
        for (String orientation : new String[] { "", "<orientation/>" }) {
            MdiOverlayMenu menu = ControlsExample.overlayMenu(_screen, _delegate, orientation, "0.25");
            // Bottom placement stacks the menu's parts vertically.
            assertEquals(LinearLayout.VERTICAL, menu.getOrientation());
            assertEquals(2, menu.getChildCount()); // the main button's strip, then the first page
        }
    }

    @Test
    public void aPageHoldsOneRowWhenLessThanHalfARowFits() throws Exception {
        // At a size of 0.75, less than half a row fits, so each page keeps one row and the items
        // spread over two pages.
        MdiOverlayMenu menu = ControlsExample.overlayMenu(_screen, _delegate, "<orientation>bottom</orientation>", "0.75");
        assertEquals(2, menu.getPages().size());
    }

    @Test
    public void theDropDownListsItsItemsAndReportsTheOneChosen() {
        MdiSimpleDropDown dropDown = ControlsExample.dropDown(_screen, _delegate);
        // The list stays hidden until the drop-down's button is clicked.
        assertEquals(View.GONE, dropDown.getListView().getVisibility());

        dropDown.findViewById(R.id.mdiDdButton).performClick();
        assertEquals(View.VISIBLE, dropDown.getListView().getVisibility());
        assertEquals(3, dropDown.getListView().getAdapter().getCount());
        // Position 2 is the last of the three items; picking it reports listWillActivate first,
        // then the item's label and value.
        ControlsExample.pick(dropDown.getListView(), 2);
        assertEquals(Arrays.asList("listWillActivate", "itemSelected Lucky for Life lucky 2"), _delegate.calls);
        // Choosing an item closes the list again.
        assertEquals(View.GONE, dropDown.getListView().getVisibility());
        // and it opens again
        assertEquals(View.VISIBLE, dropDown.findViewById(R.id.mdiDdButton).getVisibility());
    }

    @Test
    public void theCurtainFadesInReportsATapAndLeavesWhenFadedOut() {
        MdiCurtain curtain = ControlsExample.curtain(_screen, _delegate);
        curtain.show();
        // The fade-in is animated; a second of looper time lets alpha reach 1.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1f, curtain.getAlpha(), 0);

        ControlsExample.tap(curtain);
        assertEquals(Arrays.asList("curtain tapped"), _delegate.calls);

        curtain.hide();
        // Once the fade-out ends, the curtain leaves the layout by going GONE.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, curtain.getVisibility());
    }

    @Test
    public void theSpinnerShowsOverTheContentUntilDismissed() {
        ViewGroup content = (ViewGroup) _screen.findViewById(android.R.id.content);
        int before = content.getChildCount();
        // show attaches the spinner as one more child of the activity's content view.
        MdiSpinner spinner = MdiSpinner.show(_screen);
        assertEquals(before + 1, content.getChildCount());
        spinner.dismiss();
        // A second dismiss must be harmless: the child count returns to its earlier value, not one
        // below it.
        spinner.dismiss();
        assertEquals(before, content.getChildCount());
    }
}
