package com.velronia.sradef.servlet;

import com.velronia.commons.l.UsageTracker;
import com.velronia.commons.util.ClientAddressResolver;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.session.RequestTracker;
import com.velronia.sradef.backup.WebSiteManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.WebResource;
import org.apache.catalina.servlets.DefaultServlet;

import unnamed.StringDecoder;

/**
 * Extends <code>org.apache.catalina.servlets.DefaultServlet</code> to reject
 * unsupported HTTP methods, translate resource paths for host based
 * configurations and redirect missing download paths by means of a redirector file.
 */
public class DefaultServletForSradef  extends DefaultServlet {

	/**
	 * Name of the file holding the redirection target used when a requested
	 * download path cannot be found.
	 */
	public static final String REDIR_FILE_NAME = "10MinRedirector.redir";
	
	/*
	 * Rejects OPTIONS requests.
	 */
	@Override
	public void doOptions(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		UsageTracker.getInstance().recordAccess(ClientAddressResolver.getClientAddress(req), 6);
		LoggingFW.log(10000, StringDecoder.decode(""), StringDecoder.decode("")+ClientAddressResolver.getClientAddress(req)+StringDecoder.decode(""));
		res.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED, StringDecoder.decode(""));
	}

	protected String performRedirectionIfNecessary(HttpServletRequest req) {
		String pathInfo = this.getRelativePath(req, true);
		
		try {
			// Split the URL
			String[] elements = FileUtil.splitPath(pathInfo);
			
			// Ensure there are at least 4 elements
			if (elements == null || elements.length < 4) return null;
			
			WebResource realFile = resources.getResource(pathInfo);
			
			// Ensure, the specified file NOT available 
			if (realFile.exists()) return null;

			String secondFolder = elements[2];

			if (secondFolder.equals("dnload") || secondFolder.equals(StringDecoder.decode(""))) {
	
				String redirectionFile = "" + elements[0] + "" + elements[1] + "" + elements[2] + "" + REDIR_FILE_NAME;
		        WebResource webResource = resources.getResource(redirectionFile);
				if (webResource.exists()) {
					String redirectorContent = new String(webResource.getContent(),  StandardCharsets.UTF_8);
					redirectorContent = redirectorContent.trim();	// remove surrounding whitespace
					
					StringBuffer sb = new StringBuffer();
					// Skip the top 3 tokens (0, 1, 2), and copy the rest
					int j=3;
					for (int i=j; i<elements.length; i++) {
						if (sb.length() > 0)	
							sb.append(""); 
						sb.append(elements[j++]);
					}
					// Replace the variable with the buffer contents
					redirectorContent = redirectorContent.replace(StringDecoder.decode(""), sb.toString()); 
					
					return redirectorContent;
				} 
			}
		} catch (Throwable ex) {
			LoggingFW.log(40000, this, StringDecoder.decode("")+ex.getMessage());
		}
		return null;
	}
	
	/*
	 * Rejects PUT requests.
	 */
	@Override
	public void doPut(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		UsageTracker.getInstance().recordAccess(ClientAddressResolver.getClientAddress(req), 6);
		LoggingFW.log(10000, StringDecoder.decode(""), StringDecoder.decode("")+ClientAddressResolver.getClientAddress(req)+StringDecoder.decode(""));
		res.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED, StringDecoder.decode(""));
	}
	
	/*
	 * Rejects DELETE requests.
	 */
		@Override
		public void doDelete(HttpServletRequest req, HttpServletResponse res)
				throws ServletException, IOException {
			UsageTracker.getInstance().recordAccess(ClientAddressResolver.getClientAddress(req), 6);
			LoggingFW.log(10000, StringDecoder.decode(""), StringDecoder.decode("")+ClientAddressResolver.getClientAddress(req)+StringDecoder.decode(""));
			res.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED, StringDecoder.decode(""));
		}

	/**
	 * For host based configurations, translates paths below "/resources/" and "/files/"
	 * into the site's resource and download locations.
	 */
	@Override
	protected String getRelativePath(HttpServletRequest request, boolean allowEmptyPath) {
		if (StaticConfig.getInstance().isHostBased()) {
			String result = super.getRelativePath(request, allowEmptyPath);
			if (result.startsWith("/resources/")) { 	// If this is a request for a file within "resources" folder
				String tmp = result.substring("/resources/".length());
				result = "" + WebSiteManager.getInstance().getResourcesUrl(request) + tmp;

				return result;
			} else if (result.startsWith("/files/")) { 	// for any file downloaded from "files" folder
				String tmp = result.substring("/files/".length());
				result = "" + WebSiteManager.getInstance().getDownloadUrl(request) + tmp;
				return result;
				
			} else if (result.toLowerCase().endsWith(StringDecoder.decode(""))) {	
				result = ""+WebSiteManager.getInstance().getContextPath(request)+StringDecoder.decode("");
			}
			return result;
		} else {
			return super.getRelativePath(request, allowEmptyPath);
		}
	}
	
	@Override
	protected void serveResource(HttpServletRequest request,
            HttpServletResponse response,
            boolean content,
            String inputEncoding)
	throws IOException, ServletException { 
		
		
		String strippedServletPath = request.getServletPath().toLowerCase();

		if (strippedServletPath != null && strippedServletPath.equals(StringDecoder.decode(""))) { 
			response.sendRedirect(StringDecoder.decode(""));
			return;
		}
		
		RequestTracker.getInstance().trackRequest(request);
		
		String modifiedUrl = performRedirectionIfNecessary(request);
		if (modifiedUrl != null) {
			response.sendRedirect(modifiedUrl);
			return;
		}

		// Disable caching when the session asks for it
		if ((String) request.getSession().getAttribute("NoCachePlease") != null) {
			response.setHeader(StringDecoder.decode(""), StringDecoder.decode(""));
			LoggingFW.log(10000, this, StringDecoder.decode("")+request.getRequestURI());
		}
		
		super.serveResource(request, response, content, inputEncoding);				
	}
	
}
