/*
 * Brings this host's categories, pages and images in line with the primary server in three fetches
 * made in a fixed order. Each fetch reads text from the primary server at the controller path plus
 * a decoded suffix and passes it to a SyncherClient. Categories are loaded, fixed and validated
 * first; pages follow only if validation passes, and fixPages receives the category list. A
 * VelroniaException at any step is logged and ends the sync; only a run through all three steps
 * reaches the final reply.
 */
package com.velronia.sradef.handler.webservice;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.util.SiteManager;

import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

/**
 * Synchronizes the categories, pages and images of this host from the
 * primary server.
 */
public class SiteSyncronizerClient extends SiteSyncronizer {

	/**
	 * Handles a client request by synchronizing the current site from the
	 * primary server.
	 * 
	 * @return always <code>true</code>.
	 */
	@Override
	public boolean handle() {
		// The site always comes from SiteManager here; no request parameter is read.
		syncFromPrimaryServer(SiteManager.getInstance().getSiteName(request));
		return true;
	}

	/** Checks that every category has a local copy with a parent id and parent tree */
	private boolean validateCategories(List<CategorySyncHolder> list) {
		// Stops at the first failing holder after logging its remote description, so later entries
		// are not checked; an empty list passes.
		for( int i=0; i<list.size(); i++) {
			if( list.get(i).getLocal() == null) {
				LoggingFW.log(40000, this, new StringBuilder(String.valueOf(list.get(i).getRemote().getDESCRIPTION())).append(StringDecoder.d("")).toString());
				return false;
			}
			else if( list.get(i).getLocal().getPARENTID() == null || list.get(i).getLocal().getPARENTTREE() == null) {
				LoggingFW.log(40000, this, new StringBuilder(StringDecoder.d("")).append(list.get(i).getRemote().getDESCRIPTION()).append(StringDecoder.d("")).toString());
				return false;
			}
		}
		return true;
	}

	private void syncFromPrimaryServer(String site) {

		// Without a primary server, an error reply is sent and nothing is fetched.
		String primaryServer = SyncherClient.getPrimaryServer();
		if( primaryServer == null) {
			displayError(StringDecoder.d(""), StringDecoder.d(""));
			return;
		}

		// Each fetch uses a different decoded suffix, so the path is rebuilt before the page and
		// image fetches.
		String controller_path = new StringBuilder(String.valueOf(StaticConfig.getInstance().getControllerPath())).append(StringDecoder.d("")).toString();

		try {
			String categoryXML = FileUtils.fetchContent(new StringBuilder(primaryServer).append(controller_path).toString());
			SyncherClient sh = new SyncherClient();
			
			// Parse and add new categories and fix new and old ones
			List<CategorySyncHolder> parsedCategories = new ArrayList<CategorySyncHolder>(10);
			// The list starts empty and, after loading and fixing, is read by validateCategories
			// and later by fixPages.
			sh.loadCategoriesFromXML(dbConnection, site, categoryXML, parsedCategories);
			sh.fixCategories(dbConnection, parsedCategories);
			
			// Runs before any page text is fetched, so no page is fixed while a category lacks a
			// local copy, parent id or parent tree.
			if( !validateCategories(parsedCategories)) {
				LoggingFW.log(40000, this, StringDecoder.d(""));
				return;
			}
			
			controller_path = new StringBuilder(String.valueOf(StaticConfig.getInstance().getControllerPath())).append(StringDecoder.d("")).toString();
			String pageXML = FileUtils.fetchContent(new StringBuilder(primaryServer).append(controller_path).toString());
			List<PageSyncHolder> parsedPages = new ArrayList<PageSyncHolder>();
			sh.loadPagesFromXML(dbConnection, site, pageXML, parsedPages);
			sh.fixPages(primaryServer, dbConnection, site, parsedCategories, parsedPages);
			
			controller_path = new StringBuilder(String.valueOf(StaticConfig.getInstance().getControllerPath())).append(StringDecoder.d("")).toString();
			String imageXML = FileUtils.fetchContent(new StringBuilder(primaryServer).append(controller_path).toString());
			sh.downloadImages(dbConnection, site, imageXML);

		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.d("")).append(e.getMessage()).toString());
			return;
		}
		
		// Reached only after the images step returns; the closing reply goes through displayError
		// with decoded text.
		displayError(StringDecoder.d(""), StringDecoder.d(""));
	}
	
}
