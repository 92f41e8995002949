/*
 * Robolectric tests of answering subjective questions and of asking teachers, run against
 * StubServer's store. The static helpers questionScreen, subjectiveList and answer chain
 * AccountTest's click, open, tapRow and type steps so that each test reaches its screen in a few
 * calls. Each test checks both what the screen shows and the rows the server wrote into
 * StubServer.store. questionScreen does not start the server, so its callers call
 * AppDriver.startServer first. subjectiveList starts the server itself before changing the seed
 * user's row.
 */
package com.sellatia.fakao;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;

import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sellatia.fakao.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static com.sellatia.fakao.AccountTest.back;
import static com.sellatia.fakao.AccountTest.click;
import static com.sellatia.fakao.AccountTest.dialog;
import static com.sellatia.fakao.AccountTest.main;
import static com.sellatia.fakao.AccountTest.open;
import static com.sellatia.fakao.AccountTest.tapRow;
import static com.sellatia.fakao.AccountTest.type;
import static com.sellatia.fakao.AccountTest.waitForToast;
import static com.sellatia.fakao.AppDriver.row;
import static com.sellatia.fakao.AppDriver.text;
import static com.sellatia.fakao.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Subjective and handout questions, run from the start against the server stand-in, as
 * the seed user 13800000001, who asked about subjective 1 and two handout pages.
 */
@RunWith(RobolectricTestRunner.class)
public class SubjectiveTest {

    /** The my tab's question list, opened on the seed question about subjective 1. */
    static Activity questionScreen(MainActivity main) throws Exception {
        // The my tab's clear_error_boot entry opens the list of the user's own questions. The seed
        // question is then found by its title text.
        Activity list = click(main, R.id.clear_error_boot);
        tapRow(list, "问题2中乙能否主张撤销甲丙之间的合同？");
        return open();
    }

    /**
     * The subjective questions of the fast card of the subjective course, through the my tab's
     * courses; the course is for subjective VIPs, so the user is made one here.
     */
    static Activity subjectiveList() throws Exception {
        // The server starts first so that the store holds fresh seed rows. The flag is then set on
        // the returned user row before sign-in, so the signed-in user sees the course unlocked.
        AppDriver.startServer();
        row("users", "id", 1).put("isSubjectiveVip", 1);
        Activity courses = click(main("13800000001"), R.id.my_course);
        RecyclerView list = courses.findViewById(R.id.recycler_view);
        // Child 1 of the courses list is the subjective course.
        list.getChildAt(1).performClick();
        Activity course = open();
        waitFor(course, "速学：主观题高频考点");
        ExpandableListView cards = course.findViewById(R.id.chapter_list);
        // Position 2 is the third card of the chapter list, the fast card whose questions are
        // listed next.
        cards.performItemClick(cards.getChildAt(2), 2, 0);
        return open();
    }

    /**
     * Opens the question with the given title and types answers[i] into the answer box of the i-th
     * question block, then submits and returns the result screen. Every answer needs a matching
     * block, because a missing child would make the typing fail.
     */
    static Activity answer(Activity list, String title, String... answers) throws Exception {
        tapRow(list, title);
        Activity answer = open();
        LinearLayout questions = answer.findViewById(R.id.question_layout);
        for (int i = 0; i < answers.length; i++) {
            type(questions.getChildAt(i), R.id.edit_answer, answers[i]);
        }
        return click(answer, R.id.submit);
    }

    @Test
    public void answeredSubjectiveShowsTheScoreOfTheKeyPointsItHits() throws Exception {
        Activity result = answer(subjectiveList(), "1. 案例分析题", "合同有效，意思表示真实。", "乙不能取得所有权，可依第577条请求甲承担违约责任。");
        // This per-question line shows up only once the server's grading has arrived, so it is
        // awaited before the total is checked.
        waitFor(result, "满分6分，得分4.5分");
        // Question 1: "有效" 3 points, one of the two keywords of the second point 1.5; question 2:
        // one of two keywords 2, "违约责任" 4.
        assertEquals("10.5", text(result, R.id.score));
        // flow_correct lists the key points the answer hit, and flow_wrong lists those it missed,
        // one per line.
        assertEquals("买卖合同有效\n", AccountTest.texts(AppDriver.shown(result, R.id.flow_correct)));
        assertEquals("意思表示真实\n", AccountTest.texts(AppDriver.shown(result, R.id.flow_wrong)));
        // The same total must be stored in the first subjective record, not only shown.
        assertEquals(10.5f, StubServer.store.list("subjectiveRecords").getJSONObject(0).getFloatValue("score"), 0);
    }

