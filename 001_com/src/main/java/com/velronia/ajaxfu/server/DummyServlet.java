package com.velronia.ajaxfu.server;

import com.velronia.commons.fileupload.MultipartStream;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;

import unnamed.StringDecoder;

public class DummyServlet extends HttpServlet {

	private void parseRequest(HttpServletRequest request) {

		if (request == null) {
			throw new NullPointerException(StringDecoder.decode(""));
		}

		// Verify the content type
		String contentType = request.getHeader("Content-type");
		if ((contentType == null) || (contentType.startsWith("multipart/") == false)) {
			System.out.println(StringDecoder.decode("") + contentType);
			return;
		}

		// Content length must be known
		int contentLength = request.getContentLength();
		if (contentLength == -1) {
			System.out.println(StringDecoder.decode(""));
			return;
		}

		try {

			// Get boundary prefix
			int begin = contentType.indexOf(StringDecoder.decode(""));
			if (begin < 0) {
				System.out.println(StringDecoder.decode(""));
				return;
			}

			// let's get the boundary
			byte[] boundary = contentType.substring(begin + 9).getBytes();

			ServletInputStream input = request.getInputStream();
			MultipartStream multi = new MultipartStream(input, boundary);
			multi.setHeaderEncoding("UTF-8");

			boolean nextPart = multi.readBoundary();
			while (nextPart) {

				Map<String, String> headers = null;

				headers = parseHeaders(multi.readHeaders());
				String fieldName = getFieldName(headers);
				if (fieldName != null) {

					/*
					 * Parsing Nested Multipart Streams
					 */
					String subContentType = getHeader(headers, "Content-type");
					if (subContentType != null && subContentType.startsWith("multipart/mixed")) {

						// Multiple files.
						byte[] subBoundary = subContentType.substring(subContentType.indexOf(StringDecoder.decode("")) + 9).getBytes();

						multi.setBoundary(subBoundary);

						boolean nextSubPart = multi.readBoundary();
						while (nextSubPart) {
							Map<String, String> mostHeaders = parseHeaders(multi.readHeaders());
							String fileName = getFileName(mostHeaders);
							if (fileName != null) {
								System.out.println(StringDecoder.decode("") + fileName);
							}
							else {
								multi.discardBodyData();
							}

							nextSubPart = multi.readBoundaryDelimiter();

						}
						multi.setBoundary(boundary);

					}
					else {

						// Single File.
						String fileName = getFileName(headers);
						if (fileName != null) {
							System.out.println(StringDecoder.decode("") + fileName);

						}

						else {
							System.out.println(StringDecoder.decode(""));
						}

					}

				}
				else {
					multi.discardBodyData();
				}

				nextPart = multi.readBoundaryDelimiter();

			}

		}
		catch (IOException e) {
			System.out.println(StringDecoder.decode("") + e.getMessage());
			return;
		}

	}

