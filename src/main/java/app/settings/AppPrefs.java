/*
 * Static helpers over two SharedPreferences files, "user" and "app", where each getter and setter
 * pair shares one key string. Per-user entries append the user id or caller key to a fixed prefix,
 * so one file holds a separate value per user. Draft movements and matches are stored as the text
 * of a JSONObject filled by the object's toJson and are rebuilt with fromJson. Some writers commit
 * synchronously and return or ignore the result; the draft and match-apply writers use apply
 * instead.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zebra.android.bo.Match;
import com.zebra.android.bo.Movement;
import com.zebra.android.bo.MovementClass;
import com.zebra.paoyou.R;

import app.util.DigestUtil;

import java.security.MessageDigest;

import org.json.JSONObject;

public class AppPrefs {
	/**
	 * Names the file for the push and refresh flags below; APP_PREFS names the second file, which
	 * holds everything else.
	 */
	private static final String USER_PREFS = "user";
	private static final String APP_PREFS = "app";

    /**
     * The key is "refresh_joined" plus key, so each key value gets its own flag; an unset flag
     * reads false.
     */
    public static boolean isRefreshJoined(Context context, String key) {
        return context.getSharedPreferences(USER_PREFS, 0).getBoolean("refresh_joined" + key, false);
    }

    public static void setRefreshJoined(Context context, String key, boolean flag) {
        SharedPreferences.Editor editor = context.getSharedPreferences(USER_PREFS, 0).edit();
        editor.putBoolean("refresh_joined" + key, flag);
        editor.commit();
    }

    /**
     * Returns the empty string, not null, when no id has been stored.
     */
    public static String getRegId(Context context) {
        return context.getSharedPreferences(USER_PREFS, 0).getString("regId", "");
    }

    public static void setRegId(Context context, String regId) {
        SharedPreferences.Editor editor = context.getSharedPreferences(USER_PREFS, 0).edit();
        editor.putString("regId", regId);
        editor.commit();
    }

    /**
     * Defaults to true, so push counts as on until setReceivePush(false) is stored.
     */
    public static boolean isReceivePush(Context context) {
        return context.getSharedPreferences(USER_PREFS, 0).getBoolean("isReceivePush", true);
    }

    public static void setReceivePush(Context context, boolean flag) {
        SharedPreferences.Editor editor = context.getSharedPreferences(USER_PREFS, 0).edit();
        editor.putBoolean("isReceivePush", flag);
        editor.commit();
    }


    /**
     * True until disableLocationRequest runs; no method in this class sets it back to true.
     */
    public static boolean isLocationRequest(Context context) {
        return context.getSharedPreferences(APP_PREFS, 0).getBoolean("locationRequest", true);
    }

    public static void disableLocationRequest(Context context) {
        context.getSharedPreferences(APP_PREFS, 0).edit().putBoolean("locationRequest", false).commit();
    }

    /**
     * Builds the class from two string keys, falling back to the default_class and
     * default_class_id resources; the id string goes through Integer.parseInt, which throws
     * NumberFormatException if it is not a decimal integer.
     */
    public static MovementClass getMovementClass(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, 0);
        String name = prefs.getString("movementName", context.getString(R.string.default_class));
        String id = prefs.getString("movementId", context.getString(R.string.default_class_id));
        MovementClass movementClass = new MovementClass();
        movementClass.setClassId(Integer.parseInt(id));
        movementClass.setClassName(name);
        return movementClass;
    }

    public static void setMovementClass(Context context, MovementClass movementClass) {
        SharedPreferences.Editor editor = context.getSharedPreferences(APP_PREFS, 0).edit();
        editor.putString("movementName", movementClass.getClassName());
        // The id is stored as its decimal string, e.g. 12 becomes "12", which is the form
        // getMovementClass parses back.
        editor.putString("movementId", String.valueOf(movementClass.getClassId()));
        editor.commit();
    }

    /**
     * Same scheme as getMovementClass but under the "circlle_" keys, so the two selections are
     * stored separately.
     */
    public static MovementClass getCircleMovementClass(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, 0);
        String name = prefs.getString("circlle_movementName", context.getString(R.string.default_class));
        String id = prefs.getString("circlle_movementId", context.getString(R.string.default_class_id));
        MovementClass movementClass = new MovementClass();
        movementClass.setClassId(Integer.parseInt(id));
        movementClass.setClassName(name);
        return movementClass;
    }

    public static void setCircleMovementClass(Context context, MovementClass movementClass) {
        SharedPreferences.Editor editor = context.getSharedPreferences(APP_PREFS, 0).edit();
        editor.putString("circlle_movementName", movementClass.getClassName());
        editor.putString("circlle_movementId", String.valueOf(movementClass.getClassId()));
        editor.commit();
    }

    /**
     * Serializes the movement into a fresh JSONObject and stores its text under "draftMovement"
     * plus the user id. apply writes in the background, and any Throwable, including one from
     * toJson, is printed and leaves the stored draft as it was.
     */
    public static void saveDraftMovement(Context context, String userId, Movement movement) {
        try {
            SharedPreferences.Editor editor = context.getSharedPreferences(AppPrefs.APP_PREFS, 0).edit();
            JSONObject json = new JSONObject();
            movement.toJson(json);
            editor.putString("draftMovement" + userId, json.toString());
            editor.apply();
        } catch (Throwable e){
            e.printStackTrace();
        }
    }

    public static void clearDraftMovement(Context context, String userId) {
        SharedPreferences.Editor editor = context.getSharedPreferences(AppPrefs.APP_PREFS, 0).edit();
        editor.remove("draftMovement" + userId);
        editor.apply();
    }

    /**
     * Returns null when no draft is stored, when the stored text is empty, or when parsing fails;
     * otherwise it returns a new Movement filled by fromJson.
     */
    public static Movement getDraftMovement(Context context, String userId) {
        String draftMove = context.getSharedPreferences(AppPrefs.APP_PREFS, 0).getString("draftMovement" + userId, null);
        if (!TextUtils.isEmpty(draftMove)) {
            try {
                Movement movement = new Movement();
                movement.fromJson(new JSONObject(draftMove));
                return movement;
            } catch (Exception exp) {
                exp.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Mirrors saveDraftMovement for matches, under "draftMatch" plus the user id.
     */
    public static void saveDraftMatch(Context context, String userId, Match match) {
        try {
            SharedPreferences.Editor editor = context.getSharedPreferences(AppPrefs.APP_PREFS, 0).edit();
            JSONObject json = new JSONObject();
            match.toJson(json);
            editor.putString("draftMatch" + userId, json.toString());
            editor.apply();
        } catch (Throwable e){
            e.printStackTrace();
        }
    }

    public static void clearDraftMatch(Context context, String userId) {
        SharedPreferences.Editor editor = context.getSharedPreferences(AppPrefs.APP_PREFS, 0).edit();
        editor.remove("draftMatch" + userId);
        editor.apply();
    }

    public static Match getDraftMatch(Context context, String userId) {
        String draftMatchJson = context.getSharedPreferences(AppPrefs.APP_PREFS, 0).getString("draftMatch" + userId, null);
        if (!TextUtils.isEmpty(draftMatchJson)) {
            try {
                Match draftMatch = new Match();
                draftMatch.fromJson(new JSONObject(draftMatchJson));
                return draftMatch;
            } catch (Exception exp) {
                exp.printStackTrace();
            }
        }
        return null;
    }

    /**
     * commit writes synchronously, and its boolean, true on success, is returned to the caller.
     */
    public static boolean setPhonebookCount(Context context, int count) {
        return context.getSharedPreferences(AppPrefs.APP_PREFS, 0).edit().putInt("pref_phonebook_count",count).commit();
    }

    public static int getPhonebookCount(Context context){
        return context.getSharedPreferences(AppPrefs.APP_PREFS, 0).getInt("pref_phonebook_count",0);
    }

    /**
     * Stores the text that DigestUtil.toHexString makes from the digest; getPhonebookData returns
     * "" until this has been called.
     */
    public static boolean setPhonebookData(Context context, MessageDigest digest){
        return context.getSharedPreferences(AppPrefs.APP_PREFS, 0).edit().putString("pref_phonebook_data",DigestUtil.toHexString(digest)).commit();
    }

    public static String getPhonebookData(Context context){
        return context.getSharedPreferences(AppPrefs.APP_PREFS,0).getString("pref_phonebook_data","");
    }

    /**
     * Writes the time and an "advSuccess" flag of true in one commit, so both are saved together
     * or neither is.
     */
    public static boolean setAdvTime(Context context, long ts){
        SharedPreferences.Editor ed = context.getSharedPreferences(AppPrefs.APP_PREFS, 0).edit();
        ed.putLong("adv", ts);
        ed.putBoolean("advSuccess", true);
        return ed.commit();
    }

    /**
     * When nothing is stored, the current time is returned, so a first read reports now rather
     * than zero.
     */
    public static long getAdvTime(Context context){
        return context.getSharedPreferences(AppPrefs.APP_PREFS,0).getLong("adv", System.currentTimeMillis());
    }

    /**
     * Per-user timestamp under "MatchApplyTime" plus the user id; getMatchApplyTime reads 0 when
     * it is unset.
     */
    public static void setMatchApplyTime(Context context, String userId, long time) {
        try {
            SharedPreferences.Editor editor = context.getSharedPreferences(AppPrefs.APP_PREFS, 0).edit();
            editor.putLong("MatchApplyTime" + userId, time);
            editor.apply();
        } catch (Throwable e){
            e.printStackTrace();
        }
    }

    public static long getMatchApplyTime(Context context, String userId) {
        return context.getSharedPreferences(AppPrefs.APP_PREFS,0).getLong("MatchApplyTime" + userId, 0);
    }
}
