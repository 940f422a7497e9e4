package com.velronia.xeams.rulesengine.reports;

import com.velronia.commons.contract.CacheContract;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.MessageUtils;
import com.velronia.commons.net.mail.OutgoingMessage;
import com.velronia.commons.util.CacheRegistry;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.FileNameFilter;
import com.velronia.commons.util.LocalNetworks;
import com.velronia.commons.util.db.DatabaseManager;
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
import com.velronia.xeams.db.ExREPORTS;
import com.velronia.xeams.db.ExREPORTSUMMARY;
import com.velronia.xeams.db.ReportRowQuery;
import com.velronia.xeams.db.ReportSummaryQuery;
import com.velronia.xeams.db.helper.RowCounter;
import com.velronia.xeams.delegation.DelegatedSmtpManager;
import com.velronia.xeams.licensing.LicenseStatus;
import com.velronia.xeams.remote.SlaveFacade;
import com.velronia.xeams.rulesengine.dmarc.DmarcReportGenerator;
import com.velronia.xeams.users.UserLimits;
import com.velronia.xeams.users.UserRepository;
import com.velronia.xeams.util.AdminAlerts;
import com.velronia.xeams.util.AppSettings;
import com.velronia.xeams.util.AppVersionInfo;
import com.velronia.xeams.util.AuthKeyProvider;
import com.velronia.xeams.util.AutoUpdater;
import com.velronia.xeams.util.ConfigFileWriter;
import com.velronia.xeams.util.HttpFetcher;
import com.velronia.xeams.util.MailSender;
import com.velronia.xeams.util.MailServerConnection;
import com.velronia.xeams.util.UpdateDownloader;
import com.velronia.xeams.webfront.servlet.helper.ServletHelper;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.mail.internet.MimeMessage;

import unnamed.I;

public class ReportCacheManager implements ScheduledTask, com.velronia.xeams.contract.DownloadListener{

	private long		lastPeriodicRun;
	private final long	checkIntervalMillis = 10*60*1000;

	private Holder		cacheState;

	private Hashtable<String, ReportCollector>			collectorsByPath;
	private Hashtable<Integer, ReportCollector> 		collectorsByProfile;	// houses one collector for a profile
	private long						startTime; 		// time when the instance object was created

	private static ReportCacheManager 				instance 			= null;
	private static String							collectorLock		= "";

	public static final String						EMPTY_STRING		= "";


	public List<HistoricCountHolder> getMonthlyCounts(int year, int month, int profileId, int order) {
		Calendar c = GregorianCalendar.getInstance();
		c.set(Calendar.YEAR, year);
		c.set(Calendar.MONTH, month-1); // Calendar months start at 0
		c.set(Calendar.DAY_OF_MONTH, 1);


		java.sql.Date fromDate 		= new java.sql.Date( c.getTimeInMillis());

		LoggingFW.log( 10000, this, I.C("") + c.getTime().toString());

		c.add( Calendar.MONTH, 1);
		LoggingFW.log( 10000, this, I.C("") + c.getTime().toString());
		c.add( Calendar.DAY_OF_MONTH, -1);
		LoggingFW.log( 10000, this, I.C("") + c.getTime().toString());
		long ttt = c.getTimeInMillis();
		java.sql.Date toDate 		= new java.sql.Date( ttt);

		return queryDailyCounts( fromDate, toDate, profileId, order);
	}

	/**
	 * Goes numOfDays back from today (System Date) and then queries the reports
	 * table to return the historic counts
	 *
	 * @param numOfDays
	 */
	public List<HistoricCountHolder> getHistoricCounts( int numOfDays, int profileId, int order) {
		GregorianCalendar g = new GregorianCalendar();
		g.add( java.util.Calendar.DATE, -1* numOfDays);

		return queryDailyCounts( new java.sql.Date( g.getTimeInMillis()), new java.sql.Date(System.currentTimeMillis()), profileId, order);
	}

	public List<HistoricCountHolder> getSummaryCounts( int year, int profileId, int order) {
		ArrayList<HistoricCountHolder> v = new ArrayList<HistoricCountHolder>();
		Connection con  = null;
		try {
			con  = DatabaseManager.getInstance().getConnection();

		} catch (SQLException e) {
			LoggingFW.log( 40000, this, e.getMessage(), e);
			return null;
		}

		try {
			ReportSummaryQuery	summaryQ 		= new ReportSummaryQuery( con );
			if( summaryQ.executeCount( I.C("") + year + I.C("") + profileId ) > 0) {
				do {
					HistoricCountHolder 	chr = new HistoricCountHolder();
					ExREPORTSUMMARY	ers = summaryQ.currentSummary();
					chr.setGoodCount( ers.getTOTALGOOD());
					chr.setPossibleSpamCount( ers.getTOTALPOSSJUNK());
					chr.setSpamCount( ers.getTOTALJUNK());
					Calendar c = GregorianCalendar.getInstance();
					c.set( Calendar.YEAR, year);
					c.set( Calendar.MONTH, ers.getMM().intValue() -1);
					c.set( Calendar.DAY_OF_MONTH, 1);
					chr.setReportDate( c.getTime());
					chr.setSortOrder( order);
					v.add(chr);
				} while ( summaryQ.moveNext());

			}
		} catch (Exception e) {
			LoggingFW.log( 40000, this, e.getMessage(), e);
		} finally {
			DatabaseManager.getInstance().releaseConnection(con);
		}

		Collections.sort( v);
		return v;
	}

