/*
 * Keeps the local friend list in step with the server and with the phone's address book.
 * uploadPhoneContacts reads phone numbers from the contacts provider, uploads them in pages and
 * stores the users the server matches. mergeContacts then fetches the friend list, copies local
 * contact details onto friends matched through each contact's note, and saves them; refreshFriends
 * mirrors the server blacklist locally. The public entry points report an outcome through
 * EventPoster: the friend count, 0 when the list is absent, or -1 on failure. The three worker
 * methods are static synchronized, so they share the class lock and never run at the same time.
 */
package app.data.session;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;

import app.api.FriendApi;
import app.http.ApiResult;
import app.settings.SettingsApi;
import com.zebra.android.bo.Contact;
import com.zebra.android.bo.ContactUser;
import com.zebra.android.bo.User;
import com.zebra.android.data.UserCache;
import com.zebra.android.data.user.BlockedUserStore;
import com.zebra.android.data.user.UserContactDao;
import com.zebra.paoyou.R;
import app.util.ContactProvider;
import app.concurrent.ThreadPools;
import app.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ContactSyncer {
    /**
     * Page size for contact upload.
     */
    private static final int BATCH_SIZE = 360;

    /**
     * Uploads the address book, then merges the friend list with the returned contacts, so friends
     * matched in this run pick up local names and sort keys. fullSync is passed unchanged to the
     * upload request.
     */
    public static void syncUserContacts(final Context context, final SettingsApi session, final User user, final boolean fullSync) {
        // On the main thread the same work is handed to the thread pool and this method returns at
        // once; on any other thread it runs inline and blocks the caller.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            ThreadPools.execute(new Runnable() {
                public void run() {
                    List contacts = ContactSyncer.uploadPhoneContacts(context, session, user, fullSync);
                    ApiResult result = ContactSyncer.mergeContacts(context, session, contacts);
                    // A successful merge posts the friend count; a null data list posts 0, and a
                    // failed or null result posts -1.
                    if (result != null && result.isSuccess()) {
                        List friends = (List) result.getData();
                        if (friends == null) {
                            EventPoster.getInstance().postIntValue(0);
                        } else {
                            EventPoster.getInstance().postIntValue(friends.size());
                        }
                    } else {
                        EventPoster.getInstance().postIntValue(-1);
                    }
                }
            });
        } else {
            // Same sequence as the pooled branch, run on the calling thread.
            List contacts = ContactSyncer.uploadPhoneContacts(context, session, user, fullSync);
            ApiResult result = ContactSyncer.mergeContacts(context, session, contacts);
            if (result != null && result.isSuccess()) {
                List friends = (List) result.getData();
                if (friends == null) {
                    EventPoster.getInstance().postIntValue(0);
                } else {
                    EventPoster.getInstance().postIntValue(friends.size());
                }
            } else {
                EventPoster.getInstance().postIntValue(-1);
            }
        }

    }

    /**
     * Uploads the address book without the full-sync flag and skips the friend merge; it posts -1
     * whatever the upload outcome, because the result is not inspected.
     */
    public static void refreshUserContacts(final Context context, final SettingsApi session, final User user) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            ThreadPools.execute(new Runnable() {
                public void run() {
                    ContactSyncer.uploadPhoneContacts(context, session, user, false);
                    EventPoster.getInstance().postIntValue(-1);
                }
            });
        } else {
            ContactSyncer.uploadPhoneContacts(context, session, user, false);
            EventPoster.getInstance().postIntValue(-1);
        }

    }

    /**
     * Always runs on the thread pool. A contact already stored locally gets relation 0 and is
     * marked as a friend in the database and in the user cache before the friend list is merged
     * again.
     */
    public static void updateContactStatus(final Context context, final SettingsApi session, final String userId) {
        ThreadPools.execute(new Runnable() {
            public void run() {
                String currentUserId = Session.getUserId(session);
                ContactUser contactUser = UserContactDao.findUserById(context, currentUserId, userId);
                if (contactUser != null) {
                    contactUser.setRelation(0);
                    UserContactDao.markAsFriend(context, currentUserId, userId);
                    UserCache.cacheContact(context, session, contactUser);
                }

                // Passing null contacts skips the note matching, so friends are saved as the
                // server returns them.
                ApiResult result = ContactSyncer.mergeContacts(context, session, null);
                if (result != null && result.isSuccess()) {
                    List friends = (List) result.getData();
                    if (friends == null) {
                        EventPoster.getInstance().postIntValue(0);
                    } else {
                        EventPoster.getInstance().postIntValue(friends.size());
                    }
                } else {
                    EventPoster.getInstance().postIntValue(-1);
                }
            }
        });
    }

    /**
     * Silent sync without the blacklist refresh: from the main thread it runs on the pool and
     * shows no toasts.
     */
    public static void syncPhoneBook(Context context, SettingsApi session) {
        syncContacts(context, session, true, false);
    }

    /**
     * silent only matters on the main thread: true re-enters this method on the pool with silent
     * false, which then takes the inline branch; false runs SyncContactsTask, which shows a toast
     * when done. Off the main thread the merge and the optional blacklist refresh run inline and
     * only post the count.
     */
    public static void syncContacts(final Context context, final SettingsApi session, final boolean silent, final boolean withFriends) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            if (silent) {
                ThreadPools.execute(new Runnable() {
                    public void run() {
                        ContactSyncer.syncContacts(context, session, false, withFriends);
                    }
                });
            } else {
                (new ContactSyncer.SyncContactsTask(context, session, withFriends) {
                    @Override
                    protected void onSyncFinished(ApiResult result) {
                        super.onSyncFinished(result);
                    }
                }).execute(new Void[0]);
            }
        } else {
            ApiResult result = mergeContacts(context, session, null);
            if (result != null && result.isSuccess()) {
                List friends = (List) result.getData();
                if (friends == null) {
                    EventPoster.getInstance().postIntValue(0);
                } else {
                    EventPoster.getInstance().postIntValue(friends.size());
                }
            } else {
                EventPoster.getInstance().postIntValue(-1);
            }

            // The blacklist refresh runs after the count is posted, so listeners can see the new
            // count before blocks are updated.
            if (withFriends) {
                refreshFriends(context, session);
            }
        }

    }

    /**
     * Fetches the server friend list for the signed-in user and, when contacts are given, enriches
     * each friend from the first contact whose note equals the friend's user name. Notes are only
     * filled in by uploadPhoneContacts, so matching works on that method's result. The list is
     * saved through UserContactDao, and the cache reloads only when syncUsers returns true; the
     * raw result is returned either way so callers can count friends.
     */
    public static synchronized ApiResult mergeContacts(Context context, SettingsApi session, List<Contact> contacts) {
        ApiResult result = FriendApi.getFriendList(context, Session.getUserId(session));
        if (result != null && result.isSuccess()) {
            List friends = (List) result.getData();
            if (friends != null) {
                if (contacts != null && contacts.size() > 0) {
                    Iterator friendIterator = friends.iterator();

                    while (friendIterator.hasNext()) {
                        ContactUser friend = (ContactUser) friendIterator.next();
                        Iterator contactIterator = contacts.iterator();

                        while (contactIterator.hasNext()) {
                            Contact contact = (Contact) contactIterator.next();
                            if (contact.getNote() != null && friend.getUserName().equals(contact.getNote())) {
                                // Copies the lookup key, contact_id, raw sort key and sort letter
                                // that uploadPhoneContacts stored in the contact's company,
                                // updatedTime, avatar and email fields.
                                friend.setGroup(contact.getCompany());
                                friend.setJoinTime(contact.getUpdatedTime());
                                friend.setPinyin(contact.getAvatar());
                                friend.setSortKey(contact.getEmail());
                                // The address-book name replaces the user name only when the
                                // friend has no alias, so an existing alias takes precedence.
                                if (TextUtils.isEmpty(friend.getUserAlias())) {
                                    friend.getUser().setUserName(contact.getName());
                                }
                                // Stops at the first matching contact; later contacts with the
                                // same note are ignored.
                                break;
                            }
                        }
                    }
                }

                if (UserContactDao.syncUsers(context, session, friends)) {
                    UserCache.reloadContacts(context, session);
                }
            }
        }

        return result;
    }

    /**
     * Mirrors the server blacklist into BlockedUserStore: a non-empty list is passed to
     * syncBlocks, while an empty or null list clears the local blocks. Friend names are then
     * refreshed in UserCache, and its return value is not used. Nothing changes locally when the
     * request fails.
     */
    public static synchronized ApiResult refreshFriends(Context context, SettingsApi session) {
        String currentUserId = Session.getUserId(session);
        ApiResult result = FriendApi.getBlacklist(context, currentUserId);
        if (result != null && result.isSuccess()) {
            List blocked = (List) result.getData();
            if (blocked != null && blocked.size() != 0) {
                BlockedUserStore.syncBlocks(context, currentUserId, blocked);
            } else {
                BlockedUserStore.clearBlocks(context, currentUserId);
            }

            UserCache.getFriendNames(context, session);
        }

        return result;
    }

    private static void saveContactUsers(Context context, SettingsApi session, List<ContactUser> contactUsers) {
    }

    /**
     * Reads every phone row from the contacts provider, drops unusable and duplicate numbers,
     * uploads the rest in pages of BATCH_SIZE and stores the users the server matches. Read
     * contacts get note and address from the matched user's name and alias, so mergeContacts can
     * pair them with friends. All read contacts are returned even when the uploads fail.
     */
    public static synchronized List<Contact> uploadPhoneContacts(Context context, SettingsApi session, User user, boolean fullSync) {
        // Maps each formatted number to its contact so matched users can be joined back by
        // telephone number; a server number in any other format finds no entry.
        Map contactsByNumber = new HashMap<>();
        Cursor cursor = null;
        ArrayList contacts = new ArrayList<>();
        ArrayList batch = new ArrayList<>();

        try {
            // Any error while reading is caught below; contacts read before it are still uploaded,
            // and a failed or null query leaves the list empty, so nothing is sent.
            try {
                cursor = ContactProvider.queryPhones(context);
                ArrayList ids = new ArrayList<>(cursor.getCount());
                int idIndex = cursor.getColumnIndex("_id");
                int nameIndex = cursor.getColumnIndex("display_name");
                int numberIndex = cursor.getColumnIndex("data1");
                int lookupIndex = cursor.getColumnIndex("lookup");
                int contactIdIndex = cursor.getColumnIndex("contact_id");
                int sortKeyIndex = cursor.getColumnIndex("sort_key");

                readLoop:
                while (true) {
                    // Each pass reads one row; skipped rows continue here, and the loop ends only
                    // when moveToNext returns false.
                    while (true) {
                        if (cursor.moveToNext()) {
                            int id = cursor.getInt(idIndex);
                            String number = cursor.getString(numberIndex);
                            // Numbers that are empty or shorter than six characters are skipped
                            // before any formatting.
                            if (TextUtils.isEmpty(number) || number.length() < 6) {
                                continue;
                            }

                            String sortKey = null;
                            if (sortKeyIndex >= 0) {
                                sortKey = cursor.getString(sortKeyIndex);
                            }

                            // When the provider has a sort_key column, rows with an empty sort key
                            // are dropped; without the column sortKey stays null and the row is
                            // kept.
                            if (sortKeyIndex >= 0 && TextUtils.isEmpty(sortKey)) {
                                continue;
                            }

                            String name = cursor.getString(nameIndex);
                            String lookupKey = cursor.getString(lookupIndex);
                            String idText = String.valueOf(id);
                            int contactId = cursor.getInt(contactIdIndex);
                            ids.add(String.valueOf(id));
                            String normalizedNumber = ContactProvider.normalizeNumber(number);
                            // Formatting reads the user's area code, so user must not be null; an
                            // exception here is caught and ends the read.
                            String formattedNumber = ContactProvider.formatNumber(context, user.getAreaCode(), normalizedNumber);
                            boolean duplicate = false;
                            // Duplicates are found by comparing the formatted number with every
                            // contact kept so far, so the first row for a number wins; two rows
                            // whose numbers format identically yield one contact.
                            Iterator contactIterator = contacts.iterator();

                            while (true) {
                                if (!contactIterator.hasNext()) {
                                    break;
                                }

                                Contact existing = (Contact) contactIterator.next();
                                if (formattedNumber.equals(existing.getNumber())) {
                                    duplicate = true;
                                    break;
                                }
                            }

                            if (duplicate) {
                                continue;
                            }

                            Contact contact = new Contact();
                            // The contact carries provider data in reused fields: createdTime
                            // holds the row _id, tag the normalized number, updatedTime the
                            // contact_id, company the lookup key, avatar the sort key and email
                            // its sort letter.
                            contact.setCreatedTime(id);
                            contact.setName(name);
                            contact.setTag(normalizedNumber);
                            contact.setNumber(formattedNumber);
                            contact.setUpdatedTime(contactId);
                            contact.setCompany(lookupKey);
                            contact.setAvatar(sortKey);
                            contact.setEmail(ContactProvider.getSortLetter(sortKey));
                            contacts.add(contact);
                            contactsByNumber.put(formattedNumber, contact);
                            continue;
                        }

                        // At the end of the cursor, close it and leave both loops.
                        cursor.close();
                        break readLoop;
                    }
                }
            } catch (Throwable e) {
                // Catching Throwable keeps the contacts read so far; the cursor is closed here
                // because reading stops.
                e.printStackTrace();
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }

            // With no usable numbers nothing is uploaded and an empty list is returned.
            if (contacts.size() > 0) {
                batch = new ArrayList<>(BATCH_SIZE);
                ArrayList uploaded = new ArrayList<>(BATCH_SIZE);

                // Upload in pages of 360 contacts; a failed first page stops the upload
                for (int page = 0; ; ++page) {
                    batch.clear();
                    int start = page * BATCH_SIZE;
                    int end = (page + 1) * BATCH_SIZE;
                    if (end > contacts.size()) {
                        end = contacts.size();
                    }

                    for (int i = start; i < end; ++i) {
                        batch.add((Contact) contacts.get(i));
                    }

                    if (batch.isEmpty()) {
                        break;
                    }

                    // The argument page != 0 is false only for the first page; fullSync is
                    // forwarded unchanged.
                    ApiResult result = FriendApi.uploadContactsV3(context, user.getUserId(), user.getTelnumber(), batch, page != 0, fullSync);
                    if (result != null && result.isSuccess()) {
                        List matched = (List) result.getData();
                        if (matched != null) {
                            Iterator matchedIterator = matched.iterator();

                            while (matchedIterator.hasNext()) {
                                ContactUser contactUser = (ContactUser) matchedIterator.next();
                                // Matched users are joined to local contacts by telephone number;
                                // a user whose number is not a key is still added to uploaded,
                                // just without local details.
                                Contact contact = (Contact) contactsByNumber.get(contactUser.getUser().getTelnumber());
                                if (contact != null) {
                                    contactUser.setGroup(contact.getCompany());
                                    contactUser.setPinyin(contact.getAvatar());
                                    contactUser.setSortKey(contact.getEmail());
                                    contactUser.setJoinTime(contact.getUpdatedTime());
                                    // The matched user's name becomes the contact's note, which
                                    // mergeContacts matches on, and the alias goes into address.
                                    contact.setNote(contactUser.getUserName());
                                    contact.setAddress(contactUser.getUserAlias());
                                }
                            }

                            uploaded.addAll(matched);
                        }
                    } else if (page == 0) {
                        break;
                    }

                    if (batch.size() < BATCH_SIZE) {
                        break;
                    }
                }

                // Matched users from all pages are saved in one updateUsers call; the cache
                // reloads only when that call returns true.
                if (uploaded.size() > 0) {
                    if (UserContactDao.updateUsers(context, user.getUserId(), uploaded)) {
                        UserCache.reloadContacts(context, session);
                    }
                }
            }
        } finally {
            // Final guard that closes the cursor if it is still open on any exit path.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

        }

        return contacts;
    }

    /**
     * Builds a map from a digits-only phone number to a contact holding the trimmed name and that
     * number. It returns null when the query gives no cursor, no rows or no usable numbers. A
     * leading +86 or 0086 is removed after normalizing, so +86123456 and 0086123456 both become
     * 123456, and the second counts as a duplicate. Numbers that still contain non-digits are
     * skipped, and the first row for each number wins.
     */
    private Map<String, Contact> readPhoneContacts(Context context) {
        Cursor cursor;
        if (Build.VERSION.SDK_INT > 7) {
            cursor = ContactProvider.queryPhones(context);
        } else {
            cursor = ContactProvider.queryPhones(context);
        }

        if (cursor == null) {
            return null;
        } else if (cursor.getCount() == 0) {
            return null;
        } else {
            HashMap contactsByNumber = new HashMap();
            HashMap lookupKeysByNumber = new HashMap();
            int nameIndex = cursor.getColumnIndex("display_name");
            int numberIndex = cursor.getColumnIndex("data1");
            int lookupIndex = cursor.getColumnIndex("lookup");
            StringBuffer buffer = new StringBuffer("");

            while (cursor.moveToNext()) {
                String name = cursor.getString(nameIndex);
                String rawNumber = cursor.getString(numberIndex);
                String lookupKey = cursor.getString(lookupIndex);
                buffer.append(name).append(rawNumber);
                String trimmedName = name.trim();
                String number = ContactProvider.normalizeNumber(rawNumber);
                if (number.startsWith("+86")) {
                    number = number.substring(3);
                } else if (number.startsWith("0086")) {
                    number = number.substring(4);
                }

                if (!TextUtils.isDigitsOnly(number) || lookupKeysByNumber.containsKey(number)) {
                    continue;
                }

                // lookupKeysByNumber serves here as the set of numbers already seen; its lookup
                // keys are not part of the returned map.
                lookupKeysByNumber.put(number, lookupKey);
                Contact contact = new Contact();
                contact.setName(trimmedName);
                contact.setNumber(number);
                contactsByNumber.put(number, contact);
            }

            cursor.close();
            if (contactsByNumber.size() == 0) {
                contactsByNumber = null;
            }

            return contactsByNumber;
        }
    }

    /**
     * AsyncTask used by the non-silent syncContacts path. The merge and the optional blacklist
     * refresh run in the background, and the outcome is posted and shown as a toast on the main
     * thread.
     */
    private static class SyncContactsTask extends AsyncTask<Void, Void, ApiResult> {
        private final Context context;
        private final boolean withFriends;
        private final SettingsApi session;

        public SyncContactsTask(Context context, SettingsApi session, boolean withFriends) {
            this.context = context;
            this.withFriends = withFriends;
            this.session = session;
        }

        /**
         * Runs the merge without contacts and then, if requested, the blacklist refresh; only the
         * merge result is returned.
         */
        protected ApiResult syncInBackground(Void... params) {
            ApiResult result = ContactSyncer.mergeContacts(this.context, this.session, null);
            if (this.withFriends) {
                ContactSyncer.refreshFriends(this.context, this.session);
            }

            return result;
        }

        /**
         * Posts the same values as the inline path: the friend count, 0 for an empty or null list,
         * and -1 on failure. Any successful result then shows the sync-success toast, and a failed
         * or null one the failure toast.
         */
        protected void onSyncFinished(ApiResult result) {
            List friends;
            if (result != null && result.isSuccess()) {
                friends = (List) result.getData();
                if (friends != null && friends.size() > 0) {
                    EventPoster.getInstance().postIntValue(friends.size());
                } else {
                    EventPoster.getInstance().postIntValue(0);
                }
            } else {
                EventPoster.getInstance().postIntValue(-1);
            }

            if (result != null && result.isSuccess()) {
                friends = (List) result.getData();
                if (friends != null && friends.size() == 0) {
                    if (result != null && result.isSuccess()) {
                        ToastUtil.show(this.context, R.string.phonebook_syncsuccessed);
                    } else {
                        ToastUtil.show(this.context, R.string.phonebook_hasnocontactstosync);
                    }
                } else {
                    ToastUtil.show(this.context, R.string.phonebook_syncsuccessed);
                }
            } else {
                ToastUtil.show(this.context, R.string.phonebook_failedtosync);
            }

        }

        @Override
        protected ApiResult doInBackground(Void... params) {
            return this.syncInBackground(params);
        }

        @Override
        protected void onPostExecute(ApiResult result) {
            this.onSyncFinished(result);
        }
    }
}
