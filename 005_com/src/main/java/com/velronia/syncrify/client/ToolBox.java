package com.velronia.syncrify.client;

import com.velronia.commons.util.CommonUtil;

import java.io.File;

/**
 * Checks of the computer the client runs on. Written from its caller (the advanced options dialog, which offers to
 * delete the backed-up files only where they are on this computer).
 */
public class ToolBox {

	/** @return whether the client's data folder is on this computer's own disks, not on a network share */
	public static boolean isLocalFileSystem() {
		return !CommonUtil.isNetworkPath(new File(DataDirManager.getInstance().getDataDir()));
	}
}
