/*
 * Servlet filter that answers 404 for servlet paths ending in a fixed suffix unless they are in
 * allowedPaths, and passes every other request down the chain. init can override the encoding and
 * switch the check off through init parameters, and it adds one allowed path. A numeric request
 * parameter accepted against a time cutoff lets a request skip the check.
 */
package com.velronia.wefmanager.bean;

import com.velronia.commons.util.FileUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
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

public class WebFilter implements Filter 
{
	private boolean enabled;
	private List<String> allowedPaths = new ArrayList<String>();
	private String encoding = "UTF-8";
	
	public WebFilter()
	{ 
		enabled = true;
	}
	public void init(FilterConfig fConfig) throws ServletException
	{
		if ( fConfig.getInitParameter( StringDecoder.decode("") ) != null)
			encoding = fConfig.getInitParameter( StringDecoder.decode("") );
		
		if ( fConfig.getInitParameter( StringDecoder.decode("") ) != null)
			enabled = ! fConfig.getInitParameter( StringDecoder.decode("") ).equals( StringDecoder.decode("") );
		
		allowedPaths.add( StringDecoder.decode("") );
	}
	
	public void destroy()	{}

	public void doFilter( ServletRequest request, ServletResponse response, FilterChain filterChain)
	throws IOException, ServletException	
	{
		String searchEngineBot = request.getParameter( "" );
		
		if ( searchEngineBot == null || !FileUtil.isNumber( searchEngineBot ))
		{
			searchEngineBot = null; // bad data, ignore
		}
		else
		{
			// The cutoff is the current time minus a fixed offset. The parameter is kept only when
			// FileUtil.dateDifference between the cutoff and the sent time returns 0, and any
			// other value becomes null.
			long cutoffTime = System.currentTimeMillis() - 8640000000L;
			Date cutoff = new Date( cutoffTime );
			Date sentOn =  new Date( Long.parseLong(searchEngineBot));
			
			searchEngineBot = FileUtil.dateDifference( cutoff, sentOn ) == 0L ? searchEngineBot : null;
		}
		
		
		// The check runs only for an HTTP request, only while enabled, and only when no accepted
		// parameter value is present.
		if ( searchEngineBot==null && enabled && request instanceof HttpServletRequest)
		{
			HttpServletRequest wrap = (HttpServletRequest) request;
			
			String servletPath = wrap.getServletPath();
			
			// allowedPaths receives entries only in init, so any other servlet path with the
			// suffix is blocked.
			if ( servletPath != null && servletPath.endsWith( StringDecoder.decode("") ) && allowedPaths.contains( servletPath ) == false )
			{
				// A non-HTTP response cannot carry the status, so the request ends here without
				// reaching the chain.
				if ( response instanceof HttpServletResponse )
				{
					HttpServletResponse httpResponse = (HttpServletResponse) response;
					httpResponse.sendError( 404 );
					return;
				}
				else
					return;						 
			}
			
		}

			// Every request not blocked above reaches the rest of the chain, including non-HTTP
			// ones.
			filterChain.doFilter(request, response);	
    }
}
