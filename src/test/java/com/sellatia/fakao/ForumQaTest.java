/*
 * Robolectric tests of the forum's question-and-answer flows, user cards, follows and fans, the
 * signed-in user's own lists and re-editing a refused article. They run against StubServer's seed
 * data and use ForumTest's static helpers for navigation. Local helpers open the seed question,
 * open the own card, relaunch as another seed user on the same server data, put extra rows
 * straight into the server store, and scroll a list until its adapter holds a given count. Checks
 * across users depend on order: one user acts, then relaunch signs in the other, who must see the
 * effect.
 */
package com.sellatia.fakao;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.sellatia.fakao.activity.MainActivity;
import com.sellatia.fakao.activity.forum.AddQuestionReplyActivity;
import com.sellatia.fakao.activity.forum.ChooseCategoryActivity;
import com.sellatia.fakao.activity.forum.FocusActivity;
import com.sellatia.fakao.activity.forum.PublishActivity;
import com.sellatia.fakao.activity.forum.QuestionDetailActivity;
import com.sellatia.fakao.activity.forum.QuestionReplyDetailActivity;
import com.sellatia.fakao.activity.forum.UserInfoActivity;

import org.junit.Test;

import java.util.concurrent.Callable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

import static com.sellatia.fakao.AppDriver.texts;
import static com.sellatia.fakao.AppDriver.waitFor;
import static com.sellatia.fakao.ForumTest.feed;
import static com.sellatia.fakao.ForumTest.next;
import static com.sellatia.fakao.ForumTest.page;
import static com.sellatia.fakao.ForumTest.returnTo;
import static com.sellatia.fakao.ForumTest.root;
import static com.sellatia.fakao.ForumTest.row;
import static com.sellatia.fakao.ForumTest.scrollToEnd;
import static com.sellatia.fakao.ForumTest.tap;
import static com.sellatia.fakao.ForumTest.text;
import static com.sellatia.fakao.ForumTest.title;
import static com.sellatia.fakao.ForumTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Questions and answers, user cards, follows and fans, the own lists, editing a post. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class ForumQaTest {

    /**
     * The seed question and its one seed answer; rows are matched by these exact strings.
     */
    static final String QUESTION = "无权代理中，相对人催告被代理人追认的期限是多久？未作表示算什么？";
    static final String ANSWER = "相对人可以催告被代理人自收到通知之日起三十日内予以追认，被代理人未作表示的，视为拒绝追认。";

    /** The seed question, opened from the 问答 section. */
    static QuestionDetailActivity question(MainActivity main) throws Exception {
        // Forum page 0, section tab 2, which is the 问答 section in the section order ForumTest
        // checks.
        RecyclerView questions = feed(main, 0, 2);
        waitFor(questions, R.id.title, QUESTION);
        row(questions, R.id.title, QUESTION).performClick();
        return (QuestionDetailActivity) next();
    }

    /** The signed-in user's own card, from the forum tab's avatar. */
    static UserInfoActivity ownCard(MainActivity main) throws Exception {
        // The avatar on the forum tab opens the signed-in user's card.
        main.findViewById(R.id.head).performClick();
        return (UserInfoActivity) next();
    }

    /** Signs in as another seed user and starts the app again, on the forum tab; the server keeps its data. */
    static MainActivity relaunch(String phone) throws Exception {
        AppDriver.signIn(phone);
        AppDriver.launchApp();
        // 3.5 s of elapsed time lets the launch sequence reach the main screen before screens are
        // collected.
        AppDriver.elapse(3500);
        Activity main = null;
        // Every screen opened during the launch is drained and only the last one is kept as main.
        // If no screen opened, main stays null and the click below throws.
        for (Activity next = AppDriver.next(); next != null; next = AppDriver.next()) {
            main = next;
        }
        // Switching to the forum tab matches the state that forum() leaves the main screen in.
        main.findViewById(R.id.tab_forum).performClick();
        return (MainActivity) main;
    }

    @Test
    public void aQuestionOpensWithItsAnswersAndAnAddedAnswerShows() throws Exception {
        QuestionDetailActivity question = question(ForumTest.forum("13800000001"));
        RecyclerView answers = question.findViewById(R.id.recycler_view);
        waitFor(answers, R.id.content, ANSWER);
        // The seed question has exactly one answer before this test adds one.
        assertEquals("1回答", text(question, R.id.reply_count));

        // The title bar's right text opens the add-answer screen.
        title(question).rightText1.performClick();
        AddQuestionReplyActivity add = (AddQuestionReplyActivity) next();
        ((EditText) add.findViewById(R.id.edit_content)).setText("超过三十日未表示的，视为拒绝。");
        title(add).rightText1.performClick();
        ForumTest.waitFinished(add);
        // Handing back the closed editor's result is what lets the question screen reload its
        // answers.
        returnTo(question, add);
        waitFor(answers, R.id.content, "超过三十日未表示的，视为拒绝。");
        // The new answer must be the first laid-out row, above the seed answer.
        assertEquals("[超过三十日未表示的，视为拒绝。]", texts(answers.getChildAt(0), R.id.content).toString());

        row(answers, R.id.content, ANSWER).performClick();
        QuestionReplyDetailActivity replies = (QuestionReplyDetailActivity) next();
        // Opening the seed answer shows its replies, with the question text repeated at the top.
        waitFor(replies.findViewById(R.id.list_view), R.id.content, "明白了，谢谢");
        assertEquals(QUESTION, text(replies, R.id.question));
    }

    @Test
    public void anEmptyAnswerIsRefused() throws Exception {
        QuestionDetailActivity question = question(ForumTest.forum("13800000001"));
        title(question).rightText1.performClick();
        AddQuestionReplyActivity add = (AddQuestionReplyActivity) next();
        ((EditText) add.findViewById(R.id.edit_content)).setText("  ");
        title(add).rightText1.performClick();
        assertEquals("请输入回答内容", toast());
        assertFalse(add.isFinishing());
    }

    @Test
    public void anotherUsersCardShowsTheirCountsAndLists() throws Exception {
        QuestionDetailActivity question = question(ForumTest.forum("13800000001"));
        question.findViewById(R.id.user_logo).performClick();
        UserInfoActivity card = (UserInfoActivity) next();
        waitFor(root(card), R.id.name, "李四");
        // The counts use three spaces between label and number; the third view is the follow
        // button's text.
        assertEquals("[关注   1, 粉丝   0, 关注]", java.util.Arrays.asList(text(card, R.id.focus), text(card, R.id.fans), text(card, R.id.follow)).toString());

        // Each of the card's list buttons opens its own screen, taken in turn with next().
        card.findViewById(R.id.article).performClick();
        Activity articles = next();
        waitFor(root(articles), R.id.title, "合同编三个易错点");
        assertEquals("他的文章(1)", title(articles).title.getText().toString());
        card.findViewById(R.id.question).performClick();
        Activity questions = next();
        waitFor(root(questions), R.id.title, QUESTION);
        card.findViewById(R.id.xinqing).performClick();
        // The mood list shows the other user's seed mood.
        waitFor(root(next()), R.id.my_text, "今天刷完了100道刑法题，正确率七成，继续加油");
    }

    @Test
    public void followingShowsInFollowsAndInTheirFans() throws Exception {
        MainActivity main = ForumTest.forum("13800000001");
        question(main).findViewById(R.id.user_logo).performClick();
        UserInfoActivity card = (UserInfoActivity) next();
        // Waiting for the button's loaded state keeps the tap from landing before the card knows
        // the follow state.
        waitFor(root(card), R.id.follow, "关注");
        card.findViewById(R.id.follow).performClick();
        waitFor(root(card), R.id.follow, "已关注");

        ownCard(main).findViewById(R.id.focus).performClick();
        FocusActivity follows = (FocusActivity) next();
        waitFor(follows.findViewById(R.id.list_view), R.id.name, "李四");

        // The follow is stored on the server, so after relaunching as the other user their card
        // counts one fan.
        MainActivity other = relaunch("13800000002");
        UserInfoActivity own = ownCard(other);
        waitFor(root(own), R.id.fans, "粉丝   1");
        own.findViewById(R.id.fans).performClick();
        waitFor(next().findViewById(R.id.list_view), R.id.name, "张三");
    }

    /** Adds rows of a table made by user 1, from the given fields and an id and time each. */
    static void add(String table, int count, String... keyValues) {
        for (int i = 1; i <= count; i++) {
            JSONObject row = new JSONObject();
            for (int k = 0; k < keyValues.length; k += 2) {
                row.put(keyValues[k], keyValues[k + 1].matches("\\d+") ? Integer.valueOf(keyValues[k + 1]) : keyValues[k + 1] + i);
            }
            row.put("id", StubServer.store.nextId(table));
            // A larger index gives a later time, so the last row added is the newest.
            row.put("createTime", 1790000000000L + i);
            StubServer.store.list(table).add(row);
        }
    }

    @Test
    public void ownListsShowWhatTheUserPostedAndPageOn() throws Exception {
        MainActivity main = ForumTest.forum("13800000001");
        // These rows fill the own lists past one page: 20 articles, 21 questions, and 20 comments
        // and 20 answers on seed posts.
        add("posts", 20, "ruserId", "1", "plantId", "5", "type", "1", "title", "旧文", "content", "旧文内容", "imageUrls", "", "status", "2", "isDelete", "1", "isVisible", "1");
        add("posts", 21, "ruserId", "1", "plantId", "4", "type", "1", "content", "旧问题", "imageUrls", "", "status", "2", "isDelete", "1", "isVisible", "1");
        add("replies", 20, "postId", "5", "ruserId", "1", "parentId", "0", "replyType", "1", "content", "旧评论", "isDelete", "1");
        add("replies", 20, "postId", "3", "ruserId", "1", "parentId", "0", "replyType", "3", "content", "旧回答", "isDelete", "1");
        // A comment posted through the app is added too, so the sent list has a newest row that
        // the seeded rows cannot be mistaken for.
        Activity detail = ForumTest.open(feed(main, 0, 4), "合同编三个易错点");
        detail.findViewById(R.id.collection_layout).findViewById(R.id.comment).performClick();
        ((EditText) detail.findViewById(R.id.edit_content)).setText("格式条款这条很有用");
        detail.findViewById(R.id.submit).performClick();
        waitFor(detail.findViewById(R.id.recycler_view), R.id.content, "格式条款这条很有用");

        UserInfoActivity card = ownCard(main);
        card.findViewById(R.id.article).performClick();
        Activity articles = next();
        // Page 0 of the articles pager holds the passed articles.
        ListView passed = page(root(articles), 0).getView().findViewById(R.id.list_view);
        waitFor(passed, R.id.title, "民法总则三轮复习心得");
        pageOn(passed, 21);
        // The title counts the user's passed articles, 21 once the seed article joins the 20
        // added.
        assertEquals("我的文章(21)", title(articles).title.getText().toString());

        card.findViewById(R.id.question).performClick();
        Activity qa = next();
        RecyclerView asked = page(root(qa), 0).getView().findViewById(R.id.recycler_view);
        waitFor(asked, R.id.title, "旧问题21");
        pageOn(asked, 21);
        // Page 1 of the questions pager lists the answers; the 20 added plus the seed answer make
        // 21.
        ListView answered = page(root(qa), 1).getView().findViewById(R.id.list_view);
        waitFor(answered, R.id.content, ANSWER);
        pageOn(answered, 21);

        card.findViewById(R.id.reply).performClick();
        Activity comments = next();
        ListView sent = page(root(comments), 1).getView().findViewById(R.id.list_view);
        waitFor(sent, R.id.reply_content, "格式条款这条很有用");
        // The comment just posted must be the first row, ahead of the 20 seeded ones.
        assertEquals("[格式条款这条很有用]", texts(sent.getChildAt(0), R.id.reply_content).toString());
        pageOn(sent, 23);
    }

    /** Scrolls the list to its end until it holds the count, as paging on does. */
    static void pageOn(final View list, final int count) throws Exception {
        // A single scroll to the end has to load everything else, so count must be reachable in
        // one more page. The adapter count is read from a RecyclerView or a ListView, and any
        // other view type fails the cast.
        scrollToEnd(list);
        AppDriver.waitUntil(count + " rows", new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() {
                return (list instanceof RecyclerView ? ((RecyclerView) list).getAdapter().getItemCount() : ((ListView) list).getAdapter().getCount()) == count;
            }
        });
    }

    @Test
    public void anOwnRefusedArticleOpensForEditingAndSaves() throws Exception {
        MainActivity main = ForumTest.forum("13800000001");
        ownCard(main).findViewById(R.id.article).performClick();
        Activity articles = next();
        // Page 2 of the articles pager holds the refused articles, with the refusal reason on each
        // row.
        View refused = page(root(articles), 2).getView();
        waitFor(refused, R.id.reason, "未通过原因：请补充案例出处");
        refused.findViewById(R.id.redite).performClick();
        // The edit button first shows a notice, which must be dismissed before the editor opens
        // with the old title.
        ForumTest.choose("知道了");
        PublishActivity edit = (PublishActivity) next();
        assertEquals("刑法第二十条正当防卫条文解读", ((EditText) edit.findViewById(R.id.title)).getText().toString());
        edit.findViewById(R.id.label_layout).performClick();
        ChooseCategoryActivity sections = (ChooseCategoryActivity) next();
        // Picking a section returns to the editor through returnTo, as in any other child screen.
        tap((ViewGroup) sections.findViewById(R.id.list_view), R.id.content, "法条解读");
        returnTo(edit, sections);
        ((EditText) edit.findViewById(R.id.title)).setText("刑法第二十条正当防卫条文解读（附案例）");
        title(edit).rightText1.performClick();
        ForumTest.waitFinished(edit);
        assertEquals("提交成功，请等待审核", toast());
        AppDriver.elapse(1000);
        // The saved article moves to page 1, and the refused list then empties.
        waitFor(page(root(articles), 1).getView(), R.id.title, "刑法第二十条正当防卫条文解读（附案例）");
        final ListView refusedList = refused.findViewById(R.id.list_view);
        AppDriver.waitUntil("the refused list to empty", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return refusedList.getCount() == 0;
            }
        });
    }

    @Test
    public void aFollowedUserIsInvitedToAnswerOnce() throws Exception {
        // The second seed user follows the first, which is why the first shows up on the invite
        // list.
        QuestionDetailActivity question = question(ForumTest.forum("13800000002"));
        question.findViewById(R.id.invite2answer).performClick();
        FocusActivity invite = (FocusActivity) next();
        ListView people = invite.findViewById(R.id.list_view);
        waitFor(people, R.id.name, "张三");
        row(people, R.id.name, "张三").findViewById(R.id.focus).performClick();
        // Once invited, the row's button reads 已邀请.
        waitFor(people, R.id.focus, "已邀请");
        invite.finish();
        question.findViewById(R.id.invite2answer).performClick();
        // Reopening the invite list still shows the invite, so it was stored and not kept only in
        // the closed screen.
        waitFor(next().findViewById(R.id.list_view), R.id.focus, "已邀请");
    }

    @Test
    public void aLikeAndADislikeOfAnAnswerExcludeEachOther() throws Exception {
        MainActivity main = ForumTest.forum("13800000002");
        QuestionDetailActivity question = question(main);
        RecyclerView answers = question.findViewById(R.id.recycler_view);
        waitFor(answers, R.id.content, ANSWER);
        row(answers, R.id.content, ANSWER).performClick();
        QuestionReplyDetailActivity answer = (QuestionReplyDetailActivity) next();
        // The seed answer starts at one like and no dislikes. A dislike takes the like back at
        // once, giving [0, 1].
        assertEquals("[1, 0]", java.util.Arrays.asList(text(answer, R.id.zan), text(answer, R.id.cai)).toString());
        answer.findViewById(R.id.cai).performClick();
        assertEquals("[0, 1]", java.util.Arrays.asList(text(answer, R.id.zan), text(answer, R.id.cai)).toString());
        question.finish();

        // Opening the question again reads the counts from the server, which must show the same
        // swap.
        answers = question(main).findViewById(R.id.recycler_view);
        waitFor(answers, R.id.content, ANSWER);
        View row = row(answers, R.id.content, ANSWER);
        waitFor(row, R.id.cai, "1");
        assertEquals("[0]", texts(row, R.id.zan).toString());
    }
}
