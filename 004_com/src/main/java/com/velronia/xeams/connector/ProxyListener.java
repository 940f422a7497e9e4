/*
 * Opens the server socket on the configured port and backlog, then accepts connections in a loop
 * and hands each accepted socket to a RequestHandler on its own new thread. listen blocks its
 * caller until running turns false. stop clears that flag and then closes the socket, which makes
 * the blocked accept throw and lets the loop end.
 */
package com.velronia.xeams.connector;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.config.AppConfig;

import java.io.IOException;
import java.net.ServerSocket;

import unnamed.StringDecoder;

public final class ProxyListener {
    private ServerSocket serverSocket;

    private boolean running = true;

    public void listen() {
        int i = 0;
        serverSocket = null;
        int numberOfRetries = 0;
        // Up to five bind attempts, five seconds apart: on the fifth failure numberOfRetries is
        // already 4, so the process exits instead of retrying.
        while (i < 5) {
            try {
                serverSocket = new ServerSocket(AppConfig.getInstance().getPort(),
                    AppConfig.getInstance().getMaxConnections());
            } catch (IOException ex) {
                LoggingFW.log(
                    40000, this, StringDecoder.decode("")
                    + ex.getMessage(), ex);
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException ex2) {}
                if (numberOfRetries == 4) {
                    LoggingFW.log(
                        40000, this, StringDecoder.decode(""));
                    System.exit(0);
                }
                numberOfRetries++;
                i = numberOfRetries;
                continue;
            }
            break;
        }
        LoggingFW.log(
            20000,
            this,
            StringDecoder.decode("")
            + AppConfig.getInstance().getPort()
            + StringDecoder.decode("")
            + AppConfig.getInstance().getMaxConnections());
        int failureCount = 0;
        while (running) {
            try {
            	if (serverSocket == null) {
                		LoggingFW.log(50000, this, StringDecoder.decode(""));
                }
                LoggingFW.log(10000, this, StringDecoder.decode(""));
                Thread t = new Thread(new RequestHandler(serverSocket.accept()));
                t.start();
            } catch (IOException ex) {
            	// A close from stop lands here with running already false, so that exception is
            	// not logged as an error.
            	if (!running) {
            		// Expected
            	} else{
            		LoggingFW.log(40000, this, ex.getMessage(), ex);
            	}
            	failureCount++;
            }
        }
        LoggingFW.log(20000, this, StringDecoder.decode(""));
    }

    public void closeServer() {
        try {
        	// Returning early on a closed socket keeps repeated stop calls from closing it twice.
        	if (serverSocket.isClosed()) {
        		return;
        	}
            serverSocket.close();
        } catch (IOException ex) {
        	LoggingFW.log(40000, this, ex.getMessage(), ex);        
        }
    }

    public synchronized void setRunning(boolean r) {
        running = r;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * The flag must be cleared before closing, or the accept failure caused by the close would be
     * logged as an error and the loop would call accept again.
     */
    public void stop() {
        setRunning(false);
        closeServer();
    }
}
