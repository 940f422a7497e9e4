/*
 * Runs up to three SMTP listening sockets: a plain primary port, an optional secondary port and an
 * optional SSL port, each served by its own accept thread. start first calls bindSockets and then
 * launches one thread per socket that was bound; each thread waits for SmtpProxyService to be
 * ready, sleeps ten seconds, marks its state running and loops on accept, handing each client to a
 * new SmtpConnection. A client is sent a rejection message and closed when the active connection
 * count exceeds the configured maximum or its address is blocked. stop sets the loop stop flags
 * before closing the sockets and interrupting the threads, so the accept failure caused by the
 * close ends each loop instead of being retried.
 */
package com.velronia.xeams.stagingserver;

import com.velronia.commons.util.AttackerTracker;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.connector.SmtpProxyService;
import com.velronia.xeams.util.BrandingSettings;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

import unnamed.StringDecoder;

public class ListenerServer {


    /**
     * Per-listener state codes, 0 until the matching loop reaches STATE_RUNNING and STATE_STOPPED
     * once it exits; a listener that was never started keeps 0.
     */
    private int plainState;
    private int secondaryState;
    private int sslState;


    public static final int STATE_STOPPED = 2;
    public static final int STATE_RUNNING = 1;



    /**
     * Bound by bindSockets and closed by stop; a null secondary or SSL socket means that listener
     * is disabled and start creates no thread for it.
     */
    private ServerSocket serverSocket = null;
    private ServerSocket secondarySocket = null;
    private ServerSocket sslServerSocket = null;

    private Thread plainThread;
    private Thread secondaryThread;
    private Thread sslThread;

    /**
     * Written by stop on the caller's thread and read by the accept loops on their own threads;
     * each loop clears its own flag on entry.
     */
    private boolean sslStopped;
    private boolean secondaryStopped;
    private boolean plainStopped;

    /**
     * Set at construction and refreshed after every successful accept on any of the three sockets,
     * so it reports the most recent client arrival across all listeners.
     */
    private long lastAcceptTime;

    /**
     * Created lazily on the first getInstance call; main and other code may still build separate
     * instances with the public constructor.
     */
    private static ListenerServer instance = null;


    /**
     * Opens the SSL socket when configured, then the primary socket, then the secondary socket,
     * all with the configured backlog and optional local interface; returns false only when one of
     * these binds throws IOException.
     */
    private boolean bindSockets() {

        LoggingFW.log(10000, this, StringDecoder.decode(""));

        final StagingServerConfig stagingConfig = StagingServerConfig.getInstance();

        // A primary port of zero or less disables listening entirely: returning true with every
        // socket left null makes start succeed without launching any thread.
        if (stagingConfig.getPrimaryPort() <= 0){
            return true;
        }

        String localInterfaceName = stagingConfig.getLocalHostName2();

        InetAddress localInterface = null;

        // A null local interface makes the ServerSocket constructors bind on all local addresses,
        // which is also what happens when the name fails to resolve, since that failure is only
        // logged.
        if (localInterfaceName != null
                && localInterfaceName.length() > 0
                && !localInterfaceName.equalsIgnoreCase(StringDecoder.decode(""))){

            try {
                localInterface = InetAddress.getByName(localInterfaceName);
            } catch (UnknownHostException e) {
                LoggingFW.log(40000, this, StringDecoder.decode("")+e.getMessage());
            }

        }


        try {
            final AppConfig config = AppConfig.getInstance();

            // The value from getRetryCount is used as the SSL port; a positive value opens an SSL
            // server socket from the JVM's default SSL factory, anything else leaves SSL disabled.
            int port = stagingConfig.getRetryCount();
            if (port > 0){
                final SSLServerSocketFactory sslFactory = (SSLServerSocketFactory) SSLServerSocketFactory.getDefault();
                sslServerSocket = sslFactory.createServerSocket(port, config.getMaxConnections(), localInterface);

                // Protocols may be overridden through a system property
                if (sslServerSocket instanceof SSLServerSocket){
                    SSLServerSocket sslSocket = (SSLServerSocket)sslServerSocket;

                    // When the property is set, its split value replaces the socket's enabled
                    // protocols; otherwise the factory defaults stay in effect.
                    final String systemProp = System.getProperty("");
                    if (systemProp != null){
                        final String[] enabledProtocols = systemProp.split("");
                        sslSocket.setEnabledProtocols(enabledProtocols);
                    }

                    // Read back after any override so the log records the protocols actually in
                    // effect.
                    final String[] enabledProtocols = sslSocket.getEnabledProtocols();

                    LoggingFW.log(
                            20000, this, StringDecoder.decode("")+port
                            +StringDecoder.decode("") + TGlob.arrayToStr(enabledProtocols,"")
                    );

                } else {

                    LoggingFW.log(
                            20000, this, StringDecoder.decode("")+port
                    );

                }
            } else {
                sslServerSocket = null;
            }


            // Bound after the SSL socket, so a failure here returns false while an already bound
            // SSL socket stays open.
            serverSocket = new ServerSocket(stagingConfig.getPrimaryPort(),
                    config.getMaxConnections(), localInterface);
            LoggingFW.log(
                    20000, this, StringDecoder.decode("")+stagingConfig.getPrimaryPort()
            );

            // The secondary port is optional; a value of zero or less leaves it null so start
            // skips its thread.
            if (stagingConfig.getSecondaryPort() > 0){
                secondarySocket = new ServerSocket(stagingConfig.getSecondaryPort(),
                        config.getMaxConnections(), localInterface);
                LoggingFW.log(
                        20000, this, StringDecoder.decode("")+stagingConfig.getSecondaryPort()
                );
            } else {
                secondarySocket = null;
            }
            return true;
        } catch (IOException e) {
            // Any bind failure, including one on the SSL or secondary port, is logged together
            // with the primary port number.
            LoggingFW.log(
                    40000,
                    this,
                    StringDecoder.decode("")
                            +stagingConfig.getPrimaryPort()
                            +StringDecoder.decode("")+e.getMessage()
            );
        }

        return false;
    }

