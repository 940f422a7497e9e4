package com.velronia.commons.util.net;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Date;

public final class TimeTcpClient extends SocketClient {

    /**
     * The default TIME port.
     */
    public static final int TIME_PORT = 37;

    /**
     * Converts the TIME setting to UNIX time (seconds since 1/1/1970).
     */
    public static final long NTP_EPOCH_OFFSET = 2208988800L;

    /**
     * Gets the current date on the server.
     *
     * @return   The date obtained from the server.
     * @exception  IOException If an I/O error occurs.
     */
    public Date getDate() throws IOException {
    	long time = readSeconds();    	
        return new Date( ( time - NTP_EPOCH_OFFSET ) * 1000L );
    }

    /**
     * The default TimeTcpClient constructor.  Initializes the default port
     * to TIME_PORT.
     */
    public TimeTcpClient() {
        setDefaultPort( TIME_PORT );
    }
    

    /**
     * Gets the current number of seconds since 1/1/1900 on the server.
     *
     * @return     The number of seconds obtained from the server.
     * @exception  IOException If an I/O error occurs.
     */
    public long readSeconds()	throws IOException {
        DataInputStream d = new DataInputStream( input );
        return ( (long)d.readInt() ) & 0xffffffffL;
    }

}
