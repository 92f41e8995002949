package com.sellatia.fakao;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.sellatia.fakao.activity.MainActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The open activities, in the order they were created; BaseActivity adds and removes itself.
 */
public class ActivityCollector {

    public static List<Activity> activities = new ArrayList<>();

    public static void addActivity(Activity activity) {
        activities.add(activity);
    }

    public static void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    public static void finishAct() {
        for (Activity activity : new ArrayList<>(activities)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        activities.clear();
    }

    /**
     * Opens a fresh main screen and closes every other screen.
     */
    public static void toMainActivity(Context context) {
        finishAct();
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * Closes every screen but the main one.
     */
    public static void finishOtherActivity() {
        for (Activity activity : new ArrayList<>(activities)) {
            if (!(activity instanceof MainActivity)) {
                activity.finish();
            }
        }
    }

    /**
     * Called by a chat screen as it opens: closes the other screens of the same kind, so only the
     * newest chat stays.
     */
    public static void finishOtherChat() {
        if (activities.isEmpty()) {
            return;
        }
        Activity current = activities.get(activities.size() - 1);
        for (Activity activity : new ArrayList<>(activities)) {
            if (activity != current && activity.getClass() == current.getClass()) {
                activity.finish();
            }
        }
    }
}
