/*
 * Gathers the string, Uri and int constants that the provider package shares: SQLite table and
 * column names, content URIs built on one authority, action strings and numeric codes. Provider
 * imports them statically, so each table name, its URI path and its column names must stay in step
 * with the CREATE statements there. Changing a column string renames the column for new databases
 * only. Existing installs keep the old schema until the helper's version is raised and its upgrade
 * path rebuilds that table.
 */
package com.sellatia.fakao.provider;

import android.net.Uri;

public class Constant {

    public static final String AUTHORITY = "com.sellatia.fakao.provider";

    /**
     * Name of the autoincrement integer primary key in every table. It is distinct from ID, which
     * is a plain integer column defaulting to 0 with no uniqueness constraint.
     */
    public static final String _ID = "_id";

    public static final String ID = "id";

    public static final String POSITION = "position";

    public static final String NAME = "name";

    /**
     * The only data column of the practice category table besides _id, declared TEXT.
     */
    public static final String CATEGORY_JSON_ARRAY = "category_json_array";

    public static final String PIC = "pic";

    public static final String URL = "url";

    public static final String TYPE = "type";

    public static final String TEACHER = "teacher";

    /**
     * Table names end in _table while the matching URI paths drop that suffix, for example
     * news_table and /news; Provider maps one to the other in its switch statements.
     */
    public static final String NEWS_TABLE = "news_table";

    public static final Uri NEWS_URI = Uri.parse("content://" + AUTHORITY + "/news");

    public static final String TAGS_TABLE = "tags_table";

    public static final Uri TAGS_URI = Uri.parse("content://" + AUTHORITY + "/tags");

    public static final String COVER = "cover";

    public static final Uri COURSES_URI = Uri.parse("content://" + AUTHORITY + "/courses");

    /**
     * IS_VIP and IS_SUBJECTIVE default to 2 in the courses table, unlike the other integer
     * columns, so a course row inserted without them reads back 2.
     */
    public static final String IS_VIP = "is_vip";

    public static final String AUDIO_URL = "audio_url";

    public static final String VIDEO_URL = "video_url";

    /**
     * The column name is the literal camel-case string learnNum, and any SQL built from this
     * constant uses that spelling.
     */
    public static final String LEARN_NUM = "learnNum";

    public static final String RICH_TEXT = "rich_text";

    public static final String COURSES_TABLE = "courses_table";

    public static final String CACHE = "cache";

    public static final String CHAPTERS_TABLE = "chapters_table";

    public static final String CHAPTER_ID = "chapter_id";

    public static final Uri CHAPTERS_URI = Uri.parse("content://" + AUTHORITY + "/chapters");

    public static final String COURSE_ID = "course_id";

    /**
     * LOCAL_AUDIO_URL and LOCAL_VIDEO_URL are separate TEXT columns in the cards table beside
     * AUDIO_URL and VIDEO_URL, so a card row holds four address columns.
     */
    public static final String LOCAL_AUDIO_URL = "local_audio_url";

    public static final String LOCAL_VIDEO_URL = "local_video_url";

    public static final String LOCAL_STUDY_TIME = "local_study_time";

    public static final String USER_ID = "user_id";

    public static final String LOCAL_PLAY_TIME = "local_play_time";

    public static final Uri CARDS_URI = Uri.parse("content://" + AUTHORITY + "/cards");

    public static final String CARDS_TABLE = "cards_table";

    public static final String STATUS = "status";

    public static final String CACHE_DRAW_TOPIC_TABLE = "cache_draw_topic_table";

    /**
     * Named with a _URL suffix but typed Uri, as are PRACTICE_CATEGORY_URL,
     * CACHE_DRAW_SUBJECTIVE_URL and GROUP_FILE_URL; the path cache_draw_topic lacks the table's
     * _table suffix.
     */
    public static final Uri CACHE_DRAW_TOPIC_URL = Uri.parse("content://" + AUTHORITY + "/cache_draw_topic");

    public static final String CATEGORY_ID = "category_id";

