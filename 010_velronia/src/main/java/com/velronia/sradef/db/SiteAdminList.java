/*
 * Extends SiteAdminList2 with a way to make every loaded ExSITEADMIN record read-only and to fetch
 * one record by position.
 */
package com.velronia.sradef.db;

import java.sql.Connection;

public class SiteAdminList extends SiteAdminList2 {

	public SiteAdminList(Connection con) {
		super(con);
	}

	public void setAllReadOnly() {
		// The connection is dropped even when no records are loaded.
		connection = null;
		
		if (records == null) return;
		
		int i=0;
		while (i<records.size())
			((ExSITEADMIN)records.elementAt(i++)).setReadOnly();
		
	}
	
	public ExSITEADMIN getAdmin (int index) {
		if (records == null) return null;
		// Vector.elementAt throws for an index outside the loaded range.
		return (ExSITEADMIN)records.elementAt(index);
	}

}
