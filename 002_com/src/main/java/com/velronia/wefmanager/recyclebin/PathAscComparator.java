package com.velronia.wefmanager.recyclebin;

import java.util.Comparator;

// ============================================================================
/**
 * Comparator that sorts recycle-bin entries in ascending (A→Z) order
 * of original path.
 *
 */
public class PathAscComparator implements Comparator<RecycleEntry>{
	@Override
	public int compare( RecycleEntry a, RecycleEntry b){
		return a.originalPath.compareTo( b.originalPath);
	}
}
