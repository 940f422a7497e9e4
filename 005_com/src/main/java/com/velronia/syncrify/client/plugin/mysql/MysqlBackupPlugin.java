/*
 * Backs up the databases listed in the settings by connecting over JDBC, listing each database's
 * objects, and writing two files per database into its own folder under the output folder. setUp
 * runs that step for every database. tearDown hands each database to processDatabase, which,
 * depending on mode and the settings' flags, runs those two files back through the connection or
 * deletes the database's folder. Every connection goes through openConnection, which registers the
 * driver on first use. The driver itself is downloaded into the data directory when it is absent.
 * All methods read the one settings object, which readConfig and writeConfig move to and from XML,
 * and which renderTemplate fills into a form.
 */
package com.velronia.syncrify.client.plugin.mysql;

import com.velronia.commons.net.httpclient.HttpDownloader;
import com.velronia.commons.callbacks.DownloadStatusListener;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;
import com.velronia.syncrify.client.BackupProfile;
import com.velronia.syncrify.client.Messages;
import com.velronia.syncrify.client.BackupListener;
import com.velronia.syncrify.client.DataDirManager;
import com.velronia.syncrify.client.plugin.SqlPluginBase;
import com.velronia.syncrify.client.plugin.BackupPlugin;
import com.velronia.syncrify.jdbc.DriverLoader;
import com.velronia.syncrify.jdbc.DelegatingDriver;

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
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import unnamed.Encoder;

public class MysqlBackupPlugin extends SqlPluginBase implements BackupPlugin {
	
	/**
	 * setConfig replaces this instance, and each method reads whichever instance is current when
	 * it runs.
	 */
	private MySqlSettings config = new MySqlSettings();
		
	private static final String strMysqlUrlConstraint = "";
	
	private static final String strDefaultCharacterEncoding = "";
	
	/**
	 * Static, so it is shared by every plug-in instance in the JVM. It is set only after a
	 * successful registration, so a failed attempt is tried again on the next openConnection.
	 */
	private static  boolean driverRegistered=false;
	/**
	 * Read once when the class loads, so later changes to the property have no effect.
	 */
	private static final String driverClassName = System.getProperty(Encoder.decode(""), Encoder.decode("")); 
	
	private static final String urlPrefix = System.getProperty(Encoder.decode(""), Encoder.decode(""));
	private static final String slashStr = ""; 
	
	@Override
	public String getDescription() {
		return Messages.getInstance().getString(Encoder.decode("")) + Encoder.decode(""); 
	}

