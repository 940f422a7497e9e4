/*
 * Finds the data, cache and default directories from system properties, environment variables and
 * OS family checks, and copies the default folder into platform locations. The singleton's
 * constructor first merges extra property files into the system properties. Keep-alive files are
 * marked by appending process info, and each one joins trackedFiles. One background thread sets
 * their modification time every 30 seconds, and isFileStale treats a file untouched for 60 seconds
 * as abandoned, so the files of a running process stay fresh.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.FileLocker;
import com.velronia.commons.util.PlatformDetector;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Singleton that locates the data and cache directories, loads extra system properties
 * and maintains keep-alive files that are touched periodically while the process runs.
 */
public class DataDirManager {

	/**
	 * Filled by createKeepAliveFile and never emptied; the touch thread walks it on every cycle.
	 */
	private List<File> trackedFiles = new ArrayList<File>();
	private boolean touchRunning = false;
	
	private static DataDirManager instance = null;
	
	
	/**
	 * These static values are read once at class initialization, before the constructor loads the
	 * extra property files, so those files cannot change them.
	 */
	public static final String lockFileName = System.getProperty(unnamed.F.c(""), unnamed.F.c(""));
	
	
	public static final String homeProperty = System.getProperty(unnamed.F.c(""), unnamed.F.c(""));

	public static final String defaultPrefix = "";
	public static final String defaultSuffix = "";
	public static final String defaultName = "";

	/** The name of the file in the data folder that marks an installed service */
	public static final String DATA_FILE_NAME = unnamed.F.c("");
	public static final String defaultValue = "";
	
	
	
	public static final String userDirProperty = System.getProperty(unnamed.F.c(""), unnamed.F.c(""));
	
	
	public static final String userHome = System.getProperty(unnamed.F.c(""), unnamed.F.c(""));
	public static final String tempProperty = System.getProperty(unnamed.F.c(""), unnamed.F.c(""));
	
	public static final String javaHomeProperty = System.getProperty(unnamed.F.c(""), unnamed.F.c(""));

	/**
	 * getCacheDirRequired calls this with check set to true, and getDataDir calls it with false,
	 * which yields the absolute path even when nothing exists there.
	 */
	public String getDataPath(boolean check) {
		
		String path = unnamed.F.c("");

		// when check is set, a missing directory yields null
		File dataFile = new File(path + CommonUtil.FILE_SEPARATOR + unnamed.F.c(""));
		if (!dataFile.exists() && check) {
			return null;
		} 
		return dataFile.getAbsolutePath();
	}
	
	

	/**
	 *  Copies the default directory into the directory named by an environment variable.
	 */
	public void installFromEnv() {

		
		String osName = System.getProperty(unnamed.F.c("")).toLowerCase();
		if (osName.indexOf("") == -1 ) {
			LoggingFW.log(30000, this, unnamed.F.c("")+osName);
			return;
		}

		String syncrifyHome = System.getenv(unnamed.F.c(""));
		if (syncrifyHome == null || syncrifyHome.trim().length() == 0) {
			LoggingFW.log(30000, this, unnamed.F.c(""));
			return;
		}
		
		// The target directory is created first, and a missing source is only logged, so the copy
		// is still attempted and an IOException from it is logged, not thrown.
		File sourceFile = new File(getDefaultDir());
		File targetFile = new File(syncrifyHome + CommonUtil.FILE_SEPARATOR + unnamed.F.c(""));
		if (!targetFile.exists()) {
			targetFile.mkdirs();
		}
		
		if (!sourceFile.exists()) {
			LoggingFW.log(20000, this, unnamed.F.c(""));
		}

		try {
			CommonUtil.copyDirectory(sourceFile, targetFile, null, true, 3); 
			
		} catch (IOException e) {
			LoggingFW.log(40000, this, unnamed.F.c("")+e.getMessage());
		}
	}
	
	/**
	 *  Copies the default directory into a fixed folder and makes that folder
	 *  readable and writable for all users.
	 */
	public void installToUserDir() {

		if (!PlatformDetector.isOsFamilyB()) {
			String osName = System.getProperty(unnamed.F.c("")).toLowerCase();
			LoggingFW.log(30000, this, unnamed.F.c("")+osName);
			return;
		}
		
		String userDir = unnamed.F.c("");
		File sourceFile = new File(getDefaultDir());
		File targetFile = new File(userDir + CommonUtil.FILE_SEPARATOR + unnamed.F.c(""));
		if (!targetFile.exists()) {
			targetFile.mkdirs();
		}
		
		// With ownerOnly set to false, read and write access covers all users, not just the owner.
		targetFile.setReadable(true, false);
		targetFile.setWritable(true, false);		

		
		if (!sourceFile.exists()) {
			LoggingFW.log(20000, this, unnamed.F.c(""));
		}

		try {
			CommonUtil.copyDirectory(sourceFile, targetFile, null, true, 3); 
			
		} catch (IOException e) {
			LoggingFW.log(40000, this, unnamed.F.c("")+e.getMessage());
		}
	}

