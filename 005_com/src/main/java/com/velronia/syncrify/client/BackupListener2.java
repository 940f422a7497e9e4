package com.velronia.syncrify.client;

import java.util.List;

/**
 * Receives what a block analysis of a file finds: the sizes and times of the file on this computer and on the server,
 * the blocks the server's copy is cut into and those that differ. Written from its implementers (the block analyzer
 * dialog and the command-line sync task).
 */
public interface BackupListener2 {

	void updateStatus(String message);

	/** Steps of the analysis: 0 started, 1 the server sent its blocks, 2 the blocks are matched */
	void milestoneAchived(int step);

	void setSizeOnClient(long size);

	void setSizeOnServer(long size);

	void setLMDOnClient(long lastModified);

	void setLMDOnServer(long lastModified);

	void setBlockSize(int size);

	void setTotalBlocks(int totalBlocks);

	void setDeltaSize(long deltaSize);

	/** @return the list the numbers of the blocks that differ are added to */
	List<Integer> getUnMatchingBlockList();

	void displayError(String error);

	/** The analysis is done: show what it found */
	void buildResults();
}
