/*
 * Shows or saves the options of one page of the current site. With no action parameter it looks up
 * the page's mapping and puts its short name, keyword, description and access key into the
 * request, along with a string built from values already stored for the site, and dispatches to a
 * JSP. With the matching action it writes the submitted keyword, description and access key back
 * to that mapping. Both paths get the site name from SiteManager and the mapping from
 * PageHelper.findMapping on the handler's dbConnection. Both stop with an error page when the URL
 * is missing or no mapping matches.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.db.ExMAPPING;
import com.velronia.sradef.db.StringListQuery;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.sradef.util.SiteManager;
import com.velronia.sradef.util.PageHelper;

import java.sql.SQLException;
import java.util.List;

import unnamed.StringDecoder;

/**
 * This class is responsible to receive request parameters, re-process them,
 * validate them and redirect them set up the page for displaying.
 * 
 */
public class AdvancedPageOptions extends BaseRequestHandler
{
	/**
	 * Builds the list of values already used in the web site and stores it
	 * in the request. The argument is not used; the site name is taken from
	 * the request.
	 * 
	 */
	private void populateKeywords(String m_siteName)
	{
		String siteName = SiteManager.getInstance().getSiteName(request);
		StringListQuery query = new StringListQuery(dbConnection);
		List<String> buffer;
		// A null or empty result returns before any attribute is set, so the JSP must cope with
		// the attribute being absent.
		if ((buffer = query.queryStrings(siteName)) == null || buffer.size() == 0) {
			return;
		}
		StringBuffer sb = new StringBuffer(512);
		sb.append(StringDecoder.decode(""));
		for (int i=0; i<buffer.size(); i++)
		{
		    // Null entries are skipped. Each other value is appended twice between fixed
		    // fragments, so two values give the opening fragment followed by two repeated
		    // segments.
		    if (buffer.get(i) == null) continue;
	            sb.append(StringDecoder.decode("") + buffer.get(i) + StringDecoder.decode("") + buffer.get(i) + StringDecoder.decode(""));
		}
		// The whole list goes into the request as a single string attribute rather than as a
		// collection.
		request.setAttribute(StringDecoder.decode(""), sb.toString());
	}

	/** 
	 * Shows the options of a page, or saves them when an action is given.
	 */
	@Override
	public boolean handle()
	{
		
		String url = request.getParameter("");
		String action = null;
		// A missing action parameter means display. An action equal to the expected value means
		// save. Any other action does neither, yet handle still reports success.
		if ((action = request.getParameter(StringDecoder.decode(""))) == null)
		    this.showPageOptions(url);
		else
		if (action.equals(StringDecoder.decode("")))
		    this.savePageOptions(url);

		return true;

	}
	
	private void showPageOptions(String url) {
		
		if (url == null) {
			this.displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}
		
		String siteName = SiteManager.getInstance().getSiteName(request);
		ExMAPPING mapping = (new PageHelper()).findMapping(dbConnection, url, siteName);
		if (mapping == null) {
			this.displayError(StringDecoder.decode(""), StringDecoder.decode(""));				
			return;
		}
		
		// The access key is passed here, but the site used for the list comes from the request.
		this.populateKeywords(mapping.getACCESSKEY());
		request.setAttribute(StringDecoder.decode(""), mapping.getSHORTNAME());
		request.setAttribute(StringDecoder.decode(""), mapping.getKEYWORD());
		request.setAttribute(StringDecoder.decode(""), mapping.getDESCRIPTION());
		request.setAttribute(StringDecoder.decode(""), mapping.getACCESSKEY());
		dispatchToJsp(StringDecoder.decode(""));
	}
	
	private void savePageOptions(String url) {
		if (url == null) {
			this.displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}
		
		String siteName = SiteManager.getInstance().getSiteName(request);
		ExMAPPING mapping = (new PageHelper()).findMapping(dbConnection, url, siteName);
		if (mapping == null) {
			this.displayError(StringDecoder.decode(""), StringDecoder.decode(""));				
			return;
		}
		
		// getParameter returns null for an absent field, so a missing value is passed to the
		// setter as null rather than keeping the stored one.
		String keyword = request.getParameter(StringDecoder.decode(""));
		String desc = request.getParameter(StringDecoder.decode("")); 
		String accesskey = request.getParameter(StringDecoder.decode(""));
		
		mapping.setKEYWORD(keyword);
		mapping.setDESCRIPTION(desc);
		mapping.setACCESSKEY(accesskey);

		
		try {
			// post() persists the mapping. The URL attribute and the forward happen only after it
			// succeeds, so a SQLException skips the forward and shows the internal error page
			// instead.
			mapping.post();
			request.setAttribute(StringDecoder.decode(""), url);
			worker.forwardRequest(StringDecoder.decode(""), request, response);
		}
		catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			this.displayInternalServerError();
		}		
	}
}
