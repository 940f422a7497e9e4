package com.velronia.sradef.handler.webservice;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.util.SiteTemplates;

import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

/**
 * Synchronizes the categories, pages and images of the local site
 * with those of the primary server.
 */
public class SiteSyncronizerClient extends SiteSyncronizer {
	
	private void syncFromPrimary(String siteName) {
		String primary;
		if ((primary = SyncherClient.getPrimaryServer())==null) {
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}
		try {
			
			// =============== CATEGORY ====================
			String catsToSync = StaticConfig.getInstance().getControllerPath() + StringDecoder.decode("");
			String xml = CommonUtil.fetchUrl(primary + catsToSync);		// Fetch the list of categories
			SyncherClient sc = new SyncherClient();
			ArrayList list = new ArrayList(10);
			sc.loadCategoriesFromXML(dbConnection, siteName, xml, list);			// Load from remote site
			sc.fixCategories (dbConnection, list);				// Fix local site to reflect the remote site
			
			if (!validateCategories(list)) {
				LoggingFW.log (40000, this, StringDecoder.decode(""));
				return;
			}
			
			// =============== PAGE ====================
			catsToSync = StaticConfig.getInstance().getControllerPath() + StringDecoder.decode("");
			xml = CommonUtil.fetchUrl(primary + catsToSync);			// Fetch the list
			
			ArrayList pageList = new ArrayList();
			sc.loadPagesFromXML(dbConnection, siteName, xml, pageList);				// Load from remote site
			sc.fixPages(primary, dbConnection, siteName, list, pageList);			// Fix local site
			
			
			// =============== IMAGE ====================
			catsToSync = StaticConfig.getInstance().getControllerPath() + StringDecoder.decode("");
			xml = CommonUtil.fetchUrl(primary + catsToSync);			// Fetch the list				
			sc.downloadImages(dbConnection, siteName,xml);		// Load from remote site			


		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			return;
		}
		displayError(StringDecoder.decode(""), StringDecoder.decode(""));
	}
	/**
	 * The controller starts here
	 */
	@Override
	public boolean handle() {		
		String siteName = SiteTemplates.getInstance().getSiteName(request);
		syncFromPrimary(siteName);
		return true;
	}
	
	private boolean validateCategories (List<CategorySyncHolder> list) {
		for (int i=0; i<list.size(); i++) {
			if (list.get(i).getLocal() == null) {
				LoggingFW.log(40000, this, list.get(i).getRemote().getDESCRIPTION() + StringDecoder.decode(""));
				return false;
			}
			if (list.get(i).getLocal().getPARENTID() == null ||
					list.get(i).getLocal().getPARENTTREE() == null) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + list.get(i).getRemote().getDESCRIPTION() 
						+ StringDecoder.decode(""));
				return false;
			}				
		}
		return true;
	}

}
