/*
 * Extends the servlet container's DefaultServlet. PUT, DELETE and OPTIONS each add the client IP
 * to AccessGuard with the value 6, write a log entry and answer 501. serveResource first checks
 * one servlet path for a fixed redirect, then records the request with RequestTracker, then tries
 * a redirect read from a file in the web resources, sets a header when a session attribute is
 * present, and finally serves the file as usual. getRelativePath is overridden so that, in
 * host-based mode, both the redirect lookup and normal serving use the host-specific path.
 */
package com.velronia.sradef.servlet;

import com.velronia.commons.access.AccessGuard;
import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.tracking.RequestTracker;
import com.velronia.sradef.util.SiteTemplates;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.WebResource;
import org.apache.catalina.servlets.DefaultServlet;

import unnamed.StringDecoder;

/**
 * <li><b>Purpose:</b> This overriding implementation rejects PUT, DELETE and OPTIONS requests
 * and handles redirections.
 */
public class DefaultServletForSradef extends DefaultServlet {

	/**
	 * Appended after the first three path segments to find the file whose content is the redirect
	 * target.
	 */
	public static final String REDIR_FILE_NAME = "";

    /**
     * @see org.apache.catalina.servlets.DefaultServlet#doPut(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    public void doPut(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        // The AccessGuard entry and the log are written before the error is sent, so each refused
        // PUT is recorded.
        AccessGuard.getInstance().addEntry(ClientIpResolver.getClientIp(req), 6);
        LoggingFW.log(10000, StringDecoder.xorDecode(""), 
            StringDecoder.xorDecode("") + ClientIpResolver.getClientIp(req) + StringDecoder.xorDecode(""));
        resp.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED, StringDecoder.xorDecode(""));
    }
    
    /**
     * Helper to determine if redirection is desired.
     */
    protected String performRedirectionIfNecessary(HttpServletRequest req) {
    	// Uses the overridden getRelativePath, so in host-based mode the host-specific path is
    	// checked.
    	String relativePath = getRelativePath(req, true);
        try {
            String plist[] = null;
            // Needs at least four segments: the first three find the redirect file and the rest
            // fill in the target. For example, with five segments, 0 to 2 locate the file and 3
            // and 4 are joined.
            if ((plist = CommonUtil.splitPath(relativePath)) == null 
            		|| plist.length < 4) {
                return null;
            } else if (resources.getResource(relativePath).exists()) {            
                return null; // there is an existing page by the same name
            }
            // Only the third segment is checked against the two accepted keys; any other value
            // returns null.
            String redirKey = plist[2];
            if (redirKey.equals(StringDecoder.xorDecode("")) || redirKey.equals("")) {
                String pathForRedir = "" + plist[0] + ""
                    + plist[1] + "" + plist[2] + "" 
                    + REDIR_FILE_NAME;
                WebResource we = resources.getResource(pathForRedir);
                if (we.exists()) {
                    // The content is trimmed so a trailing newline in the file does not end up in
                    // the redirect URL.
                    String possiblyUrl = new String(we.getContent(), StandardCharsets.UTF_8).trim();
                    StringBuffer resolvedRedir = new StringBuffer();
                    // The remaining segments are joined from index 3 on, with the separator only
                    // between them; segments x, y and z become x, separator, y, separator, z.
                    int i = 3;
                    while (plist.length > i) {
                    	if (resolvedRedir.length() > 0) {
                    		resolvedRedir.append("");
                    	}
                    	resolvedRedir.append(plist[i++]);
                    }
                    // String.replace swaps every literal occurrence of the placeholder for the
                    // joined segments.
                    return possiblyUrl.replace(StringDecoder.xorDecode(""), resolvedRedir.toString());
                }    		
            }
            return null;        
        } catch (Throwable t) {
            LoggingFW.log(40000, this, StringDecoder.xorDecode("") + t.getMessage());
            return null;
        }
    }
    
    /**
     * Overridden implementation maps the relative path to host specific locations
     * when the configuration is host based.
     */
    @Override
    protected String getRelativePath(HttpServletRequest req, boolean b) {
    	if (StaticConfig.getInstance().isHostBased()) {
    		String relativePath =  super.getRelativePath(req, b);
    	    // The two prefix checks come before the ending check, and the first match wins. The
    	    // rest of the path after the prefix is kept under the site-specific resource or
    	    // download URL.
    	    if (relativePath.startsWith("")) {
    	    	String x = relativePath.substring("".length());
    	        return "" + SiteTemplates.getInstance().getResourcesUrl(req) + x;
    	    } else if (relativePath.startsWith("")) {
    	        String x = relativePath.substring("".length());
    	        return "" + SiteTemplates.getInstance().getDownloadUrl(req) + x;
                
    	    } else if (relativePath.toLowerCase().endsWith(StringDecoder.xorDecode(""))) {
                relativePath = "" + SiteTemplates.getInstance().getContextPath(req) + StringDecoder.xorDecode("");
                return relativePath;
            }
            return relativePath;
    	} else {
    		return super.getRelativePath(req, b);
    	}		
	}
    
    /**
     * @see org.apache.catalina.servlets.DefaultServlet#doDelete(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    public void doDelete(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        // Same steps as doPut, for DELETE.
        AccessGuard.getInstance().addEntry(ClientIpResolver.getClientIp(req), 6);
        LoggingFW.log(10000, StringDecoder.xorDecode(""), 
            StringDecoder.xorDecode("") + ClientIpResolver.getClientIp(req) + StringDecoder.xorDecode(""));
        resp.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED, StringDecoder.xorDecode(""));    
    }

    /**
     * @see org.apache.catalina.servlets.DefaultServlet#doOptions(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    public void doOptions(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        // Same steps as doPut, for OPTIONS.
        AccessGuard.getInstance().addEntry(ClientIpResolver.getClientIp(req), 6);
        LoggingFW.log(10000, StringDecoder.xorDecode(""), 
            StringDecoder.xorDecode("") + ClientIpResolver.getClientIp(req) + StringDecoder.xorDecode(""));
        resp.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED, StringDecoder.xorDecode(""));    
    }
    

    @Override
    protected void serveResource(HttpServletRequest request, HttpServletResponse response, boolean content, String inclusion)
    throws IOException, ServletException {
        String requestUri = null;
        // The servlet path is lower-cased so the match ignores case; a match redirects before the
        // request is tracked.
        if ((requestUri = request.getServletPath().toLowerCase()) != null && requestUri.equals(StringDecoder.xorDecode(""))) {
            response.sendRedirect(StringDecoder.xorDecode(""));    
            return;
        }
        // Tracking comes after the fixed redirect but before the path-based one, so only the
        // latter is tracked.
        RequestTracker.getInstance().track(request);

        String redir = null;
        if ((redir = performRedirectionIfNecessary(request)) != null) {
            response.sendRedirect(redir);
            return;
        } 
        // request.getSession() creates a session when the request has none, so every request that
        // gets here has one.
        String ssoValue = (String) request.getSession().getAttribute("");
        if (ssoValue != null) {
            // The header is set before super.serveResource writes the response, so it is sent with
            // it.
            response.setHeader(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
            LoggingFW.log(10000, this, StringDecoder.xorDecode("") + request.getRequestURI());        
        }
        super.serveResource(request, response, content, inclusion);
    }
}
