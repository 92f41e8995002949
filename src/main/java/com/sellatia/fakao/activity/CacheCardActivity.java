/*
 * Lists a course's locally cached study material in three tabs: audio cards, video cards and PDF
 * handouts. The user can open an item or delete it. onCreate parses the course JSON passed by
 * startInstanceActivity and wires the title bar, tabs, list and selection bar. It then loads audio
 * cards from DBManager and the course's PDF entries from SharedPreferences. curType, the selected
 * tab position, decides whether cardList or pdfList backs the shared CacheCardAdapter and which
 * branch every click and delete handler takes. Both delete paths remove the cached file, clear its
 * downloader task and then either update or drop the card's database row.
 */
package com.sellatia.fakao.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.adapter.CacheCardAdapter;
import com.sellatia.fakao.dialog.BaseHintDialog;
import com.sellatia.fakao.entry.Card;
import com.sellatia.fakao.entry.Course;
import com.sellatia.fakao.entry.LocalPdf;
import com.sellatia.fakao.entry.UserInfo;
import com.sellatia.fakao.provider.DBManager;
import com.sellatia.fakao.util.DeviceUtil;
import com.sellatia.fakao.util.DialogUtil;
import com.sellatia.fakao.util.DownloadUtil;
import com.sellatia.fakao.util.MD5Util;
import com.sellatia.fakao.util.SharedPreferencesUtil;
import com.sellatia.fakao.widget.EmptyView;
import com.sellatia.fakao.widget.TitleView;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.util.FileDownloadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CacheCardActivity extends BaseActivity {
    private static final String TAG = "CacheCardActivity";
    EmptyView emptyView;
    TitleView titleView;
    TabLayout tabLayout;
    /**
     * Always equal to the selected tab's position. It is set to 0 in onCreate and reassigned in
     * onTabSelected.
     */
    Integer curType; //0 音频  1 视频  2 讲义
    /**
     * Reassigned by a fresh database query on every audio or video tab switch and handed to the
     * adapter. The delete handlers remove from it in place and then call notifyDataSetChanged.
     */
    List<Card> cardList;
    /**
     * Holds only this course's PDF entries. It is never reassigned, only cleared and refilled by
     * initPdfData and shrunk by deletePdf, so the adapter can keep the same instance across tab
     * switches.
     */
    List<LocalPdf> pdfList = new ArrayList<>();
    SwipeMenuListView listView;
    CacheCardAdapter adapter;
    /**
     * Swipe menu factory. It is detached (set to null) while the check list is shown and
     * reattached when check-list mode ends.
     */
    SwipeMenuCreator creator;
    View chooseAllLayout, chooseAll, chooseDelete;
    ImageView chooseAllIc;
    /**
     * Parsed from the intent extra. Its id keys the database queries, the download directory and
     * the PDF filter.
     */
    Course course;

    /**
     * Serializes the course JSON into the "course" extra, which onCreate converts back into a
     * Course.
     */
    public static void startInstanceActivity(Context context, JSONObject course) {
        Intent intent = new Intent();
        intent.setClass(context, CacheCardActivity.class);
        intent.putExtra("course", course.toString());
        context.startActivity(intent);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cache_card);
        // Parses the extra written by startInstanceActivity. Every later handler reads course, so
        // it is assigned before any listener is attached.
        JSONObject jsonObject = JSON.parseObject(getIntent().getStringExtra("course"));
        course = JSON.toJavaObject(jsonObject, Course.class);
        emptyView = findViewById(R.id.empty_view);
        titleView = findViewById(R.id.title_view);
        tabLayout = findViewById(R.id.tab_layout);
        listView = findViewById(R.id.list_view);
        chooseAllLayout = findViewById(R.id.choose_all_layout);
        chooseAll = findViewById(R.id.choose_all);
        chooseAllIc = findViewById(R.id.choose_all_ic);
        chooseDelete = findViewById(R.id.choose_all_delete);


        titleView.setTitle(course.getName());
        titleView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The right title text toggles between 管理 and 完成 and also acts as the switch for
        // check-list mode.
        titleView.rightText1.setText("管理");
        titleView.rightText1.setVisibility(View.VISIBLE);
        titleView.rightText1.setTextColor(ContextCompat.getColor(CacheCardActivity.this, R.color.text_dark));
        titleView.rightText1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving check-list mode hides the selection bar and restores the swipe menu.
                // Entering it shows the bar, refreshes the select-all icon from the current checks
                // and removes the swipe menu while rows are being selected.
                if (adapter.isShowCheckList()) {
                    titleView.rightText1.setText("管理");
                    titleView.rightText1.setTextColor(ContextCompat.getColor(CacheCardActivity.this, R.color.text_dark));
                    chooseAllLayout.setVisibility(View.GONE);
                    adapter.setShowCheckList(false);
                    listView.setMenuCreator(creator);
                } else {
                    titleView.rightText1.setText("完成");
                    titleView.rightText1.setTextColor(ContextCompat.getColor(CacheCardActivity.this, R.color.item_blue));
                    chooseAllLayout.setVisibility(View.VISIBLE);
                    adapter.setShowCheckList(true);
                    checkIsAllChecked();
                    listView.setMenuCreator(null);
                }
            }
        });
        generateTab();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In check-list mode, a tap toggles the row's check instead of opening the item.
                if(adapter.isShowCheckList()){
                    adapter.checkPosition(position);
                    checkIsAllChecked();
                }else{
                    UserInfo userInfo  = MyApplication.getMyApplication().getUserInfo();
                    // && binds tighter than ||, so each side is a complete condition. Example:
                    // isVip 2, isSubjective 1 and the user's isSubjectiveVip 0 gives the toast,
                    // while the same course with isSubjectiveVip 1 falls through and opens. With
                    // isSubjective 2, the user's general isVip is checked instead.
                    if(course.getIsVip() == 2 && course.getIsSubjective()==1 && userInfo.getIsSubjectiveVip() != 1
                    || course.getIsVip() == 2 && course.getIsSubjective()==2 && userInfo.getIsVip()!=1){
                        MyApplication.getMyApplication().toast(curType==2?"该讲义只能VIP用户打开":"该课程只能VIP用户学习",Toast.LENGTH_SHORT);
                    }else if (curType == 2) {
                        // On the handout tab the adapter shows pdfList, so position indexes
                        // pdfList here rather than cardList.
                        File localFile = new File(pdfList.get(position).getPath());
                        if (!localFile.exists()) {
                            MyApplication.getMyApplication().toast("文件损坏，请重新下载", Toast.LENGTH_SHORT);
                        } else {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            Uri uri;
                            if (Build.VERSION.SDK_INT >= 24) {
                                uri = FileProvider.getUriForFile(getApplicationContext(), "com.sellatia.fakao.fileprovider", localFile);
                                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            } else {
                                uri = Uri.fromFile(localFile);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            }
                            intent.setDataAndType(uri, "application/pdf");
                            // If no app can view PDFs, startActivity throws
                            // ActivityNotFoundException and the user is asked to install a viewer.
                            // Any other exception is only printed.
                            try {
                                startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                                if (e instanceof ActivityNotFoundException) {
                                    MyApplication.getMyApplication().toast("请下载pdf查看器，如手机wps", Toast.LENGTH_SHORT);
                                }
                            }
                        }
                    }else if (curType == 0) {
                        // Audio and video both open CardStudyActivity with the tapped card. The
                        // fourth argument is 2 on the audio tab and 3 on the video tab.
                        CardStudyActivity.startInstanceActivity(getContext(), course, (cardList.get(position)), 2, null);
                    } else {
                        CardStudyActivity.startInstanceActivity(getContext(), course, (cardList.get(position)), 3, null);
                    }
                }
            }
        });
        chooseAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If every row is checked, all checks are cleared; otherwise all rows are checked.
                // The rows are then redrawn and the icon updated.
                if (adapter.isCheckAll()) {
                    adapter.clearCheck();
                } else {
                    adapter.checkAll();
                }
                adapter.notifyDataSetChanged();
                checkIsAllChecked();
            }
        });
        chooseDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirmation dialog opens only when at least one row is checked.
                if (!adapter.hasCheck()) {
                    MyApplication.getMyApplication().toast("请选择要删除的内容", Toast.LENGTH_SHORT);
                } else {
                    DialogUtil.showHindDialog(getContext(), curType, new BaseHintDialog.onYesOnclickListener() {
                        @Override
                        public void onYesClick() {
                            if (curType == 2) {
                                // Checked PDFs are first gathered into a separate list because
                                // deletePdf removes from pdfList. Removing inside the for-each
                                // over pdfList would throw ConcurrentModificationException. For
                                // handouts the check map is keyed by pdf id.
                                List<LocalPdf> tmpPdf = new ArrayList<>();
                                for (LocalPdf localPdf : pdfList) {
                                    if (adapter.getCheckList().get(localPdf.getPdfId(), false)) {
                                        tmpPdf.add(localPdf);
                                    }
                                }
                                for (LocalPdf localPdf : tmpPdf) {
                                    deletePdf(localPdf);
                                }
                            } else {
                                // Cards use the same two-pass approach, with checks keyed by card
                                // id: collect the checked cards, process each one, then removeAll
                                // at the end.
                                List<Card> temCardList = new ArrayList<>();
                                for(Card card : cardList){
                                    if(adapter.getCheckList().get(card.getId(), false)){
                                        temCardList.add(card);
                                    }
                                }
                                for (Card card : temCardList) {
                                    if (curType == 0) {
                                        if (!TextUtils.isEmpty(card.getAudioUrl())) { //有音频
                                            // The cached path is the course root dir, plus the MD5
                                            // of the remote URL, plus the URL's extension from its
                                            // last dot. For example, a URL ending in a.mp3 maps to
                                            // root + md5(url) + ".mp3". The same URL and path pair
                                            // is fed to generateId so the downloader task id can
                                            // be found.
                                            String audioFile = DownloadUtil.getRootDir(course.getId()) + MD5Util.encrypt(card.getAudioUrl()) + (card.getAudioUrl().substring(card.getAudioUrl().lastIndexOf(".")));
                                            int taskId = FileDownloadUtils.generateId(card.getAudioUrl(), audioFile);
                                            // clear drops the downloader's stored task for this id
                                            // and path. The file is then deleted directly if it is
                                            // still present.
                                            FileDownloader.getImpl().clear(taskId, audioFile);
                                            final File file = new File(audioFile);
                                            if (file.exists()) {
                                                file.delete();
                                            }
                                        }
                                        // Only the medium of the current tab is dropped; the
                                        // card's other local file stays referenced.
                                        card.setLocalAudioUrl(null);
                                    }
                                    if (curType == 1) {
                                        if (!TextUtils.isEmpty(card.getVideoUrl())) { //有视频
                                            String videoFile = DownloadUtil.getRootDir(course.getId()) + MD5Util.encrypt(card.getVideoUrl()) + (card.getVideoUrl().substring(card.getVideoUrl().lastIndexOf(".")));
                                            int taskId = FileDownloadUtils.generateId(card.getVideoUrl(), videoFile);
                                            FileDownloader.getImpl().clear(taskId, videoFile);
                                            final File file = new File(videoFile);
                                            if (file.exists()) {
                                                file.delete();
                                            }
                                        }
                                        card.setLocalVideoUrl(null);
                                    }
                                    // Example: a card with both audio and video cached, deleted on
                                    // the audio tab, ends with localAudioUrl null and
                                    // localVideoUrl set. saveCard then keeps its row for the video
                                    // tab. A card with neither medium left is removed from the
                                    // database instead.
                                    if(TextUtils.isEmpty(card.getLocalAudioUrl()) && TextUtils.isEmpty(card.getLocalVideoUrl())){ //删除数据库
                                        DBManager.getInstance().deleteCardById(getContext(), card.getId());
                                        continue;
                                    }
                                    DBManager.getInstance().saveCard(getContext(), card, course.getId());
                                }
                                // cardList shrinks only after every checked card has been
                                // processed, which keeps the loop over temCardList independent of
                                // the list.
                                cardList.removeAll(temCardList);
                            }

                            // Checks are reset, rows redrawn and the select-all icon refreshed so
                            // the bar matches the shorter list.
                            adapter.clearCheck();
                            adapter.notifyDataSetChanged();
                            checkIsAllChecked();
                        }
                    });
                }
            }
        });
        // Starts on the audio tab, matching the bold first tab built in generateTab. The query
        // flag true selects audio cards.
        curType = 0;
        cardList = DBManager.getInstance().queryCardListByCourseId(getContext(), course.getId(), true);
        adapter = new CacheCardAdapter(this, cardList);
        listView.setAdapter(adapter);
        listView.setEmptyView(emptyView);
        emptyView.setEmpty();
        // Each row's swipe menu gets exactly one item, so index 0 in the click listener is always
        // delete.
        creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getApplicationContext());
                deleteItem.setIcon(R.drawable.cache_delete);
                deleteItem.setWidth(getResources().getDimensionPixelOffset(R.dimen.left_sliding_item));
                deleteItem.setTitle("   ");
                menu.addMenuItem(deleteItem);
            }
        };
        listView.setMenuCreator(creator);
        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final int position, SwipeMenu menu, int index) {
                switch (index) {
                    case 0: //删除
                        DialogUtil.showHindDialog(getContext(), curType, new BaseHintDialog.onYesOnclickListener() {
                            @Override
                            public void onYesClick() {
                                // deletePdf removes the file, its preference entry and the list
                                // item. The notifyDataSetChanged at the end of the callback
                                // redraws the list.
                                if (curType == 2) { //删除pdf
                                    deletePdf(pdfList.get(position));
                                } else { //删除音频  视频
                                    // The card's medium for the current tab is cleared in the same
                                    // way as in bulk delete. The row is then deleted or saved
                                    // depending on whether any local file remains.
                                    Card card = cardList.get(position);
                                    if (curType == 0) {
                                        if (!TextUtils.isEmpty(card.getAudioUrl())) { //有音频
                                            String audioFile = DownloadUtil.getRootDir(course.getId()) + MD5Util.encrypt(card.getAudioUrl()) + (card.getAudioUrl().substring(card.getAudioUrl().lastIndexOf(".")));
                                            int taskId = FileDownloadUtils.generateId(card.getAudioUrl(), audioFile);
                                            FileDownloader.getImpl().clear(taskId, audioFile);
                                            final File file = new File(audioFile);
                                            if (file.exists()) {
                                                file.delete();
                                            }
                                        }
                                        card.setLocalAudioUrl(null);
                                    }
                                    if (curType == 1) {
                                        if (!TextUtils.isEmpty(card.getVideoUrl())) { //有视频
                                            String videoFile = DownloadUtil.getRootDir(course.getId()) + MD5Util.encrypt(card.getVideoUrl()) + (card.getVideoUrl().substring(card.getVideoUrl().lastIndexOf(".")));
                                            int taskId = FileDownloadUtils.generateId(card.getVideoUrl(), videoFile);
                                            FileDownloader.getImpl().clear(taskId, videoFile);
                                            final File file = new File(videoFile);
                                            if (file.exists()) {
                                                file.delete();
                                            }
                                        }
                                        card.setLocalVideoUrl(null);
                                    }
                                    if(TextUtils.isEmpty(card.getLocalAudioUrl()) && TextUtils.isEmpty(card.getLocalVideoUrl())){ //删除数据库
                                        DBManager.getInstance().deleteCardById(getContext(), cardList.get(position).getId());
                                    }else{
                                        DBManager.getInstance().saveCard(getContext(), card, course.getId());
                                    }

                                    // The card leaves the list only after the database work, which
                                    // reads it through position. The list then scrolls so the same
                                    // position stays in view.
                                    cardList.remove(position);
                                    listView.setSelection(position);
                                }
                                adapter.notifyDataSetChanged();
                            }
                        });
                        break;
                }
                // Returning false tells SwipeMenuListView to close the menu after the click.
                return false;
            }
        });
        // Only a left swipe reveals the delete item.
        listView.setSwipeDirection(SwipeMenuListView.DIRECTION_LEFT);

        // Runs last because it calls adapter.notifyDataSetChanged and filters by course, both
        // assigned above.
        initPdfData();
    }

    /**
     * Each preference key is split on '-' into courseId, pdfId and an optional name, and only this
     * course's entries are kept. Example: key "12-305-Intro" gives courseId 12, pdfId 305 and name
     * Intro. A two-part key such as "12-305" leaves the name unset. A name that itself contains
     * '-' keeps only the part before its first hyphen, because only attr[2] is read.
     */
    private void initPdfData() {
        // Cleared first so repeated calls do not add duplicate entries.
        pdfList.clear();
        Map<String, String> allPdf = SharedPreferencesUtil.getAllPdfPath(this);
        for (String key : allPdf.keySet()) {
            String[] attr = key.split("-");
            LocalPdf localPdf = new LocalPdf();
            localPdf.setKey(key);
            if (attr.length >= 3) {
                localPdf.setName(attr[2]);
            }
            localPdf.setPath(allPdf.get(key));
            localPdf.setPdfId(Integer.parseInt(attr[1]));
            localPdf.setCourseId(Integer.parseInt(attr[0]));
            if (localPdf.getCourseId() == course.getId()) {
                pdfList.add(localPdf);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Removes the file if it exists, the stored path by its key, and the entry from pdfList. It
     * does not notify the adapter; both callers do that afterwards.
     */
    private void deletePdf(LocalPdf localPdf) {
        File file = new File(localPdf.getPath());
        if (file.exists()) {
            file.delete();
        }
        SharedPreferencesUtil.deletePdfPath(this, localPdf.getKey());
        pdfList.remove(localPdf);
    }

    /**
     * Shows the filled circle only when the adapter reports every row checked, otherwise the empty
     * one.
     */
    private void checkIsAllChecked() {
        if (adapter.isCheckAll()) {
            chooseAllIc.setImageResource(R.drawable.cache_circle_p);
        } else {
            chooseAllIc.setImageResource(R.drawable.cache_circle);
        }
    }

    /**
     * Builds three custom tab views. The first is styled as selected (16sp bold) to match curType
     * 0, and the rest use 13sp normal. The listener added after the loop applies the same two
     * styles on selection changes.
     */
    private void generateTab() {
        String[] _title = {"音频", "视频", "讲义"};
        for (int i = 0; i < _title.length; i++) {
            TextView textView = (TextView) LayoutInflater.from(this).inflate(R.layout.item_tab, tabLayout, false);
            textView.setText(_title[i]);
            if (i == 0) {
                textView.setTextSize(16);
                textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            } else {
                textView.setTextSize(13);
                textView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            }
            TabLayout.Tab t = tabLayout.newTab();
            t.setCustomView(textView);
            tabLayout.addTab(t);
            ViewGroup.LayoutParams layoutParams = textView.getLayoutParams();
            // The width is written into the view's existing layout params after addTab, giving
            // each tab one third of the screen width.
            layoutParams.width = DeviceUtil.getScreenWidth(this) / 3;
        }


        // Any tab change first leaves check-list mode, so checks from one tab never carry over to
        // another's rows.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                //退出编辑状态
                titleView.rightText1.setText("管理");
                titleView.rightText1.setTextColor(ContextCompat.getColor(CacheCardActivity.this, R.color.text_dark));
                chooseAllLayout.setVisibility(View.GONE);
                adapter.setShowCheckList(false);
                listView.setMenuCreator(creator);


                if (adapter != null) {
                    // Tabs 0 and 1 re-query the database on every switch, so a card whose other
                    // medium was just deleted shows its current state. Tab 2 reuses pdfList as
                    // kept by initPdfData and deletePdf, without rereading preferences.
                    curType = tab.getPosition();
                    if (curType < 2) {
                        cardList = DBManager.getInstance().queryCardListByCourseId(getContext(), course.getId(), curType == 0); //true 音频  false 视频
                        adapter.setCardList(cardList, curType);
                    } else {
                        adapter.setLocalPdfList(pdfList, curType);
                    }
                }
                // Enlarges and bolds the newly selected tab's label. onTabUnselected reverts the
                // previous tab to 13sp normal.
                View view = tab.getCustomView();
                if (view instanceof TextView) {
                    ((TextView) view).setTextSize(16);
                    ((TextView) view).setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Restores the unselected style so only one tab label looks selected at a time.
                View view = tab.getCustomView();
                if (view instanceof TextView) {
                    ((TextView) view).setTextSize(13);
                    ((TextView) view).setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }
}
