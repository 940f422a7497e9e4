/*
 * Backs up each database in the configured list by running SQL batches that name a per-database
 * file derived from the configured file location, then optionally zipping or compressing that
 * file. setUp reads option bits from the profile and calls writeScripts once per database;
 * tearDown calls runScript once per database, which either runs three statements against the
 * server or deletes the work file. Each of these opens its own connection through openConnection,
 * which first registers the JDBC driver through a static flag shared by all instances. All methods
 * read the shared config object, which setConfig replaces and readConfig fills. queryNames and
 * testConnection first make sure the support file is present, downloading it if needed.
 */
package com.velronia.syncrify.client.plugin.sqlserver;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.httpclient.HttpDownloader;
import com.velronia.commons.callbacks.DownloadStatusListener;
import com.velronia.commons.split.TestFileWriter;
import com.velronia.commons.util.ArchiveUtils;
import com.velronia.commons.util.CompressionHelper;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;
import com.velronia.syncrify.client.BackupProfile;
import com.velronia.syncrify.client.Messages;
import com.velronia.syncrify.client.BackupListener;
import com.velronia.syncrify.client.DataDirManager;
import com.velronia.syncrify.client.plugin.BackupPlugin;
import com.velronia.syncrify.client.plugin.SqlPluginBase;
import com.velronia.syncrify.jdbc.DriverLoader;
import com.velronia.syncrify.jdbc.DelegatingDriver;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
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

public class SqlServerPlugin extends SqlPluginBase implements BackupPlugin {

	/**
	 * Read once at class load from a system property with a default, so changing the property
	 * later has no effect; urlPrefix below works the same way.
	 */
	private static final String driverClassName = System.getProperty(unnamed.F.c(""), unnamed.F.c(""));
	public static final String EMPTY_DEFAULT  = "";
	private static final String EMPTY_ALT     = "";
	/**
	 * Starts empty and is either replaced by setConfig or filled by readConfig; host, port, login,
	 * database list and file location all come from here.
	 */
	private SQLServerConfig config = new SQLServerConfig();
	/**
	 * Static, so every instance shares it; it is set only after a successful registration, so a
	 * failed attempt is retried on the next openConnection.
	 */
	private static boolean driverRegistered = false;
	/**
	 * Read only by getFileFilter, where null means no filter is offered.
	 */
	private String fileName;
	private static final String urlPrefix = System.getProperty(unnamed.F.c(""), unnamed.F.c(""));

	public String getFileName() {
		return fileName;
	}

	//-------------------------------------------------------------------------------------
	// Removes single quotes from the given text
	private String escapeQuotes(final String sql){
		final StringBuffer buffer = new StringBuffer(sql.length()+1);
		for (int i=0; i<sql.length(); i++){
			final char c = sql.charAt(i);
			// Quotes are dropped rather than doubled, so O'Brien becomes OBrien; every other
			// character, double quotes included, is copied unchanged.
			switch (c){
			case '\'':
				break;
			default:
				buffer.append(c);
			}
		}
		return buffer.toString();
	}

	//-------------------------------------------------------------------------------------
	@Override
	public boolean setUp(BackupProfile profile, int accessType, StringBuffer errorBuf, BackupListener listener, int numServersTested) {

		// Access types 1 and 2 report success without touching the database; only other values
		// reach the per-database loop.
		if (accessType == 1 || accessType == 2) {
			return true;
		}
		// Option bit 1 archives the script file, bit 2 compresses it
		final boolean archive = (profile.getBackupMode() == 2 && (profile.getOptionFlags() & 1L) == 1L);
		final boolean compress = (profile.getOptionFlags() & 2L) == 2L;

		int numSuccessfulTests=0;
		// Each database is handled on its own: a failure appends to errorBuf and the loop
		// continues, so with an empty list the count stays 0 and setUp returns false.
		for (final String dbName : config.getDatabaseList()) {
			if (writeScripts(errorBuf, dbName, archive, compress))
				numSuccessfulTests++;
		}
		if (numSuccessfulTests >0) return true; // at least one database succeeded
		return false;
	}