    /**
     * Accepts connections on the secondary port.
     */
    private void acceptSecondaryLoop(){

        // Cleared on entry so a listener restarted after stop loops again; stop sets it to end the
        // loop.
        secondaryStopped = false;
        // The plain and secondary loops both reset the shared active connection count on entry;
        // the SSL loop does not.
        SmtpConnection.resetActiveConnections();

        String domainName = null;
        // Passed to each SmtpConnection so it can tell which listener accepted it: 1 for plain, 2
        // for secondary, 3 for SSL.
        short pid = 2;
        try {
            InetAddress localhost = InetAddress.getLocalHost();
            String localhostName=localhost.getHostName();
            if (localhostName.indexOf("") == -1){
                domainName = localhostName + ""+BrandingSettings.getInstance().getDomainName();
            }
        } catch (UnknownHostException e) {
            domainName = StringDecoder.decode("")+BrandingSettings.getInstance().getDomainName();
        }


        // Wait 10 seconds before accepting connections
        try {
            // An interrupt during this delay is swallowed, but the loop below still exits if stop
            // has already set the flag.
            Thread.sleep(10000);
        } catch (InterruptedException e) {
            // Do nothing!!
        }

        secondaryState = ListenerServer.STATE_RUNNING;
        LoggingFW.log(
                20000,
                this,
                StringDecoder.decode("")
        );

        // Ends when stop sets the flag, when the thread is interrupted, or when accept fails after
        // the flag was set.
        while (!secondaryStopped) {

            // Thread.interrupted also clears the interrupt flag, so the thread leaves the loop
            // once per interrupt.
            if (Thread.interrupted()) {
                LoggingFW.log(
                        20000,
                        this,
                        StringDecoder.decode("")
                );
                break;
            }

            Socket clientSocket = null;

            try {
                // Blocks until a client connects; stop unblocks it by closing the socket, which
                // throws IOException here.
                clientSocket = secondarySocket.accept();
                lastAcceptTime = System.currentTimeMillis();

                // The timeout is read from a system property on every accept, so a changed value
                // applies to the next client; with the default 300 seconds the read timeout is
                // 300000 ms.
                clientSocket.setSoTimeout(1000 * getSocketTimeoutSeconds());
                if (AppConfig.getInstance().getSocketLingerTime() > 0) {
                    clientSocket.setSoLinger(true, AppConfig.getInstance().getSocketLingerTime());
                }

            } catch (IOException e) {
                // Because stop sets the flag before closing the socket, an IOException after
                // shutdown breaks out instead of being logged and retried.
                if (!secondaryStopped) {
                    LoggingFW.log(
                            20000,
                            this,
                            StringDecoder.decode("")
                                    + e.getMessage()
                    );
                    continue;
                }
                // Probably socket has been closed for program termination
                break;
            } catch (Exception e) {
                // Any other failure, such as a runtime error while configuring the accepted
                // socket, is logged and the loop continues with the next client.
                LoggingFW.log(
                        20000,
                        this,
                        StringDecoder.decode("")
                                + e.getMessage()
                );
                continue;
            }

            // If the max connections reached or we detect some
            // sort of an attack, then send a rejection
            if (SmtpConnection.getActiveConnections() > AppConfig.getInstance().getMaxConnections()
                    || AttackerTracker.getInstance().isBlocked(clientSocket.getInetAddress().getHostAddress())) {
                // Uses strictly greater than the maximum: with a limit of 100, the 101st active
                // connection is still accepted and only a count of 101 or more rejects the next
                // client.
                try {
                    clientSocket.getOutputStream().write(new String(
                            StringDecoder.decode("")
                    ).getBytes());
                    clientSocket.close();
                    continue;
                } catch (IOException e) {
                    // Nothing much to do
                    continue;
                }
            }

            // start3 hands the socket to the connection, which owns and closes it from here on;
            // this loop does not track it further.
            SmtpConnection connection = new SmtpConnection(clientSocket, pid);
            connection.start3();
        }

        LoggingFW.log(
                20000,
                this,
                StringDecoder.decode("")
        );
        // Reached only after the loop ends, so getSecondaryState reports stopped only once no
        // further clients will be accepted.
        secondaryState = ListenerServer.STATE_STOPPED;
    }


