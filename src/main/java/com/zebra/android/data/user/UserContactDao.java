/*
 * Keeps a per-owner table of contact users behind a content provider and answers lookups on it.
 * Each row is keyed by USERID and has an IDENTITY flag that separates friends from other users.
 * Every method resolves the table through getContentUri for the owner's id. Reads map rows to
 * ContactUser through readUser. Writes send ContentValues built by toContentValues, which
 * buildValues extends into a full row. The bulk sync first loads the stored USERID/IDENTITY pairs,
 * then sends all inserts, updates and status flips in one applyBatch. Most methods catch any
 * failure, print it, and return false, null or 0 instead of throwing.
 */
package com.zebra.android.data.user;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.zebra.android.bo.ContactUser;
import com.zebra.android.bo.User;

import hk.taldazo.common.data.NoteContract;
import app.util.PinyinUtil;
import app.data.session.Session;
import app.settings.SettingsApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All members are static and the class keeps no mutable state. Each call opens and closes its own
 * cursor. The synchronized writers share one lock on the class object, so within a process they
 * run one at a time.
 */
public class UserContactDao {

    private static final String TAG = UserContactDao.class.getName();

    /**
     * Order-by clause that sorts rows by SPELLKEY using SQLite's NOCASE collation, so "a" and "A"
     * sort together.
     */
    public static final String COLLATE_SPELLKEY = "SPELLKEY COLLATE NOCASE";


    // IDENTITY: 0 = friend, 1 = not (or no longer) a friend
    public static final String[] COLUMNS = { "_id", "USERID", "USERNAME",
            "PHONENUMBER", "AREACODE",
            "PORTRAITURLSMALL", "PORTRAITURL", "GENDER",
            "AREA", "INTEREST", "INTEREST_ID", "INTRODUCE",
            "SORTKEY", "LOOKUPKEY", "SPELLCHAR", "SPELLKEY",
            "CONTACTID", "ISBLOCKED", "IDENTITY", "ALBUMID",
            "REMARK", "BACKGROUND",
            "EXTCOL1"
    };

    /**
     * Appends the "friendcontacts" child path to the provider authority, scoped to the owner id.
     * Every query and write in this class goes through the URI this returns, so the owner id
     * decides which table rows a call can see.
     */
    public static Uri getContentUri(Context context, String userId) {
        return NoteContract.buildChildUri(UserContentProvider.getAuthority(context),
                userId, "friendcontacts");
    }

