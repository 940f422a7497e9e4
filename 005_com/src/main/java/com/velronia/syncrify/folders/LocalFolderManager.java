package com.velronia.syncrify.folders;

import com.velronia.sradef.config.AppConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import unnamed.StringDecoder;

/**
 * The local folders that the disaster-recovery backup copies to the other servers: the configured list of paths,
 * one folder each. Written from its caller, BackupManager.
 */
public class LocalFolderManager {

	private static LocalFolderManager instance = null;

	public static synchronized LocalFolderManager getInstance() {
		if (instance == null) {
			instance = new LocalFolderManager();
		}
		return instance;
	}

	/** @return the configured folders that exist on this machine */
	public List<LocalFolder> getFolders() {
		List<LocalFolder> folders = new ArrayList<LocalFolder>();
		StringTokenizer st = new StringTokenizer(AppConfig.getInstance().getStringValue(StringDecoder.decode(""), ""), ",;");
		while (st.hasMoreTokens()) {
			File folder = new File(st.nextToken().trim());
			if (folder.isDirectory()) {
				folders.add(new LocalFolder(folder));
			}
		}
		return folders;
	}
}
