package com.velronia.sradef.session2;

import com.velronia.util.ClientAddressResolver;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.auth.ActionRegistry;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.servlet.http.HttpSession;

import org.apache.catalina.filters.CsrfPreventionFilter;
import org.apache.catalina.filters.FilterBase;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

import unnamed.StringDecoder;

public class NonceFilter extends FilterBase {

    private static final Log log = LogFactory.getLog(CsrfPreventionFilter.class);

    /**
     * The parameter value that will be used as cache size
     */
    protected int cacheSize = 5;

    
    /**
     * The parameter value that will be used as a HTTP error status code
     * when the nonce is not found to be valid.
     */
    protected int errorStatus = HttpServletResponse.SC_FORBIDDEN;

    /**
     * The parameter value that will be used as the Random generator to
     * generate nonce tokens
     */
    protected String randomClassName = SecureRandom.class.getName();

    /**
     * The set of paths that will not be checked for the presence of a valid
     * nonce in the request.
     */
    protected final Set<String> excludedPaths = new HashSet<>();

    protected Random random;

    /**
     * @return The HTTP error status that will be used.
     */
    public int getErrorStatus() {
        return errorStatus;
    }

    @SuppressWarnings("rawtypes")
	@Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {

        NonceCache nonceCache = null;
        HttpServletRequest req = null;
        HttpServletResponse res = null;
        HttpServletResponse nonceProtectedServlet = null;

        // Assume this filter is operating only within a HTTP package
        boolean shouldProcess = request instanceof HttpServletRequest && response instanceof HttpServletResponse;
        
        if ( !System.getProperty(StringDecoder.decode("\u001a\u000f...\"L\u001d2\u0012<.L&1\u0017;\"\u000f&<\u001e=\""), "").equalsIgnoreCase(StringDecoder.decode("\""))) {
        	// Nonces are only used when the system property holds the expected value
        	shouldProcess = false;
        }

        if ( shouldProcess) {
            req = (HttpServletRequest) request;
            res = (HttpServletResponse) response;
            String addr = req.getHeader(StringDecoder.decode("\u0013\u001f..%\u0013!..+\u001e"));
            if ( addr != null && ExemptHostRegistry.getInstance().containsHost(addr)) {
            	shouldProcess = false; // Exempt hosts skip the nonce checks
            }
        }

        if(shouldProcess && (request.getParameter(StringDecoder.decode("\u0010/\u001c*#")) != null)) {
        // If a timestamp is specified, only requests whose timestamp is older than 30 minutes are checked
        long ts = FileUtils.parseLong( request.getParameter(StringDecoder.decode("\u0010/\u001c*#")), 0);
        shouldProcess = ((System.currentTimeMillis() - 30 * 60 * 1000 ) > ts );
        }
        
        if ( shouldProcess) {
        	
            boolean doNonceChecks = true;
            
            String actionId = req.getParameter(StringDecoder.decode("\u001e\u00174"));
            boolean actionEnabled = ActionRegistry.getInstance().isActionEnabled(actionId);
            if ( actionId == null) {
            	doNonceChecks = false;
            } else {
                int status = ActionRegistry.getInstance().getActionStatus(actionId);
                if ( status == -1 || status == 1) {
                	doNonceChecks = false;
                }
            } 
            
            if ( !actionEnabled && StringDecoder.decode("<\u0010&5").equals(req.getMethod())) {
                StringBuilder path = new StringBuilder( req.getServletPath());
                if ( req.getPathInfo() != null) {
                    path.append( req.getPathInfo());
                }
                if ( excludedPaths.contains( path.toString())) {
                	doNonceChecks = false;
                }
            }
            
            HttpSession session =  ((HttpServletRequest)request).getSession(false);
            if ( session != null) {
                nonceCache = (NonceCache) session.getAttribute(StringDecoder.decode("*\u001a6/7+\u0013-"));
            } 
            if (doNonceChecks) {
	            String previous = request.getParameter( StringDecoder.decode("*\u001a6/7+"));
	            boolean stopProcessing = (nonceCache == null || previous == null || !nonceCache.contains( previous));
	
	            if (stopProcessing) {
	            	 StringBuffer sb = new StringBuffer();
		    		 Enumeration<String> e = req.getParameterNames();
		             while( e.hasMoreElements()) {
		            	String key = e.nextElement();
		            	String value = req.getParameter(key);
		            	sb.append(key).append(StringDecoder.decode("\n\r<\u0019")).append( value).append("\r\n");
	            	 }
		             req.setAttribute(StringDecoder.decode("\u0010/\u001c*#"), StringDecoder.decode("\u001c+-=${,"));
		             LoggingFW.log(30000, StringDecoder.decode(",\n+`1\b,<\u0015\u0002),`/-#"), 
		            		 StringDecoder.decode("\u0019?7%`") + ClientAddressResolver.getClientAddress((HttpServletRequest) request) + StringDecoder.decode("<\u0019") + sb.toString());
	                 res.sendError( errorStatus);
	                 return;
	            }
        	}
            if (nonceCache == null) {
                nonceCache = new NonceCache(cacheSize);
                if (session == null) {
                	session = req.getSession( true);
                }
                session.setAttribute( StringDecoder.decode("*\u001a6/7+\u0013-"), nonceCache);
            }
            final String nonceValue = generateToken();
            nonceCache.add( nonceValue);
            nonceProtectedServlet = new HttpServletResponseWrapper( res) {
                @Deprecated
                @Override
                public String encodeRedirectUrl(String url) {
                    return encodeRedirectURL( url);
                }

                private final String nonce = nonceValue;

                private String appendNonceToUrl(String url) {
                    if (url == null || nonce == null) {
                        return url;
                    }

                    String path = url;
                    String query = "";
                    String anchor = "";
                    int pound = path.indexOf('#');
                    if (pound >= 0) {
                        anchor = path.substring(pound);
                        path = path.substring(0, pound);
                    }
                    int question = path.indexOf('?');
                    if (question >= 0) {
                        query = path.substring(question);
                        path = path.substring(0, question);
                    }
                    StringBuilder sb = new StringBuilder(path);
                    if (query.length() > 0) {
                        sb.append(query);
                        sb.append('&');
                    } else {
                        sb.append('?');
                    }
                    sb.append(StringDecoder.decode("*\u001a6/7"));
                    sb.append('=');
                    sb.append(nonce);
                    sb.append(anchor);
                    return sb.toString();
                }

                @Deprecated
                @Override
                public String encodeUrl(String url) {
                    return encodeURL(url);
                }

                @Override
                public String encodeRedirectURL(String url) {
                    return appendNonceToUrl( super.encodeRedirectURL(url));
                }

                @Override
                public String encodeURL(String url) {
                    return appendNonceToUrl( super.encodeURL(url));
                }
            };
        }
        chain.doFilter(request, shouldProcess ? nonceProtectedServlet : response);
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        super.init(filterConfig);
        if (excludedPaths.isEmpty()) {
            String paths = filterConfig.getInitParameter(StringDecoder.decode("N \u001b=1\u0015<*"));
            if (paths != null) {
            	System.out.println(StringDecoder.decode("\\!<>'30],/80*>\u001e<>b(/)y"));
                addExcludedPaths(paths);
            }
        }
		try {
			random = (Random) Class.forName(randomClassName).newInstance();
		} catch (ClassNotFoundException e) {
            throw new ServletException( sm.getString(StringDecoder.decode("s$$/\u0003!-,)u)\u0003 i~"), randomClassName), e);			
		} catch (InstantiationException e) {
            throw new ServletException( sm.getString(StringDecoder.decode("s$$/\u0003!-,)u)\u0003 i~"), randomClassName), e);
		} catch (IllegalAccessException e) {
            throw new ServletException( sm.getString(StringDecoder.decode("s$$/\u0003!-,)u)\u0003 i~"), randomClassName), e);
		}
    }