	public boolean writeSecureFile(String fileName) {
	
		// An existing file must pass the lock test or the method returns false without writing.
		// Otherwise the file is overwritten with process info, locked and scheduled for deletion
		// on exit, and any exception gives false.
		File file = new File(getDataDir(), fileName);
		if (file.exists()) {
			// an existing file must be lockable before it is overwritten
			FileLocker fl = new FileLocker();
			boolean locked = fl.canTheFileBeLocked(file);
			if (!locked) {
				return false;
			}
		} 
		
		try {
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(CommonUtil.getProcessInfo().getBytes());
			fos.flush();
			fos.close();
			
			FileLocker fl2 = new FileLocker();
			fl2.lockFile(file.toPath());
			file.deleteOnExit();
			return true;
		} catch (Exception e) {
			LoggingFW.log(40000, this, unnamed.F.c("")+file.getAbsolutePath()+unnamed.F.c("")+e.getMessage());
			return false;
		}
	}
	
	public File getDataDirFile() {
		return new File(getDataDir(), "");
	}
	
	public boolean createKeepAliveFile(String fileName) {
	
		File file = new File(getDataDir(), fileName);
		
		// a file that is still being touched belongs to another live process
		if (!isFileStale(file)) {
			return false;
		}
		
        try {
        	String info = CommonUtil.getProcessInfo()+CommonUtil.LINE_SEPARATOR; 
            // Opened in append mode, so reusing a stale file adds one more line of process info
            // instead of replacing it.
            FileOutputStream fos = new FileOutputStream(file, true);
            fos.write(info.getBytes());
            fos.flush();
            fos.close();
        } 
        catch (Exception e) {
			// A failed write is only logged, and the file is still tracked and the method still
			// returns true.
			LoggingFW.log(40000, this, unnamed.F.c("")+fileName+ unnamed.F.c("")+e.getMessage());
		}
        
        file.deleteOnExit();

        trackedFiles.add(file);
        
        // keep the file fresh so other processes do not treat it as stale
        startTouchThread();
        
        return true;
	}
	
	/**
	 * Starts, at most once, a thread that periodically updates the modification time of all tracked files.
	 */
	private void startTouchThread() {
		
		// The flag makes repeated keep-alive calls share the one thread already running.
		if (touchRunning) {
			return;
		}
		
		touchRunning = true;
		Runnable touchTask = new Runnable() {
	
			@Override
			public void run() {
				Thread.currentThread().setName(unnamed.F.c(""));
				int index = 0;
				while (true) {
					// The 30-second sleep is half of isFileStale's 60-second window, so a tracked
					// file looks fresh while this loop runs.
					CommonUtil.sleep(30*1000);		// sleep for a full 30 seconds
					index = 0;
					// The index restarts on each pass, and size is read on every step, so files
					// added during a pass are also touched.
					while(index < trackedFiles.size()) {
						trackedFiles.get(index++).setLastModified(System.currentTimeMillis());
					}
				}
			}
		};
		
		(new Thread(touchTask)).start();
	}
	
	
	public void makeAccessible(File file) {
		if (file.exists()) {
			file.setReadable(true, false);
			file.setWritable(true, false);
		}
	}

	public String getCacheDir() {
		// With a null buffer, no description is recorded.
		return resolveCacheDir(null);
	}
	
