/*
 * Backs up and restores databases over JDBC, keeping all connection and file settings in one
 * SQLServerConfig that every method reads. Before the public listing and script methods connect,
 * ensureDownloaded makes sure an archive exists in a folder under the data directory, downloading
 * it if needed. openConnection registers the driver through a static flag, then builds a URL and
 * opens a DriverManager connection. During a backup, checkFiles exports each configured database
 * to a file whose path comes from the configured file location. tearDown later restores those
 * files or deletes them, depending on the backup type.
 */
package com.velronia.syncrify.client.plugin.sqlserver;

import com.velronia.commons.net.httpclient.HttpDownloader;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.listener.DownloadListener;
import com.velronia.syncrify.jdbc.DelegatingDriver;
import com.velronia.syncrify.jdbc.DriverLoader;
import com.velronia.syncrify.client.Localizer;
import com.velronia.syncrify.client.DataDirectory;
import com.velronia.syncrify.client.BackupEventListener;
import com.velronia.syncrify.client.BackupProfile;
import com.velronia.syncrify.client.plugin.BackupPlugin;
import com.velronia.syncrify.client.plugin.SqlPluginBase;

import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import unnamed.StringDecoder;

public class SqlServerPlugin extends SqlPluginBase implements BackupPlugin {
	/**
	 * Starts as a fresh config and is replaced wholesale by setSettings; the getters, the XML
	 * methods and every backup step read this same object.
	 */
	private SQLServerConfig settings = new SQLServerConfig();
	/**
	 * Read from a system property with a decoded default, once at class load, so changing the
	 * property afterwards has no effect.
	 */
	private static final String driverClassName = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
	private static final String urlPrefix = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
	private static final String emptyValue = "";
	/**
	 * Static, so it is shared by every instance; it becomes true only after a successful
	 * registration, so a failed load is retried on the next connection.
	 */
	private static boolean driverRegistered = false;
	/**
	 * Stays null until setFileName is called; while null, getFilenameFilter returns no filter.
	 */
	private String fileName;
	public static final String defaultValue = "";
	
	private void loadDriver() {
		// Registers a DelegatingDriver wrapping the loaded driver, not the driver itself, and
		// skips all work once the flag is set.
		if (driverRegistered == true) {
			return;
		}
		// Each failure is only logged and the flag stays false; the following
		// DriverManager.getConnection then throws SQLException if no registered driver accepts the
		// URL.
		try {
			Class drv = DriverLoader.getInstance().loadDriver(driverClassName);
			Driver driver = (Driver) drv.newInstance();
			DriverManager.registerDriver(new DelegatingDriver(driver));
			LoggingFW.log(10000, emptyValue, StringDecoder.decode(""));
			driverRegistered = true;
		} catch (SQLException e) {
			LoggingFW.log(40000, emptyValue, StringDecoder.decode("") + e.getMessage(), e);
		} catch (ClassNotFoundException e) {
			LoggingFW.log(40000, emptyValue, StringDecoder.decode("") + driverClassName + StringDecoder.decode("") + e.getMessage());
		} catch (InstantiationException e) {
			LoggingFW.log(40000, emptyValue, StringDecoder.decode("") + e.getMessage());
		} catch (IllegalAccessException e) {
			LoggingFW.log(40000, emptyValue, StringDecoder.decode("") + e.getMessage());
		}
	}

	public void setSettings(SQLServerConfig settings) {
		this.settings = settings;
	}

