package com.velronia.ajaxfu.server;

import com.velronia.commons.fileupload.MultipartReader;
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

/**
 * This servlet is here basically to show you which classes are needed. 
 */
public class DummyServlet extends HttpServlet {
	

	private void parseRequest (HttpServletRequest req) {
		if (req == null) {
			throw new NullPointerException(unnamed.StringDecoder.decode(""));
		}
		
		String contentType = req.getHeader("Content-type");
		if (contentType == null || !contentType.startsWith("multipart/")) {
			System.out.println(unnamed.StringDecoder.decode("")
					+ contentType);
			return;
		}
		
		if (req.getContentLength()==-1) {
			System.out.println(unnamed.StringDecoder.decode(""));
			return;
		}// if
		
		try {
			int boundaryIndex;
			
			if ((boundaryIndex = contentType.indexOf(unnamed.StringDecoder.decode(""))) < 0) {
				System.out.println(unnamed.StringDecoder.decode("")); // Should be a good boundary
				return;
			}
			
			byte []mainBoundary = contentType.substring(boundaryIndex+9).getBytes();

			
			ServletInputStream istr = req.getInputStream();
			MultipartReader multi = new MultipartReader(istr, mainBoundary);
			
			multi.setHeaderEncoding("UTF-8");
			boolean nextPart = multi.startParts();
			Map <String,  String> headers;
			
			String name = null;
			
			while (nextPart) {
				headers = parseHeaders(multi.readHeaders());			
				name = getFieldName(headers);

				if (name == null) {
					multi.skipPart();
				} else {
					contentType = getHeader(headers, "Content-type");
					if (contentType != null && contentType.startsWith("multipart/mixed")) {// We can be finding another boundary here
						multi.setBoundary(contentType.substring(contentType.indexOf(unnamed.StringDecoder.decode(""))+9).getBytes());
						boolean nextSubPart = multi.startParts();
						while (nextSubPart) {						
							headers = parseHeaders(multi.readHeaders());			
							name = getFileName(headers);
							if (name != null) {													
								System.out.println(unnamed.StringDecoder.decode("")
										+ name);
							} else {
								multi.skipPart();
							}											
							nextSubPart = multi.nextPart();
						} 
						multi.setBoundary(mainBoundary);
						
					} else {
						name = getFileName(headers); // For uploads, getFileName is what you need to use
						if (name != null) {
							System.out.println(unnamed.StringDecoder.decode("")
									+ name);
						} else {
							System.out.println(unnamed.StringDecoder.decode(""));
						}
					}
				}
				nextPart = multi.nextPart();
			}// while
			
			
			
		} catch (IOException e) {
			System.out.println(unnamed.StringDecoder.decode("") + e.getMessage());
		}
	}// parseRequest
	
	
	@Override
	public void doPost (HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		
		handleRequest(req, resp);
	} 
	
	/**
	 * To retrieve the content of the specified header.
	 *
	 * @param headers the map of headers to be used for retrieval
	 * @param name the name of the header that we wish to retrieve
	 */
	protected final String getHeader(Map<String,String> headers, String name) {
		return headers.get(name.toLowerCase());
	}
	
	/**
	 * To create a map of headers
	 *
	 * @return Map containing the headers (the keys).
	 */	
	protected Map<String,String> parseHeaders (String data) {
		
		Map <String, String> headers = new HashMap <String, String>();
		
		String headerString;
		int startIndex;
		char[] buffer = new char[1024];
		startIndex = 0;
		boolean complete = false;
		int offset = 0;
		String key;
		String value;
	
		try {
			while (!complete) {
				
				while(offset < 2 || (buffer[offset-2]!='\r' || buffer[offset-1]!='\n')) {
					buffer[offset++] = data.charAt(startIndex++);	
				}
				headerString = new String(buffer, 0, offset-2);
				if (!headerString.equals("")) {
					if (headerString.indexOf(':') == -1) {
						offset = 0;
						continue;
					}
					key = headerString.substring(0, headerString.indexOf(':')).trim().toLowerCase();
					value = headerString.substring(headerString.indexOf(':')+1).trim();
					if (getHeader(headers, key) != null) {
						headers.put(key, getHeader(headers, key) + ',' + value); //	Handles the case where multiple headers with the same name exist
					} else {
						headers.put(key,value);
					}// if
					offset = 0;
					
				} else {
					complete = true;	// Empty line found, end of list
				}
			}
		} catch (IndexOutOfBoundsException ex1) {

			// The data ended before a complete header line was read (e.g. trailing spaces after a boundary);
			// no exception is thrown here, whatever could be parsed is returned.
		}
		return headers;
	}// parseHeaders
	
