/* Stand-in for the Xiaomi MiPush SDK, which is not served: a constant of its push connection (the push service stand-in is MiPushClient). */
package com.xiaomi.push.service;

/** The push service's constants that the app reads. */
public class ap_2 {
    /** The intent action of the push connection's heartbeat. */
    public static final String o = "com.xiaomi.push.service.HEARTBEAT";
}
