/*
 * Builds the page list for the current site in the sort order requested. The order comes from a
 * parameter, falls back to the value saved in the session and then to a default. It is saved back
 * so later requests without a parameter keep it. The query result is passed to a view as a request
 * attribute.
 */
package com.velronia.sradef.handlers;

import com.velronia.sradef.backup.PageProcessor;
import com.velronia.sradef.backup.WebSiteManager;
import com.velronia.sradef.records.ColumnList;
import com.velronia.sradef.settings.ServerConfig;
import com.velronia.sradef.auth.RequestHandler;
import com.velronia.commons.util.logging.LoggingFW;
import java.sql.SQLException;

import unnamed.StringDecoder;

public class PageListSortHandler extends RequestHandler {
	
	/**
	 * Session key that remembers the last sort order used between requests.
	 */
	final static private String SORTING_ORDER =  "ExistingPageListSortOrder";


	@Override
	public boolean process() {
		
		String sortOrder = request.getParameter(StringDecoder.decode(""));
		
		ColumnList cl = new ColumnList(connection);

		String webSiteId;
		try {
			String webId;
			// The site id is used only when ServerConfig reports SSL enabled; otherwise a fixed
			// prefix stands in for it.
			if(ServerConfig.getInstance().isSslEnabled())
				webSiteId = PageProcessor.normalize(WebSiteManager.getInstance().getSiteId(request));
			else
				webSiteId = StringDecoder.decode("");

			if(sortOrder==null) {
				sortOrder = (String)request.getSession().getAttribute(SORTING_ORDER);
				
				if(sortOrder==null)
					sortOrder = StringDecoder.decode("");
			}

			request.getSession().setAttribute(SORTING_ORDER, sortOrder);
			
			// Each branch queries with the site id plus its own suffix, and any unmatched order
			// falls to the last branch.
			if(sortOrder.equals(StringDecoder.decode("")))
				cl.query(webId = webSiteId + StringDecoder.decode(""));

			else if(sortOrder.equals(StringDecoder.decode("")))
				cl.query(webId = webSiteId + StringDecoder.decode(""));
			else if(sortOrder.equals(StringDecoder.decode("")))
				cl.query(webId = webSiteId + StringDecoder.decode(""));
			else
				cl.query(webId = webSiteId + StringDecoder.decode(""));
		} catch (SQLException e) {
			// No list attribute is set on failure; the login page is shown instead.
			LoggingFW.log(40000, this, e.getMessage(), e);
			showLoginPage();
			return true;
		}
		
		request.setAttribute(StringDecoder.decode(""), cl);
		redirectTo(StringDecoder.decode(""));
	
		return true;
	} 
}
