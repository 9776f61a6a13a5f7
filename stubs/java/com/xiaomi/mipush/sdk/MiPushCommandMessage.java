/* Stand-in for the Xiaomi MiPush SDK, which is not served: the result of a push command (see MiPushClient). */
package com.xiaomi.mipush.sdk;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MiPushCommandMessage implements Serializable {
    private String command;
    private List<String> commandArguments;
    private long resultCode;

    MiPushCommandMessage(String command, String argument, long resultCode) {
        this.command = command;
        this.commandArguments = new ArrayList<String>();
        this.commandArguments.add(argument);
        this.resultCode = resultCode;
    }

    public String getCommand() { return command; }
    public List<String> getCommandArguments() { return commandArguments; }
    public long getResultCode() { return resultCode; }
}
