/*
 * Creates the SQLite tables of a user database: one album photo table and five temporary tables
 * that share one shape. onCreate runs all six CREATE TABLE IF NOT EXISTS statements in a fixed
 * order. onUpgrade does nothing, and findHandler returns null for every table name, so this module
 * supplies no handler for any of its tables.
 */
package com.zebra.android.data.user;

import android.database.sqlite.SQLiteDatabase;

import hk.taldazo.common.data.TableHandler;
import hk.taldazo.common.data.TableModule;

class UserDatabaseSchema implements TableModule {

	/**
	 * The album table name is the only name other classes in the package can reach. The temporary
	 * table names are written inline in their SQL and are not exposed.
	 */
	static final String ALBUM_PHOTO_TABLE = "TB_ALBUM_PHOTO";

	/**
	 * Under SQLite's type-name rules, "int64" gets INTEGER affinity and "nvarchar(..)" gets TEXT
	 * affinity, and their length limits are not enforced. The EXTCOL columns have no declared
	 * type, so they store values as given. IF NOT EXISTS makes a second run harmless.
	 */
	private static final String CREATE_ALBUM_PHOTO_TABLE_SQL = "CREATE TABLE IF NOT EXISTS  " + ALBUM_PHOTO_TABLE
			+ "(_id integer primary key autoincrement,PARENDID int,ALBUMID nvarchar(100),CREATE_TIME  int64,PTOTO_ID nvarchar(50),PHOTOURL nvarchar(500),PHOTOURLSMALL nvarchar(500),DESCRIPTION nvarchar(50),USERID nvarchar(50)," + "EXTCOL1,EXTCOL2,EXTCOL3,EXTCOL4,EXTCOL5,EXTCOL6,EXTCOL7,EXTCOL8,EXTCOL9,EXTCOL10,EXTCOL11,EXTCOL12,EXTCOL13,EXTCOL14,EXTCOL15)";

	
	/**
	 * All five temporary tables have the same shape: an autoincrement _id plus EXTCOL1 to
	 * EXTCOL30, none of them typed.
	 */
	private static final String CREATE_TEMP_USER_TABLE1_SQL = "CREATE TABLE IF NOT EXISTS  TB_TEMPUSERTABLE1"
			+ "(_id integer primary key autoincrement,"
			+ "EXTCOL1,EXTCOL2,EXTCOL3,EXTCOL4,EXTCOL5,EXTCOL6,EXTCOL7,EXTCOL8,EXTCOL9,EXTCOL10,"
			+ "EXTCOL11,EXTCOL12,EXTCOL13,EXTCOL14,EXTCOL15,EXTCOL16,EXTCOL17,EXTCOL18,EXTCOL19,EXTCOL20,"
			+ "EXTCOL21,EXTCOL22,EXTCOL23,EXTCOL24,EXTCOL25,EXTCOL26,EXTCOL27,EXTCOL28,EXTCOL29,EXTCOL30)";


	private static final String CREATE_TEMP_USER_TABLE2_SQL = "CREATE TABLE IF NOT EXISTS  TB_TEMPUSERTABLE2"
			+ "(_id integer primary key autoincrement,"
			+ "EXTCOL1,EXTCOL2,EXTCOL3,EXTCOL4,EXTCOL5,EXTCOL6,EXTCOL7,EXTCOL8,EXTCOL9,EXTCOL10,"
			+ "EXTCOL11,EXTCOL12,EXTCOL13,EXTCOL14,EXTCOL15,EXTCOL16,EXTCOL17,EXTCOL18,EXTCOL19,EXTCOL20,"
			+ "EXTCOL21,EXTCOL22,EXTCOL23,EXTCOL24,EXTCOL25,EXTCOL26,EXTCOL27,EXTCOL28,EXTCOL29,EXTCOL30)";

	private static final String CREATE_TEMP_USER_TABLE3_SQL = "CREATE TABLE IF NOT EXISTS  TB_TEMPUSERTABLE3"
			+ "(_id integer primary key autoincrement,"
			+ "EXTCOL1,EXTCOL2,EXTCOL3,EXTCOL4,EXTCOL5,EXTCOL6,EXTCOL7,EXTCOL8,EXTCOL9,EXTCOL10,"
			+ "EXTCOL11,EXTCOL12,EXTCOL13,EXTCOL14,EXTCOL15,EXTCOL16,EXTCOL17,EXTCOL18,EXTCOL19,EXTCOL20,"
			+ "EXTCOL21,EXTCOL22,EXTCOL23,EXTCOL24,EXTCOL25,EXTCOL26,EXTCOL27,EXTCOL28,EXTCOL29,EXTCOL30)";

	private static final String CREATE_TEMP_USER_TABLE4_SQL = "CREATE TABLE IF NOT EXISTS  TB_TEMPUSERTABLE4"
			+ "(_id integer primary key autoincrement,"
			+ "EXTCOL1,EXTCOL2,EXTCOL3,EXTCOL4,EXTCOL5,EXTCOL6,EXTCOL7,EXTCOL8,EXTCOL9,EXTCOL10,"
			+ "EXTCOL11,EXTCOL12,EXTCOL13,EXTCOL14,EXTCOL15,EXTCOL16,EXTCOL17,EXTCOL18,EXTCOL19,EXTCOL20,"
			+ "EXTCOL21,EXTCOL22,EXTCOL23,EXTCOL24,EXTCOL25,EXTCOL26,EXTCOL27,EXTCOL28,EXTCOL29,EXTCOL30)";

	private static final String CREATE_TEMP_USER_TABLE5_SQL = "CREATE TABLE IF NOT EXISTS  TB_TEMPUSERTABLE5"
			+ "(_id integer primary key autoincrement,"
			+ "EXTCOL1,EXTCOL2,EXTCOL3,EXTCOL4,EXTCOL5,EXTCOL6,EXTCOL7,EXTCOL8,EXTCOL9,EXTCOL10,"
			+ "EXTCOL11,EXTCOL12,EXTCOL13,EXTCOL14,EXTCOL15,EXTCOL16,EXTCOL17,EXTCOL18,EXTCOL19,EXTCOL20,"
			+ "EXTCOL21,EXTCOL22,EXTCOL23,EXTCOL24,EXTCOL25,EXTCOL26,EXTCOL27,EXTCOL28,EXTCOL29,EXTCOL30)";

	/**
	 * execSQL throws on a failing statement, so a failure stops the tables after it from being
	 * created.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// personal album
		db.execSQL(CREATE_ALBUM_PHOTO_TABLE_SQL);
		
		
		// The temporary tables are created after the album table, in numeric order.
		db.execSQL(CREATE_TEMP_USER_TABLE1_SQL);
		db.execSQL(CREATE_TEMP_USER_TABLE2_SQL);
		db.execSQL(CREATE_TEMP_USER_TABLE3_SQL);
		db.execSQL(CREATE_TEMP_USER_TABLE4_SQL);
		db.execSQL(CREATE_TEMP_USER_TABLE5_SQL);
		
		

	}

	/**
	 * Leaves the existing tables untouched for every pair of versions.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * Returns null whatever the name, including the album table's name.
	 */
	@Override
	public TableHandler findHandler(String tableName) {
		return null;
	}

}
