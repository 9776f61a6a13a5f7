/*
 * Defines the SQLite schema for instant-messaging data and routes content-URI paths to the table
 * handlers that serve them. onCreate builds a conversation-list table, a message-log table, a
 * group-message table, three notification tables and three scratch tables, and onUpgrade adds the
 * battle notification table for databases older than version 2. findHandler maps a path name to
 * one of seven shared handler singletons, each a TableHandler that supplies a table name, a column
 * projection map and, where needed, its own insert, query, update or change-notification logic.
 * The message-log and group-message handlers have no fixed table: they derive a table name from
 * the third URI path segment, create that table and its indexes on first use by rewriting the base
 * CREATE statements, and cache the name under the first path segment.
 */
package com.zebra.android.data.user;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import hk.taldazo.common.data.NoteContract;
import hk.taldazo.common.data.TableHandler;
import hk.taldazo.common.data.TableModule;

/**
 * Implements TableModule: schema creation and upgrade for this group of tables, plus the lookup
 * from a path name to its handler.
 */
class ImDatabaseSchema implements TableModule {
    /**
     * Path names that findHandler compares against, and that the query3 overrides compare with the
     * URI's last segment to pick a special query; several paths share one handler, so adding a
     * path means adding it both here and in findHandler.
     */
    static final String PATH_IM_MESSAGES = "immessages";
    static final String PATH_IM_CONTACT_COUNT = "immsgcontactcount";
    static final String PATH_IM_MESSAGE_UPDATE = "immessageupdate";
    static final String PATH_IM_MESSAGE_LOGS = "immsglogs";
    static final String PATH_IM_MESSAGE_LOG_MAX = "immsglogmax";
    static final String PATH_IM_UNREAD_COUNT = "imunreadcount";
    static final String PATH_GROUP_MESSAGES = "groupmsgs";
    static final String PATH_GROUP_MESSAGE_MAX = "groupmsgmax";
    static final String PATH_CIRCLE_NOTIFIES = "circlenotifies";
    static final String PATH_MOVEMENT_NOTIFIES = "movementnotifies";
    static final String PATH_BATTLE_NOTIFIES = "battlenotifies";

    /**
     * Base table names; TABLE_IM_MESSAGE_LOG and TABLE_GROUP_MESSAGE also serve as the prefix of
     * per-suffix tables and as the text that String.replace swaps out of the CREATE statements, so
     * they must stay a substring of every statement meant to be rewritten.
     */
    static final String TABLE_GROUP_MESSAGE = "TB_GROUPMESSAGE";
    static final String TABLE_IM_CONTACT_MSG = "TB_IMCONTACTMSG";
    static final String TABLE_IM_MESSAGE_LOG = "TB_IMMESSAGELOG";
    static final String TABLE_CIRCLE_NOTIFY = "TB_CIRCLENOTIFY";
    static final String TABLE_MOVEMENT_NOTIFY = "TB_MOVEMENTNOTIFY";
    static final String TABLE_BATTLE_NOTIFY = "TB_BATTLENOTIFY";

    /**
     * Lacks IF NOT EXISTS, unlike the other CREATE statements, so it may run only against a
     * database without this table; a second run makes execSQL throw SQLException. Under SQLite
     * type affinity nvarchar(n) columns are TEXT with no length limit enforced, int64 columns get
     * INTEGER affinity, and the untyped EXTCOL columns store each value as given.
     */
    private static final String SQL_CREATE_IM_CONTACT_MSG = "create table " + TABLE_IM_CONTACT_MSG + "(_id integer primary key autoincrement,"
            + "userid nvarchar(100),serversessionid nvarchar(100),lastserverid nvarchar(100),lookupkey nvarchar(100),sort_key nvarchar(100),spellchar nvarchar(100),CONTACTID int DEFAULT 0,GROUPID nvarchar(50),"
            + "GROUPCODE nvarchar(50),GROUPNAME nvarchar(50),ROSTERNAME nvarchar(50),ROSTERNUMBER nvarchar(50),ROSTERICONURL nvarchar(50),"
            + "LASTMESSAGE nvarchar(50),DRAFT nvarchar(50),LASTCHATTIME nvarchar(50),UNREADMESSAGECOUNT int "
            + "DEFAULT 0,ORIENTATION nvarchar(6),MESSAGELOGID nvarchar(50),DURATION int,FILETYPE int,PACKETTYPE int,MESSAGETYPE nvarchar(50) DEFAULT 'text',ZAPSECOND int,CHECKMSGTYPE int DEFAULT 0,TIME_STAMP int64,SESSIONID nvarchar(50),LASTSEQID int,"
            + "EXTCOL1,EXTCOL2,EXTCOL3,EXTCOL4,EXTCOL5,EXTCOL6,EXTCOL7,EXTCOL8,EXTCOL9,EXTCOL10,EXTCOL11,EXTCOL12,EXTCOL13,EXTCOL14,EXTCOL15)";