	//----------------------------------------------------------------------------------------------
	private Connection openConnection (final String host, final int port, final String database, final String instance, final String userName, final String password)  throws SQLException {
		Connection connection = null;
		
		// registerDriver logs and swallows its own errors, so a driver that failed to load shows
		// up here only as the SQLException from getConnection.
		registerDriver();

		// Initialize the connection:
		final StringBuilder urlString = new StringBuilder(urlPrefix)
				.append(host)
				.append(unnamed.F.c(""))
				.append(String.valueOf(port))
				.append("")
				.append(database);
		
		// A blank or whitespace-only instance counts as absent; a non-blank one is appended
		// without trimming.
		if (instance != null && instance.trim().length() > 0) { 
			urlString.append(unnamed.F.c(""));
			urlString.append(instance);
		}

		// The caller owns the returned connection and must close it.
		connection = DriverManager.getConnection( urlString.toString(), userName, password);
		
		return connection;
	}

	@Override
	public String toString() {
		// Lists and labels therefore show the configured name.
		return config.getName();
	}

	@Override
	public String getPluginName() {
		return unnamed.F.c("");
	}
	
	@Override
	public boolean isRunnable() {
		// Reports the same retain-work-file flag that setActive writes.
		return config.isRetainWorkFile();
	}
	
	@Override
	public boolean writeConfig(Document doc, Node nodePlugin) {
		final SQLServerConfigSerializer xmlHandler = new SQLServerConfigSerializer();
		xmlHandler.writeConfig(doc, nodePlugin, config);
		return true;
	}

	//-------------------------------------------------------------------------------------
	@Override
	public boolean isEnabled() {
		return config.isEnabled();
	}

  // ------------------------------------------------------------------------------------------------------
	public List<String> queryNames (final String serverUrl, final String host, final int port, final String instance, final String userName, final String password) {
		// A failed download is only logged; the query still goes ahead.
		ensureSupportFiles(serverUrl); // Make sure necessary files for scripting are downloaded at this point.. 
		List<String> s = new ArrayList();
		try {
			final StringBuffer sqlCode = new StringBuffer(48);
			sqlCode.append(unnamed.F.c(""));
			sqlCode.append("\r\n");
			
			// Connects to a fixed database name rather than a caller-supplied one.
			final Connection connection = openConnection(host, port, unnamed.F.c(""), instance, userName, password);
			// Rows come back as String arrays; only the first column of each non-empty row is
			// kept.
			final Iterator<String[]> iterator = executeQuery(connection, sqlCode.toString()).iterator();
			while (iterator.hasNext()) {
				final String[] arr = (String[])iterator.next();
				if (arr.length > 0)
					s.add(arr[0]);
			}
			connection.close();
			
		}catch (Throwable t) {
			LoggingFW.log(40000, "", unnamed.F.c("") + t.getMessage());
			return null;
		}
		return s;
	}
	
	//---------------------------------------------------------------------------------
	public boolean ensureSupportFiles(String serverUrl) {

		final StringBuffer errorBuf = new StringBuffer();
		// Download errors collect in the buffer and are logged once here.
		boolean success = ensureDownloaded(serverUrl, errorBuf);
		if (!success) 
			LoggingFW.log(40000, "", errorBuf.toString());
		return success;
	}

	@Override
	public File resolveFile(String file) {
		// A null name yields the configured location as is; otherwise CommonUtil.replaceAll puts
		// the name into it. Unlike the private overload, this one neither replaces '$' nor creates
		// the folder.
		if (file == null) 
			return new File(config.getFileLocation());
		else {
			final String absolutePath =  CommonUtil.replaceAll(config.getFileLocation(), "", file);
			return new File(absolutePath);
		}
	}

