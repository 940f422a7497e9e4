package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.StringQueryList;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.sradef.util.PageRenderer;
import com.velronia.sradef.util.SiteTemplates;

import java.sql.SQLException;

import unnamed.StringDecoder;

/**
 * 
 * Displays the page list using different options.
 *
 */

public class DisplayExistingPageList extends BaseRequestHandler {
	
	private static final String EMPTY_STRING = "";
	/**
	 *  The handler for existing pages in the database.
	 */
	@Override
	public boolean handle() {

		String action = request.getParameter(StringDecoder.decode(""));
		
		StringQueryList sql = new StringQueryList (dbConnection);
		String query = "";
		
		try  {
			String siteName;
			if (StaticConfig.getInstance().isHostBased() == true) {
				/*
				 * Screen out pages from other sites and only display
				 * pages belonging to this site.
				 */
				siteName = PageRenderer.normalizeOrEmpty(
						SiteTemplates.getInstance().getSiteName( request ));
			}
			else {
				siteName = StringDecoder.decode("");
			}

			/**
			 * If the action is null then we check in the session for the action.
			 * If present, we continue with it, else a default is used.
			 */
			if (action == null) {
				if ( (action = (String) request.getSession().getAttribute(
						"")) == null) {
					action = StringDecoder.decode("");	
				}
			}
			
			/*
			 * Set it in the session for future reference, so the action
			 * is preserved.
			 */
			request.getSession().setAttribute(
					"", action);

			if (action.equals(StringDecoder.decode("")) == true) {
				query = StringDecoder.decode("");
			}
			else if (action.equals(StringDecoder.decode("")) == true) {
				query = StringDecoder.decode("");
			}
			else if (action.equals("")) {
				query = StringDecoder.decode("");
			}
			else {
				query = StringDecoder.decode("");
			}
			
			sql.setQuery (
					(siteName + query));
		} catch (SQLException se) {
			LoggingFW.log(40000, this, se.getMessage(), se);
			displayInternalServerError();
			return true;
		}
		
		request.setAttribute(StringDecoder.decode(""), sql);
		dispatchToJsp (StringDecoder.decode(""));
		return true;
	}
}
