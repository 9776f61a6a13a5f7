/*
 * Defines the SQLite schema for circles, their members, labels and types, plus three generic
 * extension tables, and maps content paths to a table handler for the four named tables. onCreate
 * runs every CREATE statement against the supplied database. findHandler compares an incoming path
 * string with the four path constants and returns one of four shared static handlers. Each handler
 * pairs a fixed table name with a column map in which every name maps to itself. The member and
 * circle handlers also override delete, returning the base class's row count unchanged. No path
 * leads to the three extension tables.
 */
package com.zebra.android.data.user;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;

import hk.taldazo.common.data.TableHandler;
import hk.taldazo.common.data.TableModule;

import java.util.HashMap;
import java.util.Map;

/**
 * Implements TableModule so a caller holding the open database can create these tables and look up
 * handlers by path. The class has no per-instance state, because every field is static.
 */
class CircleSchema implements TableModule {

	/**
	 * findHandler matches paths against these strings, and each handler's getName returns the same
	 * string. A name read from a handler therefore resolves back to that same handler.
	 */
	static final String MEMBERS_PATH = "circlemembers";

	static final String CIRCLES_PATH = "circles";

	static final String CIRCLETYPES_PATH = "circletypes";

	static final String CIRCLELABELS_PATH = "circlelabels";

	private static final String CIRCLE_TABLE = "TB_CIRCLE";

	private static final String LABEL_TABLE = "TB_CIRCLE_LABEL";

	private static final String TYPE_TABLE = "TB_CIRCLE_TYPE";

	/**
	 * This table name is package-private, unlike the other three, so other code in this package
	 * can name the member table directly.
	 */
	static final String MEMBER_TABLE = "TB_CIRCLEMEMBER";

	/**
	 * Every column except _ID is nullable, and the defaults fill the rest. Inserting only USERID
	 * and CIRCLEID yields TYPE 'public', ISALLOWADD 1, ISACTIVESHARE 0 and FEMALEAMOUNT 0. EXTCOL1
	 * to EXTCOL15 declare no type, which SQLite accepts, so each stores whatever value type is
	 * written.
	 */
	private static final String CREATE_CIRCLE_SQL = "CREATE TABLE IF NOT EXISTS  "
			+ CIRCLE_TABLE
			+ "("
			+ BaseColumns._ID
			+ " integer primary key autoincrement,"
			+ "USERID"
			+ " nvarchar(50),"
			+ "CIRCLEID"
			+ " nvarchar(50),"
			+ "CIRCLECODE"
			+ " nvarchar(50),"
			+ "NAME"
			+ " nvarchar(50),"
			+ "MEMBERCOUNT"
			+ " int,"
			+ "TYPE"
			+ " nvarchar(10) DEFAULT '"
			+ "public"
			+ "',"
			+ "UPDATETIME"
			+ " nvarchar(50),"
			+ "FOUNDER"
			+ " nvarchar(50),"
			+ "FOUNDERNAME"
			+ " nvarchar(50),"
			+ "ISALLOWADD"
			+ " int DEFAULT 1,"
			+ "ISMESSAGENOTIFY"
			+ " int DEFAULT 1,"
			+ "ISACTIVESHARE"
			+ " int DEFAULT 0,"
			+ "PORTRAIT_URL"
			+ " nvarchar(200),"
			+ "PORTRAIT_THUMBNAIL_URL"
			+ " nvarchar(200),"
			+ "ALBUMID"
			+ " nvarchar(255),"
			+ "WEBURL"
			+ " nvarchar(255),"
			+ "CIRCLECLASSID"
			+ " int ,"
			+ "CIRCLECLASSNAME"
			+ " nvarchar(20),"
			+ "CREATETIME"
			+ " nvarchar(20),"
			+ "DESCRIPTION"
			+ " nvarchar(255),"
			+ "DISTANCE"
			+ " nvarchar(100),"
			+ "FEMALEAMOUNT"
			+ " int DEFAULT 0,"
			+ "LEVEL"
			+ " int,"
			+ "LEVELNAME"
			+ " nvarchar(50),"
			+ "ISALLOWADDPHOTO"
			+ " int DEFAULT 1,"
			+ "IS_CIRCLE_VISIBLE"
			+ " int DEFAULT 1,"
			+ "ISALLOW_DYNAMIC_NOTIFY"
			+ " int DEFAULT 1,"
			+ "IS_MEMBER_VISIBLE"
			+ " int DEFAULT 1,"
			+ "LOCATION"
			+ " nvarchar(50),"
			+ "LONGITUDE"
			+ " REAL ,"
			+ "LATITUDE"
			+ " REAL ,"
			+ "ALBUM_UPDATE_DATE"
			+ " int64,"
			+ "MEMBERMAXCOUNT"
			+ " int DEFAULT 0,"
			+ "MALEAMOUNT"
			+ " int DEFAULT 0,"
			+ "HASFULLMESSAGE"
			+ " int DEFAULT 0,"
			+ "CIRCLESTATE"
			+ " nvarchar(50),"
			+ "EXTCOL1"
			+ ","
			+ "EXTCOL2"
			+ ","
			+ "EXTCOL3"
			+ ","
			+ "EXTCOL4"
			+ ","
			+ "EXTCOL5"
			+ ","
			+ "EXTCOL6"
			+ ","
			+ "EXTCOL7"
			+ ","
			+ "EXTCOL8"
			+ ","
			+ "EXTCOL9"
			+ ","
			+ "EXTCOL10"
			+ ","
			+ "EXTCOL11"
			+ ","
			+ "EXTCOL12"
			+ ","
			+ "EXTCOL13"
			+ "," + "EXTCOL14" + "," + "EXTCOL15" + ")";




