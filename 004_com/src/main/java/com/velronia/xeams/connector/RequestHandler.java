/*
 * Handles one text-framed request over a socket. Four ten-character numeric fields (type, status,
 * session id, payload length) come before the payload. run calls readRequest, then verifyRequest,
 * then writeResponse in that order. verifyRequest picks a rule set by the request type, and that
 * rule set checks the payload and fills the header and body buffers. writeResponse then sends a
 * fixed-width result code with both buffers and their byte lengths, after which the socket is
 * closed.
 */
package com.velronia.xeams.connector;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.rulesengine.RulesRegistry;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;

import unnamed.StringDecoder;

public final class RequestHandler implements Runnable {
	/**
	 * This width is used for every numeric field of both the request and the response.
	 */
	private static final int FIELD_WIDTH = 10;
	
	/**
	 * Holds the parsed request fields and the payload, filled by readRequest.
	 */
	private static final class RequestData {
		private int requestType;
		private int status;
		private int sessionId; 
		private boolean secure;
		private String payload;
	}
	
	private Socket socket;

	private DataOutputStream output;
	private DataInputStream input;

	public RequestHandler(Socket socket) {
		try {
			this.socket = socket;
			input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		} catch (IOException ioe) {
			LoggingFW.log(40000, this, ioe.getMessage(), ioe);
		}
	}

	@Override
	public void run() {
		try {
			
			LoggingFW.log(10000, this, StringDecoder.decode("") 
					+ socket.getInetAddress().getCanonicalHostName() + StringDecoder.decode("") + socket.getPort()
					+ StringDecoder.decode(""));
			
		    // Read the request
			RequestData requestData = new RequestData();
			boolean isDataReceived = readRequest(requestData);
			
			boolean isRequestValid = true;
			int result = 0;
			// The rule set fills these in verifyRequest; after a failed read they stay empty, so a
			// 301 response carries a zero-length header and body.
			StringBuffer header = new StringBuffer(64);
			StringBuffer body = new StringBuffer(512);
			
			// A rejected request gives 201, an accepted one 202, and an unreadable one 301.
			if (isDataReceived) {
				isRequestValid = verifyRequest(requestData, header, body);
				if (!isRequestValid) {
					result = 201;
				} else {
					result = 202;
				}
			} else {
				result = 301;
			}

			
			LoggingFW.log(10000, this, StringDecoder.decode("") + result + StringDecoder.decode(""));
			
			writeResponse(result, header, body);
			// The output is buffered, so this flush is what actually sends the response.
			output.flush();			
			
		} catch (IOException ioe) {
			LoggingFW.log(30000, this, ioe.getMessage(), ioe);
		} catch (Exception e) {
			LoggingFW.log(30000, this, e.getMessage(), e);
		} finally {
			// The socket is closed on every path, including after exceptions, and close errors are
			// only logged.
			try {
				if (!socket.isClosed()) {
					LoggingFW.log(10000, this, StringDecoder.decode("") + socket.getPort());
					socket.shutdownInput();
					socket.shutdownOutput();
					socket.close();
				}
			} catch (IOException ioe) {
				LoggingFW.log(40000, this, ioe.getMessage());
			}
		}
	}
	
	public boolean verifyRequest(RequestData requestData, StringBuffer strResult, StringBuffer strBodyResult) {

		return RulesRegistry.getInstance().getRuleSet(requestData.requestType)
				.filterSubject(requestData.payload, strResult, strBodyResult);
	}

	public boolean readRequest(RequestData requestData) {
		try {
			// Four fixed-width numeric fields precede the payload
			byte[] rt = new byte[FIELD_WIDTH];
			byte[] st = new byte[FIELD_WIDTH];
			byte[] si = new byte[FIELD_WIDTH];
			byte[] by = new byte[FIELD_WIDTH];


			// readFully blocks until all ten bytes arrive and throws EOFException if the stream
			// ends first, so a short header makes readRequest return false.
			input.readFully(rt);
			input.readFully(st); 
			input.readFully(si); 
			input.readFully(by); 
			// Each field is decoded with the default charset before TGlob.strToInt parses it.
			requestData.requestType = TGlob.strToInt(new String(rt));
			requestData.status = TGlob.strToInt(new String(st));
			requestData.sessionId = TGlob.strToInt(new String(si));  // Session Id
			int byteLength = TGlob.strToInt(new String(by));  // Byte length of payload
			
			LoggingFW.log(10000, this, StringDecoder.decode("") + socket.getPort() + StringDecoder.decode("") + byteLength);

			// Read the payload
			{
				// The payload is decoded with the default charset and kept as text for the rule
				// set.
				byte[] credentialsJson = readPayload(byteLength);
				requestData.payload = new String(credentialsJson);
			}
			
			return true;
		} catch (IOException ioe) {
			LoggingFW.log(40000, this, ioe.getMessage(), ioe);
			return false;
		}		
	}

	private byte[] readPayload(int byteLength) throws IOException {
		if (byteLength < 0) {
			throw new IOException("Invalid payload length: " + byteLength);
		}
		// The payload is read in chunks of at most 8192 bytes until the declared length is
		// reached; an early end of stream throws EOFException, which readRequest turns into false.
		byte[] chunk = new byte[8192];
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(byteLength, chunk.length));
		int remaining = byteLength;
		while (remaining > 0) {
			int n = input.read(chunk, 0, Math.min(chunk.length, remaining));
			if (n < 0) {
				throw new EOFException();
			}
			buffer.write(chunk, 0, n);
			remaining -= n;
		}
		return buffer.toByteArray();
	}
	
	private void writeResponse(int result, StringBuffer header, StringBuffer body) 
		throws IOException {
	    
		StringBuffer resMsg= new StringBuffer(512);

		// The length fields count bytes in the default charset, which can differ from the
		// character count for non-ASCII text; the debug log reports when they differ.
		byte[] rh = header.toString().getBytes();
		byte[] rb = body.toString().getBytes();
		
		if (LoggingFW.isDebugEnabled(this)) {
			if (rh.length != header.length()) {
				LoggingFW.log(10000, this, StringDecoder.decode("") + header.length() + StringDecoder.decode("") + rh.length);
			} else {
				LoggingFW.log(10000, this, StringDecoder.decode("") + header.length());
			}
		}
		
	    // Write response
		resMsg.append(TGlob.intToStr(result, FIELD_WIDTH));
		
	    resMsg.append(TGlob.intToStr(0, FIELD_WIDTH));
	    resMsg.append(TGlob.intToStr(0, FIELD_WIDTH));

	    resMsg.append(TGlob.intToStr(rh.length, FIELD_WIDTH)); // Header Length
        resMsg.append(header.toString()); // Header
        
        resMsg.append(TGlob.intToStr(rb.length, FIELD_WIDTH)); // Response Length
        resMsg.append(body.toString()); // Response Body
	    
		
		if (LoggingFW.isDebugEnabled(this)) {
			LoggingFW.log(10000, this, StringDecoder.decode("") + resMsg.toString() + StringDecoder.decode("") + resMsg.length());
		}
		
		// writeBytes sends one byte per char, the low eight bits of each.
		output.writeBytes(resMsg.toString());		
	}
}
