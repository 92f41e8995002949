/*
 * Robolectric tests of the forum tab: its sections and feeds, publishing, a post's detail,
 * replies, likes, collections, follows, reports, deletion and search. The static helpers here are
 * shared with ForumQaTest. They navigate forum tab, section pager and feed, find a laid-out row by
 * its text, stand in for finger gestures by calling a list's private scroll or refresh listener
 * through reflection, click dialog buttons by label and hand a closed screen's result back. Tests
 * put rows straight into StubServer.store, then check paging by cursor, an image upload made from
 * a PNG written on the host, and state that must read back after a screen is reopened. The tall
 * qualifier lays out more rows at once, which matters because row lookups search only laid-out
 * children.
 */
package com.sellatia.fakao;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sellatia.fakao.activity.MainActivity;
import com.sellatia.fakao.activity.PhotosActivity;
import com.sellatia.fakao.activity.forum.ArticleDetailActivity;
import com.sellatia.fakao.activity.forum.ChooseCategoryActivity;
import com.sellatia.fakao.activity.forum.PublishActivity;
import com.sellatia.fakao.activity.forum.SearchArticleActivity;
import com.sellatia.fakao.activity.forum.SecondReplyActivity;
import com.sellatia.fakao.activity.forum.TipOffActivity;
import com.sellatia.fakao.fragment.forum.ForumFragment;
import com.sellatia.fakao.widget.TitleView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.alibaba.fastjson.JSONObject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import stubserver.StubServer;

