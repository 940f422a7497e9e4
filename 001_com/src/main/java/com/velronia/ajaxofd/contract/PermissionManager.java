package com.velronia.ajaxofd.contract;

import javax.servlet.http.HttpServletRequest;

/**
 * Decides whether a remote client of the open-file dialog may read a folder. FolderManager asks it
 * before it lists a folder; a server installs its own through FolderManager.setPermissionManager.
 */
public interface PermissionManager {

	/**
	 * @param request the request of the remote call, or null outside a request
	 * @param folder the folder path the client asks for
	 * @return true if the folder may be read
	 */
	boolean isHalaal(HttpServletRequest request, String folder);
}
