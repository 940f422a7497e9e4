package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.db.ExCATEGORY;
import com.velronia.sradef.db.TreeStringBuilder;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.sradef.util.PageRenderer;
import com.velronia.sradef.util.SiteTemplates;

import java.sql.SQLException;

import unnamed.StringDecoder;

/**
 *
 * Category Action
 *   Implements the following Actions
 * 	 1. Show category form
 * 	 2. Adds a category
 * 	 3. Modifies a category
 * 	 4. Shows a list of available categories
 * 	 5. Delete a category
 * 	
 */

public class Category extends BaseRequestHandler {



	private void updateCategory (String siteName) {
		ExCATEGORY category;
		String description;
		
		if ( 	(description = request.getParameter(StringDecoder.decode(""))) == null ||
				description.isEmpty() == true) {
			displayError (StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}
		
		/**
		 * Get the category information from the database
		 */
		category = new ExCATEGORY(dbConnection);
		try {
			String catId = request.getParameter(StringDecoder.decode(""));
			if (category.fetchByPk(new Integer(catId)))
			{
				/**
				 * First update the attributes of the row
				 */
				category.setDESCRIPTION(description);
				
				/**
				 * Save this row
				 */
				category.post();
			}
		}
		catch (NumberFormatException nfe) {
			LoggingFW.log(40000, this, nfe.getMessage(), nfe);
			displayInternalServerError();
		}
		catch (SQLException se){
			LoggingFW.log(40000, this, se.getMessage(), se);
			displayInternalServerError();
		}
		listCategories (siteName);
	}
	
	/**
	 * Adds a new category and returns a reloaded category list
	 * @param siteName
	 */
	private void addCategory ( String siteName) {
		
		/*
		 * The user wants to add a category.
		 * 1. Retrieve the values from the request
		 * 2. Save the new category to the database
		 * 3. Display the updated values
		 */ 
		String description = request.getParameter(StringDecoder.decode(""));
		String parentId = request.getParameter(StringDecoder.decode(""));
		int parentIdInt;
		try {
			parentIdInt = Integer.parseInt( parentId );
		}
		catch (Exception ex) {
			displayError (StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}
		
		ExCATEGORY category = new ExCATEGORY (dbConnection);
		try {
			String parentTree = "";
			if (parentIdInt >= 0) {
				/**
				 * Make sure that the parent specified exists
				 */
				if (category.fetchByPk(new Integer(parentIdInt)) == false) {
					/**
					 * We did not find the parent
					 */
					displayError (StringDecoder.decode(""),
							StringDecoder.decode(""));
					return;
				}
				
				parentTree = category.getPARENTTREE() + StringDecoder.decode("") + category.getCATID().toString();
			}
			
			ExCATEGORY newCategory = new ExCATEGORY (dbConnection);
			newCategory.setDESCRIPTION ( description);
			newCategory.setPARENTID(parentIdInt);
			newCategory.setPARENTTREE (parentTree);
			if (siteName != null && siteName.length() > 0) {
				newCategory.setSITENAME(siteName);
			}
			else {
				newCategory.setSITENAME(null);
			}
			newCategory.insert ();
		} catch (SQLException se) {
			LoggingFW.log(
					40000,
					this,
					StringDecoder.decode(""),
					se);
		}
		
		/*
		 * Redisplay a reloaded category list
		 */
		listCategories(siteName);
	}
	
	
	
	/**
	 * Displays a form to capture information
	 */
	private void showAddForm () {
		dispatchToJsp(StringDecoder.decode(""));
	}
	
	/**
	 * Builds the category tree and returns it to the client 
	 * @param siteName
	 */
	private void listCategories (String siteName) {

		TreeStringBuilder tsb = new TreeStringBuilder(dbConnection);
		request.setAttribute(StringDecoder.decode(""), tsb.buildTree(siteName));

		/**
		 * Check if any records exists. If so pass the builder.
		 */
		String siteName1 = PageRenderer.normalizeOrEmpty (siteName ) + 
							StringDecoder.decode("");
		try {
			int count = tsb.countChildren(siteName1);
			if (count > 0) {
				request.setAttribute(StringDecoder.decode(""), tsb);
			}
		} catch (SQLException se) {
			LoggingFW.log(40000, this, se.getMessage(), se);
			
			displayInternalServerError();

			return;
		}
		
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));

		dispatchToJsp(StringDecoder.decode(""));
	}
	
	
	private void deleteCategory(String siteName) {
		int catId = Integer.parseInt(request.getParameter(StringDecoder.decode("")));
		
		ExCATEGORY category = new ExCATEGORY(dbConnection);
		
		try {
			if (category.fetchByPk(new Integer(catId)) == true) {
				/**
				 * Delete the row
				 */
				category.delete();
			}
			
			/**
			 * Now we can reload the list
			 */
			listCategories (siteName);
		} catch (SQLException se) {
			LoggingFW.log(40000, this, se.getMessage(), se);
			displayInternalServerError();

			return;
		}
	}


	@Override
	public boolean handle() {
		String action = request.getParameter(StringDecoder.decode(""));
		String siteName = SiteTemplates.getInstance().getSiteName( request );
		
		/**
		 * All actions (except for List) continue to come through here.
		 * However, the intent of the actions (add, delete) is to inject data
		 * into the database but the user should still be viewing the category 
		 * page of his virtual site.
		 */
			if (action == null || action.equals(StringDecoder.decode("")) == true) {
				listCategories (siteName);
				return true; // We have handled the request
			}
			
			if (action.equals(StringDecoder.decode("")) == true) {
				addCategory ( siteName);
				return true; // we have handled the request
			}
			
			if (action.equals(StringDecoder.decode("")) == true) {
				showAddForm();
				return true; // we have handled the request
			}
			
			if (action.equals(StringDecoder.decode("")) == true) {
				deleteCategory (siteName);
				return true;
			}
			
			if (action.equals(StringDecoder.decode("")) == true) {
				updateCategory (siteName);
				return true;
			}

			return false;
	}
	
}
