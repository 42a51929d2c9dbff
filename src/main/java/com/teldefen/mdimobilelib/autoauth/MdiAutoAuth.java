/*
 * Logs a user into configured web sites inside a Cordova SystemWebView by capturing the login form
 * fields the user submits and replaying them on a later visit. init reads the "domain" entries
 * from the XML config, registers a JavaScript bridge named MdiAutoAuth and hands basic-auth
 * credentials to the delegate. scanResponse injects a script into login pages, so a submit calls
 * processFormData, which stores the encoded fields in SecurePreferences under a key hashed from
 * the realm. While the user is logged out, scanRequest starts a two-step flow on a login trigger
 * URL: a GET prefetch scrapes marker-delimited values and cookies, then a POST sends the saved
 * fields merged with those values, and the response cookies are copied into the WebView. _phase,
 * _curRequestUri and _curRequestDomain describe the single request in flight, and the scan methods
 * iterate _domains, which init sets only when given a non-null config.
 */
package com.teldefen.mdimobilelib.autoauth;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.androidquery.AQuery;
import com.androidquery.auth.BasicHandle;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.androidquery.util.XmlDom;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.teldefen.mdimobilelib.MdiUtils;
import com.teldefen.mdimobilelib.thirdparty.SecurePreferences;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.cordova.AuthenticationToken;
import org.apache.cordova.engine.SystemWebView;
import org.apache.http.NameValuePair;
import org.apache.http.cookie.Cookie;
import org.apache.http.message.BasicNameValuePair;

@SuppressWarnings("deprecation")
public class MdiAutoAuth {
    /**
     * Every "domain" element of the config, set in init; it stays null when init gets a null
     * config.
     */
    private List<XmlDom> _domains;
    private IMdiAutoAuthDelegate _delegate;
    /**
     * Holds "idle", "prefetching" or "authenticating"; a new auth starts only in "idle", and
     * _authRequestComplete sets it back to "idle".
     */
    private String _phase = "idle";
    /**
     * URL used for both the prefetch GET and the login POST; in debug builds its https scheme is
     * rewritten to http.
     */
    private String _curRequestUri;
    private XmlDom _curRequestDomain;
    /**
     * Last URL an auth was started for; a second request for the same URL is skipped as failed
     * credentials until _gatherCredentialsForDomain saves new data and clears this.
     */
    private String _lastAuthRequestUri;
    /**
     * Values scraped from the prefetched page, keyed by param name; they override saved fields of
     * the same name in the POST.
     */
    private HashMap<String, String> _prefetchedParams;
    /**
     * Cookies from the prefetch response, replayed by name and value on the POST.
     */
    private List<Cookie> _prefetchedCookies;

    // injected into login pages: collects the input values on submit/button click
    // and hands them to processFormData through the js interface
    private final String _jsFormInjectCode = "function parseForm(event) {"
            + "    var form = this;"
            + "    if (this.tagName.toLowerCase() != 'form')"
            + "        form = this.form;"
            + "    var data = '';"
            + "    var inputs = form.getElementsByTagName('input');"
            + "    for (var i = 0; i < inputs.length; i++) {"
            + "         var field = inputs[i];"
            + "         data += '&' + encodeURIComponent(field.name) + '=' + encodeURIComponent(field.value);"
            + "    }"
            + "    window.MdiAutoAuth.processFormData(data);"
            + "}"
            + "for (var form_idx = 0; form_idx < document.forms.length; ++form_idx)"
            + "    document.forms[form_idx].addEventListener('submit', parseForm, false);"
            + "var inputs = document.getElementsByTagName('input');"
            + "for (var i = 0; i < inputs.length; i++) {"
            + "    if (inputs[i].getAttribute('type') == 'button')"
            + "        inputs[i].addEventListener('click', parseForm, false);" 
            + "}";

    /* Setup */
    private SharedPreferences _sharedPrefs;
    private SystemWebView _webView;
    private XmlDom _xmlData;
    /**
     * Supplies the Context for debug checks and cookies, runs both ajax calls and carries the
     * basic-auth handle.
     */
    private AQuery _aq;

