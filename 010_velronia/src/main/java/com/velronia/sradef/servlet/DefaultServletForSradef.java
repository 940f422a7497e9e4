/*
 * Serves static resources through Tomcat's DefaultServlet, with extra steps before each request is
 * served. A fixed path is answered with a redirect, then the request passes through the shared
 * RequestFilter, and then a missing deep path may be redirected to a URL read from a stored file.
 * In host-based mode, relative paths are rewritten through HostPathResolver. OPTIONS, PUT and
 * DELETE requests are recorded in AccessGuard, logged and refused with 501.
 */
package com.velronia.sradef.servlet;

import com.velronia.commons.throttle.AccessGuard;
import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.filter.RequestFilter;
import com.velronia.sradef.util.HostPathResolver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.WebResource;
import org.apache.catalina.servlets.DefaultServlet;

import unnamed.StringDecoder;

public class DefaultServletForSradef extends DefaultServlet {
	
	public static final String REDIR_FILE_NAME = "";
		
	@Override
	protected void serveResource(HttpServletRequest request, HttpServletResponse response, boolean content, String inputEncoding) throws IOException, ServletException {

		// Lower-casing makes the comparison below case-insensitive.
		String url = request.getServletPath().toLowerCase();
		if (url != null && url.equals(StringDecoder.decode(""))) {
			response.sendRedirect(StringDecoder.decode(""));
			return;
		}
		// Runs only when the fixed redirect above did not end the request.
		RequestFilter.getInstance().handleRequest(request);

		// A non-null target ends the request with a redirect before any content is served.
		String redir = performRedirectionIfNecessary(request);
		if (redir != null) {
			response.sendRedirect(redir);
			return;
		}
		
		// getSession() creates a session if none exists; when the attribute is present, a header
		// is added and the URI is logged before serving.
		if ((String) request.getSession().getAttribute("") != null) {
			response.setHeader(StringDecoder.decode(""), StringDecoder.decode(""));			
			LoggingFW.log(10000, this, new StringBuilder(StringDecoder.decode("")).append(request.getRequestURI()).toString());					
		}
		super.serveResource(request, response, content, inputEncoding);
	}

	/**
	 * Returns null, so the resource is served normally, in every case but one: the path has at
	 * least four tokens, the resource is missing, the third token matches, and a redirect file
	 * exists beside it.
	 */
	protected String performRedirectionIfNecessary(HttpServletRequest req) {
		String path = getRelativePath(req, true);
		try {
			String[] tokens = FileUtil.splitPath(path);
			// Example: a path split into a, b, c has three tokens and is never redirected.
			if (tokens == null || tokens.length < 4) {
				return null;
			}

			// Does the resource exist?
			WebResource resource = resources.getResource(path);
			// An existing resource is always served as is.
			if (resource.exists()) {
				return null;	
			}

			String subpage = tokens[2];
			if (! subpage.equals("") && ! subpage.equals(StringDecoder.decode(""))) {
				return null;	
			}

			// Path of the file holding the redirect target
			path = new StringBuilder("").append(tokens[0]).append("").append(tokens[1]).append("").append(tokens[2]).
					append("").append(REDIR_FILE_NAME).toString();			
			// The redirect file is looked up in the directory named by the first three tokens.
			resource = resources.getResource(path);
			if (! resource.exists()) {
				return null;	
			}
			// Trimming keeps a trailing newline in the file out of the URL.
			String redirUrl = new String(resource.getContent(), StandardCharsets.UTF_8).trim();

			// Build the path using the remaining tokens
			StringBuffer temp = new StringBuffer();
			// Joins tokens from index 3 onward; for tokens a, b, c, d, e this joins d and e.
			for (int i=3; i<tokens.length; ) {
				if (temp.length() > 0) {
					temp.append("");
				}
				temp.append(tokens[i++]);
			}

			// The marker in the stored URL is replaced by the joined remainder of the path.
			return redirUrl.replace(StringDecoder.decode(""), temp.toString());
		} catch (Throwable e) {
			// Any failure is logged and treated as no redirect.
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
			return null;
		}
	}	

	@Override
	protected String getRelativePath(HttpServletRequest request, boolean allowEmptyPath) {
		// Outside host-based mode, the inherited path is returned unchanged.
		if (StaticConfig.getInstance().isHostBased()) {			
			String path = super.getRelativePath(request, allowEmptyPath);
			if (path.startsWith("")) {
				String file = path.substring("".length());
				// The matched prefix is swapped for the per-request resources URL; the next branch
				// does the same with the download URL.
				return new StringBuilder("").append(HostPathResolver.getInstance().getResourcesUrl(request)).append(file).toString();
			} else if (path.startsWith("")) {
				String file = path.substring("".length());
				return new StringBuilder("").append(HostPathResolver.getInstance().getDownloadUrl(request)).append(file).toString();
			} else if (path.toLowerCase().endsWith(StringDecoder.decode(""))) {
				// The whole path is replaced by the context path plus a fixed name.
				return new StringBuilder("").append(HostPathResolver.getInstance().getContextPath(request)).append(StringDecoder.decode("")).toString();
			}
			return path;
		}

		return super.getRelativePath(request, allowEmptyPath);
	}

	@Override
	public void doOptions(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String host = ClientIpResolver.getClientAddress(request);
		// The client is recorded before the request is refused.
		AccessGuard.getInstance().recordEntry(host, 6);
		LoggingFW.log(10000, StringDecoder.decode(""), new StringBuilder(StringDecoder.decode("")).append(ClientIpResolver.getClientAddress(request)).append(StringDecoder.decode("")).toString());
		// DefaultServlet never handles this method here; 501 is always sent.
		response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED, StringDecoder.decode(""));
		return;
	}
	
	@Override
	public void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String host = ClientIpResolver.getClientAddress(request);
		// Same handling as doOptions.
		AccessGuard.getInstance().recordEntry(host, 6);
		LoggingFW.log(10000, StringDecoder.decode(""), new StringBuilder(StringDecoder.decode("")).append(ClientIpResolver.getClientAddress(request)).append(StringDecoder.decode("")).toString());
		response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED, StringDecoder.decode(""));
		return;
	}
	
	@Override
	public void doDelete(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Same handling as doOptions.
		String host = ClientIpResolver.getClientAddress(request);
		AccessGuard.getInstance().recordEntry(host, 6);
		LoggingFW.log(10000, StringDecoder.decode(""), new StringBuilder(StringDecoder.decode("")).append(ClientIpResolver.getClientAddress(request)).append(StringDecoder.decode("")).toString());
		response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED, StringDecoder.decode(""));
		return;
	}

}
