package com.teldefen.mdimobilelib.views.splashscreen;

public interface IMdiSplashScreenDelegate {
    void didFinishDisplaying(MdiSplashScreen splashScreen);
}