    /**
     * Must run before any scan method; with a null config nothing is registered and no tokens are
     * set.
     */
    @SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
    public void init(IMdiAutoAuthDelegate delegate, XmlDom xmlData,
            SystemWebView webView) {
        this._delegate = delegate;

        // credentials are kept in encrypted preferences
        _sharedPrefs = new SecurePreferences(webView.getContext());

        this._xmlData = xmlData;
        this._webView = webView;
        this._aq = new AQuery(webView.getContext());
        // Turns on AQuery's debug logging for every request this class makes.
        AQUtility.setDebug(true);

        if (xmlData != null) {
            _domains = this._xmlData.tags("domain");

            // add js interface callback so javascript can trigger grabbing of the data
            this._webView.getSettings().setJavaScriptEnabled(true);

            // Captured so the local bridge class can forward calls to this instance.
            final MdiAutoAuth auth = this;
            // Only methods annotated with @JavascriptInterface are callable from page script, so
            // processFormData is the bridge's only entry point.
            class JsObject {
                @JavascriptInterface
                public void processFormData(String formData) {
                    auth.processFormData(formData);
                }
            }
            final JsObject jsObject = new JsObject();
            // The name must match window.MdiAutoAuth in _jsFormInjectCode, or the injected handler
            // cannot report the form.
            this._webView.addJavascriptInterface(jsObject, "MdiAutoAuth");
            _processBasicAuthDomains();
        }

    }

    private void _processBasicAuthDomains() {
        // pre-populate basic auth credentials if there are any.
        for (XmlDom domain : _domains) {
            if (domain.attr("type").toLowerCase().contains("basicauth")) {
                // have Cordova set credentials for this domain
                final AuthenticationToken token = new AuthenticationToken();
                token.setUserName(domain.text("userName"));
                token.setPassword(domain.text("password"));

                String host = domain.text("loginBaseUri");
                host = host.replace("http://", "");
                host = host.replace("https://", "");
                _delegate.setAuthenticationToken(token, host,
                        domain.text("realm"));
            }
        }
    }

    /* Interface */
    // bottleneck to attempt auto-auth; returns true if an auth request was started
    // for a login url.
    public boolean scanRequest(String url) {
        boolean found = false;
        // While logged in, nothing is scanned and the method returns false.
        if (_delegate.mdiAutoAuthIsUserLoggedIn()) {
            // user is logged in - don't check urls.
        } else {
            for (XmlDom domain : _domains) {
                // skip basic auth domains, these are already set as auth tokens.
                if (domain.attr("type").toLowerCase().contains("basicauth"))
                    continue;

                String loginFormActionUri = domain.text("loginTriggerUri");
                if (loginFormActionUri == null) { // if not supplied, default to
                                                  // loginBaseUri
                    loginFormActionUri = domain.text("loginBaseUri");
                }
                // Each domain whose trigger URL matches is tried. _prefetchLoginPage leaves _phase
                // non-idle before it returns, so at most one auth starts per call.
                if (urlIsLoginPage(url, loginFormActionUri) && _authenticateForDomain(domain, url)) {
                    found = true;
                }
            }
        }

        return found;
    }

    // compares urls ignoring a trailing slash; in debug builds the scheme is ignored too.
    private boolean urlIsLoginPage(String url, String loginPageUri) {
        if (MdiUtils.isDebug(_aq.getContext())) {
            url = url.replace("https://", "");
            url = url.replace("http://", "");
            loginPageUri = loginPageUri.replace("https://", "");
            loginPageUri = loginPageUri.replace("http://", "");
        }

        // also, remove trailing slashes if they exist.
        url = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        loginPageUri = loginPageUri.endsWith("/") ? loginPageUri.substring(0,
                loginPageUri.length() - 1) : loginPageUri;
        // Exact, case-sensitive comparison, so a query string or a case difference prevents a
        // match.
        return url.equals(loginPageUri);
    }

