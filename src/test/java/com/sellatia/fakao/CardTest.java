/*
 * Drives the app under Robolectric from a signed-in main screen into a course's card screen. It
 * then checks the views, the rows the stub server keeps (read through AppDriver.row and
 * StubServer.store) and the activities or services that get started. Call course() before
 * openCard(): course() grants storage permissions and returns the course detail, and openCard()
 * clicks a material row and takes the screen that opens. Time only moves through AppDriver.elapse,
 * so every playback or timer check depends on the milliseconds passed there. The audio tests
 * register a 60000 ms duration for the card's mp3 before the card opens.
 */
package com.sellatia.fakao;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sellatia.fakao.activity.CardStudyActivity;
import com.sellatia.fakao.activity.CourseDetailActivity;
import com.sellatia.fakao.activity.MemoryListActivity;
import com.sellatia.fakao.activity.MemoryTestActivity;
import com.sellatia.fakao.activity.PracticeActivity;
import com.sellatia.fakao.activity.StudyReportActivity;
import com.sellatia.fakao.entry.Topic;
import com.sellatia.fakao.service.FloatingWindowService;
import com.sellatia.fakao.widget.AudioPlayerView;
import com.shuyu.gsyvideoplayer.video.base.GSYVideoPlayer;

import androidx.test.platform.app.InstrumentationRegistry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static com.sellatia.fakao.AppDriver.row;
import static com.sellatia.fakao.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A course card played and finished, its note and exercises, the media button; the memory test. */
@RunWith(RobolectricTestRunner.class)
public class CardTest {

    /** The card of course 1 (刑法精讲班) opened from its material page, as user 1 signed in. */
    static CardStudyActivity openCard(CourseDetailActivity detail, String name) throws Exception {
        // The card rows appear only once the server has answered, so this waits until some row's
        // card_name shows the name before clicking.
        ListView material = (ListView) detail.findViewById(R.id.chapter_list);
        AppDriver.waitFor(material, R.id.card_name, name);
        CourseTest.clickRow(material, name);
        // The click only asks for a start; this waits until a screen has actually opened, so that
        // next() below has something to return.
        AppDriver.waitUntil(name, AppDriver.screenOpened());
        // Takes the newly opened screen. The cast assumes the row's card was open to study: for a
        // locked card no screen opens (see the last test).
        return (CardStudyActivity) AppDriver.next();
    }

    static CourseDetailActivity course() throws Exception {
        // The storage permissions are granted on the application's shadow before any screen is
        // created, so every test that uses this helper starts with them held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        // Signs in with this phone number and opens the course whose row shows this name.
        return CourseTest.openCourse(AppDriver.signedInMain("13800000001"), "刑法精讲班");
    }