    /**
     * Accepts connections on the SSL port.
     */
    private void acceptSslLoop(){

        sslStopped = false;

        String domainName = null;
        // Identifies connections accepted on the SSL socket.
        short pid = 3;
        try {
            InetAddress localhost = InetAddress.getLocalHost();
            String localhostName=localhost.getHostName();
            if (localhostName.indexOf("") == -1){
                domainName = localhostName + ""+BrandingSettings.getInstance().getDomainName();
            }
        } catch (UnknownHostException e) {
            domainName = StringDecoder.decode("")+BrandingSettings.getInstance().getDomainName();
        }


        // Wait 10 seconds before accepting connections
        try {
            Thread.sleep(10000);
        } catch (InterruptedException e) {
            // Do nothing!!
        }

        // Set only after the ten second delay, so the state reads 0 while the thread is waiting.
        sslState = ListenerServer.STATE_RUNNING;

        LoggingFW.log(
                20000,
                this,
                StringDecoder.decode("")
        );
        while (!sslStopped) {

            if (Thread.interrupted()) {
                LoggingFW.log(
                        20000,
                        this,
                        StringDecoder.decode("")
                );
                break;
            }

            Socket clientSocket = null;

            try {
                // Returns an SSL socket whose handshake is left to the connection code when data
                // is first exchanged.
                clientSocket = sslServerSocket.accept();
                lastAcceptTime = System.currentTimeMillis();

                clientSocket.setSoTimeout(1000 * getSocketTimeoutSeconds());
                if (AppConfig.getInstance().getSocketLingerTime() > 0) {
                    clientSocket.setSoLinger(true, AppConfig.getInstance().getSocketLingerTime());
                }

            } catch (IOException e) {
                // Same shutdown rule as the other loops: only a failure seen after stop is treated
                // as termination.
                if (!sslStopped) {
                    LoggingFW.log(
                            20000,
                            this,
                            StringDecoder.decode("")
                                    + e.getMessage()
                    );
                    continue;
                }
                // Probably socket has been closed for program termination
                break;
            } catch (Exception e) {
                LoggingFW.log(
                        20000,
                        this,
                        StringDecoder.decode("")
                                + e.getMessage()
                );
                continue;
            }

            // If the max connections reached or we detect some
            // sort of an attack, then send a rejection
            if (SmtpConnection.getActiveConnections() > AppConfig.getInstance().getMaxConnections()
                    || AttackerTracker.getInstance().isBlocked(clientSocket.getInetAddress().getHostAddress())) {
                // Rejected SSL clients receive the same rejection message as plain ones, written
                // over the SSL stream.
                try {
                    clientSocket.getOutputStream().write(new String(
                            StringDecoder.decode("")
                    ).getBytes());
                    clientSocket.close();
                    continue;
                } catch (IOException e) {
                    // Nothing much to do
                    continue;
                }
            }

            SmtpConnection connection = new SmtpConnection(clientSocket, pid);
            connection.start3();
        }

        LoggingFW.log(
                20000,
                this,
                StringDecoder.decode("")
        );
        // Marks the SSL listener stopped after its loop has exited.
        sslState = ListenerServer.STATE_STOPPED;
    }

