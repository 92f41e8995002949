/*
 * Robolectric tests that drive the app's contact, friend-group, friend-request, search, name-card
 * and forwarding screens by tapping views and reading their text, while the IM SDK and AppDriver
 * answer in the background. chatTab signs in, opens the IM tab and blocks until
 * IMFragment.groupList is filled. open() builds whichever screen the app last started and records
 * its controller in the shared static map. back() later looks a parent up in that map to hand it a
 * child's result and resume it, so a parent must have been opened through open() before back() is
 * used on it. Nearly every step ends in settle(), so that callbacks have run before the next
 * assertion.
 */
package com.sellatia.fakao;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sellatia.fakao.activity.MainActivity;
import com.sellatia.fakao.activity.im.NameCardActivity;
import com.sellatia.fakao.entry.CustomMessage;
import com.sellatia.fakao.fragment.im.IMFragment;
import com.sellatia.fakao.widget.TitleView;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMValueCallBack;
import com.tencent.imsdk.ext.message.TIMConversationExt;
import com.tencent.imsdk.ext.sns.TIMFriendAddResponse;
import com.tencent.imsdk.ext.sns.TIMFriendFutureItem;
import com.tencent.imsdk.ext.sns.TIMFriendFutureMeta;
import com.tencent.imsdk.ext.sns.TIMFriendGroup;
import com.tencent.imsdk.ext.sns.TIMFriendResponseType;
import com.tencent.imsdk.ext.sns.TIMFriendshipManagerExt;
import com.tencent.imsdk.ext.sns.TIMFutureFriendType;
import com.tencent.imsdk.ext.sns.TIMGetFriendFutureListSucc;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Contacts, friend groups, friend requests, IM search, name card and forwarding, signed in as A (u1). */
@RunWith(RobolectricTestRunner.class)
public class ContactTest {

    /**
     * Keyed by activity instance and filled only by open(); it is static, so it outlives a single
     * test, and chatTab clears it while restart does not.
     */
    static final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();

    /** Lets the IM stand-in's and the server's answers arrive. */
    static void settle() throws Exception {
        // Eight rounds, each a 15 ms real sleep followed by AppDriver.elapse(20); the sleep gives
        // work on other threads time to post its result, and the elapse then lets posted work run.
        for (int i = 0; i < 8; i++) {
            Thread.sleep(15);
            AppDriver.elapse(20);
        }
    }

    /** Signed in with this phone, on the chat tab once the IM session has loaded friends and groups. */
    static MainActivity chatTab(String phone) throws Exception {
        // Clearing first keeps controllers from an earlier test, whose activities are gone, out of
        // this one.
        controllers.clear();
        return toChatTab(AppDriver.signedInMain(phone));
    }

    /** The app started again from its launcher, on the chat tab. */
    static MainActivity restart() throws Exception {
        // The wait before AppDriver.next() gives the relaunched app time to reach its main screen;
        // MainActivity is not put into the controller map.
        AppDriver.launchApp();
        AppDriver.elapse(3500);
        return toChatTab((MainActivity) AppDriver.next());
    }

