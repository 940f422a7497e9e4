package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.plugin.BackupPlugin;

import javax.swing.tree.DefaultMutableTreeNode;

public class FileTreeNode extends DefaultMutableTreeNode {

	private int flags = FileTreeNode.FL_NONE;

	public static final int FT_UNKNOWN = 0; // This file type is assigned prior to comparing it
	public static final int FT_NORMAL_FILE = 1; // The server and client both have the file and they are "matching"
	public static final int FT_MISSING_ON_SERVER = 2; // Server does not have it
	public static final int FT_MISSING_ON_CLIENT = 3; // Client does not have it
	public static final int FT_NOT_MATCHED = 4; // Client and server have it, but they are not matching
	
	private int fileType = FileTreeNode.FT_UNKNOWN;
	
	public static final int EXCLUDED = 1; // The system will not backup the resource
	public static final int INCLUDED = 0; // The system will backup the resource
	public static final int PARTIALLY_EXCLUDED = 2;
	
	private int inclusionType = FileTreeNode.INCLUDED; // When a folder has a mixture of excluded and included files, 
									// the folder is considered partially included/excluded. 
	private int partialCount; // positive = partially included/excluded, zero = no partial inclusion/exclusion
	public static final int OT_FILE = 0; // Object type is a file
	public static final int OT_FOLDER = 1; // Object type is a folder
	public static final int OT_PLUGIN = 2; // Object type is a plugin
	private int objectType;

	// Folder/File accessibility flags
	public static final int FL_NONE = 0;
	public static final int FL_NO_PERM_ON_CLIENT = 1; // a the end of audit, it indicates no permission on client
	public static final int FL_NO_PERM_ON_SERVER = 2; // at the end of audit, it indicates no permission on server
	public static final int FL_LOCAL_FILE_ACCESSIBILITY_FETCHED = 4;




	private int pluginType; // Plugin type
	
	private long sizeOnServer = -2L;
	private long dateOnServer = -2L;


	private String note; // This is a note associates with the object
   
	/* CONSTRUCTOR */
	public FileTreeNode () {
		super();
	}
	
	public FileTreeNode (Object userObject) {
		super(userObject);
	}


	public long getSizeOnServer() {
		return sizeOnServer;
	}
	

	
	public String debugString () {
		String s = toString();
		return s + " " + partialCount + " " + inclusionType;
	}

	public void toggleInclusion () {
		if (partialCount > 0) {
			// this is partially included/excluded, do not toggle
			return;
		}
		
		if (inclusionType == FileTreeNode.INCLUDED) {
			inclusionType = FileTreeNode.EXCLUDED;
		} else if (inclusionType == FileTreeNode.EXCLUDED) {
			inclusionType = FileTreeNode.INCLUDED;
		}
		if (objectType == FileTreeNode.OT_PLUGIN &&
			this.getUserObject() instanceof BackupPlugin) {
			((BackupPlugin) this.getUserObject()).setEnabled(inclusionType == FileTreeNode.INCLUDED);
		}
	}

	public long getDateOnServer() {
		return dateOnServer;
	}

	public void setInclusionType(int inclusionType) {
		this.inclusionType = inclusionType;
	}

	public void setDateOnServer(long dateOnServer) {
		this.dateOnServer = dateOnServer;
	}

	public int getObjectType() {
		return objectType;
	}

	public void setNote(String note) {
		this.note = note;
	}
	
	public String getNote () {
		return note;
	}
	
	public int getPartialCount() {
		return partialCount;
	}

	public int getPluginType() {
		return pluginType;
	}

	public void setPluginType(int pluginType) {
		this.pluginType = pluginType;
	}

	public void decrementPartialCount(int i) {
		partialCount -= i;
	}

	public void setFileType(int fileType) {
		this.fileType = fileType;
	}
	
	public void setObjectType(int objectType) {
		this.objectType = objectType;
	}

	public int getInclusionType () {
		/* Partial inclusion type */
		if (partialCount > 0) {
			return FileTreeNode.PARTIALLY_EXCLUDED;

		} else if (partialCount < 0) {
			LoggingFW.log(30000, this, unnamed.F.c(""));
		}
	
		return inclusionType;
	}
	
	public void addFlag (int what) {
		flags |= what;
	}

	public boolean isFlagSet (int what) {
		if ((flags & what) == what) {
			return true;
		}
		return false;
	}

	public void resetPartialCount() {
		partialCount = 0;
	}

	public void setSizeOnServer(long sizeOnServer) {
		this.sizeOnServer = sizeOnServer;
	}

	public int getFileType() {
		return fileType;
	}
	
	public void incrementPartialCount(int i) {
		partialCount += i;
	}

}
