package com.velronia.wefmanager.recyclebin;

import java.util.Comparator;

// ============================================================================
/**
 * Comparator that sorts recycle-bin entries in ascending order of original size.
 */
public class SizeAscComparator implements Comparator<RecycleEntry>{
	@Override
	public int compare( RecycleEntry a, RecycleEntry b){
		return Long.compare( a.originalSize, b.originalSize);
	}
}
