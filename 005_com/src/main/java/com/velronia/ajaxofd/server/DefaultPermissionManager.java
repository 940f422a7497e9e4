package com.velronia.ajaxofd.server;

import com.velronia.ajaxofd.contract.PermissionManager;

import javax.servlet.http.HttpServletRequest;

/**
 * The permission manager FolderManager holds until the program installs its own: it permits no path.
 */
public class DefaultPermissionManager implements PermissionManager {

	@Override
	public boolean isHalaal(HttpServletRequest request, String path) {
		return false;
	}
}
