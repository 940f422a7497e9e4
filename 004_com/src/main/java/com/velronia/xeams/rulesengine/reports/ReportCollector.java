/*
 * Collects one profile's mail statistics for a reporting period: per-filter hit counts keyed by
 * filter name, per-address histories of good, possible spam, spam and outbound messages with their
 * file names, a 288-slot time-of-day message histogram, a 20-bucket score histogram and running
 * totals. Mail handling feeds it through addFilterCount, addRecipients, addSender, setScore,
 * addMessageHistory and the inc…Count methods, while report code reads summaries such as
 * getReport, getTopRecipients, getTopDomains and the hourly summaries. Integer filter codes select
 * one of the filter tables through getAppropriateHashTable, and message types 0, 1 and 2 mean
 * spam, good and possible spam throughout. mergeCollector folds another collector's data into this
 * one, and sendStatusEmail renders the totals into a templated status mail for the administrators.
 * Each instance registers itself with the cache registry when constructed and leaves it in
 * destroy.
 */
package com.velronia.xeams.rulesengine.reports;

import com.velronia.commons.contract.CacheContract;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.net.mail.MailAttachment;
import com.velronia.commons.net.mail.MailMessage;
import com.velronia.commons.net.mail.MailMessage2;
import com.velronia.commons.util.AesFileCipher;
import com.velronia.commons.util.Base64FileUtils;
import com.velronia.commons.util.CacheRegistry;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.TempFileManager2;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.pool.ConnectionPool;
import com.velronia.xeams.bean.Name3IntegersPair;
import com.velronia.xeams.bean.NameIntegerPair;
import com.velronia.xeams.bean.RecipientSummaryBean;
import com.velronia.xeams.bean.UserEmailCount;
import com.velronia.xeams.chart.PieChartWithLegend;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.connector.ProfileSelectorRegistry;
import com.velronia.xeams.db.reports.ReportRecorder;
import com.velronia.xeams.defaults.DefaultColors;
import com.velronia.xeams.users.User;
import com.velronia.xeams.users.UserRepository;
import com.velronia.xeams.util.BrandingSettings;
import com.velronia.xeams.util.LicenseManager2;
import com.velronia.xeams.util.MailTool;
import com.velronia.xeams.util.OutboundQueue;
import com.velronia.xeams.util.UrlFetcher;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import unnamed.StringDecoder;

/**
 * Serializable so the whole collector, including its inner RecipientHistory and OneScore objects,
 * can be written to and read back from a file, as main does with deserializeObjectFromFile.
 */
public class ReportCollector implements Serializable, CacheContract {
	/**
	 * Filter type codes passed to addFilterCount, getFilterCount, getReport, getReportCount and
	 * mergeFilter; getAppropriateHashTable maps each code to its own table, and any other value
	 * yields null.
	 */
	public static final int FT_CUSTOMFILTER = 7;
	public static final int FT_SUBJECT = 4;
	public static final int FT_BODY = 1;
	public static final int FT_WHITELISTIP = 6;
	public static final int FT_MXRECORDFILTER = 9;
	public static final int FT_HEADER = 2;
	public static final int FT_SPAMMERS_IP = 12;
	public static final int FT_RBLFILTER = 8;
	public static final int FT_COUNTRY_IP = 13;
	
	public static final int FT_SENDER = 3;
	public static final int FT_ATTACHMENT = 11;
	
	public static final int FT_BLACKLISTIP = 5;
	public static final int FT_SCORE_DISTRIBUTION = 10;
	
	protected static final int FIVE_MINUTE_SLOTS = 288;			// One day has 288 5-Minute slots.
	/**
	 * Size of the score histogram: setScore buckets scores -10 through 9 into indexes 0 to 19 and
	 * clamps anything outside that range into the end buckets.
	 */
	protected static final int MAX_SCORE_RECORDS = 20;
	
	private static final String LOG_STR = "";

	/////////////////////////////////////////////////////////
	// The class used to record summary for one recipient
	////////////////////////////////////////////////////////
	public class RecipientHistory implements Serializable, Comparable<RecipientHistory>{
		/**
		 * Address this history is stored under. addRecipient and addSender store it lowercased,
		 * trimmed and mapped to the primary address, matching its key in mailRecipients. Because
		 * RecipientHistory is a non-static inner class, each instance holds a reference to its
		 * enclosing collector, so serializing a history also serializes that collector.
		 */
		String email;
		/**
		 * Running counts per message type. They move together with the file lists in the add and
		 * remove methods, but updateSlaveIndex clears lists without touching counts, so code that
		 * reads list sizes and code that reads these counts can disagree afterwards. outboundCount
		 * has no file list at all.
		 */
		int goodCount;
		int spamCount;
		int possibleCount;
		int outboundCount;
		
		/**
		 * File names per message type, each grown in steps of 75. The getters create a list when
		 * the field is null, so callers never get null from them; the outer class also reads these
		 * fields directly and relies on the constructor having allocated them.
		 */
		Vector<String> spamFiles = null;
		Vector<String> goodFiles = null;
		Vector<String> possibleSpamFiles = null;
		
		static final long serialVersionUID = 6674137759548328144L;
		
		public List<String> getSpamFiles() {
			if (spamFiles == null)
				spamFiles = new Vector<String>(75,75);
			return spamFiles;
		}
		
		/**
		 * Looks up a file name by message type (1 good, 0 spam, 2 possible spam) using the list's
		 * equals-based contains; any other type returns false without searching.
		 */
		public boolean searchFile(String aFileName, int aFileType) {
			
			switch(aFileType) {
			case 1:
				return getGoodFiles().contains(aFileName); 
			case 0:
				return getSpamFiles().contains(aFileName); 
			case 2:
				return getPossibleSpamFiles().contains(aFileName); 
			default:
				break;
			}
			return false;
		}
		
		public String getEmail() { return email; }
		
		/**
		 * Orders histories by their inbound total of good, possible spam and spam counts,
		 * ascending; outbound messages are not counted. For example totals of 4 and 9 compare as
		 * -1, so Collections.sort puts the smaller total first.
		 */
		@Override
		public int compareTo(RecipientHistory aRight) {
			if (((goodCount + possibleCount) + spamCount) < 
				((aRight.goodCount+aRight.possibleCount)+aRight.spamCount))
				return -1;
			else if (((goodCount + possibleCount) + spamCount) >
			((aRight.goodCount+aRight.possibleCount)+aRight.spamCount))
				return 1;
			else 
				return 0;
		}
		
		public int getSpamCount() { return spamCount; }
		
		public List<String> getPossibleSpamFiles() {
			if (possibleSpamFiles == null) possibleSpamFiles = new Vector<String>(75,75);
			return possibleSpamFiles;
		}
		
		public int getPossibleCount() { return possibleCount; }
		
		/**
		 * Copies the three inbound counts and the computed spam percentage into a bean for
		 * display; the file lists and the outbound count are not carried over.
		 */
		public RecipientSummaryBean createSummaryBean() {
			RecipientSummaryBean aBean = new RecipientSummaryBean();
			aBean.setEmail(email);
			aBean.setGoodCount(goodCount);
			aBean.setPossibleSpamCount(possibleCount);
			aBean.setSpamCount(spamCount);
			aBean.setPercentSpam(getSpamPercentage());
			return aBean;
		}
		
		/**
		 * A new history starts with all counts at zero and all three file lists allocated, which
		 * mergeRecipient and printCachedData rely on when they use the list fields directly.
		 */
		public RecipientHistory(String aEmail) {
			email = aEmail;
			goodCount = 0;
			spamCount = 0;
			possibleCount = 0;
			outboundCount = 0;
			spamFiles = new Vector<String>(75,75);
			goodFiles = new Vector<String>(75,75);
			possibleSpamFiles = new Vector<String>(75,75);
		}

		public int getGoodCount() { return goodCount; }
		
		/**
		 * Adds a file name to the list matching the file type and increases that count.
		 * @param aFileName - This String is added to the list.
		 * @param aFileType - A number representing the file type.
		 */
		public void addFile(String aFileName, int aFileType) {
			// Dispatches to the matching add method so the list and its count grow together. An
			// unknown type is ignored, so moveRecipientFile drops a file it has already removed
			// when given such a target type.
			switch(aFileType) {
			case 1:
				addGoodFile(aFileName); return;
			case 0:
				addSpamFile(aFileName); return;
			case 2:
				addPossibleSpamFile(aFileName); return;
			default:
				break;
			}
		}

		/**
		 * Returns the address plus good, possible spam and spam counts in that order, the shape
		 * used by the three-integer report rows.
		 */
		public Name3IntegersPair getBean() {
			return new Name3IntegersPair(email, goodCount, possibleCount, spamCount);
		}

		/***
		 * Returns count based on the Mesage Type. Note that Outbound messages types is not 
		 * returned. 
		 * @param aMessageType - The type - Good, Spam, or Caution
		 * @return The int representing the counts
		 */
		public int getCount(int aMessageType) {
			// Type mapping matches addFile: 1 good, 2 possible spam, 0 spam. Any other value,
			// including an outbound type, returns -1, which getTopRecipients would then record as
			// that address's count.
			switch(aMessageType) {
			case 1:
				return goodCount;
			case 2:
				return  possibleCount;
			case 0:
				return  spamCount;
			}
			return -1;
		}

		/**
		 * Adds the name even when it is already present, so a duplicate is counted twice;
		 * removeFile takes out one occurrence per call.
		 */
		public void addGoodFile(String aFileName) {
			if (goodFiles == null) goodFiles = new Vector<String>(75,75);
			goodFiles.add(aFileName);
			goodCount++;
		}
		
		public void addSpamFile(String aFileName) {
			if (spamFiles == null) spamFiles = new Vector<String>(75,75);
			spamFiles.add(aFileName);
			spamCount++;
		}
		
		// Returns a number between 0 and 100
		public int getSpamPercentage() {
			// Integer division rounds down: 3 spam, 1 possible and 6 good gives 300 / 10 = 30. The
			// zero check also covers the all-empty case, since the denominator can only be zero
			// when spamCount is zero.
			if (spamCount == 0)
				return 0;
			else
				return (spamCount*100)/(spamCount+possibleCount+goodCount);
		}
		
