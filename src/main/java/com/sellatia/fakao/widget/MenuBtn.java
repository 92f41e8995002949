/*
 * Builds a floating menu button that can be dragged up and down inside a parent view and, once
 * sub-items are set, fades a panel of up to three labelled items in and out. initView inflates
 * menu_btn_layout into this FrameLayout and puts a touch listener on menuBtn; that listener moves
 * the whole view by raw-coordinate deltas, clamped to parentView's bounds. OnMenuClick receives -1
 * from the plain button set by setMenuImg, -2 from the button set by setSubMenu, or the item index
 * 0 to 2. setParentView must be called before any drag, because the move handler reads
 * parentView's size.
 */
package com.sellatia.fakao.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellatia.fakao.R;
import com.sellatia.fakao.util.DeviceUtil;

/**
 * 悬浮可拖动按钮
 */

public class MenuBtn extends FrameLayout{
    public final static int oneBtn=1;
    public final static int twoBtn=2;
    public final static int threeBtn=3;
    /**
     * Parallel arrays indexed 0 to 2: item i's icon, its label and its clickable row.
     */
    ImageView[] menuImg=new ImageView[3];
    TextView[] menuString=new TextView[3];
    public ImageView menuBtn;
    View subLayout;
    View[] items=new View[3];
    OnMenuClick onMenuClick;
    boolean hasSubMenu=false;//是否有子按钮
    /**
     * Bounds for dragging; must be set before the first move that passes the drag threshold.
     */
    View parentView;
    public MenuBtn(Context context) {
        super(context);
        this.context=context;
        initView();
    }

