/*
 * Defines the SQLite schema for contact data and maps content paths to table handlers. onCreate
 * builds four fixed tables with their indexes, plus three generic temporary tables, and creates
 * each index right after the table it covers. findHandler turns a path segment such as
 * "friendcontacts" into one of three shared handler objects. Each handler gives the TableHandler
 * base class its path name, a fixed table name and a column projection map. The path constants are
 * read both by findHandler and by each handler's getName, so a handler's name always matches the
 * path that selects it.
 */
package com.zebra.android.data.user;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import hk.taldazo.common.data.TableHandler;
import hk.taldazo.common.data.TableModule;

import java.util.HashMap;
import java.util.Map;

/**
 * Implements TableModule and holds no instance state, so every instance creates the same schema
 * and returns the same static handlers.
 */
class ContactTableSchema implements TableModule {
	/**
	 * findHandler matches these path segments exactly and case-sensitively, and each matching
	 * handler returns the same segment from getName.
	 */
	static final String SYSTEM_CONTACTS_PATH = "systemcontacts";
	static final String FRIEND_CONTACTS_PATH = "friendcontacts";
	static final String BLOCKS_PATH = "blocks";

	static final String SYSTEM_CONTACT_TABLE = "TB_SYSCONTACT"; //TEL Number about system contact
	static final String SYSTEM_PHONE_TABLE = "TB_SYSPHONE";	//phone number that has registered as our app user
	static final String FRIEND_CONTACT_TABLE = "TB_FRIENDCONTACT";	//show the friend contact
	static final String BLOCK_LIST_TABLE = "TB_BLOCKLIST"; //show the block contact

	/**
	 * Unlike the temporary tables below, this statement has no IF NOT EXISTS, so running it on a
	 * database that already holds the table throws an SQLException. SQLite treats nvarchar(100)
	 * only as a type name: values get TEXT affinity, and longer strings are stored whole.
	 * TIME_STAMP's int64 gets INTEGER affinity because the type name contains INT. The EXTCOL
	 * columns are declared with no type, so they store values as given.
	 */
	private static final String CREATE_SYSTEM_CONTACT_TABLE = "create table " + SYSTEM_CONTACT_TABLE
			+ "(_id integer primary key autoincrement,"
                         + "CONTACTID nvarchar(100),"
                         + "PHONENUMBERID int,"
			+ "USERNAME nvarchar(100),"		//user name, user nick name
			+ "sort_key nvarchar(100),"	//contact sort key, user name to sort the key
                         + "PHONENUMBER nvarchar(100),"
                         + "lookupkey nvarchar(100),"
                         + "spellchar nvarchar(100),"
			+ "PHONENUMBERORIGIN nvarchar(100),"		//Phone number and the number which belongs to the mobile by numbers after editing by the user
			+ "portraiturl nvarchar(100),"		//头像路径
			+ "potraitthumbnailurl nvarchar(100),"		//头像小图路径
                         + "ZEBRAUSERID nvarchar(100),"
                         + "ZEBRAUSERNAME nvarchar(100),"
                         + "ZEBRAUSERNUMBER nvarchar(100),"
                         + "ISFRIEND nvarchar(100),"
                         + "ISBLOCKED nvarchar(100), "
			+ "TIME_STAMP int64,"		//更新时间
			+ "EXTCOL1,"
			+ "EXTCOL2,"
			+ "EXTCOL3,"
			+ "EXTCOL4,"
			+ "EXTCOL5,"
			+ "EXTCOL6,"
			+ "EXTCOL7,"
			+ "EXTCOL8,"
			+ "EXTCOL9,"
			+ "EXTCOL10)";
	/**
	 * A contact may appear once per phone-number id. Rows (CONTACTID 5, PHONENUMBERID 1) and (5,
	 * 2) can coexist, but a second (5, 1) fails with a constraint error.
	 */
	private static final String CREATE_SYSTEM_CONTACT_UNIQUE_INDEX = "CREATE UNIQUE INDEX IF NOT EXISTS IX_SYSCONTACT on "
			+ SYSTEM_CONTACT_TABLE + "(CONTACTID,PHONENUMBERID)";
	/**
	 * SQLite column names ignore case, so SPELLCHAR here refers to the spellchar column declared
	 * above.
	 */
	private static final String CREATE_SYSTEM_CONTACT_SPELL_INDEX = "CREATE INDEX IF NOT EXISTS IX_SYSCONTACT_SPELL on "
			+ SYSTEM_CONTACT_TABLE + "(SPELLCHAR)";

