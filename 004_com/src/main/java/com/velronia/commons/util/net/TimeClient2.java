package com.velronia.commons.util.net;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Date;

/**
* The TimeClient2 class implements the client side of the
* Internet time service.
* The time service simply sends the server's time in seconds since
* Jan 1, 1900 encoded in a 32-bit integer.
* <p>
* After connecting to a time server, you can retrieve the time with
* readTime() or readDate().
***/
public final class TimeClient2 extends SocketClient
{

    public TimeClient2()
    {
        setDefaultPort(37);
    }

    public long readTime()
        throws IOException
    {
        DataInputStream datainputstream = new DataInputStream(input);
        
        long l = datainputstream.readInt() & 0xffffffffL;
        
        return l;
    }

    public Date readDate()
        throws IOException
    {
        return new Date((readTime() - 2208988800L) * 1000L);
    }

    // seconds between Jan 1, 1900 and the Java epoch (Jan 1, 1970)
    public static final long TIME_EPOCH_OFFSET = 2208988800L;
    public static final int TIME_PORT = 37;
}
