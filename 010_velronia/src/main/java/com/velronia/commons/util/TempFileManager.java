package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

import unnamed.StringDecoder;

/**
 * Creates and cleans up temp files. File names start with a configured prefix followed by an id
 * that is random unless given, so that two instances of the framework loaded by different
 * classloaders do not overwrite each other's files.
 */
public class TempFileManager {

	private static TempFileManager 	instance 		= null;
	private String 					prefix 			= EMPTY;
	private int						id;
	private String 					directory 		= null;

	private static final String EMPTY = "";
	
	/**
	 * Deletes temp files older than the specified number of milliseconds. Only
	 * files that start with the prefix sent to configure() are deleted, and
	 * files created by this instance (those starting with its own prefix and id)
	 * are left alone.
	 * 
	 * @param msElapsedTillExpiry 	number of milliseconds after which the files should be deleted.
	 * 
	 * @see #cleanupOlderThanAsync(long)
	 * 
	 */
	private void deleteOlderThan(final long msElapsedTillExpiry) {
		final long tmStart = System.currentTimeMillis();
		boolean bSuccess = false;
		
		File temp = new File(getSystemTempDirectory());
		
		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				if (name == null) return false;
				
				if(name.startsWith(prefix) && !name.startsWith(buildFilePrefix())) {
					return true;
				} else {
					return false;
				}
			}
		};
		
		File[] files = temp.listFiles(filter);
		
		if (files == null) {
			return;
		}
		
		int numDeleted 	= 0;
		int numFailed 	= 0;
		long tmToDeteleBefore = System.currentTimeMillis() - msElapsedTillExpiry;
		for (int i =0; i < files.length; i++) {
			if (files[i].lastModified() < tmToDeteleBefore) {
				bSuccess = files[i].delete(); 
				if (bSuccess) {
					numDeleted++;
				} else {
					numFailed++;
				}
			}
		}
		
		long ms = System.currentTimeMillis() - tmStart;
		
		LoggingFW.log(10000, this, StringDecoder.decode("") + temp.getAbsolutePath() +
				StringDecoder.decode("") + FileUtil.formatElapsed(ms) + StringDecoder.decode("") + numDeleted +
				StringDecoder.decode("") + numFailed);
		
	}
	
	/**
	 * Same as deleteOlderThan() except that it does it asynchronously.
	 * 
	 * @param timeoutInms
	 * 
	 * @see #deleteOlderThan(long)
	 */
	public void cleanupOlderThanAsync(final long timeoutInms) {
		Runnable r = new Runnable() {
			public void run() {
				deleteOlderThan(timeoutInms);
			}
		};
		
		Thread thread = new Thread(r);
		thread.start();
	}
	
	public File markerFileFor(File fileCreated) {
		String sTag = FileUtil.randomString(8);
		
		File f = null; 
		if (fileCreated.isFile()) {
			f = new File(fileCreated.getParentFile(), sTag + StringDecoder.decode(""));
		} else {
			f = new File(fileCreated, sTag + StringDecoder.decode(""));
		}
		return f;
	}
	
	public int getId() {
		return id;
	}

	/**
	 * Sets the prefix and id used in temp file names. A non-positive id makes a random one.
	 *  
	 * @param prefix_
	 * @param id_
	 */
	public void configure(String prefix_, int id_) {
		prefix = prefix_;
		
		if (id_ > 0) {
			id = id_;
		} else {
			id = FileUtil.randomInt(1000000, 9999999);
		}
		
	}

	
	/**
	 * 
	 * Creates a temporary file. The file name starts with the prefix passed on to configure() and
	 * the id; if a name is given, it is appended to that prefix.
	 * <br><br>
	 * 
	 * @param name		name to append to the prefix; may be null
	 * @param deleteOnExit	true if the program would like the file to get deleted when execution gets over
	 * @param suffix		suffix for the temp file
	 * 
	 * @return			the file, or null if it could not be created
	 */
	public File createTempFile(String name, boolean deleteOnExit, String suffix) {

		File temp 	= null;

		try {
			//if the name is not supplied, only the prefix is used
			if (name == null) {
				temp = File.createTempFile(buildFilePrefix(), suffix);
			} else {
				temp = File.createTempFile(buildFilePrefix() + name, suffix);
			}
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage() 
					+ StringDecoder.decode("") + System.getProperty(StringDecoder.decode("")));		
			return null;
		}
		LoggingFW.log(10000, "", temp.getAbsolutePath());
		
		if (deleteOnExit) {
			temp.deleteOnExit();
		}
		
		return temp;
	}	
	
	/**
	 * 
	 * Same as createTempFile(), with the value set through setDirectory() used as the suffix.
	 * <br><br>
	 * 
	 * @param suffix		name to append to the prefix; may be null
	 * @param deleteOnExit	true if the program would like the file to get deleted when execution gets over
	 * 
	 * @return			the file, or null if it could not be created
	 */
	public File createTempFileWithSuffix(String suffix, boolean deleteOnExit) {

		File temp 	= null;

		temp = createTempFile(suffix, deleteOnExit, directory);
		
		return temp;
	}
	
	
	/**
	 * Return a directory that was created in the system temp dir
	 * @return			never returns null 	
	 */
	public File createTempDirectory() {
		File target = new File(getSystemTempDirectory(), 
				FileUtil.randomString(5) + "" + System.currentTimeMillis());
		target.mkdirs();
		return target;
		 	
	}
	
	/**
	 * 
	 * @param name	appended to the file prefix
	 * @param deleteOnExit
	 * @return
	 */
	public File createNamedFile(String name, boolean deleteOnExit) {
		File f =  new File(getSystemTempDirectory(), buildFilePrefix() + name);
		
		if (deleteOnExit) {
			f.deleteOnExit();
		}
		return f;
	}
	
	public String getDirectory() {
		return directory;
	}
	
	public String getSystemTempDirectory() {
		return System.getProperty(StringDecoder.decode(""));
	}
	
	public static TempFileManager getInstance() {
		if (instance == null) {
			instance = new TempFileManager();
		}
		return instance;
	}

	private String buildFilePrefix() {
		return prefix + "" + id + "";
	}
	public void setDirectory(String string) {
		directory = string;
	}

	private TempFileManager() {
	}

	public File createDefaultTempFile() {
		return createTempFileWithSuffix(null, true);
	}

	/**
	 * @return
	 */
	public String getPrefix() {
		return prefix;
	}

	public File newUniqueFile() {
		return new File(getSystemTempDirectory(), 
				buildFilePrefix() + FileUtil.randomString(5) + "" + System.currentTimeMillis() + StringDecoder.decode(""));
	}

	/**
	 * 
	 * Creates a temp file with the name provided, using the prefix from configure(). The file is marked
	 * to deleteOnExit()
	 * @param name
	 * @return
	 */
	public File createTempFileOnExit(String name) {
		return createTempFileWithSuffix(name, true);
	}
	
	public long getTotalSpace2() {
		long space = 0;
		File temp = new File(getSystemTempDirectory());
		space = temp.getTotalSpace();
		temp = null;
		return space;
	}

	public long getFreeSpace2() {
		long space = 0;
		File temp = new File(getSystemTempDirectory());
		space = temp.getFreeSpace();
		temp = null;
		return space;
	}
}
