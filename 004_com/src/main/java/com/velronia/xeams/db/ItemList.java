/*
 * Gives typed access to the inherited records list, returning the entry at an index as a
 * ConnectedRecord, or null when the lookup throws ArrayIndexOutOfBoundsException.
 */
package com.velronia.xeams.db;

import java.sql.Connection;

/**
 * ItemList contains a list of ConnectedRecord objects
 * 
 */
public class ItemList extends RecordList2 {
	public ItemList(Connection lconn) {
		super(lconn);
	}

	public ConnectedRecord getItem(int lindex) {
		ConnectedRecord lrecord;

		try {
			lrecord = (ConnectedRecord) records.get(lindex);
		} catch (ArrayIndexOutOfBoundsException e) {
			lrecord = null;
		}

		return lrecord;
	}
}
