package com.teldefen.malottery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.CookieManager;

import com.teldefen.malottery.start.AppStart;

import java.lang.reflect.Method;
import java.util.Collections;

import org.apache.cordova.AuthenticationToken;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

public class AutoLoginTest extends AppTestBase {
    private static final String LOGIN = "http://127.0.0.1:18765/site/login";
    private static final String HOME = "http://127.0.0.1:18765/site/home";

    /** The user opens the login page and submits the form: the injected script hands its fields over. */
    private void _submitLoginForm(String formData) throws Exception {
        controller().loadUrl(LOGIN);
        AppStart.finishPage(activity);
        String injected = shadowOf(webView()).getLastLoadedUrl();
        assertTrue(injected.startsWith("javascript:") && injected.contains("window.MdiAutoAuth.processFormData"));
        // the engine runs a javascript: URL in the page, which stays the login page
        webView().loadUrl(LOGIN);

        Object js = shadowOf(webView()).getJavascriptInterface("MdiAutoAuth");
        Method processFormData = js.getClass().getMethod("processFormData", String.class);
        processFormData.setAccessible(true); // as the engine's bridge calls it
        processFormData.invoke(js, formData);
        ShadowLooper.idleMainLooper();
    }

    /** A link on a page leads to the login trigger. */
    private boolean _followLinkToLogin() {
        return controller().shouldOverrideUrlLoading(webView(), LOGIN);
    }

    private long _loginPosts() {
        return Collections.frequency(server.requests(), "POST /site/login");
    }

    @Test
    public void savedLoginDataLogsInWithoutTheForm() throws Exception {
        launchUpdated();
        _submitLoginForm("&user=" + StubServer.SITE_USER + "&password=" + StubServer.SITE_PASSWORD + "&token=stale");
        String stored = activity.getSharedPreferences("secure_prefs", Context.MODE_PRIVATE).getAll().toString();
        assertFalse(stored.contains(StubServer.SITE_PASSWORD) || stored.contains("MdiCredentialsData"));

        assertTrue(_followLinkToLogin());
        AppStart.waitFor(() -> HOME.equals(shadowOf(webView()).getLastLoadedUrl()));
        assertEquals(1, _loginPosts());
        assertTrue(CookieManager.getInstance().getCookie(HOME).contains(StubServer.AUTH_COOKIE + "="));
        assertTrue(events().contains("Auto Auth/Auto Auth Success"));

        AppStart.finishPage(activity);
        assertEquals("loggedIn", model().getState());
        assertTrue(AppStart.menuLabels(activity).contains("My Account"));
        // logged in: no more auto-login
        assertFalse(_followLinkToLogin());
    }

    @Test
    public void wrongSavedLoginDataIsTriedOnceAndTheLoginPageStays() throws Exception {
        launchUpdated();
        _submitLoginForm("&user=" + StubServer.SITE_USER + "&password=wrong&token=stale");

        assertTrue(_followLinkToLogin());
        AppStart.waitFor(() -> _loginPosts() == 1 && LOGIN.equals(shadowOf(webView()).getLastLoadedUrl()));
        AppStart.finishPage(activity);
        assertEquals("loggedOut", model().getState());

        assertFalse(_followLinkToLogin());
        assertEquals(1, _loginPosts());
    }

    @Test
    public void aFormMissingAFieldStoresNothing() throws Exception {
        launchUpdated();
        _submitLoginForm("&user=" + StubServer.SITE_USER + "&token=stale");
        assertFalse(_followLinkToLogin());
        assertEquals(0, _loginPosts());
    }

    @Test
    public void basicAuthDomainsBecomeCordovaTokensAndNeverFormLogins() {
        launch();
        AuthenticationToken token = controller().getAuthenticationToken("127.0.0.1:18765/secure", "Restricted");
        assertEquals(StubServer.CONFIG_USER, token.getUserName());
        assertEquals(StubServer.CONFIG_PASSWORD, token.getPassword());

        assertFalse(controller().shouldOverrideUrlLoading(webView(), "http://127.0.0.1:18765/secure"));
        assertFalse(server.requests().contains("GET /secure"));
    }
}