    @Test
    public void aNoteOpenedAndSavedAgainIsStoredAsTyped() throws Exception {
        Activity result = answer(subjectiveList(), "1. 案例分析题", "合同有效，意思表示真实。", "乙不能取得所有权，可依第577条请求甲承担违约责任。");
        waitFor(result, "满分6分，得分4.5分");
        Activity resolve = click(result, R.id.check_resolve);
        // The second pass reopens the note and saves it without typing. The stored text must still
        // be the first pass's text, so a reopened, unchanged note must not overwrite it.
        for (String typed : new String[]{"合同有效看意思表示。", null}) {
            final Activity note = click(resolve, R.id.add_note);
            if (typed != null) {
                type(note, R.id.edit_content, typed);
            }
            note.findViewById(R.id.right_text1_).performClick();
            // The note screen finishes once the save is done. Waiting for that ensures the store
            // is written before going back.
            AppDriver.waitUntil("the note saved", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return note.isFinishing();
                }
            });
            back();
        }
        assertEquals("合同有效看意思表示。", row("notes", "type", 3).getString("note"));
    }

    @Test
    public void askingATeacherAboutAnEssayAddsTheQuestionToTheListAndUsesUpTheDay() throws Exception {
        Activity list = subjectiveList();
        // The day's allowance for type 2 questions is set to one, so the single question asked
        // below uses it up.
        StubServer.store.obj("questionLimit").put("2", 1);
        Activity result = answer(list, "3. 论述题", "全面依法治国是国家治理的一场深刻革命。");
        waitFor(result, "该题不作批改，请查看解析");
        Activity resolve = click(result, R.id.check_resolve);
        resolve.findViewById(R.id.ask).performClick();
        dialog().findViewById(R.id.ok).performClick();
        // An empty question is refused with a toast and is not sent.
        assertEquals("请输入问题", ShadowToast.getTextOfLatestToast());
        type(dialog().getWindow().getDecorView(), R.id.edit_content, "论述题应从哪几个方面展开？");
        dialog().findViewById(R.id.ok).performClick();
        waitForToast("你的疑问已经提交");
        assertEquals("查看答疑", text(resolve, R.id.ask));
        // The stored question carries type 2, the type whose daily allowance was set above.
        assertEquals(2, row("userQuestions", "content", "论述题应从哪几个方面展开？").getIntValue("type"));
        // The answers screen again (its result still without the question): the server's count
        // for the day is down to none, and asking is refused.
        back();
        final Activity again = click(result, R.id.check_resolve);
        // Each poll taps ask again, because the refusal only appears once the screen has the
        // server's updated count for the day.
        AppDriver.waitUntil("the day's questions used up", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                again.findViewById(R.id.ask).performClick();
                return "今日提问次数已用完".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // The first entry of AccountTest's stack is the main screen. Its question list must now
        // include the new question.
        Activity mine = click(AccountTest.stack.get(0).get(), R.id.clear_error_boot);
        assertTrue(AppDriver.screen(mine).contains("论述题应从哪几个方面展开？"));
    }

    @Test
    public void followUpPostsAndShowsUnderTheQuestion() throws Exception {
        AppDriver.startServer();
        Activity question = questionScreen(main("13800000001"));
        question.findViewById(R.id.add_question).performClick();
        type(dialog().getWindow().getDecorView(), R.id.edit_content, "如果丙不知情呢？");
        dialog().findViewById(R.id.ok).performClick();
        waitForToast("你的追问已经提交");
        ListView thread = question.findViewById(R.id.list);
        // Row 1 of the thread, directly under the question, is the follow-up with its label.
        assertEquals("追问：如果丙不知情呢？\n", AccountTest.texts(thread.getAdapter().getView(1, null, thread)));
        // After one follow-up, the button for another one is hidden.
        assertFalse(question.findViewById(R.id.add_question).isShown());
        // parentId 1 ties the follow-up to the seed question with id 1.
        assertEquals(1, row("userFollows", "content", "如果丙不知情呢？").getIntValue("parentId"));
    }

    @Test
    public void ratingATeachersAnswerSaves() throws Exception {
        AppDriver.startServer();
        Activity question = questionScreen(main("13800000001"));
        ListView thread = question.findViewById(R.id.list);
        thread.getChildAt(0).findViewById(R.id.comment).performClick();
        ((RatingBar) dialog().findViewById(R.id.rating)).setRating(3);
        dialog().findViewById(R.id.submit).performClick();
        // A rating without a long enough review is refused before anything is sent.
        assertEquals("请输入10字以上评价", ShadowToast.getTextOfLatestToast());
        type(dialog().getWindow().getDecorView(), R.id.content, "解答清楚，但是没有引用相关法条。");
        dialog().findViewById(R.id.submit).performClick();
        waitForToast("提交成功，感谢您的评价");
        AppDriver.elapse(100);
        assertEquals("已打分", text(question, R.id.comment));
        // Both stored fields change on submit: appraise takes the chosen three stars, and
        // isAppraise is set to 2.
        assertEquals(3, row("userQuestions", "id", 1).getIntValue("appraise"));
        assertEquals(2, row("userQuestions", "id", 1).getIntValue("isAppraise"));
    }

    @Test
    public void handoutQuestionsListPageOnAndANewOnePostsAndOpensInDetail() throws Exception {
        AppDriver.startServer();
        // Ten handout questions with ids 101 to 110 are added for user 1. With the seed user's two
        // handout pages that makes 12, more than one page of 10.
        for (int i = 1; i <= 10; i++) {
            StubServer.store.list("userQuestions").add(JSONObject.parseObject("{\"id\": " + (100 + i) + ", \"ruserId\": 1, \"type\": 3, "
                    + "\"content\": \"讲义第" + i + "页\", \"date\": \"2024-04-01\", \"createTime\": 1711900800000, \"answers\": []}"));
        }
        Activity list = click(main("13800000001"), R.id.handout_question);
        PullToRefreshListView rows = list.findViewById(R.id.recycler_view);
        // The pull-to-refresh list adds a header and a footer to the rows; a page holds 10.
        assertEquals(10, rows.getRefreshableView().getAdapter().getCount() - 2);
        assertEquals(PullToRefreshBase.Mode.BOTH, rows.getMode());
        // The list's own pull-up listener, as the gesture ends.
        Field listener = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
        listener.setAccessible(true);
        ((PullToRefreshBase.OnRefreshListener2<?>) listener.get(rows)).onPullUpToRefresh(null);
        final ListView shown = rows.getRefreshableView();
        AppDriver.waitUntil("the next page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The second page adds the remaining 2 rows, giving 12. The mode then drops to
                // pull-from-start only, because there is nothing left to load.
                return shown.getAdapter().getCount() - 2 == 12;
            }
        });
        assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, rows.getMode());

        Activity ask = click(list, R.id.right_text1_);
        ask.findViewById(R.id.right_text1_).performClick();
        // As on the other ask screens, an empty question is refused with a toast.
        assertEquals("请输入问题", ShadowToast.getTextOfLatestToast());
        type(ask, R.id.edit_content, "刑法讲义第40页脚注缺失。");
        ask.findViewById(R.id.right_text1_).performClick();
        waitForToast("你的疑问已经提交");
        back();
        // Going back, the list reloads and must show the new question.
        waitFor(list, "刑法讲义第40页脚注缺失。");
        tapRow(list, "刑法讲义第40页脚注缺失。");
        Activity detail = open();
        // The detail's first row shows the question and, because no answer exists yet, the waiting
        // line.
        assertEquals("提问：刑法讲义第40页脚注缺失。\n等待老师解答\n", AccountTest.texts(((ListView) detail.findViewById(R.id.list)).getChildAt(0)));
    }
}