	/**
	 * Goes through getDatabaseDir, so the database folder is created as a side effect if it is
	 * missing.
	 */
	private File getDumpFile(String dbName) {
		return new File(getDatabaseDir(dbName), "");
	}
	/**
	 * Mode 1 does nothing and returns true. Mode 0 deletes the database folder only while the
	 * second enabled flag is off. Any other mode runs backupDatabase when skip-locks is set, and
	 * otherwise only logs. True is returned in every case except a failed backupDatabase.
	 */
	private boolean processDatabase( int mode, StringBuffer sb, BackupListener bl, String dbName) {

		if (mode != 1 && mode != 0) {
			// With skip-locks off, this database still counts as a success in tearDown.
			if ( !config.isSkipLocks()) {
				LoggingFW.log(20000, this, Encoder.decode("") + getDatabaseDir(dbName).getAbsolutePath());
				return true;			
			}
			return backupDatabase(sb, bl, dbName);
		}
		
		if (mode == 0 && !config.isEnabled2()) { // remove the files of this database
			File dbHome = getDatabaseDir(dbName); 
			LoggingFW.log(10000, "", Encoder.decode("") + dbHome.getAbsolutePath() ); 
			FileUtils.deleteRecursively(dbHome);
		}
		return true;
	}
	@Override
	public boolean isRunnable() {
		return config.isEnabled2();
	}
	/**
	 * A failure here is only logged and the flag stays false. openConnection carries on
	 * regardless, and DriverManager.getConnection then throws SQLException if no registered driver
	 * accepts the URL.
	 */
	private void registerDriver() {
		if ( driverRegistered ) {
			return;
		}
		
		try {
			Class classz = DriverLoader.getInstance().loadDriver(driverClassName);
			Driver driverz = (Driver) classz.newInstance();
			// The wrapper is registered rather than the loaded driver. DriverManager only hands
			// out drivers whose class is visible to the calling class loader, and this class was
			// loaded through DriverLoader.
			DriverManager.registerDriver(new DelegatingDriver(driverz) );
			LoggingFW.log(10000, "", Encoder.decode(""));                           
			driverRegistered = true;                                                                              
		} catch ( SQLException e) {
			LoggingFW.log(40000, this, Encoder.decode("") + e.getMessage(), e);
		} catch (ClassNotFoundException e) {
			LoggingFW.log(40000, this, Encoder.decode("") + driverClassName + Encoder.decode("") + e.getMessage());
		} catch (InstantiationException e) {
			LoggingFW.log(40000, this, Encoder.decode("") + e.getMessage());
		} catch (IllegalAccessException e) {
			LoggingFW.log(40000, this, Encoder.decode("") + e.getMessage());
		}
	}
	@Override
	public boolean setUp(BackupProfile bp, int mode, StringBuffer sb, BackupListener bl, int type) {

		if (mode == 1 || mode == 2) {
			return true;
		}

		// getDatabaseDir also creates folders, but this ensures the shared parent exists before
		// the loop.
		File f = getOutputFolder();
		if ( !f.exists()) {
			f.mkdirs();
		}

		List dbNames = config.getDatabaseList();
		List successes = new ArrayList(dbNames.size());
		for (int i = 0; i < dbNames.size(); i++) {
			if ( performBackup(sb, bl, (String) dbNames.get(i))) {
				successes.add("Ok");
			}
		}
		// at least one database must succeed
		if (successes.size()>0) {
			return true;
		}
		return false;
	}
	@Override
	public boolean writeConfig(Document doc, Node root) {
		DumpXmlWriter dm = new DumpXmlWriter();
		dm.writeSettings(doc, root, config);
		return true;
	}
	
	/**
	 * Runs the dump file and the data script file of a database against the server.
	 */
	private boolean backupDatabase( StringBuffer sb, BackupListener bl, String dbName) {
		
		try { 
			Connection conn = openConnection(config.getHost(), config.getPort(), dbName, config.getUsername(), config.getPassword() );
			
			File dxyFile = getDumpFile(dbName);
			ExecutionCounts result = runScriptFile(conn, dxyFile);
			if (result.errors > 0) {
				LoggingFW.log(40000,    this, result.errors + Encoder.decode("") + dxyFile.getAbsolutePath());
			}

			File dmyFile = getDataScriptFile(dbName);
			ExecutionCounts result2 = runScriptFile(conn, dmyFile);
			if (result2.errors > 0) {
				LoggingFW.log(40000,    this, result2.errors + Encoder.decode("") + dmyFile.getAbsolutePath());
			}
			
			conn.close();
			
			return true;
			
		} catch (SQLException se) {
			
			if (sb != null) {
				sb.append(se.getMessage());
			}
			
			LoggingFW.log(40000, this, Encoder.decode("") + se.getMessage(), se);
			return false;
		}
	}
	
