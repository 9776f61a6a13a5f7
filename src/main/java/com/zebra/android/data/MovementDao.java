/*
 * Persists Movement objects and their MovementClass categories through the app's content provider,
 * using two URIs under one data authority, one for movements and one for classes. Writes turn a
 * Movement into ContentValues with movementToValues, and reads rebuild it with cursorToMovement;
 * image and ticket lists are stored as JSON text in single columns. Movement rows are matched by
 * the MOVEMENT_ID column rather than the provider's _id, and each saved movement carries an owner
 * and a post status that callers later change with updateStatus or updateStatuses. Every method
 * that calls insert, update, delete or applyBatch is declared static synchronized, so those writes
 * run one at a time within this process, while most reads take no lock. Failures are printed and
 * turned into 0, false, null or an empty string rather than thrown.
 */
package com.zebra.android.data;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.zebra.android.bo.ActivityObject;
import com.zebra.android.bo.ActivityObjectIntroduceImage;
import com.zebra.android.bo.Movement;
import com.zebra.android.bo.MovementClass;
import com.zebra.android.bo.MovementTicket;

import app.data.JsonSerializable;
import app.util.JsonUtils;
import hk.taldazo.common.data.NoteContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Holds only static members; each call takes a Context whose content resolver carries the query or
 * write.
 */
public class MovementDao {

    /**
     * Column names for both tables; CLASS_ID and EXTCOL1 appear in the movement table and in the
     * class table, where EXTCOL1 holds ticket JSON in the first and the solid icon URL in the
     * second.
     */
    private static final String _ID = "_id";
    private static final String MOVEMENT_ID = "MOVEMENT_ID";
    private static final String HOME = "HOME";
    private static final String THEME = "THEME";
    private static final String CLASS_ID = "CLASS_ID";
    private static final String CLASS_NAME = "CLASS_NAME";
    private static final String START_DATE = "START_DATE";
    private static final String END_DATE = "END_DATE";
    private static final String CLOSE_DATE = "CLOSE_DATE";
    private static final String AREA = "AREA";
    private static final String LOCATION_LAT = "LOCATION_LAT";
    private static final String LOCATION_LNG = "LOCATION_LNG";
    private static final String ADDRESS = "ADDRESS";
    private static final String BUDGET = "BUDGET";
    private static final String MOVEMENT_LIMIT = "MOVEMENT_LIMIT";
    private static final String SHOW_ME = "SHOW_ME";
    private static final String INTRO = "INTRO";
    private static final String STATUS = "STATUS";
    private static final String OWNER = "OWNER";
    private static final String PAY_TYPE = "PAY_TYPE";
    private static final String INTRO_IMGS = "INTRO_IMGS";
    private static final String CIRCLEID = "CIRCLEID";
    private static final String CIRCLENAME = "CIRCLENAME";
    private static final String EXTCOL1 = "EXTCOL1";
    private static final String EXTCOL3 = "EXTCOL3";
    /**
     * CLASSICONURL and NAME are read only from the class table, which is queried with a null
     * projection, so they are left out of the movement projection below.
     */
    private static final String CLASSICONURL = "CLASSICONURL";
    private static final String NAME = "NAME";

    /**
     * Lists every movement column that cursorToMovement reads; a name dropped from here would make
     * getColumnIndex return -1 for that column.
     */
    private static final String[] projection = {
            _ID,
            MOVEMENT_ID,
            HOME,
            THEME,
            CLASS_ID,
            CLASS_NAME,
            START_DATE,
            END_DATE,
            CLOSE_DATE,
            AREA,
            LOCATION_LAT,
            LOCATION_LNG,
            ADDRESS,
            BUDGET,
            MOVEMENT_LIMIT,
            SHOW_ME,
            INTRO,
            STATUS,
            OWNER,
            PAY_TYPE,
            INTRO_IMGS,
            CIRCLEID,
            CIRCLENAME,
            EXTCOL1,
            EXTCOL3
    };

