/*
 * Registers this device's push token with a push service through AQuery and reports the outcome to
 * a delegate. configure sets the base URI and registration verb, and setAuthCredentials may pick
 * basic-auth credentials from a list of domains. registerDevice sends the device GUID, push token
 * and a device type, with the delegate's user agent and webview cookies as headers. The callback
 * counts the registration as successful only when the JSON "Status" field equals "Ok", ignoring
 * case.
 */
package com.teldefen.mdimobilelib;

import android.app.Activity;

import com.androidquery.AQuery;
import com.androidquery.auth.BasicHandle;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.androidquery.util.XmlDom;
import com.teldefen.mdimobilelib.thirdparty.SecurePreferences;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SgiPushNotificationService
{
    static String kKeychainLookupName = "SgiPushNotificationService1";
    static String kBaseUri = "http://club.test.gateway.example/mobile/";

    private Activity _activity;
    private SecurePreferences _sharedPrefs;
    /**
     * Set by setAuthCredentials; while null, requests are sent without basic auth.
     */
    private BasicHandle _basicAuthHandle;

    private String _baseUri;
    private String _registerVerb;
    private String _deviceGuid;
    private boolean _disabled;
    /**
     * Last token passed to registerDevice; getPushToken returns it.
     */
    private String _lastGcmDeviceId;
    private AQuery _aq;

    private ISgiPushNotificationServiceDelegate _delegate;

    public SgiPushNotificationService(Activity activity, ISgiPushNotificationServiceDelegate delegate)
    {
        _delegate = delegate;
        _activity = activity;
        _aq = new AQuery(activity);
        _sharedPrefs = new SecurePreferences(_activity.getBaseContext());
    }

    public void configure(HashMap<String, String> paramsVo)
    {
        MdiUtils.log(this, "configure");

        if (paramsVo == null || paramsVo.isEmpty()) {
            _disabled = true;
        } else {
            _baseUri = paramsVo.get("baseUri");
            _registerVerb = paramsVo.get("registerVerb");
            // Turns on AQuery debug logging each time a non-empty configuration is applied.
            AQUtility.setDebug(true);

            _deviceGuid = _delegate.getDeviceUdid(this);
        }
    }

    public void registerDevice(String gcmDeviceId)
    {
        MdiUtils.log(this, "_registerDevice");

        if (_disabled) { return; }

        // Stored before the request, so getPushToken returns this token even if registration then
        // fails.
        _lastGcmDeviceId = gcmDeviceId;

        final SgiPushNotificationService service = this;

        // Plain concatenation, so the base URI must end with whatever separator the verb expects.
        String url = _baseUri + _registerVerb;

        Map<String,Object> params = new HashMap<String,Object>();
        params.put("DeviceId", _deviceGuid);
        params.put("PushToken", _lastGcmDeviceId);
        params.put("DeviceType", "1");

        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>()
        {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                if (json == null) {
                    MdiUtils.log(this,"SgiPushNotificationService.registerDevice: received blank JSON, treating as fail.");
                }

                String pushServiceStatusCode = "";
                try {
                    if (json != null) {
                        pushServiceStatusCode = json.getString("Status");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                MdiUtils.log(this,"SgiPushNotificationService.registerDeviceWithBlock.registerDevice: JSON received - Status is " + pushServiceStatusCode);

                // A null body or missing Status leaves the code "", which fails with code 0 and an
                // empty message.
                if (pushServiceStatusCode.equalsIgnoreCase("Ok")) {
                    service._delegate.registerDeviceSucceeded(service, gcmDeviceId);
                } else {
                    service._delegate.registerDeviceFailed(service, 0, pushServiceStatusCode);
                }
            }

        };

        String ua = _delegate.getUserAgentString(this);
        cb.header("User-Agent", ua);
        MdiUtils.log(this, "Setting user agent: " + ua);

        // Copy cookies from webview to our request.
        _copyCookies(cb);

        MdiUtils.log(this, "Registering app with SGI Push Service at: " + url + " with params: " + params);

        // Once set, the handle is applied to the shared AQuery instance before every later
        // request.
        if (_basicAuthHandle != null) {
            _aq.auth(_basicAuthHandle);
        }
        _aq.ajax(url, params, JSONObject.class, cb);
    }

    private void _copyCookies(AjaxCallback<JSONObject> cb) {
        String cookieString = _delegate.getCookies(this);
        // The Cookie header is added only for a non-empty cookie string.
        if (cookieString != null && !cookieString.isEmpty()) {
            MdiUtils.log(this, "Copied cookies from webview to our request.");
            cb.header("Cookie", cookieString);
        }
    }

    public String getPushToken() {
        // Returns "" rather than null before any registration attempt.
        return _lastGcmDeviceId != null ? _lastGcmDeviceId : "";
    }

    public void setAuthCredentials(List<XmlDom> authDomains)
    {
        if (_disabled) { return; }

        // Both sides are lowercased, so loginBaseUri "Club.Test" matches a base URI containing
        // "club.test"; with no match the previous handle is kept.
        for (XmlDom nextDomain : authDomains) {

            // Use the first basic auth domain whose login base uri is part of our base uri.
            if (nextDomain.attr("type").toLowerCase().contains("basicauth") &&
                    nextDomain.text("loginBaseUri") != null &&
                    _baseUri.toLowerCase().contains(nextDomain.text("loginBaseUri").toLowerCase())) {
                String userName = nextDomain.text("userName");
                String password = nextDomain.text("password");
                _basicAuthHandle = new BasicHandle(userName, password);
                return;
            }
        }
    }
}
