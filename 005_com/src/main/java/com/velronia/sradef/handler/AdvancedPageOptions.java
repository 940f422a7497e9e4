package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.db.ExMAPPING;
import com.velronia.sradef.db.StringQueryList;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.sradef.util.PageRenderer;
import com.velronia.sradef.util.SiteTemplates;

import java.sql.SQLException;
import java.util.List;

import unnamed.StringDecoder;

/**
 * Implements the processing of the Edit Page details window.
 * 	 The following actions can be taken:
 * 	 1. Show the page details (no action given)
 * 	 2. Save the page details
 */
public class AdvancedPageOptions extends BaseRequestHandler {

	@Override
	public boolean handle() {
		String pagename = request.getParameter("");
		String action;
		
		/**
		 * 1. Show the page details
		 */
		if ((action = request.getParameter(StringDecoder.decode(""))) == null) {
			showPage (pagename);
		}
		/**
		 * 2. Save the page details
		 */
		else if (action.equals(StringDecoder.decode(""))) {
				savePage(pagename);
			}
		return true;
	}
	
	private void showPage(String pagename) {

		
		/**
		 * Make sure we have pagename
		 */
		if (pagename == null) {
			displayError (StringDecoder.decode(""), 
					StringDecoder.decode(""));
			return;
		}
		
		/**
		 *  Get the site name.
		 */
		String templateName = SiteTemplates.getInstance().getSiteName(request);

		/**
		 * Search for the page within the site.
		 */
		PageRenderer pr = new PageRenderer ();
		ExMAPPING pageMapping = pr.findMapping(dbConnection, pagename, templateName);
		
		if (pageMapping == null) {
			/**
			 * We could not find a mapping
			 */
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}

		/**
		 * Build the pull down list of all the pages
		 */
		buildPageList(pageMapping.getACCESSKEY());
	
		request.setAttribute(StringDecoder.decode(""), pageMapping.getSHORTNAME());
		request.setAttribute(StringDecoder.decode(""), pageMapping.getKEYWORD());
		request.setAttribute(StringDecoder.decode(""), pageMapping.getDESCRIPTION());
		request.setAttribute(StringDecoder.decode(""), pageMapping.getACCESSKEY());
		dispatchToJsp(StringDecoder.decode(""));
	}
	
	
	private void buildPageList (String selectedItem) {
		
		/**
		 * Get the site name.
		 */
		String templateName = SiteTemplates.getInstance().getSiteName(request);
 
		StringQueryList spb = new StringQueryList (dbConnection);
		List pageNames = spb.queryStrings(templateName);
		if (pageNames == null || pageNames.size() == 0) {
			return;
		}
		
		StringBuffer sb = new StringBuffer(512);
		sb.append(StringDecoder.decode(""));
		
		for (int i = 0, isize = pageNames.size(); i < isize; i++) {
		  String name = (String) pageNames.get(i);
		  if (name != null) {
		  	StringBuilder tempSB = new StringBuilder();
		  	
		  	tempSB.append(StringDecoder.decode(""))
		  	.append ( pageNames.get(i) )
		  	.append (StringDecoder.decode(""))
		  	.append(pageNames.get(i))
		  	.append(StringDecoder.decode(""));
		  	
			sb.append( tempSB.toString() );
		  }
		}
		request.setAttribute(StringDecoder.decode(""), sb.toString());
	}

	
	private void savePage(String pagename) {

		
		/**
		 * Make sure we have pagename
		 */
		if (pagename == null) {
			displayError (StringDecoder.decode(""), 
					StringDecoder.decode(""));
			return;
		}
		
		/**
		 *  Get the site name.
		 */
		String templateName = SiteTemplates.getInstance().getSiteName(request);

		/**
		 * Search for the page within the site.
		 */
		PageRenderer pr = new PageRenderer ();
		ExMAPPING pageMapping = pr.findMapping(dbConnection, pagename, templateName);
		
		if (pageMapping == null) {
			/**
			 * We could not find a mapping
			 */
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}

		/**
		 * Now is the time to store the values into the mapping
		 * and post it to the database.
		 */
		String origpagename = request.getParameter(StringDecoder.decode("")); 
		String title = request.getParameter(StringDecoder.decode(""));
		String accessKey = request.getParameter(StringDecoder.decode(""));
		
		pageMapping.setKEYWORD(origpagename);
		pageMapping.setDESCRIPTION(title);
		pageMapping.setACCESSKEY(accessKey);
		try {
			pageMapping.post();
			
			/*
			 * Passing the request on the next action handler.
			 */
			request.setAttribute(StringDecoder.decode(""), pagename);
			worker.forward(StringDecoder.decode(""), request, response);
		}
		catch (SQLException se) {
			LoggingFW.log(
					40000, this,
					se.getMessage(),
					se);
			displayInternalServerError();
		}
	}
	
}
