/*
 * Fetches a config URI from a gateway, registering the device first when no registration id is
 * known yet. configure must run first to set the endpoint, credentials and device GUID.
 * getNativeShellConfigUri then either issues the GET to /uri at once or POSTs to /registerdevice
 * and chains into the GET once an AppRegID arrives. The registration id is kept in _deviceRegId
 * and mirrored in secure preferences under a bucket key; a failed URI fetch deletes it, so the
 * next call registers again. Every outcome is reported through the delegate's succeeded/failed
 * callbacks.
 */
package com.teldefen.mdimobilelib;

import android.app.Activity;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.teldefen.mdimobilelib.thirdparty.SecurePreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class SgiMobileGatewayService
{
    /**
     * Prefix joined with the save bucket name to form the preferences key that holds the
     * registration id.
     */
    static String kKeychainLookupName = "SgiWebGatewayService1";

    private Activity _activity;
    private SecurePreferences _sharedPrefs;

    private String _baseUri;
    private String _lotteryId;
    private String _appId;
    private String _sharedKey;
    private String _saveBucketName;
    private boolean _useConfigUriRouting;
    private String _deviceGuid;
    /**
     * Set only when configure receives a null or empty map; public calls then report failure or
     * return without any network request.
     */
    private boolean _disabled;
    /**
     * Null means not registered; filled from the server response or loaded from preferences, and
     * cleared when a URI fetch fails.
     */
    private String _deviceRegId;

    private ISgiMobileGatewayServiceDelegate _delegate;
    // android-async-http 1.4.4 reaches a response handler only through a weak reference, so the
    // pending one is held here until it answers
    private JsonHttpResponseHandler _responseHandler;

    public SgiMobileGatewayService(Activity activity, ISgiMobileGatewayServiceDelegate delegate)
    {
        _delegate = delegate;
        _activity = activity;
        _sharedPrefs = new SecurePreferences(_activity.getBaseContext());
    }

    public void configure(HashMap<String, String> paramsVo)
    {
        MdiUtils.log(this, "configure");

        // An empty map only sets the flag; fields from any earlier configure call are left as they
        // were.
        if (paramsVo == null || paramsVo.isEmpty()) {
            _disabled = true;
        } else {
            _baseUri = paramsVo.get("baseUri");
            _lotteryId = paramsVo.get("lotteryId");
            _appId = paramsVo.get("appId");
            _sharedKey = paramsVo.get("sharedKey");
            _saveBucketName = paramsVo.get("saveBucketName");

            //defaults to true when the flag is omitted
            String scrap = paramsVo.get("useConfigUriRouting");
            // Matching is case-sensitive: "1" or "true" give true, while "0", "false" and even
            // "TRUE" give false.
            _useConfigUriRouting = (scrap == null || scrap.equals("1") || scrap.equals("true"));

            // The device GUID is read once here and used as deviceID and in the signature when
            // registering.
            _deviceGuid = _delegate.getDeviceUdid();
        }
    }

    public void getNativeShellConfigUri()
    {
        MdiUtils.log(this, "getNativeShellConfigUri");

        if (_disabled)
        {
            _delegate.getNativeShellConfigUriFailed(0, "Gateway is disabled.");
        }
        else
        {
            // This check may load the id from preferences, so a device registered in an earlier
            // session skips registration.
            if (_isDeviceRegistered())
            {
                _getNativeShellConfigUri();
            }
            else {
                // On success, registration continues straight into the config URI request, so the
                // caller still gets a single succeeded or failed callback.
                _registerDevice();
            }
        }
    }

    private void _getNativeShellConfigUri()
    {
        if (!_useConfigUriRouting)
        {
            MdiUtils.log(this, "skipping config uri routing, disabled.");
            _delegate.getNativeShellConfigUriFailed(0, "useConfgiUriRouting is set to false.");
        }
        else
        {
            final SgiMobileGatewayService service = this;

            String url = _baseUri + "/uri";
            // Here the signature is built over the registration id, and deviceID is dropped so the
            // query carries deviceRegID instead.
            HashMap<String, String> params = _buildCommonRequestParams(_deviceRegId);
            params.put("name", "Config");
            params.put("deviceRegID", _deviceRegId);
            params.remove("deviceID");

            //convert reqPms into "?name=value&foo=bar" url qs format
            int i = 0;
            // HashMap order is unspecified, so parameters appear in any order; only the first gets
            // "?", e.g. "/uri?name=Config&appID=7&...".
            for (Map.Entry<String, String> entry : params.entrySet())
            {
                String prepend = "&";
                if (i==0) { prepend = "?"; }

                url += prepend + entry.getKey() + "=" + entry.getValue();

                i++;
            }

            MdiUtils.log(this, "Getting config uri from SGI Gateway at: " + url + " with params: " + params);

            String ua = _delegate.getUserAgentString(this);
            MdiUtils.log(this, "Setting user agent: " + ua);

            AsyncHttpClient client = new AsyncHttpClient();
            client.setUserAgent(ua);

            client.get(url, _responseHandler = new JsonHttpResponseHandler()
            {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    service._getNativeShellConfigUriCompleted(jsonObject, 0, "");
                }

                @Override
                public void onFailure(int i, Throwable throwable, JSONObject jsonObject) {
                    // The message prefers the JSON error body, then the throwable's text, else the
                    // default; the HTTP status code i is passed on as the status.
                    String msg = "no error message";

                    try
                    {
                        if (jsonObject != null)
                        {
                            msg = jsonObject.toString();
                        }
                        else if (throwable != null)
                        {
                            msg = throwable.toString();
                        }
                    } catch (Exception ex) {}

                    service._getNativeShellConfigUriCompleted(null, i, msg);
                }
            });
        }
    }

    /**
     * The success path always arrives with status 0, so a response without a "uri" key is reported
     * as a failure with status 0.
     */
    public void _getNativeShellConfigUriCompleted(JSONObject jsonObject, int status, String statusMsg)
    {
        MdiUtils.log(this, "_getNativeShellConfigUriCompleted:" + status + "\n" + jsonObject);

        if (jsonObject != null)
        {
            String uri;
            try {
                uri = jsonObject.getString("uri");
            } catch (JSONException e) {
                e.printStackTrace();
                _delegate.getNativeShellConfigUriFailed(status, e.toString());
                return;
            }
            MdiUtils.log(this, "getNativeShellConfigUri: Success - uri is " + uri);
            _delegate.getNativeShellConfigUriSucceeded(uri);
        }
        else
        {
            MdiUtils.log(this, "getNativeShellConfigUri failed with status: " + status + " (" + statusMsg + ")");
            // Dropping the stored id makes the next getNativeShellConfigUri register the device
            // again.
            _deleteLocalData();
            _delegate.getNativeShellConfigUriFailed(status, statusMsg);
        }
    }

    /**
     * Reloads the id from preferences, overwriting the in-memory value; with nothing stored,
     * deviceRegId is null and the signature is built over the text "null".
     */
    public HashMap<String, String> getDeviceInfo()
    {
        HashMap<String, String> rtn = new HashMap<String, String>();

        _loadLocalData();
        rtn.put("deviceRegId", _deviceRegId);
        rtn.put("sig", _buildSig(_deviceRegId));

        return rtn;
    }

    private void _registerDevice()
    {
        MdiUtils.log(this, "_registerDevice");

        // Guards against registering twice if an id was stored after the caller's check.
        if (_disabled || _isDeviceRegistered()) { return; }

        final SgiMobileGatewayService service = this;

        String url = _baseUri + "/registerdevice";
        HashMap<String, String> params = _buildCommonRequestParams(_deviceGuid);
        params.put("tcAccept", "1");

        RequestParams rParams = new RequestParams(params);

        MdiUtils.log(this, "Registering app with SGI Gateway at: " + url + " with params: " + params);

        String ua = _delegate.getUserAgentString(this);
        MdiUtils.log(this, "Setting user agent: " + ua);

        AsyncHttpClient client = new AsyncHttpClient();
        client.setUserAgent(ua);

        client.post(url, rParams, _responseHandler = new JsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                //if we get here, initial registerDevice succeeded.
                service._registerDeviceCompleted(jsonObject, 0, "");
            }

            @Override
            public void onFailure(int i, Throwable throwable, JSONObject jsonObject) {
                String msg = "no error message";

                try
                {
                   if (jsonObject != null)
                   {
                       msg = jsonObject.toString();
                   }
                   else if (throwable != null)
                   {
                       msg = throwable.toString();
                   }
                } catch (Exception ex) {}

                service._registerDeviceCompleted(null, i, msg);
            }
        });
    }

    /**
     * Registration was only started while no id was known, so after a failed request _deviceRegId
     * is normally still null and the failure is passed on.
     */
    private void _registerDeviceCompleted(JSONObject json, int errorCode, String errorMsg)
    {
        if (json != null)
        {
            try {
                _deviceRegId = json.getString("AppRegID");
            } catch (JSONException e) {
                e.printStackTrace();
                // A response missing AppRegID is reported through the config-URI failure callback
                // with code 0.
                _delegate.getNativeShellConfigUriFailed(errorCode, e.toString());
                return;
            }
            MdiUtils.log(this, "registerDevice: Success - appRegId is " + _deviceRegId);
            // Persisting before the URI request means a restart can reuse this id even if the
            // following request fails.
            _saveLocalData();
        }
        else
        {
            MdiUtils.log(this, "_registerDevice failed with status: " + errorCode + " (" + errorMsg + ")");
        }

        // Reached for both a failed request and a successful one, so an id set above always leads
        // into the config URI request.
        if (_deviceRegId == null)
        {
            _delegate.getNativeShellConfigUriFailed(errorCode, errorMsg);
        }
        else
        {
            _getNativeShellConfigUri();
        }
    }

    /**
     * Shared fields for both gateway requests; the caller picks which id goes into deviceID and
     * the signature.
     */
    private HashMap<String,String> _buildCommonRequestParams(String devId)
    {
        String sig = _buildSig(devId);

        HashMap<String, String> rtn = new HashMap<String, String>();
        rtn.put("deviceID", devId);
        rtn.put("lotteryID", _lotteryId);
        rtn.put("appID", _appId);
        rtn.put("sig", sig);

        return rtn;
    }

    private String _buildSig(String devId)
    {
        // The date is taken in GMT, so the signature changes once a day at GMT midnight whatever
        // the device's time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        String dtStamp = sdf.format(new Date());

        // SHA1 of "<SharedKey>:<DeviceID>:<AppID>:<yyyy-MM-dd>"
        String crypt = _sharedKey + ":" + devId + ":" + _appId + ":" + dtStamp;
        // Any null field is joined as the text "null" before hashing.
        return MdiUtils.sha1(crypt);
    }

    private boolean _isDeviceRegistered()
    {
        // The id is loaded from preferences only when memory holds none; a stored id is never
        // checked with the server here.
        if (_deviceRegId == null)
        {
            _loadLocalData();
            return (_deviceRegId != null);
        } else {
            return true;
        }
    }

    private void _saveLocalData()
    {
        String saveName = _getSaveBucketName();
        // The key depends on the save bucket name, so each configured bucket keeps its own
        // registration id.
        _sharedPrefs.edit().putString(saveName, _deviceRegId).commit();
    }

    private void _loadLocalData()
    {
        String saveName = _getSaveBucketName();
        String res = _sharedPrefs.getString(saveName, null);
        _deviceRegId = res;
    }

    private void _deleteLocalData()
    {
        String saveName = _getSaveBucketName();
        _sharedPrefs.edit().remove(saveName).commit();
        _deviceRegId = null;
    }

    private String _getSaveBucketName()
    {
        // For example, bucket "main" gives "SgiWebGatewayService1:main"; a missing bucket name
        // gives "SgiWebGatewayService1:null".
        return kKeychainLookupName + ":" + _saveBucketName;
    }
}
