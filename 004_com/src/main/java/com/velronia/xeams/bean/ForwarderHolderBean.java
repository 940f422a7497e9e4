/*
 * Declares read access to a recipient string, a message type and a forwarding target.
 */
package com.velronia.xeams.bean;

public interface ForwarderHolderBean {

    public String getRecipientString();

    public int getMsgType();

    public String getForwardTo();

}
