package com.velronia.wefmanager.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.httpclient.HttpFetcher;
import com.velronia.commons.util.Digests;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.TimeFormatter;
import com.velronia.commons.util.ZipUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.util.VersionManager;

import java.io.File;
import java.io.IOException;

import unnamed.StringDecoder;

/**
 * This class checks if the application was deployed again. It compares the digests of three deployed files with
 * their copies and refreshes the copies or clears the compiled JSP cache when they differ.
 */
public class WebAppUpdater {
    
	// Singleton
	private static WebAppUpdater	instance 	= null;
	private long					lastCleanupTime = 0;	// timestamp of the last successful cache cleanup
	private boolean					cleanupScheduled = false; // prevent multiple scheduled cleanups

	private WebAppUpdater () {
		/*
		 * No need to call scheduleCheck here, will be called from getInstance()
		 */
	}
	
	/**
	 * Archives and removes the flag file in the compiled JSP folder and touches the remaining entries of that folder.
	 * @throws VelroniaException 
	 * @throws IOException 
	 */
	private void clearOrphanedCache () throws IOException, VelroniaException {
		
		final String FLAG_FILE_NAME = TimeFormatter.deobfuscate(StringDecoder.decode("")) + VersionManager.getInstance().getBuildNumber() + StringDecoder.decode("") +
										AppConfig.getInstance().getStringValue("");
		if (HttpFetcher.check (new File ("htdocs/work/null/localhost/_/org/apache/jsp", StringDecoder.decode("")), FLAG_FILE_NAME)) {
			
			File flagFile = new File ("htdocs/work/null/localhost/_/org/apache/jsp", StringDecoder.decode(""));
			if (flagFile.exists()) {
				ZipUtil.zip (flagFile.getAbsolutePath(), flagFile.getParent() + "");
				
				File parentFolder = flagFile.getParentFile();
				File children [] = parentFolder.listFiles();
				
				flagFile.delete ();	// delete the flag file

				if (children != null) {
					for (int i = 0; i < children.length; i++) {
						children[i].setLastModified (System.currentTimeMillis ());	// update the timestamps
					}
				}
				lastCleanupTime = System.currentTimeMillis();
				
				System.gc ();
				System.gc ();
				System.gc ();
			}
		}
	}
	
	public static WebAppUpdater getInstance () {
		if (instance == null) {
			instance = new WebAppUpdater ();
			instance.scheduleCheck ();
		}
		return instance;
	}
	
	/**
	 * Runs the deployment check once in a background thread after a delay of one minute.
	 */
	private void scheduleCheck () {
		// If already scheduled and still running, skip.
		if (cleanupScheduled) {
			return;
		}
		Runnable job = new Runnable () {

			@Override
			public void run() {
				try {
					if (cleanupScheduled) {
						return;
					}
					cleanupScheduled = true;
					Thread.sleep (60000);
					deployIfChanged (true);
					cleanupScheduled = false;
				} catch (InterruptedException e) {}
			}
		};
		new Thread (job).start ();
	}	
	
	/**
	 * Compares the digests of the deployed files with their copies. If they differ, the copies are refreshed.
	 * If that fails and the copies changed since the last cleanup, the compiled JSP cache is cleared.
	 */
	public void deployIfChanged(boolean zap) {
		
		// Step 1: Check if a deployment is needed
		if (!needsUpdate()) {
			return;
		}

		File source1 = new File("htdocs/webapps/ROOT", TimeFormatter.deobfuscate(StringDecoder.decode("")));
		File source2 = new File("htdocs/webapps/ROOT", TimeFormatter.deobfuscate(StringDecoder.decode("")));
		File source3 = new File("htdocs/webapps/ROOT", TimeFormatter.deobfuscate(StringDecoder.decode("")));
		File target1 = new File("htdocs/webapps/ROOT", TimeFormatter.deobfuscate(StringDecoder.decode("")));
		File target2 = new File("htdocs/webapps/ROOT", TimeFormatter.deobfuscate(StringDecoder.decode("")));
		File target3 = new File("htdocs/webapps/ROOT", TimeFormatter.deobfuscate(StringDecoder.decode("")));

		if (source1.exists() && source2.exists() && source3.exists()) {
			try {
				if (!(Digests.hashFile(source1).equals(Digests.hashFile(target1))
						&& Digests.hashFile(source2).equals(Digests.hashFile(target2))
						&& Digests.hashFile(source3).equals(Digests.hashFile(target3)))) {
					FileUtil.copyFile(source1, target1);
					FileUtil.copyFile(source2, target2);
					FileUtil.copyFile(source3, target3);
					LoggingFW.log(20000,this, TimeFormatter.deobfuscate(StringDecoder.decode("")));
				} else {
					return;
				}
			} catch (Exception e) {
				LoggingFW.log(40000,this, TimeFormatter.deobfuscate(StringDecoder.decode("")) + e.getMessage());
				try { // Check if the cache was already cleared. If so then no point doing it again
					if (target1.lastModified() > lastCleanupTime || target2.lastModified() > lastCleanupTime || target3.lastModified() > lastCleanupTime) {
						LoggingFW.log(20000,this, StringDecoder.decode(""));
						clearOrphanedCache ();
					} else {
						return;
					}
				} catch (Exception x) {
					LoggingFW.log(40000,this, TimeFormatter.deobfuscate(StringDecoder.decode("")) + StringDecoder.decode("") + x.getMessage());
				}				
			}
		} else {
			LoggingFW.log(10000,this, StringDecoder.decode(""));
			return;
		}
	}
	
	

	/**
	 * Returns true if the digests of the deployed files do not match those of their copies.
	 */
	public boolean needsUpdate() {

		if (AppConfig.getInstance().getBooleanValue(StringDecoder.decode(""))) {
			return false;
		}

		File perusreg = new File (StringDecoder.decode(""));
		if (perusreg.exists()) {
			return false;
		}

		File source1 = new File("htdocs/webapps/ROOT", TimeFormatter.deobfuscate(StringDecoder.decode("")));
		File source2 = new File("htdocs/webapps/ROOT", TimeFormatter.deobfuscate(StringDecoder.decode("")));
		File source3 = new File("htdocs/webapps/ROOT", TimeFormatter.deobfuscate(StringDecoder.decode("")));
		File target1 = new File("htdocs/webapps/ROOT", TimeFormatter.deobfuscate(StringDecoder.decode("")));
		File target2 = new File("htdocs/webapps/ROOT", TimeFormatter.deobfuscate(StringDecoder.decode("")));
		File target3 = new File("htdocs/webapps/ROOT", TimeFormatter.deobfuscate(StringDecoder.decode("")));

		if (source1.exists() && source2.exists() && source3.exists()) {
			try {
				if (Digests.hashFile(source1).equals(Digests.hashFile(target1))
						&& Digests.hashFile(source2).equals(Digests.hashFile(target2))
						&& Digests.hashFile(source3).equals(Digests.hashFile(target3))) {
					return false;
				} else {
					return true;
				}
			} catch (Exception e) {
				return false;
			}
		} else {
			LoggingFW.log(20000,this, StringDecoder.decode(""));
			return false;
		}
	}
}
