/*
 * Runs the app inside a native-shell activity. The constructor registers this activity as the
 * shell's app delegate, so the shell can ask it for the app name, a sender id and whether to show
 * the debug view. On creation it shows a splash screen for 3000 ms and starts the Kochava tracker
 * with an app ID and an attribution request. The splash screen calls back didFinishDisplaying,
 * which removes the view and clears the field, so a later _showSplash inflates a fresh one.
 */
package com.teldefen.malottery;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.kochava.android.tracker.Feature;
import com.teldefen.mdimobilelib.IMdiWebViewInterface;
import com.teldefen.mdimobilelib.MdiUtils;
import com.teldefen.mdimobilelib.views.splashscreen.IMdiSplashScreenDelegate;
import com.teldefen.mdimobilelib.views.splashscreen.MdiSplashScreen;
import com.teldefen.mdinativeshelllib.INativeShellAppDelegate;
import com.teldefen.mdinativeshelllib.NativeShellActivity;
import com.teldefen.mdinativeshelllib.models.NativeShellAppModel;

import java.util.HashMap;

public class MainActivity extends NativeShellActivity implements IMdiWebViewInterface, INativeShellAppDelegate, IMdiSplashScreenDelegate {

    /**
     * Class.toString() prefixes "class ", giving "class com.teldefen.malottery.MainActivity".
     */
    public final String TAG=this.getClass().toString();
    private MdiSplashScreen _splashScreen;
    private Context context;
    private final String KOCHAVA_APP_ID="YOUR_KOCHAVA_APP_ID";

    public MainActivity() {
        // This is set in the constructor, so the delegate is in place before any lifecycle method
        // runs.
        _appDelegate = this;
    }

    @SuppressLint("NewApi")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The context is stored before the tracker is built, because the Feature constructor takes
        // it.
        context=this;

        _showSplash();

        //Initialize Kochava campaign manager tracker
        HashMap<String, Object> datamap = new HashMap<String, Object>();
        // Set the properties that allow Kochava to track your app.
        datamap.put(Feature.INPUTITEMS.KOCHAVA_APP_ID, KOCHAVA_APP_ID);
        datamap.put("request_attribution", true);

        // Initialize the tracker object.
        new Feature(context, datamap);


        // Make sure to turn off debugging prior to releasing the app.
        Feature.enableDebug(true);
    }

    private void _showSplash() {
        MdiUtils.log("show splash screen");
        getActionBar().hide();

        // The null check reuses a splash screen that is still showing instead of inflating a
        // second copy.
        if (_splashScreen == null) {
            RelativeLayout wrapper = this.getContainer();
            View.inflate(getApplicationContext(), R.layout.splash_screen, wrapper);
            // inflate appends to the wrapper, so the splash view is its last child; this cast
            // needs the layout root to be an MdiSplashScreen.
            _splashScreen = (MdiSplashScreen) wrapper.getChildAt(wrapper.getChildCount() - 1);
            _splashScreen.init(this);
        }

        _splashScreen.show(3000);

    }

    @Override
    public void didFinishDisplaying(MdiSplashScreen splashScreen) {
        //remove splash screen once it has finished displaying
        RelativeLayout wrapper = this.getContainer();
        // This removes the stored field's view, then nulls it so _showSplash will inflate anew.
        wrapper.removeView(_splashScreen);
        _splashScreen = null;
    }

    @Override
    public void onNativeShellResume(NativeShellActivity activity) {

    }

    @Override
    public void onNativeShellPause(NativeShellActivity activity) {

    }

    @Override
    public void onNativeShellReady(NativeShellActivity activity) {

    }

    @Override
    public void onStop() {
        super.onStop();
        MdiUtils.log(this, "onStop() called in "+TAG);
    }

    @Override
    public String getAppName(NativeShellAppModel model) {
        return "MA Lottery 2nd Chance";
    }

    @Override
    public String getGcmSenderId(NativeShellAppModel model) {
        return "";
    }

    @Override
    protected void onNewIntent(Intent intent) {
        MdiUtils.log(this, "onNewIntent");
        // Replacing the intent makes later getIntent calls return this newest intent, not the
        // launching one.
        setIntent(intent);
    }

    @Override
    public boolean shouldEnableDebugView() {
        return true;
    }
}
