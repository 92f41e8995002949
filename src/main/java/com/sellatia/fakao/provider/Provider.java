/*
 * Exposes one SQLite database through a ContentProvider. A UriMatcher turns each collection URI
 * into a code, and each CRUD method switches on that code to pick a table before calling the
 * DBHelper's database. DBHelper owns the schema: it creates nine tables on first open and rebuilds
 * chosen tables when the stored version is older than 21. insert, update and delete notify
 * observers of the request URI after writing, so cursors watching it can reload. Selections and
 * arguments pass through unchanged, with no filtering added here.
 */
package com.sellatia.fakao.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.sellatia.fakao.log.MyLog;

import static com.sellatia.fakao.provider.Constant.*;

public class Provider extends ContentProvider {

    private static final String TAG = "Provider";

    /**
     * Match codes returned by uriMatcher. The switches in query, insert, delete and update depend
     * on these staying distinct, and 0 through 8 never collide with UriMatcher.NO_MATCH, which is
     * -1.
     */
    public static final int NEWS_LIST = 0;

    public static final int TAG_LIST = 1;

    public static final int COURSE_LIST = 2;

    public static final int CHAPTERS_LIST = 3;

    public static final int CARDS_LIST = 4;

    public static final int CACHE_DRAW_TOPIC = 5;

    public static final int PRACTICE_CATEGORY = 6;

    public static final int CACHE_DRAW_SUBJECTIVE = 7;

    public static final int GROUP_FILE = 8;