    @Test
    public void aCardPlaysCountsItsTimeShowsItsHandoutAndIsDoneOnTheServerAtHalfItsLength() throws Exception {
        // The player's view of the card's length comes from this metadata: 60000 ms, so half the
        // length is 30000 ms.
        ShadowMediaMetadataRetriever.addMetadata(StubServer.ROOT + "files/course_c102.mp3", MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");
        CourseDetailActivity detail = course();
        CardStudyActivity card = openCard(detail, "客观要件与主观要件");
        // The handout is the card's html file, loaded into the web view from the same files path
        // as the mp3.
        assertEquals(StubServer.ROOT + "files/course_c102.html", shadowOf((android.webkit.WebView) card.findViewById(R.id.web_view)).getLastLoadedUrl());
        assertNotNull(AppDriver.shown(card, R.id.web_view));

        AudioPlayerView audio = (AudioPlayerView) card.findViewById(R.id.audio_player);
        audio.getPlayButton().performClick();
        // Six seconds of playback. The progress bar, the study timer ("00:06") and the server
        // progress rows are all checked after this single step.
        AppDriver.elapse(6000);
        assertEquals(GSYVideoPlayer.CURRENT_STATE_PLAYING, audio.getCurrentState());
        assertTrue(((SeekBar) audio.findViewById(R.id.progress)).getProgress() > 0);
        assertEquals("00:06", text(card, R.id.lock));
        // start_study1 stays disabled while this card is not yet done.
        assertFalse(card.findViewById(R.id.start_study1).isEnabled());
        assertNotNull(row("cardProgress", "cardId", 101));
        // The other card already has a progress row, but this card gets none until it is done.
        assertEquals(null, row("cardProgress", "cardId", 102));

        // 6000 + 25000 = 31000 ms of play, which passes 30000 ms, half of the registered 60000 ms.
        // The card must therefore be reported done.
        AppDriver.elapse(25000);
        AppDriver.waitFor(card, R.id.start_study1, "学习报告");
        // Status 3 on the server row is what this test takes as done.
        assertEquals(3, row("cardProgress", "cardId", 102).getIntValue("status"));
        // The detail screen is still alive behind the card, and its list now shows this card as
        // studied too. The third card stays locked by the plan.
        assertEquals(Arrays.asList("已学习", "已学习", "计划未解锁"), AppDriver.texts(detail.findViewById(R.id.chapter_list), R.id.status));
        // Once the card is done, cover1 opens the study report instead of doing nothing.
        card.findViewById(R.id.cover1).performClick();
        AppDriver.waitUntil("the study report", AppDriver.screenOpened());
        assertTrue(AppDriver.next() instanceof StudyReportActivity);
    }

    @Test
    public void aNoteIsSavedShownWhenTheCardOpensAgainAndThenUpdated() throws Exception {
        CourseDetailActivity detail = course();
        final CardStudyActivity card = openCard(detail, "客观要件与主观要件");
        // The menu button, then its first item, opens the note editor with its edit_content_note
        // field.
        AppDriver.shown(card, R.id.menu_btn_).performClick();
        AppDriver.shown(card, R.id.item1).performClick();
        ((EditText) AppDriver.shown(card, R.id.edit_content_note)).setText("构成要件要素的区分");
        card.findViewById(R.id.submit_note).performClick();
        // Saving runs against the server, so the test polls for the success toast rather than
        // checking right after the click.
        AppDriver.waitUntil("the note saved", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "提交成功".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // The saved note is keyed by tcid 102, the same number as the card's media files.
        assertEquals("构成要件要素的区分", row("notes", "tcid", 102).getString("note"));
        // Finishing the card makes the next openCard build a fresh screen, which must read the
        // note back.
        card.finish();

        final CardStudyActivity again = openCard(detail, "客观要件与主观要件");
        // On reopening, the editor already holds the saved note.
        assertEquals("构成要件要素的区分", ((EditText) again.findViewById(R.id.edit_content_note)).getText().toString());
        AppDriver.shown(again, R.id.menu_btn_).performClick();
        AppDriver.shown(again, R.id.item1).performClick();
        ((EditText) again.findViewById(R.id.edit_content_note)).setText("客观要件：行为、结果");
        again.findViewById(R.id.submit_note).performClick();
        // Polls the server row itself, because the update's only visible sign checked here is the
        // changed note text.
        AppDriver.waitUntil("the note updated", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "客观要件：行为、结果".equals(row("notes", "tcid", 102).getString("note"));
            }
        });
        // Four note rows after both submits. If the second submit had added a row instead of
        // changing one, the count would be higher.
        assertEquals(4, StubServer.store.list("notes").size());
    }

    @Test
    public void aCardScreenTurnedLeavesNoSpeedMeterOnTheOldOne() throws Exception {
        ListView material = (ListView) course().findViewById(R.id.chapter_list);
        AppDriver.waitFor(material, R.id.card_name, "客观要件与主观要件");
        CourseTest.clickRow(material, "客观要件与主观要件");
        AppDriver.waitUntil("the card", AppDriver.screenOpened());
        // The intent the click started is taken from the shadow and built by an
        // ActivityController, so the test owns the screen's lifecycle and can recreate it.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<CardStudyActivity> card = Robolectric.buildActivity(CardStudyActivity.class, intent).setup();
        TextView speed = card.get().findViewById(R.id.network);
        // After 1500 ms the network speed view has been filled with a value in kb/s.
        AppDriver.elapse(1500);
        assertTrue(speed.getText().toString().endsWith("kb/s"));
        // recreate destroys the first instance, but `speed` still points at its view. Clearing
        // that view and waiting 3000 ms checks that no timer keeps writing into the old screen.
        card.recreate();
        speed.setText("");
        AppDriver.elapse(3000);
        assertEquals("", speed.getText().toString());
    }

