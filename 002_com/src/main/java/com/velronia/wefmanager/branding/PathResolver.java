/*
 * Turns an absolute path into one relative to its root and then appends a suffix. Callers set the
 * public fields, call resolve, then getFullPath. If resolve is skipped, resolvedPath stays null
 * and is treated as empty.
 */
package com.velronia.wefmanager.branding;

import com.velronia.util.FileUtils;
import com.velronia.wefmanager.files.FileEntry;
import com.velronia.wefmanager.files.FileInfo;
import com.velronia.wefmanager.files.LicenseCatalog;

import java.io.File;
import java.util.Iterator;

/**
 * Resolves a raw path against its root and builds the full path.
 */
public class PathResolver {

	public String rawPath;
	public String root;
	public String suffix;
	public int depth;
	public int index;
	public String resolvedPath;

	/**
	 * resolvedPath starts as the raw path and stays that way when nothing matches. For the two
	 * home root names it strips the first user folder the raw path starts with. Any other root is
	 * looked up as a shared folder by name, and that folder computes the relative path.
	 */
	public void resolve() {
		this.resolvedPath = rawPath;

		if (root.equals("Home") || root.equals("SYNAMAN_USER_HOME")) {
			Iterator<FileEntry> roots = LicenseCatalog.getInstance().getUsers().iterator();
			while (roots.hasNext()) {
				FileEntry fe = roots.next();
				String userRoot = fe.getPath();
				// Users with a null or blank path are skipped, so only a real folder path can be
				// stripped.
				if ((userRoot != null) && (userRoot.trim().length() > 0)) {
					if (rawPath.startsWith(fe.getPath())) {
						resolvedPath = rawPath.substring(userRoot.length());
						return;
					}
				}
			}
		} else {
			FileInfo fileInfo = LicenseCatalog.getInstance().findSharedFolderByName(root);
			if (fileInfo != null) {
				resolvedPath = fileInfo.relativePath(new File(rawPath));
			}
		}
	}

	/**
	 * Null parts become empty strings, and the fields are written back. An empty part is dropped
	 * so no stray separator appears. Resolved a/b with suffix c gives a/b, a separator, then c;
	 * with an empty suffix the result is just a/b. The result is then normalized.
	 */
	public String getFullPath() {

		if (resolvedPath == null) {
			resolvedPath = "";
		}
		if (suffix == null) {
			suffix = "";
		}

		String f = "";
		if (resolvedPath.isEmpty()) {
			f = suffix;
		} else if (suffix.isEmpty()) {
			f = resolvedPath;
		} else {
			f = resolvedPath + FileUtils.SEPARATOR + suffix;
		}
		return com.velronia.commons.util.FileUtil.normalizePath(f, false);
	}
}
