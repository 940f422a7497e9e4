/*
 * Lists the pages of a site, filtered by an operation. The operation comes from the request, then
 * from the session, then from a default, and it is written back to the session so later requests
 * without the parameter reuse it. The site name, which is the normalized host site id or a fixed
 * value, plus an operation-specific suffix is passed to loadWhere. The result is placed on the
 * request for the JSP.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.QueryResultList;
import com.velronia.sradef.servlet.helper.ServletHelperBase;
import com.velronia.sradef.util.PageIncludeProcessor;
import com.velronia.sradef.backup.WebSiteManager;

import java.sql.SQLException;

import unnamed.StringDecoder;

/**
 * Displays all pages of a site
 */
public class DisplayExistingPageList extends ServletHelperBase {

	private static final String	emptyValue	= "";	// do not change

	@Override
	public boolean handle() {
		String operation = request.getParameter(  StringDecoder.decode( "" ) );

		QueryResultList qr = new QueryResultList( dbConnection );

		String siteName;

		if ( StaticConfig.getInstance().isHostBased() ) {
			siteName = PageIncludeProcessor.normalizeValue( WebSiteManager.getInstance().getSiteId( request ));
		} else {
			siteName = StringDecoder.decode( "" );
		}

		try {
			if ( operation == null ) {
				// This is read under the same session key that is written just below.
				operation = (String) request.getSession().getAttribute( "" );
				if ( operation == null ) operation = StringDecoder.decode( "" );
			}

			request.getSession().setAttribute( "" , operation );  // Store in the session

			if ( operation.equals( StringDecoder.decode( "" ) ) ) {
				qr.loadWhere( siteName + StringDecoder.decode( "" ) );
			} else if ( operation.equals( StringDecoder.decode( "" ) ) ) {
				qr.loadWhere( siteName + StringDecoder.decode( "" )  );  // do not change
			} else if ( operation.equals( StringDecoder.decode( "" ) ) ) {
				qr.loadWhere( siteName + StringDecoder.decode( "" )  );  // do not change
			} else {
				qr.loadWhere( siteName + StringDecoder.decode( "" )  );  // do not change
			}
		} catch ( SQLException e ) {
			// A query failure shows the error page but still reports the request as handled.
			LoggingFW.log( 40000, this, e.getMessage(), e  );
			displayInternalServerError();
			return true;
		}

		request.setAttribute( StringDecoder.decode( "" ) , qr  );  // do not change
		dispatchToJsp( StringDecoder.decode( "" ) );	 // do not change
		return true;
	}
}
