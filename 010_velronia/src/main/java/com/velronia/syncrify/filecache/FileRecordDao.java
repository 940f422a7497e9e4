package com.velronia.syncrify.filecache;

import java.sql.Connection;

public class FileRecordDao extends FileRecordCursor
{

	
	// -------------------------------------------------------------
	//	FileRecordDao
	// -------------------------------------------------------------
	/**
	 * Constructor requires an active connection to an SQL database
	 * @param cn database connection
	 */
	public FileRecordDao(Connection cn)
	{
		super(cn);
	}

}
