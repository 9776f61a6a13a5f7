/*
 * Serves the app's user data through a content provider whose URIs carry a numeric owner id as the
 * first path segment and a table type as the second. The nested resolver registers four schemas
 * and names the provider by its authority. It opens one database file per owner on first use and
 * caches that helper for later calls. isItemUri adds a special rule for two message tables.
 */
package com.zebra.android.data.user;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import app.settings.SettingsApi;
import hk.taldazo.common.data.CloudContentProviderBase;
import hk.taldazo.common.data.DataOpenHelper;
import hk.taldazo.common.data.ProviderSpec;
import hk.taldazo.common.data.TableHandler;
import hk.taldazo.common.data.UriResolver;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Content Provider
 */
public class UserContentProvider extends CloudContentProviderBase {

    /**
     * Built from the package name, so a package a.b gives a.b.provider.user. BlockedUserStore uses
     * the same value for its URIs and batches.
     */
    public static String getAuthority(Context context) {
        String name = context.getPackageName();
        String authority = name + ".provider.user";
        return authority;
    }

    @Override
    protected ProviderSpec createSpec() {
        return new UserDataAdapterFactory(this, getContext());
    }

    /**
     * Override to support im messages is item uri when size > 3
     */
    @Override
    protected boolean isItemUri(Uri uri) {
        List<String> pathSegments = uri.getPathSegments();

        boolean itemUri;
        // For immsglogs and groupmsgs, a URI addresses a single item only when it has more than
        // three segments, as in owner/immsglogs/x/y. Other types use the base rule.
        if ("immsglogs".equals(pathSegments.get(1))||"groupmsgs".equals(pathSegments.get(1))) {
            itemUri = pathSegments.size() > 3;
        } else {
            itemUri = super.isItemUri(uri);
        }
        return itemUri;
    }

    private static class UserDataAdapterFactory extends UriResolver {

        private static final String TAG = "UserDataAdapterFactory";
        private static final int VERSION = 2;

        private final Context context;

        /**
         * Helpers are cached per owner id segment, one per database file.
         */
        private final Map<String, SQLiteOpenHelper> helpers = new HashMap<>();
        private final SettingsApi listener;

        public UserDataAdapterFactory(CloudContentProviderBase parent, Context context) {
            super(parent);
            this.context = context;
            listener = null;

            //add schemas into list
            modules.add(new ImDatabaseSchema());
            modules.add(new UserDatabaseSchema());
            modules.add(new CircleSchema());
            modules.add(new ContactTableSchema());
        }

        @Override
        public String getName() {
            return UserContentProvider.getAuthority(context);
        }

        @Override
        protected String getFirstPathSegment(Uri uri) {
            // Segment 0 is the owner id, so the data type used to pick a table handler is segment
            // 1. A URI with a single segment has no type.
            List<String> pathSegments = uri.getPathSegments();
            return pathSegments.size() > 1 ? pathSegments.get(1) : null;
        }

        @Override
        protected TableHandler findHandler(String dataType) {
            return super.findHandler(dataType);
        }

        @Override
        public int getVersion() {
            return VERSION;
        }

        @Override
        public SQLiteOpenHelper getHelper(Uri uri) {
            SQLiteOpenHelper h = null;

            List<String> pathSegments = uri.getPathSegments();

            // no helper when no numeric userId is provided as first segment
            if (pathSegments.size() <= 1 || !TextUtils.isDigitsOnly(pathSegments.get(0))) {
                return h;
            }

            // Example: owner segment 42 opens a helper for user42.dat.
            String segment = pathSegments.get(0);
            h = helpers.get(segment);
            if (h == null) {
                // The map is checked again inside the lock, so a caller that waited on the lock
                // reuses the helper the first caller stored.
                synchronized (this) {
                    h = helpers.get(segment);
                    if (h == null) {
                        String dbName = "user" + segment + ".dat";
                        h = new DataOpenHelper(context, dbName, this);

                        helpers.put(segment, h);
                    }
                }
            }
            return h;
        }
    }
}
