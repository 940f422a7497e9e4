/*
 * Orders recycle-bin artifacts by full path in descending lexicographic order by swapping
 * operands.
 */
package com.velronia.wefmanager.recycler;

import java.util.Comparator;

public class PathDescComparator implements Comparator<RbArtifact>  {	
	@Override
	public int compare(RbArtifact o1, RbArtifact o2) {	
		int result = o2.fullPath.compareTo(o1.fullPath);
		return result;
	}
}
