/*
 * Tests the chat tab as user A (u1) against the IM SDK. The test itself acts as B (u2), either
 * through TIMManager.getInstanceForUser("u2") or by posting to the stub server over OkHttp.
 * chatTab() readies the server and A's sign-in, then runs the given block before A's app launches,
 * so B's messages and server actions are already waiting. open() finds a conversation row by name
 * and builds the ChatActivity from the intent it started. It keeps that controller in the static
 * `opened`, which closeChat tears down after each test. Checks read AppDriver.screen text dumps,
 * B's newest message via lastOfB, and StubServer.store lists.
 */
package com.sellatia.fakao;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sellatia.fakao.activity.im.ChatActivity;
import com.sellatia.fakao.activity.im.VoiceCallActivity;
import com.sellatia.fakao.entry.CustomMessage;
import com.sellatia.fakao.entry.MainPost;
import com.sellatia.fakao.util.SharedPreferencesUtil;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMGroupManager;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMMessageStatus;
import com.tencent.imsdk.ext.message.TIMConversationExt;
import com.sellatia.fakao.widget.TopActionView;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuLayout;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.concurrent.Callable;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The chat tab as user A (u1, 张三) with B (u2, 李四) on the IM stand-in's session hook. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /** A signed in; before runs while A's app is not started yet; answers the main screen on the chat tab. */
    private static Activity chatTab(Runnable before) throws Exception {
        // a new process: no call going on
        VoiceCallActivity.isInChat = false;
        // The server starts first, because sign-in and the before block both need it.
        AppDriver.startServer();
        // The first-run flag is stored as false before launch.
        SharedPreferencesUtil.saveIsFirst(RuntimeEnvironment.getApplication(), false);
        AppDriver.signIn("13800000001");
        // `before` runs after sign-in but before launch, so anything it sends is already on hand
        // when A's app loads its conversations.
        if (before != null) {
            before.run();
        }
        AppDriver.launchApp();
        // Gives the launch screens 3500 ms to move on.
        AppDriver.elapse(3500);
        Activity main = null;
        // Takes every screen started so far and keeps the last as the main screen. If none
        // started, `main` stays null and the click below throws.
        for (Activity next = AppDriver.next(); next != null; next = AppDriver.next()) {
            main = next;
        }
        main.findViewById(R.id.tab_im).performClick();
        // The chat tab logs A into IM, and the rows are read only after the login user is u1.
        AppDriver.waitUntil("the IM sign-in", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "u1".equals(TIMManager.getInstance().getLoginUser());
            }
        });
        AppDriver.elapse(300);
        return main;
    }

    /** B's conversation with A (C2C) or with the group. */
    private static TIMConversation ofB(TIMConversationType type, String peer) {
        // getInstanceForUser("u2") is B's manager, separate from A's TIMManager.getInstance().
        return TIMManager.getInstanceForUser("u2").getConversation(type, peer);
    }

    private static TIMMessage sendAsB(TIMConversationType type, String peer, TIMMessage message) {
        // The send callback is null, so the result is not checked here. The 50 ms lets the message
        // reach A before the caller goes on.
        ofB(type, peer).sendMessage(message, null);
        AppDriver.elapse(50);
        return message;
    }

    private static TIMMessage textFromB(String text) {
        return sendAsB(TIMConversationType.C2C, "u1", CustomMessage.createTextMessage(text, null));
    }

    /** B's newest message in a conversation, as the app reads it. */
    private static CustomMessage lastOfB(TIMConversationType type, String peer) {
        // getLastMsgs(1).get(0) throws on an empty conversation, so each caller makes sure B's
        // conversation already holds a message.
        return new CustomMessage(new TIMConversationExt(ofB(type, peer)).getLastMsgs(1).get(0));
    }

    /** A server call as another user's app would make it; answers the response's data. */
    private static String post(String path, String json) throws Exception {
        Request request = new Request.Builder().url(StubServer.ROOT + path)
                .post(RequestBody.create(MediaType.parse("application/json"), json)).build();
        // A blocking OkHttp call to the stub server, outside the app.
        Response response = new OkHttpClient().newCall(request).execute();
        JSONObject answer = JSON.parseObject(response.body().string());
        AppDriver.elapse(50);
        // Code 0 yields the data field as a string. Any other code yields "error: " plus the
        // message, so a failure shows up in the compared value instead of as an exception.
        return answer.getIntValue("code") == 0 ? answer.getString("data") : "error: " + answer.getString("msg");
    }

    /** The chat screen last opened. */
    private static ActivityController<ChatActivity> opened;

    /** The chat screen closes with the test, so that it hears nothing of the next one. */
    @After
    public void closeChat() {
        // The check for destroyed is needed because one test already destroys its chat itself.
        if (opened != null && !opened.get().isDestroyed()) {
            opened.pause().stop().destroy();
        }
        opened = null;
    }

    /** Opens the chat of the conversation row showing this name. */
    private static Activity open(Activity main, String name) throws Exception {
        ViewGroup list = main.findViewById(R.id.list_view);
        // Every row whose name matches gets its content clicked; there is no break, so duplicate
        // names each click.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.name)).getText().toString())) {
                ((ViewGroup) row.findViewById(R.id.swipe_content)).getChildAt(0).performClick();
            }
        }
        // The chat is built from the intent taken off the shadow rather than left to Robolectric.
        // This gives the test the controller that closeChat and the tests use to pause, resume or
        // destroy it.
        opened = Robolectric.buildActivity(ChatActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        AppDriver.elapse(300);
        return opened.get();
    }

    /** The message view of the chat (id text, question_name, ...) that shows this text. */
    private static View message(Activity chat, int id, String text) {
        return find(chat.findViewById(R.id.recycler_view), id, text);
    }

    /** The shown view under root with this id and text; null if none. */
    private static View find(View root, int id, String text) {
        // The cast is reached only after the id matches, so the id must belong to a TextView.
        if (root.getId() == id && root.isShown() && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        // Depth-first in child order, returning the first match. Views that are not shown are
        // skipped.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), id, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The message's row in the chat's list. */
    private static View row(View view) {
        // Climbs until the parent is the RecyclerView, so the view must sit inside the chat's
        // list.
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Long-presses a message and picks the item of the menu that pops up. */
    private static void pick(Activity chat, View message, String item) {
        message.performLongClick();
        AppDriver.elapse(50);
        // The long-press menu opens in its own window, so the search covers every view the window
        // manager's shadow holds. It clicks any of item1 to item5 that is shown with this text.
        for (View popup : ((ShadowWindowManagerImpl) Shadow.extract(chat.getWindowManager())).getViews()) {
            for (int id : new int[]{R.id.item1, R.id.item2, R.id.item3, R.id.item4, R.id.item5}) {
                TextView view = popup.findViewById(id);
                if (view != null && view.isShown() && item.equals(view.getText().toString())) {
                    view.performClick();
                }
            }
        }
        AppDriver.elapse(100);
    }

    /** Types at the cursor. */
    private static void type(Activity chat, String text) {
        EditText edit = chat.findViewById(R.id.edit_content);
        // Inserts at the cursor rather than replacing, so text typed after an "@" pick keeps the
        // pick.
        edit.getText().insert(edit.getSelectionStart(), text);
    }

    /** Picks a 40×30 photo from the gallery and waits until it reaches the peer. */
    private static void sendPhoto(Activity chat, final TIMConversationType type, final String peer) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        chat.findViewById(R.id.img).performClick();
        // img opens a dialog, and its bt2 button starts the picker whose intent is answered below.
        ShadowDialog.getLatestDialog().findViewById(R.id.bt2).performClick();
        File photo = new File(chat.getCacheDir(), "photo.png");
        // The 40×30 size is what the test later reads back as the image message's width.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        FileOutputStream out = new FileOutputStream(photo);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // The picked file goes back as the result of the picker's intent, as its data Uri.
        shadowOf(chat).receiveResult(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        AppDriver.waitUntil("the image sent", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Finished when B's newest message is an image. Because B's conversation is the
                // one checked, the image has actually been delivered.
                return lastOfB(type, peer).getNormalMessage().getType() == CustomMessage.typeImage;
            }
        });
        AppDriver.elapse(100);
    }

    private static void send(Activity chat, String text) {
        type(chat, text);
        // Sending goes through the send button, and the 100 ms is for it to reach B.
        chat.findViewById(R.id.send).performClick();
        AppDriver.elapse(100);
    }

    @Test
    public void chatTabListsConversationsWithUnreadCounts() throws Exception {
        Activity main = chatTab(new Runnable() {
            @Override
            public void run() {
                // Two texts in the one-to-one chat and one in the group, before launch, give
                // unread counts of 2 and 1.
                textFromB("你好");
                textFromB("在吗");
                sendAsB(TIMConversationType.Group, "10001", CustomMessage.createTextMessage("大家好", null));
            }
        });
        String shown = AppDriver.screen(main);
        // The dump pairs each id with its text on indented lines. The group row's last message is
        // prefixed with the sender's name and a colon.
        assertTrue(shown, shown.contains("#name: 李四\n  AppCompatTextView#time: ") && shown.contains("#last_msg: 在吗\n  AppCompatTextView#unread: 2"));
        assertTrue(shown, shown.contains("#name: 法考冲刺群") && shown.contains("#last_msg: 李四:大家好\n  AppCompatTextView#unread: 1"));
    }

    @Test
    public void sendingEmptyTextIsRefused() throws Exception {
        Activity main = chatTab(new Runnable() {
            @Override
            public void run() {
                textFromB("你好");
            }
        });
        Activity chat = open(main, "李四");
        // Sending an empty field shows a toast, and B's newest message is still the earlier "你好".
        send(chat, "");
        assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
        assertEquals("你好", lastOfB(TIMConversationType.C2C, "u1").getNormalMessage().getContent());
    }

    @Test
    public void aSendsTextAndImageToB() throws Exception {
        Activity main = chatTab(new Runnable() {
            @Override
            public void run() {
                textFromB("你好");
            }
        });
        final Activity chat = open(main, "李四");
        send(chat, "我在");
        assertTrue(message(chat, R.id.text, "我在") != null);
        assertEquals("我在", lastOfB(TIMConversationType.C2C, "u1").getNormalMessage().getContent());
        // Each sent text is also logged to the server's imLogs; one entry, with success "0".
        AppDriver.waitUntil("the send log", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return StubServer.store.list("imLogs").size() == 1;
            }
        });
        assertEquals("0", ((JSONObject) StubServer.store.list("imLogs").get(0)).getString("success"));

        sendPhoto(chat, TIMConversationType.C2C, "u1");
        CustomMessage.NormalMessage image = lastOfB(TIMConversationType.C2C, "u1").getNormalMessage();
        // Width 40 is the bitmap's, so the image reached B with its size.
        assertEquals(40, (int) image.getWidth());
        // The image's URL must be served with a non-empty body.
        Response served = new OkHttpClient().newCall(new Request.Builder().url(image.getUrl()).build()).execute();
        assertTrue(served.isSuccessful() && served.body().bytes().length > 0);
        // In the dump the text's row is followed directly by the image's row.
        assertTrue(AppDriver.screen(chat), AppDriver.screen(chat).contains("#text: 我在\n  AppCompatImageView#avatar2\n  LinearLayout#avatar_layout\n  LinearLayout#content\n  AppCompatImageView#img"));
    }
    @Test
    public void messageFromBArrivesInTheOpenChatAndInTheList() throws Exception {
        Activity main = chatTab(new Runnable() {
            @Override
            public void run() {
                textFromB("你好");
            }
        });
        Activity chat = open(main, "李四");
        textFromB("收到");
        // B's message shows in the open chat with no reload.
        assertTrue(message(chat, R.id.text, "收到") != null);
        chat.findViewById(R.id.back_).performClick();
        assertTrue(chat.isFinishing());
        // After back, the chat is destroyed here, so closeChat later skips it.
        opened.pause().stop().destroy();
        // Pausing and resuming the main screen makes it pick up the conversation list again after
        // the chat closed.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        AppDriver.elapse(100);
        textFromB("晚上见");
        String shown = AppDriver.screen(main);
        // A message after the chat closed counts as one unread.
        assertTrue(shown, shown.contains("#last_msg: 晚上见\n  AppCompatTextView#unread: 1"));
    }

    @Test
    public void revokedMessagesTurnIntoTheRevokeTipOnBothSides() throws Exception {
        Activity main = chatTab(new Runnable() {
            @Override
            public void run() {
                textFromB("你好");
            }
        });
        Activity chat = open(main, "李四");
        send(chat, "发错了");
        // Revoking A's own message turns it into the tip on A's side, and B's newest message sums
        // up as a revoked one.
        pick(chat, message(chat, R.id.text, "发错了"), "撤回");
        assertTrue(message(chat, R.id.hint1, "你撤回了一条消息") != null);
        CustomMessage ofB = lastOfB(TIMConversationType.C2C, "u1");
        assertEquals("撤回了一条消息", ofB.getSummary());

        // In this list index 1 is the older of the two newest messages: B's "你好", sent before A's
        // revoked one.
        TIMMessage first = new TIMConversationExt(ofB(TIMConversationType.C2C, "u1")).getLastMsgs(2).get(1);
        new TIMConversationExt(ofB(TIMConversationType.C2C, "u1")).revokeMessage(first, null);
        AppDriver.elapse(100);
        // B's revoke reaches A as a tip with B's name, and the old text disappears.
        assertTrue(message(chat, R.id.hint1, "李四撤回了一条消息") != null);
        assertNull(message(chat, R.id.text, "你好"));
    }

    @Test
    public void sharedPostAndDailyQuestionRenderTheirOwnItems() throws Exception {
        Activity main = chatTab(new Runnable() {
            @Override
            public void run() {
                // A forum post shared into the group. Its empty image list keeps the share to a
                // title and subtitle.
                MainPost post = new MainPost();
                post.setId(7);
                post.setPlantId(2);
                post.setTitle("表见代理十问");
                post.setSubContent("代理权外观的认定");
                post.setImageUrls("");
                sendAsB(TIMConversationType.Group, "10001", CustomMessage.createShareBbsMessage(post));
                try {
                    post("im/sendDayliQuestion", "{\"ruserId\":2,\"groupId\":\"10001\",\"ppdtId\":1,\"type\":1}");
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        });
        Activity chat = open(main, "法考冲刺群");
        View share = message(chat, R.id.text_title, "表见代理十问");
        // row() climbs from the title to its list row, whose share_type labels it as a shared
        // article.
        assertEquals("文章分享", ((TextView) row(share).findViewById(R.id.share_type)).getText().toString());
        View daily = message(chat, R.id.question_name, "正当防卫的限度");
        // The daily question that the server sent shows as its own item, titled as the day's
        // question.
        assertEquals("每日一题 · 题目", ((TextView) row(daily).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void groupChatShowsTheServersNotice() throws Exception {
        Activity main = chatTab(new Runnable() {
            @Override
            public void run() {
                try {
                    // Type 3 is the action this test reads back as a group notice, with a title
                    // and content.
                    post("im/createGroupAction", "{\"ruserId\":2,\"groupId\":\"10001\",\"type\":3,\"title\":\"周六停课\",\"content\":\"本周六答疑停一次\"}");
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        });
        assertTrue(AppDriver.screen(main).contains("#last_msg: 李四:[发布群公告]"));
        Activity chat = open(main, "法考冲刺群");
        assertTrue(message(chat, R.id.hint2, "群公告") != null && message(chat, R.id.hint1, "李四发布了") != null);
        // Opening the chat also pops the notice as a dialog showing title, content and publisher.
        AppDriver.waitFor(chat, "[dialog]");
        String shown = AppDriver.screen(chat);
        assertTrue(shown, shown.contains("#title: 周六停课\n    AppCompatTextView#content: 本周六答疑停一次\n    AppCompatTextView#name: 发布者：李四"));
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        // After ok, the server reports A's status for this group as "0".
        assertEquals("0", JSON.parseArray(post("im/getGroupStatus", "{\"ruserId\":1,\"groupId\":\"10001\"}")).getJSONObject(0).getJSONObject("resultStatus").getString("anStatus"));
    }

    @Test
    public void incomingCallRingsAndHangsUp() throws Exception {
        Activity main = chatTab(null);
        // B asks the server for a room with A; the returned data is the room id, and A's call
        // screen opens from it.
        String room = post("im/getSingleRoomId", "{\"fromRuserId\":\"u2\",\"toRuserId\":\"u1\"}");
        Activity call = AppDriver.next();
        String shown = AppDriver.screen(call);
        assertTrue(shown, shown.contains("#hint: 邀请你语音通话\n  AppCompatTextView#hang_up: 拒绝\n  AppCompatTextView#accept"));
        call.findViewById(R.id.accept).performClick();
        // 1100 ms covers one full second of the call timer, hence "00:01".
        AppDriver.elapse(1100);
        assertTrue(AppDriver.screen(call).contains("#hint: 通话中 00:01\n  AppCompatTextView#hang_up: 挂断"));
        call.findViewById(R.id.hang_up).performClick();
        // Hanging up removes the room from the server's voiceRooms, and then the call screen
        // finishes.
        AppDriver.waitUntil("the call ended", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return StubServer.store.list("voiceRooms").isEmpty();
            }
        });
        ForumTest.waitFinished(call);
        CustomMessage end = lastOfB(TIMConversationType.C2C, "u1");
        // A's hang-up reaches B as a stop-voice message that carries the hang-up reason as its
        // number and the same room id.
        assertEquals(CustomMessage.typeStopVoice, end.getNormalMessage().getType());
        assertEquals(VoiceCallActivity.backTypeHangUp, end.getNormalMessage().getNumber());
        assertEquals(Integer.parseInt(room), end.getNormalMessage().getRoomId());
    }
    /** Picks an item of the chat's "more" panel. */
    private static void more(Activity chat, String item) {
        chat.findViewById(R.id.more).performClick();
        AppDriver.elapse(50);
        GridView grid = chat.findViewById(R.id.more_grid);
        // The grid is measured and laid out by hand so its adapter views work for the item click.
        grid.measure(0, 0);
        grid.layout(0, 0, 1000, 1000);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Matches the adapter's items against the label. The view passed is a fresh getView
            // for that position.
            if (item.equals(grid.getAdapter().getItem(i))) {
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
            }
        }
    }

    @Test
    public void groupRowAndChatShowTheGroupsNewsUntilItIsDone() throws Exception {
        // Both actions end 86400000 ms (one day) after the test starts.
        final long end = System.currentTimeMillis() + 86400000L;
        Activity main = chatTab(new Runnable() {
            @Override
            public void run() {
                try {
                    post("im/createGroupAction", "{\"ruserId\":2,\"groupId\":\"10001\",\"type\":1,\"title\":\"晚间打卡\",\"endDate\":" + end + "}");
                    post("im/createGroupAction", "{\"ruserId\":2,\"groupId\":\"10001\",\"type\":2,\"title\":\"刑法作业\",\"endDate\":" + end + "}");
                    post("im/sendDayliQuestion", "{\"ruserId\":2,\"groupId\":\"10001\",\"ppdtId\":1,\"type\":1}");
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
                sendAsB(TIMConversationType.Group, "10001", CustomMessage.createTextMessage("大家好", null));
            }
        });
        // The group row's last message joins the three tags in this order, even though B's plain
        // text was sent after them.
        AppDriver.waitFor(main, "#last_msg: [发起打卡][每日一题·题目][发布作业]");
        final Activity chat = open(main, "法考冲刺群");
        final ViewPager cards = chat.findViewById(R.id.top_pager);
        // Three cards sit over the chat: the two actions and the daily question.
        AppDriver.waitUntil("the cards over the chat", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cards.getAdapter().getCount() == 3;
            }
        });
        assertTrue(AppDriver.screen(chat).contains("#title: 晚间打卡\n  AppCompatTextView#info: 李四 发布"));
        View card = find(chat.findViewById(R.id.top_pager), R.id.title, "晚间打卡");
        // The title's view sits inside a TopActionView, which is the clickable card.
        while (!(card instanceof TopActionView)) {
            card = (View) card.getParent();
        }
        card.performClick();
        final Activity checkIn = AppDriver.next();
        checkIn.findViewById(R.id.btn).performClick();
        AppDriver.waitUntil("the check-in", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return checkIn.isFinishing();
            }
        });
        // Pausing and resuming the chat makes it reload after the check-in screen closes.
        opened.pause().resume();
        AppDriver.waitFor(chat, "#daka_num: 打卡1");
        // After A checks in, the check-in's card drops out, leaving two.
        AppDriver.waitUntil("the check-in's card gone", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cards.getAdapter().getCount() == 2;
            }
        });
        assertFalse(AppDriver.screen(chat).contains("#title: 晚间打卡"));
    }

    @Test
    public void callerWaitsForThePeerToJoinThenTalks() throws Exception {
        Activity main = chatTab(new Runnable() {
            @Override
            public void run() {
                textFromB("你好");
            }
        });
        Activity chat = open(main, "李四");
        // The caller's call sends B an invite of start-voice type, with the room id to join.
        more(chat, "语音通话");
        AppDriver.waitUntil("the call screen", AppDriver.screenOpened());
        Activity call = AppDriver.next();
        assertTrue(AppDriver.screen(call).contains("#hint: 正在等待对方接受邀请\n  AppCompatTextView#hang_up: 取消"));
        final CustomMessage invite = lastOfB(TIMConversationType.C2C, "u1");
        assertEquals(CustomMessage.typeStartVoice, invite.getNormalMessage().getType());
        // With no one joined, the screen still waits after 2000 ms.
        AppDriver.elapse(2000);
        assertTrue(AppDriver.screen(call).contains("#hint: 正在等待对方接受邀请"));
        TIMManager.getInstanceForUser("u2").run(new Runnable() {
            @Override
            public void run() {
                // B joins the IM group named by the invite's room id, which is what moves A's
                // screen to talking.
                TIMGroupManager.getInstance().applyJoinGroup(String.valueOf(invite.getNormalMessage().getRoomId()), "", null);
            }
        });
        AppDriver.elapse(2000);
        assertTrue(AppDriver.screen(call), AppDriver.screen(call).contains("#hint: 通话中 00:0"));
        assertEquals("挂断", ((TextView) call.findViewById(R.id.hang_up)).getText().toString());
    }

    @Test
    public void unansweredCallStopsRingingAfterAMinute() throws Exception {
        chatTab(null);
        post("im/getSingleRoomId", "{\"fromRuserId\":\"u2\",\"toRuserId\":\"u1\"}");
        Activity call = AppDriver.next();
        // The ringing must still be going at 58000 ms and stopped by 61000 ms. The missed-call
        // toast appears, and the static call flag is cleared.
        AppDriver.elapse(58000);
        assertFalse(call.isFinishing());
        AppDriver.elapse(3000);
        assertTrue(call.isFinishing());
        assertEquals("未接听", ShadowToast.getTextOfLatestToast());
        assertFalse(VoiceCallActivity.isInChat);
    }

    @Test
    public void pinnedConversationComesFirst() throws Exception {
        Activity main = chatTab(new Runnable() {
            @Override
            public void run() {
                textFromB("你好");
                sendAsB(TIMConversationType.Group, "10001", CustomMessage.createTextMessage("大家好", null));
            }
        });
        ViewGroup list = main.findViewById(R.id.list_view);
        // The second row is read before the swipe, so the test does not depend on which
        // conversation sorts first.
        String second = ((TextView) list.getChildAt(1).findViewById(R.id.name)).getText().toString();
        SwipeMenuLayout row = (SwipeMenuLayout) list.getChildAt(1);
        // Opening the right menu at once and running computeScroll brings its buttons into reach
        // without real time passing.
        row.smoothOpenRightMenu(0);
        row.computeScroll();
        ((ViewGroup) row.findViewById(R.id.swipe_right)).getChildAt(0).performClick();
        AppDriver.elapse(100);
        assertEquals(second, ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
        // The server keeps the pin as a JSON array of the peer's id: u2 for B's chat, 10001 for
        // the group.
        final String pinned = "[\"" + (second.equals("李四") ? "u2" : "10001") + "\"]";
        AppDriver.waitUntil("the pin kept", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return pinned.equals(post("im/getGroupOrder", "{\"identifier\":\"u1\"}"));
            }
        });
    }

    @Test
    public void collectedMessageIsListedInMyCollection() throws Exception {
        Activity main = chatTab(new Runnable() {
            @Override
            public void run() {
                textFromB("物权法定原则");
            }
        });
        Activity chat = open(main, "李四");
        // Collecting is checked through its toast before the collection screen is opened from the
        // "more" panel.
        pick(chat, message(chat, R.id.text, "物权法定原则"), "收藏");
        AppDriver.waitUntil("the collection", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "收藏成功".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        more(chat, "我的收藏");
        final Activity collection = AppDriver.next();
        AppDriver.waitFor(collection, "#content: 物权法定原则");
    }

    @Test
    public void atAllIsCountedAndShownToTheMembers() throws Exception {
        Activity main = chatTab(new Runnable() {
            @Override
            public void run() {
                // The at-users list ["all"] is what marks the message as @all.
                sendAsB(TIMConversationType.Group, "10001", CustomMessage.createTextMessage("@所有人 明天考试", Collections.singletonList("all")));
            }
        });
        // The group row sums up an @all message as an @ of A.
        assertTrue(AppDriver.screen(main).contains("#last_msg: [有人@我]"));
        Activity chat = open(main, "法考冲刺群");
        type(chat, "@");
        // Typing "@" starts the member picker. The test starts that intent itself, picks the first
        // member and hands the result back to the chat.
        Intent pickMember = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity members = AppDriver.start(pickMember);
        AppDriver.elapse(300);
        ListView memberList = members.findViewById(R.id.list_view);
        memberList.performItemClick(memberList.getChildAt(0), 0, 0);
        shadowOf(chat).receiveResult(pickMember, Activity.RESULT_OK, shadowOf(members).getResultIntent());
        // A photo sent before the text leaves the @ of the text being typed.
        sendPhoto(chat, TIMConversationType.Group, "10001");
        send(chat, " 收到");
        // The text sent after the photo still carries B's at-users list of ["all"].
        assertEquals(Collections.singletonList("all"), lastOfB(TIMConversationType.Group, "10001").getNormalMessage().getAtUsers());
        AppDriver.waitUntil("the @all counted", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Sending it counts one @all on the server.
                return StubServer.store.list("atAlls").size() == 1;
            }
        });
    }
    @Test
    public void groupCallFromTheGroupChatEndsWhenTheOwnerHangsUp() throws Exception {
        Activity main = chatTab(new Runnable() {
            @Override
            public void run() {
                sendAsB(TIMConversationType.Group, "10001", CustomMessage.createTextMessage("大家好", null));
            }
        });
        final Activity chat = open(main, "法考冲刺群");
        more(chat, "群语音通话");
        AppDriver.waitUntil("the call screen", AppDriver.screenOpened());
        Activity call = AppDriver.next();
        AppDriver.elapse(1100);
        // 1100 ms after the group call starts, one person is in it, and the chat's own count
        // matches.
        assertTrue(AppDriver.screen(call).contains("#hint: 1人正在语音通话中"));
        AppDriver.waitFor(chat, "#chat_count: 1人正在语音通话中");
        final CustomMessage invite = lastOfB(TIMConversationType.Group, "10001");
        assertEquals(CustomMessage.typeStartVoice, invite.getNormalMessage().getType());
        TIMManager.getInstanceForUser("u2").run(new Runnable() {
            @Override
            public void run() {
                // B joins the room's group, so the count rises to two.
                TIMGroupManager.getInstance().applyJoinGroup(String.valueOf(invite.getNormalMessage().getRoomId()), "", null);
            }
        });
        AppDriver.elapse(1100);
        assertTrue(AppDriver.screen(call).contains("#hint: 2人正在语音通话中"));
        call.findViewById(R.id.hang_up).performClick();
        // The owner's hang-up ends the call for the group, leaving a tip in the chat; then the
        // count view leaves the chat.
        AppDriver.waitFor(chat, "#hint1: 管理员结束了");
        ForumTest.waitFinished(call);
        AppDriver.waitUntil("the call's hint gone", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !AppDriver.screen(chat).contains("#chat_count");
            }
        });
    }
}
