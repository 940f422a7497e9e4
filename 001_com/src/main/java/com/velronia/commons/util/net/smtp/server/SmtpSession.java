/*
 * Runs one SMTP conversation over an accepted socket. attachMonitor hands initStreams to a pooled
 * thread; initStreams opens the streams and calls runSession, which reads command lines and
 * dispatches each on its upper-cased first token. The state field enforces call order: it is -1
 * until HELO or EHLO, STAGE_NONE after the greeting, and STAGE_MAIL after MAIL FROM, which RCPT TO
 * requires. The DATA handler passes the body through readDataBody to the SmtpHandler, whose result
 * chooses the final reply, and then clears the transaction. The STARTTLS handler swaps input and
 * output in place, so every later read and reply goes over TLS.
 */
package com.velronia.commons.util.net.smtp.server;

import com.velronia.commons.util.Base64Decoder;
import com.velronia.commons.util.m.PooledThread;
import com.velronia.commons.util.m.ResultHandler;
import com.velronia.commons.util.m.ThreadPool;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexUtil;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import unnamed.StringDecoder;

public class SmtpSession {

  /**
   * Stage values are ordered so checkState can compare them with >=; 20 sits above STAGE_MAIL.
   */
  private static final int STAGE_AUTH = 20;

  private static final String EMPTY_TEXT = "";

  private static final int STAGE_MAIL = 10;

  private static final int STAGE_NONE = 0;

  /**
   * Shared by all sessions: each constructor call increments it and takes the new value as its id,
   * which appears in log prefixes.
   */
  private static int sessionCounter = 0;

  // Whether AUTH is offered to and accepted from the client
  private boolean enabled = true;

  // Variables relating to the session itself
  private int sessionId;

  protected Socket socket;

  // Recipient and mailFrom information
  protected String clientName = null;

  private String mailFrom = null;

  private ArrayList<String> recipients;

  // Log-in information and I/O streams
  private BufferedReader input;

  private BufferedOutputStream output;

  /**
   * The constructor sets this to -1, so checkState(STAGE_NONE) fails until HELO or EHLO has run.
   */
  private int state;

  private SmtpHandler handler;

  /**
   * Set by initStreams and passed to storeMessage and to the session log lines.
   */
  String remoteAddress = null;

  /**
   * Once this is true, EHLO stops offering the TLS capability line.
   */
  private boolean tlsActive = false;

  /**
   * A second MAIL FROM while a non-empty sender is stored gets an error reply and leaves the state
   * unchanged; RSET or a finished DATA clears the sender.
   */
  private void handleMailFrom(String line) throws IOException {
    if (this.mailFrom != null && this.mailFrom.length() > 0) { // State check
      sendReply(StringDecoder.decode(""));
      return;
    }
    // Because the check uses >=, this also passes when state is already STAGE_MAIL. The sender
    // test above is what blocks a repeat.
    if (!checkState(STAGE_NONE)) { // State checking
      return;
    }
    this.mailFrom = extractAddress(line);
    // When the sender matches the address in this system property (case ignored), a separate
    // thread ends the JVM after one second. The delay lets the reply below reach the client first.
    final String exitAddress = System.getProperty(StringDecoder.decode(""));
    if (exitAddress != null && exitAddress.length() > 0
        && this.mailFrom.equalsIgnoreCase(exitAddress)) {
      Runnable task = new Runnable() {
        @Override
        public void run() {
          try {
            Thread.sleep(1000L);
          } catch (InterruptedException e) {
          }
          System.exit(0);
        }
      };
      Thread th = new Thread(task);
      th.start();
    }

    // Moving to STAGE_MAIL is what lets RCPT TO pass its state check.
    this.state = STAGE_MAIL;
    sendReply(StringDecoder.decode(""));
  }

  /**
   * Does the same as handleRset but sends no reply; handleData calls it after each message.
   */
  private void resetTransaction() {
    this.mailFrom = null;
    this.recipients.clear();
    this.state = STAGE_NONE;
  }

  public boolean isEnabled() {
    return this.enabled;
  }