	//-----------------------------------------------------------------------------------------
	public void setConfig(SQLServerConfig config) {
		// Replaces the whole object, so later setters and reads all act on the new instance.
		this.config = config;
	}

	//---------------------------------------------------------------------------------------------
	@Override
	public void setActive(boolean retainBackup) {
		config.setRetainWorkFile(retainBackup);
	}


	//---------------------------------------------------------------------------------------------
	private boolean runScript(int accessType, StringBuffer errorBuffer, String dbName) {
		// Access types other than 0 and 1 take the server-side path; 0 and 1 take the local
		// cleanup path.
		if (accessType != 1 && accessType != 0) {
			
			// Without auto-restore the file location is only logged, and the database still counts
			// as a success.
			if (!config.isAutoRestore()) {
				LoggingFW.log(20000, "", unnamed.F.c("") + resolveFile(true, dbName).getAbsolutePath());
				return true;
			}
			
			// Each statement is built by concatenating dbName, and for the second also the file
			// path, straight into the SQL text.
			String createStmnt = unnamed.F.c("") + dbName + unnamed.F.c("");
			String alterStmnt = unnamed.F.c("") + dbName + unnamed.F.c("") + resolveFile(true, dbName).getAbsolutePath() + unnamed.F.c("");
			String masterDbStmnt = unnamed.F.c("") + dbName + unnamed.F.c("");

			LoggingFW.log(10000, "", alterStmnt);
			
			try {
				final Connection connectionMaster = openConnection(config.getHost(), config.getPort(), unnamed.F.c(""), config.getInstanceName(), config.getLogin(), config.getPassword());
				LoggingFW.log(10000, "", unnamed.F.c(""));
	
				// The first two statements share one try: if the first fails, the second is
				// skipped and the error only logged, and the third still runs afterwards.
				try {
					LoggingFW.log(10000, "", unnamed.F.c(""));
					executeStatement(connectionMaster, createStmnt);
					
					LoggingFW.log(10000, "", unnamed.F.c(""));
					executeStatement(connectionMaster, alterStmnt);
				}catch (SQLException e) {
					LoggingFW.log(40000, "", unnamed.F.c("") + e.getMessage());
				}

				LoggingFW.log(10000, "", unnamed.F.c(""));
				executeStatement(connectionMaster, masterDbStmnt);
				
				// Close connection:
				LoggingFW.log(10000, "", unnamed.F.c(""));
				connectionMaster.close();
				
				return true;
			} catch (SQLException e) {
				LoggingFW.log(40000, "", unnamed.F.c("") + e.getMessage());
				if (errorBuffer != null)
					errorBuffer.append(e.getMessage());
				LoggingFW.log(10000, "", unnamed.F.c(""));
				return false;
			}
		}else {
			// Only access type 0 deletes the work file, and only when the retain flag is off; type
			// 1 keeps it. Both cases report success.
			if (accessType == 0 && !config.isRetainWorkFile()) {
				final File scriptFile = resolveFile(false, dbName);
				LoggingFW.log(10000, "", unnamed.F.c("") + scriptFile.getAbsolutePath());
				scriptFile.delete();
			}
				
			LoggingFW.log(10000, "", unnamed.F.c(""));
			return true;
		}
	}

	//---------------------------------------------------------------------------------------------
	@Override
	public int getPluginType() {
		return 1;
	}

//---------------------------------------------------------------------------------------------
	/** The server the profile backs up to, which the plug-in downloads its helpers from */
	private String serverUrl;

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	/** @see SqlPluginBase#getDataPath() */
	@Override
	public File getDataPath() {
		// The data path is the same folder that getOutputFolder derives from the file location.
		return getOutputFolder();
	}

	@Override
	public String getSubPath() {
		return "";
	}

	@Override
	public String getDatabaseName() {
		// Returns the configured database spec, not the list that setUp and tearDown iterate.
		return config.getDatabaseSpec();
	}

	public SQLServerConfig getConfig() {
		return config;
	}

