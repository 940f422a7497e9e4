/*
 * Holds one access-log row as public fields and derives display paths from them:
 * computeRelativePath turns absolutePath into a path relative to a user's home or a named
 * top-level folder (tlf), and getFullPath joins that path with fileName.
 */
package com.velronia.wefmanager.bean;

import com.velronia.commons.util.FileUtils;
import com.velronia.wefmanager.users.FolderHolder;
import com.velronia.wefmanager.users.UserHolder;
import com.velronia.wefmanager.users.UserManager;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public class AccessLogBean {
	public String fileName, absolutePath, tlf, relativePath;
	public int count;
	public int pathHash;

	/**
	 * Replaces a null relativePath or fileName with an empty string on the object itself; "docs"
	 * and "a.txt" give "docs", separator, "a.txt", then normalized.
	 */
	public String getFullPath() {
		if ( relativePath == null ) { relativePath = ""; }
		if ( fileName == null ) { fileName = ""; }
		String fullPath;
		if ( relativePath.isEmpty() ) { fullPath = fileName; }
		else if ( fileName.isEmpty() ) { fullPath = relativePath; }
		else { fullPath = relativePath + FileUtils.PATH_SEPARATOR + fileName; }
		return FileUtils.normalizePath ( fullPath, false );
	}


	public void computeRelativePath() {
		relativePath = absolutePath;
		// tlf and absolutePath must be non-null here. If no home or folder matches, relativePath
		// stays equal to absolutePath.
		if ( tlf.equals ( "Home" ) || tlf.equals ( "SYNAMAN_USER_HOME" ) ) {
			// User's Home Folder
			List<UserHolder> users = UserManager.getInstance().getUsers();
			for ( Iterator<UserHolder> iterator = users.iterator(); iterator.hasNext(); ) {
				UserHolder userHolder = iterator.next();
				String homePath = userHolder.getHomePath();
				if ( homePath == null || homePath.trim().length() <= 0 ) { continue; }
				// The first user whose non-blank home path prefixes absolutePath wins: home
				// "/data/u1" with "/data/u1/x/y.txt" gives "/x/y.txt".
				if ( absolutePath.startsWith ( userHolder.getHomePath() ) ) {
					relativePath = absolutePath.substring ( homePath.length() );
					break;
				}
			}
		} else {
			FolderHolder holder = UserManager.getInstance().getFolderByName ( tlf );
			if ( holder != null ) {
				relativePath = holder.getRelativePath ( new File ( absolutePath ) );
			}
		}
	}

}