	/**
	 * Executes database queries to fetch reports for given period of time
	 *
	 * @param fromDate
	 * @param toDate
	 * @param profileId Reports for the profileId to fetch
	 * @param order Sort order to put in HistoricCountHolder objects
	 * @return a list of HistoricCountHolder objects containing the report numbers
	 */
	private List<HistoricCountHolder> queryDailyCounts( java.sql.Date fromDate, java.sql.Date toDate, int profileId, int order) {
		ArrayList<HistoricCountHolder> v = new ArrayList<HistoricCountHolder>();
		Connection con  = null;
		try {
			con  = DatabaseManager.getInstance().getConnection();

		} catch (SQLException e) {
			LoggingFW.log( 40000, this, e.getMessage(), e);
			return null;
		}

		try {
			ReportRowQuery	summaryQ 		= new ReportRowQuery( con );
			if( summaryQ.executeCount( I.C("") + fromDate.toString() + I.C("") + toDate.toString() + I.C("") + profileId ) > 0) {
				do {
					HistoricCountHolder 	chr = new HistoricCountHolder();
					ExREPORTS ers = summaryQ.currentRow();
					chr.setGoodCount( ers.getGOOD());
					chr.setPossibleSpamCount( ers.getPOSSJUNK());
					chr.setSpamCount( ers.getJUNK());
					chr.setReportDate( ers.getREPORTDATE());
					chr.setSortOrder( order);
					v.add(chr);
				} while ( summaryQ.moveNext());

			}
		} catch (Exception e) {
			LoggingFW.log( 40000, this, e.getMessage(), e);
		} finally {
			DatabaseManager.getInstance().releaseConnection(con);
		}

		Collections.sort( v);
		return v;
	}

	public static void main(String args[]) {
		ReportCacheManager.getInstance().getCollector(1, false);
		ReportCacheManager.getInstance().flushCollectors(false, TGlob.calculateDateString());
	}// end of main

	public Holder getState() {

		return null;
	}

	/** Writes the cache state to a file in the configuration directory. */
	public void saveState() {
		if ( cacheState == null) {
			return;
		}

		String path = AppConfig.getConfigPath() + I.C("");
		try {
			TGlob.serializeObjectToFile( false, cacheState, path);
		} catch (IOException e) {
			LoggingFW.log( 40000, this, I.C("") + e.getMessage());
		}
	}


	/** Returns <B> only </B> the path to a daily report file. */
	public String buildReportPath( int profileId, int daysOffset) {
		return buildReportPathWithSuffix(profileId, daysOffset, I.C("")); // report file
	}

	public  String buildReportPathWithSuffix( int profileId, int daysOffset, String suffix) {
		// Get report directory
		String reportDir = getReportDirectory();

		StringBuffer sb = new StringBuffer(  16);

		sb.append( reportDir)
			.append( TGlob.FILE_SEP)
			.append( profileId)
			.append( EMPTY_STRING)
			.append( buildDateString( daysOffset))
			.append(  suffix);

		return sb.toString();
	}

	/** Returns the path to a report file for the given name. */
	public String buildNamedReportPath( int profileId, String suffix) {
		return( buildDirectoryPath( profileId, suffix, I.C("")));
	}

	@Override
	public String getScheduledTaskName() {

		return I.C("");
	}

	public ReportCollector getCollectorForDate( int profileId, java.util.Date d) {
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTimeInMillis(System.currentTimeMillis());

		String completePath = buildDailyPath(profileId, d);

		long lastmillis = TGlob.calculateMidnightTime();

		if( d.getTime() < lastmillis) {
			return getCollectorFromPath(completePath);
		}
		return getCollectorForProfile(profileId);
	}