	/**
	 * Entries come first from collectEntries, as modes 1 and 2, and then from the three typed
	 * queries, as modes 3, 4 and 5. They are sorted by BackupFileEntry's own ordering before
	 * anything is written. An IOException is only logged and not rethrown, so performBackup still
	 * reports success and goes on to executeScripts.
	 */
	private void writeDumpFiles(Connection conn, List<BackupFileEntry> entries, String dbName) throws SQLException {
		
		// 1. Collect information
		LoggingFW.log(10000, "", Encoder.decode("")); 
		collectEntries(conn, entries, dbName);

		LoggingFW.log(10000, "", Encoder.decode("")); 
		collectEntriesOfType(conn, entries, 1, dbName);
		
		LoggingFW.log(10000, "", Encoder.decode("")); 
		collectEntriesOfType(conn, entries, 2, dbName);

		LoggingFW.log(10000, "", Encoder.decode(""));
		collectEntriesOfType(conn, entries, 3, dbName);
		
		Collections.sort(entries);

		// 2. Dump to file
		File dbFile = getDumpFile(dbName);
		File scriptFile = getDataScriptFile(dbName);

		try {
			FileOutputStream fos = new FileOutputStream(dbFile);
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			
			FileOutputStream fos2 = new FileOutputStream(scriptFile);
			BufferedOutputStream bos2 = new BufferedOutputStream(fos2);
			
			// Header with the current date
			bos.write((Encoder.decode("") + CommonUtil.formatDateTime(System.currentTimeMillis()) + Encoder.decode("")).getBytes());

			List result = executeQuery(conn, Encoder.decode("") + dbName + Encoder.decode(""));
			// Column 1 of the first row supplies the database definition. An empty or null result
			// skips this block.
			if (result != null && result.size()>0) {
				bos.write((Encoder.decode("") + dbName + Encoder.decode("")).getBytes());
				bos.write( ( ((String[])result.get(0))[1]).getBytes());
				bos.write((Encoder.decode("") + dbName + Encoder.decode("")).getBytes());
			}

			// Each entry adds its definition to the dump file, and each mode 1 entry also adds a
			// dump command to the script file.
			for (int i = 0; i < entries.size(); i++) {
				int mode = entries.get(i).getMode();
				String token = null;
				switch (mode) {
				// Cases 1 and 2 share one query shape by name, and cases 3 to 5 each have their
				// own.
				case 1: token = Encoder.decode("") + entries.get(i).getName() + Encoder.decode(""); break;
				case 2: token = Encoder.decode("") + entries.get(i).getName() + Encoder.decode(""); break;
				case 3: token = Encoder.decode("") + entries.get(i).getName() + Encoder.decode(""); break;
				case 4: token = Encoder.decode("") + entries.get(i).getName() + Encoder.decode(""); break;
				case 5: token = Encoder.decode("") + entries.get(i).getName() + Encoder.decode(""); break;
				}
				// Unreachable for the modes the collect methods produce, but it skips any entry
				// with another mode.
				if (token == null) {
					continue;
				}
					
				bos.write(Encoder.decode("").getBytes());

				// i counts positions in the whole sorted list, not mode 1 entries. So a first mode
				// 1 entry at index 2 still gets the separator.
				if (mode == 1 && i > 0) {
					bos2.write(Encoder.decode("").getBytes());
				}
				
				List s = executeQuery(conn, token);
				for (int j = 0; j < s.size(); j++) {
					// Modes 1 and 2 write column 1. Modes 3 to 5 write column 2, and only when the
					// row has at least three columns and that column is non-null.
					if (mode == 1 || mode == 2) {
						bos.write( ((String[])s.get(j))[1].getBytes());
					} else if ((mode == 3 || mode == 4 || mode == 5) && ((String[])s.get(j)).length >= 3
							&& ((String[])s.get(j))[2] != null) {
						bos.write( ((String[])s.get(j))[2].getBytes());
					}
				}					
				
				if (entries.get(i).getMode() == 1) {
					String cmd = entries.get(i).buildDumpCommand( entries.get(i).resolveFile( getDatabaseDir(dbName) )); 
					bos2.write(cmd.getBytes());
				}
			}
			
			// Closed only on the success path. An IOException thrown before this leaves the
			// streams to the catch below, which only logs.
			bos2.close();
			fos2.close();
			
			bos.close();
			fos.close();
			return;
			
		} catch (IOException ioe) {
			LoggingFW.log(40000, this, Encoder.decode("") + dbFile.getAbsolutePath() + Encoder.decode("") + ioe.getMessage());
		}
		
	}

	/**
	 * Called repeatedly by the file helpers. Each call creates the folder if it is missing and
	 * ignores the result of mkdirs.
	 */
	public File getDatabaseDir(String dbName) {	
		File f = new File(config.getOutputFolder(), dbName);
		if ( !f.exists()) {
			f.mkdirs();
		}
		return f;
	}	
	
