/*
 * Table module for articles and their paragraphs: it creates two SQLite tables and maps the
 * provider-facing names "articles" and "articleparagraphs" to handlers that give the physical
 * table and a projection map. findHandler dispatches by exact name to one of two shared handler
 * instances, and each handler's getTable ignores the URI. Upgrades from a version below 4 rerun
 * the same create statements, all guarded by IF NOT EXISTS, so running them again leaves existing
 * tables and the index as they are.
 */
package com.zebra.android.data;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import hk.taldazo.common.data.TableHandler;
import hk.taldazo.common.data.TableModule;

import java.util.HashMap;
import java.util.Map;

/**
 * 文章管理相关的数据表模型
 */
public class ArticleSchema implements TableModule {
    /**
     * The first two names are what callers pass to findHandler; the TB_ names are the physical
     * SQLite tables they map to.
     */
    static final String ARTICLES_TABLE_NAME = "articles";
    static final String PARAGRAPHS_TABLE_NAME = "articleparagraphs";
    static final String ARTICLE_TABLE_NAME = "TB_ARTICLE";
    static final String PARAGRAPH_TABLE_NAME = "TB_ARTICLEPARAGRAPH";

    /**
     * EXTCOL1 to EXTCOL20 are declared without a type, which SQLite allows; such columns accept
     * values of any type.
     */
    static final String CREATE_ARTICLE_TABLE_SQL =
            "create table if not exists " + ARTICLE_TABLE_NAME + " ("
                    + "_id integer primary key,"
                    + "ARTICLE_ID varchar(50),"
                    + "THEME varchar(50),"
                    + "IMAGEURL nvarchar(200),"
                    + "CREATETIME nvarchar(200),"
                    + "IMAGEFILEURL nvarchar(200),"
                    + "POSTSTATUS  int,"
                    + "PARAGRAPHID  varchar(50),"
                    + "PAGEVIEW  int,"
                    + "PRAISECOUNT  int,"
                    + "ARTIVTYID  varchar(50),"
                    + "ARTIVTYIMAGEURL  varchar(50),"
                    + "ARTIVTYTITLE  varchar(50),"
                    + "ARTIVTYSTARTTIME  varchar(50),"
                    + "ARTIVTYENDTIME  varchar(50),"
                    + "PUBLISHUSERID  varchar(50),"
                    + "PUBLISHUSERNAME  varchar(50),"
                    + "PUBLISHIMAGEURL  varchar(50),"
                    + "ARTICLE_UUID  varchar(50),"
                    + "USERID  varchar(50),"
                    + "EXTCOL1,"
                    + "EXTCOL2,"
                    + "EXTCOL3,"
                    + "EXTCOL4,"
                    + "EXTCOL5,"
                    + "EXTCOL6,"
                    + "EXTCOL7,"
                    + "EXTCOL8,"
                    + "EXTCOL9,"
                    + "EXTCOL10,"
                    + "EXTCOL11,"
                    + "EXTCOL12,"
                    + "EXTCOL13,"
                    + "EXTCOL14,"
                    + "EXTCOL15,"
                    + "EXTCOL16,"
                    + "EXTCOL17,"
                    + "EXTCOL18,"
                    + "EXTCOL19,"
                    + "EXTCOL20"
                    + ")";

    /**
     * Unique on ARTICLE_ID, so under SQLite's default conflict handling a second row with the same
     * ARTICLE_ID is rejected; SQLite still lets several rows hold NULL there.
     */
    private static final String CREATE_ARTICLE_INDEX_SQL =
            "CREATE UNIQUE INDEX IF NOT EXISTS "
                    + "IX_ARTICLE on " + ARTICLE_TABLE_NAME + "(ARTICLE_ID)";
    /**
     * The paragraph table has no index and no uniqueness rule, so duplicate paragraph rows are
     * allowed.
     */
    static final String CREATE_PARAGRAPH_TABLE_SQL =
            "create table if not exists " + PARAGRAPH_TABLE_NAME + " ("
                    + "_id integer primary key,"
                    + "ARTICLEID varchar(50),"
                    + "PARAGRAPHID varchar(50),"
                    + "CONTENT varchar(200),"
                    + "IMAGEURL nvarchar(200),"
                    + "IMAGEURLSMALL nvarchar(200),"
                    + "IMAGEFILEURL nvarchar(200),"
                    + "SORTNUMBER int,"
                    + "LOCALUUID varchar(50),"
                    + "ARTICLE_UUID varchar(50),"
                    + "UPLOADED int,"
                    + "EXTCOL1,"
                    + "EXTCOL2,"
                    + "EXTCOL3,"
                    + "EXTCOL4,"
                    + "EXTCOL5,"
                    + "EXTCOL6,"
                    + "EXTCOL7,"
                    + "EXTCOL8,"
                    + "EXTCOL9,"
                    + "EXTCOL10,"
                    + "EXTCOL11,"
                    + "EXTCOL12,"
                    + "EXTCOL13,"
                    + "EXTCOL14,"
                    + "EXTCOL15,"
                    + "EXTCOL16,"
                    + "EXTCOL17,"
                    + "EXTCOL18,"
                    + "EXTCOL19,"
                    + "EXTCOL20"
                    + ")";

