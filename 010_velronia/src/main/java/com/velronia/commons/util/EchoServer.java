package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

import unnamed.StringDecoder;

/**
 * Small test application that prints any and all information that is received via client's connections. 
 */
public class EchoServer {

    public static void main(String[] args) {
     	EchoServer p = new EchoServer();
        int port;
        if (args.length < 1){
            System.out.println(StringDecoder.decode("")); //$NON-NLS-1$
            System.out.println(StringDecoder.decode("")); //$NON-NLS-1$
            port = 80;
        } else {
            port = Integer.parseInt(args[0]);
        }
        p.listen(port);
    }
    
    private void listen(int port) {
        try {
        	ServerSocket server = new ServerSocket(port); 
            while (true) {
                Socket socket = server.accept();
                InputStream is = socket.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                String messageLine = null;
                while ((messageLine = br.readLine()) != null) {
                    System.out.println(messageLine);
                }
                is.close();
            }
        } catch (IOException e) {
        	LoggingFW.log(40000, this, e.getMessage(), e);
        }
    }

}
