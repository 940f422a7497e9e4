/*
 * Listens on a TCP port and hands every accepted socket to a worker from the supplied factory. A
 * startServer variant opens the ServerSocket, then acceptClientsMT starts one thread that runs
 * acceptClients. acceptClients loops on accept until stop is called or the thread is interrupted.
 * stop sets stopped, closes the listening socket so a blocked accept throws, and interrupts that
 * thread. The caller's thread writes server, stopped and clientThread, and the accept thread reads
 * them.
 */
package com.velronia.commons.servers;

import com.velronia.commons.contract.StatusClientWorker;
import com.velronia.commons.contract.StatusClientWorkerFactory;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class StatusServer {
    
    public final int DEFAULT_STATUS_PORT = 32786;

    protected ServerSocket server = null;
    protected boolean stopped = false;
    protected StatusClientWorkerFactory workerFactory;
	protected Thread clientThread;

    public StatusServer( StatusClientWorkerFactory workerFactory) {
        this.workerFactory = workerFactory;
    }

    private void acceptClients() {
        // Reached when startServer failed with an IOException other than a bind error, since
        // startServer still starts this loop.
        if( this.server == null) {
            LoggingFW.log(40000, this, "Cannot accept client. TCP/IP server is null.");
            return;
        }

        LoggingFW.log(20000, this, "" + this.getServerName() + " is now ready to accept connections...");

        Socket clientSocket;
        StatusClientWorker client;

        while( !stopped) {

            clientSocket = null;

            // Thread.interrupted also clears the flag it checks.
            if( Thread.interrupted()) {
                LoggingFW.log(20000, this, "Thread inturrupted. Will terminate the status server");
                break;
            }

            // Wait here until we have a connection
            client = null;
            try {
                clientSocket = server.accept();

                // If a client opens a socket connection and doesn't do anything, we will
                // disconnect it in 5 minutes.
                clientSocket.setSoTimeout(300000);

            }
            catch (IOException e) {

                // After stop closes the socket, accept throws. That failure is not logged, and the
                // loop ends at the next stopped check.
                if( !stopped)
                    LoggingFW.log(20000, this, "Either accept failed or server was stopped: " + e.getMessage());
                continue;
            }
            catch( Exception e) {

                LoggingFW.log(20000, this, "Generic error occurred in " + this.getServerName() +" server: " + e.getMessage());
                continue;
            }

            // DefaultStatusClientWorker starts a thread of its own here, so this loop returns to
            // accept at once.
            client = workerFactory.createStatusClientWorker( clientSocket);
            client.startWorking();
        }

        LoggingFW.log(20000, this, this.getServerName() + " server terminated");
    }

    protected String getServerName() {
        return "Status Server";
    }

    /**
     * Stops the status server. Stops its listener socket
     */
    public void stop() {
        // stopped is set before the socket closes, so the resulting accept failure is treated as
        // shutdown.
        this.stopped = true;
        if( this.server != null) {
            try {
                this.server.close();
            } catch (IOException ex) {

                LoggingFW.log(20000, this, "Terminating " + this.getServerName() + "...");
            }
        }
        if( this.clientThread != null)
            this.clientThread.interrupt();
    }

    private void acceptClientsMT() {
        Runnable task = new Runnable() {
            public void run() {
                acceptClients();
            }
        };
        this.clientThread = new Thread( task);
        clientThread.start();
    }

    public void startServer( int listeningPort ){

        try {
            server = new ServerSocket( listeningPort);

        } catch (IOException ex) {
            LoggingFW.log(40000, this, ex.getMessage(), ex);
            // A port already in use ends the whole JVM through System.exit(0). Any other failure
            // leaves server unset and still starts the accept thread, which then logs and returns.
            if( ex instanceof BindException){
                LoggingFW.log(50000, this, "Another server is listening on status port.");
                System.exit(0);
            return;
            }
        }

        this.acceptClientsMT();
    }

    /**
     * Unlike startServer, a bind failure reaches the caller, and no accept thread starts.
     */
    public void startServerWithoutTerminating( int listeningPort ) throws IOException{

        try {
            server = new ServerSocket( listeningPort);

        } catch (IOException ex) {
            throw ex;
        }

        this.acceptClientsMT();
    }

    /**
     * 50 is the connection backlog: the maximum number of incoming connection requests
     * that can be queued before further requests are refused. It does not limit the number
     * of connections that can be serviced once accepted.
     *
     * @param listeningPort
     * @param bindTo
     * @throws IOException
     */
    public void startServerWithoutTerminating( int listeningPort, InetAddress bindTo) throws IOException{

        try {
            // A null bindTo binds to all local addresses.
            server = new ServerSocket( listeningPort, 50, bindTo);

        } catch (IOException ex) {
            throw ex;
        }

        this.acceptClientsMT();
    }


}
