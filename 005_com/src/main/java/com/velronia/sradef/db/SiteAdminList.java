/*
 * Adds to SiteListBase indexed access to ExSITEADMIN items and a way to mark every loaded item
 * read-only.
 */
package com.velronia.sradef.db;

public class SiteAdminList extends SiteListBase {

	public SiteAdminList( java.sql.Connection connection ) {
		super( connection );
	}

	public ExSITEADMIN getSiteAdmin( int position ) {
		if( items == null ) return null;
		return (ExSITEADMIN)items.elementAt( position );
	}

	public void markAllReadOnly() {
        // Cleared before the null check, so the connection is dropped even when nothing has been
        // loaded.
        connection = null;
        if( items == null ) return;
        for( int i=0; i<items.size(); i++ ) {
           ((ExSITEADMIN)items.elementAt( i )).setReadOnly();
        }
	}
}
