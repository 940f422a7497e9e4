/*
 * Downloads a newer version through VersionManager and, if that succeeds, also fetches the step-2
 * XML before showing DownloadUpdates.jsp.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.helper.WorkerHandler;
import com.velronia.sradef.util.VersionManager;

/**
 * Downloads new versions from server
 */
public class DownloadNewVersion extends WorkerHandler {

	/**
	 * @see com.velronia.sradef.servlet.helper.WorkerHandler#handle()
	 */
	@Override
	public boolean handle() {
		try {
			// When downloadNewVersion returns false, nothing is dispatched here.
			if (VersionManager.getInstance().downloadNewVersion()) {
				VersionManager.getInstance().downloadStep2Xml();
				dispatchToJsp("DownloadUpdates.jsp");
			}
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			displayError("Error", "Internal server error occurred. " + e.getMessage());
		}

		return true;
	}
}
