/*
 * Reads a 32-bit seconds count from a time server, port 37 by default, and converts it to a Date.
 */
package com.velronia.dns;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Date;

public final class TimeClient2 extends SocketClient
{
    public final static int      DEFAULT_PORT      = 37;
    public final static long     NTP_EPOCH_OFFSET  = 2208988800L;

    public TimeClient2()
    {
        setDefaultPort(DEFAULT_PORT);
    }

    public long readTimestamp() throws IOException
    {
        final DataInputStream dataInputStream = new DataInputStream(inputStream);
        // The mask keeps the value unsigned: a raw int of -1 becomes 4294967295.
        long n = dataInputStream.readInt() & 0xFFFFFFFFL;
        return n;
    }

    public Date readTime() throws IOException
    {
        final long timestamp = readTimestamp();
        // A timestamp of 2208988800 gives Date(0).
        return new Date( (timestamp - NTP_EPOCH_OFFSET) * 1000L );
    }
}
