/*
 * Defines the SQLite schema for matches, battle types and battle statuses and maps URI paths to a
 * per-table handler. Each nested TableHandler subclass supplies a name, its physical table and a
 * projection map built once when the class loads. findHandler picks one of three shared handler
 * instances by exact path string. onCreate builds the three tables and two unique indexes, and
 * onUpgrade reruns it for databases older than version 2, relying on the IF NOT EXISTS clauses so
 * existing tables and rows stay in place.
 */
package com.zebra.android.data;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import com.zebra.android.data.BattleContract.BattleStatusColumns;
import com.zebra.android.data.BattleContract.BattleTypeColumns;
import com.zebra.android.data.BattleContract.MatchColumns;

import hk.taldazo.common.data.TableHandler;
import hk.taldazo.common.data.TableModule;

import java.util.HashMap;
import java.util.Map;

public class BattleDatabase implements TableModule {

    /**
     * Handler for the match table. getTable ignores its Uri, so every request routed here resolves
     * to TB_BATTLE.
     */
    static class MatchTable extends TableHandler {

        /**
         * Static, so the map is built once when the class loads, and getProjectionMap returns this
         * same instance to every caller.
         */
        private static Map<String, String> PROJECTION_MAP = buildProjectionMap();

        /**
         * Every entry maps a column name to itself. The map holds 29 entries: _ID plus each
         * MatchColumns constant. The fifteen EXTCOL columns of TB_BATTLE are not listed, so a
         * column added to the schema is absent here until it is added by hand.
         */
        static Map<String, String> buildProjectionMap() {
            HashMap<String, String> projectMap = new HashMap<String, String>();

            projectMap.put(MatchColumns._ID, MatchColumns._ID);
            projectMap.put(MatchColumns.MATCH_ID, MatchColumns.MATCH_ID);
            projectMap.put(MatchColumns.OWNER, MatchColumns.OWNER);

            projectMap.put(MatchColumns.THEME, MatchColumns.THEME);
            projectMap.put(MatchColumns.BATTLE_TYPE, MatchColumns.BATTLE_TYPE);
            projectMap.put(MatchColumns.BATTLE_TYPE_NAME, MatchColumns.BATTLE_TYPE_NAME);

            projectMap.put(MatchColumns.START_DATE, MatchColumns.START_DATE);
            projectMap.put(MatchColumns.END_DATE, MatchColumns.END_DATE);
            projectMap.put(MatchColumns.CLOSE_DATE, MatchColumns.CLOSE_DATE);

            projectMap.put(MatchColumns.AREA, MatchColumns.AREA);
            projectMap.put(MatchColumns.LOCATION_LNG, MatchColumns.LOCATION_LNG);
            projectMap.put(MatchColumns.LOCATION_LAT, MatchColumns.LOCATION_LAT);
            projectMap.put(MatchColumns.ADDRESS, MatchColumns.ADDRESS);

            projectMap.put(MatchColumns.BUDGET, MatchColumns.BUDGET);

            projectMap.put(MatchColumns.SUBJECT_TYPE, MatchColumns.SUBJECT_TYPE);
            projectMap.put(MatchColumns.SUBJECT_ID, MatchColumns.SUBJECT_ID);
            projectMap.put(MatchColumns.SUBJECT_NAME, MatchColumns.SUBJECT_NAME);
            projectMap.put(MatchColumns.SUBJECT_ICON_URL, MatchColumns.SUBJECT_ICON_URL);
            projectMap.put(MatchColumns.SUBJECT_SMALL_ICON_URL, MatchColumns.SUBJECT_SMALL_ICON_URL);

            projectMap.put(MatchColumns.OBJECT_ID, MatchColumns.OBJECT_ID);
            projectMap.put(MatchColumns.OBJECT_NAME, MatchColumns.OBJECT_NAME);
            projectMap.put(MatchColumns.OBJECT_ICON_URL, MatchColumns.OBJECT_ICON_URL);
            projectMap.put(MatchColumns.OBJECT_SMALL_ICON_URL, MatchColumns.OBJECT_SMALL_ICON_URL);
            projectMap.put(MatchColumns.OBJECT_USER_ID, MatchColumns.OBJECT_USER_ID);

            projectMap.put(MatchColumns.INTRO, MatchColumns.INTRO);
            projectMap.put(MatchColumns.INTRO_IMGS, MatchColumns.INTRO_IMGS);

            projectMap.put(MatchColumns.STATUS, MatchColumns.STATUS);
            projectMap.put(MatchColumns.PAY_TYPE, MatchColumns.PAY_TYPE);
            projectMap.put(MatchColumns.BATTLE_STATUS, MatchColumns.BATTLE_STATUS);

            return projectMap;
        }

