/*
 * Holds a FolderSummary's count and size plus a boolean flag, which stays false until setFlagged
 * is called.
 */
package com.velronia.commons.util;

public class FlaggedConfig extends FolderSummary {
	
	public FlaggedConfig( int count, long size ) {
		super( count, size );
	}
	
	private boolean flagged;

	public void setFlagged( boolean flagged ) {
		this.flagged = flagged;
	}
	
	public boolean isFlagged() {
		return flagged;
	}
}