    public MenuBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Every constructor sets context, since drag handling passes it to DeviceUtil.
        this.context=context;
        initView();
    }

    public MenuBtn(Context context,AttributeSet attrs,int def) {
        super(context, attrs,def);
        this.context=context;
        initView();
    }

    private Context context;
    private WindowManager.LayoutParams mParams = null;
    /**
     * 是否拖到
     */
    private boolean isDraged = false;
    /**
     * 是否处于拖动状态
     */
    private boolean isDrag = false;
    /**
     * Raw screen coordinates of the last handled touch, set on down and after each applied move,
     * so dy measures travel since the last move.
     */
    private int lastX = 0;
    private int lastY = 0;
    /**
     * Reports whether the current or most recent gesture passed the drag threshold.
     */
    public boolean isDrag() {
        return isDrag;
    }

    public void setParentView(View parentView) {
        this.parentView = parentView;
    }

    public void setOnMenuClick(OnMenuClick onMenuClick) {
        this.onMenuClick = onMenuClick;
    }

    public interface OnMenuClick{
        /**
         *
         * @param position -1主按钮 -2主按钮展开时的按钮
         */
        void onClick(int position);
    }

    /**
     * 初始化
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initView(){
        // Inflates with attachToRoot false and then adds the result, so the layout's root becomes
        // a child of this FrameLayout.
        addView(LayoutInflater.from(getContext()).inflate(R.layout.menu_btn_layout,this,false));
        menuImg[0]=(ImageView)findViewById(R.id.menu1);
        menuImg[1]=(ImageView)findViewById(R.id.menu2);
        menuImg[2]=(ImageView)findViewById(R.id.menu3);
        menuString[0]=(TextView)findViewById(R.id.menus1);
        menuString[1]=(TextView)findViewById(R.id.menus2);
        menuString[2]=(TextView)findViewById(R.id.menus3);
        items[0]=findViewById(R.id.item1);
        items[1]=findViewById(R.id.item2);
        items[2]=findViewById(R.id.item3);
        menuBtn=(ImageView) findViewById(R.id.menu_btn_);
        subLayout=findViewById(R.id.sub_layout);
        // The panel starts hidden; toggleSub flips it.
        subLayout.setVisibility(INVISIBLE);
        menuBtn.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action=event.getAction();
                switch (action){
                    case MotionEvent.ACTION_DOWN:
                        isDrag=false;
                        isDraged=false;
                        lastX = (int) event.getRawX();
                        lastY = (int) event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int dx = (int) event.getRawX() - lastX;
                        int dy = (int) event.getRawY() - lastY;
                        if (isDraged){
                            isDrag=true;
                        }else {
                            // A gesture becomes a drag only once vertical travel from the down
                            // point reaches screen width / 360 pixels (integer division), e.g. 3
                            // px on a 1080-px-wide screen; horizontal travel never starts one.
                            // Once started, it stays a drag until the next ACTION_DOWN.
                            if(Math.abs(dy)<DeviceUtil.getScreenWidth(context)/360) {
                                isDraged=false;
                            }else {
                                isDraged=true;
                                isDrag=true;
                            }
                        }
                        if(isDrag) {
                            // Only top and bottom shift by dy; left and right keep their current
                            // values, so the button moves vertically only.
                            int left = getLeft();
                            int bottom = getBottom() + dy;
                            int right = getRight();
                            int top = getTop() + dy;
                            //边界限定
                            if (left < 0) {
                                left = 0;
                                right = left + getWidth();
                            }
                            if (top < 0) {
                                top = 0;
                                bottom = top + getHeight();
                            }
                            if (right > parentView.getWidth()) {
                                right = parentView.getWidth();
                                left = right - getWidth();
                            }
                            if (bottom > parentView.getHeight()) {
                                bottom = parentView.getHeight();
                                top = bottom - getHeight();
                            }
                            // Moves the view directly with layout() rather than through
                            // LayoutParams; setSubMenu likewise reapplies saved bounds with
                            // layout().
                            layout(left, top, right, bottom);
                            lastX = (int) event.getRawX();
                            lastY = (int) event.getRawY();
                            postInvalidate();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        break;
                }
                // Returning true only while dragging consumes the moves and the up event, so a
                // drag does not also fire menuBtn's click; a tap returns false and the click
                // listener runs.
                return isDrag;
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Sets the main icon and a click that reports -1; a later setSubMenu replaces this listener.
     */
    public void setMenuImg(int imgId) {
        menuBtn.setImageResource(imgId);
        menuBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onMenuClick!=null) onMenuClick.onClick(-1);
            }
        });
    }

    /**
     * Shows one item per entry in imgId, up to three, and hides the rest; label must have an entry
     * for every shown item. An item click reports its index and then closes the panel, while the
     * main button toggles first and then reports -2. The current bounds are read first and
     * reapplied at the end with layout(), which keeps the position set by dragging.
     */
    public void setSubMenu(int[] imgId,final String[] label){
        int l=getLeft();
        int t=getTop();
        int r=getRight();
        int b=getBottom();
        for (int i=0;i<menuImg.length;i++){
            if(imgId.length>i){
                items[i].setVisibility(VISIBLE);
                menuImg[i].setImageResource(imgId[i]);
                menuString[i].setText(label[i]);
                final int finalI = i;
                items[i].setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(onMenuClick!=null) onMenuClick.onClick(finalI);
                        toggleSub();
                    }
                });
            }else {
                items[i].setVisibility(GONE);
            }
        }
        menuBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSub();
                if(onMenuClick!=null) onMenuClick.onClick(-2);
            }
        });
        layout(l,t,r,b);
    }

    /**
     * Whether the panel is open is judged by its current visibility. An open panel fades from 1 to
     * 0 over 200 ms and is set invisible; a closed one fades in from 0.2 and becomes visible. The
     * main icon becomes menu_add when closing and menu_colls when opening.
     */
    public void toggleSub(){
        boolean open=subLayout.getVisibility()==VISIBLE?true:false;
        Animation animation;
        if(open){
            animation=new AlphaAnimation(1,0f);
        }else {
            animation=new AlphaAnimation(0.2f,1f);
        }
        animation.setDuration(200);
        subLayout.startAnimation(animation);
        subLayout.setVisibility(open?INVISIBLE:VISIBLE);
        menuBtn.setImageResource(open?R.drawable.menu_add:R.drawable.menu_colls);
    }
}
