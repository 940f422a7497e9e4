package com.velronia.smtpproxy.net;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.pool.CustomThread;
import com.velronia.commons.util.pool.ThreadPool;
import com.velronia.commons.util.pool.ThreadPoolCallback;
import com.velronia.smtpproxy.gui.ProxyView;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * 
 * This is the main class that does all the work. Handles a single connection
 * from an SMTP client.
 * 
 */
public class SmtpProxyWorker {

    public static final byte CS_CONNECTED = 1;
    public static final byte CS_HELLO = 2;
    public static final byte CS_MAILFROM = 3;
    public static final byte CS_NOT_CONNECTED = 0;
    public static final byte CS_QUIT = 7;
    public static final byte CS_RCPT = 4;
    public static final byte CS_RSET = 5;
    public static final byte CS_DATA = 6;
    public static final byte CS_UNKNOWN = 8;

    private Socket clientSocket;

    private byte state = CS_NOT_CONNECTED;
    private String helloString;

    private static String lock = "";

    private static int connectionCount = 0;

    private int realSmtpServerPort;
    private InetAddress realSmtpServer;
    private ProxyView view;

    public static int workerCount = 0;

    /**
     * Creates a worker for the given client socket that relays the
     * conversation to the real SMTP server.
     */
    public SmtpProxyWorker(ProxyView view, Socket cl, String helloString, InetAddress realSmtpServer, int realSmtpServerPort) {
        super();

        clientSocket = cl;
        this.view = view;

        this.realSmtpServerPort = realSmtpServerPort;
        this.realSmtpServer = realSmtpServer;

        this.helloString = helloString;

    }

    /**
     * Closes the client socket.
     */
    private void closeClient() {
        try {
            clientSocket.close();
        } catch (IOException e) {
        } catch (Throwable e) {
        } finally {
            clientSocket = null;
        }

    }

    /**
     * Extracts email address from an input line that looks something like <br>
     * RCPT TO: user@example.com <br>
     * MAIL FROM: &lt;user@example.com&gt;
     */
    private static String extractAddress(String abc) {
        if (abc == null || abc.length() == 0) {
            return "";
        }

        int i = abc.indexOf(":");
        if (i == -1) {
            return "";
        }
        String b = abc.substring(i + 1).trim();

        /*
         * If the address is used with "<" and ">" then extract and return the
         * address found within them.
         */
        if (b.trim().startsWith("<")) {
            i = b.indexOf(" ");
            if (i > 0) {
                return b.substring(1, i - 1).toLowerCase();
            } else {
                return b.substring(1, b.length() - 1).trim();
            }
        } else {
            i = b.indexOf(" ");
            if (i > 0) {
                return b.substring(0, i).toLowerCase();
            } else {
                return b.toLowerCase();
            }
        }
    }

    /**
     * Returns the number of active workers
     */
    public static int getWorkerCount() {
        return workerCount;
    }

    /**
     * Reads bytes from the specified reader until it reaches a line that has a
     * period. The input is all buffered and returned as a single byte array
     */
    public static byte[] readData(BufferedReader in) throws IOException {
        String tmp;

        // Keep reading data from the client, until you get to the end
        // which is signified by a period on a line by itself
        ByteArrayOutputStream fromClient = new ByteArrayOutputStream(256 * 1024);

        while (true) {
            tmp = in.readLine();

            // Have to account for when the client could close a
            // connection when we are in the middle of receiving
            // message data...
            if (tmp == null) {
                throw new EOFException();
            }
            if (tmp.equals(".")) {
                break;
            }
            fromClient.write(tmp.getBytes());
            fromClient.write("\r\n".getBytes());
        }

        return fromClient.toByteArray();
    }

