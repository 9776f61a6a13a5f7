/*
 * Stores saved connections in a private SharedPreferences file named "imconfig", with each
 * connection kept as two encrypted JSON strings. Connection parameters go under "CONNECT_" plus
 * the id, and user parameters go under "USER_" plus the same id. saveConnection writes both keys
 * in one commit and removeConnection deletes both, so the two halves of an entry travel together.
 * loadConnections rebuilds entries by scanning the connection keys and looking up the matching
 * user key for each.
 */
package cc.velroro.im.core;

import android.content.Context;
import android.content.SharedPreferences;

import app.util.CryptoUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class ConnectionStore {

	private static final String CONNECT_PREFIX="CONNECT_";
	private static final String USER_PREFIX="USER_";
	
	private final SharedPreferences prefs;
	
	public ConnectionStore(Context context) {
		this.prefs=context.getSharedPreferences("imconfig", Context.MODE_PRIVATE);
	}
	
	/**
	 * True when the file holds any key at all, whatever its prefix, so a leftover user key alone
	 * also counts.
	 */
	public boolean hasConnections() {
		Map<String, ?> all=prefs.getAll();
		return all.size()>0;
	}
	
	/**
	 * Returns null rather than an empty list when the file has no keys, and skips ids found in
	 * except. An entry whose user key is missing, or whose decryption or JSON parsing throws, is
	 * dropped with a printed stack trace while the scan goes on. Result order follows getAll's map
	 * iteration, not the order of saving.
	 */
	public List<ConnectionEntry> loadConnections(Map<String, ConnectionEntry> except) {
		List<ConnectionEntry> list=null;
		final Map<String, ?> all=prefs.getAll();
		if(all.size()>0) {
			String key;
			list=new ArrayList<ConnectionEntry>();
			for(String s:all.keySet()) {
				if(s.startsWith(CONNECT_PREFIX)) {
					// For example "CONNECT_abc" gives the id "abc", which both finds "USER_abc"
					// and becomes the entry's id.
					key=s.substring(CONNECT_PREFIX.length());
					if(null!=except&&except.containsKey(key)) {
						continue;
					}
					String connectString=(String)all.get(s);
					String userString=(String)all.get(USER_PREFIX+key);
					if(userString!=null) {
						try {
							String connectJson=CryptoUtils.decrypt(CryptoUtils.getKey(), connectString);
							JSONObject connectJsonObject=new JSONObject(connectJson);
							IConnectParameter connectParam=new IConnectParameter(connectJsonObject);
							
							String userJson=CryptoUtils.decrypt(CryptoUtils.getKey(), userString);
							JSONObject userJsonObject=new JSONObject(userJson);
							IUserParameter userParam=new IUserParameter(userJsonObject);
							
							list.add(new ConnectionEntry(key, connectParam, userParam, null));
						}catch(Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		return list;
	}
	
	/**
	 * Both values are put before the single commit, so a failure while serialising or encrypting
	 * either half is only logged and leaves the stored pair unchanged.
	 */
	public void saveConnection(ConnectionEntry entry) {
		try {
			JSONObject jsonObject=new JSONObject();
			JSONObject userJsonObject=new JSONObject();
			entry.getConnectParams().writeToJson(jsonObject);
			entry.getUserParams().writeToJson(userJsonObject);
			
			final SharedPreferences.Editor editor=prefs.edit();
			String connectJson=jsonObject.toString();
			String _connectJson=CryptoUtils.encrypt(CryptoUtils.getKey(), connectJson);
			editor.putString(CONNECT_PREFIX+entry.getId(), _connectJson);
			
			String userJson=userJsonObject.toString();
			String _userJson=CryptoUtils.encrypt(CryptoUtils.getKey(), userJson);
			editor.putString(USER_PREFIX+entry.getId(), _userJson);
			
			editor.commit();
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public void removeConnection(String id) {
		final SharedPreferences.Editor editor=prefs.edit();
		editor.remove(CONNECT_PREFIX+id);
		editor.remove(USER_PREFIX+id);
		editor.commit();
	}
	
	/**
	 * Removes every key in the file, not only the two prefixed kinds.
	 */
	public void clearAll() {
		final SharedPreferences.Editor editor=prefs.edit();
		editor.clear();
		editor.commit();
	}
	
}
