package com.velronia.sradef.handler;

import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.helper.PageHandler;
import com.velronia.sradef.template.SiteTemplate;
import com.velronia.sradef.template.TemplateRegistry;
import com.velronia.sradef.util.SiteManager;
import com.velronia.sradef.util.TemplateRenderer;

import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

public class DisplayExistingTemplate extends PageHandler{
	/**
	 * How many templates to display per page
	 */
	protected static final int IMAGES_PER_PAGE = 9;
	
	public boolean handle() {
		if( !SiteManager.getInstance().isSameSite( super.request, super.dbConnection ))
			TemplateRenderer.clearSessionAttributes( super.request);
		
		// Display the templates with the worker's prefix
		displayTemplates( worker.getTemplatePrefix());
		
		return true;
	}
	/**
	 * Set the URL and labels for navigation. For display to look pretty, if not
	 * enough images exist to make two pages then don't show page navigation
	 * links.
	 * 
	 * @param _currentPage
	 *            The index of the page being displayed
	 * @param maxPage
	 *            The page with the highest index
	 * @param count
	 *            Number of images
	 */
	protected void setPageNavigation(int _currentPage, int maxPage, int count) {
		
		// Disable page navigation links if there's only one page to display
		if( maxPage == 0 || ( maxPage == 1 && count % IMAGES_PER_PAGE == 0)) {
			super.request.setAttribute( StringDecoder.decode(""), "");
			return;
		}
		
		StringBuffer sb = null;
		String prevPageRef = null;
		String nextPageRef = null;
		String lastPageRef = null;
		
		// Base URL of this handler
		String controller = StringDecoder.decode("") + StaticConfig.getInstance().getControllerPath() + StringDecoder.decode("")
			+ worker.getCommandName();
		String pageRef = controller + StringDecoder.decode("");
		
		// Last page link
		lastPageRef = controller + StringDecoder.decode("") + maxPage + StringDecoder.decode("");
		
		if( _currentPage == maxPage)
			nextPageRef = StringDecoder.decode("");
		else
			nextPageRef = controller + StringDecoder.decode("") + ( _currentPage + 1) + StringDecoder.decode("");
		
		if( _currentPage == 0)
			prevPageRef = StringDecoder.decode("");
		else
			prevPageRef = controller + StringDecoder.decode("") + ( _currentPage - 1) + StringDecoder.decode("");
		
		// Limit maximum number of pages to display
		int _limit = 10;
		int startAt = 0;	// Index of first page
		if( _currentPage <= _limit / 2)
			startAt = 0;
		else
			startAt = _currentPage - ( _limit / 2);
		
		sb = new StringBuffer(4096);
		sb.append( pageRef).append( StringDecoder.decode("")).append( prevPageRef);
		
		for( int index = startAt; index < ( startAt + _limit); index++) {
			sb.append( " ");
			if( index > maxPage) {
				sb.append( index + 1);
			} else {
				sb.append( controller);
				sb.append( StringDecoder.decode(""));
				sb.append( index);
				sb.append( StringDecoder.decode("")).append( index + 1).append( StringDecoder.decode(""));
			}
		}
		
		sb.append( " ").append( nextPageRef).append( StringDecoder.decode("")).append( lastPageRef);
		
		// Store the URL and labels in the request so that they can referenced later
		super.request.setAttribute( StringDecoder.decode(""), sb.toString());
	}
	
	/**
	 * Set parameters that will be used during rendering of the response
	 */
	protected void setDisplayAttribute() {
		// Sub-classes may override this
		super.request.setAttribute( StringDecoder.decode(""), StringDecoder.decode(""));
	}
	/**
	 * Display the list of templates available on the server
	 */
	protected void displayTemplates(String prefix) {
		List allImages = null;
		
		StringDecoder.decode("");
		// Obtain parameters from the request 
		String refPage = request.getParameter( "");
		String filter = request.getParameter( StringDecoder.decode(""));
		int currentPage = 0;
		
		if( refPage != null && FileUtil.isNumeric( refPage)) {
			currentPage = Integer.parseInt( refPage);
		}
		
		String key = filter;
		if( key == null) {
			// Check if the key is stored in a session attribute
			key = ( String)request.getSession().getAttribute( StringDecoder.decode(""));
			if( key == null)
				key = StringDecoder.decode("");
		}
		
		if( key.equals( StringDecoder.decode("")))
			// Get all the templates from the repository. Use this when the key
			// is not set or filter is not requested.
			allImages = TemplateRegistry.getInstance().templatesWithPrefix( prefix);
		else
			// Get templates that match the given key
			allImages = TemplateRegistry.getInstance().templatesByKeyWithPrefix(prefix, key);

		// Store the key in the session. This is to be
		// used later if there are multiple pages in the response
		super.request.getSession().setAttribute( StringDecoder.decode(""), key);
				
		// Get the subset to be displayed in this page
		int maxImages = allImages.size();
		int maxPage = maxImages / IMAGES_PER_PAGE;
		if( currentPage > maxPage)
			currentPage = maxPage;
		
		// How many templates to display?
		List imagesForThisPage = new ArrayList( DisplayExistingTemplate.IMAGES_PER_PAGE);
		
		// Copy a batch of images into imagesForThisPage to be displayed on this
		// page
		int startIndex = currentPage * DisplayExistingTemplate.IMAGES_PER_PAGE;
		int counter = 0;
		while( counter < DisplayExistingTemplate.IMAGES_PER_PAGE 
				&& startIndex < allImages.size()) {
			SiteTemplate nae = ( SiteTemplate)allImages.get( startIndex);
			LoggingFW.log(20000,this, StringDecoder.decode("")+ nae.getTemplateName());
			
			startIndex++;
			imagesForThisPage.add( nae);
			counter++;
		}

		// List of keys for the selection box
		String keyList = TemplateRegistry.getInstance().buildKeyListing( key == null ? "" : key);
		super.request.setAttribute( StringDecoder.decode(""), keyList);

		// URL for adding a new template
		super.request.setAttribute( StringDecoder.decode(""), this.worker.getCommandName());
		
		super.request.setAttribute( "", imagesForThisPage);
		
		// Set attribute needed for the display
		setDisplayAttribute();
		
		// Set attribute needed for tiling the templates on screen
		setPageNavigation( currentPage, maxPage, allImages.size());
		
		super.request.setAttribute( StringDecoder.decode(""), StringDecoder.decode(""));
		dispatchToJsp( StringDecoder.decode(""));
	}
}
