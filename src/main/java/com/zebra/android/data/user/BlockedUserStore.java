/*
 * Keeps a per-owner list of blocked users in the app's user content provider and answers lookups
 * against that list. Every method first resolves the owner's blocks URI through getBlocksUri, then
 * runs one query, insert, update, delete or batch through the ContentResolver, matching rows on
 * the USERID or PHONENUMBER column. Failures are caught and printed, so callers get a default
 * result such as null, false or no write, instead of an exception. syncBlocks reads the stored ids
 * with getBlockedUserIds and turns the difference into a single batch, while saveBlock and
 * addBlock use getBlockRowId to choose between update and insert.
 */
package com.zebra.android.data.user;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.zebra.android.bo.User;
import com.zebra.android.data.UserContract;

import hk.taldazo.common.data.NoteContract;

import java.util.ArrayList;
import java.util.List;

/**
 *  {@link BlockedUserStore} is a store that stores and syncs block information
 *
 */
public class BlockedUserStore {

    /**
     * To build the URI by ownerId.
     */
    public static Uri getBlocksUri(Context context, String ownerId) {
        // The authority comes from the app's package name, so the URI always targets this app's
        // own user provider.
        String authority = UserContentProvider.getAuthority(context);
        return NoteContract.buildChildUri(authority, ownerId, "blocks");
    }

