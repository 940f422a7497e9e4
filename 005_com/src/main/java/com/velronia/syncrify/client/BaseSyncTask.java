package com.velronia.syncrify.client;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.NameFilterFactory;
import com.velronia.commons.util.PatternFileFilter;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.HashSet;
import java.util.Set;

import unnamed.StringDecoder;

/**
 * Keeps a cache file with one record for each file and folder of a folder.
 * 
 * Note that this module looks at only one level. Files and directories located inside sub directories are not considered.
 */
public class BaseSyncTask {
	
	protected static final String LOG_TAG = "LocalFolderStatus"; //$NON-NLS-1$
	
	protected boolean valid = true;
	protected File localDir;
	protected File cacheDir;
	protected boolean enabled = true;
	protected StringBuffer reportBuffer = new StringBuffer(32768);
	protected int fileCount = 0;
	protected int dirCount = 0;
	protected int cachedCount = 0;
	protected String userName;
	protected String hostName;
	protected String filterPattern;		

	/**
	 * Constructor
	 * 
	 * @param userName
	 * @param hostName
	 * @param cacheDir cache directory
	 * @param folderPath - a directory on the client.
	 * @param filterPattern
	 */
	public BaseSyncTask(String userName, String hostName, String cacheDir, String folderPath, String filterPattern) {
		super();
		if(cacheDir == null || folderPath == null) {
			valid = false;
			return;
		}
		this.cacheDir = new File(cacheDir);
		this.localDir = new File(folderPath);
		
		this.userName = userName;
		this.hostName = hostName;
		this.filterPattern = filterPattern;
		
	}
	

	
	/**
	 * Not supported; always throws.
	 * 
	 * @param rejectEntries - list of paths to be excluded.
	 */
	public void rejectEntries(Set<String> rejectEntries) {
		throw new RuntimeException(StringDecoder.xorDecode("")); //$NON-NLS-1$
	}
	
	
	/**
	 * Flag passed to each PendingEntry that is built; false by default.
	 * 
	 * @return
	 */
	protected boolean usesFolderKeys() { return false; }
	
	
	/**
	 * Extension used for the cache file.
	 * 
	 * @return extension
	 */
	protected String getStatusExtension() {
		return ".cache"; //$NON-NLS-1$
	}
		
	
	/**
	 * Sub directory of the data directory in which the cache files are kept.
	 * 
	 * @return value to be used as the subdirectory path name.
	 */
	public String getStatusPrefix() {
		return StringDecoder.xorDecode("");  //$NON-NLS-1$
	}

	
	/**
	 * Get the version of the file format. Currently only 1
	 * is being used.
	 * 
	 * @return Version of the file format
	 */
	public int getFormatVersion() {
		return VERSION_ONE;
	}


	/**
	 * Tells if the cache file exists.
	 */
	public boolean statusFileExists() {
		return getStatusFile(true).exists();
	}


	/**
	 * Returns the cache file of this folder.
	 * 
	 * @param updateable passed on when building the cache file name
	 */
	protected File getStatusFile(boolean updateable) {
		// ------------------------------------------------------------------------------------
		// Strict mode - the cache file is kept in the cache directory.
		// ------------------------------------------------------------------------------------
		if(ClientConfig.getInstance().getStrictMode()) {
			return new File(cacheDir, getStatusExtension());
		}
		
		// ------------------------------------------------------------------------------------
		// Standard mode - use.
		// 		Applications data folder + prefix + user id + host
		// ------------------------------------------------------------------------------------
		String path = ClientConfig.getInstance().getLicenseKey();
		if(path == null || path.trim().length() == 0)
			path = DataDirManager.getInstance().getDataDir();
		
		File f = new File(path, getStatusPrefix() + CommonUtil.SEPARATOR + userName + CommonUtil.SEPARATOR+ hostName);
		
		if(!f.exists()) {
			f.mkdirs();
		}
		
		String cfn = CommonUtil.buildCacheFileName(localDir, updateable, getStatusExtension());
		File file = new File(f, cfn);

		return file; 
		
		
		
	}


	/**
	 * Version 1 of the file format
	 */
	public static final int VERSION_ONE = 1;
	