    private static MainActivity toChatTab(MainActivity main) throws Exception {
        // The tab is tapped first and the wait then polls the static group list, which fills only
        // once the IM session has answered; settle() afterwards lets the remaining answers arrive.
        main.findViewById(R.id.tab_im).performClick();
        AppDriver.waitUntil("the IM session", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !IMFragment.groupList.isEmpty();
            }
        });
        settle();
        return main;
    }

    /** Opens the screen that the app last asked for, keeping its controller so that it can come back. */
    @SuppressWarnings("unchecked")
    static Activity open() throws Exception {
        // getNextStartedActivity removes the intent from Robolectric's queue, so each started
        // screen is opened only once; with none queued the intent is null and the next line
        // throws.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // Passing the app's own intent hands its extras to the new screen; setup() takes it
        // through create, start and resume so that it is visible.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        controllers.put(controller.get(), controller);
        settle();
        return controller.get();
    }

    /** parent comes back to the front once child has closed, with child's result if it asked for one. */
    static void back(Activity child, Activity parent) throws Exception {
        try {
            // The child's original intent is passed so Robolectric can match it to the request the
            // parent started it with.
            shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        } catch (RuntimeException notStartedForResult) {
            // nothing to hand back
        }
        // Pausing and resuming runs the parent's onResume again, where it can refresh what it
        // shows; a parent that is missing from the map makes this throw.
        controllers.get(parent).pause().resume();
        settle();
    }

    /**
     * Depth-first search that returns the first visible TextView whose whole text equals the given
     * text, visiting children in order; a hidden view cuts off its whole subtree, and null means
     * no match.
     */
    static TextView text(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        // The instanceof test in the loop condition makes leaf views loop zero times.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = text(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static boolean shows(Activity activity, String text) {
        return text(activity.getWindow().getDecorView(), text) != null;
    }

    /** Clicks the list row, or else the nearest clickable view, that shows this text. */
    static void click(Activity activity, String shown) throws Exception {
        // The failure message includes AppDriver's dump of the screen, so a mismatch shows what
        // was there instead.
        View view = text(activity.getWindow().getDecorView(), shown);
        if (view == null) {
            throw new AssertionError("no " + shown + " in\n" + AppDriver.screen(activity));
        }
        // Walks up from the matched text until a view sits directly in an AdapterView or is
        // clickable, whichever comes first; the test for the list parent comes first at each
        // level, so a row is item-clicked even when it is also clickable; past the root the parent
        // is no longer a View, and the loop ends with nothing clicked.
        for (View row = view; row != null; row = row.getParent() instanceof View ? (View) row.getParent() : null) {
            if (row.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) row.getParent();
                // getPositionForView turns the row view into its adapter position, which
                // performItemClick needs together with the row's id.
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                break;
            }
            if (row.isClickable()) {
                row.performClick();
                break;
            }
        }
        settle();
    }

    /**
     * Taps the first right-hand action of the screen's TitleView, which these screens use to
     * confirm or submit.
     */
    static void titleAction(Activity activity) throws Exception {
        ((TitleView) activity.findViewById(R.id.title_view)).rightText1.performClick();
        settle();
    }

    /**
     * setText only fills the field; searches still need onEditorAction to be sent separately.
     */
    static void type(Activity activity, String text) {
        ((TextView) AppDriver.shown(activity, R.id.edit_content)).setText(text);
    }

    /** The texts of the name views under the first view with this id, in order. */
    static List<String> names(Activity activity, int id) {
        // Only the first view with the id is searched, and only rows attached at the time, so a
        // row scrolled out of a recycler view is not listed.
        List<String> names = new ArrayList<>();
        collect(activity.findViewById(id), names);
        return names;
    }

    private static void collect(View view, List<String> names) {
        // A view with the name id is taken to be a TextView; hidden ones are skipped, but their
        // children are still visited.
        if (view.getId() == R.id.name && view.isShown()) {
            names.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), names);
        }
    }

    static String lastToast() {
        // Robolectric keeps the latest toast until another one replaces it, so a step that shows
        // none leaves the text of an earlier one.
        return ShadowToast.getTextOfLatestToast();
    }

    /** The message content of what this user last received from peer in their chat. */
    static String lastReceived(String user, String peer) {
        // Reads from the receiving user's own IM instance, in the one-to-one conversation with the
        // peer, and asks for just the most recent message.
        List<TIMMessage> messages = new TIMConversationExt(TIMManager.getInstanceForUser(user)
                .getConversation(TIMConversationType.C2C, peer)).getLastMsgs(1);
        // Null when the conversation holds no message; otherwise the message is read through the
        // app's CustomMessage wrapper.
        return messages.isEmpty() ? null : new CustomMessage(messages.get(0)).getNormalMessage().getContent();
    }

    static Activity contacts(MainActivity main) throws Exception {
        AppDriver.shown(main, R.id.contact).performClick();
        return open();
    }

    /** A's friend groups as the IM service keeps them. */
    static List<TIMFriendGroup> friendGroups() throws Exception {
        // Filled by the callback rather than returned; onError adds nothing, so a failed call and
        // a service holding no groups both give an empty list.
        final List<TIMFriendGroup> groups = new ArrayList<>();
        TIMFriendshipManagerExt.getInstance().getFriendGroups(null, new TIMValueCallBack<List<TIMFriendGroup>>() {
            @Override
            public void onError(int i, String s) {
            }

            @Override
            public void onSuccess(List<TIMFriendGroup> list) {
                groups.addAll(list);
            }
        });
        // The callback may arrive later, so settle() comes before the list is returned.
        settle();
        return groups;
    }

    @Test
    public void contactsListFriendsSortedByFirstLetter() throws Exception {
        // Friendship is made on the IM side after sign-in, and restart() then brings the app up
        // again so that its contact list is loaded once more with both friends.
        chatTab("13800000001");
        TIMManager.makeFriends("u1", "u2");
        Activity contacts = contacts(restart());
        assertTrue(shows(contacts, "联系人(2)"));
        // 王五 was A's friend first; 李四 (L) sorts before 王五 (W)
        assertEquals(Arrays.asList("李四", "王五"), names(contacts, R.id.recycler_view));
    }

    /** A's contacts once B is A's friend too, besides 王五. */
    static Activity contactsWithTwoFriends() throws Exception {
        chatTab("13800000001");
        TIMManager.makeFriends("u1", "u2");
        return contacts(restart());
    }

    static Activity newFriendGroup(Activity contacts) throws Exception {
        // The group section is expanded first; only then is the row that creates a new group
        // shown.
        click(contacts, "我的分组");
        click(contacts, "新建分组");
        return open();
    }

    @Test
    public void friendGroupIsCreatedFilledAndDeleted() throws Exception {
        Activity contacts = contactsWithTwoFriends();
        Activity create = newFriendGroup(contacts);
        type(create, "同学");
        // The first shown check box belongs to 李四 (u2), as the member list below and the other
        // group test show.
        AppDriver.shown(create, R.id.check).performClick();
        titleAction(create);
        assertEquals("创建成功", lastToast());
        back(create, contacts);

        click(contacts, "同学(1人)");
        Activity group = open();
        click(group, "添加成员");
        Activity add = open();
        // Only friends not yet in the group are offered, so 王五 is the single choice left.
        assertEquals(Arrays.asList("王五"), names(add, R.id.recycler_view));
        AppDriver.shown(add, R.id.check).performClick();
        titleAction(add);
        back(add, group);
        assertEquals(Arrays.asList("李四", "王五"), names(group, R.id.list_view));
        // The group screen is finished by hand because the test leaves it without any button.
        group.finish();
        back(group, contacts);

        View row = text(contacts.getWindow().getDecorView(), "同学(2人)");
        // Climbs from the group's title to the swipe row that holds it.
        while (!(row instanceof SwipeMenuLayout)) {
            row = (View) row.getParent();
        }
        ((SwipeMenuLayout) row).smoothOpenRightMenu(0);
        AppDriver.elapse(50);
        row.computeScroll();
        ((ViewGroup) row.findViewById(com.yanzhenjie.recyclerview.swipe.R.id.swipe_right)).getChildAt(0).performClick();
        settle();
        assertFalse(shows(contacts, "同学(2人)"));
        // The deletion has to reach the IM service as well, not just the list on screen.
        assertTrue(friendGroups().isEmpty());
    }

    @Test
    public void friendGroupIsRefusedWithoutANameOrAFriendOrWithANameInUse() throws Exception {
        Activity contacts = contactsWithTwoFriends();
        Activity create = newFriendGroup(contacts);
        // The check is ticked but the name is empty, so the name is what gets refused.
        AppDriver.shown(create, R.id.check).performClick();
        titleAction(create);
        assertEquals("请输入分组名称", lastToast());
        type(create, "同学\uD83D\uDE00");
        // The friend is still ticked from before, so only the name with the surrogate-pair
        // character is refused.
        titleAction(create);
        assertEquals("名称不能包含表情字符", lastToast());
        type(create, "同学");
        // This second click unticks the friend, leaving a valid name but no friend selected.
        AppDriver.shown(create, R.id.check).performClick();
        titleAction(create);
        assertEquals("请选择好友", lastToast());
        assertTrue(friendGroups().isEmpty());

        // Ticking again makes this submit succeed and create the first group, which the duplicate
        // attempt below runs into.
        AppDriver.shown(create, R.id.check).performClick();
        titleAction(create);
        back(create, contacts);
        create = newFriendGroup(contacts);
        type(create, "同学");
        AppDriver.shown(create, R.id.check).performClick();
        titleAction(create);
        assertEquals("已有相同分组名", lastToast());
        // The refused screen must stay open so the user can change the name.
        assertFalse(create.isFinishing());
        assertEquals(Arrays.asList("u2"), friendGroups().get(0).getUsers());
    }

    @Test
    public void friendRequestShowsInBsRequestsAndAcceptingMakesThemFriends() throws Exception {
        MainActivity main = chatTab("13800000001");
        AppDriver.shown(main, R.id.add).performClick();
        Activity search = open();
        type(search, "u2");
        ((TextView) search.findViewById(R.id.edit_content)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
        click(search, "李四");
        Activity card = open();
        assertTrue(shows(card, "法考冲刺群"));
        click(card, "添加好友");
        assertEquals("等待好友审核通过", lastToast());

        final List<TIMFriendFutureItem> requests = new ArrayList<>();
        // The block runs through u2's IM instance, so the request list read and the answer sent
        // are B's.
        TIMManager.getInstanceForUser("u2").run(new Runnable() {
            @Override
            public void run() {
                TIMFriendFutureMeta meta = new TIMFriendFutureMeta();
                // The numbers passed here and to getFutureFriends are not explained in this code;
                // the list is read before B answers.
                meta.setReqNum(20);
                TIMFriendshipManagerExt.getInstance().getFutureFriends(15, 11, null, meta, new TIMValueCallBack<TIMGetFriendFutureListSucc>() {
                    @Override
                    public void onError(int i, String s) {
                    }

                    @Override
                    public void onSuccess(TIMGetFriendFutureListSucc succ) {
                        requests.addAll(succ.getItems());
                    }
                });
                TIMFriendAddResponse response = new TIMFriendAddResponse("u1");
                response.setType(TIMFriendResponseType.AgreeAndAdd);
                TIMFriendshipManagerExt.getInstance().addFriendResponse(response, null);
            }
        });
        settle();
        // get(0) throws if B received no request, so the test fails outright when none arrived.
        assertEquals("u1", requests.get(0).getIdentifier());
        assertEquals(TIMFutureFriendType.TIM_FUTURE_FRIEND_PENDENCY_IN_TYPE, requests.get(0).getType());

        Activity contacts = contacts(restart());
        assertEquals(Arrays.asList("李四", "王五"), names(contacts, R.id.recycler_view));
        // The avatar is the img sibling of 李四's name within the same row, found through the name's
        // parent.
        View avatar = text(contacts.getWindow().getDecorView(), "李四");
        ((ViewGroup) avatar.getParent()).findViewById(R.id.img).performClick();
        card = open();
        // These two actions are on the card only for someone who is already a friend.
        assertTrue(shows(card, "发送消息"));
        assertTrue(shows(card, "移除好友"));
    }

    @Test
    public void imSearchFindsAUserAndAGroup() throws Exception {
        MainActivity main = chatTab("13800000001");
        AppDriver.shown(main, R.id.add).performClick();
        Activity search = open();
        type(search, "u2");
        ((TextView) search.findViewById(R.id.edit_content)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
        // The user row labels the id with "青禾号：", while the group row below uses "青禾群号：" and its
        // card "学友群号："; all three are checked exactly.
        assertTrue(shows(search, "青禾号：u2"));
        // Switches the search to groups before the group number is typed.
        click(search, "找群");
        type(search, "10001");
        ((TextView) search.findViewById(R.id.edit_content)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
        assertTrue(shows(search, "青禾群号：10001"));
        click(search, "法考冲刺群");
        Activity card = open();
        assertTrue(shows(card, "群名片"));
        assertTrue(shows(card, "学友群号：10001"));
    }

    @Test
    public void searchAsksForAnIdAndFindsNobodyForAnUnknownOne() throws Exception {
        MainActivity main = chatTab("13800000001");
        AppDriver.shown(main, R.id.add).performClick();
        Activity search = open();
        ((TextView) search.findViewById(R.id.edit_content)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("请输入青禾号", lastToast());
        type(search, "u9");
        ((TextView) search.findViewById(R.id.edit_content)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
        // An unknown id gives an empty result list, with no error toast checked.
        assertEquals(0, ((AdapterView<?>) search.findViewById(R.id.list_view)).getCount());
    }

    @Test
    public void nameCardOpensAndItsRemarkEdits() throws Exception {
        Activity detail = GroupTest.groupDetail(chatTab("13800000001"));
        click(detail, "张三");
        Activity card = open();
        assertTrue(card instanceof NameCardActivity);
        // The card shows u1, so the member tapped in the group detail is A's own entry.
        assertTrue(shows(card, "学友号：u1"));
        titleAction(card);
        Activity modify = open();
        // The remark is typed on the modify screen and saved by its title action, and is then
        // expected on both the card and the group detail.
        type(modify, "张老师");
        titleAction(modify);
        back(modify, card);
        assertTrue(shows(card, "张老师"));
        card.finish();
        back(card, detail);
        assertTrue(shows(detail, "张老师"));
    }

    @Test
    public void aStudentMayChatPrivatelyWithTheStaffMemberFromTheGroupsMembers() throws Exception {
        // Signs in with the second phone number, so this is a different user from the one the
        // other tests use.
        Activity detail = GroupTest.groupDetail(chatTab("13800000002"));
        click(detail, "张三");
        assertTrue(shows(open(), "私聊"));
    }

    @Test
    public void messageForwardsToAnotherChat() throws Exception {
        Activity chat = GroupTest.groupChat(chatTab("13800000001"));
        type(chat, "明天交作业");
        AppDriver.shown(chat, R.id.send).performClick();
        settle();
        View bubble = text(chat.getWindow().getDecorView(), "明天交作业");
        // Climbs from the message text to the bubble view that takes the long click that opens the
        // menu.
        while (!bubble.isLongClickable()) {
            bubble = (View) bubble.getParent();
        }
        bubble.performLongClick();
        // The long click shows its menu as a PopupWindow, which Robolectric keeps as the latest
        // one.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        text(menu.getContentView(), "转发").performClick();
        Activity forward = open();
        click(forward, "选择好友");
        Activity pick = open();
        click(pick, "王五");
        // Picking a friend asks for confirmation in a dialog; its yes button sends the forward.
        ShadowDialog.getLatestDialog().findViewById(R.id.hint_yes).performClick();
        back(pick, forward);
        back(forward, chat);
        // The message must reach 王五 (u3, as these two assertions show) but never B (u2).
        assertEquals("明天交作业", lastReceived("u3", "u1"));
        assertNull(lastReceived("u2", "u1"));
    }
}
