package com.velronia.ajaxfu.server;

import com.velronia.commons.fileupload.SmtpListener;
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

/**
 * A simple servlet that prints the headers, parameters and the names of 
 * uploaded files of a request
 */
public class DummyServlet extends HttpServlet {

	/**
	 * Returns the name of file being uploaded.
	 * 
	 * @return name of the file being uploaded, or null if there is none.
	 */
	protected String getFileName (Map <String, String>headers) {
		// Read the header. It would be in the following format:
		// Content-disposition
		// form-data; name="file"; filename="C:\My Folder\Abc.pdf"

		String filename = null;

		String header = getHeader (headers, "Content-disposition");

		LoggingFW.log (10000, this, new StringBuilder (StringDecoder.decode(""))
				.append (header).toString());

		if (header.startsWith ("form-data") || header.startsWith("attachment")) {

			// Attempt to parse out the name of file
			int n1 = header.indexOf (StringDecoder.decode(""));
			int n2 = header.indexOf ('"', n1 + 10);
			if (n1 == -1 || n2 == -1) {
				return filename;
			}

			filename = header.substring (n1 + 10, n2).trim();

			if (filename != null && System.getProperty(StringDecoder.decode("")) == null) {
				filename = StringEscapeUtils.unescapeXml (filename);
			}

			// Since file names can be qualified and contain a path separated 
			// by slashes, select last text fragment following the last slash
			if (filename != null) {
				int i = filename.lastIndexOf('/');
				if (i == -1) {
					i = filename.lastIndexOf('\\');
				}

				if (i >= 0) {
					LoggingFW.log (10000, this, new StringBuilder 
							(StringDecoder.decode("")).append (filename).
							toString());
					filename = filename.substring (i + 1);
				}
			}

			LoggingFW.log (10000, this, new StringBuilder 
					(StringDecoder.decode("")).append (filename).
					toString());
		}

		return filename;
	}

	public void doGet(HttpServletRequest req, HttpServletResponse resp)
	throws ServletException, IOException {
		handleRequest(req, resp);
	}


	private void parseRequest (HttpServletRequest request) {

		if (request == null) {
			throw new NullPointerException (StringDecoder.decode(""));
		}

		String ctype = request.getHeader ("Content-type");
		if (ctype == null || ! ctype.startsWith ("multipart/")) {
			System.out.println (new StringBuilder (StringDecoder.decode(""))
				.append (ctype).toString());
			return;
		}

		// Get the size of the content about to be uploaded
		if (request.getContentLength () == -1) {
			System.out.println (StringDecoder.decode(""));
			return;
		}

		try {
			// Extract the boundary that breaks the multipart form from ctype
			int x = ctype.indexOf (StringDecoder.decode(""));
			if (x < 0) {
				System.out.println (StringDecoder.decode(""));
				return;
			}

			byte[] boundary = ctype.substring(x + 9).getBytes();


			ServletInputStream in = request.getInputStream ();
			SmtpListener multipart = new SmtpListener (in, boundary);

			multipart.setHeaderEncoding("UTF-8");
			Map <String, String>headers = null;

			for (boolean nextPart = multipart.skipPreamble();
			nextPart;
			nextPart = multipart.readBoundary()) {

				// Parse headers of this part of multipart form
				String headersText = multipart.readHeaders();
				headers = parseHeaders (headersText);

				// For a file upload, the headers of a part would be something like
				// Content-Disposition: form-data; name="file"; filename="C:\My folder\notes.txt"
				// Content-Type: text/plain

				String fieldName = getFieldName(headers);
				if (fieldName != null) {
					String cd = getHeader (headers, "Content-type");
					if (cd != null && cd.startsWith("multipart/mixed")) {
						// We have one or more files here. Extract the 
						// boundary of the nested multipart section.
						// Note that we modified cd ! 
						cd = cd.substring(cd.indexOf(StringDecoder.decode("")) + 9);
						multipart.setBoundary(
								cd.getBytes());
						nextPart = multipart.skipPreamble();
						while (nextPart) {
							String fileName = 
								getFileName (parseHeaders (multipart.readHeaders()));
							if (fileName != null) {

								System.out.println (new StringBuilder (
									StringDecoder.decode("")).append (fileName).toString());
							}
							else {
								// No file name, read and ignore the content
								multipart.discardBodyData();
							}

							nextPart = multipart.readBoundary();
						}

						// Reset the boundary to the standard one
						multipart.setBoundary(boundary);
						continue;
					}

					// this could be a single file, non-mixed
					String filename = getFileName (headers);
					if (filename != null) {
						System.out.println (new StringBuilder (StringDecoder.decode("")).append (filename).toString());
					}
					else {
						System.out.println (StringDecoder.decode(""));
					}
				}
				else {
					// Not a form field, read and ignore the content
					multipart.discardBodyData();
				}

			}

		} catch (IOException e) {
			String message = e.getMessage();
			System.out.println (new StringBuilder (StringDecoder.decode("")).append (message).toString());
		}
	}

