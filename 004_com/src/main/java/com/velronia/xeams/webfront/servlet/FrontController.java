/*
 * Handles every GET and POST in one handler, which may first redirect to HTTPS, then reuses a
 * CostUpdater kept in the session or makes a new one, and hands it a pooled database connection.
 * When CSRF filtering is on, the handler checks the request token and wraps the response so
 * encoded URLs carry it. Unless the operation is exempt, it also wraps the request in an XSS
 * sanitizer before calling CostUpdater.process. Afterwards it either invalidates the session or
 * stores the CostUpdater back, releases the connection, and may raise a ServletException carried
 * in a request attribute. The two static exemption sets are filled in init and only read per
 * request.
 */
package com.velronia.xeams.webfront.servlet;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.pool.ConnectionPool;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.webfront.servlet.helper.CostUpdater;
import com.velronia.sradef.servlet.helper.XssSanitizingRequestWrapper;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import unnamed.StringDecoder;

public class FrontController  extends HttpServlet
{
	static public final String	VOLATILE_SESSION 			= "";
	static public final String 	FORCED_EXCEPTION_MESSAGE	= "";

	/**
	 * Operation names whose requests reach CostUpdater unwrapped; static, so shared by every
	 * instance, and being a Set, repeated adds in init leave one entry.
	 */
	private static Set<String> noValidation4XssOperations = new HashSet<String>();
	/**
	 * Operation names that handleCSRFAttacks passes without comparing tokens.
	 */
	private static Set<String> noValidation4CsrfOperations = new HashSet<String>();
	
