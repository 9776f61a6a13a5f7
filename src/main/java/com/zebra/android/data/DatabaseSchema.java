/*
 * Creates the album, error and scratch tables in SQLite and routes three logical table names to
 * TableHandler subclasses that supply the physical table name and a column map.
 * MainContentProvider registers an instance of this TableModule; onCreate runs the DDL, and
 * findHandler is asked for a handler by logical name. The handlers are static singletons, so every
 * DatabaseSchema instance hands out the same three objects. Column strings here and in Contract
 * must agree exactly, because the maps and the DDL are written separately.
 */
package com.zebra.android.data;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import hk.taldazo.common.data.TableHandler;
import hk.taldazo.common.data.TableModule;

import java.util.HashMap;
import java.util.Map;

class DatabaseSchema implements TableModule {
	/**
	 * Logical names matched in findHandler; each differs from the physical table its handler's
	 * getTable returns, e.g. albumlocals resolves to TB_TEMUSERTABLE1.
	 */
	static final String ALBUM_CACHES_NAME = "albumcaches";
	static final String ALBUM_PHOTOS_NAME = "albumphotos";
	static final String ALBUM_LOCALS_NAME = "albumlocals";
	/**
	 * Physical SQLite table names. TB_ERROR has no handler in findHandler.
	 */
	final static String ERROR_TABLE_NAME = "TB_ERROR";
	final static String UPLOAD_ALBUM_CACHE_TABLE_NAME = "TB_UPLOAD_ALBUM_CACHE";
	final static String ALBUM_PHOTO_TABLE_NAME = "TB_ALBUM_PHOTO";
	final static String TEM_USER_TABLE1_NAME = "TB_TEMUSERTABLE1";

	/**
	 * SQLite assigns affinity from the declared types: nvarchar(500) becomes TEXT, int and int64
	 * become INTEGER, bit becomes NUMERIC, and the lengths are not enforced.
	 */
	private final static String CREATE_ERROR_TABLE_SQL = "CREATE TABLE IF NOT EXISTS "
			+ ERROR_TABLE_NAME
			+ "("
			+ BaseColumns._ID
			+ " integer primary key autoincrement,"
			+ "ERRORDESC nvarchar(500),"
			+ "UPLOADFLAG bit,"
			+ "DAYVALUE int, TIME_STAMP int64"
			+ ")";

