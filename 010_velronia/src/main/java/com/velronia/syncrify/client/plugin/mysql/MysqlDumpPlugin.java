/*
 * Backs up and restores MySQL databases over JDBC as a BackupPlugin. For each configured database
 * name it connects, gathers BackupFileInfo entries from several queries, writes each entry's query
 * results into a data file and command lines into a dump file under a per-database subdirectory,
 * and then runs one export statement per mode-1 entry. The driver file is fetched on demand by
 * downloadDriver and registered at most once through the static driverRegistered flag, which
 * openConnection checks on every call. Teardown either deletes the work subdirectory or, with
 * auto-restore on, replays both script files. All settings live in one MySQLPluginSettings object
 * that loadConfig and saveConfig map to and from XML.
 */
package com.velronia.syncrify.client.plugin.mysql;

import com.velronia.commons.net.httpclient.HttpDownloader;
import com.velronia.commons.listener.DownloadListener;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.jdbc.DelegatingDriver;
import com.velronia.syncrify.jdbc.DriverLoader;
import com.velronia.syncrify.client.AppPaths;
import com.velronia.syncrify.client.BackupEventListener;
import com.velronia.syncrify.client.Localizer;
import com.velronia.syncrify.client.SyncSource;
import com.velronia.syncrify.client.plugin.BackupPlugin;
import com.velronia.syncrify.client.plugin.SqlPluginBase;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import unnamed.StringDecoder;

public class MysqlDumpPlugin extends SqlPluginBase implements BackupPlugin{
	
	/**
	 * Static, so it is shared by every instance of the plugin; it is set only after registration
	 * succeeds, so a failed attempt is retried on the next connection.
	 */
	static private boolean driverRegistered = false;

	/**
	 * Read from system properties once, when the class is initialised, so later changes to those
	 * properties have no effect on the URL prefix or driver class.
	 */
	private static final String jdbcUrlPrefix = System.getProperty( StringDecoder.decode(""),  StringDecoder.decode(""));
	private static final String driverClassName = System.getProperty( StringDecoder.decode(""),  StringDecoder.decode(""));
	
	private static final String blankPrefix = ""; //$NON-NLS-1$
	private static final String blankSuffix = ""; //$NON-NLS-1$
	private static final String blankSeparator = ""; //$NON-NLS-1$

