/*
 * Exercises practice papers end to end, from the question bank tree through answering, submitting,
 * reviewing, collecting, noting and the history list. practice() opens a section's paper, choose()
 * taps options on a page and submit() hands the paper in from the answer card;
 * practiceWithOneWrong chains the three calls into the shared setup. Screens load asynchronously,
 * so AppDriver.waitUntil polls for each one and AppDriver.elapse gives views time to lay out. The
 * server side is read from StubServer.store, whose last exam record shows the paper's status and
 * its stored answers.
 */
package com.sellatia.fakao;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.sellatia.fakao.activity.MainActivity;
import com.sellatia.fakao.activity.PracticeActivity;
import com.sellatia.fakao.activity.PracticeResultActivity;
import com.sellatia.fakao.activity.ResolveActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Every test signs in as the second account and mostly works the first volume's section at
 * position 1.
 */
@RunWith(RobolectricTestRunner.class)
public class PracticeTest {

    /** From the question bank tab, the paper of the section at this flat position of the first volume's tree. */
    static PracticeActivity practice(MainActivity main, int group, int flatPosition) throws Exception {
        // The tab's category tree is fetched asynchronously, so the adapter is polled until it has
        // a group.
        main.findViewById(R.id.tab_practice).performClick();
        AppDriver.elapse(100);
        // The pull-to-refresh wrapper is unwrapped to reach the ExpandableListView inside it.
        final ExpandableListView list = ((PullToRefreshExpandableListView) AppDriver.shown(main, R.id.expandable_list_view)).getRefreshableView();
        AppDriver.waitUntil("the category tree", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getExpandableListAdapter().getGroupCount() > 0;
            }
        });
        list.expandGroup(group);
        AppDriver.elapse(100);
        // The same number is used as the child index and as the position, which only matches while
        // the list sits unscrolled at its top.
        list.performItemClick(list.getChildAt(flatPosition), flatPosition, 0);
        // Waits for a new screen to start, then next() hands it back as the paper.
        AppDriver.waitUntil("the paper", AppDriver.screenOpened());
        return (PracticeActivity) AppDriver.next();
    }

    /** The page's view, turned to. */
    static View page(Activity activity, int position) {
        ViewPager pager = activity.findViewById(R.id.vp_pager);
        // The page is turned to first and elapse lets the pager lay it out; instantiateItem then
        // returns that position's fragment, whose view is returned.
        pager.setCurrentItem(position);
        AppDriver.elapse(100);
        return ((Fragment) pager.getAdapter().instantiateItem(pager, position)).getView();
    }

    static void choose(Activity practice, int position, int... options) {
        View page = page(practice, position);
        // Option indexes count from 0 for A, so choose(practice, 1, 0, 1) taps A and then B on the
        // second page.
        for (int option : options) {
            ((ViewGroup) page.findViewById(R.id.answer_container)).getChildAt(option).performClick();
        }
    }

    /** Hands the paper in from the answer card; the result screen. */
    static PracticeResultActivity submit(PracticeActivity practice) throws Exception {
        // The answer card is reached from the first page's button; its commit button submits the
        // paper.
        page(practice, 0).findViewById(R.id.answer).performClick();
        AppDriver.elapse(100);
        AppDriver.shown(practice, R.id.commit).performClick();
        AppDriver.waitUntil("the result", AppDriver.screenOpened());
        return (PracticeResultActivity) AppDriver.next();
    }

    /** User 2 answers the paper of 犯罪构成 (1001 B, 1002 A,B,D, 1003 A): the first right, the second wrong. */
    static PracticeResultActivity practiceWithOneWrong(MainActivity main) throws Exception {
        // The third page is left unanswered, so only two topics reach the server.
        PracticeActivity practice = practice(main, 0, 1);
        choose(practice, 0, 1);
        choose(practice, 1, 0, 1);
        return submit(practice);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /**
     * Keeps the last element of the exams list, or null when that list is empty.
     */
    static JSONObject lastExam() {
        JSONObject exam = null;
        for (Object o : StubServer.store.list("exams")) {
            exam = (JSONObject) o;
        }
        return exam;
    }

    @Test
    public void aSectionBuildsAPaperOfItsQuestions() throws Exception {
        PracticeActivity practice = practice(AppDriver.signedInMain("13800000002"), 0, 1);
        // The title shows question 1 of the paper's 3.
        assertEquals("练习  1/3", text(practice, R.id.title_text));
        assertEquals("下列关于犯罪主体的说法，正确的是？", text(page(practice, 0), R.id.topic_title));
        assertEquals("多选", text(page(practice, 1), R.id.topic_type));
        assertEquals("判断", text(page(practice, 2), R.id.topic_type));
        // A new paper is stored with status 1; submitting turns it into 2.
        assertEquals(1, lastExam().getIntValue("status"));
    }

    @Test
    public void submittingMarksTheAnswersAndShowsTheCountsByCategory() throws Exception {
        PracticeResultActivity result = practiceWithOneWrong(AppDriver.signedInMain("13800000002"));
        assertEquals("1", text(result, R.id.correct_num));
        ((ExpandableListView) result.findViewById(R.id.expandable_list_view)).expandGroup(0);
        AppDriver.elapse(100);
        String screen = AppDriver.screen(result);
        assertTrue(screen, screen.contains("category_name: 刑法") && screen.contains("category_name: 犯罪构成"));
        // Three questions with one right: 1/3 is shown as 33%.
        assertTrue(screen, screen.contains("共3题") && screen.contains("答对1题") && screen.contains("正确率33%"));
        assertEquals(2, lastExam().getIntValue("status"));
        // Only answered topics are sent, and multiple-choice letters are joined with commas.
        assertEquals("[{\"topicId\":1001,\"answer\":\"B\"},{\"topicId\":1002,\"answer\":\"A,B\"}]", lastExam().getString("answers"));
    }

    @Test
    public void reviewShowsTheKeyTheExplanationAndTheChoice() throws Exception {
        PracticeResultActivity result = practiceWithOneWrong(AppDriver.signedInMain("13800000002"));
        result.findViewById(R.id.all_resolve).performClick();
        Activity review = AppDriver.next();
        View second = page(review, 1);
        assertEquals("正确答案\nA,B,D", text(second, R.id.correct_answer));
        assertEquals("你的答案\nA,B", text(second, R.id.your_answer));
        assertTrue(text(second, R.id.resolve).startsWith("犯罪客观方面包括危害行为"));
        // The unanswered third question shows its label followed by an empty answer.
        assertEquals("你的答案\n", text(page(review, 2), R.id.your_answer));
    }

    @Test
    public void theWrongOnlyReviewAndContinuingBuildAnotherPaperOfTheSection() throws Exception {
        PracticeResultActivity result = practiceWithOneWrong(AppDriver.signedInMain("13800000002"));
        result.findViewById(R.id.error_resolve).performClick();
        ResolveActivity review = (ResolveActivity) AppDriver.next();
        // The wrong-only review holds just topic 1002, the one answered A,B against the key A,B,D.
        assertEquals(1, review.getTopicList().size());
        assertEquals("下列属于犯罪客观方面要件的有？", text(page(review, 0), R.id.topic_title));
        // The sliding menu's 继续练习: a new paper of 犯罪构成, the unanswered topic first.
        ((SlidingMenu) ((ViewGroup) review.findViewById(android.R.id.content)).getChildAt(0)).showMenu();
        assertEquals("继续练习", text(AppDriver.shown(review, R.id.button1), R.id.button1));
        AppDriver.shown(review, R.id.button1).performClick();
        AppDriver.waitUntil("the next paper", AppDriver.screenOpened());
        PracticeActivity next = (PracticeActivity) AppDriver.next();
        assertEquals("判断", text(page(next, 0), R.id.topic_type));
        // The new paper again has all three questions, with the true/false one first.
        assertEquals(3, next.getTopicList().size());
    }

    @Test
    public void aCollectedAndANotedQuestionShowInTheirLists() throws Exception {
        MainActivity main = AppDriver.signedInMain("13800000002");
        PracticeActivity practice = practice(main, 0, 1);
        // The title's second right button collects the current question, and the wait ends once
        // the store holds two collection entries.
        practice.findViewById(R.id.title_right2).performClick();
        AppDriver.waitUntil("the collection", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return StubServer.store.list("topicCollections").size() == 2;
            }
        });
        choose(practice, 0, 1);
        PracticeResultActivity result = submit(practice);
        result.findViewById(R.id.all_resolve).performClick();
        final Activity review = AppDriver.next();
        final View first = page(review, 0);
        // The menu button opens the note editor; once saved, the note's display layout becomes
        // visible.
        first.findViewById(R.id.menu_btn_).performClick();
        ((TextView) first.findViewById(R.id.edit_content_note)).setText("单位犯罪以分则规定为限");
        first.findViewById(R.id.submit_note).performClick();
        AppDriver.waitUntil("the note", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return first.findViewById(R.id.note_layout_for_show).isShown();
            }
        });

        // The main screen is still alive under the review, so its profile tab can be used
        // directly.
        main.findViewById(R.id.tab_my).performClick();
        AppDriver.elapse(100);
        AppDriver.shown(main, R.id.collection_book).performClick();
        Activity collections = AppDriver.next();
        ExpandableListView list = ((PullToRefreshExpandableListView) collections.findViewById(R.id.expandable_list_view)).getRefreshableView();
        waitForGroups(list);
        list.expandGroup(0);
        AppDriver.elapse(100);
        // The first category is expanded, and child index 1 is taken as its first question.
        list.getChildAt(1).performClick();
        AppDriver.waitUntil("the collected questions", AppDriver.screenOpened());
        assertEquals("下列关于犯罪主体的说法，正确的是？", text(page(AppDriver.next(), 0), R.id.topic_title));

        // The profile tab is still showing, so the note book can be opened without another tab
        // click.
        AppDriver.shown(main, R.id.note_book).performClick();
        Activity notes = AppDriver.next();
        list = ((PullToRefreshExpandableListView) AppDriver.shown(notes, R.id.expandable_list_view)).getRefreshableView();
        waitForGroups(list);
        list.expandGroup(0);
        AppDriver.elapse(100);
        list.getChildAt(1).performClick();
        AppDriver.waitUntil("the noted questions", AppDriver.screenOpened());
        assertEquals("单位犯罪以分则规定为限", text(page(AppDriver.next(), 0), R.id.note_content));
    }

    /**
     * Same poll as in practice(), followed by a pause so the groups are laid out before they are
     * expanded.
     */
    static void waitForGroups(final ExpandableListView list) {
        AppDriver.waitUntil("the categories", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getExpandableListAdapter().getGroupCount() > 0;
            }
        });
        AppDriver.elapse(100);
    }

    @Test
    public void practiceHistoryListsTheSession() throws Exception {
        MainActivity main = AppDriver.signedInMain("13800000002");
        practiceWithOneWrong(main);
        main.findViewById(R.id.tab_my).performClick();
        AppDriver.elapse(100);
        AppDriver.shown(main, R.id.history).performClick();
        AppDriver.waitUntil("the history", AppDriver.screenOpened());
        ListView list = ((PullToRefreshListView) AppDriver.next().findViewById(R.id.recycler_view)).getRefreshableView();
        // Child index 1 is taken as the session's row.
        View first = list.getChildAt(1);
        assertEquals("犯罪构成", text(first, R.id.title));
        // Two of the three questions were answered.
        assertTrue(text(first, R.id.info).contains("答题2/3"));
        assertEquals("1/5分", text(first, R.id.score));
    }

    @Test
    public void submittingWithNoAnswerShowsNothingRightAndNoWrongReview() throws Exception {
        // Submits straight after opening, with nothing chosen.
        PracticeResultActivity result = submit(practice(AppDriver.signedInMain("13800000002"), 0, 1));
        assertEquals("0", text(result, R.id.correct_num));
        // With no wrong answer, the wrong-only review button is hidden and the stored answers are
        // an empty JSON array.
        assertFalse(result.findViewById(R.id.error_resolve).isShown());
        assertEquals("[]", lastExam().getString("answers"));
    }
}