	/**
	 * Runs the listing query on the given server and returns the first column of each row.
	 * 
	 * @param toString
	 * @param host
	 * @param port
	 * @param Instance
	 * @param user
	 * @param pass
	 * @return null in case of error
	 */
	public List<String> listTables(String toString, String host, int port, String Instance, String user, String pass) {
		// The download result is ignored here, so a failed fetch is only logged and the connection
		// is still attempted.
		ensureDownloaded(toString);

		Connection connection = null;

		// Collects the first column of each row; rows with no columns are skipped.
		List result = new ArrayList();

		try {
			StringBuffer query = new StringBuffer(48);
			query.append(StringDecoder.decode("")).append("\r\n");

			// open connection and run the listing query
			connection = openConnection(host, port, StringDecoder.decode(""), Instance, user, pass);
			// Each row comes back as a String array, as the cast below requires; any exception,
			// including one from the cast or from close, ends in the catch and returns null.
			List resultSet = executeQuery(connection, query.toString());
			Iterator it = resultSet.iterator();

			while(it.hasNext()) {
				String[] temp = (String[]) it.next();
				if(temp.length > 0) {
					result.add(temp[0]);
				}
			}

			// Clean up and exit
			connection.close();
			// null means failure, while an empty list means the query ran and returned no rows.
			return result;

		} catch (Throwable e) {
			LoggingFW.log(40000, emptyValue, StringDecoder.decode("") + e.getMessage());
			return null;
		}
	}

	/**
	 * @see com.velronia.syncrify.client.plugin.BackupPlugin#getSubPath()
	 */
	@Override
	public String getSubPath() {
		// The display name serves as both the sub-path and the toString text, so renaming a
		// configuration changes both.
		return settings.getDisplayName();
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return settings.getDisplayName();
	}

	/**
	 * @see com.velronia.syncrify.client.plugin.BackupPlugin#getProductName()
	 */
	@Override
	public String getProductName() {
		return StringDecoder.decode("");
	}

	/**
	 * @see com.velronia.syncrify.client.plugin.BackupPlugin#renderTemplate(boolean)
	 */
	@Override
	public String renderTemplate(boolean viewOnly) {
		String f;
		// viewOnly chooses between two classpath templates; if the chosen resource is missing, the
		// method logs and returns the empty string.
		if (viewOnly == true) {
			f = StringDecoder.decode("");
		} else {
			f = StringDecoder.decode("");
		}
		InputStream is = getClass().getResourceAsStream(f);
		if (is == null) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			return emptyValue;
		}
		String str = FileUtil.readStream(is);
		// Hashtable rejects null values, so every settings getter used below must return non-null;
		// the port is turned into a string by concatenation.
		Hashtable messages = new Hashtable();
		messages.put(StringDecoder.decode(""), getProductName());
		messages.put(StringDecoder.decode(""), Localizer.getInstance().getMessage(StringDecoder.decode("")));
		messages.put(StringDecoder.decode(""), Localizer.getInstance().getMessage(StringDecoder.decode("")));
		messages.put(StringDecoder.decode(""), Localizer.getInstance().getMessage(StringDecoder.decode("")));
		messages.put(StringDecoder.decode(""), Localizer.getInstance().getMessage(StringDecoder.decode("")));
		messages.put(StringDecoder.decode(""), Localizer.getInstance().getMessage(StringDecoder.decode("")));
		messages.put(StringDecoder.decode(""), Localizer.getInstance().getMessage(StringDecoder.decode("")));
		messages.put(StringDecoder.decode(""), Localizer.getInstance().getMessage(StringDecoder.decode("")));

		messages.put(StringDecoder.decode(""), getSettings().getDisplayName());
		messages.put(StringDecoder.decode(""), getSettings().getHost());
		messages.put(StringDecoder.decode(""), getSettings().getPort() + emptyValue);
		messages.put(StringDecoder.decode(""), getSettings().getDatabaseSpec());
		messages.put(StringDecoder.decode(""), getSettings().getLogin());
		messages.put(StringDecoder.decode(""), getSettings().getInstanceName());
		messages.put(StringDecoder.decode(""), getSettings().getFileLocation());

