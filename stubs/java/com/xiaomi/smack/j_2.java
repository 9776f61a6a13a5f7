/* Stand-in for the Xiaomi MiPush SDK, which is not served: a plain stand-in for the push service that lets the code run; there is no push server here, so nothing registers and no message arrives. */
package com.xiaomi.smack;

/** The push connection's settings that the app reads. */
public class j_2 {
    /** The heartbeat interval in milliseconds (five minutes, this stand-in's value). */
    public static long c() {
        return 5 * 60 * 1000L;
    }
}
