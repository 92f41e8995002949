/*
 * Reads and writes the app's local content-provider tables: tags, news, courses, per-user card
 * rows, draw-topic answers, practice categories, subjective answers and group files. Each method
 * goes through the Context's ContentResolver, maps cursor columns onto entry objects or fastjson
 * arrays, and closes its cursor before returning. Most save methods first delete the rows they
 * replace and then insert fresh ones, either one at a time or as a ContentProviderOperation batch
 * sent to the provider authority. Most card reads filter on the current user id from the
 * application's user info, so that info must be set before they run. getCacheCourseList combines
 * the card and course tables in code and calls queryCardListByCourseId once per course to total
 * file sizes.
 */
package com.sellatia.fakao.provider;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.entry.CacheCardTime;
import com.sellatia.fakao.entry.CacheTemp;
import com.sellatia.fakao.entry.Card;
import com.sellatia.fakao.entry.Course;
import com.sellatia.fakao.entry.GroupFile;
import com.sellatia.fakao.entry.LocalDrawTopic;
import com.sellatia.fakao.entry.News;
import com.sellatia.fakao.entry.SubjectiveCache;
import com.sellatia.fakao.entry.Tag;
import com.sellatia.fakao.log.MyLog;
import com.sellatia.fakao.util.DownloadUtil;
import com.sellatia.fakao.util.FileUtil;
import com.sellatia.fakao.util.MD5Util;
import com.sellatia.fakao.util.SharedPreferencesUtil;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The class holds no per-instance data; all state lives in the provider tables, so the one shared
 * instance is just a common entry point for callers.
 */
public class DBManager {
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static DBManager dbManager;
    /**
     * Log tag used by the draw-topic methods below.
     */
    public static final String TAG = "DBManager";

    /**
     * synchronized, so two threads making the first call at the same moment cannot each create
     * their own instance.
     */
    public static synchronized DBManager getInstance() {
        if (null == dbManager) {
            dbManager = new DBManager();
        }
        return dbManager;
    }

