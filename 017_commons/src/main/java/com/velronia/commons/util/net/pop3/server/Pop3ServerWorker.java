package com.velronia.commons.util.net.pop3.server;

import com.velronia.commons.net.mail.EmailBodyBytes;
import com.velronia.commons.util.AttackerIP;
import com.velronia.commons.util.HostInfo;
import com.velronia.commons.util.SequenceGenerator;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.commons.net.io.DotTerminatedMessageWriter;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Simple POP3 server implementation.
*/
public class Pop3ServerWorker {

        /**
         * Authorization State
         */
        private static final int STATE_AUTHORIZATION = 1; 

        /**
         * TRANSACTION State
         */
        private static final int STATE_TRANSACTION = 2; 

        /**
         * UPDATE State
         */
        private static final int STATE_UPDATE = 3; 
        
        private static final String CONN_ALREADY_ENCRYPTED = "Connection already encrypted";

        // The security level that the current POP3 communication is using.
        private enum SecurityLevel {slPlain, slSSL, slSTARTTLS};
        
        private static final String hostNameForAPOP = System.getProperty("hostname.for.pop3.banner", HostInfo.getLocalHostName());
        
        private static int lcid = SequenceGenerator.getInstance().nextNumber("lcid_for_pop3_comm");
        
        private String aPOPTimeString; //  For APOP authentication

        /** The socket to be used for POP3 protocol communication. */
        private Socket client;

        /** String representation of the client IP. */
        private String clientIP;

        /** The unique id for this worker thread. */
        private int mylcid;

        /** Name of the user being processed. */
        private String currentUser;

        /** The consumer taking care of the application level implementation. */
        private Pop3ServerConsumer theView;
        
        /** AUTHORIZATION state, or TRANSACTION state etc. */
        private int currentState;

        /** The list of ids that have been marked for deletion.*/
        private List<Integer> deletedRecords;
        
        /** Reader to read commands from the client. */
        private BufferedReader clientInputReader;
        
        /** Stream to send data back to the client, to minimize socket write calls. */
        private BufferedOutputStream clientOutputStream;

        /** Indicates if the communication is secured. */
        private SecurityLevel securityLevel;
        
        /**
         * Creates this Worker thread.
         * 
         * @param clientSocket The socket to be used for POP3 protocol communication.
         * @param theView      The consumer taking care of the application level implementation.
         * @param isSecure     Whether this communication should be secured.
         */
        public Pop3ServerWorker(Socket clientSocket, Pop3ServerConsumer theView, boolean isSecure) {
            this.client = clientSocket;
            this.theView = theView;
            securityLevel = isSecure? SecurityLevel.slSSL: SecurityLevel.slPlain;
            currentState = Pop3ServerWorker.STATE_AUTHORIZATION;
            lcid++;
            mylcid = lcid;
            deletedRecords = new ArrayList<>();
        }
        
        /**
         * Closes this worker thread, releasing all associated resources.
         */
        private void close() {
            try {
                if (client != null)
                    client.close();
            } catch (IOException ex) {
                LoggingFW.log(10000, this, ex.getMessage(), ex);
            } finally {
                client = null;
            }
        }
        
        /** 
         * Returns the log varialble lcid.
         * 
         * @return the log varialble lcid. 
         */
        private String getFormattedLcid(){
            return "[" + TGlob.padStringR("" + mylcid, 8, ' ') + "]";
        }
          
        /**
         * Changes the current connection to be STARTTLS.
         * 
         * @throws IOException
         */
        private void handleSTARTTLS() throws IOException {
            if (securityLevel != SecurityLevel.slPlain){
                sendERR(CONN_ALREADY_ENCRYPTED);
                return;
            }
            SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
            SSLSocket sslSocket = (SSLSocket) factory.createSocket(client, null, client.getPort(), true);
            sslSocket.setUseClientMode(false);
            try {
                sendOK("Begin TLS negotiation");
                clientInputReader = new BufferedReader(new InputStreamReader(sslSocket.getInputStream())); 
                clientOutputStream = new BufferedOutputStream(sslSocket.getOutputStream(), 255);   
                securityLevel = SecurityLevel.slSTARTTLS;
                LoggingFW.log(10000, this, "STARTTLS started for " + clientIP);
            } catch(IOException ex) {
                LoggingFW.log(40000, this, "Unable to create reader/writer for IMAP-STARTTLS. " + ex.getMessage());
                close();
            }
        }
        
        /** 
         * Generates a value suitable for the optional second piece of the POP3 +OK. 
         * 
         * @return a value suitable for the optional second piece of the POP3 +0K.
         */
        private String getAPOPTimestamp(){
            String localhostName = hostNameForAPOP;
            if (localhostName == null || localhostName.isEmpty()){
                localhostName = "local.host";
            }
            return "<" + mylcid + "." + System.currentTimeMillis() + "@" + localhostName.toLowerCase() + ">";
        }
        
