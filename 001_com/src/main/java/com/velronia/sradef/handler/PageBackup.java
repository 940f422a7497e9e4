/*
 * Restores a page from a chosen backup version, or lists the stored versions of a page for
 * display. handle reads an action parameter and picks the branch; restorePage and showPage each
 * resolve the site from the request through WebSiteManager and parse the page id with
 * Integer.parseInt, so a missing or non-numeric id throws NumberFormatException.
 */
package com.velronia.sradef.handler;

import com.velronia.sradef.db.ExMAPPING;
import com.velronia.sradef.servlet.helper.ServletHelperBase;
import com.velronia.sradef.util.PageIncludeProcessor;
import com.velronia.sradef.backup.WebSiteManager;

import java.util.Collections;
import java.util.List;

import unnamed.StringDecoder;

public class PageBackup extends ServletHelperBase {

	@Override
	public boolean handle() {
		String action = request.getParameter( StringDecoder.decode("") );
		// A non-empty action that matches no known value does nothing here.
		if( action != null && !action.isEmpty() ) {
			if( action.equals(StringDecoder.decode("") ) ) {
				restorePage();
			}
		} else {
			showPage();
		}
		// Returns true on every branch, including the unmatched action.
		return true;
	}

	/**
	 * Restores the page from the selected backup version. 
	 */
	public void restorePage() {
		String pageId = request.getParameter( StringDecoder.decode("") );
		String site   = WebSiteManager.getInstance().getSiteId(request);
		String filename = request.getParameter( StringDecoder.decode("") );
		PageIncludeProcessor pip = new PageIncludeProcessor();
		// On success the page id goes into the request before forwarding; on failure an error is
		// shown instead.
		if( pip.replaceFileContent( Integer.parseInt(pageId), filename, site ) ) {
			
			request.setAttribute(StringDecoder.decode(""), pageId );
			worker.forward(StringDecoder.decode(""), request, response);
			
		} else {
			displayError( StringDecoder.decode(""), StringDecoder.decode(""));
		}
	}
	
	/**
	 * This method loads the list of available versions and displays the selected one. 
	 */
	private void showPage() {
		String pageId = request.getParameter( StringDecoder.decode("") );
		String site   = WebSiteManager.getInstance().getSiteId(request);

		PageIncludeProcessor pip = new PageIncludeProcessor();
		List versions = pip.listVersions( site, Integer.parseInt(pageId));
		// An empty version list ends with an error before any mapping lookup.
		if( versions.size() == 0 ) {

			displayError( StringDecoder.decode(""), StringDecoder.decode("") );
			return;

		} else {

			// Sorts by the elements' natural order, so they must be mutually Comparable.
			Collections.sort( versions);
			// Takes the raw page id string, not the parsed int.
			ExMAPPING mapping = pip.findMapping( dbConnection, pageId, site );
			if( mapping == null) {

				displayError( StringDecoder.decode(""), StringDecoder.decode(""));
				return;

			} else {
				
				String content = getPageContents( dbConnection, StringDecoder.decode(""), site, true );
				// These attributes must be set before dispatchToJsp so the JSP can read them.
				request.setAttribute( StringDecoder.decode(""      ), content );
				request.setAttribute( StringDecoder.decode(""), versions );
				request.setAttribute( StringDecoder.decode( ""	), mapping.getSHORTNAME());
				request.setAttribute( StringDecoder.decode(""      ), mapping.getSUBJECT());
				request.setAttribute( StringDecoder.decode(""), mapping.getLASTMODIFIEDString());
				dispatchToJsp( StringDecoder.decode("") );
			}
		}
	}

}
