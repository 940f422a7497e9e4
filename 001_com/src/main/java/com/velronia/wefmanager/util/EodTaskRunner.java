/*
 * Runs the end-of-day job in three stages: housekeeping, then a license check that may email
 * expiry reminders, then an update check that may download a new version, email the result and
 * request a restart. runEndOfDayTask drives the whole sequence. checkLicenseStatus picks which
 * reminder to send and calls the two mail builders, which put a link into a rendered template. The
 * two reminder flags live in the instance that getInstance returns, so each reminder goes out at
 * most once while that instance lives.
 */
package com.velronia.wefmanager.util;

import com.velronia.commons.ant.task.DownloadProgressManager;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.NetworkUtil;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.util.EndOfDayTask;
import com.velronia.sradef.util.NewsFeedManager;
import com.velronia.sradef.util.ShutdownManager;
import com.velronia.sradef.util.VersionManager;
import com.velronia.wefmanager.i.RenewalManager;
import com.velronia.wefmanager.webdav.UserWebResource;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Runs the end-of-day housekeeping, sends license expiry reminders and
 * installs application updates.
 */
public class EodTaskRunner implements EndOfDayTask
{
	private static EodTaskRunner instance = null;
	private EodTaskRunner(){}
	
	// Reminders already sent by this instance
	private boolean shown15DayWarning = false;
	private boolean shown2DayWarning = false;
		
	/**
	 * Emails the administrator about an update attempt, choosing the downloaded or the
	 * not-downloaded subject and message. It only does so when the configured setting equals the
	 * expected literal; any other value returns before anything is built.
	 */
	private void notifyUpdateResult(boolean downloaded) 
	{
		if (AppConfig.getInstance().getStringValue(unnamed.I.C(""), 
				unnamed.I.C("")).equals(unnamed.I.C("")) == false)
			return;
		
		String subject = "";
		String message = "";
		if (downloaded)
		{
			subject = unnamed.I.C("");
			message = unnamed.I.C("");
		}
		else
		{
			subject = unnamed.I.C("");
			message = unnamed.I.C("");
		}
		
		String toAddress = AppConfig.getInstance().getStringValue("", "");
		EmailSender sender = new EmailSender ();
		// sendAdminQuietly reports an int status instead of throwing, and a status of 3 is the
		// only one logged here.
		int status = sender.sendAdminQuietly(toAddress, subject, message);
		if ( status == 3 ) LoggingFW.log(40000, this, 
				unnamed.I.C(""));
	}
	
