package com.velronia.sradef.handler;

import com.velronia.sradef.db.ExMAPPING;
import com.velronia.sradef.servlet.helper.PageHandler;
import com.velronia.sradef.util.SiteHelper;
import com.velronia.sradef.util.TemplateRenderer;

import java.util.Collections;
import java.util.List;

/**
 * This class handles the page back requests. It allows users to display older
 * versions of a page and/or restore them to their current files on the file
 * system.
 */
public class PageBackup extends PageHandler {

	@Override
	public boolean handle() {
		String menuItemId = request.getParameter( unnamed.StringDecoder.decode("") ) ;
		if ( menuItemId == null || menuItemId.isEmpty() ) {
			showPageList() ;
		} else if ( menuItemId.equals( unnamed.StringDecoder.decode("") ) ) {
			restorePage() ;
		}
		return true ;
	}

	/**
	 * Retrieves the backup page given by <code>path</code> and writes it on
	 * top of the current page.
	 */
	
	public void restorePage() {
		String itemid = request.getParameter( unnamed.StringDecoder.decode("") ) ;
		String site = SiteHelper.getInstance().getSiteName(request) ;
		String path = request.getParameter( unnamed.StringDecoder.decode("") ) ;
		TemplateRenderer renderer = new TemplateRenderer() ;
		boolean success = renderer.copyFile( Integer.parseInt(itemid), path, site ) ;
		if ( success ) {
			request.setAttribute( unnamed.StringDecoder.decode(""), itemid ) ;
			worker.forward(unnamed.StringDecoder.decode(""), request, response);
		} else {
			displayError( unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode("") ) ;
		}
	}
	
	/**
	 * Display the list of backups for the page whose menu item id is given.
	 */
	
	private void showPageList() {
		// This is the page whose versions we will be displaying
		String menuItemId = request.getParameter( unnamed.StringDecoder.decode("") ) ;
		
		// Active site
		String site = SiteHelper.getInstance().getSiteName(request) ;
		
		// Get the list of backup versions of the page selected by the user
		TemplateRenderer renderer = new TemplateRenderer() ;
		List list = renderer.listVersions( site, Integer.parseInt( menuItemId ) ) ;
		
		if ( list.size() == 0 ) {
			displayError( unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode("") ) ;
			return ;
		}
		
		// Sort the list
		Collections.sort(list);
		
		// Get the mapping table entry for the page
		ExMAPPING entry = renderer.findMapping( dbConnection, menuItemId, site ) ;
		if ( entry == null ) {
			displayError( unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode("") ) ;
			return ;
		}
		
		// Get the page content from the database
		String pageContent = getPageContents( dbConnection , unnamed.StringDecoder.decode(""), site, true ) ;
		
		request.setAttribute( unnamed.StringDecoder.decode(""), pageContent ) ;
		request.setAttribute( unnamed.StringDecoder.decode(""), list ) ;
		
		// Add the shortname, subject, and last modified, this is used in the JSP file
		request.setAttribute( unnamed.StringDecoder.decode(""), entry.getSHORTNAME() ) ;
		request.setAttribute( unnamed.StringDecoder.decode(""), entry.getSUBJECT() ) ;
		request.setAttribute( unnamed.StringDecoder.decode(""), entry.getLASTMODIFIEDString() ) ;
		
		dispatchToJsp( unnamed.StringDecoder.decode("") ) ;
	}
	
}
