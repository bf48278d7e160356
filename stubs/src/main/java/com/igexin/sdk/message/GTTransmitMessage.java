/*
 * Stand-in for the Getui push SDK's com.igexin.sdk.message.GTTransmitMessage (not served by Maven Central): a
 * pass-through message and its payload bytes.
 */
package com.igexin.sdk.message;

public class GTTransmitMessage extends GTPushMessage {
    private byte[] payload;

    public byte[] getPayload() { return payload; }
    public void setPayload(byte[] payload) { this.payload = payload; }
}
