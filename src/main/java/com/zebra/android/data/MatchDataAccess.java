/*
 * Stores and reads matches, battle types and battle statuses through the app's content provider,
 * using three table URIs built on the data authority from MainContentProvider. Match rows are
 * keyed by MATCH_ID and carry the owning user id in OWNER. matchToValues and cursorToMatch convert
 * between Match objects and rows, and intro images are kept as a JSON array string in INTRO_IMGS.
 * Inserts and full updates set the STATUS post state to posting, and markMatchFailed switches it
 * to failed. Battle types and statuses are synced by upsert: the stored ids are read first, then
 * one batch of update-or-insert operations is applied. Errors are caught and printed, so callers
 * get 0, false or null instead of an exception.
 */
package com.zebra.android.data;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.zebra.android.bo.ActivityObject;
import com.zebra.android.bo.ActivityObjectIntroduceImage;
import com.zebra.android.bo.Match;
import com.zebra.android.bo.MatchSportsType;
import com.zebra.android.bo.MatchState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.util.JsonUtils;
import hk.taldazo.common.data.NoteContract;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Holds only static helpers. Every insert, update, delete, exists check and batch save is declared
 * synchronized static, so those calls lock on the class object and run one at a time within a
 * process; the plain read methods take no lock.
 */
public class MatchDataAccess {

    /**
     * Selects battle-type rows by TYPEID. getBattleType and the update branch of saveBattleTypes
     * both use it, so lookups and updates match rows the same way.
     */
    private static final String TYPE_ID_SELECTION = "TYPEID=?";

    /**
     * Projection for every match query. cursorToMatch finds each column by name with
     * getColumnIndex, so the order here does not matter, but each name it reads must be listed.
     * getMatchStatusMap also reads MATCH_ID and STATUS from this projection.
     */
    private final static String[] MATCH_COLUMNS = new String[]{
            "_id",
            "MATCH_ID",
            "THEME",
            "BATTLE_TYPE",
            "BATTLE_TYPE_NAME",
            "START_DATE",
            "END_DATE",
            "CLOSE_DATE",
            "AREA",
            "LOCATION_LAT",
            "LOCATION_LNG",
            "ADDRESS",
            "BUDGET",
            "SUBJECT_TYPE",
            "SUBJECT_ID",
            "SUBJECT_NAME",
            "SUBJECT_ICONURL",
            "SUBJECT_SMALLICONURL",
            "OBJECT_ID",
            "OBJECT_NAME",
            "OBJECT_ICONURL",
            "OBJECT_SMALLICONURL",
            "OBJECT_USERID",
            "BATTLESTATUS",
            "INTRO",
            "STATUS",
            "OWNER",
            "PAY_TYPE",
            "INTRO_IMGS"
    };


    /**
     * Always inserts a new row without checking for an existing MATCH_ID, and drops the row id
     * that insertMatch returns.
     */
    public static void addMatch(Context context, String userId, Match activity) {
        insertMatch(context, userId, activity);
    }

    /**
     * Upsert keyed on activityId. If a row with that MATCH_ID exists, its mapped fields are
     * overwritten; otherwise a new row owned by userId is inserted. A null or empty activityId
     * makes matchExists return false, so that case always inserts. Both paths leave STATUS at
     * posting.
     */
    public static void saveMatch(Context context, String userId, String activityId, Match activity) {
        if (matchExists(context, activityId)) {
            updateMatch(context, activityId, activity);
        } else {
            insertMatch(context, userId, activity);
        }
    }

    /**
     * Changes only the STATUS column of rows whose MATCH_ID equals activityId and leaves every
     * other stored field as it was.
     */
    public static void markMatchFailed(Context context, String userId, String activityId) {
        updateMatchStatus(context, activityId, ActivityObject.PostStatus.FAILED);
    }

    /**
     * Removes every row whose MATCH_ID equals activityId.
     */
    public static void deleteMatchById(Context context, String userId, String activityId) {
        deleteMatch(context, activityId);
    }