	/**
	 * Version 2 of the file format
	 */
	public static final int VERSION_TWO = 2;
	


	
	/**
	 * Enable or disable saving of cache information to the disk.
	 * 
	 * @param flag
	 */
	public void setEnabled(boolean flag) {
		this.enabled = flag;
	}

	/**
	 * Delete the cache file that belongs to the given file or folder.
	 * If the argument is null or does not exist, only a warning is logged.
	 * 
	 * @param file
	 */
	public static void deleteStatusFor(File file, String userName, String hostName) {
		if(file == null || !file.exists()) {
			LoggingFW.log(30000, LOG_TAG, StringDecoder.xorDecode("")	 //$NON-NLS-1$
					+ (file == null?StringDecoder.xorDecode(""):file.getAbsolutePath())); //$NON-NLS-1$
			return;
		}
			
		// If a file, use its parent.
		// ------------------------------------------------------------------------
		if(!file.isDirectory())
			file = file.getParentFile();
		BaseSyncTask hcb = new BaseSyncTask(userName, hostName, file.getAbsolutePath(), file.getAbsolutePath(), "");
		File sf = hcb.getStatusFile(true);
		
		LoggingFW.log(10000, LOG_TAG, StringDecoder.xorDecode("")+sf.getAbsolutePath()); //$NON-NLS-1$
		sf.delete();
		
	}
	
	/**
	 * Delete the cache file if it exists.
	 */
	public void deleteStatusFile() {
		File f = getStatusFile(true);
		if(f != null && f.exists()) {
			f.delete();
		}
	}
	
	public void addEntry(File f) {
		if(this.enabled == true && valid) {
			
			PendingEntry entry = new PendingEntry(f, usesFolderKeys());
			reportBuffer.append(entry.serialize()).append("\r\n");
			if(f.isFile())
				fileCount ++;
			else
				dirCount ++;
		}
	}
	
	
	/**
	 * Get the cached record count from the report
	 * 
	 * @return
	 */
	public int getCachedCount() { return cachedCount; }
	
	/**
	 * Whether saving of cache information is enabled.
	 * @return
	 */
	public boolean isEnabled() {
		return this.enabled;
	}
	
	/**
	 * Check if the file last modified timestamp is older than the configured number of days.
	 * A stale file is deleted.
	 * 
	 * @return True, if the cache file is stale, or false otherwise.
	 */
	protected boolean isStale(File cacheFile) {
		long now = System.currentTimeMillis();
		if(cacheFile.lastModified() < now - 86400000L * ClientConfig.getInstance().getIdleTimeout()) {
			cacheFile.delete();
			return true;
		}
		return false;
		
	}
	
	
	/**
	 * Load the cache file and compare it with the folder.
	 * 
	 * @return false if the cache file matches the folder, true if it is missing, stale, unreadable or does not match.
	 */
	public boolean loadStatus() {
		if(enabled == false || valid == false) return true;	
		int version = this.getFormatVersion();
		if(version != VERSION_ONE)
			throw new RuntimeException(StringDecoder.xorDecode("")); //$NON-NLS-1$

		PatternFileFilter fs = null;
		if(filterPattern != null && filterPattern.length() > 0 ) {
			fs = new NameFilterFactory().create(filterPattern, 3);
		}
		
		File cacheFile = getStatusFile(true);
		if(!cacheFile.exists()) {
			// Check the old one			
			cacheFile = getStatusFile(false);
			if(cacheFile.exists()) {
				// move it over
				File newFile = getStatusFile(true);
				cacheFile.renameTo(newFile);
				cacheFile = newFile;
			}
			else
				return true;
		}
		
		if(isStale(cacheFile)) return true;

		
		InputStreamReader isr = null;
		try {
			BufferedInputStream bis = new BufferedInputStream(new FileInputStream(cacheFile));
			isr = new InputStreamReader(bis, "UTF-8"); //$NON-NLS-1$
		} catch (Exception e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return true;
		}

		
		try {
			LineNumberReader lnr = new LineNumberReader(isr);
			
			// Read the first line
			String line = lnr.readLine();
			if(line == null) return true;
			TokenHolder df = new TokenHolder(line, "");
			if(df.getTokenCount() != 3) {
				LoggingFW.log(30000, this, StringDecoder.xorDecode("") + cacheFile.getAbsolutePath() + StringDecoder.xorDecode("")); //$NON-NLS-1$ //$NON-NLS-2$
				cacheFile.delete();
				return true;
			}
			if(!df.getTokenAt(2).equals(this.localDir.getAbsolutePath())) {
				LoggingFW.log(30000, this, StringDecoder.xorDecode("") + cacheFile.getAbsolutePath() + StringDecoder.xorDecode("") +  df.getTokenAt(2)); //$NON-NLS-1$ //$NON-NLS-2$
				return true;
			}
			
			int nf = Integer.parseInt(df.getTokenAt(0));
			int nd = Integer.parseInt(df.getTokenAt(1));
			
			Set<PendingEntry> se = collectEntries(fs, nf, nd);
			if(se == null) return true;
			
			
			int c=0;
			while((line = lnr.readLine()) != null) {
				try {
					PendingEntry fe = new PendingEntry(line);
					if(se.contains(fe))
						c++;
					else
						return true;
				} catch (InvalidInputException e) {
					lnr.close();
					return true;
				}				
			}
			if(se.size() != c) {
				lnr.close();
				return true;
			}
			
			cachedCount = nf;
			lnr.close();
						

		} catch (Exception e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return true;
		} finally {
			try { isr.close(); } catch (IOException e) {}
		}		
		
		return false;
	}
	
