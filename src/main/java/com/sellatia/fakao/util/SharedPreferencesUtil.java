/*
 * Stores app state in Android SharedPreferences through static get and save methods, most in pairs
 * that share one preference file name and one key format, so a getter only sees what its matching
 * setter wrote. The files group the data: "user" holds the profile, "study_time" per-card
 * progress, "app_view_setting" display and practice settings, "temp" drafts, plans and history,
 * "downloadPdf" and "downloadPdf_url" downloaded PDFs, plus a few smaller files. Some keys embed
 * ids or the current user's id or phone, read from MyApplication while the key is built. Objects
 * pass through fastjson, either flattened into one entry per field or stored as one JSON string.
 * Writes use apply(), which updates the in-memory values at once and writes to disk in the
 * background.
 */
package com.sellatia.fakao.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.entry.CacheCardTime;
import com.sellatia.fakao.entry.Course;
import com.sellatia.fakao.entry.CoursePdf;
import com.sellatia.fakao.entry.ProjectInfo;
import com.sellatia.fakao.entry.Topic;
import com.sellatia.fakao.entry.UserInfo;
import com.sellatia.fakao.log.MyLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Holds no instance state; every method looks up its preference file from the Context it is given,
 * so values written through one Context are visible through another of the same app.
 */
public class SharedPreferencesUtil {

    private static final String TAG = "SharedPreferencesUtil";

    /**
     * Rebuilds a UserInfo from every entry in the "user" file, the inverse of saveUserInfo, which
     * flattened the object into one entry per field. Each entry is copied into a JSONObject as the
     * type it was stored with (int, long or string), and fastjson converts those values to the
     * UserInfo field types. If nothing was saved, the object is built from an empty JSONObject.
     */
    public static UserInfo getUserId(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        JSONObject jsonObject = new JSONObject();
        MyLog.d("SharedPreferences", "get userInfo:" + jsonObject.toJSONString());
        for (String key : sharedPreferences.getAll().keySet()){
            jsonObject.put(key, sharedPreferences.getAll().get(key));
        }
        MyLog.d("SharedPreferences", "get userInfo:" + jsonObject.toJSONString());
        UserInfo user = JSON.toJavaObject(jsonObject, UserInfo.class);
        return user;
    }

    /**
     * Flattens userInfo into one preference per top-level field: JSONObject.toJSON turns it into a
     * map, and each value is stored according to its runtime type. Integer values go through
     * putInt, Long values through putLong, and everything else, including booleans and nested
     * objects, goes through getString and is read back as text. The editor never clears the file,
     * so keys missing from this object keep whatever an earlier save wrote. A null context makes
     * the call do nothing.
     */
    public static void saveUserInfo(Context context, UserInfo userInfo){
        if(context != null){
            SharedPreferences sharedPreferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // The cast requires userInfo to serialize to a JSON object rather than a primitive or
            // an array.
            JSONObject jsonObject = (JSONObject) JSONObject.toJSON(userInfo);
            MyLog.d("SharedPreferences", "set userInfo:" + jsonObject.toJSONString());
            for (String key : jsonObject.keySet()){
                if(jsonObject.get(key) instanceof Integer){
                    editor.putInt(key, jsonObject.getInteger(key));
                }
                else if (jsonObject.get(key) instanceof Long){
                    editor.putLong(key, jsonObject.getLongValue(key));
                }else {
                    editor.putString(key, jsonObject.getString(key));
                }
            }
            editor.apply();
        }

    }

    /**
     * Returns 0 when no cost time has been saved yet.
     */
    public static long getLastCostTime(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("time", Context.MODE_PRIVATE);
        return sharedPreferences.getLong("costTime", 0);
    }