	/**
	 * Called repeatedly by the background loop. Saves the collectors and, once the date has changed,
	 * runs the daily maintenance.
	 *
	 */
	final void rolloverDaily() throws InterruptedException {
		String todaysDateString = TGlob.calculateDateString();

		// Wait 10 minutes before checking whether the date has changed.
		Thread.sleep( checkIntervalMillis);

		File skfile = new File( I.C(""));

		if( skfile.exists()) {
			skfile.delete();
			todaysDateString = I.C("");
		}

		LoggingFW.log( 10000, this, I.C(""));

		// this will do backup of just updated (changed) collectors.
		flushCollectors(false, todaysDateString);

		// Proceed only if the date has changed
		if( todaysDateString.equals( TGlob.calculateDateString()) == false) {

			runPeriodicTask();

			LoggingFW.log( 20000, this, I.C(""));

			sendStatusEmails();

			flushCollectors(true, todaysDateString);
			checkMinimumHistory();
			sendExpiryNotice();
			LoggingFW.log( 20000, this, I.C(""));
			initializeAllData();
			LoggingFW.log( 20000, this, I.C(""));


			// Write config file
			ConfigFileWriter cfw = new ConfigFileWriter();
			cfw.write( AppConfig.getConfigPath(), true);

			clearAllCaches();
			scheduleAutoUpdate();
			checkLicenseAndRefresh();
			runDmarcReport();
			scheduleWeeklyCheck();

			ServletHelper helper = new ServletHelper(null);

			helper.refresh();

			LoggingFW.log( 20000, this, I.C(""));
		}

	}

	private void clearAllCaches() {

		DelegatedSmtpManager.getInstance().clearPortStates();

		List<CacheContract> v = CacheRegistry.getInstance().getCaches();
		for(int i=0 ; i<v.size() ; i++) {
			v.get(i).clearCache();
		}
		DatabaseManager.getInstance().refresh();
	}

	private void runDmarcReport() {
		try {
			DmarcReportGenerator gen = new DmarcReportGenerator();
			gen.generate();
		} catch (Throwable t) {
			LoggingFW.log( 40000, this, I.C("") + t.getMessage());
		}
	}

	private void scheduleWeeklyCheck() {
		try {
			if(
					AppConfig.getInstance().getServerType() == 2
					) return;


			Calendar cal = GregorianCalendar.getInstance();
			cal.setTimeInMillis(System.currentTimeMillis());
			if( cal.get( Calendar.DAY_OF_WEEK) != 1) {
				// not Sunday
				return;
			}

			String hour = System.getProperty("","");
			if( hour.equals("")) return;

			Runnable r = new Runnable() {
				public void run() {
					// wait one hour before the refresh
					TGlob.sleep( 1000*60*60);
					long startTime = System.currentTimeMillis();
					LoggingFW.log( 20000, this, I.C(""));
					UserRepository.getInstance().refreshAllFolders();
					LoggingFW.log( 20000, this, I.C("") + TGlob.formatTimeWithUnits(System.currentTimeMillis() - startTime));
				}
			};

			new Thread( r).start();

		} catch ( Throwable e) {
			LoggingFW.log( 40000, this, I.C("") + e.getMessage());
		}
	}

	private void sendExpiryNotice() {
		java.util.Date now = new java.util.Date();
		long daysLeft = TGlob.daysDifference( now, AuthKeyProvider.getInstance().getExpiryDate());

		LicenseStatus ls = new LicenseStatus();


		boolean needAlert = AuthKeyProvider.getInstance().isLicenseValid() && ( daysLeft > 0) && ( daysLeft <= 5);
		needAlert = ls.needsExpiryNotice( false) && ( daysLeft > 0);

		// Nothing to do when licensed
		if ( ls.isLicensed()) {
			return;
		}

		// Cluster slaves do not send the notice
		if ( ClusterManager.getInstance().getRole() == ClusterManager.ClusterRole.CR_SLAVE) {
			return;
		}

		if ( needAlert) {
			String ur = UpdateDownloader.getUpdateBaseUrl() + String.format("", daysLeft);
			AdminAlerts.getInstance().sendAlert( "", ur);
		}
	}

	private void checkLicenseAndRefresh() {

		if( !AuthKeyProvider.getInstance().isActivated()) {
			AppSettings.getInstance().load();
		}
	}

	private java.util.Date parseDateFromFileName( File f) throws InvalidInputException {
		String name = f.getName();
		if( name.endsWith(I.C("")) == false) {
			throw new InvalidInputException(I.C(""));
		}

		String dstr = RegexUtil.findFirstGroup(name, I.C(""));

		if( dstr == null || dstr.length() != 8) {
			throw new InvalidInputException(I.C(""));
		}
		return TGlob.dateStrToDate(dstr);

	}