	/**
	 * Finds the driver and downloads it from paramUrl, if one wasn't present locally.
	 *  
	 * @param paramUrl 		The URL where the driver resides.
	 * @return				Returns <code>true</code> if the driver is present. 
	 */
	private boolean downloadDriver(String paramUrl, StringBuffer retval) {
		
		File dataDir = new File(DataDirManager.getInstance().getDataDir(), Encoder.decode("")); 
		if (!dataDir.exists()) {
			dataDir.mkdirs();
		}

		File dllFile = new File( dataDir, System.getProperty(Encoder.decode(""), Encoder.decode(""))); 
		if (dllFile.exists()) {
			return true;
		}
	
		// ensure path exists
		dllFile.getParentFile().mkdirs();
		
		// Changes only the local copy. A null paramUrl becomes the text "null" in front of the
		// suffix.
		paramUrl += Encoder.decode(""); 
		
		// Both branches below set it to dllFile, so the second attempt overwrites the same path.
		File uncFile;
		// Progress callbacks are ignored.
		boolean success = HttpDownloader.download(dllFile, paramUrl, retval, new DownloadStatusListener() {
			@Override
			public void updateDownloadStatus( long totalNumOfBytesExpected, long totalNumOfBytesRead) {
			}
		});
		if (!success) {
			LoggingFW.log(40000, this, Encoder.decode("") + retval.toString());
			uncFile = dllFile; 
		} else {
			// A reported success that left no file falls through to the second location.
			if (dllFile.exists()) {
				return true;
			}
			uncFile = dllFile;
		}
		// second attempt from the fallback location
		success = HttpDownloader.download(uncFile, Encoder.decode(""), retval, new DownloadStatusListener() {
			@Override
			public void updateDownloadStatus( long totalNumOfBytesExpected, long totalNumOfBytesRead) {
			}
		});
		if (!success) {
			LoggingFW.log(40000, this, Encoder.decode("") + retval.toString());
			return false;
		}
		
		return dllFile.exists();
	}
	
	/**
	 * Each row becomes one entry named from column 0. A null column 1 marks mode 2, stamped with
	 * the current time. Any other value marks mode 1, with status 1, 2 or 0 by case-insensitive
	 * match, and a timestamp parsed from column 11. Rows must therefore have at least 12 columns
	 * whenever column 1 is non-null.
	 */
	private void collectEntries(Connection conn, List<BackupFileEntry> entries, String dbName) throws SQLException {
		
		String query = Encoder.decode("") + dbName + Encoder.decode("");
		List users = executeQuery(conn, query);
		for (int i=0; i<users.size(); i++) {
			BackupFileEntry entry = new BackupFileEntry();
			entry.setName( ((String[])users.get(i))[0] );
			
			String engine =((String[])users.get(i))[1];
			if (engine == null) {
				entry.setMode(2);
				entry.setStatus(0);
				entry.setTimestamp( System.currentTimeMillis());
			} else {
				entry.setMode(1);
				if (engine.equalsIgnoreCase(Encoder.decode(""))) {
					entry.setStatus(1);
				} else if (engine.equalsIgnoreCase(Encoder.decode(""))) {
					entry.setStatus(2);
				} else {
					entry.setStatus(0);
				}
				
				String updateDateStr = ((String[])users.get(i))[11];
				// Throwable is caught, so a null column 11 (NullPointerException from parse) or a
				// bad format only logs and leaves the entry's timestamp at its default.
				try {
					SimpleDateFormat dfmt = new SimpleDateFormat(Encoder.decode("")); 
					entry.setTimestamp( dfmt.parse(updateDateStr).getTime());
				} catch (Throwable th) {
					LoggingFW.log(40000, this, Encoder.decode("")+  updateDateStr + Encoder.decode("") + th.getMessage());
				}
			}  
			entries.add(entry);
		}
	}