	public void doPost(HttpServletRequest req, HttpServletResponse resp)
	throws ServletException, IOException {
		handleRequest(req, resp);
	}


	protected String getFieldName (Map <String, String>headers) {
		String name = null;
		final String header = getHeader (headers, "Content-disposition");
		if (header != null && header.startsWith ("form-data")) {
			int start = header.indexOf (StringDecoder.decode(""));
			int end = header.indexOf ('"', start + 6);
			if (start != -1 && end != -1) {
				name = header.substring (start + 6, end);
			}
		}
		return name;
	}


	protected final String getHeader(Map <String, String>headers, String name) {
		return headers.get(name.toLowerCase());
	}


	protected Map <String, String>parseHeaders (String multipartHeaders) {

		HashMap <String, String>map = new HashMap <String, String>();

		char[] chars = new char[1024];

		int pos = 0;

		try {
			for (boolean eob = false; !eob; ) {
				int clen = 0;
				while ((clen < 2 || chars[clen - 2] != '\r' || chars[clen - 1] != '\n')) {
					chars[clen++] = multipartHeaders.charAt(pos++);
				}

				String s = new String(chars, 0, clen - 2);

				if (!s.equals("")) {
					if (s.indexOf(':') == -1) {
						// Not in 'name: value' format
						continue;
					}

					// Header format is name: value or name:value
					String name = s.substring(0, s.indexOf(':'));
					name = name.trim();
					name = name.toLowerCase();

					String value = s.substring(s.indexOf(':') + 1);
					value = value.trim();

					if (getHeader(map, name) != null) {
						map.put (name, getHeader(map, name) + ',' + value);
						continue;
					}
					map.put (name, value);
				}
				else {
					// End of headers
					break;
				}
			}
			return map;
		}
		catch (IndexOutOfBoundsException ioobe) {
			return map;
		}
	}

	private void handleRequest(HttpServletRequest req, HttpServletResponse resp)
	throws IOException {

		// Set the request/response encodings
		req.setCharacterEncoding("UTF-8");
		resp.setContentType("text/html");

		String param = req.getParameter(StringDecoder.decode(""));
		if (param != null && param.equals(StringDecoder.decode(""))) {
			System.out.println(StringDecoder.decode(""));
			try {
				Thread.sleep (5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		System.out.println(StringDecoder.decode(""));
		for (Enumeration <String>e = req.getHeaderNames(); e.hasMoreElements(); ) {
			String h = e.nextElement();
			System.out.println (h + StringDecoder.decode("") + req.getHeader (h) + StringDecoder.decode(""));
		}

		System.out.println(StringDecoder.decode(""));
		for (Enumeration <String>e = req.getParameterNames(); e.hasMoreElements(); ) {
			String h = e.nextElement();
			System.out.println (h + StringDecoder.decode("") + req.getParameter (h) + StringDecoder.decode(""));
		}

		parseRequest(req);

		PrintWriter out = resp.getWriter();
		out.println(StringDecoder.decode(""));

	}

}