	/**
	 * Resolves the cache directory. When a buffer is given, a description of how the
	 * directory was found is appended to it.
	 */
	public String resolveCacheDir(StringBuffer type) {

		// an explicitly configured option takes precedence
		if (ClientConfig.getInstance().getExtraOptions() != null) {
			// The configured value is returned only when a buffer is supplied; with a null buffer
			// the lookup continues below.
			if (type != null) {
				type.append(unnamed.F.c(""));
				return ClientConfig.getInstance().getExtraOptions();
			}
		} 

		String cacheLinux = System.getProperty(unnamed.F.c(""));
		// Without the property, OS family A checks, in order, a legacy folder, a subfolder of a
		// home property and a fixed fallback, taking the first that exists. Other systems choose
		// between two fixed paths by whether a folder exists.
		if (cacheLinux == null) {
			if (!PlatformDetector.isOsFamilyA()) {
				String cacheDir;
				File legacyFolder = new File(unnamed.F.c(""));
				if (legacyFolder.exists()) {
					cacheDir = unnamed.F.c("");
					if (type != null) {
						type.append(unnamed.F.c(""));
					}
				} else {
					File homeFolder = new File(System.getProperty(unnamed.F.c(""), ""), unnamed.F.c(""));
					if (homeFolder.exists()) {
						cacheDir = homeFolder.getAbsolutePath();
						if (type != null) {
							type.append(unnamed.F.c(""));
						}
					} else {
						cacheDir = unnamed.F.c("");
						if (type != null) {
							type.append(unnamed.F.c(""));
						}
					}
				}
				LoggingFW.log(20000, this, unnamed.F.c("")+cacheDir + unnamed.F.c("") + System.getProperty(unnamed.F.c("")));
				return cacheDir;
			}
			File cacheFolder = new File(unnamed.F.c(""));
			if (cacheFolder.exists()) {
				cacheLinux = unnamed.F.c("");
				if (type != null) {
					// When a buffer is given, the result is returned at once; without one the same
					// value reaches the final return.
					type.append(unnamed.F.c(""));
					return cacheLinux;
				}
			} else {
				cacheLinux = unnamed.F.c("");
				if (type != null) {
					type.append(unnamed.F.c(""));
					return cacheLinux;
				}
			}
		} else {
			// A set property is returned as it stands, with only a log entry.
			LoggingFW.log(20000, this, unnamed.F.c(""));
			if (type != null) {
				type.append(unnamed.F.c("")); 
			}
		}
		return cacheLinux;
	}
	
	public static DataDirManager getInstance() {
		if (instance == null) {
			// The first call runs the constructor, which loads the extra system properties.
			instance = new DataDirManager();
		}
		return instance;
	}
	

	private DataDirManager() {
		loadSystemProperties();
	}
	
	/**
	 * Loads additional system properties from a fixed file and from a file in the data directory, when present.
	 */
	private void loadSystemProperties() {
		try {
			// The global file loads before getDataDir runs, so properties it sets can change which
			// directory the local file is read from. A later load overwrites keys from an earlier
			// one.
			File globalFile = new File(unnamed.F.c(""));
			if (globalFile.exists()) {
				FileInputStream globalStream = new FileInputStream(globalFile);
				System.getProperties().load(globalStream);
				globalStream.close();
			}
			File localFile = new File(getDataDir(), unnamed.F.c(""));
			if (!localFile.exists()) {
				return;
			}
			FileInputStream localStream = new FileInputStream(localFile);
			System.getProperties().load(localStream);
			localStream.close();
		} catch (FileNotFoundException e) {
			// A failed load is only printed to standard error, so construction still succeeds.
			System.err.println(unnamed.F.c("")+e.getMessage());
		} catch (IOException e) {
			System.err.println(unnamed.F.c(""));
		}
	}

	public static final String placeholder = "";

	private String getCacheDirRequired() {
		return getDataPath(true);
	}
	
	private String getEnvCacheDirRequired() {
		return getEnvCacheDir(true);
	}	

	public boolean isCacheConfigured() {

		
		// A non-empty value here counts as configured on any OS. Otherwise family A needs the
		// environment-based folder, family B needs the fixed data path, and other systems report
		// false.
		String secretCacheProperty = System.getProperty(unnamed.F.c(""),"");
		if (secretCacheProperty.length()>0) {
			return true;
		}

		if (PlatformDetector.isOsFamilyA()) {
			if (getEnvCacheDirRequired() != null) {
				return true;
			}
			return false;
		} 

		if (PlatformDetector.isOsFamilyB()) {
			if (getCacheDirRequired() != null) {
				return true;
			}
			return false;
		}
		return false;	
	}
	
	public boolean isNamedFileStale(String fileName) {
		File file = new File(DataDirManager.getInstance().getDataDir(), fileName);
		return isFileStale(file);
	}
	
	/**
	 * A file is stale when it is missing or was not modified within the last minute.
	 */
	public boolean isFileStale(File file) {
		if (!file.exists()) {
			return true;
		}
		
		// A file last modified 90 seconds ago is stale, and one touched 20 seconds ago is not.
		if (file.lastModified() < System.currentTimeMillis()-60000L) {
			return true;
		}
		
		return false;
	}

	

