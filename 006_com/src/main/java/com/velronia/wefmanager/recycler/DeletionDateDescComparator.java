/*
 * Orders recycle-bin artifacts newest first by comparing their deletion timestamps with the
 * arguments swapped.
 */
package com.velronia.wefmanager.recycler;

import java.util.Comparator;

public class DeletionDateDescComparator implements Comparator<RbArtifact>  {	
	@Override
	public int compare(RbArtifact arg0, RbArtifact arg1) {		
		int result = Long.compare(arg1.deletionDate, arg0.deletionDate);
		return result;
	}
}
