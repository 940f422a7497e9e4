/*
 * Static helpers that web pages call to read server state, branding, scheduler details and report
 * or graph data. Every method is static and hands off to singletons such as BrandingSettings,
 * ReportsManager, GraphHistory and TaskScheduler; the class keeps no mutable state of its own.
 * Many report and graph methods write into StringBuffers that the caller supplies. They build
 * parallel comma-separated lists, with labels in single quotes, and return how many entries were
 * written. Several branding getters take the HttpServletRequest and return fixed values instead of
 * the branded ones when isSuperUserSession is true, which happens when there is no valid license
 * or when the session's access level is AL_SUPER_USER.
 */
package com.velronia.xeams.bean;

import com.velronia.commons.contract.CacheContract;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.ipcountry.IpCountryLookup;
import com.velronia.commons.util.CacheRegistry;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.FileTail;
import com.velronia.commons.util.NetworkUtils;
import com.velronia.commons.util.PatternFileFilter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.IpAddress;
import com.velronia.commons.util.net.LocalDnsResolver;
import com.velronia.commons.util.net.imap.server.ImapServer;
import com.velronia.commons.util.net.imap.server.ImapServerWorker;
import com.velronia.commons.util.net.pop3.server.Pop3Server;
import com.velronia.commons.util.regex.RegexUtil;
import com.velronia.commons.util.scheduler.TaskScheduler;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.connector.ProfileSelectorRegistry;
import com.velronia.xeams.connector.SmtpProxyService;
import com.velronia.xeams.graphs.GraphHistory;
import com.velronia.xeams.index.MessageIndexer;
import com.velronia.xeams.mailinglist.MailingListManager;
import com.velronia.xeams.rulesengine.BlacklistServer;
import com.velronia.xeams.rulesengine.reports.ReportCollector;
import com.velronia.xeams.rulesengine.reports.ReportsManager;
import com.velronia.xeams.spf.SpfCache;
import com.velronia.xeams.stagingserver.ListenerServer;
import com.velronia.xeams.stagingserver.StagingServerConfig;
import com.velronia.xeams.users.User;
import com.velronia.xeams.util.BrandingSettings;
import com.velronia.xeams.util.LicenseManager2;
import com.velronia.xeams.util.MailCleanupTask;
import com.velronia.xeams.util.SettingsManager;
import com.velronia.xeams.util.UpdateManager;
import com.velronia.xeams.commands.TerminationLog;

import java.awt.Color;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

public class ResourceBean {

	/**
	 * Source tag passed to LoggingFW when appendSortedPairs logs a failed report lookup.
	 */
	private static final String logSource = "ResourceBean";

	/**
	 * Access-level codes. In this class only AL_SUPER_USER is read, when isSuperUserSession
	 * compares it with the Integer access level stored in the session.
	 */
	public static final int AL_REGULAR_USER = 10;
	public static final int AL_ADMIN_USER = 20;
	public static final int AL_SUPER_USER = 50;
	public static final int AL_NOT_LOGGED_IN = -1;

	public static String getMemoryMax() {
		return TGlob.getMemoryMax();
	}

	public static int getStagingServerStatus() {
		return ListenerServer.getInstance().getPlainState();
	}

	public static String fixHtmlString(String html) {
		return TGlob.fixHtmlString(html);
	}

	/**
	 * Appends one entry per reported month to the given CSV buffers.
	 * @param userId  user id
	 * @return number of entries appended
	 */
	public static int getYearlySummaryReport(StringBuffer names, StringBuffer goodCounts, StringBuffer possibleSpamCounts, StringBuffer spamCounts, int userId, int month, int year) {

		// Loads one HistoricCountHolder per reported month for the user; the order of the
		// arguments here is month, userId, year.
		List<HistoricCountHolder> reports = ReportsManager.getInstance().loadMonthlySummaries(month, userId, year);
		Calendar cal = GregorianCalendar.getInstance();
		for (int i = 0; i < reports.size(); i++) {
			// A comma goes before every entry except the first, so the nth value in each of the
			// four buffers belongs to the same report; for example, two reports give goodCounts
			// such as 5,7.
			if (i>0) {
				names.append(',');
				goodCounts.append(',');
				possibleSpamCounts.append(',');
				spamCounts.append(',');
			}
			cal.setTime(reports.get(i).getReportDate());
			// Calendar.MONTH is zero-based, and it is passed to ReportCommons.getMonthName as it
			// is.
			names.append('\'').append(ReportCommons.getMonthName(cal.get(Calendar.MONTH), false)).append('\'');
			goodCounts.append(reports.get(i).getGoodCount());
			possibleSpamCounts.append(reports.get(i).getPossibleSpamCount());
			spamCounts.append(reports.get(i).getSpamCount());
		}
		
		return reports.size();
	}