    public static final String PAPER_ID = "paper_id";

    public static final String EXAM_ID = "exam_id";

    public static final String TOPIC_NUM = "topic_num";

    public static final String TOPIC_ID = "topic_id";

    public static final String ANSWER = "answer";

    public static final String GOALS = "goals";

    public static final String IS_CORRECT = "is_correct";

    public static final String CARD_ID = "card_id";

    public static final String NOTE = "note";

    public static final String PRACTICE_CATEGORY_TABLE = "practice_category_table";

    public static final Uri PRACTICE_CATEGORY_URL = Uri.parse("content://" + AUTHORITY + "/practice_category");

    public static final String Default_Teacher_Appraise_KEY = "default_teacher_appraise";

    public static final String BASE_KEY = "司考基础";

    public static final String TIME_KEY = "复习时间";

    public static final String YEAR_KEY = "出题年份";

    public static final String TOPIC_RATE = "topic_rate";

    public static final String SUBJECTIVE_ID = "subjective_id";

    public static final String SUBJECTIVE_ANSWER = "subjective_answer";

    public static final String IS_SUBJECTIVE = "is_subjective";

    public static final String CACHE_DRAW_SUBJECTIVE_TABLE = "cache_draw_subjective_table";

    public static final Uri CACHE_DRAW_SUBJECTIVE_URL = Uri.parse("content://" + AUTHORITY + "/cache_draw_subjective");

    /**
     * Column of the courses table, spelled tagId in camel case like LEARN_NUM.
     */
    public static final String TAG_ID = "tagId";

    public static final String GROUP_FILE_TABLE = "group_file_table";

    public static final Uri GROUP_FILE_URL = Uri.parse("content://" + AUTHORITY + "/group_file");

    /**
     * PID, ID and GID are the group file columns: pid and id are integers defaulting to 0, while
     * gid is declared TEXT.
     */
    public static final String PID = "pid";

    public static final String GID = "gid";

    /**
     * Each action string is the prefix com.sellatia.fakao.action. plus the constant's own name,
     * which keeps the values distinct as long as the names stay distinct.
     */
    public static final String ACTION_LOGIN_SUCCESS = "com.sellatia.fakao.action.ACTION_LOGIN_SUCCESS";
    public static final String ACTION_WECHAT_AUTH = "com.sellatia.fakao.action.ACTION_WECHAT_AUTH";
    public static final String ACTION_WECHAT_LOGIN_SUCCESS = "com.sellatia.fakao.action.ACTION_WECHAT_LOGIN_SUCCESS";
    public static final String ACTION_ADD_SUBJECTIVE_NOTE = "com.sellatia.fakao.action.ACTION_ADD_SUBJECTIVE_NOTE";
    public static final String ACTION_STUDY_CARD_COMPLETE = "com.sellatia.fakao.action.ACTION_STUDY_CARD_COMPLETE";
    public static final String ACTION_MEDIA_BUTTON = "com.sellatia.fakao.action.ACTION_MEDIA_BUTTON";
    public static final String ACTION_STUDY_CONTINUE = "com.sellatia.fakao.action.ACTION_STUDY_CONTINUE";
    public static final String ACTION_REFRESH_UNREAD_COUNT = "com.sellatia.fakao.action.ACTION_REFRESH_UNREAD_COUNT";
    public static final String ACTION_REFRESH_LIST_FOCUS = "com.sellatia.fakao.action.ACTION_REFRESH_LIST_FOCUS";
    public static final String ACTION_REFRESH_STUDYING = "com.sellatia.fakao.action.ACTION_REFRESH_STUDYING";
    public static final String ACTION_VIEW_MODE_CHANGE = "com.sellatia.fakao.action.ACTION_VIEW_MODE_CHANGE";
    public static final String ACTION_REFRESH_GROUP_MEMBER = "com.sellatia.fakao.action.ACTION_REFRESH_GROUP_MEMBER";
    public static final String ACTION_DELETE_ARTICLE = "com.sellatia.fakao.action.ACTION_DELETE_ARTICLE";
    public static final String ACTION_DELETE_REPLY = "com.sellatia.fakao.action.ACTION_DELETE_REPLY";
    public static final String ACTION_REFRESH_PLANT_BY_ID = "com.sellatia.fakao.action.ACTION_REFRESH_PLANT_BY_ID";
    public static final String ACTION_IM_ADD_NEW_MSG = "com.sellatia.fakao.action.ACTION_IM_ADD_NEW_MSG";
    public static final String ACTION_IM_MESSAGE_REVOKE = "com.sellatia.fakao.action.ACTION_IM_MESSAGE_REVOKE";
    public static final String ACTION_IM_FRIEND_CHANGE = "com.sellatia.fakao.action.ACTION_IM_FRIEND_CHANGE";
    public static final String ACTION_IM_GET_FRIEND_DONE = "com.sellatia.fakao.action.ACTION_IM_GET_FRIEND_DONE";
    public static final String ACTION_IM_GET_MEMBER_DONE = "com.sellatia.fakao.action.ACTION_IM_GET_MEMBER_DONE";
    public static final String ACTION_GET_GROUP_LIST_SUCCESS = "com.sellatia.fakao.action.ACTION_GET_GROUP_LIST_SUCCESS";
    public static final String ACTION_READ_STATION_MSG = "com.sellatia.fakao.action.ACTION_READ_STATION_MSG";
    public static final String ACTION_CACHE_CHANGE = "com.sellatia.fakao.action.ACTION_CACHE_CHANGE";
    public static final String ACTION_MEMORY_DEGREE_CHANGE = "com.sellatia.fakao.action.ACTION_MEMORY_DEGREE_CHANGE";
    public static final String ACTION_REFRESH_MSG_COUNT = "com.sellatia.fakao.action.ACTION_REFRESH_MSG_COUNT";
    public static final String ACTION_SCROLL_TOP_POST_LIST = "com.sellatia.fakao.action.ACTION_SCROLL_TOP_POST_LIST";
    public static final String ACTION_MESSAGE_NUM = "com.sellatia.fakao.action.ACTION_MESSAGE_NUM";

