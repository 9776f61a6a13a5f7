/*
 * Creates and upgrades five SQLite tables and maps a path name to the handler that serves each
 * table. It does this through the TableModule callbacks onCreate, onUpgrade and findHandler. Each
 * nested TableHandler subclass gives its base class three things: a fixed projection map, a path
 * name and the physical table name. The handlers and their maps are static, built once when the
 * class loads, and shared by every caller. The column lists in the CREATE strings and in the
 * projection maps are written separately, so a new column has to be added to both.
 */
package com.zebra.android.data;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.zebra.android.data.MovementContract.MovementClassColumns;
import com.zebra.android.data.MovementContract.MovementColumns;
import com.zebra.android.data.MovementContract.MovementHistoryColumns;
import com.zebra.android.data.MovementContract.SearchHistoryColumns;

import hk.taldazo.common.data.TableHandler;
import hk.taldazo.common.data.TableModule;

import java.util.HashMap;
import java.util.Map;

public class MovementSchemaHelper implements TableModule{
	
	/**
	 * The path strings are the names findHandler compares against, while the *TableName strings
	 * are the real SQLite table names. For example, "movements" resolves to a handler that targets
	 * TB_MOVEMENT.
	 */
	static final String movementPath = "movements";
	static final String movementClassPath = "movementclses";
	static final String movementHistoryPath = "movementhistorys";
	static final String searchHistoryPath = "searchhistorys";
	static final String movementSearchHistoryPath = "movementsearchhistorys";
	static final String movementTableName = "TB_MOVEMENT";
	static final String movementClassTableName = "TB_MOVEMENTCLASS";
	static final String movementHistoryTableName = "TB_MOVEMENTHISTORY";
	static final String searchHistoryTableName = "TB_SEARCHHISTORY";
	static final String movementSearchHistoryTableName = "TB_MOVEMENTSEARCHHISTORY";

