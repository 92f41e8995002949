/*
 * Robolectric tests of the course tab, a course's plan and material tabs, the my-courses screen
 * and the study plan, each signed in through AppDriver against the stub server's data. Views are
 * read by id with AppDriver.texts, and waitFor blocks until a given text shows under a view, so
 * lists filled by network answers are read only after they load. clickRow and openCourse tap list
 * rows as a user would, and day builds the date label the plan screen is expected to show. The
 * last test makes one server call fail through AppDriver.failing and checks what the plan list
 * keeps on screen.
 */
package com.sellatia.fakao;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.sellatia.fakao.activity.CourseDetailActivity;
import com.sellatia.fakao.activity.MainActivity;
import com.sellatia.fakao.activity.MyCourseActivity;
import com.sellatia.fakao.activity.PlanActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import stubserver.StubServer;

import static com.sellatia.fakao.AppDriver.texts;
import static com.sellatia.fakao.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The course tab, a course's plan and material pages, my courses and the study plan. */
@RunWith(RobolectricTestRunner.class)
public class CourseTest {

    /** Clicks the row of the list that shows the text, as a tap on it would. */
    static void clickRow(ListView list, String text) {
        // Only attached children are scanned, so a row scrolled out of view is not found and the
        // method throws.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i), R.id.card_name).contains(text)) {
                // A child index is converted to an adapter position; for example, with the first
                // visible position at 3, child 1 is position 4.
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** The course of the course tab's list that shows the name, opened by a tap. */
    static CourseDetailActivity openCourse(MainActivity main, String name) throws Exception {
        ViewGroup list = (ViewGroup) main.findViewById(R.id.recycler_view);
        // Waits until some course_name view under the list shows the name, since the list fills
        // only after the server answers.
        waitFor(list, R.id.course_name, name);
        for (int i = 0; i < list.getChildCount(); i++) {
            // There is no break, so each attached row showing the name gets a click; the screen is
            // then taken from AppDriver.next().
            if (texts(list.getChildAt(i), R.id.course_name).contains(name)) {
                list.getChildAt(i).performClick();
            }
        }
        return (CourseDetailActivity) AppDriver.next();
    }

    static String day(int offset) {
        // Calendar.add rolls over month and year ends, so an offset of -1 on the first of a month
        // gives the last day of the month before.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, offset);
        // The Chinese characters in the pattern are not pattern letters and print as they are;
        // DAY_OF_WEEK runs from 1 for Sunday, so a Wednesday (4) picks index 3, which is '三'.
        return new SimpleDateFormat("M月d日周", Locale.CHINA).format(day.getTime())
                + "日一二三四五六".charAt(day.get(Calendar.DAY_OF_WEEK) - 1);
    }

    @Test
    public void courseTabShowsBannersTodaysPlanAndTheCoursesOfEachTag() throws Exception {
        MainActivity main = AppDriver.signedInMain("13800000001");
        waitFor(main, R.id.course_name, "民法专属精讲");
        // The list runs over banners, today's plan and the tag sections, so a course can appear
        // twice, as 刑法精讲班 does here.
        assertEquals(Arrays.asList("刑法精讲班", "刑法精讲班", "民法专属精讲", "图片 主观题VIP特训营"), texts(main, R.id.course_name));
        assertEquals("1张", texts(main, R.id.card_num).get(0));
        assertEquals("15分钟", texts(main, R.id.time).get(0));

        // The banner's pager is the first child of the banner view; the page tap should start a
        // screen that is given the page's address under StubServer.ROOT.
        ViewPager banner = (ViewPager) ((ViewGroup) main.findViewById(R.id.main_banner)).getChildAt(0);
        assertEquals(2, banner.getAdapter().getCount());
        banner.getChildAt(0).performClick();
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(StubServer.ROOT + "files/course_news1.html", page.getStringExtra("url"));

        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(2).select();
        AppDriver.elapse(100);
        assertEquals(Arrays.asList("刑法精讲班", "图片 主观题VIP特训营"), texts(main, R.id.course_name));
    }

    @Test
    public void aCourseOpensOnItsPlanWithChaptersAndCardsOnItsMaterialPage() throws Exception {
        CourseDetailActivity detail = openCourse(AppDriver.signedInMain("13800000001"), "刑法精讲班");
        View plan = detail.findViewById(R.id.list_view);
        waitFor(plan, R.id.card_name, "客观要件与主观要件");
        // The counts and the estimated time come from the stub server's data for this course,
        // checked here as exact strings.
        assertEquals("已学习1/3张卡片", texts(detail, R.id.progress).get(0));
        assertEquals("今日计划：1张卡片，约15分钟", texts(detail, R.id.today).get(0));
        // The plan tab and the material tab below label the same cards differently, so both sets
        // of labels are checked.
        assertEquals(Arrays.asList("正学习", "未解锁"), texts(plan, R.id.status));

        AppDriver.shown(detail, R.id.material_tab).performClick();
        View material = detail.findViewById(R.id.chapter_list);
        waitFor(material, R.id.card_name, "刑罚的种类");
        assertEquals(Arrays.asList("第一章 犯罪构成", "第二章 刑罚"), texts(material, R.id.group_text));
        assertEquals(Arrays.asList("犯罪构成要件概述", "客观要件与主观要件", "刑罚的种类"), texts(material, R.id.card_name));
        assertEquals(Arrays.asList("已学习", "学习中", "计划未解锁"), texts(material, R.id.status));
    }

    @Test
    public void aVipOnlyCourseRefusesAUserWhoHasNotPaid() throws Exception {
        MainActivity main = AppDriver.signedInMain("13800000001");
        CourseDetailActivity detail = openCourse(main, "图片 主观题VIP特训营");
        ListView material = (ListView) detail.findViewById(R.id.chapter_list);
        waitFor(material, R.id.card_name, "案例题答题步骤");
        clickRow(material, "案例题答题步骤");
        assertEquals("非VIP不能学习该课程", ShadowToast.getTextOfLatestToast());
        // nor are its files offered for download
        detail.findViewById(R.id.right).performClick();
        AppDriver.elapse(500);
        assertNull(AppDriver.next());
    }

    @Test
    public void myCoursesListTheUsersCoursesInBothTabs() throws Exception {
        MainActivity main = AppDriver.signedInMain("13800000001");
        main.findViewById(R.id.tab_my).performClick();
        AppDriver.elapse(100);
        AppDriver.shown(main, R.id.my_course).performClick();
        AppDriver.waitUntil("my courses", AppDriver.screenOpened());
        MyCourseActivity mine = (MyCourseActivity) AppDriver.next();
        assertEquals(Arrays.asList("民法专属精讲", "主观题VIP特训营"), texts(mine, R.id.course_name));

        ((TabLayout) mine.findViewById(R.id.tab_layout)).getTabAt(1).select();
        AppDriver.elapse(100);
        assertEquals(Arrays.asList("刑法精讲班"), texts(mine, R.id.course_name));
        ((ViewGroup) mine.findViewById(R.id.recycler_view)).getChildAt(0).performClick();
        Intent course = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CourseDetailActivity.class.getName(), course.getComponent().getClassName());
        // getIntExtra falls back to 0, so reading 1 shows the extra really was set.
        assertEquals(1, course.getIntExtra("type", 0));
    }