    // bottleneck to handle response for successfully loaded pages, if login
    // detected, injects js so the form data can be captured and stored.
    public void scanResponse(WebView webView, String uri) {
        // Matches against loginBaseUri, not loginTriggerUri. If several domains share a base, the
        // script is injected once per domain.
        if (!_delegate.mdiAutoAuthIsUserLoggedIn()) {
            for (XmlDom domain : _domains) {
                // skip basic auth domains, these are already set as auth tokens.
                if (domain.attr("type").toLowerCase().contains("basicauth"))
                    continue;

                if (urlIsLoginPage(uri, domain.text("loginBaseUri"))) {
                    // Wrapping the script in an anonymous function keeps parseForm and its loop
                    // variables out of the page's global scope.
                    webView.loadUrl("javascript:(function() { "
                            + _jsFormInjectCode + "})()");
                    MdiUtils.log(this, "Injecting js");
                }
            }
        }
    }

    /**
     * The posted Runnable reads this field when it runs, not when it is posted, so a second call
     * in between replaces the first form's data.
     */
    String formData;

    /**
     * Bridge calls arrive on a WebView background thread, and WebView methods such as getUrl must
     * run on the UI thread, so the work is posted to the view.
     */
    public void processFormData(String mformData) {
        // stores form data captured by the injected js for the current page's domain.
        MdiUtils.log(this, "processFormData");
        formData = mformData;

        _webView.post(new Runnable() {
            @Override
            public void run() {
                // The domain comes from the page's current URL, not the form's action. It is null
                // when the page is no login base page, and the gather step then returns.
                _gatherCredentialsForDomain(
                        _getDomainForUrl(_webView.getUrl()), formData);
            }
        });
    }

    /**
     * Reads the domains from the config again, basic-auth ones included, and returns the first
     * whose loginBaseUri matches, or null.
     */
    private XmlDom _getDomainForUrl(String url) {
        List<XmlDom> domains = _xmlData.tags("domain");
        XmlDom theDomain = null;
        for (XmlDom domain : domains) {
            if (urlIsLoginPage(url, domain.text("loginBaseUri"))) {
                theDomain = domain;
                break;
            }
        }
        return theDomain;
    }

    /* Private methods */

    public void _gatherCredentialsForDomain(XmlDom domain, String formData) {
        // Stores the captured form string for the domain's realm only when the configured param
        // names can all be found in it; otherwise earlier saved data is left unchanged.
        MdiUtils.log(this, "_gatherCredentialsForDomain");
        if (domain == null || formData == null)
            return;

        // make sure we have all necessary params that we can detect
        List<XmlDom> paramNodes = domain.child("loginParams").tags("param");
        boolean isMissingVariables = false;
        for (XmlDom paramNode : paramNodes) {
            if (paramNode.attr("prefetch") != "")
                continue;
            // A raw substring test on the encoded string: param text "user" is satisfied by
            // "&username=a&pass=b".
            if (!formData.contains(paramNode.text())) {
                isMissingVariables = true;
                break;
            }
        }

        if (isMissingVariables)
            return;

        // Clearing it lets the next visit to the same login URL try again with the new data.
        _lastAuthRequestUri = null;
        // create sharedprefs bucket name
        String bucketName = _createSharedPrefsBucketName(domain
                .text("realm"));
        // The whole encoded string is stored as captured and overwrites any earlier entry; it is
        // decoded only when the POST is built.
        _sharedPrefs.edit().putString(bucketName, formData).commit();
        
        String test = _getSavedCredentialsForDomain(domain);
        // Only reports whether the read-back found data; the credentials themselves are not
        // logged.
        Log.e("getSavedCredentialsForDomain", test != null ? "credentials saved" : "credentials missing");
    }