	/**
	 * Each housekeeping step runs in a fixed order before the license and update checks, and the
	 * update stage ends in one of several return paths.
	 */
	@Override
	public void runEndOfDayTask() 
	{
		// The news refresh and the license check have their own catch blocks, so a failure in
		// either still lets the update check run. A VelroniaException from any other step skips
		// everything after it and is only logged by the outer catch.
		try{
			LoggingFW.log(10000, "", 
					unnamed.I.C(""));
			
			new ConfigFileFinder().archiveCurrent();
			
			UserWebResource.deleteOldSessionFolders(4);
						
			new TempFileCleaner().deleteMatchingFiles();
			
			new ConfigDrivenScheduler().restartInBackground();
			
			try
			{
				NewsFeedManager.getInstance().refresh(false);
			}
			catch(Exception ex)
			{
				LoggingFW.log(40000, this, 
						unnamed.I.C("") + ex.getMessage());
			}
			
			try
			{
				// Catching Throwable means even an Error from the license check does not stop the
				// update check.
				this.checkLicenseStatus();
			}
			catch(Throwable t)
			{
				LoggingFW.log(40000, this, 
						unnamed.I.C("") + t.getMessage());
			}			
						
			// The result of checkForNewVersion gates the download below, and together with the
			// license state it picks one of the outcomes that follow.
			boolean lookedForAppUpdate = VersionManager.getInstance().checkForNewVersion();
			boolean licenseExpired = 
				UpdateChecker.getInstance().isLicenseExpired(false);
			// An expired license with an update available stops here without notifying anyone. If
			// the configured setting does not match the expected literal, nothing is installed,
			// and the admin is told only when an update was found.
			if(licenseExpired && lookedForAppUpdate )
			{
				LoggingFW.log(20000, this, 
						unnamed.I.C(""));
				return;
			}
			else if (AppConfig.getInstance().getStringValue("", 
			unnamed.I.C("")).equals(unnamed.I.C(""))==false)
			{
				if( lookedForAppUpdate )
					notifyUpdateResult(false);
				LoggingFW.log(20000, this, 
						unnamed.I.C(""));
				return;					
			}
				
			if (lookedForAppUpdate)
			{
				LoggingFW.log(20000, this, 
						unnamed.I.C(""));
				// The second download step and the wait loop only start when downloadNewVersion
				// succeeds. A failed download ends the task with no further log line.
				boolean ok = VersionManager.getInstance().downloadNewVersion();
				if (ok)
				{
					VersionManager.getInstance().downloadStep2Xml();
					// wait up to 100 x 30 seconds for the download to finish
					for(int i = 0; i < 100; i++)
					{
						// Polls every 30 seconds, up to 100 times, so the wait lasts at most 100 x
						// 30 s = 3000 s, or 50 minutes. An interrupt is only logged, and polling
						// continues.
						try {Thread.sleep(30000);} catch (InterruptedException ie){LoggingFW.log(40000, this, ie.getMessage());}
						// Once the job is finished, the admin is told and a restart is requested.
						// If the 100th check still finds the job running, a message is logged and
						// the method ends with no restart.
						if (DownloadProgressManager.getInstance().isJobFinished())
						{
							notifyUpdateResult(true);
							LoggingFW.log(20000, this, unnamed.I.C(""));
							ShutdownManager.getInstance().requestRestart("");
							return;
						}
						else if (i == 100 - 1)
							LoggingFW.log(40000, this, unnamed.I.C(""));						
					}
				}
			}
			else
			{
				LoggingFW.log(20000, this, 
					unnamed.I.C(""));
			}
		}
		catch(VelroniaException e)
		{
			LoggingFW.log(40000, this, 
					unnamed.I.C(""));
		}
	}

	/**
	 * Sends the expiry notice for an activated license that is in its grace period.
	 * @param expiresAt
	 */
	private void sendExpiryEmail(long expiresAt)
	{
		// Builds the link text from the host name and the formatted expiry date, renders it into
		// the mail template, and sends it through sendMailQuietly to the configured address.
		LoggingFW.log(20000, this, 
				unnamed.I.C(""));
		String activationURL = 
			  unnamed.I.C("") + 
		NetworkUtil.getHostName2() + unnamed.I.C("") +
		FileUtil.formatDate(expiresAt) + 
		unnamed.I.C("") +
		unnamed.I.C("") + 
		unnamed.I.C("") +
		unnamed.I.C("") +
		unnamed.I.C("") +
		unnamed.I.C("");
		
		String subject = unnamed.I.C("");
		
		String message = EmailSender.renderTemplate(unnamed.I.C(""), activationURL);
		
		EmailSender sender = new EmailSender();
		sender.sendMailQuietly(AppConfig.getInstance().getStringValue(""), subject, message);
	}

