package com.velronia.syncrify.util;

import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileFilter;
import java.util.Properties;

import unnamed.StringDecoder;

/**
 * Utility class that removes entries marked as deleted by two-way sync once
 * they are older than a given timeout.
 */
public class SyncDeleteCleaner {

	private FileFilter deletedFilter;
	private static final String LOG_TAG = "TwoWaySyncDelete";
	public static final String DELETED_DIR_SUFFIX = "._synDeletedDir";
	public static final String DELETED_FILE_SUFFIX = "._synDeletedFile";

	/**
	 * Loop on all deleted markers and delete them if they are older than some
	 * time
	 * 
	 * @param folder
	 *            Directory to be cleaned of expired entries
	 * @param timeout
	 *            Time in milli seconds, if an entry is older than a time stamp
	 *            that is calculated by deducting this timeout from the system
	 *            time stamp, then it is removed
	 */
	public void deleteExpired(File folder, long timeout) {
		// 1. Get all the deleted markers
		File[] all = folder.listFiles(getDeletedFilter());
		if (all == null) {
			return;
		}
		for (int i = 0; i < all.length; i++) {
			// Load the properties file
			Properties p = CommonUtil.loadProperties(all[i]);

			try {
				long date = Long.parseLong(p.getProperty("creationDate", System.currentTimeMillis() + ""));
				if (date < System.currentTimeMillis() - timeout) {
					LoggingFW.log(10000, LOG_TAG, StringDecoder.xorDecode("") + all[i].getAbsolutePath() + StringDecoder.xorDecode("") + date + StringDecoder.xorDecode("") + CommonUtil.formatDateTime(date) //$NON-NLS-2$ //$NON-NLS-3$
							+ StringDecoder.xorDecode("") + timeout);
					all[i].delete();
				}
			} catch (Exception e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
			}

		}
	}

	public static String getDeleteMarker() {
		return StringDecoder.xorDecode("");
	}

	protected FileFilter getDeletedFilter() {
		if (deletedFilter != null) {
			return deletedFilter;
		}
		deletedFilter = new FileFilter() {
			@Override
			public boolean accept(File file) {
				if (file.getName().endsWith(DELETED_FILE_SUFFIX) || file.getName().endsWith(DELETED_DIR_SUFFIX)) {
					return true;
				}
				return false;
			}
		};
		return deletedFilter;
	}

	public static String getSecondaryMarker() {
		return StringDecoder.xorDecode("");
	}

}
