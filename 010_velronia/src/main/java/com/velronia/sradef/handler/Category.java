package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.db.ExCATEGORY;
import com.velronia.sradef.db.TreeTextExporter;
import com.velronia.sradef.servlet.helper.PageHandler;
import com.velronia.sradef.util.SiteContext;
import com.velronia.sradef.util.TemplateRenderer;

import java.sql.SQLException;

import unnamed.StringDecoder;

public class Category extends PageHandler {

	/**
	 * Displays the category tree
	 * @param siteName name of the current site
	 */
	private void showCategories( String siteName ) {

		// Build the category tree
		TreeTextExporter cc = new TreeTextExporter( dbConnection );
		request.setAttribute(StringDecoder.decode(""), cc.exportTree( siteName ) );
		
		// If the count is positive, the exporter is added to the request as well
		try {
			StringBuffer query = new StringBuffer( TemplateRenderer.formatNonEmpty(siteName) + StringDecoder.decode(""));
			int x = cc.countRows(query.toString());
			if ( x > 0 ) {
				request.setAttribute(StringDecoder.decode(""), cc);
			}
		}
		catch( SQLException se ){
			// Log it and stop
			LoggingFW.log(40000, this, se.getMessage(), se);
			displayInternalServerError();
			return; 
		}
		
		// Get the other values handy
		request.setAttribute( StringDecoder.decode(""), StringDecoder.decode("") ); 

		// Let the JSP render the form
		dispatchToJsp( StringDecoder.decode("") );
		
	}

	
	/**
	 * Updates category
	 * @param siteName name of the current site
	 */
	private void updateCategory( String siteName ) {
		
		String description = request.getParameter( StringDecoder.decode("") ) ; 
		if ( description == null || description.isEmpty() ) {
			displayError( StringDecoder.decode(""), StringDecoder.decode("") ); 
			return; 
		}
		
		// Create a category object
		ExCATEGORY category = new ExCATEGORY(this.dbConnection);

		// Update the category
		try {
			if ( category.fetchByPk(new Integer(request.getParameter(StringDecoder.decode(""))))){  // DATABASE FETCH
				// Change name and update
				category.setDESCRIPTION( description ); 
				category.post(); 
			}
		} catch ( NumberFormatException nfe ) {
			LoggingFW.log( 40000, this, nfe.getMessage(), nfe ); 
			displayInternalServerError(); 
		} catch (SQLException e) {
			LoggingFW.log( 40000, this, e.getMessage(), e ); 
			displayInternalServerError(); 
		}
		
		// Show list of categories
		showCategories( siteName ); 
		
	}

	
	/**
	 * Adds new category to the table
	 * @param siteName name of the current site
	 */
	private void addCategory( String siteName ) {

		String description, strParentCategory ;
		int parentId ;
		ExCATEGORY category, newcat;
		
		// Read the categories
		description = request.getParameter( StringDecoder.decode("") ); 
		strParentCategory = request.getParameter( StringDecoder.decode("") ) ;

		// Find the parent id by a quick conversion
		try{
			parentId = Integer.parseInt( strParentCategory ) ;
		}
		catch( Exception e ){
			displayError( StringDecoder.decode(""), StringDecoder.decode("") ); 
			return; 
		}

		// Create a category object
		category = new ExCATEGORY(dbConnection);

		// Build the parent tree
		String parentTree;
		try{
			// Do we have a parent
			if ( parentId >= 0 ){

				// Get the parent from database
				if ( category.fetchByPk(new Integer(parentId) ) == false ) {  // DATABASE FETCH
					displayError( StringDecoder.decode(""), StringDecoder.decode("") );
					return; 
				}
				
				// Found the parent. Append current parent to the parent tree
				parentTree = category.getPARENTTREE() + StringDecoder.decode("") + category.getCATID().toString() ;
			}
			
			// we do not have a parent. This the top of the tree. 
			else{
				parentTree = "" ;
			}

			// Create a new category object and set its attributes
			newcat = new ExCATEGORY( dbConnection ); 
			newcat.setDESCRIPTION( description );
			newcat.setPARENTID( parentId );
			newcat.setPARENTTREE( parentTree );

			// Set the site name only if supplied, then insert
			if ( siteName != null && siteName.length() > 0 ) {
				newcat.setSITENAME( siteName ); 
				newcat.insert();
			}
			else {
				newcat.setSITENAME( null ); 
				newcat.insert();
			}
		}
		catch( SQLException se ){
			LoggingFW.log(40000, this, StringDecoder.decode("") ,se);
		}

		// Show list of categories
		showCategories( siteName ); 

	}

	
	/**
	 * Deletes category from the table
	 * @param siteName name of the current site
	 */
	private void deleteCategory( String siteName ) {

		int id = Integer.parseInt(request.getParameter( StringDecoder.decode("") )); 
		
		// Find entry for this category and delete it
		ExCATEGORY category = new ExCATEGORY(dbConnection);
		try {
			// Find the category
			if ( category.fetchByPk(new Integer(id) )){  // DATABASE FETCH
				// Category has been found. Delete away.
				category.delete(); 
			}
			
			// Show list of categories
			showCategories( siteName ); 

		}
		catch ( SQLException se ) {
			LoggingFW.log( 40000, this, se.getMessage(), se );
			displayInternalServerError(); 
		}
		
	}

	
	/**
	 * Displays the page to enter in new categories
	 */
	private void showForm() {
		dispatchToJsp( StringDecoder.decode("") ); 
	}
	
	
	/**
	 * Overriding parent's 'handle' method
	 */
	@Override
	public boolean handle(){
		
		// Without an action, the categories are displayed
		String action = request.getParameter( StringDecoder.decode("") );
		String siteName = SiteContext.getInstance().getSiteName(request); 
		
		if ( (action == null) || action.equals( StringDecoder.decode("") ) ) {
			showCategories( siteName ); 
		}
		
		// Add category
		else if ( action.equals( StringDecoder.decode("") ) ) {
			addCategory(siteName);
		}
		
		// Show form
		else if ( action.equals( StringDecoder.decode("") ) ) {
			showForm(); 
		}
		
		// Delete category
		else if ( action.equals( StringDecoder.decode("") ) ) {
			deleteCategory(siteName); 
		}

		// Update the category name
		else if ( action.equals(StringDecoder.decode("")) ) {
			updateCategory( siteName ); 
		}
		
		else {
			return false; 
		}
		
		// Reached here? We assume success
		return true;  
		
	}
	
	
}
