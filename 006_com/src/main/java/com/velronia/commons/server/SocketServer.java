/*
 * Accepts TCP connections on a background thread and passes each one to a SocketHandlerFactory,
 * then calls close() on the returned session to start it. A listen method opens the ServerSocket,
 * and startAcceptThread then runs acceptLoop until stop() sets stopped and closes the socket. The
 * serverSocket, serverThread and stopped fields are shared between the caller's thread and the
 * accept thread.
 */
package com.velronia.commons.server;

import com.velronia.commons.callback.SocketHandlerFactory;
import com.velronia.commons.callback.SocketSession;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class SocketServer
    {
    protected ServerSocket serverSocket;
    protected Thread serverThread;
    protected SocketHandlerFactory handlerFactory;

    public final int defaultPort = 32786;
    protected boolean stopped = false;

    /**
     * Listen on the specified port. Exits the process if the port is already in use.
     *
     * @param port int - TCP port number on which serverSocket is listening
     */
    public void listen(int port)
        {
        // A BindException ends the JVM. Any other IOException is only logged and leaves
        // serverSocket null, so the accept thread that still starts logs and returns at once.
        try
            {
            serverSocket = new ServerSocket(port);
            }
        catch (IOException ioe)
            {
            LoggingFW.log(40000, this, ioe.getMessage(), ioe );
            if( ioe instanceof BindException)
                {
	            LoggingFW.log(50000, this, unnamed.I.d(""));
                System.exit(0);
                return;
                }
            }
        startAcceptThread();
        }

    public void stop()
        {
        // Set before the close so that the exception the close raises in a blocked accept() is not
        // logged and the loop exits. The interrupt covers the check at the top of each pass.
        stopped = true;
        if (serverSocket != null)
            {
            try
                {
                serverSocket.close();
                }
            catch (IOException ioe)
                {
                LoggingFW.log(20000, this, unnamed.I.d("") + describe() + unnamed.I.d("") );
                }
            }
        if (serverThread != null)
            serverThread.interrupt();
        }

    /**
     * Listen on the specified port.
     *
     * @param port int - TCP port number on which serverSocket is listening
     *
     * @exception IOException is thrown if there is a problem with the port.
     */
    public void listenOrThrow(int port) throws IOException
        {
        // Unlike listen, every bind failure is rethrown and no accept thread is started.
        try
            {
            serverSocket = new ServerSocket(port);
            }
        catch (IOException ioe)
            {
            throw ioe;
            }

        startAcceptThread();
        }

    /**
     * Listen for request. To stop the listen, call stop()
     */
    private void startAcceptThread()
        {
        Runnable r = new Runnable()
            {
            public void run()
                {
                acceptLoop();
                }
            };
        serverThread = new Thread(r);
        serverThread.start();
        }

    /**
     * Runs on serverThread. Accept errors are logged unless the server is stopping, and the loop
     * continues with the next connection.
     */
    private void acceptLoop()
        {
        if (serverSocket == null)
            {
            LoggingFW.log( 40000, this, unnamed.I.d("") );
            return;
            }

        LoggingFW.log( 20000, this, describe() + unnamed.I.d("") );
        while (!stopped)
            {
            if (Thread.interrupted())
                {
                LoggingFW.log( 20000, this, unnamed.I.d("") );
                break;
                }
            Socket clientSocket = null;
            try
                {
                clientSocket = serverSocket.accept();
                // A 5-minute read timeout (5 * 60 * 1000 = 300000 ms) makes a silent client's
                // blocking read throw SocketTimeoutException, which ends its session.
                clientSocket.setSoTimeout( 5 * 60 * 1000 );
                }
            catch (IOException ioe)
                {
                if (!stopped)
                    LoggingFW.log( 20000, this, unnamed.I.d("") + ioe.getMessage() );
                continue;
                }
            catch (Exception ex)
                {
                LoggingFW.log( 20000, this, unnamed.I.d("") + describe() + unnamed.I.d("") + ex.getMessage() );
                continue;
                }

            SocketSession session = this.handlerFactory.createSession( clientSocket );
            // For the sessions in this package, close() starts a handler thread, so accepting
            // resumes right away.
            session.close();
            }
        LoggingFW.log( 20000, this, describe() + unnamed.I.d("") );
        }

    public void listenOnAddress(int port, InetAddress listenAddr) throws IOException
        {
        try
            {
            // Binds to one local address with a backlog of 50 pending connections. Failures
            // propagate without starting the accept thread.
            serverSocket = new ServerSocket(port, 50, listenAddr );
            }
        catch (IOException ioe)
            {
            throw ioe;
            }

        startAcceptThread();
        }

    public SocketServer(SocketHandlerFactory handlerFactory)
        {
        serverSocket = null;
        stopped = false;
        // Nothing is bound here; listening starts only when a listen method is called.
        this.handlerFactory = handlerFactory;
        }

    /**
     * Label inserted into the start, stop and close-failure log messages.
     */
    protected String describe()
        {
        return unnamed.I.d("");
        }

    }
