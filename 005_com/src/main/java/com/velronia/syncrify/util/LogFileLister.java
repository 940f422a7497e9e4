/*
 * Supplies FileArchiver with the data directory as its base, a filter that accepts names ending in
 * either of two configured suffixes, and an archive name extended by one more suffix.
 */
package com.velronia.syncrify.util;

import com.velronia.commons.util.FileArchiver;
import com.velronia.syncrify.client.DataDirManager;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Files of interest in the data directory
 *
 */
public class LogFileLister extends FileArchiver {

	public LogFileLister() {
		// Do nothing
	}

	/**
	 * Returns filter for files of interest.
	 */
	@Override
	protected FilenameFilter getFilter () {
		return new FilenameFilter() {

			@Override
			public boolean accept(File dir, String name) {
				if ( name.endsWith( unnamed.F.c("") ) ) {
					return true; }
				if ( name.endsWith( unnamed.F.c("") ) ) {
					return true; }
				return false;
			}
		};
	}

	@Override
	protected File getBaseDir() {
		// The data directory is looked up on each call, so it follows DataDirManager's current
		// setting.
		return new File ( DataDirManager.getInstance().getDataDir() );
	}

	@Override
	protected String buildArchiveName(String baseName) {
		baseName = super.buildArchiveName(baseName);
		return baseName + unnamed.F.c("");
	}

}
