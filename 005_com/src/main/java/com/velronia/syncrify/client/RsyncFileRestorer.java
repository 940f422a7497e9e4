package com.velronia.syncrify.client;

import java.io.File;

public interface RsyncFileRestorer {
	/**
	 * Restore the selected file with rsync
	 * @param startingDir the starting folder
	 * @param outAttr output attributes
	 * @param selectedFile the selected file
	 */
	public boolean restoreSelectedFileWithRsync(File startingDir, StringBuffer outAttr, FolderEntry selectedFile);
}
