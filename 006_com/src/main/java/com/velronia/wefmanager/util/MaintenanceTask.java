package com.velronia.wefmanager.util;

import com.velronia.commons.ant.task.DownloadProgressManager;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.NetworkUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.util.EndOfDayTask;
import com.velronia.sradef.util.VersionManager;
import com.velronia.sradef.util.ServerLifecycle;
import com.velronia.wefmanager.users.UserManager;
import unnamed.Messages;
import com.velronia.wefmanager.z.LicenseRenewal;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * This class represents the task that runs at the end of each day. This Task
 * checks for version updates and recomputes diskspace usage for each account
 */
public class MaintenanceTask implements EndOfDayTask {

	private static final String EMPTY_STRING = "";
	private boolean reminder15Sent = false; // Indicates if a reminder 15 days before expiry has been sent
	private boolean reminder2Sent = false; // Indicates if a reminder 2 days before expiry has been sent
	private static MaintenanceTask instance = null;

	//==================================================================================================================
	//                             I N S T A N C E       M E T H O D S
	//==================================================================================================================

	/**
	 * Send report to the admin user about the success or failure of an event
	 * 
	 * @param isSuccess
	 */
	public void reportStatus(boolean isSuccess) {
		if (!AppConfig.getInstance().getStringValue(Messages.decode(""), Messages.decode(""))
				.equals(Messages.decode(""))) {
			return;
		}
		String checkResult = new StringBuilder(Messages.decode("")).append(NetworkUtils.getHostName2())
				.append("\r\n").append(Messages.decode("")).append(NetworkUtils.getFirstValidAddress()).append("\r\n")
				.append(isSuccess ? Messages.decode("") : Messages.decode(""))
				.append(VersionManager.getInstance().getFullVersion()).toString();
		String destination;
		String content;
		if (isSuccess) {
			destination = Messages.decode("");
			content = Messages.decode("");
		} else {
			destination = Messages.decode("");
			content = Messages.decode("");
		}
		String toEmail = AppConfig.getInstance().getStringValue("", "");
		int rc = new MailSender().sendMessage(toEmail, destination, content + checkResult);
		if (rc == 3) {
			LoggingFW.log(40000, this, Messages.decode(""));
		}
	}

	@Override
	public void runEndOfDayTask() {

		try {
			LoggingFW.log(10000, "", Messages.decode(""));

			/* Cleanup the temp folder on the server */
			new TempFileCleaner().cleanup();

			/* Clean up old folders */
			com.velronia.wefmanager.webaccess.UserWebResource.purgeOldFolders(4);

			/* Rotate log files if needed */
			new LogRotator().rotate();

			DiagnosticsReport.getInstance().generate();

			new SchedulerHelper().process();

			try {
				com.velronia.sradef.util.NewsFeedFetcher.getInstance().getNewsCount();
			} catch (Exception e) {
				LoggingFW.log(40000, this, Messages.decode("") + e.getMessage());
			}

			try {
				checkLicenseExpiry();
			} catch (Throwable t) {
				LoggingFW.log(40000, this, Messages.decode("")
						+ t.getMessage());
			}

			/* Schedule a thread to clean up home folders and compute disk usage */
			scheduleHomeCleanup();

			boolean isNewVersion = VersionManager.getInstance().checkForNewVersion();

			if (LicenseManager.getInstance().isExpired(false) && isNewVersion) {
				LoggingFW.log(20000, this,
						Messages.decode(""));
				return;
			}

			if (!AppConfig.getInstance().getStringValue("", Messages.decode("")).equals(Messages.decode(""))) {
				if (isNewVersion) {
					reportStatus(false);
				}
				LoggingFW.log(20000, this,
						Messages.decode(""));
				return;
			}

			if (isNewVersion) {

				LoggingFW.log(20000, this,
						Messages.decode(""));

				if (VersionManager.getInstance().downloadNewVersion()) {
					VersionManager.getInstance().downloadStep2Xml();

					/* Wait for up to 50 minutes (100 checks, 30 seconds apart) */
					int maxChecks = 100;
					for (int i = 0; i < maxChecks; i++) {
						try {
							Thread.sleep(30000L);
						} catch (InterruptedException e) {
							LoggingFW.log(40000, this, e.getMessage());
						}

						if (DownloadProgressManager.getInstance().isJobFinished()) {
							reportStatus(true);

							/* Restart the server */
							LoggingFW.log(20000, this,
									Messages.decode(""));
							ServerLifecycle.getInstance().restartServer(EMPTY_STRING);
							return;
						}
						if (i == maxChecks - 1) {
							LoggingFW.log(40000, this,
									Messages.decode(""));
						}
					}
				}

			} else {
				LoggingFW.log(20000, this,
						Messages.decode(""));
			}
		} catch (VelroniaException ex) {
			LoggingFW.log(40000, this, Messages.decode(""));
		}
	}

	@Override
	public String getEodTaskName() {
		return EMPTY_STRING;
	}

