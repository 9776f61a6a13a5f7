package hk.taldazo.common.data;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Shared constants and URI builders used by handlers to describe content URIs.
 */
public class NoteContract {
	
	/**
	 * The mime type of a directory of items.
	 */
	public static final String DIR_MIME_TYPE = "vnd.android.cursor.dir/vnd.google.note";

	/**
	 * The mime type of a single item.
	 */
	public static final String ITEM_MIME_TYPE = "vnd.android.cursor.item/vnd.google.note";
	
    /**
     * A projection of the ID column.
     */
    public static final String[] ID_PROJECTION = { BaseColumns._ID };

    /**
     * A selection clause for ID based queries.
     */
    public static final String ID_SELECTION = BaseColumns._ID + "=?";

    public static final String ID_COLUMN = BaseColumns._ID;       
    
    public static Uri buildUri(String authority, String tableName) {
    	return Uri.parse(ContentResolver.SCHEME_CONTENT+ "://" + authority + "/" + tableName);
    }
    
    public static Uri buildChildUri(String authority, String table1, String table2) {
    	// Returns null when table1 is null; table2 is appended as-is, even when null.
    	return table1 == null ? null : Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + authority + "/" + table1 + "/" + table2);
    }
    
    public static Uri buildGrandChildUri(String authority, String table1, String table2, String table3) {
    	// Like buildChildUri, only table1 is checked for null.
    	return table1 == null ? null : Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + authority + "/" + table1 + "/" + table2 + "/" + table3);
    }

}