    //code
    public static final int CODE_CAMERA = 1001;
    /**
     * Together with CODE_CAMERA above, these values run consecutively from 1001 to 1026 with no
     * repeats, so any one code can be told apart from the rest.
     */
    public static final int CODE_ALBUM = 1002;
    public static final int CODE_FILE_BROWSER = 1003;
    public static final int GROUP_MANAGE = 1004;
    public static final int GROUP_DETAIL = 1005;
    public static final int CODE_MULTI_ALBUM = 1006;
    public static final int CODE_CHAT_ACTIVITY = 1007;
    public static final int CODE_TRANSSEND = 1008;
    public static final int CODE_ADD_GROUP_MEMBER = 1009;
    public static final int CODE_ADD_FRIEND_GROUP_MEMBER = 1010;
    public static final int CODE_CHOOSE_FRIEND = 1011;
    public static final int CODE_CHOOSE_GROUP = 1012;
    public static final int CODE_CHOOSE_SEARCH_FRIEND = 1013;
    public static final int CODE_CREATE_GROUP = 1014;
    public static final int CODE_CREATE_GROUP_ACTION = 1015;
    public static final int CODE_AT_MEMBER = 1016;
    public static final int CODE_VOICE_CALL = 1017;
    public static final int CODE_CHOOSE_TO_SPEAK = 1018;
    public static final int CODE_CHOOSE_COLLECTION_TO_SEND = 1019;
    public static final int CODE_CATEGORY_FILE_CHOOSE = 1020;
    public static final int CODE_PUBLISH_SEARCH_TOPIC = 1021;
    public static final int CODE_CHOOSE_LABEL = 1022;
    public static final int CODE_ADD_REPLY = 1023;
    public static final int CODE_CHANGE_GOOD = 1024;
    public static final int CODE_CHANGE_GOOD_AND_REPLY = 1025;
    public static final int CODE_REFRESH_POST = 1026;


}
