/*
 * Checks how the app's web view controller treats URLs and page events under Robolectric.
 * shouldOverrideUrlLoading returns true when the controller takes a URL over: it shows a
 * leave-the-app dialog, runs a command or drops the load. It returns false when the web view may
 * load the URL itself. Dialogs are read through ShadowAlertDialog and started activities through
 * the activity's shadow. Other tests check the cookie and user agent that launch sets up, the
 * login state read from an auth cookie when a page finishes, and the order in which
 * MdiUriTranslator tries its rules on XML built in the test.
 */
package com.teldefen.malottery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.CookieManager;

import com.androidquery.util.XmlDom;
import com.teldefen.malottery.start.AppStart;
import com.teldefen.mdimobilelib.uritranslator.MdiUriTranslator;
import com.teldefen.mdimobilelib.uritranslator.MdiUriTranslatorResult;
import com.teldefen.mdinativeshelllib.DebugInfoActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

public class WebViewNavigationTest extends AppTestBase {
    /**
     * Loopback address on port 18765 that the tests use as the site's home page; cookies are set
     * and read for this URL.
     */
    private static final String HOME = "http://127.0.0.1:18765/site/home";

    /**
     * Gives null when no dialog was shown or the latest one has been dismissed, so a test can
     * assert that none is up.
     */
    private String _dialogTitle() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        return (dialog == null || !dialog.isShowing()) ? null : shadowOf(dialog).getTitle().toString();
    }

    @Test
    public void externalTargetsAskBeforeLeavingTheApp() {
        launch();
        // True means the web view does not load the URL itself; the controller asks first with a
        // dialog.
        assertTrue(controller().shouldOverrideUrlLoading(webView(), "https://www.facebook.com/somepage"));
        assertEquals("You are about to leave the app", _dialogTitle());
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // After the positive button the browser intent carries the redirect's target, not the
        // tapped URL: the somepage link becomes the MALottery page.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.facebook.com/MALottery", browser.getDataString());

        // a site page loads in the app
        assertFalse(controller().shouldOverrideUrlLoading(webView(), "http://127.0.0.1:18765/site/winners"));
    }

    @Test
    public void linksToOtherHostsAreLeftToTheRedirects() {
        launch();
        // This other-host URL is not taken over and loads in the web view, while the .pdf link is
        // taken over and asks before leaving.
        assertFalse(controller().shouldOverrideUrlLoading(webView(), "https://twitter.com/x"));
        assertTrue(controller().shouldOverrideUrlLoading(webView(), "https://example.org/rules.pdf"));
        assertEquals("You are about to leave the app", _dialogTitle());
    }

    @Test
    public void commandUrlsGoToTheActivity() {
        launch();
        // Both the eitcommand scheme and the upper-case SGI scheme reach the same showDebugMenu
        // handling.
        assertTrue(controller().shouldOverrideUrlLoading(webView(), "eitcommand://showDebugMenu"));
        assertEquals(DebugInfoActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(controller().shouldOverrideUrlLoading(webView(), "SGI://showDebugMenu"));
        assertEquals(DebugInfoActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unknownCommandsLoadNothing() {
        launch();
        String page = loadedUrl();
        // An unknown command is still taken over and returns true, but nothing new loads, so the
        // page URL stays the same.
        assertTrue(controller().shouldOverrideUrlLoading(webView(), "eitcommand://enterUrl"));
        assertEquals(page, loadedUrl());
    }

    @Test
    public void pagesGetTheConfigsCookiesAndUserAgent() {
        launch();
        assertTrue(CookieManager.getInstance().getCookie(HOME).contains("appPlatform=android"));
        String userAgent = webView().getSettings().getUserAgentString();
        assertTrue(userAgent, userAgent.endsWith(" MALottery com.teldefen.malottery v1.0 Mdi Native Shell Android"));
        // The first and last index of " MALottery " are equal only if the suffix appears once; the
        // user agent serves as the failure message.
        assertEquals(userAgent, userAgent.indexOf(" MALottery "), userAgent.lastIndexOf(" MALottery "));
        assertEquals(" MALottery com.teldefen.malottery v1.0 Mdi Native Shell Android",
                model().getCustomUserAgentAppendString());

        // the config update configures the web view again
        awaitConfigUpdate();
        // A second configuration pass must leave the user agent unchanged, so the suffix is not
        // appended twice.
        assertEquals(userAgent, webView().getSettings().getUserAgentString());

        // after the cookies are cleared, the next page gets the config's cookies again
        controller().loadUrl(HOME);
        // Clearing the cookies between two loads shows that the cookie is set on each page load,
        // not only at launch; the exact match also shows that no other cookie is left.
        controller().clearCookies();
        controller().loadUrl(HOME);
        assertEquals("appPlatform=android", CookieManager.getInstance().getCookie(HOME));
    }

    @Test
    public void pageEventsReachTheActivityAndErrorsAreShown() {
        launch();
        assertTrue(model().getHasFirstPageBeenDisplayed());

        controller().onPageStarted(webView(), HOME, null);
        // The two errors carry the same code, -2, and differ only in the description: the cache
        // miss shows no dialog, while the unresolved name shows Page Error.
        controller().onReceivedError(webView(), -2, "net::ERR_CACHE_MISS", HOME);
        ShadowLooper.idleMainLooper();
        assertNull(_dialogTitle());

        controller().onReceivedError(webView(), -2, "net::ERR_NAME_NOT_RESOLVED", HOME);
        ShadowLooper.idleMainLooper();
        assertEquals("Page Error", _dialogTitle());
    }

    @Test
    public void theLoginStateIsReadFromTheAuthCookie() throws Exception {
        launch();
        assertEquals("loggedOut", model().getState());

        CookieManager.getInstance().setCookie(HOME, "MALotteryAuth=abc; Path=/");
        // The state is read when a page finishes, so the new cookie has no effect until finishPage
        // runs.
        AppStart.finishPage(activity);
        assertEquals("loggedIn", model().getState());

        // a cookie that expires in a second; the device's cookie store then drops it
        SimpleDateFormat httpDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        // Cookie Expires dates are written in GMT with English day and month names, hence
        // Locale.US and the GMT zone.
        httpDate.setTimeZone(TimeZone.getTimeZone("GMT"));
        CookieManager.getInstance().setCookie(HOME, "MALotteryAuth=abc; Path=/; Expires="
                + httpDate.format(new Date(System.currentTimeMillis() + 1000)));
        AppStart.finishPage(activity);
        assertEquals("loggedIn", model().getState());
        // Sleeping 1.5 s passes the one-second expiry; removeExpiredCookie then drops the cookie,
        // so the next page finish finds none and the state returns to loggedOut.
        Thread.sleep(1500);
        CookieManager.getInstance().removeExpiredCookie();
        AppStart.finishPage(activity);
        assertEquals("loggedOut", model().getState());
    }

    @Test
    public void uriTranslationTakesTheFirstMatchingItem() throws Exception {
        MdiUriTranslator translator = new MdiUriTranslator(new XmlDom("<redirects>"
                + "<item><in>.*/promo.*</in><out target=\"_blank\">https://promo.example/</out></item>"
                + "<item><in>.*/promo/spring</in><out>https://other.example/</out></item>"
                + "<item><in>.*\\.pdf</in><out target=\"\"></out></item>"
                + "</redirects>"), activity);

        // "/promo/spring" matches both the first and second items; the first wins, giving
        // promo.example, and its _blank target marks it to open outside the app.
        MdiUriTranslatorResult first = translator.translateUri("http://site/promo/spring");
        assertEquals("https://promo.example/", first.translatedUri);
        assertTrue(first.shouldOpenExternally);

        // The .pdf item's empty out keeps the input URL, and its empty target keeps the page in
        // the app.
        MdiUriTranslatorResult inApp = translator.translateUri("http://site/rules.pdf");
        assertEquals("http://site/rules.pdf", inApp.translatedUri);
        assertFalse(inApp.shouldOpenExternally);

        // No item matches, so the URL comes back as given and stays in the app.
        MdiUriTranslatorResult unmatched = translator.translateUri("http://site/home");
        assertEquals("http://site/home", unmatched.translatedUri);
        assertFalse(unmatched.shouldOpenExternally);
    }
}