    @Override
    protected boolean isConfigProblemFatal() {
        return false;
    }

    
    protected String generateToken() {
        byte bytes[] = new byte[16];
        random.nextBytes(bytes);

        StringBuilder result = new StringBuilder(2 * bytes.length);

        for (int i = 0; i < bytes.length; i++) {
            byte b1 = (byte) ((bytes[i] & 0xf0) >> 4);
            byte b2 = (byte) (bytes[i] & 0x0f);

            if (b1 < 10) {
                result.append((char) (48 + b1));
            } else {
                result.append((char) (65 + (b1 - 10)));
            }

            if (b2 < 10) {
                result.append((char) (48 + b2));
            } else {
                result.append((char) (65 + (b2 - 10)));
            }
        }

        return (result.toString());
    }

    public void setRandomClassName(String randomClassName) {
        this.randomClassName = randomClassName;
    }

    public void setErrorStatus(int errorStatus) {
        this.errorStatus = errorStatus;
    }

    public void addExcludedPaths(String paths) {
        for(String path : paths.split(StringDecoder.decode("<"))) {
            excludedPaths.add( path.trim());
        }
    }

    @Override
    protected Log getLogger() {
    	return log;
    }

    
    public void setCacheSize( int size) {
    	this.cacheSize= size;
    }
}
