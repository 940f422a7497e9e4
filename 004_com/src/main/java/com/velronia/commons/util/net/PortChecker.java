package com.velronia.commons.util.net;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

public class PortChecker 
{
    public boolean isUdpPortAvailable(int port) 
    {
        try ( DatagramSocket ds = new DatagramSocket(port) ) 
        {
            return true;
        } 
        catch (IOException e) 
        {
            return false;
        }
    }

    public boolean isTcpPortAvailable(int port) 
    {
        try ( ServerSocket ss = new ServerSocket() ) 
        {
            ss.setReuseAddress(false);
            ss.bind(new InetSocketAddress(InetAddress.getByName("localhost"), port), 1);
            return true;
        } 
        catch (Exception e) 
        {
            return false;
        }
    }
}