    /**
     * Schema of the base message-log table and the template for every per-suffix message-log table
     * that ImMessageLogTable.getFallbackTableName creates.
     */
    private static final String SQL_CREATE_IM_MESSAGE_LOG = "CREATE TABLE IF NOT EXISTS " + TABLE_IM_MESSAGE_LOG+ "("
            + "_id integer primary key autoincrement,cloudusernumber nvarchar(10),CLOUDCONTACTID int,SENDER nvarchar(50),"
            + "RECEIVER nvarchar(50),SENDERNAME nvarchar(50),SENDERICONURL nvarchar(50),RECEIVERNAME nvarchar(50),SERVERSESSIONID nvarchar(100),SERVERMESSAGEINDEX nvarchar(100),"
            + "TITLE nvarchar(50),CONTENT nvarchar(50),FILEPATH "
            + "nvarchar(50),FILEPROCESS nvarchar(50),FILESIZE nvarchar(50),VIDEO_IMAGE_FILEPATH nvarchar(50),ORIGINALFILEPATH nvarchar(80),MESSAGETIME int64,SERVERMESSAGETIME int64,FILETYPE int,PACKETTYPE int,ORIENTATION "
            + "nvarchar(6),SENDSTATUS int,"
            + "DURATION int,MEDIAPLAYED bit,MEDIAFILEPATH nvarchar(80),SERVERMESSAGEID nvarchar(50),READTIME int64,IMG_HEIGHT int64,"
            + "IMG_WIDTH int64,ZAPSECOND int,MESSAGETYPE nvarchar(50) DEFAULT 'text',LASTCHATSESSIONID int64,MESSAGEVERSION int,UTCOFFSET int,SESSIONID nvarchar(50),LASTSEQID int,"
            + "EXTCOL1,EXTCOL2,EXTCOL3,EXTCOL4,EXTCOL5,EXTCOL6,EXTCOL7,EXTCOL8,EXTCOL9,EXTCOL10,EXTCOL11,EXTCOL12,EXTCOL13,EXTCOL14,EXTCOL15)";
    /**
     * Schema of the base group-message table and the template for per-suffix group tables;
     * compared with the message log it adds GROUPID, GROUPCODE and GROUPNAME and has no
     * CLOUDCONTACTID, SESSIONID or LASTSEQID.
     */
    private static final String SQL_CREATE_GROUP_MESSAGE = "CREATE TABLE IF NOT EXISTS " + TABLE_GROUP_MESSAGE + "("
            + "_id integer primary key autoincrement,cloudusernumber nvarchar(10),GROUPID nvarchar(50),"
            + "GROUPCODE nvarchar(50),GROUPNAME nvarchar(50),SENDER nvarchar(50),RECEIVER nvarchar(50),SENDERNAME "
            + "nvarchar(50),SENDERICONURL nvarchar(50),SERVERSESSIONID nvarchar(100),SERVERMESSAGEINDEX nvarchar(100),RECEIVERNAME nvarchar(50),TITLE nvarchar(50),CONTENT "
            + "nvarchar(50),FILEPATH nvarchar(50),FILEPROCESS nvarchar(50),FILESIZE nvarchar(50),"
            + "VIDEO_IMAGE_FILEPATH nvarchar(50),ORIGINALFILEPATH nvarchar(80),MESSAGETIME int64,SERVERMESSAGETIME int64,ORIENTATION nvarchar(6),FILETYPE int,PACKETTYPE int,SENDSTATUS int,"
            + "DURATION int,MEDIAPLAYED bit,MEDIAFILEPATH nvarchar(80),SERVERMESSAGEID nvarchar(50),READTIME int64,MESSAGETYPE "
            + "nvarchar(50) DEFAULT 'text',IMG_HEIGHT int64,IMG_WIDTH int64,ZAPSECOND int,LASTCHATSESSIONID int64,MESSAGEVERSION int,UTCOFFSET int,EXTCOL1,EXTCOL2,EXTCOL3,EXTCOL4,EXTCOL5,"
            + "EXTCOL6,EXTCOL7,EXTCOL8,EXTCOL9,EXTCOL10,EXTCOL11,EXTCOL12,EXTCOL13,EXTCOL14,EXTCOL15)";

    /**
     * Each index name contains its table name, so the replace calls that retarget these statements
     * rename the index too; for suffix 42 this one becomes IX_TB_IMMESSAGELOG42 on
     * TB_IMMESSAGELOG42(MESSAGETIME), which keeps index names distinct across per-suffix tables,
     * since SQLite index names share one namespace in a database.
     */
    private static final String SQL_CREATE_IM_MESSAGE_LOG_INDEX = "CREATE INDEX IF NOT EXISTS IX_TB_IMMESSAGELOG on "
            + TABLE_IM_MESSAGE_LOG + "(MESSAGETIME)";
    private static final String SQL_CREATE_GROUP_MESSAGE_INDEX = "CREATE INDEX IF NOT EXISTS IX_TB_GROUPMESSAGE on "
            + TABLE_GROUP_MESSAGE + "(MESSAGETIME)";
    /**
     * Unique on SERVERMESSAGEID, so together with CONFLICT_IGNORE in ImMessageLogTable.insert a
     * second row with an already stored server id is dropped; rows whose SERVERMESSAGEID is NULL
     * are not blocked, as a SQLite unique index admits several NULLs.
     */
    private static final String SQL_CREATE_IM_MESSAGE_LOG_MSGID_INDEX = "CREATE UNIQUE INDEX IF NOT EXISTS IX_TB_IMMESSAGELOG_MSGID on "
            + TABLE_IM_MESSAGE_LOG+ "(SERVERMESSAGEID)";
    private static final String SQL_CREATE_GROUP_MESSAGE_MSGID_INDEX = "CREATE UNIQUE INDEX IF NOT EXISTS IX_TB_GROUPMESSAGE_MSGID on "
            + TABLE_GROUP_MESSAGE + "(SERVERMESSAGEID)";

    /**
     * Circle notifications keep SERVERMESSAGEID as int64 and have no unique index on it, only the
     * MESSAGETIME index, so duplicate server ids are not rejected here.
     */
    private static final String SQL_CREATE_CIRCLE_NOTIFY = "CREATE TABLE IF NOT EXISTS " + TABLE_CIRCLE_NOTIFY + "("
            + "_id integer primary key autoincrement,cloudusernumber nvarchar(10),CLOUDCONTACTID int,SENDER nvarchar(50),"
            + "RECEIVER nvarchar(50),SENDERNAME nvarchar(50),SENDERICONURL nvarchar(50),RECEIVERNAME nvarchar(50),SERVERSESSIONID nvarchar(100),SERVERMESSAGEINDEX nvarchar(100),"
            + "TITLE nvarchar(50),CONTENT nvarchar(50),MESSAGETIME int64,SERVERMESSAGETIME int64,FILETYPE int,PACKETTYPE int,ORIENTATION "
            + "nvarchar(6),SERVERMESSAGEID int64,READTIME int64,MESSAGETYPE nvarchar(50) DEFAULT 'text',MESSAGEVERSION int,UTCOFFSET int,SESSIONID nvarchar(50),LASTSEQID int,"
            + "EXTCOL1,EXTCOL2,EXTCOL3,EXTCOL4,EXTCOL5,EXTCOL6,EXTCOL7,EXTCOL8,EXTCOL9,EXTCOL10,EXTCOL11,EXTCOL12,EXTCOL13,EXTCOL14,EXTCOL15)";
    private static final String SQL_CREATE_CIRCLE_NOTIFY_INDEX = "CREATE INDEX IF NOT EXISTS IX_CIRCLENOTIFY on "
            + TABLE_CIRCLE_NOTIFY + "(MESSAGETIME)";

