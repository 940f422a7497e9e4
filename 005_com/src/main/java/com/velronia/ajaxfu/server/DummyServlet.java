/*
 * Servlet that handles GET and POST the same way. It prints the request's headers and parameters
 * to standard output, walks a multipart body part by part, prints the file name of each file part,
 * and then writes one fixed line of HTML. parseRequest drives a MultipartReader over the input
 * stream and passes each part's raw header block to parseHeaders. It reads the resulting map,
 * whose keys are lowercase, through getHeader, getFieldName and getFileName. A multipart/mixed
 * part is read by switching the reader to its nested boundary and restoring the outer boundary
 * before moving on.
 */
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

import unnamed.StringDecoder;

public class DummyServlet extends HttpServlet {
    /**
     * Returns the quoted value after a marker in a form-data Content-disposition header. It
     * returns null when the header is absent, is not form-data, or lacks the marker or a closing
     * quote. The value starts six characters past the marker's start and runs to the next double
     * quote.
     */
    protected String getFieldName(Map<String, String> map) {
        String contentDisposition = getHeader(map, "Content-disposition");
        String fieldName = null;
        if (contentDisposition != null && contentDisposition.startsWith("form-data")) {
            int start = contentDisposition.indexOf(StringDecoder.xorDecode(""));
            int end = contentDisposition.indexOf('\"', start + 6);
            if (start != -1 && end != -1) {
                fieldName = contentDisposition.substring(start + 6, end);
            }
        }
        return fieldName;
    }

