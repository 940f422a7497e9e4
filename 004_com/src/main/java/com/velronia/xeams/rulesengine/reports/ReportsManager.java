package com.velronia.xeams.rulesengine.reports;

import com.velronia.commons.contract.CacheContract;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.net.mail.MailMessage2;
import com.velronia.commons.util.CacheRegistry;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.NetworkUtils;
import com.velronia.commons.util.PatternFileFilter;
import com.velronia.commons.util.pool.ConnectionPool;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexUtil;
import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.commons.util.scheduler.TaskScheduler;
import com.velronia.xeams.bean.AutoUpdateStatus;
import com.velronia.xeams.bean.HistoricCountHolder;
import com.velronia.xeams.bean.NameIntegerPair;
import com.velronia.xeams.bean.ResourceBean;
import com.velronia.xeams.cluster.ClusterManager;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.contract.ReportsContract;
import com.velronia.xeams.db.DataRecords;
import com.velronia.xeams.db.DbCursor;
import com.velronia.xeams.db.ExREPORTS;
import com.velronia.xeams.db.ExREPORTSUMMARY;
import com.velronia.xeams.db.reports.ScalarQuery;
import com.velronia.xeams.mtasts.MtaStsManager2;
import com.velronia.xeams.remote.SlaveFacade;
import com.velronia.xeams.renewal.RenewalManager;
import com.velronia.xeams.rulesengine.dmarc.DmarcStatusChecker;
import com.velronia.xeams.stagingserver.DelegatedSmtpRelay;
import com.velronia.xeams.users.RecipientCollector;
import com.velronia.xeams.users.UserRepository;
import com.velronia.xeams.util.AdminMailer;
import com.velronia.xeams.util.AlertDispatcher;
import com.velronia.xeams.util.BackupArchiver;
import com.velronia.xeams.util.BrandingSettings;
import com.velronia.xeams.util.LicenseManager2;
import com.velronia.xeams.util.OutboundQueue;
import com.velronia.xeams.util.MailTool;
import com.velronia.xeams.util.UpdateInstaller;
import com.velronia.xeams.util.UpdateManager;
import com.velronia.xeams.util.UrlFetcher;
import com.velronia.xeams.webfront.servlet.helper.LetsEncryptHelper;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.mail.internet.MimeMessage;

import unnamed.LoggingBundle;

/**
 * Singleton that keeps the report collectors per profile, persists them and
 * runs the daily maintenance routines.
 */
public class ReportsManager implements ScheduledTask, ReportsContract {

	/*
	 * Check for updates only when running as program 1, in a separate thread.
	 */
	private void scheduleAutoUpdate() {
		if (AppConfig.CURRENT_PROG != 1) {
			return;
		}

		Runnable r = new Runnable() {

			/**
			 * @see java.lang.Runnable#run()
			 */
			@Override
			public void run() {

				/* Sleep for a minute before checking */
				try {
					Thread.sleep(60000);
				} catch (InterruptedException ex) {
				}

				UpdateManager updateManager;

				updateManager = new UpdateManager();
				if (updateManager.checkForUpdates(null)) {
					if (AppConfig.getInstance().isAutoUpdateEnabled() == false) {
						sendUpdateNotification();
						return;
					}

					/*
					 * Offset the update process for anywhere between 1-60
					 * minutes
					 */
					TGlob.sleep(TGlob.getARandomInt(
							60000, 3600000));
					LoggingFW.log(20000, this,
							LoggingBundle.getString(""));
					updateManager.downloadFiles(AutoUpdateStatus.getInstance(),
							false);
					AppConfig.getInstance().setSendAutoUpdateNotification(true);
					AppConfig.getInstance().saveConfig();
					LoggingFW.log(20000, this,
							LoggingBundle.getString(""));

					if (System.getProperty("", "")
							.equals(LoggingBundle.getString(""))) {

						// Install without notifying the administrator
						UpdateInstaller.getInstance()
								.install(LoggingBundle.getString(""));
					} else {
						sendAutoUpdateEmail();

						/* Tell the service to restart itself */
						setRestartNotification(true);
					}
				}
				LoggingFW.log(20000, this,
						LoggingBundle.getString(""));
			}
		};

		Thread t = new Thread(r);
		t.start();
	}

	private long startTime;
	private Hashtable<String, ReportCollector> collectorsByPath;
	private Hashtable<Integer, ReportCollector> collectorsByProfile;
	public static final String EMPTY_STRING = "";

	private Holder state;

	private static ReportsManager m_instance = null;

	// Time when the scheduled report was sent for the last time
	private long m_lastCheckTime;

	private static String lock = EMPTY_STRING;

	private final long SLEEP_MILLIS = 10 * 60 * 1000; // 10 minutes

	public long getStartTime() {
		return startTime;
	}

