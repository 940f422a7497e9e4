package com.velronia.commons.net.ntp;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class NtpClient {

    /**
     * Requests current time from the Internet time server and returns the time in milli seconds.
     * The time returned is calculated as "number of milli seconds" since the base epoch date
     * "Jan 1, 1970" (the epoch used for Java dates).
     * 
     * @return the time from the NTP server, or -1 if the request fails
     */
    public long requestServerTime(){ 
            
            try{ 
                    DatagramSocket s = new DatagramSocket();
                    s.setSoTimeout(3000);
                    
                    // send request
                    InetAddress.getByName(unnamed.h.k(""));
                    InetAddress address = InetAddress.getByName(unnamed.h.k(""));
                    NtpPacket p = new NtpPacket();
                    byte[] bytes = p.toBytes();
                    DatagramPacket d = new DatagramPacket(bytes, bytes.length, address, 123);
                    s.send(d);

                    // receive response
                    s.receive(d);
                    
                    // convert NTP time to Java (epoch Jan 1, 1970) time
                    long _retVal = new NtpPacket(d.getData()).getTransmitTimeMillis();
                                            
                    s.close();
                    
                    return _retVal;
                    
            } catch (Throwable _t){ 
                    // there could be SocketTimeout, UnknownHost, connection failure, Illegal Argument exceptions.
                    LoggingFW.log(30000, this, unnamed.h.k("")); 
                    return -1;
            }
    }

    public long getClockOffset() { 
            long _serverTime = requestServerTime(); 
            long _curNow = System.currentTimeMillis();
            
            if (_serverTime <= 0){ 
                    return 0; 
            }
            
            System.out.println(unnamed.h.k("") + TGlob.formatDate(_curNow) + unnamed.h.k("") + _curNow + "");
            System.out.println(unnamed.h.k("") + TGlob.formatDate(_serverTime) + unnamed.h.k("") + _serverTime + "");
            
            return (_curNow - _serverTime);
    }
}
