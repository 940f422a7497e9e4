package com.velronia.commons.status;

import com.velronia.commons.contract.StatusClientWorker;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.ByteCodec;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import unnamed.StringDecoder;

/**
 * Answers status pings. Employs the REQUEST - RESPONSE model.
 * 
 * REQUEST: [bytes of 4] (a request length, which must be between 1 and maxRequestLength)
 *           
 * RESPONSE :
 * 
 *           the current time in milliseconds
 */


public class PingStatusWorker implements StatusClientWorker {
    public static final int errorCode = 1001;
    protected boolean closed;
    protected int requestLength;
    protected int maxRequestLength = 1;
    protected Socket socket;
    protected InetAddress remoteAddress;
    public PingStatusWorker(Socket s) {
        super();
        socket = s;
        closed = false;
    }
    protected void closeStreams(BufferedInputStream bis, OutputStream out) {
        
        try {
            closed = true;
            if (bis != null) bis.close();
            if (out != null) out.close();
            if ( socket != null ) {
                socket.close();
            }
        } catch (Exception e) {
        } finally {
            socket = null;
        }
        
    }

    protected void serveClient() {
        BufferedInputStream bis;
        BufferedOutputStream out;
        
        try {
            remoteAddress = ((InetSocketAddress)socket.getRemoteSocketAddress()).getAddress();
            socket.setSoTimeout(2000);
            bis = new BufferedInputStream(socket.getInputStream());
            out = new BufferedOutputStream (socket.getOutputStream(), 255);
        } catch (IOException e) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
            closeStreams(null, null);
            return;
        }
        
        try {
            readRequestLength(bis);
            writeTimestamp(bis, out);
                    
            out.flush();
            closeStreams(bis, out);
        } catch (SocketTimeoutException e) {
            LoggingFW.log(20000, this, StringDecoder.decode("") + remoteAddress.getHostAddress());
            return;
        } catch (IOException e) {
            LoggingFW.log(40000, this, e.getMessage(), e);
        } catch (VelroniaException e) {
            LoggingFW.log(40000, this, e.getMessage(), e);
        } finally {
            closeStreams(bis, out);
        }
        
    }

    protected void readRequestLength(BufferedInputStream bis) throws IOException, VelroniaException {
        int numBytes;
        
        byte[] lenBuf = new byte[Integer.SIZE / 8];
        if ((numBytes = bis.read(lenBuf, 0, lenBuf.length)) != lenBuf.length)  {
            throw new VelroniaException(StringDecoder.decode("") + numBytes, errorCode);
        }
        requestLength = ByteCodec.bytesToInt(lenBuf);
        if (requestLength <= 0) throw new VelroniaException(StringDecoder.decode("") + requestLength, errorCode);  
        if (requestLength > maxRequestLength) throw new VelroniaException(StringDecoder.decode("") + requestLength, errorCode);
        
    }
    protected void writeTimestamp(BufferedInputStream bis, BufferedOutputStream out) throws IOException {
        String textToReturn = "" + System.currentTimeMillis();
        out.write(textToReturn.getBytes());
    }
    
    public void startWorking() {
        Runnable runnable = new Runnable() {public void run() { serveClient(); }};
        Thread comThread = new Thread(runnable);
        comThread.start();
    }

}
