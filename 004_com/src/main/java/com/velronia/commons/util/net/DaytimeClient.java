package com.velronia.commons.util.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
* The DaytimeClient class implements the client side of the
* standard Internet "daytime" service.  The
* service simply returns a string representing the date and time on the
* server.
* <p>
* After connecting to a daytime server, you can retrieve the daytime with
* readAll().
***/
public final class DaytimeClient
    extends SocketClient
{

    private char[] buffer;

    public static final int DAYTIME_PORT = 13;

    public DaytimeClient()
    {
        buffer = new char[64];
        setDefaultPort(13);
    }

    public String readAll()
        throws IOException
    {
        StringBuffer stringbuffer = new StringBuffer(buffer.length);
        BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(input));
        int read;
        while((read = bufferedreader.read(buffer, 0, buffer.length)) > 0)
            stringbuffer.append(buffer, 0, read);
        return stringbuffer.toString();
    }
}