    /**
     * The key is "MdiCredentialsData:" plus the realm's String.hashCode, so realm "a" (hash 97)
     * gives "MdiCredentialsData:97". Domains with the same realm, or realms with the same hash,
     * share stored data.
     */
    private String _createSharedPrefsBucketName(String baseName) {
        int hash = baseName.hashCode();
        String bucketName = "MdiCredentialsData:" + String.valueOf(hash);
        return bucketName;
    }

    /**
     * Checks run in order: saved data must exist, no request may be running, and the URL must
     * differ from the last attempt. Only when all pass is a request started.
     */
    private boolean _authenticateForDomain(XmlDom domain, String url) {
        boolean started = false;
        MdiUtils.log(this, "_authenticateForDomain");
        MdiUtils.log(domain);
        // check if we have data.
        String credentials = _getSavedCredentialsForDomain(domain);
        if (credentials == null) {
            MdiUtils.log(this, "No credentials are saved, skipping auth.");
        } else if (_phase.equals("idle") == false) {
            MdiUtils.log(this,
                    "auth request is already in progress - skipping. ("
                            + _curRequestUri + ")");
        } else if (url.equals(_lastAuthRequestUri)) {
            MdiUtils.log("Auth for this domain attempted for second time, presuming creds failed and skiiping second attempt.");
        } else {
            // Recorded before the request goes out, so a redirect back to this login URL is not
            // retried.
            _lastAuthRequestUri = url;
            _curRequestUri = url;
            if (MdiUtils.isDebug(_aq.getContext())) {
                _curRequestUri = _curRequestUri.replace("https://", "http://");
            }
            _curRequestDomain = domain;
            // Sets _phase synchronously and queues the GET; the POST follows from
            // _prefetchComplete.
            _prefetchLoginPage();

            // The delegate hears of the start as soon as the request is queued, before any
            // response.
            _delegate.mdiAutoAuthDidStartAuthRequest(this);
            started = true;
        }

        return started;

    }

    /**
     * Sends the GET with browser-like headers; AQuery follows redirects, skips its cache and calls
     * _prefetchComplete.
     */
    public void _prefetchLoginPage() {
        _phase = "prefetching";

        AjaxCallback<String> cb = new AjaxCallback<String>();
        cb.url(_curRequestUri).type(String.class)
                .weakHandler(this, "_prefetchComplete");
        cb.redirect(true);
        cb.refresh(true);

        // The WebView's own user agent is sent, so the server sees the same client as the browser
        // session.
        String userAgent = _webView.getSettings().getUserAgentString();
        cb.header("User-Agent", userAgent);
        cb.header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
        cb.header("Accept-Encoding", "gzip, deflate");
        cb.header("Accept-Language", "en-US,en;q=0.5");
        cb.header("Connection", "keep-alive");

        cb.method(AQuery.METHOD_GET);

        // A basic-auth handle is set on the shared AQuery when the URL falls under a basic-auth
        // domain's loginBaseUri.
        BasicHandle handle = getBasicAuthHandleForUrl(_curRequestUri);
        if (handle != null) {
            _aq.auth(handle);
        }
        _aq.ajax(cb);
    }

    public void _prefetchComplete(String url, String html, AjaxStatus status) {
        _prefetchedParams = new HashMap<String, String>();
        // Only params with prefetch="true" are scraped; _curRequestDomain was set by
        // _authenticateForDomain before the GET.
        List<XmlDom> prefetchParamNodes = _curRequestDomain.child("loginParams").tags("param", "prefetch", "true");
        for (XmlDom paramNode : prefetchParamNodes) {
            String name = paramNode.attr("name");
            String startMarker = paramNode.attr("startMarker");
            String endMarker = paramNode.attr("endMarker");
            // a failed prefetch (no page) or a page without the markers leaves the param out
            int startPos = (html == null) ? -1 : html.indexOf(startMarker);
            if (startPos < 0)
                continue;

            // The end marker is searched only after the start marker. With startMarker 'value="',
            // endMarker '"' and html 'value="abc"', "abc" is stored; only the first occurrence is
            // used.
            String scrap = html.substring(startPos + startMarker.length());
            int endPos = scrap.indexOf(endMarker);
            if (endPos < 0)
                continue;
            String value = scrap.substring(0, endPos);
            _prefetchedParams.put(name, value);
        }

        // These response cookies, often a session cookie, are sent with the POST so the server can
        // tie it to the prefetched page.
        _prefetchedCookies = status.getCookies();
        _doAuthenticationRequest();
    }

