/*
 * ProviderSpec base that maps a URI's first path segment to a handler. It tries its own
 * findHandler first and then each module in list order, throwing IllegalArgumentException when
 * none matches.
 */
package hk.taldazo.common.data;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public abstract class UriResolver implements ProviderSpec {

	/**
	 * Filled by subclasses, and the order matters both for resolving URIs and for DataOpenHelper's
	 * create and upgrade passes.
	 */
	protected final List<TableModule> modules = new ArrayList<TableModule>();
	
	public UriResolver(CloudContentProviderBase provider){
		super();
	}

	@Override
	public List<TableModule> getModules() {
		return modules;
	}
	
	@Override
	public int getVersion() {
		return 0;
	}
	
	@Override
	public TableHandler resolve(Uri uri) {
		String segment = getFirstPathSegment(uri);
		if (segment != null) {
			TableHandler tableHandler = findHandler(segment);
			if(tableHandler == null) {
				for(TableModule mod: modules) {
					tableHandler = mod.findHandler(segment);
					if(tableHandler != null) return tableHandler;
				}
			} else {
				return tableHandler;
			}
		}
		// Also reached when the URI has no path segments.
		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	protected String getFirstPathSegment(Uri uri) {
		List<String> segments = uri.getPathSegments();
		return segments.size() > 0 ? segments.get(0) : null;
	}
	
	protected TableHandler findHandler(String dataSet) {
		return null;
	}
}
