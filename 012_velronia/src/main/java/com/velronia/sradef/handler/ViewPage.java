package com.velronia.sradef.handler;

import com.velronia.commons.ant.NetworkUtils;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.MatchPosition;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.ExCATEGORY;
import com.velronia.sradef.db.ExMAPPING;
import com.velronia.sradef.functions.OperationRegistry;
import com.velronia.sradef.servlet.helper.WorkerHandler;
import com.velronia.sradef.util.PageContentProcessor;
import com.velronia.sradef.util.SiteManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

/**
 * This class will fetch dynamic page contents and present it to the user
 *
 */
public class ViewPage extends WorkerHandler {

	/**
	 * Changes links ending in .htm so that they end in .hlp
	 * @param pageContent
	 * @return
	 */
	private static String convertHtmLinksToHlp (String pageContent) {

		String expression = "href=['\"][\\w]*\\.htm";
		int count;
		List	searchPositions = new ArrayList ();
		if ((count = NetworkUtils.findAllMatches (pageContent, expression, searchPositions)) == 0 ) {

			return pageContent;
		}

		//
		// Got something. Switch htm to hlp.
		StringBuffer replacedPageContent = new StringBuffer( pageContent);
		for (int index = 0; index < searchPositions.size(); index++) {

			int httpPos = ((MatchPosition)searchPositions.get(index)).getEnd();
			replacedPageContent.setCharAt (httpPos-1, 'p' );
			replacedPageContent.setCharAt (httpPos-2, 'l' );
		}

		return replacedPageContent.toString();
	}