	/**
	 * Method responsible for running various routines.
	 * <ul>
	 * <li>Store collectors</li>
	 * <li>Send expiry notifications</li>
	 * <li>Check updates</li>
	 * <li>Clear caches</li>
	 * </ul>
	 */
	final void runDailyTasks() throws InterruptedException {

		String date = TGlob.calculateDateString();

		Thread.sleep(SLEEP_MILLIS);

		/*
		 * If the reset marker file exists, delete it and use the reset date
		 */
		if (new File(LoggingBundle.getString("")).exists()) {
			new File(LoggingBundle.getString("")).delete();
			date = LoggingBundle.getString("");
		}
		LoggingFW.log(10000, this, LoggingBundle.getString(""));

		/* Save the reports */
		saveCollectors(false, date);

		/*
		 * If the date has changed since the start of this run, rotate the
		 * report files and reset the counters.
		 */
		if (date.equals(TGlob.calculateDateString()) == false) {

			/* Send the scheduled report */
			sendScheduledReport();

			/* Send the status emails to recipients */
			LoggingFW.log(20000, this, LoggingBundle.getString(""));
			sendStatusEmails();

			/* Save all collectors to disk, clearing unnecessary data */
			saveCollectors(true, date);

			/* Check if the user limits are met */
			checkUserLimit();

			/* Send out expiry notices */
			sendExpiryNotice();

			LoggingFW.log(20000, this, LoggingBundle.getString(""));
			initializeAllData();

			LoggingFW.log(20000, this, LoggingBundle.getString(""));
			BackupArchiver archiver = new BackupArchiver();
			archiver.runBackup(AppConfig
					.getConfigPath(), true);

			/* Clear all caches periodically to keep memory footprint small */
			clearAllCaches();

			/* Check for software updates */
			scheduleAutoUpdate();

			/* Refresh license state */
			refreshLicenseState();

			/* Run dmarc status check */
			runDmarcCheck();

			/* Weekly job */
			scheduleMonthlyJob();

			/*
			 * Let's encrypt
			 */
			new LetsEncryptHelper(null).runStatusCheckAsync();

			/* MTA-STS policies */
			MtaStsManager2.getInstance().refreshPolicies(false);

			LoggingFW.log(20000, this, LoggingBundle.getString(""));
		}
	}

	/**
	 * If enabled then check if threshold value that would trigger the trim is
	 * met. If yes then trim and log some details
	 */
	void trimCacheIfNeeded() {
		/* check memory pressure */
		int pct = AppConfig.getInstance().getAutoTrimCachePercent();
		if (pct > 0 && pct < 101) {
			if (Runtime.getRuntime().totalMemory()
					- Runtime.getRuntime().freeMemory() > Runtime.getRuntime()
					.maxMemory()
					* pct / 100) {
				LoggingFW.log(20000, this, LoggingBundle.getString("")
						+ TGlob.getMemoryUsed() + LoggingBundle.getString("")
						+ TGlob.getMemoryMax());

				CacheRegistry.getInstance().trimAll();
			}
		}
	}

	/**
	 * When running as a cluster slave, pushes the collectors for each profile
	 * and replaces them locally with fresh ones. A collector that could not be
	 * sent is put back.
	 */
	private void sendCollectorsToSlaves() {

		if (!AppConfig.getInstance().isClusterSlaveEnabledOld()) {
			return;
		}

		List<ReportCollector> list = new ArrayList<ReportCollector>(
				collectorsByProfile.size());

		for (Enumeration<Integer> e = collectorsByProfile.keys(); e
				.hasMoreElements();) {
			// Add it to local so that we can add to list
			Integer obj = e.nextElement();
			ReportCollector collector = collectorsByProfile.get(obj);
			list.add(collector);

			// Re-create for use locally
			collectorsByProfile.put(obj, new ReportCollector(obj));
		}

		for (int i = 0; i < list.size(); i++) {
			ReportCollector collector = list.get(i);
			if (SlaveFacade.getInstance().sendReportCollector(
					collector.getProfileId(), collector) == false) {
				// Delivery failed, revert back
				collectorsByProfile.put(new Integer(collector.getProfileId()),
						collector);
				LoggingFW.log(30000, this, LoggingBundle.getString(""));
			} else {
				collector.destroy();
				LoggingFW.log(20000, this, LoggingBundle.getString(""));
			}
		}
	}

	/**
	 * Method responsible for saving the state of reports
	 * 
	 */
	public void saveState() {
		// Is there anything to save?
		if (state == null) {
			return;
		}

		String fileName = AppConfig.getConfigPath() + LoggingBundle.getString("");
		try {
			TGlob.serializeObjectToFile(false, state, fileName);
		} catch (IOException e) {
			LoggingFW.log(40000, this, LoggingBundle.getString("")
					+ e.getMessage());
		}
	}

	/**
	 * Method to return the spammer's count for a number of days
	 * 
	 * @param numberOfDays
	 * @param profileId
	 */
	public ArrayList<NameIntegerPair> getSpammerCounts(int numberOfDays,
			int profileId) {
		ReportCollector collector;
		ArrayList<NameIntegerPair> list = new ArrayList<NameIntegerPair>();
		Hashtable<String, Integer> hash = new Hashtable<String, Integer>(4999);
		NameIntegerPair p;
		/* Retrieve the current set of recipient data for the given profile Id */
		for (int i = 0; i < numberOfDays; i++) {
			if (i == 0) {
				collector = getCurrentCollector(profileId);
			} else {
				collector = loadCollectorFromPath(buildFilePath(profileId, -i));
			}
			if (collector != null) {
				ArrayList<NameIntegerPair> tmp = collector.getSpammersIP();
				for (int j = 0; j < tmp.size(); j++) {
					p = tmp.get(j);

					// Add to an existing count if there is one
					Integer count = hash.get(p.getName());
					if (count == null) {
						count = new Integer(p.getIntValue());
					} else {
						count = new Integer(count.intValue() + p.getIntValue());
					}

					hash.put(p.getName(), count);
				}
			}
		} // for() loops thru' historic collectors

		/* Copy the ip->count pairs back into the list for return */
		if (hash.size() > 0) {
			for (Enumeration<String> e = hash.keys(); e.hasMoreElements();) {
				String ip = e.nextElement();
				Integer count = hash.get(ip);
				p = new NameIntegerPair(ip, count.intValue());
				list.add(p);
			}
		}
		return list;
	}

	private String buildReportFilePath(int profileId, String date, String ext) {

		String base = ReportsManager.getBaseDirectory();
		File dir = new File(base);
		if (dir.exists() == false) {
			// Create the folder
			boolean status = dir.mkdir();
			if (!status) {
				// Error - Could not create the directory
				LoggingFW.log(40000, this, LoggingBundle.getString(""));
				return EMPTY_STRING;
			}
		}
		StringBuffer path = new StringBuffer(16);
		path.append(base).append(TGlob.FILE_SEP);
		path.append(profileId).append(EMPTY_STRING).append(date).append(ext);
		LoggingFW.log(10000, this, LoggingBundle.getString("") + profileId
				+ LoggingBundle.getString("") + path.toString());
		return path.toString();
	}