    /**
     * Reads a response sent back by the server and passes it on to the client.
     */
    private void readServerResponse(String toClient, BufferedReader in, DataOutputStream toOutClient, int lcid, boolean rightAfterHello, boolean isSignatureLine, List recipientList) throws IOException {
        String x;
        while (true) {
            x = in.readLine();
            if (x == null) {
                throw new EOFException();
            }

            if ((rightAfterHello && x.startsWith("220"))) {
                toOutClient.writeBytes(x);
                toOutClient.writeBytes("\r\n");

            } else {
                // In the response to HELO/EHLO, the CHUNKING, X..., BINARYMIME,
                // TLS and STARTTLS extensions are not passed on to the client
                if ((x.trim().equals("250-CHUNKING") || x.trim().startsWith("250-X") || x.trim().equals("250-BINARYMIME") || x.trim().equals("250-TLS") || x.trim().equals("250-STARTTLS")) && rightAfterHello) {

                } else {
                    // A rejected recipient is removed from the list again
                    if (state == CS_RCPT && recipientList != null) {
                        if (!x.trim().startsWith("25")) {
                            if (recipientList.size() > 0) {
                                recipientList.remove(recipientList.size() - 1);
                            }
                        }
                    }

                    if (toClient != null && toClient.length() > 0) {
                        toOutClient.writeBytes(toClient);
                        
                        if (lcid > 0 && view != null) view.displayLog("[" + TGlob.padStringR("" + lcid, 10, ' ') + "] S <-- " + toClient);
                    } else {
                        toOutClient.writeBytes(x);
                        
                        if (lcid > 0 && view != null) view.displayLog("[" + TGlob.padStringR("" + lcid, 10, ' ') + "] S <-- " + x);
                    }

                    // Lines of a multi-line reply ("250-...") are followed by
                    // more lines, so keep reading until the last one
                    toOutClient.writeBytes("\r\n");
                    if (x.length() > 3 && x.charAt(3) == '-') {
                        continue;
                    }

                    toOutClient.flush();
                    break;

                }
            }
        }
    }

    /**
     * Method to reset the worker count.
     */
    public static void resetWorkerCount() {
        workerCount = 0;
    }

    /**
     * Handles an active and live connection with the client and the original
     * SMTP Server.
     */
    private void handleConnection() {
        ArrayList recipientList = new ArrayList(20);
        
        BufferedReader dis, fromActualSmtpServer;
        DataOutputStream toOutClient;
        BufferedOutputStream toSmtpServer;
        StringBuffer commandAnswer;
        String senderEmail = null;

        boolean userAuthenticated = false;
        boolean idsRecorded = false;

        String inString, toClient;

        final Socket out;

        // Used to determine if the conversation with the client
        // ever got going
        boolean smtpConversationEntered = false;

        int lcid = -1;
        state = CS_CONNECTED;

        try {
            clientSocket.setSoTimeout(300 * 1000);

            // Used to read from client
            dis = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));

