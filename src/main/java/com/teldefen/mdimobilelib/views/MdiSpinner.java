/*
 * Puts a large indeterminate progress bar, centred in a new RelativeLayout, on top of a given
 * ViewGroup or an activity's content view. Showing happens in the constructor, so the spinner
 * appears as soon as show returns. dismiss detaches both views and drops the references.
 */
package com.teldefen.mdimobilelib.views;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public class MdiSpinner
{
    public static MdiSpinner show(ViewGroup vg)
    {
        MdiSpinner theSpinner = new MdiSpinner(vg, android.R.attr.progressBarStyleLarge);
        return theSpinner;
    }
    
    public static MdiSpinner show(Activity activity)
    {
        // android.R.id.content is the root that holds the activity's own layout.
        return show((ViewGroup)activity.getWindow().getDecorView().findViewById(android.R.id.content));
    }
    
    private RelativeLayout _layout;
    private ProgressBar _progressBar;
    
    private MdiSpinner(ViewGroup vg, int callerStyle)
    {
        _layout = new RelativeLayout(vg.getContext());
        // Added as the last child, the layout draws above the existing children.
        vg.addView(_layout);
        
        _progressBar = new ProgressBar(_layout.getContext(), null, callerStyle);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        _layout.addView(_progressBar, params);
    }
    
    public void dismiss()
    {
        // A second dismiss finds _layout null and only clears the fields again.
        if (_layout != null)
        {
            _layout.removeView(_progressBar);
            ((ViewGroup)_layout.getParent()).removeView(_layout);
        }
        
        _layout = null;
        _progressBar = null;
    }
    
    public void setColor(int color)
    {
        // SRC_ATOP recolours only the drawable's drawn pixels, so the spinner keeps its shape.
        _progressBar.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }
}