	/**
	 * To handle the GET requests
	 */
	@Override
	public void doGet (HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		handleRequest(req, resp);
	}// doGet
	
	private void handleRequest (HttpServletRequest req, HttpServletResponse resp) throws IOException {
		
		req.setCharacterEncoding("UTF-8");
		resp.setContentType("text/html");

		// Optional delay, triggered by a request parameter
		String simSessExp = req.getParameter(unnamed.StringDecoder.decode(""));
		if (simSessExp != null && simSessExp.equals(unnamed.StringDecoder.decode(""))) {
			System.out.println(unnamed.StringDecoder.decode(""));
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		

		
		
		
		// Fun with Requests 
		Enumeration<String> headers = req.getHeaderNames();
		System.out.println(unnamed.StringDecoder.decode(""));
		while (headers.hasMoreElements()) {
			String name = headers.nextElement();
			System.out.println(name + unnamed.StringDecoder.decode("") + req.getHeader(name) + unnamed.StringDecoder.decode(""));
		}
		
		System.out.println(unnamed.StringDecoder.decode(""));
		Enumeration <String> parameters = req.getParameterNames();
		
		while (parameters.hasMoreElements()) {
			String name = parameters.nextElement();
			System.out.println(name + unnamed.StringDecoder.decode("") + req.getParameter(name) + unnamed.StringDecoder.decode(""));
		}
		
		
		
		
		
		parseRequest(req);
		
		PrintWriter out = resp.getWriter();
		out.println(unnamed.StringDecoder.decode(""));
	}// handleRequest
	
	/**
	 * Retrieves the field name from the headers. This methods evaluates a 
	 * content-disposition header in a case-insensitive manner.
	 *
	 * @param headers the map of headers to be used for retrieval
	 *
	 * @return The Name of the element in the ContentDisposition. Return null if
	 * invalid.
	 */
	protected String getFieldName(Map<String,String>headers) {
		String cdisposition = getHeader(headers, "Content-disposition");
		String fieldName = null;
		
		if (cdisposition != null) {
			if (cdisposition.startsWith("form-data")) {
				int start = cdisposition.indexOf(unnamed.StringDecoder.decode(""));
				int end = cdisposition.indexOf('\"' , start + 6);
				if (start != -1 && end != -1) {
					fieldName = cdisposition.substring(start + 6, end);
				}
			}// if			
		}// if
		return fieldName;
	}// getFieldName
	
	/**
	 * Retrieve the file name from the headers.
	 *
	 * @param headers the map of headers to be used for retrieval
	 * @return The Name of the Blob in the FormData. Return null if
	 * invalid.
	 */
	protected String getFileName(Map<String, String> headers) {
		String cdisposition = getHeader(headers, "Content-disposition");
		String fileName = null;
		LoggingFW.log(10000, this, unnamed.StringDecoder.decode("") + cdisposition);
		if (cdisposition.startsWith("form-data") || cdisposition.startsWith("attachment")) {
			int start = cdisposition.indexOf(unnamed.StringDecoder.decode(""));
			int end = cdisposition.indexOf('\"' , start + 10);
			if (start != -1 && end != -1) {
				fileName = cdisposition.substring(start + 10, end).trim();
				
				if (fileName != null && System.getProperty(unnamed.StringDecoder.decode("")) == null) {
					fileName = StringEscapeUtils.unescapeXml(fileName);
				}
				
				if (fileName != null) {// Handle both the Windows and Linux path separators

					int separatorIndex = fileName.lastIndexOf('/');
					if (separatorIndex == -1) {
						separatorIndex = fileName.lastIndexOf('\\');
					}
					if (separatorIndex >= 0) {
						LoggingFW.log(10000, this, unnamed.StringDecoder.decode("") + fileName);
						fileName = fileName.substring(separatorIndex + 1);
					}
				}
				LoggingFW.log(10000, this, unnamed.StringDecoder.decode("") + fileName);
			} // Invalid filename
		}//
		
		return fileName;
	}//  getFileName
	
}// class DummyServlet
