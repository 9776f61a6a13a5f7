/*
 * Keeps two kinds of browsing history in the app's content provider: full snapshots of viewed
 * activities (Movement) and search keywords, in two separate keyword tables chosen by a type flag.
 * Each row carries a LOGUSERID, which is NULL for history made while logged out. Saving is an
 * upsert: a lookup by activity id or keyword plus owner yields a row id, and the code then either
 * inserts a row stamped with the current time or updates that row and refreshes its time. Reads
 * sort by that time, newest first. On login, the claim methods hand every anonymous row to the
 * user in one applyBatch.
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
import com.zebra.android.bo.Movement;
import com.zebra.android.bo.MovementTicket;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.data.JsonSerializable;
import app.util.JsonUtils;
import hk.taldazo.common.data.NoteContract;
import org.json.JSONArray;
import org.json.JSONException;

public class HistoryStore {
    /**
     * Selects the searchhistorys table. Every method here tests only for TYPE_MOVEMENT_SEARCH, so
     * any other type value, not just 0, also lands on this table.
     */
    public static final int TYPE_SEARCH = 0;
    public static final int TYPE_MOVEMENT_SEARCH = 1;

    // ============================================================
    //
    // 浏览活动后
    // 活动列表内容写入数据库，方式为生成一条历史记录
    //
    // ============================================================

    /**
     * 保存一条活动列表历史记录
     *
     * @param userId   为null 则是未登录用户下产生的历史记录
     */
    public static void saveMovement(Context context, String userId, Movement movement) {
        // The upsert is keyed on MOVEMENT_ID, so a movement without an activity id has nothing to
        // match on and is dropped without writing anything.
        if (TextUtils.isEmpty(movement.getActivityId())) {
            return;
        }
        // The lookup includes the owner, so the same activity can have one row per user and one
        // anonymous row, and each is refreshed on its own.
        String rowId = findMovementRowId(context, userId, movement.getActivityId());
        //如果没有该活动则插入、否则更新
        if (rowId == null) {
            // A new row gets its owner and HISTORYTIME here. An empty userId is stored as NULL,
            // the same as null.
            insertMovement(context, userId, movement);
        } else {
            // The update rewrites the content columns and HISTORYTIME but not LOGUSERID, so the
            // owner stays and the activity moves to the top of queryMovements.
            updateMovement(context, rowId, movement);
        }

    }

    /**
     * Moves every anonymous movement row to userId. Returns false when there are no anonymous rows
     * or they could not be read, and true once applyBatch returns. Example: the anonymous rows
     * hold activities A and B and the user already has B. The batch deletes the user's B, then
     * relabels anonymous A and B, leaving one row per activity. The deletes must come before the
     * update: once relabelled, the claimed B would match the same delete and both copies would go.
     */
    public static boolean claimAnonymousMovements(Context context, String userId) {
        // 取出以前保存的"未登录活动"中有相同活动
        Map<String, String> anonymousMovementIds = queryMovementIdMap(context, null);
        if (anonymousMovementIds == null || anonymousMovementIds.isEmpty()) {
            return false;
        }
        try {
            Uri uri = movementHistoryUri(context);
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            // The map is row id to MOVEMENT_ID, so the values are the activity ids. An activity
            // repeated across anonymous rows just adds a second identical delete.
            for (String movementId : anonymousMovementIds.values()) {
                String[] whereArgs = new String[]{movementId, userId};
                ContentProviderOperation op = ContentProviderOperation
                        .newDelete(uri)
                        .withSelection("MOVEMENT_ID =? AND LOGUSERID=?", whereArgs)
                        .build();
                ops.add(op);
            }
            // One update relabels every anonymous row at once, instead of one update per id.
            ContentValues values = new ContentValues();
            values.put("LOGUSERID", userId);
            ops.add(ContentProviderOperation
                    .newUpdate(uri)
                    .withValues(values)
                    .withSelection("LOGUSERID IS NULL", null)
                    .build());

            // The batch goes to the same authority the URI was built from, so every operation
            // reaches this provider.
            String authority = MainContentProvider.getDataAuthority(context);
            ContentResolver resolver = context.getContentResolver();
            resolver.applyBatch(authority, ops);
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Builds the URI of the movement history table from the app's data authority and the
     * movementhistorys path.
     */
    private static Uri movementHistoryUri(Context context) {
        return NoteContract.buildUri(MainContentProvider.getDataAuthority(context), "movementhistorys");
    }

    /**
     * 查询"有序"活动浏览历史
     *
     * @param userId      为null表示未登录用户
     * @param minimumTime 只查询在该时间之前的活动
     * @param limit       数量限制，这里是为了分页查询
     */
    public static List<Movement> queryMovements(Context context, String userId, long minimumTime, int limit) {
        // Returns at most limit movements of one owner, newest first. Returns an empty list when
        // none match and null when the query fails, so callers must check for null.
        Cursor cursor = null;
        try {
            Uri uri = movementHistoryUri(context);
            StringBuilder selectionBuilder = new StringBuilder("LOGUSERID");
            String[] selectionArgs = null;
            // SQL "=?" never matches NULL, so anonymous rows need IS NULL and no bound argument.
            if (userId == null) {
                selectionBuilder.append(" IS NULL");
            } else {
                selectionBuilder.append("=?");
                selectionArgs = new String[]{userId};
            }
            // A minimumTime of 0 or less turns the time filter off, so the first page is requested
            // with 0. The comparison is strict, so the row whose time was passed is not returned
            // again.
            if (minimumTime > 0) {
                // minimumTime is written into the SQL as a number rather than passed as a bound
                // argument.
                selectionBuilder.append(" AND ").append("HISTORYTIME").append("<").append(minimumTime);
            }

            String selection = selectionBuilder.toString();

            List<Movement> result;
            ContentResolver contentResolver = context.getContentResolver();
            // LIMIT is appended to the sort order string, so it only takes effect because the
            // provider passes sortOrder straight into the ORDER BY clause. For paging, pass limit
            // 20 and then the HISTORYTIME of the last row returned as minimumTime to get the next
            // 20 older rows.
            cursor = contentResolver.query(uri, movementColumns, selection, selectionArgs, "HISTORYTIME DESC" + " LIMIT " + limit);
            // Sizes the list from the row count, which the page limit already caps.
            result = new ArrayList<Movement>(cursor.getCount());
            while (cursor.moveToNext()) {
                result.add(readMovement(cursor));
            }
            // Closed here on success; the finally block closes the cursor only if this point was
            // not reached.
            cursor.close();
            return result;
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return null;
    }

    // ============================================================
    //
    // 活动历史记录生成内部实现
    // 插入的内容与查询/更新时的内容保持完全一致 -> 即共用同一列表
    //
    // ============================================================

    /**
     * 查询指定用户保存下的全部活动历史
     *
     * @param userId     为null时表示未登录用户
     * @return key: ID值，value: ActivityId值
     */
    private static Map<String, String> queryMovementIdMap(Context context, String userId) {
        // Collects every movement row of one owner, with no order and no limit. Keys are row ids,
        // so two rows with the same MOVEMENT_ID stay as separate entries. Returns an empty map
        // when none match and null on failure.
        Cursor cursor = null;
        try {
            Uri uri = movementHistoryUri(context);
            String selection;
            String[] selectionArgs;
            if (userId == null) {
                // Anonymous rows are matched by IS NULL, because "=?" cannot match NULL.
                selection = "LOGUSERID IS NULL";
                selectionArgs = null;
            } else {
                selection = "LOGUSERID=?";
                selectionArgs = new String[]{userId};
            }
            ContentResolver contentResolver = context.getContentResolver();
            // idAndMovementIdColumns puts _id first and MOVEMENT_ID second, which the getString(0)
            // and getString(1) calls below depend on.
            cursor = contentResolver.query(uri, idAndMovementIdColumns, selection, selectionArgs, null);
            Map<String, String> result = new HashMap<String, String>();
            while (cursor.moveToNext()) {
                result.put(cursor.getString(0), cursor.getString(1));
            }
            cursor.close();
            return result;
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
     * Returns the _id of the first row holding activityId for this owner, or null when there is
     * none or the query failed. saveMovement treats both cases as "insert". It shares the class
     * lock with the other synchronized methods here.
     */
    private static synchronized String findMovementRowId(Context context, String userId, String activityId) {
        String result = null;
        Cursor cursor = null;
        try {
            String selection;
            String[] selectionArgs;
            if (userId == null) {
                selection = "MOVEMENT_ID =?" +
                        " AND LOGUSERID IS NULL";
                selectionArgs = new String[]{activityId};
            } else {
                selection = "MOVEMENT_ID =?" +
                        " AND LOGUSERID=?";
                selectionArgs = new String[]{activityId, userId};
            }
            Uri uri = movementHistoryUri(context);
            ContentResolver contentResolver = context.getContentResolver();
            // Only the _id column is requested, because the caller needs the row id and nothing
            // else.
            cursor = contentResolver.query(uri, NoteContract.ID_PROJECTION, selection, selectionArgs, null);
            if (cursor.moveToFirst()) {
                result = cursor.getString(0);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Tells whether this owner already has a row for activityId. An empty activityId returns false
     * without a query, and a failed query also gives false.
     */
    private static synchronized boolean hasMovement(Context context, String userId, String activityId) {
        boolean result = false;
        if (TextUtils.isEmpty(activityId)) {
            return false;
        }
        Cursor cursor = null;
        try {
            String selection;
            String[] selectionArgs;
            if (userId == null) {
                selection = "MOVEMENT_ID =?" +
                        " AND LOGUSERID IS NULL";
                selectionArgs = new String[]{activityId};
            } else {
                selection = "MOVEMENT_ID =?" +
                        " AND LOGUSERID=?";
                selectionArgs = new String[]{activityId, userId};
            }
            Uri uri = movementHistoryUri(context);
            ContentResolver contentResolver = context.getContentResolver();
            cursor = contentResolver.query(uri, movementColumns, selection, selectionArgs, null);
            // moveToFirst is true exactly when at least one row matched.
            result = cursor.moveToFirst();
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Returns the new row's id, parsed from the URI the provider hands back, or 0 when the insert
     * fails.
     */
    private static synchronized long insertMovement(Context context, String userId, Movement movement) {
        long result = 0;
        try {
            Uri uri = movementHistoryUri(context);
            ContentValues values = toContentValues(movement);
            if (TextUtils.isEmpty(userId)) {
                values.putNull("LOGUSERID");
            } else {
                values.put("LOGUSERID", userId);
            }
            // HISTORYTIME is milliseconds since the epoch. queryMovements sorts by it and pages on
            // it.
            values.put("HISTORYTIME", new Date().getTime());
            ContentResolver contentResolver = context.getContentResolver();
            uri = contentResolver.insert(uri, values);
            // parseId reads the last path segment of the returned URI as the row id.
            result = ContentUris.parseId(uri);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Updates one row, matched only by _id, so the owner is not checked again here. Returns false
     * when no row changed or the update threw.
     */
    private static synchronized boolean updateMovement(Context context, String rowId, Movement movement) {
        boolean result = true;
        try {
            Uri uri = movementHistoryUri(context);
            String selection = "_id =?";
            String[] selectionArgs = new String[]{rowId};
            ContentValues values = toContentValues(movement);
            // Refreshing the time is what moves a re-viewed activity to the front of the history.
            values.put("HISTORYTIME", new Date().getTime());
            ContentResolver contentResolver = context.getContentResolver();
            int count = contentResolver.update(uri, values, selection, selectionArgs);
            if (count <= 0) {
                result = false;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Turns a list into a JSON array string, and returns "" when conversion throws.
     * toContentValues uses it for the image and ticket columns.
     */
    public static String toJsonString(List<? extends JsonSerializable> list) {
        JSONArray jsonArray = null;
        try {
            jsonArray = JsonUtils.toJsonArray(list);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return (jsonArray == null) ? "" : jsonArray.toString();
    }

    /**
     * Builds a Movement from the cursor's current row. Columns are looked up by name, so their
     * order in the projection does not matter, but every name read here must be in the projection
     * used (movementColumns). Integer flag columns count as true only when they hold exactly 1.
     */
    private static Movement readMovement(Cursor cursor) {
        final int columnAppIdIndex = cursor.getColumnIndex("MOVEMENT_ID");
        final int columnHomeImgUrlIndex = cursor.getColumnIndex("HOME");
        final int columnThemeIndex = cursor.getColumnIndex("THEME");
        final int columnActivityClassIdIndex = cursor.getColumnIndex("CLASS_ID");
        final int columnActivityClassNameIndex = cursor.getColumnIndex("CLASS_NAME");
        final int columnStartTimeIndex = cursor.getColumnIndex("START_DATE");
        final int columnEndTimeIndex = cursor.getColumnIndex("END_DATE");
        final int columnCloseTimeIndex = cursor.getColumnIndex("CLOSE_DATE");
        final int columnAreaIndex = cursor.getColumnIndex("AREA");
        final int columnLongitudeLngIndex = cursor.getColumnIndex("LOCATION_LNG");
        final int columnLatitudeLatIndex = cursor.getColumnIndex("LOCATION_LAT");

        final int columnHasOnLineOrTheLine = cursor.getColumnIndex("PAY_TYPE");
        final int columnAddressIndex = cursor.getColumnIndex("ADDRESS");
        final int columnBugetIndex = cursor.getColumnIndex("BUDGET");
        final int columnNumerCountLimitIndex = cursor.getColumnIndex("MOVEMENT_LIMIT");
        final int columnShowMeIndex = cursor.getColumnIndex("SHOW_ME");
        final int columnIntroductionIndex = cursor.getColumnIndex("INTRO");
        // EXTCOL1 holds the ticket list as a JSON array, written by toContentValues.
        final int columnTicketsIndex = cursor.getColumnIndex("EXTCOL1");
        final int columnPostStatusIndex = cursor.getColumnIndex("STATUS");
        final int columnIntroductionImgsIndex = cursor.getColumnIndex("INTRO_IMGS");
        final int columnCircleIdIndex = cursor.getColumnIndex("CIRCLEID");
        final int columnCircleNameIndex = cursor.getColumnIndex("CIRCLENAME");
        final int columnIndexHistoryLogTimeIndex = cursor.getColumnIndex("HISTORYTIME");
        final int columnSignUpNumberIndex = cursor.getColumnIndex("SIGNUPNUMBER");
        final int columnHasQiIndex = cursor.getColumnIndex("HASQI");
        // EXTCOL2 holds the link flag and EXTCOL3 the currency type, matching how toContentValues
        // writes them.
        final int columnExtCol2Index = cursor.getColumnIndex("EXTCOL2");
        final int columnExtCol3Index = cursor.getColumnIndex("EXTCOL3");
        final int columnOfficialReleaseIndex = cursor.getColumnIndex("OFFICIALRELEASE");

        final int columnCollected = cursor.getColumnIndex("COLLECTED");
        final int columnCollectionTimes = cursor.getColumnIndex("COLLECTIONTIMES");
        final int columnMaxBudget = cursor.getColumnIndex("MAXBUDGE");

        Movement result = new Movement();
        result.setActivityId(cursor.getString(columnAppIdIndex));
        result.setTheme(cursor.getString(columnThemeIndex));
        result.setHomeImgUrl(cursor.getString(columnHomeImgUrlIndex));
        result.setActivityClassId(cursor.getInt(columnActivityClassIdIndex));
        result.setActivityClassName(cursor.getString(columnActivityClassNameIndex));
        result.setStartingTime(cursor.getLong(columnStartTimeIndex));
        result.setEndTime(cursor.getLong(columnEndTimeIndex));
        result.setArea(cursor.getString(columnAreaIndex));
        result.setCloseTime(cursor.getLong(columnCloseTimeIndex));
        result.setLongitude(cursor.getDouble(columnLongitudeLngIndex));
        result.setLatitude(cursor.getDouble(columnLatitudeLatIndex));
        result.setAddress(cursor.getString(columnAddressIndex));
        result.setBudget(cursor.getInt(columnBugetIndex));
        result.setNumerCountLimit(cursor.getInt(columnNumerCountLimitIndex));
        result.setOnlineOrTheLine(cursor.getInt(columnHasOnLineOrTheLine));
        result.setShowMeData(cursor.getInt(columnShowMeIndex));
        result.setIntroduction(cursor.getString(columnIntroductionIndex));
        result.setCircleId(cursor.getString(columnCircleIdIndex));
        result.setCircleName(cursor.getString(columnCircleNameIndex));
        result.setHistoryLogTime(cursor.getLong(columnIndexHistoryLogTimeIndex));
        result.setSignUpNumber(cursor.getInt(columnSignUpNumberIndex));
        result.setHasQi(cursor.getInt(columnHasQiIndex) == 1);
        result.setHasLink(cursor.getInt(columnExtCol2Index) == 1);
        result.setCurrencyType(cursor.getInt(columnExtCol3Index));
        result.setCollected(cursor.getInt(columnCollected) == 1);
        result.setCollectionTimes(cursor.getInt(columnCollectionTimes));
        // A NULL MAXBUDGE leaves maxBudget at whatever Movement starts with, instead of reading
        // NULL as 0.
        if (!cursor.isNull(columnMaxBudget)) {
            result.setMaxBudget(cursor.getInt(columnMaxBudget));
        }
        result.setOfficialRelease(cursor.getInt(columnOfficialReleaseIndex) == 1);

        // An empty or NULL image column leaves the list unset. A parse failure is logged and the
        // rest of the row is still returned.
        final String introImgListJson = cursor.getString(columnIntroductionImgsIndex);
        if (!TextUtils.isEmpty(introImgListJson)) {
            try {
                result.setIntroductionImgList(JsonUtils.parseList(new JSONArray(introImgListJson), ActivityObjectIntroduceImage.class));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Tickets follow the same rule: a missing or bad JSON array leaves them unset without
        // losing the row.
        final String ticketsJson = cursor.getString(columnTicketsIndex);
        if (!TextUtils.isEmpty(ticketsJson)) {
            try {
                result.setTickets(JsonUtils.parseList(new JSONArray(ticketsJson), MovementTicket.class));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // STATUS is stored as an int and turned back into the enum through fromValue.
        result.setPostStatus(ActivityObject.PostStatus.fromValue(cursor.getInt(columnPostStatusIndex)));
        return result;
    }

    /**
     * Turns a Movement into column values for both insert and update, so the two always write the
     * same columns. It leaves out LOGUSERID and HISTORYTIME, which each caller adds.
     */
    private static ContentValues toContentValues(Movement movement) {
        ContentValues values = new ContentValues();

        values.put("MOVEMENT_ID", movement.getActivityId());
        values.put("HOME", movement.getHomeImgUrl());
        values.put("THEME", movement.getTheme());
        values.put("CLASS_ID", movement.getActivityClassId());
        values.put("CLASS_NAME", movement.getActivityClassName());
        values.put("START_DATE", movement.getStartingTime());
        values.put("END_DATE", movement.getEndTime());
        values.put("CLOSE_DATE", movement.getCloseTime());
        values.put("AREA", movement.getArea());

        // Coordinates are stored as doubles, and readMovement reads them back with getDouble.
        values.put("LOCATION_LNG", movement.getLongitude());
        values.put("LOCATION_LAT", movement.getLatitude());

        values.put("PAY_TYPE", movement.getOnlineOrTheLine());
        values.put("ADDRESS", movement.getAddress());
        values.put("BUDGET", movement.getBudget());
        values.put("MOVEMENT_LIMIT", movement.getNumerCountLimit());
        values.put("SHOW_ME", movement.getShowMeData());
        values.put("INTRO", movement.getIntroduction());

        // An empty or null list is stored as NULL rather than "[]", so readMovement skips parsing
        // it.
        if ((movement.getIntroductionImgList() != null) && (movement.getIntroductionImgList().size() > 0)) {
            values.put("INTRO_IMGS", toJsonString(movement.getIntroductionImgList()));
        } else {
            values.putNull("INTRO_IMGS");
        }

        if ((movement.getTickets() != null) && (movement.getTickets().size() > 0)) {
            values.put("EXTCOL1", toJsonString(movement.getTickets()));
        } else {
            values.putNull("EXTCOL1");
        }
        values.put("CIRCLEID", movement.getCircleId());
        values.put("CIRCLENAME", movement.getCircleName());
        values.put("SIGNUPNUMBER", movement.getSignUpNumber());
        // Booleans are stored as 1 or 0, and readMovement compares with 1 to read them back.
        values.put("HASQI", movement.hasQi() ? 1 : 0);
        values.put("EXTCOL2", movement.hasLink() ? 1 : 0);
        values.put("EXTCOL3", movement.getCurrencyType());
        values.put("OFFICIALRELEASE", movement.isOfficialRelease() ? 1 : 0);
        values.put("COLLECTED", movement.isCollected() ? 1 : 0);
        values.put("COLLECTIONTIMES", movement.getCollectionTimes());
        values.put("MAXBUDGE", movement.getMaxBudget());
        return values;
    }

    /**
     * Projection used by queryMovements and hasMovement. readMovement looks up each column it
     * reads by name in this list.
     */
    private static final String[] movementColumns = new String[]{
            "_id",
            "MOVEMENT_ID",
            "HOME",
            "THEME",
            "CLASS_ID",
            "CLASS_NAME",
            "START_DATE",
            "END_DATE",
            "CLOSE_DATE",
            "AREA",
            "LOCATION_LAT",
            "LOCATION_LNG",
            "ADDRESS",
            "BUDGET",
            "MOVEMENT_LIMIT",
            "SHOW_ME",
            "INTRO",
            "STATUS",
            "OWNER",
            "PAY_TYPE",
            "INTRO_IMGS",
            "CIRCLEID",
            "CIRCLENAME",
            "EXTCOL1",
            "LOGUSERID",
            "HISTORYTIME",
            "SIGNUPNUMBER",
            "HASQI",
            "EXTCOL2",
            "EXTCOL3",
            "COLLECTED",
            "COLLECTIONTIMES",
            "MAXBUDGE",
            "OFFICIALRELEASE"
    };

    /**
     * Projection for queryMovementIdMap, which reads _id at index 0 and MOVEMENT_ID at index 1.
     */
    private static final String[] idAndMovementIdColumns = new String[]{
            "_id",
            "MOVEMENT_ID"
    };
    // 需包含 SEARCKKEY，按关键字读取
    private static final String[] idAndSearchTimeColumns = new String[]{
            "_id",
            "SEARCHTIME",
            "SEARCKKEY",
    };

    // ============================================================
    //
    // 查询关键字后
    // 搜索框内搜索历史记录缓存
    //
    // ============================================================

    public static Uri searchHistoryUri(Context context) {
        // URI of the general keyword table, used whenever type is not TYPE_MOVEMENT_SEARCH.
        return NoteContract.buildUri(MainContentProvider.getDataAuthority(context), "searchhistorys");
    }

    public static Uri movementSearchHistoryUri(Context context) {
        // URI of the keyword table used only when type is TYPE_MOVEMENT_SEARCH.
        return NoteContract.buildUri(MainContentProvider.getDataAuthority(context), "movementsearchhistorys");
    }

    /**
     * 查询关键字列表
     *
     * @param userId  为null表示未登录用户
     */
    public static List<String> querySearchKeywords(Context context, String userId, int limit, int type) {
        // Returns at most limit keywords of one owner, newest first. For example, limit 10 gives
        // the ten most recent searches. Returns null when the query fails.
        Cursor cursor = null;
        try {
            Uri uri = type == TYPE_MOVEMENT_SEARCH ? movementSearchHistoryUri(context) : searchHistoryUri(context);
            String selection;
            String[] selectionArgs;
            if (userId == null) {
                selection = "LOGUSERID IS NULL";
                selectionArgs = null;
            } else {
                selection = "LOGUSERID=?";
                selectionArgs = new String[]{userId};
            }
            ContentResolver contentResolver = context.getContentResolver();
            // A null projection asks for all columns, so SEARCKKEY is found by name below. As with
            // movements, LIMIT works only because it is appended to the sort order.
            cursor = contentResolver.query(uri, null, selection, selectionArgs,
                    "SEARCHTIME DESC" + " LIMIT " + limit);
            List<String> result = new ArrayList<String>(cursor.getCount());
            int colIndexSearckeyIndex = cursor.getColumnIndex("SEARCKKEY");
            while (cursor.moveToNext()) {
                result.add(cursor.getString(colIndexSearckeyIndex));
            }
            cursor.close();
            return result;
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
     * A repeated keyword gets its SEARCHTIME refreshed instead of a second row, so it moves to the
     * top of querySearchKeywords without appearing twice.
     */
    public static void saveSearchKeyword(Context context, String userId, String keyword, int type) {
        String rowId = findSearchKeywordRowId(context, userId, keyword, type);
        if (rowId == null) {
            insertSearchKeyword(context, userId, keyword, type);
        } else {
            updateSearchTime(context, rowId, type);
        }
    }

    /**
     * Returns the _id of the row holding this keyword for this owner in the table chosen by type,
     * or null when there is none or the query failed.
     */
    public static String findSearchKeywordRowId(Context context, String userId, String keyword, int type) {
        String result = null;
        Cursor cursor = null;
        try {
            String selection;
            String[] selectionArgs;
            if (userId == null) {
                selection = "SEARCKKEY=?" +
                        " AND LOGUSERID IS NULL";
                selectionArgs = new String[]{keyword};
            } else {
                selection = "SEARCKKEY=?" +
                        " AND LOGUSERID=?";
                selectionArgs = new String[]{keyword, userId};
            }
            Uri uri = type == TYPE_MOVEMENT_SEARCH ? movementSearchHistoryUri(context) : searchHistoryUri(context);
            ContentResolver contentResolver = context.getContentResolver();
            cursor = contentResolver.query(uri, NoteContract.ID_PROJECTION, selection, selectionArgs, null);
            if (cursor.moveToFirst()) {
                result = cursor.getString(0);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * 插入一条搜索记录
     */
    private static synchronized long insertSearchKeyword(Context context, String userId, String keyword, int type) {
        // Returns the new row id, or 0 when the insert fails. An empty userId is stored as NULL,
        // the same as null.
        long result = 0;
        try {
            Uri uri = type == TYPE_MOVEMENT_SEARCH ? movementSearchHistoryUri(context) : searchHistoryUri(context);
            ContentValues values = new ContentValues();
            if (TextUtils.isEmpty(userId)) {
                values.putNull("LOGUSERID");
            } else {
                values.put("LOGUSERID", userId);
            }
            values.put("SEARCKKEY", keyword);
            // SEARCHTIME is milliseconds since the epoch, the sort key for querySearchKeywords.
            values.put("SEARCHTIME", new Date().getTime());
            ContentResolver contentResolver = context.getContentResolver();
            uri = contentResolver.insert(uri, values);
            result = ContentUris.parseId(uri);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Changes only SEARCHTIME of the row with this _id. Returns true only when at least one row
     * was updated.
     */
    private static synchronized boolean updateSearchTime(Context context, String rowId, int type) {
        boolean result = false;
        try {
            Uri uri = type == TYPE_MOVEMENT_SEARCH ? movementSearchHistoryUri(context) : searchHistoryUri(context);
            String selection = "_id =?";
            String[] selectionArgs = new String[]{rowId};
            ContentValues values = new ContentValues();
            values.put("SEARCHTIME", new Date().getTime());
            ContentResolver contentResolver = context.getContentResolver();
            int count = contentResolver.update(uri, values, selection, selectionArgs);
            if (count > 0) {
                result = true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Deletes every keyword of one owner in the table chosen by type. Returns true once the delete
     * call returns, even if no rows matched, and false only when it throws.
     */
    public static boolean clearSearchHistory(Context context, String userId, int type) {
        boolean result = false;
        try {
            Uri uri = type == TYPE_MOVEMENT_SEARCH ? movementSearchHistoryUri(context) : searchHistoryUri(context);
            String selection;
            String[] selectionArgs = null;
            if (userId == null) {
                selection = "LOGUSERID IS NULL";
            } else {
                selection = "LOGUSERID=?";
                selectionArgs = new String[]{userId};
            }
            ContentResolver contentResolver = context.getContentResolver();
            contentResolver.delete(uri, selection, selectionArgs);
            result = true;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 查询指定用户保存下的全部搜索关键字
     *
     * @param userId     为null时表示未登录用户
     * @return 关键字列表
     */
    private static List<String> querySearchKeywordsForUser(Context context, String userId, int type) {
        // Reads every keyword of one owner, with no order and no limit, for
        // claimAnonymousSearchKeywords. Returns null on failure.
        Cursor cursor = null;
        try {
            Uri uri = type == TYPE_MOVEMENT_SEARCH ? movementSearchHistoryUri(context) : searchHistoryUri(context);
            String selection;
            String[] selectionArgs;
            if (userId == null) {
                selection = "LOGUSERID IS NULL";
                selectionArgs = null;
            } else {
                selection = "LOGUSERID=?";
                selectionArgs = new String[]{userId};
            }
            ContentResolver contentResolver = context.getContentResolver();
            // idAndSearchTimeColumns contains SEARCKKEY, the only column read from this cursor.
            cursor = contentResolver.query(uri, idAndSearchTimeColumns, selection, selectionArgs, null);
            List<String> result = new ArrayList<String>(cursor.getCount());
            int colIndexSearckeyIndex = cursor.getColumnIndex("SEARCKKEY");
            while (cursor.moveToNext()) {
                result.add(cursor.getString(colIndexSearckeyIndex));
            }
            cursor.close();
            return result;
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
     * Moves every anonymous keyword in the table chosen by type to userId. The user's copy of each
     * keyword is deleted before the relabel, so each keyword ends up once per user. Example:
     * anonymous "yoga" and "run", and the user already has "run": the user's "run" is deleted,
     * then both anonymous rows move to the user. Returns false when there is nothing to claim or
     * on failure.
     */
    public static boolean claimAnonymousSearchKeywords(Context context, String userId, int type) {
        // 取出以前保存的"未登录"搜索关键字
        List<String> anonymousKeywords = querySearchKeywordsForUser(context, null, type);
        if (anonymousKeywords == null || anonymousKeywords.isEmpty()) {
            return false;
        }
        try {
            Uri uri = (type == TYPE_MOVEMENT_SEARCH) ? movementSearchHistoryUri(context) : searchHistoryUri(context);
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            // The delete matches the user's row holding that same keyword.
            for (String keyword : anonymousKeywords) {
                String[] whereArgs = new String[]{keyword, userId};
                ContentProviderOperation op = ContentProviderOperation
                        .newDelete(uri)
                        .withSelection("SEARCKKEY =? AND LOGUSERID=?", whereArgs)
                        .build();
                ops.add(op);
            }
            // A single update with LOGUSERID IS NULL relabels every anonymous row in this table
            // after the deletes.
            ContentValues values = new ContentValues();
            values.put("LOGUSERID", userId);
            ops.add(ContentProviderOperation
                    .newUpdate(uri)
                    .withValues(values)
                    .withSelection("LOGUSERID IS NULL", null)
                    .build());

            String authority = MainContentProvider.getDataAuthority(context);
            ContentResolver resolver = context.getContentResolver();
            // Runs the deletes and the update as one batch on the same authority as the URI.
            resolver.applyBatch(authority, ops);
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }
}
