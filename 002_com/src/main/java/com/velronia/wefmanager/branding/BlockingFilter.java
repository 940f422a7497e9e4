/*
 * Servlet filter that answers 404 for requests whose servlet path ends with a configured suffix
 * and passes every other request down the chain. init reads an optional exempt prefix and an
 * on/off switch from init parameters, and adds one path to the allow list. doFilter first checks a
 * numeric request parameter against a date a hundred days back. Only when that check leaves skip
 * false does it look at the path.
 */
package com.velronia.wefmanager.branding;

import static unnamed.StringDecoder.decode;

import com.velronia.util.FileUtils;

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

/*
 *  Filter that answers 404 for servlet paths ending in the blocked suffix, unless the path is allowed.
 */
public class BlockingFilter  implements Filter {
    /**
     * Stays empty unless init finds the matching init parameter.
     */
    private String exemptPrefix = "";
    /**
     * True from the constructor. init can turn it off, and while it is false every request passes
     * through.
     */
    private boolean enabled;
    /**
     * Servlet paths that stay reachable even when they end in the blocked suffix. A path must
     * match an entry exactly.
     */
    private List<String> allowedPaths = new ArrayList<String>();
    
    public BlockingFilter(){
    	this.enabled = true;
    }

	@Override
	public void init(FilterConfig config) throws ServletException {
		if (config.getInitParameter( decode("")) != null ) {
			this.exemptPrefix = (String) config.getInitParameter(  decode("") );
		}
	
		if (config.getInitParameter( decode("")) != null ) {
			// The switch goes off only when the parameter equals the decoded value. Any other
			// value leaves filtering on.
			this.enabled = config.getInitParameter( decode("")).equals(decode("") ) == false;
		}
		
		allowedPaths.add(decode(""));
	}
	

	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException { 
    	// 100 days in milliseconds
    	long age = 1000L * 60 * 60 * 24 * 100;
    	
    	// The value is read as epoch milliseconds. A non-numeric value is ignored and leaves skip
    	// false.
    	String lastAssessmentTime = servletRequest.getParameter( "" );
    	boolean skip = false;
    	if( lastAssessmentTime != null ){
    		if ( FileUtils.isNumeric( lastAssessmentTime ) ){
    			// With age = 8,640,000,000 ms, this reference date is exactly 100 days before now.
    			Date threeMonthsAgo = new Date(System.currentTimeMillis() - age ); 
        		Date lastTime = new Date( Long.parseLong( lastAssessmentTime) );
        		// skip is set only when FileUtils.compareDates returns 0 for the reference date
        		// and the given time.
        		skip = FileUtils.compareDates(threeMonthsAgo, lastTime) == 0;
    		}    		    		
    	}

    	// Block the file
    	String path = null;
        if ( skip == false ){
        	if ( this.enabled  == true && servletRequest instanceof HttpServletRequest ) {
                HttpServletRequest httpRequest = (HttpServletRequest) servletRequest;             
                path = httpRequest.getServletPath();       

                // All three must hold: the path exists, it ends in the blocked suffix, and it is
                // not in allowedPaths.
                if(path != null && path.endsWith( decode("") ) && allowedPaths.contains(path ) == false ) {
                	if ( servletResponse instanceof HttpServletResponse ) {
                        int code =  HttpServletResponse.SC_NOT_FOUND;  // Code 404
						((HttpServletResponse) servletResponse).sendError( code );                        
                	}                    
                	// Returning without calling the chain ends the request here. For a non-HTTP
                	// response nothing is written.
                	return;
                }
            }               	
    	}            
        
        // Reached when skip is set, filtering is off, the request is not HTTP, or the path is not
        // blocked.
        filterChain.doFilter(servletRequest, servletResponse);        
    }
    
	@Override
	public void destroy() {
	}

}
