/*
 * Builds the library's controls that the app leaves unused on a bare Robolectric activity and
 * drives each one the way a user would. A single Recorder serves as the delegate for all of them.
 * Host.run makes the screen first. Then, for each control, it builds the control, touches it, lets
 * the looper run, prints the recorded calls and clears them, so each printed line shows only that
 * control's calls. The static builders add their control to the activity's content view, so screen
 * must run before any of them.
 */
package com.teldefen.malottery.start;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.androidquery.util.XmlDom;
import com.teldefen.mdimobilelib.R;
import com.teldefen.mdimobilelib.views.IMdiCurtainDelegate;
import com.teldefen.mdimobilelib.views.MdiCurtain;
import com.teldefen.mdimobilelib.views.MdiSpinner;
import com.teldefen.mdimobilelib.views.overlaymenu.IMdiOverlayMenuDelegate;
import com.teldefen.mdimobilelib.views.overlaymenu.MdiOverlayMenu;
import com.teldefen.mdimobilelib.views.overlaymenu.MdiOverlayMenuPagerAdapter;
import com.teldefen.mdimobilelib.views.simpledropdown.IMdiSimpleDropDownDelegate;
import com.teldefen.mdimobilelib.views.simpledropdown.MdiSimpleDropDown;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.xml.sax.SAXException;

/**
 * An example of the library's controls that the app doesn't use, under Robolectric like the app:
 * the overlay menu (with its pager adapter), the drop-down, the curtain and the spinner, each with
 * a delegate that reports what the control did. Its builders serve the tests too.
 */
public class ControlsExample {

    /**
     * Runs Host as a JUnit test from a plain main method, prints each failure's stack trace to
     * standard error and exits with 1 if any test failed, else 0.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Host.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** A delegate for every control that notes what it is told. */
    public static class Recorder implements IMdiOverlayMenuDelegate, IMdiSimpleDropDownDelegate, IMdiCurtainDelegate {
        /**
         * Holds one string per callback, in the order the callbacks arrive; because one Recorder
         * serves every control, the caller clears it between controls.
         */
        public final List<String> calls = new ArrayList<>();

        /**
         * Each callback only appends its own name and arguments, so the printed list shows both
         * which callbacks came and in what order.
         */
        public void buttonEngaged(MdiOverlayMenu menu, String linkUri) { calls.add("buttonEngaged " + linkUri); }
        public void debugEngaged(MdiOverlayMenu menu) { calls.add("debugEngaged"); }
        public void menuWillShow(MdiOverlayMenu menu) { calls.add("menuWillShow"); }
        public void menuDidShow(MdiOverlayMenu menu) { calls.add("menuDidShow"); }
        public void menuWillHide(MdiOverlayMenu menu) { calls.add("menuWillHide"); }
        public void menuDidHide(MdiOverlayMenu menu) { calls.add("menuDidHide"); }
        public void itemSelected(MdiSimpleDropDown dropDown, String label, String id, int position) {
            calls.add("itemSelected " + label + " " + id + " " + position);
        }
        public void listWillActivate(MdiSimpleDropDown dropDown) { calls.add("listWillActivate"); }
        public void onClick(MdiCurtain curtain) { calls.add("curtain tapped"); }
    }

    /**
     * Native graphics mode makes the bitmaps that _png fills and compresses hold real pixels.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Host {
        @Test
        public void run() throws Exception {
            Activity activity = screen();
            Recorder recorder = new Recorder();

            MdiOverlayMenu overlay = overlayMenu(activity, recorder);
            // Clicks the overlay's view whose id is 2000, then lets a second of looper time pass
            // so that work posted or delayed by that click has run before a menu button is
            // clicked.
            overlay.findViewById(2000).performClick();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            ((ViewGroup) overlay.getPages().get(0).getChildAt(0)).getChildAt(1).performClick();
            // The pager adapter is built anew over the same menu only to read its page count; the
            // overlayMenu builder's comment expects two pages for its six buttons.
            System.out.println("Overlay menu: " + new MdiOverlayMenuPagerAdapter(overlay).getCount() + " pages, open "
                    + overlay.isOpen() + ", " + recorder.calls);
            // Cleared so that the drop-down's line lists only its own callbacks.
            recorder.calls.clear();

            MdiSimpleDropDown dropDown = dropDown(activity, recorder);
            // Opens the list through the drop-down's own button before a row is tapped.
            dropDown.findViewById(R.id.mdiDdButton).performClick();
            // Row 1 is "Keno" with id "keno", because the labels and ids that dropDown passes to
            // init pair up by index.
            pick(dropDown.getListView(), 1);
            System.out.println("Drop-down: " + recorder.calls);
            recorder.calls.clear();

            MdiCurtain curtain = curtain(activity, recorder);
            curtain.show();
            // A second of looper time lets show run its course before the tap; the same wait after
            // hide lets the view settle before its visibility is checked.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            tap(curtain);
            curtain.hide();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            System.out.println("Curtain: " + recorder.calls + ", gone " + (curtain.getVisibility() == View.GONE));

            MdiSpinner spinner = MdiSpinner.show(activity);
            spinner.setColor(Color.RED);
            ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
            // Counted while the spinner is up and again after dismiss, so the two numbers show
            // whether show added a view to the content frame and whether dismiss removed it.
            int shown = content.getChildCount();
            spinner.dismiss();
            System.out.println("Spinner: views in content while shown " + shown + ", after dismiss " + content.getChildCount());
        }
    }

    /** A plain screen to hold the controls. */
    public static Activity screen() {
        // Robolectric's setup takes the activity through create, start and resume, so the controls
        // are added to a resumed screen; the empty FrameLayout becomes the content view they sit
        // beside.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(new FrameLayout(activity));
        return activity;
    }

