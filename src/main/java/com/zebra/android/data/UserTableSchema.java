/*
 * Defines the SQLite schema for user data and exposes it through the TableModule interface.
 * onCreate runs seven create statements, each with IF NOT EXISTS: TB_LOGINUSER, TB_USER with the
 * same columns, and five tables made only of untyped extra columns. findHandler maps a path name
 * to a table handler. Only the loginusers path resolves; it returns a LoginUsersTable, which fixes
 * the table name and the column map. UserDao builds its URI from the same path constant, so the
 * DAO and this handler meet on that string.
 */
package com.zebra.android.data;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import hk.taldazo.common.data.TableHandler;
import hk.taldazo.common.data.TableModule;

public class UserTableSchema implements TableModule {
    /**
     * This path is shared with UserDao.getUserUri, findHandler and getName, so changing it here
     * changes all three.
     */
    static final String loginUsersPath = "loginusers";
	/**
	 * Both the create SQL and getTable use this constant as the table behind the loginusers path.
	 */
	static final String loginUsersTableName = "TB_LOGINUSER";
	
	///////////////////////////
	/////用户登录表/////
	///////////////////////////
	static final String createLoginUsersTableSql =
    "create table if not exists "+loginUsersTableName				//表名
    +" (_id integer primary key autoincrement"		
    +",USERID varchar(50)"						//用户ID
	+",USERNAME nvarchar(100)"						//用户名
	+",PHONENUMBER varchar(50)"				
	+",AREACODE varchar(50)"	
	+",PORTRAITURLSMALL  varchar(200)"				//用户小头像地址
	+",PORTRAITURL  varchar(200)"					//用户头像地址
	+",AREA  varchar(200)"							//大区
	+",INTEREST  varchar(50)"						//兴趣爱好
	+",INTEREST_ID  int"							//兴趣爱好ID
	+",INTRODUCE  text"								//自我介绍
	+",GENDER varchar(50)"							//性别
	+",ALBUMID varchar(50)"							//相册id
	+",BACKGROUND varchar(50)"						//相册背景
	+",REMARK varchar(50)"							//备注
	+",LASTLOGINTIME int64"							//最后登陆时间
	+",TIME_STAMP int64"							//本地数据更新时间

	+",EXTCOL1"
	+",EXTCOL2"
	+",EXTCOL3"
	+",EXTCOL4"
	+",EXTCOL5"
	+",EXTCOL6"
	+",EXTCOL7"
	+",EXTCOL8"
	+",EXTCOL9"
	+",EXTCOL10"
	+",EXTCOL11"
	+",EXTCOL12"
	+",EXTCOL13"
	+",EXTCOL14"
	+",EXTCOL15"
    +")";

	//用户缓存表
	static final String createUserTableSql =
	    "create table if not exists TB_USER" 										//表名
	    +" (_id integer primary key autoincrement"
	    +",USERID varchar(50)"						//用户ID
		+",USERNAME nvarchar(100)"						//用户名
		+",PHONENUMBER varchar(50)"				
		+",AREACODE varchar(50)"	
		+",PORTRAITURLSMALL  varchar(200)"				//用户小头像地址
		+",PORTRAITURL  varchar(200)"					//用户头像地址
		+",AREA  varchar(200)"							//大区
		+",INTEREST  varchar(50)"						//兴趣爱好
		+",INTEREST_ID  int"							//兴趣爱好ID
		+",INTRODUCE  text"								//自我介绍
		+",GENDER varchar(50)"							//性别
		+",ALBUMID varchar(50)"							//相册id
		+",BACKGROUND varchar(50)"						//相册背景
		+",REMARK varchar(50)"							//备注
		+",LASTLOGINTIME int64"							//最后登陆时间
		+",TIME_STAMP int64"							//本地数据更新时间
		
		+",EXTCOL1"
		+",EXTCOL2"
		+",EXTCOL3"
		+",EXTCOL4"
		+",EXTCOL5"
		+",EXTCOL6"
		+",EXTCOL7"
		+",EXTCOL8"
		+",EXTCOL9"
		+",EXTCOL10"
		+",EXTCOL11"
		+",EXTCOL12"
		+",EXTCOL13"
		+",EXTCOL14"
		+",EXTCOL15"
	    +")";
	
	
	/**
	 * Each of the five temp tables has _id plus thirty columns with no declared type. Under
	 * SQLite's type affinity rules, those columns keep each value in whatever type it was given.
	 */
	private static final String createTempTable1Sql =
        "CREATE TABLE IF NOT EXISTS  TB_TEMPUSERTABLE1"										//表名
        +"(_id integer primary key autoincrement"
        +",EXTCOL1"
		+",EXTCOL2"
		+",EXTCOL3"
		+",EXTCOL4"
		+",EXTCOL5"
		+",EXTCOL6"
		+",EXTCOL7"
		+",EXTCOL8"
		+",EXTCOL9"
		+",EXTCOL10"
		+",EXTCOL11"
		+",EXTCOL12"
		+",EXTCOL13"
		+",EXTCOL14"
		+",EXTCOL15"
		+",EXTCOL16"
		+",EXTCOL17"
		+",EXTCOL18"
		+",EXTCOL19"
		+",EXTCOL20"
		+",EXTCOL21"
		+",EXTCOL22"
		+",EXTCOL23"
		+",EXTCOL24"
		+",EXTCOL25"
		+",EXTCOL26"
		+",EXTCOL27"
		+",EXTCOL28"
		+",EXTCOL29"
		+",EXTCOL30"
        +")";
		
