/*
 * Exercises the share dialog of another user's forum article, under the first account, across
 * WeChat, Weibo, a group chat and forwarding into the forum. share() opens the dialog from the
 * article detail's menu, and article() reaches that article through the feed helpers in ForumTest.
 * The external apps are absent under Robolectric, so their tests check the failure answers. The
 * chat and forum tests follow the share into the screen where it shows up. The tall screen
 * qualifier keeps more feed rows laid out.
 */
package com.sellatia.fakao;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.sellatia.fakao.activity.MainActivity;
import com.sellatia.fakao.activity.forum.ArticleDetailActivity;
import com.sellatia.fakao.activity.forum.TransendActivity;
import com.sellatia.fakao.dialog.ShareDialog;
import com.sellatia.fakao.fragment.im.IMFragment;
import com.tencent.imsdk.TIMManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import static com.sellatia.fakao.AppDriver.texts;
import static com.sellatia.fakao.AppDriver.waitFor;
import static com.sellatia.fakao.ForumTest.feed;
import static com.sellatia.fakao.ForumTest.next;
import static com.sellatia.fakao.ForumTest.open;
import static com.sellatia.fakao.ForumTest.title;
import static com.sellatia.fakao.ForumTest.toast;
import static com.sellatia.fakao.ForumTest.waitFinished;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A post's share dialog, to WeChat, Weibo, a chat and the forum. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class ShareTest {

    /** The share dialog of another user's article, opened from its detail's menu. */
    static ShareDialog share(ArticleDetailActivity detail) {
        // The more button opens a menu whose share choice must show a ShareDialog; the assertion
        // fails early if another dialog was the latest.
        detail.findViewById(R.id.more).performClick();
        ForumTest.choose("分享");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ShareDialog && dialog.isShowing());
        return (ShareDialog) dialog;
    }

    static ArticleDetailActivity article(MainActivity main) throws Exception {
        return open(feed(main, 0, 4), "合同编三个易错点");
    }

    @Test
    public void theShareDialogOpensAndWeChatAnswersAsItsSdkDoesWithoutTheApp() throws Exception {
        ShareDialog dialog = share(article(ForumTest.forum("13800000001")));
        // Without the app, the WeChat option toasts an install prompt and closes the dialog.
        dialog.findViewById(R.id.wx_friend).performClick();
        assertEquals("请安装或升级微信到最新版本", toast());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void weiboAnswersThatTheShareFailedWithoutItsApp() throws Exception {
        share(article(ForumTest.forum("13800000001"))).findViewById(R.id.weibo).performClick();
        // Weibo sharing starts WBShareActivity; it is built from that intent, and the intent it
        // starts in reply is fed back through newIntent, which yields the failure toast and
        // finishes the activity.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<WBShareActivity> controller = Robolectric.buildActivity(WBShareActivity.class, intent).setup();
        Intent answer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WBShareActivity.class.getName(), answer.getComponent().getClassName());
        controller.newIntent(answer);
        assertEquals("分享失败", toast());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void sharingToTheForumForwardsThePostIntoTheFeed() throws Exception {
        MainActivity main = ForumTest.forum("13800000001");
        // Forwarding opens a compose screen prefilled with the author's mention and the article's
        // title; its right title text publishes the forward.
        share(article(main)).findViewById(R.id.transend).performClick();
        TransendActivity forward = (TransendActivity) next();
        assertEquals("@李四", ForumTest.text(forward, R.id.name));
        assertEquals("合同编三个易错点", ForumTest.text(forward, R.id.title));
        title(forward).rightText1.performClick();
        waitFinished(forward);
        assertEquals("发布成功", toast());
        // After publishing, time is advanced and the feed is reloaded until the forward's text
        // appears; the top row then names the sharer and the forwarded title.
        AppDriver.elapse(1000);
        RecyclerView laws = feed(main, 0, 4);
        waitFor(laws, R.id.my_text, "我发现了一篇文章，一起来看看吧");
        View top = laws.getChildAt(0);
        assertEquals("[张三, 合同编三个易错点]", java.util.Arrays.asList(texts(top, R.id.name).get(0), texts(top, R.id.title).get(0)).toString());
    }

    @Test
    public void sharingToAChatSendsAMessageThatRendersInThatChat() throws Exception {
        ArticleDetailActivity detail = article(ForumTest.forum("13800000001"));
        // The chat option needs a logged-in chat session and a loaded group list, so both are
        // awaited before sharing.
        AppDriver.waitUntil("the chat session and its groups", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return TIMManager.getInstance().getLoginUser() != null && !IMFragment.groupList.isEmpty();
            }
        });
        share(detail).findViewById(R.id.qunliao).performClick();
        Activity groups = next();
        // Picking the group and confirming sends the share and returns to the article detail.
        ForumTest.tap((ViewGroup) groups.findViewById(R.id.list_view), R.id.name, "法考冲刺群");
        ForumTest.choose("确定");
        ForumTest.returnTo(detail, groups);
        AppDriver.waitUntil("the share's answer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppDriver.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.hint_message).contains("分享成功，是否进入群聊查看");
            }
        });
        // Confirming the follow-up dialog opens the group chat, where the message is rendered as
        // an article-share card.
        ForumTest.choose("确定");
        Activity chat = next();
        waitFor(ForumTest.root(chat), R.id.text_title, "合同编三个易错点");
        assertEquals("[文章分享]", texts(ForumTest.root(chat), R.id.share_type).toString());
    }
}
