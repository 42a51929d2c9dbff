package com.androidquery.auth;

import android.util.Base64;

import com.androidquery.callback.AbstractAjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.net.HttpURLConnection;

import org.apache.http.HttpRequest;

/**
 * Stand-in for android-query's HTTP Basic authentication handle, which 0.25.9 (the version that
 * Maven Central serves) lacks: it adds the Basic authorization to each request it is applied to.
 */
public class BasicHandle extends AccountHandle {
    private final String _userName;
    private final String _password;

    public BasicHandle(String userName, String password) {
        _userName = userName;
        _password = password;
    }

    private String _authorization() {
        String credentials = _userName + ":" + _password;
        return "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
    }

    @Override
    public boolean authenticated() {
        return true;
    }

    @Override
    protected void auth() {
        // the credentials are at hand: nothing to fetch
    }

    @Override
    public boolean expired(AbstractAjaxCallback<?, ?> cb, AjaxStatus status) {
        return false;
    }

    @Override
    public boolean reauth(AbstractAjaxCallback<?, ?> cb) {
        return false;
    }

    @Override
    public void applyToken(AbstractAjaxCallback<?, ?> cb, HttpRequest request) {
        request.addHeader("Authorization", _authorization());
    }

    @Override
    public void applyToken(AbstractAjaxCallback<?, ?> cb, HttpURLConnection conn) {
        conn.setRequestProperty("Authorization", _authorization());
    }
}
