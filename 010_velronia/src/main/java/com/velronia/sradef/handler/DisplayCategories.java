package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.ExCATEGORY;
import com.velronia.sradef.servlet.helper.PageHandler;
import com.velronia.sradef.util.SiteContext;
import com.velronia.sradef.util.TemplateRenderer;

import java.sql.SQLException;
import java.util.ArrayList;

import unnamed.StringDecoder;

public class DisplayCategories extends PageHandler {
		
	/**
	 * Displays the list of categories
	 */
	private void displayCategoryList( ExCATEGORY c, int containerPage, String siteName, String ACCESSKEY ) {
		
		// Create a list for the categories
		ArrayList list = new ArrayList(100); 
		
		// Do we have the category object? 
		if ( c == null && ACCESSKEY != null && ACCESSKEY.length() > 0 ){
			request.setAttribute(StringDecoder.decode(""), list); 
			request.setAttribute(StringDecoder.decode(""), "" ); 
			dispatchToJsp( StringDecoder.decode("") );
			return; 
		}

		// Get the list of categories
		TemplateRenderer mci = new TemplateRenderer(); 
		if ( mci.populateCategoryList( dbConnection, list, c, containerPage, siteName, ACCESSKEY ) == false ) {
			displayInternalServerError(); 
			return; 
		}	
		
		// Display Category Name
		if ( c == null ) {
			request.setAttribute(StringDecoder.decode(""), "" ); 
		}
		else {
			request.setAttribute(StringDecoder.decode(""), c.getDESCRIPTION() ); 
		}
		
		// Display the list
		request.setAttribute(StringDecoder.decode(""), list); 
		
		// Display tree
		String tree = mci.buildCategoryTree( dbConnection, c, ACCESSKEY, siteName );
		request.setAttribute(StringDecoder.decode(""), tree );
		
		// Success
		dispatchToJsp( StringDecoder.decode("") );

	}

	
	/**
	 * Main 'handle' function
	 */
	@Override
	public boolean handle() {
		
		// Get the parameter
		String categoryContainer = request.getParameter( StringDecoder.decode("") ) ;
		String ACCESSKEY = request.getParameter( StringDecoder.decode("") ) ;
		if ( ACCESSKEY == null ) {
			ACCESSKEY = StringDecoder.decode(""); 
		}
		
		// Go
		showCategoriesFor(categoryContainer, ACCESSKEY ); 
		
		// Success
		return true; 
		
	}
	
	
	/**
	 * Finds the category by id or key and displays its list.
	 */
	private void showCategoriesFor( String ACCESSKEY, String containerPageStr ) {
		
		int containerPage; 
		try {
			containerPage = Integer.parseInt(containerPageStr); 
		}
		catch ( NumberFormatException nfe ){
			displayError( StringDecoder.decode(""), StringDecoder.decode("") ); 
			return; 
		}

		// Let's validate the parameters
		if ( ACCESSKEY == null ) {
			displayError( StringDecoder.decode(""), StringDecoder.decode("") ); 
			return; 
		}
		
		// Get the name of the current site. This will be used below for criteria to database to retrieve records. 
		// If there is no site name, null is used. 
		String siteName = null; 
		if ( StaticConfig.getInstance().isHostBased() ) {
			siteName = SiteContext.getInstance().getSiteName(request); 
			if ( siteName.length() == 0 ) {
				siteName = null;
			}
		}
		
		// Find category.
		ExCATEGORY category; 
		try{
			int catId = Integer.parseInt(ACCESSKEY); 
			category = new ExCATEGORY( dbConnection ); 
			if ( category.fetchByPk(catId) == false ){
				category = null;
			}
		}catch( NumberFormatException e1 ){
			TemplateRenderer renderer = new TemplateRenderer(); 
			category = renderer.findCategory( dbConnection, ACCESSKEY, siteName  );
		}catch( SQLException se ){
			LoggingFW.log( 40000, this, se.getMessage(), se );
			displayInternalServerError(); 
			return; 
		}
		
		// So far so good. Display category list
		displayCategoryList( category, containerPage, siteName, ACCESSKEY );  

	}



}