	/**
	 * Starts the thread that keeps running the daily tasks.
	 * 
	 */
	private void startRunnerThread() {
		if (AppConfig.CURRENT_PROG == 4
				|| AppConfig.CURRENT_PROG == 5
				|| AppConfig.CURRENT_PROG == 6) {
			return;
		}

		Runnable r = new Runnable() {
			/**
			 * @see java.lang.Runnable#run()
			 */
			@Override
			public void run() {
				while (true) {
					try {
						runDailyTasks();
					} catch (Throwable e) {
						LoggingFW.log(40000, this, LoggingBundle.getString("")
								+ e.getMessage());
					}
				}
			}
		};

		Thread t = new Thread(r);
		t.start();

	}

	private void clearAllCaches() {
		DelegatedSmtpRelay.getInstance().clearPortStates();

		List<CacheContract> caches = CacheRegistry.getInstance().getCaches();

		for (int i = 0; i < caches.size(); i++) {
			CacheContract contract = caches.get(i);

			contract.clearCache();
		}

		/* Close idle connections to the database */
		ConnectionPool.getInstance().closeIdleConnections();
	}

	public void saveReportsToDatabase() throws VelroniaException {
		Connection connection;

		try {
			connection = ConnectionPool.getInstance().getConnection();
		} catch (SQLException e1) {
			throw new VelroniaException(LoggingBundle.getString(""), e1);
		}

		try {
			int count = ScalarQuery
					.queryInt(
							connection,
							LoggingBundle.getString(""));
			if (count > 0) {
				return;
			}

			// Do the actual saving here
			importReportFiles(connection);

		} catch (Exception e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			throw new VelroniaException(LoggingBundle.getString(""), e);
		} finally {
			ConnectionPool.getInstance().release(connection);
		}
	}

	/**
	 * Returns a collector with the data up until this point in time
	 * 
	 * @return
	 */
	public ReportCollector getCurrentCollector(int profileId) {
		return getCollector(profileId, false);
	}

	/**
	 * Method will return an absolute path to the serialized report file
	 * 
	 * @param profileId
	 *            Profile number
	 * @param offset
	 *            Number of days ahead or behind today for which the paths need
	 *            to be constructed
	 */
	public String buildDatedFilePath(int profileId, int offset, String ext) {
		String base = ReportsManager.getBaseDirectory();
		StringBuffer path = new StringBuffer(16);
		path.append(base).append(TGlob.FILE_SEP);
		path.append(profileId).append(EMPTY_STRING).append(
				getDateStringWithOffset(offset)).append(ext);
		return path.toString();
	}

	/**
	 * Method used to send out email notifications when there is a new update to
	 * the program
	 */
	private void sendUpdateNotification() {
		if (System.getProperty("", "").equals(LoggingBundle.getString(""))) {
			return;
		}

		Hashtable<String, String> holder = new Hashtable<String, String>(11);

		String fileName = AppConfig.getConfigPath() + LoggingBundle.getString("");

		holder.put(LoggingBundle.getString(""), BrandingSettings
				.getInstance().getProductName());

		File f = new File(fileName);
		if (!f.exists()) {
			/* Download the template */
			String urlAsStr = BrandingSettings.getInstance().getUpdateUrl()
					+ LoggingBundle.getString("");
			String data = UrlFetcher.fetchUrl(urlAsStr);
			if (data == null || data.length() <= 0) {
				LoggingFW.log(40000, this, LoggingBundle.getString("")
						+ BrandingSettings.getInstance().getProductName()
						+ LoggingBundle.getString(""));
				return;
			} else {
				TGlob.saveToFile(f, data);
			}
		}

		UpdateManager s = new UpdateManager();
		s.loadServerAddress();
		holder.put(LoggingBundle.getString(""), s.getServerAddress());

		String adminName = EMPTY_STRING;

		// === Extract the email address to send the update to ===
		String adminEmail = AppConfig.getInstance().getAdminEmail();
		String[] email = MailTool.parseAddresses(adminEmail);
		if (email == null || email.length == 0) {
			LoggingFW.log(40000, this, LoggingBundle.getString("")
					+ adminEmail);
			return;
		}

		String msgArg = TGlob.includeFile(fileName, holder);
		MimeMessage mimeMsg = null;
		try {
			adminName = AppConfig.getInstance().getAdminEmailFirst();
			if (System.getProperty("") != null) {
				adminName = System.getProperty("");
			}

			String authorName = LoggingBundle.getString("")
					+ BrandingSettings.getInstance().getProductName()
					+ LoggingBundle.getString("") + s.getPath("")
					+ LoggingBundle.getString("") + s.getRevision("")
					+ LoggingBundle.getString("")
					+ NetworkUtils.getHostName3();

			String senderEmail = email[0];
			String inReplyTo = EMPTY_STRING;
			String toAddr = BrandingSettings.getInstance().getProductName()
					+ LoggingBundle.getString("");
			boolean mailNow = true;
			boolean sendAsHTML = false;

			mimeMsg = MailTool.createMessage(EMPTY_STRING, msgArg,
					authorName, senderEmail, inReplyTo, EMPTY_STRING, toAddr,
					adminName, mailNow, sendAsHTML, null);

			MailMessage2 mailMessage = new MailMessage2(
					EmailAddressUtil.toBytes(mimeMsg));
			OutboundQueue router = OutboundQueue
					.getInstance();
			router.routeMessage(mailMessage, AppConfig.getInstance()
					.getAdminEmail(), true);

			// Mark that the email notice has been sent
			AppConfig.getInstance().setSendAutoUpdateNotification(false);
			AppConfig.getInstance().saveConfig();
		} catch (VelroniaException e1) {
			LoggingFW.log(40000, this, LoggingBundle.getString("")
					+ e1.getMessage());
		}
	}

