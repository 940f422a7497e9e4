/*
 * Keeps a database table of files, keyed by parent directory path and file name, with modification
 * time, size and MD5 digest. The constructor opens a connection through DatabaseManager and sets
 * ready unless a VelroniaException is raised, whose message goes to lastError. Each public
 * operation checks ready first and returns false or 0 when it is not set. cacheFile looks up the
 * existing row with an ExFILE_REC, overwrites its fields from the file, then updates or inserts
 * it. SQL errors are logged and their message is stored in lastError instead of being thrown.
 */
package com.velronia.syncrify.filecache;

import com.velronia.commons.database.DatabaseManager;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.DigestUtil;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;

import unnamed.StringDecoder;

public class FileCacheDb {

	/**
	 * A caller passes this value as the md5 argument of cacheFile to have the digest computed from
	 * the file.
	 */
	private final static String EMPTY = "";
    private Connection connection;
    private boolean ready;
    private String dbPath;
    private String lastError;

	public FileCacheDb(String dbPath) {
		super();
		this.dbPath = dbPath;
		try {
			connection = DatabaseManager.getInstance().getConnection(dbPath);
			ensureSchema();
			ready = true;
		} catch (VelroniaException e) {
			lastError = e.getMessage();
		}

	}

	/**
	 * Creates the tables if they do not exist yet.
	 */
	public boolean ensureSchema() {

		if(!ready){
			LoggingFW.log(30000, this, StringDecoder.xorDecode(""));
			return false;
		}

		try {
			// The three creation statements run in order only when hasRows reports false, so an
			// existing schema is left alone.
			if(!DatabaseManager.getInstance().hasRows(connection, "")){
				String cmd = StringDecoder.xorDecode("");
				DatabaseManager.getInstance().execute(connection, cmd);

				cmd = StringDecoder.xorDecode("");
				DatabaseManager.getInstance().execute(connection, cmd);

				cmd = StringDecoder.xorDecode("");
				DatabaseManager.getInstance().execute(connection, cmd);
			}
			return true;

		} catch (SQLException e) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + e.getMessage());
			lastError = e.getMessage();
		}

		return false;
	}

	/**
	 * Returns 0 when not ready or when SQL fails, 1 after an insert, and 2 after an update. A null
	 * md5 leaves MD5 and MD5_TIME unchanged, an empty md5 for an existing file is replaced by its
	 * hash, and any other value is stored as given.
	 */
	public int cacheFile(File file, String md5) {
		if(!ready){
			LoggingFW.log(30000, this, StringDecoder.xorDecode(""));
			return 0;
		}

		if(md5 != null && md5.equals(EMPTY) && file.exists()){
			try{
				md5 = DigestUtil.hashFile(file);
			}catch(VelroniaException e){
				LoggingFW.log(40000, this, StringDecoder.xorDecode("") + file);
				// When hashing fails, the fallback value is still stored as the digest below.
				md5 = StringDecoder.xorDecode("");
			}
		}

		ExFILE_REC rec = new ExFILE_REC(connection);
		try {
			// Fetching first fills the original key that post matches on; every field is then
			// overwritten whether or not a row was found.
			boolean result = rec.fetchByPk(parentDirPath(file), file.getName());
			rec.setLMD(file.lastModified());
			rec.setSIZE(file.length());
			rec.setFILE_PATH(parentDirPath(file));
			rec.setFILE_NAME(file.getName());
			rec.setSTATE((short)1);
			if(md5 != null){
				rec.setMD5(md5);
				rec.setMD5_TIME(new Timestamp(System.currentTimeMillis()));
			}

			if(result){ // can update it exists
				rec.post();
				return 2;
			}
			rec.insert();
			return 1;

		} catch (SQLException e) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + file + StringDecoder.xorDecode("") + e.getMessage());
			lastError = e.getMessage();
			return 0;
		}
	}

	/**
	 * Gives the absolute path of the parent directory, or a fixed fallback when the file has no
	 * parent.
	 */
	private String parentDirPath(File file){
		if(file.getParentFile() != null)
			return file.getParentFile().getAbsolutePath();
		else
			return StringDecoder.xorDecode("");
	}

	public boolean isReady() {
		return ready;
	}

	/**
	 * Changes the flag without reconnecting, so it can enable or disable every operation.
	 */
	public void setReady(boolean ready) {
		this.ready = ready;
	}

	public String getDbPath() {
		return dbPath;
	}

	public String getLastError() {
		return lastError;
	}

}