	/**
	 * CONTACTID and PHONENUMBERID default to 0. ISBLOCKED and ISFRIEND are declared as bit with
	 * default 0, which SQLite stores with NUMERIC affinity.
	 */
	private static final String CREATE_SYSTEM_PHONE_TABLE = "create table " + SYSTEM_PHONE_TABLE +
			"(_id integer primary key autoincrement,"
			+ "USERNAME nvarchar(100),"
			+ "PHONENUMBER nvarchar(100),"
			+ "PHONENUMBERORIGIN nvarchar(100),"
			+ "sort_key nvarchar(100),"
			+ "lookupkey nvarchar(200),"
			+ "CONTACTID int DEFAULT 0," 		//contact id
			+ "PHONENUMBERID int DEFAULT 0,"	//phone number id
			+ "spellchar nvarchar(100),"
			+ "HOTAPPUSERID nvarchar(100)," 	//app user id
			+ "HOTAPPUSERNAME nvarchar(100)," 	//app user name
			+ "HOTAPPUSERNUMBER nvarchar(100)," //app user voip number
			+ "ISBLOCKED bit default 0,"		//是否阻止
			+ "ISFRIEND bit default 0,"			//是否是好友
			+ "portraiturl,"
			+ "potraitthumbnailurl,"
			+ "LASTSYSTIME int64,"		        //更新时间
			+ "EXTCOL1,"
			+ "EXTCOL2,"
			+ "EXTCOL3,"
			+ "EXTCOL4,"
			+ "EXTCOL5,"
			+ "EXTCOL6,"
			+ "EXTCOL7,"
			+ "EXTCOL8,"
			+ "EXTCOL9,"
			+ "EXTCOL10)";

	/**
	 * PHONENUMBERID defaults to 0, so a second insert that leaves it unset also gets 0 and breaks
	 * this unique index. Each row needs its own distinct id.
	 */
	private static final String CREATE_SYSTEM_PHONE_INDEX = "CREATE UNIQUE INDEX IF NOT EXISTS IX_SYSPHONE on "
			+ SYSTEM_PHONE_TABLE + "(PHONENUMBERID)";



	/**
	 * Holds the same profile columns as the block list, plus SORTKEY, LOOKUPKEY, CONTACTID, the
	 * two spell columns, IDENTITY and ISBLOCKED, and the same fifteen EXTCOL columns.
	 */
	private static final String CREATE_FRIEND_CONTACT_TABLE = "create table " + FRIEND_CONTACT_TABLE
			+ "(_id integer primary key autoincrement,"
	        + "USERID varchar(50),"		//userId
	        + "USERNAME nvarchar(100),"	//user name
	        + "PHONENUMBER varchar(50),"	//voip number
	        + "AREACODE varchar(50),"

	        + "PORTRAITURLSMALL  varchar(200),"
	        + "PORTRAITURL  varchar(200),"
			+ "AREA  varchar(200),"
			+ "INTEREST  varchar(50),"
			+ "INTEREST_ID  int,"
			+ "INTRODUCE  text,"

			+ "GENDER varchar(50),"
			+ "REMARK varchar(50),"
			+ "ALBUMID varchar(50),"		//AlbumId 专辑id
			+ "BACKGROUND varchar(50),"
			+ "SORTKEY varchar(50),"
			+ "LOOKUPKEY varchar(50),"
			+ "CONTACTID varchar(50),"
			+ "SPELLCHAR varchar(50),"
			+ "SPELLKEY varchar(50),"
			+ "IDENTITY varchar(50),"
			+ "ISBLOCKED bit default 0,"		//是否阻止

