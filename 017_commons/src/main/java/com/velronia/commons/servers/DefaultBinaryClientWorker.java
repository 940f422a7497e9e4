/*
 * Serves one binary request per accepted socket on a thread of its own. startWorking starts a
 * thread that runs runWorkerThread. That method reads a four-byte operation code, checks it
 * against maxOperations, lets processCommands write the reply, then flushes and closes the socket.
 * Each step is a protected method that a subclass can override; the default reply is the current
 * time in milliseconds as text.
 */
package com.velronia.commons.servers;

import com.velronia.commons.contract.StatusClientWorker;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.ByteMath;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class DefaultBinaryClientWorker implements StatusClientWorker  {

    /**
     * Error code carried by the VelroniaException thrown when the operation header is short or out
     * of range.
     */
    public static final int ERROR_UNEXPECTED_CONNECTION = 1001;

    protected Socket client;
    protected boolean closed;
    /**
     * Highest operation code extractOperation accepts; with the default of 1, only operation 1 is
     * valid.
     */
    protected int maxOperations = 1;        
    protected int operation;
    protected InetAddress remoteClientAddress;

    public DefaultBinaryClientWorker( Socket clientSocket) {
        this.client = clientSocket;
        this.closed  = false;
    }

    /**
     * Closes all input streams safely
     * @param in
     */
    protected void close(BufferedInputStream in, OutputStream out ) {
        try {
            // closed is set first, so the worker counts as closed even if a close below throws.
            // Exceptions are ignored and client is always nulled, so a repeated call, as
            // runWorkerThread makes, skips the socket.
            closed = true;

            if ( in != null) 
                in.close();

            if( out != null)
                out.close();

            if( client != null)
                client.close();

        } catch (Exception ignored) {
        } finally {
            client = null;
        }
    }

    /**
     * Read first four byte and sets it as the operation the client wishes to carry out
     * @param in
     * @throws IOException
     * @throws VelroniaException
     */
    protected void extractOperation(BufferedInputStream in) throws IOException, VelroniaException {
        byte[] oppBytes = new byte[4];
        // A single read must deliver all four bytes; a short read, or -1 at end of stream, is
        // rejected as an unexpected connection.
        int length = in.read( oppBytes, 0, 4);

        if( length != 4)
            throw new VelroniaException("Unexpected connection - operation is invalid. Length: " + length, ERROR_UNEXPECTED_CONNECTION);

        this.operation = ByteMath.toInt( oppBytes);

        // Valid codes run from 1 to maxOperations, e.g. with maxOperations 3, values 0 and 4 throw
        // while 2 passes.
        if( this.operation <= 0  ||  this.operation > this.maxOperations )
            throw new VelroniaException("Unexpected connection - operation exceeds max value. Operation: " + this.operation, ERROR_UNEXPECTED_CONNECTION);

    }

    protected void processCommands(BufferedInputStream in, BufferedOutputStream out ) throws IOException {

        /* Default implementation replies with the current time in milliseconds. */
        String data = "" + System.currentTimeMillis();
        out.write( data.getBytes());
    }

    protected void runWorkerThread() {

        BufferedInputStream in;
        BufferedOutputStream out;
        try {            

            this.remoteClientAddress = ((InetSocketAddress)this.client.getRemoteSocketAddress()).getAddress();
            // Each later read blocks for at most 2 seconds, after which SocketTimeoutException
            // ends the request.
            this.client.setSoTimeout(2000);
            
            in = new BufferedInputStream(this.client.getInputStream());
            out = new BufferedOutputStream(this.client.getOutputStream(), 255);

        } catch (IOException ex) {
            LoggingFW.log(40000, this, "Unable to create reader/writer for incoming email. " + ex.getMessage());
            close(null, null);
            return;
        }

        try{
            this.extractOperation( in);
            this.processCommands( in, out);
            out.flush();
            // The finally block calls close again, which close tolerates because client is already
            // null.
            close(in, out);
        }
        catch( SocketTimeoutException rto){
            // A timeout is logged at the lower level, and the return still runs the finally close.
            LoggingFW.log(20000, this, "Unable to read input from " + this.remoteClientAddress.getHostAddress());
            return;
        }catch( IOException e){
            LoggingFW.log(40000, this, e.getMessage(), e);
        }catch( VelroniaException e){
            LoggingFW.log(40000, this, e.getMessage(), e);
        }
        finally{
            close(in, out);
        }
    }

    /**
     * Implementation for the StatusClientWorker interface
     */
    @Override
    public void startWorking() {

        // Each call starts another thread that runs runWorkerThread on the same socket.
        Runnable task = new Runnable() {
            public void run() {
                runWorkerThread();
            }
        };
        new Thread( task).start();
    }

}
