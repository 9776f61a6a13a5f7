/*
 * Owns a group of tables, creates and upgrades their schema, and maps data-set names to handlers.
 */
package hk.taldazo.common.data;

import android.database.sqlite.SQLiteDatabase;

public interface TableModule {

	void onCreate(SQLiteDatabase db);

	void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

	TableHandler findHandler(String dataSet);

}