	//-------------------------------------------------------------------------------------
	// Downloads the support file if it is missing, first from the given server, then from the fallback location
	private boolean ensureDownloaded(final String serverUrl, final StringBuffer errorBuf) {
		final File supportDir = new File(DataDirManager.getInstance().getDataDir(), unnamed.F.c(""));
		if (!supportDir.exists()) supportDir.mkdirs();
		// The file name comes from a system property with a default.
		File supportFile = new File(supportDir, System.getProperty(unnamed.F.c(""), unnamed.F.c("")));

		// An existing file is accepted without downloading it again.
		if (!supportFile.exists()) {
			supportFile.getParentFile().mkdirs();
			final String downloadUrl = serverUrl + unnamed.F.c("");
			// Progress callbacks are ignored. If this first download fails, or reports success but
			// leaves no file, control falls through to the second source, and errorBuf collects
			// messages from both attempts.
			if (!HttpDownloader.download(supportFile, downloadUrl, errorBuf, 
							new DownloadStatusListener(){
								@Override
								public void updateDownloadStatus(long done, long total){
								}
							})) {
				LoggingFW.log(40000, "", unnamed.F.c("") + errorBuf.toString());
			} else if (supportFile.exists()) {
				return true;
			}
			// Only a failure of this second attempt returns false; on success the result is
			// whether the file now exists.
			if (!HttpDownloader.download(supportFile, unnamed.F.c(""), errorBuf, 
							new DownloadStatusListener(){
								@Override
								public void updateDownloadStatus(long done, long total){
								}
							})) {
				LoggingFW.log(40000, "", unnamed.F.c("") + errorBuf.toString());
				return false;
			}
			return supportFile.exists();
		}
		return true;
	}
	
	//-------------------------------------------------------------------------------------
	private boolean writeScripts(StringBuffer errorBuf, String dbName, boolean archive, boolean compress) {
		// sqlCode runs against the target database; sqlCodeMsdb runs on the same connection only
		// when integrated security is set. Both name the database and the output file path.
		final StringBuffer sqlCode = new StringBuffer(241);
		final StringBuffer sqlCodeMsdb = new StringBuffer();

		// Passing true creates the output folder before the path is written into the SQL.
		final File file = resolveFile(true, dbName);
		
		sqlCode.append(unnamed.F.c(""));
		sqlCode.append(dbName);
		sqlCode.append(unnamed.F.c(""));
		sqlCode.append("\r\n");
		sqlCode.append(unnamed.F.c(""));
		sqlCode.append(file.getAbsolutePath());
		sqlCode.append(unnamed.F.c(""));
		sqlCode.append("\r\n");
		sqlCode.append(unnamed.F.c(""));
		// This insertion uses the quote-stripped name, while the earlier one and the one in
		// sqlCodeMsdb use dbName as given.
		sqlCode.append(escapeQuotes(dbName));
		sqlCode.append(unnamed.F.c(""));
		sqlCode.append("\r\n");
		sqlCode.append(unnamed.F.c(""));
		
		sqlCodeMsdb.append(unnamed.F.c(""));
		sqlCodeMsdb.append(dbName);
		sqlCodeMsdb.append(unnamed.F.c(""));
		sqlCodeMsdb.append("\r\n");
		sqlCodeMsdb.append(unnamed.F.c(""));
		sqlCodeMsdb.append(file.getAbsolutePath());
		sqlCodeMsdb.append(unnamed.F.c(""));
		sqlCodeMsdb.append("\r\n");
		
		LoggingFW.log(10000, "", sqlCode.toString()); 
		
		try {
			// In test mode no connection is made; a random file is written instead, its length
			// taken from CommonUtil.randomInt(2000, 2300).
			final boolean isTest = System.getProperty(unnamed.F.c(""), "").equals(unnamed.F.c(""));

			// Deleting first means archiveFile, which skips a missing file, only ever sees a file
			// written in this run.
			file.delete();
			LoggingFW.log(10000, "", unnamed.F.c(""));

			if (!isTest) {
				final Connection connection = openConnection(config.getHost(), config.getPort(), dbName,  config.getInstanceName(), config.getLogin(), config.getPassword());
				executeStatement(connection, sqlCode.toString());
				if (config.isIntegratedSecurity())
					executeStatement(connection, sqlCodeMsdb.toString());
				connection.close();
			}else {
				try{
					// An IOException here is only logged, and the method still returns true.
					TestFileWriter.writeRandomFile(file, CommonUtil.randomInt(2000, 2300));
				}catch(IOException excp){
					LoggingFW.log(40000, this, unnamed.F.c("")+excp.getMessage());
				}
			}

			LoggingFW.log(10000, "", unnamed.F.c(""));
			// Archiving happens after the connection is closed, so the file on disk is what gets
			// archived.
			if (archive) {
				LoggingFW.log(10000, "", unnamed.F.c("") + file.getAbsolutePath());
				archiveFile(file, compress);
			}
			return true;
		} catch (SQLException e) {
			if (errorBuf != null)
				errorBuf.append(e.getMessage());
			LoggingFW.log(40000, "", unnamed.F.c("") + e.getMessage());
			return false;
		}
	}