	/**
	 * Sends the reminder that the license expires in the given number of days.
	 * @param daysLeft
	 * @param expires
	 */
	private void sendDaysLeftEmail(int daysLeft, long expires)
	{
		LoggingFW.log(20000, this, unnamed.I.C("") + daysLeft +
				unnamed.I.C(""));
		
		String email = AppConfig.getInstance().getStringValue(
				"", unnamed.I.C("")).trim();
		String password = AppConfig.getInstance().getStringValue(
				"", unnamed.I.C(""))
				.trim();
		
		// The email address is URL-encoded before it is joined to the password value. If the
		// encoding is rejected with UnsupportedEncodingException, the address goes in unencoded.
		try {
			password = unnamed.I.C("") + URLEncoder.encode(email, "") +
				unnamed.I.C("") + password;
		} catch (UnsupportedEncodingException e1) {
			password = unnamed.I.C("") +
			email + unnamed.I.C("") + password;
		}
		
		// The expiry date appears twice in the link, and the combined address-and-password value
		// from above sits between literal pieces.
		String activationURL =
			unnamed.I.C("") + 
		NetworkUtil.getHostName2() + 
		unnamed.I.C("") +
		FileUtil.formatDate(expires) + 
		unnamed.I.C("") +
		unnamed.I.C("") +
		FileUtil.formatDate(expires) +
		unnamed.I.C("") +
		unnamed.I.C("") +
		unnamed.I.C("") +
		password +
		unnamed.I.C("") +
		unnamed.I.C("") + 
		unnamed.I.C("") +
		unnamed.I.C("") +
		unnamed.I.C("") +
		unnamed.I.C("") +
		unnamed.I.C("") +
		unnamed.I.C("");
		
		String subject = unnamed.I.C("");
		
		String message = EmailSender.renderTemplate(
				unnamed.I.C(""), activationURL);
		
		EmailSender sender = new EmailSender();
		sender.sendMailQuietly(AppConfig.getInstance().getStringValue(""), subject, message);
	}
	
	@Override
	public String getEodTaskName()
	{
		return "";
	}

	private static final String EMPTY_VALUE = "";

	/**
	 * Check license status. Returns -3 if registered or activated, -2 if
	 * expired, -1 if more than 15 days are left, 15 or 2 when the matching
	 * reminder was sent, otherwise 0.
	 * 
	 * @return
	 */
	public int checkLicenseStatus()
	{
		// Registered or activated licenses return -3 before any expiry arithmetic. Only activated
		// licenses in their grace period get the expiry mail.
		RenewalManager r = new RenewalManager();

		if (r.isRegistered())
			return -3;

		if (r.isActivated())
		{
			if (r.isInGracePeriod())
				sendExpiryEmail(r.getNextRenewalTime(false));
			return -3;
		}

		// 1296000 s is 15 x 86400 s, so msFromNow is the 15-day window in milliseconds.
		long msFromNow = 1296000 * 1000L; 
		UpdateChecker f = UpdateChecker.getInstance();
		long expiresAt = f.getExpiry(false);
		

		// A license already past expiry returns -2, and one more than 15 days out returns -1;
		// neither case sends mail.
		if (expiresAt < System.currentTimeMillis())
			return -2;

		if (expiresAt > System.currentTimeMillis() + msFromNow)
			return -1;

		// timeLeft comes from a fresh clock reading, so here it lies between zero and about 15
		// days.
		long timeLeft = expiresAt - System.currentTimeMillis();
		
		boolean gtShown = false;
		// Expires in 2 days
		long twodays = 1000L * 60L * 60L * 48L;
		// Example: with one day left on the first call, the 2-day mail goes out and both flags are
		// set. The 15-day block is then skipped, and 2 is returned.
		if (timeLeft < twodays && shown2DayWarning == false)
		{
			sendDaysLeftEmail(2, expiresAt);
			gtShown = true;
			// the 15 days reminder is no longer needed
			shown15DayWarning = shown2DayWarning = true;
		}
		
		// Example: with ten days left, the first call sends the 15-day mail and returns 15. Later
		// calls return 0 until fewer than two days remain.
		if (timeLeft < msFromNow && shown15DayWarning == false)
		{
			sendDaysLeftEmail(15, expiresAt);
			shown15DayWarning = true;
			return 15;
		}
		
		if (gtShown) return 2;

		return 0;
	}	
	
	/**
	 * Creates the shared instance on the first call, and every later call returns that same
	 * instance, so the reminder flags carry over between end-of-day runs.
	 */
	public static EodTaskRunner getInstance()
	{
		if (instance == null)
			instance = new EodTaskRunner();
		return instance;
	}
	
}
