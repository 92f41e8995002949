// Stand-in for com.jeremyfeinstein.slidingmenu.lib SlidingMenu: holds a menu view behind its content; showing the menu moves the content aside (no animation, shadow or fade), by toggle() or, in TOUCHMODE_FULLSCREEN, by a sideways swipe.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;
    public static final int SLIDING_CONTENT = 1;

    public interface OnOpenedListener {
        void onOpened();
    }

    private int mode = LEFT;
    private int touchMode = TOUCHMODE_FULLSCREEN;
    private int behindOffset;
    private View menu;
    private boolean menuShowing;
    private OnOpenedListener onOpenedListener;
    private float downX, downY;

    public SlidingMenu(Context context) {
        super(context);
    }

    public SlidingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMode(int mode) {
        this.mode = mode;
        placeMenu();
    }

    public void setTouchModeAbove(int touchMode) {
        this.touchMode = touchMode;
    }

    /** The shadow belongs to the slide animation, which this stand-in does not draw. */
    public void setShadowWidthRes(int resId) {
    }

    /** How much of the content stays in view while the menu shows. */
    public void setBehindOffset(int behindOffset) {
        this.behindOffset = behindOffset;
        placeMenu();
    }

    /** The fade belongs to the slide animation, which this stand-in does not draw. */
    public void setFadeDegree(float degree) {
    }

    /** Moves the activity's content into this view, which then takes its place. */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        while (content.getChildCount() > 0) {
            View child = content.getChildAt(0);
            content.removeViewAt(0);
            addView(child);
        }
        content.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutId) {
        setMenu(LayoutInflater.from(getContext()).inflate(layoutId, this, false));
    }

    public void setMenu(View view) {
        if (menu != null) {
            removeView(menu);
        }
        menu = view;
        // Index 0 puts the menu behind the content.
        addView(menu, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        placeMenu();
        menu.setVisibility(menuShowing ? VISIBLE : GONE);
    }

    private void placeMenu() {
        if (menu != null) {
            LayoutParams lp = (LayoutParams) menu.getLayoutParams();
            lp.leftMargin = mode == RIGHT ? behindOffset : 0;
            lp.rightMargin = mode == RIGHT ? 0 : behindOffset;
            menu.setLayoutParams(lp);
        }
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        onOpenedListener = listener;
    }

    public void toggle() {
        if (menuShowing) {
            showContent();
        } else {
            showMenu();
        }
    }

    public void showMenu() {
        if (menu == null || menuShowing) {
            return;
        }
        menuShowing = true;
        menu.setVisibility(VISIBLE);
        float shift = Math.max(0, getWidth() - behindOffset) * (mode == RIGHT ? -1 : 1);
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) != menu) {
                getChildAt(i).setTranslationX(shift);
            }
        }
        if (onOpenedListener != null) {
            onOpenedListener.onOpened();
        }
    }

    public void showContent() {
        if (!menuShowing) {
            return;
        }
        menuShowing = false;
        menu.setVisibility(GONE);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setTranslationX(0);
        }
    }

    /** True once a sideways swipe toward opening (or, with the menu showing, closing) has been handled. */
    private boolean swiped(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            return false;
        }
        if (ev.getActionMasked() != MotionEvent.ACTION_MOVE || (touchMode != TOUCHMODE_FULLSCREEN && !menuShowing)) {
            return false;
        }
        float dx = ev.getX() - downX;
        if (Math.abs(dx) <= ViewConfiguration.get(getContext()).getScaledTouchSlop() || Math.abs(dx) <= Math.abs(ev.getY() - downY)) {
            return false;
        }
        boolean towardOpen = mode == RIGHT ? dx < 0 : dx > 0;
        if (towardOpen != menuShowing) {
            toggle();
            return true;
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return swiped(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        swiped(ev);
        return touchMode == TOUCHMODE_FULLSCREEN || menuShowing;
    }
}
