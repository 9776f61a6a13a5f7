/*
 * SQLite helper whose schema version comes from a ProviderSpec and which hands database creation
 * and upgrades to each of the spec's modules in list order.
 */
package hk.taldazo.common.data;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

public class DataOpenHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "data.db";
	
	private final ProviderSpec spec;

	public DataOpenHelper(Context context, ProviderSpec spec) {
		this(context, DATABASE_NAME, spec);
	}
	
	public DataOpenHelper(Context context, String dbName, ProviderSpec spec) {
		this(context, dbName, null, spec);
	}
	
	public DataOpenHelper(Context context, String dbName, SQLiteDatabase.CursorFactory factory, ProviderSpec spec) {
		// The database version is whatever spec.getVersion returns, so raising it there triggers
		// onUpgrade.
		super(context, dbName, factory, spec.getVersion());
		this.spec = spec;
	}

	/**
	 * Needs API 11 because the superclass constructor that takes a DatabaseErrorHandler first
	 * appeared there.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public DataOpenHelper(Context context, ProviderSpec spec, String dbName, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
		// This constructor opens the database named by dbName.
		super(context, dbName, factory, spec.getVersion(), errorHandler);
		this.spec = spec;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Each module creates its own tables in turn, in the order getModules returns them.
		for(TableModule module: spec.getModules()) {
			module.onCreate(db);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		for(TableModule module: spec.getModules()) {
			// Every module receives the same old and new versions and decides its own migration
			// steps.
			module.onUpgrade(db, oldVersion, newVersion);
		}
	}

}
