package com.velronia.commons.status;

import com.velronia.commons.contract.StatusClientWorker;
import com.velronia.commons.contract.StatusClientWorkerFactory;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import unnamed.StringDecoder;

public class StatusServer {
    
    protected ServerSocket serverSocket = null;
    protected boolean stopped;
    protected StatusClientWorkerFactory factory;
    protected Thread serverThread;
    public final int defaultPort = 32786;
    
    public StatusServer(StatusClientWorkerFactory f) {
        super();
        stopped = false;
        factory = f;
    }
    
    /**
     * Starts the status server on the given port. Terminates the program if the port
     * cannot be bound.
     */
    public void startOnPort(int port) {
        try {
            serverSocket = new ServerSocket(port);
        } catch (IOException e) {
            LoggingFW.log(40000, this, e.getMessage(), e);
            if (e instanceof BindException) {
                LoggingFW.log(50000, this, StringDecoder.decode(""));
                System.exit(0);
            } 
        } 
        startAcceptThread();
    }
    
    /**
     * Instructs the server to bind to a given host on given port.
     */
    public void startBound(final int port, final InetAddress addr) throws IOException {
        try {
            serverSocket = new ServerSocket(port, 50, addr);
        } catch (IOException e) {
            throw e;
        }
        startAcceptThread();
    }
    
    /**
     * Starts the server thread to accept connections. Throws Exception if the system failed to bind to the 
     * given port. If, however, the server failed to accept a connection later on, that does not cause this method
     * to throw an Exception.
     */
    public void start(final int port) throws IOException {
        try {
            serverSocket = new ServerSocket(port);
        } catch (IOException e) {
            throw e;
        }
        startAcceptThread();
    }
    
    /**
     * Starts the thread that accepts connections
     */
    private void startAcceptThread() {
        Runnable runnable = new Runnable() { public void run() { acceptLoop();}};
        serverThread = new Thread(runnable);
        serverThread.start();        
    }
    
    
    /**
     * Accepts connections and hands each one to a new worker until the server is stopped.
     */
    private void acceptLoop() {
        Socket socket;
        StatusClientWorker worker;
        
        if (serverSocket == null) {
            LoggingFW.log(40000, this, StringDecoder.decode(""));
            return;
        }
        
        LoggingFW.log(20000, this, describe() + StringDecoder.decode(""));                      
        
        socket = null;
        worker = null;
        while (!stopped) {            
            if (Thread.interrupted()) { // Leave the loop when the thread is interrupted
                LoggingFW.log(20000, this, StringDecoder.decode(""));
                break;
            } else {
                try {
                    socket = serverSocket.accept();
                    socket.setSoTimeout(5 * 60 * 1000);  // read time-out after 5 minutes
                } catch (IOException e) {                    
                    if (!stopped) {
                        LoggingFW.log(20000, this, StringDecoder.decode("") + e.getMessage());
                    }
                    continue;
                } catch (Exception e) {
                    LoggingFW.log(20000, this, StringDecoder.decode("") + describe() + StringDecoder.decode("") + e.getMessage());
                    continue;
                }
                worker = factory.createStatusClientWorker(socket);
                worker.startWorking();  // Open the stream only after the timeout has been set
            }
                
        } // while(!stopped)
        LoggingFW.log(20000, this, describe() + StringDecoder.decode(""));
    }
    
    /**
     * This method returns a description of the status server, used in log messages.
     */    
    protected String describe() {
        return StringDecoder.decode("");
    }
    
    
    public void stop() {
        stopped = true;
        
        try {
            if (serverSocket != null) serverSocket.close();
        } catch (IOException e) {
            LoggingFW.log(20000, this, StringDecoder.decode("") + describe() + StringDecoder.decode(""));           
        }
        
        
        // Just in case, interrupt the server thread
        if (serverThread != null) serverThread.interrupt();
    }
}
