package com.zebra.android.data;

import android.provider.BaseColumns;

/**
 * Column-name constants shared by the city and province tables; the repository reads, writes and
 * filters rows only through these names, so renaming a value here changes which database column
 * every query touches. Both tables reuse the EXTCOL names, and each table gives them its own
 * meaning in the repository mapping.
 */
public final class LocationContract {

	/** Columns for the city table */
    public static class CityColumns implements BaseColumns {
    	/** The city id */
        public static final String CITY_ID = "CITYID";
        
        /** The city name */
        public static final String NAME = "NAME";
        
        /** The city's pinyin */
        public static final String NAME_PY = "NAMEPY";
        
        /** The city's pinyin small case */
        public static final String NAME_PY_SMALL = "NAMEPYSMALL";
        
        /** The top city  */
        public static final String TOP_CITY = "TOPCITY";
        
        /** The city's province id */
        public static final String PROVINCE_ID = "PROVINCEID";
        
        /** The city's province name */
        public static final String PROVINCE_NAME = "PROVINCENAME";
        
        /** The extended column */
        public static final String EXTCOL1 = "EXTCOL1";
        
        /** The extended column */
        public static final String EXTCOL2 = "EXTCOL2";
        
        /** The extended column */
        public static final String EXTCOL3 = "EXTCOL3";
        
        /** The extended column */
        public static final String EXTCOL4 = "EXTCOL4";
    }
    

	/** Columns for the province table */
    public static class ProvinceColumns implements BaseColumns {
    	/** The province id */
        public static final String PROVINCE_ID = "PROVINCEID";
        
        /** The province name */
        public static final String NAME = "NAME";
        
        /** The extended column */
        public static final String EXTCOL1 = "EXTCOL1";
        
        /** The extended column */
        public static final String EXTCOL2 = "EXTCOL2";
        
        /** The extended column */
        public static final String EXTCOL3 = "EXTCOL3";
    }
}