    @Test
    public void theExercisesButtonOpensPracticeWithTheCardsQuestions() throws Exception {
        CardStudyActivity card = openCard(course(), "犯罪构成要件概述");
        // Unlike the card in the first test, this card opens with start_study1 already enabled.
        assertTrue(card.findViewById(R.id.start_study1).isEnabled());
        card.findViewById(R.id.cover1).performClick();
        AppDriver.waitUntil("practice", AppDriver.screenOpened());
        Intent practice = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PracticeActivity.class.getName(), practice.getComponent().getClassName());
        // The practice screen gets the card's questions as a serialized list under "topicList"; it
        // must hold ids 1001, 1002 and 1003 in this order.
        List<Topic> topics = (List<Topic>) practice.getSerializableExtra("topicList");
        assertEquals(Arrays.asList(1001, 1002, 1003), Arrays.asList(topics.get(0).getId(), topics.get(1).getId(), topics.get(2).getId()));
        // examId names an exam row on the server. A missing extra gives 0, which would match no
        // row.
        assertEquals(1, row("exams", "id", practice.getIntExtra("examId", 0)).getIntValue("paperId"));
        // The card screen finishes as it hands over to practice.
        assertTrue(card.isFinishing());
    }

    static Intent headsetPress() {
        // A media-button broadcast that carries only a key-down HEADSETHOOK event, with no key-up
        // after it.
        return new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
    }

    @Test
    public void theFloatingWindowShowsWhileTheCardIsAwayDuringAudio() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(StubServer.ROOT + "files/course_c102.mp3", MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");
        // Overlays are reported as allowed, so the floating window service may start when the
        // screen leaves.
        ShadowSettings.setCanDrawOverlays(true);
        CardStudyActivity card = openCard(course(), "客观要件与主观要件");
        ((AudioPlayerView) card.findViewById(R.id.audio_player)).getPlayButton().performClick();
        AppDriver.elapse(2000);
        // Pausing the card while audio plays starts FloatingWindowService. Its start must be read
        // before the resume, which then stops it.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(card);
        assertEquals(FloatingWindowService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(card);
        assertEquals(FloatingWindowService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void theHeadsetButtonPausesAndResumesTheCardsAudio() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(StubServer.ROOT + "files/course_c102.mp3", MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");
        CardStudyActivity card = openCard(course(), "客观要件与主观要件");
        AudioPlayerView audio = (AudioPlayerView) card.findViewById(R.id.audio_player);
        audio.getPlayButton().performClick();
        AppDriver.elapse(2000);
        // Each headset press toggles the player: the first pauses it and the second resumes it.
        // 100 ms is allowed for the receiver to act.
        RuntimeEnvironment.getApplication().sendBroadcast(headsetPress());
        AppDriver.elapse(100);
        assertEquals(GSYVideoPlayer.CURRENT_STATE_PAUSE, audio.getCurrentState());
        RuntimeEnvironment.getApplication().sendBroadcast(headsetPress());
        AppDriver.elapse(100);
        assertEquals(GSYVideoPlayer.CURRENT_STATE_PLAYING, audio.getCurrentState());
    }

    @Test
    public void aMemoryTestAnswerChangesTheDegreeOfItsCategory() throws Exception {
        com.sellatia.fakao.activity.MainActivity main = AppDriver.signedInMain("13800000001");
        // The memory entry sits under the "my" tab, so that tab is opened first and given 100 ms
        // to show.
        main.findViewById(R.id.tab_my).performClick();
        AppDriver.elapse(100);
        AppDriver.shown(main, R.id.memory).performClick();
        AppDriver.waitUntil("the memory list", AppDriver.screenOpened());
        MemoryListActivity list = (MemoryListActivity) AppDriver.next();
        AppDriver.waitFor(list, R.id.name, "刑法背记");
        // Opening the memory list checks the user in, and it reports a running total of one day.
        assertEquals("打卡成功，累计打卡1天", text(list, R.id.check_in));
        assertEquals(Arrays.asList("掌握度 0.0%", "掌握度 0.0%"), AppDriver.texts(list, R.id.degree));

        ListView categories = (ListView) list.findViewById(R.id.list_view);
        // The first category's row opens the memory test for that category.
        categories.performItemClick(categories.getChildAt(0), 0, 0);
        AppDriver.waitUntil("the memory test", AppDriver.screenOpened());
        MemoryTestActivity test = (MemoryTestActivity) AppDriver.next();
        assertEquals("正当防卫不负刑事责任。", test.getTopic(0).getTitle());
        test.findViewById(R.id.know_layout).performClick();
        // The list screen stays alive behind the test, and its first degree rises from 0.0% to
        // 25.0% after one "know" answer.
        AppDriver.waitFor(list, R.id.degree, "掌握度 25.0%");
        assertTrue(row("memoryRecords", "topicId", 1).getBooleanValue("known"));

        // "know" on a statement that is false is a wrong answer: not known, and the topic is collected
        ((android.support.v4.view.ViewPager) test.findViewById(R.id.pager)).setCurrentItem(1);
        // Gives the pager 100 ms to settle on the second topic before the answer.
        AppDriver.elapse(100);
        test.findViewById(R.id.know_layout).performClick();
        AppDriver.waitUntil("the collection", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return row("memoryCollections", "topicId", 2) != null && row("memoryRecords", "topicId", 2) != null;
            }
        });
        assertFalse(row("memoryRecords", "topicId", 2).getBooleanValue("known"));
        // The wrong answer leaves the category's degree where the first answer put it.
        assertEquals("掌握度 25.0%", AppDriver.texts(list, R.id.degree).get(0));
    }

    @Test
    public void aCardOfALaterDayOfThePlanStaysLocked() throws Exception {
        ListView material = (ListView) course().findViewById(R.id.chapter_list);
        AppDriver.waitFor(material, R.id.card_name, "刑罚的种类");
        CourseTest.clickRow(material, "刑罚的种类");
        // A card of a later plan day is refused with the start_study_card_error toast, right at
        // the click.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.start_study_card_error), ShadowToast.getTextOfLatestToast());
        AppDriver.elapse(500);
        // Even after 500 ms no screen has opened.
        assertNull(AppDriver.next());
    }
}