	/**
	 * No uniqueness constraint is declared, so the same CIRCLEID and MEMBERID pair can be stored
	 * in several rows. When omitted, ISCCUSER and CONTACTID default to 0.
	 */
	private static final String CREATE_MEMBER_SQL = "CREATE TABLE IF NOT EXISTS "
			+ MEMBER_TABLE
			+ "("
			+ BaseColumns._ID
			+ " integer primary key autoincrement,"
			+ "CIRCLEID"
			+ " nvarchar(50),"
			+ "MEMBERID"
			+ " nvarchar(50),"
			+ "MEMBERNAME"
			+ " nvarchar(50),"
			+ "MEMBERNUMBER"
			+ " nvarchar(50),"
			+ "ISCCUSER"
			+ " int DEFAULT 0,"
			+ "GENDER"
			+ " nvarchar(10),"
			+ "CONTACTID"
			+ " int64 DEFAULT 0,"
			+ "PORTRAIT_THUMBNAIL_URL"
			+ " nvarchar(200),"
			+ "PORTRAIT_URL"
			+ " nvarchar(200),"
			+ "EXTCOL1"
			+ ","
			+ "EXTCOL2"
			+ ","
			+ "EXTCOL3"
			+ ","
			+ "EXTCOL4"
			+ ","
			+ "EXTCOL5"
			+ ","
			+ "EXTCOL6"
			+ ","
			+ "EXTCOL7"
			+ ","
			+ "EXTCOL8"
			+ ","
			+ "EXTCOL9"
			+ ","
			+ "EXTCOL10"
			+ ","
			+ "EXTCOL11"
			+ ","
			+ "EXTCOL12"
			+ ","
			+ "EXTCOL13"
			+ ","
			+ "EXTCOL14"
			+ "," + "EXTCOL15" + ")";

	/**
	 * Makes CIRCLEID unique in the circle table: a second insert with an existing CIRCLEID fails
	 * with a constraint error. SQLite still allows several rows with a null CIRCLEID, because
	 * nulls count as distinct in unique indexes. This statement must run after CREATE_CIRCLE_SQL,
	 * and onCreate keeps that order.
	 */
	private static final String CREATE_CIRCLE_INDEX_SQL = "CREATE UNIQUE INDEX IF NOT EXISTS IX_CIRCLE on "
			+ CIRCLE_TABLE + "(" + "CIRCLEID" + ")";

