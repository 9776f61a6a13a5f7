/*
 * Declares the column-name strings for the app's local SQLite tables, one nested class per table.
 * Each nested class holds only constants and is never instantiated. The schema helper builds its
 * CREATE TABLE statements and its query projection maps from these same constants. Renaming a
 * value here therefore changes both the schema that is created and the names queries may use.
 * Tables already on a device keep their old column names.
 */
package com.zebra.android.data;

import android.provider.BaseColumns;

public final class MovementContract {

	public MovementContract() {
	}

	/**
	 * Columns of a movement row. It also inherits _ID and _COUNT from BaseColumns, and the schema
	 * helper declares _ID as the integer primary key.
	 */
	public static class MovementColumns implements BaseColumns {
		public static final String movementIdColumn = "MOVEMENT_ID";
		public static final String ownerColumn = "OWNER";
		public static final String homeColumn = "HOME";
		public static final String themeColumn = "THEME";
		public static final String classIdColumn = "CLASS_ID";
		public static final String classNameColumn = "CLASS_NAME";
		public static final String startDateColumn = "START_DATE";
		public static final String endDateColumn = "END_DATE";
		public static final String closeDateColumn = "CLOSE_DATE";
		public static final String areaColumn = "AREA";
		public static final String locationLngColumn = "LOCATION_LNG";
		public static final String locationLatColumn = "LOCATION_LAT";
		public static final String addressColumn = "ADDRESS";
		public static final String budgetColumn = "BUDGET";
		public static final String movementLimitColumn = "MOVEMENT_LIMIT";
		public static final String showMeColumn = "SHOW_ME";
		public static final String introColumn = "INTRO";
		public static final String introImgsColumn = "INTRO_IMGS";
		public static final String statusColumn = "STATUS";
		public static final String payTypeColumn = "PAY_TYPE";
		public static final String circleIdColumn = "CIRCLEID";
		public static final String circleNameColumn = "CIRCLENAME";
		public static final String ext1Column = "EXTCOL1";
		public static final String ext3Column = "EXTCOL3";
	}

	/**
	 * Extending MovementColumns makes every movement column name reachable through this class as
	 * well. The history CREATE statement still lists each inherited column by hand, so adding a
	 * constant to MovementColumns does not add it to the history table.
	 */
	public static class MovementHistoryColumns extends MovementColumns {
		public static final String signUpNumberColumn = "SIGNUPNUMBER";
		public static final String hasQiColumn = "HASQI";
		public static final String collectedColumn = "COLLECTED";
		public static final String collectionTimesColumn = "COLLECTIONTIMES";
		public static final String maxBudgetColumn = "MAXBUDGE";
		public static final String officialReleaseColumn = "OFFICIALRELEASE";
		public static final String ext2Column = "EXTCOL2";
		public static final String logUserIdColumn = "LOGUSERID";
		public static final String historyTimeColumn = "HISTORYTIME";
	}

	/**
	 * Both search-history tables use this one set of names, so a change here alters both tables.
	 */
	public static class SearchHistoryColumns implements BaseColumns {
		public static final String searchKeyColumn = "SEARCKKEY";
		public static final String logUserIdColumn = "LOGUSERID";
		public static final String searchTimeColumn = "SEARCHTIME";
	}

	public static class MovementClassColumns implements BaseColumns {
		/**
		 * Holds the same string as MovementColumns.classIdColumn. It carries the unique index
		 * created by the schema helper.
		 */
		public static final String classIdColumn = "CLASS_ID";
		public static final String classIconUrlColumn = "CLASSICONURL";
		public static final String ext1Column = "EXTCOL1";
		public static final String nameColumn = "NAME";
	}
}
