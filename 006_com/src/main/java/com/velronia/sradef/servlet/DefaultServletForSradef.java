/*
 * Extends Tomcat's DefaultServlet for static files. serveResource redirects one fixed path at once
 * and records the other requests with RequestTracker. It then redirects when a redirection file
 * matches the path, and only after that adds an optional header and serves through the parent. In
 * host-based mode getRelativePath rewrites the path per host, and both the parent and the
 * redirection lookup resolve that rewritten path. PUT, DELETE and OPTIONS are recorded with
 * AccessGuard against the client address and answered with 501.
 */
package com.velronia.sradef.servlet;

import com.velronia.commons.throttle.AccessGuard;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.session.RequestTracker;
import com.velronia.sradef.util.SiteManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.WebResource;
import org.apache.catalina.servlets.DefaultServlet;

import unnamed.StringDecoder;

/**
 * Default servlet for static resources. It adds request tracking, redirection
 * files and host-based path mapping, and rejects unsupported HTTP methods.
 */
public class DefaultServletForSradef extends DefaultServlet {

	/**
	 * Name of the redirection file that performRedirectionIfNecessary appends after the first
	 * three path segments.
	 */
	public static final String REDIR_FILE_NAME = "";


	@Override
	protected void serveResource(HttpServletRequest request, HttpServletResponse response, boolean content, String inputEncoding) throws IOException, ServletException {

		// The path is lowercased so the fixed-path match ignores case. A match is redirected
		// before any tracking or resource lookup.
		String path = request.getServletPath().toLowerCase();
		if( path != null && path.equals(StringDecoder.d("")) ) {
			response.sendRedirect(StringDecoder.d(""));
			return;
		}

		// Every request that passes the fixed-path check is tracked, including requests that end
		// in a redirection below.
		RequestTracker.getInstance().trackRequest(request);


		String redirectionUrl = null;
		// A non-null result is the target read from a redirection file, and the resource itself is
		// then not served.
		if( (redirectionUrl = performRedirectionIfNecessary(request)) != null) {
			response.sendRedirect(redirectionUrl);
			return ;
		}

		// getSession creates a session if the request has none. When this attribute is present, an
		// extra header is set and the URI is logged before serving.
		String title = (String)request.getSession().getAttribute("");
		if( title != null ) {
			response.setHeader(StringDecoder.d(""), StringDecoder.d(""));
			LoggingFW.log(10000, this, new StringBuilder(StringDecoder.d("")).append(request.getRequestURI()).toString());
		}
		super.serveResource(request, response, content, inputEncoding);
	}

