/*
 * Helpers for the rest of the app: choosing the server address and environment name from a stored
 * index, dp and pixel conversion, screen and status bar sizes, percentage text, checks for emoji
 * and mobile numbers, the soft keyboard and opening a url. generateUrl and getNetType read the
 * same stored index and fall back to the same last entry, so the name and the address agree.
 */
package com.sellatia.fakao.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.sellatia.fakao.R;
import com.sellatia.fakao.net.RestClient;

import java.util.Locale;

public class DeviceUtil {

    /**
     * The environments that ChangeTypeActivity's hidden chooser offers, by position: test, release
     * and the formal one, which is also the default. Their server addresses are settings
     * (R.array.server_urls) in the same order.
     */
    private static final String[] netTypes = {"test", "rel", "pro"};

    /**
     * An index that is missing from the list, e.g. -1 or 5 with three urls, selects the last url,
     * as getNetType selects "pro".
     */
    public static void generateUrl(Context context) {
        int type = SharedPreferencesUtil.getUrlType(context);
        String[] urls = context.getResources().getStringArray(R.array.server_urls);
        if (type < 0 || type >= urls.length) {
            type = urls.length - 1;
        }
        RestClient.setBaseUrl(urls[type]);
    }

    /**
     * Returns "test", "rel" or "pro"; an out-of-range index gives "pro".
     */
    public static String getNetType(Context context) {
        int type = SharedPreferencesUtil.getUrlType(context);
        return type >= 0 && type < netTypes.length ? netTypes[type] : netTypes[netTypes.length - 1];
    }

    public static int dp2px(Context context, float dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel: 10 dp at density 2.75 gives 27.5
        // + 0.5 = 28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int px2dp(Context context, float px) {
        // Same rounding in reverse: 100 px at density 3 gives 33.33 + 0.5, cast to 33.
        return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getStatusHeight(Context context) {
        // Looks up the platform's status bar dimension by name; a device without that resource
        // gives id 0 and height 0.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * A fraction shown as a percentage with one decimal, e.g. 0.352 gives "35.2%".
     */
    public static String float2Percent(double value) {
        // The fixed locale keeps '.' as the decimal sign whatever the device language, and "%%"
        // writes one literal percent sign; 1.0 gives "100.0%".
        return String.format(Locale.CHINA, "%.1f%%", value * 100);
    }

    /**
     * True when the text holds a character outside the Basic Multilingual Plane or in the
     * symbol blocks emoji use.
     */
    public static boolean containsEmoji(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Either half of a surrogate pair matches, so a pair returns on its first char; 0x2600
            // to 0x27BF are the Miscellaneous Symbols and Dingbats blocks.
            if (Character.isSurrogate(c) || (c >= 0x2600 && c <= 0x27BF)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An 11-digit mainland mobile number.
     */
    public static boolean isPhone(String phone) {
        // matches needs the whole string, so spaces or a "+86" prefix fail; "1" then 3 to 9 then
        // nine digits, so a second digit of 0, 1 or 2 fails.
        return phone != null && phone.matches("1[3-9]\\d{9}");
    }

    public static void hideSoftKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // A null view is skipped; the keyboard is hidden from the window the view is attached to.
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showSoftKeyboard(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // This toggles, so a keyboard that is already showing is hidden instead.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    public static void openInBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a non-activity context needs a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
