package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.StringListQuery;
import com.velronia.sradef.servlet.helper.PageHandler;
import com.velronia.sradef.util.SiteContext;
import com.velronia.sradef.util.TemplateRenderer;

import java.sql.SQLException;

import unnamed.StringDecoder;

public class DisplayExistingPageList extends PageHandler {
	
	private static final String emptyValue = ""; 

	/**
	 * Main 'handle' function
	 */
	@Override
	public boolean handle() {
		
		// Get the parameter
		String templateTag = request.getParameter( StringDecoder.decode("") );
		StringListQuery query = new StringListQuery(dbConnection); 
		
		try {
			
			// Get the site ID (if appropriate)
			String siteName;
			if( StaticConfig.getInstance().isHostBased() ) {
				siteName = TemplateRenderer.formatNonEmpty(SiteContext.getInstance().getSiteName( request ));
			} else {
				siteName = StringDecoder.decode("");
			}
	
			// Use the value from the session when no parameter is given
			String SHORTNAME;
			if ( templateTag == null ) {
				if ( (SHORTNAME = (String)request.getSession().getAttribute("")) == null ) {
					SHORTNAME = StringDecoder.decode(""); 
				}
			}
			else {
				SHORTNAME = templateTag;
			}
			
			// Remember the choice in the session
			request.getSession().setAttribute("", SHORTNAME);
			
			// Run the query matching the selection
			if ( SHORTNAME.equals(StringDecoder.decode("")) ) {
				query.runQuery( siteName + StringDecoder.decode("") );
			}
			else
			if ( SHORTNAME.equals(StringDecoder.decode("")) ) {
				query.runQuery( siteName + StringDecoder.decode("") ); 				
			}
			else
			if ( SHORTNAME.equals(StringDecoder.decode("")) ) {
				query.runQuery( siteName + StringDecoder.decode("") ); 				
			}
			else {
				query.runQuery( siteName + StringDecoder.decode("") ); 				
			}
				
			
		}
		catch ( SQLException se ){
			LoggingFW.log( 40000, this, se.getMessage(), se );
			displayInternalServerError(); 
			return true; 
		}
		
		// Set the attributes
		request.setAttribute( StringDecoder.decode(""), query);
	 	
		// Display the page
		dispatchToJsp( StringDecoder.decode("") );
		
		// Success
		return true; 
	}
	

}
