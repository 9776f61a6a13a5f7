/*
 * Keeps four process-wide in-memory caches for the logged-in session: contacts, a friend-name
 * list, circles and movement classes, each filled from its DAO or store. Each cache is loaded
 * lazily by the first lookup that finds it null, or eagerly by reload. Lookups, puts and reloads
 * all hold that cache's monitor, so a load and the reads that follow it happen as one step. Most
 * contact and circle lookups first require a non-empty key and a logged-in session, and return
 * null or false otherwise. A cached map that has loaded is never refreshed by a miss; only reload,
 * the reload methods or clear drop it.
 */
package com.zebra.android.data;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;

import app.data.session.Session;
import app.settings.SettingsApi;
import com.zebra.android.bo.CircleInfo;
import com.zebra.android.bo.ContactUser;
import com.zebra.android.bo.MovementClass;
import com.zebra.android.data.user.BlockedUserStore;
import com.zebra.android.data.user.CircleDao;
import com.zebra.android.data.user.UserContactDao;
import app.concurrent.ThreadPools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Holds and manages cached contact data.
 */
public class ContactRepository {
    private static final String TAG = ContactRepository.class.getName();

    /**
     * Each AtomicReference holds a cache and is also the monitor that guards it, so the plain
     * HashMap and SparseArray inside are only read or changed while that monitor is held; null
     * means not loaded yet.
     */
    private static final AtomicReference<SparseArray<MovementClass>> movementClassCache =
            new AtomicReference<>();
    /**
     * Keyed by ContactUser.getUserName(); getContact, getDisplayName and getAlias look up their
     * contactId argument against these keys.
     */
    private static final AtomicReference<Map<String, ContactUser>> contactCache =
            new AtomicReference<>();
    /**
     * Filled by loadFriendNames and setFriendNames; containsFriendName only calls contains on it.
     */
    private static final AtomicReference<List<String>> friendNameCache =
            new AtomicReference<>();
    /**
     * Keyed by CircleInfo.getCircleId(); getCircle and getCachedCircle use their argument as that
     * key.
     */
    private static final AtomicReference<Map<String, CircleInfo>> circleCache =
            new AtomicReference<>();

