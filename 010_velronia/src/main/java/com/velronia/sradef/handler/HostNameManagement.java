package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.db.DomainCursor;
import com.velronia.sradef.db.ExDOMAINS;
import com.velronia.sradef.servlet.helper.PageHandler;
import com.velronia.sradef.util.AppProperties;
import com.velronia.sradef.util.RequestMessages;
import com.velronia.sradef.util.SiteSessionManager;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.StringDecoder;

/** 
 * Purpose: This handles displaying the hostname. This is to list all site names or for a specific site name. 
 * It also lets the service manager to add or remove a host name. 
 */

public class HostNameManagement extends PageHandler {


	static private int MIN_COUNT = 3;				// Minimum host name count passed to the page

	private void addHostName() {
		
		String siteName = SiteSessionManager.getInstance().getSiteName(request);

		String hostName = request.getParameter(StringDecoder.L(""));
		if(hostName == null || hostName.isEmpty()) {
			listHostNames();
			return;
		}

		if(siteName == null || siteName.isEmpty()) {
			// This is a super user
			siteName = request.getParameter(StringDecoder.L(""));
		}
		
		ExDOMAINS hosts = new ExDOMAINS( dbConnection );
		hosts.setCREATEDON( new Timestamp( System.currentTimeMillis()));
		hosts.setHOSTNAME( hostName );
		hosts.setSITENAME( siteName );
		hosts.insert();
	
		listHostNames();
	}

	private void removeHostName() {
		
		String siteName = SiteSessionManager.getInstance().getSiteName(request);
		
		String hostName = request.getParameter(StringDecoder.L(""));
		if(hostName == null || hostName.isEmpty()) {
			// HostName cannot be empty
			listHostNames();
			return;
		}
		try {
			if(siteName == null || siteName.isEmpty()) {
				// This is a super user
				// Remove every host matching the given name
				DomainCursor dc  = new DomainCursor( dbConnection );
				if(dc.countMatching(StringDecoder.L("") + hostName + "") > 0) {
					do {
						ExDOMAINS hosts = dc.current();
						hosts.delete();
					}while( dc.advance());
				}
			}else {
				// A regular site admin
				ExDOMAINS hosts = new ExDOMAINS( dbConnection );
				if(hosts.fetchBySiteNameAndHost(siteName, hostName)) {
					hosts.delete();
				}
			}
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}


		listHostNames();
	}
	/**
	 * Lists the host names of the current site, or of all sites for super users. 
	 */
	private void listHostNames() {
		String siteName = SiteSessionManager.getInstance().getSiteName(request);
		DomainCursor dc  = new DomainCursor( dbConnection );

		// For super users, wecould get the list of all SiteNames
		if(siteName == null) {
			siteName = "";
		}
		List<String>    allHostNames = null;
		try {
			allHostNames = new ArrayList<String>();
			int count = 0;
			if( siteName.isEmpty()) {
				count = dc.countAll();
			}else {
				count = dc.countMatching(StringDecoder.L("") + siteName + "");
			}
			ExDOMAINS hosts = null;
			if( count > 0) { 
				do{
					hosts = dc.current();

					if(siteName.isEmpty() == false) {
						// Site admins do not see host names under the base domain
						if(hosts.getHOSTNAME() != null) {
							if(hosts.getHOSTNAME().toLowerCase().endsWith( AppProperties.getInstance().getBaseDomain().toLowerCase())) {
								continue;
							}
							allHostNames.add( hosts.getHOSTNAME().toLowerCase() );
						}
					}else {
						allHostNames.add( hosts.getHOSTNAME().toLowerCase() );
					}
				}while( dc.advance());
			}
			Collections.sort(allHostNames);
		} catch (SQLException e) {
			LoggingFW.log(40000,this, e.getMessage(), e);
			displayInternalServerError();
			return;
		}

		// Super users can add/remove any sitename
		boolean sitenameIsEditable = siteName.isEmpty(); 
		// Host names are editable for super users, or while the site has fewer than the minimum count
		boolean hostnameIsEditable = siteName.isEmpty() || allHostNames.size() < MIN_COUNT;

		request.setAttribute(StringDecoder.L(""), allHostNames);
		request.setAttribute(StringDecoder.L(""), sitenameIsEditable );
		request.setAttribute(StringDecoder.L(""), hostnameIsEditable);
		request.setAttribute(StringDecoder.L(""), MIN_COUNT);
		request.setAttribute(StringDecoder.L(""), siteName + StringDecoder.L("") + 
				AppProperties.getInstance().getBaseDomain());
		if(siteName != null && !siteName.isEmpty()) {
			request.setAttribute(StringDecoder.L(""), siteName);
		}else {
			request.setAttribute(StringDecoder.L(""), StringDecoder.L(""));
		}
		dispatchToJsp(StringDecoder.L(""));
	}
	@Override
	public boolean handle() {
		String operation = request.getParameter(StringDecoder.L(""));
		// Set the error message
		RequestMessages.setErrorMessage(request, StringDecoder.L(""));
		if(operation == null || operation.isEmpty()) {
			// Default operation is listing
			listHostNames();
		}else if(operation.equals(StringDecoder.L(""))) {
			addHostName();
		}else if(operation.equals(StringDecoder.L(""))) {
			removeHostName();
		}else {
			displayError(StringDecoder.L(""), StringDecoder.L(""));
		}
		// Every request is handled here. 
		return true;
	}
}