		// The keys collected above are substituted into the template text by
		// FileUtil.fillTemplate.
		return FileUtil.fillTemplate(str, messages, StringDecoder.decode(""));
	}

	/**
	 * @see com.velronia.syncrify.client.plugin.BackupPlugin#readXml(org.w3c.dom.Document, org.w3c.dom.Node)
	 */
	@Override
	public boolean readXml(Document doc, Node parent) {
		// readXml hands doc, parent and settings to the serializer's writeConfig and writeXml
		// hands them to readConfig4; both always return true.
		SQLServerConfigSerializer configSerializer = new SQLServerConfigSerializer();
		configSerializer.writeConfig(doc, parent, settings);
		return true;
	}

	/**
	 * @see com.velronia.syncrify.client.plugin.BackupPlugin#writeXml(org.w3c.dom.Document, org.w3c.dom.Node)
	 */
	@Override
	public boolean writeXml(Document doc, Node parent) {
		SQLServerConfigSerializer configSerializer = new SQLServerConfigSerializer();
		configSerializer.readConfig4(doc, parent, settings);
		return true;
	}

	/**
	 * Downloads the files this plug-in needs if they are not present yet. Errors are logged.
	 */
	@Override
	public boolean ensureDownloaded(String toString) {
		// downloadFile fills this buffer; its whole content is logged only when the download
		// reports failure.
		StringBuffer errors = new StringBuffer();
		if(downloadFile(toString, errors) == false) {
			LoggingFW.log(40000, emptyValue, errors.toString());
			return false;
		} else {
			return true;
		}
	}

	private boolean downloadFile(String toString, StringBuffer errors) {
		// The transfer folder under the data directory is created when missing, before the archive
		// check.
		File xferDir = new File(DataDirectory.getInstance().getDataDir(), StringDecoder.decode(""));
		if (!xferDir.exists()) {
			xferDir.mkdirs();
		}
		File zipFile = new File(xferDir, System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
		// If the archive file already exists, no download is made.
		if(zipFile.exists()) {
			return true;
		} else {
			zipFile.getParentFile().mkdirs();
			// First attempt: the caller's toString argument plus a decoded suffix forms the
			// address; the listener ignores progress.
			String plugInArchive = toString + StringDecoder.decode("");
			if(HttpDownloader.download(zipFile, plugInArchive, errors, new DownloadListener() {
				@Override
				public void updateDownloadStatus(long totalBytes, long currentBytes) {}
			}) == false) {
				// After a failed first attempt, or a reported success with no file on disk,
				// control falls through to the second attempt at a fixed decoded address.
				LoggingFW.log(40000, emptyValue, StringDecoder.decode("") + errors.toString());
			} else if(zipFile.exists() == true) {
				return true;
			}
			
			// Second download attempt
			if(HttpDownloader.download(zipFile, StringDecoder.decode(""), errors, new DownloadListener() {
				@Override
				public void updateDownloadStatus(long totalBytes, long currentBytes) {}
			}) == false) {
				LoggingFW.log(40000, emptyValue, StringDecoder.decode("") + errors.toString());
				return false;
			}

			// The errors buffer may still hold the first attempt's message even when this second
			// attempt succeeds.
			return zipFile.exists();
		}
	}

	/**
	 * Returns a connection to the database
	 * 
	 * @param host
	 * @param port
	 * @param instance
	 * @param hostNamedInstance
	 * @param user
	 * @param password
	 * @return
	 * @throws SQLException
	 */
	private Connection openConnection(String host, int port, String instance, String hostNamedInstance, String user, String password) throws SQLException {
		// Called before every connection; after the first success it returns at once.
		loadDriver();
		// Example: host "db1", port 1433 gives prefix + "db1" + decoded separator + "1433" +
		// database name; the empty literal adds nothing.
		String url = urlPrefix + host + StringDecoder.decode("") + port + "" + instance;
		// The named instance is appended only when it is non-null and not blank after trimming.
		if(hostNamedInstance != null && hostNamedInstance.trim().length() > 0) {
			url += StringDecoder.decode("") + hostNamedInstance;
		}

		Connection connection = DriverManager.getConnection(url, user, password);
		return connection;
	}

	/**
	 * Removes all single quotes from a string.
	 * 
	 * @param table String to be cleaned
	 * @return String without single quotes
	 */
	private String escapeQuotes(String table) {
		// Drops every single quote rather than doubling it; for example "O'Brien" becomes
		// "OBrien".
		StringBuffer out = new StringBuffer(table.length() + 1);

		for (int i = 0; i < table.length(); i++) {
			char c = table.charAt(i);
			switch(c) {
			case '\''	: 
				break;
			default 	: out.append(c); 
				break;
			}
		} // end-for

		return out.toString();
	}

	private File getBackupFile(boolean ensurePath, String table) {
		// Only the parent of the configured file location is created, and only when ensurePath is
		// true.
		File file = getDataPath(); // Get a directory to backup data files
		if(ensurePath == true) {
			if (file.exists() == false) {
				file.mkdirs();
			}
		}
		// For example "pay$roll" becomes "pay_roll" before FileUtil.replace puts it into the
		// configured file location to form the path.
		table = table.replace('$', '_');
		String dest = FileUtil.replace(settings.getFileLocation(), emptyValue, table);
		return new File(dest);
	}

	/**
	 * @see com.velronia.syncrify.client.plugin.BackupPlugin#isEnabled()
	 */
	@Override
	public boolean isEnabled() {
		// Reports the retain-work-file flag, which setOptionOne writes and processTable reads to
		// decide whether to delete the export.
		return settings.isRetainWorkFile();
	}

	/**
	 * @see com.velronia.syncrify.client.plugin.BackupPlugin#setOptionOne(boolean)
	 */
	@Override
	public void setOptionOne(boolean enabled) {
		settings.setRetainWorkFile(enabled);
	}

	/**
	 * @see com.velronia.syncrify.client.plugin.BackupPlugin#getOrder()
	 */
	@Override
	public int getOrder() {
		return 1;
	}

	/**
	 * Returns the backup file names of all configured databases, separated by '|'.
	 */
	@Override
	public String getDatabaseName() {
		// Example: databases "A" and "B" give the bare file names of their backup paths joined as
		// "nameA|nameB"; an empty list gives "".
		StringBuffer sb = new StringBuffer();
		Iterator it = settings.getDatabaseNames().iterator();
		while(it.hasNext()) {
			String next = (String) it.next();
			if(sb.length() > 0) {
				sb.append('|');
			}
			File temp = getBackupFile(false, next);
			sb.append(temp.getName());
		}
		return sb.toString();
	}

	/**
	 * @see com.velronia.syncrify.client.plugin.BackupPlugin#getDataPath()
	 */
	@Override
	public File getDataPath() {
		// The configured location must have a parent directory; otherwise getParentFile returns
		// null and getBackupFile fails on it.
		return new File(settings.getFileLocation()).getParentFile();
	}

	/**
	 * @see com.velronia.syncrify.client.plugin.BackupPlugin#isCompressed()
	 */
	@Override
	public boolean isCompressed() {
		return settings.isCompressed();
	}

	/**
	 * Executes the prepared statements against the given database.
	 * 
	 * @param toString
	 * @param selectedHost
	 * @param selectedPort
	 * @param selectedDatabase
	 * @param instance
	 * @param username
	 * @param password
	 * @return null if all goes fine, or an error message if it fails. In both cases, LoggingFW is written 
	 */
	public String runScript(String toString, String selectedHost, int selectedPort, String selectedDatabase, String instance, String username, String password) {
		ensureDownloaded(toString);

		String errorMessage = null;
		try {
			// Three decoded statements joined by CRLF are sent as one text through
			// executeStatement.
			StringBuffer query = new StringBuffer(48);

			query.append(StringDecoder.decode("")).append("\r\n");
			query.append(StringDecoder.decode("")).append("\r\n");
			query.append(StringDecoder.decode(""));

			Connection connection = openConnection(selectedHost, selectedPort, selectedDatabase, instance, username, password);
			executeStatement(connection, query.toString());
			connection.close();
		} catch (SQLException e) {
			LoggingFW.log(40000, emptyValue, e.getMessage());
			errorMessage = e.getMessage();
		}
		return errorMessage;
	}

	/**
	 * @see com.velronia.syncrify.client.plugin.BackupPlugin#setCheckFlag(boolean)
	 */
	@Override
	public void setCheckFlag(boolean checkFlag) {
		// Sets the integrated-security flag, which exportTable reads to decide whether to run its
		// cleanup statements.
		settings.setIntegratedSecurity(checkFlag);
	}

	/**
	 * Processes each configured database after the backup has ended.
	 * 
	 * @return true if at least one database was processed successfully
	 */
	@Override
	public boolean tearDown(int backupType, BackupPlugin.TearDownStatus cleanupFirstStep, StringBuffer error, BackupEventListener bel, int goodFiles) {
		LoggingFW.log(10000, emptyValue, StringDecoder.decode(""));

		// Every database is processed even after one fails; the result is true if at least one
		// succeeded, and false for an empty list.
		int okTables = 0;
		Iterator it = settings.getDatabaseNames().iterator();
		while(it.hasNext()) {
			String next = (String) it.next();
			if(processTable(backupType, error, next) == true) {
				okTables++;
			}
		}

		if (okTables > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * @see com.velronia.syncrify.client.plugin.BackupPlugin#getName()
	 *      Returns this plug-in's localized name
	 */
	@Override
	public String getName() {
		// The localized message is followed by a decoded suffix.
		return Localizer.getInstance().getMessage(StringDecoder.decode("")) + StringDecoder.decode("");
	}

	private boolean processTable(int backupType, StringBuffer error, String table) {
		// Any type other than 0 or 1 takes the restore path; type 0 may delete the work file; type
		// 1 only logs and returns true.
		if(backupType != 1 && backupType != 0) {

			// With auto-restore off, only the path is logged (getBackupFile also creates the data
			// folder) and the database counts as a success.
			if(settings.isAutoRestore() == false) {
				LoggingFW.log(20000, emptyValue, StringDecoder.decode("") + getBackupFile(true, table).getAbsolutePath());
				return true;
			}

			// The table name is concatenated straight into all three statements.
			String prepareQuery = StringDecoder.decode("") + table + StringDecoder.decode("");
			String finishQuery = StringDecoder.decode("") + table + StringDecoder.decode("");
			String restoreQuery = StringDecoder.decode("") + table + StringDecoder.decode("") + getBackupFile(true, table).getAbsolutePath() + StringDecoder.decode("");

			LoggingFW.log(10000, emptyValue, restoreQuery);
			try {
				// Connects to a fixed decoded database name, not the one being restored.
				Connection connection = openConnection(settings.getHost(), settings.getPort(), StringDecoder.decode(""), settings.getInstanceName(), settings.getLogin(), settings.getPassword());

				LoggingFW.log(10000, emptyValue, StringDecoder.decode(""));
				// A failure in the prepare or restore statement is logged and finishQuery still
				// runs; only connect, finish or close failures reach the outer catch and return
				// false.
				try {
				LoggingFW.log(10000, emptyValue, StringDecoder.decode(""));
				executeStatement(connection, prepareQuery);
				
				LoggingFW.log(10000, emptyValue, StringDecoder.decode(""));
				executeStatement(connection, restoreQuery); // a failure here is logged and processing goes on
				} catch (SQLException s) {
					LoggingFW.log(40000, emptyValue, StringDecoder.decode("") + s.getMessage());
				}
				
				LoggingFW.log(10000, emptyValue, StringDecoder.decode(""));
				executeStatement(connection, finishQuery);

				LoggingFW.log(10000, emptyValue, StringDecoder.decode(""));
				connection.close();
				return true;

			} catch (SQLException e) {					
				LoggingFW.log(40000, emptyValue, StringDecoder.decode("") + e.getMessage());
				// Messages from several databases are appended to the caller's buffer with no
				// separator.
				if(error != null) {
					error.append(e.getMessage());
				}
				LoggingFW.log(10000, emptyValue, StringDecoder.decode(""));
				return false;
			} // end-catch
		}

		// Only type 0 with retain-work-file off deletes the export; the method then returns true.
		if (backupType == 0 && settings.isRetainWorkFile() == false) {
			File file = getBackupFile(false, table);
			LoggingFW.log(10000, emptyValue, StringDecoder.decode("") + file.getAbsolutePath());
			file.delete();
		}
		LoggingFW.log(10000, emptyValue, StringDecoder.decode(""));
		return true;
	}

	private boolean exportTable(StringBuffer error, String table) {

		// File the export is written to
		File fileDestination = getBackupFile(true, table);

		// The export text is four CRLF-separated lines; the name appears raw in the first line and
		// quote-stripped in the third.
		StringBuffer query = new StringBuffer(241);
		StringBuffer cleanupQuery = new StringBuffer();
		query.append(StringDecoder.decode("")).append(table).append(StringDecoder.decode("")).append("\r\n");
		query.append(StringDecoder.decode("")).append(fileDestination.getAbsolutePath()).append(StringDecoder.decode("")).append("\r\n");
		query.append(StringDecoder.decode("")).append(escapeQuotes(table)).append(StringDecoder.decode("")).append("\r\n");
		query.append(StringDecoder.decode(""));

		cleanupQuery.append(StringDecoder.decode("")).append(table).append(StringDecoder.decode("")).append("\r\n");
		cleanupQuery.append(StringDecoder.decode("")).append(fileDestination.getAbsolutePath()).append(StringDecoder.decode("")).append("\r\n");

		LoggingFW.log(10000, emptyValue, query.toString());

		try {
			// The configured name is used as the database to connect to, which is why each
			// database is exported on its own connection.
			Connection connection = openConnection(settings.getHost(), settings.getPort(), table, settings.getInstanceName(), settings.getLogin(), settings.getPassword());

			// remove an old backup file before the export
			fileDestination.delete();

			LoggingFW.log(10000, emptyValue, StringDecoder.decode(""));
			executeStatement(connection, query.toString());
			// The cleanup statements run only when integrated security is set.
			if(settings.isIntegratedSecurity() == true) {
				executeStatement(connection, cleanupQuery.toString());
			}

			// Clean up and exit true
			LoggingFW.log(10000, emptyValue, StringDecoder.decode(""));
			connection.close();
			return true;

		} catch (SQLException e) {
			// The earlier backup file was already deleted before the export, so a failed export
			// leaves no file.
			if(error != null) {
				error.append (e.getMessage());
			}
			LoggingFW.log(40000, emptyValue, StringDecoder.decode("") + e.getMessage());
			return false;
		}
	}

	public static String getDriverJarPath() {
		// Creates a folder under the data directory when it is missing and returns the absolute
		// path of a fixed-name file in it; no download is triggered.
		File xferDir = new File(DataDirectory.getInstance().getDataDir(), StringDecoder.decode(""));
		if (!xferDir.exists()) {
			xferDir.mkdirs();
		}
		return new File(xferDir, StringDecoder.decode("")).getAbsolutePath();
	}

	@Override
	public File getDataFile(String name) {
		// For a null name, the configured location is returned unchanged; otherwise the name goes
		// through FileUtil.replace as in getBackupFile, but without the '$' substitution.
		if(name == null) {
			return new File(settings.getFileLocation());
		}
		String dest = FileUtil.replace(settings.getFileLocation(), "", name);
		return new File(dest);
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileName() {
		return fileName;
	}

	@Override
	public FilenameFilter getFilenameFilter() {
		// The filter reads the field on each call; for example "Sales.bak" accepts "SALES.BAK",
		// and if the field later becomes null, nothing matches.
		if(fileName == null) {
			return null; // no filter
		}
		return new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return (name.equalsIgnoreCase(fileName));
			}
		};
	}

	/**
	 * @see com.velronia.syncrify.client.plugin.BackupPlugin#checkFiles(com.velronia.syncrify.client.BackupProfile, int, java.lang.StringBuffer, com.velronia.syncrify.client.BackupEventListener, int)
	 */
	@Override
	public boolean checkFiles(BackupProfile backupProfile, int backupType, StringBuffer error, BackupEventListener bel, int goodFiles) {
		// Exports run only for types other than 1 and 2; those two return true at once, and an
		// empty database list returns false.
		if (backupType != 1 && backupType != 2) {
			// Go thru each configured database
			int okTables = 0;
			Iterator it = settings.getDatabaseNames().iterator();
			while(it.hasNext()) {
				String next = (String) it.next();
				if(exportTable(error, next) == true) {
					okTables++;
				} // end-if
			}
			if (okTables > 0) {
				return true;
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the live settings object that all other methods read, including renderTemplate.
	 */
	public SQLServerConfig getSettings() {
		return settings;
	}

}