	/* (non-Javadoc)
	 * @see com.velronia.sradef.servlet.helper.WorkerHandler#handle()
	 */
	@Override
	public boolean handle () {
		String pageId;

		boolean fetchFromRootSite;

		String siteName = SiteManager.getInstance().getHostedSiteName( request);
		// Categories are always looked up with the hosted site name
		String hostedSiteName = siteName;

		// If another handler did not set the pageId attribute,
		// there must be a parameter named id
		pageId = (String) request.getAttribute( "pageId");
		fetchFromRootSite = ( request.getAttribute( "fetchFromRootSite")!=null || request.getAttribute( "tipPage")!=null);

		if ( fetchFromRootSite) {

			siteName = "" ;
		}

		String contextPath = StaticConfig.getInstance().getControllerPath();

		if( pageId == null) {

			pageId = request.getParameter( "id");
		}

		if ( pageId == null) {

			pageId = "Home";
		}

		if ( LoggingFW.isDebugEnabled( this)) {

			LoggingFW.log( 10000, this, "Current site name: " + siteName + " and ID = " + pageId);
		}

		//
		// Fetch page and check its access key, if it has one.
		PageContentProcessor helper = new PageContentProcessor();
		ExMAPPING page = helper.findMapping( dbConnection, pageId, siteName);

		if ( page!=null) {

			String accessKeyInSession = null;
			String accessKeyOnPage    = null;
			String accessKeyInForm    = null;
			if ( page.getAccessKey()!=null && page.getAccessKey().trim().isEmpty() == false) {

				boolean showAccessKeysForm = true;

				accessKeyOnPage    = page.getAccessKey();
				accessKeyInForm    = request.getParameter( "accessKey");
				accessKeyInSession = (String) request.getSession().getAttribute("accessKeysInSession");

				if ( accessKeyInForm != null) {
					// The user just submitted the form with an access key. Check if it matches.
					if ( accessKeyOnPage.equals( accessKeyInForm)) {

						if ( accessKeyInSession == null) {

							request.getSession().setAttribute( "accessKeysInSession", accessKeyInForm);

						} else {

							request.getSession().setAttribute( "accessKeysInSession", accessKeyInSession + "," + accessKeyInForm);
						}
						showAccessKeysForm = false;
					}  else {

						//
						// OOPS! Invalid access key
						request.setAttribute( "errorMessage", "Invalid access key. Please try again.");
						request.setAttribute( "pageId", page.getId());
						dispatchToJsp( "PageAccessKey.jsp");
						return true;
					}
				} else {

					if ( accessKeyInSession != null) {

						if ( TGlob.csvToList( accessKeyInSession).contains( accessKeyOnPage)) {

							showAccessKeysForm = false;
						}
					}
				}

				if ( showAccessKeysForm ) {

					request.setAttribute( "pageId", page.getId());
					dispatchToJsp( "PageAccessKey.jsp");
					return true;
				}
			}
		}

		if ( page!=null) {

			LoggingFW.log( 10000, this, "Mapping ID: " + page.getId().toString());

			//
			// Now we have to display it
			request.setAttribute ( "pageTitle", page.getTitle());
			request.setAttribute( "metaDescription", page.getMetaDescription());
			request.setAttribute( "metaKeywords", page.getMetaKeywords());
			request.setAttribute( "currentPageId", page.getId().toString());
			request.setAttribute( "currentPageShortName", page.getShortName());


			String languageVersion = request.getParameter ( "lversion");
			String pageContents;
			if ((pageContents=  helper.getPageContents( dbConnection, page, true, request, languageVersion)) == null) {
				//
				// OOOPS! Page could not be found.
				pageContents = "Page could not be found";

			}

			//
			// Process the page contents further before they are displayed.
			pageContents = OperationRegistry.getInstance().process(
					dbConnection,
					page.getId().intValue(),
					page.getVersionId().intValue(),
					page.getStartDate().getTime(),
					page.getEndDate().getTime(),
					pageContents,
					siteName,
					request);

			if (fetchFromRootSite) {

				pageContents = convertHtmLinksToHlp( pageContents);
			}

			request.setAttribute ( "pageContents", pageContents);

			//
			// Now display the page with the tags we found
			if ( request.getAttribute( "tipPage")!=null) {

				dispatchToJsp ( "TipPage.jsp");

			} else if ( request.getAttribute( "hideHeaderFooter")==null ) {

				dispatchToJsp ( "DynamicPage.jsp");

			} else {

				dispatchToJsp ( "DynamicPageWithoutHeaderFooter.jsp");
			}

			return true;
		}

		//
		// Nope, id didn't match with one that we are looking for, it may be a category
		// If it is so, get all URLs under category and display them.
		ExCATEGORY 	category;
		if ((category = helper.findCategory ( dbConnection, pageId, hostedSiteName)) != null) {


			String links;
			helper = new PageContentProcessor();
			if (( links = helper.getCategoryLinks( dbConnection, category, pageId, hostedSiteName)) != null &&
				  links.length() > 0) {

				request.setAttribute("pageUrls", links);
				dispatchToJsp ( "DisplayCategory.jsp");
				return true;
			}
		}

		//
		// Everything failed, generate an error.
		int    authLevel = 0;
		String pageName  = pageId;
		boolean pageIdIsNotNumeric;

		if (StaticConfig.getInstance().isHostBased()) {

			if ( worker.getAuthorizationLevel() > 0 ) {

				if (SiteManager.getInstance().usesImagesFolder( request) ) {
					//
					// Pages in the images folder need the 0x10 authorization bit
					if ((worker.getAuthorizationLevel() & 0x10) == 16) {

						authLevel = 1;
					}
				} else {
					//
					// Other pages need the 2 authorization bit
					if ((worker.getAuthorizationLevel() & 2) == 2) {

						authLevel = 1;
					}
				}
			}

		} else if ( worker.getAuthorizationLevel() > 0 ) {

			//
			// If user is logged-in, give him/her the ability to create pages
			authLevel = 1;
		}

		pageIdIsNotNumeric = ( TGlob.isValidInteger( pageId) == false);
		if (authLevel > 0 && pageIdIsNotNumeric ) {

			String createPageUrl  = contextPath + "?operation=pageManager&shortName=" + pageName;
			String dontCreatePage = contextPath + "?operation=cms";
			askQuestion( "This page does not exist. Would you like to create it?", createPageUrl, dontCreatePage);
			return true;
		}

		// At this point, everything failed, server sends HTTP 404 status code
		try {

			response.sendError( HttpServletResponse.SC_NOT_FOUND);

		}  catch (IOException ie) {

			LoggingFW.log( 40000, this, ie.getMessage(), ie);
		}

		return true;
	}
}