    /**
     * Returns every tag row sorted by the position column as Tag objects inside a fastjson array.
     * A null or empty cursor gives an empty array, never null.
     */
    public JSONArray listTagList(Context context) {
        Cursor cursor = context.getContentResolver().query(Constant.TAGS_URI, null, null, null, "position");
        JSONArray jsonArray = new JSONArray();
        // getCount is checked before moveToFirst, so the do-while body always starts on a real row
        // and reads at least one.
        if (null != cursor && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                Tag tag = new Tag();
                // getColumnIndexOrThrow throws IllegalArgumentException if the provider's
                // projection lacks a column, so these names must match the table schema.
                tag.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
                tag.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                tag.setType(cursor.getInt(cursor.getColumnIndexOrThrow("type")));
                tag.setPosition(cursor.getInt(cursor.getColumnIndexOrThrow("position")));
                jsonArray.add(tag);
            } while (cursor.moveToNext());
            cursor.close();
        }
        // Covers a cursor that is non-null but empty and so never entered the loop above.
        if (null != cursor) {
            cursor.close();
        }
        return jsonArray;
    }

    /**
     * Same pattern as listTagList, but the query passes no sort order, so news items come back in
     * whatever order the provider returns them.
     */
    public JSONArray listNews(Context context) {
        Cursor cursor = context.getContentResolver().query(Constant.NEWS_URI, null, null, null, null);
        JSONArray jsonArray = new JSONArray();
        if (null != cursor && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                News news = new News();
                news.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
                news.setPic(cursor.getString(cursor.getColumnIndexOrThrow("pic")));
                news.setUrl(cursor.getString(cursor.getColumnIndexOrThrow("url")));
                jsonArray.add(news);
            } while (cursor.moveToNext());
            cursor.close();
        }
        if (null != cursor) {
            cursor.close();
        }
        return jsonArray;
    }

    /**
     * Groups the courses of one type by tagId. The LinkedHashMap keeps tag ids in the order they
     * first appear; for example rows (tag 3, A), (tag 1, B), (tag 3, C) give {3: [A, C], 1: [B]}.
     */
    public Map<Integer, JSONArray> getCourse(Context context, int type) {
        String selection = "type = ?";
        String[] selectionArgs = new String[]{
                String.valueOf(type)
        };
        // Exact match on type, so asking for type 2 does not return the type 4 rows that
        // saveCourses clears together with type 2.
        Cursor cursor = context.getContentResolver().query(Constant.COURSES_URI, null, selection, selectionArgs, null);
        Map<Integer, JSONArray> map = new LinkedHashMap<>();
        if (null != cursor && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                Course course = new Course();
                course.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
                course.setTagId(cursor.getInt(cursor.getColumnIndexOrThrow("tagId")));
                course.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                course.setTeacher(cursor.getString(cursor.getColumnIndexOrThrow("teacher")));
                course.setCover(cursor.getString(cursor.getColumnIndexOrThrow("cover")));
                course.setType(cursor.getInt(cursor.getColumnIndexOrThrow("type")));
                // learnNum is read as a long, matching the long written in saveCourses.
                course.setLearnNum(cursor.getLong(cursor.getColumnIndexOrThrow("learnNum")));
                course.setIsVip(cursor.getInt(cursor.getColumnIndexOrThrow("is_vip")));
                course.setIsSubjective(cursor.getInt(cursor.getColumnIndexOrThrow("is_subjective")));

                JSONArray jsonArray;
                // Get-or-create for the tag's list. When the list already exists, the put below
                // just stores the same reference again.
                if (null == map.get(course.getTagId())) {
                    jsonArray = new JSONArray();
                } else {
                    jsonArray = map.get(course.getTagId());
                }
                jsonArray.add(course);
                map.put(course.getTagId(), jsonArray);
            } while (cursor.moveToNext());
            cursor.close();
        }
        if (null != cursor) {
            cursor.close();
        }
        return map;
    }

    /**
     * Replaces the whole news table: every existing row is deleted, then one insert per item in
     * newsList runs as a single batch. newsList must be non-null; an empty list leaves the table
     * empty.
     */
    public void saveNews(Context context, JSONArray newsList) {
        if (null != context) {
            // The delete runs on its own before the batch, so it is not part of the batch
            // operations applied afterwards.
            context.getContentResolver().delete(Constant.NEWS_URI, null, null);
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            for (int i = 0; i < newsList.size(); i++) {
                ContentProviderOperation.Builder builder = ContentProviderOperation
                        .newInsert(Constant.NEWS_URI);

                // fastjson turns each JSONObject into a News; only id, pic and url are copied into
                // the row.
                News temp = JSON.toJavaObject(newsList.getJSONObject(i), News.class);
                ContentValues values = new ContentValues();
                values.put("id", temp.getId());
                values.put("pic", temp.getPic());
                values.put("url", temp.getUrl());

                builder.withValues(values);
                operations.add(builder.build());
            }

            try {
                // applyBatch sends the operations to the provider registered under this authority,
                // so the string has to match the authority of NEWS_URI.
                context.getContentResolver().applyBatch(
                        "com.sellatia.fakao.provider", operations);
            } catch (RemoteException e) {
                // Both exception types are printed and not rethrown, so the caller gets no signal
                // that the inserts failed.
                e.printStackTrace();

            } catch (OperationApplicationException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces the whole tag table with tagsList. It follows the same delete-then-batch order as
     * saveNews and copies id, name, type and position.
     */
    public void saveTags(Context context, JSONArray tagsList) {
        if (null != context) {
            context.getContentResolver().delete(Constant.TAGS_URI, null, null);
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            for (int i = 0; i < tagsList.size(); i++) {
                ContentProviderOperation.Builder builder = ContentProviderOperation
                        .newInsert(Constant.TAGS_URI);

                Tag temp = JSON.toJavaObject(tagsList.getJSONObject(i), Tag.class);
                ContentValues values = new ContentValues();
                values.put("id", temp.getId());
                values.put("name", temp.getName());
                values.put("type", temp.getType());
                values.put("position", temp.getPosition());

                builder.withValues(values);
                operations.add(builder.build());
            }

            try {
                context.getContentResolver().applyBatch(
                        "com.sellatia.fakao.provider", operations);
            } catch (RemoteException e) {
                e.printStackTrace();

            } catch (OperationApplicationException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Refreshes the course table for the given types. It first deletes every row of each listed
     * type, then for each course deletes any row with the same id and queues an insert. All
     * inserts run as one batch at the end.
     */
    public void saveCourses(Context context, Map<Integer, JSONArray> courseList, int... types) {
        if (null != context) {
            // With no types passed, this loop does nothing, but the per-id deletes below still
            // replace the courses in courseList.
            for (int type : types) {
                String where = "type = ?";
                String[] whereArgs = new String[]{
                        String.valueOf(type)
                };
                context.getContentResolver().delete(Constant.COURSES_URI, where, whereArgs);
                // Passing type 2 also clears rows of type 4. For example, types {1, 2} deletes
                // rows of types 1, 2 and 4 before any insert is queued.
                if (type == 2) {
                    String[] whereArgs1 = new String[]{
                            "4"
                    };
                    context.getContentResolver().delete(Constant.COURSES_URI, where, whereArgs1);
                }


            }

            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            // The map keys are only used to walk the lists; the tagId written to each row comes
            // from the course object itself, not from the key.
            for (Integer key : courseList.keySet()) {
                JSONArray jsonArray = courseList.get(key);
                for (int i = 0; i < jsonArray.size(); i++) {
                    ContentProviderOperation.Builder builder = ContentProviderOperation
                            .newInsert(Constant.COURSES_URI);

                    Course temp = JSON.toJavaObject(jsonArray.getJSONObject(i), Course.class);

                    String where = "id = ?";
                    String[] whereArgs = new String[]{
                            String.valueOf(temp.getId())
                    };
                    // This delete runs at once, not inside the batch. It removes a row with this
                    // id even when that row has a type not listed in types. If the same id appears
                    // twice in courseList, both of its inserts are still queued after the deletes.
                    context.getContentResolver().delete(Constant.COURSES_URI, where, whereArgs);

                    ContentValues values = new ContentValues();
                    values.put("id", temp.getId());
                    values.put("tagId", temp.getTagId());
                    values.put("name", temp.getName());
                    values.put("teacher", temp.getTeacher());
                    values.put("cover", temp.getCover());
                    values.put("type", temp.getType());
                    values.put("learnNum", temp.getLearnNum());
                    values.put("is_vip", temp.getIsVip());
                    values.put("is_subjective", temp.getIsSubjective());

                    builder.withValues(values);
                    operations.add(builder.build());
                }
            }

            try {
                context.getContentResolver().applyBatch(
                        "com.sellatia.fakao.provider", operations);
            } catch (RemoteException e) {
                e.printStackTrace();

            } catch (OperationApplicationException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores or refreshes the cached row for one card under courseId and the current user. Before
     * writing, it copies the downloader's local file path onto the card for the audio and the
     * video URL when that file's status is -3.
     */
    public void saveCard(Context context, Card card, int courseId) {
        if (null != context) {
            if (!TextUtils.isEmpty(card.getAudioUrl())) {
                // The local path is rootDir(courseId) + MD5 of the URL + the URL's extension. For
                // example, ".../lesson1.mp3" maps to rootDir + md5hex + ".mp3". The URL must
                // contain a '.', because substring of lastIndexOf's -1 throws.
                String filePath = DownloadUtil.getRootDir(courseId) + MD5Util.encrypt(card.getAudioUrl()) + card.getAudioUrl().substring(card.getAudioUrl().lastIndexOf("."));
                // FileDownloader looks up the status by URL and target path together, so the path
                // has to be built exactly as the download was started.
                int status = FileDownloader.getImpl().getStatus(card.getAudioUrl(), filePath);
                MyLog.e("status:", "audio" + status);
                // Any other status leaves whatever local path the card already carries, which may
                // be null; that value is still written below.
                if (-3 == status) {
                    card.setLocalAudioUrl(filePath);
                }
            }
            if (!TextUtils.isEmpty(card.getVideoUrl())) {
                String filePath = DownloadUtil.getRootDir(courseId) + MD5Util.encrypt(card.getVideoUrl()) + card.getVideoUrl().substring(card.getVideoUrl().lastIndexOf("."));
                int status = FileDownloader.getImpl().getStatus(card.getVideoUrl(), filePath);
                MyLog.e("status:", "video" + status);
                if (-3 == status) {
                    card.setLocalVideoUrl(filePath);
                }
            }


            // Only rows flagged cache = 1 count as an existing cache entry. The same selection is
            // reused by the update, so the update never touches non-cached rows with this id.
            String selection = "id = ? and cache = 1";
            String[] selectionArgs = new String[]{
                    String.valueOf(card.getId())
            };
            //先判断缓存表中是否已有该小节缓存
            Cursor cursor = context.getContentResolver().query(Constant.CARDS_URI, null, selection, selectionArgs, null);
            if (null == cursor || cursor.getCount() == 0) {//没有缓存过该小节
                if (null != cursor) {
                    cursor.close();
                }

                // Both branches write the same full set of columns, so an existing cached row ends
                // up identical to a freshly inserted one, including the local paths set above.
                ContentValues values = new ContentValues();
                values.put("id", card.getId());
                values.put("course_id", courseId);
                // getUserInfo must return a non-null object here, otherwise getId throws.
                values.put("user_id", MyApplication.getMyApplication().getUserInfo().getId());
                values.put("chapter_id", card.getChapterId());
                values.put("name", card.getName());
                values.put("audio_url", card.getAudioUrl());
                values.put("video_url", card.getVideoUrl());
                values.put("rich_text", card.getRichText());
                values.put("local_study_time", card.getLocalStudyTime());
                values.put("local_play_time", card.getLocalPlayTime());
                values.put("local_audio_url", card.getLocalAudioUrl());
                values.put("local_video_url", card.getLocalVideoUrl());
                values.put("position", card.getPosition());
                values.put("status", 2);//状态控制
                values.put("cache", 1);//是否是缓存


                context.getContentResolver().insert(Constant.CARDS_URI, values);

            } else {//已缓存过该小节，更新（状态、播放时间等）

                ContentValues values = new ContentValues();
                values.put("id", card.getId());
                values.put("course_id", courseId);
                values.put("user_id", MyApplication.getMyApplication().getUserInfo().getId());
                values.put("chapter_id", card.getChapterId());
                values.put("name", card.getName());
                values.put("audio_url", card.getAudioUrl());
                values.put("video_url", card.getVideoUrl());
                values.put("rich_text", card.getRichText());
                values.put("local_study_time", card.getLocalStudyTime());
                values.put("local_play_time", card.getLocalPlayTime());
                values.put("local_audio_url", card.getLocalAudioUrl());
                values.put("local_video_url", card.getLocalVideoUrl());
                values.put("position", card.getPosition());
                values.put("status", 2);//状态控制
                values.put("cache", 1);//是否是缓存

                // The update rewrites every cached row with this card id, including user_id, which
                // becomes the current user for all of them.
                context.getContentResolver().update(Constant.CARDS_URI, values, selection, selectionArgs);
                cursor.close();
            }
        }
    }

    /**
     * Works like saveCard, except that an already cached card gets only its study and play times
     * updated. The local paths computed at the start therefore reach the table only when a new row
     * is inserted.
     */
    public void saveCardTime(Context context, Card card, int courseId) {
        if (null != context) {
            if (!TextUtils.isEmpty(card.getAudioUrl())) {
                String filePath = DownloadUtil.getRootDir(courseId) + MD5Util.encrypt(card.getAudioUrl()) + card.getAudioUrl().substring(card.getAudioUrl().lastIndexOf("."));
                int status = FileDownloader.getImpl().getStatus(card.getAudioUrl(), filePath);
                // Here the local path is recorded only when the downloader returns -3, the same
                // status value that saveCard checks.
                if (-3 == status) {
                    card.setLocalAudioUrl(filePath);
                }
            }
            if (!TextUtils.isEmpty(card.getVideoUrl())) {
                // Same path derivation as for the audio URL, so the video URL also needs an
                // extension.
                String filePath = DownloadUtil.getRootDir(courseId) + MD5Util.encrypt(card.getVideoUrl()) + card.getVideoUrl().substring(card.getVideoUrl().lastIndexOf("."));
                int status = FileDownloader.getImpl().getStatus(card.getVideoUrl(), filePath);
                if (-3 == status) {
                    card.setLocalVideoUrl(filePath);
                }
            }


            String selection = "id = ? and cache = 1";
            String[] selectionArgs = new String[]{
                    String.valueOf(card.getId())
            };
            //先判断缓存表中是否已有该小节缓存
            Cursor cursor = context.getContentResolver().query(Constant.CARDS_URI, null, selection, selectionArgs, null);
            // A first save writes the full row, exactly as saveCard does.
            if (null == cursor || cursor.getCount() == 0) {//没有缓存过该小节
                if (null != cursor) {
                    cursor.close();
                }

                ContentValues values = new ContentValues();
                values.put("id", card.getId());
                values.put("course_id", courseId);
                values.put("user_id", MyApplication.getMyApplication().getUserInfo().getId());
                values.put("chapter_id", card.getChapterId());
                values.put("name", card.getName());
                values.put("audio_url", card.getAudioUrl());
                values.put("video_url", card.getVideoUrl());
                values.put("rich_text", card.getRichText());
                values.put("local_study_time", card.getLocalStudyTime());
                values.put("local_play_time", card.getLocalPlayTime());
                values.put("local_audio_url", card.getLocalAudioUrl());
                values.put("local_video_url", card.getLocalVideoUrl());
                values.put("position", card.getPosition());
                values.put("status", 2);//状态控制
                values.put("cache", 1);//是否是缓存


                context.getContentResolver().insert(Constant.CARDS_URI, values);

            } else {//已缓存过该小节，只更新学习和播放时间

                // Name, URLs, local paths, status and user_id are left as stored. Only id,
                // course_id and the two time columns are written to the matching cached rows.
                ContentValues values = new ContentValues();
                values.put("id", card.getId());
                values.put("course_id", courseId);
                values.put("local_study_time", card.getLocalStudyTime());
                values.put("local_play_time", card.getLocalPlayTime());

                context.getContentResolver().update(Constant.CARDS_URI, values, selection, selectionArgs);
                cursor.close();
            }
        }
    }


    /**
     * Merges the card's times with the last study times kept in SharedPreferences, taking the
     * larger of each, then saves through saveCard. For example, study 120 vs stored 300 gives 300,
     * and play 50 vs stored 40 gives 50.
     */
    public void saveCacheTemp(Context context, CacheTemp cacheTemp) {
        if (null != context) {
            // cacheTemp.getCard() and cacheTemp.getCourse() must be non-null; a null stored record
            // simply skips the merge.
            CacheCardTime cacheCardTime = SharedPreferencesUtil.getLastStudyTime(context, cacheTemp.getCard().getId());
            if (null != cacheCardTime) {
                cacheTemp.getCard().setLocalStudyTime(Math.max(cacheTemp.getCard().getLocalStudyTime(), cacheCardTime.getStudyTime()));
                cacheTemp.getCard().setLocalPlayTime(Math.max(cacheTemp.getCard().getLocalPlayTime(), cacheCardTime.getPlayTime()));
            }
            saveCard(context, cacheTemp.getCard(), cacheTemp.getCourse().getId());
        }
    }

    /**
     * Returns the first row for this card id and the current user, whether or not it is flagged as
     * cache, or null when there is none. The user_id and cache columns themselves are not copied
     * onto the Card.
     */
    public Card queryByCardId(Context context, int id) {
        String selection = "id = ? and user_id = ?";
        String[] selectionArgs = new String[]{
                String.valueOf(id),
                String.valueOf(MyApplication.getMyApplication().getUserInfo().getId())
        };

        // No sort order is given, so if several rows match, which one is "first" depends on the
        // provider.
        Cursor cursor = context.getContentResolver().query(Constant.CARDS_URI, null, selection, selectionArgs, null);
        Card card = null;
        if (null != cursor && cursor.getCount() > 0) {
            cursor.moveToFirst();
            card = new Card();
            card.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
            card.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
            card.setRichText(cursor.getString(cursor.getColumnIndexOrThrow("rich_text")));
            card.setLocalStudyTime(cursor.getLong(cursor.getColumnIndexOrThrow("local_study_time")));
            card.setLocalPlayTime(cursor.getLong(cursor.getColumnIndexOrThrow("local_play_time")));
            card.setPosition(cursor.getInt(cursor.getColumnIndexOrThrow("position")));
            card.setStatus(cursor.getInt(cursor.getColumnIndexOrThrow("status")));
            card.setAudioUrl(cursor.getString(cursor.getColumnIndexOrThrow("audio_url")));
            card.setChapterId(cursor.getInt(cursor.getColumnIndexOrThrow("chapter_id")));
            card.setCourseId(cursor.getInt(cursor.getColumnIndexOrThrow("course_id")));
            card.setVideoUrl(cursor.getString(cursor.getColumnIndexOrThrow("video_url")));
            card.setLocalAudioUrl(cursor.getString(cursor.getColumnIndexOrThrow("local_audio_url")));
            card.setLocalVideoUrl(cursor.getString(cursor.getColumnIndexOrThrow("local_video_url")));
            cursor.close();
        } else {
            if (null != cursor) {
                cursor.close();
            }
        }
        return card;
    }

    /**
     * Resets local_study_time to 0 on every cached row with this id and keeps the play time and
     * all other columns. This selection has no user filter, so cached rows of any user with this
     * id are reset.
     */
    public void clearLocalStudyTime(Context context, int id) {
        if (null != context) {
            String selection = "id = ? and cache = 1";
            String[] selectionArgs = new String[]{
                    String.valueOf(id)
            };

            Cursor cursor = context.getContentResolver().query(Constant.CARDS_URI, null, selection, selectionArgs, null);
            // The count check only decides whether the update runs; an update with no matching
            // rows would change nothing anyway.
            if (null != cursor && cursor.getCount() > 0) {//已缓存过该小节

                ContentValues values = new ContentValues();
                // id is written with the same value the selection matched, so it does not change.
                values.put("id", id);
                values.put("local_study_time", 0);

                context.getContentResolver().update(Constant.CARDS_URI, values, selection, selectionArgs);
                cursor.close();

            }
            if (null != cursor) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the number of rows removed for this card id and the current user, cached or not.
     * Only table rows are removed; files at the stored local paths are not touched here.
     */
    public int deleteCardById(Context context, int id) {
        String selection = "id = ? and user_id = ?";
        String[] selectionArgs = new String[]{
                String.valueOf(id),
                String.valueOf(MyApplication.getMyApplication().getUserInfo().getId())
        };

        return context.getContentResolver().delete(Constant.CARDS_URI, selection, selectionArgs);
    }

    /**
     * 根据courseId查询已经下载完成的小节
     */
    public List<Card> queryCardListByCourseId(Context context, int courseId, boolean isAudio) {
        // Lists the current user's cards of a course that have a stored local path for the chosen
        // media, ordered by position. isAudio true needs local_audio_url and false needs
        // local_video_url; a row with only the other path is left out.
        String selection = "course_id = ? and user_id = ?";
        if (isAudio) {
            // "is not null" treats any stored string as present, so the result depends on saveCard
            // having written a path, not on the file still existing.
            selection += " and local_audio_url is not null";
        } else {
            selection += " and local_video_url is not null";
        }
        String[] selectionArgs = new String[]{
                String.valueOf(courseId),
                String.valueOf(MyApplication.getMyApplication().getUserInfo().getId())
        };

        Cursor cursor = context.getContentResolver().query(Constant.CARDS_URI, null, selection, selectionArgs, "position");
        List<Card> cardList = new ArrayList<>();
        // Unlike the other readers this branch does not close the cursor itself; the check below
        // handles both the empty and the filled case.
        if (null != cursor && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                Card card = new Card();
                card.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
                card.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                card.setRichText(cursor.getString(cursor.getColumnIndexOrThrow("rich_text")));
                card.setStatus(cursor.getInt(cursor.getColumnIndexOrThrow("status")));
                card.setAudioUrl(cursor.getString(cursor.getColumnIndexOrThrow("audio_url")));
                card.setChapterId(cursor.getInt(cursor.getColumnIndexOrThrow("chapter_id")));
                card.setCourseId(cursor.getInt(cursor.getColumnIndexOrThrow("course_id")));
                card.setVideoUrl(cursor.getString(cursor.getColumnIndexOrThrow("video_url")));
                card.setLocalStudyTime(cursor.getLong(cursor.getColumnIndexOrThrow("local_study_time")));
                card.setLocalPlayTime(cursor.getLong(cursor.getColumnIndexOrThrow("local_play_time")));
                card.setPosition(cursor.getInt(cursor.getColumnIndexOrThrow("position")));
                card.setLocalAudioUrl(cursor.getString(cursor.getColumnIndexOrThrow("local_audio_url")));
                card.setLocalVideoUrl(cursor.getString(cursor.getColumnIndexOrThrow("local_video_url")));
                cardList.add(card);
            } while (cursor.moveToNext());
        }
        if (null != cursor) {
            cursor.close();
        }

        return cardList;
    }

    /**
     * 包括视频和音频缓存
     */
    public Map<Integer, Card> queryCardListByCourseId(Context context, int courseId) {
        // Same rows as the list version but without the local-path filter, so it includes cards
        // with no download at all. Results are keyed by card id in a HashMap, which drops the
        // position order, and a repeated id keeps only its last row.
        String selection = "course_id = ? and user_id = ?";
        String[] selectionArgs = new String[]{
                String.valueOf(courseId),
                String.valueOf(MyApplication.getMyApplication().getUserInfo().getId())
        };

        Cursor cursor = context.getContentResolver().query(Constant.CARDS_URI, null, selection, selectionArgs, "position");
        Map<Integer, Card> cardList = new HashMap<>();
        if (null != cursor && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                Card card = new Card();
                card.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
                card.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                card.setRichText(cursor.getString(cursor.getColumnIndexOrThrow("rich_text")));
                card.setStatus(cursor.getInt(cursor.getColumnIndexOrThrow("status")));
                card.setAudioUrl(cursor.getString(cursor.getColumnIndexOrThrow("audio_url")));
                card.setChapterId(cursor.getInt(cursor.getColumnIndexOrThrow("chapter_id")));
                card.setCourseId(cursor.getInt(cursor.getColumnIndexOrThrow("course_id")));
                card.setVideoUrl(cursor.getString(cursor.getColumnIndexOrThrow("video_url")));
                card.setLocalStudyTime(cursor.getLong(cursor.getColumnIndexOrThrow("local_study_time")));
                card.setLocalPlayTime(cursor.getLong(cursor.getColumnIndexOrThrow("local_play_time")));
                card.setPosition(cursor.getInt(cursor.getColumnIndexOrThrow("position")));
                card.setLocalAudioUrl(cursor.getString(cursor.getColumnIndexOrThrow("local_audio_url")));
                card.setLocalVideoUrl(cursor.getString(cursor.getColumnIndexOrThrow("local_video_url")));
                cardList.put(card.getId(), card);
            } while (cursor.moveToNext());
        }
        if (null != cursor) {
            cursor.close();
        }

        return cardList;
    }

    /**
     * 包括视频和音频缓存
     */
    public List<Integer> queryCardIdListByCourseId(Context context, int courseId) {
        // Card ids of a course for the current user in position order, each id once. For example,
        // rows with ids 5, 3, 5 give [5, 3].
        String selection = "course_id = ? and user_id = ?";
        String[] selectionArgs = new String[]{
                String.valueOf(courseId),
                String.valueOf(MyApplication.getMyApplication().getUserInfo().getId())
        };

        Cursor cursor = context.getContentResolver().query(Constant.CARDS_URI, null, selection, selectionArgs, "position");
        List<Integer> cardIdList = new ArrayList<>();
        if (null != cursor && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                Integer cardId = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
                // contains is a linear scan of the list, which is enough here because the list
                // only holds one course's cards.
                if (!cardIdList.contains(cardId)) {
                    cardIdList.add(cardId);
                }
            } while (cursor.moveToNext());
        }
        if (null != cursor) {
            cursor.close();
        }

        return cardIdList;
    }

    /**
     * Rows with card_id 0 are the set written by the saveDrawTopicList overload that takes no card
     * id. This returns the category_id of the first such row, or 0 when the context is null or no
     * such row exists.
     */
    public int queryLastDrawCategoryId(Context context) {
        if (null == context) {
            return 0;
        }

        String selection = "card_id = 0";
        Cursor cursor = context.getContentResolver().query(Constant.CACHE_DRAW_TOPIC_URL, null, selection, null, null);
        if (null != cursor && cursor.getCount() > 0) {
            cursor.moveToFirst();
            // Debug log only; the card_id read here is always 0 because of the selection.
            MyLog.e(TAG, "cardId:" + cursor.getInt(cursor.getColumnIndexOrThrow("card_id")));
            int categoryId = cursor.getInt(cursor.getColumnIndexOrThrow("category_id"));
            cursor.close();
            return categoryId;
        } else {
            if (null != cursor) {
                cursor.close();
            }
            return 0;
        }
    }

    /**
     * Returns the whole first card_id 0 row for the category as a LocalDrawTopic, not just its
     * exam id, or null when none matches.
     */
    public LocalDrawTopic queryExamIdByCategory(Context context, Integer categoryId) {
        String selection = "category_id = ? AND card_id = 0";
        String[] selectionArgs = new String[]{
                String.valueOf(categoryId)
        };

        Cursor cursor = context.getContentResolver().query(Constant.CACHE_DRAW_TOPIC_URL, null, selection, selectionArgs, null);
        LocalDrawTopic localDrawTopic = null;
        if (null != cursor && cursor.getCount() > 0) {
            cursor.moveToFirst();
            localDrawTopic = new LocalDrawTopic();
            // _id is the provider's own row id, which neither saveDrawTopicList overload writes.
            localDrawTopic.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
            localDrawTopic.setAnswer(cursor.getString(cursor.getColumnIndexOrThrow("answer")));
            localDrawTopic.setCategoryId(cursor.getInt(cursor.getColumnIndexOrThrow("category_id")));
            localDrawTopic.setExamId(cursor.getInt(cursor.getColumnIndexOrThrow("exam_id")));
            localDrawTopic.setGoals(cursor.getInt(cursor.getColumnIndexOrThrow("goals")));
            localDrawTopic.setIsCorrect(cursor.getInt(cursor.getColumnIndexOrThrow("is_correct")));
            localDrawTopic.setNote(cursor.getInt(cursor.getColumnIndexOrThrow("note")));
            localDrawTopic.setCardId(cursor.getInt(cursor.getColumnIndexOrThrow("card_id")));
            localDrawTopic.setPaperId(cursor.getInt(cursor.getColumnIndexOrThrow("paper_id")));
            localDrawTopic.setTopicId(cursor.getInt(cursor.getColumnIndexOrThrow("topic_id")));
            localDrawTopic.setTopicNum(cursor.getInt(cursor.getColumnIndexOrThrow("topic_num")));
            cursor.close();
        } else {
            if (null != cursor) {
                cursor.close();
            }
        }

        return localDrawTopic;
    }

    public Map<Integer, LocalDrawTopic> queryLocalDrawTopicMapByExamId(Context context, Integer examId) {
        // Loads the card_id 0 rows of one exam, skipping rows whose topic_id is 0 or less, sorted
        // by topic_num. The LinkedHashMap keeps that order keyed by topic id. A repeated topic id
        // keeps the later row's values but stays at the position where it first appeared.
        String selection = "exam_id = ? AND topic_id > 0 AND card_id = 0";
        String[] selectionArgs = new String[]{
                String.valueOf(examId)
        };

        Cursor cursor = context.getContentResolver().query(Constant.CACHE_DRAW_TOPIC_URL, null, selection, selectionArgs, "topic_num");
        Map<Integer, LocalDrawTopic> localDrawTopicMap = new LinkedHashMap<>();
        if (null != cursor && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                LocalDrawTopic localDrawTopic = new LocalDrawTopic();
                localDrawTopic.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
                localDrawTopic.setAnswer(cursor.getString(cursor.getColumnIndexOrThrow("answer")));
                localDrawTopic.setCategoryId(cursor.getInt(cursor.getColumnIndexOrThrow("category_id")));
                localDrawTopic.setExamId(cursor.getInt(cursor.getColumnIndexOrThrow("exam_id")));
                localDrawTopic.setGoals(cursor.getInt(cursor.getColumnIndexOrThrow("goals")));
                localDrawTopic.setIsCorrect(cursor.getInt(cursor.getColumnIndexOrThrow("is_correct")));
                localDrawTopic.setNote(cursor.getInt(cursor.getColumnIndexOrThrow("note")));
                localDrawTopic.setCardId(cursor.getInt(cursor.getColumnIndexOrThrow("card_id")));
                localDrawTopic.setPaperId(cursor.getInt(cursor.getColumnIndexOrThrow("paper_id")));
                localDrawTopic.setTopicId(cursor.getInt(cursor.getColumnIndexOrThrow("topic_id")));
                localDrawTopic.setTopicNum(cursor.getInt(cursor.getColumnIndexOrThrow("topic_num")));
                localDrawTopicMap.put(localDrawTopic.getTopicId(), localDrawTopic);
            } while (cursor.moveToNext());

        }

        if (null != cursor) {
            cursor.close();
        }

        return localDrawTopicMap;
    }

    public Map<Integer, LocalDrawTopic> queryLocalDrawTopicMapByCardId(Context context, Integer cardId) {
        // Same mapping and ordering as queryLocalDrawTopicMapByExamId, but selected by card id
        // with no exam filter. Passing 0 returns the non-card set across all exams.
        String selection = "topic_id > 0 AND card_id = ?";
        String[] selectionArgs = new String[]{
                String.valueOf(cardId)
        };

        Cursor cursor = context.getContentResolver().query(Constant.CACHE_DRAW_TOPIC_URL, null, selection, selectionArgs, "topic_num");
        Map<Integer, LocalDrawTopic> localDrawTopicMap = new LinkedHashMap<>();
        if (null != cursor && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                LocalDrawTopic localDrawTopic = new LocalDrawTopic();
                localDrawTopic.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
                localDrawTopic.setAnswer(cursor.getString(cursor.getColumnIndexOrThrow("answer")));
                localDrawTopic.setCategoryId(cursor.getInt(cursor.getColumnIndexOrThrow("category_id")));
                localDrawTopic.setExamId(cursor.getInt(cursor.getColumnIndexOrThrow("exam_id")));
                localDrawTopic.setGoals(cursor.getInt(cursor.getColumnIndexOrThrow("goals")));
                localDrawTopic.setIsCorrect(cursor.getInt(cursor.getColumnIndexOrThrow("is_correct")));
                localDrawTopic.setNote(cursor.getInt(cursor.getColumnIndexOrThrow("note")));
                localDrawTopic.setCardId(cursor.getInt(cursor.getColumnIndexOrThrow("card_id")));
                localDrawTopic.setPaperId(cursor.getInt(cursor.getColumnIndexOrThrow("paper_id")));
                localDrawTopic.setTopicId(cursor.getInt(cursor.getColumnIndexOrThrow("topic_id")));
                localDrawTopic.setTopicNum(cursor.getInt(cursor.getColumnIndexOrThrow("topic_num")));
                localDrawTopicMap.put(localDrawTopic.getTopicId(), localDrawTopic);
            } while (cursor.moveToNext());

        }

        if (null != cursor) {
            cursor.close();
        }

        return localDrawTopicMap;
    }

    /**
     * Removes every draw-topic row of one card. A cardId of 0 removes the non-card set that
     * queryLastDrawCategoryId reads.
     */
    public void deleteLocalDrawTopicByCardId(Context context, int cardId) {
        if (null != context) {
            String selection = "card_id = ?";
            String[] selectionArgs = new String[]{
                    String.valueOf(cardId)
            };
            context.getContentResolver().delete(Constant.CACHE_DRAW_TOPIC_URL, selection, selectionArgs);
        }
    }

    /**
     * Empties the draw-topic table, card rows and non-card rows alike.
     */
    public void deleteLocalDrawTopic(Context context) {
        if (null != context) {

            context.getContentResolver().delete(Constant.CACHE_DRAW_TOPIC_URL, null, null);
        }
    }

    /**
     * Replaces the card_id 0 set with the given list as one batch. Each row's card_id comes from
     * the item itself, so an item with a non-zero card id is inserted into that card's set and is
     * not cleared by the next call of this method.
     */
    public void saveDrawTopicList(Context context, List<LocalDrawTopic> localDrawTopicList) {
        if (null != context) {
            // Serialises the whole list into the log on every save; localDrawTopicList must be
            // non-null.
            MyLog.e(TAG, "List<LocalDrawTopic>:" + JSON.toJSON(localDrawTopicList).toString());
            String selection = "card_id = 0";
            // The selection is a literal with no placeholders, so null selection args are passed.
            context.getContentResolver().delete(Constant.CACHE_DRAW_TOPIC_URL, selection, null);
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            for (int i = 0; i < localDrawTopicList.size(); i++) {
                ContentProviderOperation.Builder builder = ContentProviderOperation
                        .newInsert(Constant.CACHE_DRAW_TOPIC_URL);
                LocalDrawTopic temp = localDrawTopicList.get(i);
                ContentValues values = new ContentValues();
                values.put("answer", temp.getAnswer());
                values.put("category_id", temp.getCategoryId());
                values.put("exam_id", temp.getExamId());
                values.put("goals", temp.getGoals());
                values.put("is_correct", temp.getIsCorrect());
                values.put("note", temp.getNote());
                values.put("card_id", temp.getCardId());
                values.put("paper_id", temp.getPaperId());
                values.put("topic_id", temp.getTopicId());
                values.put("topic_num", temp.getTopicNum());

                builder.withValues(values);
                operations.add(builder.build());
            }

            try {
                context.getContentResolver().applyBatch(
                        "com.sellatia.fakao.provider", operations);
            } catch (RemoteException e) {
                e.printStackTrace();

            } catch (OperationApplicationException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Replaces one card's draw-topic rows. Every row is written with the cardId parameter,
     * whatever card id the items hold. This overload has no null-context guard, so context must be
     * non-null.
     */
    public void saveDrawTopicList(Context context, int cardId, List<LocalDrawTopic> localDrawTopicList) {
        MyLog.e(TAG, "List<LocalDrawTopic>:" + JSON.toJSON(localDrawTopicList).toString());
        String selection = "card_id = ?";
        String[] selectionArgs = new String[]{
                String.valueOf(cardId)
        };
        // Only this card's rows are cleared first; other cards and the card_id 0 set are kept.
        context.getContentResolver().delete(Constant.CACHE_DRAW_TOPIC_URL, selection, selectionArgs);
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        for (int i = 0; i < localDrawTopicList.size(); i++) {
            ContentProviderOperation.Builder builder = ContentProviderOperation
                    .newInsert(Constant.CACHE_DRAW_TOPIC_URL);
            LocalDrawTopic temp = localDrawTopicList.get(i);
            ContentValues values = new ContentValues();
            values.put("answer", temp.getAnswer());
            values.put("category_id", temp.getCategoryId());
            values.put("exam_id", temp.getExamId());
            values.put("goals", temp.getGoals());
            values.put("is_correct", temp.getIsCorrect());
            values.put("note", temp.getNote());
            values.put("card_id", cardId);
            values.put("paper_id", temp.getPaperId());
            values.put("topic_id", temp.getTopicId());
            values.put("topic_num", temp.getTopicNum());

            builder.withValues(values);
            operations.add(builder.build());
        }

        try {
            context.getContentResolver().applyBatch(
                    "com.sellatia.fakao.provider", operations);
        } catch (RemoteException e) {
            e.printStackTrace();

        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the whole category array as one JSON string in a single row after clearing the table,
     * so the table holds at most one row. jsonArray must be non-null.
     */
    public void saveCategoryArray(Context context, JSONArray jsonArray) {
        if (null != context) {
            context.getContentResolver().delete(Constant.PRACTICE_CATEGORY_URL, null, null);

            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            ContentProviderOperation.Builder builder = ContentProviderOperation
                    .newInsert(Constant.PRACTICE_CATEGORY_URL);

            ContentValues values = new ContentValues();
            // toJSONString is parsed back by getCategoryArray with JSONArray.parseArray.
            values.put("category_json_array", jsonArray.toJSONString());

            builder.withValues(values);
            operations.add(builder.build());

            try {
                context.getContentResolver().applyBatch(
                        "com.sellatia.fakao.provider", operations);
            } catch (RemoteException e) {
                e.printStackTrace();

            } catch (OperationApplicationException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Parses the stored category JSON from the first row, or returns a new empty array when the
     * table has no rows.
     */
    public JSONArray getCategoryArray(Context context) {
        Cursor cursor = context.getContentResolver().query(Constant.PRACTICE_CATEGORY_URL, null, null, null, null);
        JSONArray array = null;
        if (null != cursor && cursor.getCount() > 0) {
            cursor.moveToFirst();
            array = JSONArray.parseArray(cursor.getString(cursor.getColumnIndexOrThrow("category_json_array")));
            cursor.close();
        } else {
            if (null != cursor) {
                cursor.close();
            }
            array = new JSONArray();
        }

        return array;
    }

    /**
     * Builds the list of courses that have cached cards for the current user. Each item is a
     * course JSON object with cardNum, the count of cached card rows, and fileSize, the formatted
     * total size of the course's local media files. An empty array is returned when nothing is
     * cached.
     */
    public JSONArray getCacheCourseList(Context context) {
        String selection = "user_id = ? and cache = 1";
        String[] selectionArgs = new String[]{
                String.valueOf(MyApplication.getMyApplication().getUserInfo().getId())
        };

        Cursor cursor = context.getContentResolver().query(Constant.CARDS_URI, null, selection, selectionArgs, "position");
        // Maps course id to the number of cached card rows. For example, rows for courses 4, 4, 9
        // give {4: 2, 9: 1}.
        Map<Integer, Integer> courseIdList = new LinkedHashMap<>();
        if (null != cursor && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                Integer key = cursor.getInt(cursor.getColumnIndexOrThrow("course_id"));
                // The first row of a course starts its count at 1; later rows add one.
                if (!courseIdList.keySet().contains(key)) {
                    courseIdList.put(key, 1);
                } else {
                    int value = courseIdList.get(key);
                    courseIdList.put(key, value + 1);
                }
            } while (cursor.moveToNext());
        }
        if (null != cursor) {
            cursor.close();
        }

        JSONArray jsonArray = null;
        if (courseIdList.size() > 0) {
            ContentResolver resolver = context.getContentResolver();
            // One bind argument per distinct course id, filled in the same loop that writes the
            // placeholders.
            String[] selectionIds = new String[courseIdList.size()];
            StringBuilder selection1 = new StringBuilder();
            int count = 0;
            selection1.append("id").append(" in (");
            for (Integer id : courseIdList.keySet()) {
                selectionIds[count] = String.valueOf(id);
                // Every placeholder but the last gets a trailing comma. For two ids 4 and 9 this
                // builds "id in (?,?)" with args ["4", "9"].
                if (count != (courseIdList.size() - 1)) {
                    selection1.append("?,");
                } else {
                    selection1.append("?");
                }
                count++;
            }
            selection1.append(")");
            MyLog.e("DBMANAGER", "tSelection:" + selection1.toString());
            // No sort order is passed, so the output order follows the provider's result for this
            // query, not the order of the counting map.
            Cursor cursor1 = resolver.query(Constant.COURSES_URI, null, selection1.toString(), selectionIds, null);

            jsonArray = new JSONArray();
            if (null != cursor1 && cursor1.getCount() > 0) {
                cursor1.moveToFirst();
                List<Integer> cacheCourseIdList = new ArrayList<>();
                do {
                    Course course = new Course();
                    course.setId(cursor1.getInt(cursor1.getColumnIndexOrThrow("id")));
                    course.setTagId(cursor1.getInt(cursor1.getColumnIndexOrThrow("tagId")));
                    course.setName(cursor1.getString(cursor1.getColumnIndexOrThrow("name")));
                    course.setTeacher(cursor1.getString(cursor1.getColumnIndexOrThrow("teacher")));
                    course.setCover(cursor1.getString(cursor1.getColumnIndexOrThrow("cover")));
                    course.setType(cursor1.getInt(cursor1.getColumnIndexOrThrow("type")));
                    course.setLearnNum(cursor1.getLong(cursor1.getColumnIndexOrThrow("learnNum")));
                    course.setIsVip(cursor1.getInt(cursor1.getColumnIndexOrThrow("is_vip")));
                    course.setIsSubjective(cursor1.getInt(cursor1.getColumnIndexOrThrow("is_subjective")));
                    // fastjson's toJSON turns a bean into a JSONObject, which lets the extra keys
                    // be added beside the course fields.
                    JSONObject temp = (JSONObject) JSON.toJSON(course);
                    temp.put("cardNum", courseIdList.get(course.getId()));
                    // One extra query per course. This map has no cache filter, so the size also
                    // counts local files of this course's non-cached card rows for the current
                    // user.
                    Map<Integer, Card> cardMap = queryCardListByCourseId(context, course.getId());
                    long size = 0L;
                    if (null != cardMap) {
                        Iterator<Integer> iterator = cardMap.keySet().iterator();
                        while (iterator.hasNext()) {
                            Integer key = iterator.next();
                            Card card = cardMap.get(key);
                            if (!TextUtils.isEmpty(card.getLocalAudioUrl())) {
                                // A file whose size cannot be read prints its exception and adds
                                // nothing; the other files still count.
                                try {
                                    size += FileUtil.getFileSize(new File(card.getLocalAudioUrl()));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            if (!TextUtils.isEmpty(card.getLocalVideoUrl())) {
                                try {
                                    size += FileUtil.getFileSize(new File(card.getLocalVideoUrl()));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    // The byte total is stored as the string FileUtil.formatFileSize makes, not as
                    // a number.
                    temp.put("fileSize", FileUtil.formatFileSize(size));
                    // Keeps a course that appears twice in the result to one entry, with the first
                    // row's data.
                    if (!cacheCourseIdList.contains(course.getId())) {
                        cacheCourseIdList.add(course.getId());
                        jsonArray.add(temp);
                    }

                } while (cursor1.moveToNext());
                cursor1.close();
            }
            if (null != cursor1) {
                cursor1.close();
            }
        } else {
            // An empty array rather than null when the user has no cached cards.
            jsonArray = new JSONArray();
        }

        return jsonArray;
    }

    /**
     * 保存一个主观题
     */
    public void saveSubjectiveAnswer(Context context, int categoryId, int subjectiveId, String answer) {
        // Keeps one row per subjective id: any old answer is deleted, then the new one is inserted
        // with its category so getSubjectiveAnswerByCategoryId can find it.
        // getSubjectiveAnswerBySubjectiveId parses this value as SubjectiveCache JSON, so a value
        // that fails to parse comes back as null there.
        if (null != context) {
            String selection = "subjective_id = ?";
            String[] selectionArgs = new String[]{
                    String.valueOf(subjectiveId)
            };
            context.getContentResolver().delete(Constant.CACHE_DRAW_SUBJECTIVE_URL, selection, selectionArgs);
            ContentValues values = new ContentValues();
            values.put("subjective_id", subjectiveId);
            values.put("category_id", categoryId);
            values.put("subjective_answer", answer);
            context.getContentResolver().insert(Constant.CACHE_DRAW_SUBJECTIVE_URL, values);
            MyLog.d("answer_cache", "save answer=" + answer);
        }
    }

    /**
     * 获取当前分类ID下的所有缓存答案
     */
    public Map<Integer, String> getSubjectiveAnswerByCategoryId(Context context, int categoryId) {
        // Maps subjective id to the raw stored answer string for one category. If an id has more
        // than one row, the last one read wins; no rows give an empty map.
        String selection = "category_id = ?";
        String[] selectionArgs = new String[]{String.valueOf(categoryId)};
        Cursor cursor = context.getContentResolver().query(Constant.CACHE_DRAW_SUBJECTIVE_URL, null,
                selection, selectionArgs, null);
        Map<Integer, String> answers = new HashMap<>();
        if (null != cursor && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                int subjectId = cursor.getInt(cursor.getColumnIndexOrThrow("subjective_id"));
                String answer = cursor.getString(cursor.getColumnIndexOrThrow("subjective_answer"));
                answers.put(subjectId, answer);
            } while (cursor.moveToNext());
        }
        if (null != cursor) {
            cursor.close();
        }

        return answers;
    }

    /**
     * Returns the stored answer of one subjective id parsed into a SubjectiveCache. It returns
     * null when there is no row or when fastjson throws while parsing.
     */
    public SubjectiveCache getSubjectiveAnswerBySubjectiveId(Context context, int subjectiveId) {
        String selection = "subjective_id = ?";
        String[] selectionArgs = new String[]{String.valueOf(subjectiveId)};
        Cursor cursor = context.getContentResolver().query(Constant.CACHE_DRAW_SUBJECTIVE_URL, null,
                selection, selectionArgs, null);
        SubjectiveCache subjectiveCache = null;
        if (null != cursor && cursor.getCount() > 0) {
            cursor.moveToFirst();
            String answer = cursor.getString(cursor.getColumnIndexOrThrow("subjective_answer"));
            // Logs the raw answer before parsing, so a bad value can still be seen in the log.
            MyLog.d("answer_cache", "answer=" + answer);
            try {
                subjectiveCache = JSON.parseObject(answer, SubjectiveCache.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (null != cursor) {
            cursor.close();
        }

        return subjectiveCache;
    }

    /**
     * 删除缓存主观题答案
     */
    public void deleteSubjectiveAnswerBySubjectiveId(Context context, int subjectiveId) {
        // Deletes the stored answer of one subjective id. Unlike saveSubjectiveAnswer there is no
        // null-context check, so context must be non-null.
        String selection = "subjective_id = ?";
        String[] selectionArgs = new String[]{String.valueOf(subjectiveId)};
        context.getContentResolver().delete(Constant.CACHE_DRAW_SUBJECTIVE_URL, selection, selectionArgs);
        MyLog.d("answer_cache", "delete answer");
    }


    /**
     * 保存群文件
     */
    public void saveGroupFile(Context context, GroupFile groupFile, String url) {
        // Replaces the row for this file id with one carrying the given url. The url is passed in
        // separately from the GroupFile, and groupFile must be non-null.
        if (null != context) {
            String selection = "id = ?";
            String[] selectionArgs = new String[]{String.valueOf(groupFile.getId())};
            context.getContentResolver().delete(Constant.GROUP_FILE_URL, selection, selectionArgs);
            ContentValues values = new ContentValues();
            values.put("id", groupFile.getId());
            // The parent id and group id go into the short columns pid and gid, which
            // getGroupFileById reads back.
            values.put("pid", groupFile.getParentId());
            values.put("gid", groupFile.getGroupId());
            values.put("name", groupFile.getName());
            values.put("url", url);
            context.getContentResolver().insert(Constant.GROUP_FILE_URL, values);
        }
    }

    /**
     * 根据Id获取该文件
     */
    public GroupFile getGroupFileById(Context context, int Id) {
        // Returns the first row for this id as a GroupFile, or null when there is none. The
        // constructor takes its arguments in the order groupId, name, url, id, parentId, and gid
        // is read as a string.
        String selection = "id = ?";
        String[] selectionArgs = new String[]{String.valueOf(Id)};
        Cursor cursor = context.getContentResolver().query(Constant.GROUP_FILE_URL, null, selection, selectionArgs, null);
        GroupFile groupFile = null;
        if (null != cursor && cursor.getCount() > 0) {
            cursor.moveToFirst();

            int id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
            int parentId = cursor.getInt(cursor.getColumnIndexOrThrow("pid"));
            String groupId = cursor.getString(cursor.getColumnIndexOrThrow("gid"));
            String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            String url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
            groupFile = new GroupFile(groupId, name, url, id, parentId);

        }
        if (null != cursor) {
            cursor.close();
        }
        return groupFile;
    }

    /**
     * 删除群文件缓存
     */
    public void deleteGroupFile(Context context, GroupFile groupFile) {
        if (null != context) {
            // Removes only the table row for this file id; groupFile must be non-null.
            String selection = "id = ?";
            String[] selectionArgs = new String[]{String.valueOf(groupFile.getId())};
            context.getContentResolver().delete(Constant.GROUP_FILE_URL, selection, selectionArgs);
        }
    }

}
