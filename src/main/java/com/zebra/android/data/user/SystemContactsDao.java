/*
 * Reads and writes contact rows through the content provider whose authority comes from
 * UserContentProvider, addressing one table at a time through the URI that buildSystemContactsUri
 * builds. applyContactChanges turns lists of deletions, additions and changes into
 * ContentProviderOperations and applies them in batches, with toContentValues mapping each Contact
 * field onto a provider column. The two query methods read rows back with the reverse mapping and
 * key the results by the PHONENUMBERID column. Each method except buildSystemContactsUri catches
 * every Throwable, so callers see a failure as false or null rather than as an exception.
 */
package com.zebra.android.data.user;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.zebra.android.bo.Contact;

import hk.taldazo.common.data.NoteContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds no state; every member is static, so the only shared lock is the class monitor taken by
 * applyContactChanges.
 */
public class SystemContactsDao {
    /**
     * Combines the provider authority, the caller's table name and the fixed child segment
     * "systemcontacts"; all other methods here go through this URI.
     */
    public static Uri buildSystemContactsUri(Context context, String tableName) {
        return NoteContract.buildChildUri(UserContentProvider.getAuthority(context), tableName, "systemcontacts");
    }

    /**
     * Being static synchronized, concurrent calls run one after another, and it returns true only
     * when every batch was applied without any Throwable.
     */
    public static synchronized boolean applyContactChanges(Context context, String tableName,
                                                           List<Contact> addList, List<Contact> alterList, List<String> delList) {
        boolean success;
        try {
            Uri destUri = buildSystemContactsUri(context, tableName);
            // The size given here is only the starting capacity; the list grows past it as inserts
            // and updates are queued.
            ArrayList<ContentProviderOperation> operations = new ArrayList<>(delList.size());

            // 删除
            if (delList != null && delList.size() > 0) {
                // Builds one WHERE clause for all deletions, with the ids written straight into
                // the text; for example ["5"] gives PHONENUMBERID=5 and ["5","7","9"] gives
                // PHONENUMBERID IN (5,7,9).
                StringBuilder sb = new StringBuilder();
                sb.append("PHONENUMBERID");
                if (delList.size() == 1) {
                    sb.append("=").append(delList.get(0));
                } else {
                    sb.append(" IN (");
                    for (int i = 0; i < delList.size(); i++) {
                        if (i > 0) {
                            sb.append(",");
                        }
                        sb.append(delList.get(i));
                    }
                    sb.append(")");
                }
                // Selection arguments are null because the ids are already part of the selection
                // string, so a single delete operation removes every listed row.
                operations.add(ContentProviderOperation.newDelete(destUri)
                        .withSelection(sb.toString(), null)
                        .build());
            }

            // 添加
            for (Contact addPhone : addList) {
                // Inserts pass false so the PHONENUMBERID key column is filled from the contact's
                // created time.
                ContentValues cv = toContentValues(addPhone, false);
                operations.add(ContentProviderOperation.newInsert(destUri).withValues(cv).build());
                // The batch is sent once it holds 161 operations; with one queued delete and 400
                // additions, it is sent after the 160th and the 321st addition, and the remaining
                // 79 wait for later operations or the final flush.
                if (operations.size() > 160) {
                    context.getContentResolver().applyBatch(UserContentProvider.getAuthority(context), operations);
                    operations.clear();
                }
            }

            // 修改
            if (alterList.size() > 0) {
                for (Contact alterPhone : alterList) {
                    // Updates pass true, so PHONENUMBERID is left out of the values and the row's
                    // key stays as it was.
                    ContentValues cv = toContentValues(alterPhone, true);
                    // The row to change is found by matching PHONENUMBERID against the contact's
                    // created time, the same value an insert stores in that column.
                    operations.add(ContentProviderOperation
                            .newUpdate(destUri)
                            .withValues(cv)
                            .withSelection("PHONENUMBERID=?", new String[]{String.valueOf(alterPhone.getCreatedTime())})
                            .build()
                    );
                    // Uses the same 161-operation threshold as the insert loop, counting the
                    // operations that loop left queued.
                    if (operations.size() > 160) {
                        context.getContentResolver().applyBatch(UserContentProvider.getAuthority(context), operations);
                        operations.clear();
                    }
                }
            }

            // Sends whatever is left after the loops; when nothing was queued, no applyBatch call
            // is made.
            if (operations.size() > 0) {
                context.getContentResolver().applyBatch(UserContentProvider.getAuthority(context), operations);
            }
            success = true;
        } catch (Throwable e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    /**
     * Maps Contact getters to provider columns exactly as queryAllContacts and queryZebraContacts
     * map them back, so a column changed here has to be changed in both readers too.
     */
    private static ContentValues toContentValues(Contact contact, boolean isUpdate) {
        ContentValues cv = new ContentValues();
        cv.put("PHONENUMBER", contact.getNumber());
        cv.put("PHONENUMBERORIGIN", contact.getTag());
        if (!isUpdate) {
            cv.put("PHONENUMBERID", contact.getCreatedTime());
        }
        cv.put("USERNAME", contact.getName());
        cv.put("lookupkey", contact.getCompany());
        cv.put("spellchar", contact.getEmail());
        // An empty or null value here and in the five checks below is written as SQL NULL rather
        // than as an empty string.
        if (TextUtils.isEmpty(contact.getAvatar())) {
            cv.putNull("sort_key");
        } else {
            cv.put("sort_key", contact.getAvatar());
        }
        // CONTACTID is written from the updated time and read back with getInt into
        // setUpdatedTime.
        cv.put("CONTACTID", contact.getUpdatedTime());

        if (TextUtils.isEmpty(contact.getNote())) {
            // A contact with an empty note gets a NULL ZEBRAUSERID, which keeps the row out of
            // queryZebraContacts.
            cv.putNull("ZEBRAUSERID");
        } else {
            cv.put("ZEBRAUSERID", contact.getNote());
        }
        if (TextUtils.isEmpty(contact.getAddress())) {
            cv.putNull("ZEBRAUSERNAME");
        } else {
            cv.put("ZEBRAUSERNAME", contact.getAddress());
        }
        if (TextUtils.isEmpty(contact.getNickname())) {
            cv.putNull("ZEBRAUSERNUMBER");
        } else {
            cv.put("ZEBRAUSERNUMBER", contact.getNickname());
        }
        if (TextUtils.isEmpty(contact.getTitle())) {
            cv.putNull("portraiturl");
        } else {
            cv.put("portraiturl", contact.getTitle());
        }
        if (TextUtils.isEmpty(contact.getDepartment())) {
            cv.putNull("potraitthumbnailurl");
        } else {
            cv.put("potraitthumbnailurl", contact.getDepartment());
        }
        return cv;
    }

    /**
     * 查询所有联系人，以PHONENUMBERID为键
     */
    public static Map<String, Contact> queryAllContacts(Context context, String tableName) {
        Cursor cursor = null;
        try {
            Uri destUri = buildSystemContactsUri(context, tableName);
            // Null projection and selection ask for every column of every row in the table.
            cursor = context.getContentResolver().query(destUri, null, null, null, null);
            int phoneNumberIdIndex;
            int phoneNumberIndex;
            int convertPhoneNumberIndex;
            int userNameIndex;
            int lookUpKeyIndex;
            int sortKeyIndex;
            int contactIdIndex;
            int spellCharIndex;
            int zebraUserId;
            int zebraUserName;
            int zebraUserNumber;
            int portraitUrl;
            int portraitThumbnailUrl;
            Map<String, Contact> contactMap;
            // getColumnIndex gives -1 for a column the cursor lacks, and the index lookups are
            // done once before the loop rather than for each row.
            if (cursor != null) {
                phoneNumberIndex = cursor.getColumnIndex("PHONENUMBER");
                convertPhoneNumberIndex = cursor.getColumnIndex("PHONENUMBERORIGIN");
                userNameIndex = cursor.getColumnIndex("USERNAME");
                lookUpKeyIndex = cursor.getColumnIndex("lookupkey");
                sortKeyIndex = cursor.getColumnIndex("sort_key");
                contactIdIndex = cursor.getColumnIndex("CONTACTID");
                spellCharIndex = cursor.getColumnIndex("spellchar");
                phoneNumberIdIndex = cursor.getColumnIndex("PHONENUMBERID");
                zebraUserId = cursor.getColumnIndex("ZEBRAUSERID");
                zebraUserName = cursor.getColumnIndex("ZEBRAUSERNAME");
                zebraUserNumber = cursor.getColumnIndex("ZEBRAUSERNUMBER");
                portraitUrl = cursor.getColumnIndex("portraiturl");
                portraitThumbnailUrl = cursor.getColumnIndex("potraitthumbnailurl");
                // Sizes the map from the row count; a table with no rows gives an empty map, while
                // a null cursor gives null below.
                contactMap = new HashMap<>(cursor.getCount());
            } else {
                return null;
            }

            while (cursor.moveToNext()) {
                // The key is PHONENUMBERID read as an int and turned back into text, so it holds
                // the integer's decimal form.
                int createdTime = cursor.getInt(phoneNumberIdIndex);
                Contact contact = new Contact();
                contact.setCreatedTime(createdTime);
                contact.setNumber(cursor.getString(phoneNumberIndex));
                contact.setTag(cursor.getString(convertPhoneNumberIndex));
                contact.setUpdatedTime(cursor.getInt(contactIdIndex));
                contact.setName(cursor.getString(userNameIndex));
                contact.setCompany(cursor.getString(lookUpKeyIndex));
                contact.setAvatar(cursor.getString(sortKeyIndex));
                contact.setEmail(cursor.getString(spellCharIndex));

                contact.setNote(cursor.getString(zebraUserId));
                contact.setAddress(cursor.getString(zebraUserName));
                contact.setNickname(cursor.getString(zebraUserNumber));
                contact.setTitle(cursor.getString(portraitUrl));
                contact.setDepartment(cursor.getString(portraitThumbnailUrl));
                // Rows sharing a PHONENUMBERID keep only the last one read, because put replaces
                // the earlier entry.
                contactMap.put(String.valueOf(createdTime), contact);
            }

            // Closes on the normal path; the finally block checks isClosed so the cursor is not
            // closed twice, and it still closes the cursor when an exception skips this line.
            cursor.close();

            return contactMap;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * 查询ZEBRAUSERID不为空的联系人，以PHONENUMBERID为键
     */
    public static Map<String, Contact> queryZebraContacts(Context context, String queryString) {
        Cursor cursor = null;
        try {
            // The queryString argument is used as the table name, the same as tableName in
            // queryAllContacts.
            Uri destUri = buildSystemContactsUri(context, queryString);
            // Only rows whose ZEBRAUSERID is non-null are returned; the columns and the row
            // mapping are otherwise the same as in queryAllContacts.
            cursor = context.getContentResolver().query(destUri, null, "ZEBRAUSERID IS NOT NULL", null, null);
            int phoneNumberIdIndex;
            int phoneNumberIndex;
            int convertPhoneNumberIndex;
            int userNameIndex;
            int lookUpKeyIndex;
            int sortKeyIndex;
            int contactIdIndex;
            int spellCharIndex;
            int zebraUserId;
            int zebraUserName;
            int zebraUserNumber;
            int portraitUrl;
            int portraitThumbnailUrl;
            Map<String, Contact> contactMap;
            if (cursor != null) {
                phoneNumberIndex = cursor.getColumnIndex("PHONENUMBER");
                convertPhoneNumberIndex = cursor.getColumnIndex("PHONENUMBERORIGIN");
                userNameIndex = cursor.getColumnIndex("USERNAME");
                lookUpKeyIndex = cursor.getColumnIndex("lookupkey");
                sortKeyIndex = cursor.getColumnIndex("sort_key");
                contactIdIndex = cursor.getColumnIndex("CONTACTID");
                spellCharIndex = cursor.getColumnIndex("spellchar");
                phoneNumberIdIndex = cursor.getColumnIndex("PHONENUMBERID");
                zebraUserId = cursor.getColumnIndex("ZEBRAUSERID");
                zebraUserName = cursor.getColumnIndex("ZEBRAUSERNAME");
                zebraUserNumber = cursor.getColumnIndex("ZEBRAUSERNUMBER");
                portraitUrl = cursor.getColumnIndex("portraiturl");
                portraitThumbnailUrl = cursor.getColumnIndex("potraitthumbnailurl");
                contactMap = new HashMap<>(cursor.getCount());
            } else {
                return null;
            }

            while (cursor.moveToNext()) {
                // Unlike queryAllContacts, the key is the column's text as the cursor returns it,
                // while the contact's created time below is read from the same column as an int.
                String createdTime = cursor.getString(phoneNumberIdIndex);
                Contact contact = new Contact();
                contact.setCreatedTime(cursor.getInt(phoneNumberIdIndex));
                contact.setNumber(cursor.getString(phoneNumberIndex));
                contact.setTag(cursor.getString(convertPhoneNumberIndex));
                contact.setUpdatedTime(cursor.getInt(contactIdIndex));
                contact.setName(cursor.getString(userNameIndex));
                contact.setCompany(cursor.getString(lookUpKeyIndex));
                contact.setAvatar(cursor.getString(sortKeyIndex));
                contact.setEmail(cursor.getString(spellCharIndex));

                contact.setNote(cursor.getString(zebraUserId));
                contact.setAddress(cursor.getString(zebraUserName));
                contact.setNickname(cursor.getString(zebraUserNumber));
                contact.setTitle(cursor.getString(portraitUrl));
                contact.setDepartment(cursor.getString(portraitThumbnailUrl));
                // Here too a later row with the same key replaces an earlier one.
                contactMap.put(createdTime, contact);
            }

            cursor.close();

            return contactMap;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        } finally {
            // Closes the cursor only if an exception struck before the explicit close above, or if
            // the method returned early.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }
}