	/**
	 * Only mode 1 entries run, each as a restore command built from its file under the database
	 * folder. An SQLException from any statement propagates and skips the remaining entries.
	 */
	private void executeScripts(Connection conn, List<BackupFileEntry> entries, BackupListener bl, String dbName) throws SQLException {
		
		LoggingFW.log(10000, "", Encoder.decode("")); 
		for (int i=0; i<entries.size(); i++) {
			if ( entries.get(i).getMode() == 1) {
				String cmd = entries.get(i).buildRestoreCommand( entries.get(i).resolveFile( getDatabaseDir(dbName)), true );
				if (bl != null) {
					bl.displayStatus( Messages.getInstance().getString(Encoder.decode(""), entries.get(i).getName()));
				}
				LoggingFW.log(10000, "", Encoder.decode("") + cmd);
				executeStatement(conn, cmd);
			}
		}
	}

	/**
	 * ToString is used in the GUI to display the entry
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return config.getName();
	}

	@Override
	public String getDisplayName() {
		return Encoder.decode("");
	}
	
	private File getDataScriptFile(String dbName) {
		return new File(getDatabaseDir(dbName), "");
	}

	/**
	 * The download result is ignored and the connection is attempted anyway. An empty database
	 * name gives a server-level connection. Column 0 of each non-empty row is collected. Any
	 * Throwable returns null, so callers must tell null (failure) apart from an empty list (no
	 * rows).
	 */
	public List<String> getDatabaseNames(String paramUrl, String host, int port, String username, String password) {
		ensureDriver(paramUrl);
		List<String> names = new ArrayList<>();
		try {
			StringBuffer sb = new StringBuffer(48);
			sb.append(Encoder.decode("")).append("\r\n");
			Connection conn = openConnection(host, port, "", username, password);
			Iterator iterator = executeQuery(conn, sb.toString()).iterator();
			while (iterator.hasNext()) {
				String[] row = (String[]) iterator.next();
				if (row.length > 0) {
					names.add(row[0]);
				}
			}
			conn.close();
			return names;
		} catch (Throwable th) {
			LoggingFW.log(40000, "", Encoder.decode("") + th.getMessage());
			return null;
		}
	}

	public String getHelpUrl() {
		return "";
	}
	
	@Override
	public boolean isEnabled() {
		return config.isEnabled();
	}
	@Override
	public void setEnabled(boolean wantToBackup) {
		config.setEnabled(wantToBackup);
	}
	
	/**
	 * The backup files are kept under individual database directories.
	 */
	@Override
	public File getOutputFolder() {
		return new File(config.getOutputFolder());
	}

	@Override
	public FilenameFilter getFileFilter() {
		// Returning null means no filter is supplied.
		return null;
	}
	
	@Override
	public String getFriendlyName() {
		return config.getName();
	}	
	
	/**
	 * Query mode 1 yields entry mode 3 and query mode 2 yields entry mode 4, both named from
	 * column 1. Query mode 3 yields entry mode 5, named from column 0. Any other mode logs and
	 * adds nothing.
	 */
	private void collectEntriesOfType(Connection conn, List<BackupFileEntry> entries, int mode, String dbName)  throws SQLException { 

		String token = null;
		switch (mode) {
		case 1: token = Encoder.decode("") + dbName + "";  break;
		case 2: token = Encoder.decode("") + dbName + "";  break; 
		case 3: token = Encoder.decode("") + dbName + Encoder.decode("");   
			break;
		default: 
			LoggingFW.log(40000, this, Encoder.decode(""));
			return;
		}

		LoggingFW.log(10000, "", Encoder.decode("") + token);
		
		List users = executeQuery(conn, token);
		for (int i=0; i<users.size(); i++) {
			BackupFileEntry entry = new BackupFileEntry();
			switch (mode) {
			case 1: 
				entry.setMode(3);
				entry.setName( ((String[])users.get(i))[1] );
				break;
			case 2: 
				entry.setMode(4);
				entry.setName( ((String[])users.get(i))[1] );
				break;
			case 3: 
				entry.setMode(5);
				entry.setName( ((String[])users.get(i))[0] );
				break;
			}
			entry.setStatus(0);
			
			// Read before the try for every mode, so each row needs at least five columns, or an
			// ArrayIndexOutOfBoundsException escapes to the caller.
			String createdDateStr = ((String[])users.get(i))[4];
			try {
				// fixed offsets of 11000 and 10000 days are added to the timestamps
				if (mode == 3) {
					// 11000 days is 11000 × 86,400,000 ms, which is 950,400,000,000 ms, added to
					// the current time.
					entry.setTimestamp( System.currentTimeMillis() + 950400000000L);
				} else {
					SimpleDateFormat dfmt = new SimpleDateFormat(Encoder.decode("")); 
					// 10000 days is 864,000,000,000 ms. A created date parsing to t gives t +
					// 864,000,000,000. A parse failure leaves the default timestamp, and the entry
					// is still added.
					entry.setTimestamp( 864000000000L + dfmt.parse(createdDateStr).getTime());
				}
			} catch (Throwable th) {
				LoggingFW.log(40000, this, Encoder.decode("")+  createdDateStr + Encoder.decode("") + th.getMessage());
			}
			entries.add(entry);
		}		
	}