    /**
     * Rebuilds the caches in a fixed order: contacts, friend names, circles, then movement
     * classes. Each step takes only its own cache's lock.
     */
    public static void reload(final Context context, final SettingsApi settings) {
        // On the main thread the disk loads go to ThreadPools, so this returns before the caches
        // are filled. On any other thread it blocks until all four are loaded.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            ThreadPools.execute(new Runnable() {
                @Override
                public void run() {
                    ContactRepository.reloadContacts(context, settings);
                    ContactRepository.getFriendNames(context, settings);
                    ContactRepository.reloadCircles(context, settings);
                    ContactRepository.reloadMovementClasses(context);
                }
            });
        }
        else {
            reloadContacts(context, settings);
            getFriendNames(context, settings);
            reloadCircles(context, settings);
            reloadMovementClasses(context);
        }
    }

    /**
     * Drops the contact, friend-name and circle caches so the next lookup reloads them;
     * movementClassCache is left as it is.
     */
    public static void clear() {
        synchronized (contactCache) {
            contactCache.set(null);
        }
        synchronized (friendNameCache) {
            friendNameCache.set(null);
        }
        synchronized (circleCache) {
            circleCache.set(null);
        }
    }

    /**
     * Clearing first and loading under the same lock means a failed load, where the DAO returns
     * null, leaves the cache null rather than stale.
     */
    public static void reloadContacts(Context context, SettingsApi settings) {
        synchronized (contactCache) {
            contactCache.set(null);
            loadContacts(context, settings);
        }
    }

    /**
     * Callers must hold the contactCache monitor. When the DAO returns null the reference is left
     * as it was.
     */
    private static void loadContacts(Context context, SettingsApi settings) {
        List<ContactUser> contacts = UserContactDao
                .listAllUsers(context, Session.getUserId(settings));
        if (contacts != null) {
            Map<String, ContactUser> contactMap = new HashMap<String, ContactUser>();
            for (ContactUser contact : contacts) {
                // Two contacts with the same user name collapse into one entry, and the later one
                // in the DAO list wins.
                contactMap.put(contact.getUserName(), contact);
            }
            contactCache.set(contactMap);
        }
    }

    /**
     * Always reads the store again rather than the cache, and returns the same list instance that
     * it stores in the cache.
     */
    public static List<String> getFriendNames(Context context, SettingsApi settings) {
        synchronized (friendNameCache) {
            List<String> friendNames = loadFriendNames(context, settings);
            // Also drops any earlier list, so a failed read makes containsFriendName try the store
            // again.
            if (friendNames == null) {
                friendNameCache.set(null);
            }
            return friendNames;
        }
    }

    /**
     * Set friend names directly into cache
     */
    public static void setFriendNames(Context context, List<String> friendNames) {
        // Replaces the cached list with the caller's instance as is; a null argument empties the
        // cache.
        synchronized (friendNameCache) {
            friendNameCache.set(friendNames);
        }
    }

    /**
     * Reads the ids that BlockedUserStore.getBlockedUserIds returns for the session user. Callers
     * must hold the friendNameCache monitor.
     */
    private static List<String> loadFriendNames(Context context, SettingsApi settings) {
        List<String> friendNames = BlockedUserStore
                .getBlockedUserIds(context, Session.getUserId(settings));
        if (friendNames == null) {
            return null;
        }
        friendNameCache.set(friendNames);
        return friendNames;
    }

    /**
     * Loads the whole contact table at most once per empty cache. If the map exists but lacks the
     * key, the result is null without reloading.
     */
    public static ContactUser getContact(Context context, SettingsApi settings, String contactId) {
        if (TextUtils.isEmpty(contactId) || settings == null || !Session.isLoggedIn(settings)) {
            return null;
        }
        synchronized (contactCache) {
            Map<String, ContactUser> contactMap = contactCache.get();
            if (contactMap != null) {
                return contactMap.get(contactId);
            }
            loadContacts(context, settings);
            contactMap = contactCache.get();
            return contactMap != null ? contactMap.get(contactId) : null;
        }
    }

    /**
     * Returns cached contact if present without loading from the
     * database (disk, potentially blocking.)
     */
    public static ContactUser getCachedContact(SettingsApi settings, String contactId) {
        if (TextUtils.isEmpty(contactId) || settings == null || !Session.isLoggedIn(settings)) {
            return null;
        }
        synchronized (contactCache) {
            Map<String, ContactUser> contactMap = contactCache.get();
            if (contactMap == null) {
                return null;
            }
            return contactMap.get(contactId);
        }
    }

    public static void cacheContact(Context context, SettingsApi settings, ContactUser contact) {
        if (contact == null || settings == null || !Session.isLoggedIn(settings)) {
            return;
        }
        synchronized (contactCache) {
            Map<String, ContactUser> contactMap = contactCache.get();
            // A put when nothing is loaded yet triggers a full load off the main thread. On the
            // main thread the contact is not cached at all, because a later load must first see it
            // in the database.
            if (contactMap == null) {
                // don't bother with a full load for one put on main
                if (Looper.getMainLooper() != Looper.myLooper()) {
                    loadContacts(context, settings);
                    contactMap = contactCache.get();
                }
            }
            if (contactMap != null) {
                // Stored under the contact's user name, replacing any entry with that name.
                contactMap.put(contact.getUserName(), contact);
            }
        }
    }

    /**
     * A linear scan using exact String equality, so numbers that differ in formatting do not
     * match. With several matches, the one returned depends on HashMap iteration order.
     */
    public static ContactUser findContactByPhone(Context context, SettingsApi settings,
            String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber) || settings == null || !Session.isLoggedIn(settings)) {
            return null;
        }
        synchronized (contactCache) {
            Map<String, ContactUser> contactMap = contactCache.get();
            if (contactMap != null) {
                for (ContactUser contact : contactMap.values()) {
                    // Calls getUser() on every contact, so each cached ContactUser is expected to
                    // carry a user object.
                    if (phoneNumber.equals(contact.getUser().getTelnumber())) {
                        return contact;
                    }
                }
                return null;
            }
            loadContacts(context, settings);
            contactMap = contactCache.get();
            if (contactMap == null) {
                return null;
            }
            for (ContactUser contact : contactMap.values()) {
                if (phoneNumber.equals(contact.getUser().getTelnumber())) {
                    return contact;
                }
            }
            return null;
        }
    }

    /**
     * Same scan as findContactByPhone, but it collects every match.
     */
    public static List<ContactUser> findContactsByPhone(Context context, SettingsApi settings,
            String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber) || settings == null || !Session.isLoggedIn(settings)) {
            return null;
        }
        synchronized (contactCache) {
            Map<String, ContactUser> contactMap = contactCache.get();
            if (contactMap != null) {
                List<ContactUser> matches = new ArrayList<ContactUser>(3);
                for (ContactUser contact : contactMap.values()) {
                    if (phoneNumber.equals(contact.getUser().getTelnumber())) {
                        matches.add(contact);
                    }
                }
                // No match gives null, not an empty list, so callers must null-check. The capacity
                // of 3 is only a sizing hint.
                return matches.isEmpty() ? null : matches;
            }
            loadContacts(context, settings);
            contactMap = contactCache.get();
            if (contactMap == null) {
                return null;
            }
            List<ContactUser> matches = new ArrayList<ContactUser>(3);
            for (ContactUser contact : contactMap.values()) {
                if (phoneNumber.equals(contact.getUser().getTelnumber())) {
                    matches.add(contact);
                }
            }
            return matches.isEmpty() ? null : matches;
        }
    }

    /**
     * Matches on the user object's id, not on the map key, so this is a linear scan over all
     * cached contacts.
     */
    public static ContactUser findContactByUserId(Context context, SettingsApi settings,
            String userId) {
        if (TextUtils.isEmpty(userId) || settings == null || !Session.isLoggedIn(settings)) {
            return null;
        }
        synchronized (contactCache) {
            Map<String, ContactUser> contactMap = contactCache.get();
            if (contactMap != null) {
                for (ContactUser contact : contactMap.values()) {
                    if (userId.equals(contact.getUser().getUserId())) {
                        return contact;
                    }
                }
                return null;
            }
            loadContacts(context, settings);
            contactMap = contactCache.get();
            if (contactMap == null) {
                return null;
            }
            for (ContactUser contact : contactMap.values()) {
                if (userId.equals(contact.getUser().getUserId())) {
                    return contact;
                }
            }
            return null;
        }
    }

    /**
     * Loads from the store only while the cache is null. Once a list is cached, a missing id gives
     * false without rereading.
     */
    public static boolean containsFriendName(Context context, SettingsApi settings, String contactId) {
        if (TextUtils.isEmpty(contactId) || settings == null || !Session.isLoggedIn(settings)) {
            return false;
        }
        synchronized (friendNameCache) {
            List<String> friendNameList = friendNameCache.get();
            if (friendNameList != null) {
                return friendNameList.contains(contactId);
            }
            loadFriendNames(context, settings);
            friendNameList = friendNameCache.get();
            return friendNameList != null && friendNameList.contains(contactId);
        }
    }

    /**
     * Prefers the remark and falls back to the alias. For example, a remark of "" and an alias of
     * "Sam" yield "Sam".
     */
    public static String getDisplayName(Context context, SettingsApi settings, String contactId) {
        if (TextUtils.isEmpty(contactId) || settings == null || !Session.isLoggedIn(settings)) {
            return null;
        }
        synchronized (contactCache) {
            Map<String, ContactUser> contactMap = contactCache.get();
            if (contactMap != null) {
                ContactUser contact = contactMap.get(contactId);
                if (contact != null) {
                    return !TextUtils.isEmpty(contact.getUser().getRemark())
                            ? contact.getUser().getRemark() : contact.getUserAlias();
                }
                return null;
            }
            loadContacts(context, settings);
            contactMap = contactCache.get();
            if (contactMap != null) {
                ContactUser contact = contactMap.get(contactId);
                if (contact != null) {
                    return !TextUtils.isEmpty(contact.getUser().getRemark())
                            ? contact.getUser().getRemark() : contact.getUserAlias();
                }
            }
            return null;
        }
    }

    /**
     * Unlike getDisplayName there is no fallback: an empty or missing remark returns null.
     */
    public static String getAlias(Context context, SettingsApi settings, String contactId) {
        if (TextUtils.isEmpty(contactId) || settings == null || !Session.isLoggedIn(settings)) {
            return null;
        }
        synchronized (contactCache) {
            Map<String, ContactUser> contactMap = contactCache.get();
            if (contactMap != null) {
                ContactUser contact = contactMap.get(contactId);
                return contact != null && !TextUtils.isEmpty(contact.getUser().getRemark())
                        ? contact.getUser().getRemark() : null;
            }
            loadContacts(context, settings);
            contactMap = contactCache.get();
            if (contactMap != null) {
                ContactUser contact = contactMap.get(contactId);
                return contact != null && !TextUtils.isEmpty(contact.getUser().getRemark())
                        ? contact.getUser().getRemark() : null;
            }
            return null;
        }
    }

    /**
     * Sets contact alias. Doesn't load from database, only updates an already
     * cached contact.
     */
    public static synchronized void setAlias(String id, String name) {
        // Holds the class monitor and then contactCache. An empty name is ignored, so this cannot
        // clear a remark, and a contact that is not cached is skipped silently.
        if (!TextUtils.isEmpty(name)) {
            synchronized (contactCache) {
                Map<String, ContactUser> contactMap = contactCache.get();
                if (contactMap != null) {
                    ContactUser contact = contactMap.get(id);
                    if (contact != null) {
                        // Changes the shared ContactUser object in place, so any caller already
                        // holding it sees the new remark.
                        contact.getUser().setRemark(name);
                    }
                }
            }
        }
    }

    /**
     * Sets name and phone number on the cached contact.
     */
    public static synchronized void updateContactFields(Context context, SettingsApi settings,
            String contactId, String mainAppName, String phone) {
        // May trigger a full contact load through getContact. The lock order is the class monitor,
        // then contactCache.
        ContactUser contact = getContact(context, settings, contactId);
        if (contact != null) {
            contact.getUser().setTelnumber(phone);
            // Only the object's field changes; the map entry stays under the key it was inserted
            // with.
            contact.getUser().setUserName(mainAppName);
        }
    }

    /**
     * Returns a contact's phone number if the contact is known, null otherwise
     */
    public static String getContactNumber(Context context, SettingsApi settings, String contactId) {
        // Goes through getContact, so it can block on a disk load and also returns null when not
        // logged in or the id is empty.
        ContactUser contact = getContact(context, settings, contactId);
        return contact != null ? contact.getUser().getTelnumber() : null;
    }

    /**
     * Does nothing when circles are not loaded, so the next load can bring the circle back if it
     * is still in the database.
     */
    public static synchronized void removeCircle(String circleId) {
        synchronized (circleCache) {
            Map<String, CircleInfo> circleMap = circleCache.get();
            if (circleMap != null) {
                circleMap.remove(circleId);
            }
        }
    }

    public static void reloadCircles(Context context, SettingsApi settings) {
        synchronized (circleCache) {
            circleCache.set(null);
            loadCircles(context, settings);
        }
    }

    /**
     * Callers must hold the circleCache monitor. Duplicate circle ids keep the last one listed.
     */
    private static void loadCircles(Context context, SettingsApi settings) {
        List<CircleInfo> circles = CircleDao.getAllCircles(context, Session.getUserId(settings));
        if (circles != null) {
            Map<String, CircleInfo> circleMap = new HashMap<String, CircleInfo>();
            for (CircleInfo circle : circles) {
                circleMap.put(circle.getCircleId(), circle);
            }
            circleCache.set(circleMap);
        }
    }

    /**
     * Same caching rule as getContact: it loads only when the map is null, and a miss in a loaded
     * map returns null.
     */
    public static CircleInfo getCircle(Context context, SettingsApi settings, String circleHash) {
        if (TextUtils.isEmpty(circleHash) || settings == null || !Session.isLoggedIn(settings)) {
            return null;
        }
        synchronized (circleCache) {
            Map<String, CircleInfo> circleMap = circleCache.get();
            if (circleMap != null) {
                return circleMap.get(circleHash);
            }
            loadCircles(context, settings);
            circleMap = circleCache.get();
            return circleMap != null ? circleMap.get(circleHash) : null;
        }
    }

    /**
     * Returns cached circle if present without loading from the
     * database (disk, potentially blocking.)
     */
    public static CircleInfo getCachedCircle(String circleId) {
        // Unlike getCachedContact there is no session check; only the id and the cache state
        // matter.
        if (TextUtils.isEmpty(circleId)) {
            return null;
        }
        synchronized (circleCache) {
            Map<String, CircleInfo> circleMap = circleCache.get();
            if (circleMap == null) {
                return null;
            }
            return circleMap.get(circleId);
        }
    }

    /**
     * Place circle into cache. Does nothing if circles haven't been loaded from
     * databases.
     */
    public static void cacheCircle(Context context, CircleInfo circle) {
        if (circle == null) {
            return;
        }
        synchronized (circleCache) {
            Map<String, CircleInfo> circleMap = circleCache.get();
            // While circles are unloaded the put is dropped, so the circle appears only if a later
            // load finds it in the database.
            if (circleMap != null) {
                // don't bother with a full load just to put this
                circleMap.put(circle.getCircleId(), circle);
            }
        }
    }

    /**
     * Utility convenience function to get a circle name by hash.
     */
    public static String getCircleName(Context context, SettingsApi settings, String circleHash) {
        CircleInfo cInfo = getCircle(context, settings, circleHash);
        String ret = null;
        if (cInfo != null) {
            ret = cInfo.getName();
            // A named circle returns its name; an unnamed one falls back to its type name. An
            // unknown hash gives null.
            if (TextUtils.isEmpty(ret)) {
                ret = cInfo.getCircleTypeName();
            }
        }
        return ret;
    }

    /**
     * Determines if the user has at least one circle for an account.
     */
    public static boolean hasCircleForAccount(Context context, SettingsApi settings) {
        // Only a null user id short-circuits; there is no isLoggedIn check here, unlike the
        // lookups above.
        String userId = Session.getUserId(settings);
        if (userId == null) {
            return false;
        }
        synchronized (circleCache) {
            Map<String, CircleInfo> circles = circleCache.get();
            if (circles == null) {
                loadCircles(context, settings);
                circles = circleCache.get();
            }
            if (circles == null) {
                return false;
            }
            for (CircleInfo info : circles.values()) {
                // Counts only circles whose founder is the session user, not every cached circle.
                if (userId.equals(info.getFounderId())) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean hasCircleOfType(Context context, SettingsApi settings,
            int circleType) {
        String userId = Session.getUserId(settings);
        if (userId == null) {
            return false;
        }
        synchronized (circleCache) {
            Map<String, CircleInfo> circles = circleCache.get();
            if (circles == null) {
                loadCircles(context, settings);
                circles = circleCache.get();
            }
            if (circles == null) {
                return false;
            }
            for (CircleInfo info : circles.values()) {
                // Both conditions must hold: the circle has the requested type and the session
                // user founded it.
                if (info.getCircleType() == circleType && userId.equals(info.getFounderId())) {
                    return true;
                }
            }
        }
        return false;
    }

    public static List<CircleInfo> getCirclesOfType(Context context, SettingsApi settings,
            int circleType) {
        // Returns null only for a missing user id or a failed load.
        String userId = Session.getUserId(settings);
        if (userId == null) {
            return null;
        }
        synchronized (circleCache) {
            Map<String, CircleInfo> circles = circleCache.get();
            if (circles == null) {
                loadCircles(context, settings);
                circles = circleCache.get();
            }
            if (circles == null) {
                return null;
            }
            // Sized to the whole map as an upper bound; the list may end up shorter.
            List<CircleInfo> infoList = new ArrayList<CircleInfo>(circles.size());
            for (CircleInfo info : circles.values()) {
                if (info.getCircleType() == circleType && userId.equals(info.getFounderId())) {
                    infoList.add(info);
                }
            }
            // No matches gives an empty list, unlike findContactsByPhone, which returns null.
            return infoList;
        }
     }

    /**
     * Movement classes
     */

    public static void reloadMovementClasses(Context context) {
        // Clear-then-load under one lock, as for contacts and circles; a null DAO result leaves
        // this cache null.
        synchronized (movementClassCache) {
            movementClassCache.set(null);
            loadMovementClasses(context);
        }
    }

    /**
     * Public but unsynchronized: a caller outside this class should hold the movementClassCache
     * monitor, as getMovementClass and reloadMovementClasses do.
     */
    public static void loadMovementClasses(Context context) {
        List<MovementClass> classes = MovementDao.listMovementClasses(context);
        if (classes != null) {
            // SparseArray maps the int class id without boxing, and a later class with the same id
            // replaces the earlier one.
            SparseArray<MovementClass> mcMap = new SparseArray<MovementClass>(classes.size());
            for (MovementClass info : classes) {
                mcMap.put(info.getClassId(), info);
            }
            movementClassCache.set(mcMap);
        }
    }

    /**
     * Needs no session or login and loads on first use. An id missing from the loaded array
     * returns null.
     */
    public static MovementClass getMovementClass(Context context, int classId) {
        synchronized (movementClassCache) {
            SparseArray<MovementClass> moveMap = movementClassCache.get();
            if (moveMap == null) {
                loadMovementClasses(context);
                moveMap = movementClassCache.get();
                return moveMap != null ? moveMap.get(classId) : null;
            }
            else {
                return moveMap.get(classId);
            }
        }
    }
}
