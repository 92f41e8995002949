package com.sellatia.fakao;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sellatia.fakao.activity.LoginActivity;
import com.sellatia.fakao.activity.MainActivity;
import com.sellatia.fakao.util.SharedPreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The my tab and the account screens (issue 3), run from the start against the server stand-in.
 * Screens are stacked as Android stacks them, so that a finished screen hands its result back and
 * the one below resumes.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

    /** A returning user's main screen after the splash, signed in with this phone unless null, on the server data as it stands. */
    static MainActivity main(String phone) throws Exception {
        SharedPreferencesUtil.saveIsFirst(RuntimeEnvironment.getApplication(), false);
        stack.clear();
        if (phone != null) {
            AppDriver.signIn(phone);
        }
        AppDriver.launchApp();
        AppDriver.elapse(3500);
        return myTab(open());
    }

    static MainActivity myTab(Activity main) {
        main.findViewById(R.id.tab_my).performClick();
        AppDriver.elapse(100);
        return (MainActivity) main;
    }

    /** Opens the screen the app asked for once it has: the one below pauses and stops. */
    @SuppressWarnings("unchecked")
    static Activity open() throws Exception {
        AppDriver.waitUntil("a screen", AppDriver.screenOpened());
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null) {
            below.pause();
        }
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        if (below != null) {
            below.stop();
        }
        stack.add(screen);
        return screen.get();
    }

    /** Taps the view with this id that is on screen and opens the screen it asks for. */
    static Activity click(Activity activity, int id) throws Exception {
        AppDriver.shown(activity, id).performClick();
        return open();
    }

    /** Once the top screen has finished (or after back is pressed on it), the one below gets its result and resumes. */
    static Activity back() {
        ActivityController<? extends Activity> top = stack.remove(stack.size() - 1);
        if (!top.get().isFinishing()) {
            top.get().onBackPressed();
        }
        ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
        top.pause();
        try {
            shadowOf(below.get()).receiveResult(top.get().getIntent(), shadowOf(top.get()).getResultCode(), shadowOf(top.get()).getResultIntent());
        } catch (RuntimeException notForResult) {
            // started without a request code
        }
        below.restart().resume();
        top.stop().destroy();
        return below.get();
    }

    static void waitFor(final Activity activity, final String text) {
        AppDriver.waitUntil(text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppDriver.screen(activity).contains(text);
            }
        });
    }

    static void waitForToast(final String text) {
        AppDriver.waitUntil(text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    static String text(Activity activity, int id) {
        return ((TextView) AppDriver.shown(activity, id)).getText().toString();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Taps the row of the list (or choice dialog) that shows this text. */
    static void tapRow(AdapterView<?> list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (texts(row).contains(text)) {
                list.performItemClick(row, i + (list instanceof ListView ? ((ListView) list).getHeaderViewsCount() : 0), i);
                return;
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    static String texts(View view) {
        StringBuilder out = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    static JSONObject row(String table, String key, Object value) {
        return StubServer.store.find(table, key, value);
    }

    @Test
    public void signedOutTabSendsToSignInThenShowsTheSignedInUsersProfileAndStatsUntilSignOut() throws Exception {
        AppDriver.startServer();
        JSONObject user = new JSONObject();
        user.put("id", 9);
        user.put("phone", "13900000009");
        user.put("password", "123456");
        user.put("username", "王五");
        user.put("identifier", "u9");
        StubServer.store.list("users").add(user);
        // 11 topics answered, topic 1001 (in two papers) wrongly; two cards studied, more than anyone else.
        for (int paper = 1; paper <= 4; paper++) {
            JSONArray answers = new JSONArray();
            for (Object topic : row("papers", "id", paper).getJSONArray("topicIds")) {
                answers.add(JSONObject.parseObject("{\"topicId\": " + topic + ", \"answer\": \""
                        + (topic.equals(1001) ? "A" : row("topics", "id", topic).getString("answer")) + "\"}"));
            }
            StubServer.store.list("exams").add(JSONObject.parseObject("{\"id\": " + (90 + paper) + ", \"userId\": 9, \"paperId\": "
                    + paper + ", \"status\": 2, \"createTime\": " + System.currentTimeMillis() + ", \"answers\": " + answers + "}"));
        }
        StubServer.store.list("cardProgress").add(JSONObject.parseObject("{\"ruserId\": 9, \"cardId\": 101, \"status\": 3}"));
        StubServer.store.list("cardProgress").add(JSONObject.parseObject("{\"ruserId\": 9, \"cardId\": 102, \"status\": 3}"));

        MainActivity main = main(null);
        assertEquals("点我登录", text(main, R.id.nick));
        assertEquals("暂无", text(main, R.id.error_rate));
        main.findViewById(R.id.complain).performClick();
        assertEquals("未登录，当前操作无效", ((TextView) dialog().findViewById(R.id.hint_message)).getText().toString());
        dialog().findViewById(R.id.hint_yes).performClick();
        assertTrue(open() instanceof LoginActivity);
        back();
        Activity login = click(main, R.id.avatar_layout);
        type(login, R.id.login_phone, "13900000009");
        type(login, R.id.login_password, "123456");
        login.findViewById(R.id.login_submit).performClick();
        waitForToast("登录成功");
        back();
        assertEquals("王五", text(main, R.id.nick));
        assertEquals("晨曦号：u9", text(main, R.id.phone));
        assertEquals("18.18%", text(main, R.id.error_rate));
        assertEquals("领先100%", text(main, R.id.study_progress));
        assertEquals("超越100%", text(main, R.id.rank_in_class));
        assertEquals("法考客观题成绩预估", text(main, R.id.forecast_title));
        assertEquals("267", text(main, R.id.forecast_score));

        Activity settings = click(main, R.id.right1_);
        settings.findViewById(R.id.logout).performClick();
        dialog().findViewById(R.id.hint_yes).performClick();
        main = myTab(open());
        assertEquals("点我登录", text(main, R.id.nick));
    }
}