        @Override
        public String getName() {
            // Same text as MATCHS_PATH, the path that findHandler maps to this handler.
            return "matchs";
        }

        @Override
        public String getTable(Uri uri){
            return TABLE_BATTLE;
        }

        @Override
        protected Map<String, String> getProjectionMap(){
            return PROJECTION_MAP;
        }

    }

    /**
     * Handler for the battle-type table. Like MatchTable, it ignores the Uri when naming the
     * table.
     */
    static class BattleTypeTable extends TableHandler {

        private static Map<String, String> PROJECTION_MAP = buildProjectionMap();

        /**
         * Six identity entries: _ID and all five BattleTypeColumns constants. The EXTCOL columns
         * are left out.
         */
        static Map<String, String> buildProjectionMap() {
            HashMap<String, String> projectMap = new HashMap<String, String>();

            projectMap.put(BattleTypeColumns._ID, BattleTypeColumns._ID);
            projectMap.put(BattleTypeColumns.TYPE_ID, BattleTypeColumns.TYPE_ID);
            projectMap.put(BattleTypeColumns.ICON_URL, BattleTypeColumns.ICON_URL);
            projectMap.put(BattleTypeColumns.NAME, BattleTypeColumns.NAME);
            projectMap.put(BattleTypeColumns.SMALL_ICON_URL, BattleTypeColumns.SMALL_ICON_URL);
            projectMap.put(BattleTypeColumns.IS_CIRCLE_ONLY, BattleTypeColumns.IS_CIRCLE_ONLY);

            return projectMap;
        }

        @Override
        public String getName() {
            return "battletypes";
        }

        @Override
        public String getTable(Uri uri){
            return TABLE_BATTLETYPE;
        }

        @Override
        protected Map<String, String> getProjectionMap(){
            return PROJECTION_MAP;
        }

    }

    /**
     * Handler for the battle-status table. It always resolves to TB_BATTLESTATUS.
     */
    static class BattleStatusTable extends TableHandler {

        private static Map<String, String> PROJECTION_MAP = buildProjectionMap();

        /**
         * Three identity entries: _ID, STATUS_ID and NAME.
         */
        static Map<String, String> buildProjectionMap() {
            HashMap<String, String> projectMap = new HashMap<String, String>();

            projectMap.put(BattleStatusColumns._ID, BattleStatusColumns._ID);
            projectMap.put(BattleStatusColumns.STATUS_ID, BattleStatusColumns.STATUS_ID);
            projectMap.put(BattleStatusColumns.NAME, BattleStatusColumns.NAME);

            return projectMap;
        }

        @Override
        public String getName() {
            return "battlestatuses";
        }

        @Override
        public String getTable(Uri uri){
            return TABLE_BATTLESTATUS;
        }

        @Override
        protected Map<String, String> getProjectionMap(){
            return PROJECTION_MAP;
        }

    }

    static final String TABLE_BATTLE = "TB_BATTLE";