	/**
	 * Replaced wholesale by setConfig; all other methods read the current object on each call.
	 */
	private MySQLPluginSettings config = new MySQLPluginSettings();
	/**
	 * Both dataDir and dumpFile build their File inside getSubDir(dbName), which creates that
	 * directory as a side effect.
	 */
	private File dataDir( String dbName) {
		return new File( getSubDir( dbName), "");
	}
	private File dumpFile( String dbName) {
		return new File( getSubDir( dbName), "");
	}
	/**
	 * Registers the driver under DriverManager
	 * 
	 */
	private void registerDriver() {
		Class<?> cls;
		Driver driver;
		
		// Skips the class loading when an earlier call already registered the driver.
		if ( driverRegistered) return;
		
		try {
			// The driver class comes from DriverLoader rather than the application class path, and
			// DriverManager sees it only through the DelegatingDriver wrapper.
			cls = DriverLoader.getInstance().loadDriver( driverClassName);
			driver = (Driver)cls.newInstance();
			DriverManager.registerDriver( new DelegatingDriver( driver));
			LoggingFW.log(10000, "", StringDecoder.decode(""));
			driverRegistered = true;
		} catch (SQLException e) {
			// Every failure is logged and swallowed, leaving driverRegistered false; the error
			// then surfaces later as a SQLException from DriverManager.getConnection in
			// openConnection.
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage(), e);
		} catch (ClassNotFoundException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + driverClassName + StringDecoder.decode("") + e.getMessage());
		} catch (InstantiationException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		} catch (IllegalAccessException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		}
	}

	private Connection openConnection( String hostName, int port, String dbName, String login, String password) throws SQLException{
		// Registration has to happen before getConnection, which looks the driver up by URL.
		registerDriver();		
		
		// Extra connection options come from a system property; when it is empty nothing is
		// appended to the URL.
		String jdbcOptions = System.getProperty( StringDecoder.decode( ""), ""); //$NON-NLS-1$ //$NON-NLS-2$		
		if ( jdbcOptions.length() > 0) {
			jdbcOptions = StringDecoder.decode( "") + jdbcOptions;
			LoggingFW.log( 20000, this, StringDecoder.decode( "") + jdbcOptions); //$NON-NLS-1$
		}
		// The URL is the configured prefix, host, a separator, port, database name and any
		// options, concatenated in that order; an empty dbName, as listDatabases passes, connects
		// without selecting a database.
		return DriverManager.getConnection( jdbcUrlPrefix + hostName + StringDecoder.decode( "") + port + "" + dbName + jdbcOptions, login, password); //$NON-NLS-1$ //$NON-NLS-2$
	}
	/**
	 * Appends one entry per row of a per-database query: column 0 is the name and column 1 a
	 * status; rows with a non-null status must have at least twelve columns, because column 11 is
	 * read as the modification time.
	 */
	private void readEntries( Connection connection, List<BackupFileInfo> list, String dbName) throws SQLException {
		List<String[]> sqlRecords;
		String cmd;
		String tmst, status;
		BackupFileInfo attr;
		
		cmd = StringDecoder.decode( "") + dbName + StringDecoder.decode( ""); //$NON-NLS-1$
		
		sqlRecords = executeQuery( connection, cmd);
		
		for ( int i = 0; i < sqlRecords.size(); i++) {
			attr = new BackupFileInfo();
			attr.setFileName( sqlRecords.get( i)[0]);
			status = sqlRecords.get( i)[1];
			// A null status gives mode 2, status 0 and the current time, so the entry counts as
			// just changed.
			if ( status == null) {
				attr.setMode( 2);
				attr.setStatus( 0);
				attr.setTimestamp( System.currentTimeMillis());
			} else {
				attr.setMode( 1);
				// The status text is matched case-insensitively against two values, giving status
				// 1 or 2; anything else falls back to 0.
				if ( status.equalsIgnoreCase( StringDecoder.decode( ""))) { //$NON-NLS-1$
					attr.setStatus( 1);
				} else if ( status.equalsIgnoreCase( StringDecoder.decode( ""))) { //$NON-NLS-1$
					attr.setStatus( 2);
				} else {
					attr.setStatus( 0);
				}
				tmst = sqlRecords.get( i)[11];
				try {
		            SimpleDateFormat sdf = new SimpleDateFormat( StringDecoder.decode( ""));
		            Date result = sdf.parse( tmst);
		            attr.setTimestamp( result.getTime());
				} catch (Throwable t) {
					LoggingFW.log( 40000, this, StringDecoder.decode( "") + tmst + StringDecoder.decode( "") + t.getMessage()); //$NON-NLS-1$
				}
			}
			list.add( attr);
		}
	}
	/**
	 * Query mode 1, 2 or 3 selects the query and maps to entry mode 3, 4 or 5; any other mode is
	 * logged and adds nothing.
	 */
	private void collectRecords( Connection connection, List<BackupFileInfo> list, int mode, String dbName) throws SQLException {
		List<String[]> sqlRecords;
		String cmd;
		String tmst; // timestamp of last modification of file
		BackupFileInfo attr;
		
		switch ( mode) {
		case 1:
			cmd = StringDecoder.decode( "") + dbName + ""; //$NON-NLS-1$
			break;
		case 2:
			cmd = StringDecoder.decode( "") + dbName + ""; //$NON-NLS-1$
			break;
		case 3:
			cmd = StringDecoder.decode( "") + dbName + StringDecoder.decode( ""); //$NON-NLS-1$
			break;
		default:
			LoggingFW.log( 40000, this, StringDecoder.decode( "")); //$NON-NLS-1$
			return;
		}
		LoggingFW.log( 10000, "", StringDecoder.decode( "") + cmd); //$NON-NLS-1$
		sqlRecords = executeQuery( connection, cmd);
		// Rows need at least five columns, since column 4 is read for every mode, including mode
		// 3, where that value is ignored.
		for ( int i = 0; i < sqlRecords.size(); i++) {
			attr = new BackupFileInfo();
			switch ( mode) {
			case 1:
				// Modes 1 and 2 take the name from column 1, mode 3 from column 0.
				attr.setMode( 3);
				attr.setFileName( sqlRecords.get( i)[1]);
				break;
			case 2:
				attr.setMode( 4);
				attr.setFileName( sqlRecords.get( i)[1]);
				break;
			case 3:
				attr.setMode( 5);
				attr.setFileName( sqlRecords.get( i)[0]);
				break;
			}
			attr.setStatus( 0);
			tmst = sqlRecords.get( i)[4];
			try {
				if ( mode == 3) {
					// Triggers carry no timestamp; place it far in the future so the script is always backed up
					attr.setTimestamp( System.currentTimeMillis() + 950400000000L);
					
				} else {
					SimpleDateFormat sdf = new SimpleDateFormat( StringDecoder.decode( ""));
					Date result = sdf.parse( tmst);
					// The parsed time is shifted forward by a fixed 864000000000 ms; if parsing
					// fails the timestamp stays unset and only a log line is written.
					attr.setTimestamp( 864000000000L + result.getTime());
				}
			} catch (Throwable t) {
				LoggingFW.log( 40000, this, StringDecoder.decode( "") + tmst + StringDecoder.decode( "") + t.getMessage()); //$NON-NLS-1$
			}
			list.add( attr);
		}
	}
	/**
	 * Runs one statement for each mode-1 entry, in list order, built by buildOptionsFile from the
	 * entry's file inside the database subdirectory; a SQLException stops the loop and propagates,
	 * so later entries are not exported.
	 */
	private void exportFiles( Connection connection, List<BackupFileInfo> list, BackupEventListener listener, String dbName) throws SQLException{
		BackupFileInfo bfi;
		String cmd;

		LoggingFW.log( 10000, "", StringDecoder.decode( ""));
		for ( int i = 0; i < list.size(); i++) {
			bfi = list.get( i);
			// Only entries that readEntries created from rows with a non-null status have mode 1.
			if ( bfi.getMode() != 1) continue;
			
			cmd = bfi.buildOptionsFile( bfi.resolveFileIn( getSubDir( dbName)), true);
			if ( listener != null)
				listener.displayStatus( Localizer.getInstance().format( StringDecoder.decode( ""), bfi.getFileName()));
			
			LoggingFW.log( 10000, "", StringDecoder.decode( "") + cmd);

			executeStatement( connection, cmd);
		}
	}

	/**
	 * Expects an empty list, as backupTable passes one; because every collector appends, a reused
	 * list would duplicate entries.
	 */
	private void writeDump( Connection connection, List<BackupFileInfo> list, String dbName) throws SQLException{
		LoggingFW.log( 10000, "", StringDecoder.decode( ""));
		// Collection order is readEntries first, then query modes 1, 2 and 3; the sort that
		// follows sets the final write order through BackupFileInfo's own ordering.
		readEntries( connection, list, dbName);
		
		LoggingFW.log( 10000, "", StringDecoder.decode( ""));
		collectRecords( connection, list, 1, dbName);
		LoggingFW.log( 10000, "", StringDecoder.decode( ""));
		collectRecords( connection, list, 2, dbName);
		LoggingFW.log( 10000, "", StringDecoder.decode( ""));
		collectRecords( connection, list, 3, dbName);
		
		Collections.sort( list);
		
		File dataFile = dataDir( dbName);
		File dumpFile = dumpFile( dbName);
		String line;
		int index;
		
		try {
			// Prepare output streams
			FileOutputStream streamData = new FileOutputStream( dataFile);
			BufferedOutputStream fosData = new BufferedOutputStream( streamData);
			
			FileOutputStream streamDump = new FileOutputStream(dumpFile);
			BufferedOutputStream fosDump = new BufferedOutputStream( streamDump);
			
			// Header of the data file
			line = StringDecoder.decode( "") +
				FileUtil.getHeader() +
				StringDecoder.decode( "");
			
			// getBytes uses the platform default charset for every write to both files.
			fosData.write( line.getBytes());
			
			List<String[]> sal = executeQuery( connection, StringDecoder.decode( "") + dbName + StringDecoder.decode( ""));				
			
			// The database-level block is written only when that query returns a row, and only
			// column 1 of the first row is used.
			if ( sal != null && sal.size() > 0) {	
				line = StringDecoder.decode( "");
				line += dbName;
				line += StringDecoder.decode( "");
				fosData.write( line.getBytes());
				fosData.write( sal.get( 0)[1].getBytes());
				line = StringDecoder.decode( "");
				line += dbName;
				line += StringDecoder.decode( "");
				fosData.write( line.getBytes());
			}

			// Write the definition of every collected object
			for ( index = 0; index < list.size(); index++) {
				// Each entry mode selects its own query; an unknown mode leaves line null and the
				// entry is skipped.
				switch ( list.get( index).getMode()) {
				case 1:	line = StringDecoder.decode( "") + list.get( index).getFileName() + StringDecoder.decode( ""); break;
				case 2:	line = StringDecoder.decode( "") + list.get( index).getFileName() + StringDecoder.decode( ""); break;
				case 3:	line = StringDecoder.decode( "") + list.get( index).getFileName() + StringDecoder.decode( ""); break;
				case 4:	line = StringDecoder.decode( "") + list.get( index).getFileName() + StringDecoder.decode( ""); break;
				case 5:	line = StringDecoder.decode( "") + list.get( index).getFileName() + StringDecoder.decode( ""); break;
				default: line = null;
				}
				
				if ( line != null) {
					// Start a dump for the object
					fosData.write( StringDecoder.decode( "").getBytes());
					// Every mode-1 entry except the one at index 0 is preceded by a separator in
					// the dump file.
					if ( list.get( index).getMode() == 1 && index > 0)
						fosDump.write( StringDecoder.decode( "").getBytes());
					
					List<String[]> rows = executeQuery( connection, line);
					
					for ( int rec = 0; rec < rows.size(); rec++) {
						switch ( list.get( index).getMode()) {
						case 1: 
						case 2: 
							fosData.write( rows.get( rec)[1].getBytes());
							break;
						case 3:
						case 4:
						case 5:
							// Modes 3 to 5 write column 2 and skip rows that are too short or hold
							// null there; modes 1 and 2 write column 1 of every row.
							if ( rows.get( rec).length < 3 || rows.get( rec)[2] == null) continue;
							fosData.write( rows.get( rec)[2].getBytes());
							break;
						}
					}
					// Table entries also get a line in the dump file
					if ( list.get( index).getMode() == 1)
						fosDump.write( list.get( index).buildCommandLine( 
								list.get( index).resolveFileIn( getSubDir( dbName))).getBytes());
					
				}
			}

			fosDump.close();
			streamDump.close();
			
			fosData.close();
			streamData.close();
		} catch (IOException e) {
			// An IOException is logged and the method returns normally, so backupTable still
			// continues with exportFiles and reports success.
			LoggingFW.log( 40000, this, StringDecoder.decode( "") + dataFile.getAbsolutePath() + StringDecoder.decode( "") + e.getMessage());
			return;
		}		
	}
	/**
	 * Only ensures the driver file is present through downloadDriver, logging the collected
	 * message on failure; no database is touched.
	 */
	@Override
	public boolean backupDatabase( String serverRelLoc) {		
		StringBuffer errMsg = new StringBuffer();
		boolean ret = downloadDriver( serverRelLoc, errMsg);
		if ( !ret)
			LoggingFW.log( 40000, this, errMsg.toString());
		return ret;
	}

	@Override
	public void setEnabled( boolean enabled) {
		config.setEnabled( enabled);
	}

	/**
	 * Modes 1 and 2 report success without doing any work; otherwise each configured database is
	 * handled on its own, with failures appending messages to errMsg.
	 */
	@Override
	public boolean performBackup( SyncSource source, int deleteWarmWorkFile, StringBuffer errMsg, BackupEventListener listener, int upgradeMedia) {
		if ( deleteWarmWorkFile == 1 || deleteWarmWorkFile == 2) return true;
		
		File dataDir = getDataPath();
		if ( !dataDir.exists()) dataDir.mkdirs();
		List<String> databases = config.splitDatabaseNames();
		Iterator<String> list = databases.iterator();
		int count = 0;
		while ( list.hasNext()) {
			if ( backupTable( errMsg, listener, list.next())) {
				count++;
			}
		}
		
		// True when at least one database succeeded; an empty database list returns false.
		return count > 0;
	}
	
	/**
	 * Handles one database: open a connection, write both files, run the exports, then touch the
	 * data file's modification time.
	 */
	private boolean backupTable(StringBuffer errMsg, BackupEventListener listener, String dbName) {
		try {
			Connection connection = openConnection( config.getSqlHost(), config.getSqlPort(), dbName, config.getLogin(), config.getPassword());

			List<BackupFileInfo> list = new ArrayList<BackupFileInfo>();
			
			if ( listener != null) listener.displayStatus( Localizer.getInstance().format( StringDecoder.decode( ""), StringDecoder.decode( "")));
			writeDump( connection, list, dbName);

			exportFiles( connection, list, listener, dbName);
			
			// Mark the data file as changed
			dataDir( dbName).setLastModified( System.currentTimeMillis());
			connection.close();
			return true;
		} catch (SQLException e) {
			// On SQLException the message is appended to errMsg and false is returned, so
			// performBackup can count this database as failed.
			if ( errMsg != null) errMsg.append( e.getMessage());
			LoggingFW.log( 40000, this, StringDecoder.decode( "") + e.getMessage(), e);
			return false;
		}
	}

	/**
	 * True when tearDownOne succeeded for at least one configured database; with no databases it
	 * returns false.
	 */
	@Override
	public boolean tearDown( int deleteWorkFile, BackupPlugin.TearDownStatus tdStatus, StringBuffer errMsg, BackupEventListener listener, int upgradeMedia) {
		List<String> databases = config.splitDatabaseNames();
		Iterator<String> list = databases.iterator();
		int count = 0;
		while ( list.hasNext()) {
			if (tearDownOne(deleteWorkFile, errMsg, listener, list.next())) {
				count++;
			}
		}
		
		return count > 0;
	}
	private boolean tearDownOne( int deleteWorkFile, StringBuffer errMsg, BackupEventListener listener, String dbName){
		// Values other than 0 and 1 either only log the subdirectory path or, with auto-restore
		// enabled, replay the scripts through backupFiles.
		if ( deleteWorkFile != 1 && deleteWorkFile != 0) {
			if ( !config.getAutoRestore()) {
				File subDir = getSubDir( dbName);
				LoggingFW.log( 20000, this, StringDecoder.decode( "") + subDir.getAbsolutePath()); //$NON-NLS-1$
				return true;
			} else 
				return backupFiles( errMsg, listener, dbName);
		} else {		
			// The subdirectory is deleted only for value 0 with the retain-work-file setting off;
			// value 1 keeps it, and both return true.
			if ( deleteWorkFile == 0 && !config.getRetainWorkFile()) {
				File subDir = getSubDir( dbName);
				LoggingFW.log( 10000, "", StringDecoder.decode( "") + subDir.getAbsolutePath()); //$NON-NLS-1$
				FileUtils.deleteRecursively( subDir);
			}
			return true;
		}	
	}	
	@Override
	public FilenameFilter getFileFilter() {			
		// No filter is supplied for this plugin.
		return null;
	}
	@Override
	public int getPriority() {
		return 3;
	}
	
	@Override
	public String getDefaultDbName() {
		return StringDecoder.decode( "");
	}
	@Override
	public String getDatabaseName() { return ""; }
	@Override
	public String getSubPath() {	return config.getName(); }
	
	/**
	 * A null currentDatabase falls back to the configured database name; both cases resolve under
	 * the configured file location.
	 */
	@Override
	public File getBackupFolder( String currentDatabase) {
		if (currentDatabase == null) {
			return new File( config.getFileLocation(), config.getDatabaseName() + "" + ""); //$NON-NLS-1$
		} else {
			return new File( config.getFileLocation(), currentDatabase + "" + ""); //$NON-NLS-1$
		}
	}
	/**
	 * The root location; getSubDir places each database's subdirectory inside it.
	 */
	@Override
	public File getDataPath() {
		return new File( config.getFileLocation());
	}
	@Override
	public String toString() {
		return config.getName();
	}
	/**
	 * Ensures the driver file first, ignoring the result, then runs one statement for dbToExport
	 * on a connection to that database; returns null on success or the SQLException message.
	 */
	public String exportDatabase(String driverRelLoc, String sqlHost, int sqlPort, String dbToExport, String login, String password) {
		backupDatabase( driverRelLoc);
		try {
			StringBuffer sql = new StringBuffer( 48);
			sql.append( StringDecoder.decode( ""));sql.append( dbToExport);sql.append( StringDecoder.decode( ""));
			Connection query = openConnection( sqlHost, sqlPort, dbToExport, login, password);
			LoggingFW.log( 10000, "", StringDecoder.decode( "") + sql);
			executeStatement( query, sql.toString());
			query.close();
			
			return null;
		} catch (SQLException e) {
			LoggingFW.log( 40000, this, e.getMessage());
			return e.getMessage();
		}			
	}
	
	/**
	 * Retrieves a list of names of available databases on the MySQL server
	 * @return	A list of available database names or null if a database connection cannot be established
	 */
	public List<String>  listDatabases( String driverRelLoc, String host, int port, String userName, String password) {
		// The driver download result is ignored here; a missing driver surfaces as an error from
		// openConnection.
		backupDatabase( driverRelLoc);
		List<String> dbNames = new ArrayList<String>();
		try {
			StringBuffer sql = new StringBuffer( 48);
			sql.append( StringDecoder.decode( "")).append( "\r\n");
			// An empty database name connects to the server without selecting a database.
			Connection query = openConnection( host, port, "", userName, password);
			List<String[]> databases = executeQuery( query, sql.toString());
			
			for ( String[] names: databases) {
				// Column 0 of each row is taken; rows with no columns are skipped, so a server
				// with no matching rows gives an empty list rather than null.
				if ( names.length > 0) dbNames.add( names[0]);
			}
			query.close();
			return dbNames;
		} catch (Throwable e) {
			// Any Throwable, not only SQLException, is logged and turned into a null result.
			LoggingFW.log( 40000, "", StringDecoder.decode( "") + e.getMessage());
		}
		return null;
	}
		
	/**
	 * Creates the directory on demand on every call; the result of mkdirs is not checked.
	 */
	public File getSubDir( String currentDatabase) {		
		File subDir = new File( config.getFileLocation(), currentDatabase);
		if ( !subDir.exists()) subDir.mkdirs(); 
		return subDir;
	}
	@Override
	public boolean isEnabled() {
		// Reports the retain-work-file setting, the same one tearDownOne checks before deleting a
		// subdirectory.
		return config.getRetainWorkFile();
	}
	
	@Override
	public void setAutoRestore( boolean autoRestore) {
		config.setAutoRestore( autoRestore);
	}
	
	@Override
	public boolean isSelected() {
		return config.isSelected();
	}
	
	/**
	 * Delegates to MysqlConfigXmlHandler and always returns true.
	 */
	@Override
	public boolean saveConfig( Document doc, Node node) {
		MysqlConfigXmlHandler handler = new MysqlConfigXmlHandler();
		handler.writeXml( doc, node, config);
		return true;
	}
	
	@Override
	public boolean loadConfig( Document doc, Node node) {
		MysqlConfigXmlHandler handler = new MysqlConfigXmlHandler();
		handler.readXml( doc, node, config);
		return true;
	}
	
	/**
	 * Returns the live settings object, so changes made by callers affect this plugin directly.
	 */
	public MySQLPluginSettings getConfig() {
		return config;
	}
	/**
	 * Restores a database by running its saved script files
	 */
	private boolean backupFiles( StringBuffer errMsg, BackupEventListener listener, String dbName) {
		// Replays the data file first and then the dump file on one connection; script errors are
		// only logged, so the method still returns true, and only a SQLException gives false.
		try {
			Connection connection = openConnection( config.getSqlHost(), config.getSqlPort(), dbName, config.getLogin(), config.getPassword());
			
			File sqlFile = dataDir( dbName);
			ExecutionResult execResult = runScriptFile( connection, sqlFile);
			if ( execResult.errorCount > 0) {			
				LoggingFW.log( 40000, this, execResult.errorCount + StringDecoder.decode( "") + sqlFile.getAbsolutePath());
			}
			
			sqlFile = dumpFile( dbName);
			execResult = runScriptFile( connection, sqlFile);
			if ( execResult.errorCount > 0) {			
				LoggingFW.log( 40000, this, execResult.errorCount + StringDecoder.decode( "") + sqlFile.getAbsolutePath());
			}
			connection.close();
			
			return true;
		} catch (SQLException e) {
			if ( errMsg != null) errMsg.append( e.getMessage());
			LoggingFW.log( 40000, this, StringDecoder.decode( "") + e.getMessage(), e);
			return false;			
		}
	}
	
	public void setConfig(MySQLPluginSettings config) {
		this.config = config;
	}
	
	/**
	 * Returns a description of the plugin
	 */
	@Override
	public String getPluginName() {
		// A localized message followed by a fixed suffix.
		return Localizer.getInstance().getMessage( StringDecoder.decode( "")) + StringDecoder.decode( "");
	}
	
	/**
	 * Fills one of the plugin's description templates with the current settings
	 */
	@Override
	public String getDescription( boolean detailed) {
		// The detailed flag selects which of two bundled templates is loaded.
		InputStream resource = getClass().getResourceAsStream( detailed ? StringDecoder.decode( "") : StringDecoder.decode( ""));
		// A missing template is logged and yields an empty description rather than an exception.
		if ( resource == null) {
			LoggingFW.log( 40000, this, StringDecoder.decode( ""));
			return "";
		}
		String template = FileUtil.readStream( resource);
		// Hashtable rejects null values, so every config getter used below must return non-null or
		// put throws NullPointerException.
		Hashtable<String, String> values = new Hashtable<String, String>();
		values.put( StringDecoder.decode( ""), getDefaultDbName());
		values.put( StringDecoder.decode( ""), Localizer.getInstance().getMessage( StringDecoder.decode( "")));
		values.put( StringDecoder.decode( ""), Localizer.getInstance().getMessage( StringDecoder.decode( "")));
		values.put( StringDecoder.decode( ""), Localizer.getInstance().getMessage( StringDecoder.decode( "")));
		values.put( StringDecoder.decode( ""), Localizer.getInstance().getMessage( StringDecoder.decode( "")));
		values.put( StringDecoder.decode( ""), Localizer.getInstance().getMessage( StringDecoder.decode( "")));
		values.put( StringDecoder.decode( ""), Localizer.getInstance().getMessage( StringDecoder.decode( "")));
		values.put( StringDecoder.decode( ""), getConfig().getName());
		values.put( StringDecoder.decode( ""), getConfig().getSqlHost());
		values.put( StringDecoder.decode( ""), "" + getConfig().getSqlPort());
		values.put( StringDecoder.decode( ""), getConfig().getDatabaseName());
		values.put( StringDecoder.decode( ""), getConfig().getLogin());
		values.put( StringDecoder.decode( ""), getConfig().getFileLocation());
		// The tokens in the template are replaced with the collected values, using the decoded
		// delimiter to mark them.
		return FileUtil.replaceTokens( template, values, StringDecoder.decode( ""));
	}
	
	/**
	 * Downloads the JDBC driver from the server, or else from the fallback location,
	 * unless it is already present
	 * @return true if the driver file is available
	 */
	private boolean downloadDriver( String locOnServer, StringBuffer errMsg) {
		// Creates the driver directory under the application data directory when it is missing.
		File driverDir = new File( AppPaths.getInstance().getDataDir(), StringDecoder.decode( ""));
		if (!driverDir.exists()) driverDir.mkdirs();
		
		// The file name comes from a system property with a default, so an existing file returns
		// true at once with no network access.
		File driverFile = new File( driverDir, System.getProperty( StringDecoder.decode( ""), StringDecoder.decode( "")));
		if ( !driverFile.exists()) {
			driverFile.getParentFile().mkdirs();
			String url = locOnServer + StringDecoder.decode( "");
			// Try on server
			if ( !HttpDownloader.download( driverFile, url, errMsg, new DownloadListener() {
				@Override
				public void updateDownloadStatus( long downloadedSoFar, long total) { } 
			})) {
				LoggingFW.log( 40000, this, StringDecoder.decode( "") + errMsg.toString());
			} else if ( driverFile.exists()) {
				return true;
			}
				
			// Try the fallback location
			if ( !HttpDownloader.download( driverFile, StringDecoder.decode( ""), errMsg, new DownloadListener() {
				@Override
				public void updateDownloadStatus( long downloadedSoFar, long total) { } 
			})) {
				LoggingFW.log( 40000, this, StringDecoder.decode( "") + errMsg.toString());
				return false;
			}
			// After a reported fallback success, the result still depends on the file actually
			// existing.
			return driverFile.exists();
		}
		return true;
	}
	/**
	 * @return Returns the directory where download drivers are assumed to reside.	 
	 */
	public static String getDriverDir() {
		// Built the same way as the directory in downloadDriver, and created here too when
		// missing.
		File driverDir = new File( AppPaths.getInstance().getDataDir(), StringDecoder.decode( ""));
		if (!driverDir.exists()) driverDir.mkdirs();
		return driverDir.getAbsolutePath();
	}
}