    /**
     * Shared static matcher, filled once in the static block below. A URI matching no pattern
     * returns NO_MATCH and falls past every switch case, leaving the table unset.
     */
    public static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI(AUTHORITY, "news", NEWS_LIST);
        uriMatcher.addURI(AUTHORITY, "tags", TAG_LIST);
        uriMatcher.addURI(AUTHORITY, "courses", COURSE_LIST);
        uriMatcher.addURI(AUTHORITY, "chapters", CHAPTERS_LIST);
        uriMatcher.addURI(AUTHORITY, "cards", CARDS_LIST);
        uriMatcher.addURI(AUTHORITY, "cache_draw_topic", CACHE_DRAW_TOPIC);
        uriMatcher.addURI(AUTHORITY, "practice_category", PRACTICE_CATEGORY);
        uriMatcher.addURI(AUTHORITY, "cache_draw_subjective", CACHE_DRAW_SUBJECTIVE);
        uriMatcher.addURI(AUTHORITY, "group_file", GROUP_FILE);
    }

    /**
     * Set in onCreate and used by the CRUD methods without a null check. They rely on the
     * ContentProvider lifecycle calling onCreate first.
     */
    private DBHelper mDbHelper;

    @Override
    public boolean onCreate() {
        // Constructing the helper does not open the database; the file is created or upgraded on
        // the first getWritableDatabase call in a CRUD method.
        mDbHelper = new DBHelper(getContext());
        return false;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Sets the matched table on a SQLiteQueryBuilder and runs the caller's projection, selection,
     * arguments and sort order against it, with no grouping or having clause. The caller owns the
     * returned cursor and must close it.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // A writable handle is used even for reads. SQLiteOpenHelper keeps it open, so repeated
        // calls reuse one database.
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        SQLiteQueryBuilder sb = new SQLiteQueryBuilder();
        Cursor cursor = null;
        int flag = uriMatcher.match(uri);
        String where = null;
        switch (flag){
            case NEWS_LIST:
                sb.setTables(NEWS_TABLE);
                where = selection;
                break;
            case TAG_LIST:
                sb.setTables(TAGS_TABLE);
                where = selection;
                break;
            case COURSE_LIST:
                sb.setTables(COURSES_TABLE);
                where = selection;
                break;
            case CHAPTERS_LIST:
                sb.setTables(CHAPTERS_TABLE);
                where = selection;
                break;
            case CARDS_LIST:
                sb.setTables(CARDS_TABLE);
                where = selection;
                break;
            case CACHE_DRAW_TOPIC:
                sb.setTables(CACHE_DRAW_TOPIC_TABLE);
                where = selection;
                break;
            case PRACTICE_CATEGORY:
                sb.setTables(PRACTICE_CATEGORY_TABLE);
                where = selection;
                break;
            case CACHE_DRAW_SUBJECTIVE:
                sb.setTables(CACHE_DRAW_SUBJECTIVE_TABLE);
                where = selection;
                break;
            case GROUP_FILE:
                sb.setTables(GROUP_FILE_TABLE);
                where = selection;
                break;
        }
        if (flag == COURSE_LIST){
            cursor = sb.query(db, projection, where, selectionArgs,
                    null, null, sortOrder);
        }else {
            cursor = sb.query(db, projection, where, selectionArgs,
                    null, null, sortOrder);
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = 0;
        Uri insertUri = null;
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int flag = uriMatcher.match(uri);
        String table = null;
        switch (flag){
            case NEWS_LIST:
                table = NEWS_TABLE;
                break;
            case TAG_LIST:
                table = TAGS_TABLE;
                break;
            case COURSE_LIST:
                table = COURSES_TABLE;
                break;
            case CHAPTERS_LIST:
                table = CHAPTERS_TABLE;
                break;
            case CARDS_LIST:
                table = CARDS_TABLE;
                break;
            case CACHE_DRAW_TOPIC:
                table = CACHE_DRAW_TOPIC_TABLE;
                break;
            case PRACTICE_CATEGORY:
                table = PRACTICE_CATEGORY_TABLE;
                break;
            case CACHE_DRAW_SUBJECTIVE:
                table = CACHE_DRAW_SUBJECTIVE_TABLE;
                break;
            case GROUP_FILE:
                table = GROUP_FILE_TABLE;
                break;
        }
        // Courses use a plain insert, so every call adds a new row even when the id column
        // repeats. _ID is the column that receives NULL if values is empty.
        if (flag == COURSE_LIST){
            id = db.insert(table,
                    _ID, values);
        }else {
            // Other tables use replace, which is INSERT OR REPLACE: a row is replaced only when
            // the new values hit a uniqueness constraint. In these schemas only _id is unique, so
            // values without _id add a new row. ID is the null-column hack for empty values.
            id = db.replace(table,
                    ID, values);
        }
        // Both write calls return -1 on failure, and that value is appended unchanged, giving a
        // URI ending in /-1.
        insertUri = ContentUris.withAppendedId(uri,
                id);
        // The notification goes out after either write path, whatever id was returned.
        getContext().getContentResolver().notifyChange(uri, null);
        return insertUri;
    }

    /**
     * Deletes rows of the matched table that fit selection and returns the library's count. A null
     * selection removes every row, but the library then reports 0; passing "1" removes all rows
     * and returns the real count.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int flag = uriMatcher.match(uri);
        String table = null;
        String where = null;
        switch (flag){
            case NEWS_LIST:
                table = NEWS_TABLE;
                where = selection;
                break;
            case TAG_LIST:
                table = TAGS_TABLE;
                where = selection;
                break;
            case COURSE_LIST:
                table = COURSES_TABLE;
                where = selection;
                break;
            case CHAPTERS_LIST:
                table = CHAPTERS_TABLE;
                where = selection;
                break;
            case CARDS_LIST:
                table = CARDS_TABLE;
                where = selection;
                break;
            case CACHE_DRAW_TOPIC:
                table = CACHE_DRAW_TOPIC_TABLE;
                where = selection;
                break;
            case PRACTICE_CATEGORY:
                table = PRACTICE_CATEGORY_TABLE;
                where = selection;
                break;
            case CACHE_DRAW_SUBJECTIVE:
                table = CACHE_DRAW_SUBJECTIVE_TABLE;
                where = selection;
                break;
            case GROUP_FILE:
                table = GROUP_FILE_TABLE;
                where = selection;
                break;
        }
        int id = db.delete(table, where, selectionArgs);
        // Observers are notified even when no row matched.
        getContext().getContentResolver().notifyChange(uri, null);
        return id;
    }

    /**
     * Applies values to rows of the matched table that fit selection and returns how many rows
     * changed. A null selection updates every row, so narrowing to one row takes a selection such
     * as id=? with that row's id as the argument.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int flag = uriMatcher.match(uri);
        String table = null;
        String where = null;
        switch (flag){
            case NEWS_LIST:
                table = NEWS_TABLE;
                where = selection;
                break;
            case TAG_LIST:
                table = TAGS_TABLE;
                where = selection;
                break;
            case COURSE_LIST:
                table = COURSES_TABLE;
                where = selection;
                break;
            case CHAPTERS_LIST:
                table = CHAPTERS_TABLE;
                where = selection;
                break;
            case CARDS_LIST:
                table = CARDS_TABLE;
                where = selection;
                break;
            case CACHE_DRAW_TOPIC:
                table = CACHE_DRAW_TOPIC_TABLE;
                where = selection;
                break;
            case PRACTICE_CATEGORY:
                table = PRACTICE_CATEGORY_TABLE;
                where = selection;
                break;
            case CACHE_DRAW_SUBJECTIVE:
                table = CACHE_DRAW_SUBJECTIVE_TABLE;
                where = selection;
                break;
            case GROUP_FILE:
                table = GROUP_FILE_TABLE;
                where = selection;
                break;
        }
        int id = db.update(table, values, where, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return id;
    }

    /**
     * Owns the schema of temp.db. SQLiteOpenHelper calls onCreate when the database has no stored
     * version and onUpgrade when the stored version is below DATABASE_VERSION, then records the
     * new version.
     */
    public class DBHelper extends SQLiteOpenHelper{

        private static final String DATABASE_NAME = "temp.db";
        /**
         * Raising this number is what makes onUpgrade run on existing installs. A schema change
         * made in onCreate alone reaches only new installs.
         */
        private static final int DATABASE_VERSION = 21;

        public DBHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            MyLog.d("zch","db onCreate");
            // Every table starts with an autoincrement _id primary key. Other columns carry
            // defaults, so an insert that omits a column stores 0 for integers and NULL for text,
            // except the two courses columns that default to 2.
            String sqdb1 = "CREATE TABLE " + TAGS_TABLE + " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    ID + " INTEGER DEFAULT 0," + POSITION + " INTEGER DEFAULT 0," +
                    NAME + " TEXT DEFAULT NULL," + TYPE + " INTEGER DEFAULT 0);";
            db.execSQL(sqdb1);

            String sqdb2 = "CREATE TABLE " + NEWS_TABLE + " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    ID + " INTEGER DEFAULT 0," + PIC + " TEXT DEFAULT NULL," +
                    URL + " TEXT DEFAULT NULL);";
            db.execSQL(sqdb2);

            // The same statement is repeated in the version 19 upgrade step; the two must match so
            // new and upgraded installs get the same columns.
            String sqdb3 = "CREATE TABLE " + COURSES_TABLE + " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    ID + " INTEGER DEFAULT 0," + TAG_ID + " INTEGER DEFAULT 0," +
                    TYPE + " INTEGER DEFAULT 0," + NAME + " TEXT DEFAULT NULL," +
                    TEACHER + " TEXT DEFAULT NULL," + COVER + " TEXT DEFAULT NULL," +
                    LEARN_NUM + " INTEGER DEFAULT 0," + IS_VIP + " INTEGER DEFAULT 2," +
                    IS_SUBJECTIVE + " INTEGER DEFAULT 2);";
            db.execSQL(sqdb3);

            String sqdb4 = "CREATE TABLE " + CHAPTERS_TABLE + " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    ID + " INTEGER DEFAULT 0," + COURSE_ID + " INTEGER DEFAULT 0," +
                    NAME + " TEXT DEFAULT NULL);";
            db.execSQL(sqdb4);

            // Cards keep both course_id and chapter_id, so card rows can be selected by either
            // without joining the chapters table.
            String sqdb5 = "CREATE TABLE " + CARDS_TABLE + " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    ID + " INTEGER DEFAULT 0," + CHAPTER_ID + " INTEGER DEFAULT 0," +
                    USER_ID + " INTEGER DEFAULT 0," + COURSE_ID + " INTEGER DEFAULT 0," +
                    NAME + " TEXT DEFAULT NULL," + AUDIO_URL + " TEXT DEFAULT NULL," +
                    VIDEO_URL + " TEXT DEFAULT NULL," + RICH_TEXT + " TEXT DEFAULT NULL," +
                    LOCAL_AUDIO_URL + " TEXT DEFAULT NULL," + LOCAL_VIDEO_URL + " TEXT DEFAULT NULL," +
                    CACHE + " INTEGER DEFAULT 0," + LOCAL_STUDY_TIME + " INTEGER DEFAULT 0," +
                    LOCAL_PLAY_TIME + " INTEGER DEFAULT 0," + POSITION + " INTEGER DEFAULT 0," +
                    STATUS + " INTEGER DEFAULT 0);";
            db.execSQL(sqdb5);

            // Answer rows are keyed by category, paper, exam and topic ids, none of them unique,
            // so repeated replace calls without _id accumulate rows.
            String sqdb6 = "CREATE TABLE " + CACHE_DRAW_TOPIC_TABLE + " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    CATEGORY_ID + " INTEGER DEFAULT 0," + PAPER_ID + " INTEGER DEFAULT 0," +
                    EXAM_ID + " INTEGER DEFAULT 0," + TOPIC_NUM + " INTEGER DEFAULT 0," +
                    TOPIC_ID + " INTEGER DEFAULT 0," + ANSWER + " TEXT DEFAULT NULL," +
                    GOALS + " INTEGER DEFAULT 0," + IS_CORRECT + " INTEGER DEFAULT 0," +
                    CARD_ID + " INTEGER DEFAULT 0," + NOTE + " INTEGER DEFAULT 0);";
            db.execSQL(sqdb6);

            // Stores the categories as one text value per row in category_json_array rather than
            // as one row per category.
            String sqdb7 = "CREATE TABLE " + PRACTICE_CATEGORY_TABLE + " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    CATEGORY_JSON_ARRAY + " TEXT DEFAULT NULL);";
            db.execSQL(sqdb7);

            String sqdb8 = "CREATE TABLE " + CACHE_DRAW_SUBJECTIVE_TABLE + " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    SUBJECTIVE_ID + " INTEGER DEFAULT 0," + CATEGORY_ID + " INTEGER DEFAULT 0," +
                    SUBJECTIVE_ANSWER + " TEXT DEFAULT NULL);";
            db.execSQL(sqdb8);

            // The same statement is repeated in the version 21 upgrade step and must stay
            // identical to it.
            String sqdb9 = "CREATE TABLE " + GROUP_FILE_TABLE + " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    PID + " INTEGER DEFAULT 0," + ID + " INTEGER DEFAULT 0," +
                    GID + " TEXT DEFAULT NULL," + URL + " TEXT DEFAULT NULL," +
                    NAME + " TEXT DEFAULT NULL);";
            db.execSQL(sqdb9);
        }

        /**
         * Steps run from the oldest and build on each other. From version 20 only the group file
         * table is rebuilt; from 17 the subjective cache, courses and group file tables are
         * rebuilt. Each rebuild discards that table's rows, and tables not named in a step keep
         * their data.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Below 16, seven tables are dropped and onCreate recreates the full schema. The later
            // steps still run because their conditions also hold, so three of those fresh tables
            // are dropped and created again.
            if (oldVersion < 16){
                db.execSQL("DROP TABLE IF EXISTS " + NEWS_TABLE);
                db.execSQL("DROP TABLE IF EXISTS " + TAGS_TABLE);
                db.execSQL("DROP TABLE IF EXISTS " + COURSES_TABLE);
                db.execSQL("DROP TABLE IF EXISTS " + CHAPTERS_TABLE);
                db.execSQL("DROP TABLE IF EXISTS " + CARDS_TABLE);
                db.execSQL("DROP TABLE IF EXISTS " + CACHE_DRAW_TOPIC_TABLE);
                db.execSQL("DROP TABLE IF EXISTS " + PRACTICE_CATEGORY_TABLE);
                onCreate(db);
            }
            MyLog.d("zch","old=" + oldVersion + "  new=" + newVersion);
            if (oldVersion < 18){
                db.execSQL("DROP TABLE IF EXISTS " + CACHE_DRAW_SUBJECTIVE_TABLE);
                String sqdb = "CREATE TABLE " + CACHE_DRAW_SUBJECTIVE_TABLE + " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                        SUBJECTIVE_ID + " INTEGER DEFAULT 0," + CATEGORY_ID + " INTEGER DEFAULT 0," +
                        SUBJECTIVE_ANSWER + " TEXT DEFAULT NULL);";
                db.execSQL(sqdb);
            }
            // Courses are rebuilt rather than altered, so cached course rows are lost, and is_vip
            // and is_subjective default to 2 for rows inserted afterwards.
            if (oldVersion < 19){
                db.execSQL("DROP TABLE IF EXISTS " + COURSES_TABLE);
                String sqdb3 = "CREATE TABLE " + COURSES_TABLE + " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                        ID + " INTEGER DEFAULT 0," + TAG_ID + " INTEGER DEFAULT 0," +
                        TYPE + " INTEGER DEFAULT 0," + NAME + " TEXT DEFAULT NULL," +
                        TEACHER + " TEXT DEFAULT NULL," + COVER + " TEXT DEFAULT NULL," +
                        LEARN_NUM + " INTEGER DEFAULT 0," + IS_VIP + " INTEGER DEFAULT 2," +
                        IS_SUBJECTIVE + " INTEGER DEFAULT 2);";
                db.execSQL(sqdb3);
            }
            if (oldVersion < 21){
                db.execSQL("DROP TABLE IF EXISTS " + GROUP_FILE_TABLE);
                String sqdb = "CREATE TABLE " + GROUP_FILE_TABLE + " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                        PID + " INTEGER DEFAULT 0," + ID + " INTEGER DEFAULT 0," +
                        GID + " TEXT DEFAULT NULL," + URL + " TEXT DEFAULT NULL," +
                        NAME + " TEXT DEFAULT NULL);";
                db.execSQL(sqdb);
            }
        }
    }
}