	/**
	 * Runs writeDumpFiles and then executeScripts on one connection, so the restore commands use
	 * the entries just collected.
	 */
	private boolean performBackup( StringBuffer sb, BackupListener bl, String dbName) {
		
		try { 
			Connection conn = openConnection(config.getHost(), config.getPort(), dbName, config.getUsername(), config.getPassword() );
			
			ArrayList<BackupFileEntry> entries = new ArrayList<>();
			if (bl != null) {
				bl.displayStatus( Messages.getInstance().getString(Encoder.decode(""), Encoder.decode("")));
			}

			writeDumpFiles(conn, entries, dbName);

			executeScripts(conn, entries, bl, dbName);
			
			// Mark the end of entries-set
			getDumpFile(dbName).setLastModified(System.currentTimeMillis());
			conn.close();
			
			return true;
			
		} catch (SQLException se) {
			
			if (sb != null) {
				sb.append(se.getMessage());
			}
			
			LoggingFW.log(40000, this, Encoder.decode("") + se.getMessage(), se);
			return false;
		}
	}
	
	@Override
	public String renderTemplate(boolean simple) {
		// A missing resource logs and yields an empty string instead of a form.
		InputStream is = getClass().getResourceAsStream(simple ? Encoder.decode("") :   Encoder.decode("") );
		if ( is==null) {
			LoggingFW.log(40000, this, Encoder.decode(""));
			return "";
		}

		String template= CommonUtil.readStream(is);

		// Hashtable rejects null values, so any null name, host, database list, username or output
		// folder in the settings makes put throw NullPointerException.
		Hashtable ht = new Hashtable();
		ht.put(Encoder.decode(""), getDisplayName());
		ht.put(Encoder.decode(""), Messages.getInstance().getString(Encoder.decode("")));
		ht.put(Encoder.decode(""), Messages.getInstance().getString(Encoder.decode("")));
		ht.put(Encoder.decode(""), Messages.getInstance().getString(Encoder.decode("")));
		ht.put(Encoder.decode(""), Messages.getInstance().getString(Encoder.decode("")));
		ht.put(Encoder.decode(""), Messages.getInstance().getString(Encoder.decode("")));
		ht.put(Encoder.decode(""), Messages.getInstance().getString(Encoder.decode("")));
		
		ht.put(Encoder.decode(""), getConfig().getName());
		ht.put(Encoder.decode(""), getConfig().getHost());
		ht.put(Encoder.decode(""), getConfig().getPort() + "");
		ht.put(Encoder.decode(""), getConfig().getDatabases());
		ht.put(Encoder.decode(""), getConfig().getUsername());
		ht.put(Encoder.decode(""), getConfig().getOutputFolder());

		return CommonUtil.substitute(template, ht, Encoder.decode(""));
	}

