/*
 * Defines the database column names for circle, circle member, phone contact, contact, circle type
 * and circle label tables, as string constants grouped into one nested holder class per table.
 * Each holder except ContactColumns implements BaseColumns, so it also carries the standard _ID
 * column. Data-access code such as CircleMemberDao builds its projections, selections and
 * ContentValues keys from these constants, so changing a string here changes the column that code
 * reads and writes.
 */
package com.zebra.android.data.user;

import android.provider.BaseColumns;

import com.zebra.android.data.UserContract;

/**
 * Holder only; all content is in the nested column classes.
 */
@SuppressWarnings("unused")
public class CircleContract {

    /**
     * Columns of the circle table, one row per circle, with descriptive, location, count,
     * permission and notification fields alongside the identifiers.
     */
    public static final class CircleColumns implements BaseColumns {
        /**
         * Private constructor so the holder is only used for its constants.
         */
        private CircleColumns() {
            // do nothing
        }

        /**
         * Stored value is the bare upper-case name, so the constant names and column strings
         * differ only by underscores in most entries.
         */
        public static final String USER_ID = "USERID";
        public static final String CIRCLE_ID = "CIRCLEID";
        public static final String CIRCLE_CODE = "CIRCLECODE";
        public static final String NAME = "NAME";
        public static final String MEMBER_COUNT = "MEMBERCOUNT";
        public static final String TYPE = "TYPE";
        public static final String CIRCLE_CLASS_ID = "CIRCLECLASSID";
        public static final String CIRCLE_CLASS_NAME = "CIRCLECLASSNAME";
        public static final String UPDATE_TIME = "UPDATETIME";
        public static final String FOUNDER = "FOUNDER";
        public static final String FOUNDER_NAME = "FOUNDERNAME";
        public static final String IS_ACTIVE_SHARE = "ISACTIVESHARE";
        public static final String PORTRAIT_URL = "PORTRAIT_URL";
        public static final String PORTRAIT_THUMBNAIL_URL = "PORTRAIT_THUMBNAIL_URL";
        public static final String MEMBER_MAX_COUNT = "MEMBERMAXCOUNT";
        public static final String CIRCLE_STATE = "CIRCLESTATE";
        public static final String LOCATION = "LOCATION";
        public static final String CREATE_TIME = "CREATETIME";
        public static final String LEVEL = "LEVEL";
        public static final String DESCRIPTION = "DESCRIPTION";
        public static final String MALE_AMOUNT = "MALEAMOUNT";
        public static final String FEMALE_AMOUNT = "FEMALEAMOUNT";
        public static final String ALBUM_ID = "ALBUMID";
        public static final String IS_ALLOW_ADD_PHOTO = "ISALLOWADDPHOTO";
        public static final String IS_ALLOW_DYNAMIC_NOTIFY = "ISALLOW_DYNAMIC_NOTIFY";
        public static final String LONGITUDE = "LONGITUDE";
        public static final String LATITUDE = "LATITUDE";
        public static final String DISTANCE = "DISTANCE";
        public static final String LEVEL_NAME = "LEVELNAME";
        public static final String WEB_URL = "WEBURL";
        public static final String IS_ALLOW_ADD = "ISALLOWADD";
        public static final String IS_MESSAGE_NOTIFY = "ISMESSAGENOTIFY";
        
        /**
         * These three, unlike most columns above, keep underscores in their stored names, so a
         * query must use the constant rather than rebuild the string.
         */
        public static final String IS_CIRCLE_VISIBLE = "IS_CIRCLE_VISIBLE";
        public static final String IS_MEMBER_VISIBLE = "IS_MEMBER_VISIBLE";
        public static final String ALBUM_UPDATE_DATE = "ALBUM_UPDATE_DATE";
        
        public static final String HAS_FULL_MESSAGE = "HASFULLMESSAGE";
    }

    /**
     * Columns of the circle member table; CircleMemberDao selects its rows by CIRCLE_ID together
     * with MEMBER_ID.
     */
    public static final class CircleMemberColumns implements BaseColumns {
        private CircleMemberColumns() {
            // do nothing
        }

