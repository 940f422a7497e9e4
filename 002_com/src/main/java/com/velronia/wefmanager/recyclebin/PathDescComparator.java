package com.velronia.wefmanager.recyclebin;

import java.util.Comparator;

// ============================================================================
/**
 * Comparator that sorts recycle-bin entries in descending (Z→A) order
 * of original path.
 *
 */
public class PathDescComparator implements Comparator<RecycleEntry>{
	@Override
	public int compare( RecycleEntry a, RecycleEntry b){
		return b.originalPath.compareTo( a.originalPath);
	}
}