    /**
     * Extracts a file name from a form-data or attachment disposition, with the value starting ten
     * characters past the marker. The header must be present, because startsWith is called on it
     * directly. The result is trimmed, XML-unescaped unless a system property is set, and cut to
     * its last path segment.
     */
    protected String getFileName(Map<String, String> map) {
        String contentDisposition = getHeader(map, "Content-disposition");
        String fileName = null;
        LoggingFW.log(10000, this, StringDecoder.xorDecode("") + contentDisposition);
        if (contentDisposition.startsWith("form-data") || contentDisposition.startsWith("attachment")) {
            int start = contentDisposition.indexOf(StringDecoder.xorDecode(""));
            int end = contentDisposition.indexOf('\"', start + 10);
            if (start != -1 && end != -1) {
                fileName = contentDisposition.substring(start + 10, end).trim();
                if (fileName != null && System.getProperty(StringDecoder.xorDecode("")) == null) {
                    fileName = StringEscapeUtils.unescapeXml(fileName);
                }
                if (fileName != null) {
                    // A forward slash is tried first, so a backslash counts only when there is no
                    // slash; for C:\dir\a.txt the last backslash is at index 6 and the name
                    // becomes a.txt.
                    int iPos = fileName.lastIndexOf('/');
                    if (iPos == -1) {
                        iPos = fileName.lastIndexOf('\\');
                    }
                    if (iPos >= 0) {
                        LoggingFW.log(10000, this, StringDecoder.xorDecode("") + fileName);
                        fileName = fileName.substring(iPos + 1);
                    }
                }
                LoggingFW.log(10000, this, StringDecoder.xorDecode("") + fileName);
            }
        }
        return fileName;
    }

    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        handleRequest(req, resp);
    }

    /**
     * Splits a CRLF-separated header block into a map of lowercased, trimmed names to trimmed
     * values, stopping at the first empty line. Lines without a colon are skipped, and a repeated
     * name is joined with a comma, so a: 1 followed by A: 2 yields a=1,2.
     */
    protected Map<String, String> parseHeaders(String string) {
        Map<String, String> headers = new HashMap<String, String>();
        // Holds one line at a time. A line of 1024 characters or more, or input that ends before
        // an empty line, throws an IndexOutOfBoundsException, which is caught so the headers
        // gathered so far are returned.
        char[] aCurrent = new char[1024];
        int index = 0, index1 = 0;
        try {
            for (; ; ) {
                // Collect one field
                for (index1 = 0; true; ) {
                    aCurrent[index1++] = string.charAt(index++);
                    // A line ends only at a CR LF pair, and both characters are dropped when the
                    // line is built below.
                    if (index1 >= 2 && aCurrent[index1 - 2] == '\r' && aCurrent[index1 - 1] == '\n') {
                        break;
                    }
                }
                String line = new String(aCurrent, 0, index1 - 2);


                // When an empty line is encountered, all headers have
                // been parsed.
                if (line.equals("")) { //$NON-NLS-1$
                    break;
                }

                // Parse out key and value
                if (line.indexOf(':') == -1) continue;
                String key = line.substring(0, line.indexOf(':')).trim().toLowerCase();
                String value = line.substring(line.indexOf(':') + 1).trim();
                if (getHeader(headers, key) != null) {
                    headers.put(key, getHeader(headers, key) + "," + value); //$NON-NLS-1$
                } else {
                    headers.put(key, value);
                }


            }
        } catch (IndexOutOfBoundsException e) {
        }
        return headers;
    }

    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        handleRequest(req, resp);
    }

    /**
     * Shared by GET and POST; the character encoding is set before any parameter is read, because
     * the servlet API ignores it once parameters have been read.
     */
    private void handleRequest(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        req.setCharacterEncoding("UTF-8");

        resp.setContentType("text/html");

        // When this parameter equals the decoded value, a message is printed and the thread sleeps
        // five seconds before handling continues; an interruption is only printed.
        String errorMode = req.getParameter(StringDecoder.xorDecode(""));
        if (errorMode != null && errorMode.equals(StringDecoder.xorDecode(""))) {
            System.out.println(StringDecoder.xorDecode(""));
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Dumps every header and then every parameter to standard output, each name and value
        // wrapped in decoded strings.
        Enumeration e = req.getHeaderNames();
        System.out.println(StringDecoder.xorDecode(""));
        while (e.hasMoreElements()) {
            String param = (String) e.nextElement();
            System.out.println(param + StringDecoder.xorDecode("") + req.getHeader(param) + StringDecoder.xorDecode(""));
        }
        System.out.println(StringDecoder.xorDecode(""));
        e = req.getParameterNames();
        while (e.hasMoreElements()) {
            String param = (String) e.nextElement();
            System.out.println(param + StringDecoder.xorDecode("") + req.getParameter(param) + StringDecoder.xorDecode(""));
        }
        // IOExceptions from parsing are caught and printed inside parseRequest, so they do not
        // stop the response line from being written.
        parseRequest(req);
        PrintWriter oWriter;

        oWriter = resp.getWriter();
        oWriter.println(StringDecoder.xorDecode(""));

    }

    /**
     * Lowercases the lookup name to match the keys parseHeaders stores, so Content-disposition
     * finds content-disposition.
     */
    protected final String getHeader(Map<String, String> map, String fieldName) {
        return (String) map.get(fieldName.toLowerCase());
    }

    /**
     * Prints a message and returns early when the content type is missing or not multipart, when
     * the length is unknown (-1), or when the content type has no boundary marker.
     */
    private void parseRequest(HttpServletRequest request) {

        // Validate that request is not null
        if (request == null) {
            throw new NullPointerException(StringDecoder.xorDecode(""));
        }

        // Validate that we have a content type
        String contentType = request.getHeader("Content-type");
        if (contentType == null || !contentType.startsWith("multipart/")) {
            System.out.println(StringDecoder.xorDecode("") + contentType);
            return;
        }

        // Get the content length, which is required
        int contentLength = request.getContentLength();
        if (contentLength == -1) {
            System.out.println(StringDecoder.xorDecode(""));
            return;
        }

        try {
            // Get the boundary string; it's included in the content type.
            String boundary;
            int bp;
            // The boundary is everything from nine characters past the marker's start to the end
            // of the content type.
            if ((bp = contentType.indexOf(StringDecoder.xorDecode(""))) >= 0) {
                boundary = contentType.substring(bp + 9);
            } else {
                System.out.println(StringDecoder.xorDecode(""));
                return;
            }
            // Encoded with the platform default charset; the array is kept so the outer boundary
            // can be restored after a nested part.
            byte[] baBoundary = boundary.getBytes();
            ServletInputStream inputStream = request.getInputStream();
            MultipartReader submit = new MultipartReader(inputStream,
                    baBoundary);
            submit.setHeaderEncoding("UTF-8"); //$NON-NLS-1$

            // Parse each part; each part can be a form input field, or a file
            boolean bPartFound = submit.skipPreamble();
            while (bPartFound) {
                // Parse headers
                String sHeaders = submit.readHeaders();
                Map<String, String> map = parseHeaders(sHeaders);

                String sFieldName = getFieldName(map);
                // Parts without a form field name are skipped entirely.
                if (sFieldName == null) {
                    submit.discardBodyData();  // discard this part and move to the next one
                } else {
                    // This variable first holds the part's content type; only multipart/mixed
                    // triggers nested reading, and otherwise the variable is reused for the file
                    // name.
                    String fileName = getHeader(map, "Content-type");
                    if (fileName == null || !fileName.startsWith("multipart/mixed")) {
                        fileName = getFileName(map);
                        if (fileName != null) {
                            System.out.println(StringDecoder.xorDecode("") + fileName);
                        } else {
                            System.out.println(StringDecoder.xorDecode(""));
                        }
                    } else {
                        // Nested multipart/mixed part: read it with its own boundary
                        boundary = fileName.substring(fileName.indexOf(StringDecoder.xorDecode("")) + 9);
                        submit.setBoundary(boundary.getBytes());
                        boolean moreFiles = submit.skipPreamble();

                        // Iterate through each file
                        while (moreFiles) {
                            // Parse headers
                            sHeaders = submit.readHeaders();
                            map = parseHeaders(sHeaders);
                            fileName = getFileName(map);
                            if (fileName != null) {
                                System.out.println(StringDecoder.xorDecode("") + fileName);
                            } else {
                                submit.discardBodyData();
                            }
                            // Inner parts continue until readBoundary reports that none remain
                            // under the nested boundary.
                            moreFiles = submit.readBoundary();
                        }
                        // reset old boundary
                        submit.setBoundary(baBoundary);
                    }
                }
                // Move to next part
                bPartFound = submit.readBoundary();
            }
        } catch (IOException ioe) {
            // An I/O failure ends parsing; its message is printed and the method returns normally.
            System.out.println(StringDecoder.xorDecode("") + ioe.getMessage());
        }
    }
}
