package com.sellatia.fakao;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellatia.fakao.activity.MainActivity;
import com.sellatia.fakao.activity.PhotosActivity;
import com.sellatia.fakao.activity.forum.ArticleDetailActivity;
import com.sellatia.fakao.activity.forum.ChooseCategoryActivity;
import com.sellatia.fakao.activity.forum.PublishActivity;
import com.sellatia.fakao.fragment.forum.ForumFragment;
import com.sellatia.fakao.widget.TitleView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 10: the forum tab, its feeds, publishing, a post's detail, replies, likes, reports, search. */
@RunWith(RobolectricTestRunner.class)
public class ForumTest {

    /** The texts of the shown views with this id under the view, in screen order. */
    static List<String> texts(View view, int id) {
        List<String> texts = new ArrayList<>();
        if (view.isShown() && view.getId() == id && view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view.isShown() && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i), id));
        }
        return texts;
    }

    /** Waits until a shown view with this id under the view reads the text. */
    static void waitFor(final View view, final int id, final String text) {
        AppDriver.waitUntil(text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(view, id).contains(text);
            }
        });
    }

    static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** The main screen of the seed user with this phone, on the forum tab. */
    static MainActivity forum(String phone) throws Exception {
        MainActivity main = AppDriver.signedInMain(phone);
        main.findViewById(R.id.tab_forum).performClick();
        AppDriver.elapse(100);
        return main;
    }

    /** The page of the pager under the view, as its adapter holds it. */
    static Fragment page(View view, int page) {
        return ((android.support.v4.app.FragmentPagerAdapter) ((ViewPager) view.findViewById(R.id.pager)).getAdapter()).getItem(page);
    }

    /** The feed of a section: the forum tab's page (0 square, 1 moods), then the section's tab there. */
    static RecyclerView feed(MainActivity main, int tab, int section) {
        View forum = null;
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ForumFragment) {
                forum = fragment.getView();
            }
        }
        ((TabLayout) forum.findViewById(R.id.tab_layout)).getTabAt(tab).select();
        View square = page(forum, tab).getView();
        ((TabLayout) square.findViewById(R.id.tab_layout)).getTabAt(section).select();
        AppDriver.elapse(100);
        return (RecyclerView) page(square, section).getView().findViewById(R.id.recycler_view);
    }

    /** The row of the list that shows the text under the id; fails if none. */
    static View row(ViewGroup list, int id, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i), id).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + text + " in " + texts(list, id));
    }

    /** Taps the row of the list that shows the text. */
    static void tap(ViewGroup list, int id, String text) {
        View row = row(list, id, text);
        if (list instanceof AdapterView) {
            AdapterView<?> adapterView = (AdapterView<?>) list;
            int position = adapterView.getPositionForView(row);
            adapterView.performItemClick(row, position, adapterView.getItemIdAtPosition(position));
        } else {
            row.performClick();
        }
    }

    /** Scrolls the list to its end and lets it settle, as a finger would. */
    @SuppressWarnings("unchecked")
    static void scrollToEnd(View list) throws Exception {
        if (list instanceof RecyclerView) {
            RecyclerView recycler = (RecyclerView) list;
            recycler.scrollToPosition(recycler.getAdapter().getItemCount() - 1);
            AppDriver.elapse(100);
            Field field = RecyclerView.class.getDeclaredField("mScrollListeners");
            field.setAccessible(true);
            for (RecyclerView.OnScrollListener listener : new ArrayList<>((List<RecyclerView.OnScrollListener>) field.get(recycler))) {
                listener.onScrollStateChanged(recycler, RecyclerView.SCROLL_STATE_IDLE);
            }
        } else {
            AbsListView absList = (AbsListView) list;
            absList.setSelection(absList.getCount() - 1);
            AppDriver.elapse(100);
            Field field = AbsListView.class.getDeclaredField("mOnScrollListener");
            field.setAccessible(true);
            ((AbsListView.OnScrollListener) field.get(absList)).onScrollStateChanged(absList, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        }
    }

    /** Clicks the button of the latest dialog that reads the text. */
    static void choose(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (int id : new int[]{R.id.bt1, R.id.bt2, R.id.bt3, R.id.hint_yes, R.id.ok}) {
            View button = dialog.findViewById(id);
            if (button instanceof TextView && ((TextView) button).getText().toString().equals(text)) {
                button.performClick();
                return;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /** Waits until the app asks for another screen, then opens it. */
    static Activity next() throws Exception {
        AppDriver.waitUntil("another screen", AppDriver.screenOpened());
        return AppDriver.next();
    }

    /** Hands the closed screen's result back to the screen that asked for it, as Android does. */
    static void returnTo(Activity caller, Activity child) {
        assertTrue(child.isFinishing());
        shadowOf(caller).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    static void waitFinished(final Activity activity) {
        AppDriver.waitUntil(activity.getClass().getSimpleName() + " to close", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static TitleView title(Activity activity) {
        return activity.findViewById(R.id.title_view);
    }

    /** Opens the mood editor from the forum tab's publish panel and picks the label. */
    static PublishActivity newMood(MainActivity main, String label) throws Exception {
        main.findViewById(R.id.add).performClick();
        main.findViewById(R.id.xinqing).performClick();
        PublishActivity publish = (PublishActivity) next();
        publish.findViewById(R.id.label_layout).performClick();
        ChooseCategoryActivity choose = (ChooseCategoryActivity) next();
        tap((ViewGroup) choose.findViewById(R.id.list_view), R.id.content, label);
        returnTo(publish, choose);
        return publish;
    }

    @Test
    public void publishedMoodWithImageTopsItsFeedAndOpensWithTheImage() throws Exception {
        MainActivity main = forum("13800000001");
        PublishActivity publish = newMood(main, "打卡");
        ((EditText) publish.findViewById(R.id.edit_content)).setText("今天背完了物权编");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ((GridView) publish.findViewById(R.id.grid)).getChildAt(0).performClick();
        choose("相册");
        Intent picker = shadowOf(publish).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        image.setRGB(3, 4, 0xff0000);
        ImageIO.write(image, "png", photo);
        shadowOf(publish).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        title(publish).rightText1.performClick();
        waitFinished(publish);
        assertEquals("发布成功", toast());

        AppDriver.elapse(1000);
        RecyclerView moods = feed(main, 1, 0);
        waitFor(moods, R.id.my_text, "今天背完了物权编");
        View top = moods.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("[今天背完了物权编]", texts(top, R.id.my_text).toString());
        assertEquals("[#打卡]", texts(top, R.id.label2).toString());
        top.performClick();
        ArticleDetailActivity detail = (ArticleDetailActivity) next();
        GridView images = detail.findViewById(R.id.grid);
        assertEquals(1, images.getAdapter().getCount());
        images.performItemClick(images.getChildAt(0), 0, 0);
        final PhotosActivity viewer = (PhotosActivity) next();
        String url = viewer.getImgList().get(0);
        assertTrue(url, url.startsWith(StubServer.ROOT + "fakao-upload/img/"));
        assertTrue(StubServer.store.files.get(url.substring(StubServer.ROOT.length())).length > 0);
        AppDriver.waitUntil("the image", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ImageView) AppDriver.shown(viewer, R.id.img)).getDrawable() != null;
            }
        });
    }
}
