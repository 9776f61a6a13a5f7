/* Stand-in for the Xiaomi MiPush SDK, which is not served: a plain stand-in for the push service that lets the code run; there is no push server here, so nothing registers and no message arrives. */
package com.xiaomi.mipush.sdk;

import java.io.Serializable;

public class MiPushMessage implements Serializable {
    private String content;
    private String topic;
    private String alias;

    public String getContent() { return content; }
    public String getTopic() { return topic; }
    public String getAlias() { return alias; }
}