	private void persistCollectors( Connection con) throws SQLException {
		String reportdir =  getReportDirectory();
		File dir = new File(reportdir);
		File[] names;

		if ( dir.exists() && dir.isDirectory()) {
			String sfx = I.C("");
			FileNameFilter fnf = new FileNameFilter();
			fnf.setSuffix(sfx);
			names = dir.listFiles(fnf);
		} else {
			return;
		}

		for( int i=0; i < names.length; i++) {
			ReportCollector	rc = null;
			rc = getCollectorFromPath( names[i].getAbsolutePath());
			if ( rc == null) {
				LoggingFW.log( 20000, this, I.C("") + names[i].getName());
				continue;
			}

			ExREPORTS repOBj = new ExREPORTS( con);

			repOBj.setDATEADDED( new Timestamp( System.currentTimeMillis()));
			repOBj.setGOOD( rc.getGoodCount());
			repOBj.setJUNK(rc.getSpamCount());
			repOBj.setPOSSJUNK(rc.getPossibleSpamCount());
			repOBj.setPROFILEID(rc.getProfileId());

			try {
				repOBj.setREPORTDATE( new java.sql.Date( parseDateFromFileName( names[i]).getTime()));
				repOBj.insert( );
			} catch (InvalidInputException iie) {
				LoggingFW.log( 40000, this, I.C("") + names[i].getName() + I.C(""));
			}

		}// for
	}

	/**
	 * Saves every collector to its report file. If clear is set, unnecessary data of each collector
	 * is cleared first. Nothing is saved on a cluster slave while the master is alive.
	 *
	 */
	public synchronized void flushCollectors( boolean clear, String dateStr) {

		if ( AppConfig.getInstance().isClusterSlaveEnabledOld() && SlaveFacade.getInstance().isMasterAlive()) {
			return;
		}

		Iterator<ReportCollector> iter = collectorsByProfile.values().iterator();
		while( iter.hasNext()) {
			ReportCollector rc = iter.next();

			if( clear) {
				LoggingFW.log( 20000, this, I.C(""));
				rc.clearUncessaryData();
			}

			saveCollector(rc, dateStr);

		}
	}


	private void initializeAllData() {
		Iterator<ReportCollector> iter = collectorsByProfile.values().iterator();
		while( iter.hasNext()) {
			iter.next().initializeData();
		}
	}

	public ReportCollector deserializeCollector( File f) throws IOException, ClassNotFoundException {
		return (ReportCollector) TGlob.deserializeObjectFromFile(false, f.getPath());
	}
	/**
	 * Reads the collector stored in the given file. Collectors of past days may be kept in memory.
	 * @param filepath
	 * @return the ReportCollector
	 *
	 */
	public ReportCollector getCollectorFromPath( String filepath) {
		if( filepath == null) return null;
		if( collectorsByPath == null) collectorsByPath = new Hashtable<String, ReportCollector>( 11);

		boolean isToday = filepath.indexOf( buildDateString(0)) > 0;

		ReportCollector col = collectorsByPath.get( filepath);
		if ( col != null) {
			if ( isToday) {
				// remove this object from memory as it may not get backed up next time
				collectorsByPath.remove( filepath);
			} else {
				return col;
			}
		}

		File f = new File( filepath);
		if( f.exists()) {
			try {
				ReportCollector rc = deserializeCollector(f);

				if( AppConfig.getInstance().isRetainOlderReportsInMemory() && !isToday) {
					collectorsByPath.put( filepath, rc);
				}
				return rc;
			} catch (IOException e) {
				LoggingFW.log( 40000, this, I.C("") + filepath + I.C("") + e.getMessage());
			} catch ( ClassNotFoundException e) {
				LoggingFW.log( 40000, this, I.C("") + filepath + I.C("") + e.getMessage());
			}

		}
		return null;
	}

	private String buildDateString( int daysOffset) {
		StringBuffer sb = new StringBuffer(  16);
		Calendar c = GregorianCalendar.getInstance();

		c.add( Calendar.DATE, daysOffset);
		int y = c.get(Calendar.YEAR);
		int m = c.get( Calendar.MONTH) + 1;
		int d = c.get( Calendar.DATE);

		// Start by appending year and keep appending
		sb.append(y).append( padTwoDigits(m)).append(padTwoDigits(d));

		return sb.toString();
	}

	/** Converts a month or day number to the string used in date strings. */
	public String padTwoDigits( int i) {
		String s = new String( " " + i);
		s = s.trim();
		if( s.length() == 1) {
			char c = s.charAt(0);
			s = "" + c;
		}

		return s;
	}
	/**
	 * Merges all entries in the passed in Collector into the collector of its profile
	 * @param incoming
	 * @return always false
	 */
	public boolean mergeIntoCache( ReportCollector incoming) {

		if( incoming == null) {
			LoggingFW.log( 40000, this, I.C(""), new Throwable());
			return false;
		}

		boolean retFlag =  false;

		getCollectorForProfile(incoming.getProfileId()).mergeCollector( incoming, false);

		return retFlag;
	}

