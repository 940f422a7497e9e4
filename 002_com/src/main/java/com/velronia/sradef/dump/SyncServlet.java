/*
 * Runs the definition sync for the request's site through a single DefinitionSync, in a fixed
 * order: read and insert entries, check them, find stale pages, import them, then copy changed
 * files. Each step reads its own export file under the base directory, named from the last version
 * setting.
 */
package com.velronia.sradef.dump;

import com.velronia.crypto.ErrorCodeException;
import com.velronia.sradef.backup.WebSiteManager;
import com.velronia.sradef.settings.ServerConfig;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

public class SyncServlet extends ExportServlet {
	/**
	 * Without a configured base directory, a message is shown and nothing is read.
	 */
	private void runSync(String category) {
		String directory = DefinitionSync.getBaseDirectory();
		
		if (directory == null) {
			showMessage(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}
	
		try {
			String contents = FileUtils.readFile(directory + ServerConfig.getInstance().getLastVersion() + StringDecoder.decode(""));
			DefinitionSync sync = new DefinitionSync();

			List<ValueHolder> list = new ArrayList<ValueHolder>(10);
			sync.readXmlEntries(connection, category, contents, list);
			sync.processEntries(connection, list);
			
			// Stops before any page import if an entry is unresolved, because importFiles maps
			// code numbers through these holders.
			if (!validateEntries(list)) {
				LoggingFW.log(40000, this, StringDecoder.decode(""));
				return;
			}
			
			contents = FileUtils.readFile(directory + ServerConfig.getInstance().getLastVersion() + StringDecoder.decode(""));
			List<StaleEntry> staleList = new ArrayList<StaleEntry>();
			sync.collectStaleEntries(connection, category, contents, staleList);
			
			sync.importFiles(directory, connection, category, list, staleList);
			
			String update = ServerConfig.getInstance().getLastVersion() + StringDecoder.decode("");
			contents = FileUtils.readFile(directory + update);
			sync.copyFiles(connection, category, contents);
			
		} catch (ErrorCodeException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			return;
		}
		showMessage(StringDecoder.decode(""), StringDecoder.decode(""));
	}
	
	@Override
	public boolean process() {
		String siteId = WebSiteManager.getInstance().getSiteId(request);
		runSync(siteId);
		
		return true;
	}

	/**
	 * Fails on the first holder that has no current record, or whose record lacks a path or id. An
	 * empty list passes.
	 */
	private boolean validateEntries(List<ValueHolder> list) {
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getCurrent() == null) {
				LoggingFW.log(40000, this, list.get(i).getFallback().getKey() + StringDecoder.decode(""));
				return false;
			}
			
			if (list.get(i).getCurrent().getPath() == null || list.get(i).getCurrent().getId() == null) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + list.get(i).getFallback().getKey() + StringDecoder.decode(""));
				return false;
			}
		}
		return true;
	}
}
