/*
 * Holds one access-log entry's paths and count, and turns its absolute path into a path relative
 * to its top-level folder. computeRelativePath picks the base from tlf: for "Home" or
 * "SYNAMAN_USER_HOME" it searches the users' home paths, otherwise it asks the named folder.
 * getFullPath then joins the relative path and the file name.
 */
package com.velronia.wefmanager.bean;

import com.velronia.commons.util.FileUtil;
import com.velronia.wefmanager.users.FolderHolder;
import com.velronia.wefmanager.users.UserHolder;
import com.velronia.wefmanager.users.UserManager;

import java.io.File;
import java.util.List;

public class AccessLogBean {
	public String absolutePath;	
	public String relativePath;
	public String fileName;
	public String tlf;
	public int count;
	public int pathHash;
	
	public String getFullPath(){
		// Null fields are replaced in place by empty strings, so this getter also changes the
		// bean.
		if ( relativePath == null ) {
			relativePath = "";
		}
		if ( fileName == null ) {
			fileName = "";
		}
		// The separator is added only when both parts are non-empty: relativePath "docs" with
		// fileName "a.txt" gives "docs" + separator + "a.txt", and an empty relativePath gives
		// just "a.txt".
		String path = ( relativePath.isEmpty() ? fileName : ( fileName.isEmpty() ? relativePath : relativePath + FileUtil.FILE_SEPARATOR + fileName ) );
		return FileUtil.normalizePath( path, false);
	}
	
	public void computeRelativePath(){
		// Falls back to the absolute path when no user home or folder matches.
		this.relativePath = absolutePath;
		if ( tlf.equals("Home") || tlf.equals("SYNAMAN_USER_HOME") ) {
			
			// Compute all different users and find out which one has the "home" path that matches the source
			List<UserHolder> users = UserManager.getInstance().getUsers();
			for ( UserHolder candidate : users ) {
				// Blank home paths are skipped because an empty prefix would match every path. The
				// first matching user wins: home "/data/u1" with path "/data/u1/x.txt" gives
				// "/x.txt".
				if ( candidate.getHomePath() != null && candidate.getHomePath().trim().length() > 0 &&
					 absolutePath.startsWith( candidate.getHomePath() ) ) {					
					relativePath = absolutePath.substring( candidate.getHomePath().length() );
					break;
				}
			}
		} else {
			
			FolderHolder folder = UserManager.getInstance().getFolderByName( tlf );
			if ( folder != null ) {
				relativePath = folder.getRelativePath( new File( absolutePath ) );
			}	
		}		
	}
}