    /**
     * Same column list as the circle notification table, in a table of its own.
     */
    private static final String SQL_CREATE_MOVEMENT_NOTIFY = "CREATE TABLE IF NOT EXISTS " + TABLE_MOVEMENT_NOTIFY + "("
            + "_id integer primary key autoincrement,cloudusernumber nvarchar(10),CLOUDCONTACTID int,SENDER nvarchar(50),"
            + "RECEIVER nvarchar(50),SENDERNAME nvarchar(50),SENDERICONURL nvarchar(50),RECEIVERNAME nvarchar(50),SERVERSESSIONID nvarchar(100),SERVERMESSAGEINDEX nvarchar(100),"
            + "TITLE nvarchar(50),CONTENT nvarchar(50),MESSAGETIME int64,SERVERMESSAGETIME int64,FILETYPE int,PACKETTYPE int,ORIENTATION "
            + "nvarchar(6),SERVERMESSAGEID int64,READTIME int64,MESSAGETYPE nvarchar(50) DEFAULT 'text',MESSAGEVERSION int,UTCOFFSET int,SESSIONID nvarchar(50),LASTSEQID int,"
            + "EXTCOL1,EXTCOL2,EXTCOL3,EXTCOL4,EXTCOL5,EXTCOL6,EXTCOL7,EXTCOL8,EXTCOL9,EXTCOL10,EXTCOL11,EXTCOL12,EXTCOL13,EXTCOL14,EXTCOL15)";
    private static final String SQL_CREATE_MOVEMENT_NOTIFY_INDEX = "CREATE INDEX IF NOT EXISTS IX_MOVEMENTNOTIFY on "
            + TABLE_MOVEMENT_NOTIFY + "(MESSAGETIME)";
    /**
     * Battle notification schema: the shared notification columns plus battle-specific ones, with
     * APPLYSTATUS defaulting to 0; created only through createBattleNotifyTable.
     */
    private static final String SQL_CREATE_BATTLE_NOTIFY = "CREATE TABLE IF NOT EXISTS " + TABLE_BATTLE_NOTIFY + "("
            + "_id integer primary key autoincrement,cloudusernumber nvarchar(10),CLOUDCONTACTID int,SENDER nvarchar(50),"
            + "RECEIVER nvarchar(50),SENDERNAME nvarchar(50),SENDERICONURL nvarchar(50),RECEIVERNAME nvarchar(50),SERVERSESSIONID nvarchar(100),SERVERMESSAGEINDEX nvarchar(100),"
            + "TITLE nvarchar(50),CONTENT nvarchar(50),MESSAGETIME int64,SERVERMESSAGETIME int64,FILETYPE int,PACKETTYPE int,ORIENTATION "
            + "nvarchar(6),SERVERMESSAGEID int64,READTIME int64,BATTLEID int,APPLYID int,STARTTIME int64,ENDTIME int64,ICONURL nvarchar(50),ADDRESS nvarchar(50),"
            + "OBJECTNAME nvarchar(50),SUBJECTNAME nvarchar(50),SUBJECTTYPE int,APPLYSTATUS int DEFAULT 0,BATTLESTATUS int,BATTLETIP nvarchar(50),RESULTID int,SUBJECTRESULT nvarchar(50),"
            + "OBJECTRESULT nvarchar(50),BATTLEDESCRIPTION nvarchar(50),BATTLEEXTCOL1 nvarchar(50),BATTLEEXTCOL2 nvarchar(50),BATTLEEXTCOL3 nvarchar(50),"
            + "BATTLEEXTCOL4 nvarchar(50),MESSAGETYPE nvarchar(50) DEFAULT 'text',MESSAGEVERSION int,UTCOFFSET int,SESSIONID nvarchar(50),LASTSEQID int,"
            + "EXTCOL1,EXTCOL2,EXTCOL3,EXTCOL4,EXTCOL5,EXTCOL6,EXTCOL7,EXTCOL8,EXTCOL9,EXTCOL10,EXTCOL11,EXTCOL12,EXTCOL13,EXTCOL14,EXTCOL15)";
    /**
     * Built together with its table in createBattleNotifyTable, so both fresh installs and
     * upgrades get the index.
     */
    private static final String SQL_CREATE_BATTLE_NOTIFY_INDEX = "CREATE INDEX IF NOT EXISTS IX_BATTLENOTIFY on "
            + TABLE_BATTLE_NOTIFY + "(MESSAGETIME)";


    /**
     * Scratch tables with thirty untyped columns each; IF NOT EXISTS lets the statements run again
     * without error.
     */
    private static final String SQL_CREATE_TEMP_TABLE1 = "CREATE TABLE IF NOT EXISTS  TB_TEMPMSGTABLE1(_id integer primary key autoincrement,"
            + "EXTCOL1,EXTCOL2,EXTCOL3,EXTCOL4,EXTCOL5,EXTCOL6,EXTCOL7,EXTCOL8,EXTCOL9,EXTCOL10,EXTCOL11,EXTCOL12,EXTCOL13,EXTCOL14,"
            + "EXTCOL15,EXTCOL16,EXTCOL17,EXTCOL18,EXTCOL19,EXTCOL20,EXTCOL21,EXTCOL22,EXTCOL23,EXTCOL24,EXTCOL25,EXTCOL26,EXTCOL27,"
            + "EXTCOL28,EXTCOL29,EXTCOL30)";

    private static final String SQL_CREATE_TEMP_TABLE2 = "CREATE TABLE IF NOT EXISTS  TB_TEMPMSGTABLE2(_id integer primary key autoincrement,"
            + "EXTCOL1,EXTCOL2,EXTCOL3,EXTCOL4,EXTCOL5,EXTCOL6,EXTCOL7,EXTCOL8,EXTCOL9,EXTCOL10,EXTCOL11,EXTCOL12,EXTCOL13,EXTCOL14,"
            + "EXTCOL15,EXTCOL16,EXTCOL17,EXTCOL18,EXTCOL19,EXTCOL20,EXTCOL21,EXTCOL22,EXTCOL23,EXTCOL24,EXTCOL25,EXTCOL26,EXTCOL27,"
            + "EXTCOL28,EXTCOL29,EXTCOL30)";

    private static final String SQL_CREATE_TEMP_TABLE3 = "CREATE TABLE IF NOT EXISTS  TB_TEMPMSGTABLE3(_id integer primary key autoincrement,"
            + "EXTCOL1,EXTCOL2,EXTCOL3,EXTCOL4,EXTCOL5,EXTCOL6,EXTCOL7,EXTCOL8,EXTCOL9,EXTCOL10,EXTCOL11,EXTCOL12,EXTCOL13,EXTCOL14,"
            + "EXTCOL15,EXTCOL16,EXTCOL17,EXTCOL18,EXTCOL19,EXTCOL20,EXTCOL21,EXTCOL22,EXTCOL23,EXTCOL24,EXTCOL25,EXTCOL26,EXTCOL27,"
            + "EXTCOL28,EXTCOL29,EXTCOL30)";

    /**
     * Static singletons, so their per-instance caches are shared by every ImDatabaseSchema object
     * in the process and survive for its lifetime.
     */
    private static final ImContactMessageTable imContactMessageTable = new ImContactMessageTable();
    private static final ImMessageLogTable imMessageLogTable = new ImMessageLogTable();
    private static final GroupMessageTable groupMessageTable = new GroupMessageTable();
    private static final CircleNotifyTable circleNotifyTable = new CircleNotifyTable();
    private static final MovementNotifyTable movementNotifyTable = new MovementNotifyTable();
    private static final BattleNotifyTable battleNotifyTable = new BattleNotifyTable();

    /**
     * Routes the immessageupdate path to a handler whose only custom operation is one bulk UPDATE
     * of the conversation-list table.
     */
    private static final ImMessageUpdateTable imMessageUpdateTable = new ImMessageUpdateTable();

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The contact-table statement has no IF NOT EXISTS and runs first, so onCreate as a whole
        // expects an empty database.
        db.execSQL(SQL_CREATE_IM_CONTACT_MSG);
        db.execSQL(SQL_CREATE_IM_MESSAGE_LOG);
        db.execSQL(SQL_CREATE_GROUP_MESSAGE);