	//---------------------------------------------------------------------------------------------
	@Override
	public File getOutputFolder() {
		// Example: a location of C:\bak\name.bak gives C:\bak; a bare file name with no directory
		// gives null.
		return new File(config.getFileLocation()).getParentFile();
	}

	//--------------------------------------------------------------------------------------------------------
	@Override
	public boolean tearDown(int accessType, TearDownStatus status, StringBuffer errorBuf, BackupListener listener, int numSuccessTests) {
		// status, listener and numSuccessTests are not used; the result depends only on runScript.
		LoggingFW.log(10000, "", unnamed.F.c(""));
		int numSuccessfulTests = 0;
		// One errorBuf is shared across databases, so the messages from several failures are
		// concatenated.
		for (final String dbName : config.getDatabaseList())
			if (runScript(accessType, errorBuf, dbName))
				numSuccessfulTests++;
				
		if (numSuccessfulTests > 0) return true;  // At least one database succeeded
		return false;
	}
	
	//-------------------------------------------------------------------------------------
	private void registerDriver() {
		// After one success, later calls return at once.
		if (driverRegistered) return;
		try {
			// The class is loaded through DriverLoader, instantiated reflectively and registered
			// wrapped in a DelegatingDriver; each catch below logs and returns with the flag still
			// false.
			final Class clz = DriverLoader.getInstance().loadDriver(driverClassName);
			final Driver driver = (Driver)clz.newInstance();
			DriverManager.registerDriver(new DelegatingDriver(driver));
			LoggingFW.log(10000, "", unnamed.F.c(""));
			driverRegistered = true;
		} catch (SQLException e) {
			LoggingFW.log(40000, "", unnamed.F.c("")+ e.getMessage(), e);
			return;
		} catch (ClassNotFoundException e) {
			LoggingFW.log(40000, "", unnamed.F.c("")+ driverClassName + unnamed.F.c("")+ e.getMessage());
			return;
		} catch (InstantiationException e) {
			LoggingFW.log(40000, "", unnamed.F.c("")+ e.getMessage());
			return;
		} catch (IllegalAccessException e) {
			LoggingFW.log(40000, "", unnamed.F.c("")+ e.getMessage());
			return;
		}
	}

