package com.velronia.sradef.handler.webservice;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.db.StringListQuery;
import com.velronia.sradef.deploy.PageLookup;
import com.velronia.sradef.servlet.helper.PageHandler;
import com.velronia.sradef.util.SessionHelper;
import com.velronia.sradef.util.TemplateRenderer;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import unnamed.StringDecoder;

/**
 * This class generates XML content for Pages. First it obtains a list of
 * pages from the PageLookup object. If the lookup returns null, then the
 * pages are queried from the database.
 * 
 * 
 */
public class GenerateXMLPageList extends PageHandler {

	private static final String pageListTag = ""; //$NON-NLS-1$
	
	/**
	 * Displays list of pages for the given template name. This method does not
	 * check to see whether the template name is valid or not. If the page list
	 * is null, the pages are queried from the database.
	 * 
	 * @param p PrintWriter to send output to
	 * @param templateName Template name
	 */
	protected void displayPageList( PrintWriter p, String templateName ){
		p.println( StringDecoder.decode( "" ) ); //$NON-NLS-1$
		p.println( "" ); //$NON-NLS-1$
		p.println( StringDecoder.decode( "" ) ); //$NON-NLS-1$
		
		List<String[]> pages = queryPageList( dbConnection, templateName );
		if( pages == null ){
			StringListQuery q = new StringListQuery( dbConnection );
			
			// Get the default template name
			String defaultTemplate = TemplateRenderer.getDefaultTemplate( templateName );
			
			// Fetch list of pages in default template
			String sql_pages = pageListTag + defaultTemplate + 
				StringDecoder.decode( "" ); //$NON-NLS-1$
			int hits;
			try {
				if(( hits = q.execute( sql_pages )) > 0 ){
					do{
						p.println( StringDecoder.decode( "" ) ); //$NON-NLS-1$
						p.println( StringDecoder.decode( "" ) + q.getRecord().getSUBJECT() + StringDecoder.decode( "" ) ); //$NON-NLS-1$  //$NON-NLS-2$
						p.println( StringDecoder.decode( "" ) + q.getRecord().getShortNameUrl() + StringDecoder.decode( "" ) ); //$NON-NLS-1$  //$NON-NLS-2$
						p.println( StringDecoder.decode( "" ) ); //$NON-NLS-1$
					}while( q.next() );
				}
			} catch (SQLException e) {
				LoggingFW.log( 40000, this, e.getMessage(), e);
			}		
		}
		else{
			for( int i=0; i<pages.size(); i++ ){
				p.println( StringDecoder.decode( "" ) ); //$NON-NLS-1$
				p.println( StringDecoder.decode( "" ) + pages.get(i)[0] + StringDecoder.decode( "" ) ); //$NON-NLS-1$  //$NON-NLS-2$
				p.println( StringDecoder.decode( "" ) + pages.get(i)[1] + StringDecoder.decode( "" ) ); //$NON-NLS-1$  //$NON-NLS-2$
				p.println( StringDecoder.decode( "" ) ); //$NON-NLS-1$
			}
		}
			
		p.println( StringDecoder.decode( "" ) ); //$NON-NLS-1$
	}
	
	/**
	 * Sends the content directly to client
	 * 
	 * @param templateName Template name
	 */
	protected void displayPageList( String templateName ){
		response.setContentType( StringDecoder.decode( "" ) ); //$NON-NLS-1$
		try {
			PrintWriter p = new PrintWriter( response.getOutputStream());
			displayPageList( p, templateName );
			p.flush();
		} catch (IOException e) {
			LoggingFW.log( 40000, this, e.getMessage());
		}
	}

	/**
	 * Processes the given request to obtain data and sends XML to the client
	 * 
	 */
	@Override
	public boolean handle() {
		// We need shortNameUrl and SUBJECT for these pages
		String templateName = SessionHelper.getInstance().getTemplateName( request );
		displayPageList( templateName );
		return true;
	}

	/**
	 * Sends a query to PageLookup object to find list of page names for the
	 * given template. PageLookup object may return a null.
	 * 
	 * @param conn Database connection for query
	 * @param templateName Template name for which the list of pages need to be found
	 */
	private List<String[]> queryPageList( Connection conn, String templateName ){
		String remoteIp = (String)request.getAttribute( "" ); //$NON-NLS-1$
		if( remoteIp == null ){
			remoteIp = worker.getRemoteAddress();
		}
		PageLookup lookup = PageLookup.getInstance();
		return lookup.getPageList( conn, templateName, remoteIp, request );
	}
}