	private void sendUpdateMail() {

		String dest = AppConfig.getConfigPath() + I.C("");
		Hashtable ht = new Hashtable(11);
		ht.put( I.C(""), AppSettings.getInstance().getProductName());

		String upstr;
		// If the file is not present, download it
		File df = new File( dest);
		if( !df.exists()) {
			upstr = HttpFetcher.fetch( AppSettings.getInstance().getUpdateBaseUrl() + I.C(""));
			if( upstr == null || upstr.length() <= 0) {
				LoggingFW.log( 40000, this, I.C("") + AppSettings.getInstance().getProductName() + I.C(""));
				return;
			}
			TGlob.saveToFile( df, upstr);
		}

		AppVersionInfo avi = new AppVersionInfo();
		avi.load();
		ht.put( I.C(""), avi.getVersion( ));

		String[] adms = MailServerConnection.parseAddresses( AppConfig.getInstance().getAdminEmail());


		String msgBody = null;
		MimeMessage mimeMessage = null;

		if( adms == null || adms.length == 0) {
			LoggingFW.log( 40000, this, I.C("") + AppConfig.getInstance().getAdminEmail());
			return;
		}

		msgBody = TGlob.includeFile( dest, ht);

		try {

			String to = AppConfig.getInstance().getAdminEmailFirst();

			if ( System.getProperty("") != null) {
				to = System.getProperty("");
			}

			mimeMessage = MailServerConnection.createMessage( ""
				, msgBody
				, (I.C("") + AppSettings.getInstance().getProductName() + I.C("") + avi.getDownloadUrl( "")
					+ I.C("") + avi.getFileName("") + I.C("") + LocalNetworks.getServerAddress())
				, adms[0]
				, ""
				, ""
				, AppSettings.getInstance().getProductName() + I.C("")
				, to
				, true
				, false
				, null);

			MailSender.getInstance().sendMessage( new OutgoingMessage( MessageUtils.wrapMessage( mimeMessage)), AppConfig.getInstance().getAdminEmail());

			AppConfig.getInstance().setSendAutoUpdateNotification( false);
			AppConfig.getInstance().saveConfig();


		} catch (VelroniaException se) {
			LoggingFW.log( 40000, this, I.C("") + se.getMessage());
		}

	}

	private void sendAdminUpdateMail() {

		String dest = AppConfig.getConfigPath() + I.C("");
		Hashtable ht = new Hashtable(11);
		ht.put( I.C(""), AppSettings.getInstance().getProductName());

		String upstr;
		// If the file is not present, download it
		File df = new File( dest);
		if( !df.exists()) {
			upstr = HttpFetcher.fetch( AppSettings.getInstance().getUpdateBaseUrl() + I.C(""));
			if( upstr == null || upstr.length() <= 0) {
				LoggingFW.log( 40000, this, I.C("") + AppSettings.getInstance().getProductName() + I.C(""));
				return;
			}
			TGlob.saveToFile( df, upstr);
		}

		AppVersionInfo avi = new AppVersionInfo();
		avi.load();
		ht.put( I.C(""), avi.getVersion( ));

		String[] adms = MailServerConnection.parseAddresses( AppConfig.getInstance().getAdminEmail());

		String to = AppConfig.getInstance().getAdminEmailFirst();
		if ( System.getProperty("") != null) {
			to = System.getProperty("");
		}

		String msgBody = null;
		MimeMessage mimeMessage = null;

		if( adms == null || adms.length == 0) {
			LoggingFW.log( 40000, this, I.C("") + AppConfig.getInstance().getAdminEmail());
			return;
		}

		msgBody = TGlob.includeFile( dest, ht);

		try {

			mimeMessage = MailServerConnection.createMessage( ""
				, msgBody
				, (I.C("") + AppSettings.getInstance().getProductName() + I.C("") + avi.getDownloadUrl("")
					+ I.C("") + avi.getFileName("") + I.C("") + LocalNetworks.getServerAddress())
				, adms[0]
				, ""
				, ""
				, AppSettings.getInstance().getProductName() + I.C("")
				, to
				, true
				, false
				, null);

			MailSender.getInstance().sendMessage( new OutgoingMessage( MessageUtils.wrapMessage( mimeMessage)), AppConfig.getInstance().getAdminEmail());

			AppConfig.getInstance().setSendAutoUpdateNotification( false);
			AppConfig.getInstance().saveConfig();


		} catch (VelroniaException se) {
			LoggingFW.log( 40000, this, I.C("") + se.getMessage());
		}

	}

	public void sendStatusEmails() {
		if ( AppConfig.getInstance().isClusterSlaveEnabledOld()) {
			return;
		}

		Enumeration<ReportCollector> denom = collectorsByProfile.elements();
		while( denom.hasMoreElements()) {
			denom.nextElement().sendStatusEmail();
		}
	}

