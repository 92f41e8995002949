/*
 * Robolectric tests that drive the app from its first start: the splash screen, the guide pages,
 * sign-in, the exam type choice, the main screen's tabs and a hidden chooser for the server
 * environment. The tests start the stub server, directly or through an AppDriver helper, before
 * any screen opens. AppDriver.next then hands over each activity the previous step started, in
 * order. AppDriver.waitUntil polls for work that finishes later, and AppDriver.elapse moves the
 * clock forward. The exam type lives in MainActivity's static state, and the first test shows that
 * a later start restores the chosen type.
 */
package com.sellatia.fakao;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.sellatia.fakao.activity.ChangeTypeActivity;
import com.sellatia.fakao.activity.FirstActivity;
import com.sellatia.fakao.activity.LoginActivity;
import com.sellatia.fakao.activity.MainActivity;
import com.sellatia.fakao.activity.WelcomeActivity;
import com.sellatia.fakao.net.RestClient;
import com.sellatia.fakao.util.DeviceUtil;
import com.sellatia.fakao.util.SharedPreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void aNewUserGoesThroughTheGuideSignsInChoosesTheExamTypeAndKeepsIt() throws Exception {
        AppDriver.startServer();
        final Activity splash = AppDriver.launchApp();
        assertTrue(splash instanceof WelcomeActivity);
        // The countdown layout is polled rather than checked at once because it need not be
        // visible right after launch.
        AppDriver.waitUntil("the countdown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return splash.findViewById(R.id.count_layout).isShown();
            }
        });
        // The expected day count is computed from today's date in the same way, so the title check
        // holds on whatever day the test runs. A target ten days ahead, for example, puts 10
        // between the fixed prefix and suffix.
        long days = ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse("2027-09-11"));
        assertEquals("距法考客观题考试还有" + days + "天", ((TextView) splash.findViewById(R.id.title)).getText().toString());

        // Moving the clock past 3500 ms lets the splash's delayed hand-off run, so the next
        // started activity is the guide.
        AppDriver.elapse(3500);
        Activity guide = AppDriver.next();
        assertTrue(guide instanceof FirstActivity);
        ((ViewPager) guide.findViewById(R.id.vp_pager)).setCurrentItem(2);
        AppDriver.elapse(100);
        AppDriver.shown(guide, R.id.guide_start).performClick();
        Activity login = AppDriver.next();
        assertTrue(login instanceof LoginActivity);
        // The guide's start queues two screens, the sign-in screen and then the main screen. Both
        // are taken off the queue before signing in, so the next start seen is the exam type
        // choice.
        assertTrue(AppDriver.next() instanceof MainActivity);
        AppDriver.submitSignIn(login, "13800000001");
        AppDriver.waitUntil("the exam type's choice", AppDriver.screenOpened());
        Activity type = AppDriver.next();
        assertTrue(type instanceof ChangeTypeActivity);
        // Tapping the fashuo picture picks that type. The main screen opens only after the
        // animation, hence the wait.
        type.findViewById(R.id.fashuo_anim).performClick();
        AppDriver.waitUntil("the exam type's animation", AppDriver.screenOpened());
        MainActivity main = (MainActivity) AppDriver.next();
        assertEquals(MainActivity.typeFashuo, MainActivity.getCurrentAppType());
        AppDriver.settle();
        main.findViewById(R.id.tab_my).performClick();
        AppDriver.elapse(100);
        // The my tab shows the nickname taken from the signed-in user's record on the server.
        assertEquals("张三", AppDriver.text(main, R.id.nick));

        // The in-memory type is set to the other value before relaunching. The second start goes
        // from the splash straight to the main screen and comes back with fashuo, so it restores
        // the earlier choice instead of keeping what was last set.
        MainActivity.setCurrentAppType(MainActivity.typeFakao);
        AppDriver.launchApp();
        AppDriver.elapse(3500);
        assertTrue(AppDriver.next() instanceof MainActivity);
        assertEquals(MainActivity.typeFashuo, MainActivity.getCurrentAppType());
    }

    @Test
    public void backOnTheSplashLeavesTheAppClosed() throws Exception {
        AppDriver.startServer();
        ActivityController<WelcomeActivity> splash = Robolectric.buildActivity(WelcomeActivity.class).setup();
        // Once the splash is backed out and destroyed, its delayed hand-off must start nothing
        // even after the full 3500 ms have passed.
        splash.get().onBackPressed();
        splash.pause().stop().destroy();
        AppDriver.elapse(3500);
        assertNull(AppDriver.next());
    }

    @Test
    public void theMainScreenRecreatedShowsOneSetOfTabs() throws Exception {
        AppDriver.startServer();
        // Marking the app as not on its first run skips the guide, so the main screen can be built
        // directly.
        SharedPreferencesUtil.saveIsFirst(RuntimeEnvironment.getApplication(), false);
        AppDriver.signIn("13800000002");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        AppDriver.settle();
        // The recreated activity restores its fragments itself. The count that follows catches a
        // second set of tab fragments being added on top of the restored ones.
        main.recreate();
        AppDriver.settle();
        int tabs = 0;
        int shown = 0;
        for (Fragment fragment : main.get().getSupportFragmentManager().getFragments()) {
            // Only fragments placed in main_content count as tabs. Five such fragments with one
            // visible means a single set, showing one tab.
            if (fragment.getId() == R.id.main_content) {
                tabs++;
                shown += fragment.isHidden() ? 0 : 1;
            }
        }
        assertEquals(5, tabs);
        assertEquals(1, shown);
    }

    @Test
    public void settingsShowTheCurrentExamTypeAndSwitchToTheOtherAndBack() throws Exception {
        Activity main = AppDriver.signedInMain("13800000002");
        // Index i of both arrays is what the choice screen shows while the current type is fakao
        // (i = 0) and then fashuo (i = 1). Each pass switches the type, so the two passes go there
        // and back.
        String[] pictures = {"fakao_bg", "fashuo_bg"};
        String[] labels = {"切换为法硕", "切换为法考"};
        for (int i = 0; i < 2; i++) {
            main.findViewById(R.id.tab_my).performClick();
            AppDriver.elapse(100);
            AppDriver.shown(main, R.id.right1_).performClick();
            AppDriver.next().findViewById(R.id.change_type).performClick();
            Activity type = AppDriver.next();
            ImageView picture = type.findViewById(R.id.fashuo_anim);
            // The shown picture is identified by the resource entry name of the id its drawable
            // was created from, as recorded by Robolectric's shadow.
            assertEquals(pictures[i], type.getResources().getResourceEntryName(shadowOf(picture.getDrawable()).getCreatedFromResId()));
            assertEquals(labels[i], AppDriver.text(type, R.id.submit));
            type.findViewById(R.id.submit).performClick();
            main = AppDriver.next();
            assertTrue(main instanceof MainActivity);
            // After the first submit the type is fashuo, and after the second it is back to fakao.
            assertEquals(i == 0 ? MainActivity.typeFashuo : MainActivity.typeFakao, MainActivity.getCurrentAppType());
        }
    }

    @Test
    public void fiveQuickTapsOnTheExamTypeTitleChooseTheServerEnvironment() throws Exception {
        AppDriver.startServer();
        Activity type = AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), ChangeTypeActivity.class));
        View title = type.findViewById(R.id.title_text);
        // Five taps in a row, with no clock movement between them, open the environment chooser
        // dialog.
        for (int i = 0; i < 5; i++) {
            title.performClick();
        }
        Dialog chooser = ShadowDialog.getLatestDialog();
        ListView environments = chooser.findViewById(R.id.list_view);
        // Choosing row 0 and confirming stores environment 0 in shared preferences.
        environments.performItemClick(null, 0, 0);
        chooser.findViewById(R.id.ok).performClick();
        assertEquals(0, SharedPreferencesUtil.getUrlType(type));
        // The app then restarts; the next start reads the chosen environment.
        DeviceUtil.generateUrl(type);
        // generateUrl rebuilds RestClient's static study address from the stored choice, and the
        // network type name follows it.
        assertEquals("http://localhost:18765/test/study/", RestClient.studyUrl);
        assertEquals("test", DeviceUtil.getNetType(type));
    }
}