	/**
	 *	Build a new copy of the cache file.
	 */
	public void rebuildStatus() {
		// Collect the files and folders of the directory and write them out.
		NameFilterFactory nf = new NameFilterFactory();
		PatternFileFilter fs = nf.create(filterPattern, 3);
		File f[] = localDir.listFiles(fs);
		if(f== null) return;
		
		reportBuffer.setLength(0);
		fileCount = 0;
		dirCount = 0;
		for(int i=0; i < f.length; i++) {
			addEntry(f[i]);
		}
		writeStatus();
	}
	

	/**
	 * Collect an entry for each file and folder in the cache directory.
	 * Returns null if the directory cannot be listed or the counts do not match.
	 */
	protected Set<PendingEntry> collectEntries(FilenameFilter fileFilter, int fileCount, int dirCount) {
		File cacheFiles[];
		if(fileFilter != null)					
			cacheFiles = cacheDir.listFiles(fileFilter);
		else
			cacheFiles= cacheDir.listFiles();
		
		if(cacheFiles == null)	return null;
		int nf=0, nd=0;
		Set<PendingEntry> se = new HashSet<PendingEntry>();
		for(int i=0; i < cacheFiles.length; i++) {
			if(cacheFiles[i].isFile()) nf++; else nd++;
			se.add(new PendingEntry(cacheFiles[i], usesFolderKeys()));
		}
		if(nf != fileCount || nd != dirCount)
			return null;

		return se;		
		
	}

	/**
	 * Write the status to the cache file
	 */
	public void writeStatus() {
		if(this.enabled == true && valid) {
			
			File statusFile = getStatusFile(true);
			String summary = fileCount +  "" +  dirCount + "" + this.localDir.getAbsolutePath() +  "\r\n";
			CommonUtil.writeStringToFile(statusFile, summary + reportBuffer.toString(), "UTF-8"); //$NON-NLS-1$
		}
		
	}
	

	
	/**
	 * Delete the cache folder of the given task. This call is 
	 * made on a separate thread.
	 * 
	 * @param taskName
	 */
	public void deleteStatusAsync(final String taskName) {

		Runnable r = new Runnable() {
			@Override
			public void run() {
				
				String path = ClientConfig.getInstance().getLicenseKey();
				if(path == null || path.trim().length() == 0) {
					path = DataDirManager.getInstance().getDataDir();
				}
				File f = new File(path + CommonUtil.SEPARATOR + getStatusPrefix() + CommonUtil.SEPARATOR + taskName);
				if(f.exists())
					CommonUtil.deleteRecursively(f);
				
				
				
			}
		};

		new Thread(r).start();
				
	}	

}
