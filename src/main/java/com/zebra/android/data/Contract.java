/*
 * Column-name constants for the album tables, grouped per table. Each string is the literal SQLite
 * column name used in DatabaseSchema's CREATE TABLE statements and projection maps, so a value
 * must stay identical to that SQL text rather than to the constant's name.
 */
package com.zebra.android.data;

import android.provider.BaseColumns;

public class Contract {
	/**
	 * Only the first two generic columns; AlbumLocalsTable uses them as the column map for
	 * TB_TEMUSERTABLE1.
	 */
	public static final class ExtColumns implements BaseColumns {
		public static final String EXT_COL_1 = "EXTCOL1";
		public static final String EXT_COL_2 = "EXTCOL2";
	}

	/**
	 * Columns of TB_ALBUM_PHOTO, with BaseColumns contributing _ID; values such as PARENDID and
	 * PTOTO_ID match that table's DDL letter for letter.
	 */
	public static final class AlbumPhotoColumns implements BaseColumns {
		public static final String PARENT_ID = "PARENDID";
		public static final String ALBUM_ID = "ALBUMID";
		public static final String PHOTO_ID = "PTOTO_ID";
		public static final String USER_ID = "USERID";
		public static final String CREATE_TIME = "CREATE_TIME";
		public static final String PHOTO_URL = "PHOTOURL";
		public static final String PHOTO_URL_SMALL = "PHOTOURLSMALL";
		public static final String DESCRIPTION = "DESCRIPTION";
		public static final String PHOTO_UUID = "PHOTOUUID";

	}

	/**
	 * Columns of TB_UPLOAD_ALBUM_CACHE, where LOCAL_PHOTO_UUID carries a unique index.
	 */
	public static final class AlbumCacheColumns implements BaseColumns {
		public static final String PARENT_ID = "PARENDID";
		public static final String PARENT_NAME = "PARENDNAME";
		public static final String USER_ID = "USERID";
		public static final String ALBUM_ID = "ALBUMID";
		public static final String PHOTO_ID = "PHOTOID";
		public static final String CREATE_TIME = "CREATE_TIME";
		public static final String FILE_PATH = "FILEPATH";
		public static final String STATE = "STATE";
		public static final String PHOTO_URL = "PTOTOURL";
		public static final String PHOTO_URL_SMALL = "PHOTOURLSMALL";
		public static final String DESCRIPTION = "DESCRIPTION";
		public static final String PHOTO_UUID = "PHOTOUUID";
		public static final String LOCAL_PHOTO_UUID = "LOCALPHOTOUUID";
		public static final String IMAGE_COUNT = "IMAGE_COUNT";
		public static final String ALBUM_TYPE = "ALBUMTYPE";
	}
}
