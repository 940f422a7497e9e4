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

/**
 * This class encapsulates the network communication that is done over the sockets.
 * @see #exchange(InputStream)
 */
public class SocketClient {
    private static final String EMPTY_TEXT = "";  // Empty string
    private static final int BUFFER_SIZE = 2048;  // Buffer size for sending and receiving data
    private static final int DEFAULT_TIMEOUT = 1000; // In milliseconds
    private static final int LENGTH_PREFIX_SIZE = 4;  // Length prefix size of bytes
    private String host;  // Host name or IP
    private int port;  // Port on which to connect to
    private int timeout;  // Time to wait for a response before giving up

    /**
     * This method will parse through p_resp and determine if it is valid.
     * 
     * @param p_resp raw response bytes
     * @return true if response is valid, false otherwise
     */
    public static boolean isValidResponse(byte[] p_resp) {
        String response = null;

        response = new String(p_resp, StandardCharsets.US_ASCII);

        return response.contains("") && !response.contains(unnamed.I.d(""));
    }

    /**
     * Send data to the server and collect its reply. The socket uses the configured timeout.
     *
     * @param p_socketData stores the data that is sent over the socket
     * @param p_receiveData stores the data that is sent out from the socket
     * @return true if the reply is accepted, otherwise false
     * @throws VelroniaException if the host is unknown or the exchange fails
     */
    public boolean send(byte[] p_socketData, StringBuffer p_receiveData) throws VelroniaException {
        return sendAndLog(p_socketData, p_receiveData, null);
    }

    /**
     * @param p_socketData stores the data that is sent over the socket
     * @param p_receiveData stores the data that is sent out from the socket
     * @param p_label String label to print out in logs
     * @return true if the reply is accepted, otherwise false
     * @throws VelroniaException if the host is unknown or the exchange fails
     */
    public boolean sendAndLog(byte[] p_socketData, StringBuffer p_receiveData, String p_label)
            throws VelroniaException {
        String returnLabel = EMPTY_TEXT;  // Previous content of p_receiveData, used as log prefix

        try {
            if (p_receiveData != null && p_receiveData.length() > 0) {
                returnLabel = p_receiveData.toString();
                p_receiveData.setLength(0);
            }

            if (p_label == null || p_label.isEmpty())
                LoggingFW.log(10000, EMPTY_TEXT, returnLabel
                        + unnamed.I.d("")
                        + p_socketData.length);
            else
                LoggingFW.log(10000, EMPTY_TEXT, returnLabel
                        + unnamed.I.d("")
                        + p_socketData.length + unnamed.I.d("") + p_label);

            byte[] responseBytes = exchangeBytes(p_socketData);
            String response = new String(responseBytes, StandardCharsets.US_ASCII);

            p_receiveData.append(response);

            if (!response.contains(unnamed.I.d("")))
                return false;

            LoggingFW.log(10000, EMPTY_TEXT, returnLabel + "" + response);
            return true;
        } catch (UnknownHostException ex) {
            throw new VelroniaException(unnamed.I.d("") + ex.getMessage(), ex);
        } catch (IOException ex) {
            throw new VelroniaException(unnamed.I.d("") + ex.getMessage(), ex);
        }
    }

    /**
     * This method checks to see if the socket location is communicating by sending it a probe
     * message.
     * 
     * @param p_errors receives the error message when the status is FAIL
     * @return OK or FAIL or CHECK
     */
    public int checkStatus(StringBuffer p_errors) {
        final int OK = 1; 
        final int FAIL = 0; 
        final int CHECK = 2; 
        StringBuffer receive = new StringBuffer();
        String check = null;
        check = buildProbeMessage();

        try {
            if (this.send(check.getBytes(), receive)) {
                return OK;
            }

            else {
                return CHECK;
            }
        } catch (VelroniaException e) {
            p_errors.append(e.getMessage());
        }

        return FAIL;
    }