        // Indexes come after the CREATE TABLE statements because SQLite rejects CREATE INDEX on a
        // table that does not exist yet.
        db.execSQL(SQL_CREATE_IM_MESSAGE_LOG_INDEX);
        db.execSQL(SQL_CREATE_GROUP_MESSAGE_INDEX);
        db.execSQL(SQL_CREATE_IM_MESSAGE_LOG_MSGID_INDEX);
        db.execSQL(SQL_CREATE_GROUP_MESSAGE_MSGID_INDEX);

        db.execSQL(SQL_CREATE_CIRCLE_NOTIFY);
        db.execSQL(SQL_CREATE_CIRCLE_NOTIFY_INDEX);

        db.execSQL(SQL_CREATE_MOVEMENT_NOTIFY);
        db.execSQL(SQL_CREATE_MOVEMENT_NOTIFY_INDEX);

        // Goes through the same helper as onUpgrade so a fresh install and an upgraded database
        // end up with an identical battle table and index.
        createBattleNotifyTable(db);

        db.execSQL(SQL_CREATE_TEMP_TABLE1);
        db.execSQL(SQL_CREATE_TEMP_TABLE2);
        db.execSQL(SQL_CREATE_TEMP_TABLE3);
    }

    /**
     * The only step covers versions below 2: an upgrade from 1 to 3 creates the battle table, one
     * from 2 to 3 changes nothing; the statement's IF NOT EXISTS keeps a repeat run harmless, and
     * the other tables are never altered here.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 2) {
            createBattleNotifyTable(db);
        }
    }

    /**
     * Creates the battle notification table and then its MESSAGETIME index; the index must follow
     * the table.
     */
    private void createBattleNotifyTable(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_BATTLE_NOTIFY);
        db.execSQL(SQL_CREATE_BATTLE_NOTIFY_INDEX);
    }

    /**
     * Uses String.equals, so a null match throws NullPointerException, and a name that is not
     * listed returns null. For example, "immsglogmax" and "immsglogs" both return the message-log
     * handler, which tells them apart later in query3 by the URI's last segment.
     */
    @Override
    public TableHandler findHandler(String match) {
        if (match.equals(PATH_IM_MESSAGES) || match.equals(PATH_IM_CONTACT_COUNT)
                || match.equals(PATH_IM_UNREAD_COUNT)) {
            return imContactMessageTable;
        } else if (match.equals(PATH_IM_MESSAGE_UPDATE)) {
            return imMessageUpdateTable;
        } else if (match.equals(PATH_IM_MESSAGE_LOGS) || match.equals(PATH_IM_MESSAGE_LOG_MAX)) {
            return imMessageLogTable;
        } else if (match.equals(PATH_GROUP_MESSAGES) || match.equals(PATH_GROUP_MESSAGE_MAX)) {
            return groupMessageTable;
        } else if (match.equals(PATH_CIRCLE_NOTIFIES)) {
            return circleNotifyTable;
        } else if (match.equals(PATH_MOVEMENT_NOTIFIES)) {
            return movementNotifyTable;
        } else if (match.equals(PATH_BATTLE_NOTIFIES)) {
            return battleNotifyTable;
        }
        return null;
    }

    /**
     * Asks SQLITE_MASTER whether a table with exactly this name exists, binding the name as an
     * argument; moveToFirst is true only when at least one row matched, and the finally block
     * closes the cursor on both the return and the exception path.
     */
    private static boolean tableExists(SQLiteOpenHelper helper, String tableName) {
        boolean exists = false;
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c = null;
        try {
            c = db.query("SQLITE_MASTER", NAME_PROJECTION, SQL_SELECT_TABLE_EXISTS,
                    new String[] { tableName }, null, null, null);
            exists = c.moveToFirst();
            return exists;
        } finally {
            if ((c != null) && (!c.isClosed())) {
                c.close();
            }
        }
    }

    /**
     * Accepts a suffix only if every character is a letter, a digit, '_' or '$', because the
     * result is concatenated straight into CREATE statements; "42" or "ab_1" pass unchanged, while
     * "ab-1" or "a b" throw IllegalArgumentException. Character.isLetterOrDigit also admits
     * non-ASCII letters and digits.
     */
    private static String tableSuffix(String segment) {
        for (int i = 0; i < segment.length(); i++) {
            char ch = segment.charAt(i);
            if (!Character.isLetterOrDigit(ch) && ch != '_' && ch != '$') {
                throw new IllegalArgumentException("Invalid table suffix: " + segment);
            }
        }
        return segment;
    }

    /**
     * Selection and projection for tableExists; the name is always bound as an argument, never
     * spliced into the SQL.
     */
    private static final String SQL_SELECT_TABLE_EXISTS = "type='table' AND name=?";
    private static final String[] NAME_PROJECTION = { "name" };

    /**
     * Handles message-log URIs: rows live in per-suffix tables named TB_IMMESSAGELOG plus the
     * third path segment, created on demand, with a duplicate-ignoring insert and a special query
     * for the immsglogmax path.
     */
    static class ImMessageLogTable extends TableHandler {
        /**
         * Two-level cache: first path segment, then third path segment, then the resolved table
         * name; reads happen both outside and inside the lock taken in getFallbackTableName,
         * writes only inside it.
         */
        private final Map<String, Map<String, String>> tableNameCache = new HashMap<String, Map<String, String>>();

        @Override
        public String getName() {
            return PATH_IM_MESSAGE_LOGS;
        }

        @Override
        protected Map<String, String> getProjectionMap() {
            return projectionMap;
        }

        /**
         * Four or more path segments count as an item URI; for example a three-segment collection
         * URI with a row id appended, as insert does with ContentUris.withAppendedId, has four.
         */
        @Override
        protected boolean isItemUri(Uri uri) {
            return uri.getPathSegments().size() > 3;
        }

        /**
         * No fixed table; insert and query3 below resolve the table per URI through
         * getFallbackTableName instead.
         */
        @Override
        public String getTable(Uri uri) {
            return null;
        }

        /**
         * Needs at least three path segments, since it reads indexes 0 and 2; shorter URIs throw
         * IndexOutOfBoundsException. Returns the cached name when present, otherwise validates the
         * suffix, creates the table and both indexes if sqlite_master lacks them, caches the name
         * and returns it. For segments [u1, immsglogs, 42] the result is TB_IMMESSAGELOG42.
         */
        @Override
        public String getFallbackTableName(SQLiteOpenHelper helper, Uri uri) {
            List<String> uriParts = uri.getPathSegments();
            // Fast path without the lock; a miss here leads to the synchronized block, which looks
            // again before creating anything.
            Map<String, String> rostTableMap = tableNameCache.get(uriParts.get(0));
            String tableName;
            if (rostTableMap != null) {
                tableName = rostTableMap.get(uriParts.get(2));
                if (tableName != null) {
                    return tableName;
                }
            }
            // Serialises creation and cache writes so two callers missing the same suffix at once
            // do not both run the CREATE statements; the recheck returns a name another thread
            // cached while this one waited.
            synchronized (this) {
                if (rostTableMap == null) {
                    rostTableMap = tableNameCache.get(uriParts.get(0));
                }
                if (rostTableMap != null) {
                    tableName = rostTableMap.get(uriParts.get(2));
                    if (tableName != null) {
                        return tableName;
                    }
                }
                // tableSuffix runs before any SQL is built, so an invalid segment throws before
                // the cache or the database is touched.
                tableName = TABLE_IM_MESSAGE_LOG + tableSuffix(uriParts.get(2));
                if (!tableExists(helper, tableName)) {
                    SQLiteDatabase db = helper.getWritableDatabase();
                    // replace swaps every occurrence of the base name, which turns the table name
                    // and both index names into suffixed forms, e.g. IX_TB_IMMESSAGELOG_MSGID
                    // becomes IX_TB_IMMESSAGELOG42_MSGID.
                    db.execSQL(SQL_CREATE_IM_MESSAGE_LOG.replace(TABLE_IM_MESSAGE_LOG, tableName));
                    db.execSQL(SQL_CREATE_IM_MESSAGE_LOG_INDEX.replace(TABLE_IM_MESSAGE_LOG,
                            tableName));
                    db.execSQL(SQL_CREATE_IM_MESSAGE_LOG_MSGID_INDEX.replace(
                            TABLE_IM_MESSAGE_LOG, tableName));
                }
                // The inner map for a first segment is created lazily, on the first suffix
                // resolved under it.
                if (rostTableMap == null) {
                    rostTableMap = new HashMap<String, String>();
                    tableNameCache.put(uriParts.get(0), rostTableMap);
                }
                // Cached whether the table was just created or already existed, so later calls for
                // the same pair skip the sqlite_master query.
                rostTableMap.put(uriParts.get(2), tableName);
            }
            return tableName;
        }

        /**
         * Inserts into the table resolved from the URI and, on success, notifies observers of the
         * new row URI and returns it; returns null when the row was ignored or the insert failed.
         */
        @Override
        protected Uri insert(Context context, SQLiteOpenHelper helper, SQLiteDatabase db, Uri uri,
                             ContentValues values) {
            long rowId = -1;
            try {
                // Table resolution sits inside the try, so a SQLException from creating the table
                // is also caught and printed; an IllegalArgumentException from tableSuffix is not
                // a SQLException and propagates to the caller.
                rowId = db.insertWithOnConflict(getFallbackTableName(helper, uri), null, values,
                        SQLiteDatabase.CONFLICT_IGNORE);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            // insertWithOnConflict returns -1 both on error and when CONFLICT_IGNORE drops a row
            // that breaks the unique SERVERMESSAGEID index, so a duplicate message yields null and
            // sends no notification.
            if (rowId > 0) {
                Uri rowUri = ContentUris.withAppendedId(uri, rowId);
                context.getContentResolver().notifyChange(rowUri, null);
                return rowUri;  // return the content uri
            }
            return null;
        }

        /**
         * Serves only URIs whose last segment is immsglogmax, querying the resolved per-suffix
         * table with the caller's projection and selection; sortOrder is not applied, and every
         * other path gets null from this method.
         */
        @Override
        protected Cursor query3(Context context, SQLiteOpenHelper helper, Uri uri,
                                String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            String match = uri.getLastPathSegment();
            if (match.equals(PATH_IM_MESSAGE_LOG_MAX)) {
                SQLiteDatabase db = helper.getReadableDatabase();
                Cursor c = db.query(getFallbackTableName(helper, uri), projection,
                        selection, selectionArgs, null, null, null);
                // Registers the cursor for change notifications on the request URI.
                c.setNotificationUri(context.getContentResolver(), uri);
                return c;
            }
            return null;
        }

        /**
         * Filled once by the static initializer when the class loads; getProjectionMap hands out
         * this same map on every call.
         */
        private static Map<String, String> projectionMap;
        static {
            projectionMap = buildProjectionMap();
        }

        /**
         * Identity mapping of each listed column to itself; CLOUDCONTACTID, LASTCHATSESSIONID,
         * MESSAGEVERSION, UTCOFFSET, SESSIONID, LASTSEQID and the EXTCOL columns of the table have
         * no entry.
         */
        static Map<String, String> buildProjectionMap() {
            Map<String, String> map = new HashMap<String, String>();
            map.put("_id", "_id");
            map.put("cloudusernumber", "cloudusernumber");
            map.put("SENDER", "SENDER");
            map.put("RECEIVER", "RECEIVER");
            map.put("SENDERNAME", "SENDERNAME");
            map.put("SENDERICONURL", "SENDERICONURL");
            map.put("RECEIVERNAME", "RECEIVERNAME");
            map.put("TITLE", "TITLE");
            map.put("CONTENT", "CONTENT");
            map.put("FILEPATH", "FILEPATH");
            map.put("ORIGINALFILEPATH", "ORIGINALFILEPATH");
            map.put("MESSAGETIME", "MESSAGETIME");
            map.put("SERVERMESSAGETIME", "SERVERMESSAGETIME");
            map.put("ORIENTATION", "ORIENTATION");
            map.put("FILETYPE", "FILETYPE");
            map.put("PACKETTYPE", "PACKETTYPE");
            map.put("READTIME", "READTIME");
            map.put("SENDSTATUS", "SENDSTATUS");
            map.put("SERVERMESSAGEID", "SERVERMESSAGEID");
            map.put("DURATION", "DURATION");
            map.put("ZAPSECOND", "ZAPSECOND");
            map.put("MEDIAPLAYED", "MEDIAPLAYED");
            map.put("MEDIAFILEPATH", "MEDIAFILEPATH");
            map.put("VIDEO_IMAGE_FILEPATH", "VIDEO_IMAGE_FILEPATH");
            map.put("FILEPROCESS", "FILEPROCESS");
            map.put("FILESIZE", "FILESIZE");
            map.put("MESSAGETYPE", "MESSAGETYPE");
            map.put("IMG_HEIGHT", "IMG_HEIGHT");
            map.put("IMG_WIDTH", "IMG_WIDTH");
            map.put("SERVERSESSIONID", "SERVERSESSIONID");
            map.put("SERVERMESSAGEINDEX", "SERVERMESSAGEINDEX");
            return map;
        }
    }

    /**
     * Group-message counterpart of ImMessageLogTable: per-suffix tables named TB_GROUPMESSAGE plus
     * the third path segment with every '-' removed, created on demand and cached the same way,
     * plus a special query for the groupmsgmax path.
     */
    static class GroupMessageTable extends TableHandler {
        private final Map<String, Map<String, String>> tableNameCache = new HashMap<String, Map<String, String>>();

        @Override
        public String getName() {
            return PATH_GROUP_MESSAGES;
        }

        @Override
        public String getTable(Uri uri) {
            return null;
        }

        @Override
        protected Map<String, String> getProjectionMap() {
            return projectionMap;
        }

        @Override
        protected boolean isItemUri(Uri uri) {
            return uri.getPathSegments().size() > 3;
        }

        @Override
        public String getFallbackTableName(SQLiteOpenHelper helper, Uri uri) {
            List<String> uriParts = uri.getPathSegments();
            // Dashes are stripped before the cache lookup, so segments "ab-12" and "ab12" resolve
            // to the same table TB_GROUPMESSAGEab12; the same stripped form is used as the cache
            // key, the validated suffix and the stored key below.
            Map<String, String> rostTableMap = tableNameCache.get(uriParts.get(0));
            String tableName;
            if (rostTableMap != null) {
                tableName = rostTableMap.get(uriParts.get(2).replace("-", ""));
                if (tableName != null) {
                    return tableName;
                }
            }
            // Same locked recheck as the message-log handler; creation and cache writes happen
            // only inside this block.
            synchronized (this) {
                if (rostTableMap == null) {
                    rostTableMap = tableNameCache.get(uriParts.get(0));
                }
                if (rostTableMap != null) {
                    tableName = rostTableMap.get(uriParts.get(2).replace("-", ""));
                    if (tableName != null) {
                        return tableName;
                    }
                }
                // Stripping comes before validation, so a dash never reaches tableSuffix, while
                // other characters outside letters, digits, '_' and '$' still throw
                // IllegalArgumentException.
                tableName = TABLE_GROUP_MESSAGE + tableSuffix(uriParts.get(2).replace("-", ""));
                if (!tableExists(helper, tableName)) {
                    SQLiteDatabase db = helper.getWritableDatabase();
                    // As with the message log, replace renames the table and both index names,
                    // e.g. IX_TB_GROUPMESSAGE_MSGID becomes IX_TB_GROUPMESSAGEab12_MSGID for
                    // suffix ab12.
                    db.execSQL(SQL_CREATE_GROUP_MESSAGE.replace(TABLE_GROUP_MESSAGE, tableName));
                    db.execSQL(SQL_CREATE_GROUP_MESSAGE_INDEX.replace(TABLE_GROUP_MESSAGE,
                            tableName));
                    db.execSQL(SQL_CREATE_GROUP_MESSAGE_MSGID_INDEX.replace(TABLE_GROUP_MESSAGE,
                            tableName));
                }
                if (rostTableMap == null) {
                    rostTableMap = new HashMap<String, String>();
                    tableNameCache.put(uriParts.get(0), rostTableMap);
                }
                rostTableMap.put(uriParts.get(2).replace("-", ""), tableName);
            }
            return tableName;
        }

        /**
         * Serves only URIs whose last segment is groupmsgmax; unlike the message-log version it
         * sets no notification URI on the cursor, and sortOrder is not applied.
         */
        @Override
        protected Cursor query3(Context context, SQLiteOpenHelper helper, Uri uri,
                                String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            String match = uri.getLastPathSegment();
            if (match.equals(PATH_GROUP_MESSAGE_MAX)) {
                SQLiteDatabase db = helper.getReadableDatabase();
                Cursor c = db.query(getFallbackTableName(helper, uri), projection,
                        selection, selectionArgs, null, null, null);

                return c;
            }
            return null;
        }

        private static Map<String, String> projectionMap;
        static {
            projectionMap = buildProjectionMap();
        }

        /**
         * Identity mapping; GROUPCODE, the EXTCOL columns and several log columns such as
         * LASTCHATSESSIONID have no entry.
         */
        static Map<String, String> buildProjectionMap() {
            Map<String, String> map = new HashMap<String, String>();
            map.put("_id", "_id");
            map.put("cloudusernumber", "cloudusernumber");
            map.put("GROUPID", "GROUPID");
            map.put("GROUPNAME", "GROUPNAME");
            map.put("SENDER", "SENDER");
            map.put("RECEIVER", "RECEIVER");
            map.put("SENDERNAME", "SENDERNAME");
            map.put("SENDERICONURL", "SENDERICONURL");
            map.put("RECEIVERNAME", "RECEIVERNAME");
            map.put("TITLE", "TITLE");
            map.put("CONTENT", "CONTENT");
            map.put("FILEPATH", "FILEPATH");
            map.put("ORIGINALFILEPATH", "ORIGINALFILEPATH");
            map.put("MESSAGETIME", "MESSAGETIME");
            map.put("SERVERMESSAGETIME", "SERVERMESSAGETIME");
            map.put("ORIENTATION", "ORIENTATION");
            map.put("FILETYPE", "FILETYPE");
            map.put("PACKETTYPE", "PACKETTYPE");
            map.put("READTIME", "READTIME");
            map.put("SENDSTATUS", "SENDSTATUS");
            map.put("SERVERMESSAGEID", "SERVERMESSAGEID");
            map.put("DURATION", "DURATION");
            map.put("ZAPSECOND", "ZAPSECOND");
            map.put("MEDIAPLAYED", "MEDIAPLAYED");
            map.put("MEDIAFILEPATH", "MEDIAFILEPATH");
            map.put("VIDEO_IMAGE_FILEPATH", "VIDEO_IMAGE_FILEPATH");
            map.put("FILEPROCESS", "FILEPROCESS");
            map.put("FILESIZE", "FILESIZE");
            map.put("MESSAGETYPE", "MESSAGETYPE");
            map.put("IMG_HEIGHT", "IMG_HEIGHT");
            map.put("IMG_WIDTH", "IMG_WIDTH");
            map.put("SERVERSESSIONID", "SERVERSESSIONID");
            map.put("SERVERMESSAGEINDEX", "SERVERMESSAGEINDEX");
            return map;
        }

    }

    /**
     * Fixed-table handler for circle notifications; it overrides only the name, table and
     * projection map.
     */
    static class CircleNotifyTable extends TableHandler {
        private static Map<String, String> projectionMap;
        static {
            projectionMap = buildProjectionMap();
        }

        /**
         * Identity mapping of the listed columns; FILETYPE and CLOUDCONTACTID, both present in the
         * table, have no entry.
         */
        static Map<String, String> buildProjectionMap() {
            Map<String, String> map = new HashMap<String, String>();
            map.put("_id", "_id");
            map.put("cloudusernumber", "cloudusernumber");
            map.put("SENDER", "SENDER");
            map.put("RECEIVER", "RECEIVER");
            map.put("SENDERNAME", "SENDERNAME");
            map.put("SENDERICONURL", "SENDERICONURL");
            map.put("RECEIVERNAME", "RECEIVERNAME");
            map.put("TITLE", "TITLE");
            map.put("CONTENT", "CONTENT");
            map.put("MESSAGETIME", "MESSAGETIME");
            map.put("READTIME", "READTIME");
            map.put("SERVERMESSAGETIME", "SERVERMESSAGETIME");
            map.put("ORIENTATION", "ORIENTATION");
            map.put("PACKETTYPE", "PACKETTYPE");
            map.put("SERVERMESSAGEID", "SERVERMESSAGEID");
            map.put("MESSAGETYPE", "MESSAGETYPE");
            map.put("SERVERSESSIONID", "SERVERSESSIONID");
            map.put("SERVERMESSAGEINDEX", "SERVERMESSAGEINDEX");
            return map;
        }

        @Override
        public String getName() {
            return PATH_CIRCLE_NOTIFIES;
        }

        @Override
        public String getTable(Uri uri) {
            return TABLE_CIRCLE_NOTIFY;
        }

        @Override
        protected Map<String, String> getProjectionMap() {
            return projectionMap;
        }
    }

    /**
     * Fixed-table handler for movement notifications, shaped like the circle handler.
     */
    static class MovementNotifyTable extends TableHandler {
        private static Map<String, String> projectionMap;
        static {
            projectionMap = buildProjectionMap();
        }

        /**
         * Same column entries as the circle map; FILETYPE and CLOUDCONTACTID are absent here too.
         */
        static Map<String, String> buildProjectionMap() {
            Map<String, String> map = new HashMap<String, String>();
            map.put("_id", "_id");
            map.put("cloudusernumber", "cloudusernumber");
            map.put("SENDER", "SENDER");
            map.put("RECEIVER", "RECEIVER");
            map.put("SENDERNAME", "SENDERNAME");
            map.put("SENDERICONURL", "SENDERICONURL");
            map.put("RECEIVERNAME", "RECEIVERNAME");
            map.put("TITLE", "TITLE");
            map.put("CONTENT", "CONTENT");
            map.put("MESSAGETIME", "MESSAGETIME");
            map.put("READTIME", "READTIME");
            map.put("SERVERMESSAGETIME", "SERVERMESSAGETIME");
            map.put("ORIENTATION", "ORIENTATION");
            map.put("PACKETTYPE", "PACKETTYPE");
            map.put("SERVERMESSAGEID", "SERVERMESSAGEID");
            map.put("MESSAGETYPE", "MESSAGETYPE");
            map.put("SERVERSESSIONID", "SERVERSESSIONID");
            map.put("SERVERMESSAGEINDEX", "SERVERMESSAGEINDEX");
            return map;
        }

        @Override
        public String getName() {
            return PATH_MOVEMENT_NOTIFIES;
        }

        @Override
        public String getTable(Uri uri) {
            return TABLE_MOVEMENT_NOTIFY;
        }

        @Override
        protected Map<String, String> getProjectionMap() {
            return projectionMap;
        }
    }

    /**
     * Fixed-table handler for battle notifications, a table that exists only after onCreate or an
     * upgrade from below version 2.
     */
    static class BattleNotifyTable extends TableHandler {
        private static Map<String, String> projectionMap;
        static {
            projectionMap = buildProjectionMap();
        }

        /**
         * Shared notification columns plus the battle columns; BATTLEEXTCOL1 to BATTLEEXTCOL4,
         * FILETYPE and CLOUDCONTACTID have no entry.
         */
        static Map<String, String> buildProjectionMap() {
            Map<String, String> map = new HashMap<String, String>();
            map.put("_id", "_id");
            map.put("cloudusernumber", "cloudusernumber");
            map.put("SENDER", "SENDER");
            map.put("RECEIVER", "RECEIVER");
            map.put("SENDERNAME", "SENDERNAME");
            map.put("SENDERICONURL", "SENDERICONURL");
            map.put("RECEIVERNAME", "RECEIVERNAME");
            map.put("TITLE", "TITLE");
            map.put("CONTENT", "CONTENT");
            map.put("MESSAGETIME", "MESSAGETIME");
            map.put("READTIME", "READTIME");
            map.put("SERVERMESSAGETIME", "SERVERMESSAGETIME");
            map.put("ORIENTATION", "ORIENTATION");
            map.put("PACKETTYPE", "PACKETTYPE");
            map.put("SERVERMESSAGEID", "SERVERMESSAGEID");
            map.put("MESSAGETYPE", "MESSAGETYPE");
            map.put("SERVERSESSIONID", "SERVERSESSIONID");
            map.put("SERVERMESSAGEINDEX", "SERVERMESSAGEINDEX");
            map.put("BATTLEID", "BATTLEID");
            map.put("APPLYID", "APPLYID");
            map.put("STARTTIME", "STARTTIME");
            map.put("ENDTIME", "ENDTIME");
            map.put("ICONURL", "ICONURL");
            map.put("ADDRESS", "ADDRESS");
            map.put("OBJECTNAME", "OBJECTNAME");
            map.put("SUBJECTNAME", "SUBJECTNAME");
            map.put("SUBJECTTYPE", "SUBJECTTYPE");
            map.put("BATTLESTATUS", "BATTLESTATUS");
            map.put("APPLYSTATUS", "APPLYSTATUS");
            map.put("BATTLETIP", "BATTLETIP");
            map.put("RESULTID", "RESULTID");
            map.put("SUBJECTRESULT", "SUBJECTRESULT");
            map.put("OBJECTRESULT", "OBJECTRESULT");
            map.put("BATTLEDESCRIPTION", "BATTLEDESCRIPTION");
            return map;
        }

        @Override
        public String getName() {
            return PATH_BATTLE_NOTIFIES;
        }

        @Override
        public String getTable(Uri uri) {
            return TABLE_BATTLE_NOTIFY;
        }

        @Override
        protected Map<String, String> getProjectionMap() {
            return projectionMap;
        }
    }

    /**
     * Handles the conversation-list table for three paths: ordinary rows, a row count and a sum of
     * unread counts; it announces unread-count changes on a separate URI so observers of the total
     * are refreshed.
     */
    static class ImContactMessageTable extends TableHandler {
        /**
         * COUNT(*) always yields one row; SUM yields NULL, not 0, when no row matches, so readers
         * of _count must handle a null value.
         */
        private static final String SQL_COUNT_CONTACTS = "SELECT COUNT(*) FROM "
                + TABLE_IM_CONTACT_MSG;
        private static final String SQL_SUM_UNREAD = "SELECT SUM(UNREADMESSAGECOUNT) AS _count FROM "
                + TABLE_IM_CONTACT_MSG;

        @Override
        public String getName() {
            return PATH_IM_MESSAGES;
        }

        @Override
        public String getTable(Uri uri) {
            return TABLE_IM_CONTACT_MSG;
        }

        @Override
        protected Map<String, String> getProjectionMap() {
            return projectionMap;
        }

        /**
         * Runs after an insert; values.get returns null both for an absent key and for a stored
         * null, so only an insert carrying a non-null UNREADMESSAGECOUNT notifies the unread-count
         * URI, built from the new row's URI.
         */
        @Override
        protected void onInserted(Context context, SQLiteDatabase db, Uri uri, Uri rowUri,
                                  ContentValues values) {
            if (values != null && values.get("UNREADMESSAGECOUNT") != null) {
                Uri countUri = getUnreadCountUri(rowUri);
                context.getContentResolver().notifyChange(countUri, null);
            }
        }

        /**
         * Same rule as onInserted, but the unread-count URI is built from the request URI, since
         * an update has no single row URI.
         */
        @Override
        protected void onUpdated(Context context, SQLiteDatabase db, Uri uri,
                                 ContentValues values) {
            if (values != null && values.get("UNREADMESSAGECOUNT") != null) {
                Uri countUri = getUnreadCountUri(uri);
                context.getContentResolver().notifyChange(countUri, null);
            }

        }

        /**
         * Takes the first path segment of the given URI and asks NoteContract.buildChildUri for
         * the imunreadcount child under the same authority, the path that query3 serves with the
         * unread sum.
         */
        private Uri getUnreadCountUri(Uri uri) {
            String userId = uri.getPathSegments().get(0);
            return NoteContract.buildChildUri(uri.getAuthority(), userId, PATH_IM_UNREAD_COUNT);
        }

        /**
         * Deletes always notify, since removing a row can change the unread total whatever values
         * it held.
         */
        @Override
        protected void onDeleted(Context context, SQLiteDatabase db, Uri uri) {
            Uri countUri = getUnreadCountUri(uri);
            context.getContentResolver().notifyChange(countUri, null);
        }

        /**
         * Answers imcontactmsgcount with the row count and imunreadcount with the summed unread
         * count, each as a one-row cursor registered for notifications on the request URI; any
         * other last segment returns null.
         */
        @Override
        protected Cursor query3(Context context, SQLiteOpenHelper helper, Uri uri,
                                String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            Cursor c = null;
            String match = uri.getLastPathSegment();
            if (match.equals(PATH_IM_CONTACT_COUNT)) {
                SQLiteDatabase db = helper.getReadableDatabase();
                // selectionArgs are bound only when a selection is present: with selection
                // "GROUPID=?" and args ["7"] the SQL is SELECT COUNT(*) FROM TB_IMCONTACTMSG WHERE
                // (GROUPID=?), while an empty selection drops the args and counts every row.
                if (!TextUtils.isEmpty(selection)) {
                    c = db.rawQuery(SQL_COUNT_CONTACTS + " WHERE ("
                            + selection + ")", selectionArgs);
                } else {
                    c = db.rawQuery(SQL_COUNT_CONTACTS, null);
                }
                c.setNotificationUri(context.getContentResolver(), uri);
            } else if (match.equals(PATH_IM_UNREAD_COUNT)) {
                SQLiteDatabase db = helper.getReadableDatabase();
                // Same selection handling as the count branch, applied to the unread-count sum.
                if (!TextUtils.isEmpty(selection)) {
                    c = db.rawQuery(SQL_SUM_UNREAD + " WHERE ("
                            + selection + ")", selectionArgs);
                } else {
                    c = db.rawQuery(SQL_SUM_UNREAD, null);
                }
                c.setNotificationUri(context.getContentResolver(), uri);
            }
            return c;
        }

        private static Map<String, String> projectionMap;
        static {
            projectionMap = buildProjectionMap();
        }

        /**
         * Identity mapping; of the extension columns only EXTCOL1 to EXTCOL3 have entries, and
         * sort_key, SESSIONID, LASTSEQID and similar columns have none.
         */
        static Map<String, String> buildProjectionMap() {
            Map<String, String> map = new HashMap<String, String>();
            map.put("_id", "_id");
            map.put("userid", "userid");
            map.put("ROSTERNAME", "ROSTERNAME");
            map.put("ROSTERNUMBER", "ROSTERNUMBER");
            map.put("ROSTERICONURL", "ROSTERICONURL");
            map.put("GROUPID", "GROUPID");
            map.put("GROUPCODE", "GROUPCODE");
            map.put("GROUPNAME", "GROUPNAME");
            map.put("lookupkey", "lookupkey");
            map.put("CONTACTID", "CONTACTID");
            map.put("spellchar", "spellchar");
            map.put("LASTMESSAGE", "LASTMESSAGE");
            map.put("LASTCHATTIME", "LASTCHATTIME");
            map.put("UNREADMESSAGECOUNT", "UNREADMESSAGECOUNT");
            map.put("MESSAGELOGID", "MESSAGELOGID");
            map.put("DURATION", "DURATION");
            map.put("ZAPSECOND", "ZAPSECOND");
            map.put("ORIENTATION", "ORIENTATION");
            map.put("FILETYPE", "FILETYPE");
            map.put("PACKETTYPE", "PACKETTYPE");
            map.put("TIME_STAMP", "TIME_STAMP");
            map.put("MESSAGETYPE", "MESSAGETYPE");
            map.put("EXTCOL1", "EXTCOL1");
            map.put("CHECKMSGTYPE", "CHECKMSGTYPE");
            map.put("DRAFT", "DRAFT");
            map.put("serversessionid", "serversessionid");
            map.put("lastserverid", "lastserverid");
            map.put("EXTCOL2", "EXTCOL2");
            map.put("EXTCOL3", "EXTCOL3");
            return map;
        }
    }

    /**
     * Handles immessageupdate: update runs one fixed SQL statement instead of applying
     * ContentValues, and there is no projection map.
     */
    static class ImMessageUpdateTable extends TableHandler {
        /**
         * Sets EXTCOL3 on every conversation row of one group to EXTCOL1 of a TB_CIRCLEMEMBER row
         * whose CIRCLEID equals the row's GROUPID and MEMBERID equals its ROSTERNUMBER; LIMIT 1
         * keeps the subquery scalar, and a row with no match gets NULL.
         */
        private static final String SQL_UPDATE_CONTACT_EXTCOL = "UPDATE "
                + TABLE_IM_CONTACT_MSG + " SET EXTCOL3="
                + "(SELECT EXTCOL1 FROM TB_CIRCLEMEMBER WHERE "
                + "CIRCLEID=" + TABLE_IM_CONTACT_MSG + ".GROUPID"
                + " AND  MEMBERID=" + TABLE_IM_CONTACT_MSG + "."
                + "ROSTERNUMBER LIMIT 1) WHERE GROUPID=?";

        @Override
        public String getName() {
            return PATH_IM_MESSAGE_UPDATE;
        }

        @Override
        protected Map<String, String> getProjectionMap() {
            return null;
        }

        @Override
        public String getTable(Uri uri) {
            return TABLE_IM_CONTACT_MSG;
        }

        /**
         * values and selection are ignored; selectionArgs must hold exactly one value, the GROUPID
         * bound to the statement's single placeholder, or execSQL throws. The return value is 1
         * whatever number of rows changed.
         */
        @Override
        protected int update(Context context, SQLiteOpenHelper helper, SQLiteDatabase db,
                             Uri uri, ContentValues values, String selection, String[] selectionArgs) {

            db.execSQL(SQL_UPDATE_CONTACT_EXTCOL, selectionArgs);
            return 1;
        }

    }

}