    /**
     * @return the plainState
     */
    public int getPlainState() {
        return plainState;
    }

    /**
     * Parses the timeout from a system property with a decoded default and falls back to 300
     * seconds if reading or parsing throws.
     */
    private int getSocketTimeoutSeconds() {
        try {
            int maxStartTlsRetries = Integer.parseInt(System.getProperty("", StringDecoder.decode("")));
            return maxStartTlsRetries;
        } catch (Throwable t) {
            LoggingFW.log(
                    40000,
                    this,
                    StringDecoder.decode("")+t.getMessage()
            );
        }
        return 300;
    }

    /**
     * Lazy singleton with no synchronization, so it relies on the first call coming from one
     * thread.
     */
    public static ListenerServer getInstance() {

        if (instance == null) {
            instance = new ListenerServer();
        }
        return instance;
    }

    /**
     * Returns true when nothing was bound or all sockets closed, and false when closing any socket
     * throws IOException, in which case later sockets are not closed and no thread is interrupted.
     */
    public boolean stop() {

        try {
            // A null primary socket means bindSockets never opened anything, so there is nothing
            // to close.
            if (serverSocket == null) {
                return true;
            }
            // The flags must be set before the sockets are closed; otherwise each loop would treat
            // the resulting accept failure as an error and call accept again.
            plainStopped = true;
            secondaryStopped = true;
            sslStopped = true;
            serverSocket.close();
            if (secondarySocket != null && !secondarySocket.isClosed()){
                secondarySocket.close();
            }
            if (sslServerSocket != null && !sslServerSocket.isClosed()){
                sslServerSocket.close();
            }

            // Interrupting wakes a thread still in its ten second delay or in waitForServiceReady,
            // and the set flag or the interrupt check then ends its loop.
            if (plainThread != null){
                plainThread.interrupt();
            }

            if (secondaryThread != null){
                secondaryThread.interrupt();
            }

            if (sslThread != null){
                sslThread.interrupt();
            }

            return true;
        } catch (IOException e) {
            LoggingFW.log(
                    40000,
                    this,
                    StringDecoder.decode("")
            );
        }
        return false;
    }

    /**
     * @return the sslState
     */
    public int getSslState() {
        return sslState;
    }

    /**
     * Starts all listeners, waits for console input through TGlob.prompt and then stops them.
     */
    public static void main(String[] a) {
        ListenerServer ls = new ListenerServer();
        ls.start();
        TGlob.prompt(StringDecoder.decode(""), "");
        ls.stop();
    }

    public long getLastAcceptTime() {
        return lastAcceptTime;
    }


    public int getSecondaryState() {
        return secondaryState;
    }

    /**
     * Seeds the last accept time with the construction time so it never reads as zero before the
     * first client.
     */
    public ListenerServer() {
        sslServerSocket = null;
        lastAcceptTime = System.currentTimeMillis();
    }



