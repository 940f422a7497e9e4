/*
 * Pulls the current site's content from a primary server. handle() resolves the site from the
 * request and calls syncFromPrimary, which reads three listings over HTTP in a fixed order:
 * categories, then pages, then images. Categories are loaded and fixed locally first and must pass
 * validateCategories, because fixPages receives the same category holders. A failed check or a
 * VelroniaException stops the run before the later steps.
 */
package com.velronia.sradef.handler.webservice;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.util.SiteManager;

import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

/**
 * Pulls categories, pages and images of the current site from the primary server.
 */
public class SiteSyncronizerClient extends SiteSyncronizer {

	/**
	 * Fails on the first holder that has no local category, or whose local category lacks a parent
	 * ID or parent tree, and logs the remote description for it. An empty list passes.
	 */
	private boolean validateCategories(List<CategorySyncHolder> newCategories) {

		for (int i=0; i < newCategories.size(); i++) {
			if (newCategories.get(i).getLocal() == null) {
				LoggingFW.log(40000, this,
						newCategories.get(i).getRemote().getDESCRIPTION() + StringDecoder.decode(""));
				return false;
			} else {
				if ((newCategories.get(i).getLocal().getPARENTID() == null) || (newCategories.get(i).getLocal().getPARENTTREE() == null)) {
					LoggingFW.log(40000, this,
							StringDecoder.decode("") + newCategories.get(i).getRemote().getDESCRIPTION() + StringDecoder.decode(""));
					return false;
				}

			}
		}
		return true;
	}

	private void syncFromPrimary(String websiteName) {

		String strPrimaryServerPath = SyncherClient.getPrimaryServer();
		// When no primary server is configured, an error response is written and no request is
		// made.
		if (strPrimaryServerPath == null) {
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}

		String strPath = null;

		String strSynInfo = null;

		try {

			strPath = StaticConfig.getInstance().getControllerPath() + StringDecoder.decode("");
			// Each URL is the primary server prefix, then the controller path, then a fixed query.
			strSynInfo = FileUtil.readUrl(strPrimaryServerPath + strPath);

			// Now that we received the categories available on the Primary server, populate
			// them locally
			SyncherClient synClient = new SyncherClient();
			List<CategorySyncHolder> newCategories = new ArrayList<CategorySyncHolder>(10);
			synClient.loadCategoriesFromXML(dbConnection, websiteName, strSynInfo, newCategories);
			// fixCategories runs before validation, so the holders are checked after the local
			// fixing.
			synClient.fixCategories(dbConnection, newCategories);

			if (!validateCategories(newCategories)) {
				LoggingFW.log(40000, this,
						StringDecoder.decode(""));
				return;
			}

			// Get the pages
			strPath = StaticConfig.getInstance().getControllerPath() + StringDecoder.decode("");
			strSynInfo = FileUtil.readUrl(strPrimaryServerPath + strPath);

			List newPages = new ArrayList();
			synClient.loadPagesFromXML(dbConnection, websiteName, strSynInfo, newPages);
			synClient.fixPages(strPrimaryServerPath, dbConnection, websiteName, newCategories, newPages);

			// Get the images
			strPath = StaticConfig.getInstance().getControllerPath() + StringDecoder.decode("");
			strSynInfo = FileUtil.readUrl(strPrimaryServerPath + strPath);
			synClient.downloadImages(dbConnection, websiteName, strSynInfo);

		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			return;
		}

		// This line runs only when all three steps finish without a VelroniaException. The earlier
		// returns write no response from this method.
		displayError(StringDecoder.decode(""), StringDecoder.decode(""));
	}

	@Override
	public boolean handle() {
		// The site always comes from the current request here, not from a request parameter as in
		// the parent class.
		String websiteName = SiteManager.getInstance().getSiteName(request);
		syncFromPrimary(websiteName);
		return true;
	}
}
