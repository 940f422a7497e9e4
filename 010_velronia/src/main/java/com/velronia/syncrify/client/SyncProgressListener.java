package com.velronia.syncrify.client;

import java.util.List;

/**
 * Receives the values of a file comparison or synchronization while it is in progress.
 */
public interface SyncProgressListener {

	int PHASE_IDLE 		= 0;
	int PHASE_COMPARE 	= 1;
	int PHASE_TRANSFER 	= 2;
	
	void setBlockSize(int blockSize);
	void setTotalBlocks(int totalBlocks);
	void setSizeOnClient(long squeezedSizeOnClient);
	void setSizeOnServer(long squeezedSizeOnServer);
	void setDeltaSize(long deltaSize);
	void setLMDOnClient(long lmdOnClient);
	void setLMDOnServer(long lmdOnServer);
	void milestoneAchived(int phase);
	void displayError(String message);
	void updateStatus(final String statusText);
	List<Integer> getUnMatchingBlockList();
	void buildResults();
}
