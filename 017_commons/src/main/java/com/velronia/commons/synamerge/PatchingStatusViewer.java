package com.velronia.commons.synamerge;

/**
 * Told, before each record of a patch is read, the number of that record (from 1).
 */
public interface PatchingStatusViewer {
	public void updatePatchStatus(int iteration);
}
