package com.velronia.commons.util.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.Date;

public final class TimeClient extends DatagramClient {

    /**
     * The default TIME port.
     */
    public static final int TIME_PORT = 37;

    /**
     * Converts the TIME setting to UNIX time (seconds since 1/1/1970). 
     */
    public static final long NTP_EPOCH_OFFSET = 2208988800L;

    private byte[] sendBuffer = new byte[1];

    private byte[] receiveBuffer = new byte[4];


    /**
     * Gets the current date on the server, using the default TIME port.
     *
     * @param host  The address of the server.
     * @return     The date obtained from the server.
     * @exception  IOException If an I/O error occurs.
     */
    public Date getDate(InetAddress host) throws IOException {
    	long time = requestSeconds( host, TIME_PORT);    	
        return new Date( ( time - NTP_EPOCH_OFFSET ) * 1000L );
    }

    /**
     * Gets the current date on the server, using an arbitrary TIME port.
     *
     * @param host The address of the server.
     * @param port The port number to send the query to.
     * @return     The date obtained from the server.
     * @exception  IOException If an I/O error occurs.
     */
    public Date getDate(InetAddress host, int port) throws IOException {
    	long time = requestSeconds( host, port);
        return new Date( ( time - NTP_EPOCH_OFFSET ) * 1000L );
    }

    
    /**
     * Gets the current number of seconds since 1/1/1900 on the server, using an arbitrary TIME port.
     *
     * @param host The address of the server.
     * @param port The port number to send the query to.
     * @return     The number of seconds obtained from the server.
     * @exception  IOException If an I/O error occurs.
     */
    public long requestSeconds(InetAddress host, int port) throws IOException {
        DatagramPacket sendPacket = new DatagramPacket( sendBuffer,
                                        sendBuffer.length, host, port);
        DatagramPacket receivePacket = new DatagramPacket( receiveBuffer,
                                                receiveBuffer.length );
        
        _socket_.send( sendPacket);
        _socket_.receive( receivePacket);

        // The four bytes are read in big-endian order.
        long seconds = 0L;
        seconds |= ( (receiveBuffer[ 0] & 0xff) << 24) & 0xffffffffL;
        seconds |= ( (receiveBuffer[ 1] & 0xff) << 16) & 0xffffffffL;
        seconds |= ( (receiveBuffer[ 2] & 0xff) << 8) & 0xffffffffL;
        seconds |= receiveBuffer[ 3] & 0xff & 0xffffffffL;

        return seconds;    	
    }

    
    /**
     * Gets the current number of seconds since 1/1/1900 on 
     * the server, using the default TIME port.
     *
     * @param host  The address of the server.
     * @return     The number of seconds obtained from the server.
     * @exception  IOException If an I/O error occurs.
     */
    public long getSeconds(InetAddress host) throws IOException {
    	return requestSeconds( host, TIME_PORT);
    }
    

}
