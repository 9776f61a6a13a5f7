/*
 * Reads and writes city and province rows through the app's content provider and converts between
 * cursor rows and City or Province objects. Each query resolves a URI under the provider's data
 * authority, runs a ContentResolver query, maps each row through cityFromCursor or
 * provinceFromCursor, and closes the cursor on both the normal and the failure path. Failures are
 * printed and returned as null or false instead of being thrown. The two save methods first read
 * the ids already stored, then build one batch of update-or-insert operations and apply it in a
 * single applyBatch call. Both save methods are static synchronized, so they share the class lock
 * and never run at the same time.
 */
package com.zebra.android.data;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.zebra.android.bo.City;
import com.zebra.android.bo.Province;

import hk.taldazo.common.data.NoteContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds no state; every member is static and takes the Context it needs to reach the
 * ContentResolver and the data authority.
 */
public class LocationRepository {
	
	/**
	 * Selections with one bound argument, for example CITYID=? with the argument {"101"}, so the
	 * value is passed separately from the SQL text.
	 */
	private static final String CITY_ID_SELECTION =
			LocationContract.CityColumns.CITY_ID + "=?";
	private static final String PROVINCE_ID_SELECTION = 
			LocationContract.ProvinceColumns.PROVINCE_ID + "=?";
	private static final String NAME_SELECTION =
			LocationContract.CityColumns.NAME + "=?";
	/**
	 * Filters the city table by its own PROVINCEID column, unlike PROVINCE_ID_SELECTION, which is
	 * applied to the province table.
	 */
	private static final String PROVINCE_ID_FILTER =
			LocationContract.CityColumns.PROVINCE_ID + "=?";
	
	
	// Cities
    private static Uri cityUri(Context context){
        // Built again on each call from the authority that MainContentProvider reports for this
        // context, with the path segment "citys"; provinceUri uses "provinces" in the same way.
        return NoteContract.buildUri(MainContentProvider.getDataAuthority(context), "citys");
    }
    
	private static Uri provinceUri(Context context){
        return NoteContract.buildUri(MainContentProvider.getDataAuthority(context), "provinces");
    }
    
