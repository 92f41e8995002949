/*
 * One test starts the server once, then launches the app twice through its launcher activity. Each
 * run waits for the splash countdown, lets its time pass, and then opens every screen the app asks
 * for, printing each one. On each screen it finishes the guide, signs in, or taps the exam-type
 * animation, and each of these leads to the next screen. A run ends once no screen is pending.
 */
package com.sellatia.fakao;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/**
 * The README's start command: the server stand-in, then the app as Android starts it, the splash
 * running out, and each screen reached printed, signing in as a seed user; then a second start.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppDriver.startServer();
        // The second run keeps the preferences the first run wrote, so it can reach different
        // screens.
        for (int run = 1; run <= 2; run++) {
            System.out.println("######## start " + run);
            final Activity splash = AppDriver.launchApp();
            AppDriver.waitUntil("the countdown", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return splash.findViewById(R.id.count_layout).isShown();
                }
            });
            System.out.print(AppDriver.screen(splash));
            // The countdown runs out on the main looper, which makes the splash ask for its next
            // screen.
            AppDriver.elapse(3500);
            Activity screen;
            // next() returns null once the app has asked for no further screen.
            while ((screen = AppDriver.next()) != null) {
                View pager = screen.findViewById(R.id.vp_pager);
                if (pager instanceof ViewPager) {
                    ((ViewPager) pager).setCurrentItem(2);
                    AppDriver.elapse(100);
                }
                System.out.print(AppDriver.screen(screen));
                View guideStart = AppDriver.shown(screen, R.id.guide_start);
                if (guideStart != null) {
                    guideStart.performClick();
                } else if (screen.findViewById(R.id.login_submit) != null) {
                    AppDriver.submitSignIn(screen, "13800000001");
                    // The sign-in answer arrives on another thread, so the loop waits until it
                    // opens a screen.
                    AppDriver.waitUntil("the sign-in", AppDriver.screenOpened());
                } else if (screen.findViewById(R.id.fakao_anim) != null) {
                    screen.findViewById(R.id.fakao_anim).performClick();
                    AppDriver.waitUntil("the exam type's animation", AppDriver.screenOpened());
                }
            }
        }
    }
}
