/*
 * Reads and writes circle member rows through a ContentResolver, addressing a per-user members URI
 * under the UserContentProvider authority and selecting rows by circle id, or by circle id plus
 * member id. updateMembers first fetches the stored member ids for a circle, then diffs them
 * against an incoming list to build one batch of deletes, updates and inserts; syncMembers runs
 * that and, only on success, pings a separate per-user update URI with the circle id. The query
 * methods turn cursor rows into CircleMember objects through toCircleMember, while toContentValues
 * does the reverse for writes. Failures are caught and printed, and callers see them only as false
 * or null.
 */
package com.zebra.android.data.user;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.zebra.android.bo.CircleMember;
import com.zebra.android.data.user.CircleContract.CircleMemberColumns;

import hk.taldazo.common.data.NoteContract;

import java.util.ArrayList;
import java.util.List;

public class CircleMemberDao {

    private static final String TAG = CircleMemberDao.class.getSimpleName();

    private static final String[] MEMBER_PROJECTION = new String[] { CircleMemberColumns._ID,
            CircleMemberColumns.CIRCLE_ID, CircleMemberColumns.MEMBER_ID, CircleMemberColumns.MEMBER_NAME,
            CircleMemberColumns.MEMBER_NUMBER, CircleMemberColumns.IS_CC_USER, CircleMemberColumns.CONTACT_ID,
            CircleMemberColumns.PORTRAIT_URL, CircleMemberColumns.PORTRAIT_THUMBNAIL_URL, CircleMemberColumns.GENDER,
            CircleMemberColumns.EXT_COL1 };
    /**
     * A single-column projection, so queryMemberIds can read the id at column index 0.
     */
    private static final String[] MEMBER_ID_PROJECTION = new String[] {
        CircleMemberColumns.MEMBER_ID
    };
    /**
     * Both selections use placeholders; callers pass the circle id first, then the member id, in
     * that order.
     */
    private static final String SELECTION_BY_CIRCLE = CircleMemberColumns.CIRCLE_ID + "=?";
    private static final String SELECTION_BY_CIRCLE_AND_MEMBER = SELECTION_BY_CIRCLE
            + " AND "
            + CircleMemberColumns.MEMBER_ID + "=?";

    @SuppressWarnings("unused")
    private static final String[] NAME_PROJECTION = new String[] { CircleMemberColumns.MEMBER_NAME,
            CircleMemberColumns.EXT_COL1 };

    /**
     * Every query and write in this class goes through this URI, so member rows are scoped to the
     * given userId as well as to the circle in the selection.
     */
    public static Uri getMembersUri(Context context, String userId) {
        return NoteContract.buildChildUri(UserContentProvider.getAuthority(context), userId, "circlemembers");
    }

    /**
     * Separate child path of the same authority, used by syncMembers to signal that a circle's
     * members changed.
     */
    private static Uri getImUpdateUri(Context context,
            String userId2) {
        return NoteContract.buildChildUri(UserContentProvider.getAuthority(context), userId2, "immessageupdate");
    }

