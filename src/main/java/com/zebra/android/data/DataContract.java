/*
 * Holds the column names used by the article and paragraph tables and the code that reads and
 * writes them. Each nested class implements BaseColumns, which adds the _ID and _COUNT names.
 */
package com.zebra.android.data;

import android.provider.BaseColumns;

public final class DataContract {
	
	public static class ParagraphColumns implements BaseColumns {
		/**
		 * Same name as ArticleColumns.ARTICLE_UUID; it links a paragraph row to its article row by
		 * local UUID.
		 */
		public static final String ARTICLE_UUID= "ARTICLE_UUID";
		public static final String ARTICLEID= "ARTICLEID";
		public static final String PARAGRAPHID= "PARAGRAPHID";
		public static final String CONTENT= "CONTENT";
		public static final String IMAGEURL= "IMAGEURL";
		public static final String IMAGEURLSMALL= "IMAGEURLSMALL";
		public static final String IMAGEFILEURL= "IMAGEFILEURL";
		public static final String LOCALUUID= "LOCALUUID";
		public static final String UPLOADED = "UPLOADED"; // uploaded flag
		public static final String SORTNUMBER = "SORTNUMBER";
	}
	
	public static class ArticleColumns implements BaseColumns {
		public static final String ARTICLE_ID = "ARTICLE_ID";
		public static final String THEME = "THEME";
		public static final String IMAGEURL = "IMAGEURL";
		public static final String CREATETIME = "CREATETIME";
		public static final String IMAGEFILEURL = "IMAGEFILEURL"; 
		public static final String USERID = "USERID";
		public static final String POSTSTATUS = "POSTSTATUS";
		/**
		 * Aliases the paragraph column name, so both tables use the same PARAGRAPHID column name.
		 */
		public static final String PARAGRAPHID = ParagraphColumns.PARAGRAPHID;
		public static final String PAGEVIEW = "PAGEVIEW";
		public static final String PRAISECOUNT = "PRAISECOUNT";
		
		/**
		 * The activity columns are spelled ARTIVTY in the stored names as well, so queries must
		 * use these constants as they stand.
		 */
		public static final String ARTIVTYID = "ARTIVTYID";
		public static final String ARTIVTYIMAGEURL = "ARTIVTYIMAGEURL";
		public static final String ARTIVTYTITLE = "ARTIVTYTITLE";
		public static final String ARTIVTYSTARTTIME = "ARTIVTYSTARTTIME";
		public static final String ARTIVTYENDTIME = "ARTIVTYENDTIME";
		
		public static final String PUBLISHUSERID = "PUBLISHUSERID";
		public static final String PUBLISHUSERNAME = "PUBLISHUSERNAME";
		public static final String PUBLISHIMAGEURL = "PUBLISHIMAGEURL";
		
		public static final String ARTICLE_UUID = "ARTICLE_UUID";
	}

}
