/*
 * Stand-in for Xiaomi MiPush's com.xiaomi.mipush.sdk.MiPushCommandMessage (not served by Maven Central): the result
 * of a command such as "register", with its arguments (the register id) and result code (0 = success).
 */
package com.xiaomi.mipush.sdk;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MiPushCommandMessage implements Serializable {
    private String command;
    private ArrayList<String> commandArguments;
    private long resultCode;

    public String getCommand() { return command; }
    public void setCommand(String command) { this.command = command; }
    public List<String> getCommandArguments() { return commandArguments; }
    public void setCommandArguments(List<String> args) { this.commandArguments = args == null ? null : new ArrayList<>(args); }
    public long getResultCode() { return resultCode; }
    public void setResultCode(long resultCode) { this.resultCode = resultCode; }

    @Override
    public String toString() {
        return "MiPushCommandMessage{command=" + command + ", arguments=" + commandArguments + ", resultCode="
                + resultCode + "}";
    }
}