        /** Processes POP3 commands and responds back to the client. */
        private void processCommands() {
                  
                String request = "";
                
                long startTime = System.currentTimeMillis();
                Pop3CommandLogger.getInstance().fromClient(getFormattedLcid() + " ************** New Connection from: " + clientIP + ":" + client.getLocalPort() + " ************** ");

                try {
                    aPOPTimeString = getAPOPTimestamp(); //  For APOP authentication
                    
                    sendOK("Mailhub POP3 server ready " + aPOPTimeString);
                } catch (SSLException se) { // IPSecurity
                    boolean autoBlackList = System.getProperty("auto.block.ip.on.pop3.server", "false").equalsIgnoreCase("true");
                    if (autoBlackList) {
                        AttackerIP.getInstance().addDelayedAttacker(clientIP, AttackerIP.AttackerType.atPop3PlainOnSSLPort);
                        LoggingFW.log(20000, this, "Plain communication detected on an SSL socket for secure POP3. ClientIP: " + clientIP + " Error: " + se.getMessage() + ". This IP will get blocked if this behavior continues.");
                    } else {
                        LoggingFW.log(40000, this, "Plain communication detected on an SSL socket for POP3. ClientIP: " + clientIP + " Error: " + se.getMessage());
                        
                    }

                } catch (IOException ex2){ 
                    LoggingFW.log(40000, this, ex2.getMessage(), ex2);
                    
                }
                String lastRequest = "...";
                try {
                    while (true) {
                            request = clientInputReader.readLine();
                            if (request == null) {
                                if (theView != null)
                                    theView.close();
                                break;
                            }
                            lastRequest = request;
                            LoggingFW.log(10000, this, "CLIENT -->: " + request);
                            String req4Log = request;
                            if (request.toLowerCase().trim().startsWith("pass ")){
                                req4Log = "PASS xxxxxx";
                            }
                            
                            Pop3CommandLogger.getInstance().fromClient(getFormattedLcid() + " C --> " + req4Log);
                            if (processCommands(request)){
                                break;
                            }
                    }
                } catch (SocketTimeoutException ex){
                    LoggingFW.log(20000, this, "POP3 connection terminated forcefully after " + Pop3Server.GetReadTimeout() + " milliseconds. Check http://docs.example/Pop3Timeout.htm for details.");                        
                    if (theView != null)
                        theView.close();
                } catch (Exception ex){
                    
                    LoggingFW.log(20000, this, "Error occurred in POP3 processing. Terminating client connection. " + ex.getMessage() + ", lastRequest: "+ lastRequest + ", ClientIP: " + clientIP);
                    
                    if (theView != null)
                        theView.close();
                }

                try {
                    clientOutputStream.close();
                    clientInputReader.close();
                } catch (IOException e) {
                }
                
            close();
            
            long endTime = System.currentTimeMillis() - startTime;
            Pop3CommandLogger.getInstance().fromClient(getFormattedLcid() + " ~~~~~~~~~~~~~~ Connection closed: " + clientIP + " (" + endTime + " ms)~~~~~~~~~~~~~~ ");

        }
        