	/**
	 * EXTCOL1 through EXTCOL15 carry no type, so SQLite gives them BLOB affinity and stores
	 * whatever value is bound as-is. The other names must match Contract.AlbumCacheColumns,
	 * including PTOTOURL.
	 */
	private final static String CREATE_UPLOAD_ALBUM_CACHE_SQL = "CREATE TABLE IF NOT EXISTS  "
			+ UPLOAD_ALBUM_CACHE_TABLE_NAME
			+ "("
			+ BaseColumns._ID
			+ " integer primary key autoincrement,"
			+ "PARENDID nvarchar(50),"
			+ "PARENDNAME nvarchar(50),"
			+ "ALBUMID nvarchar(100),"
			+ "ALBUMTYPE nvarchar(100),"
			+ "USERID nvarchar(100),"
			+ "PHOTOID int64,"
			+ "CREATE_TIME  int64,"
			+ "STATE  int64,"
			+ "FILEPATH nvarchar(500),"
			+ "PTOTOURL nvarchar(50),"
			+ "PHOTOURLSMALL nvarchar(50),"
			+ "PHOTOUUID nvarchar(50),"
			+ "LOCALPHOTOUUID nvarchar(50),"
			+ "IMAGE_COUNT int,"
			+ "DESCRIPTION nvarchar(50),"
			+ "EXTCOL1,EXTCOL2,EXTCOL3,EXTCOL4,EXTCOL5,EXTCOL6,EXTCOL7,EXTCOL8,"
			+ "EXTCOL9,EXTCOL10,EXTCOL11,EXTCOL12,EXTCOL13,EXTCOL14,EXTCOL15"
			+ ")";
	/**
	 * Unique index on LOCALPHOTOUUID: inserting a second row with a local uuid already stored
	 * fails with a constraint violation, while any number of rows with NULL there are allowed.
	 */
	private final static String CREATE_UPLOAD_INDEX_SQL = "CREATE UNIQUE INDEX IF NOT EXISTS IX_"
			+ UPLOAD_ALBUM_CACHE_TABLE_NAME + " on "
			+ UPLOAD_ALBUM_CACHE_TABLE_NAME + "(LOCALPHOTOUUID)";
	/**
	 * Names here match Contract.AlbumPhotoColumns, which AlbumPhotosTable exposes; the fifteen
	 * EXTCOL columns are not in that map.
	 */
	private final static String CREATE_ALBUM_PHOTO_SQL = "CREATE TABLE IF NOT EXISTS  "
			+ ALBUM_PHOTO_TABLE_NAME
			+ "("
			+ BaseColumns._ID
			+ " integer primary key autoincrement,"
			+ "PARENDID nvarchar(100),"
			+ "ALBUMID nvarchar(100),"
			+ "CREATE_TIME  int64,"
			+ "PTOTO_ID nvarchar(50),"
			+ "PHOTOURL nvarchar(500),"
			+ "PHOTOURLSMALL nvarchar(500),"
			+ "DESCRIPTION nvarchar(50),"
			+ "PHOTOUUID nvarchar(50),"
			+ "USERID nvarchar(50),"
			+ "EXTCOL1,EXTCOL2,EXTCOL3,EXTCOL4,EXTCOL5,EXTCOL6,EXTCOL7,EXTCOL8,"
			+ "EXTCOL9,EXTCOL10,EXTCOL11,EXTCOL12,EXTCOL13,EXTCOL14,EXTCOL15"
			+ ")";
	// 临时表1
	private final static String CREATE_TEM_USER_TABLE1_SQL = "CREATE TABLE IF NOT EXISTS  "
			+ TEM_USER_TABLE1_NAME
			+ "("
			+ BaseColumns._ID
			+ " integer primary key autoincrement,"
			+ Contract.ExtColumns.EXT_COL_1
			+ ","
			+ Contract.ExtColumns.EXT_COL_2
			+ ","
			+ "EXTCOL3,EXTCOL4,EXTCOL5,EXTCOL6,EXTCOL7,EXTCOL8,EXTCOL9,EXTCOL10,"
			+ "EXTCOL11,EXTCOL12,EXTCOL13,EXTCOL14,EXTCOL15,EXTCOL16,EXTCOL17,"
			+ "EXTCOL18,EXTCOL19,EXTCOL20,EXTCOL21,EXTCOL22,EXTCOL23,EXTCOL24,"
			+ "EXTCOL25,EXTCOL26,EXTCOL27,EXTCOL28,EXTCOL29,EXTCOL30"
			+ ")";

	// 临时表2
	private final static String CREATE_TEM_USER_TABLE2_SQL = "CREATE TABLE IF NOT EXISTS  "
			+ "TB_TEMPUSERTABLE2"
			+ "("
			+ BaseColumns._ID
			+ " integer primary key autoincrement,"
			+ "EXTCOL1,EXTCOL2,EXTCOL3,EXTCOL4,EXTCOL5,EXTCOL6,EXTCOL7,EXTCOL8,"
			+ "EXTCOL9,EXTCOL10,EXTCOL11,EXTCOL12,EXTCOL13,EXTCOL14,EXTCOL15,"
			+ "EXTCOL16,EXTCOL17,EXTCOL18,EXTCOL19,EXTCOL20,EXTCOL21,EXTCOL22,"
			+ "EXTCOL23,EXTCOL24,EXTCOL25,EXTCOL26,EXTCOL27,EXTCOL28,EXTCOL29,"
			+ "EXTCOL30" + ")";

	// 临时表3
	private final static String CREATE_TEM_USER_TABLE3_SQL = "CREATE TABLE IF NOT EXISTS  "
			+ "TB_TEMPUSERTABLE3"
			+ "("
			+ BaseColumns._ID
			+ " integer primary key autoincrement,"
			+ "EXTCOL1,EXTCOL2,EXTCOL3,EXTCOL4,EXTCOL5,EXTCOL6,EXTCOL7,EXTCOL8,"
			+ "EXTCOL9,EXTCOL10,EXTCOL11,EXTCOL12,EXTCOL13,EXTCOL14,EXTCOL15,"
			+ "EXTCOL16,EXTCOL17,EXTCOL18,EXTCOL19,EXTCOL20,EXTCOL21,EXTCOL22,"
			+ "EXTCOL23,EXTCOL24,EXTCOL25,EXTCOL26,EXTCOL27,EXTCOL28,EXTCOL29,"
			+ "EXTCOL30" + ")";

