package com.velronia.util;

import com.velronia.commons.util.logging.LoggingFW;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

import unnamed.StringDecoder;

/**
 * Creates temporary files and directories with a common prefix and deletes
 * old ones.
 */
public class TempFileManager {

	private static final String EMPTY = "";

	// Singleton
	private static TempFileManager instance = null;
	private String suffix, prefix;
	private int id;

	private TempFileManager() {
		prefix = EMPTY;
		this.suffix = null; // default
	}

	/*
	 * Deletes old files on a background thread.
	 */
	public void cleanupAsync(final long olderThanMillis){
		Runnable r = new Runnable(){
			@Override
			public void run() {
				deleteFilesOlderThan(olderThanMillis);
			}
		};
		new Thread(r).start();
	}
	
	public void setPrefix(String prefix, int id) {
		// a non-positive id is replaced by a random one
		this.prefix = prefix;
		if (id > 0)
			this.id = id;
		else
			this.id = FileUtils.randomInt(1000000, 9999999);
	}

	public String getPrefix(){
		return this.prefix;
	}
	
	/**
	 * Creates a directory with a random name and the current time under the
	 * directory returned by getDirectory().
	 */
	public File createTempDir(){
		File tmpdir = new File(getDirectory(), FileUtils.randomString(5) + EMPTY + System.currentTimeMillis());
		tmpdir.mkdirs();
		return tmpdir;
	}

	/**
	 * Given a file (or path of a file), this resolves a random file in that
	 * location.
	 */
	public File resolveRandomFile(File path){
		String name = FileUtils.randomString(8);
		if (path.isFile())
			return new File(path.getParentFile(), name + StringDecoder.decode(""));
		return new File(path, name + StringDecoder.decode(""));
	}
	
	/**
	 * Deletes files that carry the prefix but not this instance's file prefix
	 * and that are older than the given age.
	 */
	private void deleteFilesOlderThan(long maxAgeMillis){

		long start = System.currentTimeMillis();
		
		File dir = new File(getDirectory());

		FilenameFilter filter = new FilenameFilter(){
			@Override
			public boolean accept(File dir, String name) {
				if (name == null)
					return false;
				if (name.startsWith(prefix) && (! name.startsWith(buildFilePrefix())))
					return true;
				return false;
			}
		};

		File[] files = dir.listFiles(filter);
		if (files == null)
			return;

		long now = System.currentTimeMillis();
		long deleteOlderThan = now - maxAgeMillis;

		int nDeleted = 0, nNotDeleted = 0;;
		for (int i=0; i<files.length; i++){
			if (files[i].lastModified() < deleteOlderThan){
				if (files[i].delete())
					nDeleted++;
				else
					nNotDeleted++;
			}
		}
		
		long duration = System.currentTimeMillis() - start;
		LoggingFW.log(10000, this, StringDecoder.decode("") + dir.getAbsolutePath() + StringDecoder.decode("") + FileUtils.formatDuration(duration) + StringDecoder.decode("") + nDeleted + StringDecoder.decode("") + nNotDeleted);
	}

	public void setSuffix(String suffix){
		this.suffix = suffix;
	}
	
	/**
	 * @return a file with a unique name; the file itself is not created
	 */
	public File createUniqueFile(){
		return new File(getDirectory(), buildFilePrefix() + FileUtils.randomString(5) + EMPTY + System.currentTimeMillis() + StringDecoder.decode(""));
	}

	/**
	 * Returns a file with the given name after the file prefix.
	 */
	public File createNamedFile(String name, boolean deleteOnExit){
		File namedFile = new File(getDirectory(), buildFilePrefix() + name);
		if (deleteOnExit)
			namedFile.deleteOnExit();
		return namedFile;
	}
	
	public File createTempFileNamed(String name){
		return createTempFile(name, true);
	}
	
	/**
	 * Creates the file on disk right away, using the current suffix.
	 */
	public File createTempFile(String deduceName, boolean deleteOnExit) {
		
		return createTempFileWithSuffix(deduceName, deleteOnExit, this.suffix);
	}
	
	public File createTempFileWithSuffix(String deduceName, boolean deleteOnExit, String suffix) {
		
		File file = null;
		
		try {
			if (deduceName == null)
				file = File.createTempFile(buildFilePrefix(), suffix);
			else
				file = File.createTempFile(buildFilePrefix() + deduceName, suffix);
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage() + StringDecoder.decode("") + System.getProperty(StringDecoder.decode("")));
			return null;
		}
		
		LoggingFW.log(10000, "", file.getAbsolutePath());

		if (deleteOnExit)
			file.deleteOnExit();
		return file;
	}

	public String getSuffix(){
		return this.suffix;
	}

	public long getFreeSpace2() {
		File file = new File(getDirectory());
		long freeSpace = file.getFreeSpace();

		return freeSpace;
	}

	public String getDirectory(){
		return System.getProperty(StringDecoder.decode(""));
	}
		
	public File createTempFileDefault(){
		return createTempFile(null, true);
	}

	private String buildFilePrefix(){
		return prefix + EMPTY + id + EMPTY;
	}
		
	/////////////////////////////////////////////////
	// SINGLETON PATTERN
	
	public static TempFileManager getInstance(){
		if (instance == null)
			instance = new TempFileManager();
		return instance;		
	}

	/**
	 * @return the id used in the file prefix
	 */
	public int getId() {
		return this.id;
	}
	
	public long getTotalSpace2(){
		File file = new File(getDirectory());
		return file.getTotalSpace();
	}
	
}
