/*
 * Maps a User object to and from rows of the login-user table, and names the column keys that the
 * DAO and the table schema share. fromCursor looks up column indexes by name on each call, so it
 * works with any projection that holds the columns it reads. toContentValues builds the write side
 * and turns empty strings into SQL NULL. The projection array and the column-name constants must
 * match the create-table SQL word for word, because the DAO queries and writes by these names.
 */
package com.zebra.android.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.zebra.android.bo.User;

public class UserContract {
    /**
     * getUser queries with this column set. BACKGROUND, REMARK and _id are not in it, so a User
     * read through it never gets a background URL.
     */
    public static final String[] userProjection = new String[] {
        UserTableColumns.userId,
        UserTableColumns.userName,
        UserTableColumns.phoneNumber, 
        UserTableColumns.areaCode,
        UserTableColumns.portraitUrlSmall,
        UserTableColumns.portraitUrl, 
    	UserTableColumns.gender, 
        UserTableColumns.area,
        UserTableColumns.interest,
    	UserTableColumns.interestId, 
    	UserTableColumns.introduce,
    	UserTableColumns.albumId,
    	UserTableColumns.extCol1,
    };
    
    /**
     * Each constant matches a column name in the create-table SQL exactly. _ID ("_id") comes from
     * BaseColumns.
     */
    public static class UserTableColumns implements BaseColumns {
    	public static final String userId = "USERID";
    	public static final String userName = "USERNAME";
    	public static final String phoneNumber = "PHONENUMBER"; 
		public static final String areaCode = "AREACODE";
        public static final String portraitUrlSmall = "PORTRAITURLSMALL";
        public static final String portraitUrl = "PORTRAITURL";
        public static final String gender = "GENDER";
        public static final String area = "AREA";
        public static final String interest = "INTEREST";
        public static final String interestId = "INTEREST_ID";
        public static final String introduce = "INTRODUCE";
        public static final String albumId = "ALBUMID";
        public static final String remark = "REMARK";
        public static final String background = "BACKGROUND";
        public static final String extCol1 = "EXTCOL1";
    }
    
    /**
     * Adds the last-login column, which insertUser stamps with the current time.
     */
    public static class LoginUserColumns extends UserTableColumns {
    	public static final String lastLoginTime = "LASTLOGINTIME"; 
    }
	
	/**
	 * Reads the current row without moving the cursor, so the caller must position it first, as
	 * getUser does with moveToFirst. Indexes come from getColumnIndex, which returns -1 for a
	 * column that is not in the projection. BACKGROUND is the only index tested against -1 here.
	 */
	public static User fromCursor(Cursor cursor) {
        int userIdIdx = cursor.getColumnIndex(UserTableColumns.userId);
        int userNameIdx = cursor.getColumnIndex(UserTableColumns.userName);
        int phoneNumberIdx = cursor.getColumnIndex(UserTableColumns.phoneNumber);
        int areaCodeIdx = cursor.getColumnIndex(UserTableColumns.areaCode);
        int portraitUrlSmallIdx = cursor.getColumnIndex(UserTableColumns.portraitUrlSmall);
        int portraitUrlIdx = cursor.getColumnIndex(UserTableColumns.portraitUrl);
        int genderIdx = cursor.getColumnIndex(UserTableColumns.gender);
        int areaIdx = cursor.getColumnIndex(UserTableColumns.area);
        int interestIdx = cursor.getColumnIndex(UserTableColumns.interest);
        cursor.getColumnIndex(UserTableColumns.interestId);
        int introduceIdx = cursor.getColumnIndex(UserTableColumns.introduce);
        int albumIdIdx = cursor.getColumnIndex(UserTableColumns.albumId);
        int backgroundIdx = cursor.getColumnIndex(UserTableColumns.background);
        int extCol1Idx = cursor.getColumnIndex(UserTableColumns.extCol1);

    	User user = new User();
    	user.setUserId(cursor.getString(userIdIdx));
    	user.setUserName(cursor.getString(userNameIdx));
    	user.setTelnumber(cursor.getString(phoneNumberIdx));
    	user.setAreaCode(cursor.getString(areaCodeIdx));
    	user.setUserIconUrlSmall(cursor.getString(portraitUrlSmallIdx));
    	user.setUserIconUrl(cursor.getString(portraitUrlIdx));
    	user.setGender(cursor.getString(genderIdx));
    	user.setArea(cursor.getString(areaIdx));
    	user.setInterest(cursor.getString(interestIdx));
    	user.setMeData(cursor.getString(introduceIdx));
    	user.setAlbumId(cursor.getString(albumIdIdx));
    	// With userProjection, BACKGROUND is absent, the index is -1, and setUserBgUrl is skipped,
    	// so the User keeps its default.
    	if (backgroundIdx != -1) {
    		user.setUserBgUrl(cursor.getString(backgroundIdx));
    	}
    	// EXTCOL1 has no declared SQL type, so it is tested for NULL before getInt. If it is NULL,
    	// setExpLevel is not called and the User keeps its default.
    	if (!cursor.isNull(extCol1Idx)) {
    		user.setExpLevel(cursor.getInt(extCol1Idx));
    	}
		return user;
	}
	
