package com.jeremyfeinstein.slidingmenu.lib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

/**
 * Stand-in for the SlidingMenu library (not served by any registry here), with the members that
 * the reveal menu uses. Attached to an activity it holds the activity's content above and the menu
 * behind it; opening slides the content aside so that behindOffset pixels of it stay showing on
 * the mode's side (LEFT: the menu is on the left, the content moves right). The listeners fire in
 * order: open, opened; close, closed. Touch dragging is not offered: toggle and showContent move it.
 */
public class SlidingMenu extends RelativeLayout {
    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int SLIDING_WINDOW = 0;
    public static final int SLIDING_CONTENT = 1;
    private static final int SLIDE_DURATION = 250;

    public interface OnOpenListener {
        void onOpen();
    }

    public interface OnOpenedListener {
        void onOpened();
    }

    public interface OnCloseListener {
        void onClose();
    }

    public interface OnClosedListener {
        void onClosed();
    }

    private final FrameLayout _behind;
    private final FrameLayout _above;
    private int _mode = LEFT;
    private int _touchModeAbove = TOUCHMODE_MARGIN;
    private int _behindOffset;
    private int _shadowWidth;
    private Drawable _shadow;
    private float _fadeDegree;
    private boolean _fadeEnabled;
    private boolean _menuShowing;
    private OnOpenListener _openListener;
    private OnOpenedListener _openedListener;
    private OnCloseListener _closeListener;
    private OnClosedListener _closedListener;

    public SlidingMenu(Context context) {
        super(context);
        _behind = new FrameLayout(context);
        _behind.setVisibility(INVISIBLE);
        _above = new FrameLayout(context);
        addView(_behind);
        addView(_above);
        setWillNotDraw(false);
    }

    public void setMode(int mode) {
        // Any other mode throws in this stub, while the library also offers LEFT_RIGHT, with menus
        // on both sides.
        if (mode != LEFT && mode != RIGHT) {
            throw new IllegalArgumentException("mode must be LEFT or RIGHT");
        }
        _mode = mode;
        requestLayout();
    }

    public void setTouchModeAbove(int touchMode) {
        // This stub only stores the touch mode and nothing reads it, while the library uses it to
        // decide where a drag may open the menu.
        _touchModeAbove = touchMode;
    }

    public void setShadowWidth(int width) {
        _shadowWidth = width;
        invalidate();
    }

    public void setShadowDrawable(int resId) {
        _shadow = getContext().getResources().getDrawable(resId);
        invalidate();
    }

    public void setBehindOffset(int offset) {
        _behindOffset = offset;
        requestLayout();
    }

    public void setFadeDegree(float degree) {
        _fadeDegree = degree;
    }

    public void setFadeEnabled(boolean enabled) {
        _fadeEnabled = enabled;
    }

    /**
     * Moves the activity's content into this view and puts this view in its place.
     */
    public void attachToActivity(Activity activity, int slideStyle) {
        // The library also accepts SLIDING_WINDOW, which slides the whole window's decor view,
        // including the action bar; this stub throws instead.
        if (slideStyle != SLIDING_CONTENT) {
            throw new IllegalArgumentException("only SLIDING_CONTENT is supported");
        }
        ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
        View content = contentParent.getChildAt(0);
        contentParent.removeView(content);
        _above.addView(content, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        contentParent.addView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(View menu) {
        _behind.removeAllViews();
        _behind.addView(menu, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public boolean isMenuShowing() {
        return _menuShowing;
    }

    public void toggle() {
        toggle(true);
    }

    public void toggle(boolean animate) {
        if (_menuShowing) {
            showContent(animate);
        } else {
            showMenu(animate);
        }
    }

    public void showMenu() {
        showMenu(true);
    }

    public void showMenu(boolean animate) {
        if (_menuShowing) {
            return;
        }
        _menuShowing = true;
        _behind.setVisibility(VISIBLE);
        if (_fadeEnabled) {
            _behind.setAlpha(1 - _fadeDegree);
            _behind.animate().alpha(1).setDuration(animate ? SLIDE_DURATION : 0);
        }
        if (_openListener != null) {
            _openListener.onOpen();
        }
        _slide(true, animate);
    }

    public void showContent() {
        showContent(true);
    }

    public void showContent(boolean animate) {
        if (!_menuShowing) {
            return;
        }
        _menuShowing = false;
        if (_closeListener != null) {
            _closeListener.onClose();
        }
        _slide(false, animate);
    }

    private float _openTranslation() {
        int distance = Math.max(0, getWidth() - _behindOffset);
        return (_mode == RIGHT) ? -distance : distance;
    }

    private void _slide(final boolean open, boolean animate) {
        float target = open ? _openTranslation() : 0;
        _above.animate().cancel();
        if (!animate || getWidth() == 0) {
            _above.setTranslationX(target);
            _slideEnded(open);
            return;
        }
        _above.animate().translationX(target).setDuration(SLIDE_DURATION).setListener(new AnimatorListenerAdapter() {
            private boolean _cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                _cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                _above.animate().setListener(null);
                if (!_cancelled) {
                    _slideEnded(open);
                }
            }
        });
    }

    private void _slideEnded(boolean open) {
        invalidate();
        if (open) {
            if (_openedListener != null) {
                _openedListener.onOpened();
            }
        } else {
            _behind.setVisibility(INVISIBLE);
            if (_closedListener != null) {
                _closedListener.onClosed();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int behindWidth = Math.max(0, width - _behindOffset);
        _behind.measure(MeasureSpec.makeMeasureSpec(behindWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        _above.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        int behindWidth = _behind.getMeasuredWidth();
        int behindLeft = (_mode == RIGHT) ? width - behindWidth : 0;
        _behind.layout(behindLeft, 0, behindLeft + behindWidth, height);
        _above.layout(0, 0, width, height);
        if (changed && _menuShowing) {
            _above.setTranslationX(_openTranslation());
        }
    }

    /**
     * Draws the shadow along the content's edge that faces the menu.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (_shadow != null && _shadowWidth > 0 && _menuShowing) {
            int edge = (int) _above.getTranslationX() + ((_mode == RIGHT) ? getWidth() : 0);
            int left = (_mode == RIGHT) ? edge : edge - _shadowWidth;
            _shadow.setBounds(left, 0, left + _shadowWidth, getHeight());
            _shadow.draw(canvas);
        }
    }

    public void setOnOpenListener(OnOpenListener listener) {
        _openListener = listener;
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        _openedListener = listener;
    }

    public void setOnCloseListener(OnCloseListener listener) {
        _closeListener = listener;
    }

    public void setOnClosedListener(OnClosedListener listener) {
        _closedListener = listener;
    }
}
