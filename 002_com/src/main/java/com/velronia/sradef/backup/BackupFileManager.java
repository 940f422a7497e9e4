package com.velronia.sradef.backup;

import com.velronia.sradef.settings.ServerConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * The backups kept in the backup folder (ServerConfig.getBackupDirectory): one file each, named as BackupEntry reads it.
 */
public class BackupFileManager {

	private static BackupFileManager instance = null;

	public static synchronized BackupFileManager getInstance() {
		if (instance == null) instance = new BackupFileManager();
		return instance;
	}

	/**
	 * The backups of a site (of all sites when siteId is empty), newest first.
	 */
	public List<BackupEntry> listFiles(HttpServletRequest request, String siteId) {
		List<BackupEntry> list = new ArrayList<BackupEntry>();
		File[] files = new File(ServerConfig.getInstance().getBackupDirectory()).listFiles();
		if (files == null) return list;
		for (File f : files) {
			if (!f.isFile()) continue;
			BackupEntry entry;
			try {
				entry = new BackupEntry(f.getName());
			} catch (RuntimeException e) {
				continue; // not named as a backup
			}
			if (siteId == null || siteId.length() == 0 || entry.getName().startsWith(siteId)) list.add(entry);
		}
		Collections.sort(list);
		return list;
	}
}