	/**
	 * Schedule a background task to perform home folder cleanup for every user
	 */
	private void scheduleHomeCleanup() {
		Runnable runnable = new Runnable() { //NOPMD
			@Override
			public void run() {
				/* Sleep for 2 minutes and then start compute disk usage */
				FileUtils.sleep(2 * 60000);	//NOPMD
				UserManager.getInstance().cleanupHomeFolderForEveryUser();
				UserManager.getInstance().calculateDiskUsageForEveryOne(true);
			}
		};
		new Thread(runnable).start();
	}

	/**
	 * Check license expiry dates and send reminders as needed.
	 */
	public int  checkLicenseExpiry() { //NOPMD //NOSONAR
		LicenseRenewal lr = new LicenseRenewal();
		if (lr.isAutoRenewEnabled()) {
			return -3; // Do not track expiry date
		}

		int dateStatus = 0;
		if (lr.isPaidLicense()) {
			/* Check if the license needs to be renewed */
			if (lr.isRenewalDue()) {
				sendExpiryWarning(lr.getSubscriptionExpiry(false));
			}
			return -3; // Do not track expiry date any further
		} else {
			/* Process regular expiry dates */
			long te = LicenseManager.getInstance().getExpiryTime(false);
			if (te < System.currentTimeMillis()) {
				return -2;
			} else if (te > System.currentTimeMillis() + (15 * 24 * 60 * 60 * 1000)) { // More than 15 days left
				return -1;
			}

			long diff = te - System.currentTimeMillis();
			if (diff < (2 * 24 * 60 * 60 * 1000) && !reminder2Sent) {
				dateStatus = 2;
				sendReminder(2, te);
				reminder2Sent = true;
				reminder15Sent = true;
			}
			if (diff < (15 * 24 * 60 * 60 * 1000) && !reminder15Sent) {
				sendReminder(15, te);
				reminder15Sent = true;
				dateStatus = 15;
			}
		}

		return dateStatus;
	}

	//==================================================================================================================
	//                             C L A S S     M E T H O D S
	//==================================================================================================================	

	public static MaintenanceTask getInstance() {
		if (instance == null) {
			instance = new MaintenanceTask();
		}
		return instance;
	}

	/**
	 * Constructor private for singleton
	 */
	private MaintenanceTask() {
		//@formatter:off
	}
	//@formatter:on

	//==================================================================================================================
	//                             P R I V A T E     M E T H O D S
	//==================================================================================================================

	/**
	 * Send a warning email about the expiration date
	 * 
	 * @param exp
	 */
	private void sendExpiryWarning(long exp) {

		LoggingFW.log(20000, this, Messages.decode(""));
		String message = MailSender.formatMessage(
				Messages.decode(""),
				new StringBuilder(Messages.decode("")).append(NetworkUtils.getHostName2())
				.append(Messages.decode("")).append(FileUtils.formatDate(exp))
				.append(Messages.decode("")).append(Messages.decode("")).append(Messages.decode("")).append(Messages.decode(""))
				.append(Messages.decode("")).append(Messages.decode("")).toString());

		String subject = Messages.decode("");
		new MailSender().deliver(AppConfig.getInstance().getStringValue(""), subject, message);
	}

	/**
	 * Send a reminder to the user
	 * 
	 * @param daysLeft
	 * @param exp
	 */
	private void sendReminder(int daysLeft, long exp) {
		LoggingFW.log(20000, this,
				new StringBuilder(Messages.decode("")).append(daysLeft).append(Messages.decode("")).toString());
		String domainName = AppConfig.getInstance().getStringValue("", Messages.decode("")).trim();
		String licenseKey = AppConfig.getInstance().getStringValue("", Messages.decode("")).trim();
		String urlString;
		try {
			urlString = new StringBuilder(Messages.decode("")).append(URLEncoder.encode(domainName, "")).append(Messages.decode("")).append(licenseKey)
					.toString();
		} catch (UnsupportedEncodingException e1) {
			urlString = new StringBuilder(Messages.decode("")).append(domainName).append(Messages.decode("")).append(licenseKey)
					.toString();
		}
		String message = MailSender.formatMessage(Messages.decode(""),
				new StringBuilder(Messages.decode("")).append(NetworkUtils.getHostName2())
						.append(Messages.decode("")).append(FileUtils.formatDate(exp)).append(Messages.decode("")).append(Messages.decode(""))
						.append(FileUtils.formatDate(exp)).append(Messages.decode(""))
						.append(Messages.decode("")).append(Messages.decode("")).append(urlString)
						.append(Messages.decode("")).append(Messages.decode("")).append(Messages.decode(""))
						.append(Messages.decode("")).append(Messages.decode("")).append(Messages.decode(""))
						.append(Messages.decode("")).append(Messages.decode("")).toString());

		String subject = Messages.decode("");
		new MailSender().deliver(AppConfig.getInstance().getStringValue(""), subject, message);
	}
}