	/**
	 * Method to extract the date from the name of a report file
	 * 
	 * @param report
	 * @return
	 * @throws InvalidInputException
	 */
	private Date parseDateFromFileName(File report)
			throws InvalidInputException {
		String name = report.getName();
		if (!name.endsWith(LoggingBundle.getString(""))) {
			throw new InvalidInputException(LoggingBundle.getString(""));
		}

		String date = RegexUtil.findFirstText(name, LoggingBundle.getString(""));

		if (date == null || date.length() != 8) {
			throw new InvalidInputException(LoggingBundle.getString(""));
		}
		return TGlob.dateStrToDate(date);
	}

	/**
	 * Calls initialize on all the collectors that are in memory
	 */
	private void initializeAllData() {
		ReportCollector c;
		for (Iterator<ReportCollector> iter = collectorsByProfile.values()
				.iterator(); iter.hasNext();) {
			c = iter.next();
			c.initializeData();
		}
	}

	/**
	 * Check that the number of recipients in the system is not more than the
	 * licensed limit
	 */
	public void checkUserLimit() {
		if (LicenseManager2.getInstance().isProEdition() == false) {
			return;
		}

		if (LicenseManager2.getInstance().getEdition() < 2
				|| LicenseManager2.getInstance().isUnlimitedUsers()) {
			return;
		}

		if (System.getProperty("", "").equals(LoggingBundle.getString(""))) {
			return;
		}

		int limitedTo = LicenseManager2.getInstance().getUserLimit();

		/* Now, let's actually count the number of recipients in the system */
		int count = RecipientCollector.getInstance().countRecipients();

		if (limitedTo < count) {
			// There are too many users in the system
			String msg = String.format(
					"", count, limitedTo);
			AdminMailer.getInstance().sendSimpleMail(
					"", msg);
		}
		return;
	}

	protected void sendScheduledReport() {
		try {
			// Send at most once every 23 hours
			if (m_lastCheckTime + 82800000L > System.currentTimeMillis()) {
				return;
			}

			if (LicenseManager2.getInstance().getExpiryTime() + 2592000000L < System
					.currentTimeMillis()) {
				return;
			}

			if (LicenseManager2.getInstance().isLicensed() == false) {
				return;
			}

			if (LicenseManager2.getInstance().isProEdition() == false) {
				return;
			}

			String msg = AlertDispatcher.buildReportHeader() + REPORT_MESSAGE;
			new AlertDispatcher().sendMessage(
					REPORT_KEY, msg);

			m_lastCheckTime = System.currentTimeMillis();
		} catch (Throwable t) {
		}
	}

	/**
	 * Method responsible for retrieving the path to a collection for a
	 * specific date
	 */
	private String buildDatedFilePathForDate(int profileId, Date date) {
		String base = ReportsManager.getBaseDirectory();

		File dir = new File(base);
		if (dir.exists() == false) {
			boolean status;
			status = dir.mkdir();

			if (!status) {
				// Error creating the directory
				LoggingFW.log(40000, this, LoggingBundle.getString(""));
				return EMPTY_STRING;
			}
		}
		StringBuffer path = new StringBuffer(16);
		path.append(base).append(TGlob.FILE_SEP);
		path.append(profileId).append(EMPTY_STRING).append(
				TGlob.calculateDateString(date)).append(LoggingBundle.getString(""));
		LoggingFW.log(10000, this, LoggingBundle.getString("") + profileId
				+ LoggingBundle.getString("") + path.toString());
		return path.toString();
	}

	private void refreshLicenseState() {
		if (!LicenseManager2.getInstance().isBrandingEnabled()) {
			BrandingSettings.getInstance().reset();
		}
	}

	/**
	 * Always returns null.
	 */
	public Holder getHolder() {
		return null;
	}

	private List<HistoricCountHolder> loadDailyCounts(java.sql.Date start, java.sql.Date end,
			int profileId, int sortOrder) {
		// List to hold the results from the query
		List<HistoricCountHolder> list = new ArrayList<HistoricCountHolder>();

		Connection connection;
		try {
			connection = ConnectionPool.getInstance().getConnection();
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return null;
		}

		try {
			/* Query the records between the dates */
			DbCursor cursor = new DbCursor(connection);
			int count = cursor
					.query(LoggingBundle.getString("") + start.toString()
							+ LoggingBundle.getString("") + end.toString()
							+ LoggingBundle.getString("") + profileId);
			if (count > 0) {
				do {
					HistoricCountHolder holder = new HistoricCountHolder();
					ExREPORTS record = cursor.getCurrent();
					holder.setGoodCount(record.getGOOD());
					holder.setPossibleSpamCount(record.getPOSSJUNK());
					holder.setSpamCount(record.getJUNK());
					holder.setReportDate(record.getREPORTDATE());
					holder.setSortOrder(sortOrder);
					list.add(holder);
				} while (cursor.moveNext());
			}
		} catch (Exception e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		} finally {
			ConnectionPool.getInstance().release(connection);
		}
		Collections.sort(list);
		return list;
	}