    /**
     * <p>
     * Sync the friends status, user that does not appear in the "users",
     * will be marked as removed when synced.
     * Newly added users will be marked with the friend status.
     * </p>
     */
    public static synchronized boolean syncUsers(
                Context context,
                SettingsApi settings,
                List<ContactUser> remoteUsers) {
        // A null list returns false and changes nothing. This differs from an empty list, which is
        // handled just below.
        if (remoteUsers == null) {
            return false;
        }
        // Unlike the other writers, the owner id comes from the session settings rather than from
        // a parameter.
        final String userId = Session.getUserId(settings);
        // An empty remote list means the owner has no friends left, so every stored row is set to
        // IDENTITY 1. The method returns true whatever markAllRemoved reports.
        if (remoteUsers.size() == 0) {
            markAllRemoved(context, userId);
            return true;
        }
        // all stored users, keyed by user id
        final Map<String, UserRow> oldUserMap = loadUserRowMap(context, userId);
        // A null map means the loading query failed. The method stops before building any
        // operations, so a failed read never causes stored friends to be marked as removed.
        if (oldUserMap == null) {
            return false;
        }
        // The remote users are indexed by user name because that value is what gets written to
        // USERID on insert. If two remote entries share a name, the later one wins in the map, but
        // both still produce operations in the loop below.
        final Map<String, ContactUser> remoteUserMap = new HashMap<>();
        for (final ContactUser user : remoteUsers) {
            remoteUserMap.put(user.getUserName(), user);
        }
        // stored friends that are missing from the remote list
        final List<UserRow> leftUsers = new ArrayList<>();
        // Only rows that are currently friends and absent from the remote list get flipped.
        // Example: the stored rows are A(0), B(0) and C(1), and the remote list is [A, D]. A is
        // updated, D is inserted as a friend, B is set to 1, and C is left alone.
        for (final UserRow stored : oldUserMap.values()) {
            if (stored.identity == 0 && remoteUserMap.get(stored.userId) == null) {
                leftUsers.add(stored);
            }
        }
        try {
            final Uri contentUri = getContentUri(context, userId);
            final ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            ContentProviderOperation.Builder builder = null;
            // Each remote user becomes exactly one operation, and each one is written with
            // IDENTITY 0. This is what turns existing non-friends back into friends.
            for (final ContactUser user : remoteUsers) {
                final String stAccountId = user.getUserName();
                final ContentValues values = toContentValues(userId, user);
                values.put("IDENTITY", 0);
                // Pinyin, sort key and group only overwrite their columns when they are non-null.
                // On an update, a null value leaves the stored SORTKEY or LOOKUPKEY unchanged. A
                // present sort key replaces the SPELLCHAR that toContentValues computed.
                if (user.getPinyin() != null) {
                    values.put("SORTKEY", user.getPinyin());
                }
                if (user.getSortKey() != null) {
                    values.put("SPELLCHAR", user.getSortKey());
                }
                if (user.getGroup() != null) {
                    values.put("LOOKUPKEY", user.getGroup());
                }
                // Existing rows are matched by USERID, so USERID itself is not rewritten on
                // update. Only new rows need USERID added to their values.
                if (oldUserMap.containsKey(stAccountId)) {
                    builder = ContentProviderOperation.newUpdate(contentUri);
                    builder.withValues(values)
                            .withSelection("USERID=?", new String[]{ user.getUserName() });
                } else {
                    values.put("USERID", user.getUserName());
                    builder = ContentProviderOperation.newInsert(contentUri);
                    builder.withValues(values);
                }
                operations.add(builder.build());
            }
            // Removed friends are matched by their _id from the loaded map rather than by USERID.
            // One ContentValues object holding IDENTITY 1 is shared by every one of these
            // operations.
            if (leftUsers.size() > 0) {
                final ContentValues values = new ContentValues();
                values.put("IDENTITY", 1);
                for (final UserRow row : leftUsers) {
                    final ContentProviderOperation.Builder builder2 = ContentProviderOperation
                            .newUpdate(contentUri);
                    builder2.withValues(values).withSelection(
                            "_id=?",
                            new String[]{String.valueOf(row.id)});
                    operations.add(builder2.build());
                }
            }
            // The operations run in list order under the provider authority. If applyBatch throws,
            // the exception is printed and the method returns false.
            if (operations.size() > 0) {
                context.getContentResolver().applyBatch(UserContentProvider.getAuthority(context),
                        operations);
            }
            return true;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return false;
    }

    /**
     * Update the information of the given users without touching the identity
     * of the stored ones; unknown users are inserted as non-friends.
     */
    public static synchronized boolean updateUsers(Context context,
                                                   String userId,
                                                   List<ContactUser> remoteUsers) {
        // An empty list returns false here, whereas syncUsers treats an empty list as a full
        // removal.
        if (remoteUsers == null || remoteUsers.size() == 0) {
            return false;
        }
        // The stored rows are loaded only to decide between insert and update. Their IDENTITY
        // values are not used in this method.
        final Map<String, UserRow> oldUserMap = loadUserRowMap(context, userId);
        if (oldUserMap == null) {
            return false;
        }
        try {
            final ArrayList<ContentProviderOperation> operations = new ArrayList<>(remoteUsers.size());
            ContentProviderOperation.Builder builder = null;
            final Uri contentUri = getContentUri(context, userId);
            for (final ContactUser user : remoteUsers) {
                final String stAccountId = user.getUserName();
                final ContentValues values = toContentValues(userId, user);
                if (user.getPinyin() != null) {
                    values.put("SORTKEY", user.getPinyin());
                }
                if (user.getSortKey() != null) {
                    values.put("SPELLCHAR", user.getSortKey());
                }
                if (user.getGroup() != null) {
                    values.put("LOOKUPKEY", user.getGroup());
                }
                // Existing rows are updated without an IDENTITY value, so a friend stays a friend
                // and a non-friend stays a non-friend.
                if (oldUserMap.containsKey(stAccountId)) {
                    builder = ContentProviderOperation.newUpdate(contentUri);
                    builder.withValues(values)
                            .withSelection("USERID=?", new String[]{ stAccountId });
                } else {
                    // Users not yet stored are inserted as non-friends (IDENTITY 1). This is the
                    // reverse of syncUsers, which inserts them as friends.
                    values.put("IDENTITY", 1);
                    values.put("USERID", stAccountId);
                    builder = ContentProviderOperation.newInsert(contentUri);
                    builder.withValues(values);
                }
                operations.add(builder.build());
            }
            // The list always holds one operation per remote user here, so no emptiness check is
            // needed before applying the batch.
            context.getContentResolver().applyBatch(UserContentProvider.getAuthority(context),
                    operations);
            return true;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return false;
    }

    /**
     * Update a single stored user, without touching its identity.
     */
    public static synchronized boolean updateUser(Context context,
                                                  String userId,
                                                  ContactUser user) {
        // Only a null user is rejected. A user with no stored row makes the update match nothing.
        if (user == null) {
            return false;
        }
        try {
            final Uri contentUri = getContentUri(context, userId);
            final ContentValues values = toContentValues(userId, user);
            final String stAccountId = user.getUserName();
            if (user.getPinyin() != null) {
                values.put("SORTKEY", user.getPinyin());
            }
            if (user.getSortKey() != null) {
                values.put("SPELLCHAR", user.getSortKey());
            }
            if (user.getGroup() != null) {
                values.put("LOOKUPKEY", user.getGroup());
            }
            // The count of updated rows is ignored, so the method returns true even when no row
            // had this USERID.
            context.getContentResolver().update(contentUri,
                    values,
                    "USERID=?",
                    new String[]{stAccountId});
            return true;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return false;
    }

    public static ContactUser findByLookupKey(Context context, String userId, String lookupKey) {
        // Both the owner id and the lookup key are required. Without either, the method returns
        // null without querying.
        if (lookupKey == null || userId == null) {
            return null;
        }
        Cursor cursor = null;
        ContactUser ret = null;
        // The arguments bind in placeholder order: first IDENTITY 0, so only friends match, then
        // the lookup key.
        final String[] sel = { String.valueOf(0), lookupKey };
        final Uri contentUri = getContentUri(context, userId);
        try {
            cursor = context.getContentResolver().query(contentUri, COLUMNS,
                    "IDENTITY = ? AND LOOKUPKEY= ?",
                    sel, null);
            // Only the first matching row is read. Any other friends sharing the same lookup key
            // are ignored.
            if (cursor.moveToFirst()) {
                ret = readUser(cursor);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return ret;
    }

    public static ContactUser findByPhoneNumber(Context context, String userId,
            String phoneNumber) {
        Cursor cursor = null;
        ContactUser ret = null;
        // Same friend-only filter as findByLookupKey, but keyed on PHONENUMBER. The method returns
        // the first match or null.
        final String[] sel = { String.valueOf(0), phoneNumber };
        final Uri contentUri = getContentUri(context, userId);
        try {
            cursor = context.getContentResolver().query(contentUri, COLUMNS,
                    "IDENTITY = ? AND PHONENUMBER= ?",
                    sel, null);
            if (cursor.moveToFirst()) {
                ret = readUser(cursor);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return ret;
    }
    
    /**
     * Returns every row with IDENTITY 0. An empty list means there are no friends, while null
     * means the query failed.
     */
    public static List<ContactUser> listFriends(Context context, String userId) {
        Cursor cursor = null;
        try {
            final Uri contentUri = getContentUri(context, userId);
            final String[] sel = { String.valueOf(0) };
            cursor = context.getContentResolver().query(
                    contentUri, COLUMNS,
                    "IDENTITY = ?", sel, null);
            // The list is sized from getCount. Rows are read with moveToNext, starting from the
            // cursor's position before the first row.
            final List<ContactUser> ret = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                ret.add(readUser(cursor));
            }
            return ret;
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return null;
    }
    
    /**
     * Lists every stored row whatever its IDENTITY. The result is null only if the query threw
     * before the list was created.
     */
    public static List<ContactUser> listAllUsers(Context context, String userId) {
        List<ContactUser> ret = null;        
        Cursor cursor = null;
        final Uri contentUri = getContentUri(context, userId);
        try {
            cursor = context.getContentResolver().query(
                    contentUri, COLUMNS, null, null, null);
            ret = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                ret.add(readUser(cursor));
            }            
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return ret;
    }

    public static List<ContactUser> listUsersByIds(Context context, String userId,
            List<String> userIds) {
        List<ContactUser> ret = null;        
        Cursor cursor = null;
        final Uri contentUri = getContentUri(context, userId);
        // Builds one placeholder per id and binds the ids as arguments instead of splicing them
        // into the SQL. Example: three ids give "USERID IN (?,?,?)" with the three ids as
        // selection arguments, in the same order.
        final StringBuilder builder = new StringBuilder();
        builder.append("USERID");
        builder.append(" IN (");
        final String[] selArgs = new String[userIds.size()];
        int i = 0;
        for (String id : userIds) {
            if (i > 0) {
                builder.append(",");
            }
            builder.append("?");
            selArgs[i++] = id;
        }
        builder.append(")");
        try {
            cursor = context.getContentResolver().query(
                    contentUri, COLUMNS, builder.toString(), selArgs, null);
            ret = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                ret.add(readUser(cursor));
            }            
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return ret;
    }

    /**
     * Narrow projection used when only the row id, USERID and friend status are needed, as in
     * loadUserRowMap and loadUserIds.
     */
    private static final String[] ID_USERID_IDENTITY_COLUMNS = {
        "_id",
        "USERID",
        "IDENTITY",
    };
    
    /**
     * Lightweight holder for one stored row's _id, USERID and IDENTITY. It is used by syncUsers to
     * decide between update and insert and to target removals by _id.
     */
    private static class UserRow {
        private int id;
        private String userId;
        private int identity;
    }

    /**
     * Loads every stored row for the owner, of any IDENTITY, into a map keyed by USERID. If two
     * rows shared a USERID, the later row read would replace the earlier one. The method returns
     * null when the query fails, and callers treat that as "do not write".
     */
    private static Map<String, UserRow> loadUserRowMap(Context context, String userId) {
        final Uri contentUri = getContentUri(context, userId);
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    contentUri, ID_USERID_IDENTITY_COLUMNS, null, null, null);
            final Map<String, UserRow> ret = new HashMap<>(cursor.getCount());
            final int indexOfId = cursor.getColumnIndex("_id");
            final int indexOfUserId = cursor.getColumnIndex("USERID");
            final int indexOfIdentity = cursor.getColumnIndex("IDENTITY");
            while (cursor.moveToNext()) {
                final UserRow row = new UserRow();
                row.id = cursor.getInt(indexOfId);
                row.userId = cursor.getString(indexOfUserId);
                row.identity = cursor.getInt(indexOfIdentity);
                ret.put(row.userId, row);
            }
            return ret;
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Collects the USERID of every friend row (IDENTITY 0) in cursor order. The method returns
     * null on failure.
     */
    private static List<String> loadUserIds(Context context, String userId) {
        final Uri contentUri = getContentUri(context, userId);
        Cursor cursor = null;
        try {
            final String[] sel = { String.valueOf(0) };
            cursor = context.getContentResolver().query(contentUri, ID_USERID_IDENTITY_COLUMNS,
                    "IDENTITY = ?", sel, null);
            final List<String> ret = new ArrayList<>(cursor.getCount());
            final int indexOfUserId = cursor.getColumnIndex("USERID");
            while (cursor.moveToNext()) {
                final String userTempId = cursor.getString(indexOfUserId);
                ret.add(userTempId);
            }
            return ret;
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Selects rows with IDENTITY 1 whose LOOKUPKEY is neither NULL nor the empty string bound as
     * the second argument. It returns them keyed by LOOKUPKEY, each holding only the user id and
     * name.
     */
    public static Map<String, User> getFriendMapByLookupKey(Context context, String userId){
        Cursor cursor = null;
        String[] projection = {"_id", "LOOKUPKEY", "USERNAME", "USERID"};
        String[] sel = { String.valueOf(1), ""};
        final Uri contentUri = getContentUri(context, userId);
        Map<String, User>users = null;
        try {
            {
                cursor = context.getContentResolver().query(contentUri, projection,
                        "IDENTITY =? AND ( LOOKUPKEY IS NOT NULL AND  LOOKUPKEY <>? )", sel, null);
                final int indexOfUserId = cursor.getColumnIndex("USERID");
                final int indexOfLookupkey = cursor.getColumnIndex("LOOKUPKEY");
                final int indexOfUserName = cursor.getColumnIndex("USERNAME");
                users = new HashMap<>();

                while (cursor.moveToNext()) {
                    User user = new User();
                    user.setUserId(cursor.getString(indexOfUserId));
                    user.setUserName(cursor.getString(indexOfUserName));
                    // Rows that share a lookup key collapse into one map entry, and the last row
                    // read wins. The map is null only if the query fails.
                    users.put(cursor.getString(indexOfLookupkey),user);
                }

            }


        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return users;
    }

    /**
     * Same mapping as getFriendMapByLookupKey, but restricted to rows with IDENTITY 1 whose
     * LOOKUPKEY equals the given key. The result therefore has at most one entry.
     */
    public static Map<String, User> getUserMapByLookupKey(Context context, String userId,String lookupKey){
        Cursor cursor = null;
        String[] projection = {"_id", "LOOKUPKEY", "USERNAME", "USERID"};
        String[] sel = { String.valueOf(1),lookupKey};
        final Uri contentUri = getContentUri(context, userId);
        Map<String, User>users = null;
        try {
            {
                cursor = context.getContentResolver().query(contentUri, projection,
                        "IDENTITY =? AND  LOOKUPKEY= ? ", sel, null);
                final int indexOfUserId = cursor.getColumnIndex("USERID");
                final int indexOfLookupkey = cursor.getColumnIndex("LOOKUPKEY");
                final int indexOfUserName = cursor.getColumnIndex("USERNAME");
                users = new HashMap<>();

                while (cursor.moveToNext()) {
                    User user = new User();
                    user.setUserId(cursor.getString(indexOfUserId));
                    user.setUserName(cursor.getString(indexOfUserName));
                    users.put(cursor.getString(indexOfLookupkey),user);
                }

            }


        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return users;
    }

    
    /**
     * The selection arguments list the phone number first to match the placeholder order. The
     * method returns true if at least one friend row has this number.
     */
    public static boolean existsByPhoneNumber(Context context, String userId, String phoneNumber) {
        final String[] proj = new String[]{ "_id" };
        final String[] sel = { phoneNumber, String.valueOf(0) };
        Cursor cursor = null;
        boolean ret = false;
        try {
            final Uri contentUri = getContentUri(context, userId);
            cursor = context.getContentResolver().query(contentUri, proj,
                    "PHONENUMBER = ? AND IDENTITY = ?", sel, null);
            final int indexOfId = cursor.getColumnIndex("_id");
            ret = cursor.moveToNext();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return ret;
    }

    /**
     * The owner counts as their own friend without a query. Otherwise the method returns true only
     * when a row with this USERID has IDENTITY 0.
     */
    public static boolean hasFriend(Context context, String userId, String accountId) {
        if (accountId == null || userId == null) return false;
        if (accountId.equals(userId)) return true;
        final String[] proj = new String[]{ "_id", "USERID", "IDENTITY" };
        final String[] sel = { accountId, String.valueOf(0) };
        Cursor cursor = null;
        boolean ret = false;
        try {
            final Uri contentUri = getContentUri(context, userId);
            cursor = context.getContentResolver().query(contentUri, proj,
                    "USERID = ? AND IDENTITY = ?", sel, null);
            ret = cursor.moveToNext();
        } catch (Exception t) {
            t.printStackTrace();
        }
        finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return ret;
    }

    /**
     * Uses the friend-only phone lookup and returns that row's USERNAME, or null when no friend
     * has this number.
     */
    public static String getNameByPhoneNumber(Context context, String userId, String phoneNumber) {
        final ContactUser user = findByPhoneNumber(context, userId, phoneNumber);
        if (user != null) {
            return user.getUser().getUserName();
        }
        return null;
    }

    /**
     * Updates USERNAME on every row with this USERID, with no IDENTITY filter. SPELLKEY and
     * SPELLCHAR are left as they were.
     */
    public static void updateUserName(Context context,
                                      String userId,
                                      String accountId,
                                      String userName) {
        final ContentValues values = new ContentValues();
        try {
            values.put("USERNAME", userName);
            final String[] sel = { accountId };
            final Uri contentUri = getContentUri(context, userId);
            context.getContentResolver().update(contentUri, values, "USERID =?", sel);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Writes the remark and recomputes SPELLKEY so that sorting follows the name the owner sees.
     * USERNAME is only overwritten when a name is given. The method returns true when at least one
     * row changed.
     */
    public static boolean updateRemark(Context context,
                                            String userId,
                                            String accountId,
                                            String userName,
                                            String remark) {
        try {
            final ContentValues values = new ContentValues();
            values.put("REMARK", remark);
            if (userName != null) {
                values.put("USERNAME", userName);
            }
            // The remark wins when it is non-empty, and otherwise the user name is used. For
            // example, a remark of "Boss" is converted to pinyin, while an empty remark with the
            // name "bob" converts "bob" instead.
            values.put("SPELLKEY", PinyinUtil.toPinyin(!TextUtils.isEmpty(remark) ? remark : userName));

            final String[] sel = {accountId};
            final Uri contentUri = getContentUri(context, userId);
            int n = context.getContentResolver().update(contentUri, values, "USERID = ?", sel);
            return n > 0;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return false;
    }

    /**
     * Sets IDENTITY 0 on the rows with this USERID and returns how many changed. The result is 0
     * when no row exists, because this method never inserts, or when the update fails.
     */
    public static synchronized int markAsFriend(Context context, String userId, String accountId) {
        final ContentValues values = new ContentValues();
        int ret = 0;
        try {
            values.put("IDENTITY", 0);
            final String[] sel = { accountId };
            final Uri contentUri = getContentUri(context, userId);
            ret = context.getContentResolver().update(contentUri, values, "USERID = ?", sel);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return ret;
    }

    /**
     * The counterpart of markAsFriend: it sets IDENTITY 1 and returns the changed-row count. It
     * returns 0 on failure.
     */
    public static synchronized int markAsRemoved(Context context, String userId, String accountId) {
        final ContentValues values = new ContentValues();
        int ret = 0;
        try {
            values.put("IDENTITY", 1);
            final String[] sel = { accountId };
            final Uri contentUri = getContentUri(context, userId);
            ret = context.getContentResolver().update(contentUri, values, "USERID = ? ", sel);
        } catch (Exception t) {
            t.printStackTrace();
        }
        return ret;
    }

    /**
     * A null selection matches every row under the owner's URI, so all stored users become
     * non-friends. The method returns the number of rows changed, or 0 on failure.
     */
    public static synchronized int markAllRemoved(Context context, String userId) {
        try {
            final ContentValues values = new ContentValues();
            values.put("IDENTITY", 1);
            final Uri contentUri = getContentUri(context, userId);
            final int n = context.getContentResolver().update(contentUri, values, null, null);
            return n;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return 0;
    }
    
    /**
     * Returns the PHONENUMBER of the first friend row with this USERID. It returns null for
     * non-friends, for unknown ids and on failure.
     */
    public static String getPhoneNumberByUserId(Context context, String userId, String account) {        
        final String[] proj = new String[]{ "_id", "PHONENUMBER" };
        final String[] sel = { account, String.valueOf(0) };
        Cursor cursor = null;
        String ret = null;
        try {
            final Uri contentUri = getContentUri(context, userId);
            cursor = context.getContentResolver().query(contentUri, proj,
                    "USERID = ? AND IDENTITY = ? ", sel, null);
            if (cursor.moveToNext()) {
                final int indexOfPhoneNumber = cursor.getColumnIndex("PHONENUMBER");
                final String phoneNumber = cursor.getString(indexOfPhoneNumber);
                ret = phoneNumber;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return ret;
    }

    /**
     * Returns the stored USERNAME of the first friend row with this USERID, or null otherwise.
     */
    public static String getUserNameById(Context context, String userId, String account) {        
        final String[] proj = new String[]{ "_id", "USERID", "USERNAME" };
        final String[] sel = { account, String.valueOf(0) };
        Cursor cursor = null;
        String ret = null;
        try {
            final Uri contentUri = getContentUri(context, userId);
            cursor = context.getContentResolver().query(contentUri, proj,
                    "USERID = ? AND IDENTITY = ?", sel, null);
            if (cursor.moveToFirst()) {
                final int indexOfUserName = cursor.getColumnIndex("USERNAME");
                final String userName = cursor.getString(indexOfUserName);
                ret = userName;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return ret;
    }

    /**
     * Loads the full ContactUser for this USERID only when that row is a friend (IDENTITY 0).
     * Otherwise it returns null.
     */
    public static ContactUser findFriendByUserId(Context context,
                                                 String userId,
                                                 String accountId) {
        final String[] sel = { accountId, String.valueOf(0) };
        final Uri contentUri = getContentUri(context, userId);
        Cursor cursor = null;
        ContactUser user = null;
        try {
            cursor = context.getContentResolver().query(
                    contentUri,
                    COLUMNS,
                    "USERID = ? AND IDENTITY = ?",
                    sel, null);
            if (cursor != null && cursor.moveToFirst()) {
                user = readUser(cursor);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return user;
    }

    /**
     * Maps the cursor's current row onto a new ContactUser. The cursor must already be positioned
     * on a row and must carry the COLUMNS projection, because every index is looked up by name.
     * The column names do not match the field names: _id maps to the contact id, CONTACTID to the
     * join time, SPELLCHAR to the sort key, SORTKEY to the pinyin, LOOKUPKEY to the group and
     * IDENTITY to the relation.
     */
    public static ContactUser readUser(Cursor cursor) {
        final int indexOfAutoID = cursor.getColumnIndex("_id");
        final int indexOfUserId = cursor.getColumnIndex("USERID");
        final int indexOfUserName = cursor.getColumnIndex("USERNAME");
        final int indexOfSpellChar = cursor.getColumnIndex("SPELLCHAR");
        final int indexOfContactId = cursor.getColumnIndex("CONTACTID");
        final int indexOfPhoneNumber = cursor.getColumnIndex("PHONENUMBER");
        final int indexOfInterest = cursor.getColumnIndex("INTEREST");


        final int indexOfArea = cursor.getColumnIndex("AREA");
        final int indexOfAreaCode = cursor.getColumnIndex("AREACODE");

        final int indexOfUserPortraitUrl = cursor.getColumnIndex("PORTRAITURL");
        final int indexOfUserPortraitUrlSmall = cursor.getColumnIndex("PORTRAITURLSMALL");
        final int indexOfUserPortraitUrlTemp = cursor.getColumnIndex("INTEREST_ID");
        final int indexOfUserGender = cursor.getColumnIndex("GENDER");
        final int indexOfUserIntro = cursor.getColumnIndex("INTRODUCE");
        final int indexOfUserSortKey = cursor.getColumnIndex("SORTKEY");
        final int indexOfUserLookupKey = cursor.getColumnIndex("LOOKUPKEY");

        final int indexOfUserContactId = cursor.getColumnIndex("CONTACTID");
        final int indexOfUserSpellchar = cursor.getColumnIndex("SPELLCHAR");
        final int indexOfUserIdentity = cursor.getColumnIndex("IDENTITY");

        final int indexOfUserAlbumId
                = cursor.getColumnIndex("ALBUMID");


        final int indexExpLevel = cursor.getColumnIndex("EXTCOL1");

        final int indexOfUserBackground = cursor.getColumnIndex("BACKGROUND");

        final int indexOfRemark = cursor.getColumnIndex("REMARK");

        ContactUser user = new ContactUser();
        user.setContactId(cursor.getInt(indexOfAutoID));
        final String userName = cursor.getString(indexOfUserName);
        user.getUser().setUserId(cursor.getString(indexOfUserId));
        user.getUser().setUserName(userName);

        user.setSortKey(cursor.getString(indexOfSpellChar));
        user.setJoinTime(cursor.getInt(indexOfContactId));
        user.getUser().setTelnumber(cursor.getString(indexOfPhoneNumber));
        user.getUser().setMeData(cursor.getString(indexOfUserIntro));
        user.getUser().setArea(cursor.getString(indexOfArea));
        user.getUser().setAreaCode(cursor.getString(indexOfAreaCode));
        user.getUser().setInterest(cursor.getString(indexOfInterest));
        user.getUser().setUserIconUrl(cursor.getString(indexOfUserPortraitUrl));
        user.getUser().setUserIconUrlSmall(cursor.getString(indexOfUserPortraitUrlSmall));
        user.getUser().setGender(cursor.getString(indexOfUserGender));

        user.getUser().setAlbumId(cursor.getString(indexOfUserAlbumId));

        // A NULL EXTCOL1 leaves the user's experience level at whatever ContactUser starts with,
        // instead of reading NULL as 0.
        if (!cursor.isNull(indexExpLevel)) {
            user.getUser().setExpLevel(cursor.getInt(indexExpLevel));
        }

        user.getUser().setUserBgUrl(cursor.getString(indexOfUserBackground));
        user.getUser().setRemark(cursor.getString(indexOfRemark));

        // The relation mirrors IDENTITY, so 0 marks a friend. saveUser relies on this value to
        // refuse overwriting friends.
        user.setRelation(cursor.getInt(indexOfUserIdentity));
        user.setGroup(cursor.getString(indexOfUserLookupKey));
        // These two setters run a second time. The values from these later calls are the ones the
        // returned user keeps, and the join time is read here as a long.
        user.setSortKey(cursor.getString(indexOfUserSpellchar));
        user.setJoinTime(cursor.getLong(indexOfUserContactId));
        user.setPinyin(cursor.getString(indexOfUserSortKey));

        return user;
    }

    /**
     * Finds a row by USERID whatever its IDENTITY. saveUser and upsertUser use it to choose
     * between update and insert.
     */
    public static ContactUser findUserById(Context context, String userId, String accountId ) {
        final String[] sel = { accountId};
        ContactUser user = null;
        Cursor cursor = null;
        try {
            final Uri contentUri = getContentUri(context, userId);
            cursor = context.getContentResolver().query(
                    contentUri,
                    COLUMNS,
                    "USERID = ?" ,
                    sel, null);
            if (cursor.moveToFirst()) {
                user = readUser(cursor);
            }
            // The cursor is closed as soon as it has been read. The finally block only closes it
            // again if an exception skipped this line.
            cursor.close();
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return user;
    }

    /**
     * Reads just the small portrait URL for this USERID, of any IDENTITY, under the owner's table.
     * It returns null when no row matches.
     */
    public static String getPortraitUrlSmall(Context context, String myUserId, String userId) {
        final String[] proj = new String[]{ "PORTRAITURLSMALL" };
        final String[] sel = { userId };
        String portraitUrlSmall = null;
         Cursor cursor = null;
        try {
            final Uri contentUri = getContentUri(context, myUserId);
            cursor = context.getContentResolver().query(
                    contentUri,
                    proj,
                    "USERID = ? " ,
                    sel, null);
            final int indexOfUserIcon = cursor.getColumnIndex("PORTRAITURLSMALL");
            if (cursor.moveToFirst()) {
                portraitUrlSmall = cursor.getString(indexOfUserIcon);
            }
            cursor.close();
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return portraitUrlSmall;
    }

    /**
     * Returns true when a row with this USERID exists and has IDENTITY 1, meaning a stored user
     * who is not a friend.
     */
    public static boolean existsRemovedUser(Context context, String userId, String accountId) {
        final Uri contentUri = getContentUri(context, userId);
        final String[] sel = { accountId, String.valueOf(1) };
        Cursor cursor = null;
        boolean ret = false;
        try {
            cursor = context.getContentResolver().query(
                    contentUri, NoteContract.ID_PROJECTION,
                    "USERID = ? AND IDENTITY = ?", sel, null);            
            ret = cursor.moveToNext();
            cursor.close();
        } catch (Throwable t) {
            t.printStackTrace();
        } finally{
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return ret;
    }

    public static synchronized boolean saveUser(Context context, String userId, ContactUser user) {
        // A stored friend (relation 0) is never overwritten here, and the method returns false.
        // Anything else is written with IDENTITY 1.
        ContactUser localUser = findUserById(context,userId,user.getUserName());
        if (localUser != null && localUser.getRelation() == 0) {
            return false;
        }
        final Uri uri = getContentUri(context, userId);
        final ContentValues values = buildValues(userId, user, 1);
        try{
            // An existing row is targeted by its _id, which readUser placed in the contact id. A
            // new row is inserted with the USERID that buildValues set.
            if (localUser != null)
                context.getContentResolver().update(uri,values," _id=? ",new String[]{String.valueOf(localUser.getContactId())});
            else
                context.getContentResolver().insert(uri, values);
            return true;
        }catch (Throwable e){
            e.printStackTrace();
        }
        return false;
    }
    
    /**
     * Produces a complete row for a direct insert or update. It sets USERID and the given
     * IDENTITY, and writes explicit NULLs for a missing group or pinyin, so an update clears those
     * columns instead of keeping their old values.
     */
    private static ContentValues buildValues(String userId, ContactUser user, int status) {
        final ContentValues values = toContentValues(userId, user);
        values.put("USERID", user.getUserName() );
        values.put("IDENTITY", status);

        if (user.getPinyin() != null) {
            values.put("SORTKEY", user.getPinyin());
        }
        if (user.getGroup() != null) {
            values.put("LOOKUPKEY", user.getGroup());
        } else {
            values.putNull("LOOKUPKEY");
        }
        // The join time is stored in CONTACTID, which readUser reads back as a long.
        values.put("CONTACTID",  user.getJoinTime());

        // SORTKEY ends up as the pinyin when present and NULL otherwise. This final branch decides
        // the stored value.
        if (user.getPinyin() != null) {
            values.put("SORTKEY", user.getPinyin());
        } else {
            values.putNull("SORTKEY");
        }

        return values;
    }

    /**
     * Builds the shared profile columns that every write path uses. Most optional fields are
     * written as explicit NULLs, so an update clears them when the source lacks them. USERID and
     * IDENTITY are left for callers to add.
     */
    private static ContentValues toContentValues(String userId, ContactUser user) {
        final ContentValues values = new ContentValues();
        values.put("USERNAME", user.getUser().getUserName());
        // Sorting follows the remark when it is non-empty and falls back to the user name, the
        // same rule updateRemark applies.
        String spell = user.getUser().getRemark();
        if (TextUtils.isEmpty(spell)) {
            spell = user.getUser().getUserName();
        }
        final String spellKey = PinyinUtil.toPinyin(spell);
        values.put("SPELLKEY", PinyinUtil.toPinyin(spell));
        // SPELLCHAR is the upper-cased first letter of the pinyin key when that letter is between
        // A and Z, and "#" otherwise. Example: a key starting with "zh" stores "Z". A key starting
        // with a digit, or an empty key, stores "#".
        char c = '#';
        if (!TextUtils.isEmpty(spellKey)) {
            int ch = spellKey.toUpperCase().charAt(0);
            if (ch >= 'A' && ch <= 'Z') {
                c = (char) ch;
            }
        }
        values.put("SPELLCHAR", String.valueOf(c));
        if (user.getUser().getArea() != null) {
            values.put("AREA", user.getUser().getArea());
        } else {
            values.putNull("AREA");
        }
        if (user.getUser().getAreaCode() != null) {
            values.put("AREACODE", user.getUser().getAreaCode());
        } else {
            values.putNull("AREACODE");
        }
        if (user.getUser().getGender() != null) {
            values.put("GENDER", user.getUser().getGender());
        } else {
            values.putNull("GENDER");
        }

        if (user.getUser().getTelnumber() != null) {
            values.put("PHONENUMBER", user.getUser().getTelnumber());
        } else {
            values.putNull("PHONENUMBER");
        }
        if (user.getUser().getUserIconUrl() != null) {
            values.put("PORTRAITURL", user.getUser().getUserIconUrl());
        } else {
            values.putNull("PORTRAITURL");
        }
        if (user.getUser().getUserIconUrlSmall() != null) {
            values.put("PORTRAITURLSMALL", user.getUser().getUserIconUrlSmall());
        } else {
            values.putNull("PORTRAITURLSMALL");
        }

        values.put("ALBUMID", user.getUser().getAlbumId());

        values.put("EXTCOL1", user.getUser().getExpLevel());
        if (user.getUser().getMeData() != null) {
            values.put("INTRODUCE", user.getUser().getMeData());
        } else {
            values.putNull("INTRODUCE");
        }
        if (user.getUser().getInterest() != null) {
            values.put("INTEREST", user.getUser().getInterest());
        } else {
            values.putNull("INTEREST");
        }
        // INTEREST_ID receives the same interest value as INTEREST. readUser does not read this
        // column back.
        values.put("INTEREST_ID", user.getUser().getInterest());
        if (user.getUser().getUserBgUrl() != null) {
            values.put("BACKGROUND", user.getUser().getUserBgUrl());
        } else {
            values.putNull("BACKGROUND");
        }

        if (user.getUser().getRemark() != null) {
            values.put("REMARK", user.getUser().getRemark());
        } else {
            values.putNull("REMARK");
        }
        return values;
    }

    /**
     * Unlike saveUser, this writes whatever relation the caller's user carries and also overwrites
     * existing friend rows. The row is still matched by the _id found through findUserById.
     */
    public static boolean upsertUser(Context context, String userId, ContactUser user) {
        final ContentValues values = buildValues(userId, user, user.getRelation());

        ContactUser localUser = findUserById(context,userId,user.getUserName());
        try{
            final Uri uri = getContentUri(context, userId);
            if (localUser != null)
                context.getContentResolver().update(uri,values,"_id=?",new String[]{String.valueOf(localUser.getContactId())});
            else
                context.getContentResolver().insert(uri, values);
            return true;
        }catch (Throwable e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The owner counts as having a lookup key without a query. For anyone else, the method returns
     * true only if their friend row has a non-empty LOOKUPKEY.
     */
    public static boolean hasLookupKey(Context context, String userId, String accountId) {
        if (accountId == null || userId == null) {
            return false;
        }
        if (accountId.equals(userId)) {
            return true;
        }
        final String[] proj = new String[]{ "LOOKUPKEY" };
        final String[] sel = { accountId, String.valueOf(0) };
        Cursor cursor = null;
        boolean ret = false;
        try {
            final Uri contentUri = getContentUri(context, userId);
            cursor = context.getContentResolver().query(contentUri, proj,
                    "USERID = ? AND IDENTITY = ?", sel, null);
            if (cursor.moveToFirst()) {
                final String lookupKey = cursor.getString(cursor.getColumnIndex("LOOKUPKEY"));
                if( !TextUtils.isEmpty(lookupKey))
                    ret = true;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return ret;
    }

    /**
     * Returns null when either id is empty. Otherwise it queries only the friend row for this
     * USERID.
     */
    public static String getDisplayName(Context context, String userId, String accountId) {
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(accountId) )
            return  null;
        final String[] proj = new String[]{
                "_id",
                "USERID",
                "USERNAME",
                "LOOKUPKEY",
                "REMARK"
        };
        final String[] sel = {accountId, String.valueOf(0)};
        Cursor cursor = null;
        String ret = null;
        try {
            final Uri contentUri = getContentUri(context, userId);
            cursor = context.getContentResolver().query(contentUri, proj,
                    "USERID = ? AND IDENTITY = ?", sel, null);

            int indexOfUserName = cursor.getColumnIndex("USERNAME");

            int indexOfUserLookupKey = cursor.getColumnIndex("LOOKUPKEY");
            int indexOfRemark = cursor.getColumnIndex("REMARK");

            // The stored USERNAME is returned only when the friend row exists and its REMARK is
            // empty. When a remark is set, or no friend row matches, the result is null.
            if (cursor.moveToNext() && TextUtils.isEmpty(cursor.getString(indexOfRemark)) ) {
                ret = cursor.getString(indexOfUserName);
            } else {
                cursor.close();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return ret;
    }
}
