package com.velronia.syncrify.bean;

import com.velronia.commons.util.FolderStats;

/**
 * This class is used for holding a retention directory clean progress.
 * It tells the UI whether the clean on this particular directory was
 * 		completed or not. 
 * 
 * 
 */
public class DeleteRetentionCleanBean extends FolderStats {
	/**
	 * If false then the deletion was cancelled or terminated.
	 * If true, it was performed.
	 */
	public boolean performed = false;
	
	public DeleteRetentionCleanBean(int i, long l) {
		super(i, l);
	}
	
	public DeleteRetentionCleanBean() {
		super(0,0);
		performed=false;
	}
}