    public void _doAuthenticationRequest() {
        // The saved data is read again because it may have been cleared while the prefetch ran.
        String credentials = _getSavedCredentialsForDomain(_curRequestDomain);
        if (credentials == null) {
            MdiUtils.log("No credentials are saved, skipping auth.");
        } else {
            _phase = "authenticating";

            HashMap<String, String> paramsDict = _formDataStringToParams(credentials);

            // prefetched values override the saved ones
            if (_prefetchedParams != null) {

                for (Map.Entry<String, String> entry : _prefetchedParams
                        .entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    // Scraped values win: a saved "token=old" is replaced by the scraped "abc".
                    paramsDict.put(key, value);
                }
            }

            AjaxCallback<String> cb = new AjaxCallback<String>();
            cb.url(_curRequestUri).type(String.class)
                    .weakHandler(this, "_authRequestComplete");
            cb.redirect(true);
            cb.refresh(true);
            String userAgent = _webView.getSettings().getUserAgentString();
            cb.header("User-Agent", userAgent);

            cb.header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
            cb.header("Accept-Encoding", "gzip, deflate");
            cb.header("Accept-Language", "en-US,en;q=0.5");
            cb.header("Connection", "keep-alive");

            // Only name and value are sent; the cookies' domain and path are not used.
            if (_prefetchedCookies != null) {
                for (Cookie cookie : _prefetchedCookies) {
                    cb.cookie(cookie.getName(), cookie.getValue());
                }
            }

            // The decoded fields are sent form-encoded as a POST to the same URL that was
            // prefetched.
            cb.method(AQuery.METHOD_POST);
            cb.header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            cb.params(paramsDict);

            BasicHandle handle = getBasicAuthHandleForUrl(_curRequestUri);
            if (handle != null) {
                _aq.auth(handle);
            }
            _aq.ajax(cb);
        }
    }

    /**
     * Runs for success and failure alike; html is null when the request failed.
     */
    public void _authRequestComplete(String url, String html, AjaxStatus status) {
        MdiUtils.log(this, "authRequestComplete");
        if (html != null)
            MdiUtils.log(this, html);

        // Clearing the request state lets the next scanRequest start; _lastAuthRequestUri is kept
        // so the same URL is not retried.
        _phase = "idle";
        _curRequestDomain = null;
        _curRequestUri = "";
        // get cookies from response and hand them to the webview
        // (always sync, even if status != 302)
        _syncCookies(url, status.getCookies());

        // The delegate gets the redirect URL reported by the status.
        _delegate.mdiAutoAuthDidFinishAuthRequest(this, status.getRedirect());
    }

    /**
     * Each cookie is written as "name=value; domain=d" for the given URL. No path or expiry is
     * set, so the WebView keeps them as session cookies.
     */
    private void _syncCookies(String url, List<Cookie> cookies) {
        if (cookies.isEmpty())
            return;

        // CookieSyncManager must be created before getInstance is used.
        CookieSyncManager.createInstance(_aq.getContext());
        CookieManager cookieManager = CookieManager.getInstance();

        for (Cookie cookie : cookies) {
            String cookieString = cookie.getName() + "=" + cookie.getValue()
                    + "; domain=" + cookie.getDomain();
            cookieManager.setCookie(url, cookieString);
            CookieSyncManager.getInstance().sync();
        }
    }

    // clears saved credentials for a realm. call when a user logs out to remove
    // their details
    public void clearCredentialsForRealm(String realm) {
        // Removes the entry for the realm's hashed key, which also clears any domain sharing that
        // realm.
        String serviceName = _createSharedPrefsBucketName(realm);
        _sharedPrefs.edit().remove(serviceName).commit();
    }

