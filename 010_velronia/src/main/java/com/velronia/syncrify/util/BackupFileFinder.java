/*
 * Adapts the inherited backup rotation to the client data directory. Files there count as backups
 * when they end with either of two suffixes, and each new backup name is the inherited name with a
 * suffix appended.
 */
package com.velronia.syncrify.util;

import com.velronia.commons.util.BackupRotator;
import com.velronia.syncrify.client.DataDirectory;

import java.io.File;
import java.io.FilenameFilter;

public class BackupFileFinder extends BackupRotator {


	@Override
	protected File getSourceDir() {
		return new File(DataDirectory.getInstance().getDataDir());
	}


	@Override
	protected FilenameFilter backupFilter() {
		FilenameFilter filter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				// Either suffix matching is enough; any other name is rejected.
				if (name.endsWith(unnamed.G.L(""))) {
					return true;
				} else if (name.endsWith(unnamed.G.L(""))) {
					return true;
				}
				return false;
			}
		};
		return filter;
	}


	@Override
	protected String buildBackupName(String username) {
		username = super.buildBackupName(username);
		username += unnamed.G.L("");
		return username;
	}

}
