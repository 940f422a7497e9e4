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

/**
 * Filter that answers with 404 for HTTP requests whose servlet path ends with a given suffix,
 * unless the path is in the allowed list, blocking is disabled or a bypass parameter is present.
 */
public class WebFilter implements Filter {
	private List<String> allowedPaths = new ArrayList<String>();
	private String bypassParamName = "";
	private boolean blockUnlisted =true; 

	@Override
	public void destroy() {
	}

	
	
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {

		if( filterConfig.getInitParameter(StringDecoder.decode(""))!=null)
			this.bypassParamName = filterConfig.getInitParameter(StringDecoder.decode(""));
		if( filterConfig.getInitParameter(StringDecoder.decode(""))!=null) {
			this.blockUnlisted = ! (filterConfig.getInitParameter(StringDecoder.decode("")).equals(StringDecoder.decode("")));
		}
		allowedPaths.add(StringDecoder.decode(""));
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		
		// Check to see if there is some parameter of known value
		boolean bypass = request.getParameter(StringDecoder.decode("")) != null;
		// Blocking disabled or bypassed, just pass it along
		if( !blockUnlisted || bypass ) {
			chain.doFilter(request, response);
			return;
		}
		
		if( request instanceof HttpServletRequest ) {
			// Note that this is the servlet path, not the path info
			String servletPath = ((HttpServletRequest)request).getServletPath();

			if( servletPath == null ) {
				// Weird case, just pass it along
				chain.doFilter(request, response);
				return;
			}
			
			if(  ! servletPath.endsWith(StringDecoder.decode("")) ) {
				// Path without the checked suffix, just pass it along
				chain.doFilter(request, response);
				return;				
			}
			
			if( ! allowedPaths.contains( servletPath ) ) {
				// Paths that are not in the allowed list are blocked
				if( response instanceof HttpServletResponse ) {
					((HttpServletResponse)response).sendError(HttpServletResponse.SC_NOT_FOUND);
				}
				return;
			}
			// Allowed paths 
			chain.doFilter(request, response);
		} else {
			// Non-HTTP requests are passed along
			chain.doFilter(request, response);
		}
	}

}