    /**
     * The declared types only set SQLite affinity. varchar and nvarchar lengths are not enforced
     * and give TEXT affinity. The three dates use real, so they are stored as floating point. int
     * gives INTEGER affinity. The fifteen EXTCOL columns have no declared type, so they accept any
     * value, and none of them appears in the projection map.
     */
    static final String CREATE_BATTLE_SQL = "create table if not exists " + TABLE_BATTLE + " ("
            + BaseColumns._ID + " integer primary key,"
            + BattleContract.MatchColumns.OWNER + " varchar(50),"
            + BattleContract.MatchColumns.MATCH_ID + " varchar(50),"
            + BattleContract.MatchColumns.THEME + " nvarchar(200),"
            + BattleContract.MatchColumns.BATTLE_TYPE + "  varchar(50),"
            + BattleContract.MatchColumns.BATTLE_TYPE_NAME + "  nvarchar(200),"
            + BattleContract.MatchColumns.SUBJECT_TYPE + "  varchar(50),"
            + BattleContract.MatchColumns.START_DATE + " real ,"
            + BattleContract.MatchColumns.END_DATE + "  real,"
            + BattleContract.MatchColumns.CLOSE_DATE + "  real ,"
            + BattleContract.MatchColumns.AREA + "  nvarchar(200),"
            + BattleContract.MatchColumns.ADDRESS + " nvarchar(200),"
            + BattleContract.MatchColumns.BUDGET + "  int,"
            + BattleContract.MatchColumns.SUBJECT_ID + "  int,"
            + BattleContract.MatchColumns.SUBJECT_NAME + "  varchar(50),"
            + BattleContract.MatchColumns.SUBJECT_ICON_URL + "  varchar(50),"
            + BattleContract.MatchColumns.SUBJECT_SMALL_ICON_URL + "  varchar(50),"
            + BattleContract.MatchColumns.OBJECT_ID + "  int,"
            + BattleContract.MatchColumns.OBJECT_NAME + "  varchar(50),"
            + BattleContract.MatchColumns.OBJECT_ICON_URL + "  varchar(50),"
            + BattleContract.MatchColumns.OBJECT_SMALL_ICON_URL + "  varchar(50),"
            + BattleContract.MatchColumns.OBJECT_USER_ID + "  varchar(50),"
            + BattleContract.MatchColumns.INTRO + "  text,"
            + BattleContract.MatchColumns.INTRO_IMGS + "  text,"
            + BattleContract.MatchColumns.PAY_TYPE + " int,"
            + BattleContract.MatchColumns.STATUS + "  int,"
            + BattleContract.MatchColumns.BATTLE_STATUS + "  int,"
            + BattleContract.MatchColumns.LOCATION_LAT + "  nvarchar(200),"
            + BattleContract.MatchColumns.LOCATION_LNG + " nvarchar(200),"
            + "EXTCOL1,EXTCOL2,EXTCOL3,EXTCOL4,EXTCOL5,EXTCOL6,EXTCOL7,EXTCOL8,EXTCOL9,EXTCOL10,"
            + "EXTCOL11,EXTCOL12,EXTCOL13,EXTCOL14,EXTCOL15)";

    static final String TABLE_BATTLETYPE = "TB_BATTLETYPE";

    /**
     * Same layout as the match table, with the fifteen untyped EXTCOL columns. TYPE_ID is int and
     * carries the unique index defined below.
     */
    static final String CREATE_BATTLETYPE_SQL = "create table if not exists " + TABLE_BATTLETYPE + " ("
            + BaseColumns._ID + " integer primary key,"
            + BattleContract.BattleTypeColumns.TYPE_ID + " int,"
            + BattleContract.BattleTypeColumns.ICON_URL + " varchar(200),"
            + BattleContract.BattleTypeColumns.SMALL_ICON_URL + " varchar(200),"
            + BattleContract.BattleTypeColumns.IS_CIRCLE_ONLY + " int,"
            + BattleContract.BattleTypeColumns.NAME + " nvarchar(50),"
            + "EXTCOL1,EXTCOL2,EXTCOL3,EXTCOL4,EXTCOL5,EXTCOL6,EXTCOL7,EXTCOL8,EXTCOL9,EXTCOL10,"
            + "EXTCOL11,EXTCOL12,EXTCOL13,EXTCOL14,EXTCOL15)";

