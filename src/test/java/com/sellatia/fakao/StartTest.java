package com.sellatia.fakao;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.sellatia.fakao.activity.ChangeTypeActivity;
import com.sellatia.fakao.activity.FirstActivity;
import com.sellatia.fakao.activity.MainActivity;
import com.sellatia.fakao.activity.WelcomeActivity;
import com.sellatia.fakao.net.RestClient;
import com.sellatia.fakao.util.DeviceUtil;
import com.sellatia.fakao.util.SharedPreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartGoesThroughGuideAndExamTypeThenLaterStartsGoStraightToMain() throws Exception {
        AppDriver.startServer();
        final Activity splash = AppDriver.launchApp();
        assertTrue(splash instanceof WelcomeActivity);
        AppDriver.waitUntil("the countdown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return splash.findViewById(R.id.count_layout).isShown();
            }
        });
        long days = ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse("2027-09-11"));
        assertEquals("距法考客观题考试还有" + days + "天", ((TextView) splash.findViewById(R.id.title)).getText().toString());

        AppDriver.elapse(3500);
        Activity guide = AppDriver.next();
        assertTrue(guide instanceof FirstActivity);
        ((ViewPager) guide.findViewById(R.id.vp_pager)).setCurrentItem(2);
        AppDriver.elapse(100);
        AppDriver.shown(guide, R.id.guide_start).performClick();
        Activity type = AppDriver.next();
        assertTrue(type instanceof ChangeTypeActivity);
        type.findViewById(R.id.fakao_anim).performClick();
        AppDriver.waitUntil("the exam type's animation", AppDriver.screenOpened());
        assertTrue(AppDriver.next() instanceof MainActivity);

        AppDriver.launchApp();
        AppDriver.elapse(3500);
        assertTrue(AppDriver.next() instanceof MainActivity);
    }

    @Test
    public void fiveQuickTapsOnTheExamTypeTitleChooseTheServerEnvironment() throws Exception {
        AppDriver.startServer();
        Activity type = AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), ChangeTypeActivity.class));
        View title = type.findViewById(R.id.title_text);
        for (int i = 0; i < 5; i++) {
            title.performClick();
        }
        Dialog chooser = ShadowDialog.getLatestDialog();
        ListView environments = chooser.findViewById(R.id.list_view);
        environments.performItemClick(null, 0, 0);
        chooser.findViewById(R.id.ok).performClick();
        assertEquals(0, SharedPreferencesUtil.getUrlType(type));
        // The app then restarts; the next start reads the chosen environment.
        DeviceUtil.generateUrl(type);
        assertEquals("http://localhost:18765/test/study/", RestClient.studyUrl);
        assertEquals("test", DeviceUtil.getNetType(type));
    }
}