	/**
	 * This is  the main method that handles both GET and POST requests
	 */
	private void handleRequest(HttpServletRequest req, HttpServletResponse res) throws ServletException 
	{	
		// A true result means sendRedirect was already called, so nothing else may write to the
		// response.
		if (forceHttpsIfAvailable(req, res)){
			return;
		}
		
	 	CostUpdater costUpdater;
		// Reusing the session's CostUpdater keeps its state across requests; a new one is only put
		// into the session at the end, on the non-invalidating path.
		if ((costUpdater = (CostUpdater) req.getSession().getAttribute((StringDecoder.decode("")))) == null){
			costUpdater = new CostUpdater(this);
		}

		Connection c = null;
		try {
			int countdown = 0;
			ConnectionPool pool = ConnectionPool.getInstance();		
			// Waits for the pool for up to 20 rounds of 2 seconds, so a request thread can block
			// for about 40 seconds.
			while (countdown < 20 && pool == null){
				try{
					Thread.sleep(2000);
				}catch(InterruptedException ie){
				}
				// Logs once, on the last round (countdown 19), if the pool is still missing.
				if ( countdown==19 && pool == null){
					LoggingFW.log (40000, this, StringDecoder.decode(""));
				}						
				pool = ConnectionPool.getInstance(); 
				countdown++;
			}
			// If the pool never appears, c stays null and setConnection receives null.
			if (pool != null){
				c = pool.getConnection();
			}
			costUpdater.setConnection(c);
		} catch (SQLException sqle) {			
			// A failure to borrow a connection ends the request here, before any processing.
			LoggingFW.log (40000, this, StringDecoder.decode(""));
			return;
		}
		
		try {			
		  try {			
			String operation = req.getParameter(StringDecoder.decode(""));
			HttpServletRequest wrappedReq = req; 
			HttpServletResponse wrappedRes = res;
			
			req.setAttribute(StringDecoder.decode(""),  StringDecoder.decode(""));
			
			if (AppConfig.getInstance().isCsrfFilteringEnabled() == true){
				// A failed check only sets a request attribute; processing still continues to
				// CostUpdater.
				if (handleCSRFAttacks(req) == false){
					req.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				}

				String token;
				if ((token = (String) req.getSession().getAttribute(StringDecoder.decode(""))) != null){
					// The anonymous wrapper captures the session token so every URL the view
					// encodes carries it.
					wrappedRes = new HttpServletResponseWrapper(res) {
				        private final String csrfToken;
				        {
				            this.csrfToken = token;
				        }
				        @Override
				        public String encodeRedirectURL(String url) {
				            return rewriteUrl(super.encodeRedirectURL(url));
				        }
				        @Override
				        public String encodeURL(String url) {
				            return rewriteUrl(super.encodeURL(url));
				        }
				        // Strips the fragment first so a '?' after '#' is not taken as the query,
				        // then adds the token parameter, e.g. "a?x=1#top" gives
				        // "a?x=1&name=token#top" and "a" gives "a?name=token".
				        private String rewriteUrl(String url) {
				            // rewrite only if token is present
				           
				        	if (url != null && csrfToken != null) {
				        		String base = url;
					            String query = "";
					            String ref = "";
					            int idx = -1;
					            if ((idx = base.indexOf('#')) >= 0) {
					                ref = base.substring(idx);
					                base = base.substring(0, idx);
					            }
					            if ((idx = base.indexOf('?')) >= 0) {
					                query = base.substring(idx);
					                base = base.substring(0, idx);
					            }
					            StringBuilder buffer = new StringBuilder(base);
					            if (query.length() > 0) {
					                buffer.append(query);
					                buffer.append('&');
					            } else {
					                buffer.append('?');
					            }
					            buffer.append(StringDecoder.decode(""));
					            buffer.append('=');
					            buffer.append(csrfToken);
					            buffer.append(ref);return buffer.toString();
					       }
				            return url;
				        }
				        @Override
				        @Deprecated
				        public String encodeUrl(String url) {
				            // The deprecated overloads delegate so they also get the token
				            // appended.
				            return encodeURL(url);
				        }
				        @Override
				        @Deprecated
				        public String encodeRedirectUrl(String url) {
				            return encodeRedirectURL(url);
				        }
				    };
				}// token != null
			}// isCsrfFilteringEnabled

			// A null operation is never wrapped; otherwise only operations absent from the
			// exemption set get the sanitizing wrapper.
			if (operation != null) 
			{
				if (!noValidation4XssOperations.contains(operation)) 
				{
					wrappedReq = new XssSanitizingRequestWrapper(req);
				}
			}
	
			costUpdater.process(wrappedReq, wrappedRes);	// Main program runs here

			// When a request attribute holds the marker value, the session is dropped so the next
			// request starts with a new session and a fresh CostUpdater.
			if (req.getAttribute("") != null && req.getAttribute("").equals(StringDecoder.decode(""))){
				req.getSession().invalidate();	//force the session to be re-created
				LoggingFW.log (10000, this, StringDecoder.decode(""));
			}else{
				req.getSession().setAttribute ((StringDecoder.decode("")), costUpdater);
			}
			
		
		} catch (Exception e) {
			
			// Exceptions from processing are logged, not rethrown, so the finally block and the
			// check below still run.
			LoggingFW.log (30000, this, 
					(new StringBuilder(StringDecoder.decode(""))).append(e.getClass().getName()).
					append(StringDecoder.decode("")).append(e.getMessage()).toString(), e);
		
		}
		}
		finally
		{
			if (c!=null){
				// Returns the connection only when one was borrowed.
				ConnectionPool.getInstance().release(c);		// Releases connection for this thread				
			}
		}
		
		if (req.getAttribute("") != null){			
			// An error message left in a request attribute surfaces as a ServletException after
			// the connection is already released.
			throw new ServletException((String)req.getAttribute("") );
		}
		
	}

	/**
	 * GET request handler
	 */
	@Override
	public void doGet (HttpServletRequest req, HttpServletResponse res) throws javax.servlet.ServletException, java.io.IOException{	
		handleRequest(req, res);
	}

	/*
	 * Prevent Cross-Site Request Forgery (CSRF) attacks
	 */
	private boolean handleCSRFAttacks (HttpServletRequest req){
		if (AppConfig.getInstance().isCsrfFilteringEnabled() == false){
			return true;
		}
		
		String sToken;
		// The token is made once per session and reused until the session ends.
		if ((sToken = (String) req.getSession().getAttribute(StringDecoder.decode(""))) == null) {	//random token
			sToken = TGlob.getARandomString(20);
			req.getSession().setAttribute(StringDecoder.decode(""), sToken);
		}
		// Exposes the token, with a prefix, to the view as a request attribute.
		req.setAttribute(StringDecoder.decode(""), (new StringBuilder(StringDecoder.decode(""))).append(sToken).toString()); //pass the token to view
		
		String op = req.getParameter(StringDecoder.decode(""));
		if(noValidation4CsrfOperations.contains(op)) {
			return true;
		}
		// Only requests using the one configured HTTP method must carry a matching token; every
		// other method passes.
		if(!req.getMethod().equalsIgnoreCase(StringDecoder.decode(""))) {
			return true;
		}
		
		String resToken; //the token sent with this request
		if ( (resToken = req.getParameter(StringDecoder.decode(""))) == null) 
		{
			// A missing token parameter counts as a failure.
			return false;
		}
		
		// Case-sensitive exact match against the session token.
		return resToken.equals(sToken);
	}

	

