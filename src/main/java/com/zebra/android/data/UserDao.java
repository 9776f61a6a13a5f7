/*
 * Reads and writes rows of the login-user table through the app's ContentResolver, and uses
 * UserContract to convert between User objects and column values. Every method catches any
 * Throwable, prints it, and returns false or null, so a failure looks the same as finding no
 * match. The three writers are synchronized on the class, so within one process they run one at a
 * time.
 */
package com.zebra.android.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.zebra.android.bo.User;

import java.util.Date;

import hk.taldazo.common.data.NoteContract;

public class UserDao {

	/**
	 * Every method addresses this same loginusers path, which UserTableSchema.findHandler maps to
	 * TB_LOGINUSER.
	 */
	public static Uri getUserUri(Context ctx) {
	    return NoteContract.buildUri(MainContentProvider.getDataAuthority(ctx), UserTableSchema.loginUsersPath);
	}
	
	/**
	 * Counts the rows whose USERID equals userId. The cursor is closed in finally on both the
	 * return path and the error path.
	 */
	public static boolean existsUser(Context ctx, String userId) {
		Cursor c = null;
		
		try {
			Uri uri = getUserUri(ctx);
			
			String[] selectionArgs = { userId, };
			c = ctx.getContentResolver().query(uri, NoteContract.ID_PROJECTION, UserContract.LoginUserColumns.userId + " =?", selectionArgs, null);
			
			return c.getCount() > 0;
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
    		if (c != null && !c.isClosed()) {
    			c.close();
    		}
    	}
		return false;
	}
	
	/**
	 * Adds a row without looking for an existing one. USERID has no unique constraint in the
	 * schema, so two calls for the same user leave two rows.
	 */
	public static synchronized boolean insertUser(Context ctx, User user) {
		try {
			Uri uri = getUserUri(ctx);
			ContentValues values = UserContract.toContentValues(user);
			
	    	// LASTLOGINTIME and TIME_STAMP get the same milliseconds-since-epoch value. updateUser
	    	// sets neither column.
	    	long now = new Date().getTime();
        	values.put(UserContract.LoginUserColumns.lastLoginTime, now);
        	values.put("TIME_STAMP", now);
			
			ctx.getContentResolver().insert(uri, values);
			return true;
        } catch (Throwable e) {
        	e.printStackTrace();
        }
		return false;
	}
	
	/**
	 * Returns true only if at least one row with the user's USERID changed. For a user not yet
	 * stored it returns false and inserts nothing.
	 */
	public static synchronized boolean updateUser(Context ctx, User user) {
		try {
			Uri uri = getUserUri(ctx);
			String[] selectionArgs = { user.getUserId(), };
			ContentValues values = UserContract.toContentValues(user);
			
			int nRow = ctx.getContentResolver().update(uri, values, UserContract.LoginUserColumns.userId + " =?", selectionArgs);
			return (nRow > 0);
        } catch (Throwable e) {
        	e.printStackTrace();
        }
		return false;
	}
	
	/**
	 * Replaces only the two portrait columns. An empty or null URL clears its column to NULL
	 * instead of keeping the old value.
	 */
	public static synchronized boolean updatePortraits(Context ctx, String userId, String portraitUrl, String portraitUrlSmall) {
		try {
			Uri uri = getUserUri(ctx);
			String[] selectionArgs = { userId, };
			ContentValues values = new ContentValues();
	    	if (!TextUtils.isEmpty(portraitUrl)) {
	        	values.put(UserContract.LoginUserColumns.portraitUrl, portraitUrl);
	    	} else {
	    		values.putNull(UserContract.LoginUserColumns.portraitUrl);
	    	}
	    	if (!TextUtils.isEmpty(portraitUrlSmall)) {
	        	values.put(UserContract.LoginUserColumns.portraitUrlSmall, portraitUrlSmall);
	    	} else {
	    		values.putNull(UserContract.LoginUserColumns.portraitUrlSmall);
	    	}
			
			int nRow = ctx.getContentResolver().update(uri, values, UserContract.LoginUserColumns.userId + " =?", selectionArgs);
			return (nRow > 0);
        } catch (Throwable e) {
        	e.printStackTrace();
        }
		return false;
	}
	
	/**
	 * Takes only the first matching row, read with userProjection. Returns null when no row
	 * matches or the query fails.
	 */
	public static User getUser(Context ctx, String userId) {
		Cursor c = null;
		
		try {
			Uri uri = getUserUri(ctx);
			
			String[] selectionArgs = { userId, };
			c = ctx.getContentResolver().query(uri, UserContract.userProjection, UserContract.LoginUserColumns.userId + " =?", selectionArgs, null);
			
			User user = null;
    		if (c.moveToFirst()) {
    			user = UserContract.fromCursor(c);
    		}
    		return user;
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
    		if (c != null && !c.isClosed()) {
    			c.close();
    		}
    	}
		return null;
	}

	
}