    private static void _png(File file, int width, int height, int color) throws IOException {
        // Creates any missing parent folders first, since FileOutputStream cannot create a file in
        // a folder that does not exist; an existing file is overwritten.
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Fills every pixel with the one colour, so each image is a plain block of the given size;
        // PNG is lossless, so the quality argument of 100 does not change the output.
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * An overlay menu at the bottom, from its XML and placeholder images (a grey strip, blue
     * buttons, dark blue when pressed) where a downloaded config puts them: six buttons, two pages.
     */
    public static MdiOverlayMenu overlayMenu(Activity activity, IMdiOverlayMenuDelegate delegate)
            throws IOException, SAXException {
        // Uses bottom orientation, with a main button a quarter of the strip's height.
        return overlayMenu(activity, delegate, "<orientation>bottom</orientation>", "0.25");
    }

    /** The same menu with another orientation element and main button height (a share of the strip's). */
    public static MdiOverlayMenu overlayMenu(Activity activity, IMdiOverlayMenuDelegate delegate,
            String orientation, String buttonHeight) throws IOException, SAXException {
        // Writes the images into mdiDynamicConfig under the app's files folder, where a downloaded
        // config keeps its images, and rewrites them on every call.
        File images = new File(activity.getFilesDir(), "mdiDynamicConfig");
        _png(new File(images, "overlay_bg.png"), 320, 120, Color.GRAY);
        _png(new File(images, "button.png"), 60, 60, Color.rgb(0x1E, 0x88, 0xE5));
        _png(new File(images, "button_down.png"), 60, 60, Color.rgb(0x0D, 0x47, 0xA1));
        StringBuilder items = new StringBuilder();
        // Six items, each linking to its own address ending in game1 to game6, so a buttonEngaged
        // line shows which button was hit; all six share the same two images.
        for (int i = 1; i <= 6; i++) {
            items.append("<item><linkUri>http://127.0.0.1:18765/site/game").append(i).append("</linkUri>")
                    .append("<imagePath>overlay/button.png</imagePath>")
                    .append("<touchedImagePath>overlay/button_down.png</touchedImagePath></item>");
        }
        // Frame values are fractions, with the height given as a share of the strip. The
        // orientation is spliced in as a whole element, so a caller can pass any element or an
        // empty string.
        XmlDom xml = new XmlDom("<overlayMenu>" + orientation
                + "<imagePath>overlay/overlay_bg.png</imagePath>"
                + "<frame x=\"0.4\" y=\"0\" width=\"0.2\" height=\"" + buttonHeight + "\"/>"
                + "<menu><itemPadding horizontal=\"0.02\" vertical=\"0.02\"/>" + items + "</menu></overlayMenu>");

        MdiOverlayMenu menu = new MdiOverlayMenu(activity);
        // init gets the delegate and the parsed XML before the menu is attached; the looper is
        // idled after attaching so that anything the menu posts has run before it is returned.
        menu.init(delegate, xml, false, activity.getPackageName(), null);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(menu);
        ShadowLooper.idleMainLooper();
        return menu;
    }

    public static MdiSimpleDropDown dropDown(Activity activity, IMdiSimpleDropDownDelegate delegate) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // Inflated with no parent, so it is added to the content view explicitly, and only then
        // initialised.
        MdiSimpleDropDown dropDown = (MdiSimpleDropDown) View.inflate(activity, R.layout.simple_drop_down, null);
        content.addView(dropDown);
        dropDown.init(new String[] { "Megabucks", "Keno", "Lucky for Life" },
                new String[] { "megabucks", "keno", "lucky" }, 0, delegate);
        return dropDown;
    }

    /** Taps a row of the list. */
    public static void pick(ListView list, int position) {
        // Builds the row's view from the adapter, as the list would on screen, and passes the
        // position as the row id as well.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    public static MdiCurtain curtain(Activity activity, IMdiCurtainDelegate delegate) {
        MdiCurtain curtain = new MdiCurtain(activity, null);
        curtain.setBackgroundColor(0x99000000);
        // Starts at alpha 0, so the curtain is fully transparent when it is attached; it is added
        // to the content view before init.
        curtain.setAlpha(0);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(curtain);
        curtain.init(delegate);
        return curtain;
    }

    /** A finger down and up on the view. */
    public static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // Both events share one down time and sit at (5, 5) in the view's own coordinates; the up
        // follows 50 ms after the down, so the pair forms one short tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }
}
