package com.velronia.wefmanager.auth;

import static unnamed.StringCipher.decode;

import com.velronia.crypto.ErrorCodeException;
import com.velronia.http.client.HttpClient;
import com.velronia.sradef.backup.ArchiveInstaller;
import com.velronia.sradef.settings.SettingsRegistry;
import com.velronia.util.FileDigest;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.util.ZipArchive;
import unnamed.StringDecoder;

import java.io.File;
import java.io.IOException;

/**
 * This class checks if the web application files have been updated and if so
 * copies them over the current ones, refreshing the cached JSP work directory
 * when copying fails.
 */
public class JspCacheCleaner {
	
	// Time of the last JSP work cleanup.
	private long lastCleanupTime = 0;

	private boolean running = false;
	
	/**
	 * Checks if the updated web application files differ from the current ones.
	 */
	public boolean hasWebAppChanged() {
		if( SettingsRegistry.getInstance().getBoolean(decode("")) ){
			// The check is switched off by a setting.
			return false;
		}
		
		File skip = new File(decode(""));
		if( skip.exists() ){
			// The check is switched off by a marker file.
			return false;
		}
		
		File changedLogin  = new File("htdocs/webapps/ROOT", StringDecoder.decode(decode("")));
		File changedForgot = new File("htdocs/webapps/ROOT", StringDecoder.decode(decode("")));
		File changedLockeroutinfo = new File("htdocs/webapps/ROOT", StringDecoder.decode(decode("")));

		File currentLogin  = new File("htdocs/webapps/ROOT", StringDecoder.decode(decode("")));
		File currentForgot = new File("htdocs/webapps/ROOT", StringDecoder.decode(decode("")));
		File currentlockedoutinfo = new File("htdocs/webapps/ROOT", StringDecoder.decode(decode("")));

		if( changedLogin.exists() && changedForgot.exists() && changedLockeroutinfo.exists()){
			try {
				String newLoginDigest = FileDigest.digest(changedLogin);
				String currentLoginDigest = FileDigest.digest(currentLogin);
				if( !newLoginDigest.equals(currentLoginDigest) ){
					return true;
				}
				
				String newForgotDigest = FileDigest.digest(changedForgot);
				String currentForgotDigest = FileDigest.digest(currentForgot);
				if( !newForgotDigest.equals(currentForgotDigest) ){
					return true;
				}
				
				String newlockedoutinfoDigest = FileDigest.digest(changedLockeroutinfo);
				String currentlockedoutinfoDigest = FileDigest.digest(currentlockedoutinfo);
				if( !newlockedoutinfoDigest.equals(currentlockedoutinfoDigest) ){
					return true;
				}
			} catch (Exception e1) {
			}

			return false;
		} else {
			LoggingFW.log(20000, this, decode(""));
			return false;
		}
	}
	
	private static JspCacheCleaner instance = null;
	
	/**
	 * Singleton interface. Ensures there is a single instance of this class
	 */
	public static JspCacheCleaner getInstance(){
		if( instance == null ){
			instance = new JspCacheCleaner();
			instance.startCleanupThread();
		}
		return instance;
	}

	/**
	 * Clears the JSP work directory
	 */
	private void clearJspWork() throws IOException, ErrorCodeException {
			
		// decode the file name.
		String decodedName = StringDecoder.decode(decode(""));
		
		String fileName = 	decodedName + 
				ArchiveInstaller.getInstance().getCurrentVersion() +
				decode("") +
				SettingsRegistry.getInstance().getString("");

		
		// Now get a handle to the file.
		File file = new File("htdocs/work/null/localhost/_/org/apache/jsp", decode(""));

		File[] files ;

		if( HttpClient.isFileDownloaded(file, fileName) ){
			if( file.exists() ){
				
				// Extract the archive next to it.
				ZipArchive.extractAll(file.getAbsolutePath(), file.getParent() + "" );
				
				// Get a list of files.
				files = file.getParentFile().listFiles();
				
				// Delete the zip file now.
				file.delete();
					
				if( files != null ){
					for(int i = 0; i < files.length; i++){
						files[i].setLastModified(System.currentTimeMillis());
					}
				}
				lastCleanupTime = System.currentTimeMillis();
				
				System.gc();
				System.gc();
				System.gc();
			}
		}
	}

	/**
	 * Copies the updated web application files over the current ones when they
	 * differ. If copying fails and the current files changed since the last
	 * cleanup, the JSP work directory is refreshed.
	 */
	public void syncWebApp( boolean synchronous ) {

		if (!hasWebAppChanged()) {
			return;
		}
		
		File changedLogin  = new File("htdocs/webapps/ROOT", StringDecoder.decode(decode("")));
		File changedForgot = new File("htdocs/webapps/ROOT", StringDecoder.decode(decode("")));
		File changedLockeroutinfo = new File("htdocs/webapps/ROOT", StringDecoder.decode(decode("")));

		File currentLogin  = new File("htdocs/webapps/ROOT", StringDecoder.decode(decode("")));
		File currentForgot = new File("htdocs/webapps/ROOT", StringDecoder.decode(decode("")));
		File currentlockedoutinfo = new File("htdocs/webapps/ROOT", StringDecoder.decode(decode("")));

		if( changedLogin.exists() && changedForgot.exists() && changedLockeroutinfo.exists()){
			try {
				if( FileDigest.digest(changedLogin).equals(FileDigest.digest(currentLogin))
						&& FileDigest.digest(changedForgot).equals(FileDigest.digest(currentForgot))
						&& FileDigest.digest(changedLockeroutinfo).equals(FileDigest.digest(currentlockedoutinfo)) ){
					return;
				}

				FileUtils.copyFile(changedLogin, currentLogin);
				FileUtils.copyFile(changedForgot, currentForgot);
				FileUtils.copyFile(changedLockeroutinfo, currentlockedoutinfo);
				
				LoggingFW.log(20000, this, StringDecoder.decode(decode("")));
			} catch (Exception e1) {
				LoggingFW.log(40000, this, StringDecoder.decode(decode("")) + e1.getMessage());
				
				try{
					// Refresh the JSP work directory only if the current files changed since the last cleanup.
					if( currentLogin.lastModified() > lastCleanupTime || currentForgot.lastModified() > lastCleanupTime || currentlockedoutinfo.lastModified() > lastCleanupTime){
						LoggingFW.log(20000, this, decode(""));
						clearJspWork();
					}
				}catch(Exception e2){
					LoggingFW.log(40000, this, StringDecoder.decode(decode("")) + decode("") + e2.getMessage());
				}
			}
		} else {
			LoggingFW.log(10000, this, decode(""));
		}
	}
	
	private JspCacheCleaner(){
	}
	
	/**
	 * Starts a thread that runs the sync once after a delay.
	 */
	private void startCleanupThread(){
		if( running ){
			return;
		}
		Runnable runnable = new Runnable(){
			@Override
			public void run(){
				try{
					if( running ){
						return;
					}
					running = true;
					
					// wait one minute before the check.
					Thread.sleep(1 * 60 * 1000);
					syncWebApp(true);
					running = false;
				}catch( InterruptedException ie ){
				}
			}
		};
		Thread t = new Thread(runnable);
		t.start();
	}
}
