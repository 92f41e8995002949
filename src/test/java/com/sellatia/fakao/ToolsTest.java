/*
 * Robolectric tests for the my tab's tools: the error book, collections, notes, question and law
 * search, the data report and the rank, plus what changes for a fashuo user. Static helpers wrap
 * the steps the tests share. fromMyTab opens an entry's screen, tree and count read list contents,
 * popup finds a view in a popup window, and filter, waitForRow and pullUp drive the lists. search
 * signs in itself and runs a forum search. Several tests first answer questions through
 * PracticeTest's helpers so that the store holds records before the tool screen loads.
 */
package com.sellatia.fakao;

import android.app.Activity;
import android.app.Dialog;
import android.support.design.widget.TabLayout;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sellatia.fakao.activity.MainActivity;
import com.sellatia.fakao.activity.PracticeActivity;
import com.sellatia.fakao.activity.StudyReportActivity;
import com.sellatia.fakao.entry.StudyReport;
import com.sellatia.fakao.util.SharedPreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import stubserver.StubServer;

import static com.sellatia.fakao.PracticeTest.page;
import static com.sellatia.fakao.PracticeTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    /** Opens a my tab entry and the screen it leads to. */
    static Activity fromMyTab(MainActivity main, int entry) throws Exception {
        // The short elapse lets the tab switch finish before the entry is clicked. The helper then
        // waits for the new screen and returns it.
        main.findViewById(R.id.tab_my).performClick();
        AppDriver.elapse(100);
        main.findViewById(entry).performClick();
        AppDriver.waitUntil("the screen", AppDriver.screenOpened());
        return AppDriver.next();
    }

    static ExpandableListView tree(Activity activity) {
        // The pull-to-refresh wrapper must already be shown. Its inner expandable list is what
        // holds the rows.
        return ((PullToRefreshExpandableListView) AppDriver.shown(activity, R.id.expandable_list_view)).getRefreshableView();
    }

    static int count(final ListView list, final int rows) {
        AppDriver.waitUntil(rows + " rows", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Data rows are the adapter's count minus header and footer views. For example, 12
                // entries with one header and one footer means 10 rows. The number is returned so
                // a call can be used where a count is expected.
                return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == rows;
            }
        });
        return rows;
    }

    /** A view of the popup window on screen. */
    static View popup(int id) {
        // A popup is a window root of its own, not part of the activity's view tree, so every root
        // is searched. The first shown match is returned, or null when none is shown.
        for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
            View view = WindowManagerGlobal.getInstance().getRootView(name).findViewById(id);
            if (view != null && view.isShown()) {
                return view;
            }
        }
        return null;
    }

    @Test
    public void theErrorBookListsWrongQuestionsByCategoryAndFiltersByCount() throws Exception {
        // User 1 had 1002 wrong once in the seed exams and now again; 1010 once.
        MainActivity main = AppDriver.signedInMain("13800000001");
        PracticeActivity practice = PracticeTest.practice(main, 0, 1);
        PracticeTest.choose(practice, 1, 0, 1);
        PracticeTest.submit(practice);
        Activity book = fromMyTab(main, R.id.error_book);
        ExpandableListView list = tree(book);
        PracticeTest.waitForGroups(list);
        // The screen loads twice as it opens (onCreate, onResume); both answers are let in first.
        final long settled = System.currentTimeMillis() + 300;
        AppDriver.waitUntil("both loads", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return System.currentTimeMillis() > settled;
            }
        });
        assertEquals("错题本·全部", text(book, R.id.title_text));
        list.expandGroup(0);
        AppDriver.elapse(100);
        // Child 0 is the expanded group's header, so child 1 is its first category.
        assertEquals("犯罪构成", text(list.getChildAt(1), R.id.category_name));
        assertEquals("1题", text(list.getChildAt(1), R.id.topic_num));
        // Filtering by one miss leaves no group, and filtering by two leaves one.
        filter(book, R.id.one_times, "错题本·1次");
        assertEquals(0, list.getExpandableListAdapter().getGroupCount());
        filter(book, R.id.two_times, "错题本·2次");
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        list.expandGroup(0);
        AppDriver.elapse(100);
        // Tapping the category opens its wrong questions, with question 1002's text on the first
        // page.
        list.getChildAt(1).performClick();
        AppDriver.waitUntil("the wrong questions", AppDriver.screenOpened());
        assertEquals("下列属于犯罪客观方面要件的有？", text(page(AppDriver.next(), 0), R.id.topic_title));
    }

    static void filter(final Activity book, int times, final String title) {
        // Opens the filter panel, picks the count option and confirms. The reload is asynchronous,
        // so completion is seen only through the title changing to the expected text.
        book.findViewById(R.id.right1_).performClick();
        book.findViewById(times).performClick();
        book.findViewById(R.id.ok).performClick();
        AppDriver.waitUntil(title, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return title.equals(text(book, R.id.title_text));
            }
        });
    }

    @Test
    public void collectedQuestionsListByVolumeAndReopen() throws Exception {
        Activity collections = fromMyTab(AppDriver.signedInMain("13800000001"), R.id.collection_book);
        ExpandableListView list = tree(collections);
        TabLayout tabs = collections.findViewById(R.id.tab_layout);
        // Collected questions sit under the second tab. The first tab has no groups.
        tabs.getTabAt(1).select();
        PracticeTest.waitForGroups(list);
        assertEquals("民法", text(list.getChildAt(0), R.id.group_title));
        tabs.getTabAt(0).select();
        assertEquals(0, list.getExpandableListAdapter().getGroupCount());
        tabs.getTabAt(1).select();
        // After switching back, the short elapse lets the second tab's groups reload before the
        // first group is expanded.
        AppDriver.elapse(100);
        list.expandGroup(0);
        AppDriver.elapse(100);
        assertEquals("物权", text(list.getChildAt(1), R.id.category_name));
        list.getChildAt(1).performClick();
        AppDriver.waitUntil("the collected questions", AppDriver.screenOpened());
        assertEquals("不动产物权的设立，原则上自何时发生效力？", text(page(AppDriver.next(), 0), R.id.topic_title));
    }

    @Test
    public void aFashuoUsersBooksMergeTheVolumesTopicsShowTheLawLabelAndMemoryNeedsTheFashuoVip() throws Exception {
        AppDriver.signedInMain("13800000001");
        // The app type is changed in shared preferences, and the main screen is restarted through
        // ActivityCollector so the new type takes effect.
        SharedPreferencesUtil.setAppType(RuntimeEnvironment.getApplication(), MainActivity.typeFashuo);
        ActivityCollector.toMainActivity(RuntimeEnvironment.getApplication());
        MainActivity main = (MainActivity) AppDriver.next();
        AppDriver.settle();
        main.findViewById(R.id.tab_my).performClick();
        AppDriver.elapse(100);
        AppDriver.shown(main, R.id.memory).performClick();
        // The memory entry checks for fashuo VIP status and refuses with a toast instead of
        // opening.
        assertEquals("您不是法硕VIP", ShadowToast.getTextOfLatestToast());
        Activity collections = fromMyTab(main, R.id.collection_book);
        // For a fashuo user the collections screen hides its tabs, and volumes show as one tree.
        assertFalse(collections.findViewById(R.id.tab_layout).isShown());
        ExpandableListView list = tree(collections);
        PracticeTest.waitForGroups(list);
        assertEquals("民法", text(list.getChildAt(0), R.id.group_title));
        PracticeActivity practice = PracticeTest.practice(main, 0, 1);
        // A fashuo user's practice page shows the law subject label after the question kind.
        assertEquals("单选 · 法学", text(page(practice, 0), R.id.topic_type));
    }

    @Test
    public void aCardNoteEditsAndDeletes() throws Exception {
        final Activity notes = fromMyTab(AppDriver.signedInMain("13800000001"), R.id.note_book);
        // Tapping the title switches to the course-note page. Its list view appears later, so it
        // is polled for.
        notes.findViewById(R.id.title).performClick();
        AppDriver.waitUntil("the card note page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppDriver.shown(notes, R.id.list_view) != null;
            }
        });
        assertEquals("课程笔记", text(notes, R.id.title));
        ListView courses = (ListView) AppDriver.shown(notes, R.id.list_view);
        count(courses, 1);
        assertEquals("1条笔记", text(courses.getChildAt(0), R.id.note_num));
        courses.performItemClick(courses.getChildAt(0), 0, 0);
        AppDriver.waitUntil("the card notes", AppDriver.screenOpened());
        Activity detail = AppDriver.next();
        ListView list = (ListView) detail.findViewById(R.id.list_view);
        assertEquals("犯罪构成要件概述", text(list.getChildAt(0), R.id.name));

        // The more button opens a popup window, which is why popup is used instead of the
        // activity's findViewById.
        list.getChildAt(0).findViewById(R.id.more).performClick();
        popup(R.id.edit).performClick();
        ((EditText) detail.findViewById(R.id.edit_content_note)).setText("主体、客体、主观方面、客观方面");
        detail.findViewById(R.id.submit_note).performClick();
        AppDriver.waitUntil("the edit", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "修改成功".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        AppDriver.elapse(100);
        assertEquals("主体、客体、主观方面、客观方面", text(list.getChildAt(0), R.id.note));
        // Both the row and the stored note with id 2 take the edited text.
        assertEquals("主体、客体、主观方面、客观方面", StubServer.store.find("notes", "id", 2).getString("note"));

        list.getChildAt(0).findViewById(R.id.more).performClick();
        popup(R.id.delete).performClick();
        // Deleting removes the row from the screen and the note from the store.
        count(list, 0);
        assertNull(StubServer.store.find("notes", "id", 2));
    }

    /** The question search of the forum's ask screen, with this keyword. */
    static Activity search(String keyword) throws Exception {
        // Goes from the forum tab's add button, through the question entry and the ask screen, to
        // the search screen. There the editor's search action runs the query, and 500 ms are
        // allowed for results.
        MainActivity main = AppDriver.signedInMain("13800000001");
        main.findViewById(R.id.tab_forum).performClick();
        AppDriver.elapse(100);
        AppDriver.shown(main, R.id.add).performClick();
        AppDriver.shown(main, R.id.question).performClick();
        Activity ask = AppDriver.next();
        ask.findViewById(R.id.search).performClick();
        Activity search = AppDriver.next();
        EditText edit = search.findViewById(R.id.edit_content);
        edit.setText(keyword);
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppDriver.elapse(500);
        return search;
    }

    @Test
    public void questionSearchFindsQuestionsByAWordAndOpensOne() throws Exception {
        Activity search = search("民事法律行为");
        ListView list = search.findViewById(R.id.list_view);
        // The three results mix a law row with question rows. Their order is checked row by row.
        count(list, 3);
        assertEquals("中华人民共和国民法典", text(list.getChildAt(0), R.id.content));
        assertEquals("下列民事法律行为中，属于可撤销的有？", text(list.getChildAt(1), R.id.content));
        assertEquals("无民事行为能力人实施的民事法律行为无效。", text(list.getChildAt(2), R.id.content));
        // Tapping a question row opens a preview dialog, not a new screen.
        list.performItemClick(list.getChildAt(1), 1, 0);
        Dialog preview = ShadowDialog.getLatestDialog();
        assertTrue(preview.isShowing());
        assertEquals("下列民事法律行为中，属于可撤销的有？", text(preview.getWindow().getDecorView(), R.id.title));
    }

    @Test
    public void anEmptyKeywordIsRefused() throws Exception {
        Activity search = search("");
        assertEquals("请输入关键字", ShadowToast.getTextOfLatestToast());
        // After the refusal the results adapter stays empty.
        assertEquals(0, ((ListView) search.findViewById(R.id.list_view)).getAdapter().getCount());
    }

    @Test
    public void lawSearchFindsArticlesWithTheKeywordAndPagesOn() throws Exception {
        Activity search = search("民事");
        ListView results = search.findViewById(R.id.list_view);
        count(results, 3);
        // Row 0 is the law result. It opens the law screen with the search keyword carried over.
        results.performItemClick(results.getChildAt(0), 0, 0);
        Activity law = AppDriver.next();
        PullToRefreshListView pull = law.findViewById(R.id.list_view);
        ListView list = pull.getRefreshableView();
        // the search's keyword is in the box and picks the first page
        assertEquals("民事", ((EditText) law.findViewById(R.id.edit_content)).getText().toString());
        // Child 0 of the list is the pull-to-refresh header, so waitForRow reads child 1, the
        // first article.
        waitForRow(list, "中华人民共和国民法典 第三条");
        count(list, 10);
        ((EditText) law.findViewById(R.id.edit_content)).setText("");
        law.findViewById(R.id.search).performClick();
        waitForRow(list, "中华人民共和国民法典 第二条");
        ((EditText) law.findViewById(R.id.edit_content)).setText("民事");
        law.findViewById(R.id.search).performClick();
        waitForRow(list, "中华人民共和国民法典 第三条");
        count(list, 10);
        pullUp(pull);
        // Pulling up loads the last 3 matches, 13 in all, and the mode then allows only
        // pull-from-start.
        count(list, 13);
        assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, pull.getMode());
    }

    static void waitForRow(final ListView list, final String title) {
        AppDriver.waitUntil(title, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Child 1 is checked because child 0 is the header. It may still be missing while
                // the page loads.
                return list.getChildAt(1) != null && title.equals(text(list.getChildAt(1), R.id.title));
            }
        });
    }

    /** Drags the list up from its end, as a finger does. */
    static void pullUp(PullToRefreshListView pull) {
        ListView list = pull.getRefreshableView();
        // Selecting the last data row puts the list at its end, so a drag upward counts as a
        // pull-up.
        list.setSelection(list.getCount() - 1 - list.getFooterViewsCount());
        AppDriver.elapse(100);
        // The drag starts at mid-width and 90% of the height. It then moves up 30 px every 10 ms
        // for 10 steps, 300 px in all, and lifts at 200 ms. On an 800 px tall view, for example,
        // it runs from 720 to 420.
        float x = pull.getWidth() / 2f, y = pull.getHeight() * 0.9f;
        long time = SystemClock.uptimeMillis();
        pull.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            pull.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, MotionEvent.ACTION_MOVE, x, y - i * 30, 0));
        }
        pull.dispatchTouchEvent(MotionEvent.obtain(time, time + 200, MotionEvent.ACTION_UP, x, y - 300, 0));
    }

    @Test
    public void theDataReportShowsFiguresOfTheSavedAnswers() throws Exception {
        // User 2: 1 of 2 right in the seed exam, 1 of 2 now.
        MainActivity main = AppDriver.signedInMain("13800000002");
        PracticeTest.practiceWithOneWrong(main);
        // An empty report object is enough to open the report screen, whose data report entry then
        // loads the user's figures.
        StudyReportActivity.startInstanceActivity(main, new StudyReport());
        AppDriver.next().findViewById(R.id.data_report).performClick();
        AppDriver.waitUntil("the data report", AppDriver.screenOpened());
        Activity report = AppDriver.next();
        // With the seed exam and this practice there are 4 answers, 2 of them right, giving 50.0%,
        // over 2 sessions on 2 days.
        assertEquals("4题", text(report, R.id.answer_num));
        assertEquals("50.0%", text(report, R.id.correct_rate));
        assertEquals("2次", text(report, R.id.practice_times));
        assertEquals("2天", text(report, R.id.practice_day));
    }

    @Test
    public void theRankOrdersUsersByScoreWithTheUsersOwnPlace() throws Exception {
        MainActivity main = AppDriver.signedInMain("13800000002");
        PracticeTest.practiceWithOneWrong(main);
        Activity rank = fromMyTab(main, R.id.rank);
        ListView list = rank.findViewById(R.id.list_view);
        // The top row is the user with 6 points, then this user with 3. The same first row also
        // carries the user's own place, 2nd with 3 points.
        assertEquals("张三", text(list.getChildAt(0), R.id.user_name));
        assertEquals("6", text(list.getChildAt(0), R.id.user_point));
        assertEquals("李四", text(list.getChildAt(1), R.id.user_name));
        assertEquals("3", text(list.getChildAt(1), R.id.user_point));
        assertEquals("2", text(list.getChildAt(0), R.id.my_rank_num));
        assertEquals("3", text(list.getChildAt(0), R.id.rank_point));
    }
}
