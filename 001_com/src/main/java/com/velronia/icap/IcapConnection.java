/*
 * Exchanges requests and replies with a service over a single socket. The three-argument
 * constructor sends a request built from host and service, parses the reply with parseHeaders,
 * requires status 200 and may take the preview size from a header. sendFile records the file name
 * and passes the stream to sendContent. sendContent writes a header block and a first chunk of at
 * most previewSize bytes; if content remains, it waits for an interim status, streams the rest in
 * chunks and then reads the final reply. Every reply is read through readUntil.
 */
package com.velronia.icap;

import unnamed.StringDecoder;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class IcapConnection implements Closeable {
	/**
	 * Most bytes sent before any reply is awaited; after the three-argument constructor it stays 0
	 * unless the reply carries the looked-up header.
	 */
	private int previewSize;
	private String service;
	private String host;
	private int port;
	private static final String separator = "";
	private static final String version = "";
	private static final Charset charset = Charset.forName("");
	private static final int chunkSize = 8192;
	private static final int defaultBufferSize = 8192;
	private static final int socketBufferSize = 32768;
	private static final String headerName = "";
	private String previewHeader;
	private Socket socket;
	private DataOutputStream output;
	private DataInputStream input;
	private String fileName;
	private static final String delimiter = "";


	/**
	 * On the buffered stream from the three-argument constructor, bytes may wait in the buffer
	 * until a call passes flush as true.
	 */
	private void writeString(String data, boolean flush) throws IOException {
		output.write(data.getBytes(charset));
		
		if (flush) {
			output.flush();
		}
	}


	@Override
	public void close() throws IOException {
		if (socket != null) {
			socket.close();
		}
	}


	private void writeString(String data) throws IOException {
		writeString(data, false);
	}


	/**
	 * The status code sits between the first two separator matches and is stored under a fixed
	 * key; each later line is cut at its separator, with the value starting two characters after
	 * it. The loop ends at the closing blank line: in a 40-character reply whose last header's
	 * CRLF is at 36, the next start is 38, and 38 + 2 = 40.
	 */
	private Map<String, String> parseHeaders(String response) {
		Map<String, String> headers = new HashMap<>();
		int versionStartIndex = 0;
		int versionEndIndex = response.indexOf(StringDecoder.decode(""), versionStartIndex);
		int versionSeparatorIndex = response.indexOf(StringDecoder.decode(""), versionEndIndex + 1);
		int codeStartIndex = versionEndIndex + 1;
		int codeEndIndex = versionSeparatorIndex;
		int messageEndIndex = response.indexOf("\r\n", codeEndIndex);
		String code = response.substring(codeStartIndex, codeEndIndex);
		headers.put(StringDecoder.decode(""), code);

		for (int headerEndIndex = messageEndIndex + 2; (headerEndIndex + 2 != response.length()) && (response.substring(headerEndIndex).contains(StringDecoder.decode(""))); headerEndIndex = messageEndIndex + 2) {
			versionSeparatorIndex = response.indexOf(StringDecoder.decode(""), messageEndIndex + 2);
			String name = response.substring(messageEndIndex + 2, versionSeparatorIndex);
			int nextSeparatorIndex = response.indexOf("\r\n", versionSeparatorIndex + 2);
			String valueEndIndex = response.substring(versionSeparatorIndex + 2, nextSeparatorIndex);
			messageEndIndex = response.indexOf("\r\n", versionSeparatorIndex + 2);
			headers.put(name, valueEndIndex);
		}

		return headers;
	}


	/**
	 * Connects with an unbuffered output stream and no exchange, and uses previewSize as given.
	 */
	public IcapConnection(String host, int port, String service, int previewSize) throws IOException, SimpleIcapException {
		this.service = service;
		this.host = host;
		this.port = port;
		socket = new Socket(this.host, this.port);

		OutputStream outputStream = socket.getOutputStream();
		output = new DataOutputStream(outputStream);

		InputStream inputStream = socket.getInputStream();
		input = new DataInputStream(inputStream);

		this.previewSize = previewSize;
	}


	/**
	 * Connects with a 32768-byte output buffer and exchanges one request and reply before
	 * returning; a missing status or any status other than 200 throws SimpleIcapException.
	 */
	public IcapConnection(String host, int port, String service) throws IOException, SimpleIcapException {
		this.service = service;
		this.host = host;
		this.port = port;

		socket = new Socket(host, port);

		OutputStream outputStream = socket.getOutputStream();
		output = new DataOutputStream(new BufferedOutputStream(outputStream, 32768));

		InputStream inputStream = socket.getInputStream();
		input = new DataInputStream(inputStream);

		String response = requestOptions();
		Map<String, String> headers = parseHeaders(response);

		if (headers.get(StringDecoder.decode("")) != null) {
			int responseCode = Integer.parseInt(headers.get(StringDecoder.decode("")));

			switch (responseCode) {
			case 200:
				break;
			default:
				throw new SimpleIcapException(StringDecoder.decode(""));
			}
		} else {
			throw new SimpleIcapException(StringDecoder.decode(""));
		}

		// Without this header previewSize stays 0, so sendContent sends an empty first chunk.
		previewHeader = headers.get("");

		if (previewHeader != null)
			previewSize = Integer.parseInt(previewHeader);
	}


	/**
	 * The finally block closes the file whether sendContent returns or throws.
	 */
	public boolean sendFile(String filename) throws IOException, SimpleIcapException {
		File file = new File(filename);
		fileName = file.getName();

		InputStream fileStream = null;
		try {
			fileStream = new FileInputStream(file);
			return sendContent(fileStream, file.length());
		} finally {
			if (fileStream != null) {
				fileStream.close();
			}
		}
	}


	/**
	 * Needs fileName set by sendFile, since URLEncoder.encode rejects null. Returns true on status
	 * 204 and false on status 200 from the interim reply or on a matching 200 final reply; any
	 * other outcome throws.
	 */
	public boolean sendContent(InputStream content, long contentLength) throws IOException, SimpleIcapException {
		byte[] buffer;
		String contentHttpRequest = StringDecoder.decode("") + URLEncoder.encode(fileName, StandardCharsets.UTF_8.name()) + StringDecoder.decode("") + host + StringDecoder.decode("") + port + "\r\n\r\n";
		String headerRequest = contentHttpRequest + StringDecoder.decode("") + contentLength + "\r\n\r\n";
		// The smaller of previewSize and contentLength: with previewSize 4096, a 1000-byte input
		// is sent whole, while a 10000-byte input sends 4096 bytes now and 5904 later.
		int dataLength = previewSize;

		if (contentLength < previewSize) {
			dataLength = (int)contentLength;
		}

		// Embeds the earlier headerRequest and the lengths of both strings, and ends with the
		// first chunk's size in hex: 4096 becomes 1000.
		headerRequest = StringDecoder.decode("")
				+ host
				+ ""
				+ service
				+ StringDecoder.decode("")
				+ ""
				+ "\r\n" + StringDecoder.decode("")
				+ host + "\r\n" + StringDecoder.decode("") + StringDecoder.decode("")
				+ ""
				+ "\r\n" + StringDecoder.decode("") + StringDecoder.decode("")
				+ dataLength + "\r\n" + StringDecoder.decode("") + contentHttpRequest.length() + StringDecoder.decode("") + headerRequest.length() + "\r\n" + "\r\n" + headerRequest + Integer.toHexString(dataLength) + "\r\n";
		writeString(headerRequest);
		buffer = new byte[dataLength];
		content.read(buffer);
		writeBytes(buffer);
		writeString("");

		// The terminator depends on whether the whole content fit in the first chunk; with an
		// empty first chunk and content remaining, neither one is written.
		if (contentLength <= dataLength) {
			writeString(StringDecoder.decode(""), true);
		} else if (dataLength != 0) {
			writeString("", true);
		}

		Map<String, String> headers = new HashMap<>();

		// Status 100 goes on to streaming, 200 and 204 return at once, any other code throws, and
		// a reply with no status also goes on.
		if (contentLength > dataLength) {
			String response = readUntil("\r\n\r\n");
			headers = parseHeaders(response);
			String statusCode = headers.get(StringDecoder.decode(""));

			if (statusCode != null) {
				int status = Integer.parseInt(statusCode);
				switch (status) {
				case 100:
					break;
				case 200:
					return false;
				case 204:
					return true;
				case 404:
					throw new SimpleIcapException(StringDecoder.decode(""));
				default:
					throw new SimpleIcapException(StringDecoder.decode("") + status);
				}
			}

		}

		if (contentLength > dataLength) {
			buffer = new byte[8192];
			int bytesRead = 0;

			// each chunk carries only the bytes actually read
			while ((bytesRead = content.read(buffer)) != -1) {
				writeString(Integer.toHexString(bytesRead) + "\r\n");
				writeBytes(Arrays.copyOf(buffer, bytesRead));
				writeString("");
			}

			writeString("", true);
		}

		headers.clear();
		String headerString = readUntil("\r\n\r\n");
		headers = parseHeaders(headerString);
		previewHeader = headers.get(StringDecoder.decode(""));

		if (previewHeader != null) {
			int statusCode = Integer.parseInt(previewHeader);
			if (statusCode == 204) {
				return true;
			}
			if (statusCode == 200) {
				String result = readUntil("");
				String headerName = StringDecoder.decode("");
				int codePos = result.indexOf(headerName, 0);
				// The value runs from 7 characters past the header name to the next marker, and
				// only an exact match returns false.
				String code = result.substring(codePos + 7, result.indexOf(StringDecoder.decode(""), codePos));

				if (code.equals(StringDecoder.decode(""))) {
					return false;
				}
			}
		}
		throw new SimpleIcapException(StringDecoder.decode(""));
	}


	/**
	 * Flushes at once because the reply is read straight after.
	 */
	private String requestOptions() throws IOException, SimpleIcapException {
		String optionsRequest = StringDecoder.decode("") + host + "" + service + StringDecoder.decode("") + "" + "\r\n" + StringDecoder.decode("") + host + "\r\n" + StringDecoder.decode("") + "" + "\r\n" + StringDecoder.decode("") + "\r\n";

		writeString(optionsRequest, true);
		return readUntil("\r\n\r\n");
	}


	private void writeBytes(byte[] data) throws IOException {
		for (byte b : data) {
			output.write(b);
		}
	}


	/**
	 * Reads one byte at a time, so nothing past the delimiter is consumed and the next read starts
	 * at the next message. A match counts only after more than the delimiter length plus 13 bytes:
	 * for a 4-byte delimiter, the earliest return is at 18 bytes. Hitting end of stream or filling
	 * the 8192-byte buffer throws.
	 */
	private String readUntil(String delimiter) throws IOException, SimpleIcapException {
		byte[] delimiterData = delimiter.getBytes(charset);
		byte[] dataBuffer = new byte[8192];
		int pos = 0;

		while (pos < dataBuffer.length) {
			int nbytes = input.read(dataBuffer, pos, 1);
			if (nbytes == -1) {
				break;
			}
			pos += nbytes;

			if ((pos > delimiterData.length + 13) && (Arrays.equals(delimiterData, Arrays.copyOfRange(dataBuffer, pos - delimiterData.length, pos)))) {
				return new String(dataBuffer, 0, pos, charset);
			}
		}
		throw new SimpleIcapException(StringDecoder.decode(""));
	}
}
