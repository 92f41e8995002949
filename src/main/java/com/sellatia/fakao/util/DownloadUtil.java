/*
 * Card and handout downloads go through one shared Listener subclass, which forwards every
 * progress, completion and error event to the static list of callbacks that screens register with
 * addCallBack and take off with removeCallBack. The completion overrides in download and
 * downloadPdf first save the result, to the database or the preferences, and only then call super,
 * so a callback's final event arrives after the local path is stored. Card downloads also
 * broadcast ACTION_CACHE_CHANGE once all of that is done.
 */
package com.sellatia.fakao.util;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.entry.CacheTemp;
import com.sellatia.fakao.entry.Card;
import com.sellatia.fakao.entry.Course;
import com.sellatia.fakao.entry.CoursePdf;
import com.sellatia.fakao.provider.Constant;
import com.sellatia.fakao.provider.DBManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads card audio/video and course handouts with FileDownloader. A card file is saved as
 * getRootDir(courseId) + md5(url) + the url's extension, a handout as getPdfDir(id) + name +
 * ".pdf"; the screens look the files up under the same names.
 */
public class DownloadUtil {

    /**
     * type is 1 while the download runs (and once more with soFar == total when it completes), -1
     * when it fails.
     */
    public interface CallBack {
        void callBack(String url, int type, int soFarBytes, int totalBytes);
    }

    /**
     * Shared by every download, so each callback hears every task and has to pick its own by url.
     */
    private static List<CallBack> callBacks = new ArrayList<>();

    public static void addCallBack(CallBack callBack) {
        // Null and duplicates are ignored, so registering twice still gives one call per event.
        if (callBack != null && !callBacks.contains(callBack)) {
            callBacks.add(callBack);
        }
    }

    public static void removeCallBack(CallBack callBack) {
        callBacks.remove(callBack);
    }

    private static void notifyCallBacks(String url, int type, int soFarBytes, int totalBytes) {
        // Iterates a copy, so a callback may add or remove callbacks while being called.
        for (CallBack callBack : new ArrayList<>(callBacks)) {
            callBack.callBack(url, type, soFarBytes, totalBytes);
        }
    }

    private static String getBaseDir() {
        Context context = MyApplication.getMyApplication();
        // getExternalFilesDir gives null when shared storage is unavailable; internal storage is
        // used then, so the root can differ between calls.
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return dir.getAbsolutePath();
    }

    public static String getRootDir(int courseId) {
        String path = getBaseDir() + "/course/" + courseId + "/";
        // mkdirs returns false when the folder already exists; its result is not checked.
        new File(path).mkdirs();
        return path;
    }

    public static String getPdfDir(int pdfId) {
        String path = getBaseDir() + "/pdf/" + pdfId + "/";
        new File(path).mkdirs();
        return path;
    }

    /**
     * type 0 downloads the card's audio, 1 its video. When done, the card is stored as cached
     * with the local path, and ACTION_CACHE_CHANGE is broadcast with the url.
     */
    public static void download(final Course course, final Card card, final int type) {
        final String url = type == 0 ? card.getAudioUrl() : card.getVideoUrl();
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // The extension is taken from the last '.' in the whole url, so ".../a.mp3" gives md5 +
        // ".mp3"; a url with no '.' makes substring(-1) throw.
        final String path = getRootDir(course.getId()) + MD5Util.encrypt(url) + url.substring(url.lastIndexOf("."));
        FileDownloader.getImpl().create(url).setPath(path).setListener(new Listener() {
            @Override
            protected void completed(BaseDownloadTask task) {
                // The card object passed in is changed, so the caller's copy gets the local path
                // too.
                if (type == 0) {
                    card.setLocalAudioUrl(path);
                } else {
                    card.setLocalVideoUrl(path);
                }
                CacheTemp cacheTemp = new CacheTemp();
                cacheTemp.setCourse(course);
                cacheTemp.setCard(card);
                Context context = MyApplication.getMyApplication();
                DBManager.getInstance().saveCacheTemp(context, cacheTemp);
                // Runs after the database save, so the callbacks' complete event and then the
                // broadcast come only once the card is stored as cached.
                super.completed(task);
                LocalBroadcastManager.getInstance(context).sendBroadcast(
                        new Intent(Constant.ACTION_CACHE_CHANGE).putExtra("url", url));
            }
        }).start();
    }

    /**
     * Downloads a handout; when done its local path is kept in preferences for the course.
     */
    public static void downloadPdf(final CoursePdf coursePdf, final Course course, String url) {
        // The handout's name is used as it stands, so the same id and name always give the same
        // path.
        final String path = getPdfDir(coursePdf.getId()) + coursePdf.getName() + ".pdf";
        FileDownloader.getImpl().create(url).setPath(path).setListener(new Listener() {
            @Override
            protected void completed(BaseDownloadTask task) {
                // Stored before super.completed so that callbacks see the saved path.
                SharedPreferencesUtil.savePdf(MyApplication.getMyApplication(), course, coursePdf, path);
                super.completed(task);
            }
        }).start();
    }

    /**
     * pending, progress and paused all report type 1, so callbacks cannot tell a paused task from
     * a running one.
     */
    private static class Listener extends FileDownloadListener {
        @Override
        protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            notifyCallBacks(task.getUrl(), 1, soFarBytes, totalBytes);
        }

        @Override
        protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            notifyCallBacks(task.getUrl(), 1, soFarBytes, totalBytes);
        }

        @Override
        protected void completed(BaseDownloadTask task) {
            // Completion reports the total as both counts, so a progress bar reaches exactly 100%.
            int total = task.getSmallFileTotalBytes();
            notifyCallBacks(task.getUrl(), 1, total, total);
        }

        @Override
        protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            notifyCallBacks(task.getUrl(), 1, soFarBytes, totalBytes);
        }

        @Override
        protected void error(BaseDownloadTask task, Throwable e) {
            e.printStackTrace();
            // Reports -1 with the counts the task had reached when it failed.
            notifyCallBacks(task.getUrl(), -1, task.getSmallFileSoFarBytes(), task.getSmallFileTotalBytes());
        }

        /**
         * Warnings are dropped; no callback hears of them.
         */
        @Override
        protected void warn(BaseDownloadTask task) {
        }
    }
}