import static com.sellatia.fakao.AppDriver.texts;
import static com.sellatia.fakao.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The forum tab, its feeds, publishing, a post's detail, replies, likes, reports, search. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class ForumTest {

    static View root(Activity activity) {
        // The decor view covers the whole window, so lookups reach views outside the content
        // layout too.
        return activity.getWindow().getDecorView();
    }

    /** The main screen of the seed user with this phone, on the forum tab. */
    static MainActivity forum(String phone) throws Exception {
        MainActivity main = AppDriver.signedInMain(phone);
        main.findViewById(R.id.tab_forum).performClick();
        AppDriver.settle();
        return main;
    }

    /** The page of the pager under the view, as its adapter holds it. */
    static Fragment page(View view, int page) {
        // The fragment comes from the adapter's getItem. Its view is only usable when getItem
        // returns the fragment already shown; a fresh one would have a null view.
        return ((android.support.v4.app.FragmentPagerAdapter) ((ViewPager) view.findViewById(R.id.pager)).getAdapter()).getItem(page);
    }

    /** The forum tab's page (0 square, 1 moods), shown: its tabs are the sections. */
    static View sections(MainActivity main, int tab) {
        View forum = null;
        // The last ForumFragment found wins. With none, forum stays null and the next line throws.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ForumFragment) {
                forum = fragment.getView();
            }
        }
        ((TabLayout) forum.findViewById(R.id.tab_layout)).getTabAt(tab).select();
        return page(forum, tab).getView();
    }

    /** The feed of a section: the forum tab's page, then the section's tab there. */
    static RecyclerView feed(MainActivity main, int tab, final int section) {
        View sections = sections(main, tab);
        final TabLayout tabs = sections.findViewById(R.id.tab_layout);
        // The sections load from the server, so the wait lasts until the tab at this index exists.
        AppDriver.waitUntil("the sections", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return tabs.getTabCount() > section;
            }
        });
        tabs.getTabAt(section).select();
        AppDriver.elapse(100);
        // Each section owns a pager page whose RecyclerView is the feed.
        return (RecyclerView) page(sections, section).getView().findViewById(R.id.recycler_view);
    }

    /** The row of the list that shows the text under the id; fails if none. */
    static View row(ViewGroup list, int id, String text) {
        // Only laid-out children are searched, so a row scrolled out of view counts as missing.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i), id).contains(text)) {
                return list.getChildAt(i);
            }
        }
        // The failure lists every text shown under the id, to show what was there instead.
        throw new AssertionError("no row shows " + text + " in " + texts(list, id));
    }

    /** Taps the row of the list that shows the text. */
    static void tap(ViewGroup list, int id, String text) {
        View row = row(list, id, text);
        // ListView and GridView rows report item clicks through the adapter view's listener, so a
        // plain click on the row would not reach it; RecyclerView rows handle their own clicks.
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
            // scrollToPosition moves the list but reports no scroll state, so the 100 ms wait lets
            // layout run before the listeners are called.
            recycler.scrollToPosition(recycler.getAdapter().getItemCount() - 1);
            AppDriver.elapse(100);
            Field field = RecyclerView.class.getDeclaredField("mScrollListeners");
            field.setAccessible(true);
            // The listener list is copied because a listener may remove itself while it runs.
            // Every listener then hears the idle state that ends a real fling.
            for (RecyclerView.OnScrollListener listener : new ArrayList<>((List<RecyclerView.OnScrollListener>) field.get(recycler))) {
                listener.onScrollStateChanged(recycler, RecyclerView.SCROLL_STATE_IDLE);
            }
        } else {
            AbsListView absList = (AbsListView) list;
            absList.setSelection(absList.getCount() - 1);
            AppDriver.elapse(100);
            // An AbsListView keeps one scroll listener in a private field; if none is set, the
            // cast gives null and the call throws.
            Field field = AbsListView.class.getDeclaredField("mOnScrollListener");
            field.setAccessible(true);
            ((AbsListView.OnScrollListener) field.get(absList)).onScrollStateChanged(absList, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        }
    }

    /** Pulls the list down to refresh it, as a finger would. */
    static void pull(SwipeRefreshLayout refresh) throws Exception {
        Field field = SwipeRefreshLayout.class.getDeclaredField("mListener");
        field.setAccessible(true);
        // Setting refreshing first mirrors a real pull. setRefreshing does not call the listener,
        // so it is called directly. The load must clear the refreshing state itself, which
        // deletingAPostRemovesItFromTheFeed waits for.
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) field.get(refresh)).onRefresh();
    }

    /** Clicks the button of the latest dialog that reads the text. */
    static void choose(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Ids missing from this dialog give null, which fails the instanceof check and is skipped.
        // The first button whose text matches exactly is clicked.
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
        // Waiting first lets a screen that opens only after a server reply be picked up.
        AppDriver.waitUntil("another screen", AppDriver.screenOpened());
        return AppDriver.next();
    }

    /** Hands the closed screen's result back to the screen that asked for it, as Android does. */
    static void returnTo(Activity caller, Activity child) {
        // The child's start intent stands for the request, and its result code and data are
        // delivered to the caller as they stand.
        assertTrue(child.isFinishing());
        shadowOf(caller).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    static void waitFinished(final Activity activity) {
        // The wait is labelled with the screen's class name so a timeout says which screen stayed
        // open.
        AppDriver.waitUntil(activity.getClass().getSimpleName() + " to close", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
    }

    static String toast() {
        // Only the latest toast is read, so each check must come before another toast replaces it.
        return ShadowToast.getTextOfLatestToast();
    }

    static TitleView title(Activity activity) {
        return activity.findViewById(R.id.title_view);
    }

    /** Opens the mood editor from the forum tab's publish panel and picks the label. */
    static PublishActivity newMood(MainActivity main, String label) throws Exception {
        // The add button opens the publish panel, whose mood entry opens the editor.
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
        // Storage permissions are granted before the image cell is tapped, so the album choice
        // goes straight to the picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ((GridView) publish.findViewById(R.id.grid)).getChildAt(0).performClick();
        choose("相册");
        // Choosing the album starts a GET_CONTENT picker, which the test answers itself below.
        Intent picker = shadowOf(publish).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        image.setRGB(3, 4, 0xff0000);
        // A real 64 by 48 PNG is written to the cache dir, so the app can read and upload an
        // actual image file.
        ImageIO.write(image, "png", photo);
        // The picker's answer carries the file's uri, just as a picker would return it.
        shadowOf(publish).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        title(publish).rightText1.performClick();
        waitFinished(publish);
        assertEquals("发布成功", toast());

        AppDriver.elapse(1000);
        // The new mood is read from forum page 1, section 0, where it must be the top row.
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
        // The viewer's url must point into the server's upload folder, and the store must hold
        // non-empty bytes under the same path without the root.
        assertTrue(url, url.startsWith(StubServer.ROOT + "fakao-upload/img/"));
        assertTrue(StubServer.store.files.get(url.substring(StubServer.ROOT.length())).length > 0);
        AppDriver.waitUntil("the image", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wait lasts until the image has loaded into the shown view.
                return ((ImageView) AppDriver.shown(viewer, R.id.img)).getDrawable() != null;
            }
        });
    }

    /** Adds live posts of a section by user 2, the newest last. */
    static void addPosts(int plantId, int count) {
        for (int i = 1; i <= count; i++) {
            JSONObject row = new JSONObject();
            // Each row takes the table's next id. Its time grows with i, so the post with the
            // largest i is the newest.
            row.put("id", StubServer.store.nextId("posts"));
            row.put("ruserId", 2);
            row.put("plantId", plantId);
            row.put("type", 1);
            row.put("title", "条文" + i);
            row.put("content", "第" + i + "条解读");
            row.put("imageUrls", "");
            row.put("status", 2);
            row.put("isDelete", 1);
            row.put("isVisible", 1);
            row.put("createTime", 1797000000000L + i);
            StubServer.store.list("posts").add(row);
        }
    }

    static void waitCount(final RecyclerView list, final int count) {
        // The adapter count, not the laid-out children, is compared, so rows off screen count too.
        AppDriver.waitUntil(count + " rows", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == count;
            }
        });
    }

    @Test
    public void forumTabListsSectionsAndFeedsPageByCursor() throws Exception {
        MainActivity main = forum("13800000001");
        // Section 6 is the 法条解读 feed. Its 25 new posts and the one seed post there make 26.
        addPosts(6, 25);
        TabLayout sections = (TabLayout) sections(main, 0).findViewById(R.id.tab_layout);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < sections.getTabCount(); i++) {
            names.add(((TextView) sections.getTabAt(i).getCustomView()).getText().toString());
        }
        assertEquals("[推荐, 关注, 问答, 备考经验, 法条解读]", names.toString());
        RecyclerView laws = feed(main, 0, 4);
        pull((SwipeRefreshLayout) laws.getParent());
        // The first page holds 20 rows, and the newest post, 条文25, comes first.
        waitCount(laws, 20);
        assertEquals("[条文25]", texts(laws.findViewHolderForAdapterPosition(0).itemView, R.id.title).toString());
        scrollToEnd(laws);
        // One scroll fetches the other 6. A second scroll finds nothing more, shows a toast and
        // leaves the count at 26.
        waitCount(laws, 26);
        scrollToEnd(laws);
        AccountTest.waitForToast("没有更多内容了");
        assertEquals(26, laws.getAdapter().getItemCount());

        // 推荐 mixes the sections, each paged by its own cursor: 25 + 4 live posts, none twice.
        RecyclerView mixed = feed(main, 0, 0);
        pull((SwipeRefreshLayout) mixed.getParent());
        waitCount(mixed, 20);
        scrollToEnd(mixed);
        // 20 on the first page plus 9 on the next make the 29 live posts.
        waitCount(mixed, 29);

        // A scroll while a refresh is under way binds no row of the list it drops.
        pull((SwipeRefreshLayout) mixed.getParent());
        // Scrolling up while the refresh is still running must not bind rows of the list that the
        // refresh replaces; the count settles back to 20.
        mixed.scrollBy(0, -3000);
        waitCount(mixed, 20);
        // A failed next page keeps the posts shown.
        AppDriver.failing("bbs/getPost");
        scrollToEnd(mixed);
        AccountTest.waitForToast("网络异常，请检查网络");
        assertEquals(20, mixed.getAdapter().getItemCount());
    }

    /** Opens the post that shows this title in the feed. */
    static ArticleDetailActivity open(RecyclerView feed, String title) throws Exception {
        // The title must appear before the row is looked up, since the feed loads from the server.
        waitFor(feed, R.id.title, title);
        row(feed, R.id.title, title).performClick();
        return (ArticleDetailActivity) next();
    }

    static String text(Activity activity, int id) {
        // Fails with a ClassCastException if the view is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void publishingNeedsALabelAndTextOrAnImage() throws Exception {
        MainActivity main = forum("13800000001");
        main.findViewById(R.id.add).performClick();
        main.findViewById(R.id.xinqing).performClick();
        PublishActivity publish = (PublishActivity) next();
        ((EditText) publish.findViewById(R.id.edit_content)).setText("没选标签");
        title(publish).rightText1.performClick();
        assertEquals("请选择标签", toast());

        publish = newMood(main, "吐槽");
        ((EditText) publish.findViewById(R.id.edit_content)).setText("   ");
        title(publish).rightText1.performClick();
        assertEquals("请输入内容或选择图片", toast());
        assertFalse(publish.isFinishing());
    }

    @Test
    public void aReplyAndAReplyToItShow() throws Exception {
        MainActivity main = forum("13800000002");
        ArticleDetailActivity detail = open(feed(main, 0, 3), "民法总则三轮复习心得");
        RecyclerView replies = detail.findViewById(R.id.recycler_view);
        waitFor(replies, R.id.content, "写得很好，收藏了");
        detail.findViewById(R.id.collection_layout).findViewById(R.id.comment).performClick();
        ((EditText) detail.findViewById(R.id.edit_content)).setText("第三轮怎么安排时间？");
        detail.findViewById(R.id.submit).performClick();
        waitFor(replies, R.id.content, "第三轮怎么安排时间？");
        // The seed comment and the new one make two.
        assertEquals("评论2", text(detail, R.id.comment_count));

        row(replies, R.id.content, "第三轮怎么安排时间？").performClick();
        SecondReplyActivity thread = (SecondReplyActivity) next();
        ((EditText) thread.findViewById(R.id.edit_content)).setText("每天留出两小时");
        thread.findViewById(R.id.submit).performClick();
        waitFor(thread.findViewById(R.id.list_view), R.id.content, "每天留出两小时");
        // The thread's title counts its replies, one after this post.
        assertEquals("1条回复", title(thread).title.getText().toString());
    }

    @Test
    public void aReplyInAThreadNamesWhomItAnswersAndAnEmptyOneIsRefused() throws Exception {
        MainActivity main = forum("13800000002");
        ArticleDetailActivity detail = open(feed(main, 0, 3), "民法总则三轮复习心得");
        RecyclerView replies = detail.findViewById(R.id.recycler_view);
        waitFor(replies, R.id.content, "写得很好，收藏了");
        detail.findViewById(R.id.collection_layout).findViewById(R.id.comment).performClick();
        // Submitting with the box still empty gives the toast and posts nothing.
        detail.findViewById(R.id.submit).performClick();
        assertEquals("请输入内容", toast());

        row(replies, R.id.content, "写得很好，收藏了").performClick();
        SecondReplyActivity thread = (SecondReplyActivity) next();
        ListView list = thread.findViewById(R.id.list_view);
        waitFor(list, R.id.content, "谢谢支持，一起加油");
        // The comment button on a thread row aims the next reply at that row's author. The posted
        // text is then prefixed with a reply-to tag naming them.
        row(list, R.id.content, "谢谢支持，一起加油").findViewById(R.id.comment).performClick();
        ((EditText) thread.findViewById(R.id.edit_content)).setText("互相监督");
        thread.findViewById(R.id.submit).performClick();
        waitFor(list, R.id.content, "回复@张三：互相监督");
    }

    @Test
    public void likeCollectAndFollowChangeAndReadBack() throws Exception {
        MainActivity main = forum("13800000001");
        RecyclerView laws = feed(main, 0, 4);
        ArticleDetailActivity detail = open(laws, "合同编三个易错点");
        // The follow button's loaded text shows the detail has finished loading before the counts
        // are read.
        waitFor(root(detail), R.id.focus2, "+关注");
        assertEquals("[喜欢0, 收藏0]", Arrays.asList(text(detail, R.id.like_count), text(detail, R.id.collection_count)).toString());
        detail.findViewById(R.id.like).performClick();
        detail.findViewById(R.id.collection).performClick();
        detail.findViewById(R.id.focus2).performClick();
        waitFor(root(detail), R.id.focus2, "已关注");
        waitFor(root(detail), R.id.collection_count, "收藏1");
        // Going back and reopening reads the like, collection and follow states from the server,
        // not from the closed screen.
        detail.onBackPressed();

        detail = open(laws, "合同编三个易错点");
        waitFor(root(detail), R.id.like_count, "喜欢1");
        assertEquals("[收藏1, 已关注]", Arrays.asList(text(detail, R.id.collection_count), text(detail, R.id.focus2)).toString());
        RecyclerView followed = feed(main, 0, 1);
        // After a pull, the followed feed shows the post of the author just followed.
        pull((SwipeRefreshLayout) followed.getParent());
        waitFor(followed, R.id.title, "合同编三个易错点");
        main.findViewById(R.id.head).performClick();
        // The own card's collection button lists the collected post.
        next().findViewById(R.id.collection).performClick();
        waitFor(root(next()), R.id.title, "合同编三个易错点");

        detail.findViewById(R.id.like).performClick();
        detail.findViewById(R.id.collection).performClick();
        detail.findViewById(R.id.focus2).performClick();
        // Unfollowing asks for confirmation, while a like or a collection toggles off with a
        // single tap.
        choose("我要取消");
        waitFor(root(detail), R.id.focus2, "+关注");
        waitFor(root(detail), R.id.collection_count, "收藏0");
        detail.onBackPressed();
        // Reopening shows every toggle undone on the server.
        detail = open(laws, "合同编三个易错点");
        waitFor(root(detail), R.id.like_count, "喜欢0");
        assertEquals("[收藏0, +关注]", Arrays.asList(text(detail, R.id.collection_count), text(detail, R.id.focus2)).toString());
    }

    @Test
    public void aReportPostsOnceAndNeedsAReason() throws Exception {
        MainActivity main = forum("13800000001");
        ArticleDetailActivity detail = open(feed(main, 0, 4), "合同编三个易错点");
        detail.findViewById(R.id.more).performClick();
        choose("举报");
        TipOffActivity report = (TipOffActivity) next();
        ListView reasons = report.findViewById(R.id.list_view);
        waitFor(reasons, View.NO_ID, "人身攻击");
        // Submitting before a reason is chosen gives the toast and sends nothing.
        report.findViewById(R.id.submit).performClick();
        assertEquals("请选择举报类型", toast());
        tap(reasons, View.NO_ID, "人身攻击");
        report.findViewById(R.id.submit).performClick();
        AppDriver.waitUntil("the report's answer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The answer dialog shows the daily count, one report used and four left.
                return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.label).contains("您今日已举报1次,还能举报4次");
            }
        });
        choose("返回内容");
        assertTrue(report.isFinishing());

        detail.findViewById(R.id.more).performClick();
        choose("举报");
        report = (TipOffActivity) next();
        reasons = report.findViewById(R.id.list_view);
        waitFor(reasons, View.NO_ID, "其他");
        tap(reasons, View.NO_ID, "其他");
        // A second report on the same post is refused, whatever reason is chosen.
        report.findViewById(R.id.submit).performClick();
        AppDriver.waitUntil("the refusal", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "您已经举报过了".equals(toast());
            }
        });
    }

    @Test
    public void deletingAPostRemovesItFromTheFeed() throws Exception {
        MainActivity main = forum("13800000001");
        RecyclerView articles = feed(main, 0, 3);
        ArticleDetailActivity detail = open(articles, "民法总则三轮复习心得");
        detail.findViewById(R.id.more).performClick();
        choose("删除");
        choose("我要删除");
        waitFinished(detail);
        assertEquals("删除成功", toast());
        // The feed drops the post at once, before any reload.
        assertEquals(0, articles.getAdapter().getItemCount());
        final SwipeRefreshLayout refresh = (SwipeRefreshLayout) articles.getParent();
        // A pull reloads from the server; once refreshing ends, the feed must still be empty, so
        // the delete was stored.
        pull(refresh);
        AppDriver.waitUntil("the reload", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !refresh.isRefreshing();
            }
        });
        assertEquals(0, articles.getAdapter().getItemCount());
    }

    @Test
    public void postSearchFindsPostsByAWord() throws Exception {
        MainActivity main = forum("13800000001");
        main.findViewById(R.id.search).performClick();
        SearchArticleActivity search = (SearchArticleActivity) next();
        EditText keyword = search.findViewById(R.id.edit_content);
        // The search runs on the keyboard's search action; an empty keyword only gives a toast.
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("请输入关键字", toast());
        keyword.setText("合同");
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView found = search.findViewById(R.id.recycler_view);
        waitFor(found, R.id.title, "合同编三个易错点");
        // Exactly one post contains the word, so there is one row.
        assertEquals(1, found.getAdapter().getItemCount());
    }
}