	/**
	 * Inserts the counts of every report file in the base directory into the
	 * database
	 * 
	 * @param connection
	 * @throws SQLException
	 */
	private void importReportFiles(Connection connection)
			throws SQLException {

		String dirPath = ReportsManager.getBaseDirectory();
		File dir = new File(dirPath);
		if (dir.exists() == false || !dir.isDirectory()) {
			return;
		}

		PatternFileFilter filter = new PatternFileFilter();
		filter.addInclude(LoggingBundle.getString(""));

		File[] list = dir.listFiles(filter);
		for (int i = 0; i < list.length; i++) {
			ReportCollector report = null;
			report = loadCollectorFromPath(list[i].getAbsolutePath());
			if (report == null) {
				// Probably corrupt
				LoggingFW.log(20000, this, LoggingBundle
						.getString("")
						+ list[i].getName());
				continue;
			}

			ExREPORTS record = new ExREPORTS(connection);
			record.setDATEADDED(new Timestamp(System.currentTimeMillis()));
			record.setGOOD(report.getGoodCount());
			record.setJUNK(report.getSpamCount());
			record.setPOSSJUNK(report.getPossibleSpamCount());
			record.setPROFILEID(report.getProfileId());

			try {
				Date d = parseDateFromFileName(list[i]);
				record.setREPORTDATE(new java.sql.Date(d.getTime()));
				record.insert();
			} catch (InvalidInputException e) {
				LoggingFW.log(40000, this,
						LoggingBundle.getString("")
								+ list[i].getName()
								+LoggingBundle.getString(""));
				continue;
			}
		}
	}

	/**
	 * Method to load today's collector from disk
	 * 
	 * @param profileId
	 *            Profile ID
	 * 
	 */
	private ReportCollector loadCollector(int profileId) {

		/*
		 * A cluster slave does not load the collectors from the disk
		 */
		if (AppConfig.getInstance().isClusterSlaveEnabledOld()) {
			return new ReportCollector(profileId);
		}

		String fileName = buildCollectorPath(profileId, TGlob
				.calculateDateString());
		File f = new File(fileName);
		if (f.exists()) {
			f = null;
			try {
				ReportCollector collector = readCollector(new File(fileName));
				collector.registerWithCacheManager();
				return collector;
			} catch (IOException e) {
				LoggingFW.log(40000, this, LoggingBundle
						.getString("")
						+ e.getMessage());
			} catch (ClassNotFoundException e) {
				LoggingFW.log(40000, this, LoggingBundle
						.getString("")
						+ e.getMessage());
			}
			// file exists but had problems reading it, return a blank collector
			return new ReportCollector(profileId);
		}

		// Create fresh collector
		f = null;
		return new ReportCollector(profileId);
	}

	private void runDmarcCheck() {
		try {
			DmarcStatusChecker d = new DmarcStatusChecker();
			d.check();
		} catch (Throwable t) {
			LoggingFW.log(40000, this, LoggingBundle.getString("")
					+ t.getMessage());
		}
	}

	/**
	 * Singleton
	 */
	private ReportsManager() {
		this.collectorsByProfile = new Hashtable<Integer, ReportCollector>(5);
		this.startTime = System.currentTimeMillis();

		if (AppConfig.getInstance().isClusterSlaveEnabledOld()) {
			TaskScheduler.getInstance().addTask(this);
		}

		/* Start the runner thread for the daily tasks */
		if (System.getProperty(LoggingBundle.getString(""), "").equalsIgnoreCase(
				EMPTY_STRING)) {
			startRunnerThread();
		}
	}

	/**
	 * Method responsible for reading a serialized collector from disk and
	 * returning it
	 * 
	 * @param report
	 *            File to read
	 */
	public ReportCollector readCollector(File report) throws IOException,
			ClassNotFoundException {
		return (ReportCollector) TGlob.deserializeObjectFromFile(false,
				report.getPath());
	}

	/**
	 * Sends a notice to the administrator while the renewal window is open.
	 */
	public void sendExpiryNotice() {
		long lastDayToAct = TGlob.daysDifference(new Date(),
				LicenseManager2.getInstance().getExpiryDate());
		RenewalManager m = new RenewalManager();

		boolean free = LicenseManager2.getInstance().isProEdition() && lastDayToAct > 0
		&& lastDayToAct <= 5;
		boolean demo = m.isRenewalWindowOpen(false) && lastDayToAct > 0;
		boolean autoRenew = m.isAutoRenewEnabled();

		if (!autoRenew && ClusterManager.getInstance().getRole() != ClusterManager.ClusterRole.CR_SLAVE) {
			String msg;
			if (demo) {
				msg = AlertDispatcher.buildReportHeader()
						+ String.format("",
								lastDayToAct);
				AdminMailer.getInstance().sendSimpleMail(
						"", msg);
			}
		}
	}

	/**
	 * Saves the collector data to a persistent location
	 * 
	 * @param collector
	 *            Collector to save as a file on disk
	 */
	public void saveCollector(ReportCollector collector, String date) {
		String fileName = buildCollectorPath(collector.getProfileId(), date);

		/* Do not store information for profiles 0 and 99 */
		if (collector.getProfileId() == 0
				|| collector.getProfileId() == 99) {
			return;
		}

		saveUniqueRecipients(collector, date);

		try {
			TGlob.serializeObjectToFile(false, collector, fileName);
		} catch (IOException e) {
			LoggingFW.log(40000, this, LoggingBundle.getString("")
					+ fileName + LoggingBundle.getString("")
					+ e.getMessage());
		}
	}

	/**
	 * Singleton
	 * 
	 * @return
	 */
	public static synchronized ReportsManager getInstance() {
		if (m_instance == null) {
			m_instance = new ReportsManager();
		}
		return m_instance;
	}

	public String padTwoDigits(int s) {
		String mm = new String(" " + s);
		mm = mm.trim();
		if (mm.length() == 1) {
			char m = mm.charAt(0);
			mm = "" + m;
		}
		return mm;
	}

	/**
	 * Method responsible for creating or removing the notification that
	 * requests a restart of the service.
	 * 
	 * @param flag
	 */
	public void setRestartNotification(boolean flag) {
		if (flag) {
			TGlob.saveToFile(ResourceBean.getRestartNotificationFile(),
					LoggingBundle.getString(""));
		} else {
			ResourceBean.getRestartNotificationFile().delete();
		}
	}

