/*
 * Callback for receiving a connection timeout in milliseconds, a port and a server.
 */
package com.velronia.commons.net.mail;

public interface ConfigListener
{
    public void setTimeout(int milliseconds);

    public void setPort(int port);

    public void setServer(String server);
}