    /**
     * Accepts connections on the primary port.
     */
    private void acceptPlainLoop(){

        // The plain loop owns the primary socket; start creates its thread whenever bindSockets
        // opened that socket.
        plainStopped = false;
        SmtpConnection.resetActiveConnections();

        String domainName = null;
        // Identifies connections accepted on the primary port.
        short pid = 1;
        try {
            InetAddress localhost = InetAddress.getLocalHost();
            String localhostName=localhost.getHostName();
            if (localhostName.indexOf("") == -1){
                domainName = localhostName + ""+BrandingSettings.getInstance().getDomainName();
            }
        } catch (UnknownHostException e) {
            domainName = StringDecoder.decode("")+BrandingSettings.getInstance().getDomainName();
        }

        // Wait 10 seconds before accepting connections
        try {
            Thread.sleep(10000);
        } catch (InterruptedException e) {
            // Do nothing!!
        }

        // Marks the primary listener running only after the startup delay has passed.
        plainState = ListenerServer.STATE_RUNNING;
        LoggingFW.log(
                20000,
                this,
                StringDecoder.decode("")
        );

        while (!plainStopped) {

            if (Thread.interrupted()) {
                LoggingFW.log(
                        20000,
                        this,
                        StringDecoder.decode("")
                );
                break;
            }

            Socket clientSocket = null;

            try {

                // Same shutdown rule as the other loops: stop closes this socket to release a
                // blocked accept.
                clientSocket = serverSocket.accept();
                lastAcceptTime = System.currentTimeMillis();

                clientSocket.setSoTimeout(1000 * getSocketTimeoutSeconds());
                if (AppConfig.getInstance().getSocketLingerTime() > 0) {
                    clientSocket.setSoLinger(true, AppConfig.getInstance().getSocketLingerTime());
                }

            } catch (IOException e) {
                if (!plainStopped) {
                    LoggingFW.log(
                            20000,
                            this,
                            StringDecoder.decode("")
                                    + e.getMessage()
                    );
                    continue;
                }
                // Probably socket has been closed for program termination
                break;
            } catch (Exception e) {
                LoggingFW.log(
                        20000,
                        this,
                        StringDecoder.decode("")
                                + e.getMessage()
                );
                continue;
            }

            // If the max connections reached or we detect some
            // sort of an attack, then send a rejection
            if (SmtpConnection.getActiveConnections() > AppConfig.getInstance().getMaxConnections()
                    || AttackerTracker.getInstance().isBlocked(clientSocket.getInetAddress().getHostAddress())) {
                // Only the plain loop logs the rejected client's address before sending the
                // rejection message.
                try {

                    LoggingFW.log(
                            10000,
                            "",
                            StringDecoder.decode("")+clientSocket.getInetAddress().getHostAddress()
                                    +StringDecoder.decode("")
                    );

                    clientSocket.getOutputStream().write(new String(
                            StringDecoder.decode("")
                    ).getBytes());
                    clientSocket.close();
                    continue;
                } catch (IOException e) {
                    // Nothing much to do
                    continue;
                }
            }

            // Each accepted client gets its own SmtpConnection tagged with the plain listener's
            // pid.
            SmtpConnection connection = new SmtpConnection(clientSocket, pid);
            connection.start3();
        }

        LoggingFW.log(
                20000,
                this,
                StringDecoder.decode("")
        );
        // Set after the loop ends, whether through stop, an interrupt or a socket closed during
        // shutdown.
        plainState = ListenerServer.STATE_STOPPED;
    }


    /**
     * Returns false only when bindSockets fails; listeners whose sockets were not bound are simply
     * not started.
     */
    public boolean start(){


        if (!bindSockets()){
            return false;
        }

        // Each listener runs on its own thread so a blocking accept on one port does not hold up
        // the others.
        if (serverSocket != null){
            Runnable runnable = new Runnable(){
                public void run(){
                    // Each thread blocks until the proxy service reports ready, so no client is
                    // accepted before the service can handle it.
                    SmtpProxyService.waitForServiceReady();
                    acceptPlainLoop();
                }
            };
            plainThread = new Thread(runnable);
            plainThread.start();
        }

        if (secondarySocket != null) {
            Runnable runnable = new Runnable(){
                public void run(){
                    SmtpProxyService.waitForServiceReady();
                    acceptSecondaryLoop();
                }
            };
            secondaryThread = new Thread(runnable);
            secondaryThread.start();
        }

        if (sslServerSocket != null){
            Runnable runnable = new Runnable(){
                public void run(){
                    SmtpProxyService.waitForServiceReady();
                    acceptSslLoop();
                }
            };
            sslThread = new Thread(runnable);
            sslThread.start();
        }

        // Returns as soon as the threads are launched; the listeners become running asynchronously
        // after the ready wait and the ten second delay.
        return true;
    }
}
