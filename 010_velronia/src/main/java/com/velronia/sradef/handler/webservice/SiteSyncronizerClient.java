/*
 * Runs on a client node to copy a site's categories, pages and images from the primary server, in
 * that order. handle takes the site name from SiteUtils and calls syncFromPrimaryServer, which
 * reads each listing from a URL formed by the server plus the controller path and a suffix. It
 * passes each listing to SyncherClient. Categories are loaded, fixed and validated first, because
 * fixPages receives the category holders.
 */
package com.velronia.sradef.handler.webservice;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.IOUtil;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.util.SiteUtils;

import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

public class SiteSyncronizerClient extends SiteSyncronizer {

	
	/**
	 * Stops at the first failing category and logs its remote description. An empty list passes.
	 */
	private boolean validateCategories(List<CategorySyncHolder> categories)
	// Checks that each category has a local copy with its parent id and parent tree
	{
		for (int i = 0; i < categories.size(); i++) {
			if (categories.get(i).getLocal() == null) {
				
				LoggingFW.log(40000, this, 
						new StringBuilder(String.valueOf(
								categories.get(i).getRemote().getDESCRIPTION()))
								.append(StringDecoder.decode("")).toString());
				return false;
			}
			if (categories.get(i).getLocal().getPARENTID() == null || categories.get(i).getLocal().getPARENTTREE() == null) {
				
				LoggingFW.log(40000, this, 
						new StringBuilder(
								StringDecoder.decode(""))
								.append(categories.get(i).getRemote().getDESCRIPTION())
								.append(StringDecoder.decode("")).toString());
				return false;
			}
		}
		return true;
	}
	@Override
	public boolean handle() 
	{
		syncFromPrimaryServer(SiteUtils.getInstance().getSiteName(request));
		
		return true;
	}
	
	private void syncFromPrimaryServer(String sitename)
	{
		String fromServer = SyncherClient.getPrimaryServer();
		// Without a primary server, an error is shown and no request is made.
		if (fromServer == null) 
		{
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}
		
		try
		{
			// Step 1. Sync Categories
			String pull = new StringBuilder(String.valueOf(StaticConfig.getInstance().getControllerPath()))
					.append(StringDecoder.decode("")).toString();

			String XML = IOUtil.readUrl(fromServer+pull);
			SyncherClient client = new SyncherClient();
			
			List<CategorySyncHolder> categories = new ArrayList<CategorySyncHolder>(10);
			
			client.loadCategoriesFromXML(dbConnection, sitename, XML, categories);
			client.fixCategories(dbConnection, categories);
			
			// A failed check stops before pages and images are fetched and returns without writing
			// the final reply.
			if (!validateCategories(categories)) {
				
				LoggingFW.log(40000, this, StringDecoder.decode(""));
				return;
			}
			// Step 2. Sync Pages
			pull = new StringBuilder(String.valueOf(StaticConfig.getInstance().getControllerPath()))
					.append(StringDecoder.decode("")).toString();


			XML = IOUtil.readUrl(fromServer+pull);
			
			// Raw list filled by loadPagesFromXML.
			List pages = new ArrayList();
			client.loadPagesFromXML(dbConnection, sitename, XML, pages);
			client.fixPages(fromServer, dbConnection, sitename, categories, pages);
			
			// Step 3. Sync Images
			pull = new StringBuilder(String.valueOf(StaticConfig.getInstance().getControllerPath()))
					.append(StringDecoder.decode("")).toString();

			XML = IOUtil.readUrl(fromServer+pull);
			client.downloadImages(dbConnection, sitename, XML);
		} catch (VelroniaException e)
		{
			// A VelroniaException from any step skips the later steps and the final reply; it is
			// only logged.
			LoggingFW.log(40000, this, new StringBuilder(
					StringDecoder.decode("")).append(e.getMessage())
					.toString());
			return;
		}
		
		// Reached only after all three steps have finished.
		displayError(StringDecoder.decode(""), StringDecoder.decode(""));
		
	}
}