    /**
     * Synchronize local block users with the given list
     */
    public static void syncBlocks(Context context, String ownerId, List<User> users) {
        // A null list means the local read failed, and in that case nothing is synced.
        List<String> localBlockUserIds = getBlockedUserIds(context, ownerId);
        if (localBlockUserIds == null) {
            return;
        }

        // 1)Delete local block users that are not in the given list
        // 2)Update block users that have been in local already
        // 3)Insert new block users from the given list

        try {
            // Example trace: stored ids [A, B] and given users [B, C] queue a delete for A, an
            // update for B and an insert for C, all applied in one batch.
            List<String> newBlockIds = new ArrayList<>();
            for (User user : users) {
                newBlockIds.add(user.getUserId());
            }
            Uri uri = getBlocksUri(context, ownerId);
            // deal with deleting
            ArrayList<ContentProviderOperation> operations
                    = new ArrayList<ContentProviderOperation>();
            // Deletes are queued first: each stored id that is missing from the given list is
            // removed.
            for (String localBlockId : localBlockUserIds) {
                if (!newBlockIds.contains(localBlockId)) {
                    ContentProviderOperation op = ContentProviderOperation.newDelete(uri)
                        .withSelection("USERID=?",
                            new String[]{localBlockId})
                        .build();
                    operations.add(op);
                }
            }

            // deal with inserting and updating
            for (User user : users) {
                String userId = user.getUserId();
                // Each row's values come from the whole User. Ids already stored get an update
                // matched on USERID, and new ids get an insert.
                ContentValues cv = UserContract.toContentValues(user);

                if (localBlockUserIds.contains(userId)) {
                    // update block user
                    ContentProviderOperation op = ContentProviderOperation.newUpdate(uri)
                            .withValues(cv)
                            .withSelection("USERID=?", new String[]{userId})
                            .build();
                    operations.add(op);
                } else {
                    // insert new block user
                    cv.put("USERID", userId);
                    // USERID is put into the values just above, so the new row can be matched by
                    // later USERID selections.
                    ContentProviderOperation op = ContentProviderOperation.newInsert(uri)
                            .withValues(cv)
                            .build();
                    operations.add(op);
                }
            }

            // An empty batch is skipped, for example when both the stored list and the given list
            // are empty.
            if (operations.size() > 0) {
                String authority = UserContentProvider.getAuthority(context);
                // All queued operations go to the same authority in one call. Any exception is
                // caught below, so the caller gets no signal that the sync did not apply.
                context.getContentResolver().applyBatch(authority, operations);
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Get the row id which is associate with input ids.
     * If item is not exist in db, return null.
     */
    public static String getBlockRowId(Context context, String ownerId, String userId) {
        // Returns the id of the first row whose USERID matches, or null when no row matches or the
        // query fails.
        String id = null;
        Cursor c = null;
        Uri uri = getBlocksUri(context, ownerId);
        try {
            // The value in column 0 of ID_PROJECTION is what gets returned as the row id.
            c = context.getContentResolver().query(uri, NoteContract.ID_PROJECTION,
                    "USERID=?", new String[] { userId }, null);
            if (c.moveToNext()) {
                id = c.getString(0);
            }

        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return id;
    }

    /**
     * insert block user to or update block user to local
     */
    public static void saveBlock(Context context, String ownerId, User src) {
        Uri uri = getBlocksUri(context, ownerId);
        ContentValues cv = UserContract.toContentValues(src);
        // The lookup runs before the try block. getBlockRowId catches its own errors and returns
        // null, and in that case the user is inserted rather than updated.
        String id = getBlockRowId(context, ownerId, src.getUserId());
        try {
            // An existing row is updated through its _id with the full user values; otherwise a
            // new row is inserted with USERID added.
            if (id != null) {
                // update block user
                context.getContentResolver().update(uri, cv, "_id =?", new String[]{id});
            } else {
                // insert block user
                cv.put("USERID", src.getUserId());
                context.getContentResolver().insert(uri, cv);
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * insert a block user with only its user id if it is not stored locally yet
     */
    public static void addBlock(Context context, String ownerId, String userId) {
        Uri uri = getBlocksUri(context, ownerId);
        // Only an id that is not stored yet is inserted, with USERID as its only value. An
        // existing row and its other columns stay untouched, so two calls for the same user leave
        // one row.
        String id = getBlockRowId(context, ownerId, userId);
        try {
            if (id == null) {
                // insert block user
                ContentValues cv = new ContentValues();
                cv.put("USERID", userId);
                context.getContentResolver().insert(uri, cv);
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Projection used by getBlockedUserIds, so only the USERID column is read.
     */
    private static final String[] USER_ID_COLUMNS = new String[] { "USERID" };
    /**
     * get all user ids of block users
     */
    public static List<String> getBlockedUserIds(Context context, String ownerId) {
        // Returns null when the query throws and an empty list when the owner has no blocks.
        // syncBlocks relies on that difference to tell a failed read from an empty one.
        Cursor c = null;
        List<String> list = null;
        Uri uri = getBlocksUri(context, ownerId);
        try {
            c = context.getContentResolver().query(uri, USER_ID_COLUMNS, null, null, null);
            int index = c.getColumnIndex("USERID");
            // The list is presized from the cursor's row count.
            list = new ArrayList<>(c.getCount());

            while (c.moveToNext()) {
                list.add(c.getString(index));
            }
            // On success the cursor is closed here. The finally check closes it only when an
            // exception skipped this line.
            c.close();

        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return list;
    }

    /**
     * get all phone numbers of block users
     */
    public static List<String> getBlockedPhoneNumbers(Context context, String ownerId) {
        // Follows the same pattern as getBlockedUserIds, but reads the PHONENUMBER column and
        // returns null if the query fails.
        String[] projection = { "PHONENUMBER" };

        Cursor c = null;
        List<String> list = null;
        Uri uri = getBlocksUri(context, ownerId);
        try {
            c = context.getContentResolver().query(uri, projection, null, null, null);
            int index = c.getColumnIndex("PHONENUMBER");
            list = new ArrayList<>();

            while (c.moveToNext()) {
                list.add(c.getString(index));
            }
            c.close();

        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return list;
    }

    /**
     * if has any block user
     */
    public static boolean hasBlocks(Context context, String ownerId) {
        String[] projection = { "USERID" };
        Uri uri = getBlocksUri(context, ownerId);
        Cursor c = null;
        boolean has = false;
        try {
            c = context.getContentResolver().query(uri, projection, null, null, null);
            // True when at least one block row exists for the owner; a failed query leaves it
            // false.
            has = c.getCount() > 0;

        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return has;
    }

    /**
     * if this user is a block user
     */
    public static boolean isBlockedUser(Context context, String ownerId, String userId) {
        // Null ids short-circuit to false without querying.
        if (userId == null || ownerId == null) {
            return false;
        }
        String[] projection = { "USERID" };
        Uri uri = getBlocksUri(context, ownerId);
        Cursor c = null;
        boolean is = false;
        try {
            c = context.getContentResolver().query(uri, projection, "USERID = ?",
                    new String[] { userId }, null);
            is = c.getCount() > 0;

        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return is;
    }

    /**
     * if this user or this phone number is blocked
     */
    public static boolean isBlockedUserOrPhone(Context context, String ownerId,String userId, String phoneNumber) {
        // A null userId returns false even when a phone number is given, so phone-only checks go
        // through isBlockedPhone.
        if (userId == null || ownerId == null) {
            return false;
        }
        String[] projection = {"USERID"};
        Uri uri = getBlocksUri(context, ownerId);
        Cursor c = null;
        boolean is = false;
        try {
            String whereCause = "";
            String[] whereCauseArgs = null;
            // With no phone number, only the user id is matched. Otherwise a row matches on either
            // column: user U with phone P counts as blocked if any row has USERID U or PHONENUMBER
            // P.
            if (phoneNumber == null) {
                whereCause = "USERID = ?";
                whereCauseArgs = new String[]{
                        userId
                };
            } else {
                whereCause = "USERID = ? OR PHONENUMBER = ?";
                whereCauseArgs = new String[]{
                        userId, phoneNumber
                };
            }

            c = context.getContentResolver().query(uri, projection, whereCause,
                    whereCauseArgs, null);
            is = c.getCount() > 0;

        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return is;
    }

    /**
     * if this phone number is a block number
     */
    public static boolean isBlockedPhone(Context context, String ownerId, String phoneNumber) {
        // Matches on PHONENUMBER alone, and any query failure yields false.
        String[] projection = {"USERID"};
        Cursor c = null;
        boolean is = false;
        try {
            String[] whereCauseArgs = new String[]{
                    phoneNumber
            };
            Uri uri = getBlocksUri(context, ownerId);

            c = context.getContentResolver().query(uri, projection, "PHONENUMBER = ?",
                    whereCauseArgs, null);
            is = c.getCount() > 0;

        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return is;
    }


    public static User findUserByPhone(Context context, String ownerId, String phoneNumber) {
        // Returns null for an empty or null phone or owner. Otherwise the first matching row is
        // mapped through UserContract.fromCursor, and any further matches are ignored.
        if (TextUtils.isEmpty(phoneNumber) || TextUtils.isEmpty(ownerId)) {
            return null;
        }
        Cursor c = null;
        User user = null;
        try {
            String[] whereCauseArgs = new String[]{
                    phoneNumber
            };

            Uri uri = getBlocksUri(context, ownerId);
            c = context.getContentResolver().query(uri, UserContract.userProjection, "PHONENUMBER = ?",
                    whereCauseArgs, null);
            user = c.moveToFirst() ? UserContract.fromCursor(c) : null;
            c.close();
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        return user;
    }

    public static User findUserByPhones(Context context, String ownerId, List<String> phoneNumbers) {
        // An empty list or owner returns null.
        if (phoneNumbers.isEmpty() || TextUtils.isEmpty(ownerId)) {
            return null;
        }
        Cursor c = null;
        User user = null;
        int len;
        // A single number is delegated to findUserByPhone, which also rejects an empty number.
        if ((len = phoneNumbers.size()) == 1) {
            return findUserByPhone(context, ownerId, phoneNumbers.get(0));
        }

        try {
            // numbers are bound as arguments, one placeholder each
            StringBuilder sb = new StringBuilder();
            // Example: three numbers build PHONENUMBER IN (?,?,?), with the numbers bound in list
            // order. Only the first returned row is mapped, so when several rows match, the user
            // returned depends on the provider's row order.
            sb.append("PHONENUMBER").append(" IN (");
            for (int i = 0; i < len; i++) {
                if (i > 0) {
                    sb.append(",");
                }
                sb.append("?");
            }
            sb.append(")");

            Uri uri = getBlocksUri(context, ownerId);
            c = context.getContentResolver().query(uri, UserContract.userProjection, sb.toString(),
                    phoneNumbers.toArray(new String[len]), null);
            user = c.moveToFirst() ? UserContract.fromCursor(c) : null;
            c.close();

        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        return user;
    }

    public static User findUserById(Context context, String ownerId, String userId) {
        // Null ids return null. Otherwise the first row with that USERID is returned as a User, or
        // null if there is none.
        if (ownerId == null || userId == null) {
            return null;
        }
        Cursor c = null;
        User user = null;
        Uri uri = getBlocksUri(context, ownerId);

        try {
            String[] whereCauseArgs = new String[]{
                    userId
            };
            c = context.getContentResolver().query(uri,
                    UserContract.userProjection, "USERID = ?", whereCauseArgs, null);
            user = c.moveToFirst() ? UserContract.fromCursor(c) : null;
            c.close();
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        return user;
    }

    public static List<User> getBlockedUsers(Context context, String ownerId) {
        // Returns null for a null owner or a failed query. Otherwise every block row is mapped to
        // a User, which gives an empty list when there are no blocks.
        if (ownerId == null) {
            return null;
        }

        Uri uri = getBlocksUri(context, ownerId);

        Cursor c = null;
        List<User> list = null;
        try {
            c = context.getContentResolver().query(uri, UserContract.userProjection, null,
                    null, null);
            list = new ArrayList<>(c.getCount());
            while (c.moveToNext()) {
                list.add(UserContract.fromCursor(c));
            }

        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return list;
    }

    /**
     * delete one block user
     */
    public static boolean removeBlock(Context context, String ownerId, String userId) {
        // True only if at least one row was deleted. A user who was not blocked, or a failed
        // delete, gives false.
        boolean success = false;
        try {
            Uri uri = getBlocksUri(context, ownerId);
            int rows = context.getContentResolver().delete(uri,"USERID = ?",
                    new String[]{userId});
            success = rows > 0;

        } catch (Throwable e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * delete all block user
     */
    public static boolean clearBlocks(Context context, String ownerId) {
        boolean success = false;
        try {
            Uri uri = getBlocksUri(context, ownerId);

            // A null selection deletes every row under the owner's blocks URI. The result is false
            // both when nothing was blocked and when the delete fails.
            int rows = context.getContentResolver().delete(uri, null, null);
            success = rows > 0;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return success;
    }

}
