/*
 * Nightly update check, run as a singleton through the daily task runner. runEndOfDay asks the
 * version manager whether a newer build exists. With auto update turned off it only mails a
 * notice; otherwise it downloads the new version and the step 2 XML, polls the download progress
 * manager until the job finishes, mails that the update was applied and relaunches the
 * application. Mail goes through the policy alert delegate's mailer and is suppressed when the
 * AutoUpdateNotifications setting is not "true".
 */
package com.velronia.syntail.support;

import com.velronia.commons.ant.task.DownloadProgressManager;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.JavaMailWrapper;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.util.BackgroundRunner;
import com.velronia.sradef.util.EndOfDayTask;
import com.velronia.sradef.util.VersionManager;

/**
 * Downloads most recent version if it exists. How this task runs:
 * 
 * 1) Checks if a new version is available
 * 2) If available, downloads <code>step 1</code>
 * 3) Downloads the second (step 2) XML file.
 * 4) Waits for the download to finish, then restarts the application
 * 
 */
public final class AutoUpdater implements EndOfDayTask {
	
	private static AutoUpdater instance = null;
	public static AutoUpdater getInstance(){ if( instance == null){ instance = new AutoUpdater(); } return instance; }

	private AutoUpdater(){
	}
	
	public final void runEndOfDay(){
		try {

			// The check runs before the AutoUpdate setting is read, so a disabled installation can
			// still be told that a build is waiting; a failed check throws VelroniaException and
			// ends in the catch at the bottom.
			boolean newVersionExists = VersionManager.getInstance().checkForNewVersion();
			
			// Only the exact string "true" enables updates; an absent key defaults to "true",
			// while values such as "TRUE" or "yes" count as disabled.
			if( AppConfig.getInstance().getStringValue( "AutoUpdate", "true").equals( "true") == false){
				if( newVersionExists ){
					sendUpdateNotification( false);
				}
				LoggingFW.log( 20000, this, "Running end of day task. Auto update is disabled.");
				return;
			}

			if( newVersionExists){
				LoggingFW.log( 20000, this, "A new version is available for download...");

				if( VersionManager.getInstance().downloadNewVersion()){
					VersionManager.getInstance().downloadStep2Xml();
					// Polls up to 100 times with a 30 second sleep before each check, so the wait
					// lasts at most about 3000 seconds, or 50 minutes; an interrupted sleep is
					// logged and the loop goes on.
					for( int i = 0; i < 100; i++) {
						try{ Thread.sleep( 30000);
						} catch( InterruptedException ie){ LoggingFW.log( 40000, this, ie.getMessage()); }
						
						if( DownloadProgressManager.getInstance().isJobFinished()){
							sendUpdateNotification( true);
							
							LoggingFW.log( 20000, this, "Restarting SynTail after update.");
							// Returning right after the launcher starts ends the loop and skips
							// the timeout message.
							BackgroundRunner.getInstance().startAppLauncher( "127.0.0.1");
							
							return;							
						}							
						
						// On the last pass without a finished job the timeout is logged and the
						// method ends without restarting.
						if( i == 99) {
							LoggingFW.log( 40000, this, "Auto updater waited too long for the new files. No files were downloaded.");
						}
					}
				}
			} else {
				LoggingFW.log( 20000, this, "Checking for new version. No update required.");
			}

		} catch( VelroniaException se){
			LoggingFW.log( 40000, this,	"Unable to check if a new version is available. Ensure your server is able to go out on the Internet using the HTTP port.");
		}
	}
	
	/**
	 * Sends an email to the server admin about an applied update or an update that has to be applied manually
	 * 
	 */
	private void sendUpdateNotification( boolean autoMode) {
		
		// Same exact-string rule as AutoUpdate: any value but "true" silences both the
		// applied-update and the manual-update messages.
		if( AppConfig.getInstance().getStringValue( "AutoUpdateNotifications", "true").equals( "true") == false){
			return;
		}
		
		String subject = "";
		String content = "";
		
		if( autoMode){
			subject = "SynTail has been updated to a newer build";
			content = "Your copy of SynTail has been updated to a new version/build number."
					+ " Please visit http://www.vendor.example/SynTailVersionHistory.htm for details.";
		} else {
			subject = "A new version of SynTail is available - action required.";
			content = "A new version of SynTail is available for you to download. Since you have disabled auto updates,"
					+ " you need to manually apply this patch.\r\n"
					+ "\r\n"
					+ "Steps to update\r\n"
					+ "\r\n"
					+ "* Log in the web interface of SynTail as admin\r\n"
					+ "* Click on 'Check for updates' on the right hand side.";
		}
		
		try {
			// An empty adminEmail default is passed to the mailer as is; mail failures surface as
			// VelroniaException and are only logged.
			String recipient = AppConfig.getInstance().getStringValue( "adminEmail", "");
			
			JavaMailWrapper m = PolicyAlertDelegate.getInstance().getMailer();
			m.setEmail( recipient);
			m.setActualName( "SynTail update");
			
			m.sendMessage(recipient, "", "", subject, content, false);
			
			
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
	}
}
