package com.velronia.ajaxofd.server;

import com.velronia.ajaxofd.contract.PermissionManager;

import javax.servlet.http.HttpServletRequest;

/**
 * The permission manager FolderManager uses until a server installs its own: it lets every folder
 * be read.
 */
public class DefaultPermissionManager implements PermissionManager {

	@Override
	public boolean isHalaal(HttpServletRequest request, String folder) {
		return true;
	}
}