	/**
	 * OPTIONS is never served. The client address is recorded with AccessGuard (passing 6),
	 * logged, and answered with 501 Not Implemented.
	 */
	@Override
	public void doOptions(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String ipAddress = ClientIpResolver.getClientAddress(request);
		AccessGuard.getInstance().recordEntry(ipAddress, 6);
		LoggingFW.log(10000, StringDecoder.d(""), new StringBuilder(StringDecoder.d("")).append(ipAddress).append(StringDecoder.d("")).toString());
		response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED, StringDecoder.d(""));
	}

	@Override
	protected String getRelativePath(HttpServletRequest request, boolean allowEmptyPath) {
		// In host-based mode, paths are mapped to the site of the requesting host

		String s = null;
		// Host-based mode rewrites three kinds of path. Any other path is returned as the parent
		// computed it.
		if( StaticConfig.getInstance().isHostBased() ) {
			// A path with the first prefix loses that prefix (cut by its length) and gets the
			// site's resources location for this request in front. The next branch does the same
			// with the download location.
			if( (s = super.getRelativePath(request, allowEmptyPath)).startsWith("") ) {
				s = new StringBuilder("").append(SiteManager.getInstance().getResourcesUrl(request)).append( s.substring("".length()) ).toString();
			}else if( s.startsWith("") ) {
				s = new StringBuilder("").append(SiteManager.getInstance().getDownloadUrl(request)). append( s.substring("".length()) ).toString();
			}else if(  s.toLowerCase().endsWith(StringDecoder.d("")) ) {
				s = new StringBuilder("").append(SiteManager.getInstance().getDirPrefix(request)).append(StringDecoder.d("")).toString();
			}
			return s;
		}else {
			return super.getRelativePath(request, allowEmptyPath);
		}
	}

	/**
	 * Handled like OPTIONS and DELETE: recorded with AccessGuard (passing 6), logged, and answered
	 * with 501.
	 */
	@Override
	public void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String ipAddress = ClientIpResolver.getClientAddress(request);
		AccessGuard.getInstance().recordEntry(ipAddress, 6);
		LoggingFW.log(10000, StringDecoder.d(""), new StringBuilder(StringDecoder.d("")).append(ipAddress).append(StringDecoder.d("")).toString());
		response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED, StringDecoder.d(""));
	}

	/**
	 * Returns the redirect target, or null to serve normally. Null is also returned when any
	 * Throwable is caught and logged.
	 */
	protected String performRedirectionIfNecessary(HttpServletRequest request) {

		// For a path with at least four segments that does not exist itself, looks for
		// a redirection file under the first three segments. If found, its content is
		// the target URL, into which the remaining segments are inserted.

		String url = getRelativePath(request, true);
		String fileNameTemplate;
		try {
			String[] temp = null;
			// splitPath may return null. The segments passed on start at index 3, so a path needs
			// four or more; for example, four segments leave only temp[3].
			if ((temp = FileUtils.splitPath(url)) == null || temp.length < 4 ) {
				return null;
			}
			// An existing resource is served rather than redirected.
			if( this.resources.getResource(url).exists() ) {
				return null;
			}
			String lang = temp[2];
			// Only two values of the third segment qualify, and any other value skips the file
			// lookup.
			if( !(lang.equals("") || lang.equals(StringDecoder.d(""))) ) {
				return null;
			}

			// The lookup path is the first three segments plus REDIR_FILE_NAME, joined by the
			// literal separators. For example, segments a, b, c, d look for the file under a, b,
			// c.
			fileNameTemplate = new StringBuilder("")
					.append(temp[0])
					.append("")
					.append(temp[1])
					.append("")
					.append(temp[2])
					.append("")
					.append(REDIR_FILE_NAME)
					.toString();

			WebResource wr = resources.getResource(fileNameTemplate);
			if( wr.exists() ) {
				// The file's content is the target URL
				String destinationUrl = new String( wr.getContent(), StandardCharsets.UTF_8).trim();
				// Segments from index 3 on are joined with a separator between them and none
				// before the first. For example, a, b, c, x, y gives x, then the separator, then
				// y.
				StringBuffer sb = new StringBuffer();
				for( int counter = 3 ; counter < temp.length; counter++ ) {
					if( sb.length() > 0 ) { sb.append(""); }
					sb.append( temp[counter] );
				}

				// The remaining segments replace the placeholder in the target URL
				destinationUrl = destinationUrl.replace(StringDecoder.d(""), sb.toString());
				return destinationUrl;
			}
		} catch (Throwable t) {
			// Any failure, including an unreadable file, is logged at level 40000 and falls
			// through to return null.
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.d("")).append(t.getMessage()).toString());
		}
		return null;
	}


	/**
	 * DELETE is refused like PUT and OPTIONS: recorded with AccessGuard (passing 6), logged, and
	 * answered with 501.
	 */
	@Override
	public void doDelete(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String ipAddress = ClientIpResolver.getClientAddress(request);
		AccessGuard.getInstance().recordEntry(ipAddress, 6);
		LoggingFW.log(10000, StringDecoder.d(""), new StringBuilder(StringDecoder.d("")).append(ipAddress).append(StringDecoder.d("")).toString());
		response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED, StringDecoder.d(""));
	}
}
