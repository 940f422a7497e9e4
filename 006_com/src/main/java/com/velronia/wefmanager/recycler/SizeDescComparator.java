/*
 * Orders recycle-bin artifacts largest first by original file size, swapping the operands.
 */
package com.velronia.wefmanager.recycler;

import java.util.Comparator;

public class SizeDescComparator implements Comparator<RbArtifact> {

	@Override
	public int compare(RbArtifact arg0, RbArtifact arg1) {
		return Long.compare(arg1.fileSize, arg0.fileSize);
	}
}