	/**
	 * Method return the date as year, month and day
	 * 
	 * @param daysToAdd
	 *            Number of days which might be a negative value or a positive
	 *            value
	 */
	private String getDateStringWithOffset(int daysToAdd) {
		StringBuffer dateStr = new StringBuffer(16);
		Calendar time = GregorianCalendar.getInstance();
		time.add(Calendar.DAY_OF_MONTH, daysToAdd);
		int yyyy = time.get(Calendar.YEAR);
		int mm = time.get(Calendar.MONTH) + 1;
		int dd = time.get(Calendar.DAY_OF_MONTH);
		dateStr.append(yyyy).append(padTwoDigits(mm)).append(padTwoDigits(dd));
		return dateStr.toString();
	}

	/**
	 * Method which is used by the auto-updater to send notification to the
	 * administrators once the install is complete
	 */
	private void sendAutoUpdateEmail() {
		Hashtable<String, String> holder = new Hashtable<String, String>(11);

		String fileName = AppConfig.getConfigPath() + LoggingBundle.getString("");

		holder.put(LoggingBundle.getString(""), BrandingSettings
				.getInstance().getProductName());

		File f = new File(fileName);
		if (!f.exists()) {
			/* Download the template */
			String urlAsStr = BrandingSettings.getInstance().getUpdateUrl()
					+ LoggingBundle.getString("");
			String data = UrlFetcher.fetchUrl(urlAsStr);
			if (data == null || data.length() <= 0) {
				LoggingFW.log(40000, this, LoggingBundle.getString("")
						+ BrandingSettings.getInstance().getProductName()
						+ LoggingBundle.getString(""));
				return;
			} else {
				TGlob.saveToFile(f, data);
			}
		}

		UpdateManager s = new UpdateManager();
		s.loadServerAddress();
		holder.put(LoggingBundle.getString(""), s.getServerAddress());

		String adminName = EMPTY_STRING;

		// === Extract the email address to send the update to ===
		String adminEmail = AppConfig.getInstance().getAdminEmail();
		String[] email = MailTool.parseAddresses(adminEmail);
		adminName = AppConfig.getInstance().getAdminEmailFirst();
		if (System.getProperty("") != null) {
			adminName = System.getProperty("");
		}
		if (email == null || email.length == 0) {
			LoggingFW.log(40000, this, LoggingBundle.getString("")
					+ adminEmail);
			return;
		}

		String msgArg = TGlob.includeFile(fileName, holder);
		MimeMessage mimeMsg = null;
		try {
			String authorName = LoggingBundle.getString("")
					+ BrandingSettings.getInstance().getProductName()
					+ LoggingBundle.getString("") + s.getPath("")
					+ LoggingBundle.getString("") + s.getRevision("")
					+ LoggingBundle.getString("")
					+ NetworkUtils.getHostName3();

			String senderEmail = email[0];
			String inReplyTo = EMPTY_STRING;
			String toAddr = BrandingSettings.getInstance().getProductName()
					+ LoggingBundle.getString("");
			boolean mailNow = true;
			boolean sendAsHTML = false;

			mimeMsg = MailTool.createMessage(EMPTY_STRING, msgArg,
					authorName, senderEmail, inReplyTo, EMPTY_STRING, toAddr,
					adminName, mailNow, sendAsHTML, null);

			MailMessage2 mailMessage = new MailMessage2(
					EmailAddressUtil.toBytes(mimeMsg));
			OutboundQueue router = OutboundQueue
					.getInstance();
			router.routeMessage(mailMessage, AppConfig.getInstance()
					.getAdminEmail(), true);

			// Mark that the email notice has been sent
			AppConfig.getInstance().setSendAutoUpdateNotification(false);
			AppConfig.getInstance().saveConfig();
		} catch (VelroniaException e1) {
			LoggingFW.log(40000, this, LoggingBundle.getString("")
					+ e1.getMessage());
		}
	}

	/**
	 * Returns the collector for a profile. If the report collector does not
	 * exist for the profile ID, or a reload is asked for, it is loaded from
	 * disk and added to the collector pool.
	 * 
	 * @param profileId
	 *            Profile Id
	 * @param reload
	 *            Pass TRUE to reload the collector from disk
	 */
	public ReportCollector getCollector(int profileId, boolean reload) {
		synchronized (lock) {
			ReportCollector collector = collectorsByProfile.get(new Integer(
					profileId));

			/*
			 * Either there is no collector or the cached collector needs to be
			 * re-loaded from the disk
			 */
			if (collector == null || reload) {
				collector = loadCollector(profileId);
				LoggingFW.log(10000, this, LoggingBundle
						.getString("")
						+ collector.getGoodCount());
				collectorsByProfile.put(new Integer(profileId), collector);
			}
			return collector;
		}
	}

	public String buildFilePath(int profileId, int days) {
		return buildDatedFilePath(profileId, days, LoggingBundle.getString(""));
	}

	/**
	 * @see com.velronia.commons.util.scheduler.ScheduledTask#runScheduledTask(boolean)
	 */
	@Override
	public void runScheduledTask(boolean shutdown) {
		if (shutdown) {
			return;
		}

		/* check memory pressure */
		trimCacheIfNeeded();

		/* Send collectors if this instance is a cluster slave */
		sendCollectorsToSlaves();
	}

	/**
	 * @see com.velronia.commons.util.scheduler.ScheduledTask#getScheduledTaskName()
	 */
	@Override
	public String getScheduledTaskName() {
		return LoggingBundle.getString("");
	}

	/**
	 * Returns the report collector for the date specified
	 * 
	 * @param profileId
	 *            Profile ID - Reports are stored by profile ID
	 * @param date
	 *            Date for which the report is being asked for.
	 */
	public ReportCollector getCollectorForDate(int profileId, Date date) {
		Calendar time = new GregorianCalendar();
		time.setTimeInMillis(System.currentTimeMillis());

		String fileName = buildDatedFilePathForDate(profileId, date);
		long midnight = TGlob.calculateMidnightTime();
		if (date.getTime() < midnight) {
			// It is from the past
			return loadCollectorFromPath(fileName);
		} else {
			return getCurrentCollector(profileId);
		}
	}

