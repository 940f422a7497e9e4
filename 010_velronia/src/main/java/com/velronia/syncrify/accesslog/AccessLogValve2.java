package com.velronia.syncrify.accesslog;

import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.util.RequestUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import javax.servlet.ServletException;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;

/**
 * Request logging valve. After a request has been processed by the following valves, one line describing it is
 * appended to a daily log file below the data folder.
 */
public class AccessLogValve2 extends ValveBase {
	private String separator = " ";
	private Date lastDate;
	private DateFormat dateFormat;

	private Hashtable<String, LogFileHandle> writers;	// name of the file and its handle
	public static final String logFolder = StaticConfig.getInstance().getDataFolder() + unnamed.StringDecoder.decode("")
			+ FileUtil.SEPARATOR;

	/**
	 * Process every request through this valve and writes the request details to a file. The details are taken
	 * AFTER the request is processed by inner valves.
	 */
	public void invoke(Request request, Response response) throws IOException, ServletException {

		getNext().invoke(request, response);

		Date requestTimeObject = cachedDate();

		// Create a buffer only when the request comes - for performance...
		StringBuffer buf = new StringBuffer();
		String remoteUser = null;
		// 1. Request Timestamp
		buf.append(dateFormat.format(requestTimeObject));
		buf.append(separator);
		// 2. Remote Address, e.g. 192.168.0.99
		buf.append(ClientIpResolver.getClientAddress(request));
		buf.append(separator);
		// 3. Remote User
		remoteUser = request.getRemoteUser();
		if (remoteUser == null) {
			buf.append(unnamed.StringDecoder.decode(""));
		} else {
			buf.append(remoteUser);
			buf.append(separator);
		}

		// 4. Request Method, e.g. GET, PUT etc.
		buf.append(request.getMethod());
		buf.append(separator);

		// 5. Request URL, e.g. /index.jsp
		buf.append(request.getRequestURI());
		if (request.getQueryString() != null) {
			buf.append('?');
			buf.append(request.getQueryString());
		}
		buf.append(separator);

		// 6. Status code 200 (i.e. OK) or 404 etc.
		buf.append(response.getStatus());
		int bytesOut = response.getContentLength();
		int bytesIn = request.getContentLength();
		// 7. Content Size of bytes coming IN 
		buf.append(separator);
		if (bytesIn <= 0) {
			buf.append("");
		} else {
			buf.append(bytesIn);
		}
		// 8. Content Size of bytes going out 
		buf.append(separator);
		if (bytesOut <= 0) {
			buf.append("");
		} else {
			buf.append(bytesOut);
		}

		// 9. Protocol, e.g. HTTP/1.1
		buf.append(separator);
		buf.append(request.getProtocol());

		// 10. First request header
		buf.append(separator);
		String firstHeader = request.getHeader(unnamed.StringDecoder.decode(""));
		if (firstHeader != null) {
			buf.append(encodeSpaces(firstHeader));
		} else {
			buf.append("");
		}

		// 11. Second request header
		buf.append(separator);
		String secondHeader = request.getHeader(unnamed.StringDecoder.decode(""));
		if (secondHeader != null) {
			buf.append(encodeSpaces(secondHeader));
		} else {
			buf.append("");
		}

		String hostname = RequestUtil.getHostName(request);
		if (hostname == null) {
			hostname = unnamed.StringDecoder.decode("");
		}
		writeLine(unnamed.StringDecoder.decode(""), buf.toString());
	}

	/**
	 * Returns the cached writer for the given name. When none is cached or the cached one has expired, the old one is
	 * closed and a new dated log file is opened and cached.
	 */
	private PrintWriter openWriter(String name) {
		LogFileHandle handle = writers.get(name);
		if (handle == null || handle.getExpiryTime() <= System.currentTimeMillis()) {
			if (handle != null) {	// close old one
				handle.getWriter().flush();
				handle.getWriter()
						.close();
			}
			String logFile = logFolder + unnamed.StringDecoder.decode("") + FileUtil.SEPARATOR + FileUtil.formatDate(new Date(System.currentTimeMillis() + (60 * 1000))) + unnamed.StringDecoder.decode("");

			File logFilePath = new File(logFolder + unnamed.StringDecoder.decode("") + FileUtil.SEPARATOR);
			if (!logFilePath.exists())
				logFilePath.mkdirs();

			try {
				PrintWriter pw = new PrintWriter(new FileWriter(logFile, true), true);
				handle = new LogFileHandle();
				// Now always expires a second before next midnight
				handle.setExpiryToNextDay();
				handle.setWriter(pw);
				writers.put(name, handle);
				LoggingFW.log(10000, this, unnamed.StringDecoder.decode("") + name + unnamed.StringDecoder.decode("") + logFile + unnamed.StringDecoder.decode("") + FileUtil.formatTimestamp(handle.getExpiryTime()) + unnamed.StringDecoder.decode("") + writers.size());
			} catch (IOException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
				return new PrintWriter(new StringWriter());
			}
		}

		return handle.getWriter();
	}

	/**
	 * Returns current date object from cache. This logger can only handle requests second by second...
	 */
	private Date cachedDate() {
		if (lastDate == null) {
			lastDate = new Date();
		} else {
			long currTime = System.currentTimeMillis();
			if ((currTime - lastDate.getTime()) > 1000) {
				lastDate = new Date(currTime);
			}
		}
		return lastDate;
	}

	/**
	 * <pre>
	 * Replace:
	 * 	Space or tab by '+'
	 * </pre>
	 * 
	 * @param text
	 *            The value whose spaces and tabs are replaced
	 */
	private String encodeSpaces(String text) {
		if (text == null)
			return "";

		StringBuffer encoded = new StringBuffer(text.length());
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] == ' ' || chars[i] == '\t') {
				encoded.append('+');
			} else {
				encoded.append(chars[i]);
			}
		}
		return encoded.toString();
	}

	public AccessLogValve2() {
		super();
		initFormats();
	}

	public void writeLine(String name, String line) {
		PrintWriter pw = openWriter(name);
		pw.println(line);
	}

	private void initFormats() {
		dateFormat = new SimpleDateFormat(unnamed.StringDecoder.decode(""));
		writers = new Hashtable<String, LogFileHandle>(101);
	}

}
