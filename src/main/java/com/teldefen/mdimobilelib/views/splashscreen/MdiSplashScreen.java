package com.teldefen.mdimobilelib.views.splashscreen;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 *
 * Our SplashScreen component, a simple FrameLayout that can be shown and hidden
 *
 */


public class MdiSplashScreen extends FrameLayout{


    private IMdiSplashScreenDelegate _delegate = null;

    public MdiSplashScreen(Context context) {
        super(context);
    }

    public MdiSplashScreen(Context context, AttributeSet attrs){
        super(context, attrs);}

    public MdiSplashScreen(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }

    /**
     * We initialize the component with data passed documented in this init method
     *
     * @param delegate notified when a timed display finishes
     */
    public void init(IMdiSplashScreenDelegate delegate) {
        // The screen starts hidden until show is called.
        _delegate = delegate;
        setVisibility(GONE);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    /**
     * Shows the splashscreen for the specified delay
     *
     * @param delay the amount of time to display the screen
     */
    public void show(int delay) {
        show();
        final MdiSplashScreen screen = this;
        // new Handler() binds to the calling thread's Looper, so show(int) must run on a thread
        // that has one. The delay is in milliseconds. Each call posts its own callback, so two
        // calls notify the delegate twice.
        Handler handle = new Handler();
        handle.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The delegate is told before the screen hides and must have been set through
                // init.
                _delegate.didFinishDisplaying(screen);
                screen.hide();
            }
        }, delay);
    }

    public void hide() {
        setVisibility(GONE);
    }
}
