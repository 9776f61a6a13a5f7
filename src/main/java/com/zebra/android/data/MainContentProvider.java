/*
 * Content provider over a single SQLite file, zebra.db at version 4, whose tables come from six
 * TableModule instances. createSpec returns a DatabaseHelper that registers the modules and
 * answers every uri with the same DataOpenHelper.
 */
package com.zebra.android.data;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import hk.taldazo.common.data.CloudContentProviderBase;
import hk.taldazo.common.data.DataOpenHelper;
import hk.taldazo.common.data.ProviderSpec;
import hk.taldazo.common.data.UriResolver;

public final class MainContentProvider extends CloudContentProviderBase {

	/**
	 * The authority is the package name plus .provider.data, e.g. com.example.app gives
	 * com.example.app.provider.data; getName returns the same value.
	 */
	public static String getDataAuthority(final Context context) {

		return context.getPackageName() + ".provider.data";
	}

	@Override
	protected ProviderSpec createSpec() {

		return new DatabaseHelper(this, getContext());
	}

	private static class DatabaseHelper extends UriResolver {
		private static final String DATABASE_NAME = "zebra.db";
		private static final int DATABASE_VERSION = 4;

		private final Context context;
		private final DataOpenHelper cloudHelper;

		public DatabaseHelper(final CloudContentProviderBase contentProvider,
				Context context) {
			super(contentProvider);

			// 在构造函数中初始化所有的表
			this.context = context;
			// The helper is built before the modules are added, and receives this resolver.
			cloudHelper = new DataOpenHelper(this.context, DATABASE_NAME, this);
			this.modules.add(new DatabaseSchema());
			this.modules.add(new UserTableSchema());
			this.modules.add(new MovementSchemaHelper());
			this.modules.add(new BattleDatabase());
			this.modules.add(new CityProvinceSchema());
			this.modules.add(new ArticleSchema());
		}

		@Override
		public String getName() {

			return getDataAuthority(this.context);
		}

		/**
		 * One helper regardless of uri, so all modules share one database file.
		 */
		@Override
		public SQLiteOpenHelper getHelper(final Uri uri) {

			return cloudHelper;
		}

		@Override
		public int getVersion() {

			return DATABASE_VERSION;
		}
	}
}
