/*
 * Exercises the group screens through the contacts tab, under two accounts: the group's owner, who
 * sees management entries, and a plain member. groupChat and groupDetail walk from contacts to the
 * group's chat and then to its detail. Each test clicks labels and takes each screen the click
 * started from open(), so clicks and open() calls must alternate. Results are checked against
 * visible text, the last toast, received messages and the member list that TIMManager keeps for
 * group 10001.
 */
package com.sellatia.fakao;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.sellatia.fakao.activity.MainActivity;
import com.tencent.imsdk.TIMManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static com.sellatia.fakao.ContactTest.back;
import static com.sellatia.fakao.ContactTest.click;
import static com.sellatia.fakao.ContactTest.lastReceived;
import static com.sellatia.fakao.ContactTest.lastToast;
import static com.sellatia.fakao.ContactTest.names;
import static com.sellatia.fakao.ContactTest.open;
import static com.sellatia.fakao.ContactTest.shows;
import static com.sellatia.fakao.ContactTest.titleAction;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My groups, a group's detail, members, management, files, daily questions and reminders; group 10001 is A's, with B in it. */
@RunWith(RobolectricTestRunner.class)
public class GroupTest {

    /** The chat of group 10001, opened from the contacts' group list. */
    static Activity groupChat(MainActivity main) throws Exception {
        // Three hops: contacts, then the group list, then the chat; each open() picks up the
        // screen started by the click just before it.
        Activity contacts = ContactTest.contacts(main);
        click(contacts, "我的群组");
        Activity groups = open();
        click(groups, "法考冲刺群");
        return open();
    }

    /**
     * Opens the detail through the chat's right title button, so it shares every step and
     * precondition of groupChat.
     */
    static Activity groupDetail(MainActivity main) throws Exception {
        Activity chat = groupChat(main);
        AppDriver.shown(chat, R.id.right1_).performClick();
        return open();
    }

    @Test
    public void myGroupsListAndAGroupOpensWithItsMembers() throws Exception {
        Activity contacts = ContactTest.contacts(ContactTest.chatTab("13800000001"));
        click(contacts, "我的群组");
        Activity groups = open();
        // A create-group entry heads the list, ahead of the one group.
        assertEquals(Arrays.asList("创建群", "法考冲刺群"), names(groups, R.id.list_view));
        click(groups, "法考冲刺群");
        Activity chat = open();
        AppDriver.shown(chat, R.id.right1_).performClick();
        Activity detail = open();
        assertTrue(shows(detail, "书山群号：10001"));
        // Two member cells and then a cell labelled with a single space, which is the add tile
        // that aMemberIsAdded clicks at position 2.
        assertEquals(Arrays.asList("张三", "李四", " "), names(detail, R.id.grid));
        AppDriver.shown(detail, R.id.group_number).performClick();
        Activity members = open();
        // The title counts the two members, and the owner is tagged and listed after the other
        // member.
        assertTrue(shows(members, "群成员(2)"));
        assertEquals(Arrays.asList("李四", "张三（群主）"), names(members, R.id.list_view));
    }

    @Test
    public void aMemberIsAdded() throws Exception {
        Activity detail = groupDetail(ContactTest.chatTab("13800000001"));
        GridView grid = (GridView) AppDriver.shown(detail, R.id.grid);
        // Position 2 is the add tile that follows the two member cells.
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        Activity add = open();
        // Only the one friend who is not yet in the group is offered.
        assertEquals(Arrays.asList("王五"), names(add, R.id.recycler_view));
        AppDriver.shown(add, R.id.check).performClick();
        titleAction(add);
        assertEquals("添加成功", lastToast());
        back(add, detail);
        // Back on the detail, the grid has grown to three members plus the add tile, the count
        // reads 3, and TIMManager now holds u3.
        assertEquals(Arrays.asList("张三", "李四", "王五", " "), names(detail, R.id.grid));
        assertTrue(shows(detail, "3"));
        assertEquals(Arrays.asList("u1", "u2", "u3"), TIMManager.groupMembers("10001"));
    }