	public void setConfig(MySqlSettings settings) {
		this.config = settings;
	}

	@Override
	public boolean tearDown(int mode, BackupPlugin.TearDownStatus tdStatus, StringBuffer sb, BackupListener bl, int type) {

		List dbNames = config.getDatabaseList();
		List successes = new ArrayList(dbNames.size());
		for (int i = 0; i < dbNames.size(); i++) {
			if ( processDatabase(mode, sb, bl, (String) dbNames.get(i))) {
				successes.add("Ok");
			}
		}
		// at least one database must succeed
		if (successes.size()>0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Static, so it needs no settings. The folder is created if missing before its absolute path
	 * is returned.
	 */
	public static String getDriverFolder() {
		File dataDir = new File(DataDirManager.getInstance().getDataDir(), Encoder.decode(""));
		if (!dataDir.exists()) {
			dataDir.mkdirs();
		}
		return dataDir.getAbsolutePath();
	}
	
	@Override
	public void setActive(boolean wantToBackup) {
		// Sets the flag that isRunnable returns and that processDatabase checks before deleting in
		// mode 0.
		config.setEnabled2(wantToBackup);		
	}

	@Override
	public boolean readConfig(Document doc, Node root) {
		DumpXmlWriter dm = new DumpXmlWriter();
		dm.readSettings(doc, root, config);
		return true;			
	}

	@Override
	public int getPluginType() {
		return 3;
	}

	/**
	 * Ensures that the drivers exist
	 * @param paramUrl The base location where driver is located
	 */
	public boolean ensureDriver(String paramUrl) {
		StringBuffer sb = new StringBuffer(); 
		boolean success = downloadDriver(paramUrl, sb);
		if (!success) {
			LoggingFW.log(40000, this, sb.toString());
		}

		return success; 
	}

	/** The server the profile backs up to, which the plug-in downloads its driver from */
	private String serverUrl;

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	/** @see SqlPluginBase#getDataPath() */
	@Override
	public File getDataPath() {
		return getOutputFolder();
	}

	@Override
	public String getSubPath() {
		return "";
	}

	@Override
	public String getDatabaseName() {
		return config.getDatabases();
	}

	public MySqlSettings getConfig() {
		return this.config;
	}

	/**
	 * Returns null on success and the exception message on SQLException, so callers treat null as
	 * connected. Other runtime exceptions are not caught here.
	 */
	public String checkConnection(String paramUrl, String host, int port, String dbName, String username, String password) {
		
		ensureDriver(paramUrl);

		try {

			StringBuffer sb=new StringBuffer(48);
			sb.append(Encoder.decode("")).append(dbName).append(Encoder.decode(""));
			Connection conn = openConnection(host, port, dbName, username, password);

			LoggingFW.log(10000, "", Encoder.decode("") + sb); 
			executeStatement(conn, sb.toString());
			
			conn.close();
			
			return null;
			
		} catch (SQLException se) {
			LoggingFW.log(40000, this, se.getMessage());
			return se.getMessage();
		}		
	}
	
	private Connection openConnection(String host, int port, String  dbName, String username, String password) throws SQLException {
		// Called on every connection. After the first successful registration it returns at once.
		registerDriver();

		// optional extra URL parameters from a system property
		String character = System.getProperty(Encoder.decode(""), ""); 
		// An unset or empty property adds nothing to the URL.
		if (character.length()>0) {
			character = Encoder.decode("") + character;
			LoggingFW.log(20000, this, Encoder.decode("") + character);
		}

		// The URL is prefix, host, separator, port and then dbName directly. An empty dbName
		// therefore connects without selecting a database.
		return DriverManager.getConnection( urlPrefix + host + Encoder.decode("") + port + "" + dbName +  character , username, password );
	}

	/**
	 * @param dbName If null, the configured databases are used for the file name.
	 */
	@Override
	public File resolveFile(String dbName) {
		if (dbName==null) {
			return new File( config.getOutputFolder(), config.getDatabases() + "" + "");
		}
		return new File( config.getOutputFolder(), dbName + "" + "");
	}
}