			+ "EXTCOL1,"
			+ "EXTCOL2,"
			+ "EXTCOL3,"
			+ "EXTCOL4,"
			+ "EXTCOL5,"
			+ "EXTCOL6,"
			+ "EXTCOL7,"
			+ "EXTCOL8,"
			+ "EXTCOL9,"
			+ "EXTCOL10,"
			+ "EXTCOL11,"
			+ "EXTCOL12,"
			+ "EXTCOL13,"
			+ "EXTCOL14,"
			+ "EXTCOL15)";

	/**
	 * Allows one row per USERID and rejects a repeated USERID, while SQLite lets any number of
	 * rows hold a NULL USERID.
	 */
	private static final String CREATE_FRIEND_CONTACT_INDEX = "CREATE UNIQUE INDEX IF NOT EXISTS IX_FRIENDCONTACT on "
			+ FRIEND_CONTACT_TABLE + "(USERID)";


	private static final String CREATE_BLOCK_LIST_TABLE = "create table " + BLOCK_LIST_TABLE
			+ "(_id integer primary key autoincrement,"
			+ "USERID varchar(50),"		//userId
			+ "USERNAME nvarchar(100),"	//user name
			+ "PHONENUMBER varchar(50),"	//voip number
			+ "AREACODE varchar(50),"

			+ "PORTRAITURLSMALL  varchar(200),"
			+ "PORTRAITURL  varchar(200),"
			+ "AREA  varchar(200),"
			+ "INTEREST  varchar(50),"
			+ "INTEREST_ID  int,"
			+ "INTRODUCE  text,"

			+ "GENDER varchar(50),"
			+ "ALBUMID varchar(50),"
            + "BACKGROUND varchar(50),"
			+ "REMARK varchar(50),"
			+ "EXTCOL1,"
			+ "EXTCOL2,"
			+ "EXTCOL3,"
			+ "EXTCOL4,"
			+ "EXTCOL5,"
			+ "EXTCOL6,"
			+ "EXTCOL7,"
			+ "EXTCOL8,"
			+ "EXTCOL9,"
			+ "EXTCOL10,"
			+ "EXTCOL11,"
			+ "EXTCOL12,"
			+ "EXTCOL13,"
			+ "EXTCOL14,"
			+ "EXTCOL15)";

	/**
	 * Follows the same rule as the friend index: USERID must be unique, except that any number of
	 * rows may hold NULL.
	 */
	private static final String CREATE_BLOCK_LIST_INDEX = "CREATE UNIQUE INDEX IF NOT EXISTS IX_BLOCKLIST on "
			+ BLOCK_LIST_TABLE + "(USERID)";

	/**
	 * The three temporary tables share one layout: an _id key and 30 untyped EXTCOL columns. IF
	 * NOT EXISTS lets these statements run again on a database that already has them.
	 */
	private static final String CREATE_TEMP_CONTACT_TABLE1 = "CREATE TABLE IF NOT EXISTS  " + "TB_TEMCONTACTTABLE1" +
			 "(_id integer primary key autoincrement,"
			 	+ "EXTCOL1,"
			+ "EXTCOL2,"
			+ "EXTCOL3,"
			+ "EXTCOL4,"
			+ "EXTCOL5,"
			+ "EXTCOL6,"
			+ "EXTCOL7,"
			+ "EXTCOL8,"
			+ "EXTCOL9,"
			+ "EXTCOL10,"
			+ "EXTCOL11,"
			+ "EXTCOL12,"
			+ "EXTCOL13,"
			+ "EXTCOL14,"
			+ "EXTCOL15,"
			+ "EXTCOL16,"
			+ "EXTCOL17,"
			+ "EXTCOL18,"
			+ "EXTCOL19,"
			+ "EXTCOL20,"
			+ "EXTCOL21,"
			+ "EXTCOL22,"
			+ "EXTCOL23,"
			+ "EXTCOL24,"
			+ "EXTCOL25,"
			+ "EXTCOL26,"
			+ "EXTCOL27,"
			+ "EXTCOL28,"
			+ "EXTCOL29,"
			+ "EXTCOL30)";