    /**
     * Iterates every configured domain, basic-auth ones included; removing a key that was never
     * saved has no effect.
     */
    public void clearAllCredentials() {
        for (int i = 0; i < _domains.size(); i++) {
            clearCredentialsForRealm(_domains.get(i).text("realm"));
        }
    }

    /**
     * Posts the decoded fields with a separate loopj client that keeps cookies in a
     * PersistentCookieStore, then prints the response or error.
     */
    private void _testRequest(String url, String formData) {

        AsyncHttpClient myClient = new AsyncHttpClient();
        PersistentCookieStore myCookieStore = new PersistentCookieStore(_webView.getContext());
        myClient.setCookieStore(myCookieStore);

        HashMap<String, String> paramMap = _formDataStringToParams(formData);
        RequestParams params = new RequestParams(paramMap);

        myClient.post(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(String data) {
                System.out.println(data); // Print server response
            }

            @Override
            public void onFailure(Throwable error, String content) {
                System.out.println(error);
            }

            @Override
            public void onFinish() {
            }
        });
    }

    /**
     * Splits like _formDataStringToParams but keeps keys and values URL-encoded and keeps
     * duplicates in order: "&a=1&b&=x" gives (a,"1"), (b,""), and "=x" is dropped.
     */
    private List<NameValuePair> _formatParamsForPost(String formDataString) {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        String[] fields = formDataString.split("\\&");
        for (String keyValuePair : fields) {
            if (keyValuePair.equals(""))
                continue;
            // A limit of 2 keeps later '=' signs in the value: "k=a=b" yields value "a=b".
            String[] pairComponents = keyValuePair.split("=", 2);
            String key = pairComponents[0];
            if (key.equals(""))
                continue;
            String value = "";
            if (pairComponents.length == 2) {
                value = pairComponents[1];
            }
            pairs.add(new BasicNameValuePair(key, value));
        }
        return pairs;
    }

    /**
     * Returns null when nothing has been saved for the domain's realm.
     */
    private String _getSavedCredentialsForDomain(XmlDom domain) {
        String bucketName = _createSharedPrefsBucketName(domain .text("realm"));
        String savedCredentials = _sharedPrefs.getString(bucketName, null);
        return savedCredentials;
    }

    /**
     * Decodes each key and value, so "&user=j%40x&pass=a+b" gives user "j@x" and pass "a b". The
     * leading '&' from the injected script yields an empty field that is skipped, and for a
     * repeated key the last value wins.
     */
    private HashMap<String, String> _formDataStringToParams(String formDataString)
    {
        HashMap<String,String> res = new HashMap<String,String>();
        String[] fields = formDataString.split("\\&");
        for (String keyValuePair : fields) {
            if (keyValuePair.equals(""))
                continue;
            String[] pairComponents = keyValuePair.split("=", 2);
            if (pairComponents.length == 0)
                continue;
            String key = URLDecoder.decode(pairComponents[0]);
            if (key.equals("")) continue;
            String value = "";
            if (pairComponents.length == 2) {
                value = URLDecoder.decode(pairComponents[1]);
            }
            res.put(key,value);
        }
        return res;
    }
    
    /**
     * Returns a handle for the first basic-auth domain whose loginBaseUri appears,
     * case-insensitively, anywhere in the URL, or null. The scheme counts here, so an http URL
     * does not match an https base.
     */
    public BasicHandle getBasicAuthHandleForUrl(String url) {
        BasicHandle handle = null;
        for (XmlDom domain : _domains) {
            if (domain.attr("type").toLowerCase().contains("basicauth")) {
                // url contains the login base
                if (domain.text("loginBaseUri") != null && url.toLowerCase().contains(domain.text("loginBaseUri").toLowerCase())) {
                    String userName = domain.text("userName");
                    String password = domain.text("password");
                    handle = new BasicHandle(userName, password);
                    break;
                }
            }
        }
        return handle;
    }

}
