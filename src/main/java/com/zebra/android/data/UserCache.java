package com.zebra.android.data;

/**
 * The memory caches of contacts, circles and movement classes under the name most callers use;
 * every member is ContactRepository's.
 */
public final class UserCache extends ContactRepository {

    /**
     * Cannot be instantiated; it adds nothing to ContactRepository.
     */
    private UserCache() {
    }
}