    @Test
    public void addingMembersNeedsAChoice() throws Exception {
        Activity detail = groupDetail(ContactTest.chatTab("13800000001"));
        GridView grid = (GridView) AppDriver.shown(detail, R.id.grid);
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        Activity add = open();
        // Confirming with nothing checked gives a prompt toast, keeps the screen open and leaves
        // the membership at two.
        titleAction(add);
        assertEquals("请选择好友", lastToast());
        assertFalse(add.isFinishing());
        assertEquals(2, TIMManager.groupMembers("10001").size());
    }

    @Test
    public void aMemberIsSilenced() throws Exception {
        Activity detail = groupDetail(ContactTest.chatTab("13800000001"));
        // A member's cell opens that member's card, which offers silencing to the owner.
        click(detail, "李四");
        Activity card = open();
        click(card, "禁言");
        Activity silence = open();
        // Picking a duration silences the member at once, with no further confirmation.
        click(silence, "1小时");
        assertEquals("已禁言", lastToast());
        // The card is finished explicitly before going back to the detail.
        card.finish();
        back(card, detail);
        click(detail, "禁言管理");
        Activity forbid = open();
        // Only the silenced member is listed.
        assertEquals(Arrays.asList("李四"), names(forbid, R.id.list_view));
    }

    @Test
    public void groupFilesAndDailyQuestionsOpen() throws Exception {
        Activity detail = groupDetail(ContactTest.chatTab("13800000001"));
        click(detail, "群文件");
        Activity files = open();
        // Switching to the handouts tab lists the file with its size.
        click(files, "讲义");
        assertTrue(shows(files, "刑法总论讲义.txt"));
        assertTrue(shows(files, "77B"));

        // The detail is still usable beneath the files screen, so the daily questions are opened
        // from it.
        click(detail, "每日一题");
        Activity daily = open();
        click(daily, "正当防卫的限度");
        Activity question = open();
        assertTrue(shows(question, "每日一题 · 题目"));
        // The question screen loads an HTML page whose URL ends with this file name.
        assertTrue(shadowOf((WebView) question.findViewById(R.id.web_view)).getLastLoadedUrl().endsWith("/files/contact_dq1.html"));
    }

    @Test
    public void reminderToMembersWhoHaveNotCheckedInSends() throws Exception {
        Activity detail = groupDetail(ContactTest.chatTab("13800000001"));
        click(detail, "打卡");
        Activity list = open();
        // Zero checked in and one not, as seen by the owner.
        assertTrue(shows(list, "已打卡0 未打卡1"));
        click(list, "每日刑法打卡");
        Activity undo = open();
        assertEquals(Arrays.asList("李四"), names(undo, R.id.list_view));
        // The title action opens a dialog for the reminder's text.
        titleAction(undo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.edit_content)).setText("今天还没打卡");
        dialog.findViewById(R.id.ok).performClick();
        // Lets the send finish before the toast and the delivered message are read.
        ContactTest.settle();
        assertEquals("已发送提醒", lastToast());
        assertEquals("今天还没打卡", lastReceived("u2", "u1"));

        back(undo, list);
        click(list, "每日刑法打卡");
        // Reopening the same check-in now marks the reminder as sent.
        assertTrue(shows(open(), "已提醒"));
    }

    @Test
    public void aMemberWhoCheckedInIsNotRemindedAndSeesNoManagement() throws Exception {
        Activity detail = groupDetail(ContactTest.chatTab("13800000002"));
        // The plain member's grid has no add tile, and there is no silence-management entry.
        assertEquals(Arrays.asList("张三", "李四"), names(detail, R.id.grid));
        assertFalse(shows(detail, "禁言管理"));
        click(detail, "打卡");
        Activity list = open();
        click(list, "去打卡");
        Activity checkIn = open();
        click(checkIn, "打卡");
        // Checking in closes the screen.
        assertTrue(checkIn.isFinishing());

        // Signs back in as the owner and restarts; the counts now read one and zero, so the
        // member's check-in was stored.
        AppDriver.signIn("13800000001");
        detail = groupDetail(ContactTest.restart());
        click(detail, "打卡");
        list = open();
        assertTrue(shows(list, "已打卡1 未打卡0"));
    }
}
