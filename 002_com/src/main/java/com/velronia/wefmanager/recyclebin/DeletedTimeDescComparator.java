package com.velronia.wefmanager.recyclebin;

import java.util.Comparator;

// ============================================================================
/**
 * Comparator that sorts recycle-bin entries in descending order
 * of deletion time (most recently deleted first).
 *
 */
public class DeletedTimeDescComparator implements Comparator<RecycleEntry>{
	@Override
	public int compare( RecycleEntry a, RecycleEntry b){
		return Long.compare( b.deletedTime, a.deletedTime);
	}
}