		/**
		 * Decrements a count only when the list actually held the name, and reports that through
		 * the return value, which moveRecipientFile uses to decide whether to add the file under
		 * the other type.
		 */
		public boolean removeFile(String aFileName, int aFileType) {
			
			boolean aResult = false;
			
			switch(aFileType) {
			case 1:
				if (getGoodFiles().remove(aFileName)) {
					goodCount--;
					return true;
				}
				break;
			case 0:
				if (getSpamFiles().remove(aFileName)) {
					spamCount--;
					return true;
				}
				break;
			case 2:
				if (getPossibleSpamFiles().remove(aFileName)) {
					possibleCount--;
					return true;
				}
				break;
			default:
				break;
			}
			return aResult;
		}
		
		public List<String> getGoodFiles() {
			if (goodFiles == null)
				goodFiles = new Vector<String>(75,75);
			return goodFiles;
		}
		
		public void addPossibleSpamFile(String aFileName) {
			if (possibleSpamFiles == null) possibleSpamFiles = new Vector<String>(75,75);
			possibleSpamFiles.add(aFileName);
			possibleCount++;
		}
		
		// Increases the number of messages sent by this address. No file is recorded for it.
		public void incrementOutboundCount() { outboundCount++; }
		
		public int getOutboundCount() { return this.outboundCount; }
	} // End of class RecipientHistory
	
	/////////////////////////////////////////////////////////
	// The class used to record one score with its time
	///////////////////////////////////////////////////////
	class OneScore implements Serializable {
		static final long serialVersionUID = 1979868297688342870L;
		/**
		 * One score with the wall-clock time it was created; getAverageScoreOld and
		 * calculateHourlySummaryOld read these from scoreHistory.
		 */
		long timestamp;
		int score;
		
		OneScore(int aScore) {
			score = aScore;
			timestamp = System.currentTimeMillis();
		}
	}
	
	/**
	 * Data structures are built before registration, so the tables that getCacheSize and
	 * printCachedSize read already exist by the time the collector is registered.
	 */
	public ReportCollector(int aProfileId) {
		profileId = aProfileId;
		initializeData();
		registerWithCacheManager();
	}
	
	/**
	 * Resets the collector to an empty state and restarts the report clock. It can run again on a
	 * live collector: every table and vector is replaced rather than cleared, so references
	 * obtained earlier keep their old contents.
	 */
	public void initializeData() {

		bodyFilterScores		= new Hashtable<String, Integer>(503);
		subjectFilterScores		= new Hashtable<String, Integer>(307);
		headerFilterScores		= new Hashtable<String, Integer>(23);
		senderFilterScores		= new Hashtable<String, Integer>(23);
		blackListedIPScores		= new Hashtable<String, Integer>(23);
		whiteListedIPScores		= new Hashtable<String, Integer>(23);
		scoreDistribution		= new Hashtable<String, Integer>(103);
		scoreHistory			= new Vector<OneScore>();
		mailRecipients			= new Hashtable<String, RecipientHistory>(599); 
		attachmentFilterScores	= new Hashtable<String, Integer>(11); 
		spammersIP				= new Hashtable<String, Integer>(1009); 
		hourlyCountHistory		= new Vector<HourlyCountHistory>(1500,200);
		
		rblFilter 				= new Hashtable<String, Integer>(7);
		mxRecordFilter 			= new Hashtable<String, Integer>(3);
		
		customFilter	 		= new Hashtable<String, Integer>(11);
		
		// Nulling these first is what makes the next two calls allocate fresh arrays, since both
		// init methods return early when their array already exists.
		fiveMinuteHistory		= null;
		scoreRecords			= null;
		
		// Initialize the score records, fiveMinuteHistory and other fields
		initializeScoreRecords();
		initializeFiveMinuteSlots();
		
		// Because both start at 0, minScore stays 0 until a negative score arrives and maxScore
		// stays 0 until a positive one does.
		maxScore			= 0;
		minScore			= 0;
		totalSpamCount		= 0;
		totalPossibleSpamCount = 0;
		totalGoodCount		= 0;
		totalNegatives		= 0;	// Total count of messages with negative score
		totalOutbound		= 0;
		reportCreationTime	= System.currentTimeMillis();
	}

	// This method allocates storage for MessageCountHolder for captiring the five minute arrays.
	protected void initializeFiveMinuteSlots() {
		// Idempotent: an existing array is kept with its counts. Each of the 288 holders is
		// created up front, so callers can index any slot without a null check.
		if (fiveMinuteHistory != null) return; // Already intialized, return
		
		fiveMinuteHistory = new MessageCountHolder[FIVE_MINUTE_SLOTS];					// 5 Minute slots, 1440 minutes in one day / 5
		for(int i=0; i<FIVE_MINUTE_SLOTS; i++)
			fiveMinuteHistory[i] = new MessageCountHolder();
	}
	
	/**
	 * Lists the entry count of each table and vector, one per CRLF-terminated line, in a fixed
	 * order; the five-minute slots and score buckets are not included.
	 */
	@Override
	public String printCachedSize() {
		StringBuffer aBuffer = new StringBuffer(1024);
		aBuffer.append(StringDecoder.decode("")).append(bodyFilterScores.size()).append("\r\n");
		aBuffer.append(StringDecoder.decode("")).append(subjectFilterScores.size()).append("\r\n");
		aBuffer.append(StringDecoder.decode("")).append(headerFilterScores.size()).append("\r\n");
		aBuffer.append(StringDecoder.decode("")).append(senderFilterScores.size()).append("\r\n");
		aBuffer.append(StringDecoder.decode("")).append(blackListedIPScores.size()).append("\r\n");
		aBuffer.append(StringDecoder.decode("")).append(whiteListedIPScores.size()).append("\r\n");
		aBuffer.append(StringDecoder.decode("")).append(customFilter.size()).append("\r\n");
		aBuffer.append(StringDecoder.decode("")).append(rblFilter.size()).append("\r\n");
		aBuffer.append(StringDecoder.decode("")).append(mxRecordFilter.size()).append("\r\n");
		aBuffer.append(StringDecoder.decode("")).append(scoreDistribution.size()).append("\r\n");
		aBuffer.append(StringDecoder.decode("")).append(attachmentFilterScores.size()).append("\r\n");
		aBuffer.append(StringDecoder.decode("")).append(mailRecipients.size()).append("\r\n");
		aBuffer.append(StringDecoder.decode("")).append(spammersIP.size()).append("\r\n");
		aBuffer.append(StringDecoder.decode("")).append(scoreHistory.size()).append("\r\n");
		aBuffer.append(StringDecoder.decode("")).append(hourlyCountHistory.size()).append("\r\n");
		return aBuffer.toString();
	}
	
	/**
	 * Frees the detail tables while keeping recipient histories, spammer IPs, five-minute slots,
	 * score buckets and totals. Each table is cleared before being replaced, so a caller still
	 * holding an old table also sees it empty; the replacements start with small capacities.
	 */
	public void clearUncessaryData() {
		bodyFilterScores.clear();
		subjectFilterScores.clear();
		headerFilterScores.clear();
		senderFilterScores.clear();
		blackListedIPScores.clear();
		whiteListedIPScores.clear();
		scoreDistribution.clear();
		scoreHistory.clear();
		attachmentFilterScores.clear();
		hourlyCountHistory.clear();

		rblFilter.clear();
		mxRecordFilter.clear();
		customFilter.clear();

		bodyFilterScores = new Hashtable<String, Integer>(3);
		subjectFilterScores = new Hashtable<String, Integer>(3);
		headerFilterScores = new Hashtable<String, Integer>(3);
		senderFilterScores = new Hashtable<String, Integer>(3);
		blackListedIPScores = new Hashtable<String, Integer>(3);
		whiteListedIPScores = new Hashtable<String, Integer>(3);
		scoreDistribution = new Hashtable<String, Integer>(3);
		scoreHistory = new Vector<OneScore>(3);
		attachmentFilterScores = new Hashtable<String, Integer>(3);
		hourlyCountHistory = new Vector<HourlyCountHistory>(3,3);

		rblFilter = new Hashtable<String, Integer>(7);
		mxRecordFilter = new Hashtable<String, Integer>(3);
		customFilter = new Hashtable<String, Integer>(3);
	}
	
	public int getTotalNegatives() { return this.totalNegatives; } 
	
	public long getReportCreationTime() { return this.reportCreationTime; } // Returns the time when the collector was created.
	
	/**
	 * Adds another collector's data into this one without changing aCollector. Filter tables are
	 * summed key by key, recipient histories are combined, score buckets and five-minute slots are
	 * added element by element, and the three inbound totals and the negative count are summed.
	 * For maxScore and minScore the wider value wins, so merging a max of 7 into a max of 5 gives
	 * 7. The method always returns true.
	 */
	public boolean mergeCollector(ReportCollector aCollector, boolean aAddMissingUser) {
		mergeFilter(aCollector.attachmentFilterScores, ReportCollector.FT_ATTACHMENT);
		mergeFilter(aCollector.blackListedIPScores, ReportCollector.FT_BLACKLISTIP);
		mergeFilter(aCollector.bodyFilterScores, ReportCollector.FT_BODY);
		mergeFilter(aCollector.customFilter, ReportCollector.FT_CUSTOMFILTER);
		mergeFilter(aCollector.headerFilterScores, ReportCollector.FT_HEADER);
		mergeFilter(aCollector.mxRecordFilter, ReportCollector.FT_MXRECORDFILTER);
		mergeFilter(aCollector.rblFilter, ReportCollector.FT_RBLFILTER);
		mergeFilter(aCollector.scoreDistribution, ReportCollector.FT_SCORE_DISTRIBUTION);
		mergeFilter(aCollector.senderFilterScores, ReportCollector.FT_SENDER);
		mergeFilter(aCollector.spammersIP, ReportCollector.FT_SPAMMERS_IP);
		mergeFilter(aCollector.subjectFilterScores, ReportCollector.FT_SUBJECT);
		mergeFilter(aCollector.whiteListedIPScores, ReportCollector.FT_WHITELISTIP);

		mergeRecipient(aCollector.mailRecipients, aAddMissingUser);
		mergeScoreHistory(aCollector);
		mergeFiveMinuteSlots(aCollector);
		
		totalSpamCount += aCollector.totalSpamCount;
		totalPossibleSpamCount += aCollector.totalPossibleSpamCount;
		totalGoodCount += aCollector.totalGoodCount;
		totalNegatives += aCollector.totalNegatives;
		maxScore = maxScore < aCollector.maxScore ? aCollector.maxScore : maxScore ; 
		minScore = minScore > aCollector.minScore ? aCollector.minScore : minScore ; 
		return true;
	}
	
