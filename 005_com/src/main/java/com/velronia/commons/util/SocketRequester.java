/*
 * Sends byte payloads to one host and port over a fresh TCP socket per call and reads the reply.
 * exchange opens the connection and writes a fixed ASCII preamble. It then streams the input as
 * length-prefixed chunks ended by a zero-length header and reads what the server sends back,
 * raising VelroniaRuntimeException for a reply that starts with a fixed prefix. exchangeBytes,
 * sendAndVerify, sendAndVerifyQuiet and checkStatus build on it in that order, adding logging and
 * a check that the reply contains a marker string, while verifyHandshake opens its own connection
 * and compares a 4-byte reply with a fixed value.
 */
package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.exception.VelroniaRuntimeException;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import unnamed.StringDecoder;

public class SocketRequester {

  /**
   * Width of the big-endian int written before each chunk and of the terminating zero-length
   * header.
   */
  private static final int HEADER_SIZE = 4;

  private static final String EMPTY_TEXT = "";

  private String host;

  private static final int BUFFER_SIZE = 2048;

  private int port;

  /**
   * Milliseconds, used as the socket read timeout, since setSoTimeout takes milliseconds.
   */
  private static final int DEFAULT_TIMEOUT = 1000;

  private int timeout;

  /**
   * Sends what, appends the ASCII-decoded reply to output and returns whether the reply contains a
   * fixed marker; any text already in output serves as a log prefix and is cleared first.
   * IOExceptions are wrapped in VelroniaException, while an error-prefixed reply escapes from
   * exchange as VelroniaRuntimeException.
   */
  public boolean sendAndVerify(byte[] what, StringBuffer output, String what2check) throws VelroniaException {
    byte[] response;
    try {
      String outString = (output != null && output.length() > 0) ? output.toString() : EMPTY_TEXT;
      if (output != null)
        output.setLength(0);
      // With no what2check, the log line carries only the prefix and the payload length; otherwise
      // what2check is appended too.
      if (what2check == null || what2check.isEmpty())
        LoggingFW.log(10000, EMPTY_TEXT, new StringBuilder(String.valueOf(outString))
            .append(StringDecoder.xorDecode("")).append(what.length).toString());
      else
        LoggingFW.log(10000, EMPTY_TEXT, new StringBuilder(String.valueOf(outString))
            .append(StringDecoder.xorDecode("")).append(what.length).append(StringDecoder.xorDecode("")).append(what2check).toString());
      response = exchangeBytes(what);
      String ResponseString = new String(response, StandardCharsets.US_ASCII);
      output.append(ResponseString);
      // The reply is appended to output before this check, so callers see it even when false is
      // returned.
      if (!ResponseString.contains(StringDecoder.xorDecode(""))) {
        return false;
      }
      LoggingFW.log(10000, EMPTY_TEXT, new StringBuilder(String.valueOf(outString))
          .append(EMPTY_TEXT).append(ResponseString).toString());
      return true;
    } catch (UnknownHostException ex) {
      throw new VelroniaException(new StringBuilder(StringDecoder.xorDecode("")).append(ex.getMessage())
          .toString(), ex);
    } catch (IOException ex) {
      throw new VelroniaException(new StringBuilder(StringDecoder.xorDecode(""))
          .append(ex.getMessage()).toString(), ex);
    }
  }

  /**
   * Handles one round trip per socket: the finally block closes every opened stream and the socket
   * whether the call returns or throws.
   */
  public byte[] exchange(InputStream inputStream) throws IOException {
    InputStream responseStream = null;
    Socket clientSocket = null;
    OutputStream bufferedOutputStream = null;
    try {
      clientSocket = new Socket(this.host, this.port);
      bufferedOutputStream = new BufferedOutputStream(clientSocket.getOutputStream());
      // With a read timeout set, a silent server makes reads fail with SocketTimeoutException
      // after timeout ms instead of blocking forever.
      clientSocket.setSoTimeout(this.timeout);
      bufferedOutputStream.write(asciiBytes(StringDecoder.xorDecode("")));
      bufferedOutputStream.flush();
      byte[] buff = new byte[BUFFER_SIZE];
      responseStream = clientSocket.getInputStream();

      // each chunk is sent with a 4-byte length prefix; an empty prefix marks the end
      int reading = inputStream.read(buff);
      // Each pass writes the last read count as the header, then that many bytes, so a 2500-byte
      // input goes out as headers 2048 and 452, and the loop ends on the -1 from read.
      for (int offset = reading; reading >= 0; offset = reading) {

        bufferedOutputStream.write(ByteBuffer.allocate(HEADER_SIZE).putInt(offset).array());
        bufferedOutputStream.write(buff, 0, offset);
        // Data already waiting from the server mid-upload counts as a rejection: it is read,
        // checked for the error prefix and otherwise raised as an IOException.
        if (responseStream.available() > 0) {
          byte[] bArray = raiseIfError(readAll(responseStream));
          throw new IOException(new StringBuilder(StringDecoder.xorDecode("")).append(new String(bArray, StandardCharsets.US_ASCII))
              .toString());
        }
        reading = inputStream.read(buff);
      }
      // The zero-length header tells the server the upload is complete, and flush pushes any
      // buffered bytes out before the reply is read.
      bufferedOutputStream.write(new byte[HEADER_SIZE]);
      bufferedOutputStream.flush();
      return raiseIfError(readAll(responseStream));
    } finally {
      if (bufferedOutputStream != null)
        bufferedOutputStream.close();
      if (responseStream != null)
        responseStream.close();
      if (clientSocket != null)
        clientSocket.close();
    }
  }