	private void handleRequest(HttpServletRequest req, HttpServletResponse resp) throws IOException {

		req.setCharacterEncoding("UTF-8");
		resp.setContentType("text/html");

		// Sleep when the request asks for it
		String isSleep = req.getParameter(StringDecoder.decode(""));
		if (isSleep != null && isSleep.equals(StringDecoder.decode(""))) {
			System.out.println(StringDecoder.decode(""));
			try {
				Thread.sleep(5000);
			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		/* Print the request headers */
		Enumeration names = req.getHeaderNames();
		System.out.println(StringDecoder.decode(""));

		while (names.hasMoreElements()) {

			String name = (String) names.nextElement();
			System.out.println(name + StringDecoder.decode("") + req.getHeader(name) + StringDecoder.decode(""));

		}

		System.out.println(StringDecoder.decode(""));

		names = req.getParameterNames();
		while (names.hasMoreElements()) {

			String name = (String) names.nextElement();
			System.out.println(name + StringDecoder.decode("") + req.getParameter(name) + StringDecoder.decode(""));

		}

		parseRequest(req);

		PrintWriter writer = resp.getWriter();
		writer.println(StringDecoder.decode(""));

	}

	protected String getFieldName(Map<String, String> headers) {
		String delim = StringDecoder.decode("");
		String fieldName = null;
		String name;

		String valu = getHeader(headers, "Content-disposition");
		int start;
		int end;

		if (valu != null && valu.startsWith("form-data")) {
			start = valu.indexOf(delim);
			end = valu.indexOf('\"', start + 6);

			if (start != -1 && end != -1) { // checking for improper values

				name = valu.substring(start + 6, end); // attribute value
				fieldName = name;
			}
		}

		return (fieldName);
	}

	protected String getFileName(Map<String, String> headers) {

		String delim = StringDecoder.decode("");
		String fileName = null;

		String valu = getHeader(headers, "Content-disposition");

		LoggingFW.log(10000,this, StringDecoder.decode("")
				+ valu);
		int start;
		int end;

		if (valu != null && (valu.startsWith("form-data") || valu.startsWith("attachment"))) {
			start = valu.indexOf(delim);
			end = valu.indexOf('\"', start + 10);

			if (start != -1 && end != -1) { // checking for improper values

				fileName = valu.substring(start + 10, end).trim(); // attribute value
				// Unescape XML entities unless the system property is set
				if ( fileName != null && System.getProperty(StringDecoder.decode("")) == null ) {
					fileName = StringEscapeUtils.unescapeXml(fileName);
				}
				// Strip any directory part from the file name
				if (fileName != null) {
					int separator = fileName.lastIndexOf('/');
					if (separator == -1) {
						separator = fileName.lastIndexOf('\\');
					}
					if (separator >= 0) {
						LoggingFW.log(10000,this, StringDecoder.decode("") + fileName);
						fileName = fileName.substring(separator + 1);
					}
				}
					
				LoggingFW.log(10000,this, StringDecoder.decode("") + fileName);
	
				
			}
		}

		return (fileName);
	}

	/**
	 * Protected method to process each part of the form. For internal use only.
	 * 
	 * 
	 * @param part
	 *            A string holding the one part of the multipart header fields of a file upload
	 * @return Map A map of attributes and their values, from the header
	 */
	protected Map<String, String> parseHeaders(String part) {

		HashMap<String, String> map = new HashMap<String, String>();
		char ch;
		int i = 0;
		int skipChar = 0; /* position in the part string */

		/* initialize a char array of size 1K, we don't expect very large headers */
		char buf[] = new char[1024];
		boolean done = false;

		int count; /* keep count of number of chars in the line */

		/*
		 * process the various parts of the header, line by line.
		 */

		try {
			while (!done) {
				count = 0;
				/* read a line from the part string into the buffer */
				i = 0;
				while (count < 2 || (buf[i - 2] != '\r') || (buf[i - 1] != '\n')) { // until CR LF
					ch = part.charAt(skipChar);
					skipChar++;
					buf[i++] = (char) ch;
					count++;
				} /* end-while */

				String header = new String(buf, 0, i - 2); /*
															 * to discount the CR and LF chars at the end of the line
															 */

				if (header.equals("")) // line has no chars, that means we're done, exit
					done = true; // this will also cause us to exit the containing
									// while loop
				else {

					String key;
					String value;

					if (header.indexOf(':') == -1) // no key-value pair in the
													// string
						continue;

					else {
						/* process a key-value pair and store it in the map */
						key = header.substring(0, header.indexOf(':')).trim().toLowerCase();
						value = header.substring(header.indexOf(':') + 1).trim();

						if (getHeader(map, key) != null) {

							/*
							 * Header exists already,. The existing and new values should be combined.
							 * 
							 * Separate the values by a comma, but place them in the map using the same key.
							 */
							map.put(key, getHeader(map, key) + ',' + value);

						}
						else {

							map.put(key, value);
						}
					} /* end-else */
				} /* end-else */
			} /* end-while */
		}
		catch (java.lang.IndexOutOfBoundsException e) {

			return map;
		}

		return map;
	} /* end-parseHeaders */

	final protected String getHeader(Map<String, String> map, String name) {

		return map.get(name.toLowerCase());
	}

	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		handleRequest(req, resp);
	}

	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		handleRequest(req, resp);
	}

}
