package com.velronia.syncrify.client;

import com.velronia.commons.util.FileLocker;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.OsDetector;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

public class AppPaths {
	public static final String tempDir = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
	public static final String osName = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
	public static final String userName = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
	public static final String userHomeDir = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
	public static final String appHomeDir = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
	public static final String configFileName = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));

	public static final String dataFolderName = "";
	public static final String lockFileName = "";
	public static final String touchFileName = "";
	public static final String stateFileName = "";
	public static final String extension = "";

	private static AppPaths instance = null;	
	
	private List<File> trackedFiles = new ArrayList<File>();
	private boolean touchThreadStarted = false;
	
	static public AppPaths getInstance() {
		if (instance == null)
			instance = new AppPaths();
		return instance;
	}
	
	private AppPaths() {
		loadProperties();
	}

	/**
	 * Whether a data directory can be found for the application.
	 **/
	public boolean hasDataDirectory() {

		if (System.getProperty(StringDecoder.decode(""), "").length() > 0)
			return true;

		if (OsDetector.isCategoryZero()) {
			return getEnvPathOrNull() != null ? true : false;
		} else if (OsDetector.isCategoryOne()) {
			return getEnvDirPathOrNull() != null ? true : false;
		}

		return false;
	}

	public String getInstallDir() {
		return resolveInstallDir(null);
	}

	/**
	 * @param trail Optional. Can be null. It keeps a record of TAGs used in determining the install directory 
	 **/
	public String resolveInstallDir(StringBuffer trail) {

		// Alternative host configured
		if (ClientSettings2.getInstance().getAlternateHost() != null && trail != null) {
			trail.append(StringDecoder.decode(""));
			return ClientSettings2.getInstance().getAlternateHost();
		}
		
		// System property for install directory override
		String installDir = System.getProperty(StringDecoder.decode(""));
		if (installDir == null) {// Sys property not available
			if(!OsDetector.isCategoryZero()){
				if(new File(StringDecoder.decode("")).exists()){
					installDir = StringDecoder.decode("");
					if (trail != null) trail.append(StringDecoder.decode(""));
				}else {
					File dataDir = new File(System.getProperty(StringDecoder.decode(""), ""), StringDecoder.decode(""));
					if(dataDir.exists()){
						installDir = dataDir.getAbsolutePath();
						if (trail != null) trail.append(StringDecoder.decode(""));						
					}else {
						installDir = StringDecoder.decode("");
						if (trail != null) trail.append(StringDecoder.decode(""));						
					}
				}
				LoggingFW.log(20000, this, StringDecoder.decode("")+installDir+StringDecoder.decode("")+System.getProperty(StringDecoder.decode("")));
				return installDir;
			}
			if(new File(StringDecoder.decode("")).exists()){
				installDir = StringDecoder.decode("");
				if (trail != null) trail.append(StringDecoder.decode(""));
			}else{
				installDir = StringDecoder.decode("");
				if (trail != null) trail.append(StringDecoder.decode(""));						
			}
		} else {	// Use sys property, installDir is already set to sys prop
			LoggingFW.log(20000, this, StringDecoder.decode(""));
			if (trail != null) trail.append(StringDecoder.decode(""));
		}
		
		return installDir;
	}

	/**
	 * Will not return null because it either returns the data dir, or it creates one
	 **/
	public String getDataDir() {

		String dataDir = System.getProperty(StringDecoder.decode(""), "");
		String appDataPath = "";

		File temp = null;
		
		// 1. Try the environment path
		if (dataDir == null || dataDir.length() == 0) {
			if (OsDetector.isCategoryZero()) {
				dataDir = getEnvPath(false);
				temp = new File(dataDir);
				if(!temp.exists()){
					temp = new File(getAppDataPath());					
					if(!temp.exists()){
						temp = new File(dataDir);
						temp.mkdirs();
					}else{ // old data in the application data path
						dataDir = null;						
					}
				}
			}
		}

		// 2. Try the environment directory path
		if (dataDir == null || dataDir.length() == 0) {
			if (OsDetector.isCategoryOne()) {
				dataDir = getEnvDirPath(false);	
				temp = new File(dataDir);
				if(!temp.exists()){
					temp = new File(getAppDataPath());
					if(!temp.exists()){
						temp = new File(dataDir);
						temp.mkdirs();	
					}else{ // old data in the application data path
						dataDir = null;						
					}
				}			
			}
		}

		// 3. Try appDataPath
		if (dataDir == null || dataDir.length() == 0) {			
			dataDir = appDataPath = getAppDataPath();
		}

		String t = dataDir + FileUtil.FILE_SEPARATOR;
		temp = new File(t);
		if (!temp.exists()) {
			if (OsDetector.isCategoryZero() && dataDir.equals(appDataPath))
				temp = new File(getEnvPath(false));
			if (OsDetector.isCategoryOne() && dataDir.equals(appDataPath))
				temp = new File(getEnvDirPath(false));
			
			temp.mkdirs();
			t = temp.getAbsolutePath() + FileUtil.FILE_SEPARATOR;
		}
		
		return t;
	}

	public File getDataDirFile(){
		return new File(getDataDir(), "");
	}
	
	private String getAppDataPath() {
		String base = System.getProperty(StringDecoder.decode(""), "");
		return base + FileUtil.FILE_SEPARATOR + BackupProfile.FOLDER_NAME;
	}
	
	private String getEnvPathOrNull() {
		return getEnvPath(true);
	}

	/**
	 * Looks for an environment variable and returns the full path to the folder
	 * under it, or null.
	 **/
	public String getEnvPath(boolean returnEnvPath) {

		String base = System.getenv(StringDecoder.decode(""));
		if (base == null || base.trim().length() == 0) {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			return null;
		}

		File f = new File(base + FileUtil.FILE_SEPARATOR + StringDecoder.decode(""));
		if (!f.exists() && returnEnvPath == true)
			return null;
		return f.getAbsolutePath();

	}

	private String getEnvDirPathOrNull() {
		return getEnvDirPath(true);
	}

	public String getEnvDirPath(boolean returnEnvPath) {
		String base = StringDecoder.decode("");

		File path = new File(base + FileUtil.FILE_SEPARATOR + StringDecoder.decode(""));
		if (!path.exists() && returnEnvPath == true)
			return null;
		return path.getAbsolutePath();
	}

	/**
	 * Gets 'keyword' from system property. If property is absent, returns defaultValue
	 **/
	public int getIntProperty(String keyword, int defaultValue) {
		return FileUtil.parseInt(System.getProperty(keyword, defaultValue + ""), defaultValue);
	}

	public File getNamedFile() {
		File f = new File(getDataDir(), "");
		return new File(f, osName);
	}

	/**
	 * Checks to see if the file by the name 'fileName' exists and is Stale
	 **/
	public boolean isStaleFile(String fileName) {
		File f = new File(getInstance().getDataDir(), fileName);
		return isStale(f);
	}

	/**
	 * If file does not exist or is over a minute old
	 **/
	public boolean isStale(File f) {
		if (!f.exists())
			return true;
		if (f.lastModified() < System.currentTimeMillis() - 60000L) { // No action for 1 minute
			return true;
		}
		return false;
	}

	/**
	 * Creates 'fileName'. If the file exists and cannot be locked, it returns false.
	 * Otherwise the file is written and locked.
	 **/
	public boolean writeFile(String fileName) {

		File fF = new File(getDataDir(), fileName);
		FileLocker fl;

		// Check lock file for existing instance
		if (fF.exists()) {

			fl = new FileLocker();

			if (!fl.canTheFileBeLocked(fF)) {
				return false;
			}
		}

		try {
			FileOutputStream fos = new FileOutputStream(fF);

			String timestamp = FileUtil.getTimestamp();

			fos.write(timestamp.getBytes());
			fos.flush();
			fos.close();

			fl = new FileLocker();
			fl.lockFile(fF.toPath());

			fF.deleteOnExit();
			return true;
		} catch (Exception e) {
			LoggingFW.log(40000, this,
					StringDecoder.decode("")
							+ fF.getAbsolutePath() + StringDecoder.decode("") + e.getMessage());
		}

		return false;
	}

	/**
	 * A special type of "writeFile" which appends a timestamp to the file
	 * and then touches it every 30 seconds. The "isStale" method can then tell if
	 * the file (owned by another process) is fresh or stale.
	 **/
	public boolean appendToFile(String fileName) {

		File file = new File(getDataDir(), fileName);
		if (!isStale(file))
			return false;

		{
			try {
				String key = FileUtil.getTimestamp() + FileUtil.LINE_SEPARATOR;

				FileOutputStream fos = new FileOutputStream(file, true);
				fos.write(key.getBytes());
				fos.flush();
				fos.close();

			} catch (Exception e) {
				LoggingFW.log(40000, this,
						StringDecoder.decode("") + fileName
								+ StringDecoder.decode("") + e.getMessage());
			}
		}

		file.deleteOnExit();
		trackedFiles.add(file);
		startTouchThread();
		return true;

	}

	private void startTouchThread() {

		if (touchThreadStarted)
			return;

		touchThreadStarted = true;
		Runnable r = new Runnable() {
			@Override
			public void run() {
				Thread.currentThread().setName(StringDecoder.decode(""));
				while (true) {
					FileUtil.sleep(1000 * 30);
					for (int i = 0; i < trackedFiles.size(); i++) {
						File file = trackedFiles.get(i);
						file.setLastModified(System.currentTimeMillis());
					}
				}
			}
		};

		new Thread(r).start();
	}

	public boolean hasMarkerFile() {
		File f = new File(getDataDir(), StringDecoder.decode(""));
		return f.exists();
	}

	public File getDataFile() {
		File f = new File(getDataDir(), StringDecoder.decode(""));
		return f;
	}

	/**
	 * Loads system properties from a property file and from a property file
	 * in the data directory.
	 **/
	private void loadProperties() {

		FileInputStream config = null;

		try {
			File f = new File(StringDecoder.decode(""));
			if (f.exists()) {
				config = new FileInputStream(f);
				System.getProperties().load(config);
				config.close();
			}

			File file = new File(getDataDir(), StringDecoder.decode(""));
			if (!file.exists()) {
				return;
			}
			config = new FileInputStream(file);
			System.getProperties().load(config);
			config.close();

		} catch (FileNotFoundException e1) {
			System.err.println(StringDecoder.decode("") + e1.getMessage());
		} catch (IOException e2) {
			System.err.println(StringDecoder.decode(""));
		}
	}

	/**
	 * Copies the data from the application data path to a shared folder
	 **/
	public void migrateEnvDir() {
		if (!OsDetector.isCategoryOne()) {
			String tStr = System.getProperty(StringDecoder.decode("")).toLowerCase();
			LoggingFW.log(30000, this,
					StringDecoder.decode("") + tStr);
			return;
		}

		String envDirName = StringDecoder.decode("");
		File oldData = new File(getAppDataPath());
		File newData = new File(envDirName + FileUtil.FILE_SEPARATOR + StringDecoder.decode(""));
		if (!newData.exists()) {
			newData.mkdirs();
		}
		newData.setReadable(true, false);
		newData.setWritable(true, false);

		if (!oldData.exists()) {
			LoggingFW.log(20000, this, StringDecoder.decode(""));
		}

		try {
			FileUtil.copyDirectory(oldData, newData, null, true, 3);
		} catch (IOException e) {
			LoggingFW.log(40000, this,
					StringDecoder.decode("") + e.getMessage());
		}
	}

	/**
	 * Copies the data from the application data path to a folder under the
	 * directory named by an environment variable.
	 **/
	public void migrateLegacyFiles() {
		String tStr = System.getProperty(StringDecoder.decode("")).toLowerCase();

		if (tStr.indexOf("") == -1) {
			LoggingFW.log(30000, this,
					StringDecoder.decode("")
							+ tStr);
			return;
		}

		String base = System.getenv(StringDecoder.decode(""));
		if (base == null || base.trim().length() == 0) {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			return;
		}
		File oldData = new File(getAppDataPath());
		File newData = new File(base + FileUtil.FILE_SEPARATOR + StringDecoder.decode(""));
		if (!newData.exists()) {
			newData.mkdirs();
		}

		if (!oldData.exists()) {
			LoggingFW.log(20000, this, StringDecoder.decode(""));
		}

		try {
			FileUtil.copyDirectory(oldData, newData, null, true, 3);
		} catch (IOException e) {
			LoggingFW.log(40000, this,
					StringDecoder.decode("") + e.getMessage());
		}
	}

	public void makeAccessible(File f) {
		if (f.exists()) {
			f.setReadable(true, false);
			f.setWritable(true, false);
		}
	}

}