    /**
     * Shared handler instances handed out on every findHandler call.
     */
    private static final ArticleTable ARTICLE_TABLE = new ArticleTable();
    private static final ArticleParagraphTable PARAGRAPH_TABLE = new ArticleParagraphTable();

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The index is created after the table it refers to; reversing these two would fail.
        db.execSQL(CREATE_ARTICLE_TABLE_SQL);
        db.execSQL(CREATE_ARTICLE_INDEX_SQL);
        db.execSQL(CREATE_PARAGRAPH_TABLE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Versions 4 and later skip this; below 4 the tables are created if absent, but existing
        // tables gain no new columns.
        if (oldVersion < 4) {
            db.execSQL(CREATE_ARTICLE_TABLE_SQL);
            db.execSQL(CREATE_ARTICLE_INDEX_SQL);
            db.execSQL(CREATE_PARAGRAPH_TABLE_SQL);
        }
    }

    @Override
    public TableHandler findHandler(String mainTable) {
        // Matching is exact and case-sensitive; an unknown name gives null and a null name throws.
        if (mainTable.equals(ARTICLES_TABLE_NAME)) {
            return ARTICLE_TABLE;
        } else if (mainTable.equals(PARAGRAPHS_TABLE_NAME)) {
            return PARAGRAPH_TABLE;
        }

        return null;
    }

    static class ArticleTable extends TableHandler {

        /**
         * Built once when the class loads; every key maps to itself, and the EXTCOL columns are
         * not listed.
         */
        private static Map<String, String> articleColumnMap = buildArticleColumnMap();

        @Override
        public String getName() {
            return ARTICLES_TABLE_NAME;
        }

        @Override
        public String getTable(Uri uri) {
            // The URI is ignored, so every articles request goes to the same physical table.
            return ArticleSchema.ARTICLE_TABLE_NAME;
        }

        @Override
        protected Map<String, String> getProjectionMap() {
            return articleColumnMap;
        }

        static Map<String, String> buildArticleColumnMap() {
            Map<String, String> columnHashMap = new HashMap<String, String>();
            columnHashMap.put("_id", "_id");
            columnHashMap.put("ARTICLE_ID", "ARTICLE_ID");
            columnHashMap.put("THEME", "THEME");
            columnHashMap.put("IMAGEURL", "IMAGEURL");
            columnHashMap.put("IMAGEFILEURL", "IMAGEFILEURL");
            columnHashMap.put("CREATETIME", "CREATETIME");
            columnHashMap.put("USERID", "USERID");
            columnHashMap.put("POSTSTATUS", "POSTSTATUS");
            columnHashMap.put("PARAGRAPHID", "PARAGRAPHID");
            columnHashMap.put("PAGEVIEW", "PAGEVIEW");
            columnHashMap.put("PRAISECOUNT", "PRAISECOUNT");
            columnHashMap.put("ARTIVTYID", "ARTIVTYID");
            columnHashMap.put("ARTIVTYIMAGEURL", "ARTIVTYIMAGEURL");
            columnHashMap.put("ARTIVTYTITLE", "ARTIVTYTITLE");
            columnHashMap.put("ARTIVTYSTARTTIME", "ARTIVTYSTARTTIME");
            columnHashMap.put("ARTIVTYENDTIME", "ARTIVTYENDTIME");
            columnHashMap.put("ARTICLE_UUID", "ARTICLE_UUID");
            columnHashMap.put("PUBLISHUSERID", "PUBLISHUSERID");
            columnHashMap.put("PUBLISHUSERNAME", "PUBLISHUSERNAME");
            columnHashMap.put("PUBLISHIMAGEURL", "PUBLISHIMAGEURL");
            return columnHashMap;
        }
    }

    static class ArticleParagraphTable extends TableHandler {
        /**
         * Built once when the class loads, with the same identity mapping and no EXTCOL columns.
         */
        private static Map<String, String> paragraphColumnMap = buildParagraphColumnMap();

        @Override
        public String getName() {
            // This handler's name is the paragraphs name that findHandler matches on.
            return PARAGRAPHS_TABLE_NAME;
        }

        @Override
        public String getTable(Uri uri) {
            // The URI is ignored here too, so every paragraphs request hits TB_ARTICLEPARAGRAPH.
            return ArticleSchema.PARAGRAPH_TABLE_NAME;
        }

        @Override
        protected Map<String, String> getProjectionMap() {
            return paragraphColumnMap;
        }

        /**
         * The keys follow the paragraph table's own spelling ARTICLEID, while the article table
         * uses ARTICLE_ID.
         */
        static Map<String, String> buildParagraphColumnMap() {
            Map<String, String> columnHashMap = new HashMap<String, String>();
            columnHashMap.put("_id", "_id");
            columnHashMap.put("ARTICLEID", "ARTICLEID");
            columnHashMap.put("PARAGRAPHID", "PARAGRAPHID");
            columnHashMap.put("CONTENT", "CONTENT");
            columnHashMap.put("IMAGEURL", "IMAGEURL");
            columnHashMap.put("IMAGEURLSMALL", "IMAGEURLSMALL");
            columnHashMap.put("IMAGEFILEURL", "IMAGEFILEURL");
            columnHashMap.put("UPLOADED", "UPLOADED");
            columnHashMap.put("SORTNUMBER", "SORTNUMBER");
            columnHashMap.put("LOCALUUID", "LOCALUUID");
            columnHashMap.put("ARTICLE_UUID", "ARTICLE_UUID");

            return columnHashMap;
        }
    }
}