    /**
     * Determine whether the server is running. It sends a request and compares the four-byte
     * reply with the expected one.
     * 
     * If there is an exception while connecting, the server is deemed not to be available.
     * 
     * @return true if the server replied as expected, false otherwise without
     *         throwing an exception
     */
    public boolean pingServer() throws IOException {
        boolean ok = false;
        int read = 0;
        Socket socket = null;
        OutputStream os = null;
        InputStream is = null;

        try {
            socket = new Socket(host, port);

            os = socket.getOutputStream();
            socket.setSoTimeout(timeout);
            os.write(asciiBytes(unnamed.I.d("")));
            os.flush();

            byte[] input = new byte[LENGTH_PREFIX_SIZE];
            int length = input.length;

            is = socket.getInputStream();

            int offset = 0;
            do {
                read = is.read(input, offset, Math.max(length - offset, 0));
                offset += read;
            } while (read > 0);

            os.close();
            is.close();
            socket.close();

            ok = Arrays.equals(input, asciiBytes(unnamed.I.d("")));
        } catch (Exception ex) {
            LoggingFW.log(40000, this, unnamed.I.d(""));
        } finally {
            if (os != null)
                os.close();

            if (is != null)
                is.close();

            if (socket != null)
                socket.close();
        }

        return ok;
    }

    /**
     * This method builds and returns the probe message that checkStatus sends to the server.
     */
    public static String buildProbeMessage() {
        String firstPart = unnamed.I.d("");
        String secondPart = unnamed.I.d("");
        String thirdPart = unnamed.I.d("");
        String fourthPart = unnamed.I.d("");

        if (System.currentTimeMillis() < 0) {
            firstPart = unnamed.I.d("");
            secondPart = unnamed.I.d("");
            thirdPart = unnamed.I.d("");
            fourthPart = unnamed.I.d("");
        }

        StringBuffer p_check = new StringBuffer();
        p_check.append(fourthPart).append(secondPart).append(firstPart).append(thirdPart);

        return p_check.toString();
    }

    /**
     * Create a SocketClient with the default timeout.
     */
    public SocketClient(String p_host, int p_port) {
        this(p_host, p_port, DEFAULT_TIMEOUT);
    }

    /**
     * Create a SocketClient with a specified timeout.
     */
    public SocketClient(String p_host, int p_port, int timeoutMs) {
        if (timeoutMs < 0)
            throw new IllegalArgumentException(unnamed.I.d(""));

        host = p_host;
        port = p_port;
        timeout = timeoutMs;
    }

    /**
     * Send the bytes to the socket server represented by host and port, each chunk preceded by
     * its length. Waits for a response until timeout happens.
     * 
     * @param data
     * @return response from the server
     * @throws IOException
     * @throws UnknownHostException
     */
    public byte[] exchange(InputStream data) throws IOException {
        Socket socket = null;
        OutputStream os = null;
        InputStream is = null;

        try {
            socket = new Socket(host, port);

            os = new BufferedOutputStream(socket.getOutputStream());
            socket.setSoTimeout(timeout);

            os.write(asciiBytes(unnamed.I.d("")));
            os.flush();

            byte[] buf = new byte[BUFFER_SIZE];
            int read;
            is = socket.getInputStream();

            while ((read = data.read(buf)) >= 0) {
                // Four-byte length prefix before each chunk
                os.write(ByteBuffer.allocate(LENGTH_PREFIX_SIZE)
                        .putInt(read)
                        .array());
                os.write(buf, 0, read);
                if (is.available() > 0) {
                    byte[] response = throwIfError(readAll(is));
                    String responseText = new String(response, StandardCharsets.US_ASCII);
                    String errorText = unnamed.I.d("") + responseText;
                    throw new IOException(errorText);
                }
            }
            // Write the zero-length prefix that denotes the end of the exchange
            os.write(new byte[LENGTH_PREFIX_SIZE]);
            os.flush();
            return throwIfError(readAll(is));
        } finally { // Close streams and socket
            if (os != null) {
                os.close();
            }

            if (is != null) {
                is.close();
            }

            if (socket != null) {
                socket.close();
            }
        }
    }

    public byte[] exchangeBytes(byte[] data) throws IOException {
        return exchange(new ByteArrayInputStream(data));
    }

    private byte[] throwIfError(byte[] data) {
        String responseText = new String(data, StandardCharsets.US_ASCII);

        if (responseText.startsWith(unnamed.I.d(""))) {
            throw new VelroniaRuntimeException(unnamed.I.d("") + responseText);
        }

        return data;
    }

    private static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] buf = new byte[2000];
        int n;
        while ((n = is.read(buf)) > 0 && is.available() > 0) {
            os.write(buf, 0, n);
        }
        if (n > 0) {
            os.write(buf, 0, n);
        }
        return os.toByteArray();
    }

    private static byte[] asciiBytes(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }
}
