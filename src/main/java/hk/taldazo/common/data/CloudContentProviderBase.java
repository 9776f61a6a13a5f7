/*
 * Base ContentProvider that routes each URI through a ProviderSpec built in onCreate, which
 * supplies a TableHandler and an SQLiteOpenHelper for that URI. Every query, insert, update and
 * delete first offers the work to a handler hook. When the hook declines by returning a null
 * cursor, a null URI or a negative count, the provider runs a generic SQLite statement on the
 * handler's table. It then sends change notifications and calls the handler's after-write
 * callbacks. A URI whose last segment is all digits targets one row by ROWID, and batches are
 * split by helper into separate transactions.
 */
package hk.taldazo.common.data;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class CloudContentProviderBase extends ContentProvider {
	
	private static final String logTag = "TaldaZoContentProviderBase";
	
	private String authority; //the authority of the content provider.

	/**
	 * Set once by onCreate through createSpec and read by every operation below.
	 */
	private ProviderSpec spec = null;

	@Override
	public boolean onCreate() {
		spec = createSpec();
		return true;
	}

	@Override
	public void attachInfo(Context context, ProviderInfo info) {
		super.attachInfo(context, info);
		// The authority comes from the provider entry the framework passes in.
		authority = info.authority;
	}

	public String getAuthority() {
		return authority;
	}

	protected boolean isItemUri(Uri uri) {
		return TextUtils.isDigitsOnly(uri.getLastPathSegment());
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;
		TableHandler handler = spec.resolve(uri);
		SQLiteOpenHelper helper = spec.getHelper(uri);
		if (handler != null && helper != null) {
			// The handler's own query runs first, and a null result means it declined.
			cursor = handler.query3(getContext(), helper, uri, projection, selection, selectionArgs, sortOrder);
			if(cursor == null) {
				SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
				String tableName = handler.getTable(uri);
				// When getTable returns null the handler's fallback name is used; insert, update
				// and delete make the same choice.
				queryBuilder.setTables(tableName != null ? tableName : handler.getFallbackTableName(helper, uri));
				queryBuilder.setProjectionMap(handler.getProjectionMap());
				if (isItemUri(uri)) {
					queryBuilder.appendWhere("ROWID=" + uri.getLastPathSegment());
				}

				// If no sort order is specified use the default
				String orderBy;
				if (TextUtils.isEmpty(sortOrder)) {
					// The caller's order wins; otherwise the handler's order is used, and if that
					// is empty too, the order is _id.
					orderBy = TextUtils.isEmpty(handler.getSortOrder()) ? BaseColumns._ID : handler.getSortOrder();
				} else {
					orderBy = sortOrder;
				}

				cursor = queryBuilder.query(helper.getReadableDatabase(), projection, selection, selectionArgs, null, null, orderBy);
				// Lets the cursor re-query when notifyChange is sent for this URI, as the write
				// paths below do.
				cursor.setNotificationUri(getContext().getContentResolver(), uri);
			}
		}
		// Null when the spec yields no handler or helper.
		return cursor;
	}


	@Override
	public String getType(Uri uri) {
		TableHandler handler = spec.resolve(uri);
		return handler == null ? null : handler.getType(uri);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (values == null) {
			throw new IllegalArgumentException("initialValues can not be null");
		}
		Uri noteUri = null;
		TableHandler handler = spec.resolve(uri);
		SQLiteOpenHelper helper = spec.getHelper(uri);
		if (handler != null && helper != null) {
			// Only directory URIs accept inserts, so a URI ending in a row id, or one the handler
			// rejects as a directory, throws.
			if (isItemUri(uri) || !handler.isDirUri(uri)) {
				throw new IllegalArgumentException("URI " + uri + " cann't be inserted.");
			}
			SQLiteDatabase db = helper.getWritableDatabase();
			// A non-null result means the handler did the insert itself; the default
			// TableHandler.insert already notifies the new row's URI.
			noteUri = handler.insert(getContext(), helper, db, uri, values);
			if(noteUri != null) {
				handler.onInserted(getContext(), db, uri, noteUri, values);
			} else {
				// The row is inserted from a copy, and onInserted receives the caller's original
				// map.
				ContentValues contentValues = new ContentValues(values);
				String tableName = handler.getTable(uri);
				long rowId = db.insert(tableName != null ? tableName : handler.getFallbackTableName(helper, uri), null, contentValues);
				if (rowId > 0) {
					noteUri = ContentUris.withAppendedId(uri, rowId);
					getContext().getContentResolver().notifyChange(noteUri, null);
					handler.onInserted(getContext(), db, uri, noteUri, values);
				} else {
					throw new SQLException("Failed to insert row into " + uri);
				}
			}
		}
		return noteUri;
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Stays -1 when no handler or helper is found.
		int count = -1;
		SQLiteOpenHelper helper = spec.getHelper(uri);
		TableHandler handler = spec.resolve(uri);
		
		if(handler != null && helper != null) {
			SQLiteDatabase db = helper.getWritableDatabase();
			// A negative count means the handler declined; zero or more means it handled the
			// delete.
			count = handler.delete(getContext(), helper, db, uri, selection, selectionArgs);
			if(count < 0) {
				String tableName = handler.getTable(uri);
				if(tableName == null) tableName = handler.getFallbackTableName(helper, uri);
				
				if (isItemUri(uri)) {
					String noteId = uri.getLastPathSegment();
			        count = db.delete(tableName, "ROWID=" + noteId
			                + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), selectionArgs);
			    } else {
			        count = db.delete(tableName, selection, selectionArgs);
			    }
			}
			// Notification is sent even when nothing was deleted, unless the handler opts out.
			if (handler.shouldNotifyDelete()) {
				getContext().getContentResolver().notifyChange(uri, null);
			}
			if(count > 0) handler.onDeleted(getContext(), db, uri);
		}
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		
		int count = -1;
		
		SQLiteOpenHelper helper = spec.getHelper(uri);
		TableHandler handler = spec.resolve(uri);
		
		if(handler != null && helper != null) {
			SQLiteDatabase db = helper.getWritableDatabase();
			// Same contract as delete: a negative count hands the update to the generic statement
			// below.
			count = handler.update(getContext(), helper, db, uri, values, selection, selectionArgs);
			if(count < 0) {
				String tableName = handler.getTable(uri);
				if(tableName == null) tableName = handler.getFallbackTableName(helper, uri);
				
				if (isItemUri(uri)) {
					String noteId = uri.getLastPathSegment();
			        count = db.update(tableName, values, "ROWID"
			                + "=" + noteId + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
			    } else {
			        count = db.update(tableName, values, selection, selectionArgs);
			    }
			}
			if (handler.shouldNotifyUpdate()) {
				getContext().getContentResolver().notifyChange(uri, null);
			}
			// The callback runs only when at least one row changed.
			if(count > 0) handler.onUpdated(getContext(), db, uri, values);
		}
		return count;
	}
    
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        // Group operations by SQLiteOpenHelper
        Map<SQLiteOpenHelper, ArrayList<ContentProviderOperation>> helperOperations =
        		new HashMap<SQLiteOpenHelper, ArrayList<ContentProviderOperation>>();
        // Operations are bucketed by the helper serving their URI, keeping their relative order
        // within each bucket.
        for (ContentProviderOperation op : operations) {
            SQLiteOpenHelper helper = spec.getHelper(op.getUri());
            ArrayList<ContentProviderOperation> ops = helperOperations.get(helper);
            if (ops != null) {
                ops.add(op);
            } else {
            	ops = new ArrayList<ContentProviderOperation>();
            	ops.add(op);
            	helperOperations.put(helper, ops);
            }
        }
 
        // Begin a transaction for each SQLiteOpenHelper
        ContentProviderResult[] results = null;
        List<ContentProviderResult> ret = new ArrayList<ContentProviderResult>();
        // Bucket order follows HashMap iteration, so the results are grouped by helper and need
        // not match the input order.
        for (SQLiteOpenHelper helper : helperOperations.keySet()) {
            SQLiteDatabase db = helper.getWritableDatabase();
            // An exception in one bucket rolls back only that bucket; buckets already committed
            // stay committed.
            db.beginTransaction();
            try {
            	// Only this helper's group is applied inside its transaction, and its results are
            	// appended in turn.
            	results = super.applyBatch(helperOperations.get(helper));
            	ret.addAll(Arrays.asList(results));
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        // With no operations, results stays null and null is returned; otherwise ret is copied
        // into the last bucket's array if it fits, or else into a new array.
        if(results != null) {
        	results = ret.toArray(results);
        }
        return results;
     }
    

	/**
	 * Called once from onCreate, returning the spec that maps URIs to handlers and helpers.
	 */
	protected abstract ProviderSpec createSpec();

}
