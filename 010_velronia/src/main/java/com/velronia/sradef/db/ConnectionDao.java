/*
 * Exposes CustomConfigList behaviour under this name, bound to a connection.
 */
package com.velronia.sradef.db;

import java.sql.Connection;

public class ConnectionDao extends CustomConfigList
{
	public ConnectionDao (Connection dbConn1)
	{
		super (dbConn1);
	}
}
