/*
 * Defines the SQLite tables for cities and provinces and maps provider path names to table
 * handlers. onCreate builds both tables, each with a unique index on its id column, and onUpgrade
 * runs it again for databases older than version 2; the "if not exists" clauses make repeat runs
 * harmless. findHandler resolves "citys" or "provinces" to one shared handler instance that names
 * the table and the columns exposed in the projection map.
 */
package com.zebra.android.data;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import hk.taldazo.common.data.TableHandler;
import hk.taldazo.common.data.TableModule;

import java.util.HashMap;
import java.util.Map;

class CityProvinceSchema implements TableModule {

	/**
	 * Path names matched by findHandler and returned by each handler's getName.
	 */
	static final String cityPath = "citys";
	static final String provincePath = "provinces";
	
	static final String cityTableName = "TB_CITY";
	static final String provinceTableName = "TB_PROVINCE";
	
	/**
	 * The EXTCOL columns are declared with no type, so SQLite applies no type conversion to the
	 * values stored in them.
	 */
	static final String createCityTableSql =
			"create table if not exists " + cityTableName + " ("
			+ "_id integer primary key,"
			+ "CITYID int,"
			+ "NAME varchar(50),"
			+ "NAMEPY varchar(50),"
			+ "NAMEPYSMALL varchar(50),"
			+ "TOPCITY varchar(50),"
			+ "PROVINCEID int,"
			+ "PROVINCENAME nvarchar(50),"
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
			+ "EXTCOL15"
			+ ")";

	static final String createProvinceTableSql = 
			"create table if not exists " + provinceTableName + " ("
			+ "_id integer primary key,"
			+ "PROVINCEID int,"
			+ "NAME nvarchar(50),"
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
			+ "EXTCOL15"
			+ ")";

	/**
	 * The unique index makes SQLite reject a second row with the same CITYID under default
	 * conflict handling; the province index does the same for PROVINCEID.
	 */
	private static final String cityIndexSql = "CREATE UNIQUE INDEX IF NOT EXISTS IX_CITY on "
			+ cityTableName + "(" + "CITYID" + ")";
	
	private static final String provinceIndexSql = "CREATE UNIQUE INDEX IF NOT EXISTS IX_PROVINCE on "
			+ provinceTableName + "(" + "PROVINCEID" + ")";
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(createCityTableSql);
		db.execSQL(cityIndexSql);
		
		db.execSQL(createProvinceTableSql);
		db.execSQL(provinceIndexSql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// For databases older than version 2, running onCreate again creates whichever tables and
		// indexes are missing and leaves existing ones untouched.
		if (oldVersion < 2) {
			onCreate(db);
		}
	}

	@Override
	public TableHandler findHandler(String name) {
		// Unknown names return null; a null name throws NullPointerException.
		if (name.equals(cityPath)) {
			return cityMapping;
		} else if (name.equals(provincePath)) {
			return provinceMapping;
		}
		return null;
	}
	
	static class CityTable extends TableHandler {
		
		private static Map<String, String> projectionMap = buildProjectionMap();
		
		/**
		 * Lists only EXTCOL1 to EXTCOL4 of the fifteen extra columns, and each key maps to the
		 * column of the same name.
		 */
		static Map<String, String> buildProjectionMap() {
			Map<String, String> map = new HashMap<String, String>();
			map.put("_id", "_id");
			map.put("CITYID", "CITYID");
			map.put("NAME", "NAME");
			map.put("NAMEPY", "NAMEPY");
			map.put("NAMEPYSMALL", "NAMEPYSMALL");
			map.put("PROVINCEID", "PROVINCEID");
			map.put("PROVINCENAME", "PROVINCENAME");
			map.put("TOPCITY", "TOPCITY");
			map.put("EXTCOL1", "EXTCOL1");
			map.put("EXTCOL2", "EXTCOL2");
			map.put("EXTCOL3", "EXTCOL3");
			map.put("EXTCOL4", "EXTCOL4");
			return map;
		}
		
		@Override
		public String getName() {
			return cityPath;
		}

		@Override
		public String getTable(Uri uri) {
			return cityTableName;
		}

		@Override
		protected Map<String, String> getProjectionMap() {
			return projectionMap;
		}		
	}
	
	/**
	 * Single handler instance that findHandler returns for every cities lookup.
	 */
	private static final CityTable cityMapping = new CityTable();

	static class ProvinceTable extends TableHandler {
		
		private static Map<String, String> projectionMap = buildProjectionMap();
		
		/**
		 * Lists only EXTCOL1 of the extra columns.
		 */
		static Map<String, String> buildProjectionMap() {
			Map<String, String> map = new HashMap<String, String>();
			map.put("_id", "_id");
			map.put("PROVINCEID", "PROVINCEID");
			map.put("NAME", "NAME");
			map.put("EXTCOL1", "EXTCOL1");
			return map;
		}
		
		@Override
		public String getName() {
			return provincePath;
		}

		@Override
		public String getTable(Uri uri) {
			return provinceTableName;
		}

		@Override
		protected Map<String, String> getProjectionMap() {
			return projectionMap;
		}
	}
	
	private static final ProvinceTable provinceMapping = new ProvinceTable();
}