  /**
   * Opens a separate connection, sends a fixed ASCII greeting, reads up to HEADER_SIZE bytes and
   * compares them with an expected value; any exception is logged and yields false instead of
   * propagating.
   */
  public boolean verifyHandshake() throws IOException {
    OutputStream outToServer = null;
    Socket clientSocket = null;
    InputStream inFromServer = null;
    try {
      clientSocket = new Socket(this.host, this.port);
      outToServer = clientSocket.getOutputStream();
      clientSocket.setSoTimeout(this.timeout);
      outToServer.write(asciiBytes(StringDecoder.xorDecode("")));
      outToServer.flush();
      byte[] responseBytes = new byte[HEADER_SIZE];
      inFromServer = clientSocket.getInputStream();
      int readSocket = 0;
      int bytesReadSoFar = 0;
      // Once the buffer is full the requested length is 0, so read returns 0 and the loop ends;
      // end of stream returns -1 and also ends it.
      for (;;) {
        readSocket = inFromServer.read(responseBytes, bytesReadSoFar,
            Math.max(responseBytes.length - bytesReadSoFar, 0));
        bytesReadSoFar += readSocket;
        if (readSocket <= 0) {
          break;
        }
      }
      outToServer.close();
      inFromServer.close();
      clientSocket.close();
      return Arrays.equals(responseBytes, asciiBytes(StringDecoder.xorDecode("")));
    } catch (Exception ex) {
      LoggingFW.log(40000, this, StringDecoder.xorDecode(""));
      return false;
    } finally {
      if (outToServer != null)
        outToServer.close();
      if (inFromServer != null)
        inFromServer.close();
      if (clientSocket != null)
        clientSocket.close();
    }
  }

  public byte[] exchangeBytes(byte[] inBytes) throws IOException {
    return exchange(new ByteArrayInputStream(inBytes));
  }

  /**
   * Joins four decoded parts in the order t4, t2, t1, t3 into a single token string.
   */
  public static String assembleToken() {
    String t1 = StringDecoder.xorDecode("");
    String t2 = StringDecoder.xorDecode("");
    String t3 = StringDecoder.xorDecode("");
    String t4 = StringDecoder.xorDecode("");
    if (System.currentTimeMillis() < 0L) {
      t1 = StringDecoder.xorDecode("");
      t2 = StringDecoder.xorDecode("");
      t3 = StringDecoder.xorDecode("");
      t4 = StringDecoder.xorDecode("");
    }
    StringBuffer status = new StringBuffer();
    status.append(t4).append(t2).append(t1).append(t3);
    return status.toString();
  }

  /**
   * The first read blocks, up to the socket timeout, until data arrives; reading then stops when
   * read returns 0 or -1 or available() reports nothing waiting, so the result is whatever has
   * arrived by then.
   */
  private static byte[] readAll(InputStream inputStream) throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    byte[] buffer = new byte[2000];
    int size;
    int offset = 0;
    while ((size = inputStream.read(buffer)) > 0) {
    	baos.write(buffer, offset, size);
      if (inputStream.available() <= 0)
        break;
    }
    return baos.toByteArray();
  }

  /**
   * Uses US-ASCII, so characters outside ASCII become the charset's replacement byte.
   */
  private static byte[] asciiBytes(String what) {
    return what.getBytes(StandardCharsets.US_ASCII);
  }

  /**
   * Same as sendAndVerify with no what2check, so the log omits the check text.
   */
  public boolean sendAndVerifyQuiet(byte[] what, StringBuffer output) throws VelroniaException {
    return sendAndVerify(what, output, null);
  }

  public SocketRequester(String host, int port) {
    this(host, port, DEFAULT_TIMEOUT);
  }

  /**
   * Sends the token and maps the outcome to 1 when the reply contains the marker, 2 when it
   * doesn't, and 0 with the exception message appended to serverReply on VelroniaException. A
   * VelroniaRuntimeException from an error-prefixed reply is not caught here.
   */
  public int checkStatus(StringBuffer serverReply) {
    StringBuffer output = new StringBuffer();
    String status = assembleToken();
    try {
      if (!sendAndVerifyQuiet(status.getBytes(), output)) {
        return 2;
      }
      return 1;
    } catch (VelroniaException e) {
      serverReply.append(e.getMessage());
      return 0;
    }
  }

  /**
   * Decodes the bytes as US-ASCII and returns whether the text passes both contains checks; a null
   * array throws from the String constructor.
   */
  public static boolean isValidResponse(byte[] byteArray) {
    String response = new String(byteArray, StandardCharsets.US_ASCII);
    if (response.contains(EMPTY_TEXT) && !response.contains(StringDecoder.xorDecode(""))) {
      return true;
    }
    return false;
  }

  /**
   * Returns the bytes unchanged unless their ASCII text starts with a fixed prefix; in that case
   * the whole reply goes into an unchecked VelroniaRuntimeException, which callers that catch only
   * IOException or VelroniaException let through.
   */
  private byte[] raiseIfError(byte[] result) {
    String response = new String(result, StandardCharsets.US_ASCII);
    if (response.startsWith(StringDecoder.xorDecode("")))
      throw new VelroniaRuntimeException(new StringBuilder(StringDecoder.xorDecode("")).append(response)
          .toString());
    return result;
  }

  /**
   * A negative timeout is rejected here, while 0 is allowed and setSoTimeout treats it as no
   * timeout; host and port are not checked until a socket is opened.
   */
  public SocketRequester(String host, int port, int timeout) {
    if (timeout < 0)
      throw new IllegalArgumentException(StringDecoder.xorDecode(""));
    this.host = host;
    this.port = port;
    this.timeout = timeout;
  }

}
