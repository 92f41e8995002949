/*
 * Provides a placeholder view for lists and pages that switches between loading, empty and
 * no-network states. It inflates empty_view and toggles its icon, message and refresh button, and
 * it starts in the loading state. Only the no-network state shows the refresh button. Tapping it
 * notifies the registered listener and then returns to loading.
 */
package com.sellatia.fakao.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellatia.fakao.R;

public class EmptyView extends FrameLayout{

    ImageView emptyIc;
    TextView emptyString;
    TextView refreshBtn;
    OnRefreshClickListener listener;

    public EmptyView(@NonNull Context context) {
        super(context);
        initView();
    }

    public EmptyView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public EmptyView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView(){
        addView(LayoutInflater.from(getContext()).inflate(R.layout.empty_view,this,false));

        emptyIc = (ImageView)findViewById(R.id.empty_ic);
        emptyString = (TextView)findViewById(R.id.empty_string);
        refreshBtn = (TextView)findViewById(R.id.refresh_btn);

        // The icon and the button start hidden. setLoading below then shows only the loading
        // message.
        emptyIc.setVisibility(GONE);
        refreshBtn.setVisibility(GONE);

        setLoading();

        refreshBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener runs before setLoading, so any state it sets synchronously is
                // replaced by loading. A result should be shown by a later call.
                if (listener != null)
                    listener.onClick();
                setLoading();
            }
        });

    }

    public void setListener(OnRefreshClickListener listener) {
        this.listener = listener;
    }

    public void setEmpty(){
        emptyIc.setImageResource(R.drawable.empty_ic);
        emptyString.setText("暂无任何内容");
        refreshBtn.setVisibility(GONE);

        emptyIc.setVisibility(VISIBLE);
        emptyString.setVisibility(VISIBLE);
    }

    /**
     * Same as setEmpty() but with caller-supplied text in place of the default message.
     */
    public void setEmpty(String hint){
        emptyIc.setImageResource(R.drawable.empty_ic);
        emptyString.setText(hint);
        refreshBtn.setVisibility(GONE);

        emptyIc.setVisibility(VISIBLE);
        emptyString.setVisibility(VISIBLE);
    }

    public void setNetProblem(){
        emptyIc.setImageResource(R.drawable.empty_ic);
        emptyString.setText("暂无网络信号");
        // This is the only state that shows the refresh button, so recovery from the no-network
        // state is user-triggered.
        refreshBtn.setVisibility(VISIBLE);

        emptyIc.setVisibility(VISIBLE);
        emptyString.setVisibility(VISIBLE);
    }

    public void setLoading(){
        refreshBtn.setVisibility(GONE);
        emptyIc.setVisibility(GONE);
        emptyString.setVisibility(VISIBLE);
        emptyString.setText("加载中...");
    }

    public interface OnRefreshClickListener{
        void onClick();
    }
}
