package com.velronia.syncrify.util;

import com.velronia.commons.database.DatabaseManager;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.FlaggedConfig;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.fileio.FileInfoTool;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.syncrify.bean.DeleteRetentionCleanBean;
import com.velronia.syncrify.bean.DeletionDataHolder;
import com.velronia.syncrify.bean.UserBean;
import com.velronia.syncrify.db.ConnectionIndexDao;
import com.velronia.syncrify.db.ExDELRET;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManager;
import com.velronia.syncrify.users.UserManagerFactory;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class DeleteRetentionCleaner {

	public static final String DEFAULT_TEXT = "";
	public static final int ALL_USERS_FLAG = 7654321;
	private static final String BLANK_PREFIX = "";
	private static final String BLANK_SUFFIX = "";
	private String userLogin;
	private Connection connection;
	private boolean useDatabase = false;
	private PrintWriter outputWriter = null;
	private int userId = -1 ;																			// Job ID the cleanup belongs to; -1 if unknown
	private boolean enabled = false;
	
	/**
	 * @param userLogin
	 */
	private void initialize(String userLogin) {
		
		this.userLogin = userLogin;
		
		if ( AppConfig.getInstance().isConfigured("")) {
			useDatabase = AppConfig.getInstance().getBooleanValue("");
		} else {
			useDatabase = true;
		}
		
		openConnection();
		ensureTableExists();
		
		LoggingFW.log(10000, DEFAULT_TEXT, unnamed.G.L("")+ userLogin);
	
		enabled = true;
		
	}

	/**
	 * Creates an instance of DeleteRetentionCleaner for the given user login
	 * @param folderPath	User login
	 */
	public DeleteRetentionCleaner (String folderPath) {
		initialize(folderPath);
	}
	
	/**
	 * Initializes an instance for the user associated with the job using the folder path of the job
	 * @param jobId
	 */
	public DeleteRetentionCleaner (int jobId) {
		
		SyncTaskStatus j;
		
		if ((j = JobRegistry.getInstance().getActiveJob(jobId)) == null) {								// We do not know the user login, therefore revert
			LoggingFW.log(30000, this, unnamed.G.L("") +jobId);
			return;
		}
		
		userId = jobId;
		initialize (j.getFolderPath()); 
		
	}

	/**
	 * Used with a table based DeleteRetentionCleaner, it creates the ExDELRET table unless 
	 * it already existed 
	 */
	private void ensureTableExists() {
		
		if (connection == null) return;
		
		try {
			if (DatabaseManager.getInstance().hasRows(connection, "") == true) {
				return;
			}
			
			String sql = unnamed.G.L("");
			
			DatabaseManager.getInstance().execute(connection, sql);
			
			if (DatabaseManager.getInstance().hasRows(connection, "") == true) {
				return;
			}
			
			LoggingFW.log(40000, this, unnamed.G.L(""));
			
		} catch (SQLException e ) {
			LoggingFW.log(40000, this, unnamed.G.L("")+ e.getMessage());
		}
	}
	
	/**
	 * Tells if the given directory has files with a date later than nativeAge
	 * @param path			Path to the folder to be tested for age filter
	 * @param nativeAge		Date to compare the modification dates of the contained files against
	 * @return	true if any file inside the path (recursively) is newer than nativeAge
	 */
	private boolean hasRecentChanges (File path, long nativeAge) {
		
		if (path.isDirectory() == false) {
			return false;
		}
		
		File activeFiles[];
		if ((activeFiles = path.listFiles()) == null) {
			return false;
		}
		
		for (int i=0; i < activeFiles.length; i++) {
			if (activeFiles[i].isDirectory()) {
				if (hasRecentChanges(activeFiles[i], nativeAge) == true) {
					return true;
				}
			} else if (activeFiles[i].lastModified() > nativeAge) {
				return true;
			}			
		}
		
		return false;
	}
	
	/**
	 * Imports the records of all users from their delete retention files. 
	 * This runs only once, until the migration is marked in the configuration
	 */
	public static void migrateAllUsers() {
		
		if (AppConfig.getInstance().isConfigured("") == true) {
			return;
		}
		
		Runnable r = new Runnable() {
			
			@Override
			public void run() {
			
				try {
					
					UserManager mngr = UserManagerFactory.getInstance().createUserManager();
					Iterator<UserBean> i;
					File f;
					DeleteRetentionCleaner c;
					
					for (i = mngr.getAllUsers().iterator(); i.hasNext(); ) {
						c = new DeleteRetentionCleaner (i.next().getLogin());
						f = c.getDataFile();
						if(f.exists()) {
							c.importFromFile(f);
						}
						c.close();
						f.delete();
						
					}
					
					/*
					 * Mark the migration as done in the configuration
					 */
					
					AppConfig.getInstance().addConfigValue ("", unnamed.G.L(""), (short) 4);
					AppConfig.getInstance().saveConfig();
					
				} catch (Exception e) {
					LoggingFW.log (40000, DEFAULT_TEXT, unnamed.G.L("")+ e.getMessage());
				}
				
			}
		};
		
		new Thread(r).start();
		
	}
	
	/**
	 * Deletes records from the table of this cleaner that is affected by the specified replicationTaskId 
	 * @param replicationTaskId
	 */
	public void deleteRecords (int replicationTaskId) {
		
		if (connection == null) {
			LoggingFW.log (40000, this, unnamed.G.L(""));
			return;
		}
		
		String sql = null;
		
		try {
			
			if (replicationTaskId == ALL_USERS_FLAG) {
				
				sql = unnamed.G.L("");
				
			} else {
				
				replicationTaskId *= -1;
				
				sql =   unnamed.G.L("")+
						replicationTaskId +
						unnamed.G.L("")+
						unnamed.G.L("")+
						replicationTaskId +
						unnamed.G.L("");		
			}
			
			PreparedStatement s = connection.prepareStatement (sql);
			int count = s.executeUpdate();
			
			LoggingFW.log(20000, this, count + unnamed.G.L("")+ replicationTaskId + unnamed.G.L(""));
			
		} catch (SQLException e) {
			LoggingFW.log (40000, this, unnamed.G.L("")+ e.getMessage());
		}

	}
	
	/**
	 * Returns true if this cleaner has registered the given file for deletion
	 * @param filePath
	 * @return
	 */
	public boolean isRegistered (String filePath) {
		
		if (connection == null) {
			LoggingFW.log (40000, this, unnamed.G.L("")+ this.userLogin);
			return false;
		}
		
		ExDELRET row;
		
		row = new ExDELRET(connection);
		try {
			return row.fetchByPk(filePath);
		} catch (SQLException e) {
			LoggingFW.log (40000, this, unnamed.G.L("")+ filePath + unnamed.G.L("")+ e.getMessage());
			return false;
		}
		
	}
	
	private void openConnection() {
		
		if (useDatabase == false) {
			return;
		}
		
		/*
		 * Create the database directory if needed
		 */
		String path = unnamed.G.L("");
		File f = new File (path);
		
		if (f.exists() == false) {
			f.mkdirs();
		}
		
		try { 
			connection =  DatabaseManager.getInstance().getConnection(path + this.userLogin);
		} catch (VelroniaException e) {
			LoggingFW.log (30000, this, unnamed.G.L("")+ this.userLogin + unnamed.G.L(""));
			FileUtils.deleteRecursively(new File(f, this.userLogin));
			try {
				connection =  DatabaseManager.getInstance().getConnection(path + this.userLogin);
				LoggingFW.log (20000, this, unnamed.G.L(""));
			} catch (VelroniaException e1) {
				LoggingFW.log (40000, this, unnamed.G.L(""));
				connection = null;
			}
		}
		
	}

	/**
	 * Closes the cleaner. If database is being used as the source, the database connection 
	 * is closed. Otherwise, the writer stream being used is closed. 
	 */
	public void close() {
		
		if (useDatabase == true) {
			closeConnection();
			return;
		}
		
		if (this.outputWriter == null) return;
		
		this.outputWriter.close();
		
	}

	/**
	 * Tells if recording and cleanup are enabled for this cleaner
	 * @return
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Enables or disables recording and cleanup for this cleaner
	 * @param clean
	 */
	public void setEnabled (boolean clean) { 
		this.enabled = clean;
	}
	
	/**
	 * Performs retention cleanup if the cleaner is enabled. When set to asynchronous, the method returns 
	 * immediately without waiting for the actual operation. If asynchronous request, the bean might be empty.
	 * @param asynchronous	If true, cleanup will be completed on a separate thread
	 * @return	Disk operation related metrics
	 */
	public DeleteRetentionCleanBean cleanup (boolean asynchronous) {
		
		if (enabled == false) {
			return new DeleteRetentionCleanBean();
		}
		
		if (asynchronous == false || StaticConfig.getInstance().isDev()) {
			return performCleanup(); 
		}
		
		Runnable r = new Runnable() {
			
			@Override
			public void run() {
				performCleanup();
			}
		};
		
		new Thread(r).start();
		return new DeleteRetentionCleanBean();
	}

	public Vector<String[]> query (String sql) throws SQLException {
		
		if (connection == null) return null; 
		
		ResultSet rs = connection.createStatement().executeQuery(sql);
		Vector<String[]> v = FileUtil.toVector (rs, 10000, true);
		connection.close();
		return v;
	}
	/**
	 * Returns the data file path for the login of this cleaner
	 * @return	Data file path. The parent folder is created if it does not exist
	 */
	public File getDataFile() {
		
		File path = new File (StaticConfig.getInstance().getConfigFolder()+ unnamed.G.L(""));
		
		if (path.exists() == false) {
			path.mkdirs();
		}
		
		return new File (path, this.userLogin + unnamed.G.L(""));
	}
	
	/**
	 * Returns the list of entries that are recorded for deletion and whose files still exist
	 * @param computeSize	Passed on to each entry to tell if its size should be computed
	 * @return	An empty list in case no entries exist
	 */
	public List<DeletionDataHolder> listDeletedEntries (boolean computeSize) {

		List<DeletionDataHolder> v = new ArrayList<DeletionDataHolder>();

		/*
		 * When the retention days are zero or less, then no entries are reported
		 */
		
		if (AppConfig.getInstance ().getIntValue(unnamed.G.L(""), 100) <= 0) {
			return v;
		}

		if (useDatabase == true) {
			
			if (connection == null) {
				LoggingFW.log(40000, this, unnamed.G.L("")+ this.userLogin);
				return v;
			}
			
			ConnectionIndexDao index = new ConnectionIndexDao (connection);
			DeletionDataHolder h;
			
			try {
				if (index.fetchAllRows() <= 0) {
					return v;
				}
				
				/*
				 * At least one row exists
				 */
				do {
					h = new DeletionDataHolder();
					h.readFromTable(index.getCurrentRow());
					h.computerFileSize(computeSize);
					v.add(h);
				} while (index.next() == true);
			} catch (SQLException e) {
				LoggingFW.log (40000, this, unnamed.G.L("")+ e.getMessage());
				return v;
			}
			
			return v;
		}
		
		File rtnFile = getDataFile();
		
		if (rtnFile.exists() == false) {
			return v;
		}
		
		try {
			FileReader fr = new FileReader (rtnFile);
			LineNumberReader lnr = new LineNumberReader(fr);
			String line;
			DeletionDataHolder h;
			File f;
			
			/*
			 *  Duplicate entries are skipped using their unique identifier
			 */
			
			Set<String> i = new HashSet<String>();
			
			while ((line = lnr.readLine())!=null) {
				
				if (line.trim().length() == 0) continue;
				
				h = new DeletionDataHolder();
				
				try {
					h.readFromLine (line);
				} catch (InvalidInputException e) {
					LoggingFW.log(40000, "", unnamed.G.L("")+ e.getMessage());
					continue;
				}
				
				f = new File (h.getAbsolutePath());
				
				if (f.exists() == false) continue;
				
				if (i.contains(h.getUniqueIdentifier()) == true) {
					continue;
				}
				
				h.computerFileSize(computeSize);
				i.add(h.getUniqueIdentifier());
				v.add(h);
				
			}
			
			lnr.close();
			fr.close();	
			
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		
		return v;
		
	}

	/**
	 * Returns the connection to the underlying database that is being used by this executable
	 * @return Returns the connection object. It will be null if the engine is file based
	 */
	public Connection getConnection() {
		return connection;
	}
	
	/**
	 * Records deletion entry in the table or the data file
	 * @param file	File whose deletion is recorded
	 * @param numberOfDays	for which the file needs to be retained in the recycle bin
	 */
	public void recordDeletion (File file, int numberOfDays) {
		
		if (enabled == false) return;
		
		DeletionDataHolder h = new DeletionDataHolder ( numberOfDays, 
												   		file.lastModified(), 
												   		file.getAbsolutePath());
		
		if (connection != null) {
			h.writeToTable (connection);
			return;
		} else if (this.useDatabase == true) {
			LoggingFW.log(40000, this, unnamed.G.L(""), new Throwable());
			return;
		}
		
		if (this.outputWriter == null) {
			
			File retentionFile = getDataFile();
			
			try {
				FileWriter fw = new FileWriter (retentionFile, true);
				this.outputWriter = new PrintWriter(fw);
			} catch (Exception e) {
				LoggingFW.log (40000, "", unnamed.G.L("")+ retentionFile + unnamed.G.L("")+ e.getMessage());
				return;
			}
		}
			
		h.writeToStream(this.outputWriter);
		
	}
	
	/**
	 * Parses the delete records to identify if files have expired their designated retention period. Expired
	 * files are deleted only if the physical file has not been modified after the entry was recorded. Entries 
	 * whose files were modified, were deleted or no longer exist are dropped; the remaining entries are kept.
	 * @return	DeleteRetentionCleanBean that contains aggregate metrics on disk usage for this clean task
	 */
	private DeleteRetentionCleanBean performCleanup () {
		
		/*
		 * 1. Flush the deferred deletes
		 * 2. Perform table based cleanup
		 * 3. Perform local file based cleanup 
		 */
		
		if (userId > 0) {
			DeferredDeleter.getInstance().deleteGroupFiles (userId);
		}
		
		DeleteRetentionCleanBean perfomanceLog = new DeleteRetentionCleanBean();
		
		if (useDatabase == true) {
			
			DeleteRetentionCleanBean b = purgeExpiredFromDatabase();
			closeConnection();
			return b;
		} 
		
		if (AppConfig.getInstance().getIntValue(unnamed.G.L(""), 100) <= 0) {
			return perfomanceLog; 
		}
		
		File rtnFile = getDataFile();
		
		if (rtnFile.exists() == false) {
			return perfomanceLog;
		}

		/*
		 * The lock file prevents concurrent cleanups of the same data file
		 */
		
		File tmpLockPath;
		
		if ((tmpLockPath = acquireLockFile (rtnFile)) == null) {
			LoggingFW.log (20000, this, unnamed.G.L("")+ rtnFile.getAbsolutePath() + unnamed.G.L(""));
			return perfomanceLog;
		}
		
		long startTime = System.currentTimeMillis();
		long markDate = rtnFile.lastModified();
		FileReader fr = null;
		LineNumberReader lnr;
		String line;
		DeletionDataHolder h;
		File o, tmpDatPath;
		PrintWriter pw = null;
		boolean takeBackup = false;
		
		int cutoffLineCount = 0, lineCount=0;
		
		try {	
		
			tmpDatPath = TempFileManager.getInstance().createTempFileWithSuffix (unnamed.G.L(""), false);
			fr = new FileReader (rtnFile);
			lnr = new LineNumberReader(fr);
			
			while ((line = lnr.readLine())!=null) {
				
				if (line.trim().length() == 0) continue;
				
				h = new DeletionDataHolder();
				
				try {
					h.readFromLine (line);
				} catch (InvalidInputException e) {
					LoggingFW.log(40000, "", unnamed.G.L("")+ e.getMessage());
					continue;
				}
				
				// Refresh the timestamp of the lock file every 200 lines

				if (++lineCount % 200 == 0) {
					tmpLockPath.setLastModified(System.currentTimeMillis());
				}
				
				o = new File (h.getAbsolutePath());
				
				if (o.exists() == false) { 
					cutoffLineCount++;
					continue;
				}
				
				/*
				 * Entries whose file changed more than 4 seconds after being recorded are dropped without deleting the file
				 */
				
				if (o.isFile()) {
					
					if (h.getLastModified() + 4000 < o.lastModified()) {
						continue;				// File has been modified after it was recorded. Therefore, skip deleting it
					}
					
				} else if (o.isDirectory()) {
					
					if (hasRecentChanges (o, h.getLastModified() + 4000) == true) {
						continue;
					}
				}
				
				if (h.getInsertionDate() < System.currentTimeMillis() - 86400000L * h.getNumberOfDaysToRetain()) {
				
					/*
					 * File is old enough to qualify for deletion
					 */
					
					FileVersions.deleteVersions (o);
					DeleteRetentionCleanBean b;
					if ((b = deleteWithStats (o, h.getNumberOfDaysToRetain(), false)) != null) {
						perfomanceLog.incrementBytes(b.getTotalBytes());
						perfomanceLog.incrementFiles(b.getTotalFiles());
					}
					takeBackup = true;
					cutoffLineCount++;
				} else {
					if (pw == null) {
						pw = new PrintWriter(tmpDatPath, "");
					}
					h.writeToStream (pw);
				}
				
			}
			
			lnr.close();
			fr.close();
			
			if (pw != null) {
				pw.close();
				if (rtnFile.lastModified() == markDate) {
					if (rtnFile.delete() == false) {
						LoggingFW.log(40000, "", unnamed.G.L("")+ rtnFile.getAbsolutePath());
					} else if (FileInfoTool.createDefault().moveFile(tmpDatPath, rtnFile) == false) {
						LoggingFW.log(40000, "", unnamed.G.L("")+ tmpDatPath.getAbsolutePath() + unnamed.G.L("")+ rtnFile.getAbsolutePath());
					}
				}
			} else {
				
				// No record remains, unless some entries were skipped
				if (cutoffLineCount == lineCount) {
					rtnFile.delete();
				}
			}
			
			if (takeBackup == true && AppConfig.getInstance().getBooleanValue(unnamed.G.L("")) == false) {
				UserManager u = UserManagerFactory.getInstance().createUserManager();
				DefaultUserHolder h1 = u.fetchUserHolder(this.userLogin, null);
				if (h1 != null) {
					DiskUsageMetaUpdater d = new DiskUsageMetaUpdater();
					d.updateDiskUsage(h1, false); 
				} else {
					LoggingFW.log(40000, this, unnamed.G.L("")+ this.userLogin);
				}
			}
			
		} catch (Throwable e) {
			LoggingFW.log(40000, "", e.getMessage(), e);
		} finally {
			
			// Unlock regardless of the outcome
			tmpLockPath.delete();
			LoggingFW.log (10000, "", unnamed.G.L("")+ FileUtil.formatElapsedTime (System.currentTimeMillis() - startTime));
		}
		
		return perfomanceLog;
	}

	/**
	 * Creates the lock file which prevents multiple cleanup tasks from running on the same
	 * data file.
	 * @param path	Data file to be locked
	 * @return	Returns the handle to the lock file or null if the lock is held by someone else
	 */
	private File acquireLockFile(File path) {
		
		/*
		 * A lock file older than an hour is assumed to be stuck and is taken over
		 */
		File f = new File (path.getAbsolutePath() + unnamed.G.L("")); 
		
		if (f.exists() == true && f.lastModified() > (System.currentTimeMillis() - (3600 * 1000))) {
			return null;
		} 
			
		f.delete();
		
		try {
			f.createNewFile();
			return f;
		} catch (IOException e) {
			LoggingFW.log(40000, this, unnamed.G.L("")+ e.getMessage());
			return null;
		}

	}

	/**
	 * Closes the underlying database connection
	 */
	private void closeConnection() {
		
		if (connection == null) return;
		
		try {
			connection.close();
		} catch (SQLException e) {
			// No log necessary
		}
		
		connection = null;
	}

	/**
	 * Deletes expired files recorded in the database and removes their rows
	 */
	private DeleteRetentionCleanBean purgeExpiredFromDatabase () {
		
		if (AppConfig.getInstance().getIntValue(unnamed.G.L(""), 100) <= 0) {
			return new DeleteRetentionCleanBean();
		}
		
		long startTime = System.currentTimeMillis();
		boolean takeBackup = false;
		DeleteRetentionCleanBean perfomanceLog = new DeleteRetentionCleanBean();
		perfomanceLog.performed = true;
		
		try {
			
			String sql = unnamed.G.L(""); 
			ConnectionIndexDao i = new ConnectionIndexDao(connection);
			
			if (i.fetchRows(sql) <= 0) return perfomanceLog;
	
			DeletionDataHolder h;
			ExDELRET r;
			File o;
			
			do {
				
				h = new DeletionDataHolder();
				r = i.getCurrentRow();
				h.readFromTable (r);
				
				o = new File (h.getAbsolutePath());
				
				if (o.exists() == false) {
					r.delete();
					continue;
				}

				/*
				 * Files changed more than 4 seconds after being recorded are not deleted
				 */
				
				if (o.isFile()) {
					
					if (h.getLastModified() + 4000 < o.lastModified()) {
						r.delete();			// File has been modified after it was inserted into database. Therefore, skip deleting it
						continue;
					}
					
				} else if (o.isDirectory()) {
					
					if (hasRecentChanges (o, h.getLastModified() + 4000) == true) {
						r.delete();			// File has been modified after it was inserted into database. Therefore, skip deleting it
						continue;
					}
				}
				
				if (h.getInsertionDate() < System.currentTimeMillis() - 86400000L * h.getNumberOfDaysToRetain()) {
					FileVersions.deleteVersions (o);
					DeleteRetentionCleanBean b;
					if ((b = deleteWithStats (o, h.getNumberOfDaysToRetain(), false)) != null) {
						perfomanceLog.incrementBytes(b.getTotalBytes());
						perfomanceLog.incrementFiles(b.getTotalFiles());
					}
					takeBackup = true;
					r.delete();
				}
				
			} while (i.next()==true);
			
			if (takeBackup == true && AppConfig.getInstance().getBooleanValue(unnamed.G.L("")) == false) {
				UserManager u = UserManagerFactory.getInstance().createUserManager();
				DefaultUserHolder h1 = u.fetchUserHolder(this.userLogin, null);
				if (h1 != null) { 
					DiskUsageMetaUpdater d = new DiskUsageMetaUpdater();
					d.updateDiskUsage(h1, false); 
				} else {
					LoggingFW.log(40000, this, unnamed.G.L("")+ this.userLogin);
				}
			}
		
		} catch (Throwable e) {
			LoggingFW.log(40000, "", e.getMessage(), e);
			return perfomanceLog;
		} finally {
			LoggingFW.log(10000, "", unnamed.G.L("")+ FileUtil.formatElapsedTime(System.currentTimeMillis() - startTime));
		}
		
		return perfomanceLog;
	}

	/**
	 * Exports the database to a plain text file. This method regenerates the file every time it is called. All 
	 * the rows of the database are written to the file which is returned to the caller.
	 * @return	Null if the export failed
	 */
	public File exportToFile() {

		if (useDatabase == false) {
			return getDataFile();
		}
		
		File f = getDataFile();
		
		if (f.exists() == true) {
			if (f.delete() == false) {
				LoggingFW.log (40000, this, unnamed.G.L("")+ f);
				return f;
			}
		}
		
		try {

			ConnectionIndexDao i = new ConnectionIndexDao (connection);
	
			if (i.fetchAllRows() <= 0) {
				return f;
			}
	
			OutputStream os = new FileOutputStream(f);
			PrintWriter pw = new PrintWriter(os);
			DeletionDataHolder h;
	
			do {
	
				h = new DeletionDataHolder();
				h.readFromTable(i.getCurrentRow());
				h.writeToStream(pw);
	
			} while (i.next() == true);
	
			pw.close();
			os.close();
			
		} catch (Exception e) {
			LoggingFW.log(40000, this, unnamed.G.L("")+f.getAbsolutePath());
			return null;
		}

		return f;
	}
	
	@Override
	public void finalize() {
		closeConnection();
	}
	
	/**
	 * Deletes the given path and collects statistics on the removed files. If registerDeletion is set 
	 * and the cleaner belongs to a job, the file is queued for deferred deletion instead.
	 * @param f	Path to be deleted
	 * @param retainDays	Days for which the files should be kept; used in the log messages
	 * @param registerDeletion	If true, the file is queued with the deferred deleter when possible
	 * @return Statistics on the removed files
	 */
	public DeleteRetentionCleanBean deleteWithStats (File f, int retainDays, boolean registerDeletion) {
		
		String deleteInfo = retainDays + unnamed.G.L("") + userLogin + unnamed.G.L("") + f.getAbsolutePath();
		
		/*
		 * Check if this call is for a deferred delete
		 */
		
		if (registerDeletion == true) {
			if (userId > 0) {
				DeferredDeleter.getInstance().registerFile(userId, f, userLogin);
				return new DeleteRetentionCleanBean();
			} else { 
				LoggingFW.log(30000, this, unnamed.G.L("")+userId+unnamed.G.L(""));
			}
		}
				
		DeleteRetentionCleanBean b = new DeleteRetentionCleanBean();
		b.performed=true;
		
		if (f.isFile()) {
		
			b.incrementFiles();
			b.incrementBytes(f.length());
		
			if (f.delete() == true) {
				LoggingFW.log(10000, "", unnamed.G.L("")+ deleteInfo);
				return b;
			}
			LoggingFW.log(10000, "", unnamed.G.L("")+ deleteInfo);
			return b;
		} else if (f.isDirectory()) {
			FlaggedConfig cfg = FileUtils.deleteFiltered(f, (FileFilter) null); 
			if (cfg != null) {
				LoggingFW.log(10000, "", unnamed.G.L("")+ deleteInfo);
				b.incrementFiles(cfg.getTotalFiles());
				b.incrementBytes(cfg.getTotalBytes());
				return b;
			} else {
				LoggingFW.log(10000, "", unnamed.G.L("")+ deleteInfo);
			}
		}		
		
		return b;
		
	}

	/**
	 * Records every existing, non-duplicate entry of the given data file with this cleaner
	 * @param file	Data file to be imported
	 */
	private void importFromFile (File file) {
		
		if (file.exists() == false) return;
		
		try {
			FileReader fr = new FileReader (file);
			LineNumberReader lnr = new LineNumberReader(fr);
			String line;
			DeletionDataHolder h;
			File f;
			
			Set<String> i = new HashSet<String>();
			
			while ((line = lnr.readLine())!=null) {
				
				if (line.trim().length() == 0) continue;
				
				h = new DeletionDataHolder();
				
				try {
					h.readFromLine (line);
				} catch (InvalidInputException e) {
					LoggingFW.log(40000, "", unnamed.G.L("")+ e.getMessage());
					continue;
				}
				
				f = new File (h.getAbsolutePath());
				
				if (f.exists() == false) continue;
				
				if (i.contains(h.getUniqueIdentifier()) == true) {
					continue;
				}
				
				i.add(h.getUniqueIdentifier());
				recordDeletion(f, h.getNumberOfDaysToRetain());
				
			}
			
			lnr.close();
			fr.close();
			
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		
	}
}