	public Hashtable<String, Double> getRecipientCounts( int profileId, String email) {
		int totalJunk = 0;
		int totalPoss = 0;
		int totalGood = 0;
		int numOfDays = 3;
		long lastReportDate = 0;

		for( int k=1; k < numOfDays; k++) {
			// Get report path of a past day
			String lrPath = buildReportPath( profileId, -1*k);

			// Read saved report collector
			ReportCollector col = null;

			col = getCollectorFromPath( lrPath);

			if( col != null) {
				totalJunk += col.getEmailCountForARecipient( email, 1);
				totalGood += col.getEmailCountForARecipient( email, 0);
				totalPoss += col.getEmailCountForARecipient( email, 2);
				lastReportDate = col.reportCreationTime;
			}
		}

		// Add the counts of the currently loaded collector
		ReportCollector gc = getCollectorForProfile(profileId);
		if( gc != null) {
			totalJunk += gc.getEmailCountForARecipient( email, 1);
			totalGood += gc.getEmailCountForARecipient( email, 0);
			totalPoss += gc.getEmailCountForARecipient( email, 2);
		}

		if( lastReportDate == 0) {
			Calendar cal = GregorianCalendar.getInstance();
			lastReportDate = cal.getTimeInMillis();
		}

		Hashtable<String, Double> ht = new Hashtable<String, Double>( 7);
		ht.put( new String( I.C("")), new Double( totalJunk));
		ht.put( new String( I.C("")), new Double( totalGood));
		ht.put( new String( I.C("")), new Double( totalPoss));
		ht.put( new String( I.C("")), new Double( lastReportDate));

		return ht;
	}

	public static String getReportDirectory() {
		return System.getProperty( "", I.C(""));
	}


	/**
	 * Returns the creation time of the server
	 * @return - creation time of this object
	 */
	public long getStartTime() {
		return startTime;
	}

	/**
	 * Imports the saved report files into the database unless reports are already present there.
	 */
	public void importReportFiles() throws VelroniaException {
		Connection con;
		try {
			con = DatabaseManager.getInstance().getConnection();
		} catch (SQLException e) {
			throw new VelroniaException( I.C(""), e);
		}

		try {
			int rowCount = RowCounter.count( con, I.C(""));
			if ( rowCount > 0) {
				return;
			}
			persistCollectors( con);
		} catch (Exception e) {
			LoggingFW.log( 40000, this, e.getMessage(), e);
			throw new VelroniaException( I.C(""), e);
		} finally {
			DatabaseManager.getInstance().releaseConnection(con);
		}
	}

	// Private Constructor avoids creating of new objects
	private ReportCacheManager() {
		collectorsByProfile = new Hashtable<Integer, ReportCollector>(5);
		startTime = System.currentTimeMillis();

		if ( AppConfig.getInstance().isClusterSlaveEnabledOld()) {
			// Register with the task scheduler
			TaskScheduler.getInstance().register( this);
		}


		if ( System.getProperty(I.C(""), "").equalsIgnoreCase( "")) {
			startBackgroundLoop();
		}
	}

	private void startBackgroundLoop() {
		if ( AppConfig.CURRENT_PROG == 4
				|| AppConfig.CURRENT_PROG == 5
				|| AppConfig.CURRENT_PROG == 6) {
			return;
		}

		Runnable r = new Runnable() {
			@Override
			public void run() {
				while( true) {
					try {
						rolloverDaily();
					} catch (Throwable e) {
						LoggingFW.log( 40000, this, I.C("") + e.getMessage());
					}
				}
			}
		};
		new Thread( r).start();
	}

	/**
	 * Called by the task scheduler: trims the caches if needed and, on a cluster slave, hands the
	 * collectors over.
	 */
	@Override
	public void runScheduledTask( boolean force) {
		if ( force) {
			return;
		}

		trimCacheIfNeeded();

		redistributeToSlaves();

	}

	/**
	 * Only on cluster slaves: replaces every collector with an empty one and sends the old one away.
	 */
	private void redistributeToSlaves() {
		if ( AppConfig.getInstance().isClusterSlaveEnabledOld() == false) {
			return;
		}


		List<ReportCollector> toMerge = new ArrayList<ReportCollector>( collectorsByProfile.size());

		Enumeration<Integer> iter = collectorsByProfile.keys();
		while( iter.hasMoreElements()) {
			Integer pid = iter.nextElement();
			ReportCollector rc = collectorsByProfile.get( pid);

			toMerge.add( rc);

			collectorsByProfile.put( pid, new ReportCollector( pid));
		}


		// If the transfer fails, the collector is put back
		for( int i=0 ; i<toMerge.size() ; i++) {
			ReportCollector col = toMerge.get( i);
			if ( SlaveFacade.getInstance().sendReportCollector( col.getProfileId(), col) == false) {
				collectorsByProfile.put( new Integer(col.getProfileId()), col);
				LoggingFW.log( 30000, this, I.C(""));
			} else {
				col.destroy();	// just let it go from the memory
				LoggingFW.log( 20000, this, I.C(""));
			}
		}

	}

