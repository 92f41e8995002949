/*
 * Shows a small draggable overlay view above other apps for as long as the service lives. onCreate
 * first builds the window parameters and adds the inflated layout to the WindowManager, then
 * attaches touch handling; onDestroy removes the view again. A touch listener shifts the layout's
 * x/y offsets by each move delta and reports whether the gesture moved, which decides whether the
 * click listener fires. Bound clients get the service instance itself through the binder.
 */
package com.sellatia.fakao.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.sellatia.fakao.R;
import com.sellatia.fakao.util.DeviceUtil;

public class FloatingWindowService extends Service {

    private LayoutInflater inflater;
    private WindowManager mWindowManager;
    private View mFloatingLayout;
    private WindowManager.LayoutParams wmParams;

    /**
     * Gesture state shared across touch events: raw screen coordinates drive the dragging, while
     * the view-local coordinates from ACTION_DOWN and ACTION_UP decide whether the gesture counts
     * as a move.
     */
    private int mTouchCurrentX, mTouchCurrentY;
    private int mStartX, mStartY, mStopX, mStopY;
    private int mTouchStartX, mTouchStartY;
    private boolean isMove;
    private boolean clickflag;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder whose only job is handing back this service instance, so
        // in-process callers can call it directly.
        return new MyBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Order matters: initFloating attaches listeners to mFloatingLayout, which only exists
        // after initWindow has inflated it and added it to the window.
        initWindow();
        initFloating();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the overlay so it does not stay on screen after the service has stopped.
        if (null != mFloatingLayout) {
            mWindowManager.removeView(mFloatingLayout);
        }
    }

    public class MyBinder extends Binder{
        public FloatingWindowService getService(){
            return FloatingWindowService.this;
        }
    }

    private void initWindow() {
        mWindowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        wmParams = createParams();
        // With BOTTOM|RIGHT gravity, x and y are distances from the right and bottom edges, so the
        // view starts 20dp in from the lower-right corner.
        wmParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        wmParams.x = DeviceUtil.dp2px(this, 20);
        wmParams.y = DeviceUtil.dp2px(this, 20);
        inflater = LayoutInflater.from(getApplicationContext());

        mFloatingLayout = inflater.inflate(R.layout.item_floating_voice, null);
        mWindowManager.addView(mFloatingLayout, wmParams);
    }

    /**
     * Besides returning them, this also stores the new params in the wmParams field. On Android O
     * and later, app overlays must use TYPE_APPLICATION_OVERLAY, while older releases get
     * TYPE_TOAST.
     */
    private WindowManager.LayoutParams createParams(){
        wmParams = new WindowManager.LayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            wmParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        }
        // Not focusable, so key input goes to the window behind. Not touch-modal, so touches
        // outside the small view pass through to other apps, and WATCH_OUTSIDE_TOUCH still reports
        // them.
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;
        wmParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        wmParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        return wmParams;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initFloating(){
        mFloatingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        // The touch listener runs before the click listener, and returning true from it consumes
        // the event, so the click does not fire.
        mFloatingLayout.setOnTouchListener(new FloatingListener());
    }


    private class FloatingListener implements View.OnTouchListener{

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Each new gesture starts as not moved, so ACTION_DOWN returns false and a
                    // plain tap can still become a click.
                    isMove = false;
                    mTouchStartX = (int) event.getRawX();
                    mTouchStartY = (int) event.getRawY();

                    // View-local coordinates, compared with those at ACTION_UP to classify the
                    // gesture.
                    mStartX = (int) event.getX();
                    mStartY = (int) event.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    mTouchCurrentX = (int) event.getRawX();
                    mTouchCurrentY = (int) event.getRawY();
                    // Because gravity is BOTTOM|RIGHT, dragging right or down moves the view
                    // toward that corner; e.g. a 10px drag right subtracts 10 from x, placing the
                    // view 10px closer to the right edge.
                    wmParams.x -= mTouchCurrentX - mTouchStartX;
                    wmParams.y -= mTouchCurrentY - mTouchStartY;
                    mWindowManager.updateViewLayout(mFloatingLayout, wmParams);

                    // Resetting the start point makes each later move apply only the delta since
                    // the previous event, not since the gesture began.
                    mTouchStartX = mTouchCurrentX;
                    mTouchStartY = mTouchCurrentY;
                    break;
                case MotionEvent.ACTION_UP:
                    mStopX = (int) event.getX();
                    mStopY = (int) event.getY();
                    // A difference of one pixel or more on either axis marks a move; for example,
                    // down at (10,10) and up at (10,11) counts as a move, so the release returns
                    // true.
                    if (Math.abs(mStartX - mStopX) >= 1 || Math.abs(mStartY - mStopY) >= 1) {
                        isMove = true;
                    }
                    break;
                default:
                    break;
            }
            // 如果是移动事件则不触发OnClick事件
            return isMove;
        }
    }
}
