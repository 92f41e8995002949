package com.sellatia.fakao;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.sellatia.fakao.activity.LoginActivity;
import com.sellatia.fakao.activity.MainActivity;
import com.sellatia.fakao.util.SharedPreferencesUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app as Android would under Robolectric: starts the server stand-in, launches the
 * manifest's launcher activity, follows the screens it opens and prints what each shows.
 */
public class AppDriver {

    /**
     * Starts the server stand-in, its data afresh from the seed files. Answers to an earlier
     * test's requests are let in first, while its data still stands, so that none reaches this
     * test as a stranger's (a reset store knows none of its new rows).
     */
    public static void startServer() {
        settle();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        StubServer.start();
    }

    /** Lets time pass on the main looper, as fast as it passes outside, until the condition holds: answers from the server arrive on other threads. */
    public static void waitUntil(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for " + what);
                }
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Lets the main looper run until the server has had nothing to answer for a while (at most 3 s). */
    public static void settle() {
        long end = System.currentTimeMillis() + 3000;
        int quiet = 0;
        while (quiet < 8 && System.currentTimeMillis() < end) {
            quiet = StubServer.inFlight.get() == 0 ? quiet + 1 : 0;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** The server drops the connection on every call of this method (e.g. "bbs/getPost"), as a lost network does, until it starts afresh. */
    public static void failing(String path) {
        StubServer.on(path, new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) {
                throw new IllegalStateException("no network");
            }
        });
    }

    /** Lets the given time pass on the main looper. */
    public static void elapse(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Fills the sign-in screen with the seed user's phone and password 123456, and submits. */
    static void submitSignIn(Activity login, String phone) {
        ((EditText) login.findViewById(R.id.login_phone)).setText(phone);
        ((EditText) login.findViewById(R.id.login_password)).setText("123456");
        login.findViewById(R.id.login_submit).performClick();
    }

    /** A returning user who chose 法考 before, as the app keeps the type: under the user's phone. */
    static void choseFakao(String phone) {
        RuntimeEnvironment.getApplication().getSharedPreferences("app_type_setting", Context.MODE_PRIVATE).edit()
                .putInt(phone + "type", MainActivity.typeFakao).apply();
    }

    /** Signs in on the sign-in screen as a seed user (stubs/server/seed/core.json, password 123456) who chose 法考 before. */
    public static void signIn(String phone) throws Exception {
        choseFakao(phone);
        final Activity login = start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        submitSignIn(login, phone);
        waitUntil("sign-in", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return login.isFinishing();
            }
        });
    }

    /**
     * A returning user (the first-run guide seen) signed in as the seed user with this phone,
     * started as Android starts the app: the splash runs out into the main screen.
     */
    public static MainActivity signedInMain(String phone) throws Exception {
        startServer();
        SharedPreferencesUtil.saveIsFirst(RuntimeEnvironment.getApplication(), false);
        signIn(phone);
        launchApp();
        elapse(3500);
        Activity main = null;
        for (Activity next = next(); next != null; next = next()) {
            main = next;
        }
        settle();
        return (MainActivity) main;
    }

    public static Activity launchApp() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        return start(main.setClassName(info.activityInfo.packageName, info.activityInfo.name));
    }

    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** True once the app has asked for another screen. */
    public static Callable<Boolean> screenOpened() {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
            }
        };
    }

    /** Opens the screen that the app last asked for, as Android would; null if none. */
    public static Activity next() throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent == null ? null : start(intent);
    }

    /** The texts of the shown views with this id (any, for NO_ID) under the view, in screen order. */
    static List<String> texts(View view, int id) {
        List<String> texts = new ArrayList<>();
        if (view.isShown() && (id == View.NO_ID || view.getId() == id) && view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view.isShown() && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i), id));
        }
        return texts;
    }

    static List<String> texts(Activity activity, int id) {
        return texts(activity.getWindow().getDecorView(), id);
    }

    /** Waits until a shown view with this id under the view reads the text. */
    static void waitFor(final View view, final int id, final String text) {
        waitUntil(text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(view, id).contains(text);
            }
        });
    }

    static void waitFor(Activity activity, int id, String text) {
        waitFor(activity.getWindow().getDecorView(), id, text);
    }

    /** Waits until the screen, as {@link #screen} prints it, holds the text. */
    static void waitFor(final Activity activity, final String text) {
        waitUntil(text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen(activity).contains(text);
            }
        });
    }

    /** The text of the first shown view with this id. */
    static String text(Activity activity, int id) {
        return ((TextView) shown(activity, id)).getText().toString();
    }

    /** The server stand-in's row of the table whose key holds the value; null if none. */
    static JSONObject row(String table, String key, Object value) {
        return StubServer.store.find(table, key, value);
    }

    /** The first view with this id that is on screen (pages and list rows repeat ids); null if none. */
    public static View shown(Activity activity, int id) {
        return shown(activity.getWindow().getDecorView(), id);
    }

    private static View shown(View view, int id) {
        if (!view.isShown()) {
            return null;
        }
        if (view.getId() == id) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = shown(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The visible views of the screen (and of its latest dialog) that have an id or show text. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder("== " + activity.getClass().getSimpleName() + "\n");
        dump(activity.getWindow().getDecorView(), out, "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("  [dialog]\n");
            dump(dialog.getWindow().getDecorView(), out, "    ");
        }
        return out.toString();
    }

    private static void dump(View view, StringBuilder out, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() > 0 && (view.getId() >>> 24) == 0x7f
                ? "#" + view.getResources().getResourceEntryName(view.getId()) : "";
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() == 0 && view instanceof EditText ? text.getHint() : text.getText();
            if (shown != null && shown.length() > 0 || !id.isEmpty()) {
                out.append(indent).append(view.getClass().getSimpleName()).append(id).append(": ").append(shown).append('\n');
            }
        } else if (!id.isEmpty()) {
            out.append(indent).append(view.getClass().getSimpleName()).append(id).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                dump(((ViewGroup) view).getChildAt(i), out, indent);
            }
        }
    }
}
