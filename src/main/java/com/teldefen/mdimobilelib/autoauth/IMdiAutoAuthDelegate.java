package com.teldefen.mdimobilelib.autoauth;

import org.apache.cordova.AuthenticationToken;

public interface IMdiAutoAuthDelegate {
    void mdiAutoAuthDidStartAuthRequest(MdiAutoAuth autoAuth);

    void mdiAutoAuthDidFinishAuthRequest(MdiAutoAuth autoAuth, String responseUri);

    boolean mdiAutoAuthIsUserLoggedIn();

    void setAuthenticationToken(AuthenticationToken authenticationToken, String host, String realm);
}
