package com.velronia.sradef.handler.webservice;

import com.velronia.sradef.db.ExMAPPING;
import com.velronia.sradef.deploy.PageLookup;
import com.velronia.sradef.util.TemplateRenderer;

import java.sql.Connection;

import unnamed.StringDecoder;

/**
 * This class fetches page data from the PageLookup object if it is available.
 * Otherwise it renders a matching mapping or uses data stored in the session,
 * and sends it back.
 * 
 *
 *
 */
public class PageScriptFetcher extends ClientScriptConverter{
	
	/**
	 * Returns the content of the given page
	 * @param shortNameUrl Short name with version.
	 * @return Content of the page
	 */
	protected String fetchPageData( String shortNameUrl, String cssFileName ){
    	TemplateRenderer r = new TemplateRenderer();

    	String content = lookupPageData( dbConnection, shortNameUrl, cssFileName ) ;
    	if( content == null ){
    			// See if this is a mapping
        		ExMAPPING m = r.findMapping(  dbConnection, shortNameUrl, cssFileName  );
        		if( m!=null ){
        			return r.renderMappingMode( dbConnection, m, false, request, null );
        		} // Mapping found
        		else{
            		// Before returning the empty value, check the session for
            		// stored page data and remove it once used
            		String c = (String)request.getSession().getAttribute( "" ); //$NON-NLS-1$
            		if( c != null ){
            			request.getSession().removeAttribute( "" ); //$NON-NLS-1$
            			return c;
            		}

    			content = StringDecoder.decode( "" ); //$NON-NLS-1$
    		} // Error
    	} // Content != null
		return content;
	}
	
	/**
	 * Processes the given request to obtain data, applies formatting if needed,
	 * and sends XML to the client
	 * 
	 */
	@Override
	public boolean handle() {
		String full = request.getParameter( StringDecoder.decode( "" ) ); //$NON-NLS-1$
		String cssFileName = request.getParameter( StringDecoder.decode( "" ) ); //$NON-NLS-1$
		String shortNameUrl = request.getParameter( StringDecoder.decode( "" ) ); //$NON-NLS-1$
		if( full== null || cssFileName==null || shortNameUrl == null ){
			sendXml( StringDecoder.decode( "" ) ); //$NON-NLS-1$
		}
		else{
			String content = fetchPageData( shortNameUrl, cssFileName );
			sendXml( formatData( request, full.equals( StringDecoder.decode( "" ) ), content, cssFileName ) ); //$NON-NLS-1$
		}
		return true;
	}

	/**
	 * Sends a look up to the PageLookup object
	 * 
	 * @return Content from the PageLookup object, may be null
	 */
	private String lookupPageData( Connection conn, String shortNameUrl, String cssFileName ){
		PageLookup lookup = PageLookup.getInstance();
		return lookup.getPageData( conn, shortNameUrl, cssFileName, request );
	}
}