	/**
	 * Same layout as TB_TEMPUSERTABLE1; only the table name differs.
	 */
	private static final String createTempTable2Sql =
	    "CREATE TABLE IF NOT EXISTS  TB_TEMPUSERTABLE2"										//表名
	    +"(_id integer primary key autoincrement"
	    +",EXTCOL1"
		+",EXTCOL2"
		+",EXTCOL3"
		+",EXTCOL4"
		+",EXTCOL5"
		+",EXTCOL6"
		+",EXTCOL7"
		+",EXTCOL8"
		+",EXTCOL9"
		+",EXTCOL10"
		+",EXTCOL11"
		+",EXTCOL12"
		+",EXTCOL13"
		+",EXTCOL14"
		+",EXTCOL15"
		+",EXTCOL16"
		+",EXTCOL17"
		+",EXTCOL18"
		+",EXTCOL19"
		+",EXTCOL20"
		+",EXTCOL21"
		+",EXTCOL22"
		+",EXTCOL23"
		+",EXTCOL24"
		+",EXTCOL25"
		+",EXTCOL26"
		+",EXTCOL27"
		+",EXTCOL28"
		+",EXTCOL29"
		+",EXTCOL30"
	    +")";
		
		
	/**
	 * Same thirty-column layout as the first two temp tables.
	 */
	private static final String createTempTable3Sql =
        "CREATE TABLE IF NOT EXISTS  TB_TEMPUSERTABLE3"										//表名
        +"(_id integer primary key autoincrement"
        +",EXTCOL1"
		+",EXTCOL2"
		+",EXTCOL3"
		+",EXTCOL4"
		+",EXTCOL5"
		+",EXTCOL6"
		+",EXTCOL7"
		+",EXTCOL8"
		+",EXTCOL9"
		+",EXTCOL10"
		+",EXTCOL11"
		+",EXTCOL12"
		+",EXTCOL13"
		+",EXTCOL14"
		+",EXTCOL15"
		+",EXTCOL16"
		+",EXTCOL17"
		+",EXTCOL18"
		+",EXTCOL19"
		+",EXTCOL20"
		+",EXTCOL21"
		+",EXTCOL22"
		+",EXTCOL23"
		+",EXTCOL24"
		+",EXTCOL25"
		+",EXTCOL26"
		+",EXTCOL27"
		+",EXTCOL28"
		+",EXTCOL29"
		+",EXTCOL30"
        +")";
            
    private static final String createTempTable4Sql =
        "CREATE TABLE IF NOT EXISTS  TB_TEMPUSERTABLE4"										//表名
        +"(_id integer primary key autoincrement"
        +",EXTCOL1"
		+",EXTCOL2"
		+",EXTCOL3"
		+",EXTCOL4"
		+",EXTCOL5"
		+",EXTCOL6"
		+",EXTCOL7"
		+",EXTCOL8"
		+",EXTCOL9"
		+",EXTCOL10"
		+",EXTCOL11"
		+",EXTCOL12"
		+",EXTCOL13"
		+",EXTCOL14"
		+",EXTCOL15"
		+",EXTCOL16"
		+",EXTCOL17"
		+",EXTCOL18"
		+",EXTCOL19"
		+",EXTCOL20"
		+",EXTCOL21"
		+",EXTCOL22"
		+",EXTCOL23"
		+",EXTCOL24"
		+",EXTCOL25"
		+",EXTCOL26"
		+",EXTCOL27"
		+",EXTCOL28"
		+",EXTCOL29"
		+",EXTCOL30"
        +")";
            
            
	/**
	 * Last of the five identical temp tables.
	 */
	private static final String createTempTable5Sql =
	     "CREATE TABLE IF NOT EXISTS  TB_TEMPUSERTABLE5"										//表名
	      +"(_id integer primary key autoincrement"
	      +",EXTCOL1"
	 	  +",EXTCOL2"
	 	  +",EXTCOL3"
	 	  +",EXTCOL4"
	 	  +",EXTCOL5"
	 	  +",EXTCOL6"
 		  +",EXTCOL7"
	 	  +",EXTCOL8"
	 	  +",EXTCOL9"
	 	  +",EXTCOL10"
	 	  +",EXTCOL11"
	 	  +",EXTCOL12"
	 	  +",EXTCOL13"
 		  +",EXTCOL14"
	 	  +",EXTCOL15"
	 	  +",EXTCOL16"
	 	  +",EXTCOL17"
	 	  +",EXTCOL18"
	 	  +",EXTCOL19"
	 	  +",EXTCOL20"
	 	  +",EXTCOL21"
	 	  +",EXTCOL22"
	 	  +",EXTCOL23"
 		  +",EXTCOL24"
	 	  +",EXTCOL25"
	 	  +",EXTCOL26"
	 	  +",EXTCOL27"
	 	  +",EXTCOL28"
	 	  +",EXTCOL29"
	 	  +",EXTCOL30"
	     +")";
		