	/**
	 * Labels link to circles only through the CIRCLEID text column. With no foreign key declared,
	 * deleting a circle row leaves its label rows in place.
	 */
	private static final String CREATE_LABEL_SQL = "CREATE TABLE IF NOT EXISTS  "
			+ LABEL_TABLE
			+ "("
			+ BaseColumns._ID
			+ " integer primary key autoincrement,"
			+ "CIRCLEID"
			+ " nvarchar(50),"
			+ "LABELID"
			+ " nvarchar(50),"
			+ "LABELNAME"
			+ " nvarchar(255),"
			+ "EXTCOL1"
			+ ","
			+ "EXTCOL2"
			+ ","
			+ "EXTCOL3"
			+ ","
			+ "EXTCOL4"
			+ ","
			+ "EXTCOL5"
			+ ","
			+ "EXTCOL6"
			+ ","
			+ "EXTCOL7"
			+ "," + "EXTCOL8" + ")";

	/**
	 * Types link to circles the same way labels do, through an unconstrained CIRCLEID text column.
	 */
	private static final String CREATE_TYPE_SQL = "CREATE TABLE IF NOT EXISTS  "
			+ TYPE_TABLE
			+ "("
			+ BaseColumns._ID
			+ " integer primary key autoincrement,"
			+ "CIRCLEID"
			+ " nvarchar(50),"
			+ "TYPEID"
			+ " nvarchar(50),"
			+ "TYPEICON"
			+ " nvarchar(255),"
			+ "TYPE_BG_URL"
			+ " nvarchar(255),"
			+ "TYPENAME"
			+ " nvarchar(100),"
			+ "EXTCOL1"
			+ ","
			+ "EXTCOL2"
			+ ","
			+ "EXTCOL3"
			+ ","
			+ "EXTCOL4"
			+ ","
			+ "EXTCOL5"
			+ ","
			+ "EXTCOL6"
			+ ","
			+ "EXTCOL7"
			+ "," + "EXTCOL8" + ")";
	/**
	 * This extension table holds _ID plus thirty untyped columns. findHandler returns no handler
	 * for it, so it is never reached through a path.
	 */
	private static final String CREATE_TEMP_TABLE1_SQL = "CREATE TABLE IF NOT EXISTS  "
			+ "TB_TEMPCIRCLETABLE1"
			+ "("
			+ BaseColumns._ID
			+ " integer primary key autoincrement,"
			+ "EXTCOL1"
			+ ","
			+ "EXTCOL2"
			+ ","
			+ "EXTCOL3"
			+ ","
			+ "EXTCOL4"
			+ ","
			+ "EXTCOL5"
			+ ","
			+ "EXTCOL6"
			+ ","
			+ "EXTCOL7"
			+ ","
			+ "EXTCOL8"
			+ ","
			+ "EXTCOL9"
			+ ","
			+ "EXTCOL10"
			+ ","
			+ "EXTCOL11"
			+ ","
			+ "EXTCOL12"
			+ ","
			+ "EXTCOL13"
			+ ","
			+ "EXTCOL14"
			+ ","
			+ "EXTCOL15"
			+ ","
			+ "EXTCOL16"
			+ ","
			+ "EXTCOL17"
			+ ","
			+ "EXTCOL18"
			+ ","
			+ "EXTCOL19"
			+ ","
			+ "EXTCOL20"
			+ ","
			+ "EXTCOL21"
			+ ","
			+ "EXTCOL22"
			+ ","
			+ "EXTCOL23"
			+ ","
			+ "EXTCOL24"
			+ ","
			+ "EXTCOL25"
			+ ","
			+ "EXTCOL26"
			+ ","
			+ "EXTCOL27"
			+ ","
			+ "EXTCOL28"
			+ ","
			+ "EXTCOL29"
			+ "," + "EXTCOL30" + ")";

	/**
	 * Uses the same thirty-column layout as the first extension table, under its own table name.
	 */
	private static final String CREATE_TEMP_TABLE2_SQL = "CREATE TABLE IF NOT EXISTS  "
			+ "TB_TEMPCIRCLETABLE2"
			+ "("
			+ BaseColumns._ID
			+ " integer primary key autoincrement,"
			+ "EXTCOL1"
			+ ","
			+ "EXTCOL2"
			+ ","
			+ "EXTCOL3"
			+ ","
			+ "EXTCOL4"
			+ ","
			+ "EXTCOL5"
			+ ","
			+ "EXTCOL6"
			+ ","
			+ "EXTCOL7"
			+ ","
			+ "EXTCOL8"
			+ ","
			+ "EXTCOL9"
			+ ","
			+ "EXTCOL10"
			+ ","
			+ "EXTCOL11"
			+ ","
			+ "EXTCOL12"
			+ ","
			+ "EXTCOL13"
			+ ","
			+ "EXTCOL14"
			+ ","
			+ "EXTCOL15"
			+ ","
			+ "EXTCOL16"
			+ ","
			+ "EXTCOL17"
			+ ","
			+ "EXTCOL18"
			+ ","
			+ "EXTCOL19"
			+ ","
			+ "EXTCOL20"
			+ ","
			+ "EXTCOL21"
			+ ","
			+ "EXTCOL22"
			+ ","
			+ "EXTCOL23"
			+ ","
			+ "EXTCOL24"
			+ ","
			+ "EXTCOL25"
			+ ","
			+ "EXTCOL26"
			+ ","
			+ "EXTCOL27"
			+ ","
			+ "EXTCOL28"
			+ ","
			+ "EXTCOL29" 
			+ "," 
			+ "EXTCOL30" 
			+ ")";
	
