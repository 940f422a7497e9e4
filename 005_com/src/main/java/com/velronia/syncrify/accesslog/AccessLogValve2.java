package com.velronia.syncrify.accesslog;

import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.util.SiteTemplates;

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

import unnamed.StringDecoder;

/**
 * A Valve that outputs access logs to a folder under the data folder.
 * 
 * It keeps a PrintWriter per log name. 
 * 
 * Writers expire at midnight; an expired writer is flushed and closed
 * when it is next requested.
 * 
 */
public class AccessLogValve2 extends ValveBase {

	private DateFormat dateFormat;

	private String separator = " ";
	
	private Hashtable<String, LogFileHandle> writers;
	
	public static final String logDirectory = new StringBuilder().append(StaticConfig.getInstance().getDataFolder()).append(StringDecoder.xorDecode("")).append(CommonUtil.SEPARATOR).toString();

	public AccessLogValve2() {
		initialize();
	}

	private Date cachedDate;

	private Date getCurrentDate() {
		if (cachedDate == null) {
			cachedDate = new Date();
		} else {
			long current = System.currentTimeMillis();
			
			// Update only if more than 1000ms have elapsed
			if (current - cachedDate.getTime() > 1000)
				cachedDate = new Date(current);
		}
		return cachedDate;
	}

	/*
	 * Replaces ' ' and '\t' with '+' so that header values stay a single
	 * token in the log line and can be parsed reliably.
	 */
	private String replaceSpacesWithPlus(String string) {
		if (string == null)
			return "";

		StringBuffer result = new StringBuffer(string.length());
		char oneChar[] = string.toCharArray();

		for (int count = 0; count < oneChar.length; count++) {
			if (oneChar[count] == ' ' || oneChar[count] == '\t')
				result.append('+');
			else
				result.append(oneChar[count]);
		}
		return result.toString();
	}

	/**
	 * Returns the PrintWriter for the given log name. If no valid writer
	 * exists, creates a new one in the designated folder.
	 * 
	 * @param relativeFileName
	 * @return
	 */
	private PrintWriter getWriterFor(String relativeFileName) {

		// See if we already have a writer
		LogFileHandle handle = writers.get(relativeFileName);
		if (handle != null && handle.getExpiryTime() > System.currentTimeMillis())
			return handle.getWriter();
		else if (handle != null) {
			handle.getWriter().flush();
			handle.getWriter().close();
		}

		// Append a date to it
		String fileName = new StringBuilder().append(logDirectory).append(StringDecoder.xorDecode("")).append(CommonUtil.SEPARATOR).append(CommonUtil.formatDate(System.currentTimeMillis() + 60000L)) // Provide a one minute cushion
				.append(StringDecoder.xorDecode("")).toString();
				
		// Create directories, if necessary
		File s = new File(new StringBuilder().append(logDirectory).append(StringDecoder.xorDecode("")).append(CommonUtil.SEPARATOR).toString());
		if (!s.exists())
			s.mkdirs();

		try {
			PrintWriter pw = new PrintWriter(new FileWriter(fileName, true), true);
			handle = new LogFileHandle();
			handle.setExpiryToNextMidnight();
			handle.setWriter(pw);
			writers.put(relativeFileName, handle);

			LoggingFW.log(10000, this, new StringBuilder(StringDecoder.xorDecode("")).append(relativeFileName).append(StringDecoder.xorDecode("")).append(fileName).append(StringDecoder.xorDecode("")).append(CommonUtil.formatTime(handle.getExpiryTime())).append(StringDecoder.xorDecode("")).append(writers.size()).toString());
			
			return pw;
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return new PrintWriter(new StringWriter()); // Returns a blank
														// writer
		}
	}

	/**
	 * This method is invoked by the container. Identify field to be recorded in
	 * the log, and record them.
	 */
	@Override
	public void invoke(Request req, Response resp) throws IOException, ServletException {
		getNext().invoke(req, resp);

		Date currDate = getCurrentDate();
		StringBuffer temp = null;
		StringBuffer buffer = new StringBuffer();

		temp = buffer;
		temp.append(dateFormat.format(currDate));

		temp.append(separator);
		temp.append(ClientIpResolver.getClientIp(req));

		temp.append(separator);

		// User name
		String username = req.getRemoteUser();
		if (username == null) {
			temp.append(StringDecoder.xorDecode(""));
		} else {
			temp.append(username);
			temp.append(separator);
		}

		// Method
		temp.append(req.getMethod());

		// Request URI
		temp.append(separator);

		temp.append(req.getRequestURI());
		if (req.getQueryString() != null) {
			temp.append('?');
			temp.append(req.getQueryString());
		}

		temp.append(separator);

		// Status Code
		temp.append(resp.getStatus());

		// Content Length
		int respLength = resp.getContentLength();
		int reqLength = req.getContentLength();
		
		temp.append(separator);
		
		temp.append(reqLength <= 0 ? "" : reqLength);
		temp.append(separator);
		if (respLength <= 0)
			temp.append("");
		else
			temp.append(respLength);

		temp.append(separator);

		// Protocol
		temp.append(req.getProtocol());
		
		temp.append(separator);

		String str = req.getHeader(StringDecoder.xorDecode(""));
		if (str != null)
			temp.append(replaceSpacesWithPlus(str));
		else
			temp.append("");

		temp.append(separator);

		str = req.getHeader(StringDecoder.xorDecode(""));
		if (str != null)
			temp.append(replaceSpacesWithPlus(str));
		else
			temp.append("");
		
		// Now write to the appropriate location
		String host = SiteTemplates.getHostName(req);
		if (host == null)
			host = StringDecoder.xorDecode("");

		logLine(StringDecoder.xorDecode(""), temp.toString());
	}

	/**
	 * Performs the actual output to the designated file
	 * 
	 * @param whereToWrite
	 * @param what
	 */
	public void logLine(String whereToWrite, String what) {
		getWriterFor(whereToWrite).println(what);
	}

	/**
	 * Initialize this access log valve.
	 */
	private void initialize() {

		dateFormat = new SimpleDateFormat(StringDecoder.xorDecode(""));

		writers = new Hashtable<String, LogFileHandle>(101);

	}

}