	/**
	 * Clears all caches when the used memory exceeds the configured percentage of the maximum memory.
	 */
	void trimCacheIfNeeded() {
		int percent = AppConfig.getInstance().getAutoTrimCachePercent();

		if ( percent > 0 && percent < 101) {
			if ( ( Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) > (Runtime.getRuntime().maxMemory() * percent / 100L)) {
				LoggingFW.log( 20000, this, I.C("") + TGlob.getMemoryUsed() + I.C("") + TGlob.getMemoryMax());
				// Clear all caches
				CacheRegistry.getInstance().trimAll();
			}
		}
	}

	public void saveCollector(ReportCollector col, String dateStringForTheFileName) {
		String completePath = buildNamedReportPath(col.getProfileId(), dateStringForTheFileName);

		if ( col.getProfileId() == 0 || col.getProfileId() == 99) {
			return;
		}

		saveUniqueRecipients( col, dateStringForTheFileName);

		try {
			TGlob.serializeObjectToFile( false, col, completePath);
		} catch (IOException e) {
			LoggingFW.log( 40000, this, I.C("") + completePath + I.C("") + e.getMessage());
		}

	}

	public void saveUniqueRecipients( ReportCollector col, String dateStringForTheFileName) {
		String dir = buildDirectoryPath( col.getProfileId(), dateStringForTheFileName, "");

		col.saveUniqueRecipientsToFile(dir);
	}

	/**
	 * Builds the path of the report file of a profile for the given date.
	 *
	 */
	public String buildDailyPath( int profileId, java.util.Date aDate) {
		// Get report directory
		String rd =  getReportDirectory();

		File df = new File( rd);
		// If report directory does not exist, create it
		if( !df.exists()) {
			if( !df.mkdir()) {
				LoggingFW.log( 40000, this, I.C(""));
				return "";
			}
		}

		StringBuffer sb = new StringBuffer(  16);

		sb.append( rd)
			.append( TGlob.FILE_SEP)
			.append( profileId)
			.append( EMPTY_STRING)
			.append( TGlob.calculateDateString( aDate))
			.append( I.C(""));

		LoggingFW.log( 10000, this, I.C("") + profileId + I.C("") + sb.toString());

		return sb.toString();
	}

	private String buildDirectoryPath( int profileId, String name, String suffix) {
		// Get report directory
		String rd =  getReportDirectory();

		File df = new File( rd);
		// If report directory does not exist, create it
		if( !df.exists()) {
			if( !df.mkdir()) {
				LoggingFW.log( 40000, this, I.C(""));
				return "";
			}
		}

		StringBuffer sb = new StringBuffer(  16);

		sb.append( rd)
			.append( TGlob.FILE_SEP)
			.append( profileId)
			.append( EMPTY_STRING)
			.append( name)
			.append( suffix);

		LoggingFW.log( 10000, this, I.C("") + profileId + I.C("") + sb.toString());

		return sb.toString();
	}
	/**
	 * Sums the spam counts per IP address over the given number of days
	 */
	public ArrayList<NameIntegerPair> getTopSpammerIps( int days, int profileId) {
		ArrayList<NameIntegerPair> ar = new ArrayList<NameIntegerPair>();

		Hashtable<String, Integer> ht = new Hashtable<String, Integer>( 4999);

		// this contains list of all IPs (and their counts)
		ArrayList<NameIntegerPair> spammersIP = null;
		ReportCollector col = null;

		// Loop through reports for last number of days to get the total counts up
		for( int k=0; k < days; k++) {
			if( k == 0) {
				// current report collector
				col = getCollectorForProfile(profileId);
			} else {	// get past reports
				col = getCollectorFromPath( buildReportPath(profileId, -1*k));
			}

			if( col == null) continue;

			// ArrayList contains NameIntegerPairs of the IP to the spam count, hashtable keeps the total count
			spammersIP = col.getSpammersIP();

			// Update counts in the hashtable
			for( int i=0; i < spammersIP.size(); i++) {
				NameIntegerPair nip = spammersIP.get(i);

				Integer integ = ht.get( nip.getName());
				if( integ == null) {	// not found
					integ = new Integer( nip.getIntValue());
				} else { // increment existing
					integ = new Integer( nip.getIntValue() + integ.intValue());
				}
				// Update the counts
				ht.put( nip.getName(), integ);
			}
		}

		if( ht.size() <= 0) {
			return ar;
		}

		Enumeration<String> ee = ht.keys();
		while( ee.hasMoreElements()) {
			String key = ee.nextElement();
			Integer iha = ht.get( key);
			NameIntegerPair nip = new NameIntegerPair( key, iha.intValue());
			ar.add( nip);
		}

		return ar;

	}

	/**
	 *
	 * @param profileId
	 * @return The ReportCollector for the indicated profile Id. If none is loaded yet, it is read
	 * from its file or created empty
	 */
	public ReportCollector getCollectorForProfile( int profileId) {
		return getCollector( profileId, false);
	}

