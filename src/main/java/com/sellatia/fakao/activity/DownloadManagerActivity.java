/*
 * Shows one course's downloadable material in three tabs, with curType as the tab index: 0 audio,
 * 1 video, 2 handout PDFs. Cards come from the chapter list passed in the intent and are merged
 * with the cached records from DBManager, held in localCard and keyed by card id. Tapping a row
 * starts, resumes or cancels a FileDownloader task through DownloadUtil, or opens a PDF, or
 * fetches its URL. Progress reaches the list through a DownloadUtil callback and a local broadcast
 * that reloads localCard. Both are registered at the end of onCreate and removed in onDestroy. The
 * PDF list comes from the server through checkPdfList, and a PDF's download URL is requested on
 * demand by downloadPdf and kept in shared preferences.
 */
package com.sellatia.fakao.activity;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.adapter.DownloadCardAdapter;
import com.sellatia.fakao.entry.Card;
import com.sellatia.fakao.entry.Chapter;
import com.sellatia.fakao.entry.Course;
import com.sellatia.fakao.entry.CoursePdf;
import com.sellatia.fakao.log.MyLog;
import com.sellatia.fakao.net.BaseResponse;
import com.sellatia.fakao.net.RestClient;
import com.sellatia.fakao.provider.DBManager;
import com.sellatia.fakao.util.DeviceUtil;
import com.sellatia.fakao.util.DownloadUtil;
import com.sellatia.fakao.util.FileUtil;
import com.sellatia.fakao.util.MD5Util;
import com.sellatia.fakao.util.PermisionUtils;
import com.sellatia.fakao.util.ResponseDeal;
import com.sellatia.fakao.util.SharedPreferencesUtil;
import com.sellatia.fakao.widget.EmptyView;
import com.sellatia.fakao.widget.TitleView;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.model.FileDownloadStatus;
import com.liulishuo.filedownloader.util.FileDownloadUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DownloadManagerActivity extends BaseActivity {

    /**
     * Holds only the chapter cards that have an audio or video URL, in chapter order. Their local
     * paths are copied from localCard once, in onCreate.
     */
    private List<Card> cardList;
    /**
     * Maps card id to the cached database record. The receiver replaces the whole map, so the
     * adapter must be handed the new reference through setLocalCardIdList, or it keeps reading the
     * old map.
     */
    private Map<Integer, Card> localCard;

    private ListView listView;
    TabLayout tabLayout;
    /**
     * Equals the selected tab position. It stays null until onCreate sets it to 0, after the tabs
     * are built.
     */
    private Integer curType;
    TitleView titleView;
    ProgressBar progressBar;

    View storageLayout;
    TextView space;
    EmptyView emptyView;

    private DownloadCardAdapter adapter;
    String TAG = "DownloadManagerActivity";
    /**
     * Shared with the adapter by reference, so checkPdfList only has to addAll and notify. On tab
     * 2, item clicks index this list by row position.
     */
    List<CoursePdf> coursePdfList;
    /**
     * The in-flight call is kept so that a repeated request, or onDestroy, can cancel it.
     */
    Call<BaseResponse> checkPdfList;
    Call<BaseResponse> downloadPdf;

    /**
     * Runs on each cache-change broadcast. It reloads localCard from the database, passes the new
     * map to the adapter and redraws, then refreshes the storage bar.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            localCard.clear();
            localCard = DBManager.getInstance().queryCardListByCourseId(getContext(), course.getId());
            invalidateOptionsMenu();
            if (adapter != null) {
                adapter.setLocalCardIdList(localCard);
                adapter.notifyDataSetChanged();
            }
            refreshStorage();
        }
    };

    /**
     * Kept in a field so that the same instance that was added can be removed in onDestroy.
     */
    private DownloadUtil.CallBack callBack;

    private Course course;


    /**
     * Both extras are read back with getSerializableExtra. The chapters list must therefore be a
     * Serializable implementation such as ArrayList, and Course must be Serializable.
     */
    public static void startInstanceActivity(Context context, List<Chapter> chapters, Course course) {
        Intent intent = new Intent();
        intent.setClass(context, DownloadManagerActivity.class);
        intent.putExtra("chapterList", (Serializable) chapters);
        intent.putExtra("course", course);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_manager);
        List<Chapter> chapterList = (List<Chapter>) getIntent().getSerializableExtra("chapterList");
        course = (Course) getIntent().getSerializableExtra("course");
        cardList = new ArrayList<>();

        titleView = (TitleView) findViewById(R.id.title_view);
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        emptyView = (EmptyView) findViewById(R.id.empty_view);
        space = (TextView) findViewById(R.id.space);
        storageLayout = findViewById(R.id.storage_layout);
        progressBar = (ProgressBar) findViewById(R.id.progress);

        titleView.setTitle("下载管理");
        titleView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DownloadManagerActivity.this.finish();
            }
        });
        // The "cache all" button. Whether it is visible is decided by refreshMenu.
        titleView.rightText1.setText("全部缓存");
        titleView.rightText1.setTextColor(ContextCompat.getColor(this, R.color.text_dark));
        titleView.rightText1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Queues a download for every card that lacks the file for the current tab. The
                // button is hidden on tab 2 because refreshMenu only shows it for types 0 and 1.
                for (Card card : cardList) {
                    Card card1 = localCard.get(card.getId());

                    // A card is queued if it has a URL for this tab and either no local record at
                    // all or a record that lacks the path for this tab. Example: card 7 has a local
                    // audio path but no video path, so it is skipped on tab 0 and queued on tab 1.
                    if ((curType == 0 && !TextUtils.isEmpty(card.getAudioUrl())
                            && (card1 == null || TextUtils.isEmpty(card1.getLocalAudioUrl()))) ||
                            (curType == 1 && !TextUtils.isEmpty(card.getVideoUrl())
                            && (card1 == null || TextUtils.isEmpty(card1.getLocalVideoUrl())))) {
                        DownloadUtil.download(course, card, curType);
                    }
                }
            }
        });
        // cardList is still empty at this point, so this only hides the button. The call after the
        // list is filled recomputes it.
        refreshMenu();

        // Loaded before the merge below, because the merge reads cached paths from this map.
        localCard = DBManager.getInstance().queryCardListByCourseId(getContext(), course.getId());

        for (Chapter chapter : chapterList) {
            // Null chapters and chapters without a card list are skipped rather than failing the
            // whole screen.
            if (chapter == null || chapter.getCardList() == null) {
                continue;
            }
            for (Card card : chapter.getCardList()) {
                // Cards with neither an audio nor a video URL have nothing to download and never
                // enter cardList.
                if (TextUtils.isEmpty(card.getVideoUrl()) && TextUtils.isEmpty(card.getAudioUrl())) {
                    continue;
                }
                // Copies the cached paths onto the chapter's own Card objects, so the adapter sees
                // what is already on disk.
                if (localCard.containsKey(card.getId())) {
                    card.setLocalAudioUrl(localCard.get(card.getId()).getLocalAudioUrl());
                    card.setLocalVideoUrl(localCard.get(card.getId()).getLocalVideoUrl());
                }
                cardList.add(card);
            }
        }


        listView =  (ListView) findViewById(R.id.list_view);
        // The tab listener is attached after the tabs are added, so the automatic selection of the
        // first tab never reaches it. curType is set to 0 directly below to match.
        generateTab();
        coursePdfList = new ArrayList<>();
        curType = 0;
        // Receives the same list and map references this activity mutates, so notifyDataSetChanged
        // is enough to show changes.
        adapter = new DownloadCardAdapter(this, cardList, localCard, course, coursePdfList, curType);
        listView.setAdapter(adapter);
        listView.setEmptyView(emptyView);
        emptyView.setEmpty();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Asks for storage permission on every tap and does not wait for the answer before
                // continuing.
                PermisionUtils.verifyStoragePermissions(DownloadManagerActivity.this);
                // PDF tab: open the file if it exists; otherwise fetch its URL, or toggle its
                // download.
                if (curType == 2) {
                    CoursePdf coursePdf = coursePdfList.get(position);
                    String localPath = SharedPreferencesUtil.getPdfPath(DownloadManagerActivity.this,
                            course, coursePdf);
                    File file = new File(localPath);
                    if (file.exists()) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        Uri uri;
                        if (android.os.Build.VERSION.SDK_INT >= 24) {
                            uri = FileProvider.getUriForFile(getApplicationContext(), "com.sellatia.fakao.fileprovider", file);
                            intent.setFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
                        } else {
                            uri = Uri.fromFile(file);
                            intent.addFlags(intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                        intent.setDataAndType(uri, "application/pdf");
                        try{
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Only a missing PDF viewer produces a toast, asking the user to
                            // install one. Other failures are only logged.
                            if (e instanceof ActivityNotFoundException) {
                                MyApplication.getMyApplication().toast("请下载pdf查看器，如手机wps", Toast.LENGTH_SHORT);
                            }
                        }
                    } else {
                        String url = SharedPreferencesUtil.getPdfUrl(DownloadManagerActivity.this, coursePdf);
                        // With no stored URL, the server is asked for one. downloadPdf then saves
                        // it and starts the download itself.
                        if (TextUtils.isEmpty(url)) {
                            downloadPdf(coursePdf);
                        } else {
                            // The status lookup and task id are both derived from the URL and this
                            // path. It must be the same path the download was started with, or the
                            // task is not found.
                            String savePath = DownloadUtil.getPdfDir(coursePdf.getId()) + coursePdf.getName() + ".pdf";
                            int status = FileDownloader.getImpl().getStatus(url,
                                    savePath);
                            // Only the progress status counts as running, so the tap cancels: the
                            // task is cleared and the partial file deleted. Every other status,
                            // including error or paused, starts the download again.
                            if (status == FileDownloadStatus.progress) {
                                int taskId = FileDownloadUtils.generateId(url, savePath);
                                FileDownloader.getImpl().clear(taskId, savePath);
                                File file1 = new File(savePath);
                                if (file1.exists()) {
                                    file1.delete();
                                }
                            } else {
                                DownloadUtil.downloadPdf(coursePdf, course, url);
                            }
                        }
                    }
                } else {
                    // Audio or video tab: the same tap starts, resumes or cancels the card's
                    // download for the current type.
                    Card card = adapter.getItem(position);
                    //已缓存则不处理
                    Card card1 = localCard.get(card.getId());
                    // Already cached for this tab, so the tap is ignored.
                    if (card1 != null && ((curType == 0 && !TextUtils.isEmpty(card1.getLocalAudioUrl()) ||
                            (curType == 1 && !TextUtils.isEmpty(card1.getLocalVideoUrl()))))) {
                        return;
                    }
                    //是否下载中
                    boolean isDownloading = false;
                    String audioSavePath = null;
                    String videoSavePath = null;
                    int status;
                    if (!TextUtils.isEmpty(card.getAudioUrl()) && curType == 0) {
                        // Save path is the course root dir, plus the MD5 of the URL, plus
                        // everything from the URL's last dot. Example: ".../lesson.mp3" becomes
                        // root + md5hex + ".mp3".
                        audioSavePath = DownloadUtil.getRootDir(course.getId()) +
                                MD5Util.encrypt(card.getAudioUrl()) + card.getAudioUrl().substring(
                                        card.getAudioUrl().lastIndexOf("."));
                        status = FileDownloader.getImpl().getStatus(card.getAudioUrl(), audioSavePath);
                        // Any status the downloader knows other than completed counts as in
                        // flight, including error and paused.
                        if (status != FileDownloadStatus.INVALID_STATUS && status != FileDownloadStatus.completed) {
                            isDownloading = true;
                        }
                    }
                    if (!TextUtils.isEmpty(card.getVideoUrl()) && curType == 1) {
                        videoSavePath = DownloadUtil.getRootDir(course.getId()) +
                                MD5Util.encrypt(card.getVideoUrl()) + card.getVideoUrl().substring(
                                        card.getVideoUrl().lastIndexOf("."));
                        status = FileDownloader.getImpl().getStatus(card.getVideoUrl(), videoSavePath);
                        if (status != FileDownloadStatus.INVALID_STATUS && status != FileDownloadStatus.completed) {
                            isDownloading = true;
                        }
                    }
                    // An errored task is restarted with DownloadUtil.download. Any other in-flight
                    // task is cancelled by clearing it and deleting the partial file, so tapping a
                    // running item stops it.
                    if (isDownloading) {
                        boolean continueDownload = false;
                        if (!TextUtils.isEmpty(card.getAudioUrl()) && curType == 0) {
                            if (FileDownloader.getImpl().getStatus(card.getAudioUrl(), audioSavePath) ==
                                    FileDownloadStatus.error) {
                                continueDownload = true;
                            }
                        }
                        if (!continueDownload && !TextUtils.isEmpty(card.getVideoUrl()) && curType == 1) {
                            if (FileDownloader.getImpl().getStatus(card.getVideoUrl(), videoSavePath) ==
                                    FileDownloadStatus.error) {
                                continueDownload = true;
                            }
                        }
                        if (continueDownload) {
                            DownloadUtil.download(course, card, curType);
                        } else {
                            // The save paths were only set for the current tab, so these checks
                            // touch just that tab's file.
                            if (!TextUtils.isEmpty(card.getAudioUrl()) && !TextUtils.isEmpty(audioSavePath) && curType == 0) {
                                int taskId = FileDownloadUtils.generateId(card.getAudioUrl(), audioSavePath);
                                FileDownloader.getImpl().clear(taskId, audioSavePath);
                                File file = new File(audioSavePath);
                                if (file.exists()) {
                                    file.delete();
                                }
                            }
                            if (!TextUtils.isEmpty(card.getVideoUrl()) && !TextUtils.isEmpty(videoSavePath) && curType == 1) {
                                int taskId = FileDownloadUtils.generateId(card.getVideoUrl(), videoSavePath);
                                FileDownloader.getImpl().clear(taskId, videoSavePath);
                                File file = new File(videoSavePath);
                                if (file.exists()) {
                                    file.delete();
                                }
                            }
                        }
                    } else {
                        // Unknown to the downloader or already completed without a cached record,
                        // so a fresh download is started.
                        DownloadUtil.download(course, card, curType);
                    }
                }

                // Redraws after any branch, so the row shows the new state at once.
                adapter.notifyDataSetChanged();
            }
        });

        callBack = new DownloadUtil.CallBack() {
            @Override
            public void callBack(String url, int type, int soFarBytes, int totalBytes) {
                // The URL, type and byte counts are ignored. The adapter reads each row's state
                // itself when redrawn.
                adapter.notifyDataSetChanged();
            }
        };

        // Runs only now, after the list and tabs exist, so the menu reflects the filled cardList.
        // The receiver and callback are registered last, once adapter is set.
        refreshStorage();
        refreshMenu();
        checkPdfList();
        DownloadUtil.addCallBack(callBack);
        IntentFilter filter = new IntentFilter("com.sellatia.fakao.action.ACTION_CACHE_CHANGE");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, filter);
    }

    /**
     * The bar shows the percent of the data partition in use. Example: 16 GB free of 64 GB gives
     * 100 * 16 / 64 = 25, so progress is 75. Multiplying before dividing keeps the percent from
     * truncating to 0.
     */
    private void refreshStorage() {
        File path = Environment.getDataDirectory();
        long freeSize = path.getFreeSpace();
        long totalSize = path.getTotalSpace();

        progressBar.setMax(100);
        progressBar.setProgress(100 - (int) (100L * freeSize / totalSize));
        space.setText(String.format("手机存储：总空间%s/剩余%s", FileUtil.formatFileSize(totalSize),
                FileUtil.formatFileSize(freeSize)));
        storageLayout.setVisibility(View.VISIBLE);

    }

    /**
     * Builds three tabs, each a third of the screen wide. The first starts at 16sp bold; after a
     * selection change the selected tab is 18sp bold and the others 14sp normal.
     */
    private void generateTab() {
        String[] arr = {"音频", "视频", "讲义"};
        for (int i = 0; i < arr.length; i++) {
            TextView view = (TextView) LayoutInflater.from(this)
                    .inflate(R.layout.item_tab, tabLayout, false);
            view.setText(arr[i]);
            if (i == 0) {
                view.setTextSize(16);
                view.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            } else {
                view.setTextSize(13);
                view.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            }

            TabLayout.Tab t = tabLayout.newTab();
            t.setCustomView(view);
            tabLayout.addTab(t);
            ViewGroup.LayoutParams params = view.getLayoutParams();
            // Sets the width on the params object the inflated view already holds, after the tab
            // has taken the view.
            params.width = DeviceUtil.getScreenWidth(this) / 3;
        }
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab position and type codes share the same 0, 1, 2 order.
                curType = tab.getPosition();
                adapter.setCurType(curType);
                refreshMenu();
                View view = tab.getCustomView();
                if (view instanceof TextView) {
                    ((TextView) view).setTextSize(18);
                    ((TextView) view).setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                View view = tab.getCustomView();
                if (view instanceof TextView) {
                    ((TextView) view).setTextSize(14);
                    ((TextView) view).setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * Shows "cache all" only if some card has a URL for the current tab and no cached file for it.
     * It stops at the first such card. On tab 2 neither test can pass, so the button hides.
     */
    private void refreshMenu() {
        boolean isShow = false;
        for (Card card : cardList) {
            Card card1 = localCard.get(card.getId());
            if (!TextUtils.isEmpty(card.getAudioUrl()) && curType == 0
                    && (card1 == null || TextUtils.isEmpty(card1.getLocalAudioUrl()))) {
                isShow = true;
                break;
            }
            if (!TextUtils.isEmpty(card.getVideoUrl()) && curType == 1
                    && (card1 == null || TextUtils.isEmpty(card1.getLocalVideoUrl()))) {
                isShow = true;
                break;
            }
        }
        titleView.rightText1.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the waiting dialog and cancels any earlier request. It then posts the user id and
     * course id as JSON; a success with non-empty data is parsed as a CoursePdf array and appended
     * to coursePdfList.
     */
    public void checkPdfList() {
        if (!remindDialog.isShowing()) {
            remindDialog.show();
        }
        if (checkPdfList != null) {
            checkPdfList.cancel();
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        jsonObject.put("courseId", course.getId());
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                jsonObject.toJSONString());
        checkPdfList = RestClient.getManagerClient().getHandOutPdfList(body);
        checkPdfList.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                // Dismissed for every HTTP response, successful or not, before the result is
                // examined.
                remindDialog.dismiss();
                MyLog.d(TAG, "Status Code = " + response.code());
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        if (result.getCode() == 0) {
                            if (!TextUtils.isEmpty(result.getData())) {
                                List<CoursePdf> list = JSON.parseArray(result.getData(), CoursePdf.class);
                                coursePdfList.addAll(list);
                                adapter.notifyDataSetChanged();
                            }
                            MyLog.d(TAG, "response = " + JSON.toJSONString(result));
                        } else {
                            ResponseDeal.dealResponse(result);
                        }
                    } else {
                        MyLog.d(TAG, "downloadPdf result == null");
                    }
                } else {
                    ResponseDeal.dealHttpResponse("downloadPdf", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                // A cancelled call skips the dismiss and the toast. Cancelling happens when a
                // newer request replaced this one and owns the dialog, or when the activity is
                // being destroyed.
                if (!call.isCanceled()) {
                    remindDialog.dismiss();
                    MyLog.e(TAG, "downloadPdf onFailure");
                    t.printStackTrace();
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
    }

    /**
     * Asks the server for the download URL of one handout by id. On success the URL is saved per
     * handout, so later taps take the direct path, and the download starts.
     */
    public void downloadPdf(final CoursePdf coursePdf) {
        if (!remindDialog.isShowing()) {
            remindDialog.show();
        }
        if (downloadPdf != null) {
            downloadPdf.cancel();
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        jsonObject.put("id", coursePdf.getId());
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                jsonObject.toJSONString());
        downloadPdf = RestClient.getStudyApiInterface().handoutToPdf(body);
        downloadPdf.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                remindDialog.dismiss();
                MyLog.d(TAG, "Status Code = " + response.code());
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        if (result.getCode() == 0) {
                            MyLog.d(TAG, "response = " + JSON.toJSONString(result));
                            String url = result.getData();
                            // Saved before downloading, because the click handler decides between
                            // fetching and toggling by whether this stored URL is empty.
                            SharedPreferencesUtil.savePdfUrl(DownloadManagerActivity.this, coursePdf, url);
                            DownloadUtil.downloadPdf(coursePdf, course, url);
                        } else {
                            ResponseDeal.dealResponse(result);
                        }
                    } else {
                        MyLog.d(TAG, "downloadPdf result == null");
                    }
                } else {
                    ResponseDeal.dealHttpResponse("downloadPdf", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                if (!call.isCanceled()) {
                    remindDialog.dismiss();
                    MyLog.e(TAG, "downloadPdf onFailure");
                    t.printStackTrace();
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Cancels pending requests, so their callbacks take the cancelled path. The callback and
        // receiver are removed so the destroyed activity no longer gets updates.
        if (checkPdfList != null) {
            checkPdfList.cancel();
        }
        if (downloadPdf != null) {
            downloadPdf.cancel();
        }
        DownloadUtil.removeCallBack(callBack);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws on return, so rows reflect download changes made while another screen was in
        // front.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