        public static final String CIRCLE_ID = "CIRCLEID";
        public static final String MEMBER_ID = "MEMBERID";
        public static final String MEMBER_NAME = "MEMBERNAME";
        public static final String MEMBER_NUMBER = "MEMBERNUMBER";
        public static final String IS_CC_USER = "ISCCUSER";
        public static final String GENDER = "GENDER";
        public static final String CONTACT_ID = "CONTACTID";
        public static final String PORTRAIT_URL = "PORTRAIT_URL";
        public static final String PORTRAIT_THUMBNAIL_URL = "PORTRAIT_THUMBNAIL_URL";
        /**
         * CircleMemberDao stores a member's nickname in this column and reads it back as the
         * nickname.
         */
        public static final String EXT_COL1 = "EXTCOL1";
    }

    /**
     * Columns for phone contacts; several stored names here are lower case, so SORT_KEY,
     * LOOKUP_KEY, SPELL_CHAR and the portrait columns do not match the same-named constants in
     * ContactColumns and the two sets cannot be swapped.
     */
    public static final class PhoneContactColumns implements BaseColumns {
        private PhoneContactColumns() {
            // do nothing
        }

        public static final String USER_NAME = "USERNAME";
        public static final String PHONE_NUMBER_ORIGIN = "PHONENUMBERORIGIN";
        public static final String PHONE_NUMBER = "PHONENUMBER";
        public static final String PHONE_NUMBER_ID = "PHONENUMBERID";
        public static final String SORT_KEY = "sort_key";
        public static final String LOOKUP_KEY = "lookupkey";
        public static final String CONTACT_ID = "CONTACTID";
        public static final String SPELL_CHAR = "spellchar";
        public static final String ZEBRA_USER_ID = "ZEBRAUSERID";
        public static final String ZEBRA_USER_NAME = "ZEBRAUSERNAME";
        public static final String ZEBRA_USER_NUMBER = "ZEBRAUSERNUMBER";
        public static final String IS_BLOCKED = "ISBLOCKED";
        public static final String IS_FRIEND = "ISFRIEND";
        public static final String PORTRAIT_URL = "portraiturl";
        public static final String PORTRAIT_THUMBNAIL_URL = "potraitthumbnailurl";
    }

    /**
     * Extends the user table columns with contact-specific fields; it declares no private
     * constructor of its own.
     */
    public static final class ContactColumns extends UserContract.UserTableColumns {

        /**
         * Upper-case "SORTKEY", unlike the "sort_key" used by PhoneContactColumns.
         */
        public static final String SORT_KEY = "SORTKEY";

        public static final String LOOKUP_KEY = "LOOKUPKEY";
        public static final String CONTACT_ID = "CONTACTID";
        public static final String SPELL_CHAR = "SPELLCHAR";
        public static final String IS_BLOCKED = "ISBLOCKED";
        public static final String IDENTITY = "IDENTITY";
        public static final String SPELL_KEY = "SPELLKEY";
    }

    /**
     * Columns of the circle type table; rows are tied to a circle through CIRCLE_ID.
     */
    public static final class TypeColumns implements BaseColumns {
        private TypeColumns() {
            // do nothing
        }

        public static final String CIRCLE_ID = "CIRCLEID";
        public static final String TYPE_NAME = "TYPENAME";
        public static final String TYPE_ID = "TYPEID";
        public static final String TYPE_ICON = "TYPEICON";
        public static final String TYPE_BG_URL = "TYPE_BG_URL";
    }

    /**
     * Columns of the circle label table; like TypeColumns, each row belongs to a circle through
     * CIRCLE_ID.
     */
    public static final class LabelColumns implements BaseColumns {
        private LabelColumns() {
            // do nothing
        }

        public static final String CIRCLE_ID = "CIRCLEID";
        public static final String LABEL_NAME = "LABELNAME";
        public static final String LABEL_ID = "LABELID";
    }

}