    /**
     * Returns every city row in provider order, or null on any failure, so null means an error
     * while an empty list means no rows.
     */
    public static List<City> queryAllCities(Context context) {
        Cursor cursor = null;
    	try {
    		Uri uri = cityUri(context);
            cursor = context.getContentResolver().query(
            		uri, 
            		null, 
            		null, 
            		null, 
            		null);

            // getCount only sizes the list. If the query returns no cursor, this line throws, and
            // the catch returns null.
            List<City> citys = new ArrayList<City>(cursor.getCount());
            while (cursor.moveToNext()) {
				City city = cityFromCursor(cursor);
				citys.add(city);
            }
            // Closing here releases the cursor before returning; the finally block only closes it
            // when an exception left it open, and the isClosed check keeps it from being closed
            // twice.
            cursor.close();
            return citys;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
            	cursor.close();
            }
        }
    }
    
    /**
     * True only when the query yields at least one row. Any failure also yields false, so callers
     * cannot tell an empty table from an error.
     */
    public static boolean hasCities(Context context) {
		Cursor cursor = null;
    	try {
    		Uri uri = cityUri(context);
    		cursor = context.getContentResolver().query(
    				uri, 
    				NoteContract.ID_PROJECTION,
    				null, 
    				null, 
    				null);
    		
    		// moveToNext on a fresh cursor moves to the first row and returns false when there are
    		// no rows.
    		boolean hasCitys = cursor.moveToNext();
    		cursor.close();
    		return hasCitys;
    	} catch (Throwable t) {
    		t.printStackTrace();
    		return false;
    	} finally {
    		if (cursor != null && !cursor.isClosed()) {
    			cursor.close();
    		}
    	}
	}
    
    /**
     * Returns the cities whose PROVINCEID equals the given id, which is passed as a string
     * argument. The result is empty when none match and null on failure.
     */
    public static List<City> queryCitiesByProvince(Context context, int provinceId) {
        Cursor cursor = null;
        
        try {
        	Uri uri = cityUri(context);
            cursor = context.getContentResolver().query(
            		uri,
            		null, 
            		PROVINCE_ID_FILTER, 
            		new String[] { String.valueOf(provinceId) }, 
            		null);

            List<City> citys = new ArrayList<City>(cursor.getCount());
            while (cursor.moveToNext()) {
            	City city = cityFromCursor(cursor);
				citys.add(city);
			}
            cursor.close();

            return citys;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
            	cursor.close();
            }
        }
    }
    
    /**
     * Maps the CITYID string of each row to its City. When two rows share an id, the later row
     * replaces the earlier one in the map.
     */
    private static Map<String, City> cityMapById(Context context) {
    	Cursor cursor = null;
        
        try {
        	Uri uri = cityUri(context);
            cursor = context.getContentResolver().query(
            		uri,
            		null, 
            		null, 
            		null, 
            		null);

            Map<String, City> cityMap = new HashMap<String, City>();
            // The column index is looked up once before the loop. getColumnIndex returns -1 if the
            // column is absent, and reading at -1 then fails into the catch.
            int cityIdColumn = cursor.getColumnIndex(LocationContract.CityColumns.CITY_ID);
            while (cursor.moveToNext()) {
            	City city = cityFromCursor(cursor);
            	String cityId = cursor.getString(cityIdColumn);
            	cityMap.put(cityId, city);
			}
            cursor.close();

            return cityMap;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
            	cursor.close();
            }
        }
	}
    
    /**
     * Only the first matching row is used. No match and a failed query both return null.
     */
    public static City queryCityById(Context context, int cityId) {
        Cursor cursor = null;
    	try {
    		Uri uri = cityUri(context);
            cursor = context.getContentResolver().query(
            		uri, 
            		null, 
            		CITY_ID_SELECTION, 
            		new String[] { String.valueOf(cityId) }, 
            		null);

            City city = null;
            if (cursor.moveToFirst()) {
            	city = cityFromCursor(cursor);
            }
            cursor.close();

            return city;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
            	cursor.close();
            }
        }
	}
    
    /**
     * Compares the NAME column to the exact given string, and the first matching row wins.
     */
    public static City queryCityByName(Context context, String cityName) {
        Cursor cursor = null;
    	try {
    		Uri uri = cityUri(context);
            cursor = context.getContentResolver().query(
            		uri, 
            		null, 
            		NAME_SELECTION, 
            		new String[] { cityName }, 
            		null);

            City city = null;
            if (cursor.moveToFirst()) {
            	city = cityFromCursor(cursor);
            }
            cursor.close();

            return city;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
            	cursor.close();
            }
        }
	}
    
    
    /**
     * Reads only the CITYID values as strings. saveCities uses them to choose between update and
     * insert, and null from here makes saveCities return false before anything is written.
     */
    private static List<String> cityIds(Context context) {
    	Cursor cursor = null;
    	try {
    		Uri uri = cityUri(context);
            cursor = context.getContentResolver().query(
            		uri,
            		null, 
            		null, 
            		null, 
            		null);
            
            List<String> cityIds = new ArrayList<String>();
            int idColIndex = cursor.getColumnIndex(LocationContract.CityColumns.CITY_ID);
            while (cursor.moveToNext()) {
            	String cityId = cursor.getString(idColIndex);
            	cityIds.add(cityId);
            }
            cursor.close();
            
            return cityIds;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
            	cursor.close();
            }
        }
    }
    /**
     * Upserts the given cities in one batch. It returns true once applyBatch completes and false
     * if the id lookup or the batch fails; an empty list applies an empty batch and returns true.
     */
    public static synchronized boolean saveCities(Context context, List<City> citys) {
    	// The stored ids are read once, before the loop. Rows that another writer adds after this
    	// point are not seen by the update-or-insert choice.
    	List<String> cityIds = cityIds(context);
    	if (cityIds == null) {
    		return false;
    	}
    	
        try {
        	// batch
        	ArrayList<ContentProviderOperation> operations =
        			new ArrayList<ContentProviderOperation>(citys.size());
        	Uri uri = cityUri(context);
        	
        	for (City city : citys) {
        		// Ids are compared as strings. For example, with stored ids ["101","102"] and
        		// incoming cities 102 and 103, "102" becomes an update selected by CITYID=?
        		// {"102"} and "103" becomes an insert. Two incoming cities with the same new id
        		// both become inserts.
        		String cityId = String.valueOf(city.getId());
        		ContentValues values = cityToValues(city);
        		if (cityIds.contains(cityId)) { // update
        			operations.add(ContentProviderOperation.newUpdate(uri)
        					.withValues(values)
        					.withSelection(LocationRepository.CITY_ID_SELECTION,
        							new String[] { cityId })
        					.build());
        		} else { // insert
        			// Sets CITY_ID for the inserted row; cityToValues has already put the same
        			// value.
        			values.put(LocationContract.CityColumns.CITY_ID, city.getId());
        			operations.add(ContentProviderOperation.newInsert(uri)
        					.withValues(values)
        					.build());
        		}
        	}
        	
        	// Every operation goes to the provider in one call under the data authority, and any
        	// exception it throws is turned into false by the catch below.
        	context.getContentResolver().applyBatch(
        			MainContentProvider.getDataAuthority(context), 
        			operations);
            
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Builds a City by looking up each column by name. EXTCOL1 fills the city's Tr name, EXTCOL3
     * its En name, EXTCOL2 the province Tr name and EXTCOL4 the province En name, which mirrors
     * cityToValues.
     */
    private static City cityFromCursor(Cursor cursor) {
		int cityId_idx = cursor.getColumnIndex(LocationContract.CityColumns.CITY_ID);		
		int name_idx = cursor.getColumnIndex(LocationContract.CityColumns.NAME);				
		int namePyIdx=cursor.getColumnIndex(LocationContract.CityColumns.NAME_PY);
		int namePySmallIdx = cursor.getColumnIndex(LocationContract.CityColumns.NAME_PY_SMALL);
		int provinceIdIdx=cursor.getColumnIndex(LocationContract.CityColumns.PROVINCE_ID);
		int provinceNameIdx=cursor.getColumnIndex(LocationContract.CityColumns.PROVINCE_NAME);
		int col1Idx=cursor.getColumnIndex(LocationContract.CityColumns.EXTCOL1);
		int col2Idx=cursor.getColumnIndex(LocationContract.CityColumns.EXTCOL2);
		int col3Idx=cursor.getColumnIndex(LocationContract.CityColumns.EXTCOL3);
		int col4Idx=cursor.getColumnIndex(LocationContract.CityColumns.EXTCOL4);
		int TopCity=cursor.getColumnIndex(LocationContract.CityColumns.TOP_CITY);
		
		City city=new City();
		city.setId(cursor.getInt(cityId_idx));
		city.setCityName(cursor.getString(name_idx));
		
		// A NULL column skips its setter, so the field keeps whatever value a new City starts
		// with. cityToValues writes NULL for empty strings, so an empty value saved there is not
		// set back here.
		if (!cursor.isNull(col1Idx))		
			city.setCityNameTr(cursor.getString(col1Idx));
			
		city.setCityNamePy(cursor.getString(namePyIdx));
		city.setCityNameEn(cursor.getString(col3Idx));
		city.setCityNamePySmal(cursor.getString(namePySmallIdx));
		city.setId(cursor.getInt(cityId_idx));

		if (!cursor.isNull(provinceIdIdx))
	        city.setProvinceId(cursor.getInt(provinceIdIdx));
			
		if (!cursor.isNull(provinceNameIdx))
			city.setProvinceName(cursor.getString(provinceNameIdx));
			
		if (!cursor.isNull(col2Idx))
			city.setProvinceNameTr(cursor.getString(col2Idx));
			
		if (!cursor.isNull(col4Idx))
			city.setProvinceNameEn(cursor.getString(col4Idx));
		// TOP_CITY is read without a null check, unlike the EXTCOL columns above.
		city.setTopCity(cursor.getString(TopCity));		
		return city;
	}
	
	/**
	 * Converts a City into column values for both update and insert. TextUtils.isEmpty treats null
	 * and "" alike, so either one is stored as SQL NULL in the optional columns.
	 */
	private static ContentValues cityToValues(City city) {
		ContentValues values=new ContentValues();
		
		values.put(LocationContract.CityColumns.CITY_ID, city.getId());
		
		values.put(LocationContract.CityColumns.NAME, city.getCityName());		
		values.put(LocationContract.CityColumns.NAME_PY, city.getCityNamePy());
		values.put(LocationContract.CityColumns.EXTCOL3, city.getCityNameEn());
		
		// For example, a city whose Tr name is "" gets EXTCOL1 set to NULL, not to an empty
		// string.
		if (TextUtils.isEmpty(city.getCityNameTr())) {
			values.putNull(LocationContract.CityColumns.EXTCOL1);
		} else {
			values.put(LocationContract.CityColumns.EXTCOL1, city.getCityNameTr());
		}
		values.put(LocationContract.CityColumns.NAME_PY_SMALL, city.getCityNamePySmal());
		values.put(LocationContract.CityColumns.PROVINCE_ID, city.getProvinceId());
		values.put(LocationContract.CityColumns.PROVINCE_NAME, city.getProvinceName());
		
		if (TextUtils.isEmpty(city.getProvinceNameTr())) {
			values.putNull(LocationContract.CityColumns.EXTCOL2);
		} else {
			values.put(LocationContract.CityColumns.EXTCOL2, city.getProvinceNameTr());
		}
		
		if (TextUtils.isEmpty(city.getProvinceNameEn())) {
			values.putNull(LocationContract.CityColumns.EXTCOL4);
		} else {
			values.put(LocationContract.CityColumns.EXTCOL4, city.getProvinceNameEn());
		}
		
		if (TextUtils.isEmpty(city.getTopCity())) {
			values.putNull(LocationContract.CityColumns.TOP_CITY);
		} else {
			values.put(LocationContract.CityColumns.TOP_CITY, city.getTopCity());
		}
		return values;
	}
	
	
	// Province
	public static List<Province> queryAllProvinces(Context context) {
        // Returns every province row, an empty list when there are none, or null when the query
        // fails.
        Cursor cursor = null;
        try {
        	Uri uri = provinceUri(context);
            cursor = context.getContentResolver().query(
            		uri, 
            		null, 
            		null, 
            		null, 
            		null);

            List<Province> provinces = new ArrayList<Province>(cursor.getCount());
            while (cursor.moveToNext()) {
            	Province province = provinceFromCursor(cursor);
				provinces.add(province);
            }
            cursor.close();

            return provinces;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
            	cursor.close();
            }
        }
    }
	
	/**
	 * Only the first row matching PROVINCEID is used, and no match and failure both return null.
	 */
	public static Province queryProvinceById(Context context, int provinceId) {
        Cursor cursor = null;
    	try {
    		Uri uri = provinceUri(context);
            cursor = context.getContentResolver().query(
            		uri,
            		null, 
            		PROVINCE_ID_SELECTION, 
            		new String[] { String.valueOf(provinceId) }, 
            		null);
            
            Province province = null;
            if (cursor.moveToFirst()) {
            	province = provinceFromCursor(cursor);
            }
            cursor.close();
            
            return province;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
            	cursor.close();
            }
        }
	}
	
	/**
	 * Keys each Province by the PROVINCEID read as a string; a later row with the same id replaces
	 * the earlier one.
	 */
	private static Map<String, Province> provinceMapById(Context context) {
        Cursor cursor = null;
        try {
        	Uri uri = provinceUri(context);
            cursor = context.getContentResolver().query(
            		uri,
            		null, 
            		null, 
            		null, 
            		null);
            
            Map<String, Province> map = new HashMap<String, Province>();
            int idx = cursor.getColumnIndex(LocationContract.ProvinceColumns.PROVINCE_ID);
            while (cursor.moveToNext()) {
            	Province province = provinceFromCursor(cursor);
            	String provinceId = cursor.getString(idx);
            	map.put(provinceId, province);
            }
            cursor.close();

            return map;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
            	cursor.close();
            }
        }
	}
	
	/**
	 * Gives saveProvinces the stored province ids as strings, or null on failure, which makes
	 * saveProvinces return false before anything is written.
	 */
	private static List<String> provinceIds(Context context) {
        Cursor cursor = null;
        try {
        	Uri uri = provinceUri(context);
            cursor = context.getContentResolver().query(
            		uri,
            		null,
            		null, 
            		null, 
            		null);
            
            List<String> ids = new ArrayList<String>();
            int idColIndex = cursor.getColumnIndex(LocationContract.ProvinceColumns.PROVINCE_ID);
            while (cursor.moveToNext()) {
            	String provinceId = cursor.getString(idColIndex);
            	ids.add(provinceId);
            }
            cursor.close();

            return ids;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
            	cursor.close();
            }
        }
	}
	
	/**
	 * Follows the same read-ids-then-batch steps as saveCities and shares its class lock, so a
	 * province save and a city save never overlap.
	 */
	public static synchronized boolean saveProvinces(Context context, List<Province> provinces) {
		List<String> provinceIds = provinceIds(context);
    	if (provinceIds == null) {
    		return false;
    	}
    	
        try {
        	// batch
        	ArrayList<ContentProviderOperation> operations =
        			new ArrayList<ContentProviderOperation>(provinces.size());
        	Uri uri = provinceUri(context);
        	
        	for (Province province : provinces) {
        		// For example, province id 11 becomes "11" and is checked against the stored id
        		// strings; a match becomes an update selected by PROVINCEID=? {"11"}, and no match
        		// becomes an insert.
        		String provinceId = String.valueOf(province.getProvinceId());
        		ContentValues values = provinceToValues(province);
        		if (provinceIds.contains(provinceId)) { // update
        			operations.add(ContentProviderOperation.newUpdate(uri)
        					.withValues(values)
        					.withSelection(LocationRepository.PROVINCE_ID_SELECTION,
        							new String[] { provinceId })
        					.build());
        		} else { // insert
        			// Sets PROVINCE_ID for the inserted row; provinceToValues has already put the
        			// same value.
        			values.put(LocationContract.ProvinceColumns.PROVINCE_ID, province.getProvinceId());
        			operations.add(ContentProviderOperation.newInsert(uri)
        					.withValues(values)
        					.build());
        		}
        	}
        	
        	// Applies all province operations in one provider call; any exception returns false.
        	context.getContentResolver().applyBatch(
        			MainContentProvider.getDataAuthority(context), 
        			operations);
            
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

	/**
	 * Maps EXTCOL1 to the Tr name, EXTCOL2 to the Py name and EXTCOL3 to the En name. None of
	 * these reads checks for NULL first.
	 */
	private static Province provinceFromCursor(Cursor cursor) {
		int idIdx = cursor.getColumnIndex(LocationContract.ProvinceColumns.PROVINCE_ID);
		int provinceNameIdx = cursor.getColumnIndex(LocationContract.ProvinceColumns.NAME);
		int provinceNameTrIdx = cursor.getColumnIndex(LocationContract.ProvinceColumns.EXTCOL1);
		int provinceNamePyIdx = cursor.getColumnIndex(LocationContract.ProvinceColumns.EXTCOL2);
		int provinceNameEnIdx = cursor.getColumnIndex(LocationContract.ProvinceColumns.EXTCOL3);
		
		Province province = new Province();
		province.setProvinceId(cursor.getInt(idIdx));
		province.setProvinceName(cursor.getString(provinceNameIdx));
		province.setProvinceNameTr(cursor.getString(provinceNameTrIdx));
		province.setProvinceNamePy(cursor.getString(provinceNamePyIdx));
		province.setProvinceNameEn(cursor.getString(provinceNameEnIdx));

		return province;
	}

	/**
	 * Puts only PROVINCEID, NAME and EXTCOL1, so the update and insert operations built from these
	 * values carry nothing for EXTCOL2 or EXTCOL3.
	 */
	private static ContentValues provinceToValues(Province province) {
		ContentValues values = new ContentValues();
		values.put(LocationContract.ProvinceColumns.PROVINCE_ID, province.getProvinceId());
		values.put(LocationContract.ProvinceColumns.NAME, province.getProvinceName());
		values.put(LocationContract.ProvinceColumns.EXTCOL1, province.getProvinceNameTr());
		return values;
	}
}
