/*
 * Stand-in for the Getui push SDK's com.igexin.sdk.message.GTCmdMessage (not served by Maven Central): the result
 * of an SDK command (the app only logs it).
 */
package com.igexin.sdk.message;

public class GTCmdMessage extends GTPushMessage {
}
