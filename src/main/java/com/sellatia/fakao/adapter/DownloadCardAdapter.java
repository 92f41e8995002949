/*
 * Backs a download list that shows one of three kinds of entries for a course: cards with audio,
 * cards with video, or course PDFs, chosen by curType. refreshCard filters the source cards into
 * cardList by the current type. getView then works out each row's state in a fixed order: a
 * locally stored file first, then the status of a live task in FileDownloader, then a plain size
 * label. When a card's size text is missing, getFileSize queues one HTTP lookup per URL on a
 * thread pool. It writes the result into sizeMap and posts back through handler, which copies the
 * formatted size into matching cards and redraws the list.
 */
package com.sellatia.fakao.adapter;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellatia.fakao.R;
import com.sellatia.fakao.entry.Card;
import com.sellatia.fakao.entry.Course;
import com.sellatia.fakao.entry.CoursePdf;
import com.sellatia.fakao.log.MyLog;
import com.sellatia.fakao.util.DownloadUtil;
import com.sellatia.fakao.util.FileUtil;
import com.sellatia.fakao.util.MD5Util;
import com.sellatia.fakao.util.SharedPreferencesUtil;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadList;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.model.FileDownloadStatus;
import com.liulishuo.filedownloader.util.FileDownloadUtils;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DownloadCardAdapter extends BaseAdapter {

    public static final String TAG = "DownloadCardAdapter";
    private Context context;

    /**
     * The unfiltered cards passed in; refreshCard rebuilds cardList from it each time the type
     * changes, and this list itself is never changed here.
     */
    private List<Card> sourseCardList;
    /**
     * The rows actually shown for types 0 and 1: only cards whose audio URL (type 0) or video URL
     * (type 1) is non-empty.
     */
    private List<Card> cardList;


    /**
     * Keyed by card id; a card present here with a non-empty local audio or video path is drawn as
     * already downloaded, before any downloader status is checked.
     */
    private Map<Integer, Card> localCardIdList;

    /**
     * 0 selects audio cards, 1 selects video cards and 2 switches getCount and getView to
     * coursePdfList; refreshCard adds no cards for any other value.
     */
    private int curType;

    private Handler handler;

    /**
     * URLs whose size lookup has already been queued, so each URL is fetched at most once per
     * adapter; it is read and written only from getView's thread.
     */
    private List<String> loadedPath = new ArrayList<String>();

    /**
     * URL to byte length from the size lookup, with 0 for a non-2xx reply; a URL whose lookup
     * threw has no entry at all.
     */
    private Map<String, Integer> sizeMap = Collections.synchronizedMap(new HashMap<String, Integer>());

    private Course course;

    ExecutorService executorService;

    List<CoursePdf> coursePdfList;

    public DownloadCardAdapter(Context context, List<Card> cardList, Map<Integer, Card> localCardIdList, Course course, List<CoursePdf> coursePdfList, int curType) {
        this.context = context;
        this.sourseCardList = cardList;
        this.cardList = new ArrayList<>();
        this.coursePdfList = coursePdfList;
        this.localCardIdList = localCardIdList;
        this.course = course;
        this.curType = curType;
        refreshCard();
        handler = new Handler();
        // Core and maximum are both 10 and the queue is unbounded, so at most ten lookups run at
        // once and the rest wait. Core timeout lets idle threads end after 60 seconds.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(10, 10, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        pool.allowCoreThreadTimeOut(true);
        executorService = pool;
    }




    /**
     * Clears and refills cardList in source order; must run again after curType changes because
     * getView indexes cardList directly.
     */
    private void refreshCard() {
        cardList.clear();
        for (Card card: sourseCardList) {
            if (curType == 0 && !TextUtils.isEmpty(card.getAudioUrl())) {
                cardList.add(card);
            } else if (curType == 1 && !TextUtils.isEmpty(card.getVideoUrl())) {
                cardList.add(card);
            }
        }
    }

    /**
     * Replaces the downloaded-card map and redraws, so rows switch to the done icon once their
     * local path is set.
     */
    public void setLocalCardIdList(Map<Integer, Card> localCardIdList) {
        this.localCardIdList = localCardIdList;
        notifyDataSetChanged();
    }

    /**
     * Refilters before notifying so getCount and getView see a cardList that matches the new type.
     */
    public void setCurType(int curType) {
        this.curType = curType;
        refreshCard();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // PDF mode counts coursePdfList instead of cardList; the two lists are sized
        // independently.
        if (curType == 2) {
            MyLog.d("dev", "size=" + coursePdfList.size());
            return coursePdfList.size();
        }
        return cardList.size();
    }

    /**
     * Indexes cardList only, so positions match rows just in audio and video modes.
     */
    @Override
    public Card getItem(int i) {
        return cardList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        ViewHolder holder = null;
        if (view != null) {
            holder = (ViewHolder) view.getTag();
        } else {
            view = View.inflate(context, R.layout.item_download_layout, null);
            holder = new ViewHolder();
            holder.cardName = (TextView) view.findViewById(R.id.card_name);
            holder.size = (TextView) view.findViewById(R.id.size);
            holder.statusIc = (ImageView) view.findViewById(R.id.status_ic);

            view.setTag(holder);
        }
        if (curType < 2) {
            // A recycled row may still carry the previous row's icon; clearing it leaves rows with
            // no matching state below without an icon.
            holder.statusIc.setImageDrawable(null);
            final Card card = cardList.get(i);
            holder.cardName.setText(card.getName());
            holder.size.setVisibility(View.VISIBLE);
            String audioPath = "";
            String videoPath = "";
            int audioStatus = 0;
            int videoStatus = 0;
            if (curType == 0) {
                // The target path is the course root dir, then the MD5 of the URL, then the URL's
                // text from its last dot, so a URL ending in lesson.mp3 maps to the hash plus
                // ".mp3". Each URL therefore has one fixed file name.
                audioPath = DownloadUtil.getRootDir(course.getId()) + MD5Util.encrypt(card.getAudioUrl()) + card.getAudioUrl().substring(card.getAudioUrl().lastIndexOf("."));
                // The same URL and path pair is what the downloader keys tasks on, so this finds a
                // task started elsewhere for this card.
                audioStatus = FileDownloader.getImpl().getStatus(card.getAudioUrl(), audioPath);
            }
            if (curType == 1) {
                videoPath = DownloadUtil.getRootDir(course.getId()) + MD5Util.encrypt(card.getVideoUrl()) + card.getVideoUrl().substring(card.getVideoUrl().lastIndexOf("."));
                videoStatus = FileDownloader.getImpl().getStatus(card.getVideoUrl(), videoPath);
            }
            // a task that is known to the downloader and not yet completed
            boolean audioDownloadCatched = false;
            boolean videoDownloadCatched = false;
            // A status of 0 or completed counts as no live task, so the row falls through to the
            // plain size label.
            if (audioStatus != 0 && audioStatus != FileDownloadStatus.completed) {
                audioDownloadCatched = true;
            }
            if (videoStatus != 0 && videoStatus != FileDownloadStatus.completed) {
                videoDownloadCatched = true;
            }

            // A local copy wins over any downloader status, so a finished card always shows its
            // on-disk size and the done icon.
            Card localCard = localCardIdList.get(card.getId());
            if (curType == 0) {
                if (localCard != null && !TextUtils.isEmpty(localCard.getLocalAudioUrl())) {
                    holder.size.setText(String.format("音频：%s", FileUtil.getAutoFileOrFilesSize(localCard.getLocalAudioUrl())));
                    holder.statusIc.setImageResource(R.drawable.download_done);
                } else if (audioDownloadCatched) {
                    // Pending and error both show the known or pending size plus a suffix and
                    // their own icon; progress shows live bytes.
                    switch (audioStatus) {
                        case FileDownloadStatus.pending:
                            if (TextUtils.isEmpty(card.getAudioSize())) {
                                holder.size.setText("正在获取音频文件大小");
                                getFileSize(card.getAudioUrl());
                            } else {
                                holder.size.setText(String.format("音频：%s", card.getAudioSize()));
                            }
                            holder.size.append("(等待缓存)");
                            holder.statusIc.setImageResource(R.drawable.download_ing);
                            break;
                        case FileDownloadStatus.error:
                            if (TextUtils.isEmpty(card.getAudioSize())) {
                                holder.size.setText("正在获取音频文件大小");
                                getFileSize(card.getAudioUrl());
                            } else {
                                holder.size.setText(String.format("音频：%s", card.getAudioSize()));
                            }
                            holder.size.append("(缓存失败)");
                            holder.statusIc.setImageResource(R.drawable.download_error);
                            break;
                        case FileDownloadStatus.progress:
                            // Rebuilds the task id from the same URL and path so the running task
                            // list can return the task object that holds live byte counts.
                            int taskId = FileDownloadUtils.generateId(card.getAudioUrl(), audioPath);
                            BaseDownloadTask.IRunningTask task = FileDownloadList.getImpl().get(taskId);
                            if (task != null && task.getOrigin().getLargeFileTotalBytes() > 0) {
                                BaseDownloadTask task1 = task.getOrigin();
                                String size = FileUtil.formatFileSize(task1.getLargeFileTotalBytes());
                                String hasSize = FileUtil.formatFileSize(task1.getLargeFileSoFarBytes());
                                // Integer percent, truncated: 1023 of 2048 bytes gives 102300 /
                                // 2048 = 49, so "49%". The guard above keeps the divisor above
                                // zero.
                                String rate = task1.getLargeFileSoFarBytes() * 100 / task1.getLargeFileTotalBytes() + "%";
                                holder.size.setText(String.format("音频：%s/%s(%s)", hasSize, size, rate));
                            } else {
                                // With no running task or no known total, both sides show the size
                                // of whatever is at the target path, with a fixed 99%.
                                holder.size.setText(String.format("音频：%s/%s(99%%)", FileUtil.getAutoFileOrFilesSize(audioPath), FileUtil.getAutoFileOrFilesSize(audioPath)));
                            }
                            holder.statusIc.setImageResource(R.drawable.download_ing);
                            break;
                        // Any other live status shows only the size text and keeps the icon
                        // cleared at the top.
                        default:
                            if (TextUtils.isEmpty(card.getAudioSize())) {
                                holder.size.setText("正在获取音频文件大小");
                                getFileSize(card.getAudioUrl());
                            } else {
                                holder.size.setText(String.format("音频：%s", card.getAudioSize()));
                            }
                            break;
                    }
                } else {
                    // Without a live task the row shows the size, or starts a lookup; getFileSize
                    // skips URLs it has already queued, so repeated redraws do not refetch.
                    if (TextUtils.isEmpty(card.getAudioSize())) {
                        holder.size.setText("正在获取音频文件大小");
                        getFileSize(card.getAudioUrl());
                    } else {
                        holder.size.setText(String.format("音频：%s", card.getAudioSize()));
                    }
                }
            } else if (curType == 1) {
                // Mirrors the audio branch field for field, using the video URL, video size and
                // video local path.
                if (localCard != null && !TextUtils.isEmpty(localCard.getLocalVideoUrl())) {
                    holder.size.setText(String.format("视频：%s", FileUtil.getAutoFileOrFilesSize(localCard.getLocalVideoUrl())));
                    holder.statusIc.setImageResource(R.drawable.download_done);
                } else if (videoDownloadCatched) {
                    switch (videoStatus) {
                        case FileDownloadStatus.pending:
                            if (TextUtils.isEmpty(card.getVideoSize())) {
                                holder.size.setText("正在获取视频文件大小");
                                getFileSize(card.getVideoUrl());
                            } else {
                                holder.size.setText(String.format("视频：%s", card.getVideoSize()));
                            }
                            holder.size.append("(等待缓存)");
                            holder.statusIc.setImageResource(R.drawable.download_ing);
                            break;
                        case FileDownloadStatus.error:
                            if (TextUtils.isEmpty(card.getVideoSize())) {
                                holder.size.setText("正在获取视频文件大小");
                                getFileSize(card.getVideoUrl());
                            } else {
                                holder.size.setText(String.format("视频：%s", card.getVideoSize()));
                            }
                            holder.size.append("(缓存失败)");
                            holder.statusIc.setImageResource(R.drawable.download_error);
                            break;
                        case FileDownloadStatus.progress:
                            int taskId = FileDownloadUtils.generateId(card.getVideoUrl(), videoPath);
                            BaseDownloadTask.IRunningTask task = FileDownloadList.getImpl().get(taskId);
                            if (task != null  && task.getOrigin().getLargeFileTotalBytes() > 0) {
                                BaseDownloadTask task1 = task.getOrigin();
                                String size = FileUtil.formatFileSize(task1.getLargeFileTotalBytes());
                                String hasSize = FileUtil.formatFileSize(task1.getLargeFileSoFarBytes());
                                String rate = task1.getLargeFileSoFarBytes() * 100 / task1.getLargeFileTotalBytes() + "%";
                                holder.size.setText(String.format("视频：%s/%s(%s)", hasSize, size, rate));
                            } else {
                                holder.size.setText(String.format("视频：%s/%s(99%%)", FileUtil.getAutoFileOrFilesSize(videoPath), FileUtil.getAutoFileOrFilesSize(videoPath)));
                            }
                            holder.statusIc.setImageResource(R.drawable.download_ing);
                            break;
                        default:
                            if (TextUtils.isEmpty(card.getVideoSize())) {
                                holder.size.setText("正在获取视频文件大小");
                                getFileSize(card.getVideoUrl());
                            } else {
                                holder.size.setText(String.format("视频：%s", card.getVideoSize()));
                            }
                            break;
                    }
                } else {
                    if (TextUtils.isEmpty(card.getVideoSize())) {
                        holder.size.setText("正在获取视频文件大小");
                        getFileSize(card.getVideoUrl());
                    } else {
                        holder.size.setText(String.format("视频：%s", card.getVideoSize()));
                    }
                }
            }
        } else {
            // Starting icon for PDFs, kept when there is neither a local file nor a live task.
            holder.statusIc.setImageResource(R.drawable.download_start);
            final CoursePdf coursePdf = coursePdfList.get(i);
            holder.cardName.setText(coursePdf.getName());
            holder.size.setVisibility(View.GONE);
            // An existing file at the stored PDF path means the PDF is downloaded, whatever the
            // downloader reports.
            String path = SharedPreferencesUtil.getPdfPath(context, course, coursePdf);
            File file = new File(path);
            if (file.exists()) {
                holder.statusIc.setImageResource(R.drawable.download_done);
            } else {
                String url = SharedPreferencesUtil.getPdfUrl(context, coursePdf);
                // Without a stored URL there is no task to look up, so the row keeps the starting
                // icon.
                if (!TextUtils.isEmpty(url)) {
                    // Task status is looked up under the PDF dir for this id plus name and ".pdf",
                    // which is not the path checked for existence above.
                    String tempPath = DownloadUtil.getPdfDir(coursePdf.getId()) + coursePdf.getName() + ".pdf";
                    int status = FileDownloader.getImpl().getStatus(url, tempPath);

                    boolean catched = false;
                    if (status != 0 && status != FileDownloadStatus.completed) {
                        catched = true;
                    }

                    // Status 0 and completed both skip the switch, as do live statuses other than
                    // the three listed, leaving the starting icon.
                    if (catched) {
                        switch (status) {
                            case FileDownloadStatus.pending:
                                holder.statusIc.setImageResource(R.drawable.download_ing);
                                break;
                            case FileDownloadStatus.error:
                                holder.statusIc.setImageResource(R.drawable.download_error);
                                break;
                            case FileDownloadStatus.progress:
                                holder.statusIc.setImageResource(R.drawable.download_ing);
                                break;
                        }
                    }
                }
            }
        }

        return view;
    }

    /**
     * Caches the three child views on each inflated row so recycled rows skip findViewById.
     */
    private class ViewHolder {
        TextView cardName;
        TextView size;
        ImageView statusIc;
    }

    /**
     * Runs at most once per URL: it marks the URL as loaded before queuing. If the request throws,
     * no size is stored and the URL is not queued again, so its row keeps the fetching label.
     */
    private void getFileSize(final String urlString) {
        if (!containsPath(urlString)) {
            loadedPath.add(urlString);
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    HttpURLConnection conn = null;
                    try {
                        URL url = new URL(urlString);
                        conn = (HttpURLConnection) url.openConnection();
                        // Asks for an uncompressed body so the content length is the raw file
                        // size, not a compressed one.
                        conn.setRequestProperty("Accept-Encoding", "identity");
                        conn.setRequestProperty("Referer", "www.studyapp.example");
                        conn.connect();

                        if (conn.getResponseCode() >= 200 && conn.getResponseCode() < 300) {
                            int length = conn.getContentLength();
                            // sizeMap is a synchronized map written from pool threads and read on
                            // the main thread.
                            sizeMap.put(urlString, length);
                        } else {
                            // Non-2xx replies store 0 so the row gets a size label instead of
                            // staying in the fetching state.
                            sizeMap.put(urlString, 0);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (conn != null) {
                            conn.disconnect();
                        }
                    }
                    // The Handler was created in the constructor, so this update runs on that
                    // thread, where cardList and the adapter may be touched.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Every card whose audio or video URL equals this URL gets the size,
                            // so cards sharing one file are all filled by one lookup.
                            for (Card card: cardList) {
                                Integer size = sizeMap.get(urlString);
                                if (size != null) {
                                    if (urlString.equals(card.getAudioUrl())) {
                                        card.setAudioSize(FileUtil.formatFileSize(size));
                                    }
                                    if (urlString.equals(card.getVideoUrl())) {
                                        card.setVideoSize(FileUtil.formatFileSize(size));
                                    }
                                }
                            }
                            MyLog.e(TAG, "notifyDataSetChanged");
                            // Redrawing makes rows read the now non-empty size text, so getView
                            // stops calling getFileSize for them.
                            notifyDataSetChanged();
                        }
                    });
                }
            });
        }
    }

    /**
     * Linear scan with equals over the queued URLs; a null path would throw here.
     */
    private boolean containsPath(String path) {
        boolean result = false;

        for (String str: loadedPath) {
            if (path.equals(str)) {
                result = true;
                break;
            }
        }

        return result;
    }
}
