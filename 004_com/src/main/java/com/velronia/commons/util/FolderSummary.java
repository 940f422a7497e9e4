package com.velronia.commons.util;

/**
 * Summary of folder size
 */
public class FolderSummary extends DirectoryStats {

	/** A flag indicating if the stats are complete for the folder at which they were requested */
	private boolean complete;

	public FolderSummary(int c, long l) {

		super(c, l);
		
	}

	/**
	 * @return If the stats are complete
	 */
	public boolean isComplete() {
		return complete;
	}

	/**
	 * @param b If the stats are complete
	 */
	public void setComplete(boolean b) {
		complete = b;
	}

}
