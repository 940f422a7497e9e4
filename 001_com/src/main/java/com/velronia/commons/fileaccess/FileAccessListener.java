/*
 * Callback that receives one FileAccessInfo for each file access event fired.
 */
package com.velronia.commons.fileaccess;

public interface FileAccessListener {
	public void onFileAccess(FileAccessInfo info);
	public String getUserName();

}
