/*
 * Per-table strategy that the content provider consults for every operation. Its query3, insert,
 * update and delete hooks return null or -1 by default, which tells the provider to run its own
 * generic SQL on getTable's table, or on the fallback name when that is null. The after-write
 * callbacks and notify flags let subclasses react to changes or suppress notifications.
 */
package hk.taldazo.common.data;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Map;

public abstract class TableHandler {
	
	static final int TYPE_DIR = 1;
	static final int TYPE_ITEM = 2;
	
	protected abstract Map<String, String> getProjectionMap();
	public abstract String getTable(Uri uri);
	public abstract String getName();
	
	
	/**
	 * Used when getTable returns null, and in insert below also when it returns an empty name.
	 */
	public String getFallbackTableName(SQLiteOpenHelper helper, Uri uri){
		return null;
	}

	protected Cursor query3(Context context, SQLiteOpenHelper helper, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder){
		return null;
	}
	
	public String getType(Uri uri) {
        // Single-row URIs report the item MIME type, and all other URIs report the directory type.
        return isItemUri(uri) ? NoteContract.ITEM_MIME_TYPE : NoteContract.DIR_MIME_TYPE;
    }

    protected boolean isDirUri(Uri uri) {
        return !isItemUri(uri);
    }

	protected boolean supportsInsert() {
		return false;
	}

	protected Uri insert(Context context, SQLiteOpenHelper helper, SQLiteDatabase db, Uri uri, ContentValues values) {
		if(supportsInsert()) {
			long rowId = -1;
			try {
				String tableName = getTable(uri);
				// With CONFLICT_IGNORE a conflicting row yields -1, so the provider then retries
				// with its own plain insert.
				rowId = db.insertWithOnConflict(TextUtils.isEmpty(tableName) ? getFallbackTableName(helper, uri) : tableName, null, values, SQLiteDatabase.CONFLICT_IGNORE);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			// A conflict or a caught SQLException leaves rowId at or below zero, and null is
			// returned.
			if (rowId > 0) {
				Uri rowUri = ContentUris.withAppendedId(uri, rowId);
				context.getContentResolver().notifyChange(rowUri, null);
				return rowUri;
			}
		}
		return null;
	}


	/**
	 * Returning -1 hands the update to the provider's generic statement.
	 */
	protected int update(Context context, SQLiteOpenHelper helper, SQLiteDatabase db, Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return -1;
	}

	protected int delete(Context context, SQLiteOpenHelper helper, SQLiteDatabase db, Uri uri, String selection, String[] selectionArgs) {
		return -1;
	}

	protected void onInserted(Context context, SQLiteDatabase writableDatabase, Uri uri, Uri noteUri, ContentValues values) {}

	protected void onUpdated(Context context, SQLiteDatabase writableDatabase, Uri uri, ContentValues values) {}

	protected void onDeleted(Context context, SQLiteDatabase writableDatabase, Uri uri) {}

	protected String getSortOrder() {
		return null;
	}

	protected boolean isItemUri(Uri uri) {
        return TextUtils.isDigitsOnly(uri.getLastPathSegment());
    }
	
	protected boolean shouldNotifyUpdate(){
		return true;
	}

	protected boolean shouldNotifyDelete(){
		return true;
	}
}
