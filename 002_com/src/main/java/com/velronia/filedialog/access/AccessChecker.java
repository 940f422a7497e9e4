/*
 * Declares the per-request check that decides whether a filesystem path may be listed.
 */
package com.velronia.filedialog.access;

import javax.servlet.http.HttpServletRequest;

public interface AccessChecker {
	public boolean canAccess (HttpServletRequest request, String path);
}
