package com.velronia.wefmanager.recyclebin;

import java.util.Comparator;

// ============================================================================
/**
 * Comparator that sorts recycle-bin entries in descending order of original size.
 */
public class SizeDescComparator implements Comparator<RecycleEntry>{
	@Override
	public int compare( RecycleEntry a, RecycleEntry b){
		return Long.compare( b.originalSize, a.originalSize);
	}
}
