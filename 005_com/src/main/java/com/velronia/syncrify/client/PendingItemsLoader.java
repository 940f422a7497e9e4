package com.velronia.syncrify.client;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A scan task of format two: its status file lists the entries of the folder that are still pending, one
 * serialized {@link PendingEntry} a line, and the folder listing sends them along with the folder's own entries.
 * Written from its caller, SingleFolderInitialRequestHandler.
 */
public class PendingItemsLoader extends BaseSyncTask {

	public PendingItemsLoader(String userName, String hostName, String cacheDir, String folderPath, String filterPattern) {
		super(userName, hostName, cacheDir, folderPath, filterPattern);
	}

	@Override
	public int getFormatVersion() {
		return VERSION_TWO;
	}

	/** @return the pending entries that the status file lists; lines that do not parse are skipped */
	public List<PendingEntry> getPendingItems() {
		List<PendingEntry> items = new ArrayList<PendingEntry>();
		File statusFile = getStatusFile(true);
		if (!statusFile.exists()) {
			return items;
		}
		List<String> lines;
		try {
			lines = CommonUtil.readLines(statusFile);
		} catch (IOException e) {
			LoggingFW.log(30000, this, e.getMessage());
			return items;
		}
		for (String line : lines) {
			try {
				items.add(new PendingEntry(line));
			} catch (InvalidInputException e) {
				// not an entry line
			}
		}
		return items;
	}
}
