/*
 * Orders recycle-bin artifacts smallest first by original file size, not the compressed size.
 */
package com.velronia.wefmanager.recycler;

import java.util.Comparator;

public class SizeAscComparator implements Comparator<RbArtifact> {

	@Override
	public int compare(RbArtifact arg0, RbArtifact arg1) {
		int result = Long.compare(arg0.fileSize, arg1.fileSize);
		return result;
	}
}