	public void incSpamCount() { totalSpamCount++; }
	
	public void incPossibleSpamCount() { totalPossibleSpamCount++; }
	
	public void incGoodCount() { totalGoodCount++; }
	
	public int getGoodCount() { return totalGoodCount; }
	
	public int getMinScore() { return minScore; }
	
	public int getMaxScore() { return maxScore; }
	
	public int getProfileId() { return profileId; }
	
	/**
	 * Writes the sorted addresses having at least one good message into a temporary file, then
	 * encrypts it with AesFileCipher under LicenseManager2.FILE_KEY into aPath, replacing any
	 * existing file there. Nothing is written when no address qualifies, and any failure is logged
	 * rather than thrown.
	 */
	public void saveUniqueRecipientsToFile(String aPath) {
		List<String> lst = getAllUserEmails();
		
		if (lst == null || lst.size() == 0) return;
		Collections.sort(lst);												// Sort the list by email address
		
		try {
			File aSource = TempFileManager2.getInstance().createTempFile();
			TGlob.listToFile(lst, aSource);
						
			File aDestination = new File(aPath);
			if (aDestination.exists())
				aDestination.delete();
			AesFileCipher aCipher = new AesFileCipher();
			aCipher.processFile(aSource, aDestination, LicenseManager2.FILE_KEY, true);
			aSource.delete();
		} catch(Exception e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + aPath + StringDecoder.decode("") + e.getMessage());
		}
		
	}
	
	Hashtable<String, Integer> spammersIP; 		// The list of IP addresses of spammers detected by ONE profile
	
	// This method initializes the scoreRecords array to store the score records.
	protected void initializeScoreRecords() {
		// Allocates only when missing, so counts already collected survive repeated calls; the
		// array has one bucket per index that calculateScoreRecordIndex can return.
		if (scoreRecords != null) return;
		scoreRecords = new int[MAX_SCORE_RECORDS];
	}
	
	
	// Calculates the average score
	public int getAverageScoreOld(boolean aFalseAlarm) {
		// Averages scoreHistory. With aFalseAlarm set, negative scores are left out of the sum but
		// still counted in the divisor: scores 6, -3 and 3 give 9 / 3 = 3 with the flag and 6 / 3
		// = 2 without it. Integer division truncates toward zero, and an empty history gives 0.
		int tot = 0;
		OneScore aScore = null;
		for(int i=0; i<scoreHistory.size(); i++) {
			aScore = scoreHistory.get(i);
			if ((aFalseAlarm & aScore.score >= 0) || (!aFalseAlarm)) { 
				tot += aScore.score;
			}
		}
		
		if (scoreHistory.size() == 0)
			return 0;
		else
			return tot/scoreHistory.size();
	}
	
	// Average of the cumulative score over all inbound messages
	public int getAverageScore(boolean aFalseAlarm) {
		// Divides the score sum from setScore by the inbound totals from the inc…Count methods, so
		// the result is a per-message average only when a score is recorded for each counted
		// message. Example: a sum of 150 over 10 good, 5 possible and 15 spam gives 150 / 30 = 5;
		// with no inbound messages it returns 0.
		if (totalGoodCount + totalPossibleSpamCount + totalSpamCount == 0)
			return 0;
		return (int)(totalCummulativeScore / (totalGoodCount + totalPossibleSpamCount + totalSpamCount));
	}
	
	public int getTotalOutboundCount() { return this.totalOutbound; }
	
	/**
	 * Dumps every recipient with its three inbound counts and the names in its good, possible spam
	 * and spam lists. It reads the list fields directly, so each history must have all three lists
	 * allocated.
	 */
	@Override
	public String printCachedData() {
		StringBuffer aBuffer = new StringBuffer();
		
		// Print mailRecipients
		RecipientHistory aHistory = null;
		for(Enumeration<String> e = mailRecipients.keys(); e.hasMoreElements();) {
			String aKey = e.nextElement();
			aHistory = mailRecipients.get(aKey);
			
			aBuffer.append(StringDecoder.decode("")).append(aKey).append(TGlob.LINE_SEP);
			
			aBuffer.append(StringDecoder.decode("")).append(aHistory.goodCount);
			aBuffer.append(StringDecoder.decode("")).append(aHistory.possibleCount);
			aBuffer.append(StringDecoder.decode("")).append(aHistory.spamCount).append(TGlob.LINE_SEP);
			
			aBuffer.append(StringDecoder.decode("")).append(TGlob.LINE_SEP);
			for(int i=0; i<aHistory.goodFiles.size(); i++) {
				aBuffer.append(StringDecoder.decode("")).append(aHistory.goodFiles.get(i)).append(TGlob.LINE_SEP);
			}
			
			aBuffer.append(StringDecoder.decode("")).append(TGlob.LINE_SEP);
			for(int i=0; i<aHistory.possibleSpamFiles.size(); i++) {
				aBuffer.append(StringDecoder.decode("")).append(aHistory.possibleSpamFiles.get(i)).append(TGlob.LINE_SEP);
			}
			
			aBuffer.append(StringDecoder.decode("")).append(TGlob.LINE_SEP);
			for(int i=0; i<aHistory.spamFiles.size(); i++) {
				aBuffer.append(StringDecoder.decode("")).append(aHistory.spamFiles.get(i)).append(TGlob.LINE_SEP);
			}
			
		}		
		return aBuffer.toString();
	}
	
	/**
	 * Counts entries across the tables and vectors. A recipient counts as one entry however many
	 * file names it holds, and the fixed-size five-minute and score arrays are not counted.
	 */
	@Override
	public int getCacheSize() {
		return bodyFilterScores.size() +
				subjectFilterScores.size() +
				headerFilterScores.size() + 
				senderFilterScores.size() +
				blackListedIPScores.size() +
				whiteListedIPScores.size() +
				customFilter.size() +
				rblFilter.size() +
				mxRecordFilter.size() +
				scoreDistribution.size() +
				attachmentFilterScores.size() +
				mailRecipients.size() +
				spammersIP.size() +
				scoreHistory.size() +
				hourlyCountHistory.size();
	}
	
	
	// Returns a list of spammers. A Name-Integer pair is returned where Name is the Spammer IP 
	// address and the Integer is the number of messages received from that Spammer IP. The list
	// is not sorted and trimmed
	public ArrayList<NameIntegerPair> getSpammersIP() {
		// Creates the table when missing so callers always get a list, empty when no IP has been
		// recorded; pairs follow the table's enumeration order.
		if (spammersIP == null)
			spammersIP = new Hashtable<String, Integer>(1009);

		ArrayList<NameIntegerPair> aList = new ArrayList<NameIntegerPair>(spammersIP.size());
		NameIntegerPair aPair = null;
		Integer bCount = null;
		for(Enumeration<String> e = spammersIP.keys(); e.hasMoreElements();) {
			String aIPAddress = e.nextElement();
			bCount = spammersIP.get(aIPAddress);
			if (bCount == null)
				bCount = new Integer(0);
			aPair = new NameIntegerPair(aIPAddress, bCount.intValue());
			aList.add(aPair);
		}
		return aList;
	}
	
	/**
	 * Counts one more message from aIPAddress, starting at 1 for a new address. Recording is
	 * skipped whenever a system property equals a fixed value; that check runs on every call.
	 */
	public void addSpammersIP(String aIPAddress) {
		if (System.getProperty(StringDecoder.decode(""), "").equals(StringDecoder.decode(""))) return;
		
		Integer aCount = spammersIP.get(aIPAddress);
		if (aCount == null)
			aCount = new Integer(1);
		else
			aCount = new Integer(aCount.intValue() + 1);
		spammersIP.put(aIPAddress, aCount);
	}
	
	public int getPossibleSpamCount() { return totalPossibleSpamCount; }
	
	public List<String> getAllUserEmails(int aMinCount, String aDomain) {
		return getAllUserEmails(aMinCount, aDomain, false);
	}
	
	public List<String> getAllUserEmails(boolean aIncludeOutbound) {
		return getAllUserEmails(0, null, aIncludeOutbound);
	}
	
	// Returns the sorted addresses having more good messages than aMinCount (or outbound messages
	// when requested), optionally limited to addresses ending with aDomain
	public List<String> getAllUserEmails(int aMinCount, String aDomain, boolean aIncludeOutbound) {
		// The domain match is a case-sensitive endsWith on stored addresses, which addRecipient
		// and addSender store lowercase, so aDomain should be lowercase; null or empty disables
		// it. With aMinCount 0 an address needs at least one good message, and with
		// aIncludeOutbound any outbound message also qualifies it.
		if (mailRecipients == null) return new ArrayList<String>();
		
		List<String> aList = new ArrayList<String>(mailRecipients.size());
		for(Iterator<RecipientHistory> e = mailRecipients.values().iterator(); e.hasNext();) {
			RecipientHistory aHistory = e.next();
			boolean aHasOutbound = aIncludeOutbound && aHistory.getOutboundCount() > 0;
			if (aHistory.getGoodCount() > aMinCount || aHasOutbound) {
				if (aDomain != null && aDomain.length() > 0) {
					if (aHistory.getEmail().endsWith(aDomain))
						aList.add(aHistory.getEmail());
				} else {
					aList.add(aHistory.getEmail());
				}
			}
		}
		Collections.sort(aList);
		return aList;
	}
	
	
	/**
	 * Records the message in the reports database through updateReportsTable, then counts it in
	 * the five-minute slot for the current time of day. Slots are indexed by time since midnight
	 * only, so messages at 13:07 on two different days both land in slot 157.
	 */
	public void addMessageHistory(int aMessageType) {
		updateReportsTable(aMessageType);
		
		// Do the slotted history 5 minute history start here
		if (fiveMinuteHistory == null) 
			initializeFiveMinuteSlots();
		long aCurrentTime = System.currentTimeMillis();
		int aIndex = calculateFiveMinuteIndex(aCurrentTime);
		
		MessageCountHolder aMCH = fiveMinuteHistory[aIndex];
		aMCH.incCount(aMessageType);
	}
	
	/**
	 * Borrows a pooled connection for one recordReport call. If no connection can be obtained the
	 * failure is logged and the message goes unrecorded; once one is obtained, the finally block
	 * returns it to the pool whether recording succeeds or throws.
	 */
	private void updateReportsTable(int aMessageType) {
		Connection aConnection = null;
		try {
			aConnection = ConnectionPool.getInstance().getConnection();
		} catch(SQLException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return;
		}
		
		try {
			ReportRecorder.getInstance().recordReport(aConnection, aMessageType, profileId);
		} catch(Exception e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		} finally {
			ConnectionPool.getInstance().release(aConnection);
		}
	}
	
	/**
	 * Stores the creation time and the current stack trace in creationStack before registering, so
	 * getCreationStack can show where this collector was made.
	 */
	@Override
	public void registerWithCacheManager() {
		creationStack = StringDecoder.decode("") + TGlob.formatDate(System.currentTimeMillis()) + StringDecoder.decode("") + TGlob.getStackTrace(new Throwable());
		CacheRegistry.getInstance().register(this);
	}
	
	@Override
	public void removeFromCacheManager() {
		CacheRegistry.getInstance().unregister(this);
	}
	
	/**
	 * Undoes the registration done by the constructor; the collected data is left as it is.
	 */
	public void destroy() {
		removeFromCacheManager();
	}
	
	/**
	 * Counts files of one type for a user. For a known user the counts of all associated addresses
	 * are summed, and aEmail is added on its own only when no alias matches it case-insensitively,
	 * so it is not counted a second time. An unknown address is counted alone.
	 */
	public int getEmailCountForARecipient(String aEmail, int aMessageType) {
		// Get all aliases 
		User aUser = UserRepository.getInstance().getUser(aEmail);
		if (aUser == null) {
			return getEmailCountForARecipientEmailAddress(aEmail, aMessageType);
		} else {
			String[] aAliases = aUser.getAssociatedEmails();
			boolean aFound = false;
			int aCount = 0;
			
			for(int i=0; i<aAliases.length; i++) {
				if (aAliases[i].equalsIgnoreCase(aEmail)) aFound = true;
				aCount += getEmailCountForARecipientEmailAddress(aAliases[i], aMessageType);
			} // end of for 
			
			if (!aFound) 
				aCount += getEmailCountForARecipientEmailAddress(aEmail, aMessageType);
			return aCount;
		}
	}
	
	/**
	 * Returns list sizes, not the count fields, so after updateSlaveIndex the good count read here
	 * is 0. The address is lowercased but neither trimmed nor mapped to a primary address, so it
	 * must match the stored key apart from case. Unknown addresses and types give 0.
	 */
	private int getEmailCountForARecipientEmailAddress(String aEmail, int aMessageType) {
		if (aEmail == null || aEmail.trim().length() == 0) return 0;
		
		if (mailRecipients == null) {
			mailRecipients = new Hashtable<String, RecipientHistory>(599);
		}
		aEmail = aEmail.toLowerCase();
		RecipientHistory aHistory = mailRecipients.get(aEmail);
		
		if (aHistory == null) return 0;
		
		if (aMessageType == 1)
			return aHistory.getGoodFiles().size();
		else if (aMessageType == 0)
			return aHistory.getSpamFiles().size();
		else if (aMessageType == 2)
			return aHistory.getPossibleSpamFiles().size();
		else 
			return 0;
	}
	
	/**
	 * Returns a bean with its counts left at their defaults when the address is null or unknown.
	 * Unlike the file-based lookups it reads the count fields and includes outbound messages; the
	 * address is lowercased and trimmed but not mapped to a primary address.
	 */
	public UserEmailCount getEmailCountForAUser(String aEmail) {
		UserEmailCount aCount = new UserEmailCount();
		if (mailRecipients == null || aEmail == null) return aCount;
		
		RecipientHistory aHistory = mailRecipients.get(aEmail.toLowerCase().trim());
		if (aHistory != null) {
			aCount.setGoodCount(aHistory.goodCount);
			aCount.setOutboundCount(aHistory.outboundCount);
			aCount.setPossibleSpamCount(aHistory.possibleCount);
			aCount.setSpamCount(aHistory.spamCount);
		}
		return aCount;
	}
	
	/**
	 * Appends a timestamped record per inbound message to hourlyCountHistory and ignores other
	 * types. translateOldHourlyToNew later moves these records into the five-minute slots and
	 * empties the vector.
	 */
	public void addMessageHistoryOld(int aMessageType) {
		if (hourlyCountHistory == null)
			hourlyCountHistory = new Vector<HourlyCountHistory>(1500,200);
		
		if (aMessageType == 1 
				|| aMessageType == 0
				|| aMessageType == 2) { // Do not add Outbound messages
			HourlyCountHistory aHCH = new HourlyCountHistory(aMessageType);
			hourlyCountHistory.add(aHCH);
		}
	}
	
	/**
	 * Returns an iterator over the stored list itself, not a copy, so removing through it changes
	 * the history without adjusting its count. Null comes back for a blank or unknown address and
	 * for an unsupported type, so callers must check for it.
	 */
	public Iterator<String> getEmailFilesForARecipient(String aEmail, int aMessageType) {
		if (aEmail == null || aEmail.trim().length() == 0) return null;
		
		if (mailRecipients == null) {
			mailRecipients = new Hashtable<String, RecipientHistory>(599);
		}
		aEmail = aEmail.toLowerCase();
		RecipientHistory aHistory = mailRecipients.get(aEmail);
		
		if (aHistory == null) return null;
		
		if (aMessageType == 1)
			return aHistory.getGoodFiles().iterator();
		else if (aMessageType == 0)
			return aHistory.getSpamFiles().iterator();
		else if (aMessageType == 2)
			return aHistory.getPossibleSpamFiles().iterator();
		else 
			return null;
	}
	
	/**
	 * Concatenates the file names of several addresses into a new list, skipping addresses whose
	 * single lookup returns null; an address listed twice contributes its files twice.
	 */
	public Iterator<String> getEmailFilesForARecipient(List<String> aEmails, int aMessageType) {
		ArrayList<String> aFiles = new ArrayList<String>();
		for(Iterator<String> e = aEmails.iterator(); e.hasNext();) {
			Iterator<String> aRecipientFiles = getEmailFilesForARecipient(e.next(), aMessageType);
			if (aRecipientFiles == null) continue;
			
			while (aRecipientFiles.hasNext())
				aFiles.add(aRecipientFiles.next());
		}
		return aFiles.iterator();
	}
	
	/**
	 * Moves one file name between type lists, adjusting both counts. Nothing happens when the
	 * address is blank or unknown or the file is not in the source list, because the file is added
	 * to the target only after a successful removal.
	 */
	public void moveRecipientFile(String aEmail, String aFileName, int aFromType, int aToType) {
		if (aEmail == null || aEmail.trim().length() == 0) return;
		
		if (mailRecipients == null) {
			mailRecipients = new Hashtable<String, RecipientHistory>(599);
		}
		aEmail = aEmail.toLowerCase();
		RecipientHistory aHistory = mailRecipients.get(aEmail);
		if (aHistory == null) return;
		
		if (aHistory.removeFile(aFileName, aFromType))
			aHistory.addFile(aFileName, aToType);
	}
	
	/**
	 * Returns a new list of all histories sorted by inbound total, smallest first, per
	 * RecipientHistory.compareTo; the histories themselves are shared with the collector.
	 */
	public List<RecipientHistory> getMessageCountForAllRecipients() {
		ArrayList<RecipientHistory> aList = new ArrayList<RecipientHistory>(mailRecipients.size());
		aList.addAll(mailRecipients.values());
		Collections.sort(aList);
		return aList;
	}

	/**
	 * Limits the spammer table to 200 addresses. The list is sorted by NameIntegerPair's natural
	 * ordering and every address from position 200 on is removed from the table; with 200 or fewer
	 * addresses nothing changes.
	 */
	@Override
	public void trimCache() {
		ArrayList<NameIntegerPair> aList = getSpammersIP();
		int aLimit = 200;
		Collections.sort(aList);
		
		// Drop every spammer IP after the first aLimit entries
		NameIntegerPair aPair = null;
		for(int i = aLimit; i<aList.size(); i++) {
			aPair = aList.get(i);
			spammersIP.remove(aPair.getName());
		}
	} 

	/**
	 * Empties the spammer table and all recipient histories, leaving filter tables, slots and
	 * totals intact, and always returns false.
	 */
	@Override
	public boolean clearCache() {
		spammersIP.clear();
		mailRecipients.clear();
		return false;
	}

	// Creates a list of 24 hourly totals from the five minute slots of the day.
	public ArrayList<NameIntegerPair> calculateHourlySummary() {
		// Labels run 12, 1, …, 11 twice, each followed by a fixed suffix, for hours 0 to 23. Hour
		// i sums the inbound counts of slots 12*i to 12*i + 11, since 12 five-minute slots make an
		// hour and 24 × 12 = 288 covers every slot; hour 13, labelled 1, adds slots 156 to 167.
		ArrayList<NameIntegerPair> aList = new ArrayList<NameIntegerPair>(24);
		for(int i=0; i<24; i++) {
			if (i < 12)
				aList.add(new NameIntegerPair((i==0 ? 12 : i) + StringDecoder.decode(""), 0));
			else 
				aList.add(new NameIntegerPair((i-12==0 ? 12 : i-12) + StringDecoder.decode(""), 0));
		}
		
		if (fiveMinuteHistory == null) 
			initializeFiveMinuteSlots();

		MessageCountHolder aMCH = null;
		NameIntegerPair aPair = null;
		for(int i = 0, j=0; i<24; i++) {
			for(int k = 1; k<=12; k++) {
				aMCH   = fiveMinuteHistory[j++];
				aPair = aList.get(i);
				int aCount = aMCH.getGoodCount() + aMCH.getPossibleCount() + aMCH.getSpamCount();
				aPair.setValue(aPair.getIntValue() + aCount);
			} // End of inner for loop
		} // End of outer for loop
		return aList;
	}
	
	// Counts the scores recorded since midnight by the hour they were recorded in
	public ArrayList<NameIntegerPair> calculateHourlySummaryOld() {
		// Entries before midnight are skipped, and the hour comes from GregorianCalendar in the
		// default time zone. Each record adds 1 whatever its score.
		ArrayList<NameIntegerPair> aList = new ArrayList<NameIntegerPair>(24);
		long aMidnight = TGlob.calculateMidnightTime();
		for(int i=0; i<24; i++) {
			if (i < 12)
				aList.add(new NameIntegerPair((i==0 ? 12 : i) + StringDecoder.decode(""), 0));
			else 
				aList.add(new NameIntegerPair((i-12==0 ? 12 : i-12) + StringDecoder.decode(""), 0));
		}
		
		GregorianCalendar aGC = new GregorianCalendar();
		OneScore aScore = null;
		NameIntegerPair aPair = null;
		for(int i=0; i<scoreHistory.size(); i++) {
			aScore = scoreHistory.get(i);
			if (aScore.timestamp >= aMidnight) {
				aGC.setTimeInMillis(aScore.timestamp);
				aPair = aList.get(aGC.get(GregorianCalendar.HOUR_OF_DAY));
				aPair.setValue(aPair.getIntValue() + 1);
			}
		}
		return aList;
	}

	
	/**
	 * Counts one hit for aKey in the table chosen by aFilterType, starting at 1 for a new key. An
	 * unknown type is logged with a stack trace and the hit is dropped.
	 */
	public void addFilterCount(String aKey, int aFilterType) {
		Hashtable<String, Integer> aTable = getAppropriateHashTable(aFilterType);
		if (aTable == null) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + aFilterType + StringDecoder.decode("") + TGlob.getStackTrace(new Throwable()));
			return;
		}
		
		Integer aCount = aTable.get(aKey);
		if (aCount == null) {
			aTable.put(aKey, new Integer(1));
			return;
		}
		aCount = new Integer(aCount.intValue()+1);
		aTable.put(aKey, aCount);
	}

	@Override
	public String getCreationStack() {
		return creationStack==null ? "" : creationStack;
	}
	
	/**
	 * Adds aSource's counts into the matching table: keys only in aSource are copied, keys in both
	 * are summed, so 3 here and 4 there become 7. aSource is left unchanged; an unknown type is
	 * logged and nothing is merged.
	 */
	protected void mergeFilter(Hashtable<String, Integer> aSource, int aReportType) {
		Hashtable<String, Integer> aTarget = getAppropriateHashTable(aReportType);
		if (aTarget == null) {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			return;
		}
		
		for(Enumeration<String> e = aSource.keys(); e.hasMoreElements();) {
			String aKey = e.nextElement();
			Integer aCount = aTarget.get(aKey);
			if (aCount == null) {
				aTarget.put(aKey, aSource.get(aKey));
				continue;
			}
			aCount = new Integer(aSource.get(aKey).intValue() + aCount.intValue());
			aTarget.put(aKey, aCount);
		}

	}
	
	// Adds the counts of the other recipients. Recipients missing here are only kept when aAddMissingUser is set.
	protected void mergeRecipient(Hashtable<String, RecipientHistory> aSource, boolean aAddMissingUser) {
		// Histories are matched by their key as stored. When aAddMissingUser is false a new
		// history is still built and filled but never put into the table, so that recipient's
		// counts and files are dropped. File lists are appended, so a name present on both sides
		// appears twice.
		if (aSource == null) return;
		
		if (mailRecipients == null) {
			mailRecipients = new Hashtable<String, RecipientHistory>(599);
		}
		
		for(Enumeration<String> e = aSource.keys(); e.hasMoreElements();) {
			String aKey = e.nextElement();
			RecipientHistory aTarget = mailRecipients.get(aKey);
			RecipientHistory aOther = aSource.get(aKey);
			if (aTarget == null) {
				aTarget = new RecipientHistory(aKey);
				if (aAddMissingUser)
					mailRecipients.put(aKey, aTarget);
				LoggingFW.log(10000, this, StringDecoder.decode(""));
			}
			aTarget.goodCount += aOther.goodCount;
			aTarget.possibleCount += aOther.possibleCount;
			aTarget.spamCount += aOther.spamCount;
			aTarget.goodFiles.addAll(aOther.goodFiles);
			aTarget.possibleSpamFiles.addAll(aOther.possibleSpamFiles);
			aTarget.spamFiles.addAll(aOther.spamFiles);
		}
	}
	
	/**
	 * Adds the other collector's good, spam and possible spam counts slot by slot; both arrays
	 * have FIVE_MINUTE_SLOTS entries. Returns without change when the other collector has no
	 * slots, and allocates this collector's slots if needed.
	 */
	protected void mergeFiveMinuteSlots(ReportCollector aCollector) {
		if (aCollector.fiveMinuteHistory == null) return;
		
		initializeFiveMinuteSlots();
		for(int i=0; i<fiveMinuteHistory.length; i++) {
			fiveMinuteHistory[i].incCount(1, aCollector.fiveMinuteHistory[i].getGoodCount());
			fiveMinuteHistory[i].incCount(0, aCollector.fiveMinuteHistory[i].getSpamCount());
			fiveMinuteHistory[i].incCount(2, aCollector.fiveMinuteHistory[i].getPossibleCount());
		}
	}
	
	/**
	 * Sums the score buckets index by index. Both collectors must already have their score record
	 * arrays; a null array on either side throws NullPointerException.
	 */
	protected void mergeScoreHistory(ReportCollector aCollector) {
		for(int i=0; i<MAX_SCORE_RECORDS; i++) {
			scoreRecords[i] = scoreRecords[i] + aCollector.scoreRecords[i];
		}
	}
	

	/**
	 * Returns -1 for an unknown filter type, after logging, and 0 for a key never counted, so
	 * callers can tell the two cases apart.
	 */
	public int getFilterCount(String aKey, int aFilterType) {
		Hashtable<String, Integer> aTable = getAppropriateHashTable(aFilterType);
		if (aTable == null) {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			return -1;
		}
		
		Integer aCount = aTable.get(aKey);
		if (aCount == null) 
			return 0;
		else
			return aCount;
	}
	
	/**
	 * Number of distinct keys in the chosen table, or -1 for an unknown type.
	 */
	public int getReportCount(int aReportType) {
		Hashtable<String, Integer> aTable = getAppropriateHashTable(aReportType);
		if (aTable == null) return -1;
		return aTable.size();
	}
	
	/**
	 * Returns each key with its count in the table's enumeration order, unsorted; an unknown type
	 * throws InvalidInputException.
	 */
	public ArrayList<NameIntegerPair> getReport(int aReportType) throws InvalidInputException {
		Hashtable<String, Integer> aTable = getAppropriateHashTable(aReportType);
		ArrayList<NameIntegerPair> aList = new ArrayList<NameIntegerPair>(200);
		if (aTable == null)
			throw new InvalidInputException(StringDecoder.decode("") + aReportType + StringDecoder.decode(""));
		
		NameIntegerPair aPair = null;
		Integer aCount = null;
		for(Enumeration<String> e = aTable.keys(); e.hasMoreElements();) {
			String aKey = e.nextElement();
			aCount = aTable.get(aKey);
			if (aCount == null)
				aCount = new Integer(0);
			aPair = new NameIntegerPair(aKey, aCount.intValue());
			aList.add(aPair);
		}
		return aList;
	}
	
	/**
	 * Central map from the FT_ codes to the filter tables, shared by the add, get, merge and
	 * report methods. The attachment and spammer tables are created here when null, so those two
	 * codes never resolve to null. Any other value returns null, which each caller treats as an
	 * unknown type.
	 */
	Hashtable<String, Integer> getAppropriateHashTable(int aReportType) {
		if (attachmentFilterScores == null)
			attachmentFilterScores = new Hashtable<String, Integer>(11);
		if (spammersIP == null)
			spammersIP = new Hashtable<String, Integer>(1009);
		
		switch(aReportType) {
		case FT_BODY:
			return bodyFilterScores;
		case FT_HEADER:
			return headerFilterScores;
		case FT_SENDER:
			return senderFilterScores;
		case FT_SUBJECT:
			return subjectFilterScores;
		case FT_BLACKLISTIP:
			return blackListedIPScores;
		case FT_WHITELISTIP:
			return whiteListedIPScores;
		case FT_CUSTOMFILTER:
			return customFilter;
		case FT_RBLFILTER:
			return rblFilter;
		case FT_MXRECORDFILTER:
			return mxRecordFilter;
		case FT_SCORE_DISTRIBUTION:
			return scoreDistribution;
		case FT_ATTACHMENT:
			return attachmentFilterScores;
		case FT_SPAMMERS_IP:
			return spammersIP;
		default:
			return null;
		}
	}

	
	// Creates a list of good, possible spam and spam counts where the hour is sorted from 12-11am and 
	// 12 to 11pm.
	public ArrayList<Name3IntegersPair> calculateExHourlySummaryOld() {
		// Reads the raw hourlyCountHistory, so it must run before calculateExHourlySummary, which
		// moves those records into the slots and empties the vector; main calls them in that
		// order. Records from any day are binned by hour of day in the default time zone.
		ArrayList<Name3IntegersPair> aList = new ArrayList<Name3IntegersPair>(24);
		for(int i=0; i<24; i++) {
			if (i < 12)
				aList.add(new Name3IntegersPair((i==0 ? 12 : i) + StringDecoder.decode("")));
			else 
				aList.add(new Name3IntegersPair((i-12==0 ? 12 : i-12) + StringDecoder.decode("")));
		}
		
		// Alright, we have the pairs ready to summarize the counts
		GregorianCalendar aGC = new GregorianCalendar();
		HourlyCountHistory aHCH = null;
		Name3IntegersPair aRecord = null;
		
		if (hourlyCountHistory == null)
			hourlyCountHistory = new Vector<HourlyCountHistory>(1500,200);
		
		for(int i=0; i<hourlyCountHistory.size(); i++) {
			aHCH = hourlyCountHistory.get(i);
			aGC.setTimeInMillis(aHCH.timestamp);
			aRecord = aList.get(aGC.get(GregorianCalendar.HOUR_OF_DAY));
			if (aHCH.msgType == 1)
				aRecord.incGood();
			else if (aHCH.msgType == 0)
				aRecord.incSpam();
			else if (aHCH.msgType == 2)
				aRecord.incPossibleSpam();
		}
		
		return aList;
	}
	
	
	/**
	 * Builds one name/count pair per recipient for aMessageType, then walks the list from the end,
	 * taking aNumber entries, capped at the list size. With aOnlySpam set the list is first sorted
	 * by NameIntegerPair's natural ordering, so the entries come from the high end of that
	 * ordering; without it they come from the end of the table's iteration order. Example: 50
	 * recipients and aNumber 20 take indexes 49 down to 30.
	 */
	public List<RecipientHistory> getTopRecipients(boolean aOnlySpam, int aMessageType, int aNumber) {
		
		// Now get the top recipients
		List<NameIntegerPair> aList = new ArrayList<NameIntegerPair>(200);
		NameIntegerPair aPair = null;
		for(Iterator<RecipientHistory> e= mailRecipients.values().iterator(); e.hasNext();) {
			RecipientHistory aHistory = e.next();
			
			aPair = new NameIntegerPair(aHistory.email, aHistory.getCount(aMessageType));
			aList.add(aPair);
		}
		
		if (aOnlySpam) Collections.sort(aList);
		
		if (aNumber > aList.size()) aNumber = aList.size();
		
		ArrayList<RecipientHistory> aList2 = new ArrayList<RecipientHistory>(aNumber);
		for(int i=aList.size()-1; i>=(aList.size()-aNumber); i--) {
			aList2.add(mailRecipients.get(aList.get(i).getName()));
		}
		
		return aList2;
	}

	
	/**
	 * A fixed prefix followed by the profile id, so collectors of different profiles get different
	 * names.
	 */
	@Override
	public String getCacheName() {
		return StringDecoder.decode("") + profileId;
	}
	
	/**
	 * Records one file under each listed recipient. A null or empty list is only logged; null
	 * entries are skipped, and each address may be forwarded to its owner's collector.
	 */
	public void addRecipients(List<String> aRecipients, int aMessageType, String aUniqueFileName) {
		
		if (aRecipients == null || aRecipients.size() == 0) {
			LoggingFW.log(10000, "", StringDecoder.decode("") + aUniqueFileName 	+ StringDecoder.decode("") + profileId);
			return;
		}
		
		String aEmail = null;
		for(int i=0; i<aRecipients.size(); i++) {
			aEmail = aRecipients.get(i);
			if (aEmail == null) continue;
			
			LoggingFW.log(10000, this, StringDecoder.decode("") + aEmail + StringDecoder.decode("") + aUniqueFileName 	+ StringDecoder.decode("") + profileId);
			addRecipient(aEmail, aMessageType, aUniqueFileName, true);
		}
	}
	
	/**
	 * Same as the list form but without logging; null entries reach addRecipient, which ignores
	 * them.
	 */
	public void addRecipients(String[] aRecipients, int aMessageType, String aUniqueFileName) {
		if (aRecipients == null) return;
		
		for(int i=0; i<aRecipients.length; i++) {
			addRecipient(aRecipients[i], aMessageType, aUniqueFileName, true);
		}
	}
	
	// When aForwardToOwner is set and enabled, a recipient owned by another profile is recorded in that profile's collector
	private void addRecipient(String aEmail, int aMessageType, String aUniqueFileName, boolean aForwardToOwner) {
		// Forwarding applies only when a system property matches a fixed value and the owning
		// user's profile has a current collector; the forwarded call passes false, so it is stored
		// there without forwarding again. Otherwise the address is lowercased, trimmed and mapped
		// to its primary address, a history is created on first sight, and the file is added under
		// the message type. An unknown type still creates an empty history.
		if (aEmail == null || aEmail.trim().length() == 0) return;
		
		if (aForwardToOwner && System.getProperty("", "").equalsIgnoreCase(StringDecoder.decode(""))) {
			User aUser = UserRepository.getInstance().resolveUser(aEmail);
			if (aUser != null && aUser.getProfileId() != profileId) {
				ReportCollector aCollector = ReportsManager.getInstance().getCurrentCollector(aUser.getProfileId());
				if (aCollector != null) {
					aCollector.addRecipient(aEmail, aMessageType, aUniqueFileName, false);
					return;
				}
			}
		}
		
		if (mailRecipients == null) {
			mailRecipients = new Hashtable<String, RecipientHistory>(599);
		}
		aEmail = aEmail.toLowerCase().trim();
		aEmail = UserRepository.getInstance().getPrimaryEmail(aEmail);
		RecipientHistory aHistory = mailRecipients.get(aEmail);
		if (aHistory == null) {
			aHistory = new RecipientHistory(aEmail);
			mailRecipients.put(aEmail, aHistory);
		}
		
		if (aMessageType == 1)
			aHistory.addGoodFile(aUniqueFileName);
		else if (aMessageType == 0)
			aHistory.addSpamFile(aUniqueFileName);
		else if (aMessageType == 2)
			aHistory.addPossibleSpamFile(aUniqueFileName);
	}
	
	/**
	 * Counts one outbound message for a valid sender under its lowercased primary address; null or
	 * invalid addresses are ignored. Unlike addRecipient, no file name is stored and no forwarding
	 * happens; the collector-wide outbound total is kept separately by incTotalOutboundCount.
	 */
	public void addSender(String aEmail) {
		if (aEmail == null) return;
		if (!EmailAddressUtil.isValidEmail(aEmail)) return;
		
		if (mailRecipients == null) {
			mailRecipients = new Hashtable<String, RecipientHistory>(599);
		}
		aEmail = aEmail.toLowerCase().trim();
		aEmail = UserRepository.getInstance().getPrimaryEmail(aEmail);
		RecipientHistory aHistory = mailRecipients.get(aEmail);
		if (aHistory == null) {
			aHistory = new RecipientHistory(aEmail);
			mailRecipients.put(aEmail, aHistory);
		}
		aHistory.incrementOutboundCount();
	}
	
	/**
	 * Looks the address up lowercased and trimmed but without the primary-address mapping that
	 * addSender applies, so it finds a count only under the stored key.
	 */
	public int getEmailCountForASender(String aEmail) {
		if (aEmail == null || aEmail.trim().length() == 0) return 0;
		if (mailRecipients == null) return 0;
		
		aEmail = aEmail.toLowerCase().trim();
		RecipientHistory aRH = mailRecipients.get(aEmail);
		if (aRH == null) return 0;
		return aRH.outboundCount;
	}

	// Prefixes the spam file names with the slave index and drops the good (and optionally possible spam) file names
	public void updateSlaveIndex(int aSlaveIndex) {
		// Counts are left as they are, so list sizes and counts differ afterwards. Each call adds
		// another prefix to every spam file name, so calling it twice prefixes twice. Possible
		// spam lists are kept only when the daily report is configured to include them.
		if (mailRecipients == null) return;
		
		for(Enumeration<String> e = mailRecipients.keys(); e.hasMoreElements();) {
			String aKey = e.nextElement();
			RecipientHistory aHistory = mailRecipients.get(aKey);
			if (aHistory == null) continue;
			
			aHistory.goodFiles.clear();
			if (!AppConfig.getInstance().isIncludePossibleSpamInDailyReport())
				aHistory.possibleSpamFiles.clear();
			
			for(int i=0; i<aHistory.spamFiles.size(); i++) {
				String aFileName = aHistory.spamFiles.get(i);
				aHistory.spamFiles.set(i, String.valueOf(aSlaveIndex) + StringDecoder.decode("") + aFileName);
			}
		}
	}

	public void incTotalOutboundCount() { totalOutbound++; }
	
	public int getSpamCount() { return totalSpamCount; }
	
	
	// This method combines Good, Spam, and Possible Spam counts by hours from the five minute slots.
	public ArrayList<Name3IntegersPair> calculateExHourlySummary() {
		// translateOldHourlyToNew runs first so records still in the old hourly vector are counted
		// too; afterwards that vector is empty. Hour i adds up slots 12*i to 12*i + 11, keeping
		// the three types apart.
		translateOldHourlyToNew();
		ArrayList<Name3IntegersPair> aList = new ArrayList<Name3IntegersPair>(24);
		for(int i=0; i<24; i++) {
			if (i < 12)
				aList.add(new Name3IntegersPair((i==0 ? 12 : i) + StringDecoder.decode("")));
			else 
				aList.add(new Name3IntegersPair((i-12==0 ? 12 : i-12) + StringDecoder.decode("")));
		}
		
		if (fiveMinuteHistory == null) 
			initializeFiveMinuteSlots();

		MessageCountHolder aMCH = null;
		Name3IntegersPair aPair = null;
		for(int i = 0, j=0; i<24; i++) {
			for(int k = 1; k<=12; k++) {
				aMCH   = fiveMinuteHistory[j++];
				aPair = aList.get(i);
				aPair.incGoodBy(aMCH.getGoodCount());
				aPair.incSpamBy(aMCH.getSpamCount());
				aPair.incPossibleSpamBy(aMCH.getPossibleCount());
			} // End of inner for loop
		} // End of outer for loop
		return aList;
	}

	@Override
	public boolean isCacheClearable() { return true; }

	// Returns the domains of the recorded addresses with their message counts, biggest first. When there
	// are more than aNumber domains, the rest are summed up in one last entry. The number of domains and
	// the biggest domain are appended to the given buffers.
	public List<NameIntegerPair> getTopDomains(int aNumber, StringBuffer aTotalDomains, StringBuffer aBiggest) {
		
		// Domains come from EmailAddressUtil.getDomain and each address adds its inbound total,
		// outbound excluded. With more than aNumber domains the first aNumber - 1 are kept and the
		// rest are summed into one final entry, so 5 domains and aNumber 3 return the top two plus
		// one entry holding domains 3 to 5. The domain count and first name are appended even when
		// the list is cut.
		if (mailRecipients == null) return new ArrayList<NameIntegerPair>();
		
		String aDomain = null;
		Hashtable<String, Integer> aDomains = new Hashtable<String, Integer>();
		
		for(Iterator<RecipientHistory> e = mailRecipients.values().iterator(); e.hasNext();) {
			RecipientHistory aRecipientHistory = e.next();
			aDomain = EmailAddressUtil.getDomain(aRecipientHistory.getEmail());
			int aCount = (aRecipientHistory.goodCount+aRecipientHistory.possibleCount) + aRecipientHistory.spamCount;
			
			Integer aCountObj = aDomains.get(aDomain);
			if (aCountObj == null) {
				aDomains.put(aDomain, aCount);
				continue;
			}
			aDomains.put(aDomain, aCountObj.intValue() + aCount);
		}
		
		// Got the table, time to add in the list
		List<NameIntegerPair> aList = new ArrayList<NameIntegerPair>();
		
		aDomain = null;
		for(Enumeration<String> f = aDomains.keys(); f.hasMoreElements();) {
			aDomain = f.nextElement();
			Integer aCount = aDomains.get(aDomain);
			aList.add(new NameIntegerPair(aDomain, aCount.intValue()));
		}
		
		Collections.sort(aList);
		Collections.reverse(aList);
		aTotalDomains.append(aList.size());
		aBiggest.append(aList.size() > 0 ? aList.get(0).getName() : StringDecoder.decode(""));
		
		if (aList.size() <= aNumber)
			return aList;
		else {
			ArrayList<NameIntegerPair> aReturn = new ArrayList<NameIntegerPair>();
			int aCount = 0;
			for(int i=0; i<aList.size(); i++) {
				if (i < aNumber - 1)
					aReturn.add(aList.get(i));
				else {
					aCount += aList.get(i).getIntValue();
				}
			}
			aReturn.add(new NameIntegerPair(StringDecoder.decode(""), aCount));
			return aReturn;
		}
	}
	
	/**
	 * Builds the recipient rows for the status mail from the 20 addresses getTopRecipients picks
	 * by spam count, alternating two row colors. Each row holds the address, outbound, spam,
	 * possible spam and good counts and the spam percentage. An empty result tells sendStatusEmail
	 * there is nothing to report.
	 */
	protected String buildRecipientSummary() {
		StringBuffer aBuf = new StringBuffer(4096);
		final String aEvenColor = StringDecoder.decode("");
		final String aOddColor = StringDecoder.decode("");

		List<RecipientHistory> aList = getTopRecipients(true, 0, 20);
		RecipientHistory aHistory = null;
		for(int i=0; i<aList.size(); i++) {
			aHistory = aList.get(i);
			if (aHistory == null) {
				LoggingFW.log(30000, this, StringDecoder.decode(""));
				continue;
			}
			
			String aColor = i%2 == 0 ? aEvenColor : aOddColor;
			aBuf.append(StringDecoder.decode("")).append(aColor).append(StringDecoder.decode("")).append(TGlob.LINE_SEP);
			aBuf.append(StringDecoder.decode("")).append(aHistory.email).append(StringDecoder.decode("")).append(TGlob.LINE_SEP);
			aBuf.append(StringDecoder.decode("")).append(aHistory.outboundCount).append(StringDecoder.decode("")).append(TGlob.LINE_SEP);
			aBuf.append(StringDecoder.decode("")).append(aHistory.spamCount).append(StringDecoder.decode("")).append(TGlob.LINE_SEP);
			aBuf.append(StringDecoder.decode("")).append(aHistory.possibleCount).append(StringDecoder.decode("")).append(TGlob.LINE_SEP);
			aBuf.append(StringDecoder.decode("")).append(aHistory.goodCount).append(StringDecoder.decode("")).append(TGlob.LINE_SEP);
			aBuf.append(StringDecoder.decode("")).append(aHistory.getSpamPercentage()).append(StringDecoder.decode("")).append(TGlob.LINE_SEP);
			aBuf.append(TGlob.LINE_SEP);
			aBuf.append(new StringBuilder(StringDecoder.decode("")).append(TGlob.LINE_SEP).toString());
		}
		
		return aBuf.toString();
	}
	
	/**
	 * Synchronized so concurrent setScore calls do not lose bucket increments or total updates.
	 * Example: a score of -3 goes to bucket 7, adds -3 to the running sum and counts as a
	 * negative.
	 */
	public synchronized void setScore(int aScore) {
		if (scoreRecords == null) {
			initializeScoreRecords();
		}
		
		int anIndex = calculateScoreRecordIndex(aScore);
		scoreRecords[anIndex] = scoreRecords[anIndex] + 1;
		
		// Update min and max score 
		if (minScore > aScore)
			minScore = aScore;
		if (maxScore < aScore)
			maxScore = aScore;
		
		// Increase negative count
		if (aScore < 0) totalNegatives++;
		
		// Save total score
		totalCummulativeScore += aScore;
	}
	
	/**
	 * Sends the totals to the administrator only when status notification is enabled and an admin
	 * address is configured. It makes sure the template exists, fills tokens with the product
	 * name, counts, the recipient summary and two images, substitutes them into the template and
	 * queues the result. Nothing is sent when the summary is empty or no address parses, and only
	 * the first parsed address receives the mail. Failures while building or queuing the message
	 * are logged, not thrown.
	 */
	public void sendStatusEmail() {
		
		if (!(AppConfig.getInstance().isStatusEmailNotification() 
				&& AppConfig.getInstance().getAdminEmail().trim().length() != 0)) return;
		
		Hashtable<String, String> aTokens = new Hashtable<String, String>(11);		// For token substitution
		
		String aPath = AppConfig.getConfigPath() + "";
		ensureMessageFileExists(aPath);
		
		aTokens.put(StringDecoder.decode(""), BrandingSettings.getInstance().getProductName());
		
		// Replace the SPAM, Possible and Good counts
		aTokens.put(StringDecoder.decode(""), "" + (getGoodCount() + getSpamCount() + getPossibleSpamCount() + getTotalOutboundCount()));
		aTokens.put(StringDecoder.decode(""), "" + getSpamCount());
		aTokens.put(StringDecoder.decode(""), "" + getPossibleSpamCount());
		aTokens.put(StringDecoder.decode(""), "" + getGoodCount());
		aTokens.put(StringDecoder.decode(""), "" + getTotalOutboundCount());
		
		// Replace the summary
		String aSummary = buildRecipientSummary();
		if (aSummary.length() == 0) {
			// There is nothing to send
			LoggingFW.log(20000, this, StringDecoder.decode(""));
			return;
		}
		aTokens.put(StringDecoder.decode(""), aSummary);							// Recipient Summary

		// Make sure the mail is valid
		String[] aSupervisors = MailTool.parseAddresses(AppConfig.getInstance().getAdminEmail());
		if (aSupervisors == null || aSupervisors.length == 0) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + AppConfig.getInstance().getAdminEmail());
			return;
		}
		List<MailAttachment> aAttachments = null;
		
		// Let's create the image for placing inside the mail
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Color[] aColors = new Color[3];
		aColors[0] = DefaultColors.getInstance().getGoodColor();
		aColors[1] = DefaultColors.getInstance().getGreyColor();
		aColors[2] = DefaultColors.getInstance().getJunkColor();
		// Renders a pie chart of good, possible spam and spam counts into memory. Depending on
		// isUseInlineImageAttachments the bytes are embedded Base64-encoded in a token or attached
		// as a file the token refers to; a failed render leaves the token empty.
		boolean aSuccess = new PieChartWithLegend().renderChart(null, out, getGoodCount(), getPossibleSpamCount(), getSpamCount());
		if (aSuccess) {
			if (isUseInlineImageAttachments()) {
				char[] aEncoded2 = Base64FileUtils.encode(out.toByteArray());
				String aString2 = StringDecoder.decode("") + new String(aEncoded2);
				aTokens.put(StringDecoder.decode(""),aString2);
			} else {
				// Create a mail attachment containing the file specified in the message
				String aFileName2 = StringDecoder.decode("");
				
				aAttachments = new ArrayList<MailAttachment>();
				MailAttachment aAttachment2 = new MailAttachment();
				aAttachment2.setName(aFileName2);
				aAttachment2.setContent(out.toByteArray());
				aAttachment2.setDescription("");
				aAttachment2.setContentType(StringDecoder.decode(""));
				String aString2 = StringDecoder.decode("") + aFileName2;
				aTokens.put(StringDecoder.decode(""),aString2);
				aAttachments.add(aAttachment2);
			}
		} else
			aTokens.put(StringDecoder.decode(""),"");
		
		// A second image is read from the image path and handled the same way, inline or as an
		// attachment; a missing file or read error leaves its token empty.
		File aImage = new File(AppConfig.getImagePath(), StringDecoder.decode(""));
		if (aImage.exists()) {
			try {
				byte[] aBytes = TGlob.readFileToBytes(aImage);
				if (isUseInlineImageAttachments()) {
					char[] aEncoded = Base64FileUtils.encode(aBytes);
					String aString = StringDecoder.decode("") + new String(aEncoded);
					aTokens.put(StringDecoder.decode(""),aString);
				} else {
					String aFileName = StringDecoder.decode("");
					
					if (aAttachments == null) {
						aAttachments = new ArrayList<MailAttachment>();
					}
					MailAttachment aAttachment = new MailAttachment();
					aAttachment.setName(aFileName);
					aAttachment.setContent(aBytes);
					aAttachment.setDescription(StringDecoder.decode(""));
					aAttachment.setContentType(StringDecoder.decode(""));
					String aString = StringDecoder.decode("") + aFileName;
					aTokens.put(StringDecoder.decode(""),aString);
					aAttachments.add(aAttachment);
				}
			} catch(IOException e) {
				aTokens.put(StringDecoder.decode(""),"");
			}
		} else
			aTokens.put(StringDecoder.decode(""),"");
		
		// Now process the message
		try {
			String aSender = AppConfig.getInstance().getAdminEmailFirst();
			// A system property, when set, overrides the admin sender address.
			if (System.getProperty("") != null) aSender = System.getProperty("");
			
			String aSubject = null;
			
			// In multi-domain setups the subject also names the profile by its friendly name.
			if (AppConfig.getInstance().isMultiDomain()) {
				aSubject = BrandingSettings.getInstance().getProductName()
						+ StringDecoder.decode("") 
						+ ProfileSelectorRegistry.getInstance().getFriendlyName(profileId) + "";
			} else {
				aSubject = BrandingSettings.getInstance().getProductName()
						+ StringDecoder.decode("");
			}
			
			String aMailBodyHTML = TGlob.getFileContents(aPath);
			String aMessageBodyHTML = TGlob.replaceToken(aMailBodyHTML, aTokens, StringDecoder.decode(""));
			if (isUseInlineImageAttachments()) {
				String aMsg = MailTool.composeMessage(aMessageBodyHTML
						, aSubject, aSupervisors[0], "", "", AppConfig.getInstance().getReportersName(), 
						aSender, true);
				
				MailMessage2 aMessage = new MailMessage2(aMsg.getBytes());
				OutboundQueue.getInstance().routeMessage(aMessage, aSupervisors[0], true);
			} else {
				MailMessage aMesage = new MailMessage();
				aMesage.setRecipients(aAttachments);
				aMesage.setReplyTo("");
				aMesage.setMessageId(aMessageBodyHTML);
				aMesage.setSubject("");
				aMesage.setSpam(true);
				aMesage.setReturnPath(aSupervisors[0]);
				aMesage.setBodyText(AppConfig.getInstance().getReportersName());
				aMesage.setSender(aSender);
				aMesage.setFolder(aSubject);
				
				MailTool aMailTool = new MailTool();
				aMailTool.setSenderName(AppConfig.getInstance().getReportersName());
				aMailTool.setSenderEmail(aSender);
				byte [] aMsg = aMailTool.render(aMesage);
				
				MailMessage2 aMessage = new MailMessage2(aMsg);
				OutboundQueue.getInstance().routeMessage(aMessage, aSupervisors[0], true);
			}
			

			LoggingFW.log(20000, this, StringDecoder.decode(""));
		} catch(Exception e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		}
	}
	
	/**
	 * Evaluated from a system property on each call, so the choice between inline images and
	 * attachments follows the property's current value.
	 */
	private boolean isUseInlineImageAttachments() {
		return System.getProperty(StringDecoder.decode(""), "").equals(StringDecoder.decode(""));
	}

	// Moves the old hourly history records into the five minute slots and releases the old history.
	protected void translateOldHourlyToNew() {
		// Each record is counted in the slot for its time of day, whatever its date, and the loop
		// tracks the earliest and latest timestamps for the debug log. The vector is then replaced
		// with a small empty one, so later calls return straight away.
		if (fiveMinuteHistory == null) 
			initializeFiveMinuteSlots();		// Get the memory ready.
		
		long aEarliestDate = 0;
		long aLatestDate = 0;
		
		if (hourlyCountHistory == null || hourlyCountHistory.size() == 0) return;
		
		for(int i = 0; i<hourlyCountHistory.size(); i++) {
			HourlyCountHistory aHCH = hourlyCountHistory.get(i);
			fiveMinuteHistory[calculateFiveMinuteIndex(aHCH.timestamp)].incCount(aHCH.msgType);
		
			if (aHCH.timestamp < aEarliestDate || aEarliestDate == 0) 
				aEarliestDate = aHCH.timestamp;
			
			if (aHCH.timestamp > aLatestDate || aEarliestDate == 0) 
				aLatestDate = aHCH.timestamp;
		} // end of for
		hourlyCountHistory.clear();
		hourlyCountHistory = new Vector<HourlyCountHistory>(1);
		if (LoggingFW.isDebugEnabled(this)) {
			LoggingFW.log(10000, this, StringDecoder.decode("") + hourlyCountHistory.size() 
					+ StringDecoder.decode("") + TGlob.formatDate(aEarliestDate) 
					+ StringDecoder.decode("") + TGlob.formatDate(aLatestDate));
		}
	}
	
	// Returns the five minute slot of the day that the given time falls in
	protected int calculateFiveMinuteIndex(long aTime) {
		// The int cast applies to the seconds since midnight, which are then divided by 300
		// seconds per slot: 13:07:30 is 47,250 s after midnight, giving slot 157. A result above
		// 287 is logged and mapped to slot 0.
		int aIndex = (int)((aTime - TGlob.calculateMidnightTime(aTime)) / 1000L) / 300;
		if (aIndex > FIVE_MINUTE_SLOTS - 1) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			return 0;
		}
		return aIndex;
	}
	
	// Scores -10 and below share the first record, 10 and above the last one.
	protected static int calculateScoreRecordIndex(int aScore) {
		// Scores -10 to 9 map to 10 + score, so -3 goes to 7 and 9 goes to 19, the same bucket as
		// 10 and above.
		if (aScore >= 10)
			return MAX_SCORE_RECORDS - 1; 
		
		if (aScore < -10)
			return 0;
		
		// aScore must be between -10 to +9
		// let's discount -10 points
		return 10 + aScore;
	}
	
	/**
	 * Inverse of calculateScoreRecordIndex for reporting: index 7 gives -3, and the end buckets
	 * give -10 and 10.
	 */
	protected static int calculateScoreFromIndex(int aIndex) {
		if (aIndex == 0)
			return -10;
		if (aIndex == MAX_SCORE_RECORDS - 1)
			return 10;
		return aIndex - 10;
	}
	
	/**
	 * Debug entry point: loads a serialized collector from a fixed file, computes the hourly
	 * summary from the old hourly records and then from the five-minute slots, and prints each
	 * hour, marking where the two differ. The old summary has to come first because the new one
	 * consumes the old records.
	 */
	public static void main(String[] args) {
		File aF = new File(StringDecoder.decode(""));
		if (aF.exists()) {
			try {
				TGlob.printMemoryUsage(StringDecoder.decode(""));
				ReportCollector aC = (ReportCollector)TGlob.deserializeObjectFromFile(
						false, aF.getAbsolutePath());
				ReportCollector aC2 = aC;
				
				ArrayList aBefore = aC.calculateExHourlySummaryOld();
				ArrayList aAfter = aC.calculateExHourlySummary();
				
				TGlob.printMemoryUsage(StringDecoder.decode(""));
				
				for(int i=0; i<aAfter.size(); i++) {
					Name3IntegersPair aOne = (Name3IntegersPair)aAfter.get(i);
					Name3IntegersPair aTwo = (Name3IntegersPair)aBefore.get(i);
					if (aOne.toString().equals(aTwo.toString())) {
						System.out.println(StringDecoder.decode("") + aTwo.toString());
					} else
						System.out.println(StringDecoder.decode("") + aTwo.toString() + StringDecoder.decode("") + aOne.toString());
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		} else { 
			System.out.println(StringDecoder.decode(""));
		}
	}

	/**
	 * Addresses with at least one good message, sorted, with no domain filter.
	 */
	public List<String> getAllUserEmails() {
		return getAllUserEmails(0, null);
	}

	/**
	 * Creates the template only when it is missing, by fetching it from the branding update URL;
	 * an empty or failed fetch leaves the file absent.
	 */
	private void ensureMessageFileExists(String aStatusFile) {
		File aFile = new File(aStatusFile);
		if (aFile.exists()) return;
		
		String aData = UrlFetcher.fetchUrl(BrandingSettings.getInstance().getUpdateUrl()+"");
		if (aData == null || aData.length() <= 0)
			return;
		else
			TGlob.saveToFile(aFile, aData);
	}
	
	/********************/
	/**** Attributes ****/
	/********************/
	
	int profileId;
	/**
	 * Sum of all scores passed to setScore, held as a long so it has room for many messages'
	 * scores.
	 */
	long totalCummulativeScore; 	// Used in finding the average score
	
	int totalNegatives;			// Total count of messages with negative score
	/**
	 * Incremented only by incTotalOutboundCount; addSender counts per-address outbound messages
	 * separately.
	 */
	int totalOutbound;
	
	// Table Displaying the Top filters
	Hashtable<String, Integer> bodyFilterScores;
	/**
	 * Each filter table maps a key to its hit count and is chosen by an FT_ code in
	 * getAppropriateHashTable.
	 */
	Hashtable<String, Integer> subjectFilterScores;
	Hashtable<String, Integer> headerFilterScores;
	Hashtable<String, Integer> senderFilterScores;
	Hashtable<String, Integer> blackListedIPScores;
	Hashtable<String, Integer> whiteListedIPScores;
	Hashtable<String, Integer> attachmentFilterScores;
	Hashtable<String, Integer> scoreDistribution;

	Hashtable<String, Integer> rblFilter;
	Hashtable<String, Integer> mxRecordFilter;
	Hashtable<String, Integer> customFilter;

	// Range Report
	Vector<OneScore> scoreHistory;
	
	/**
	 * Timestamped records from addMessageHistoryOld, waiting to be moved into fiveMinuteHistory by
	 * translateOldHourlyToNew.
	 */
	Vector<HourlyCountHistory> hourlyCountHistory;

	/**
	 * Time-of-day histogram of FIVE_MINUTE_SLOTS holders indexed by calculateFiveMinuteIndex, so
	 * counts from any date share the slot for their time of day.
	 */
	MessageCountHolder[] fiveMinuteHistory;
	int[] scoreRecords; // Number of messages for each score record, MAX_SCORE_RECORDS items.
	
	int totalSpamCount;
	int totalPossibleSpamCount;
	int totalGoodCount;
	int maxScore;
	int minScore;

	/**
	 * Histories keyed by lowercased primary address, used both for recipient counts and for sender
	 * outbound counts.
	 */
	Hashtable<String, RecipientHistory> mailRecipients; 
	
	/**
	 * Creation date and stack trace captured at registration and returned by getCreationStack.
	 */
	String creationStack;
	long reportCreationTime;		// Set when the data is initialized
	static final long serialVersionUID = -7065724738626193677L;
	
} // End of class ReportCollector
