package com.velronia.commons.util.net.smtp;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.MalformedServerReplyException;
import com.velronia.commons.util.net.ProtocolCommandSupport;

import app.support.FileUtils;
import app.support.SequenceGenerator;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class represents a single connection to an SMTP server. It extends
 * {@link com.velronia.commons.util.net.SmtpConnection}, which provides
 * the socket and its streams, and sends SMTP commands and reads the replies.
 * <p>
 * It doesn't do much more than just normal SMTP connectivity. As such it's OK
 * to write information to the related outputStream and then call a readReply
 * to get the server's reply.
 */
public class SmtpConnection extends com.velronia.commons.util.net.SmtpConnection {

    /**
     * Read once when the class loads. The same encoding is used for both the reader and the
     * writer.
     */
    private static String encoding = System.getProperty("velronia.smtp.client.encoding", "UTF-8");

    /**
     * Holds the outgoing command, not a reply. It is reused and cleared on every send, so one
     * instance must not send from two threads at once.
     */
    private StringBuffer replyBuffer;

    /** This identifies log entries belonging to one conversation */
    protected int logId = 0;

    private BufferedReader reader;
    private BufferedWriter writer;

    /**
     * This is the reply code from the SMTP server. Use getReplyText() to read
     * the text of the latest reply.
     */
    int replyCode;

    private Vector<String> replyLines;
	/**
	 * When true, replyLines holds a reply that has not yet been joined into lastReply.
	 */
	boolean replyReady;
    String lastReply;
    
    /**
     * Notifies listeners about sent commands and received replies.
     */
    private ProtocolCommandSupport protocolSupport;

    /**
     * Create an instance of SmtpConnection
     */
    public SmtpConnection() {
    	// a log id is only allocated when conversation tracing is enabled
        if (LoggingFW.isDebugEnabled("SMTP_OUTBOUND_CONVERSATION") 
                || LoggingFW.isDebugEnabled("SMTP_SUCCESS_AUDIT_TRAIL")
                || LoggingFW.isDebugEnabled("SMTP_FAILURE_AUDIT_TRAIL")) {
            // logId stays 0 unless one of the three traces is on. Every conversation log line
            // checks for a value above 0.
            this.logId = SequenceGenerator.getInstance().nextValue("SmtpClientLog");
        }
        this.replyBuffer = new StringBuffer();
        this.replyLines = new Vector<String>();
        this.replyReady = false;
        this.lastReply = null;
        this.protocolSupport = new ProtocolCommandSupport(this);
    }

    /**
     * This method prepares a raw message by adding CRLF to the end. It then
     * sends it to the output stream and flushes.
     * 
     * @param cmd
     *            SMTP command to send.
     * @param arg
     *            Arguments to the SMTP command.
     * @param space
     *            Should there be a space between the command and the arguments?
     */
    private int sendRaw(final String cmd, final String arg, final boolean space) throws IOException {

        this.replyBuffer.setLength(0);
        this.replyBuffer.append(cmd);

        if (arg != null) {
            if (space)
                this.replyBuffer.append(' ');
            this.replyBuffer.append(arg);
        }
        // CRLF is always appended, so callers must not include it themselves.
        this.replyBuffer.append("\r\n");
        final String toSend = this.replyBuffer.toString();

        // 1st log
        if (this.logId > 0 && LoggingFW.isDebugEnabled("SMTP_OUTBOUND_CONVERSATION")) {
            LoggingFW.log(10000, "SMTP_OUTBOUND_CONVERSATION", "[" + FileUtils.padToFixedWidth(this.logId + "", 10, ' ') + "] S <-- " + toSend.trim());
        }
        this.writer.write(toSend);
        this.writer.flush();

        if (this.protocolSupport.getListenerCount() > 0) {
            this.protocolSupport.fireCommandSent(cmd, toSend);
        }

        // Every send blocks for exactly one full reply, so replyCode belongs to this command when
        // it returns.
        this.readReply();
        return this.replyCode;
    }

    /**
     * The argument follows the command name with no space in between, so any separator must come
     * from the SmtpCommands.names entry.
     */
    private int sendIndexed(final int cmd, final String args, final boolean b) throws IOException {
        return this.sendRaw(SmtpCommands.names[cmd], args, false);
    }

