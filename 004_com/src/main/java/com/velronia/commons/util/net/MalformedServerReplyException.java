/*
 * Signals a server reply that could not be parsed, as an IOException with or without a message.
 */
package com.velronia.commons.util.net;

import java.io.IOException;

public class MalformedServerReplyException extends IOException
{

    public MalformedServerReplyException()
    {
        super();
    }


    public MalformedServerReplyException(String message)
    {
        super(message);
    }
}