	private static final String CREATE_TEMP_CONTACT_TABLE2 = "CREATE TABLE IF NOT EXISTS  " + "TB_TEMPCONTACTTABLE2" +
			 "(_id integer primary key autoincrement,"
			 	+ "EXTCOL1,"
			+ "EXTCOL2,"
			+ "EXTCOL3,"
			+ "EXTCOL4,"
			+ "EXTCOL5,"
			+ "EXTCOL6,"
			+ "EXTCOL7,"
			+ "EXTCOL8,"
			+ "EXTCOL9,"
			+ "EXTCOL10,"
			+ "EXTCOL11,"
			+ "EXTCOL12,"
			+ "EXTCOL13,"
			+ "EXTCOL14,"
			+ "EXTCOL15,"
			+ "EXTCOL16,"
			+ "EXTCOL17,"
			+ "EXTCOL18,"
			+ "EXTCOL19,"
			+ "EXTCOL20,"
			+ "EXTCOL21,"
			+ "EXTCOL22,"
			+ "EXTCOL23,"
			+ "EXTCOL24,"
			+ "EXTCOL25,"
			+ "EXTCOL26,"
			+ "EXTCOL27,"
			+ "EXTCOL28,"
			+ "EXTCOL29,"
			+ "EXTCOL30)";

    private static final String CREATE_TEMP_CONTACT_TABLE3 = "CREATE TABLE IF NOT EXISTS  " + "TB_TEMPCONTACTTABLE3" +
            "(_id integer primary key autoincrement,"
            + "EXTCOL1,"
            + "EXTCOL2,"
            + "EXTCOL3,"
            + "EXTCOL4,"
            + "EXTCOL5,"
            + "EXTCOL6,"
            + "EXTCOL7,"
            + "EXTCOL8,"
            + "EXTCOL9,"
            + "EXTCOL10,"
            + "EXTCOL11,"
            + "EXTCOL12,"
            + "EXTCOL13,"
            + "EXTCOL14,"
            + "EXTCOL15,"
            + "EXTCOL16,"
            + "EXTCOL17,"
            + "EXTCOL18,"
            + "EXTCOL19,"
            + "EXTCOL20,"
            + "EXTCOL21,"
            + "EXTCOL22,"
            + "EXTCOL23,"
            + "EXTCOL24,"
            + "EXTCOL25,"
            + "EXTCOL26,"
            + "EXTCOL27,"
            + "EXTCOL28,"
            + "EXTCOL29,"
            + "EXTCOL30)";

	/**
	 * Created once when the class loads. findHandler returns these same instances on every call,
	 * so any state a handler keeps is shared by all callers.
	 */
	private static final SystemContactTable SYSTEM_CONTACTS_TABLE_INFO = new SystemContactTable();
	private static final FriendContactTable FRIEND_CONTACTS_TABLE_INFO = new FriendContactTable();
	private static final BlockListTable BLOCKS_TABLE_INFO = new BlockListTable();