	//--------------------------------------------------------------------------------------------------------
	public String testConnection (final String serverUrl, final String host, final int port, final String database, final String instance, final String userName, final String password) {
		ensureSupportFiles(serverUrl); // Make sure necessary files for scripting are downloaded at this point.. 
		try {
			final StringBuffer sqlCode = new StringBuffer(48);
			sqlCode.append(unnamed.F.c(""));
			sqlCode.append("\r\n");
			sqlCode.append(unnamed.F.c(""));
			sqlCode.append("\r\n");
			sqlCode.append(unnamed.F.c(""));
			
			// Returns null on success and the SQLException message on failure, so callers treat
			// null as a passed test.
			final Connection connection = openConnection(host, port, database, instance, userName, password);
			executeStatement(connection, sqlCode.toString());
			connection.close();
			
			return null;
		} catch (SQLException e) {
			LoggingFW.log(40000, "", e.getMessage());
			return e.getMessage();
		}
	}
	
	//-------------------------------------------------------------------------------------
	@Override
	public void setEnabled(boolean state) {
		config.setEnabled(state);
	}
		
	//-------------------------------------------------------------------------------------
	private void archiveFile(File directBackup, boolean isCompress) {
		// A null or missing file produces a warning and nothing else.
		if (directBackup == null || !directBackup.exists()) {
			LoggingFW.log(30000, this, unnamed.F.c(""));
			return;
		}

		// The size is taken before compressing or zipping so that the log can show before and
		// after sizes.
		final long start = directBackup.length();
		// Compression is tried first when requested; its success returns at once, while a failure
		// or an unavailable helper falls through to the zip path.
		if (isCompress) {
			final CompressionHelper cmpr = new CompressionHelper();
			if (cmpr.isAvailable()) { 
				try {
					LoggingFW.log(10000, "", unnamed.F.c("") + directBackup.getName() + unnamed.F.c(""));
					final File outputFile = cmpr.compress(directBackup, true); // will throw in case of error
					LoggingFW.log(20000, this, unnamed.F.c("") + directBackup.getName() + unnamed.F.c("") + CommonUtil.formatSize(start) + unnamed.F.c("") + CommonUtil.formatSize(outputFile.length()));
					return;
				} catch (VelroniaException e) {
					LoggingFW.log(40000, this, unnamed.F.c("") + directBackup.getAbsolutePath() + unnamed.F.c("") + e.getMessage());
				}
			}else {
				LoggingFW.log(30000, this, unnamed.F.c(""));
			}
		}
			
		// Falls back to a zip archive
		final File zipFile = new File(directBackup.getParentFile(), directBackup.getName() + unnamed.F.c(""));
		try {
			LoggingFW.log(10000, "", unnamed.F.c("") + directBackup.getName() + unnamed.F.c(""));
			ArchiveUtils.zipSingleFile(directBackup, zipFile);
			// The original is deleted only once the zip exists; any Throwable is logged and leaves
			// the original in place if no zip was created.
			if (zipFile.exists()) directBackup.delete();
			LoggingFW.log(20000, this, unnamed.F.c("") + directBackup.getName() + unnamed.F.c("") + CommonUtil.formatSize(start) + unnamed.F.c("") + CommonUtil.formatSize(zipFile.length()));
			
		} catch (Throwable e) {
			LoggingFW.log(40000, this, unnamed.F.c("") + zipFile + unnamed.F.c("") + directBackup.getName() + unnamed.F.c("") + e.getMessage());
		}
	}

	//-------------------------------------------------------------------------------------
	private File resolveFile(boolean initializeFolder, String dbName) {
		final File parentFolder = getOutputFolder();

		// If folder structure doesn't exist, create it:
		if (initializeFolder && !parentFolder.exists())
			parentFolder.mkdirs();
		// '$' becomes '_', so inst$db maps to a file named with inst_db.
		dbName = dbName.replace('$', '_');
		
		final String absolutePath =  CommonUtil.replaceAll(config.getFileLocation(), "", dbName);
		return new File(absolutePath);
	}

