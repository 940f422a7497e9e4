/*
 * Adds nothing to DomainList and only forwards the connection to its constructor.
 */
package com.velronia.sradef.db;

public class DefaultDomainList extends DomainList {

	public DefaultDomainList( java.sql.Connection connection ) {
		super( connection );
	}

}
