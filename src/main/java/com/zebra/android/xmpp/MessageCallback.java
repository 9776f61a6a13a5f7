/*
 * Receives XMPPMessageWapper messages, identified by a string from getTag.
 */
package com.zebra.android.xmpp;

public interface MessageCallback {
    public void onMessage(XMPPMessageWapper message);

    public String getTag();
}