    /**
     * Nothing here checks for an existing row; saveMovement is the update-or-insert path.
     */
    public static void addMovement(Context context, String owner, Movement movement) {
        insertMovement(context, owner, movement);
    }

    /**
     * If a row is stored under tempId it is rewritten in place, MOVEMENT_ID included, so that row
     * is re-keyed to the movement's own id. With an empty or null tempId existsMovement answers
     * false and a new row is inserted for owner.
     */
    public static void saveMovement(Context context, String owner, String tempId, Movement movement) {
        if (existsMovement(context, tempId)) {
            updateMovement(context, tempId, movement);
        } else {
            insertMovement(context, owner, movement);
        }
    }

    /**
     * Sets FAILED on the row whose MOVEMENT_ID equals id and leaves every other column as it was.
     */
    public static void markFailed(Context context, String owner, String id) {
        updateStatus(context, id, ActivityObject.PostStatus.FAILED);
    }

    public static void deleteMovementById(Context context, String owner, String movementId) {
        deleteMovement(context, movementId);
    }

    /**
     * True when at least one row of owner still has POSTING status.
     */
    public static boolean hasPostingMovement(Context context, String owner) {
        return findPostingMovement(context, owner) != null;
    }

    public static Movement getMovement(Context context, String owner, String movementId) {
        return findMovementById(context, movementId);
    }

    public static List<Movement> listMovements(Context context, String owner) {
        return listMovementsByOwner(context, owner);
    }

    /**
     * Both URIs share the authority MainContentProvider gives for this context, which
     * updateStatuses and saveMovementClasses also pass to applyBatch.
     */
    public static Uri movementsUri(Context context) {
        return NoteContract.buildUri(MainContentProvider.getDataAuthority(context), "movements");
    }

    public static Uri movementClassesUri(Context context) {
        return NoteContract.buildUri(MainContentProvider.getDataAuthority(context), "movementclses");
    }