    @Test
    public void theStudyPlanShowsTheDaysCardsAndTheArrowsStepTheDay() throws Exception {
        MainActivity main = AppDriver.signedInMain("13800000001");
        main.findViewById(R.id.tab_my).performClick();
        AppDriver.elapse(100);
        AppDriver.shown(main, R.id.plan).performClick();
        PlanActivity plan = (PlanActivity) AppDriver.next();
        waitFor(plan, R.id.name, "客观要件与主观要件");
        assertEquals(day(0), texts(plan, R.id.current_day).get(0));

        // Each arrow moves the day by one: back once to yesterday, then forward twice to tomorrow,
        // with the cards and date label checked at each stop.
        plan.findViewById(R.id.fore_day).performClick();
        waitFor(plan, R.id.name, "犯罪构成要件概述");
        assertEquals(day(-1), texts(plan, R.id.current_day).get(0));
        plan.findViewById(R.id.next_day).performClick();
        plan.findViewById(R.id.next_day).performClick();
        waitFor(plan, R.id.name, "刑罚的种类");
        assertEquals(Arrays.asList("刑罚的种类"), texts(plan, R.id.name));
        assertEquals(day(1), texts(plan, R.id.current_day).get(0));

        ((ViewGroup) plan.findViewById(R.id.list_view)).getChildAt(0).performClick();
        AppDriver.waitUntil("the course", AppDriver.screenOpened());
        assertTrue(AppDriver.next() instanceof CourseDetailActivity);

        // The course not fetched: the list shows the cards that its adapter holds.
        AppDriver.failing("manager/getCourseById");
        final RecyclerView list = plan.findViewById(R.id.list_view);
        list.getChildAt(0).performClick();
        AccountTest.waitForToast("网络异常，请检查网络");
        AppDriver.elapse(100);
        // Every item the adapter holds must still be shown as a name row after the failed fetch.
        assertEquals(list.getAdapter().getItemCount(), texts(plan, R.id.name).size());
    }
}
