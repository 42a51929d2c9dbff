/*
 * A view that fades in or out over 500 ms and passes taps to a delegate set through init. Once
 * hide's fade reaches alpha 0, the view is set GONE.
 */
package com.teldefen.mdimobilelib.views;

import android.animation.Animator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.teldefen.mdimobilelib.MdiUtils;

public class MdiCurtain extends View implements Animator.AnimatorListener
{
    private IMdiCurtainDelegate _delegate;

    public MdiCurtain(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    
    public void init(IMdiCurtainDelegate delegate)
    {
        _delegate = delegate;
    }
    
    
    public void show()
    {
        setVisibility(View.VISIBLE);
        animate().setDuration(500).alpha(1);
    }
    
    public void showNow()
    {
        setVisibility(View.VISIBLE);
        setAlpha(1);
    }
    
    
    public void hide()
    {
        // animate() returns the view's one shared animator, so this listener stays attached for
        // later show() fades too.
        animate().setDuration(500).alpha(0).setListener(this);
    }
    
    
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) 
    {
        switch (motionEvent.getAction())
        {
        case MotionEvent.ACTION_DOWN: 
                break;
            
        case MotionEvent.ACTION_MOVE:
            break;
            
        case MotionEvent.ACTION_UP:
            // The delegate fires when the finger lifts, even while the curtain is mid-fade.
            if (_delegate != null) _delegate.onClick(this);
            break;
            
        default:
            break;
        }

        // A visible curtain consumes the touch, so views beneath it get nothing. At alpha 0,
        // returning false on ACTION_DOWN means the later ACTION_UP never arrives here.
        return getAlpha() != 0;
    }


    @Override
    public void onAnimationCancel(Animator animation)
    {
    }


    @Override
    public void onAnimationEnd(Animator animation)
    {
        MdiUtils.log(getAlpha());
        // This also runs after show() fades because the listener is shared. The alpha check keeps
        // those fades, which end at 1, from hiding the view.
        if (getAlpha() == 0) setVisibility(View.GONE);
    }


    @Override
    public void onAnimationRepeat(Animator animation)
    {
    }


    @Override
    public void onAnimationStart(Animator animation)
    {
        MdiUtils.log(getAlpha());
    }
}