	/**
	 * A third table with the identical thirty-column layout, likewise without a handler.
	 */
	private static final String CREATE_TEMP_TABLE3_SQL = "CREATE TABLE IF NOT EXISTS  "
			+ "TB_TEMPCIRCLETABLE3"
			+ "("
			+ BaseColumns._ID
			+ " integer primary key autoincrement,"
			+ "EXTCOL1"
			+ ","
			+ "EXTCOL2"
			+ ","
			+ "EXTCOL3"
			+ ","
			+ "EXTCOL4"
			+ ","
			+ "EXTCOL5"
			+ ","
			+ "EXTCOL6"
			+ ","
			+ "EXTCOL7"
			+ ","
			+ "EXTCOL8"
			+ ","
			+ "EXTCOL9"
			+ ","
			+ "EXTCOL10"
			+ ","
			+ "EXTCOL11"
			+ ","
			+ "EXTCOL12"
			+ ","
			+ "EXTCOL13"
			+ ","
			+ "EXTCOL14"
			+ ","
			+ "EXTCOL15"
			+ ","
			+ "EXTCOL16"
			+ ","
			+ "EXTCOL17"
			+ ","
			+ "EXTCOL18"
			+ ","
			+ "EXTCOL19"
			+ ","
			+ "EXTCOL20"
			+ ","
			+ "EXTCOL21"
			+ ","
			+ "EXTCOL22"
			+ ","
			+ "EXTCOL23"
			+ ","
			+ "EXTCOL24"
			+ ","
			+ "EXTCOL25"
			+ ","
			+ "EXTCOL26"
			+ ","
			+ "EXTCOL27"
			+ ","
			+ "EXTCOL28"
			+ ","
			+ "EXTCOL29" 
			+ "," 
			+ "EXTCOL30" 
			+ ")";
	/**
	 * These are static singletons, so every CircleSchema instance and every findHandler call hands
	 * out the same objects. Any state a handler kept would be shared across all callers.
	 */
	private static final CircleMemberProvider MEMBER_PROVIDER = new CircleMemberProvider();
	private static final CircleProvider CIRCLE_PROVIDER = new CircleProvider();
	private static final CircleTypeProvider TYPE_PROVIDER = new CircleTypeProvider();
	private static final CircleLabelProvider LABEL_PROVIDER = new CircleLabelProvider();

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Because each statement uses IF NOT EXISTS, running onCreate on a database that already
		// holds these tables leaves the tables and their rows untouched. A statement that fails
		// throws out of execSQL, and the tables after it are not created.
		db.execSQL(CREATE_CIRCLE_SQL);
		db.execSQL(CREATE_MEMBER_SQL);
		db.execSQL(CREATE_LABEL_SQL);
		db.execSQL(CREATE_TYPE_SQL);
		db.execSQL(CREATE_CIRCLE_INDEX_SQL);
		db.execSQL(CREATE_TEMP_TABLE1_SQL);
		db.execSQL(CREATE_TEMP_TABLE2_SQL);
		db.execSQL(CREATE_TEMP_TABLE3_SQL);
	}

	/**
	 * With an empty body, a version change issues no statements here. Since every CREATE uses IF
	 * NOT EXISTS, an edited column list takes effect only where that table does not yet exist.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	@Override
	public TableHandler findHandler(String path) {
		// Matching uses String.equals, so it is exact and case-sensitive: "Circles" returns null.
		// A null path throws NullPointerException, because equals is called on it.
		if (path.equals(MEMBERS_PATH)) {
			return MEMBER_PROVIDER;
		} else if (path.equals(CIRCLES_PATH)) {
			return CIRCLE_PROVIDER;
		} else if (path.equals(CIRCLETYPES_PATH)) {
			return TYPE_PROVIDER;
		} else if (path.equals(CIRCLELABELS_PATH)) {
			return LABEL_PROVIDER;
		}
		// Any unmatched path yields null, so callers must check the result before using it.
		return null;
	}

	static class CircleMemberProvider extends TableHandler {
		/**
		 * Built once when the class loads. It maps every member column to itself, but of the
		 * fifteen extension columns it lists only EXTCOL1.
		 */
		private static final Map<String, String> COLUMN_MAP = buildColumnMap();

		static Map<String, String> buildColumnMap() {
			Map<String, String> map = new HashMap<String, String>();

			map.put(BaseColumns._ID, BaseColumns._ID);
			map.put("CIRCLEID", "CIRCLEID");
			map.put("MEMBERID", "MEMBERID");
			map.put("MEMBERNAME", "MEMBERNAME");
			map.put("MEMBERNUMBER", "MEMBERNUMBER");
			map.put("ISCCUSER", "ISCCUSER");
			map.put("CONTACTID", "CONTACTID");
			map.put("PORTRAIT_URL", "PORTRAIT_URL");
			map.put("GENDER", "GENDER");
			map.put("PORTRAIT_THUMBNAIL_URL",
					"PORTRAIT_THUMBNAIL_URL");
			map.put("EXTCOL1", "EXTCOL1");
			return map;
		}

		/**
		 * The Uri is ignored, so every URI routed to this handler targets TB_CIRCLEMEMBER whatever
		 * its segments are.
		 */
		@Override
		public String getTable(Uri uri) {
			return MEMBER_TABLE;
		}

		@Override
		public String getName() {
			return MEMBERS_PATH;
		}

		@Override
		protected Map<String, String> getProjectionMap() {
			return COLUMN_MAP;
		}

		/**
		 * Delegates to the base delete and returns its count unchanged. Since nothing is added,
		 * behaviour is the same as having no override.
		 */
		@Override
		protected int delete(Context context,SQLiteOpenHelper dbHelper,SQLiteDatabase db, Uri uri, String where,
				String[] whereArgs) {
			
			int count = super.delete(context, dbHelper, db, uri, where, whereArgs);
			
			return count;
		}

		
	}

	static class CircleTypeProvider extends TableHandler {
		private static Map<String, String> COLUMN_MAP = buildColumnMap();

		/**
		 * Lists _ID, _COUNT and the five type-table columns, each mapped to its own name.
		 */
		static Map<String, String> buildColumnMap() {
			Map<String, String> map = new HashMap<String, String>();

			map.put(BaseColumns._ID, BaseColumns._ID);
			map.put(BaseColumns._COUNT, BaseColumns._COUNT);
			map.put("TYPEICON", "TYPEICON");
			map.put("TYPEID", "TYPEID");
			map.put("TYPENAME", "TYPENAME");
			map.put("TYPE_BG_URL", "TYPE_BG_URL");
			map.put("CIRCLEID", "CIRCLEID");

			return map;
		}

		/**
		 * The Uri is ignored here too, so every request handled by this class uses TB_CIRCLE_TYPE.
		 */
		@Override
		public String getTable(Uri uri) {
			return TYPE_TABLE;
		}

		@Override
		public String getName() {
			return CIRCLETYPES_PATH;
		}

		@Override
		protected Map<String, String> getProjectionMap() {
			return COLUMN_MAP;
		}
	}

	static class CircleLabelProvider extends TableHandler {

		private static Map<String, String> COLUMN_MAP = buildColumnMap();

		/**
		 * Covers _ID and the three label columns. None of the eight extension columns are listed.
		 */
		static Map<String, String> buildColumnMap() {
			Map<String, String> map = new HashMap<String, String>();

			map.put(BaseColumns._ID, BaseColumns._ID);
			map.put("LABELNAME", "LABELNAME");
			map.put("LABELID", "LABELID");
			map.put("CIRCLEID", "CIRCLEID");

			return map;
		}

		/**
		 * The Uri is ignored, so every request handled by this class resolves to TB_CIRCLE_LABEL.
		 */
		@Override
		public String getTable(Uri uri) {
			return LABEL_TABLE;
		}

		@Override
		public String getName() {
			return CIRCLELABELS_PATH;
		}

		@Override
		protected Map<String, String> getProjectionMap() {
			return COLUMN_MAP;
		}

	}

	static class CircleProvider extends TableHandler {
		private static Map<String, String> COLUMN_MAP = buildColumnMap();

		/**
		 * Lists _ID and all thirty-five typed circle columns except TYPE, each under its own name;
		 * the fifteen extension columns are left out. A column added to CREATE_CIRCLE_SQL appears
		 * in this map only if it is also put here.
		 */
		static Map<String, String> buildColumnMap() {
			Map<String, String> map = new HashMap<String, String>();

			map.put(BaseColumns._ID, BaseColumns._ID);
			map.put("USERID", "USERID");
			map.put("CIRCLEID", "CIRCLEID");
			map.put("CIRCLECODE", "CIRCLECODE");
			map.put("NAME", "NAME");
			map.put("MEMBERCOUNT", "MEMBERCOUNT");
			map.put("CIRCLECLASSID", "CIRCLECLASSID");
			map.put("CIRCLECLASSNAME", "CIRCLECLASSNAME");
			map.put("UPDATETIME", "UPDATETIME");
			map.put("FOUNDER", "FOUNDER");
			map.put("FOUNDERNAME", "FOUNDERNAME");

			map.put("ISALLOWADD", "ISALLOWADD");
			map.put("ISMESSAGENOTIFY", "ISMESSAGENOTIFY");
			map.put("ISACTIVESHARE", "ISACTIVESHARE");
			map.put("PORTRAIT_URL", "PORTRAIT_URL");
			map.put("PORTRAIT_THUMBNAIL_URL",
					"PORTRAIT_THUMBNAIL_URL");

			map.put("MEMBERMAXCOUNT", "MEMBERMAXCOUNT");
			map.put("CIRCLESTATE", "CIRCLESTATE");
			map.put("LOCATION", "LOCATION");

			map.put("CREATETIME", "CREATETIME");
			map.put("LEVEL", "LEVEL");
			map.put("DESCRIPTION", "DESCRIPTION");
			map.put("MALEAMOUNT", "MALEAMOUNT");
			map.put("FEMALEAMOUNT", "FEMALEAMOUNT");
			map.put("ALBUMID", "ALBUMID");
			map.put("ISALLOWADDPHOTO", "ISALLOWADDPHOTO");

			map.put("ISALLOW_DYNAMIC_NOTIFY",
					"ISALLOW_DYNAMIC_NOTIFY");
			map.put("LONGITUDE", "LONGITUDE");
			map.put("LATITUDE", "LATITUDE");
			map.put("DISTANCE", "DISTANCE");
			map.put("LEVELNAME", "LEVELNAME");
			map.put("WEBURL", "WEBURL");

			map.put("IS_CIRCLE_VISIBLE", "IS_CIRCLE_VISIBLE");
			map.put("IS_MEMBER_VISIBLE", "IS_MEMBER_VISIBLE");
			map.put("ALBUM_UPDATE_DATE", "ALBUM_UPDATE_DATE");
			map.put("HASFULLMESSAGE", "HASFULLMESSAGE");

			return map;
		}

		/**
		 * Returns the same string that findHandler matches for this handler.
		 */
		@Override
		public String getName() {
			return CIRCLES_PATH;
		}

		/**
		 * The Uri is ignored, so each request sent here works on TB_CIRCLE, whose CIRCLEID is
		 * unique through IX_CIRCLE.
		 */
		@Override
		public String getTable(Uri uri) {
			return CIRCLE_TABLE;
		}

		@Override
		protected Map<String, String> getProjectionMap() {
			return COLUMN_MAP;
		}

		/**
		 * Works like the member handler's delete: the base class removes the rows and its count is
		 * returned as is.
		 */
		@Override
		protected int delete(Context context, SQLiteOpenHelper dbHelper,
				SQLiteDatabase db, Uri uri, String where, String[] whereArgs) {
			int count = super.delete(context, dbHelper, db, uri, where, whereArgs);
			
			return count;
		}
	}
}