	/**
	 * Builds values for both insert and update. Every text field except userId and albumId goes
	 * through TextUtils.isEmpty, so both null and "" are written as SQL NULL. For example, a User
	 * with area "" stores AREA as NULL, and fromCursor later returns null for it, not "". userId,
	 * albumId and getExpLevel are put as they are. INTEREST_ID and REMARK are not set, so an
	 * update leaves those columns unchanged.
	 */
	public static ContentValues toContentValues(User user) {
		ContentValues values = new ContentValues();
    	values.put(UserTableColumns.userId, user.getUserId());
    	if (!TextUtils.isEmpty(user.getArea())) {
        	values.put(UserTableColumns.area, user.getArea());
    	} else {
    		values.putNull(UserTableColumns.area);
    	}
    	if (!TextUtils.isEmpty(user.getInterest())) {
        	values.put(UserTableColumns.interest, user.getInterest());
    	} else {
    		values.putNull(UserTableColumns.interest);
    	}
    	if (!TextUtils.isEmpty(user.getMeData())) {
        	values.put(UserTableColumns.introduce, user.getMeData());
    	} else {
    		values.putNull(UserTableColumns.introduce);
    	}
    	if (!TextUtils.isEmpty(user.getUserName())) {
        	values.put(UserTableColumns.userName, user.getUserName());
    	} else {
    		values.putNull(UserTableColumns.userName);
    	}
    	if (!TextUtils.isEmpty(user.getTelnumber())) {
        	values.put(UserTableColumns.phoneNumber, user.getTelnumber());
    	} else {
    		values.putNull(UserTableColumns.phoneNumber);
    	}
    	if (!TextUtils.isEmpty(user.getAreaCode())) {
        	values.put(UserTableColumns.areaCode, user.getAreaCode());
    	} else {
    		values.putNull(UserTableColumns.areaCode);
    	}
    	if (!TextUtils.isEmpty(user.getUserIconUrl())) {
        	values.put(UserTableColumns.portraitUrl, user.getUserIconUrl());
    	} else {
    		values.putNull(UserTableColumns.portraitUrl);
    	}
    	if (!TextUtils.isEmpty(user.getUserIconUrlSmall())) {
        	values.put(UserTableColumns.portraitUrlSmall, user.getUserIconUrlSmall());
    	} else {
    		values.putNull(UserTableColumns.portraitUrlSmall);
    	}
    	if (!TextUtils.isEmpty(user.getGender())) {
        	values.put(UserTableColumns.gender, user.getGender());
    	} else {
    		values.putNull(UserTableColumns.gender);
    	}
    	values.put(UserTableColumns.albumId, user.getAlbumId());
    	if (!TextUtils.isEmpty(user.getUserBgUrl())) {
    		values.put(UserTableColumns.background, user.getUserBgUrl());
    	} else {
    		values.putNull(UserTableColumns.background);
    	}
    	// EXTCOL1 is written on every call, so each update overwrites it with the User's current
    	// value.
    	values.put(UserTableColumns.extCol1, user.getExpLevel());

		return values;
	}

}