	/**
	 * Method to load the collector from disk
	 * 
	 * @param filePath
	 *            Absolute path to the data file
	 * @return ReportCollector
	 */
	public ReportCollector loadCollectorFromPath(String filePath) {
		if (filePath == null) {
			return null;
		}

		/*
		 * Older collectors may be held in memory; if so, return the cached
		 * collector
		 */
		if (collectorsByPath == null) {
			collectorsByPath = new Hashtable<String, ReportCollector>(11);
		}

		/* Is this data for today? */
		boolean forToday = false;
		if (filePath.indexOf(getDateStringWithOffset(0)) > 0) {
			// Data is for today: need to keep re-loading from disk
			forToday = true;
		}

		ReportCollector collector = collectorsByPath.get(filePath);
		if (collector != null) {
			if (forToday) {
				collectorsByPath.remove(filePath);
			} else {
				return collector;
			}
		}

		File f = new File(filePath);
		if (f.exists()) {
			f = null;
			try {
				collector = readCollector(new File(filePath));

				// Cache only older reports
				if (AppConfig.getInstance().isRetainOlderReportsInMemory()
						&& !forToday) {
					collectorsByPath.put(filePath, collector);
				}
				return collector;
			} catch (IOException e) {
				LoggingFW.log(40000, this, LoggingBundle
						.getString("")
						+ filePath
						+ LoggingBundle.getString("")
						+ e.getMessage());
				return null;
			} catch (ClassNotFoundException e) {
				LoggingFW.log(40000, this, LoggingBundle
						.getString("")
						+ filePath
						+ LoggingBundle.getString("")
						+ e.getMessage());
				return null;
			}
		}
		f = null;

		return null;
	}

	/**
	 * Schedules a job that runs on Sundays, an hour after being started
	 */
	private void scheduleMonthlyJob() {
		try {
			if (AppConfig.getInstance().getServerType() == 2) {
				return;
			}

			/* Check if today is Sunday */
			Calendar cal = GregorianCalendar.getInstance();
			cal.setTimeInMillis(System.currentTimeMillis());
			if (cal.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
				return;
			}

			if (System.getProperty("", "")
					.equals("")) {
				return;
			}

			Runnable r = new Runnable() {
				/**
				 * @see java.lang.Runnable#run()
				 */
				@Override
				public void run() {
					/* Sleep for an hour before starting */
					TGlob.sleep(3600000);

					long diff = System.currentTimeMillis();

					LoggingFW
							.log(20000,
									this,
									LoggingBundle.getString(""));

					UserRepository.getInstance().flushAllFolders();
					LoggingFW.log(20000, this, LoggingBundle
							.getString("")
							+ TGlob.formatTimeWithUnits(System
									.currentTimeMillis()
									- diff));
				}
			};

			Thread t = new Thread(r);
			t.start();
		} catch (Throwable t) {
			LoggingFW.log(40000, this, LoggingBundle.getString("")
					+ t.getMessage());
		}
	}

	/**
	 * The base folder where the report files are stored.
	 * 
	 * @return Base path where the report files are stored
	 */
	public static String getBaseDirectory() {
		return System.getProperty("", LoggingBundle.getString(""));
	}

	/**
	 * Retrieve statistics for a recipient for the past days and today
	 * 
	 * @param profileId
	 *            ProfileId for which the report is being asked for
	 * @param recipient
	 *            Email address of the recipient
	 * @return
	 */
	public Hashtable<String, Double> getRecipientCounts(int profileId,
			String recipient) {
		ReportCollector collector;
		int day;
		int good = 0, possible = 0, junk = 0;
		long initialized = 0;
		/* Retrieve the recipient data of the previous days */
		for (day = 1; day < 3; day++) {

			collector = loadCollectorFromPath(buildFilePath(profileId,
					(0 - day)));
			if (collector != null) {
				good += collector.getEmailCountForARecipient(recipient,
						1);
				possible += collector.getEmailCountForARecipient(recipient,
						0);
				junk += collector.getEmailCountForARecipient(recipient,
						2);

				initialized = collector.reportCreationTime;

			}

		}

		/*
		 * Get today's reports from the current collector
		 */
		collector = getCurrentCollector(profileId);

		if (collector != null) {
			good += collector.getEmailCountForARecipient(recipient,
					1);
			possible += collector.getEmailCountForARecipient(recipient,
					0);
			junk += collector.getEmailCountForARecipient(recipient,
					2);
		}

		/*
		 * This might not be set if there are no older collectors; use the
		 * current time then.
		 */
		if (initialized == 0) {
			Calendar cal = GregorianCalendar.getInstance();
			initialized = cal.getTimeInMillis();
		}

		Hashtable<String, Double> out = new Hashtable<String, Double>(7);
		out.put(new String(LoggingBundle.getString("")), new Double(good));
		out.put(new String(LoggingBundle.getString("")), new Double(
				possible));
		out.put(new String(LoggingBundle.getString("")), new Double(junk));
		out.put(new String(LoggingBundle.getString("")),
				new Double(initialized));

		return out;
	}

