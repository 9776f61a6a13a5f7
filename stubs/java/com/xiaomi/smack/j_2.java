/* Stand-in for the Xiaomi MiPush SDK, which is not served: a constant of its push connection (the push service stand-in is MiPushClient). */
package com.xiaomi.smack;

/** The push connection's settings that the app reads. */
public class j_2 {
    /** The heartbeat interval in milliseconds (five minutes, this stand-in's value). */
    public static long c() {
        return 5 * 60 * 1000L;
    }
}
