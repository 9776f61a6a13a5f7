/* Stand-in for the Xiaomi MiPush SDK, which is not served: a plain stand-in for the push service that lets the code run; there is no push server here, so nothing registers and no message arrives. */
package com.xiaomi.push.service;

/** The push service's constants that the app reads. */
public class ap_2 {
    /** The intent action of the push connection's heartbeat. */
    public static final String o = "com.xiaomi.push.service.HEARTBEAT";
}