	/**
	 * Because of "if not exists", running this on a database that already has the table changes
	 * nothing. New columns added to this string later never reach an existing table. The untyped
	 * EXTCOL1–EXTCOL15 columns get SQLite's BLOB (no conversion) affinity and store values exactly
	 * as given. SQLite does not enforce varchar lengths, so varchar(50) does not cut values at 50
	 * characters.
	 */
	static final String createMovementTableSql = "create table if not exists " + movementTableName 
			+ " ("
			+ MovementColumns._ID + " integer primary key,"
			+ MovementColumns.ownerColumn + " varchar(50),"
			+ MovementColumns.movementIdColumn + " varchar(50),"
			+ MovementColumns.homeColumn + " nvarchar(200),"
			+ MovementColumns.themeColumn + " nvarchar(200),"
			+ MovementColumns.classIdColumn + "  varchar(50),"
			+ MovementColumns.classNameColumn + "  nvarchar(200),"
			+ MovementColumns.startDateColumn + " real ,"
			+ MovementColumns.endDateColumn + "  real,"
			+ MovementColumns.closeDateColumn + "  real ,"
			+ MovementColumns.areaColumn + "  nvarchar(200),"
			+ MovementColumns.locationLatColumn + "  nvarchar(200),"
			+ MovementColumns.addressColumn + " nvarchar(200),"
			+ MovementColumns.budgetColumn + "  int,"
			+ MovementColumns.movementLimitColumn + "  int,"
			+ MovementColumns.showMeColumn + "  int,"
			+ MovementColumns.introColumn + "  text,"
			+ MovementColumns.introImgsColumn + "  text,"
			+ MovementColumns.payTypeColumn + " int,"
			+ MovementColumns.statusColumn + "  int,"
			+ MovementColumns.circleIdColumn + "  varchar(50),"
			+ MovementColumns.circleNameColumn + "  varchar(50),"
			+ MovementColumns.locationLngColumn + " nvarchar(200),"
			+ MovementColumns.ext1Column + ","
			+ "EXTCOL2,"
			+ MovementColumns.ext3Column + ","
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
	 * Repeats the movement columns and adds per-user history fields. HISTORYTIME is declared
	 * int64, and SQLite gives it integer affinity because the type name contains "INT". MAXBUDGE
	 * is varchar(50), so it has text affinity even though it holds a budget.
	 */
	static final String createMovementHistoryTableSql = "create table if not exists " + movementHistoryTableName 
			+ " ("
			+ MovementHistoryColumns._ID + " integer primary key,"
			+ MovementHistoryColumns.ownerColumn + " varchar(50),"
			+ MovementHistoryColumns.movementIdColumn + " varchar(50),"
			+ MovementHistoryColumns.homeColumn + " nvarchar(200),"
			+ MovementHistoryColumns.themeColumn + " nvarchar(200),"
			+ MovementHistoryColumns.classIdColumn + "  varchar(50),"
			+ MovementHistoryColumns.classNameColumn + "  nvarchar(200),"
			+ MovementHistoryColumns.startDateColumn + " real ,"
			+ MovementHistoryColumns.endDateColumn + "  real,"
			+ MovementHistoryColumns.closeDateColumn + "  real ,"
			+ MovementHistoryColumns.areaColumn + "  nvarchar(200),"
			+ MovementHistoryColumns.locationLatColumn + "  nvarchar(200),"
			+ MovementHistoryColumns.locationLngColumn + " nvarchar(200),"
			+ MovementHistoryColumns.addressColumn + " nvarchar(200),"
			+ MovementHistoryColumns.budgetColumn + "  int,"
			+ MovementHistoryColumns.movementLimitColumn + "  int,"
			+ MovementHistoryColumns.showMeColumn + "  int,"
			+ MovementHistoryColumns.introColumn + "  text,"
			+ MovementHistoryColumns.introImgsColumn + "  text,"
			+ MovementHistoryColumns.payTypeColumn + " int,"
			+ MovementHistoryColumns.statusColumn + "  int,"
			+ MovementHistoryColumns.circleIdColumn + "  varchar(50),"
			+ MovementHistoryColumns.circleNameColumn + "  varchar(50),"
			+ MovementHistoryColumns.signUpNumberColumn + "  int,"
			+ MovementHistoryColumns.hasQiColumn + "  int,"
			+ MovementHistoryColumns.officialReleaseColumn + "  int,"
			+ MovementHistoryColumns.collectedColumn + "  int,"
			+ MovementHistoryColumns.collectionTimesColumn + "  int,"
			+ MovementHistoryColumns.maxBudgetColumn + "  varchar(50),"
			+ MovementHistoryColumns.logUserIdColumn + "  varchar(50),"
			+ MovementHistoryColumns.historyTimeColumn + " int64,"
			+ MovementHistoryColumns.ext1Column + ","
			+ MovementHistoryColumns.ext2Column + ","
			+ MovementHistoryColumns.ext3Column + ","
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
	 * SEARCHTIME is declared varchar(200), so a number written there is stored as text and sorts
	 * as text. For example, "9" sorts after "10".
	 */
	static final String createSearchHistoryTableSql = "create table if not exists " + searchHistoryTableName 
			+ " ("
			+ SearchHistoryColumns._ID + " integer primary key,"
			+ SearchHistoryColumns.searchKeyColumn + " varchar(50),"
			+ SearchHistoryColumns.logUserIdColumn + "  varchar(50),"
			+ SearchHistoryColumns.searchTimeColumn + " varchar(200),"
			+ MovementColumns.ext1Column + ","
			+ "EXTCOL2,"
			+ MovementColumns.ext3Column + ","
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
	 * Has the same column list as the search-history statement; only the table name differs. A
	 * column change must be made in both strings to keep the two tables alike.
	 */
	static final String createMovementSearchHistoryTableSql = "create table if not exists " + movementSearchHistoryTableName 
			+ " ("
			+ SearchHistoryColumns._ID + " integer primary key,"
			+ SearchHistoryColumns.searchKeyColumn + " varchar(50),"
			+ SearchHistoryColumns.logUserIdColumn + "  varchar(50),"
			+ SearchHistoryColumns.searchTimeColumn + " varchar(200),"
			+ MovementColumns.ext1Column + ","
			+ "EXTCOL2,"
			+ MovementColumns.ext3Column + ","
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
	 * The icon URL and name columns sit next to the shared EXTCOL1–EXTCOL15 extension columns used
	 * by every table here.
	 */
	static final String createMovementClassTableSql = "create table if not exists " + movementClassTableName 
			+ " ("
			+ MovementClassColumns._ID + " integer primary key,"
			+ MovementClassColumns.classIdColumn + " varchar(50),"
			+ MovementClassColumns.classIconUrlColumn + " varchar(200),"
			+ MovementClassColumns.nameColumn + " nvarchar(50),"
			+ MovementColumns.ext1Column + ","
			+ "EXTCOL2,"
			+ MovementColumns.ext3Column + ","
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
	 * With this index, a second row with an existing CLASS_ID is rejected as a constraint
	 * violation. That holds unless the caller's insert uses a conflict clause that replaces or
	 * ignores the row.
	 */
	private static final String createMovementClassIndexSql = "CREATE UNIQUE INDEX IF NOT EXISTS IX_MOVEMENTCLASS on " + movementClassTableName + "(" + MovementClassColumns.classIdColumn + ")";
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(createMovementTableSql);
		db.execSQL(createMovementHistoryTableSql);
		db.execSQL(createSearchHistoryTableSql);
		db.execSQL(createMovementSearchHistoryTableSql);
		db.execSQL(createMovementClassTableSql);
		db.execSQL(createMovementClassIndexSql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion < 3) {
			db.execSQL(createMovementHistoryTableSql);
			db.execSQL(createSearchHistoryTableSql);
			db.execSQL(createMovementSearchHistoryTableSql);
		}

	}

	@Override
	public TableHandler findHandler(String tableName) {
		// Uses exact, case-sensitive equals, so "Movements" matches nothing and gets null. A null
		// tableName throws NullPointerException because equals is called on it.
		if (tableName.equals(movementHistoryPath))
			return movementHistoryTable;
		else if (tableName.equals(movementPath))
			return movementTable;
		else if (tableName.equals(searchHistoryPath))
			return searchHistoryTable;
		else if (tableName.equals(movementSearchHistoryPath))
			return movementSearchHistoryTable;
		else if (tableName.equals(movementClassPath))
			return movementClassTable;
		else
			return null;
	}
	
	/**
	 * These are single shared instances; findHandler returns the same object on every call.
	 */
	private static final MovementTable movementTable = new MovementTable();
	private static final MovementHistoryTable movementHistoryTable = new MovementHistoryTable();
	private static final MovementClassTable movementClassTable = new MovementClassTable();
	private static final SearchHistoryTable searchHistoryTable = new SearchHistoryTable();
	private static final MovementSearchHistoryTable movementSearchHistoryTable = new MovementSearchHistoryTable();
	
	/**
	 * Serves TB_MOVEMENT under the "movements" path.
	 */
	static class MovementTable extends TableHandler{
		
		/**
		 * Maps each column name to itself. Only _ID, the named movement columns, EXTCOL1 and
		 * EXTCOL3 are keys; EXTCOL2 and EXTCOL4–EXTCOL15 do not appear.
		 */
		static Map<String, String> buildProjectionMap() {
	        Map<String, String> projectionMap = new HashMap<String, String>();
	        projectionMap.put(MovementColumns._ID, MovementColumns._ID);
	        projectionMap.put(MovementColumns.movementIdColumn, MovementColumns.movementIdColumn);
	        projectionMap.put(MovementColumns.ownerColumn, MovementColumns.ownerColumn);
	        projectionMap.put(MovementColumns.homeColumn, MovementColumns.homeColumn);
	        projectionMap.put(MovementColumns.themeColumn, MovementColumns.themeColumn);
	        projectionMap.put(MovementColumns.classIdColumn, MovementColumns.classIdColumn);
	        projectionMap.put(MovementColumns.classNameColumn, MovementColumns.classNameColumn);
	        projectionMap.put(MovementColumns.startDateColumn, MovementColumns.startDateColumn);
	        projectionMap.put(MovementColumns.endDateColumn, MovementColumns.endDateColumn);
	        projectionMap.put(MovementColumns.closeDateColumn, MovementColumns.closeDateColumn);
	        projectionMap.put(MovementColumns.areaColumn, MovementColumns.areaColumn);
	        projectionMap.put(MovementColumns.locationLngColumn, MovementColumns.locationLngColumn);
	        projectionMap.put(MovementColumns.locationLatColumn, MovementColumns.locationLatColumn);
	        projectionMap.put(MovementColumns.addressColumn, MovementColumns.addressColumn);
	        projectionMap.put(MovementColumns.budgetColumn, MovementColumns.budgetColumn);
	        projectionMap.put(MovementColumns.movementLimitColumn, MovementColumns.movementLimitColumn);
	        projectionMap.put(MovementColumns.showMeColumn, MovementColumns.showMeColumn);
	        projectionMap.put(MovementColumns.introColumn, MovementColumns.introColumn);
	        projectionMap.put(MovementColumns.introImgsColumn, MovementColumns.introImgsColumn);
	        projectionMap.put(MovementColumns.statusColumn, MovementColumns.statusColumn);
	        projectionMap.put(MovementColumns.payTypeColumn, MovementColumns.payTypeColumn);
	        projectionMap.put(MovementColumns.circleIdColumn, MovementColumns.circleIdColumn);
	        projectionMap.put(MovementColumns.circleNameColumn, MovementColumns.circleNameColumn);
	        
	        projectionMap.put(MovementColumns.ext1Column, MovementColumns.ext1Column);
	        projectionMap.put(MovementColumns.ext3Column, MovementColumns.ext3Column);
	        return projectionMap;
	    }
		
		/**
		 * Built once during class initialisation, and the same mutable HashMap instance is
		 * returned on every call.
		 */
		private static Map<String, String> projectionMap = buildProjectionMap();

		@Override
		protected Map<String, String> getProjectionMap() {
			return projectionMap;
		}

		@Override
		public String getName() {
			return movementPath;
		}

		@Override
		public String getTable(Uri uri) {
			return MovementSchemaHelper.movementTableName;
		}
		
	}
	
	/**
	 * Serves TB_MOVEMENTHISTORY under the "movementhistorys" path.
	 */
	static class MovementHistoryTable extends TableHandler{
		
		/**
		 * Contains every movement key from MovementTable's map plus the user, time, sign-up, flag,
		 * collection and budget columns and EXTCOL2. A repeated put with the same key leaves one
		 * entry.
		 */
		static Map<String, String> buildProjectionMap() {
	        Map<String, String> projectionMap = new HashMap<String, String>();
	        projectionMap.put(MovementHistoryColumns._ID, MovementHistoryColumns._ID);
	        projectionMap.put(MovementHistoryColumns.movementIdColumn, MovementHistoryColumns.movementIdColumn);
	        projectionMap.put(MovementHistoryColumns.ownerColumn, MovementHistoryColumns.ownerColumn);
	        projectionMap.put(MovementHistoryColumns.homeColumn, MovementHistoryColumns.homeColumn);
	        projectionMap.put(MovementHistoryColumns.themeColumn, MovementHistoryColumns.themeColumn);
	        projectionMap.put(MovementHistoryColumns.classIdColumn, MovementHistoryColumns.classIdColumn);
	        projectionMap.put(MovementHistoryColumns.classNameColumn, MovementHistoryColumns.classNameColumn);
	        projectionMap.put(MovementHistoryColumns.startDateColumn, MovementHistoryColumns.startDateColumn);
	        projectionMap.put(MovementHistoryColumns.endDateColumn, MovementHistoryColumns.endDateColumn);
	        projectionMap.put(MovementHistoryColumns.closeDateColumn, MovementHistoryColumns.closeDateColumn);
	        projectionMap.put(MovementHistoryColumns.areaColumn, MovementHistoryColumns.areaColumn);
	        projectionMap.put(MovementHistoryColumns.locationLngColumn, MovementHistoryColumns.locationLngColumn);
	        projectionMap.put(MovementHistoryColumns.locationLatColumn, MovementHistoryColumns.locationLatColumn);
	        projectionMap.put(MovementHistoryColumns.addressColumn, MovementHistoryColumns.addressColumn);
	        projectionMap.put(MovementHistoryColumns.budgetColumn, MovementHistoryColumns.budgetColumn);
	        projectionMap.put(MovementHistoryColumns.movementLimitColumn, MovementHistoryColumns.movementLimitColumn);
	        projectionMap.put(MovementHistoryColumns.showMeColumn, MovementHistoryColumns.showMeColumn);
	        projectionMap.put(MovementHistoryColumns.introColumn, MovementHistoryColumns.introColumn);
	        projectionMap.put(MovementHistoryColumns.introImgsColumn, MovementHistoryColumns.introImgsColumn);
	        projectionMap.put(MovementHistoryColumns.statusColumn, MovementHistoryColumns.statusColumn);
	        projectionMap.put(MovementHistoryColumns.payTypeColumn, MovementHistoryColumns.payTypeColumn);
	        projectionMap.put(MovementHistoryColumns.circleIdColumn, MovementHistoryColumns.circleIdColumn);
	        projectionMap.put(MovementHistoryColumns.circleNameColumn, MovementHistoryColumns.circleNameColumn);
	        
	        projectionMap.put(MovementHistoryColumns.ext1Column, MovementHistoryColumns.ext1Column);
	        projectionMap.put(MovementHistoryColumns.ext3Column, MovementHistoryColumns.ext3Column);
	        projectionMap.put(MovementHistoryColumns.logUserIdColumn, MovementHistoryColumns.logUserIdColumn);
	        projectionMap.put(MovementHistoryColumns.historyTimeColumn, MovementHistoryColumns.historyTimeColumn);
	        
	        projectionMap.put(MovementHistoryColumns.signUpNumberColumn, MovementHistoryColumns.signUpNumberColumn);
	        projectionMap.put(MovementHistoryColumns.hasQiColumn, MovementHistoryColumns.hasQiColumn);
	        projectionMap.put(MovementHistoryColumns.ext2Column, MovementHistoryColumns.ext2Column);
	        projectionMap.put(MovementHistoryColumns.officialReleaseColumn, MovementHistoryColumns.officialReleaseColumn);
	        
	        projectionMap.put(MovementHistoryColumns.collectedColumn, MovementHistoryColumns.collectedColumn);
	        projectionMap.put(MovementHistoryColumns.collectionTimesColumn, MovementHistoryColumns.collectionTimesColumn);
	        projectionMap.put(MovementHistoryColumns.maxBudgetColumn, MovementHistoryColumns.maxBudgetColumn);
	        projectionMap.put(MovementHistoryColumns.officialReleaseColumn, MovementHistoryColumns.officialReleaseColumn);
	        
	        return projectionMap;
	    }
		
		/**
		 * Built once when this class initialises, and shared by every query through this handler.
		 */
		private static Map<String, String> projectionMap = buildProjectionMap();

		@Override
		protected Map<String, String> getProjectionMap() {
			return projectionMap;
		}

		@Override
		public String getName() {
			return movementHistoryPath;
		}

		@Override
		public String getTable(Uri uri) {
			return MovementSchemaHelper.movementHistoryTableName;
		}
		
	}
	
	static class MovementClassTable extends TableHandler{
		
		/**
		 * Lists all four named class columns and _ID, which matches the columns declared before
		 * the extension columns in the class CREATE statement.
		 */
		static Map<String, String> buildProjectionMap() {
	        Map<String, String> projectionMap = new HashMap<String, String>();
	        projectionMap.put(MovementClassColumns._ID, MovementClassColumns._ID);
	        projectionMap.put(MovementClassColumns.classIdColumn, MovementClassColumns.classIdColumn);
	        projectionMap.put(MovementClassColumns.classIconUrlColumn, MovementClassColumns.classIconUrlColumn);
	        projectionMap.put(MovementClassColumns.ext1Column, MovementClassColumns.ext1Column);
	        projectionMap.put(MovementClassColumns.nameColumn, MovementClassColumns.nameColumn);
	        return projectionMap;
	    }
		
		private static Map<String, String> projectionMap = buildProjectionMap();

		@Override
		protected Map<String, String> getProjectionMap() {
			return projectionMap;
		}

		@Override
		public String getName() {
			return movementClassPath;
		}

		@Override
		public String getTable(Uri uri) {
			return MovementSchemaHelper.movementClassTableName;
		}
	}
	
	/**
	 * Targets TB_SEARCHHISTORY, and its projection map exposes only _ID, the search key, the user
	 * id and the time.
	 */
	static class SearchHistoryTable extends TableHandler{
		
		/**
		 * Leaves out every EXTCOL column, including EXTCOL1 and EXTCOL3, even though the table
		 * declares them.
		 */
		static Map<String, String> buildProjectionMap() {
	        Map<String, String> projectionMap = new HashMap<String, String>();
	        projectionMap.put(SearchHistoryColumns._ID, SearchHistoryColumns._ID);
	        projectionMap.put(SearchHistoryColumns.searchKeyColumn, SearchHistoryColumns.searchKeyColumn);
	        projectionMap.put(SearchHistoryColumns.logUserIdColumn, SearchHistoryColumns.logUserIdColumn);
	        projectionMap.put(SearchHistoryColumns.searchTimeColumn, SearchHistoryColumns.searchTimeColumn);
	        return projectionMap;
	    }
		
		private static Map<String, String> projectionMap = buildProjectionMap();

		@Override
		protected Map<String, String> getProjectionMap() {
			return projectionMap;
		}

		@Override
		public String getName() {
			return movementHistoryPath;
		}

		@Override
		public String getTable(Uri uri) {
			return MovementSchemaHelper.searchHistoryTableName;
		}
	}
	
	/**
	 * Has the same projection keys as SearchHistoryTable. It differs only in getTable, which names
	 * TB_MOVEMENTSEARCHHISTORY.
	 */
	static class MovementSearchHistoryTable extends TableHandler{
		
		/**
		 * Built separately from SearchHistoryTable's map, so a change to one map does not affect
		 * the other.
		 */
		static Map<String, String> buildProjectionMap() {
	        Map<String, String> projectionMap = new HashMap<String, String>();
	        projectionMap.put(SearchHistoryColumns._ID, SearchHistoryColumns._ID);
	        projectionMap.put(SearchHistoryColumns.searchKeyColumn, SearchHistoryColumns.searchKeyColumn);
	        projectionMap.put(SearchHistoryColumns.logUserIdColumn, SearchHistoryColumns.logUserIdColumn);
	        projectionMap.put(SearchHistoryColumns.searchTimeColumn, SearchHistoryColumns.searchTimeColumn);
	        return projectionMap;
	    }
		
		private static Map<String, String> projectionMap = buildProjectionMap();

		@Override
		protected Map<String, String> getProjectionMap() {
			return projectionMap;
		}

		@Override
		public String getName() {
			return movementHistoryPath;
		}

		@Override
		public String getTable(Uri uri) {
			return MovementSchemaHelper.movementSearchHistoryTableName;
		}
	}
}
