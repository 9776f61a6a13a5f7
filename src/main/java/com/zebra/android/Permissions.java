/*
 * Permission-name constants, grouped in nested classes; the push group holds the custom receive
 * permission string.
 */
package com.zebra.android;

@SuppressWarnings({"unused"})
public final class Permissions {

    /**
     * PUSH权限相关
     */
    public static final class PushPermissions {
        public static final String PUSH_RECEIVE_PERMISSION = "com.zebra.paoyou.permission.MIPUSH_RECEIVE";
    }

}