	/**
	 * Every statement uses IF NOT EXISTS, so running this against a database that already has
	 * these objects changes nothing.
	 */
	@Override
	public void onCreate(android.database.sqlite.SQLiteDatabase db) {
		db.execSQL(CREATE_ERROR_TABLE_SQL);
		db.execSQL(CREATE_UPLOAD_ALBUM_CACHE_SQL);
		// The index must follow the CREATE of its table just above; run earlier, execSQL throws
		// because TB_UPLOAD_ALBUM_CACHE does not exist yet.
		db.execSQL(CREATE_UPLOAD_INDEX_SQL);
		db.execSQL(CREATE_ALBUM_PHOTO_SQL);
		// 创建三表
		db.execSQL(CREATE_TEM_USER_TABLE1_SQL);
		// TB_TEMPUSERTABLE2 and TB_TEMPUSERTABLE3 use literal names and have no handler in
		// findHandler.
		db.execSQL(CREATE_TEM_USER_TABLE2_SQL);
		db.execSQL(CREATE_TEM_USER_TABLE3_SQL);
	}

	/**
	 * Does nothing on a version change, so tables that already exist keep the shape they were
	 * created with.
	 */
	@Override
	public void onUpgrade(android.database.sqlite.SQLiteDatabase db,
			final int oldVersion, final int newVERSION) {

	}

	/**
	 * Created once at class load and returned by findHandler to every caller.
	 */
	private final static AlbumCachesTable albumCachesTable = new AlbumCachesTable();
	private final static AlbumPhotosTable albumPhotosTable = new AlbumPhotosTable();
	private final static AlbumLocalsTable albumLocalsTable = new AlbumLocalsTable();

	@Override
	public TableHandler findHandler(
			String table_name) {

		// Comparison is exact and case-sensitive: "albumphotos" returns albumPhotosTable, while
		// "AlbumPhotos" falls through to null. A null table_name throws NullPointerException here.
		if (table_name.equals(ALBUM_CACHES_NAME)) {
			return albumCachesTable;
		}
		if (table_name.equals(ALBUM_PHOTOS_NAME)) {
			return albumPhotosTable;
		}
		if (table_name.equals(ALBUM_LOCALS_NAME)) {
			return albumLocalsTable;
		}

		// Unknown names yield null rather than an exception.
		return null;
	}

	/**
	 * Serves albumlocals from TB_TEMUSERTABLE1, exposing just _id, EXTCOL1 and EXTCOL2 of its
	 * thirty generic columns.
	 */
	public static class AlbumLocalsTable extends TableHandler {

		private static final Map<String, String> COLUMN_MAP = buildColumnMap();

		/**
		 * Three entries, each key mapped to itself.
		 */
		static Map<String, String> buildColumnMap() {
			final Map<String, String> columnMap = new HashMap<String, String>();
			columnMap.put(BaseColumns._ID, BaseColumns._ID);
			columnMap.put(Contract.ExtColumns.EXT_COL_1,
					Contract.ExtColumns.EXT_COL_1);
			columnMap.put(Contract.ExtColumns.EXT_COL_2,
					Contract.ExtColumns.EXT_COL_2);
			return columnMap;
		}

		@Override
		protected Map<String, String> getProjectionMap() {

			return COLUMN_MAP;
		}

		@Override
		public String getName() {

			return ALBUM_LOCALS_NAME;
		}

		/**
		 * Ignores the uri, so every uri routed to this handler hits the same table.
		 */
		@Override
		public String getTable(final Uri uri) {

			return TEM_USER_TABLE1_NAME;
		}

	}

	/**
	 * Serves albumphotos from TB_ALBUM_PHOTO.
	 */
	public static class AlbumPhotosTable extends TableHandler {

		private static Map<String, String> COLUMN_MAP = buildColumnMap();

		/**
		 * Ten entries, _ID plus the nine AlbumPhotoColumns, each name mapped to itself; the EXTCOL
		 * columns are absent.
		 */
		static Map<String, String> buildColumnMap() {
			final Map<String, String> columnMap = new HashMap<String, String>();
			columnMap.put(BaseColumns._ID, BaseColumns._ID);
			columnMap.put(Contract.AlbumPhotoColumns.PARENT_ID,
					Contract.AlbumPhotoColumns.PARENT_ID);
			columnMap.put(Contract.AlbumPhotoColumns.ALBUM_ID,
					Contract.AlbumPhotoColumns.ALBUM_ID);
			columnMap.put(Contract.AlbumPhotoColumns.CREATE_TIME,
					Contract.AlbumPhotoColumns.CREATE_TIME);
			columnMap.put(Contract.AlbumPhotoColumns.PHOTO_ID,
					Contract.AlbumPhotoColumns.PHOTO_ID);
			columnMap.put(Contract.AlbumPhotoColumns.PHOTO_URL,
					Contract.AlbumPhotoColumns.PHOTO_URL);
			columnMap.put(Contract.AlbumPhotoColumns.PHOTO_URL_SMALL,
					Contract.AlbumPhotoColumns.PHOTO_URL_SMALL);
			columnMap.put(Contract.AlbumPhotoColumns.USER_ID,
					Contract.AlbumPhotoColumns.USER_ID);
			columnMap.put(Contract.AlbumPhotoColumns.DESCRIPTION,
					Contract.AlbumPhotoColumns.DESCRIPTION);
			columnMap.put(Contract.AlbumPhotoColumns.PHOTO_UUID,
					Contract.AlbumPhotoColumns.PHOTO_UUID);
			return columnMap;

		}

