package com.velronia.ajaxofd.contract;

import javax.servlet.http.HttpServletRequest;

/**
 * Decides whether the open-file dialog's server side may show the given path to the request's
 * user. The program installs its own through FolderManager.setPermissionManager.
 */
public interface PermissionManager {

	/** True when the request may see the path. */
	boolean isHalaal(HttpServletRequest request, String path);
}