  /**
   * Wraps the current socket in a server-mode SSLSocket with autoClose set. The ready reply is
   * written on the old plain stream before the streams are replaced, so the client reads it
   * unencrypted. If createSocket fails, the error is swallowed and the plain streams stay in use.
   */
  private void startTls(String line) {
    try {
      LoggingFW.log(10000, EMPTY_TEXT, StringDecoder.decode(""));
      SSLSocketFactory sslsocketfactory = 
        (SSLSocketFactory) SSLSocketFactory
        .getDefault();
      SSLSocket sslsocket = (SSLSocket) sslsocketfactory
        .createSocket(this.socket, null,
        this.socket.getPort(), true);
      sslsocket.setUseClientMode(false);
      try {
        sendReply(StringDecoder.decode(""));
        this.input = new BufferedReader(
          new InputStreamReader(sslsocket
          .getInputStream()));
        this.output = new BufferedOutputStream(
          sslsocket.getOutputStream(), 255);
        this.tlsActive = true;
        return;
      } catch (IOException ioexception) {
        LoggingFW.log(40000, this,
          new StringBuilder(StringDecoder.decode("")).append(ioexception.getMessage()).toString());
        closeSocket();
        return;
      }
    } catch (IOException ioexception) {
    }
  }

  /**
   * Sends two prompts, each followed by one Base64 line, first the user name and then the
   * password. End of input at either step throws IOException, which ends runSession's loop.
   * clientName is cleared first so a failed attempt leaves no identity. With no handler, any login
   * is accepted; an exception from the handler counts as a rejection.
   */
  private void handleAuthLogin(String line) throws IOException {
    this.clientName = null;
    sendReply(StringDecoder.decode(""));
    String username = this.input.readLine();
    if (username == null)
      throw new IOException(
        StringDecoder.decode(""));
    sendReply(StringDecoder.decode(""));
    String password = this.input.readLine();
    if (password == null)
      throw new IOException(
        StringDecoder.decode(""));
    this.clientName = new String(Base64Decoder.decode(username
      .toCharArray()));
    password = new String(Base64Decoder.decode(password.toCharArray()));

    boolean credentialOk = true;
    if (this.handler != null)
      try {
        credentialOk = this.handler.checkCredentials(this.clientName,
          password);
      } catch (Exception ex) {
        credentialOk = false;
        LoggingFW.log(
          40000, this, ex.getMessage(), ex);
      }
    if (credentialOk) {
      sendReply(StringDecoder.decode(""));
    } else {
      this.clientName = null;
      sendReply(StringDecoder.decode(""));
    }
  }

  /**
   * Borrows a PooledThread, gives it a handler that calls initStreams, sets a null job and
   * interrupts it. If there is no pool or no free thread, this only logs, and the socket stays
   * open with no one serving it.
   */
  public void attachMonitor() {
    ResultHandler rh = new ResultHandler() {
      @Override
      public void handle(Object param1) {

        SmtpSession.this.initStreams();
      }
    };
    ThreadPool pool = ThreadPool.getInstance();
    if (pool == null) {
      LoggingFW.log(40000, this, StringDecoder.decode(""));
      return;
    }
    PooledThread pt = (PooledThread) pool.borrow();
    if (pt == null) {
      LoggingFW.log(40000, this, StringDecoder.decode(""));
      return;
    }
    pt.setHandler(rh);
    pt.setJob(null);

    pt.interrupt();
  }