            // Used to write to client
            toOutClient = new DataOutputStream(new BufferedOutputStream(clientSocket.getOutputStream(), 1500));
        } catch (IOException ioe) {
            closeClient();
            return;
        }

        String clientIP = clientSocket.getInetAddress().getHostAddress();

        /*
         * Now we need to create a socket to the original SMTP server
         */
        try {
            out = new Socket(realSmtpServer, realSmtpServerPort);
            fromActualSmtpServer = new BufferedReader(new InputStreamReader(out.getInputStream()));
            toSmtpServer = new BufferedOutputStream(out.getOutputStream(), 1500);
            // Now get the answer from the original SMTP server
            readServerResponse(null, fromActualSmtpServer, toOutClient, -1, false, true, null);
        } catch (IOException grrr) {
            try {
                toOutClient.writeBytes("421 " + this.helloString + ". SMTP Service temporary unavailable.\r\n");
                toOutClient.close();

                if (view != null) view.displayLog("ERROR: A connection attempt was made from " + clientIP + ", but actual SMTP server did not respond");
            } catch (IOException grrrf) {

            } catch (Throwable e1) {

            } finally {
                closeClient();

            }
            return;
        }

        commandAnswer = new StringBuffer(255);
        smtpConversationEntered = true;
        long startTime = System.currentTimeMillis();
        int finalScore = 999999;

        connectionCount++;
        lcid = connectionCount;

        if (view != null) view.displayLog("[" + TGlob.padStringR("" + lcid, 10, ' ') + "]" + " **** NEW CONNECTION (" + clientIP + ")");

        toClient = null;
        try {
            while ((inString = dis.readLine()) != null) {
                commandAnswer.setLength(0);

                if (view != null) view.displayLog("[" + TGlob.padStringR("" + lcid, 10, ' ') + "] C --> " + inString);

                StringTokenizer st = new StringTokenizer(inString);
                if (!st.hasMoreTokens()) {
                    sendLine("500 Syntax error - No command entered.", toOutClient, lcid);
                    continue;
                }

                String cmd = st.nextToken().toUpperCase();

                if (cmd.toLowerCase().startsWith("rcpt")) {
                    state = CS_RCPT;
                    recipientList.add(extractAddress(inString));
                }

                if (cmd.toLowerCase().startsWith("auth")) {
                    userAuthenticated = true;
                }

                if (cmd.toLowerCase().equals("rset")) {
                    state = CS_RSET;
                    // It should allow the client to set the recepient list again
                    recipientList.clear();
                }

                if (inString.toLowerCase().startsWith("mail from")) {
                    state = CS_MAILFROM;
                    senderEmail = extractAddress(inString);
                }

                // Handle the QUIT command
                if (cmd.equals("QUIT")) {
                    state = CS_QUIT;
                    sendLine("QUIT", toSmtpServer, -1);
                    toSmtpServer.close();

                    sendLine("221 Connection successfully closed.", toOutClient, lcid);
                    closeClient();

                    if (!idsRecorded && smtpConversationEntered) {
                        idsRecorded = true;
                    }
                    break;
                }

                // Handle the HELO and EHLO command
                if (cmd.equals("HELO") || cmd.equals("EHLO")) {
                    state = CS_HELLO;
                    String tmp;

                    tmp = cmd + " " + this.helloString;

                    sendLine(tmp, toSmtpServer, -1);
                    
                    readServerResponse(null, fromActualSmtpServer, toOutClient, lcid, true, false, null);
                    
                    continue;
                }

                // This block handles the DATA command. If the original SMTP
                // server responds to DATA with a 5XX or 4XX error, the message
                // is not passed on
                if (cmd.equals("DATA"))
                {
                    state = CS_DATA;
                    if (recipientList.size() == 0) {
                        String errorMsg = "503 Send RCPT TO before DATA command";
                        sendLine(errorMsg, toOutClient, lcid);
                        continue;
                    }

                    String dataBuffer = "354 Enter mail, end with \".\" on a line by itself";
                    toOutClient.writeBytes(dataBuffer);
                    toOutClient.writeBytes("\r\n");
                    toOutClient.flush();

                    if (dataBuffer.length() > 3 && (dataBuffer.charAt(0) == '4' || dataBuffer.charAt(0) == '5')) {
                        continue;
                    }

                    /*
                     * While the message is read from the client, a pooled thread
                     * keeps the connections alive with NOOP commands every 30 seconds.
                     */
                    final StringBuffer dataReadFromClient = new StringBuffer(10);
                    ThreadPoolCallback callMeBack = new ThreadPoolCallback() {
                        public void runInAnotherThread(Object message) {
                            try {
                                int counter = 0;
                                while (true) {
                                    if (++counter > 1000) {
                                        System.out.println("Breaking NOOP loop forcefully after 1000 iterations.");
                                        return;
                                    }

                                    /**
                                     * Sleep takes a long as a parameter. Note the "L"
                                     */
                                    Thread.sleep(30000L);

                                    if (out.isClosed()) {
                                        return;
                                    }

                                    if (dataReadFromClient.length() == 0) {
                                        sendLine("NOOP", toSmtpServer, -1);
                                        String answer = fromActualSmtpServer.readLine();
                                        if (answer == null) {
                                            throw new IOException("Server closed connection right after NOOP");
                                        }
                                    } else if (dataReadFromClient.length() == 2) {
                                        sendLine("NOOP", toSmtpServer, -1);
                                        String answer = fromActualSmtpServer.readLine();
                                        if (answer == null) {
                                            throw new IOException("Server closed connection right after NOOP");
                                        }
                                        sendLine("250-Your message is being processed. Please wait...", toOutClient, -1);
                                    } else if (dataReadFromClient.length() == 4) {
                                        sendLine("250-Your message is being processed. Please wait...", toOutClient, -1);
                                    } else {
                                        return;
                                    }
                                }
                            } catch (InterruptedException e) {
                            } catch (IOException ioe) {
                                System.out.println("Error inside NOOP thread");
                            }
                        }
                    };

                    ThreadPool threadPool = ThreadPool.getInstance();
                    if (threadPool == null) System.out.println("No more threads available in the Thread Pool");

                    CustomThread cThread = (CustomThread) threadPool.getObject();
                    if (cThread == null) System.out.println("No more threads available in the Thread Pool");

                    cThread.setParent(callMeBack);
                    cThread.setMessage(null);

                    // Notify the thread
                    cThread.interrupt();

                    byte[] messageBody = readData(dis);
                    if (view != null) view.receivedMessage(lcid, messageBody);

                    sendLine(inString, toSmtpServer, -1);

                    inString = fromActualSmtpServer.readLine();
                    if (inString == null) {
                        throw new EOFException();
                    }

                    if (inString.length() > 3 && (inString.charAt(0) == '4' || inString.charAt(0) == '5')) {
                        // This is for the case when the actual smtp server gives an error message to a data command
                        System.out.println("Actual SMTP Server returned error in response to a DATA command. lcid = " + lcid + ". Line is " + inString);
                        continue;
                    }

                    toSmtpServer.write(messageBody);
                    toSmtpServer.write("\r\n.\r\n".getBytes());
                    toSmtpServer.flush();

                    // Now read the response from the server
                    readServerResponse(toClient, fromActualSmtpServer, toOutClient, lcid, false, false, recipientList);
                    recipientList.clear();

                    continue;
                } // end DATA command

                // Reject a VERB command
                if (cmd.equals("VERB")) {
                    sendLine("500 Gatewaying of VERB command is not implemented.", toOutClient, lcid);
                    state = CS_UNKNOWN;
                    continue;
                }

                // ELSE Its some other command entirely
                // Pass it to the original SMTP server and pass its
                // response on to the client
                sendLine(inString, toSmtpServer, -1);
                readServerResponse(null, fromActualSmtpServer, toOutClient, lcid, false, false, recipientList);
            }// end while (more data)
        } catch (IOException z) {
            try {
                out.close();
            } catch (IOException z2) {
            }
            closeClient();
            if (view != null) view.displayLog("[" + TGlob.padStringR("" + lcid, 10, ' ') + "]" + " **** CONNECTION TERMINATED in " + (System.currentTimeMillis() - startTime) + " ms. Error = " + z.getMessage());
            return;
        } catch (Exception e1) {
            try {
                out.close();
            } catch (IOException z2) {
            }
            closeClient();
            System.out.println(e1.getMessage());
            if (view != null) view.displayLog("[" + TGlob.padStringR("" + lcid, 10, ' ') + "]" + " **** CONNECTION TERMINATED in " + (System.currentTimeMillis() - startTime) + " ms. Error = " + e1.getMessage());
            return;
        }

        if (view != null) view.displayLog("[" + TGlob.padStringR("" + lcid, 10, ' ') + "]" + " **** CONNECTION TERMINATED in " + (System.currentTimeMillis() - startTime) + " ms. ");

    }

    /**
     * Method to send a line of text to an output
     */
    private void sendLine(String msg, OutputStream out, int lcid) throws IOException {
        if (lcid > 0 && view != null) view.displayLog("[" + TGlob.padStringR("" + lcid, 10, ' ') + "] S <-- " + msg);
        out.write((msg + "\r\n").getBytes());
        out.flush();
    }

    /**
     * Call to place the worker on a running state.
     */
    public void startWorking() {
        Runnable r = new Runnable() {
            public void run() {
                synchronized (lock) {
                    workerCount++;
                }
                try {
                    handleConnection();
                } catch (Exception e) {
                    System.out.println("ERROR: " + e.getMessage());
                }
                synchronized (lock) {
                    workerCount--;
                }
            }
        };

        new Thread(r).start();
    }
}