	/**
	 * Order matters only within each table and index pair: every index statement follows its
	 * table, since CREATE INDEX fails on a missing table. The system phone table and the three
	 * temporary tables are created here but have no handler in findHandler.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_SYSTEM_CONTACT_TABLE);
		db.execSQL(CREATE_SYSTEM_CONTACT_UNIQUE_INDEX);
		db.execSQL(CREATE_SYSTEM_CONTACT_SPELL_INDEX);
		db.execSQL(CREATE_SYSTEM_PHONE_TABLE);
		db.execSQL(CREATE_SYSTEM_PHONE_INDEX);
		db.execSQL(CREATE_BLOCK_LIST_TABLE);
		db.execSQL(CREATE_BLOCK_LIST_INDEX);
		db.execSQL(CREATE_FRIEND_CONTACT_TABLE);
		db.execSQL(CREATE_FRIEND_CONTACT_INDEX);

		db.execSQL(CREATE_TEMP_CONTACT_TABLE1);
		db.execSQL(CREATE_TEMP_CONTACT_TABLE2);
        db.execSQL(CREATE_TEMP_CONTACT_TABLE3);
	}

	/**
	 * Empty, so a version change leaves the existing schema as it is. Columns added to the create
	 * strings reach only databases built fresh by onCreate.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldversion, int newversion) {
	}

	@Override
	public TableHandler findHandler(String path) {
		// A null path throws NullPointerException from equals. The comparison is exact, so
		// "Blocks" or "blocks/" matches nothing.
		if (path.equals(SYSTEM_CONTACTS_PATH))
			return SYSTEM_CONTACTS_TABLE_INFO;
		else if (path.equals(FRIEND_CONTACTS_PATH))
			return FRIEND_CONTACTS_TABLE_INFO;
		else if (path.equals(BLOCKS_PATH))
			return BLOCKS_TABLE_INFO;
		// Any other path gives null, so callers must check the result before using it.
		return null;
	}

	/**
	 * Friends Table handler
	 */
	static class FriendContactTable extends TableHandler {
		/**
		 * Built once when the class initialises. The same mutable HashMap serves every call to
		 * getProjectionMap.
		 */
		private static Map<String, String> FRIEND_CONTACT_COLUMNS = createColumnMap();

		/**
		 * Maps each exposed column to itself, so names pass through unchanged. EXTCOL1 is the only
		 * extension column listed.
		 */
		static Map<String, String> createColumnMap() {
			Map<String, String> friendColumnsMap = new HashMap<String, String>();
			friendColumnsMap.put("_id", "_id");
			friendColumnsMap.put("USERID", "USERID");
			friendColumnsMap.put("USERNAME", "USERNAME");
            friendColumnsMap.put("PHONENUMBER", "PHONENUMBER");
            friendColumnsMap.put("AREACODE", "AREACODE");

			friendColumnsMap.put("PORTRAITURLSMALL", "PORTRAITURLSMALL");
			friendColumnsMap.put("PORTRAITURL", "PORTRAITURL");

			friendColumnsMap.put("GENDER", "GENDER");
			friendColumnsMap.put("AREA", "AREA");
			friendColumnsMap.put("INTEREST", "INTEREST");
			friendColumnsMap.put("INTEREST_ID", "INTEREST_ID");
			friendColumnsMap.put("INTRODUCE", "INTRODUCE");

			friendColumnsMap.put("REMARK", "REMARK");
			friendColumnsMap.put("ALBUMID", "ALBUMID");
			friendColumnsMap.put("EXTCOL1", "EXTCOL1");
			friendColumnsMap.put("BACKGROUND", "BACKGROUND");
			friendColumnsMap.put("SORTKEY", "SORTKEY");
			friendColumnsMap.put("LOOKUPKEY", "LOOKUPKEY");
			friendColumnsMap.put("CONTACTID", "CONTACTID");
			friendColumnsMap.put("SPELLCHAR", "SPELLCHAR");
			friendColumnsMap.put("SPELLKEY", "SPELLKEY");
			friendColumnsMap.put("ISBLOCKED", "ISBLOCKED");
			friendColumnsMap.put("IDENTITY", "IDENTITY");
			return friendColumnsMap;
		}

		/**
		 * Returns the same constant that findHandler matches, so this handler's name equals the
		 * path that selects it.
		 */
		@Override
		public String getName() {
			return FRIEND_CONTACTS_PATH;
		}

