/*
 * Describes a provider's layout: its modules, its schema version, and the handler and database
 * helper that serve each URI.
 */
package hk.taldazo.common.data;

import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.List;

public interface ProviderSpec {
	public String getName();
	public List<TableModule> getModules();
	public TableHandler resolve(Uri uri);
	public SQLiteOpenHelper getHelper(Uri uri);
	public int getVersion();
}
