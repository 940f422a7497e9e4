/*
 * Callback contract for file operations: implementers receive an action code, 0 for none and 1 to
 * 4 for rename, copy, delete and move, and are asked to confirm an action.
 */
package com.velronia.wefmanager.client;

import java.io.File;

public interface FileActionListener
{
	public static final int ACTION_RENAME = 1;
	public static final int ACTION_COPY = 2;
	public static final int ACTION_DELETE = 3;
	public static final int ACTION_MOVE = 4;
	public static final int ACTION_NONE = 0;
	
	public void onFileAction( File selectedFolder, int action, String sourceName );
	
	public boolean confirmFileAction( File selectedFolder, String title, String msg, String status );
}
