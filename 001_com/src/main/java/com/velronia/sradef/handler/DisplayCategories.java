/*
 * Shows a category and the tree below it. handle reads the id and the level, using a default level
 * when none is given. The id is resolved either as a numeric primary key or, when it is not
 * numeric, by a name lookup scoped to the host's site. listCategoryTree then fills a list through
 * PageIncludeProcessor, puts the description, the list and the category HTML on the request, and
 * forwards to a JSP.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.ExCATEGORY;
import com.velronia.sradef.servlet.helper.ServletHelperBase;
import com.velronia.sradef.util.PageIncludeProcessor;
import com.velronia.sradef.backup.WebSiteManager;

import java.sql.SQLException;
import java.util.ArrayList;

import unnamed.StringDecoder;

/**
 * Displays all categories
 */
public class DisplayCategories  extends ServletHelperBase {

	@Override
	public boolean handle() {
		String id = request.getParameter( StringDecoder.decode( "" ) );
		String level = request.getParameter( StringDecoder.decode( "" ) );
		if ( level == null ) { level = StringDecoder.decode( "" ); }

		resolveCategory( id, level );

		return true;
	}

	private void listCategoryTree( ExCATEGORY category, int level, String siteName, String id ) {
		ArrayList categoryList = new ArrayList<>( 100 );

		// A null category with a non-empty id means nothing matched, so an empty list and an empty
		// description are shown instead of an error. An empty id that finds nothing reaches the
		// full tree load with a null category.
		if ( category == null && id != null && id.length() > 0 ) { // Invalid input
			request.setAttribute( StringDecoder.decode( "" ) , categoryList  );
			request.setAttribute( StringDecoder.decode( "" ) , "" );   

			dispatchToJsp( StringDecoder.decode( "" ) );
			return;
		}

		PageIncludeProcessor pip = new PageIncludeProcessor();
		// A false result from the tree load ends the request with the internal error page.
		if ( !pip.loadCategoryTree( dbConnection, categoryList, category, level, siteName, id  )) {
			displayInternalServerError();
			return;
		}

		if ( category == null )    	request.setAttribute( StringDecoder.decode( "" ) , ""			);	// do not change
		else                     	request.setAttribute( StringDecoder.decode( "" ) , category.getDESCRIPTION()	);	// do not change
		
		request.setAttribute( StringDecoder.decode( "" ) , categoryList );

		String categoryStr = pip.buildCategoryHtml( dbConnection, category, id, siteName );
		request.setAttribute( StringDecoder.decode( "" ) , categoryStr );

		dispatchToJsp( StringDecoder.decode( "" ) );
	}

	/**
	 *
	 * @param id category id or name
	 * @param level level number as text
	 */
	private void resolveCategory( String id, String level ) {
		ExCATEGORY category = null;
		int levelNum = 0;

		try {
			// The level is checked before the id, so a bad level is reported even when the id is
			// also missing.
			levelNum = Integer.parseInt( level );
		} catch ( NumberFormatException e ) {
			displayError( StringDecoder.decode( "" ), StringDecoder.decode( "" ) );
			return;
		}

		if ( id == null ) {
			displayError( StringDecoder.decode( "" ), StringDecoder.decode( "" ) );
			return;
		}

		String siteName = null;
		// Only host-based setups scope the lookup to a site; an empty site id is treated the same
		// as no site name.
		if ( StaticConfig.getInstance().isHostBased()) {
			siteName = WebSiteManager.getInstance().getSiteId( request );
			if ( siteName.length() == 0 ) {
				siteName = null;
			}
		}

		try {
			// For example, "12" is fetched by primary key 12 and becomes null if no row matches,
			// while "news" throws NumberFormatException and is looked up by name instead.
			int int_id = Integer.parseInt( id );
			category = new ExCATEGORY( dbConnection );

			if ( !category.fetchByPk( int_id ))
				category = null;
		} catch ( NumberFormatException nfe ) {
			PageIncludeProcessor pip = new PageIncludeProcessor();
			category = pip.findCategory( dbConnection, id, siteName );

		} catch ( SQLException e ) {
			LoggingFW.log( 40000, this, e.getMessage(), e );
			displayInternalServerError();
			return;
		}

		listCategoryTree( category, levelNum, siteName, id );
	}
}
