/*
 * Checks the auto-login path from end to end. The user submits the login form once, and a script
 * the app injects hands the form data to the MdiAutoAuth bridge. Later, a link to the login page
 * lets the app post that data by itself. The injected script runs under Node against a small fake
 * DOM, and its output is handed to the bridge as the web engine would hand it over. Each test
 * launches the app first, and most also wait for the config update before touching the web view.
 */
package com.teldefen.malottery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;

import com.teldefen.malottery.start.AppStart;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

public class AutoLoginTest extends AppTestBase {
    private static final String LOGIN = "http://127.0.0.1:18765/site/login";
    private static final String HOME = "http://127.0.0.1:18765/site/home";

    /**
     * The login page's DOM, as far as the injected script reads it: a search form, then the login form with the
     * given fields, submitted once.
     */
    private static final String LOGIN_PAGE = "var submit, data, inputs = JSON.parse(process.argv[2]).map(function (f) {"
            + "  return {name: f[0], value: f[1], getAttribute: function () { return 'text'; }}; });"
            + "var form = {tagName: 'FORM', getElementsByTagName: function () { return inputs; },"
            + "  addEventListener: function (type, listener) { submit = listener; }};"
            + "var search = {tagName: 'FORM', getElementsByTagName: function () { return [{name: 'q', value: ''}]; },"
            + "  addEventListener: function () {}};"
            + "var document = {forms: [search, form], getElementsByTagName: function () { return inputs; }};"
            + "var window = {MdiAutoAuth: {processFormData: function (d) { data = d; }}};"
            + "eval(process.argv[1]); submit.call(form); process.stdout.write(data);";

    /** The user opens the login page and submits the form with these names and values: the injected script hands them over. */
    private void _submitLoginForm(String... fields) throws Exception {
        // Loading through the controller and then finishing the page makes the app inject its
        // script, which shows up as the last loaded URL.
        controller().loadUrl(LOGIN);
        AppStart.finishPage(activity);
        String injected = shadowOf(webView()).getLastLoadedUrl();
        assertTrue(injected.startsWith("javascript:"));
        // the engine runs a javascript: URL in the page, which stays the login page
        webView().loadUrl(LOGIN);
        // Fields come as name and value pairs, so an odd count reads past the array's end; they
        // become [[name, value], ...] for the fake DOM.
        JSONArray inputs = new JSONArray();
        for (int i = 0; i < fields.length; i += 2) {
            inputs.put(new JSONArray().put(fields[i]).put(fields[i + 1]));
        }
        // argv[1] is the injected script without its javascript: prefix and argv[2] is the field
        // list. Node's errors go to this process's stderr, and its stdout carries what the script
        // gave to processFormData; node must be on the path.
        Process page = new ProcessBuilder("node", "-e", LOGIN_PAGE, injected.substring("javascript:".length()),
                inputs.toString()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String formData = new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A non-zero exit, as when the script throws, fails here instead of passing empty form
        // data on.
        assertEquals(0, page.waitFor());

        Object js = shadowOf(webView()).getJavascriptInterface("MdiAutoAuth");
        // Called by reflection because the bridge object's class is known only at run time;
        // setAccessible covers a class that is not public.
        Method processFormData = js.getClass().getMethod("processFormData", String.class);
        processFormData.setAccessible(true); // as the engine's bridge calls it
        processFormData.invoke(js, formData);
        ShadowLooper.idleMainLooper();
    }

    /** A link on a page leads to the login trigger. */
    private boolean _followLinkToLogin() {
        // True when the app takes over the load of the login address, which is how an auto-login
        // attempt begins.
        return controller().shouldOverrideUrlLoading(webView(), LOGIN);
    }

    private long _loginPosts() {
        return Collections.frequency(server.requests(), "POST /site/login");
    }

    @Test
    public void savedLoginDataLogsInWithoutTheForm() throws Exception {
        launchUpdated();
        _submitLoginForm("user", StubServer.SITE_USER, "password", StubServer.SITE_PASSWORD, "token", "stale");
        String stored = activity.getSharedPreferences("secure_prefs", Context.MODE_PRIVATE).getAll().toString();
        // No stored preference may hold the password, or the text MdiCredentialsData, in readable
        // form.
        assertFalse(stored.contains(StubServer.SITE_PASSWORD) || stored.contains("MdiCredentialsData"));

        assertTrue(_followLinkToLogin());
        AppStart.waitFor(() -> HOME.equals(shadowOf(webView()).getLastLoadedUrl()));
        // Exactly one post, so the saved data is sent only once.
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
        _submitLoginForm("user", StubServer.SITE_USER, "password", "wrong", "token", "stale");

        assertTrue(_followLinkToLogin());
        // With wrong data the app posts once and ends back on the login page.
        AppStart.waitFor(() -> _loginPosts() == 1 && LOGIN.equals(shadowOf(webView()).getLastLoadedUrl()));
        AppStart.finishPage(activity);
        assertEquals("loggedOut", model().getState());

        // A second link to the login page is no longer taken over, and no second post is made.
        assertFalse(_followLinkToLogin());
        assertEquals(1, _loginPosts());
    }

    @Test
    public void aLoginPageThatCannotBeFetchedStillEndsTheAttempt() throws Exception {
        launchUpdated();
        _submitLoginForm("user", StubServer.SITE_USER, "password", StubServer.SITE_PASSWORD, "token", "stale");
        webView().loadUrl(HOME);
        // Stopping the server makes the attempt's requests fail.
        server.stop();

        assertTrue(_followLinkToLogin());
        // the post fails too, and its address is loaded
        AppStart.waitFor(() -> LOGIN.equals(shadowOf(webView()).getLastLoadedUrl()));
        // Starts a fresh server and stores it in the field, so the stop after the test acts on a
        // running server.
        server = createServer().start();
    }

    @Test
    public void aFormMissingAFieldStoresNothing() throws Exception {
        launchUpdated();
        // No password field is given, so nothing is saved: the link is not taken over and nothing
        // is posted.
        _submitLoginForm("user", StubServer.SITE_USER, "token", "stale");
        assertFalse(_followLinkToLogin());
        assertEquals(0, _loginPosts());
    }

    @Test
    public void basicAuthDomainsBecomeCordovaTokensAndNeverFormLogins() {
        launch();
        // the engine asks for the credentials of a page's host name and realm
        String[] given = new String[2];
        // The handler only records the name and password that it is given.
        controller().onReceivedHttpAuthRequest(webView(), new HttpAuthHandler() {
            @Override
            public void proceed(String userName, String password) {
                given[0] = userName;
                given[1] = password;
            }
        }, "127.0.0.1", "Restricted");
        assertEquals(StubServer.CONFIG_USER, given[0]);
        assertEquals(StubServer.CONFIG_PASSWORD, given[1]);

        // Credentials for the realm do not make the app take over a load on that host, and the app
        // does not fetch that page.
        assertFalse(controller().shouldOverrideUrlLoading(webView(), "http://127.0.0.1:18765/secure"));
        assertFalse(server.requests().contains("GET /secure"));
    }
}
