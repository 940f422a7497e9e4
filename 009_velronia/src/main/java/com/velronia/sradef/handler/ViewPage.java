/*
 * Resolves which page to show and renders it through DynamicPage.jsp. The page id comes from a
 * request attribute, then the "id" parameter, then "Home". PageContentLoader looks it up using the
 * handler's database connection, and the mapping's metadata and content become request attributes
 * for the JSP. An unknown id gets the generic error page instead.
 */
package com.velronia.sradef.handler;

import com.velronia.sradef.db.ExMAPPING;
import com.velronia.sradef.servlet.helper.WorkerHandler;
import com.velronia.sradef.util.PageContentLoader;

public class ViewPage extends WorkerHandler {

	@Override
	public boolean handle() {

		String pageId;

		// An attribute set earlier in the same request takes precedence over the query parameter.
		if ((pageId = (String) request.getAttribute("pageId")) == null) {
			pageId = request.getParameter("id");
		}

		if (pageId == null) {
			pageId = "Home";
		}

		ExMAPPING mapping;
		PageContentLoader pcl;
		String pageContents;

		pcl = new PageContentLoader(dbConnection);

		if ((mapping = pcl.findMapping(pageId)) != null) {

			/*
			 * Page meta data and identifiers are passed on to the JSP
			 */
			request.setAttribute("pageTitle", mapping.getSUBJECT());
			request.setAttribute("metaDescription", mapping.getDESCRIPTION());
			request.setAttribute("metaKeywords", mapping.getKEYWORD());
			request.setAttribute("currentPageId", mapping.getID().toString());
			request.setAttribute("currentPageShortName", mapping.getSHORTNAME());

			// A found mapping whose content loads as null still renders the page, with a fallback
			// message.
			if ((pageContents = pcl.getPageContent(mapping, true)) == null) {
				pageContents = "Page could not be found";
			}

			request.setAttribute("pageContents", pageContents);
			dispatchToJsp("DynamicPage.jsp");
			return true;
		}

		/*
		 * If we're here then it implies the document requested is not found
		 */

		displayError("Invalid request", "The page you requested was not found. Ensure the URL is correct.");

		// Both outcomes return true, so the worker treats the request as handled.
		return true;
		

	}

}