	//-------------------------------------------------------------------------------------
	@Override
	public String renderTemplate(boolean verbose) {
		final InputStream is;
		// verbose selects one of two template resources; a missing resource is logged and yields
		// an empty string.
		if (verbose)
			is = getClass().getResourceAsStream(unnamed.F.c(""));
		else
			is = getClass().getResourceAsStream(unnamed.F.c(""));
		if (is == null) {
			LoggingFW.log(40000, this, unnamed.F.c(""));
			return "";
		}
		final String template = CommonUtil.readStream(is);
		// The macros combine the plug-in name, localized labels from Messages and config values;
		// the host fills two separate macros.
		final Hashtable<String, String> macros = new Hashtable<String, String>();
		macros.put(unnamed.F.c(""), getPluginName());
		macros.put(unnamed.F.c(""), Messages.getInstance().getString(unnamed.F.c("")));
		macros.put(unnamed.F.c(""), Messages.getInstance().getString(unnamed.F.c("")));
		macros.put(unnamed.F.c(""), Messages.getInstance().getString(unnamed.F.c("")));
		macros.put(unnamed.F.c(""), Messages.getInstance().getString(unnamed.F.c("")));
		macros.put(unnamed.F.c(""), Messages.getInstance().getString(unnamed.F.c("")));
		macros.put(unnamed.F.c(""), Messages.getInstance().getString(unnamed.F.c("")));
		macros.put(unnamed.F.c(""), Messages.getInstance().getString(unnamed.F.c("")));

		macros.put(unnamed.F.c(""), getConfig().getName());
		macros.put(unnamed.F.c(""), getConfig().getHost());
		macros.put(unnamed.F.c(""), String.valueOf(getConfig().getPort()));
		macros.put(unnamed.F.c(""), getConfig().getHost());
		macros.put(unnamed.F.c(""), getConfig().getLogin());
		macros.put(unnamed.F.c(""), getConfig().getInstanceName());
		macros.put(unnamed.F.c(""), getConfig().getFileLocation());

		// The third argument is passed to CommonUtil.substitute along with the template and the
		// macro table.
		return CommonUtil.substitute(template, macros, unnamed.F.c(""));
	}	
	
	//-------------------------------------------------------------------------------------
	@Override
	public boolean readConfig(Document doc, Node nodePlugin) {
		final SQLServerConfigSerializer xmlHandler = new SQLServerConfigSerializer();
		// Fills the current config object rather than creating a new one.
		xmlHandler.readConfig4(doc, nodePlugin, config);
		return true;
	}

	@Override
	public String getFriendlyName() {
		return config.getName();
	}

	//-------------------------------------------------------------------------------------
	public static String getSupportFilePath() {
		// The support directory is created as a side effect, even when the caller only wants the
		// path.
		final File supportDir = new File(DataDirManager.getInstance().getDataDir(), unnamed.F.c(""));
		if (!supportDir.exists()) supportDir.mkdirs();
		return new File(supportDir, unnamed.F.c("")).getAbsolutePath();
	}

	//-------------------------------------------------------------------------------------
	public String getBackupFileNames() {

		// Names are joined with '|' and no trailing separator: files x and y give x|y, and an
		// empty list gives an empty string.
		StringBuffer buf = new StringBuffer();
		Iterator<String> iterator =  config.getDatabaseList().iterator();
		while (iterator.hasNext()) {
			final String dbName = (String) iterator.next();
			if (buf.length() > 0)
				buf.append('|');
			// Passing false avoids creating folders just to compute names.
			final File file = resolveFile (false, dbName);
			buf.append(file.getName());
		}
		return buf.toString();
	}
	
	//-------------------------------------------------------------------------------------
	@Override
	public String getDescription() {
		return Messages.getInstance().getString(unnamed.F.c("")) + unnamed.F.c("");
	}

	//-------------------------------------------------------------------------------------
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	//-------------------------------------------------------------------------------------
	@Override
	public FilenameFilter getFileFilter() {
		// A null fileName means no filter. Otherwise names must match exactly apart from case, and
		// fileName is read on each call, so a later setFileName changes filters already handed
		// out.
		if (fileName == null)
			return null;
		return new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.equalsIgnoreCase(SqlServerPlugin.this.fileName);
			}
		};
	}
}