    /**
     * The notification is sent only when updateMembers returns true; an error while sending it is
     * printed and does not undo the member changes.
     */
    public static void syncMembers(Context context, String userId, String circleId, List<CircleMember> members) {
        if (updateMembers(context, userId, circleId, members)) {
            try {
                Uri updateUri = getImUpdateUri(context, userId);
                // Passes null values and a null selection, carrying only the circle id as the
                // selection argument.
                context.getContentResolver().update(updateUri, null, null, new String[] { circleId });
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Brings stored members of one circle in line with the given list, e.g. stored {a,b,c} and new
     * {b,d} give deletes for a and c, an update for b and an insert for d, four operations in one
     * batch. Returns true once the batch is applied or there was nothing to apply, and false if
     * the id query or the batch failed.
     */
    public static boolean updateMembers(Context context, String userId, String circleId, List<CircleMember> members) {
        boolean success = false;
        // A null result means the query failed; then no operations are built and false is
        // returned.
        List<String> existMembers = CircleMemberDao.queryMemberIds(context, userId, circleId);
        if (existMembers != null) {
            try {
                List<String> newMemberIds = new ArrayList<String>();
                for (CircleMember member : members) {
                    newMemberIds.add(member.getMemberId());
                }

                Uri uri = CircleMemberDao.getMembersUri(context, userId);
                ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                String memberId;
                // Stored members missing from the new list are deleted, matched on both circle and
                // member id.
                for (String existMemId : existMembers) {
                    if (!newMemberIds.contains(existMemId)) {
                        // delete record
                        memberId = existMemId;
                        ContentProviderOperation op = ContentProviderOperation.newDelete(uri)
                                .withSelection(SELECTION_BY_CIRCLE_AND_MEMBER,
                                        new String[] { circleId, memberId }).build();
                        operations.add(op);
                    }
                }

                // A member whose id is already stored is updated in place; any other is inserted.
                // A member id repeated in the list repeats the operation, so an unknown id listed
                // twice gives two inserts.
                for (CircleMember member : members) {
                    memberId = member.getMemberId();
                    ContentValues values = toContentValues(member);
                    if (existMembers.contains(memberId)) {
                        // update record
                        ContentProviderOperation op = ContentProviderOperation.newUpdate(uri)
                                .withValues(values)
                                .withSelection(SELECTION_BY_CIRCLE_AND_MEMBER,
                                        new String[] { circleId, memberId }).build();
                        operations.add(op);
                    } else {
                        // insert record
                        values.put(CircleMemberColumns.CIRCLE_ID, circleId);
                        values.put(CircleMemberColumns.MEMBER_ID, memberId);
                        ContentProviderOperation op = ContentProviderOperation.newInsert(uri)
                                .withValues(values).build();
                        operations.add(op);
                    }
                }

                // With nothing stored and an empty list, no operations exist, the batch call is
                // skipped and success is still true.
                if (operations.size() > 0) {
                    String authority = UserContentProvider.getAuthority(context);
                    ContentResolver resolver = context.getContentResolver();
                    // Any exception from the batch, including the checked ones applyBatch
                    // declares, lands in the catch below and leaves success false.
                    resolver.applyBatch(authority, operations);
                }
                success = true;
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        return success;
    }

    /**
     * Returns the member ids stored for the circle: an empty list when there are none, null when
     * the query throws or the resolver returns a null cursor, whose getCount raises inside the
     * try.
     */
    private static List<String> queryMemberIds(Context context, String userId, String circleId) {
        List<String> ids = null;

        Cursor cursor = null;
        try {
            Uri uri = getMembersUri(context, userId);
            cursor = context.getContentResolver().query(uri,
                    MEMBER_ID_PROJECTION,
                    SELECTION_BY_CIRCLE, new String[] { circleId }, null);
            ids = new ArrayList<String>(cursor.getCount());
            while (cursor.moveToNext()) {
                String memberId = cursor.getString(0);
                ids.add(memberId);
            }
            // Closed here on the normal path; the finally block closes it only if an exception
            // skipped this line.
            cursor.close();
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return ids;
    }

    /**
     * Queries with a null projection, so every column comes back and toCircleMember can find the
     * ones it reads by name. Only the first matching row is used; no match or any error gives
     * null.
     */
    public static final CircleMember queryMember(Context context, String userId, String circleId, String memberId) {
        Cursor cursor = null;
        CircleMember member = null;
        try {
            Uri uri = getMembersUri(context, userId);
            cursor = context.getContentResolver().query(uri, null,
                    SELECTION_BY_CIRCLE_AND_MEMBER,
                    new String[] { circleId, memberId }, null);
            if (cursor.moveToFirst()) {
                member = toCircleMember(cursor);
            }
            cursor.close();
        } catch (Throwable t) {
            t.printStackTrace();
            member = null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return member;
    }

    /**
     * Returns all members of the circle, an empty list when none match, and null on any error
     * rather than a partial list.
     */
    public static List<CircleMember> queryMembers(Context context, String userId, String circleId) {
        Cursor cursor = null;
        List<CircleMember> members = null;
        try {
            Uri uri = getMembersUri(context, userId);

            cursor = context.getContentResolver().query(uri, null, SELECTION_BY_CIRCLE,
                    new String[] { circleId }, null);
            members = new ArrayList<CircleMember>(cursor.getCount());
            while (cursor.moveToNext()) {
                members.add(toCircleMember(cursor));
            }
            cursor.close();
        } catch (Throwable t) {
            t.printStackTrace();
            members = null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return members;
    }

    /**
     * Reports only whether the delete threw; a call that matches no row still returns true.
     */
    public static final boolean deleteMember(Context context, String userId, String circleId, String memberId) {
        boolean success = true;
        try {
            Uri uri = getMembersUri(context, userId);
            context.getContentResolver().delete(uri, SELECTION_BY_CIRCLE_AND_MEMBER,
                    new String[] { circleId, memberId });
        } catch (Throwable t) {
            t.printStackTrace();
            success = false;
        }

        return success;
    }
    
    /**
     * Writes only the EXT_COL1 column, which toCircleMember reads back as the nickname; like
     * deleteMember, it returns true even when no row matched.
     */
    public static final boolean updateMemberExtra(Context context, String userId, String circleId, String memberId, String extra) {
        boolean success = true;
        try {
            Uri uri = getMembersUri(context, userId);
            ContentValues values = new ContentValues();
            values.put(CircleMemberColumns.EXT_COL1, extra);
            context.getContentResolver().update(uri, values, SELECTION_BY_CIRCLE_AND_MEMBER,
                    new String[] { circleId, memberId });
        } catch (Throwable t) {
            t.printStackTrace();
            success = false;
        }

        return success;
    }

    /**
     * Looks each column up by name, so the cursor must include all of them; a query with
     * MEMBER_PROJECTION or a null projection does. CONTACT_ID and IS_CC_USER are not copied onto
     * the member.
     */
    private static final CircleMember toCircleMember(Cursor cursor) {
        int idIndex = cursor.getColumnIndex(CircleMemberColumns._ID);
        int circleIdIndex = cursor.getColumnIndex(CircleMemberColumns.CIRCLE_ID);
        int userIdIndex = cursor.getColumnIndex(CircleMemberColumns.MEMBER_ID);
        int userNameIndex = cursor.getColumnIndex(CircleMemberColumns.MEMBER_NAME);
        int phoneNumberIndex = cursor.getColumnIndex(CircleMemberColumns.MEMBER_NUMBER);
        int extraIndex = cursor.getColumnIndex(CircleMemberColumns.EXT_COL1);
        int portraitIndex = cursor.getColumnIndex(CircleMemberColumns.PORTRAIT_URL);
        int portraitThumbnailIndex = cursor.getColumnIndex(CircleMemberColumns.PORTRAIT_THUMBNAIL_URL);
        int genderIndex = cursor.getColumnIndex(CircleMemberColumns.GENDER);

        String circleId = cursor.getString(circleIdIndex);

        CircleMember member = new CircleMember();
        member.setId(cursor.getInt(idIndex));
        member.setCircleId(cursor.getString(circleIdIndex));
        member.setMemberId(cursor.getString(userIdIndex));
        member.setMemberName(cursor.getString(userNameIndex));
        member.setMemberNumber(cursor.getString(phoneNumberIndex));
        member.setMemberNickname(cursor.getString(extraIndex));
        member.setGender(cursor.getString(genderIndex));

        member.setPortraitThumbnailUrl(cursor.getString(portraitThumbnailIndex));
        member.setPortraitUrl(cursor.getString(portraitIndex));

        return member;
    }

    /**
     * Builds the values for both inserts and updates without CIRCLE_ID or MEMBER_ID. An empty or
     * null portrait URL, thumbnail URL or nickname is stored as SQL NULL, so an update clears a
     * previously stored value rather than keeping it.
     */
    private static ContentValues toContentValues(CircleMember member) {
        ContentValues values = new ContentValues();
        values.put(CircleMemberColumns.MEMBER_NAME, member.getMemberName());
        values.put(CircleMemberColumns.MEMBER_NUMBER, member.getMemberNumber());
        values.put(CircleMemberColumns.CONTACT_ID, Long.valueOf(member.getContactId()));

        if (!TextUtils.isEmpty(member.getPortraitUrl())) {
            values.put(CircleMemberColumns.PORTRAIT_URL, member.getPortraitUrl());
        } else {
            values.putNull(CircleMemberColumns.PORTRAIT_URL);
        }

        if (!TextUtils.isEmpty(member.getPortraitThumbnailUrl())) {
            values.put(CircleMemberColumns.PORTRAIT_THUMBNAIL_URL, member.getPortraitThumbnailUrl());
        } else {
            values.putNull(CircleMemberColumns.PORTRAIT_THUMBNAIL_URL);
        }

        if (!TextUtils.isEmpty(member.getMemberNickname())) {
            values.put(CircleMemberColumns.EXT_COL1, member.getMemberNickname());
        } else {
            values.putNull(CircleMemberColumns.EXT_COL1);
        }

        // Gender is written as given, with no empty-to-null step.
        values.put(CircleMemberColumns.GENDER, member.getGender());

        return values;
    }
}
