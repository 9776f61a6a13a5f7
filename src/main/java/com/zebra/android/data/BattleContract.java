/*
 * Column-name constants for three local tables: matches, battle types and battle statuses. Each
 * nested class extends BaseColumns, so it also carries the _ID key. BattleDatabase uses these same
 * strings in its create-table SQL and in its projection maps, so renaming a value renames the real
 * SQLite column.
 */
package com.zebra.android.data;

import android.provider.BaseColumns;

public final class BattleContract {

    /**
     * Columns of the match table. Each value is the literal SQLite column name, and some differ
     * from the field name: SUBJECT_ICON_URL is SUBJECT_ICONURL and BATTLE_STATUS is BATTLESTATUS.
     * Queries should therefore use the constant rather than the field name written out.
     */
    public static class MatchColumns implements BaseColumns {

        public static final String STATUS = "STATUS";
        public static final String PAY_TYPE = "PAY_TYPE";

        public static final String MATCH_ID = "MATCH_ID";
        public static final String OWNER = "OWNER";
        public static final String THEME = "THEME";

        public static final String BATTLE_TYPE = "BATTLE_TYPE";
        public static final String BATTLE_TYPE_NAME = "BATTLE_TYPE_NAME";
        public static final String START_DATE = "START_DATE";
        public static final String END_DATE = "END_DATE";
        public static final String CLOSE_DATE = "CLOSE_DATE";

        public static final String SUBJECT_TYPE = "SUBJECT_TYPE";
        public static final String SUBJECT_ID = "SUBJECT_ID";
        public static final String SUBJECT_NAME = "SUBJECT_NAME";
        public static final String SUBJECT_ICON_URL = "SUBJECT_ICONURL";
        public static final String SUBJECT_SMALL_ICON_URL = "SUBJECT_SMALLICONURL";

        public static final String OBJECT_ID = "OBJECT_ID";
        public static final String OBJECT_NAME = "OBJECT_NAME";
        public static final String OBJECT_ICON_URL = "OBJECT_ICONURL";
        public static final String OBJECT_SMALL_ICON_URL = "OBJECT_SMALLICONURL";
        public static final String OBJECT_USER_ID = "OBJECT_USERID";

        public static final String AREA = "AREA";
        public static final String LOCATION_LNG = "LOCATION_LNG";
        public static final String LOCATION_LAT = "LOCATION_LAT";
        public static final String ADDRESS = "ADDRESS";

        public static final String BUDGET = "BUDGET";
        public static final String INTRO = "INTRO";
        public static final String INTRO_IMGS = "INTRO_IMGS";

        public static final String BATTLE_STATUS = "BATTLESTATUS";
    }

    /**
     * Columns of the battle-type lookup table. TYPE_ID gets a unique index in BattleDatabase, so
     * it works as the natural key of a row.
     */
    public static class BattleTypeColumns implements BaseColumns {

        public static final String TYPE_ID = "TYPEID";
        public static final String NAME = "NAME";
        public static final String ICON_URL = "ICONURL";
        public static final String SMALL_ICON_URL = "SMALLICONURL";
        public static final String IS_CIRCLE_ONLY = "ISCIRCLEONLY";

    }

    /**
     * Columns of the battle-status lookup table, keyed uniquely by STATUS_ID. NAME resolves to the
     * same string as BattleTypeColumns.NAME but lives in a different table.
     */
    public static class BattleStatusColumns implements BaseColumns {

        public static final String STATUS_ID = "STATUSID";
        public static final String NAME = "NAME";
    }


}