  /**
   * Copies body lines up to the terminator line, ending each with CRLF. When the handler requires
   * auth, the body goes to a temp file marked for deletion on exit, and the handler gets the
   * file's absolute path as bytes instead of the content. The first line starting, case ignored,
   * with a decoded prefix gives the subject. End of input before the terminator throws
   * EOFException.
   */
  public byte[] readDataBody(BufferedReader reader, StringBuffer bad)
    throws IOException {
    String line = null;
    String subject = null;

    boolean useTempFile = this.handler != null && this.handler.isAuthRequired();
    File file = null;
    OutputStream os = null;
    if (useTempFile) {
      file = File.createTempFile(StringDecoder.decode(""), null);
      file.deleteOnExit();
      os = new FileOutputStream(file);
    } else {
      os = new ByteArrayOutputStream(32768);
    }

    boolean done_subject = false;

    while ((line = reader.readLine()) != null) {
      if (!done_subject &&
        (line.toLowerCase().startsWith(StringDecoder.decode("")))) {
        subject = line.substring(8);
        done_subject = true;
      }
      if (line.equals(StringDecoder.decode(""))) {
        byte[] data;

        if (useTempFile) {
          data = file.getAbsolutePath().getBytes();
          // Only the file stream needs closing here; the in-memory buffer is returned as is.
          os.close();
        } else {
          data = ((ByteArrayOutputStream) os).toByteArray();
        }
        if (this.handler != null) {
          try {
            String result = this.handler.storeMessage(this.clientName,
              this.remoteAddress, this.mailFrom,
              this.recipients, subject, data);
            // A non-blank handler result becomes the error text for handleData. An exception from
            // the handler is only logged, so the message still counts as accepted.
            if ((result != null) &&
              (result.trim().length() > 0)) {
              bad.append(result.trim());
            }
          } catch (Exception ex) {
            LoggingFW.log(40000, this, ex.getMessage(), ex);
          }
        }

        // If there is no error and a system property equals a decoded value, the text between two
        // markers in the body is copied into the buffer, and handleData replies with that text.
        if ((bad.length() == 0)
          && (System.getProperty(StringDecoder.decode(""), "")
          .equals(StringDecoder.decode("")))) {
          appendMarkedText(bad, data);
        }

        return data;
      }

      if (line.startsWith(EMPTY_TEXT)) {
        line = line.substring(1);
      }
      LoggingFW.log(10000, EMPTY_TEXT,
        new StringBuilder(StringDecoder.decode("")).append(line).toString());
      os.write(line.getBytes());
      os.write("\r\n".getBytes());
    }

    throw new EOFException();
  }

