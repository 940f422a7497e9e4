/*
 * Stores per-file metadata in a database opened for a given path, one row per file, keyed by
 * parent directory and file name, with last-modified time, size, hash, hash time and state. The
 * constructor gets a connection from DatabaseManager and sets ready only if that call succeeds.
 * Both database methods refuse to run unless ready is set. updateFileRecord reads any existing row
 * through ExFILE_REC, overwrites its fields from the file, then posts or inserts depending on
 * whether the row was found. Errors are logged and their message is kept in lastError.
 */
package com.velronia.syncrify.filecache;

import com.velronia.commons.database.DatabaseManager;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.HashUtil;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;

import unnamed.StringDecoder;

public class FileCache
{
	private String dbPath;

	private boolean ready;
	private String lastError;

	private Connection dbConn;

	private static final String EMPTY = "";

	// -------------------------------------------------------------
	//	ensureSchema
	// -------------------------------------------------------------
	/**
	 * Creates the schema to save file info
	 */
	public boolean ensureSchema()
	{
		// Not ready means no usable connection, so the method returns false without touching the
		// database.
		if( !ready )
		{
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			return false;
		}
		String sql = "";
		try
		{
			// When DatabaseManager reports rows for the check query, the schema counts as present
			// and the three creation statements are skipped.
			if( DatabaseManager.getInstance().hasRows(dbConn, sql) )
				return true;
		    
			sql = StringDecoder.decode(""); //$NON-NLS-1$
			DatabaseManager.getInstance().execute(dbConn, sql);

			sql = StringDecoder.decode(""); //$NON-NLS-1$
			DatabaseManager.getInstance().execute(dbConn, sql);

			sql = StringDecoder.decode(""); //$NON-NLS-1$
			DatabaseManager.getInstance().execute(dbConn, sql);
		}
		catch( SQLException e )
		{
			// Any failing statement stops the rest, logs at level 40000 and keeps the message in
			// lastError for getLastError.
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
			lastError = e.getMessage();
			return false;
		}
		return true;
	}
	// -------------------------------------------------------------
	//	FileCache
	// -------------------------------------------------------------
	public FileCache(String path)
	{
		super();
		dbPath = path;
		try
		{
			// If getConnection throws VelroniaException, ready stays false, so isReady reports the
			// failure and FileCacheManager will not keep this instance.
			dbConn = DatabaseManager.getInstance().getConnection(path);
			ensureSchema();
			ready = true;
		}
		catch( VelroniaException e )
		{
			lastError = e.getMessage();
		}
	}
	
	public void setReady(boolean ready)
	{
		this.ready = ready;
	}
	
	// -------------------------------------------------------------
	//	parentPathOf
	// -------------------------------------------------------------
	private String parentPathOf(File file)
	{
		// A file with no parent, such as new File("a.txt"), gets the decoded fallback instead of
		// null, so the path key always receives a string.
		if( file.getParentFile() == null )
			return StringDecoder.decode("");
		else
			return file.getParentFile().getAbsolutePath();
		
	}
	
	public boolean isReady()
	{
		return ready;
	}
	// -------------------------------------------------------------
	//	updateFileRecord
	// -------------------------------------------------------------
	/**
	 * Updates cached file
	 * @param file
	 * @param hash
	 * @return 0 on failure, 1 if a record was inserted, 2 if an existing record was updated
	 */
	public int updateFileRecord(File file, String hash)
	{
		if( !ready )
		{
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			return 0;
		}

		// Only an empty, non-null hash on an existing file triggers hashing; a null hash leaves
		// MD5 and MD5_TIME as fetched, and a hashing failure stores the decoded fallback.
		if( hash != null && hash.equals(EMPTY) && file.exists() )
		{
			try
			{
				hash = HashUtil.hashFileWithLog(file);
			}
			catch( VelroniaException e )
			{
				LoggingFW.log(40000, this, StringDecoder.decode("")+file ); //$NON-NLS-1$
				hash = StringDecoder.decode("");
			}
		}
		ExFILE_REC rec = new ExFILE_REC(dbConn);
		try
		{
			// The lookup result decides post (row found, returns 2) or insert (returns 1); when
			// found, the row's values and original key are loaded into rec first.
			boolean exists = rec.fetchByPk(parentPathOf(file), file.getName());
			
			// These setters run after the fetch, so they overwrite the stored values with the
			// file's current ones.
			rec.setLMD(file.lastModified());
			rec.setSIZE(file.length());
			rec.setFILE_PATH(parentPathOf(file));
			rec.setFILE_NAME(file.getName());
			rec.setSTATE((short) 1);
			if( hash != null )
			{
				rec.setMD5(hash);
				rec.setMD5_TIME(new Timestamp(System.currentTimeMillis()));
			}
			if( exists )
			{
				rec.post();
				return 2;
			}
			else
			{
				rec.insert();
				return 1;
			}
		}
		catch( SQLException e )
		{
			// A failure in fetch, post or insert is logged with the file and message, stored in
			// lastError, and falls through to return 0.
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("") ).append(file ).append(StringDecoder.decode("") ).append(e.getMessage() ).toString() ); //$NON-NLS-1$
			lastError = e.getMessage();
		}
		return 0;
	}
	
	public String getLastError()
	{
		return lastError;
	}
	public String getDbPath()
	{
		return dbPath;
	}
}
