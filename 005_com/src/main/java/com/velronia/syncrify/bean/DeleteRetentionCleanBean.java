/*
 * A folder summary that starts at zero files and zero bytes, with a public performed flag that
 * starts false.
 */
package com.velronia.syncrify.bean;

import com.velronia.commons.util.FolderSummary;

public class DeleteRetentionCleanBean extends FolderSummary {

	public boolean performed = false;
	
	public DeleteRetentionCleanBean() {
		super(0, 0L);
		performed = false;
	}

	public DeleteRetentionCleanBean(int fileCount, long totalSizeBytes) {
		super(fileCount, totalSizeBytes);
	}

}