        /** 
         * Processes the command sent by the client. 
         * 
         * @param request the command sent by the client, including any parameters.
         * 
         * @return true if the command is QUIT and processing is completed, else, returns false.
         */
        private boolean processCommands(String request) throws IOException {
            
            Pop3CommandParser parser = new Pop3CommandParser(request);
            
            if (!parser.isValid()) {
                sendERR(parser.getErrorMessage());
                return false;
            }
            
            boolean capaSupported = System.getProperty("pop3.capa.supported", "true").equalsIgnoreCase("true");

            if (parser.getCommand().equals("USER")) {
                
                currentUser= parser.getParam(1);
                sendOK("");
            } else if (parser.getCommand().equals("CAPA")) {
                if (!capaSupported){
                    sendERR("Not supported");
                } else {
                    sendCapabilities();
                }
            } else if (parser.getCommand().equals("STLS")) {
                
                // Rejected when the connection is already on STARTTLS or SSL.
                handleSTARTTLS();
            }  else if (parser.getCommand().equals("APOP")){ // ENTER THE TRANSACTION STATE
                currentUser = parser.getParam(1);
                String passHash = parser.getParam(2);
                
                int answer = theView.authenticateAPOP(currentUser, passHash, aPOPTimeString, clientIP, (securityLevel == SecurityLevel.slSSL || securityLevel == SecurityLevel.slSTARTTLS));
                
                if (answer == 1){
                    sendOK("User successfully logged on.");
                    currentState = STATE_TRANSACTION;
                } else if (answer == 2) {
                    sendERR("maildrop already locked");
                } else {
                    sendERR("Invalid user id/password specified");                                            
                }
            } else if (parser.getCommand().equals("PASS")){ // ENTER THE TRANSACTION STATE
                if (currentUser == null || currentUser.trim().length() == 0){
                    sendERR("User ID missing.");
                } else {
                    int answer = theView.authenticate(currentUser, parser.getParam(1), clientIP, (securityLevel == SecurityLevel.slSSL || securityLevel == SecurityLevel.slSTARTTLS));
                    if (answer == 1){
                        sendOK("User successfully logged on.");
                        currentState = STATE_TRANSACTION;
                    } else if (answer == 2) {
                        sendERR("maildrop already locked");
                    } else {
                        sendERR("Invalid user id/password specified");                                            
                    }
                }
                
            } else if (parser.getCommand().equals("STAT")){
                if (currentState != STATE_TRANSACTION){
                    sendERR("You must first login");
                } else {
                    PopStatHolder aHolder = theView.getStatistics();
                    sendOK(aHolder.getTotalMessages() + " " + aHolder.getTotalMessageSize());
                }
            } else if (parser.getCommand().equals("LIST")){
                if (currentState != STATE_TRANSACTION){
                    sendERR("You must first login");
                } else {
                    int messageNumber = -1; // -1 means all messages
                    if (parser.getParam(1) != null && parser.getParam(1).trim().length() > 0){
                        messageNumber = Integer.parseInt(parser.getParam(1));
                    }
                    
                    sendOK("Mailbox scan listing follows");
                    List<Integer> holders = theView.getMessageList(messageNumber);
                    for (int i=0; i < holders.size(); i++){
                        Integer aSize = holders.get(i);
                        if (messageNumber == -1){ // send all, or send one?
                            send( (i+1) + " " + aSize.toString(), false);
                        } else {
                            sendOK((i+1) + " " + aSize.toString());
                            break;
                        }
                    }
                    
                    if (messageNumber == -1){
                        send(".", true);
                    }
                    
                }
                
            } else if (parser.getCommand().equals("UIDL")){
                if (currentState != STATE_TRANSACTION){
                    sendERR("You must first login");
                } else {
                    int messageNumber = -1; // -1 means all messages
                    if (parser.getParam(1) != null && parser.getParam(1).trim().length() > 0){
                        messageNumber = Integer.parseInt(parser.getParam(1));
                    }
                    
                    List<String> holders = theView.getMessageUID(messageNumber);
                    if (holders != null && holders.size() > 0){
                        for (int i=0; i < holders.size(); i++){
                            String aUID = holders.get(i);
                            if (messageNumber != -1){
                                sendOK((i+1) + " " + aUID);
                                break;
                            } else {
                                if (i ==0){ // header line before the first entry only
                                    sendOK("Mailbox scan listing follows");
                                }
                                send((i+1) + " " + aUID, false);
                            }
                        }
                    } else {
                        sendOK("Mailbox scan listing follows");
                    }
                    
                    if (messageNumber == -1){
                        send(".", true);
                    }
                }
            } else if (parser.getCommand().equals("RETR") || parser.getCommand().equals("TOP")){
                if (currentState != STATE_TRANSACTION){
                    sendERR("You must first login");
                } else {
                    
                    int linesToSend = -1;
                    if (parser.getCommand().equals("TOP")){
                        try {
                            linesToSend =  Integer.parseInt(parser.getParam(2));
                        } catch (NumberFormatException nfe){
                            linesToSend = -1;
                        }
                    }
                    
                    File file = theView.getMessage(Integer.parseInt(parser.getParam(1)));
                    if (file != null && file.exists()){
                        sendOK("Message being sent");
                        
                        try {
                            writeFileToClient(file, linesToSend);
                        
                        } catch (IOException io) {
                            LoggingFW.log(40000, this, "Unable to send file contents to the POP3 client. File name = " + file.getAbsolutePath() + ". Message = " + io.getMessage(), io);
                        }
                        
                    } else {
                        sendERR("No such message");
                    }
                    
                    theView.fileProcessed(file);
                }
            } else if (parser.getCommand().equals("DELE")){
                if (currentState != STATE_TRANSACTION){
                    sendERR("You must first login");
                } else {
                    int messageNumber = Integer.parseInt(parser.getParam(1));
                    if (deletedRecords.contains(new Integer(messageNumber))){
                        sendERR("Message already deleted");
                    } else {
                        deletedRecords.add(new Integer(messageNumber));
                        sendOK("Message deleted");
                    }
                }
            } else if (parser.getCommand().equals("NOOP")){
                sendOK("");
            } else if (parser.getCommand().equals("RSET")){
                deletedRecords.clear();
                sendOK("");
            } else if (parser.getCommand().equals("QUIT")){
                
                theView.deleteMessages(deletedRecords);
                theView.close();
                currentState = STATE_UPDATE;
                sendOK("Chalo pachi milsu");
                return true;
            } 
            
            return false;
        }
        
