package com.velronia.commons.contract;

/**
 * Told how a long-running job (such as indexing every mail folder) gets on: its state, what it is
 * doing, how far it is.
 */
public interface WorkingStatus {

	void updateWorkingStatus(int state, String message, int percentDone);
}