		/**
		 * Ignores the uri argument, so every Uri routed to this handler resolves to the friend
		 * table.
		 */
		@Override
		public String getTable(Uri uri) {
			return FRIEND_CONTACT_TABLE;
		}

		@Override
		protected Map<String, String> getProjectionMap() {
			return FRIEND_CONTACT_COLUMNS;
		}
	}

	static class SystemContactTable extends TableHandler {
		private static Map<String, String> SYSTEM_CONTACT_COLUMNS = createColumnMap();

		/**
		 * Lists the exposed columns of the system contact table as identity mappings. TIME_STAMP
		 * and the EXTCOL columns exist in the table but are not in the map.
		 */
		static Map<String, String> createColumnMap() {
			Map<String, String> localContactMap = new HashMap<String, String>();
			localContactMap.put("_id", "_id");
			localContactMap.put("USERNAME", "USERNAME");
			localContactMap.put("PHONENUMBER", "PHONENUMBER");
			localContactMap.put("PHONENUMBERORIGIN", "PHONENUMBERORIGIN");
			localContactMap.put("PHONENUMBERID", "PHONENUMBERID");
			localContactMap.put("lookupkey", "lookupkey");
			localContactMap.put("CONTACTID", "CONTACTID");
			localContactMap.put("sort_key", "sort_key");
			localContactMap.put("spellchar", "spellchar");

			localContactMap.put("ZEBRAUSERID", "ZEBRAUSERID");
			localContactMap.put("ZEBRAUSERNAME", "ZEBRAUSERNAME");
			localContactMap.put("ZEBRAUSERNUMBER", "ZEBRAUSERNUMBER");
			localContactMap.put("portraiturl", "portraiturl");
			localContactMap.put("potraitthumbnailurl", "potraitthumbnailurl");

			localContactMap.put("ISBLOCKED", "ISBLOCKED");
			localContactMap.put("ISFRIEND", "ISFRIEND");

			return localContactMap;
		}

		@Override
		public String getName() {
			return SYSTEM_CONTACTS_PATH;
		}

		/**
		 * Ignores uri, as the friend handler does, so every Uri maps to the system contact table.
		 */
		@Override
		public String getTable(Uri uri) {
			return SYSTEM_CONTACT_TABLE;
		}

		@Override
		protected Map<String, String> getProjectionMap() {
			return SYSTEM_CONTACT_COLUMNS;
		}
	}

	/**
	 * Block List Handler
	 */
	static class BlockListTable extends TableHandler {
		private static Map<String, String> BLOCK_LIST_COLUMNS = createColumnMap();

		/**
		 * Lists only the shared profile columns. REMARK, ALBUMID, BACKGROUND and the EXTCOL
		 * columns exist in the block list table but are not in the map.
		 */
		static Map<String, String> createColumnMap() {
			Map<String, String> blockListMap = new HashMap<String, String>();
			blockListMap.put("_id", "_id");
            blockListMap.put("USERID", "USERID");
            blockListMap.put("USERNAME", "USERNAME");
            blockListMap.put("PHONENUMBER", "PHONENUMBER");
            blockListMap.put("AREACODE", "AREACODE");

			blockListMap.put("PORTRAITURLSMALL", "PORTRAITURLSMALL");
			blockListMap.put("PORTRAITURL", "PORTRAITURL");
			blockListMap.put("GENDER", "GENDER");

			blockListMap.put("AREA", "AREA");
			blockListMap.put("INTEREST", "INTEREST");
			blockListMap.put("INTEREST_ID", "INTEREST_ID");
			blockListMap.put("INTRODUCE", "INTRODUCE");

			return blockListMap;
		}

		@Override
		public String getName() {
			return BLOCKS_PATH;
		}

		/**
		 * Ignores uri, so every Uri routed here resolves to the block list table.
		 */
		@Override
		public String getTable(Uri uri) {
			return BLOCK_LIST_TABLE;
		}

		@Override
		protected Map<String, String> getProjectionMap() {
			return BLOCK_LIST_COLUMNS;
		}
	}
}