	/**
	 * @return The data directory path, ending with a separator. The directory is created if missing.
	 */
	public String getDataDir() {

		// A non-empty property wins. Otherwise family A tries the environment-based folder and
		// family B a fixed path, and each is created only when the default folder does not exist
		// yet. When the default folder does exist, the path becomes null so the default is used
		// instead.
		String dataDirectory = System.getProperty(unnamed.F.c(""), "");
		String defaultDir = "";
		String temp = dataDirectory;
		if (dataDirectory == null || dataDirectory.length()==0) {
			if (PlatformDetector.isOsFamilyA()) {
				dataDirectory = getEnvCacheDir(false);
				File cacheFile = new File(dataDirectory);
				if (!cacheFile.exists()) {
					File defaultFile = new File(getDefaultDir());
					if (!defaultFile.exists()) {
						temp = dataDirectory;
						cacheFile.mkdirs();
					} else {
						dataDirectory = null;
						temp = dataDirectory;
					}
				} else {
					temp = dataDirectory;
				}
			} else {
				temp = dataDirectory;
			}
		} else {
			temp = dataDirectory;
		}
		
		if (temp == null || dataDirectory.length()==0) {
			if (PlatformDetector.isOsFamilyB()) {
				dataDirectory = getDataPath(false);
				File file = new File(dataDirectory);
				if (file.exists()) {
					temp = dataDirectory;
				} else {
					File targetFile = new File(getDefaultDir());
					if (!targetFile.exists()) {						
						temp = dataDirectory;
						file.mkdirs();
					} else {
						dataDirectory = null;
						temp = dataDirectory;
					}
				}
			} else {
				temp = dataDirectory;
			}
		} else {
			temp = dataDirectory;
		}

		if (temp == null || dataDirectory.length()==0 ) {
			// Records the default so the existence check below can tell whether the fallback was
			// taken.
			defaultDir = dataDirectory = getDefaultDir();
		}

		
		// make sure the chosen directory exists
		
		String finalDir = dataDirectory+ CommonUtil.FILE_SEPARATOR;
		File f = new File(finalDir);
		// If the default was taken and is missing, families A and B create their platform path
		// instead, and the absolute path, with a separator appended, is returned. Every result
		// ends in a separator.
		if (!f.exists()) {
			
			if (PlatformDetector.isOsFamilyA()) {
				if (dataDirectory.equals(defaultDir)) {
					f = new File(getEnvCacheDir(false));
				}
			}
			if (PlatformDetector.isOsFamilyB()) {
				if (dataDirectory.equals(defaultDir)) {
					f = new File(getDataPath(false));
				}
			}
			f.mkdirs();
			finalDir = f.getAbsolutePath() + CommonUtil.FILE_SEPARATOR;
		}
		return finalDir;
	}

	private String getDefaultDir() {
		// Uses BackupProfile.FOLDER_NAME under the directory named by a system property.
		return System.getProperty(unnamed.F.c(""), "") + CommonUtil.FILE_SEPARATOR + BackupProfile.FOLDER_NAME;
	}

	public File getDataFile() {
		return new File(getDataDir(), unnamed.F.c(""));
	}
	
	/**
	 * @see #getDataFile
	 */
	public boolean dataFileExists() {
		File fockEr = new File(getDataDir(), unnamed.F.c(""));
		return fockEr.exists();
	}
	
	public File getDataFileByName() {
		File file = new File(getDataDir(), "");
		return new File(file, lockFileName);
	}
	
	public int getIntProperty(String name, int def) {
		// The default is also the fallback text for a property that is not set, so an unset name
		// yields def.
		String value = System.getProperty(name, ""+def);
		return CommonUtil.parseInt(value, def);
	}

	public String getEnvCacheDir(boolean check) {
		
		String envName = System.getenv(unnamed.F.c(""));
		// A missing or blank variable gives null whatever check is, after a log entry. When check
		// is set, a missing folder also gives null.
		if (envName == null || envName.trim().length()==0) {
			LoggingFW.log(30000, this, unnamed.F.c(""));
			return null;
		}
		
		File dataFile = new File(envName+ CommonUtil.FILE_SEPARATOR+unnamed.F.c(""));
		if (!dataFile.exists() && check) {
			return null;
		}
		return dataFile.getAbsolutePath();
	}
}