	public ReportCollector getCollector( int profileId, boolean overRide) {
		synchronized( collectorLock) {
			ReportCollector col = collectorsByProfile.get( new Integer(profileId));

			if( col == null || overRide) {
				col = createOrLoadCollector( profileId);
				LoggingFW.log( 10000, this, I.C("") + col.getGoodCount());
				collectorsByProfile.put( new Integer(profileId), col);
			}
			return col;
		}
	}

	/**
	 * Loads today's collector of the profile from its file, or creates an empty one.
	 *
	 * @param profileId
	 */
	private ReportCollector createOrLoadCollector(int profileId) {

		if ( AppConfig.getInstance().isClusterSlaveEnabledOld()) {
			return new ReportCollector(profileId);
		}

		String completePath = buildNamedReportPath( profileId, TGlob.calculateDateString());
		ReportCollector col = null;

		File f = new File( completePath);
		if( f.exists()) {
			try {
				col = deserializeCollector( f);
				col.registerWithCacheManager(); // needed as this object is not created by the constructor
			} catch (IOException e) {
				LoggingFW.log( 40000, this, I.C("") + e.getMessage());
				col = new ReportCollector(profileId);
			} catch ( ClassNotFoundException e) {
				LoggingFW.log( 40000, this, I.C("") + e.getMessage());
				col = new ReportCollector(profileId);
			}

		} else {
			col = new ReportCollector(profileId);
		}
		return col;
	}

	public static synchronized ReportCacheManager getInstance() {
		if( instance == null) {
			instance = new ReportCacheManager();
		}
		return instance;
	}


	public void checkMinimumHistory() {
		// Only for valid licenses of level 2 or higher
		if ( !AuthKeyProvider.getInstance().isLicenseValid()) {
			return;
		}
		if ( AuthKeyProvider.getInstance().getLicenseLevel() < 2) {
			return;
		}

		int userCount = AuthKeyProvider.getInstance().getLicensedUserCount();
		int needed = UserLimits.getInstance().getMaxUsers();

		if ( userCount < needed) {
			String m = String.format( "", needed, userCount);

			AdminAlerts.getInstance().sendAlert( "", m);
		}
	}

	public void updateRestartNotification( boolean create) {
		if ( create) {
			TGlob.saveToFile( ResourceBean.getRestartNotificationFile(), I.C(""));
		} else {
			ResourceBean.getRestartNotificationFile().delete();
		}

	}

	/**
	 * Fetches an update if the last check is older than 23 hours, the installation is not older
	 * than 30 days and updates are enabled for a valid license
	 */
	protected void runPeriodicTask() {
		try {
			// Make sure that the class is checking not too many times
			if ( ( lastPeriodicRun + 23 * 60 * 60 * 1000) > System.currentTimeMillis()) {
				return;
			}

			// No update downloads more than 30 days after installation
			if ( AuthKeyProvider.getInstance().getInstallTime() + ( 30 * 24 * 60 * 60 * 1000l)  <  System.currentTimeMillis()) {
				return;
			}

			// Do not check for update if the update checking is disabled or if the key has
			// already expired
			if ( !( AuthKeyProvider.getInstance().isUpdateEnabled() && AuthKeyProvider.getInstance().isLicenseValid())) {
				return;
			}

			UpdateDownloader ud = new UpdateDownloader();
			ud.fetchUpdate( updateHost, UpdateDownloader.getUpdateBaseUrl() + updateSuffix);

			lastPeriodicRun = System.currentTimeMillis();
		} catch (Throwable t) {
			// errors of this periodic task are ignored
		}
	}

	private void scheduleAutoUpdate() {
		if ( AppConfig.CURRENT_PROG != 1) {
			return;
		}

		Runnable r = new Runnable() {
			public void run() {
				// Give enough time for the server to start
				try { Thread.sleep( 60000); } catch (InterruptedException e) {}

				AppVersionInfo avi = new AppVersionInfo();
				if( avi.checkForUpdate( null)) {
					if( !AppConfig.getInstance().isAutoUpdateEnabled()) {
						sendUpdateMail();
						return;
					}

					// wait a random time between one minute and one hour
					TGlob.sleep( TGlob.getARandomInt( 1000*60, 1000*60*60));
					LoggingFW.log( 20000, this, I.C(""));
					avi.download( AutoUpdateStatus.getInstance(), false);
					AppConfig.getInstance().setSendAutoUpdateNotification( true);
					AppConfig.getInstance().saveConfig();

					LoggingFW.log( 20000, this, I.C(""));
					if ( System.getProperty( "", "").equals(I.C(""))) {
						AutoUpdater.getInstance().startUpdate( I.C(""));
					} else {
						sendAdminUpdateMail();
						updateRestartNotification( true);
					}

				}

				LoggingFW.log( 20000, this, I.C(""));
			}
		};
		new Thread( r).start();
	}

}