    /**
     * This method reads the server's reply, including all lines of a
     * multi-line reply. The readLine call blocks until the server answers or
     * the socket read times out.
     * 
     * @throws IOException
     */
    private void readReply() throws IOException {
        // This is set before reading, so after a failed read getReplyText returns the lines
        // collected so far rather than the previous reply.
        this.replyReady = true;
        this.replyLines.setSize(0);
        final String line = this.reader.readLine();
        // readLine returns null at end of stream, meaning the server closed the connection.
        if (line == null) {
            throw new SMTPConnectionClosedException("Connection closed without indication.");
        }

        // 2nd log
        if (this.logId > 0 && LoggingFW.isDebugEnabled("SMTP_OUTBOUND_CONVERSATION")) {
            LoggingFW.log(10000, "SMTP_OUTBOUND_CONVERSATION", "[" + FileUtils.padToFixedWidth(this.logId + "", 10, ' ') + "] C --> " + line);
        }

        final int len = line.length();
        // Every reply starts with a three-digit code, so a shorter line cannot be parsed.
        if (len < 3) {
            throw new MalformedServerReplyException("Truncated server reply: " + line);
        }

        try {
            final String code = line.substring(0, 3);
            this.replyCode = Integer.parseInt(code);
        } catch (final NumberFormatException e) {
            throw new MalformedServerReplyException("Could not parse response code.\nServer Reply: " + line);
        }
        this.replyLines.addElement(line);

        // A '-' after the code marks a continuation line. For example, "250-SIZE" is followed by
        // more lines until one like "250 HELP".
        if (len > 3 && line.charAt(3) == '-') {
            String line2;
            do {
                line2 = this.reader.readLine();
                if (line2 == null) {
                    throw new SMTPConnectionClosedException("Connection closed without indication.");
                }
                
                // 3rd log
                if (this.logId > 0 && LoggingFW.isDebugEnabled("SMTP_OUTBOUND_CONVERSATION")) {
                    LoggingFW.log(10000, "SMTP_OUTBOUND_CONVERSATION", "[" + FileUtils.padToFixedWidth(this.logId + "", 10, ' ') + "] C --> " + line2);
                }
                this.replyLines.addElement(line2);

                // The reply ends at a line that starts with a digit and has no '-' at index 3.
                // replyCode keeps the code from the first line.
                if (line2.length() >= 4) {
                    if (line2.charAt(3) != '-') {
                        if (Character.isDigit(line2.charAt(0))) {
                            break;
                        }
                    }
                }

            } while (true);
        }

        if (this.protocolSupport.getListenerCount() > 0) {
            this.protocolSupport.fireReplyReceived(this.replyCode, this.getReplyText());
        }
        // The 421 is thrown only after the lines are stored and listeners are told, so the reply
        // text stays readable.
        if (this.replyCode == 421) { // 421: SMTP server is shutting down
            throw new SMTPConnectionClosedException("SMTP response 421 received.  Server closed connection.");
        }
    }

    @Override
    protected final void openStreams() throws IOException {
        
    	// the connection starts without TLS
        this.setupStreams(false, null);
        // The server greeting is read right away, so replyCode holds it before any command is
        // sent.
        this.readReply();
    }

    /**
     * Once a connection has been opened... either a clear-text connection or
     * upgraded to an SSL connection... this method is called to obtain the
     * streams.
     */
    protected final void setupStreams(final boolean secure, final String hostByHostSmtp) throws IOException {
        // This must run first, because it supplies the inputStream and outputStream wrapped below.
        super.openStreams();
        
        if (this.logId > 0 && LoggingFW.isDebugEnabled("SMTP_OUTBOUND_CONVERSATION")) {
            // The MTLS host is shown only when secure is true and hostByHostSmtp is not null.
            final String mtls = hostByHostSmtp==null || !secure ? "(secure)" : "(secure with MTLS for "+hostByHostSmtp+")";
        	LoggingFW.log(10000, "SMTP_OUTBOUND_CONVERSATION",
                    "[" + FileUtils.padToFixedWidth(this.logId + "", 10, ' ') + "] ************ New " + (secure?mtls:"") + " connection to: " + this.host);
        }
        // New reader and writer replace the old ones, dropping anything still buffered from the
        // previous streams.
        this.reader = new BufferedReader(new InputStreamReader(this.inputStream, encoding));
        this.writer = new BufferedWriter(new OutputStreamWriter(this.outputStream, encoding));
    }

