/*
 * A servlet filter that answers 404 for requests whose servlet path ends with a certain decoded
 * suffix, unless the path is in allowedPaths or accepted by AccessFilter. The filter is on by
 * default. init can switch it off and adds one allowed path, and a request carrying a particular
 * parameter skips the check entirely.
 */
package com.velronia.syncrify.bean;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

public class WebFilter implements Filter {
	private boolean filterEnabled;
	private String defaultValue = "";
	private List<String> allowedPaths;
	
	public WebFilter() {
		filterEnabled = true;
		allowedPaths = new ArrayList<String>();
	}
	
	public void destroy() {
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		// The presence of this parameter, whatever its value, bypasses all the checks below.
		boolean systemPass = (request.getParameter( StringDecoder.xorDecode( "")) != null );
		if(  filterEnabled && !systemPass && request instanceof HttpServletRequest ){
			String uri = ((HttpServletRequest) request).getServletPath();

			// Paths with the filtered ending that are not explicitly allowed get a 404
			if( uri != null && uri.endsWith( StringDecoder.xorDecode( "")) ){
				// allowedPaths is matched by exact string, so only the full servlet path
				// qualifies.
				if( !allowedPaths.contains(uri) && !com.velronia.sradef.filter.AccessFilter.getInstance().isAllowed(uri) ){

					if( response instanceof HttpServletResponse ){
						((HttpServletResponse)response).sendError(HttpServletResponse.SC_NOT_FOUND);
					}

					// Returning without calling the chain stops the request here, even when the
					// response is not HTTP and no error was sent.
					return;
				}
			}
			
		}
		
		chain.doFilter(request, response);

	} // end of doFilter	
	
	public void init(FilterConfig config) throws ServletException {
		if( config.getInitParameter( StringDecoder.xorDecode("")) != null )
			defaultValue = config.getInitParameter( StringDecoder.xorDecode(""));
		
		if( config.getInitParameter( StringDecoder.xorDecode("")) != null ){
			// Any value other than the decoded one keeps the filter on; without the parameter, the
			// constructor's default of enabled stays.
			filterEnabled = ! config.getInitParameter( StringDecoder.xorDecode("")).equals( StringDecoder.xorDecode(""));
		}
			
		
		// The list starts empty in the constructor, so this is the only path allowed without
		// AccessFilter; calling init twice adds it twice.
		allowedPaths.add( StringDecoder.xorDecode("") );
	}

}
