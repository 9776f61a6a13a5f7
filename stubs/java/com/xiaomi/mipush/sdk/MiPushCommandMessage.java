/* Stand-in for the Xiaomi MiPush SDK, which is not served: a plain stand-in for the push service that lets the code run; there is no push server here, so nothing registers and no message arrives. */
package com.xiaomi.mipush.sdk;

import java.io.Serializable;
import java.util.List;

public class MiPushCommandMessage implements Serializable {
    private String command;
    private List<String> commandArguments;
    private long resultCode;

    public String getCommand() { return command; }
    public List<String> getCommandArguments() { return commandArguments; }
    public long getResultCode() { return resultCode; }
}