    /**
     * Returns the new row id parsed from the URI the provider hands back, or 0 when anything
     * fails, including a null URI, because parseId then throws inside the try.
     */
    public synchronized static long insertMovement(Context context, String owner, Movement movement) {
        try {
            Uri uri = movementsUri(context);
            ContentValues values = movementToValues(movement);
            values.put(OWNER, owner);
            // Overrides the status movementToValues copied from the object, so each new row starts
            // as POSTING whatever the movement carried.
            values.put(STATUS, ActivityObject.PostStatus.POSTING.getValue());
            Uri row = context.getContentResolver().insert(uri, values);
            return ContentUris.parseId(row);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Matches on MOVEMENT_ID, not _id; OWNER is not in the values, so the row keeps the owner it
     * was inserted with. Returns true only when at least one row changed.
     */
    public synchronized static boolean updateMovement(Context context, String id, Movement movement) {
        boolean status = false;
        try {
            Uri uri = movementsUri(context);
            String selection = MOVEMENT_ID + " =?";
            String[] args = new String[]{id};
            ContentValues values = movementToValues(movement);
            // As in insertMovement, every full update resets the row to POSTING.
            values.put(STATUS, ActivityObject.PostStatus.POSTING.getValue());
            int updated = context.getContentResolver().update(uri, values, selection, args);
            status = updated > 0;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * Writes only STATUS; returns false both when no row has that id and when the update throws,
     * so callers cannot tell the two apart.
     */
    public synchronized static boolean updateStatus(Context context, String id, ActivityObject.PostStatus status) {
        boolean success = false;
        try {
            Uri uri = movementsUri(context);
            String selection = MOVEMENT_ID + " =?";
            String[] args = new String[]{id};
            ContentValues values = new ContentValues();
            values.put(STATUS, status.getValue());
            int updated = context.getContentResolver().update(uri, values, selection, args);
            success = updated > 0;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Builds one update per movement and sends them all in a single applyBatch. The result is true
     * whenever applyBatch returns, even if some selections matched no row; a movement with a null
     * post status throws inside the loop and gives false before anything is sent.
     */
    public synchronized static boolean updateStatuses(Context context, List<Movement> movements) {
        boolean status;
        try {
            Uri uri = movementsUri(context);
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            for (Movement movement : movements) {
                String selection = MOVEMENT_ID + " =?";
                String[] args = new String[]{movement.getActivityId()};
                ContentValues values = new ContentValues();
                values.put(STATUS, movement.getPostStatus().getValue());
                ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(uri).withValues(values).withSelection(selection, args);
                operations.add(builder.build());
            }
            String authority = MainContentProvider.getDataAuthority(context);
            context.getContentResolver().applyBatch(authority, operations);
            status = true;
        } catch (Throwable e) {
            e.printStackTrace();
            status = false;
        }
        return status;
    }

    /**
     * Replaces only the INTRO_IMGS text, stored as given; cursorToMovement ignores it on read when
     * it is empty or does not parse as a JSON array.
     */
    public synchronized static boolean updateIntroImages(Context context, String id, String json) {
        boolean status = false;
        try {
            Uri uri = movementsUri(context);
            String selection = MOVEMENT_ID + " =?";
            String[] args = new String[]{id};
            ContentValues values = new ContentValues();
            values.put(INTRO_IMGS, json);
            int updated = context.getContentResolver().update(uri, values, selection, args);
            status = updated > 0;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * Returns the first row whose MOVEMENT_ID equals id, or null when there is none or the query
     * fails; a null cursor throws at moveToFirst and also ends in null.
     */
    public static Movement findMovementById(Context context, String id) {
        Movement movement = null;
        Cursor cursor = null;
        try {
            String[] args = new String[]{id};
            Uri uri = movementsUri(context);
            cursor = context.getContentResolver().query(uri, projection,
                    MOVEMENT_ID + " =?", args, null);
            if (cursor.moveToFirst()) {
                movement = cursorToMovement(cursor);
            }
            // Closing here and again in finally only if still open releases the cursor when
            // cursorToMovement throws, without closing it twice on the normal path.
            cursor.close();
        } catch (Throwable e) {
            e.printStackTrace();
            movement = null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return movement;
    }

    /**
     * Rows are sorted by STATUS ascending, so lower status values lead the list. An owner with no
     * rows gets an empty list, while a failed query gets null.
     */
    public static List<Movement> listMovementsByOwner(Context context, String owner) {
        Cursor cursor = null;
        List<Movement> movements = null;
        try {
            Uri uri = movementsUri(context);
            String selection = OWNER + " =?";
            String[] args = new String[]{owner};

            cursor = context.getContentResolver().query(uri, projection,
                    selection, args, STATUS + " ASC");
            // getCount only sizes the list; rows are still read by walking moveToNext from before
            // the first row.
            movements = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                Movement movement = cursorToMovement(cursor);
                movements.add(movement);
            }

            cursor.close();
        } catch (Throwable e) {
            e.printStackTrace();
            movements = null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return movements;
    }

    /**
     * The POSTING value is appended to the selection as a literal while owner goes in as a bound
     * argument; when several rows are POSTING, only the first the provider returns is used.
     */
    public static Movement findPostingMovement(Context context, String owner) {
        Cursor cursor = null;
        Movement movement = null;
        try {
            Uri uri = movementsUri(context);
            String selection = OWNER + " =? AND " + STATUS + "=" + ActivityObject.PostStatus.POSTING.getValue();
            String[] args = new String[]{owner};
            cursor = context.getContentResolver().query(uri, projection,
                    selection, args, STATUS + " ASC");
            if (cursor.moveToNext()) {
                movement = cursorToMovement(cursor);
            }

            cursor.close();
        } catch (Throwable e) {
            e.printStackTrace();
            movement = null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return movement;
    }

    /**
     * Maps MOVEMENT_ID to STATUS for every movement row of all owners, both read as strings; if
     * two rows share a MOVEMENT_ID, the later row's status wins.
     */
    public static Map<String, String> getMovementStatuses(Context context) {
        Cursor cursor = null;
        Map<String, String> statuses = null;
        try {
            Uri uri = movementsUri(context);
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
            statuses = new HashMap<>();
            int guestId = cursor.getColumnIndex(MOVEMENT_ID);
            int status = cursor.getColumnIndex(STATUS);
            while (cursor.moveToNext()) {
                Movement movement = cursorToMovement(cursor);
                statuses.put(cursor.getString(guestId), cursor.getString(status));
            }
            cursor.close();
        } catch (Throwable e) {
            e.printStackTrace();
            statuses = null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return statuses;
    }

    /**
     * Deletes by MOVEMENT_ID and returns true only when at least one row was removed.
     */
    public synchronized static boolean deleteMovement(Context context, String id) {
        boolean success = false;
        try {
            Uri uri = movementsUri(context);
            String selection = MOVEMENT_ID + " =?";
            String[] args = new String[]{id};
            int deleted = context.getContentResolver().delete(uri, selection, args);
            success = deleted > 0;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * An empty or null id returns false without querying. Unlike the other reads it catches
     * Exception rather than Throwable, and it holds the class lock, so it waits for any write
     * running in this process.
     */
    public synchronized static boolean existsMovement(Context context, String id) {
        Cursor cursor = null;
        boolean status = false;
        if (!TextUtils.isEmpty(id)) {
            try {
                String[] args = new String[]{id};
                Uri uri = movementsUri(context);
                cursor = context.getContentResolver().query(uri, projection,
                        MOVEMENT_ID + " =?", args, null);
                // moveToFirst is true exactly when the query returned at least one row.
                status = cursor.moveToFirst();
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
                status = false;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return status;
    }

    /**
     * Serializes the list through JsonUtils and returns an empty string if that throws a
     * JSONException; movementToValues calls it only for non-empty lists.
     */
    public static String toJson(List<? extends JsonSerializable> list) {
        JSONArray jsonArray = null;
        try {
            jsonArray = JsonUtils.toJsonArray(list);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonArray != null ? jsonArray.toString() : "";
    }

    /**
     * Looks each column up by name, so the order of projection does not matter, only that every
     * name read here is in it.
     */
    private static Movement cursorToMovement(Cursor cursor) {
        int MOVEMENT_IDIndex = cursor.getColumnIndex(MOVEMENT_ID);
        int HOMEIndex = cursor.getColumnIndex(HOME);
        int THEMEIndex = cursor.getColumnIndex(THEME);
        int CLASS_IDIndex = cursor.getColumnIndex(CLASS_ID);
        int CLASS_NAMEIndex = cursor.getColumnIndex(CLASS_NAME);
        int START_DATEIndex = cursor.getColumnIndex(START_DATE);
        int END_DATEIndex = cursor.getColumnIndex(END_DATE);
        int CLOSE_DATEIndex = cursor.getColumnIndex(CLOSE_DATE);
        int AREAIndex = cursor.getColumnIndex(AREA);

        int LOCATION_LNGIndex = cursor.getColumnIndex(LOCATION_LNG);
        int LOCATION_LATIndex = cursor.getColumnIndex(LOCATION_LAT);
        int ADDRESSIndex = cursor.getColumnIndex(ADDRESS);
        int BUDGETIndex = cursor.getColumnIndex(BUDGET);
        int MOVEMENT_LIMITIndex = cursor.getColumnIndex(MOVEMENT_LIMIT);
        int SHOW_MEIndex = cursor.getColumnIndex(SHOW_ME);
        int INTROIndex = cursor.getColumnIndex(INTRO);
        int INTRO_IMGSIndex = cursor.getColumnIndex(INTRO_IMGS);
        int EXTCOL1Index = cursor.getColumnIndex(EXTCOL1);
        int STATUSIndex = cursor.getColumnIndex(STATUS);
        int PAY_TYPEIndex = cursor.getColumnIndex(PAY_TYPE);

        int CIRCLEIDIndex = cursor.getColumnIndex(CIRCLEID);
        int CIRCLENAMEIndex = cursor.getColumnIndex(CIRCLENAME);
        int EXTCOL3Index = cursor.getColumnIndex(EXTCOL3);

        Movement mmsg = new Movement();
        mmsg.setActivityId(cursor.getString(MOVEMENT_IDIndex));
        mmsg.setTheme(cursor.getString(THEMEIndex));
        mmsg.setHomeImgUrl(cursor.getString(HOMEIndex));
        mmsg.setActivityClassId(cursor.getInt(CLASS_IDIndex));
        mmsg.setActivityClassName(cursor.getString(CLASS_NAMEIndex));

        mmsg.setStartingTime(cursor.getLong(START_DATEIndex));
        mmsg.setEndTime(cursor.getLong(END_DATEIndex));
        mmsg.setArea(cursor.getString(AREAIndex));
        mmsg.setCloseTime(cursor.getLong(CLOSE_DATEIndex));
        mmsg.setLongitude(cursor.getDouble(LOCATION_LNGIndex));
        mmsg.setLatitude(cursor.getDouble(LOCATION_LATIndex));
        mmsg.setAddress(cursor.getString(ADDRESSIndex));
        mmsg.setBudget(cursor.getInt(BUDGETIndex));
        mmsg.setNumerCountLimit(cursor.getInt(MOVEMENT_LIMITIndex));
        mmsg.setCurrencyType(cursor.getInt(PAY_TYPEIndex));
        mmsg.setShowMeData(cursor.getInt(SHOW_MEIndex));
        mmsg.setIntroduction(cursor.getString(INTROIndex));
        mmsg.setCircleId(cursor.getString(CIRCLEIDIndex));
        mmsg.setCircleName(cursor.getString(CIRCLENAMEIndex));

        String json = cursor.getString(INTRO_IMGSIndex);
        // EXTCOL3 is copied only when it is not NULL, so a row without it keeps whatever value a
        // new Movement starts with.
        if (!cursor.isNull(EXTCOL3Index)) {
            mmsg.setOnlineOrTheLine(cursor.getInt(EXTCOL3Index));
        }
        // An empty or unparsable INTRO_IMGS value leaves the image list unset; the exception is
        // printed and the rest of the row still loads.
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONArray jsonArray = new JSONArray(json);
                mmsg.setIntroductionImgList(JsonUtils.parseList(jsonArray, ActivityObjectIntroduceImage.class));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // In the movement table EXTCOL1 holds the tickets as a JSON array written by
        // movementToValues, with the same empty and failure handling as the images.
        json = cursor.getString(EXTCOL1Index);
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONArray jsonArray = new JSONArray(json);
                List<MovementTicket> tickets = JsonUtils.parseList(jsonArray, MovementTicket.class);
                mmsg.setTickets(tickets);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // STATUS goes through PostStatus.fromValue, the counterpart of the getValue calls used on
        // every write.
        mmsg.setPostStatus(ActivityObject.PostStatus.fromValue(cursor.getInt(STATUSIndex)));
        return mmsg;
    }

    /**
     * Copies each movement field into values keyed by the column constants; OWNER is added by
     * insertMovement alone.
     */
    private static ContentValues movementToValues(Movement movement) {
        ContentValues values = new ContentValues();
        values.put(MOVEMENT_ID, movement.getActivityId());
        values.put(HOME, movement.getHomeImgUrl());
        values.put(THEME, movement.getTheme());
        values.put(CLASS_ID, movement.getActivityClassId());
        values.put(CLASS_NAME, movement.getActivityClassName());

        values.put(START_DATE, movement.getStartingTime());
        values.put(END_DATE, movement.getEndTime());
        values.put(CLOSE_DATE, movement.getCloseTime());
        values.put(AREA, movement.getArea());
        values.put(LOCATION_LNG, movement.getLongitude());
        values.put(LOCATION_LAT, movement.getLatitude());

        values.put(PAY_TYPE, movement.getCurrencyType());
        values.put(ADDRESS, movement.getAddress());
        values.put(BUDGET, movement.getBudget());
        values.put(MOVEMENT_LIMIT, movement.getNumerCountLimit());

        values.put(SHOW_ME, movement.getShowMeData());
        values.put(INTRO, movement.getIntroduction());

        List<ActivityObjectIntroduceImage> objects = movement.getIntroductionImgList();
        // Null and empty lists both become SQL NULL, so a full update also clears a list the
        // movement no longer has.
        if (objects != null && objects.size() > 0) {
            values.put(INTRO_IMGS, toJson(objects));
        } else {
            values.putNull(INTRO_IMGS);
        }

        List<MovementTicket> tickets = movement.getTickets();
        if (tickets != null && tickets.size() > 0) {
            values.put(EXTCOL1, toJson(tickets));
        } else {
            values.putNull(EXTCOL1);
        }

        // A null post status is written as 0, though insertMovement and updateMovement then
        // overwrite STATUS with POSTING.
        if (movement.getPostStatus() != null) {
            values.put(STATUS, movement.getPostStatus().getValue());
        } else {
            values.put(STATUS, 0);
        }

        values.put(CIRCLEID, movement.getCircleId());
        values.put(CIRCLENAME, movement.getCircleName());
        values.put(EXTCOL3, movement.getOnlineOrTheLine());

        return values;
    }

    /**
     * Reads one class row; the class table is queried with a null projection, so CLASSICONURL and
     * NAME are present even though the movement projection lacks them.
     */
    private static MovementClass cursorToMovementClass(Cursor cursor) {
        int CLASS_IDIndex = cursor.getColumnIndex(CLASS_ID);
        int CLASSICONURLIndex = cursor.getColumnIndex(CLASSICONURL);
        int EXTCOL1Index = cursor.getColumnIndex(EXTCOL1);
        int NAMEIndex = cursor.getColumnIndex(NAME);

        MovementClass mc = new MovementClass();
        mc.setClassId(cursor.getInt(CLASS_IDIndex));
        mc.setClassIconUrl(cursor.getString(CLASSICONURLIndex));
        mc.setClassIconSolidUrl(cursor.getString(EXTCOL1Index));
        mc.setClassName(cursor.getString(NAMEIndex));
        return mc;
    }

    /**
     * CLASS_ID is left out because saveMovementClasses uses it as the update selection and adds it
     * to the values only for inserts.
     */
    private static ContentValues movementClassToValues(MovementClass mc) {
        ContentValues values = new ContentValues();
        values.put(CLASSICONURL, mc.getClassIconUrl());
        values.put(EXTCOL1, mc.getClassIconSolidUrl());
        values.put(NAME, mc.getClassName());
        return values;
    }

    /**
     * Returns classes in the provider's default order, an empty list for an empty table and null
     * when the query fails.
     */
    public static List<MovementClass> listMovementClasses(Context context) {
        Cursor cursor = null;
        List<MovementClass> list = null;
        try {
            Uri uri = movementClassesUri(context);
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            list = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                MovementClass mc = cursorToMovementClass(cursor);
                list.add(mc);
            }

            cursor.close();
        } catch (Throwable e) {
            e.printStackTrace();
            list = null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Keys each class by its CLASS_ID read as a string; a repeated id keeps the last row read.
     */
    private static Map<String, MovementClass> queryMovementClassMap(Context context) {
        Cursor cursor = null;
        Map<String, MovementClass> map = null;
        try {
            Uri uri = movementClassesUri(context);
            cursor = context.getContentResolver().query(uri, null, null, null, null);

            map = new HashMap<>();
            int classIdIndex = cursor.getColumnIndex(CLASS_ID);
            while (cursor.moveToNext()) {
                MovementClass mc = cursorToMovementClass(cursor);
                map.put(cursor.getString(classIdIndex), mc);
            }

            cursor.close();
        } catch (Throwable e) {
            e.printStackTrace();
            map = null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return map;
    }

    /**
     * Collects CLASS_ID strings in cursor order, the order saveMovementClasses compares position
     * by position with its input; null means the query failed.
     */
    private static List<String> queryMovementClassIds(Context context) {
        Cursor cursor = null;
        List<String> ids = null;
        try {
            Uri uri = movementClassesUri(context);
            cursor = context.getContentResolver().query(uri, null, null, null, null);

            ids = new ArrayList<>();
            int classIdIndex = cursor.getColumnIndex(CLASS_ID);
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(classIdIndex));
            }

            cursor.close();
        } catch (Throwable e) {
            e.printStackTrace();
            ids = null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return ids;
    }

    /**
     * Upserts the given classes in one batch keyed by CLASS_ID and returns false without writing
     * when the stored ids cannot be read. Stored rows whose ids are absent from items stay in the
     * table unless a position mismatch triggers the clear.
     */
    public static synchronized boolean saveMovementClasses(Context context, List<MovementClass> items) {
        boolean saved = false;
        List<String> ids = queryMovementClassIds(context);
        if (ids != null) {
            // Compares stored and incoming ids index by index, stopping before the last stored id
            // and at the end of items; an empty table skips the loop since ids.size() - 1 is -1.
            // Example: stored 1,2,3 and items 1,4,3 differ at index 1, so the table is cleared and
            // all three are inserted; stored 1,2,3 and items 1,2 match at 0 and 1, so both are
            // updated and row 3 stays.
            for (int i = 0; i < ids.size() - 1 && i < items.size(); i++) {
                if (!ids.get(i).equals(String.valueOf(items.get(i).getClassId()))) {
                    clearMovementClasses(context);
                    // the table is empty now, so every class must be inserted again
                    ids.clear();
                    break;
                }
            }
            try {
                // One operation per item; if applyBatch throws, saved is false, and a clear that
                // already ran above is not undone.
                ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>(items.size());
                Uri uri = movementClassesUri(context);
                for (MovementClass item : items) {
                    String classId = String.valueOf(item.getClassId());
                    ContentValues values = movementClassToValues(item);
                    // Stored ids are updated through a CLASS_ID selection; new ids get CLASS_ID
                    // added to the values and are inserted.
                    if (ids.contains(classId)) {
                        operations.add(ContentProviderOperation.newUpdate(uri)
                                .withValues(values)
                                .withSelection(CLASS_ID + "=?", new String[]{classId})
                                .build());
                    } else {
                        values.put(CLASS_ID, item.getClassId());
                        operations.add(ContentProviderOperation.newInsert(uri).withValues(values).build());
                    }
                }
                String authority = MainContentProvider.getDataAuthority(context);
                context.getContentResolver().applyBatch(authority, operations);
                saved = true;
            } catch (Throwable e) {
                e.printStackTrace();
                saved = false;
            }
        }
        return saved;
    }

    /**
     * Deletes every class row with a null selection, but only once the id query succeeds; returns
     * true whenever the delete call returns, an already empty table included.
     */
    public static synchronized boolean clearMovementClasses(Context context) {
        boolean status = false;
        List<String> ids = queryMovementClassIds(context);
        if (ids != null) {
            try {
                Uri uri = movementClassesUri(context);
                context.getContentResolver().delete(uri, null, null);
                status = true;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return status;
    }

}
