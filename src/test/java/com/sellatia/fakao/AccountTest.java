/*
 * Drives the app's account screens under Robolectric against StubServer, whose in-memory store
 * each test seeds beforehand or inspects afterwards. open builds the activity of the last recorded
 * start intent and pushes its controller on the static stack. back pops it and passes its result
 * down, so each test goes through main, which clears the stack, before opening screens. The other
 * helpers find and tap rows by their visible text, fill fields, and wait on toasts or on
 * conditions through AppDriver. Each test checks both the screens and the rows the server kept.
 */
package com.sellatia.fakao;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sellatia.fakao.activity.LoginActivity;
import com.sellatia.fakao.activity.MainActivity;
import com.sellatia.fakao.activity.MessageActivity;
import com.sellatia.fakao.adapter.ModifyAdapter;
import com.sellatia.fakao.util.SharedPreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static com.sellatia.fakao.AppDriver.row;
import static com.sellatia.fakao.AppDriver.text;
import static com.sellatia.fakao.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The my tab and the account screens, run from the start against the server stand-in.
 * Screens are stacked as Android stacks them, so that a finished screen hands its result back and
 * the one below resumes.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Controllers of the open screens, bottom first. The list is static and shared by every test,
     * so main clears it before anything is opened.
     */
    static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

    /** A returning user's main screen after the splash, signed in with this phone unless null, on the server data as it stands. */
    static MainActivity main(String phone) throws Exception {
        // Stored before launchApp so the launch takes the returning-user path. Clearing the stack
        // here drops any screens left over from an earlier test.
        SharedPreferencesUtil.saveIsFirst(RuntimeEnvironment.getApplication(), false);
        stack.clear();
        if (phone != null) {
            AppDriver.signIn(phone);
        }
        AppDriver.launchApp();
        // Lets the splash run its course before the main screen it requests is opened.
        AppDriver.elapse(3500);
        return myTab(open());
    }

    static MainActivity myTab(Activity main) {
        main.findViewById(R.id.tab_my).performClick();
        AppDriver.elapse(100);
        // The cast assumes the given screen is the main screen.
        return (MainActivity) main;
    }

    /** Opens the screen the app asked for once it has: the one below pauses and stops. */
    @SuppressWarnings("unchecked")
    static Activity open() throws Exception {
        AppDriver.waitUntil("a screen", AppDriver.screenOpened());
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Follows Android's order: the lower screen pauses, setup creates, starts and resumes the
        // new one, and only then does the lower screen stop.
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
        // If the top screen has not finished itself, back is pressed on it as a user would, which
        // may set its result.
        ActivityController<? extends Activity> top = stack.remove(stack.size() - 1);
        if (!top.get().isFinishing()) {
            top.get().onBackPressed();
        }
        ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
        top.pause();
        try {
            // Hands the top screen's result code and data to the screen below, matched through the
            // intent that started the top screen.
            shadowOf(below.get()).receiveResult(top.get().getIntent(), shadowOf(top.get()).getResultCode(), shadowOf(top.get()).getResultIntent());
        } catch (RuntimeException notForResult) {
            // started without a request code
        }
        // The lower screen restarts and resumes before the top one stops and is destroyed, which
        // is the order Android uses when returning to a screen.
        below.restart().resume();
        top.stop().destroy();
        return below.get();
    }

    static void waitForToast(final String text) {
        AppDriver.waitUntil(text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Compares only against the latest toast, so the condition holds once that text is
                // the newest toast.
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    static void type(Activity activity, int id, String text) {
        type(activity.getWindow().getDecorView(), id, text);
    }

    /**
     * Looking the id up under a given root lets a dialog's view be used as well as a screen's.
     */
    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Taps the row of the list (or choice dialog) that shows this text. */
    static void tapRow(AdapterView<?> list, String text) {
        if (!tapped(list, text)) {
            throw new AssertionError("no row shows " + text);
        }
    }

    /** Taps the row that shows this text in whichever list of the screen holds it. */
    static void tapRow(Activity activity, String text) {
        if (!tapped(activity.getWindow().getDecorView(), text)) {
            throw new AssertionError("no row shows " + text);
        }
    }

    /**
     * Searches depth first. An AdapterView's rows are built fresh from its adapter, including rows
     * not laid out, and the first row whose texts hold the text as a whole line is clicked. A
     * ViewGroup's children are searched after its own rows.
     */
    private static boolean tapped(View view, String text) {
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                // The leading newline and the newlines around the text make it match only a whole
                // line, so "12" does not match a row whose line is "123".
                if (("\n" + texts(row)).contains("\n" + text + "\n")) {
                    // Both position and id are passed as the row index, not the adapter's item id.
                    list.performItemClick(row, i, i);
                    return true;
                }
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (tapped(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** The texts of the visible views, a line each. */
    static String texts(View view) {
        // A view that is not VISIBLE adds nothing, and neither do any of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        // Each TextView's text ends with a newline, so every line, including the last, is
        // terminated, which the whole-line match in tapped relies on.
        StringBuilder out = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    @Test
    public void signedOutTabSendsToSignInThenShowsTheSignedInUsersProfileAndStatsUntilSignOut() throws Exception {
        AppDriver.startServer();
        // Adds user 9, whose phone and password the test types later to sign in.
        JSONObject user = new JSONObject();
        user.put("id", 9);
        user.put("phone", "13900000009");
        user.put("password", "123456");
        user.put("username", "王五");
        user.put("identifier", "u9");
        StubServer.store.list("users").add(user);
        // 11 topics answered, topic 1001 (in two papers) wrongly; two cards studied, more than anyone else.
        for (int paper = 1; paper <= 4; paper++) {
            // Each of papers 1 to 4 gets a finished exam, status 2 and id 91 to 94, answering
            // every topic with its stored answer, except topic 1001, which is always answered A.
            JSONArray answers = new JSONArray();
            for (Object topic : row("papers", "id", paper).getJSONArray("topicIds")) {
                answers.add(JSONObject.parseObject("{\"topicId\": " + topic + ", \"answer\": \""
                        + (topic.equals(1001) ? "A" : row("topics", "id", topic).getString("answer")) + "\"}"));
            }
            StubServer.store.list("exams").add(JSONObject.parseObject("{\"id\": " + (90 + paper) + ", \"userId\": 9, \"paperId\": "
                    + paper + ", \"status\": 2, \"createTime\": " + System.currentTimeMillis() + ", \"answers\": " + answers + "}"));
        }
        // Two cards of user 9 stored with status 3.
        StubServer.store.list("cardProgress").add(JSONObject.parseObject("{\"ruserId\": 9, \"cardId\": 101, \"status\": 3}"));
        StubServer.store.list("cardProgress").add(JSONObject.parseObject("{\"ruserId\": 9, \"cardId\": 102, \"status\": 3}"));

        // Signed out: the my tab shows the sign-in prompt and has no error rate.
        MainActivity main = main(null);
        assertEquals("点我登录", text(main, R.id.nick));
        assertEquals("暂无", text(main, R.id.error_rate));
        // Complaining while signed out shows a hint dialog, and confirming it opens the login
        // screen, which back then closes without signing in.
        main.findViewById(R.id.complain).performClick();
        assertEquals("未登录，当前操作无效", ((TextView) dialog().findViewById(R.id.hint_message)).getText().toString());
        dialog().findViewById(R.id.hint_yes).performClick();
        assertTrue(open() instanceof LoginActivity);
        back();
        // The avatar row opens the login screen as well.
        Activity login = click(main, R.id.avatar_layout);
        AppDriver.choseFakao("13900000009");
        type(login, R.id.login_phone, "13900000009");
        type(login, R.id.login_password, "123456");
        login.findViewById(R.id.login_submit).performClick();
        waitForToast("登录成功");
        // Returning to main hands it the login screen's result, and the signed-in profile and
        // stats appear.
        back();
        assertEquals("王五", text(main, R.id.nick));
        assertEquals("晨曦号：u9", text(main, R.id.phone));
        // Two wrong answers out of 11 gives 2 / 11, which is 18.18%.
        assertEquals("18.18%", text(main, R.id.error_rate));
        assertEquals("领先100%", text(main, R.id.study_progress));
        assertEquals("超越100%", text(main, R.id.rank_in_class));
        // the error-rate bar is its own, shorter than the two at 100%
        AppDriver.elapse(100);
        assertTrue(main.findViewById(R.id.progress2).getWidth() < main.findViewById(R.id.progress1).getWidth());
        assertEquals("法考客观题成绩预估", text(main, R.id.forecast_title));
        assertEquals("267", text(main, R.id.forecast_score));

        Activity settings = click(main, R.id.right1_);
        settings.findViewById(R.id.logout).performClick();
        dialog().findViewById(R.id.hint_yes).performClick();
        // Signing out starts a new main screen rather than returning to the old one, so that
        // screen is opened and switched to the my tab again.
        main = myTab(open());
        assertEquals("点我登录", text(main, R.id.nick));
    }
    /** Picks a province, city and district in the region dialog. */
    static void pickRegion(String... names) {
        Dialog dialog = dialog();
        for (String name : names) {
            // Each pick lets 100 ms pass so the next level's list can fill before it is searched.
            AppDriver.elapse(100);
            ViewGroup pager = dialog.findViewById(R.id.pager);
            // Every level page is searched and every matching row is clicked, so a name that
            // appears on more than one level is clicked on each of them.
            for (int i = 0; i < pager.getChildCount(); i++) {
                ListView level = (ListView) pager.getChildAt(i);
                for (int j = 0; j < level.getAdapter().getCount(); j++) {
                    View row = level.getAdapter().getView(j, null, level);
                    if (("\n" + texts(row)).contains("\n" + name + "\n")) {
                        // This clicks the row view itself rather than the list item, so it only
                        // has an effect if the adapter sets a click listener on each row.
                        row.performClick();
                    }
                }
            }
        }
        dialog.findViewById(R.id.ok).performClick();
    }

    /** Chooses the entry of the open choice dialog and confirms it. */
    static void choose(String entry) {
        tapRow((AdapterView<?>) dialog().findViewById(R.id.list_view), entry);
        dialog().findViewById(R.id.ok).performClick();
    }

    @Test
    public void settingsChangeNightModeAndTextSizeWhichScreensFollowAndTheServerKeeps() throws Exception {
        AppDriver.startServer();
        MainActivity main = main("13800000001");
        Activity settings = click(main, R.id.right1_);
        // Turns night mode on and picks the large text size from the choice dialog.
        settings.findViewById(R.id.night_mode).performClick();
        settings.findViewById(R.id.text_size_layout).performClick();
        choose("大");
        assertEquals("大", text(settings, R.id.text_size));
        // Waits until the server's globalSettings row for user 1, the signed-in user, holds both
        // new values.
        AppDriver.waitUntil("the settings kept", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                JSONObject setting = row("globalSettings", "ruserId", 1);
                return setting != null && setting.getIntValue("modeNight") == 2 && setting.getIntValue("modeFontSize") == 3;
            }
        });
        back();
        // The resolution screen opened from a question must show the night background and the
        // enlarged text.
        Activity detail = click(SubjectiveTest.questionScreen(main), R.id.check_resolve);
        assertEquals(detail.getResources().getColor(R.color.night_bg), ((ColorDrawable) detail.findViewById(R.id.root).getBackground()).getColor());
        Spanned content = (Spanned) ((TextView) detail.findViewById(R.id.content)).getText();
        // The large text size shows up as a RelativeSizeSpan of 1.4 over the content.
        assertEquals(1.4f, content.getSpans(0, content.length(), RelativeSizeSpan.class)[0].getSizeChange(), 0.001f);

        // Another device: the my tab applies the settings kept on the server.
        SharedPreferencesUtil.setNightMode(main, false);
        // Both local values are reset, so only the values the server kept can turn them back on.
        SharedPreferencesUtil.setTextSize(main, 0);
        // Starting main again clears the stack and relaunches with the same user.
        main("13800000001");
        AppDriver.waitUntil("the settings applied", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The local text size for the large choice is 2 while the server keeps 3, so the
                // two sides number the sizes differently.
                return SharedPreferencesUtil.isNightMode(RuntimeEnvironment.getApplication())
                        && SharedPreferencesUtil.getTextSize(RuntimeEnvironment.getApplication()) == 2;
            }
        });
    }

    @Test
    public void addressWithAnEmptyFieldIsRefusedThenSavesAndReadsBackAndActivationFollows() throws Exception {
        AppDriver.startServer();
        Activity info = click(main("13800000001"), R.id.avatar_layout);
        // This user has no address yet, so the info screen shows its unset text once it has
        // loaded.
        waitFor(info, "未设置");
        Activity activation = click(info, R.id.activation_layout);
        // With no address stored, the activation screen shows the prompt to set one first.
        assertTrue(activation.findViewById(R.id.address_first_layout).isShown());
        Activity edit = click(activation, R.id.address_setting);
        type(edit, R.id.phone, "13800000001");
        type(edit, R.id.detail_address, "科技园1号");
        // Submitting with the receiver field empty is refused by a toast, checked at once because
        // no request is made.
        edit.findViewById(R.id.submit).performClick();
        assertEquals("请输入收货人", ShadowToast.getTextOfLatestToast());
        type(edit, R.id.name, "张三");
        edit.findViewById(R.id.province).performClick();
        // The region dialog appears only once its pager exists, which happens after the regions
        // load.
        AppDriver.waitUntil("the regions", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dialog() != null && dialog().findViewById(R.id.pager) != null;
            }
        });
        pickRegion("广东省", "深圳市", "南山区");
        assertEquals("广东省 深圳市 南山区", text(edit, R.id.province));
        edit.findViewById(R.id.submit).performClick();
        waitForToast("添加成功");
        // Saving finished the edit screen, so back returns to the activation screen.
        assertTrue(back().findViewById(R.id.activation_layout).isShown());
        // Back again to the info screen, which then shows the full address with the detail
        // appended.
        info = back();
        waitFor(info, "广东省 深圳市 南山区 科技园1号");
        edit = click(info, R.id.address_layout);
        assertEquals("张三", text(edit, R.id.name));
        assertEquals("广东省 深圳市 南山区", text(edit, R.id.province));
        // The first address a user saves is stored as the default.
        assertEquals(1, row("addresses", "detail", "科技园1号").getIntValue("isDefault"));
    }

    @Test
    public void activationWithAnOrderNumberIsRefusedWithTheServersMessage() throws Exception {
        AppDriver.startServer();
        Activity info = click(main("13800000002"), R.id.avatar_layout);
        // User 2 already has an address, so activation can be submitted directly.
        waitFor(info, "北京市 北京市 海淀区 学院路1号");
        Activity activation = click(info, R.id.activation_layout);
        type(activation, R.id.user_name, "李四四");
        type(activation, R.id.edit_content, "202405011234567890");
        activation.findViewById(R.id.study_area_layout).performClick();
        AppDriver.waitUntil("the regions", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dialog() != null && dialog().findViewById(R.id.pager) != null;
            }
        });
        pickRegion("广东省", "广州市", "天河区");
        activation.findViewById(R.id.study_time_layout).performClick();
        AppDriver.waitUntil("the study times", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dialog() != null && dialog().findViewById(R.id.list_view) != null;
            }
        });
        choose("2小时");
        assertEquals("广东省 广州市 天河区", text(activation, R.id.study_area));
        activation.findViewById(R.id.submit).performClick();
        // The server's answer comes back as a dialog carrying a label.
        AppDriver.waitUntil("the answer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dialog().findViewById(R.id.label) != null;
            }
        });
        assertEquals("订单号202405011234567890未查询到付款记录，激活失败", ((TextView) dialog().findViewById(R.id.label)).getText().toString());
        // Even though activation failed, the app's user info holds the typed name and the server's
        // user row has isVip 2.
        assertEquals("李四四", MyApplication.getMyApplication().getUserInfo().getUsername());
        assertEquals(2, row("users", "id", 2).getIntValue("isVip"));
    }

    @Test
    public void theTeacherEvaluationAndCommonQuestionsPagesComeFromThisMachine() throws Exception {
        AppDriver.startServer();
        MainActivity main = main("13800000002");
        AppDriver.settle();
        // User 2 has already given an appraisal, so the first tap only shows a toast. Removing
        // that row lets the second tap open the page.
        AppDriver.shown(main, R.id.judge).performClick();
        waitForToast("您已完成班主任评价");
        StubServer.store.list("appraisals").remove(row("appraisals", "ruserId", 2));
        Activity judge = click(main, R.id.judge);
        String url = shadowOf((WebView) judge.findViewById(R.id.web_view)).getLastLoadedUrl();
        // The page is loaded from StubServer's files and carries the user's id as ruserId.
        assertEquals(StubServer.ROOT + "files/account_evaluation.html?ruserId=2", url);
        // The page is fetched over the network to check that its content is actually served.
        assertTrue(page(url).contains("班主任评价"));
        back();
        url = shadowOf((WebView) click(main, R.id.usual_question).findViewById(R.id.web_view)).getLastLoadedUrl();
        assertEquals(StubServer.ROOT + "files/account_appproblem.html", url);
        assertTrue(page(url).contains("常见问题"));
    }

    /**
     * Reads the whole response as one string: the \A delimiter matches only at the start of the
     * input, so next() returns everything. An empty response makes next() throw
     * NoSuchElementException.
     */
    static String page(String url) throws Exception {
        try (Scanner scanner = new Scanner(new URL(url).openStream(), "UTF-8")) {
            return scanner.useDelimiter("\\A").next();
        }
    }

    @Test
    public void complaintWithoutContentOrTheNamedPersonIsRefusedThenPostsAndShowsInItsListAndDetail() throws Exception {
        AppDriver.startServer();
        Activity list = click(main("13800000001"), R.id.complain);
        waitFor(list, "希望增加主观题的夜间模式。");
        // Waits for the list to show an existing complaint, then opens a new one from the title
        // bar.
        Activity complain = click(list, R.id.right_text1_);
        ((TabLayout) complain.findViewById(R.id.tab_layout)).getTabAt(1).select();
        // On the second tab, item1 is picked and committed with no content, which the refusal
        // toast shows is required.
        complain.findViewById(R.id.item1).performClick();
        complain.findViewById(R.id.commit).performClick();
        assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
        // item2 also needs the name of the person complained about, so submitting without it is
        // refused.
        complain.findViewById(R.id.item2).performClick();
        type(complain, R.id.edit_text, "答疑员回答敷衍。");
        complain.findViewById(R.id.commit).performClick();
        assertEquals("请输入答疑员姓名", ShadowToast.getTextOfLatestToast());
        type(complain, R.id.name, "赵老师");
        complain.findViewById(R.id.commit).performClick();
        waitForToast("您的投诉已上传");
        // The new complaint is listed on the list's second page.
        list = back();
        ((ViewPager) list.findViewById(R.id.pager)).setCurrentItem(1);
        waitFor(list, "答疑员回答敷衍。");
        // Tapping the complaint's row opens its detail screen.
        tapRow(list, "答疑员回答敷衍。");
        Activity detail = open();
        assertEquals("投诉详情", text(detail, R.id.title_text));
        assertEquals("投诉答疑员", text(detail, R.id.complain_object));
        assertTrue(detail.findViewById(R.id.status).isShown());
        // The typed name is stored in the suggestion's user field.
        assertEquals("赵老师", row("suggestions", "content", "答疑员回答敷衍。").getString("user"));
    }

    @Test
    public void stationMessagesListAndOpenOneWhichTurnsRead() throws Exception {
        AppDriver.startServer();
        Activity messages = click(main("13800000001"), R.id.title_msg_layout);
        waitFor(messages, "客观题成绩预估功能上线");
        final ListView list = (ListView) AppDriver.shown(messages, R.id.list_view);
        // The first message starts with its red point showing.
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.red_point).getVisibility());
        tapRow(list, "客观题成绩预估功能上线");
        Activity page = open();
        assertTrue(shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl().endsWith("/files/account_msg12.html"));
        // getView builds a fresh row on each check, so the red point reflects the adapter's
        // current data.
        AppDriver.waitUntil("read", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getView(0, null, list).findViewById(R.id.red_point).getVisibility() == View.GONE;
            }
        });
        assertEquals(1, row("stationMessages", "id", 2).getIntValue("isRead"));
    }

    @Test
    public void aFailedLoadOfTheMessagesEndsTheirRefresh() throws Exception {
        AppDriver.startServer();
        // With the message request failing, the list must show the no-network text and the refresh
        // indicator must have stopped.
        AppDriver.failing("study/getAllMessage");
        Activity messages = click(main("13800000001"), R.id.title_msg_layout);
        waitFor(messages, "暂无网络信号");
        assertFalse(((SwipeRefreshLayout) AppDriver.shown(messages, R.id.refresh)).isRefreshing());
    }

    @Test
    public void openedPushNotificationOpensTheMessagesScreenAndItsMessage() throws Exception {
        AppDriver.startServer();
        main("13800000001");
        // A notification-opened broadcast whose JSON extra carries letterId 12.
        Intent push = new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED").addCategory("com.sellatia.fakao")
                .setPackage("com.sellatia.fakao").putExtra("cn.jpush.android.EXTRA", "{\"letterId\": 12}");
        RuntimeEnvironment.getApplication().sendBroadcast(push);
        AppDriver.elapse(100);
        // Opened from a broadcast rather than from a screen, the messages screen needs
        // FLAG_ACTIVITY_NEW_TASK to start.
        Activity messages = open();
        assertTrue(messages instanceof MessageActivity);
        assertTrue((messages.getIntent().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The messages screen then opens the message page itself, which is built on top of it.
        assertTrue(shadowOf((WebView) open().findViewById(R.id.web_view)).getLastLoadedUrl().endsWith("/files/account_msg12.html"));
    }

    @Test
    public void leaveRequestsListAndAWaitingOneCancels() throws Exception {
        AppDriver.startServer();
        Activity leave = click(main("13800000001"), R.id.off_work);
        waitFor(leave, "待同意");
        tapRow(leave, "已同意");
        // A request that has already been approved has no cancel button.
        assertFalse(open().findViewById(R.id.cancel).isShown());
        back();
        tapRow(leave, "待同意");
        Activity detail = open();
        assertEquals("请假：1天", text(detail, R.id.days_count));
        // Cancelling makes the detail screen finish itself. back then returns its result to the
        // list, which reloads without the waiting request.
        detail.findViewById(R.id.cancel).performClick();
        AppDriver.waitUntil("the cancel", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return stack.get(stack.size() - 1).get().isFinishing();
            }
        });
        back();
        AppDriver.waitUntil("the list again", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Reads the top screen, which is the leave list again after back.
                return !AppDriver.screen(stack.get(stack.size() - 1).get()).contains("待同意");
            }
        });
        assertTrue(AppDriver.screen(leave).contains("已同意"));
        // The cancelled request's row is removed from the server.
        assertNull(row("offWorks", "id", 2));
    }

    @Test
    public void questionYearsSaveAndNoneIsRefused() throws Exception {
        AppDriver.startServer();
        Activity settings = click(main("13800000001"), R.id.right1_);
        Activity years = click(settings, R.id.year_layout);
        final GridView grid = years.findViewById(R.id.grid_view);
        AppDriver.waitUntil("the years", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The grid fills once the five years have loaded.
                return grid.getAdapter().getCount() == 5;
            }
        });
        // Saving with no year selected is refused by a toast.
        years.findViewById(R.id.right_text1_).performClick();
        waitForToast("请选择出题年份");
        // Two years are tapped, and they are kept in tap order.
        tapRow(grid, "2023");
        tapRow(grid, "2021");
        years.findViewById(R.id.right_text1_).performClick();
        waitForToast("修改出题年份成功");
        // The server stores the choice as JSON text without spaces, while the adapter's list
        // prints with List.toString, using a comma and a space.
        assertEquals("[2023,2021]", row("users", "id", 1).getString("topicYear"));
        back();
        years = click(settings, R.id.year_layout);
        assertEquals("[2023, 2021]", ((ModifyAdapter) ((GridView) years.findViewById(R.id.grid_view)).getAdapter()).getYearInfo().toString());
    }
}