	/**
	 * POST request handler
	 */
	@Override
	public void doPost( HttpServletRequest req, HttpServletResponse res ) throws javax.servlet.ServletException, java.io.IOException{
		handleRequest(req, res);
	}

	@Override
	public void destroy() {
	}

	private String buildHttpsUrl (HttpServletRequest req, HttpServletResponse res, URL url){
		String sPort = ""; 
		// The port is added only when it differs from 443, the HTTPS default; for example, 8443 is
		// appended and 443 is omitted.
		if (AppConfig.getInstance().getSecureWebServerPort() != 443){
			sPort = ""+AppConfig.getInstance().getSecureWebServerPort();
		}
		String params = (req.getQueryString() == null ? "" : ""+req.getQueryString());
		// A system property can override the host; otherwise the host of the request URL is used.
		String host = System.getProperty(StringDecoder.decode(""), url.getHost()); 
		String sTmp =  (StringDecoder.decode("")+host+ sPort + url.getPath() + params);
		
		LoggingFW.log (10000, this, StringDecoder.decode("")+sTmp);
		
		return sTmp; 
	}


	/**
	 * Initialize the Servlet
	 */
	@Override
	public void init() throws ServletException {
		// Create the set of operations that should not have XSS validation
				noValidation4XssOperations.add(StringDecoder.decode(""));
				noValidation4XssOperations.add(StringDecoder.decode(""));
				noValidation4XssOperations.add(StringDecoder.decode(""));
				noValidation4XssOperations.add(StringDecoder.decode(""));
				noValidation4XssOperations.add(StringDecoder.decode(""));
	
				// Create the set of operations that should not have Cross Site Request Protection
				noValidation4CsrfOperations.add("");
				// These two entries are added as literals, not decoded like the rest.
				noValidation4CsrfOperations.add("");
				
				noValidation4CsrfOperations.add(StringDecoder.decode(""));
				noValidation4CsrfOperations.add(StringDecoder.decode(""));
				noValidation4CsrfOperations.add(StringDecoder.decode(""));
	}
	
	/**
	 * Purpose of this method is to force all traffic to use HTTPS if configured to 
	 * do so.
	 * @param req
	 * @param res
	 * @return true if redirection was already performed indicating that no further processing is needed, or
	 * false if no redirection happened and application can continue processing the request.
	 */
	private boolean forceHttpsIfAvailable (HttpServletRequest req, HttpServletResponse res){
		URL url;
		try {
			url = new URL(req.getRequestURL().toString());
		} catch (MalformedURLException e) {
			LoggingFW.log (40000, this, (new StringBuilder(StringDecoder.decode(""))).append(e.getMessage()).toString());
			// An unparsable request URL is logged and the request proceeds without a redirect.
			return false;
		}
		LoggingFW.log (10000, this, (new StringBuilder(StringDecoder.decode(""))).append(url.getProtocol()).toString());
		// Redirects only when the protocol matches the configured one, a secure port is set above
		// zero, and forcing HTTPS is enabled.
		if (url.getProtocol().equalsIgnoreCase(StringDecoder.decode("")) && AppConfig.getInstance().getSecureWebServerPort() > 0 && AppConfig.getInstance().isForceHttps()) {
			String sTmp = buildHttpsUrl(req, res, url);
			if (sTmp !=  null){
				try {
					res.sendRedirect(sTmp);
					return true;
				} catch (IOException e) {
					LoggingFW.log (40000, this, (new StringBuilder(StringDecoder.decode(""))).append(e.getMessage()).toString());
					// If the redirect cannot be sent, it is logged and the request is processed
					// normally.
					return false;
				}
			}
		}
		return false;
	}

}
