/*
 * Handles category requests for the current site. handle reads the action parameter and the site
 * name, then routes to listing, adding, the input form, deleting or updating. Any unmatched action
 * returns false, so the caller sees the request as not handled. Adding, updating and deleting each
 * change an ExCATEGORY row and then end in listCategories, which puts the full tree and a loaded
 * DomainTree on the request and forwards to a JSP. A child keeps its parent id plus a parent-tree
 * path made from the parent's own path and id.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.db.DomainTree;
import com.velronia.sradef.db.ExCATEGORY;
import com.velronia.sradef.servlet.helper.ServletHelperBase;
import com.velronia.sradef.util.PageIncludeProcessor;
import com.velronia.sradef.util.SiteManager;

import java.sql.SQLException;

import unnamed.StringDecoder;

/**
 * Handles the category operations.
 */
public class Category extends ServletHelperBase {

	private void displayForm() {
		dispatchToJsp( StringDecoder.decode( "" ) );
	}

	@Override
	public boolean handle() {
		String		action	= request.getParameter( StringDecoder.decode( "" ) );
		String		siteId 	= SiteManager.getInstance().getSiteName( request );

		// A missing action and one specific action value both list, so listing is the default
		// view.
		if ( action  == null 							||
			 action.equals( StringDecoder.decode( "" ) ) 	) {
				listCategories( siteId );
		} else if ( action.equals( StringDecoder.decode( "" ) )	) {
			addCategory( siteId );
		} else if ( action.equals( StringDecoder.decode( "" ) )	) {
			displayForm();
		} else if ( action.equals( StringDecoder.decode( "" ) )	) {
			deleteCategory( siteId );
		} else if ( action.equals( StringDecoder.decode( "" ) ) ) {
			updateCategory( siteId );
		} else {
			// Any action not matched above is left unhandled and reported to the caller as false.
			return false;
		}

		return true;
	}

	/**
	 * Lists categories which belong to a site
	 * 
	 * @param siteId site name
	 */
	private void listCategories( String siteId ) {
		String temp;
		DomainTree dt = new DomainTree( dbConnection );
		// The full tree is set before the query, so it stays on the request even when loadTree
		// fails and the error page is shown instead.
		request.setAttribute( StringDecoder.decode( "" ) , dt.getFullTree( siteId )	);

		try {
			// The tree key is the normalized site name plus a fixed suffix; the DomainTree
			// attribute is set only when loadTree reports a positive count, so an empty tree
			// leaves it absent.
			temp = PageIncludeProcessor.normalizeValue( siteId ) + StringDecoder.decode( "" );
			if ( dt.loadTree( temp ) > 0 ) {
				request.setAttribute( StringDecoder.decode( "" ) , dt			);	// do not change
			} 
		} catch ( SQLException e ) {
			LoggingFW.log( 40000, this, e.getMessage(), e );
			displayInternalServerError();
			return;
		}

		request.setAttribute( StringDecoder.decode( "" ) , StringDecoder.decode( "" )					);	// do not change
		dispatchToJsp( StringDecoder.decode( "" ) );
	}

	/**
	 * Updates categories
	 * 
	 * @param siteId site name
	 */
	private void updateCategory( String siteId ) {
		String description = request.getParameter( StringDecoder.decode( "" ) );
		// A null or empty description stops the update before any database access.
		if ( description == null || description.isEmpty()) {
			displayError( StringDecoder.decode( "" ) , StringDecoder.decode( "" ) );
			return;
		}

		ExCATEGORY existingCategory = new ExCATEGORY( dbConnection );

		try {
			// A missing or non-numeric id throws NumberFormatException, which is caught below; if
			// no row has that key, nothing is changed and the list is shown as is.
			int id = Integer.parseInt( request.getParameter( StringDecoder.decode( "" ) ) );
			if ( existingCategory.fetchByPk( new Integer( id )) ) {
				existingCategory.setDESCRIPTION( description );
				existingCategory.post();
			}
		} catch ( NumberFormatException e ) {
			LoggingFW.log( 40000, this, e.getMessage(), e );
			displayInternalServerError();
		} catch ( SQLException e ) {
			LoggingFW.log( 40000, this, e.getMessage(), e );
			displayInternalServerError();
		}

		listCategories( siteId );
	}

	/**
	 * Deletes a category
	 * 
	 * @param siteId site name
	 */
	private void deleteCategory( String siteId ) {
		// The id is parsed outside the try block, so a missing or non-numeric id throws
		// NumberFormatException out of this method rather than reaching the SQL handler.
		int id = Integer.parseInt( request.getParameter( StringDecoder.decode( "" ) ));

		ExCATEGORY existingCategory = new ExCATEGORY( dbConnection );

		try {
			if ( existingCategory.fetchByPk( new Integer( id )) ) {
				existingCategory.delete();
			}
			listCategories( siteId );
		} catch ( SQLException e ) {
			LoggingFW.log( 40000, this, e.getMessage(), e );
			displayInternalServerError();
			return;
		}

		return;
	}

	/**
	 * Adds a category
	 * 
	 * @param siteId site name
	 */
	private void addCategory( String siteId ) {
		String description = request.getParameter( StringDecoder.decode( "" ) );
		String idStr = request.getParameter( StringDecoder.decode( "" ) );
		int id;
		// Stays empty for a top-level category, where no parent is looked up.
		String parentTree = "";

		try {
			// Any failure, whether a null or a non-numeric id, shows the error page and inserts
			// nothing.
			id = Integer.parseInt( idStr );
		} catch ( Exception e ) {
			displayError( StringDecoder.decode( "" ) , StringDecoder.decode( "" ) );
			return;
		}

		ExCATEGORY exCATEGORY = new ExCATEGORY( dbConnection );

		try {
			// A negative id means no parent: the lookup is skipped, parentTree stays empty, and
			// the negative id itself is stored as PARENTID. For a parent whose CATID is 7, the new
			// path is that parent's PARENTTREE, then a separator, then 7.
			if ( id >= 0 ) {
				if ( !exCATEGORY.fetchByPk( new Integer( id ))) {
					displayError( StringDecoder.decode( "" ) , StringDecoder.decode( "" ) );
					return;
				}
				parentTree = exCATEGORY.getPARENTTREE() + StringDecoder.decode( "" ) + exCATEGORY.getCATID().toString();
			}

			// A fresh object is used so the insert does not carry over the fetched parent's
			// fields, such as its key.
			exCATEGORY = new ExCATEGORY( dbConnection );
			exCATEGORY.setDESCRIPTION( description );
			exCATEGORY.setPARENTID( id );
			exCATEGORY.setPARENTTREE( parentTree );
			
			// An empty site name is stored as null instead of an empty string.
			if ( siteId == null || siteId.length() <= 0 ) {
				exCATEGORY.setSITENAME( null );
			} else {
				exCATEGORY.setSITENAME( siteId );
			}
			
			exCATEGORY.insert();

		} catch ( SQLException e ) {
			// An insert failure is only logged; the list is still shown afterwards.
			LoggingFW.log( 40000, this, StringDecoder.decode( "" ), e );
		}

		listCategories( siteId );
	}
}