	/**
	 * @param year
	 * @param profileId
	 * @param sortOrder
	 * @return
	 */
	public List<HistoricCountHolder> loadMonthlySummaries(int year,
			int profileId, int sortOrder) {
		// List to hold the results from the query
		List<HistoricCountHolder> list = new ArrayList<HistoricCountHolder>();
		Connection connection;
		try {
			connection = ConnectionPool.getInstance().getConnection();
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return null;
		}

		try {
			/* Query the monthly summaries of the year and profile */

			DataRecords cursor = new DataRecords(connection);

			/* Build a where clause */
			StringBuffer where = new StringBuffer();
			where.append(LoggingBundle.getString("")).append(year);
			where.append(LoggingBundle.getString(""))
					.append(profileId);

			int count = cursor.loadWhere(where.toString());
			if (count > 0) {
				do {
					HistoricCountHolder holder = new HistoricCountHolder();
					ExREPORTSUMMARY record = cursor.getCurrent();

					holder.setGoodCount(record.getTOTALGOOD());
					holder.setPossibleSpamCount(record.getTOTALPOSSJUNK());
					holder.setSpamCount(record.getTOTALJUNK());
					Calendar c = GregorianCalendar.getInstance();
					c.set(Calendar.YEAR, year);
					c.set(Calendar.MONTH, record.getMM().intValue() - 1);
					c.set(Calendar.DAY_OF_MONTH, 1);
					holder.setReportDate(c.getTime());

					holder.setSortOrder(sortOrder);
					list.add(holder);
				} while (cursor.moveNext());
			}
		} catch (Exception e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		} finally {
			ConnectionPool.getInstance().release(connection);
		}
		Collections.sort(list);
		return list;
	}

	/**
	 * Method that returns a list of historic counts
	 * 
	 * @param daysToFetch
	 *            Number of days in the past to start from
	 * @param profileId
	 * @param sortOrder
	 * @return List <HistoricCountHolder>
	 */
	public List<HistoricCountHolder> loadRecentCounts(int daysToFetch,
			int profileId, int sortOrder) {
		GregorianCalendar cal = new GregorianCalendar();
		cal.add(Calendar.DATE, daysToFetch * -1);

		java.sql.Date start = new java.sql.Date(cal.getTimeInMillis());
		java.sql.Date end = new java.sql.Date(System.currentTimeMillis());
		return loadDailyCounts(start, end, profileId, sortOrder);
	}

	/**
	 * @param args
	 */
	public static void main(String[] args) {
		ReportsManager manager = ReportsManager.getInstance();
		manager.getCollector(1, false);

		manager
				.saveCollectors(false, TGlob.calculateDateString());
	}

	/**
	 * Saves all collectors, optionally clearing unnecessary data first
	 * 
	 */
	public synchronized void saveCollectors(boolean resetData, String date) {
		if (AppConfig.getInstance().isClusterSlaveEnabledOld()
				&& SlaveFacade.getInstance().isMasterAlive()) {
			// No need to do this... the master is alive
			return;
		}

		for (Iterator<ReportCollector> iter = collectorsByProfile.values()
				.iterator(); iter.hasNext();) {
			Object collector = iter.next();
			// Save it
			if (resetData) {
				LoggingFW.log(20000, this,
						LoggingBundle.getString(""));
				((ReportCollector) collector).clearUncessaryData();
			}
			saveCollector((ReportCollector) collector, date);
		}
	}

	/**
	 * Returns the number of records for each day of the month specified. Month
	 * value is a natural number. Jan is 01
	 * 
	 * @param year
	 *            Year in YYYY format
	 * @param month
	 *            Month - 01 is January, 02 is February and so on
	 * @param profileId
	 *            Profile ID for which the report is being asked for
	 * @param sortOrder
	 * @return List <HistoricCountHolder>
	 */
	public List<HistoricCountHolder> loadMonthCounts(int year, int month,
			int profileId, int sortOrder) {
		Calendar cal = GregorianCalendar.getInstance();

		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month - 1);
		/* Day of the month == 1 indicates start of the month */
		cal.set(Calendar.DAY_OF_MONTH, 1);
		java.sql.Date start = new java.sql.Date(cal.getTimeInMillis());
		LoggingFW.log(10000, this, LoggingBundle
				.getString("")
				+ cal.getTime().toString());

		/* Now, add one month and then go back to a day in the prior month */
		cal.add(Calendar.MONTH, 1);
		LoggingFW.log(10000, this, LoggingBundle
				.getString("")
				+ cal.getTime().toString());

		cal.add(Calendar.DAY_OF_MONTH, -1);
		LoggingFW.log(10000, this, LoggingBundle
				.getString("")
				+ cal.getTime().toString());

		java.sql.Date end = new java.sql.Date(cal.getTimeInMillis());
		return loadDailyCounts(start, end, profileId, sortOrder);
	}

	/**
	 * Merges the given collector into the current collector of its profile
	 * 
	 * @param collector
	 *            ReportCollector
	 * @return boolean
	 */
	public boolean mergeCollector2(ReportCollector collector) {
		if (collector == null) {
			LoggingFW.log(40000, this, LoggingBundle
					.getString(""),
					new Throwable());
			return false;
		}

		ReportCollector currentCollector = getCurrentCollector(collector
				.getProfileId());
		currentCollector.mergeCollector(collector, false);
		return false;
	}

	/**
	 * Send status emails
	 * 
	 */
	public void sendStatusEmails() {
		if (AppConfig.getInstance().isClusterSlaveEnabledOld()) {
			return; // this is a slave - don't do anything
		}
		// Process collectors
		for (Enumeration e = this.collectorsByProfile.elements(); e
				.hasMoreElements();) {
			ReportCollector c = (ReportCollector) e.nextElement();
			// Send Status Email
			c.sendStatusEmail();
		}
	}

	/**
	 * Method responsible for remembering the unique recipients that were
	 * received for the date.
	 * 
	 * @param collector
	 *            Report collector holding details
	 * @param date
	 *            Date for which the report is being persisted
	 */
	public void saveUniqueRecipients(ReportCollector collector, String date) {
		String path = buildReportFilePath(collector.getProfileId(), date, "");
		collector.saveUniqueRecipientsToFile(path);
	}

	/**
	 * Method responsible for building an absolute path to the collector file
	 * 
	 * @param profileId
	 *            ProfileId
	 * @param date
	 *            Date for which the report needs to be saved
	 * @return String
	 */
	public String buildCollectorPath(int profileId, String date) {
		return buildReportFilePath(profileId, date, LoggingBundle.getString(""));
	}
}
