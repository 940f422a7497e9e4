package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.db.DomainsCursor;
import com.velronia.sradef.db.ExDOMAINS;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.sradef.util.HostSettings;
import com.velronia.sradef.util.RequestHelper;
import com.velronia.sradef.util.SiteManager;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.StringDecoder;

/**
 * Manages list of hostnames that are pointing to this site. 
 * 
 * Use cases:
 * 		Display the hostnames that are registered by the site maintainer.
 * 		Add a new hostname that can be used to get to the site
 * 		Remove an approved host name
 * 
 *
 */
public class HostNameManagement extends BaseRequestHandler {

	private static int minHostNames = 3;   // If the current user presides over less than this number, display the number of domains

	private void saveHostName() {
		
		String siteNamePrefix = SiteManager.getInstance().getSiteName( request);
		String hostname = request.getParameter( StringDecoder.d(""));
		if ( hostname == null || hostname.isEmpty()) {
			this.listHostNames();
			return;
		}

		String S = siteNamePrefix != null && !siteNamePrefix.isEmpty() ? siteNamePrefix : request.getParameter( StringDecoder.d(""));
		ExDOMAINS de = new ExDOMAINS( this.dbConnection);
		de.setCREATEDON( new Timestamp( System.currentTimeMillis()));
		de.setHOSTNAME( hostname);
		de.setSITENAME( S);
		de.insert();
		this.listHostNames();
	}
	
	/**
	 * Retrieve and display a list of hostnames that are pointing to this site. 
	 * Without a site name prefix, all hostnames are listed.
	 */
	private void listHostNames() {
		
		String siteNamePrefix = SiteManager.getInstance().getSiteName( request);
		siteNamePrefix = siteNamePrefix == null ? "" : siteNamePrefix; 
   
		// Retrieve a list of all these domains
		DomainsCursor hostCursor = new DomainsCursor( this.dbConnection);
		final int size;
		try {
			size = ( siteNamePrefix.isEmpty() ) ? hostCursor.countAll() : hostCursor.countWhere( StringDecoder.d("") + siteNamePrefix + "");
		} catch ( SQLException sX) {
			LoggingFW.log(40000, this, sX.getMessage(), sX);
			this.displayInternalServerError();
			return;
		}

		List<String> allHostnames = new ArrayList<>();
		if ( size > 0) {
			do {
				ExDOMAINS d = hostCursor.fetch();
				if ( !siteNamePrefix.isEmpty()) {
					if ( d.getHOSTNAME() != null) {
						if ( d.getHOSTNAME().toLowerCase().endsWith( HostSettings.getInstance().getHostSuffix().toLowerCase())) 
							continue;	
						allHostnames.add(  d.getHOSTNAME().toLowerCase());
					}
				} else
					allHostnames.add(  d.getHOSTNAME().toLowerCase());
				
			} while ( hostCursor.hasNext());
		}
		Collections.sort( allHostnames);
		
		boolean displayNumberOfHostNames = false;
		if ( siteNamePrefix.isEmpty() || allHostnames.size() < minHostNames)
			displayNumberOfHostNames = true;
		
		request.setAttribute( StringDecoder.d(""), allHostnames);
		request.setAttribute( StringDecoder.d(""), siteNamePrefix.isEmpty());
		request.setAttribute( StringDecoder.d(""), displayNumberOfHostNames);
		request.setAttribute( StringDecoder.d(""), minHostNames);
		request.setAttribute( StringDecoder.d(""), siteNamePrefix + StringDecoder.d("") + HostSettings.getInstance().getHostSuffix());
		if ( siteNamePrefix != null && !siteNamePrefix.isEmpty())
			request.setAttribute( StringDecoder.d(""), siteNamePrefix);
		else
			request.setAttribute( StringDecoder.d(""), StringDecoder.d(""));
		dispatchToJsp( StringDecoder.d(""));
	}

	@Override
	public boolean handle() {
		String action = request.getParameter( StringDecoder.d(""));
		RequestHelper.setFlashMessage( request, StringDecoder.d(""));
		if ( action == null || action.isEmpty())
			this.listHostNames();
		else if ( action.equals( StringDecoder.d("")))
			saveHostName();
		else if ( action.equals( StringDecoder.d("")))
			deleteHostName();
		else
			displayError( StringDecoder.d(""), StringDecoder.d(""));
		return true;
	}

	private void deleteHostName() {

		target:
		{
			String siteNamePrefix = SiteManager.getInstance().getSiteName( request);
			String theHostName = request.getParameter( StringDecoder.d(""));
			if ( theHostName == null || theHostName.isEmpty())
				break target;

			try {
				if ( siteNamePrefix != null && !siteNamePrefix.isEmpty()) {
					ExDOMAINS de = new ExDOMAINS( this.dbConnection);
					if ( de.fetchBySiteNameAndHost(  siteNamePrefix, theHostName)) 
						de.delete();
					break target;
				}

				DomainsCursor hostCursor = new DomainsCursor( this.dbConnection);
				//  We are working on the main site
				String where = StringDecoder.d("") + theHostName + "";
				int size = hostCursor.countWhere( where);
				if ( size > 0) {
					do {
						ExDOMAINS d = hostCursor.fetch();
						d.delete();
					} while ( hostCursor.hasNext());
				}
			} catch ( SQLException sX) {
				LoggingFW.log(40000, this, sX.getMessage(), sX);
			}
		}
		listHostNames();  // Redisplay the list of hostnames
		return;
	}
	
}
