/*
 * Robolectric tests that walk a signed-in user from the main screen to a course's download
 * manager, a card's study screen and the cache screens. They then compare the bytes written under
 * the app's external files dir with the bytes StubServer serves. Static helpers work out where a
 * card file lands, wait for it to appear, open the manager and start FileDownloader's service by
 * hand. Every test starts that service before it taps a download. The cache test first downloads
 * through the manager, then reads the result back through the cache screens, the player and the
 * local database.
 */
package com.sellatia.fakao;

import android.media.MediaMetadataRetriever;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.liulishuo.filedownloader.services.FileDownloadService;
import com.sellatia.fakao.activity.CacheCardActivity;
import com.sellatia.fakao.activity.CacheCourseActivity;
import com.sellatia.fakao.activity.CardStudyActivity;
import com.sellatia.fakao.activity.CourseDetailActivity;
import com.sellatia.fakao.activity.DownloadManagerActivity;
import com.sellatia.fakao.activity.MainActivity;
import com.sellatia.fakao.provider.DBManager;
import com.sellatia.fakao.widget.AudioPlayerView;
import com.shuyu.gsyvideoplayer.video.base.GSYVideoPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The download manager of a course, the cache screens and the local store. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /** Where the app keeps a course's card file: the md5 of its url, with the url's extension. */
    static File cardFile(String served) throws Exception {
        // The url must match the one the app fetched character for character, because the saved
        // file name is a hash of it.
        String url = StubServer.ROOT + "files/" + served;
        // BigInteger with signum 1 keeps the digest positive, and %032x pads with leading zeros,
        // so a digest that starts with zero bytes still gives exactly 32 hex digits.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"))));
        // The extension is cut from the last '.', so "course_c101.mp3" gives ".mp3"; the course
        // folder is fixed at course/1, which matches the one course these tests download.
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "course/1/" + md5 + url.substring(url.lastIndexOf('.')));
    }

    static void waitForFile(final File file) {
        // The file name labels the wait; afterwards another 100 ms pass before the caller reads
        // the file.
        AppDriver.waitUntil(file.getName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return file.exists();
            }
        });
        AppDriver.elapse(100);
    }

    static byte[] served(String name) {
        // The bytes StubServer holds under this name, used as the expected content of a saved
        // file.
        return StubServer.store.files.get(name);
    }

    /** The download manager of course 1, opened from the download icon of its material page. */
    static DownloadManagerActivity manager(MainActivity main) throws Exception {
        // Storage permissions are granted before the course opens, so no permission request stands
        // between the taps and the download.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        CourseDetailActivity detail = CourseTest.openCourse(main, "刑法精讲班");
        // Waiting for a chapter row means the course detail has loaded before the material tab is
        // chosen.
        AppDriver.waitFor(detail.findViewById(R.id.chapter_list), R.id.card_name, "刑罚的种类");
        detail.findViewById(R.id.material_tab).performClick();
        // The title bar's right button on the material tab opens the manager, which the caller
        // gets back from AppDriver.next.
        AppDriver.shown(detail, R.id.right).performClick();
        return (DownloadManagerActivity) AppDriver.next();
    }

    /** Android starts the download service that FileDownloader asked for. */
    static void startDownloadService() {
        // Flags 0 and start id 1 stand for a single start request.
        Robolectric.buildService(FileDownloadService.SharedMainProcessService.class).create().startCommand(0, 1);
    }

    static void selectTab(android.app.Activity activity, int position) {
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(position).select();
        // The wait lets the shared list rebind to the chosen tab before the caller reads its rows.
        AppDriver.settle();
    }

    @Test
    public void theDownloadManagerListsTheCoursesFilesInThreeTabsAndSavesTheOnesTapped() throws Exception {
        DownloadManagerActivity manager = manager(AppDriver.signedInMain("13800000001"));
        final ListView list = (ListView) manager.findViewById(R.id.list_view);
        // Tab 0 lists the audio cards with their listed sizes. Tabs 1 and 2 refill this same
        // ListView, which is why the one list reference is read after each selectTab.
        assertEquals(Arrays.asList("犯罪构成要件概述", "客观要件与主观要件"), AppDriver.texts(list, R.id.card_name));
        assertEquals(Arrays.asList("音频：1.2M", "音频：1.5M"), AppDriver.texts(list, R.id.size));
        selectTab(manager, 1);
        assertEquals(Arrays.asList("犯罪构成要件概述", "刑罚的种类"), AppDriver.texts(list, R.id.card_name));
        selectTab(manager, 2);
        assertEquals(Arrays.asList("刑法精讲讲义"), AppDriver.texts(list, R.id.card_name));

        selectTab(manager, 0);
        // The service is started before the taps, so the queued downloads have a service to run
        // in.
        startDownloadService();
        // Each tap passes the row's position as both position and id.
        list.performItemClick(list.getChildAt(0), 0, 0);
        list.performItemClick(list.getChildAt(1), 1, 1);
        waitForFile(cardFile("course_c101.mp3"));
        waitForFile(cardFile("course_c102.mp3"));
        assertArrayEquals(served("course_c101.mp3"), Files.readAllBytes(cardFile("course_c101.mp3").toPath()));
        assertArrayEquals(served("course_c102.mp3"), Files.readAllBytes(cardFile("course_c102.mp3").toPath()));
        // Once a download ends, the size column shows the saved file's size instead of the listed
        // one, here 30B for each served file.
        AppDriver.waitUntil("both rows done", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppDriver.texts(list, R.id.size).equals(Arrays.asList("音频：30B", "音频：30B"));
            }
        });
        // The second row's status icon must come from the download_done drawable.
        assertEquals(R.drawable.download_done, shadowOf(((android.widget.ImageView) list.getChildAt(1).findViewById(R.id.status_ic)).getDrawable()).getCreatedFromResId());

        selectTab(manager, 2);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Unlike a card, the handout is saved under pdf/1 by its display name, not by a hash of
        // its url.
        File handout = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "pdf/1/刑法精讲讲义.pdf");
        waitForFile(handout);
        assertArrayEquals(served("course_h1.pdf"), Files.readAllBytes(handout.toPath()));
    }

    @Test
    public void aCardsDownloadShowsItsProgressAndThenPlaysTheSavedFile() throws Exception {
        CourseDetailActivity detail = CardTest.course();
        startDownloadService();
        final CardStudyActivity card = CardTest.openCard(detail, "犯罪构成要件概述");
        card.findViewById(R.id.download).performClick();
        // The same text view first reaches 100% and then switches to the done label, so the two
        // waits must run in this order.
        AppDriver.waitFor(card, R.id.progress_percent2, "100%");
        AppDriver.waitFor(card, R.id.progress_percent2, "已下载");
        assertArrayEquals(served("course_c101.mp3"), Files.readAllBytes(cardFile("course_c101.mp3").toPath()));
        // After the download, the player is pointed at the local file rather than the remote url.
        assertEquals("file://" + cardFile("course_c101.mp3").getAbsolutePath(), ((AudioPlayerView) card.findViewById(R.id.audio_player)).getOrUrl());
        assertEquals(View.GONE, card.findViewById(R.id.download).getVisibility());
    }

    @Test
    public void theCacheScreensListTheCachedCourseAndCardsPlayOneFromItsFileAndDeleteOne() throws Exception {
        MainActivity main = AppDriver.signedInMain("13800000001");
        DownloadManagerActivity manager = manager(main);
        startDownloadService();
        // The manager's right title text starts both audio downloads without tapping rows one at a
        // time.
        manager.findViewById(R.id.right_text1_).performClick();
        waitForFile(cardFile("course_c101.mp3"));
        waitForFile(cardFile("course_c102.mp3"));
        // The manager is closed so the main screen is on top again for the next taps.
        manager.finish();

        main.findViewById(R.id.tab_my).performClick();
        AppDriver.elapse(100);
        AppDriver.shown(main, R.id.cache_manager).performClick();
        final CacheCourseActivity courses = (CacheCourseActivity) AppDriver.next();
        // Two cached cards of 30B each give the 60B total.
        AppDriver.waitFor(courses, R.id.learn_num, "已缓存：2   缓存大小：60B");
        assertEquals(Arrays.asList("刑法精讲班"), AppDriver.texts(courses, R.id.course_name));
        // Only the prefix is checked, since the storage totals depend on the machine running the
        // test.
        assertTrue(AppDriver.texts(courses, R.id.space).get(0).startsWith("手机存储：总空间"));

        ((ViewGroup) courses.findViewById(R.id.recycler_view)).getChildAt(0).performClick();
        CacheCardActivity cards = (CacheCardActivity) AppDriver.next();
        ListView list = (ListView) cards.findViewById(R.id.list_view);
        // both cards, in the order their downloads finished
        int row = AppDriver.texts(list, R.id.card_name).indexOf("犯罪构成要件概述");
        assertTrue(AppDriver.texts(list, R.id.card_name).contains("客观要件与主观要件"));
        assertEquals(Arrays.asList("30B", "30B"), AppDriver.texts(list, R.id.size));

        String local = "file://" + cardFile("course_c101.mp3").getAbsolutePath();
        // The shadow retriever reports a 60000 ms duration for the local url, which the player
        // reads when it prepares.
        ShadowMediaMetadataRetriever.addMetadata(local, MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");
        list.performItemClick(list.getChildAt(row), row, row);
        CardStudyActivity card = (CardStudyActivity) AppDriver.next();
        AudioPlayerView audio = (AudioPlayerView) card.findViewById(R.id.audio_player);
        assertEquals(local, audio.getOrUrl());
        audio.getPlayButton().performClick();
        AppDriver.elapse(2000);
        // After 2 s of elapsed time, the player must be playing.
        assertEquals(GSYVideoPlayer.CURRENT_STATE_PLAYING, audio.getCurrentState());
        card.finish();

        // The right title text switches the list to selection, so the next tap marks the row
        // instead of opening it.
        cards.findViewById(R.id.right_text1_).performClick();
        list.performItemClick(list.getChildAt(row), row, row);
        cards.findViewById(R.id.choose_all_delete).performClick();
        // Confirming the dialog carries out the delete, which removes the file, the database
        // record and the row.
        ShadowDialog.getLatestDialog().findViewById(R.id.hint_yes).performClick();
        AppDriver.elapse(100);
        assertFalse(cardFile("course_c101.mp3").exists());
        assertTrue(cardFile("course_c102.mp3").exists());
        assertNull(DBManager.getInstance().queryByCardId(cards, 101));
        assertEquals(Arrays.asList("客观要件与主观要件"), AppDriver.texts(list, R.id.card_name));
    }
}