		@Override
		protected Map<String, String> getProjectionMap() {

			return COLUMN_MAP;
		}

		@Override
		public String getName() {

			return ALBUM_PHOTOS_NAME;
		}

		/**
		 * The uri is not consulted; the result is always TB_ALBUM_PHOTO.
		 */
		@Override
		public String getTable(final Uri uri) {

			return ALBUM_PHOTO_TABLE_NAME;
		}

	}

	/**
	 * Package-private, unlike the other two handlers; serves albumcaches from
	 * TB_UPLOAD_ALBUM_CACHE.
	 */
	static class AlbumCachesTable extends TableHandler {

		private static Map<String, String> COLUMN_MAP = buildColumnMap();

		/**
		 * Sixteen identity entries: _ID and all fifteen AlbumCacheColumns, including
		 * LOCALPHOTOUUID and the PTOTOURL spelling used by the DDL.
		 */
		static Map<String, String> buildColumnMap() {
			final Map<String, String> columnMap = new HashMap<String, String>();
			columnMap.put(BaseColumns._ID, BaseColumns._ID);
			columnMap.put(Contract.AlbumCacheColumns.PARENT_ID,
					Contract.AlbumCacheColumns.PARENT_ID);
			columnMap.put(Contract.AlbumCacheColumns.PARENT_NAME,
					Contract.AlbumCacheColumns.PARENT_NAME);
			columnMap.put(Contract.AlbumCacheColumns.ALBUM_ID,
					Contract.AlbumCacheColumns.ALBUM_ID);
			columnMap.put(Contract.AlbumCacheColumns.ALBUM_TYPE,
					Contract.AlbumCacheColumns.ALBUM_TYPE);
			columnMap.put(Contract.AlbumCacheColumns.USER_ID,
					Contract.AlbumCacheColumns.USER_ID);
			columnMap.put(Contract.AlbumCacheColumns.PHOTO_ID,
					Contract.AlbumCacheColumns.PHOTO_ID);
			columnMap.put(Contract.AlbumCacheColumns.CREATE_TIME,
					Contract.AlbumCacheColumns.CREATE_TIME);
			columnMap.put(Contract.AlbumCacheColumns.FILE_PATH,
					Contract.AlbumCacheColumns.FILE_PATH);
			columnMap.put(Contract.AlbumCacheColumns.STATE,
					Contract.AlbumCacheColumns.STATE);
			columnMap.put(Contract.AlbumCacheColumns.DESCRIPTION,
					Contract.AlbumCacheColumns.DESCRIPTION);
			columnMap.put(Contract.AlbumCacheColumns.PHOTO_URL,
					Contract.AlbumCacheColumns.PHOTO_URL);
			columnMap.put(Contract.AlbumCacheColumns.PHOTO_URL_SMALL,
					Contract.AlbumCacheColumns.PHOTO_URL_SMALL);
			columnMap.put(Contract.AlbumCacheColumns.PHOTO_UUID,
					Contract.AlbumCacheColumns.PHOTO_UUID);
			columnMap.put(Contract.AlbumCacheColumns.LOCAL_PHOTO_UUID,
					Contract.AlbumCacheColumns.LOCAL_PHOTO_UUID);
			columnMap.put(Contract.AlbumCacheColumns.IMAGE_COUNT,
					Contract.AlbumCacheColumns.IMAGE_COUNT);
			return columnMap;

		}

		@Override
		protected Map<String, String> getProjectionMap() {

			return COLUMN_MAP;
		}

		@Override
		public String getName() {

			return ALBUM_CACHES_NAME;
		}

		/**
		 * The uri is not consulted; every request resolves to TB_UPLOAD_ALBUM_CACHE.
		 */
		@Override
		public String getTable(final Uri uri) {

			return UPLOAD_ALBUM_CACHE_TABLE_NAME;
		}

	}
}