    /**
     * True when at least one row owned by userId has STATUS equal to the posting value. A failed
     * query also gives false, because findPostingMatch returns null in that case.
     */
    public static boolean hasPostingMatch(Context context, String userId) {
        Match match = findPostingMatch(context, userId);
        return match != null;
    }

    /**
     * Looks the row up by MATCH_ID alone. Returns null when nothing matches or the query fails.
     */
    public static Match getMatch(Context context, String userId, String activityId) {
        return findMatchById(context, activityId);
    }

    /**
     * Returns null, not an empty list, when the query fails. Callers must tell that apart from a
     * user with no matches.
     */
    public static List<Match> getMatches(Context context, String userId) {
        return queryMatches(context, userId);
    }

    /**
     * Builds the URI of the "matchs" table under the provider's data authority. The battle-type
     * and battle-status helpers below follow the same pattern with their own table names.
     */
    public static Uri getMatchUri(Context context) {
        return NoteContract.buildUri(MainContentProvider.getDataAuthority(context),
                "matchs");
    }

    private static Uri getBattleTypeUri(Context context) {
        return NoteContract.buildUri(MainContentProvider.getDataAuthority(context),
                "battletypes");
    }

    private static Uri getBattleStatusUri(Context context) {
        return NoteContract.buildUri(MainContentProvider.getDataAuthority(context),
                "battlestatuses");
    }