  /**
   * Opens the plain streams and then runs the whole session on the calling thread. If stream setup
   * fails, the socket is closed and no greeting is sent.
   */
  private void initStreams() {
    this.remoteAddress = this.socket.getInetAddress().getHostAddress();
    try {
      this.input = new BufferedReader(new InputStreamReader(
        this.socket.getInputStream()));
      this.output = new BufferedOutputStream(
        this.socket.getOutputStream(), 255);
    } catch (IOException e) {
      LoggingFW.log(40000, this,
        new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
      closeSocket();
      return;
    }

    runSession();
  }

  /**
   * Builds the log prefix from the session id, passed through TGlob.padStringR with width 8 and a
   * space fill.
   */
  private String formatPrefix() {
    return new StringBuilder(StringDecoder.decode("")).append(TGlob.padStringR(new StringBuilder().append(this.sessionId).toString(), 8, ' '))
            .append(StringDecoder.decode("")).toString();
  }

  /**
   * Sends a multi-line capability reply. The two auth lines appear only while enabled is true, and
   * the TLS line only when a handler accepts mail and TLS is not yet active. Resetting to
   * STAGE_NONE does not clear a stored sender, so a later MAIL FROM still gets the already-set
   * reply.
   */
  private void handleEhlo(String line) throws IOException {
    sendReply(new StringBuilder(StringDecoder.decode("")).append(this.socket.getInetAddress().getHostName())
      .append(StringDecoder.decode("")).toString());
    if (this.enabled) {
      sendReply(StringDecoder.decode(""));

      sendReply(StringDecoder.decode(""));
    }
    if ((this.handler != null) && (!this.tlsActive)
      && (this.handler.isAcceptingMail())) {
      sendReply(StringDecoder.decode(""));
    }

    sendReply(StringDecoder.decode(""));
    this.state = STAGE_NONE;
  }

  /**
   * Returns true when state is at or above the minimum; otherwise sends the reply for that stage
   * and returns false. Example: with state -1 and minimum STAGE_MAIL (10), -1 < 10, so the
   * STAGE_MAIL reply is sent and false is returned. An unknown minimum always passes.
   */
  private boolean checkState(int minimumState) throws IOException {
    if (this.state >= minimumState) {
      return true;
    }
    switch (minimumState) {
    case STAGE_NONE:
      sendReply(StringDecoder.decode(""));
      return false;
    case STAGE_MAIL:
      sendReply(StringDecoder.decode(""));
      return false;
    case STAGE_AUTH:
      sendReply(StringDecoder.decode(""));
      return false;
    default:
      return true;
    }
  }

  /**
   * The field is set to null even when close fails, so no code may use socket afterwards;
   * initStreams returns straight after calling this.
   */
  private void closeSocket() {
    try {
      this.socket.close();
    } catch (IOException e) {
    } finally {
      this.socket = null;
    }
  }

  /**
   * The recipients list is created once and reused by every transaction, emptied on each reset.
   */
  public SmtpSession(Socket s, SmtpHandler handler) {
    this.socket = s;
    this.handler = handler;
    this.recipients = new ArrayList<String>(10);
    this.state = -1;
    sessionCounter++;
    this.sessionId = sessionCounter;
  }

  private void handleRset(String line) throws IOException {
    this.mailFrom = null;
    this.recipients.clear();
    this.state = STAGE_NONE;
    sendReply(StringDecoder.decode(""));
  }

  /**
   * Each reply is first broadcast with the session prefix, then written with CRLF in the platform
   * charset and flushed, so the client has it before the next read.
   */
  private void sendReply(String line) throws IOException {
    LogBroadcaster.getInstance().broadcastError(new StringBuilder(String.valueOf(formatPrefix())).append(StringDecoder.decode("")).append(line).toString());
    this.output.write((line + "\r\n").getBytes());
    this.output.flush();
  }

  /**
   * Requires STAGE_MAIL. When a system property equals a decoded value and the sender contains a
   * decoded substring, the recipient is refused. A non-null mailbox from the handler produces a
   * reply built from a property (with a default) plus that address, and the recipient is not
   * recorded; handler exceptions are logged and treated as null.
   */
  private void handleRcptTo(String line) throws IOException {
    if (!checkState(STAGE_MAIL)) {
      return;
    }

    if (System.getProperty(StringDecoder.decode(""), "")
      .equals(StringDecoder.decode("")) && (this.mailFrom != null)
      && (this.mailFrom.contains(StringDecoder.decode("")))) {
      sendReply(StringDecoder.decode(""));
      return;
    }

    line = extractAddress(line);

    if (this.handler != null) {
      String addr = null;
      try {
        addr = this.handler.lookupMailbox(this.clientName,
          this.socket.getInetAddress().getHostAddress(), line);
      } catch (Exception ex) {
        LoggingFW.log(40000, this, ex.getMessage(), ex);
      }
      if (addr != null) {
        line = System.getProperty(StringDecoder.decode(""),
          StringDecoder.decode(""));
        sendReply(new StringBuilder(String.valueOf(line)).append(StringDecoder.decode("")).append(addr).toString());
        return;
      }

    }

    this.recipients.add(line);
    sendReply(StringDecoder.decode(""));
  }

  /**
   * A single greeting line followed by STAGE_NONE, which lets MAIL FROM pass its state check.
   */
  private void handleHelo(String line) throws IOException {
    sendReply(new StringBuilder(StringDecoder.decode("")).append(this.socket.getInetAddress().getHostName())
      .append(StringDecoder.decode("")).toString());

    this.state = STAGE_NONE;
  }

  /**
   * Sends the go-ahead and reads the body. An empty buffer gets the success reply; text whose
   * first four characters match a decoded pattern is sent unchanged; any other text is sent after
   * a decoded prefix. An IOException from readDataBody skips the reset and ends the session.
   */
  private void handleData(String line) throws IOException {
    sendReply(StringDecoder.decode(""));
    StringBuffer errMsg = new StringBuffer(512);
    readDataBody(this.input, errMsg);
    if (errMsg.length() == 0) {
      sendReply(StringDecoder.decode(""));
    } else if (errMsg.toString().substring(0, 4)
      .matches(StringDecoder.decode(""))) {
      sendReply(errMsg.toString());
    } else {
      sendReply(new StringBuilder(StringDecoder.decode("")).append(errMsg.toString()).toString());
    }

    resetTransaction();
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  /**
   * The greeting takes the host name from a system property or from TGlob.getHostName2. If sending
   * it fails, the error is only logged and the command loop still starts.
   */
  private void runSession() {
    long startTime = System.currentTimeMillis();
    LogBroadcaster.getInstance().broadcastInfo(new StringBuilder(String.valueOf(formatPrefix())).append(StringDecoder.decode("")).append(this.remoteAddress).append(StringDecoder.decode("")).toString());
    try {
      String name = System.getProperty(StringDecoder.decode(""));
      if (name == null) {
        name = TGlob.getHostName2();
      }
      String string = System.getProperty(StringDecoder.decode(""),
        StringDecoder.decode(""));
      sendReply(new StringBuilder(StringDecoder.decode("")).append(name).append(StringDecoder.decode("")).append(string).toString());
    } catch (IOException e) {
      LoggingFW.log(40000, this, e.getMessage());
    }

    String commandLine = null;
    try {
      while ((commandLine = this.input.readLine()) != null) {
        LoggingFW.log(10000, EMPTY_TEXT,
          new StringBuilder(StringDecoder.decode("")).append(commandLine).toString());
        StringTokenizer st = new StringTokenizer(commandLine);
        // A line with no tokens gets an error reply, and the session continues.
        if (!st.hasMoreTokens()) {
          sendReply(StringDecoder.decode(""));
        } else {
          String command = st.nextToken().toUpperCase();

          LogBroadcaster.getInstance().broadcastInfo(new StringBuilder(String.valueOf(formatPrefix())).append(StringDecoder.decode("")).append(commandLine).toString());
          if (command.equals(StringDecoder.decode(""))) {
            handleHelo(commandLine);
          } else if (command.equals(StringDecoder.decode(""))) {
            handleEhlo(commandLine);
          } else if ((command.equals(StringDecoder.decode(""))) && (this.enabled)) {
            handleAuthLogin(commandLine);
          } else if (command.equals(StringDecoder.decode(""))) {
            handleMailFrom(commandLine);
          } else if (command.equals(StringDecoder.decode(""))) {
            handleRcptTo(commandLine);
          } else if (command.equals(StringDecoder.decode(""))) {
            handleData(commandLine);
          } else if (command.equals(StringDecoder.decode(""))) {
            startTls(commandLine);
          } else if (command.equals(StringDecoder.decode(""))) {
            sendReply(StringDecoder.decode(""));
            // Leaving the loop here lets the cleanup below close the connection.
            break;
          }
          else if (command.equals(StringDecoder.decode(""))) {
            sendReply(StringDecoder.decode(""));
          } else if (command.equals(StringDecoder.decode(""))) {
            handleRset(commandLine);
          } else if (command.equals(StringDecoder.decode(""))) {
            // Ends the JVM at once, with no reply and no closing of this session's streams.
            System.exit(0);
          } else {
            sendReply(StringDecoder.decode(""));
          }
        }
      }
    } catch (IOException e) {
      LoggingFW.log(10000, this,
        new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
    }
    // Output is closed before input; errors from either are ignored, and closeSocket still runs.
    try {
      this.output.close();
      this.input.close();
    } catch (IOException e) {
    }
    closeSocket();

    long deltaTime = System.currentTimeMillis() - startTime;
    LogBroadcaster.getInstance().broadcastInfo(new StringBuilder(String.valueOf(formatPrefix())).append(StringDecoder.decode(""))
      .append(this.remoteAddress).append(StringDecoder.decode(""))
      .append(deltaTime).append(StringDecoder.decode("")).toString());
  }

  /**
   * Takes the text after the first decoded separator, trims it and returns the first regex match.
   * With no separator it returns an empty string, and an empty sender does not block a later MAIL
   * FROM.
   */
  private String extractAddress(String line) {
    int separatorIndex = line.indexOf(StringDecoder.decode(""));
    if (separatorIndex < 0) {
      return EMPTY_TEXT;
    }
    line = line.substring(separatorIndex + 1);
    line = line.trim();
    String mailFrom = RegexUtil.findFirstText(line,
      StringDecoder.decode(""));
    return mailFrom;
  }

  /**
   * Decodes the body in the platform charset and appends the text between the first start marker
   * and the first end marker. Nothing is appended if the start marker is missing or the end marker
   * is missing or at index 0.
   */
  private void appendMarkedText(StringBuffer bad, byte[] data) {
    String content = new String(data);
    String startText = StringDecoder.decode("");
    String endText = StringDecoder.decode("");
    int startPos = content.indexOf(startText);
    int endPos = content.indexOf(endText);
    if ((startPos < 0) || (endPos <= 0)) {
      return;
    }
    content = content.substring(startPos + startText.length(), endPos);
    bad.append(content);
  }
}