    public static void saveLastCostTime(Context context, long costTime){
        if(context != null){
            SharedPreferences sharedPreferences = context.getSharedPreferences("time", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong("costTime", costTime);
            editor.apply();
        }
    }

    /**
     * Reads one card's progress from "study_time", where each key is a field name followed by the
     * card id; for example, card 42 uses "cardId42", "studyTime42" and "playTime42". Missing keys
     * fall back independently: cardId to the requested id, the times to 0, playType to 1 and
     * drawTopicTimes to 0, so a card that was never saved yields a fresh record rather than null.
     */
    public static CacheCardTime getLastStudyTime(Context context, int cardId) {

        SharedPreferences sharedPreferences = context.getSharedPreferences("study_time", Context.MODE_PRIVATE);
        CacheCardTime cacheCardTime = new CacheCardTime();
        cacheCardTime.setCardId(sharedPreferences.getInt("cardId" + cardId, cardId));
        cacheCardTime.setPlayTime(sharedPreferences.getLong("playTime" + cardId, 0));
        cacheCardTime.setStudyTime(sharedPreferences.getLong("studyTime" + cardId, 0));
        // playType is read with getLong because the five-argument save widens it to long;
        // SharedPreferences keeps the type used by put, so reading it with getInt would throw
        // ClassCastException.
        cacheCardTime.setPlayType(sharedPreferences.getLong("playType" + cardId, 1));
        cacheCardTime.setDrawTopicTimes(sharedPreferences.getInt("drawTopicTimes" + cardId, 0));
        return cacheCardTime;
    }

    /**
     * Each of the three saveLastStudyTime overloads writes only its own subset of the card's keys,
     * so calling one leaves the values written by the others in place. This overload updates
     * studyTime without touching playTime, playType or drawTopicTimes.
     */
    public static void saveLastStudyTime(Context context, int cardId, long studyTime){
        if(context != null){
            SharedPreferences sharedPreferences = context.getSharedPreferences("study_time", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("cardId"+cardId, cardId);
            editor.putLong("studyTime"+cardId, studyTime);
            editor.apply();
        }
    }

    /**
     * Writes the full playback state for the card. playType arrives as an int and is stored with
     * putLong so that getLastStudyTime's getLong can read it.
     */
    public static void saveLastStudyTime(Context context, int cardId, long studyTime , long playTime, int playType){
        if(context != null){
            SharedPreferences sharedPreferences = context.getSharedPreferences("study_time", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("cardId"+cardId, cardId);
            editor.putLong("studyTime"+cardId, studyTime);
            editor.putLong("playTime"+cardId, playTime);
            editor.putLong("playType"+cardId, playType);
            editor.apply();
        }
    }

    /**
     * Writes only the draw counter, not the cardId key; getLastStudyTime still reports the right
     * id because its cardId default is the requested id.
     */
    public static void saveLastStudyTime(Context context, int cardId, int drawTopicTimes){
        if(context != null){
            SharedPreferences sharedPreferences = context.getSharedPreferences("study_time", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("drawTopicTimes"+cardId, drawTopicTimes);
            editor.apply();
        }
    }

    /**
     * Returns an empty string when no note has been saved.
     */
    public static String getTempNote(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("temp", Context.MODE_PRIVATE);
        return sharedPreferences.getString("tempNote", "");
    }

    public static void setTempNote(Context context, String tempNote){
        if(context != null){
            SharedPreferences sharedPreferences = context.getSharedPreferences("temp", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("tempNote", tempNote);
            editor.apply();
        }
    }

    /**
     * Stores raw JSON text under a key the caller chooses in "base_data". getBaseData reads it
     * back by the same key and parses it as a JSONArray, so the text passed here has to be a JSON
     * array.
     */
    public static void saveBaseData(Context context, String json, String key){
        if(context != null){
            SharedPreferences sharedPreferences = context.getSharedPreferences("base_data", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(key, json);
            editor.apply();
        }
    }

    /**
     * The "[]" default makes an unknown or never-saved type parse to an empty array.
     */
    public static JSONArray getBaseData(Context context, String type){
        SharedPreferences sharedPreferences = context.getSharedPreferences("base_data", Context.MODE_PRIVATE);
        return JSONArray.parseArray(sharedPreferences.getString(type, "[]"));
    }

    /**
     * This flag shares the "base_data" file with saveBaseData entries under the key "first".
     * Passing "first" as a saveBaseData key would replace the boolean with a string, and
     * getIsFirst's getBoolean would then throw ClassCastException.
     */
    public static void saveIsFirst(Context context, boolean isFirst){
        if(context != null){
            SharedPreferences sharedPreferences = context.getSharedPreferences("base_data", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("first", isFirst);
            editor.apply();
        }
    }


    /**
     * Defaults to true, so a fresh install counts as the first launch until saveIsFirst(false) is
     * called. The boxed return is never null because getBoolean returns a primitive.
     */
    public static Boolean getIsFirst(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("base_data", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("first", true);
    }

    /**
     * Returns null when no plan is stored (the empty default); otherwise the saved JSON text is
     * parsed into a ProjectInfo.
     */
    public static ProjectInfo getTheDayPlan(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("temp", Context.MODE_PRIVATE);
        ProjectInfo projectInfo = null;
        String projectInfoJson = sharedPreferences.getString("plan", "");
        if(!TextUtils.isEmpty(projectInfoJson)){
            MyLog.d("getTheDayPlan", projectInfoJson);
            projectInfo = JSON.toJavaObject(JSON.parseObject(projectInfoJson), ProjectInfo.class);
        }
        return projectInfo;
    }

    /**
     * JSON.toJSON(...).toString() produces the JSON text that getTheDayPlan parses back.
     */
    public static void saveTheDayPlan(Context context, ProjectInfo projectInfo){
        if(context != null){
            SharedPreferences sharedPreferences = context.getSharedPreferences("temp", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("plan", JSON.toJSON(projectInfo).toString());
            editor.apply();
        }
    }

    /**
     * The key combines the card id with the current user's id; for example, card 5 for user 12
     * gives "cardId5userID12", so each user's first click is tracked separately. The stored value
     * is the card id itself.
     */
    public static void saveCardIsFirstTimeClick(Context context, int cardId){
        if(context != null){
            SharedPreferences sharedPreferences = context.getSharedPreferences("card_first_time_click", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("cardId"+ cardId + "userID" + MyApplication.getMyApplication().getUserInfo().getId(), cardId);
            editor.apply();
        }
    }

    /**
     * Returns true while the key holds 0, which is also the default when nothing is stored.
     * Because the saved value is the card id, a card whose id is 0 still reads back 0 after
     * saveCardIsFirstTimeClick and keeps reporting a first click.
     */
    public static boolean isCardFirstClick(Context context, int cardId){
        SharedPreferences sharedPreferences = context.getSharedPreferences("card_first_time_click", Context.MODE_PRIVATE);
        return sharedPreferences.getInt("cardId"+ cardId + "userID" + MyApplication.getMyApplication().getUserInfo().getId(), 0) == 0;
    }

    public static void setNightMode(Context context, boolean nightMode){
        if(context != null){
            SharedPreferences sharedPreferences = context.getSharedPreferences("app_view_setting", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("nightMode", nightMode);
            editor.apply();
        }
    }

    /**
     * Night mode is off until setNightMode stores true.
     */
    public static boolean isNightMode(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("app_view_setting", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("nightMode", false);
    }


    /**
     * Uses the key "textSize2", the same key getTextSize reads.
     */
    public static void setTextSize(Context context, int textSize){
        if(context != null){
            SharedPreferences sharedPreferences = context.getSharedPreferences("app_view_setting", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("textSize2", textSize);
            editor.apply();
        }
    }

    public static void setUrlType(Context context, int type){
        if(context != null){
            SharedPreferences sharedPreferences = context.getSharedPreferences("app_view_setting", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("urlType", type);
            editor.apply();
        }
    }

    /**
     * Returns -1 when setUrlType has never been called, so callers can tell "unset" apart from any
     * stored type.
     */
    public static int getUrlType(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("app_view_setting", Context.MODE_PRIVATE);
        return sharedPreferences.getInt("urlType", -1);
    }

    /**
     * Returns the stored size capped at 2, with 1 as the default; a stored 3 comes back as 2. Only
     * the upper bound is enforced, so a negative stored value is returned unchanged.
     */
    public static int getTextSize(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("app_view_setting", Context.MODE_PRIVATE);
        int num = sharedPreferences.getInt("textSize2", 1);
        if(num > 2){
            num = 2;
        }
        return num;
    }



    public static void saveTopicExportMode(Context context, int mode){
        if(context != null){
            SharedPreferences sharedPreferences = context.getSharedPreferences("app_view_setting", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("topic_export_mode", mode);
            editor.apply();
        }
    }

    /**
     * Caps the stored mode at 1, with 0 as the default. The note export mode and study mode
     * getters use the same rule, so callers see 0 or 1 unless a negative value was saved.
     */
    public static int getTopicExportMode(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("app_view_setting", Context.MODE_PRIVATE);
        int num = sharedPreferences.getInt("topic_export_mode", 0);
        if(num > 1){
            num = 1;
        }
        return num;
    }

    public static void saveNoteExportMode(Context context, int mode){
        if(context != null){
            SharedPreferences sharedPreferences = context.getSharedPreferences("app_view_setting", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("note_export_mode", mode);
            editor.apply();
        }
    }

    /**
     * Same capping as getTopicExportMode, applied to "note_export_mode".
     */
    public static int getNoteExportMode(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("app_view_setting", Context.MODE_PRIVATE);
        int num = sharedPreferences.getInt("note_export_mode", 0);
        if(num > 1){
            num = 1;
        }
        return num;
    }


    public static void saveStudyMode(Context context, int studyMode){
        if(context != null){
            SharedPreferences sharedPreferences = context.getSharedPreferences("app_view_setting", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("studyMode", studyMode);
            editor.apply();
        }
    }

    /**
     * Same capping, applied to "studyMode"; for example, a stored 5 returns 1.
     */
    public static int getStudyMode(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("app_view_setting", Context.MODE_PRIVATE);
        int num = sharedPreferences.getInt("studyMode", 0);
        if(num > 1){
            num = 1;
        }
        return num;
    }

    public static void saveAutoCheckAnswer(Context context, boolean autoCheckAnswer){
        if(context != null){
            SharedPreferences sharedPreferences = context.getSharedPreferences("app_view_setting", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("autoCheckAnswer", autoCheckAnswer);
            editor.apply();
        }
    }

    /**
     * Defaults to false: answers are not checked automatically until saveAutoCheckAnswer(true) is
     * called.
     */
    public static boolean isAutoCheckAnswer(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("app_view_setting", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("autoCheckAnswer", false);
    }


    public static void saveAutoPage(Context context, boolean autoPage){
        if(context != null){
            SharedPreferences sharedPreferences = context.getSharedPreferences("app_view_setting", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("autoPage", autoPage);
            editor.apply();
        }
    }

    /**
     * Unlike the neighbouring flags, this one defaults to true, so automatic paging is on until it
     * is turned off.
     */
    public static boolean isAutoPage(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("app_view_setting", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("autoPage", true);
    }

    public static void saveAutoRemoveError(Context context, boolean autoRemoveError){
        if(context != null){
            SharedPreferences sharedPreferences = context.getSharedPreferences("app_view_setting", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("autoRemoveError", autoRemoveError);
            editor.apply();
        }
    }

    /**
     * Defaults to false.
     */
    public static boolean isAutoRemoveError(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("app_view_setting", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("autoRemoveError", false);
    }

    /**
     * Either argument can be null to keep its stored value; for example, savePhone(ctx, null, pw)
     * updates only the password. Both values go to "app_view_setting" as strings, where getPhone
     * and getPassword read them back.
     */
    public static void savePhone(Context context, String phone, String passWord){
        if(context != null){
            SharedPreferences sharedPreferences = context.getSharedPreferences("app_view_setting", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if(phone != null){
                editor.putString("phone", phone);
            }
            if(passWord != null) {
                editor.putString("password", passWord);
            }
            editor.apply();
        }
    }

    /**
     * Returns an empty string when no phone has been stored.
     */
    public static String getPhone(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("app_view_setting", Context.MODE_PRIVATE);
        return sharedPreferences.getString("phone", "");
    }

    public static String getPassword(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("app_view_setting", Context.MODE_PRIVATE);
        return sharedPreferences.getString("password", "");
    }

    /**
     * Returns the current user's avatar only when imPhone equals the current user's phone. An
     * empty, null or different phone yields null.
     */
    public static String getUserLogoUrl(Context context, String imPhone){
        String logoUrl = MyApplication.getMyApplication().getUserInfo().getAvatar();
        if(TextUtils.isEmpty(imPhone) || !imPhone.equals(MyApplication.getMyApplication().getUserInfo().getPhone())){
            logoUrl = null;
        }
        return logoUrl;
    }

    /**
     * Stores the four ints under separate keys in "app_view_setting"; getMemorySetting returns
     * them in the same order: type, topicNum, faxue, tixing.
     */
    public static void saveMemorySetting(Context context, int type,
                                         int topicNum,
                                         int faxue,
                                         int tixing){
        if(context != null){
            SharedPreferences sharedPreferences = context.getSharedPreferences("app_view_setting", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("memorySettingType", type);
            editor.putInt("memorySettingTopicNum", topicNum);
            editor.putInt("memorySettingTopicFaxue", faxue);
            editor.putInt("memorySettingTopicTixing", tixing);
            editor.apply();
        }

    }

    /**
     * Each value falls back on its own default, so a fresh install returns {2, 10, 3, 3}, and a
     * save followed by a read returns exactly the saved four.
     */
    public static int[] getMemorySetting(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("app_view_setting", Context.MODE_PRIVATE);
        int type = sharedPreferences.getInt("memorySettingType", 2);
        int topicNum = sharedPreferences.getInt("memorySettingTopicNum", 10);
        int faxue = sharedPreferences.getInt("memorySettingTopicFaxue", 3);
        int tixing = sharedPreferences.getInt("memorySettingTopicTixing", 3);
        return new int[]{type, topicNum, faxue, tixing};
    }

    /**
     * Wraps the single stored count in a one-element array, with 0 as the default;
     * saveErrorBookSetting writes it.
     */
    public static int[] getErrorBookSetting(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("app_view_setting", Context.MODE_PRIVATE);
        int type = sharedPreferences.getInt("errorSettingTimes", 0);
        return new int[]{type};
    }

    public static void saveErrorBookSetting(Context context, int wrongTimes){
        if(context != null){
            SharedPreferences sharedPreferences = context.getSharedPreferences("app_view_setting", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("errorSettingTimes", wrongTimes);
            editor.apply();
        }
    }

    /**
     * Uses "practiceSettingTopicNum", a different key from the memory setting's topic count, so
     * the two counts are set independently.
     */
    public static void saveTopicNum(Context context, int topicNum){
        if(context != null){
            SharedPreferences sharedPreferences = context.getSharedPreferences("app_view_setting", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("practiceSettingTopicNum", topicNum);
            editor.apply();
        }
    }

    /**
     * Defaults to 10 when nothing has been saved.
     */
    public static int getTopicNum(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("app_view_setting", Context.MODE_PRIVATE);
        int topicNum = sharedPreferences.getInt("practiceSettingTopicNum", 10);
        return topicNum;
    }


    /**
     * Unlike most setters here, it has no null check on context, so a null context throws
     * NullPointerException.
     */
    public static void saveMemoryStep(Context context, int step){
        SharedPreferences sharedPreferences = context.getSharedPreferences("app_view_setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("memoryStep", step);
        editor.apply();
    }

    /**
     * Defaults to 0 when no step has been saved.
     */
    public static int getMemoryStep(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("app_view_setting", Context.MODE_PRIVATE);
        int step = sharedPreferences.getInt("memoryStep", 0);
        return step;
    }

    /**
     * The key is the current user's phone followed by "type", so each phone number gets its own
     * value in "app_type_setting". Returns -1 without reading when checkIsLogin() is false, and
     * also when nothing is stored for this phone.
     */
    public static int getAppType(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("app_type_setting", Context.MODE_PRIVATE);
        int appType = -1;
        if(MyApplication.getMyApplication().checkIsLogin()){
            appType = sharedPreferences.getInt(MyApplication.getMyApplication().getUserInfo().getPhone()+ "type", -1);
        }
        return appType;
    }

    /**
     * Builds the key from getUserInfo().getPhone() without a login check, so the value lands under
     * the key getAppType reads only when the same user is logged in at read time.
     */
    public static void setAppType(Context context, int type){
        SharedPreferences sharedPreferences = context.getSharedPreferences("app_type_setting", Context.MODE_PRIVATE);
        sharedPreferences.edit().putInt(MyApplication.getMyApplication().getUserInfo().getPhone()+ "type", type).apply();
    }

    /**
     * Keys are "feedback_data" followed by the id; for example, id 7 is stored under
     * "feedback_data7". clearFeedbackCache removes all of these at once.
     */
    public static void saveFeedback(Context context, String data, int id){
        SharedPreferences sharedPreferences = context.getSharedPreferences("feedback_data", Context.MODE_PRIVATE);
        sharedPreferences.edit().putString("feedback_data" + id, data).apply();
    }

    /**
     * Returns an empty string when no feedback is stored for this id.
     */
    public static String getFeedback(Context context, int id){
        SharedPreferences sharedPreferences = context.getSharedPreferences("feedback_data", Context.MODE_PRIVATE);
        return sharedPreferences.getString( "feedback_data"+ id, "");
    }

    public static void clearFeedbackCache(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("feedback_data", Context.MODE_PRIVATE);
        sharedPreferences.edit().clear().apply();
    }

    /**
     * Appends the note to the accumulated draft, joined by a newline; an empty draft takes the
     * note as it is. For example, a stored "a" and a new "b" give "a\nb". getSubjectiveTemNote
     * reads the result, and clearSubjectiveCopyNote resets it to "", so the next save starts a new
     * draft.
     */
    public static void saveSubjectiveTemCopyNote(Context context, String note){
        SharedPreferences sharedPreferences = context.getSharedPreferences("temp", Context.MODE_PRIVATE);
        String temNote = sharedPreferences.getString( "subjective_tem_copy_note", "");
        if(TextUtils.isEmpty(temNote)){
            temNote = note;
        }else {
            temNote = temNote+"\n"+note;
        }
        sharedPreferences.edit().putString("subjective_tem_copy_note", temNote).apply();
    }

    public static void clearSubjectiveCopyNote(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("temp", Context.MODE_PRIVATE);
        sharedPreferences.edit().putString( "subjective_tem_copy_note", "").apply();
    }

    public static String getSubjectiveTemNote(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("temp", Context.MODE_PRIVATE);
        return sharedPreferences.getString( "subjective_tem_copy_note", "");
    }

    /**
     * Same accumulate-and-join scheme as the note draft, kept under its own key
     * "subjective_tem_copy_question" with its own clear and get methods.
     */
    public static void saveSubjectiveTemCopyQuestion(Context context, String note){
        SharedPreferences sharedPreferences = context.getSharedPreferences("temp", Context.MODE_PRIVATE);
        String temNote = sharedPreferences.getString( "subjective_tem_copy_question", "");
        if(TextUtils.isEmpty(temNote)){
            temNote = note;
        }else {
            temNote = temNote+"\n"+note;
        }
        sharedPreferences.edit().putString("subjective_tem_copy_question", temNote).apply();
    }

    public static void clearSubjectiveCopyQuestion(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("temp", Context.MODE_PRIVATE);
        sharedPreferences.edit().putString( "subjective_tem_copy_question", "").apply();
    }

    public static String getSubjectiveTemQuestion(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("temp", Context.MODE_PRIVATE);
        return sharedPreferences.getString( "subjective_tem_copy_question", "");
    }

    /**
     * Keeps only one answer at a time: the value is "id" + topic id + "id" + answer, so topic 15
     * with the answer "abc" stores "id15idabc", and saving for another topic overwrites it. An
     * empty answer returns early and leaves the previous value in place. A null answer becomes "",
     * so only the prefix is written.
     */
    public static void saveMemoryAnswer(Context context, String memoryAnswer, Topic topic){
        if(context == null || topic == null || "".equals(memoryAnswer)){
            return;
        }
        if(memoryAnswer == null){
            memoryAnswer = "";
        }

        SharedPreferences sharedPreferences = context.getSharedPreferences("temp", Context.MODE_PRIVATE);
        sharedPreferences.edit().putString("tem_memory_answer", "id"+topic.getId()+"id"+ memoryAnswer).apply();
    }

    /**
     * Returns the saved answer only when the stored value starts with this topic's prefix;
     * otherwise it returns "". The trailing "id" in the prefix keeps topic 1 from matching a value
     * saved for topic 15, because "id1id" is not a prefix of "id15id...".
     */
    public static String getMemoryAnswer(Context context, Topic topic){
        if(topic == null || context == null){
            return "";
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences("temp", Context.MODE_PRIVATE);
        String memoryAnswer = sharedPreferences.getString("tem_memory_answer", "");
        if(!TextUtils.isEmpty(memoryAnswer) && memoryAnswer.startsWith("id"+topic.getId()+"id")){
            return memoryAnswer.replace("id"+topic.getId()+"id","");
        }else {
            return "";
        }
    }

    /**
     * The key is the user id and the PDF id joined by "-"; for example, user 12 and PDF 3 give
     * "12-3". Remote URLs are therefore kept per user, unlike local paths in savePdf.
     */
    public static void savePdfUrl(Context context, CoursePdf coursePdf, String url){
        UserInfo userInfo = MyApplication.getMyApplication().getUserInfo();
        SharedPreferences sharedPreferences = context.getSharedPreferences("downloadPdf_url", Context.MODE_PRIVATE);
        sharedPreferences.edit().putString( userInfo.getId() + "-" +coursePdf.getId(), url).apply();
    }

    /**
     * Returns an empty string when no URL has been saved for this user and PDF.
     */
    public static String getPdfUrl(Context context, CoursePdf coursePdf){
        UserInfo userInfo = MyApplication.getMyApplication().getUserInfo();
        SharedPreferences sharedPreferences = context.getSharedPreferences("downloadPdf_url", Context.MODE_PRIVATE);
        return sharedPreferences.getString( userInfo.getId() + "-" +coursePdf.getId() ,"");
    }

    /**
     * Maps course id, PDF id and PDF name, joined by "-", to the local file path in "downloadPdf";
     * for example, course 4 with PDF 3 named "a" gives "4-3-a". getPdfPath rebuilds the same key,
     * so the name must match the one used at save time.
     */
    public static void savePdf(Context context, Course course, CoursePdf coursePdf, String localPath){
        SharedPreferences sharedPreferences = context.getSharedPreferences("downloadPdf", Context.MODE_PRIVATE);
        sharedPreferences.edit().putString(course.getId() + "-" + coursePdf.getId() + "-" + coursePdf.getName(), localPath).apply();
    }

    public static String getPdfPath(Context context, Course course, CoursePdf coursePdf){
        SharedPreferences sharedPreferences = context.getSharedPreferences("downloadPdf", Context.MODE_PRIVATE);
        return sharedPreferences.getString( course.getId() + "-" + coursePdf.getId() + "-" + coursePdf.getName(),"");
    }

    /**
     * Takes the full stored key directly, such as one taken from getAllPdfPath, rather than
     * rebuilding it from course and PDF.
     */
    public static void deletePdfPath(Context context, String key){
        SharedPreferences sharedPreferences = context.getSharedPreferences("downloadPdf", Context.MODE_PRIVATE);
        sharedPreferences.edit().remove(key).apply();
    }
    /**
     * The unchecked cast holds only as long as every entry in "downloadPdf" is a String, which is
     * the case for entries written through savePdf.
     */
    public static Map<String, String> getAllPdfPath(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("downloadPdf", Context.MODE_PRIVATE);
        return  (Map<String, String>) sharedPreferences.getAll();
    }

    /**
     * Clears every saved URL, then checks each stored local path and removes the entries whose
     * file no longer exists on disk; entries whose files still exist are kept. Each removal is
     * applied through its own editor.
     */
    public static void cleanPdf(Context context){
        SharedPreferences sharedPreferences1 = context.getSharedPreferences("downloadPdf_url", Context.MODE_PRIVATE);
        sharedPreferences1.edit().clear().apply();

        SharedPreferences sharedPreferences = context.getSharedPreferences("downloadPdf", Context.MODE_PRIVATE);
        Map<String,?> keys=sharedPreferences.getAll();
        for (String key : keys.keySet()) {
            Object value = keys.get(key);
            if(value instanceof String){
                File file = new File((String)value);
                if(!file.exists()){
                    sharedPreferences.edit().remove(key).apply();
                }
            }
        }
    }

    /**
     * Stores the URL in "temp"; a null context makes the call do nothing.
     */
    public static void saveWelcomeUrl(Context context, String url){
        if(context != null){
            SharedPreferences sharedPreferences = context.getSharedPreferences("temp", Context.MODE_PRIVATE);
            sharedPreferences.edit().putString("welcome_url", url).apply();
        }
    }

    /**
     * Returns an empty string when no welcome URL has been saved.
     */
    public static String getWelcomeUrl(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("temp", Context.MODE_PRIVATE);
        return sharedPreferences.getString("welcome_url", "");
    }

    /**
     * Stores the mute flag per group id under "silentGroup" followed by the id.
     */
    public static void saveSilentGroup(Context context, String id, boolean isSilent){
        SharedPreferences sharedPreferences = context.getSharedPreferences("IMGroupSetting", Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean("silentGroup"+id, isSilent).apply();
    }

    /**
     * Groups that were never set read as not silent.
     */
    public static boolean isGroupSilent(Context context, String id){
        SharedPreferences sharedPreferences = context.getSharedPreferences("IMGroupSetting", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("silentGroup"+id, false);
    }
    //获取键盘高度
    public static int getKeyboardHeight(Context context){
        // When no height has been saved, returns 72% of the screen width, truncated by the cast;
        // for example, a width of 1080 gives 777.
        SharedPreferences sharedPreferences = context.getSharedPreferences("app_view_setting", Context.MODE_PRIVATE);
        return sharedPreferences.getInt("keyboardHeight", (int) (DeviceUtil.getScreenWidth(context) * 0.72));
    }
    //保存键盘高度
    public static void saveKeyboardHeight(Context context, int height){
        SharedPreferences sharedPreferences = context.getSharedPreferences("app_view_setting", Context.MODE_PRIVATE);
        sharedPreferences.edit().putInt("keyboardHeight", height).apply();
    }

    /**
     * Returns 0 when nothing has been recorded, which is earlier than any real timestamp, so every
     * message time compares as newer.
     */
    public static long getLastReadSystemMsgTime(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("app_view_setting", Context.MODE_PRIVATE);
        return sharedPreferences.getLong("lastReadSystemMsgTime", 0);
    }

    public static void saveLastReadSystemMsgTime(Context context, long lastReadSystemMsgTime) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("app_view_setting", Context.MODE_PRIVATE);
        sharedPreferences.edit().putLong("lastReadSystemMsgTime", lastReadSystemMsgTime).apply();
    }

    /**
     * Defaults to false.
     */
    public static boolean isTingTongMode(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("app_view_setting", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("isTingTongMode", false);
    }

    public static void saveTingTongMode(Context context, boolean isTingTongMode){
        SharedPreferences sharedPreferences = context.getSharedPreferences("app_view_setting", Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean("isTingTongMode", isTingTongMode).apply();
    }

    /**
     * Draft chat text is keyed by "tempChat" followed by cid and then cid2, so the same two ids in
     * the opposite order generally give a different key.
     */
    public static String getTempChatString(Context context, String cid, String cid2){
        SharedPreferences sharedPreferences = context.getSharedPreferences("temp", Context.MODE_PRIVATE);
        return sharedPreferences.getString("tempChat"+cid+cid2, "");
    }
    /**
     * An empty s is stored as it is; it does not remove the key, but it reads back the same as an
     * unset draft.
     */
    public static void saveTempChatString(Context context, String cid, String cid2, String s){
        SharedPreferences sharedPreferences = context.getSharedPreferences("temp", Context.MODE_PRIVATE);
        sharedPreferences.edit().putString("tempChat"+cid+cid2, s).apply();
    }

    /**
     * Saves the whole list as a single JSON array string, which replaces the previous history
     * rather than merging with it.
     */
    public static void saveSearchHistory(Context context, List<String> his){
        SharedPreferences sharedPreferences = context.getSharedPreferences("temp", Context.MODE_PRIVATE);
        sharedPreferences.edit().putString("history", JSON.toJSONString(his)).apply();
    }
    /**
     * Returns an empty ArrayList when nothing is stored; otherwise it returns the list fastjson
     * builds from the saved array text.
     */
    public static List<String> getSearchHistory(Context context){
        List<String> res=new ArrayList<>();
        SharedPreferences sharedPreferences = context.getSharedPreferences("temp", Context.MODE_PRIVATE);
        String s=sharedPreferences.getString("history", "");
        if(!TextUtils.isEmpty(s)){
            res=JSON.parseArray(s,String.class);
        }
        return res;
    }

}
