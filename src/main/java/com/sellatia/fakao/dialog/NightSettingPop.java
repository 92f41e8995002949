/*
 * Presents a full-width popup where the user picks one of three text sizes and day or night mode,
 * saving each choice through SharedPreferencesUtil. The constructor inflates the layout,
 * configures the window, styles the views from the stored settings and registers itself for clicks
 * on all seven controls. Each click saves the new value, restyles the popup from the preferences
 * again and sends a local broadcast, so registered receivers can redraw for the new mode or size.
 * The preferences are the only state; the popup keeps no copy of the choices.
 */
package com.sellatia.fakao.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sellatia.fakao.R;
import com.sellatia.fakao.util.DeviceUtil;
import com.sellatia.fakao.util.SharedPreferencesUtil;

public class NightSettingPop extends PopupWindow implements View.OnClickListener {
    private View contentView;
    private TextView size1, size2, size3, hint, night, day;
    private ImageView nightIc,dayIc;
    /**
     * The Activity passed to the constructor; used for resources, preferences and the broadcast
     * manager.
     */
    private Context context;

    public NightSettingPop(Activity context) {
        super(context);
        this.context = context;
        contentView = LayoutInflater.from(context).inflate(R.layout.pop_night_setting, null);
        setContentView(contentView);
        setWidth(DeviceUtil.getScreenWidth(context));
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        // Focusable plus outside-touchable lets a tap outside the content close the popup.
        setFocusable(true);
        setOutsideTouchable(true);
        update();
        // A fully transparent color, so only the content view's own background color is visible.
        ColorDrawable dw = new ColorDrawable(0x00000000);
        setBackgroundDrawable(dw);

        size1 = contentView.findViewById(R.id.size1);
        size2 = contentView.findViewById(R.id.size2);
        size3 = contentView.findViewById(R.id.size3);
        hint = contentView.findViewById(R.id.size_hint);
        night = contentView.findViewById(R.id.night);
        nightIc = contentView.findViewById(R.id.night_ic);
        day = contentView.findViewById(R.id.day);
        dayIc = contentView.findViewById(R.id.day_ic);

        // Must run after the lookups above, since it writes to every one of these views.
        initColorAndSize();

        size1.setOnClickListener(this);
        size2.setOnClickListener(this);
        size3.setOnClickListener(this);
        night.setOnClickListener(this);
        day.setOnClickListener(this);
        dayIc.setOnClickListener(this);
        nightIc.setOnClickListener(this);
    }

    /**
     * Applies the theme colors to every label first and then recolors the selected size label. The
     * highlight must come after the base pass or it would be painted over.
     */
    private void initColorAndSize() {
        // Night mode gives white labels, light icons and the highlight color on the night label.
        // Day mode uses dark text throughout, with neither mode label highlighted.
        if (SharedPreferencesUtil.isNightMode(context)) {
            contentView.setBackgroundColor(ContextCompat.getColor(context,R.color.night_card_bg));
            size1.setTextColor(ContextCompat.getColor(context, R.color.text_color_white));
            size2.setTextColor(ContextCompat.getColor(context, R.color.text_color_white));
            size3.setTextColor(ContextCompat.getColor(context, R.color.text_color_white));
            hint.setTextColor(ContextCompat.getColor(context, R.color.text_color_white));
            day.setTextColor(ContextCompat.getColor(context, R.color.text_color_white));
            dayIc.setImageResource(R.drawable.night_day_light);
            night.setTextColor(ContextCompat.getColor(context, R.color.rank_text_color));
            nightIc.setImageResource(R.drawable.night_moon_light);
        } else {
            contentView.setBackgroundColor(Color.WHITE);
            size1.setTextColor(ContextCompat.getColor(context, R.color.text_dark));
            size2.setTextColor(ContextCompat.getColor(context, R.color.text_dark));
            size3.setTextColor(ContextCompat.getColor(context, R.color.text_dark));
            hint.setTextColor(ContextCompat.getColor(context, R.color.text_dark));
            day.setTextColor(ContextCompat.getColor(context, R.color.text_dark));
            dayIc.setImageResource(R.drawable.night_day);
            night.setTextColor(ContextCompat.getColor(context, R.color.text_dark));
            nightIc.setImageResource(R.drawable.night_moon_dark);
        }

        // Stored sizes are 0, 1 and 2 for size1 to size3; any other value leaves no size
        // highlighted.
        switch (SharedPreferencesUtil.getTextSize(context)){
            case 0:
                size1.setTextColor(ContextCompat.getColor(context, R.color.rank_text_color));
                break;
            case 1:
                size2.setTextColor(ContextCompat.getColor(context, R.color.rank_text_color));
                break;
            case 2:
                size3.setTextColor(ContextCompat.getColor(context, R.color.rank_text_color));
                break;
        }

    }

    @Override
    public void onClick(View v) {
        // The text label and the icon for the same mode write the same value, so tapping either
        // one selects it.
        switch (v.getId()) {
            case R.id.size1:
                SharedPreferencesUtil.setTextSize(context, 0);
                break;
            case R.id.size2:
                SharedPreferencesUtil.setTextSize(context, 1);
                break;
            case R.id.size3:
                SharedPreferencesUtil.setTextSize(context, 2);
                break;
            case R.id.night:
                SharedPreferencesUtil.setNightMode(context, true);
                break;
            case R.id.night_ic:
                SharedPreferencesUtil.setNightMode(context, true);
                break;
            case R.id.day_ic:
                SharedPreferencesUtil.setNightMode(context, false);
                break;
            case R.id.day:
                SharedPreferencesUtil.setNightMode(context, false);
                break;
        }
        // Runs for every click, so tapping the current choice again still restyles and broadcasts.
        initColorAndSize();
        // Sent through LocalBroadcastManager, so only receivers registered in this process get the
        // action.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.sellatia.fakao.action.ACTION_VIEW_MODE_CHANGE"));
    }
}