    @Override
    public final void close() throws IOException {
        super.close();

        this.reader = null;
        this.writer = null;
        this.lastReply = null;
        this.replyLines.setSize(0);
        this.replyReady = false;

        if (this.logId > 0 && LoggingFW.isDebugEnabled("SMTP_OUTBOUND_CONVERSATION")) {
            // The elapsed time is in milliseconds since lastActivity.
            LoggingFW.log(10000, "SMTP_OUTBOUND_CONVERSATION", "[" + FileUtils.padToFixedWidth(this.logId + "", 10, ' ') + "] ~~~~~~~~~~~~ Connection "
                    + "Terminated ( " + (System.currentTimeMillis() - this.lastActivity) + ")"
                    );
        }
    }

    /**
     * This method allows a user to send an SMTP command to the server and
     * obtain the result code. The arguments are sent as they are, separated
     * from the command by a space.
     * 
     * @param cmdIndex
     *            Index of the command in {@link SmtpCommands#names}.
     * @param arg
     *            Argument to the command such as a mailer name
     */

    public final int sendCommand(final int cmdIndex, final String arg) throws IOException {
        // A null arg sends the command name alone; otherwise a single space separates the name
        // from the argument.
        return this.sendRaw(SmtpCommands.names[cmdIndex], arg, true);
    }

    /**
     * This method can be used to send a raw command to the SMTP server.
     * 
     * @param rawCommand
     *            A String that contains the raw command. Do not send the CRLF..
     *            They will be added automatically
     */
    public final int sendRawCommand(final String rawCommand) throws IOException {
        // The command is sent unchanged except for the added CRLF, and its reply is read before
        // returning.
        return this.sendRaw(rawCommand, null, true);
    }

    /**
     * This method reads the next reply from the mail server without sending
     * anything.
     */
    public final int readResponse() throws IOException {
        // Blocks until one complete reply arrives, without writing anything first.
        this.readReply();
        return this.replyCode;
    }

    /**
     * This method returns the latest reply message from the SMTP server.
     */
    public final String getReplyText() {

        // This returns null before the first reply. Repeated calls return the cached text until a
        // new reply is read.
        if (!this.replyReady)
            return this.lastReply;

        final StringBuffer sb = new StringBuffer(256);
        final Enumeration<?> en = this.replyLines.elements();
        while (en.hasMoreElements()) {
            // Each line ends in CRLF, for example "250-a\r\n250 b\r\n".
            sb.append((String) en.nextElement()).append("\r\n");
        }
        this.replyReady = false;
        this.lastReply = sb.toString();
        return this.lastReply;
    }

    /**
     * This method issues a helo command once a connection has been opened.
     */
    public final int sendHelo(final String args) throws IOException {
        return this.sendCommand(0, args);
    }

    /**
     * This method sends EHLO to the SMTP server. Subclasses may override it.
     */
    public int sendEhlo(final String args) throws IOException {
        // AuthenticatingSMTPClient overrides this to send index 16 instead of 14.
        return this.sendCommand(14, args);
    }

    /**
     * Issues RSET command to the server
     */
    public final int sendReset() throws IOException {
        return this.sendCommand(15, null);
    }

    /**
     * Issues a MAIL FROM command to the SMTP server
     */
    public final int sendMailFrom(String address) throws IOException {
        // Uses sendIndexed, so the address is appended to the command name with no space.
        return this.sendIndexed(1, address, false);
    }

    /**
     * Issues a RCPT TO command to the SMTP server
     */
    public final int sendRcptTo(final String email) throws IOException {
        // Uses sendIndexed, so the address is appended to the command name with no space.
        return this.sendIndexed(2, email, false);
    }


    /**
     * Issues a QUIT command to the SMTP server
     */
    public final int sendData() throws IOException {
        return this.sendCommand(4, null);
    }

    /**
     * Issues a QUIT command to the SMTP server
     */
    public final int sendQuit() throws IOException {
        return this.sendCommand(3, null);
    }

    /**
     * Issues a STARTTLS command to the SMTP server. The server may not
     * acknowledge this command. Check the return code before issuing anything
     * else.
     */
    public final int sendStartTls() throws IOException {
        // Only switch the streams to TLS after checking that this returns an accepting reply code.
        return this.sendCommand(13, null);
    }

}