	/**
	 * Every statement has IF NOT EXISTS, so if some of these tables already exist, those
	 * statements are skipped instead of failing.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// create table for login users
		db.execSQL(createLoginUsersTableSql);
		// TB_USER has the same columns as TB_LOGINUSER, but findHandler returns no handler for it,
		// so the loginusers URI never reaches it.
		db.execSQL(createUserTableSql);
		db.execSQL(createTempTable1Sql);
		db.execSQL(createTempTable2Sql);
		db.execSQL(createTempTable3Sql);
		db.execSQL(createTempTable4Sql);
		db.execSQL(createTempTable5Sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * A single handler instance, built once, is returned on every successful lookup.
	 */
	private static final LoginUsersTable loginUsersTable = new LoginUsersTable();

	/**
	 * Matches the path name exactly and case-sensitively. Any other name, such as "users" or
	 * "LOGINUSERS", returns null.
	 */
	@Override
	public TableHandler findHandler(String name) {
		if (name.equals(loginUsersPath)) {
			return loginUsersTable;
		}
		return null;
	}
	
	/**
	 * getTable ignores the URI and always returns TB_LOGINUSER, so ids or query parts in the URI
	 * cannot select another table.
	 */
	static class LoginUsersTable extends TableHandler {
		@Override
		public String getName() {
			return loginUsersPath;
		}
		@Override
		public String getTable(Uri uri) {
			return loginUsersTableName;
		}
		/**
		 * Built once when the class initializes, then shared by every call to getProjectionMap.
		 */
		private static Map<String, String> columnMap = createColumnMap();
		/**
		 * Maps each allowed column name to itself. The keys are _id, the fourteen named user
		 * columns and EXTCOL1. LASTLOGINTIME, TIME_STAMP and EXTCOL2 through EXTCOL15 are not
		 * keys.
		 */
		static Map<String, String> createColumnMap() {
			Map<String, String> map = new HashMap<String, String>();
			map.put(UserContract.UserTableColumns._ID, UserContract.UserTableColumns._ID);
			map.put(UserContract.UserTableColumns.userId, UserContract.UserTableColumns.userId);
			map.put(UserContract.UserTableColumns.userName, UserContract.UserTableColumns.userName);
			map.put(UserContract.UserTableColumns.phoneNumber, UserContract.UserTableColumns.phoneNumber);
			map.put(UserContract.UserTableColumns.areaCode, UserContract.UserTableColumns.areaCode);
			map.put(UserContract.UserTableColumns.portraitUrlSmall, UserContract.UserTableColumns.portraitUrlSmall);
			map.put(UserContract.UserTableColumns.portraitUrl, UserContract.UserTableColumns.portraitUrl);
			map.put(UserContract.UserTableColumns.gender, UserContract.UserTableColumns.gender);
			map.put(UserContract.UserTableColumns.area, UserContract.UserTableColumns.area);
			map.put(UserContract.UserTableColumns.interest, UserContract.UserTableColumns.interest);
			map.put(UserContract.UserTableColumns.interestId, UserContract.UserTableColumns.interestId);
			map.put(UserContract.UserTableColumns.introduce, UserContract.UserTableColumns.introduce);
			map.put(UserContract.UserTableColumns.remark, UserContract.UserTableColumns.remark);
			map.put(UserContract.UserTableColumns.albumId, UserContract.UserTableColumns.albumId);
			map.put(UserContract.UserTableColumns.background, UserContract.UserTableColumns.background);
			
			map.put(UserContract.UserTableColumns.extCol1, UserContract.UserTableColumns.extCol1);
			
			return map;
		}
		/**
		 * Returns the same map instance on every call, so any change a caller makes to it is seen
		 * by every later query.
		 */
		@Override
		protected Map<String, String> getProjectionMap() {
			return columnMap;
		}
	}


}
