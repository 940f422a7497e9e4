package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.db.ExMAPPING;
import com.velronia.sradef.db.QueryResultList;
import com.velronia.sradef.servlet.helper.ServletHelperBase;
import com.velronia.sradef.util.PageIncludeProcessor;
import com.velronia.sradef.backup.WebSiteManager;

import java.sql.SQLException;
import java.util.List;

import unnamed.StringDecoder;

/**
 * Handles advanced options for pages
 */
public class AdvancedPageOptions extends ServletHelperBase {

	@Override
	public boolean handle() {
		String 		pageName		= request.getParameter( "" );
		String		action			= request.getParameter( StringDecoder.decode( "" ) );

		if ( action == null ) { 
			showPage( pageName );
		} else if ( action.equals( StringDecoder.decode( "" ) ) ) {
			updatePage( pageName );
		}

		return true;
	}

	private void updatePage( String pageName ) {
		if ( pageName == null ) {
			displayError( StringDecoder.decode( "" ), StringDecoder.decode( "" ) );
			return;
		}

		String siteId = WebSiteManager.getInstance().getSiteId( request );
		ExMAPPING ex = new PageIncludeProcessor().findMapping( dbConnection, pageName, siteId );
		if ( ex == null ) {
			displayError( StringDecoder.decode( "" ) , StringDecoder.decode( "" ) );
			return;
		}

		String category = request.  getParameter( StringDecoder.decode( "" ) );
		String description = request.getParameter( StringDecoder.decode( "" ) );
		String accessKey = request. getParameter( StringDecoder.decode( "" ) );

		ex.setKEYWORD( category );
		ex.setDESCRIPTION( description );
		ex.setACCESSKEY( accessKey );

		try {
			ex.post();
			request. setAttribute( StringDecoder.decode( "" ) , pageName    );
			worker.forward( StringDecoder.decode( "" ) , request, response 		);

		} catch ( SQLException e ) {
			LoggingFW.log( 40000, this, e.getMessage(), e );
			displayInternalServerError();
			return;
		}
	}

	/**
	 * Builds the selection list for the current site
	 * 
	 * @param siteName ignored; replaced by the current site name
	 */
	private void buildPageList( String siteName ) {
		siteName = WebSiteManager.getInstance().getSiteId( request );
		QueryResultList queryResult = new QueryResultList( dbConnection );

		List choices = queryResult.queryColumnValues( siteName );
		if ( choices == null || choices.size() == 0 ) {
			return;	
		}

		StringBuffer sb = new StringBuffer(512);
		sb.append( StringDecoder.decode( "" ) );
		int i = 0;
		int j;

		for ( j = i; j < choices.size(); j = ++i ) {
			if ( choices.get( i ) == null ) continue;
			sb. append( new StringBuilder( StringDecoder.decode( "" ) )	// do not change the right side string
				.append( (String) choices.get( i ) )
				.append( StringDecoder.decode( "" ) )	// do not change the right side string
				.append( (String) choices.get( i ) )
				.append( StringDecoder.decode( "" ) ).toString()	// do not change the right side string
				);
		}

		request.setAttribute( StringDecoder.decode( "" ) , sb.toString() ); // do not change the right side string
	}

	private void showPage( String pageName ) {
		if ( pageName == null ) {
			displayError( StringDecoder.decode( "" ), StringDecoder.decode( "" ) );
			return;
		}

		String siteId = WebSiteManager.getInstance().getSiteId( request );
		ExMAPPING ex = new PageIncludeProcessor().findMapping( dbConnection, pageName, siteId );
		if ( ex == null ) {
			displayError( StringDecoder.decode( "" ) , StringDecoder.decode( "" ) );
			return;
		}

		buildPageList( ex.getACCESSKEY() );
		request.setAttribute( StringDecoder.decode( "" ) , ex.getSHORTNAME()		);	// do not change any of the right side string
		request.setAttribute( StringDecoder.decode( "" ) , ex.getKEYWORD() 		);	// do not change any of the right side string
		request.setAttribute( StringDecoder.decode( "" ) , ex.getDESCRIPTION()	);	// do not change any of the right side string
		request.setAttribute( StringDecoder.decode( "" ) , ex.getACCESSKEY() 	);	// do not change any of the right side string

		dispatchToJsp( StringDecoder.decode( "" ) );
	}
}