    static final String TABLE_BATTLESTATUS = "TB_BATTLESTATUS";

    /**
     * Smallest of the three tables: _ID, STATUS_ID, NAME and the same fifteen EXTCOL columns.
     */
    static final String CREATE_BATTLESTATUS_SQL = "create table if not exists " + TABLE_BATTLESTATUS + " ("
            + BaseColumns._ID + " integer primary key,"
            + BattleContract.BattleStatusColumns.STATUS_ID + " int,"
            + BattleContract.BattleStatusColumns.NAME + " nvarchar(50),"
            + "EXTCOL1,EXTCOL2,EXTCOL3,EXTCOL4,EXTCOL5,EXTCOL6,EXTCOL7,EXTCOL8,EXTCOL9,EXTCOL10,"
            + "EXTCOL11,EXTCOL12,EXTCOL13,EXTCOL14,EXTCOL15)";


    /**
     * Unique on TYPE_ID, so a plain insert of a second row with an existing type id fails with a
     * constraint error unless it uses a conflict strategy such as replace. Rows with a NULL
     * TYPE_ID are still allowed more than once, because SQLite treats NULLs as distinct in unique
     * indexes.
     */
    private static final String INDEX_BATTLETYPE_SQL = "CREATE UNIQUE INDEX IF NOT EXISTS IX_BATTLETYPE on " + TABLE_BATTLETYPE + "(" + BattleContract.BattleTypeColumns.TYPE_ID + ")";

    /**
     * Same rule for STATUS_ID: one row per non-null status id.
     */
    private static final String INDEX_BATTLESTATUS_SQL = "CREATE UNIQUE INDEX IF NOT EXISTS IX_BATTLESTATUS on " + TABLE_BATTLESTATUS + "(" + BattleContract.BattleStatusColumns.STATUS_ID + ")";


    /**
     * findHandler compares against these with equals, so a path must match exactly, including
     * case.
     */
    static final String MATCHS_PATH = "matchs";
    static final String BATTLETYPES_PATH = "battletypes";
    static final String BATTLESTATUSES_PATH = "battlestatuses";

    /**
     * Single shared handler objects. findHandler returns the same instance on every call for a
     * given path.
     */
    private static final MatchTable MATCH_TABLE = new MatchTable();

    private static final BattleTypeTable BATTLETYPE_TABLE = new BattleTypeTable();

    private static final BattleStatusTable BATTLESTATUS_TABLE = new BattleStatusTable();

    /**
     * Order matters here: each index statement runs after the create of the table it indexes,
     * because CREATE INDEX fails on a missing table. Every statement uses IF NOT EXISTS, so
     * running this again on an existing database leaves present tables and indexes as they are.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_BATTLE_SQL);
        db.execSQL(CREATE_BATTLETYPE_SQL);
        db.execSQL(INDEX_BATTLETYPE_SQL);
        db.execSQL(CREATE_BATTLESTATUS_SQL);
        db.execSQL(INDEX_BATTLESTATUS_SQL);

    }

    /**
     * For oldVersion 0 or 1 the full create sequence runs, which adds only the missing tables or
     * indexes and alters no existing columns. From version 2 upward nothing runs; for example, 2
     * to 3 leaves the schema unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 2) {
            onCreate(db);
        }
    }

    /**
     * A chain of exact comparisons: "matchs" gives MATCH_TABLE, "battletypes" gives
     * BATTLETYPE_TABLE and "battlestatuses" gives BATTLESTATUS_TABLE. Any other string, including
     * "Matchs", returns null. equals is called on the argument, so a null path throws
     * NullPointerException.
     */
    @Override
    public TableHandler findHandler(String path) {
        return path.equals(MATCHS_PATH) ? MATCH_TABLE : path.equals(BATTLETYPES_PATH) ? BATTLETYPE_TABLE : path.equals(BATTLESTATUSES_PATH) ? BATTLESTATUS_TABLE : null;
    }
}