        /**
         * Starts the thread, takes care of exceptions and readers/writers if any.
         */
        private void runWorkerThread(){
            
            clientIP = client.getInetAddress().getHostAddress();
            // IP Security
            if (AttackerIP.getInstance().isAttacker(clientIP)) {
                close(); // Wont' serve the IP
                return;
            }

            try {
                clientInputReader = new BufferedReader(
                        new InputStreamReader(client.getInputStream()));
                clientOutputStream = new BufferedOutputStream(client.getOutputStream(), 255);   
            } catch (IOException ex) {
                
                LoggingFW.log(40000, this, "Unable to create reader/writer for incoming email. ", ex);
                close();
                return;
            }
        
            processCommands();
        }
        
        /** 
         * Sends back data to the POP3 client. 
         * 
         * @param message  the message to be transmitted to the POP3 client.
         * @param doFlush whether to empty the internal buffer and actually write to the underlying socket
         * 
         * @return the length of the data actually transmitted to the client.
         * @throws IOException
         */
        private int send(String message, boolean doFlush) throws IOException {
            Pop3CommandLogger.getInstance().toClient(getFormattedLcid() + " S <-- " + message);

            byte[] bytesToBeWritten = (message + "\r\n").getBytes();
            
            clientOutputStream.write(bytesToBeWritten);
            if (doFlush)
                clientOutputStream.flush();
            
            return bytesToBeWritten.length;
        }
   
        /** 
         * Sends a list of POP3 server capabilities to the client. 
         * 
         * @throws IOException
         */
        private void sendCapabilities() throws IOException {
            StringBuffer str = new StringBuffer();
            str.append("\r\n").append("TOP");
            if (System.getProperty("add.expire.never.capa.for.pop3", "true").equalsIgnoreCase("true")) {
                str.append("\r\n").append("EXPIRE NEVER");
            }
            if (System.getProperty("add.uidl.capa.for.pop3", "true").equalsIgnoreCase("true")) {
                str.append("\r\n").append("UIDL");
            }

            List<String> moreCapa = theView.getCapabilities(securityLevel == SecurityLevel.slPlain);
            for (String oneCapa: moreCapa){
                str.append("\r\n").append(oneCapa);
            }
            
            str.append("\r\n.");
            sendOK(str.toString());

        }

        /** 
         * Sends an error message to the client, who has issued an invalid/unrecognizable POP3 command. 
         * 
         * @param message the message to be transmitted to the POP3 client.
         * 
         * @return the length of the data actually transmitted to the client. 
         * @throws IOException
         */

        private int sendERR(String message) throws IOException {
            message = "-ERR " + message;
            int responseLength = send(message, true);
            return responseLength;
        }        

        /** 
         * Sends back a usual response on successful processing, plus any additional information. 
         * 
         * @param message the message to be transmitted to the POP3 client.
         * 
         * @return the length of the data actually transmitted to the client.
         * @throws IOException
         */

        private int sendOK(String message) throws IOException {
            message = "+OK " + message;
            
            int responseLength = send(message, true);
            return responseLength;
        }        
        
        /** Starts this worker thread. */
        public void startWorking() {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    runWorkerThread();

                }
            };
            new Thread(task).start();
        }

        /** 
         * Write file contents to the POP3 client.
         * 
         * @param sourceFile the file containing the contents to be transmitted to the POP3 client.
         * @param linesToSend the number of lines to be sent. If negative, all the lines are sent.
         * 
         * @throws IOException
         */
        private void writeFileToClient(File sourceFile, int linesToSend) throws IOException {
            
            EmailBodyBytes body;
            if (linesToSend >= 0) {
                File tempFile = new TopFileReader().createTempFile(sourceFile, linesToSend);
                body = new EmailBodyBytes(tempFile);
                tempFile.delete();
            } else {

            body = new EmailBodyBytes(sourceFile);
            }
            
            long bytesWritten = body.getDotTerminateBytes(clientOutputStream);
            clientOutputStream.flush();
            if (bytesWritten > 0)
                return;
            
            LineNumberReader reader = new LineNumberReader(new BufferedReader(new FileReader(sourceFile)));
            
            DotTerminatedMessageWriter writer = new DotTerminatedMessageWriter(new BufferedWriter(new OutputStreamWriter(clientOutputStream)));
            int totalLinesSentSoFar = 0;
            while (true){
                String oneLine = reader.readLine();
                if (oneLine == null)
                    break;

                writer.write(oneLine + "\r\n");
                totalLinesSentSoFar++;
                if (linesToSend > 0 && totalLinesSentSoFar >= linesToSend){
                    break;
                }
                
            }
            writer.close();
            reader.close();
        }
 }
