/*
 * An access policy that allows every request to reach every path; FileBrowser uses it until
 * setAccessChecker replaces it.
 */
package com.velronia.filedialog.server;

import com.velronia.filedialog.access.AccessChecker;

import javax.servlet.http.HttpServletRequest;

public class AllowAllAccessChecker implements AccessChecker {

	@Override
	public boolean canAccess(HttpServletRequest request, String path) {
		return true;
	}

}
