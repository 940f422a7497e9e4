package com.velronia.syncrify.client.plugin;

import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.BackupFolder;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Vector;

import unnamed.StringDecoder;

/**
 * This class contains common utility methods for all SQL plugins
 *
 */
public abstract class SqlPluginBase {
    protected static final String LOG_SOURCE = "SQLQueries";
	protected static class ExecutionCounts {
		public int errors;
		public int statements;
	}

	
	/**
	 * Executes the script file on the open database connection 
	 * @param connection Open database connection
	 * @param scriptFile Executes this script
	 * @return an ExecutionCounts object which is updated with errors and statements so as to allow the calling method to report the erroneous scripts
	 */
	protected ExecutionCounts runScriptFile(Connection connection, File scriptFile) { 
		ExecutionCounts counts = new ExecutionCounts();

		try {
			LineNumberReader reader = new LineNumberReader(new FileReader(scriptFile));
			StringBuffer buffer = new StringBuffer();
			String line = null;
			while ((line = reader.readLine()) != null) {
				if (line.trim().startsWith("--")) {
					// It's an inline comment... ignore it
					continue;
				}
				if (line.trim().equalsIgnoreCase(StringDecoder.decode(""))) { 
					runStatement(connection, counts, buffer.toString());
					buffer.setLength(0);
				} else {
					buffer.append(line).append("\r\n");
				}
			}

			// Lastly run whatever is remaining in the buffer
			runStatement(connection, counts, buffer.toString());
			reader.close();
		} catch (IOException e) {
			// A script that cannot be read returns the counts collected so far
		}

		return counts;
	}

	protected List<String[]> executeQuery(Connection connection, String sql) throws SQLException {

		LoggingFW.log(10000, LOG_SOURCE, sql);
		Statement sta = connection.createStatement();
		
		ResultSet rs = sta.executeQuery(sql);
		Vector<String[]> v = FileUtil.readResultSet(rs, 100);
		rs.close();

		sta.close();
		return v;
	}


	
	
	public BackupFolder createBackupSource() {
		File dataFile = getDataPath();
		String dataPath = dataFile.getAbsolutePath();
		String subPath = dataFile.isDirectory() ? getSubPath() : "";
		BackupFolder backupFolder = new BackupFolder(dataPath, subPath, getDatabaseName());
		backupFolder.setUseCache(true);
		backupFolder.setHidden(true);
		return backupFolder;
	}
	/**
	 * Executes a SQL statement.
	 * @param sql the SQL statement to execute.
	 * @return always true; a failing statement throws instead
	 * @throws SQLException
	 */
	protected boolean executeStatement(Connection connection, String sql) throws SQLException {
		LoggingFW.log(10000, LOG_SOURCE, sql);
		Statement sta = connection.createStatement();
		sta.execute(sql);
		sta.close();
		return true;
	}
	
	
	
	public abstract File getDataPath();
	public abstract String getSubPath();
	
	private void runStatement(Connection connection, ExecutionCounts counts, String sql) { 
		if (sql.trim().length() > 0) {
			try {
				executeStatement(connection, sql);
			} catch (SQLException e) {
				counts.errors++;
				LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(sql).append(StringDecoder.decode("")).append(e.getMessage()).toString());
			} finally {
				counts.statements++;
			}
		}		
	}
	public abstract String getDatabaseName();
}
