package com.teldefen.mdimobilelib;

public interface IMdiWebViewInterface {
    void onPageLoadStarted(MdiWebViewController controller, String url);

    void onPageLoadFinished(MdiWebViewController controller, String url);

    void onError(MdiWebViewController controller, int errorCode, String description, String failingUrl);

    void onCommandReceived(MdiWebViewController controller, String command, String[] params);

    void autoAuthLoggedInUser(MdiWebViewController controller);

    boolean isUserLoggedIn();
}