    /**
     * OWNER and STATUS are put after matchToValues, so they replace whatever post status the Match
     * carried: a new row always starts as posting. Returns the new row id taken from the URI the
     * provider returns, or 0 if the insert or the parsing throws.
     */
    public synchronized static long insertMatch(Context context, String userId, Match activity) {
        try {
            Uri uri = getMatchUri(context);
            ContentValues values = matchToValues(activity);
            values.put("OWNER", userId);
            values.put("STATUS", ActivityObject.PostStatus.POSTING.getValue());

            ContentResolver contentResolver = context.getContentResolver();
            Uri insertUri = contentResolver.insert(uri, values);
            // parseId reads the last path segment as a number; for example a returned
            // ".../matchs/42" gives 42. A null URI or a non-numeric segment throws and ends in the
            // 0 return below.
            return ContentUris.parseId(insertUri);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Rewrites every mapped column of the rows matching MATCH_ID and forces STATUS back to
     * posting. OWNER is not in the values, so ownership is kept. Returns true when at least one
     * row changed, and false when none matched or the update threw.
     */
    public synchronized static boolean updateMatch(Context context, String activityId, Match activity) {
        try {
            Uri uri = getMatchUri(context);
            String selection = "MATCH_ID =?";
            String[] selectionArgs = {activityId};

            // matchToValues leaves INTRO_IMGS out when the Match has no images, so an update with
            // a null or empty image list keeps the images already stored.
            ContentValues values = matchToValues(activity);
            values.put("STATUS", ActivityObject.PostStatus.POSTING.getValue());

            ContentResolver contentResolver = context.getContentResolver();
            int rows = contentResolver.update(uri, values, selection, selectionArgs);
            return rows > 0;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Writes only STATUS, using status.getValue(). A null status throws inside the try block and
     * gives false.
     */
    public synchronized static boolean updateMatchStatus(Context context, String activityId, ActivityObject.PostStatus status) {
        try {
            Uri uri = getMatchUri(context);
            String selection = "MATCH_ID =?";
            String[] selectionArgs = {activityId};

            ContentValues values = new ContentValues();
            values.put("STATUS", status.getValue());

            ContentResolver contentResolver = context.getContentResolver();
            int rows = contentResolver.update(uri, values, selection, selectionArgs);
            return rows > 0;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Stores the given text in INTRO_IMGS exactly as passed. introImagesToJson produces the
     * expected format, and cursorToMatch parses it back into the image list.
     */
    public synchronized static boolean updateMatchIntroImages(Context context, String activityId, String
        introImagesJson) {
        try {
            Uri uri = getMatchUri(context);
            String selection = "MATCH_ID =?";
            String[] selectionArgs = {activityId};

            ContentValues values = new ContentValues();
            values.put("INTRO_IMGS", introImagesJson);

            ContentResolver contentResolver = context.getContentResolver();
            int rows = contentResolver.update(uri, values, selection, selectionArgs);
            return rows > 0;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * If several rows share the id, only the first row the provider returns is used. The finally
     * block closes the cursor on both the found and not-found paths. A null cursor makes
     * moveToFirst throw, which is caught, so the result is null.
     */
    public static Match findMatchById(Context context, String activityId) {
        Cursor cursor = null;
        try {
            String selection = "MATCH_ID =?";
            String[] selectionArgs = {activityId};

            Uri uri = getMatchUri(context);
            ContentResolver resolver = context.getContentResolver();
            cursor = resolver.query(uri, MATCH_COLUMNS, selection, selectionArgs, null);
            // moveToFirst is false for an empty result, which falls through to the null return.
            if (cursor.moveToFirst()) {
                Match activity = cursorToMatch(cursor);
                return activity;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Returns all rows whose OWNER equals userId, sorted by STATUS ascending. For example, rows
     * with STATUS 2 and 0 come back with the 0 row first.
     */
    public static List<Match> queryMatches(Context context, String userId) {
        Cursor cursor = null;
        try {
            Uri uri = getMatchUri(context);
            String selection = "OWNER =?";
            String[] selectionArgs = {userId};
            String sortOrder = "STATUS ASC";
            ContentResolver resolver = context.getContentResolver();
            cursor = resolver.query(uri, MATCH_COLUMNS, selection, selectionArgs, sortOrder);
            // The list is presized from the row count, and moveToNext starts from before the first
            // row, so every row is read exactly once.
            List<Match> matchList = new ArrayList<Match>(cursor.getCount());
            while (cursor.moveToNext()) {
                Match activity = cursorToMatch(cursor);
                matchList.add(activity);
            }
            return matchList;
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return null;
    }


    /**
     * The posting value is concatenated into the selection text, while userId is bound as an
     * argument. Only the first matching row is returned. Because every matched row has the same
     * STATUS, the sort leaves their order to the provider.
     */
    public static Match findPostingMatch(Context context, String userId) {
        Cursor cursor = null;
        try {
            Uri uri = getMatchUri(context);
            String selection = "OWNER =? AND STATUS="
                    + ActivityObject.PostStatus.POSTING.getValue();
            String[] selectionArgs = {userId};
            String sortOrder = "STATUS ASC";
            ContentResolver resolver = context.getContentResolver();
            cursor = resolver.query(uri, MATCH_COLUMNS, selection, selectionArgs, sortOrder);
            if (cursor.moveToNext()) {
                Match activity = cursorToMatch(cursor);
                return activity;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Reads the match rows of every owner and maps each MATCH_ID to its STATUS column read as
     * text. For example, a row with MATCH_ID "a1" and STATUS 0 gives "a1" -> "0". If the same id
     * appears twice, the row read last wins. Returns null on failure.
     */
    public static Map<String, String> getMatchStatusMap(Context context) {
        Cursor cursor = null;
        try {
            Uri uri = getMatchUri(context);
            String selection = null;
            String[] selectionArgs = null;
            String sortOrder = null;
            ContentResolver resolver = context.getContentResolver();
            cursor = resolver.query(uri, MATCH_COLUMNS, selection, selectionArgs, sortOrder);
            Map<String, String> statusMap = new HashMap<String, String>();
            // Both column indexes are looked up once, before the loop, and reused for every row.
            int idCol = cursor.getColumnIndex("MATCH_ID");
            int actStatusCol = cursor.getColumnIndex("STATUS");
            while (cursor.moveToNext()) {
                cursorToMatch(cursor);
                statusMap.put(cursor.getString(idCol), cursor.getString(actStatusCol));
            }
            return statusMap;
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Returns true when one or more rows were deleted, and false when none matched or the delete
     * threw.
     */
    public synchronized static boolean deleteMatch(Context context, String activityId) {
        try {
            Uri uri = getMatchUri(context);
            String selection = "MATCH_ID =?";
            String[] selectionArgs = {activityId};

            ContentResolver contentResolver = context.getContentResolver();
            int rows = contentResolver.delete(uri, selection, selectionArgs);
            return rows > 0;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * A null or empty id returns false without querying the provider. Query errors are printed and
     * also give false, so saveMatch takes its insert branch in that case.
     */
    public synchronized static boolean matchExists(Context context, String activityId) {
        Cursor cursor = null;
        if (!TextUtils.isEmpty(activityId)) {
            try {
                String selection = "MATCH_ID =?";
                String[] selectionArgs = {activityId};

                Uri uri = getMatchUri(context);
                ContentResolver resolver = context.getContentResolver();
                cursor = resolver.query(uri, MATCH_COLUMNS, selection, selectionArgs, null);
                // The result is read before the cursor is closed, because a closed cursor cannot
                // be moved.
                boolean exists = cursor.moveToFirst();
                if (cursor != null) {
                    cursor.close();
                }
                return exists;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return false;
    }


    /**
     * Returns the JSON array text, or "" when conversion throws or produces no array.
     * cursorToMatch skips empty strings, so "" reads back as no image list.
     */
    public static String introImagesToJson(List<ActivityObjectIntroduceImage> imgList) {
        JSONArray arr = null;
        try {
            arr = JsonUtils.toJsonArray(imgList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return arr != null ? arr.toString() : "";
    }

    /**
     * Reads the row at the cursor's current position, so the caller must already have moved the
     * cursor onto a row. Stored integers map back as follows: BATTLE_TYPE becomes the type,
     * PAY_TYPE becomes onLineOrTheLine, BATTLESTATUS becomes status, and STATUS becomes the post
     * status through PostStatus.fromValue.
     */
    private static Match cursorToMatch(Cursor cursor) {
        int idCol = cursor.getColumnIndex("MATCH_ID");
        int themeCol = cursor.getColumnIndex("THEME");
        int battleTypeCol = cursor.getColumnIndex("BATTLE_TYPE");
        int battleTypeNameCol = cursor.getColumnIndex("BATTLE_TYPE_NAME");
        int startDateCol = cursor.getColumnIndex("START_DATE");
        int endDateCol = cursor.getColumnIndex("END_DATE");
        int closeDateCol = cursor.getColumnIndex("CLOSE_DATE");
        int areaCol = cursor.getColumnIndex("AREA");
        int lngCol = cursor.getColumnIndex("LOCATION_LNG");
        int latCol = cursor.getColumnIndex("LOCATION_LAT");
        int addressCol = cursor.getColumnIndex("ADDRESS");
        int budgetCol = cursor.getColumnIndex("BUDGET");
        int subjectTypeCol = cursor.getColumnIndex("SUBJECT_TYPE");
        int subjectIdCol = cursor.getColumnIndex("SUBJECT_ID");
        int subjectNameCol = cursor.getColumnIndex("SUBJECT_NAME");
        int subjectIconUrCol = cursor.getColumnIndex("SUBJECT_ICONURL");
        int subjectSmallIconUrCol = cursor.getColumnIndex("SUBJECT_SMALLICONURL");
        int objectIdCol = cursor.getColumnIndex("OBJECT_ID");
        int objectNameCol = cursor.getColumnIndex("OBJECT_NAME");
        int objectIconUrlCol = cursor.getColumnIndex("OBJECT_ICONURL");
        int objectSmallIconUrlCol = cursor.getColumnIndex("OBJECT_SMALLICONURL");
        int objectUserIdCol = cursor.getColumnIndex("OBJECT_USERID");
        int introCol = cursor.getColumnIndex("INTRO");
        int imageJsonCol = cursor.getColumnIndex("INTRO_IMGS");
        int statusCol = cursor.getColumnIndex("STATUS");
        int payTypeCol = cursor.getColumnIndex("PAY_TYPE");
        int battleStatusCol = cursor.getColumnIndex("BATTLESTATUS");
        Match activity = new Match();
        activity.setActivityId(cursor.getString(idCol));
        activity.setTheme(cursor.getString(themeCol));
        activity.setType(cursor.getInt(battleTypeCol));
        activity.setTypeName(cursor.getString(battleTypeNameCol));
        activity.setStartingTime(cursor.getLong(startDateCol));
        activity.setEndTime(cursor.getLong(endDateCol));
        activity.setArea(cursor.getString(areaCol));
        activity.setCloseTime(cursor.getLong(closeDateCol));
        activity.setLongitude(cursor.getDouble(lngCol));
        activity.setLatitude(cursor.getDouble(latCol));
        activity.setAddress(cursor.getString(addressCol));
        activity.setBudget(cursor.getDouble(budgetCol));
        activity.setOnLineOrTheLine(cursor.getInt(payTypeCol));

        activity.setSubjectType(cursor.getInt(subjectTypeCol));
        activity.setIntroduction(cursor.getString(introCol));
        activity.setSubjectId(cursor.getString(subjectIdCol));
        activity.setSubjectName(cursor.getString(subjectNameCol));
        activity.setSubjectIconUrl(cursor.getString(subjectIconUrCol));
        activity.setSubjectSmallIconUrl(cursor.getString(subjectSmallIconUrCol));
        activity.setObjectId(cursor.getString(objectIdCol));
        activity.setObjectName(cursor.getString(objectNameCol));
        activity.setObjectIconUrl(cursor.getString(objectIconUrlCol));
        // The object small icon is read from OBJECT_SMALLICONURL, separate from the subject one.
        activity.setObjectSmallIconUrl(cursor.getString(objectSmallIconUrlCol));
        activity.setObjectUserId(cursor.getString(objectUserIdCol));
        activity.setPostStatus(ActivityObject.PostStatus.fromValue(cursor.getInt(statusCol)));
        activity.setStatus(cursor.getInt(battleStatusCol));

        // A malformed INTRO_IMGS string is printed and skipped. The Match is still returned with
        // all its other fields, just without an image list.
        String json = cursor.getString(imageJsonCol);
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONArray arr = new JSONArray(json);
                activity.setImageList(JsonUtils.parseList(arr, ActivityObjectIntroduceImage.class));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        activity.setPostStatus(ActivityObject.PostStatus.fromValue(cursor.getInt(statusCol)));
        return activity;
    }

    /**
     * Builds the column values used by both insert and update; OWNER and _id are not included. A
     * null post status is stored as 0, and otherwise its getValue() number is stored.
     */
    private static ContentValues matchToValues(Match activity) {
        ContentValues values = new ContentValues();
        values.put("MATCH_ID", activity.getActivityId());
        values.put("THEME", activity.getTheme());
        values.put("BATTLE_TYPE", activity.getType());
        values.put("BATTLE_TYPE_NAME", activity.getTypeName());
        values.put("START_DATE", activity.getStartingTime());
        values.put("END_DATE", activity.getEndTime());
        values.put("CLOSE_DATE", activity.getCloseTime());
        values.put("AREA", activity.getArea());
        values.put("LOCATION_LNG", activity.getLongitude());
        values.put("LOCATION_LAT", activity.getLatitude());
        values.put("PAY_TYPE", activity.getOnLineOrTheLine());
        values.put("ADDRESS", activity.getAddress());
        values.put("BUDGET", activity.getBudget());
        values.put("SUBJECT_TYPE", activity.getSubjectType());
        values.put("SUBJECT_ID", activity.getSubjectId());
        values.put("SUBJECT_NAME", activity.getSubjectName());
        values.put("SUBJECT_ICONURL", activity.getSubjectIconUrl());
        values.put("SUBJECT_SMALLICONURL", activity.getSubjectSmallIconUrl());
        values.put("OBJECT_ID", activity.getObjectId());
        values.put("OBJECT_NAME", activity.getObjectName());
        values.put("OBJECT_ICONURL", activity.getObjectIconUrl());
        // The value stored under OBJECT_SMALLICONURL comes from getObjectSmallIconUrl.
        values.put("OBJECT_SMALLICONURL", activity.getObjectSmallIconUrl());
        values.put("OBJECT_USERID", activity.getObjectUserId());
        values.put("INTRO", activity.getIntroduction());
        // Images are written only for a non-empty list. A null or empty list leaves INTRO_IMGS out
        // entirely, so updates keep the existing value and inserts leave it unset.
        if (activity.getImageList() != null && activity.getImageList().size() > 0) {
            values.put("INTRO_IMGS", introImagesToJson(activity.getImageList()));
        }

        if (activity.getPostStatus() == null) {
            values.put("STATUS", 0);
        } else {
            values.put("STATUS", activity.getPostStatus().getValue());
        }

        values.put("BATTLESTATUS", activity.getStatus());
        return values;
    }

    //battle type

    public static List<MatchSportsType> getAllBattleTypes(Context context) {
        // Reads every column of every battle-type row in provider order. Returns null rather than
        // an empty list when the query fails.
        Cursor cursor = null;
        try {
            Uri uri = getBattleTypeUri(context);
            ContentResolver resolver = context.getContentResolver();
            cursor = resolver.query(uri, null, null, null, null);
            List<MatchSportsType> typeList = new ArrayList<MatchSportsType>(cursor.getCount());
            while (cursor.moveToNext()) {
                MatchSportsType type = cursorToBattleType(cursor);
                typeList.add(type);
            }

            return typeList;
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * typeId is turned into a string for the TYPEID=? argument. Returns the first matching row, or
     * null.
     */
    public static MatchSportsType getBattleType(Context context, int typeId) {
        Cursor cursor = null;
        try {
            Uri uri = getBattleTypeUri(context);
            String selection = TYPE_ID_SELECTION;
            String[] selectionArgs = {String.valueOf(typeId)};
            ContentResolver resolver = context.getContentResolver();
            cursor = resolver.query(uri, null, selection, selectionArgs, null);
            if (cursor.moveToFirst()) {
                MatchSportsType type = cursorToBattleType(cursor);
                return type;
            }

        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Matches on a substring because name is wrapped in % wildcards; for example "ball" matches
     * both "Football" and "Basketball", and only the first row the provider returns is used. Any %
     * or _ inside name also acts as a wildcard, and a null name becomes the pattern "%null%".
     */
    public static MatchSportsType findBattleTypeByName(Context context, String name) {
        Cursor cursor = null;
        try {
            Uri uri = getBattleTypeUri(context);
            String selection = "NAME LIKE ?";
            String[] selectionArgs = {"%" + name + "%"};
            ContentResolver resolver = context.getContentResolver();
            cursor = resolver.query(uri, null, selection, selectionArgs, null);
            if (cursor.moveToFirst()) {
                MatchSportsType type = cursorToBattleType(cursor);
                return type;
            }

        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return null;
    }


    /**
     * Collects the stored TYPEID values as strings. A null result marks a failed read and is
     * distinct from the empty list of an empty table; saveBattleTypes relies on that difference.
     */
    private static List<String> queryBattleTypeIds(Context context) {
        List<String> idList = null;
        Cursor cursor = null;
        try {
            Uri uri = getBattleTypeUri(context);
            ContentResolver resolver = context.getContentResolver();
            cursor = resolver.query(uri, null, null, null, null);
            idList = new ArrayList<String>();
            int idCol = cursor.getColumnIndex("TYPEID");
            while (cursor.moveToNext()) {
                idList.add(cursor.getString(idCol));
            }
        } catch (Throwable e) {
            e.printStackTrace();
            idList = null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return idList;
    }


    /**
     * Upserts in one applyBatch call: incoming ids already stored become updates selected by
     * TYPEID, and the rest become inserts. For example, with stored ids "1" and "2" and incoming
     * ids 2 and 3, id 2 is updated, id 3 is inserted, and row 1 is left untouched. Stored rows
     * missing from types are never deleted. Returns false if the stored ids cannot be read or the
     * batch throws.
     */
    public synchronized static boolean saveBattleTypes(Context context, List<MatchSportsType> types) {
        List<String> savedSportIds = queryBattleTypeIds(context);
        if (savedSportIds == null) {
            return false;
        }
        try {
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>(types.size());
            Uri uri = getBattleTypeUri(context);
            for (MatchSportsType type : types) {
                // Ids are compared as strings because queryBattleTypeIds reads TYPEID with
                // getString; for example, sportsId 7 is looked up as "7".
                String sportsId = String.valueOf(type.getSportsId());
                ContentValues values = battleTypeToValues(type);
                if (savedSportIds.contains(sportsId)) {
                    ops.add(ContentProviderOperation.newUpdate(uri)
                            .withValues(values)
                            .withSelection(TYPE_ID_SELECTION, new String[]{sportsId})
                            .build());
                } else {
                    values.put("TYPEID", type.getSportsId());
                    ops.add(ContentProviderOperation.newInsert(uri)
                            .withValues(values)
                            .build());
                }
            }

            ContentResolver resolver = context.getContentResolver();
            String dataAuthority = MainContentProvider.getDataAuthority(context);
            // The batch targets the same data authority that the battle-type URI is built on, so
            // every operation in it goes to the same provider.
            resolver.applyBatch(dataAuthority, ops);
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Reads the row at the cursor's current position. ISCIRCLEONLY is stored as an integer, and
     * only the value 1 maps to true; every other integer maps to false.
     */
    private static MatchSportsType cursorToBattleType(Cursor cursor) {
        int typeIdCol = cursor.getColumnIndex("TYPEID");
        int iconCol = cursor.getColumnIndex("ICONURL");
        int smallIconUrlCol = cursor.getColumnIndex("SMALLICONURL");
        int nameCol = cursor.getColumnIndex("NAME");
        int isCircleOnlyCol = cursor.getColumnIndex("ISCIRCLEONLY");

        MatchSportsType type = new MatchSportsType();
        type.setSportsId(cursor.getInt((typeIdCol)));
        type.setIconUrl(cursor.getString(iconCol));
        type.setSmallIconUrl(cursor.getString(smallIconUrlCol));
        type.setSportsName(cursor.getString(nameCol));

        int isCircleOnly = cursor.getInt(isCircleOnlyCol);
        type.setCircleOnly(isCircleOnly == 1);
        return type;
    }

    /**
     * Mirrors cursorToBattleType and writes circle-only as 1 or 0, so the flag survives a save and
     * reload.
     */
    private static ContentValues battleTypeToValues(MatchSportsType type) {
        ContentValues values = new ContentValues();
        values.put("TYPEID", type.getSportsId());
        values.put("NAME", type.getSportsName());
        values.put("ICONURL", type.getIconUrl());
        values.put("SMALLICONURL", type.getSmallIconUrl());
        values.put("ISCIRCLEONLY", type.isCircleOnly() ? 1 : 0);
        return values;
    }


    //battle status
    public static List<MatchState> getAllMatchStates(Context context) {
        // Reads every battle-status row in provider order. Returns null rather than an empty list
        // when the query fails.
        Cursor cursor = null;
        try {
            Uri uri = getBattleStatusUri(context);
            ContentResolver resolver = context.getContentResolver();
            cursor = resolver.query(uri, null, null, null, null);
            List<MatchState> stateList = new ArrayList<MatchState>(cursor.getCount());
            while (cursor.moveToNext()) {
                MatchState state = cursorToMatchState(cursor);
                stateList.add(state);
            }

            return stateList;
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return null;
    }


    /**
     * Keys each state by its STATUSID read as text; if an id appears twice, the row read last
     * wins. Returns null on failure.
     */
    private static Map<String, MatchState> queryMatchStateMap(Context context) {
        Cursor cursor = null;
        try {
            Uri uri = getBattleStatusUri(context);
            ContentResolver resolver = context.getContentResolver();
            cursor = resolver.query(uri, null, null, null, null);
            Map<String, MatchState> stateMap = new HashMap<String, MatchState>();

            int idCol = cursor.getColumnIndex("STATUSID");
            while (cursor.moveToNext()) {
                MatchState cate = cursorToMatchState(cursor);
                stateMap.put(cursor.getString(idCol), cate);
            }
            return stateMap;
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Follows the same contract as queryBattleTypeIds: null means the read failed, and an empty
     * list means the table is empty.
     */
    private static List<String> queryMatchStateIds(Context context) {
        List<String> idList = null;
        Cursor cursor = null;
        try {
            Uri uri = getBattleStatusUri(context);
            ContentResolver resolver = context.getContentResolver();
            cursor = resolver.query(uri, null, null, null, null);
            idList = new ArrayList<String>();
            int idCol = cursor.getColumnIndex("STATUSID");
            while (cursor.moveToNext()) {
                idList.add(cursor.getString(idCol));
            }
        } catch (Throwable e) {
            e.printStackTrace();
            idList = null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return idList;
    }

    /**
     * Uses the same upsert-in-one-batch scheme as saveBattleTypes, keyed by STATUSID. For example,
     * with stored ids "0" and "1", incoming state 1 becomes an update selected by STATUSID=1, and
     * state 2 becomes an insert.
     */
    public synchronized static boolean saveMatchStates(Context context, List<MatchState> stateList) {
        List<String> categoryIds = queryMatchStateIds(context);
        if (categoryIds == null) {
            return false;
        }
        try {
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>(stateList.size());
            Uri uri = getBattleStatusUri(context);
            for (MatchState state : stateList) {
                String statusId = String.valueOf(state.getStateId());
                ContentValues values = matchStateToValues(state);
                if (categoryIds.contains(statusId)) {
                    ops.add(ContentProviderOperation.newUpdate(uri)
                            .withValues(values)
                            .withSelection("STATUSID=?", new String[]{statusId})
                            .build());
                } else {
                    values.put("STATUSID", state.getStateId());
                    ops.add(ContentProviderOperation.newInsert(uri)
                            .withValues(values)
                            .build());
                }
            }

            ContentResolver resolver = context.getContentResolver();
            String dataAuthority = MainContentProvider.getDataAuthority(context);
            resolver.applyBatch(dataAuthority, ops);
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Rebuilds a state from its STATUSID and NAME at the current cursor row.
     */
    private static MatchState cursorToMatchState(Cursor cursor) {
        int statusIdCol = cursor.getColumnIndex("STATUSID");
        int nameCol = cursor.getColumnIndex("NAME");
        MatchState state = new MatchState();
        state.setStateId(cursor.getInt((statusIdCol)));
        state.setStateName(cursor.getString(nameCol));
        return state;
    }

    /**
     * These values serve both insert and update, so an update also rewrites STATUSID with the same
     * id it was selected by.
     */
    private static ContentValues matchStateToValues(MatchState state) {
        ContentValues values = new ContentValues();
        values.put("STATUSID", state.getStateId());
        values.put("NAME", state.getStateName());
        return values;
    }
}
