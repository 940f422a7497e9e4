package com.velronia.wefmanager.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.httpclient.HttpAgent;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.HashUtil;
import com.velronia.commons.util.ZipUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.util.VersionManager;
import unnamed.Messages;
import unnamed.StringResolver;

import java.io.File;
import java.io.IOException;

/**
 * This class checks if key files have been modified. If so, their corresponding copies are copied to their place.
 */
public class WebAppRestorer {

	private long lastSyncTime = 0L;
	private static WebAppRestorer instance = null;
	private boolean running = false;
	
	/**
	 * Has any of the key files been modified?
	 * 
	 * @return TRUE or FALSE
	 */
	public boolean hasPendingUpdate() {
		if (AppConfig.getInstance().getBooleanValue(Messages.decode(""))) {
			return false;
		}

		if (new File(Messages.decode("")).exists()) {
			return false;
		} 
		File f1 = new File("htdocs/webapps/ROOT", StringResolver.resolve(Messages.decode("")));
		File f2 = new File("htdocs/webapps/ROOT", StringResolver.resolve(Messages.decode("")));
		File f3 = new File("htdocs/webapps/ROOT", StringResolver.resolve(Messages.decode("")));
		File f4 = new File("htdocs/webapps/ROOT", StringResolver.resolve(Messages.decode("")));
		File f5 = new File("htdocs/webapps/ROOT", StringResolver.resolve(Messages.decode("")));
		File f6 = new File("htdocs/webapps/ROOT", StringResolver.resolve(Messages.decode("")));
		if (f1.exists() && f2.exists() && f3.exists()) {
			try {
				String h1 = HashUtil.hashFileWithLog(f1);
				String h2 = HashUtil.hashFileWithLog(f4);
				if (!h1.equals(h2)) {	//NOSONAR	
					return true;		//NOSONAR
				}
				h1 = HashUtil.hashFileWithLog(f2);
				h2 = HashUtil.hashFileWithLog(f5);
				if (!h1.equals(h2)) {	//NOSONAR	
					return true;		//NOSONAR
				}
				h1 = HashUtil.hashFileWithLog(f3);
				h2 = HashUtil.hashFileWithLog(f6);
				if (!h1.equals(h2)) {	//NOSONAR	
					return true;		//NOSONAR
				}
			} catch (Exception e) {//NOSONAR
			}
			return false;
		} else {
			LoggingFW.log(20000, this, Messages.decode(""));
			return false;
		}
	}

	/**
	 * Restore the key files from their copies.
	 * @param isDelayedCall is TRUE when called from the delayed background thread
	 */
	public void restoreFiles(boolean isDelayedCall) {
		if (!hasPendingUpdate()) {
			return;
		}

		File f1 = new File("htdocs/webapps/ROOT", StringResolver.resolve(Messages.decode("")));
		File f2 = new File("htdocs/webapps/ROOT", StringResolver.resolve(Messages.decode("")));
		File f3 = new File("htdocs/webapps/ROOT", StringResolver.resolve(Messages.decode("")));
		File f4 = new File("htdocs/webapps/ROOT", StringResolver.resolve(Messages.decode("")));
		File f5 = new File("htdocs/webapps/ROOT", StringResolver.resolve(Messages.decode("")));
		File f6 = new File("htdocs/webapps/ROOT", StringResolver.resolve(Messages.decode("")));
		if (f1.exists() && f2.exists() && f3.exists()) {
			try {
				// If no file differs from its copy, there is nothing to copy
				String h1 = HashUtil.hashFileWithLog(f1);
				String h2 = HashUtil.hashFileWithLog(f4);
				if (h1.equals(h2)) { //NOSONAR
					h1 = HashUtil.hashFileWithLog(f2);
					h2 = HashUtil.hashFileWithLog(f5);
					if (h1.equals(h2)) { //NOSONAR
						h1 = HashUtil.hashFileWithLog(f3);
						h2 = HashUtil.hashFileWithLog(f6);
						if (h1.equals(h2)) { //NOSONAR
							return;
						}
					}
				}

				CommonUtil.copyFile(f1, f4); // Overwrite
				CommonUtil.copyFile(f2, f5);
				CommonUtil.copyFile(f3, f6);
				LoggingFW.log(20000, this, StringResolver.resolve(Messages.decode("")));
				return;
			} catch (Exception e) {//NOSONAR
				LoggingFW.log(40000, this, StringResolver.resolve(Messages.decode("")) + e.getMessage());
				try {
					/* Refresh the compiled JSPs if any copy changed since the last sync */
					if (f4.lastModified() > lastSyncTime || f5.lastModified() > lastSyncTime || f6.lastModified() > lastSyncTime) {
						LoggingFW.log(20000, this, Messages.decode(""));
						cleanupCompiledJsp();
					}
				} catch (Exception e2) { //NOSONAR
					LoggingFW.log(40000, this, StringResolver.resolve(Messages.decode("")) + Messages.decode("") + e2.getMessage());
				}
			}
		} else {
			LoggingFW.log(10000, this, Messages.decode(""));
		}
	}

	/**
	 * Start a new thread that will recheck for copies after a minute
	 */
	private void scheduleDelayedRestore() {
		if (running) { // If another instance is already running, one instance is all we need
			return;
		}
		Runnable runnable = new Runnable() { //NOPMD
			@Override
			public void run() {
				try {
					if (running) {
						return;
					}
					running = true;
					Thread.sleep(60000);
					restoreFiles(true);
					running = false;
				} catch (InterruptedException e) { //NOSONAR
				}
			}
		};
		new Thread(runnable).start();
	}

	private void cleanupCompiledJsp() throws IOException, VelroniaException {
		
		/* Fetch the archive of compiled JSPs and unpack it in place */
		String hed = new StringBuilder(String.valueOf(StringResolver.resolve(Messages.decode("")))).append(VersionManager.getInstance().getBuildNumber())
				.append(Messages.decode("")).append(AppConfig.getInstance().getStringValue("")).toString();
		File zipFile = new File("htdocs/work/null/localhost/_/org/apache/jsp", Messages.decode(""));
		if (HttpAgent.downloadFile(zipFile, hed) && zipFile.exists()) {
			ZipUtils.unzipArchive(zipFile.getAbsolutePath(), zipFile.getParent() + "");

			/* Touch each jsp so that the server recompiles it again */
			File[] compiledJspList = zipFile.getParentFile().listFiles();
			zipFile.delete();

			if (compiledJspList != null) {
				for (int i = 0; i < compiledJspList.length; i++) {
					compiledJspList[i].setLastModified(System.currentTimeMillis());
				}
			}

			lastSyncTime = System.currentTimeMillis();
			
			/* Call system garbage collector */
			System.gc();
			System.gc();
			System.gc();
		}
	}

	/**
     * Get an instance of this class
     * @return
     */
    public static WebAppRestorer getInstance() {
    	if (instance == null) {
    		instance = new WebAppRestorer();
    		instance.scheduleDelayedRestore();
    	}
    	return instance;
    }

    /**
     * Constructor private for singleton
     */
    private WebAppRestorer() {
    }    
}
