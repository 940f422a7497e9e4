/*
 * Orders recycle-bin artifacts by full path in ascending lexicographic order via String.compareTo.
 */
package com.velronia.wefmanager.recycler;

import java.util.Comparator;

public class PathAscComparator implements Comparator<RbArtifact> {
	@Override
	public int compare(RbArtifact arg0, RbArtifact arg1) {	
		int result = arg0.getFullPath().compareTo(arg1.getFullPath());
		return result;
	}
}