	public static int getStagingServerPort() {
		return StagingServerConfig.getInstance().getPrimaryPort();
	}

	public static String getCompany() {
		return BrandingSettings.getInstance().getCompanyName();
	}

	public static String formatLineToTableRow4ID(String line) {
		return TerminationLog.getInstance().formatLogLine(line);
	}

	public static void runMessageCleanup(int totalDays2Keep, int totalRows2Keep) {
		MailCleanupTask.getInstance().purgeMessages(totalDays2Keep, totalRows2Keep);
	}

	public static String getDomain() {
		return BrandingSettings.getInstance().getDomainName();
	}

	public static String getSupportEmail() {
		return BrandingSettings.getInstance().getFallbackText();
	}

	public static boolean isScheduledTaskSuspended() {
		return TaskScheduler.getInstance().isPaused();
	}

	public static String getStagingServerBindingIP() {
		return StagingServerConfig.getInstance().getLocalHostName2();
	}

	public static String encodeUrl(String url) {
		try {
			// UTF-8 support is required on every Java platform, so the fallback that returns the
			// url unencoded is not expected to run; for example, "a b&c" encodes to "a+b%26c".
			return URLEncoder.encode(url, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return url;
		}
	}

	/**
	 * @param baseName            StringBuffer: This will contain the labels in CSV format
	 * @param goodEmail           StringBuffer: This will contain good proccessed emails count in CSV format
	 * @param possibleSpam        StringBuffer: This will contain possible spam proccessed emails count in CSV format
	 * @param spam                StringBuffer: This will contain actual spam proccessed emails count in CSV format
	 * @param userId              int
	 */
	public static int getMonthlySummaryReport(StringBuffer baseName, StringBuffer goodEmail, StringBuffer possibleSpam,
			StringBuffer spam, int userId) {

		// Calendar.MONTH is zero-based, so 1 is added to get a one-based month; in March MONTH is
		// 2 and 3 is passed. The hour argument is fixed at 1.
		return getMonthlySummaryReport(baseName, goodEmail, possibleSpam, spam, userId,
				GregorianCalendar.getInstance().get(Calendar.MONTH) + 1, GregorianCalendar.getInstance().get(Calendar.YEAR), 1);

	}

	public static String getRgbColors(int colorCount) {
		
		// A count of zero returns before the division below, which would otherwise throw
		// ArithmeticException.
		if (colorCount == 0)
			return "";
		
		// The step is an integer division stored as a float; with colorCount 4 the step is 90, so
		// the hues are 0, 90, 180 and 270.
		float inc = 360 / colorCount;
		List<Color> colors = new ArrayList<Color>();
		float h = 0.0f;
		while (h < 360.0f) {
			// The hue is scaled into the 0..1 range that getHSBColor expects, with full saturation
			// and brightness, and darker() is applied twice to each colour.
			colors.add(Color.getHSBColor(h/360.0f, 1.0f, 1.0f).darker().darker());
			h += inc;
		}
		StringBuffer sb = new StringBuffer();
		for (Color color: colors) {
			if (sb.length() > 0)
				sb.append(',');
			// Each colour's red, green and blue components are written through a fixed format
			// string, single-quoted, and separated by commas.
			sb.append('\'').append(String.format(StringDecoder.decode(""), color.getRed(), color.getGreen(), color.getBlue())).append('\'');
		}
		return sb.toString();
	}

	public static boolean isFV(HttpServletRequest request) {
		// Super-user sessions always get true. Any other session gets the opposite of
		// BrandingSettings.isFooterHidden.
		if (isSuperUserSession(request)) {
			return true;
		}
		if (BrandingSettings.getInstance().isFooterHidden()) {
			return false;
		} else {
			return true;
		}
	}

	public static String getImagePath() {
		return BrandingSettings.getInstance().getImagePath();
	}

	public static ScheduledTaskInfoBean getSchedulerInfoBean() {
		final ScheduledTaskInfoBean stib = new ScheduledTaskInfoBean();
		// Dates are formatted through TGlob.formatDate, and the durations further down are turned
		// into strings by concatenating them with an empty string.
		stib.setLastRanAt(TGlob.formatDate(TaskScheduler.getInstance().getLastStart()));
		stib.setMaxRunOccurredAt(TGlob.formatDate(TaskScheduler.getInstance().getMaxDurationStart()));
		stib.setMaxRunTime("" + TaskScheduler.getInstance().getMaxDuration());
		stib.setNextRunTime(TGlob.formatDate(TaskScheduler.getInstance().getNextRunTime()));
		stib.setStatusStr(TaskScheduler.getInstance().getStatus());
		stib.setTaskNames(TaskScheduler.getInstance().getTaskNames());
		stib.setTotalTimeForLastRun("" + TaskScheduler.getInstance().getLastDuration());
		return stib;
	}

	/**
	 * @return RBLServerBean
	 * This fake bean is pre-initialized with a default name
	 */
	public static RBLServerBean createDummyRBLServerBean() {
		// BlacklistServer is assignable to RBLServerBean, so a new instance is returned directly.
		return new BlacklistServer();
	}
	
	public static String getStartingEndingIPFromRange(String b, boolean from) {
		// The from flag goes straight to IpAddress.expandHost, which turns the range text into a
		// single address.
		return IpAddress.expandHost(b, from);
	}

	public static String formatDate(long date) {
		return TGlob.formatDate(date);
	}

	public static String getResourceURL() {
		return BrandingSettings.getInstance().getDefaultValue();
	}
	
	/**
	 * This method is used to get cache contract from registry
	 * @return List<CacheContract>
	 */
	public static List<CacheContract> getAllCacheContracts()
	{
		return CacheRegistry.getInstance().getCaches();
	}
	
	/**
	 * This method is used to get custom filter reports summary
	 * @param lable
	 * @param data
	 * @param userId
	 */
	public static void getContentSummaryReport4CustomFilters(StringBuffer lable, StringBuffer data, int userId) {
		// Uses report type 7 and keeps at most the 10 largest entries.
		appendSortedPairs(lable, data, userId, 7, 10);
	}

	public static String getCountryNamesForIPLookup() {
		return IpCountryLookup.getInstance().dumpEntries("");
	}
	
	/**
	 * Fills lable and data with up to maxRows entries from the user's current collector, largest
	 * first, with names single-quoted and values as plain numbers.
	 */
	private static void appendSortedPairs(StringBuffer lable, StringBuffer data, int userId, int reportType, int maxRows) {
		ReportCollector rc = ReportsManager.getInstance().getCurrentCollector(userId);
		List<NameIntegerPair> sortedPairs;
		try {
			sortedPairs = rc.getReport(reportType);
		} catch (InvalidInputException e) {
			// If the report lookup throws InvalidInputException, the error is logged at level
			// 40000 and both buffers are left as they were.
			LoggingFW.log(40000, logSource, e.getMessage());
			return;
		}
		// Sorting uses NameIntegerPair's natural ordering, which the loop below relies on being
		// ascending.
		Collections.sort(sortedPairs);
		// maxRows is clamped to the list size, so a short list writes every entry.
		if (maxRows > sortedPairs.size())
			maxRows = sortedPairs.size();
		boolean first = true;
		// With 15 sorted pairs and maxRows 10, the loop writes indexes 14 down to 5 and then stops
		// on the writtenRows check.
		int i = sortedPairs.size() - 1;
		int writtenRows = 0;
		while (i >= 0) { // We want to traverse backwards because the list if Sorted Ascending, and we want descending
			if (writtenRows >= maxRows) {
				break;
			}
			
			if (first) {
				first = false;
			} else {
				lable.append(',');
				data.append(',');
			}
			
			NameIntegerPair nip = sortedPairs.get(i);
			lable.append('\'').append(nip.getName()).append('\'');
			data.append(nip.getIntValue());
			writtenRows++;
			i--;
		}
	}

	public static String getBaseTag(HttpServletRequest request) {
		// The system property defaults to "false". When it matches the fixed text, no base tag is
		// produced and an empty string is returned.
		if (System.getProperty(StringDecoder.decode(""), "false").equals(StringDecoder.decode("")))
			return "";

		// Which of two fixed prefixes is used depends on whether the request came over a secure
		// channel.
		String key = request.isSecure() ? StringDecoder.decode("") : StringDecoder.decode("");
		String host = request.getHeader("host");
		if (host != null) {
			// The Host header comes from the client, so it is passed through fixHtmlString before
			// being placed in page markup.
			host = TGlob.fixHtmlString(host);
		}
		String value = key + StringDecoder.decode("") + host + "";
		// The assembled value is wrapped between a fixed opening text and a fixed closing text.
		return StringDecoder.decode("") + value + StringDecoder.decode("");
	}

	public static String getProductName(HttpServletRequest request) {
		if (isSuperUserSession(request)) {
			// Super-user sessions get a fixed product name instead of the branded one.
			return "Xeams";
		}
		return BrandingSettings.getInstance().getProductName();
	}

	public static List<?extends  MailingListBean> getMailList() {
		return MailingListManager.getInstance().getMailingLists();
	}
	
	public static String generateHTMLSelectOptionsForReportTimes(String selected, boolean showForever) {
		// What is the data in User not being used??
		return new User().generateHTMLSelectOptionsForReportTimes(selected, false);
	}

	/**
	 * @param baseName            StringBuffer: This will contain the labels in CSV format
	 * @param goodEmail           StringBuffer: This will contain good proccessed emails count in CSV format
	 * @param possibleSpam        StringBuffer: This will contain possible spam proccessed emails count in CSV format
	 * @param spam                StringBuffer: This will contain actual spam proccessed emails count in CSV format
	 * @param userId              int
	 */
	public static int get24HourSummaryReport(StringBuffer baseName, StringBuffer goodEmail, StringBuffer possibleSpam,
			StringBuffer spam, int userId) {
		
		SpecialPurposeDateRange overrideDateRange = null;

		// The 24-hour data comes from the user's current collector. Each Name3IntegersPair gives
		// one label and three counts, written in the same comma-aligned way as the other report
		// methods.
		ReportCollector rc = ReportsManager.getInstance().getCurrentCollector(userId);

		List<Name3IntegersPair> nip3List = rc.calculateExHourlySummary();

		for (int i = 0; i < nip3List.size(); i++) {
			if (i>0) {
				baseName.append(',');
				goodEmail.append(',');
				possibleSpam.append(',');
				spam.append(',');
			}
			baseName.append('\'').append(nip3List.get(i).getName()).append('\'');
			goodEmail.append(nip3List.get(i).getGoodCount());
			possibleSpam.append(nip3List.get(i).getPossibleSpamCount());
			spam.append(nip3List.get(i).getSpamCount());
		}
		
		return nip3List.size();
	}

	public static String getReverseIP(String ip) {
		return TGlob.getHostName(ip);
	}

	public static String getThemeCSS() {
		// The theme name is followed by a fixed suffix.
		return new StringBuilder().append(getTheme()).append(StringDecoder.decode("")).toString();
	}

	public static int getStagingServerPort2() {
		return StagingServerConfig.getInstance().getSecondaryPort();
	}

	public static Date dateStrToDate(String date) {
		try {
			return TGlob.dateStrToDate(date);
		} catch (InvalidInputException e) {
			// Input that TGlob cannot parse gives null instead of an exception, so callers must
			// handle null.
			return null;
		}
	}

	public static int getImapServerStatus() {
		return ImapServer.getInstance().getPlainState();
	}

	public static String getFirstIP() {
		return NetworkUtils.getLocalIp();
	}

	public static String getCountryNameFromIP(String ip) {
		// Returns "Unknown" until the lookup data is loaded, without touching the lookup instance.
		if (IpCountryLookup.isLoaded()) {
			return IpCountryLookup.getInstance().resolve(ip);
		} else 
			return "Unknown";
	}

	public static void flushSearchQueue() {
		// Runs the indexer's scheduled work immediately, passing false as its flag.
		MessageIndexer.getInstance().runScheduledTask(false);
	}

	public static void runScheduledTasks() {
		TaskScheduler.getInstance().runOnce();
	}

	public static String getSubHeading(HttpServletRequest request) {
		if (isSuperUserSession(request)) {
			// Super-user sessions get a fixed subheading instead of the branded one.
			return StringDecoder.decode("");
		}
		return BrandingSettings.getInstance().getSubHeading();
	}

	public static void toggleScheduledTaskSuspension() {
		// Flips the current pause state: a running scheduler becomes paused, and a paused one
		// resumes.
		TaskScheduler.getInstance().setPaused(!TaskScheduler.getInstance().isPaused());
	}

	/**
	 * @param baseName            StringBuffer: This will contain the labels in CSV format
	 * @param goodEmail           StringBuffer: This will contain good proccessed emails count in CSV format
	 * @param possibleSpam        StringBuffer: This will contain possible spam proccessed emails count in CSV format
	 * @param spam                StringBuffer: This will contain actual spam proccessed emails count in CSV format
	 * @param userId              int
	 */
	public static int getMonthlySummaryReport(StringBuffer baseName, StringBuffer goodEmail, StringBuffer possibleSpam,
			StringBuffer spam, int userId, int month, int year, int hour) {
		
		// The arguments here are ordered year, month, userId, hour, unlike loadMonthlySummaries.
		List<HistoricCountHolder> reports = ReportsManager.getInstance().loadMonthCounts(year, month, userId, hour);
		Calendar cal = GregorianCalendar.getInstance();
		for (int i = 0; i < reports.size(); i++) {
			if (i>0) {
				baseName.append(',');
				goodEmail.append(',');
				possibleSpam.append(',');
				spam.append(',');
			}
			cal.setTime(reports.get(i).getReportDate());
			// The label is the day of the month; a report dated the 5th gives '5'.
			baseName.append('\'').append(cal.get(Calendar.DAY_OF_MONTH)).append('\'');
			goodEmail.append(reports.get(i).getGoodCount());
			possibleSpam.append(reports.get(i).getPossibleSpamCount());
			spam.append(reports.get(i).getSpamCount());
		}
		
		return reports.size();
	}

	public static int getProfileId(String username) {
		return ProfileSelectorRegistry.getInstance().findProfileIdForAddress(username);
	}

	public static boolean isSLV() {
		// Returns the opposite of BrandingSettings.isSupportLinkHidden.
		if (BrandingSettings.getInstance().isSupportLinkHidden()) {
			return false;
		} else {
			return true;
		}
	}

	private static boolean isSuperUserSession(HttpServletRequest request) {
		// Without a valid license, every session is treated as a super-user session.
		if (!LicenseManager2.getInstance().hasValidLicense())
			return true;
		// getSession() returns the current session or creates one. The attribute is expected to be
		// an Integer access level.
		Integer accessLevel = (Integer) request.getSession().getAttribute(StringDecoder.decode(""));
		// The null check comes before the unboxing comparison; without it, a session with no
		// access level would throw NullPointerException.
		if (accessLevel != null && accessLevel == AL_SUPER_USER) {
			return true;
		}
		return false;
	}

	public static String getImageURL() {
		return BrandingSettings.getInstance().getImageUrl();
	}

	public static int getSmtpProxyStatus() {
		return SmtpProxyService.getInstance().getState();
	}

	public static List<String[]> fetchAvailableThemes() {
		List<String[]> availableThemes = new ArrayList<String[]>();
		// Builds one entry per matching file in the settings data directory. Each entry is a pair
		// of the name without its last four characters and a display label.
		SettingsManager settingsManager = new SettingsManager();
		File settingsDir = settingsManager.getDataDirectory();
		// We will pick some patterns here. Let 'em run through another filter
		PatternFileFilter filter = new PatternFileFilter();
		filter.addInclude(StringDecoder.decode(""));
		File files[] = settingsDir.listFiles(filter);
		// Arrays.sort on File compares pathnames, so themes come out in name order.
		Arrays.sort(files);
		for (File file: files) {
			// One specific file name is skipped, ignoring case.
			if (file.getName().equalsIgnoreCase(StringDecoder.decode(""))) { 
				continue;
			} else
			if (file.getName().equalsIgnoreCase(StringDecoder.decode(""))) { 		
				// A second specific file gets a fixed label. Removing the last four characters
				// turns a name like abcd.xyz into abcd.
				availableThemes.add(new String[] {file.getName().substring(0, file.getName().length()-4), StringDecoder.decode("")});
				continue;
			} else
			if (file.getName().endsWith(StringDecoder.decode(""))) {
				// Other files that end with the suffix take their label from the first value
				// SettingsManager reads from the file.
				availableThemes.add(new String[] {file.getName().substring(0, file.getName().length()-4), settingsManager.readFirstValue(file)});
			}
		}
		
		return availableThemes;
	}

	public static String printAvailableIPOptions(String ip) {
		return NetworkUtils.getAddressReport(ip);
	}

	public static String displayFileTail(String filename, int lines, String searchText) {
		// A search text that starts with the fixed prefix is handed to tailLinesForIp, which may
		// replace it with a list of values taken from matching lines. Any other search text is
		// used unchanged.
		if (searchText != null && searchText.startsWith(StringDecoder.decode(""))) {
			searchText = tailLinesForIp(filename, lines, searchText); // If IP Specific... if show only specific IP
		}
		FileTail fileTail = new FileTail(filename);
		// The true flag here differs from the false used in tailLinesForIp, where lines are
		// collected into a list instead of being returned as text.
		return fileTail.tail(lines, searchText, true);
	}

	public static boolean isIP2CountryInitialized() {
		return IpCountryLookup.isLoaded();
	}
	
	/**
	 *This function will encode an input string and replace every non alphanumeric character with an encoded code point. This will prevent any hacker from injecting script into it.
	 * @param input String
	 * @return encoded input. 
	 */
    public static String encodeParam(String input) {
    	// input must not be null, since calling length() on null throws NullPointerException.
    	StringBuffer encoded = new StringBuffer(input.length());
        final int inputLength = input.length();
        for (int offset = 0; offset < inputLength; ) {
            final int codepoint = input.codePointAt(offset);
            // Only ASCII letters, digits, space, tab, newline and carriage return are copied as
            // they are.
            if ((codepoint >= 'a' && codepoint <= 'z') || (codepoint >= 'A' && codepoint <= 'Z') || (codepoint >= '0' && codepoint <= '9' || codepoint == ' ' || codepoint == '\t' || codepoint == '\n' || codepoint == '\r')) {
                encoded.append(input.charAt(offset));
            }else{
            	// Any other code point becomes a fixed prefix, its decimal value and a fixed
            	// suffix; '<', for example, is written as 60 between those two texts.
            	encoded.append(StringDecoder.decode("")).append(codepoint).append(StringDecoder.decode(""));
            }
            // Advancing by charCount keeps surrogate pairs together, so U+1F600 becomes a single
            // 128512 entry instead of two halves.
            offset += Character.charCount(codepoint);
        }
        return encoded.toString();
    }

	public static String getMemoryAllocated() {
		return TGlob.getMemoryAllocated();
	}

	public static String getCompanyWebAddress() {
		return BrandingSettings.getInstance().getCompanyWebAddress();
	}

	/**
	 * Appends one entry per day of the last 7 days to the given CSV buffers.
	 * @param userId  user id
	 * @return number of entries appended
	 */
	public static int get7DaySummaryReport(StringBuffer names, StringBuffer goodCounts, StringBuffer possibleSpamCounts, StringBuffer spamCounts, int userId, int daysBack) {

		// Asks ReportsManager for 7 days of counts, shifted back by daysBack, for the user.
		List<HistoricCountHolder> reports = ReportsManager.getInstance().loadRecentCounts(7, userId, daysBack);
		for (int i = 0; i < reports.size(); i++) {
			if (i>0) {
				names.append(',');
				goodCounts.append(',');
				possibleSpamCounts.append(',');
				spamCounts.append(',');
			}
			// The label is the report date formatted without a time of day.
			names.append('\'').append(TGlob.formatDateOnly(reports.get(i).getReportDate().getTime())).append('\'');
			goodCounts.append(reports.get(i).getGoodCount());
			possibleSpamCounts.append(reports.get(i).getPossibleSpamCount());
			spamCounts.append(reports.get(i).getSpamCount());
		}
		
		return reports.size();
	}

	public static List<GraphDataForDisk> getDiskUsageHistory(StringBuffer timeCSV, StringBuffer totalCSV, StringBuffer usedCSV) {
		List<GraphDataForDisk> diskHistory = GraphHistory.getInstance().getDiskHistory();
		for (GraphDataForDisk item: diskHistory) {
			// Commas depend on each buffer's current length, not on the loop position. A buffer
			// that already holds data continues its list, while the report methods above start
			// every call fresh.
			if (timeCSV.length() > 0) timeCSV.append(',');
			if (totalCSV.length() > 0) totalCSV.append(',');
			if (usedCSV.length() > 0) usedCSV.append(',');
			timeCSV.append("").append(TGlob.formatTimeAmPm(item.getSnapShotTime())).append("");
			totalCSV.append("").append(item.getTotalDisk()).append("");
			usedCSV.append("").append(item.getUsedDisk()).append("");
		}
		return diskHistory;
	}

	public static String getTheme() {
		return BrandingSettings.getInstance().getTheme();
	}

	public static SmtpConnectionSummaryHolder getSmtpConnectionHistory(StringBuffer timeCSV, StringBuffer totalConnectionCSV, StringBuffer totalEmailCSV) {
		// The proxy series is used whenever any SMTP snapshots exist; otherwise the other series
		// is used.
		boolean isProxy = (GraphHistory.getInstance().getSmtpCount() > 0);
		SmtpConnectionSummaryHolder sum = new SmtpConnectionSummaryHolder();
		// The server type label is one of two fixed texts, chosen by isProxy.
		if (isProxy)
			sum.setServerType(StringDecoder.decode(""));
		else
			sum.setServerType(StringDecoder.decode(""));
		List<GraphDataForSmtp> smtpHistory = GraphHistory.getInstance().getSmtpHistory(isProxy);
		for (GraphDataForSmtp item: smtpHistory) {
			if (timeCSV.length() > 0) timeCSV.append(',');
			if (totalConnectionCSV.length() > 0) totalConnectionCSV.append(',');
			if (totalEmailCSV.length() > 0) totalEmailCSV.append(',');
			timeCSV.append("").append(TGlob.formatTimeAmPm(item.getSnapShotTime())).append("");
			totalConnectionCSV.append("").append(item.getTotalConnections()).append("");
			totalEmailCSV.append("").append(item.getTotalEmails()).append("");
			// Connection and email totals are summed over every snapshot, so the returned holder
			// gives the totals for the whole period shown.
			sum.setTotalConnections(sum.getTotalConnections() + item.getTotalConnections());
			sum.setTotalEmails(sum.getTotalEmails() + item.getTotalEmails());
		}
		return sum;
	}

	public static boolean isSpeedOk() {
		return SpeedWatcher.getInstance().isEveryThingOk();
	}

	public static List<NameValuePair> getSearchQueue() {
		List<String> ids = MessageIndexer.getInstance().listQueueKeys();
		List<NameValuePair> queueItems = new ArrayList<NameValuePair>();
		for (String id: ids) {
			// Each queue key is paired with its pending count as a string, read with a separate
			// call per key.
			queueItems.add(new NameValuePair(id, "" + MessageIndexer.getInstance().pendingCount(id)));
		}
		return queueItems;
	}

	public static File getRestartNotificationFile() {
		// The restart notice is a fixed file name inside the configuration path.
		return new File(AppConfig.getConfigPath(), StringDecoder.decode(""));
	}

	public static String[] getSpfTrustedDomains() {
		return SpfCache.getInstance().toSortedArray();	
	}

	public static int getPop3ServerStatus() {
		// A plain POP3 status of 1 is returned as it is. Any other plain status makes the method
		// report the SSL listener's status instead.
		if (Pop3Server.getInstance().getStatus() == 1) {
			return Pop3Server.getInstance().getStatus();
		}
		return Pop3Server.getInstance().getStatusSSL();
		
	}

	public static String getRestartText() {
		File file = getRestartNotificationFile();
		// A missing file, or any read error, gives an empty string.
		if (file.exists()) {
			try {
				return TGlob.getFileContents(file);
			} catch (FileNotFoundException e) {
				// Shall never happen
				return "";
			} catch (IOException e) {
				return "";
			}
		}
		return "";
	}

	public static List<GraphDataForMemory> getMemoryUsageHistory(StringBuffer timeCSV, StringBuffer maxMemoryCSV, StringBuffer totalMemoryCSV, StringBuffer usedMemoryCSV) {
		List<GraphDataForMemory> memoryHistory = GraphHistory.getInstance().getMemoryHistory();
		for (GraphDataForMemory item: memoryHistory) {
			if (timeCSV.length() > 0) timeCSV.append(',');
			if (maxMemoryCSV.length() > 0) maxMemoryCSV.append(',');
			if (totalMemoryCSV.length() > 0) totalMemoryCSV.append(',');
			if (usedMemoryCSV.length() > 0) usedMemoryCSV.append(',');
			timeCSV.append("").append(TGlob.formatTimeAmPm(item.getSnapShotTime())).append("");
			maxMemoryCSV.append("").append(item.getMaxMemoryMB()).append("");
			totalMemoryCSV.append("").append(item.getAllocatedMemoryMB()).append("");
			usedMemoryCSV.append("").append(item.getUsedMemoryMB()).append("");
		}
		return memoryHistory;
	}

	public static boolean isOnPremise() {
		// When the property is unset, the server counts as on-premise. Only a value equal to the
		// fixed text returns false, and any other value returns true.
		if (System.getProperty("is.xeams.cloud") == null) {
			return true; // If not set, it is on premise.
		} else if (System.getProperty("is.xeams.cloud").equals(StringDecoder.decode(""))) {
			return false;
		} else {
			return true;
		}
	}

	public static String getLogoImage(HttpServletRequest request) {
		if (isSuperUserSession(request)) 
			return "images/logo.png";
		return BrandingSettings.getInstance().getLogoImage();
	}
	
	/**
	 * This method is used to check the server type for Standalone,Hybrid (Gateway with a local server) or Gateway (without a local server)
	 * @return boolean
	 */
	public static boolean isStandaloneOrHybrid()
	{
		// Server types 1 and 3 return true; any other type returns false.
		if(AppConfig.getInstance().getServerType()==1 || AppConfig.getInstance().getServerType()==3)
			return true;
		else 
			return false;
	}
	
	/**
	 * This method is used to get current installed version build Id.
	 * @return int
	 */
	public static int getCurrentBuildNumber()
	{
		return UpdateManager.baseId;
	}
	
	public static int getTopDomainsSummaryReport(StringBuffer names, StringBuffer counts, StringBuffer emails, StringBuffer emails2, int userId, int limit) {
		
		ReportCollector r = ReportsManager.getInstance().getCurrentCollector(userId);
		// With no collector for the user, 0 is returned and all four buffers are left untouched.
		if (r == null) return 0;
		// getTopDomains fills emails and emails2 itself; this method writes only names and counts.
		List<NameIntegerPair> topDomains = r.getTopDomains(limit, emails, emails2);
		
		boolean first = true;
		for (NameIntegerPair nip: topDomains) {
			if (first) {
				first = false;
			} else {
				names.append(',');
				counts.append(',');
			}
			names.append('\'').append(nip.getName()).append('\'');
			counts.append(nip.getIntValue());
		}
		return topDomains.size();
	}

	public static String selectActiveTab(HttpServletRequest request, String tabName, boolean revert) {
		// The active tab comes from a request attribute, and a fixed default tab is used when it
		// is null or empty.
		String tab = (String) request.getAttribute(StringDecoder.decode(""));
		if (tab == null || tab.isEmpty()) tab = StringDecoder.decode("");
		// There are four results, one per combination of matching the tab name and the revert
		// flag. A non-matching tab without revert gives an empty string.
		if (tab.equals(tabName)) { 
			if (revert) return StringDecoder.decode(""); 
			else return StringDecoder.decode("");
		} else {
			if (revert) return StringDecoder.decode("");
			else return "";
		}
		
	}

	public static String getMajorVersionNumber() {
		return "";
	}

	public static String formatDateOnly(long time) {
		return TGlob.formatDateOnly(time);
	}

	private static String tailLinesForIp(String filename, int lines, String searchTextToBeReplaced) {
		// First, extract IP address from the searchText
		String searchText = searchTextToBeReplaced.substring(StringDecoder.decode("").length());
		// Text that is not a valid IP address returns the original search text, so displayFileTail
		// falls back to a normal search.
		if (TGlob.isValidIP(searchText, true)) { // If NOT valid IP address, just return and let the normal search occur
			searchText = new StringBuilder(StringDecoder.decode("")).append(searchText).toString();
		} else {
			return searchTextToBeReplaced;
		}
		
		FileTail fileTail = new FileTail(filename);
		List<String> lineArray = new ArrayList<>();
		// The false flag makes the tail collect matching lines into lineArray instead of returning
		// formatted text.
		fileTail.tail(lines, searchText, false, lineArray);
		StringBuffer replacements = new StringBuffer(); 
		for (String l: lineArray) {
			// Each line has one field extracted with a regex, and the field is parsed with -1 as
			// the default, so lines without a numeric field are skipped.
			String x = RegexUtil.extractWithParam(l, StringDecoder.decode(""), 1, 2);
			long val = TGlob.strToLong(x, -1);
			if (val > -1) {
				if (replacements.length() > 0) replacements.append("");
				// Each value is padded with spaces to width 10 by TGlob.padStringR before being
				// appended.
				replacements.append(TGlob.padStringR("" + val, 10, ' '));
			}
		}
		
		// If no line produced a number, the original search text is returned unchanged.
		if (replacements.length() > 0) {
			return "" + replacements.toString() + ""; 
		} else {
			return searchTextToBeReplaced;
		}
	}

	public static String resolveNameFromLocalDNS(String name, boolean reverse) {
		// reverse selects a host-name lookup through getHost; otherwise resolve is used.
		return reverse ? LocalDnsResolver.getInstance().getHost(name) : LocalDnsResolver.getInstance().resolve(name);
	}

	/**
	 * This method is used to get port80 listening info
	 * @return int
	 */
	public static int getStatusForPort80()
	{
		// Returns 2 when the property shows port 80 was bound, 0 when neither configured web port
		// is 80, and 1 when a port is set to 80 but the property is missing.
		if (System.getProperty("http.successfully.listening.on.port.80") != null){
			return 2;
		} else if (AppConfig.getInstance().getWebServerPort() != 80 && AppConfig.getInstance().getWebServerPort2() != 80){
			return 0;
		} else {
			return 1;
		}
	}

	public static int getImapServerConnectionCount() {
		// The property is compared with a fixed text, falling back to a fixed default when unset.
		// When it does not match, -1 is returned instead of the live IMAP connection count.
		if (System.getProperty("show.imap.activecount", StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
			return ImapServerWorker.getActiveConnections();
		}
		return -1;
	}
	
}
