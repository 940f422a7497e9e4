package com.velronia.xeams.rulesengine.custom;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexMatch;
import com.velronia.commons.util.regex.RegexUtil;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.MailParser;
import com.velronia.xeams.rulesengine.RulesEngine;
import com.velronia.xeams.rulesengine.reports.ReportsManager;
import com.velronia.xeams.util.TrustedHostList;
import com.velronia.xeams.util.UrlFetcher;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import unnamed.StringDecoder;

/**
 * Fetches the pages linked from a message and runs the profile's filters on their content.
 * 
 * <p>If a fetched page scores high enough, its domain is remembered and the filter's weight is added.
 * Remembered domains are saved to a flat file and reloaded on startup.</p>
 */
public class DeepFetch extends CustomFilter {

	private static Vector<String> skipPatterns = new Vector<String>(20);

	private static final String EMPTY_STRING = "";
	private static final String cacheFilePath = AppConfig.getConfigPath() + StringDecoder.decode("");

	// Time of the last positive check per domain. On startup, only entries from the last month are loaded.
	private static Hashtable<String, Date> seenDates = new Hashtable<String, Date>(513);

	// Percentage of the profile's score threshold that a fetched page must reach
	private static int thresholdPercent = 150;

	private static Vector<String> keywords = new Vector<String>(20);

	private static final String keywordFilePath = AppConfig.getConfigPath() + StringDecoder.decode("");
	
	static {
		// This call will initialize the caches. Any further access to this class won't call the initialize method.
		initialize();
	}

	@SuppressWarnings("unchecked")
	private static void loadSeenDates() {
		File file = new File(cacheFilePath);
		if (file.exists() == false) {
			return;
		}

		GregorianCalendar monthOldDate = new GregorianCalendar();
		monthOldDate.setTimeInMillis(System.currentTimeMillis());
		monthOldDate.add(GregorianCalendar.MONTH, -1);

		LineNumberReader reader;
		try {
			reader = new LineNumberReader(new BufferedReader(new FileReader(file)));
			String line = null;
			while ((line = reader.readLine()) != null) {
				if (line.trim().length() == 0) {
					continue;
				} else if (line.trim().startsWith(StringDecoder.decode(""))) {
					continue;
				}
				try {
					StringTokenizer tok = new StringTokenizer(line);
					long timeInMil = Long.parseLong(tok.nextToken());
					String domain = tok.nextToken();
					if (monthOldDate.getTimeInMillis() > timeInMil) {
						continue;
					} else {
						if (matchesSkipList(domain)) {
							continue;
						}
					}
					seenDates.put(domain, new Date(timeInMil));
				} catch (Exception xx) {
					LoggingFW.log(30000, EMPTY_STRING, StringDecoder.decode("") + cacheFilePath + StringDecoder.decode("") + xx.getMessage());
				}
			}
			reader.close();
		} catch (FileNotFoundException e) {
			LoggingFW.log(40000, EMPTY_STRING, e.getMessage());
		} catch (IOException e) {
			LoggingFW.log(40000, EMPTY_STRING, StringDecoder.decode("") + e.getMessage());
		}
	}

	public DeepFetch(){	
	}
	
	public String getFilterName() {
		return StringDecoder.decode("");
	}
	
	public String getFilterDescription() {
		return StringDecoder.decode("");
	}
	
	public int parseMessage(EmailMessage message, StringBuffer logDetail, SMProfile ruleProf, MessageDetail detail) {
		
		if (System.getProperty("", EMPTY_STRING).equals(EMPTY_STRING)) {
			return 0;
		}

		String payLoad = ((MailParser) message).getNormalizedBody();
		ArrayList<RegexMatch> matches = new ArrayList<RegexMatch>(20);
		RegexUtil.findAll(payLoad, StringDecoder.decode(""), matches);

		// If the message has more than 10 URL then don't process this one.
		if (matches.size() > 10 ) {
			return 0;
		}
		
		// A message can have more than one URL. However, we would like to limit it to just a few.
		for (int i =0; i <matches.size() && i <= 3; i++) {
			try {
				RegexMatch m = (RegexMatch) matches.get(i);
				String uid = m.getText();
				if (uid == null || uid.trim().length() == 0) {
					continue;
				}

			String uidExtracted = extractDomain(uid);
			String shortDomainEx = stripScheme(uidExtracted);
			
			if (matchesExclusion(uidExtracted)) {
				continue;
			}
			String string = printScoreString(null, weight, getFilterName() + StringDecoder.decode("") + shortDomainEx + StringDecoder.decode(""));

			if (shortDomainEx != null && shortDomainEx.length() > 0 && seenDates.containsKey(shortDomainEx)) {
				logDetail.append(string);
				return weight;
			}
			long a = System.currentTimeMillis();
			int result = fetchAndScore(uidExtracted, logDetail, (RulesEngine) ruleProf, string, shortDomainEx);
			if (AppConfig.getInstance().isInHouse()) {
				long b = System.currentTimeMillis();
				if (b - a > 1000* 20) { // 20 second
					LoggingFW.log(30000, this, StringDecoder.decode("") + uidExtracted + StringDecoder.decode("") + (b - a) + StringDecoder.decode(""));
				}
			}
			if (result > 0) {
				return result;
			}
			} catch (Exception e) {
				LoggingFW.log(10000, this, StringDecoder.decode("") + e.getMessage());
			  }
		}
		return 0;
	}
	
	/**
	 * A few attributes in this filter are static. This includes the hash with the domain and date.
	 * This data is retained across sessions so it has to be loaded on start up.
	 * <p>This method is called from the static initializer and also starts the thread that saves the data periodically.</p>
	 */
	private static void initialize() {
		if (AppConfig.CURRENT_PROG == 4 || AppConfig.CURRENT_PROG == 3 
				|| AppConfig.CURRENT_PROG == 5 || AppConfig.CURRENT_PROG == 6) {
			return;
		}
		loadSeenDates();
		loadKeywords();
			Runnable saveSchedule = new Runnable() {
				public void run() {
				while (true) {
					try {
						// Sleep for 10 minutes. At the worst, the system will lose 10 minutes of data.
						Thread.sleep(1000 *60*10);
					} catch (InterruptedException e) {
					}
					saveSeenDates();
				}
			}
		};
		new Thread(saveSchedule).start();
	}
	

/**
 * Fills the keyword and skip lists. Additional keywords are read from a flat file if it exists.
 */
private static void loadKeywords() {
		keywords.add(StringDecoder.decode(""));
		keywords.add(StringDecoder.decode(""));
	    keywords.add(StringDecoder.decode(""));
	    keywords.add(StringDecoder.decode(""));
	    keywords.add(StringDecoder.decode(""));
	    keywords.add(StringDecoder.decode(""));
	    keywords.add(StringDecoder.decode(""));
	    keywords.add(StringDecoder.decode(""));
	    keywords.add(StringDecoder.decode(""));
		keywords.add(StringDecoder.decode(""));
	    keywords.add(StringDecoder.decode(""));
	    keywords.add(StringDecoder.decode(""));
	    keywords.add(StringDecoder.decode(""));
	    keywords.add(StringDecoder.decode(""));
	    keywords.add(StringDecoder.decode(""));
	    keywords.add(StringDecoder.decode(""));

	    File f = new File(keywordFilePath);
		if (f.exists() == true) {
			TGlob.fillSetWithFileEntries(keywords, f);
		}
		
		skipPatterns.add(StringDecoder.decode(""));
		skipPatterns.add(StringDecoder.decode(""));
		skipPatterns.add(StringDecoder.decode(""));
}

/**
 * http://www.google.com  --> www.google.com<br>
 * www.google.com  --> www.google.com<br>
 */	private String stripScheme(String string) {
		int pos;
		string = RegexUtil.findFirstText(string, StringDecoder.decode(""));
		if (string != null && (pos = string.indexOf(StringDecoder.decode(""))) >= 0) {
			return string.substring(pos + 1);
		}
		return string.substring(7);
	}

/**
 * Looks through the skip patterns. If any of the patterns is contained in the domain, this class doesn't need to do anything.
 * 
 * @param domain domain or IP
 * @return true if a pattern was found in the domain.
 */

private static boolean matchesSkipList(String domain) {

	domain = domain.toLowerCase();
	for (int i = 0; i < skipPatterns.size(); i++) {
	
		if (domain.indexOf(skipPatterns.get(i)) >= 0) {
			return true;
		    }
	     }
		return false;
    }

/**
 * Returns the first match of the link pattern in the given text.
 */
private String extractDomain(String string) {
	return RegexUtil.findFirstText(string, StringDecoder.decode(""));
}
 
 /**
	 * Fetches the URL and scores its content with the profile's filters.
	 * 
	 * @return the filter's weight if the page scored high enough, otherwise 0
	 */
 private int fetchAndScore(String url, StringBuffer res, RulesEngine ruleProcessor, String string, String shortDomain) {
		UrlFetcher ins = new UrlFetcher(10000);
		try {
			LoggingFW.log(10000, this, StringDecoder.decode("") + url);
			String payLoad = ins.getContent(url, true, null);
			if (ins.getStatusCode() < 200 || ins.getStatusCode() >= 300) {
				return 0;
			}
			int score = ruleProcessor.applyFilters(new StringBuffer(), false, 0, payLoad, payLoad.toLowerCase(),ReportsManager.getInstance().getCurrentCollector(ruleProcessor.getProfileId()));
			if (score < ruleProcessor.getScoreThreshold() * thresholdPercent / 100) {
				return 0;
			}
			Date date = new Date(System.currentTimeMillis());
			seenDates.put(shortDomain, date);
			res.append(string);
			return weight;
		} catch (VelroniaException e) {
			LoggingFW.log(10000, this, StringDecoder.decode("") + e.getMessage() + StringDecoder.decode("") + url);
		} finally {
			if (ins != null) {
				ins.close();
			}
		}
		return 0;
	}
 
    /**
	 * @param link the link to check
	 * @return true if the link is trusted or contains one of the keywords
	 */
	private boolean matchesExclusion(String link) {

	String lowerLink = link.toLowerCase();
	if (TrustedHostList.getInstance().isTrustedUrl(link)) {
		return true;
		}
		
		for (int i = 0; i < keywords.size(); i++) {
		if (lowerLink.indexOf(keywords.get(i)) >= 0) {
			return true;
		 }
	   }
		return false;
	  }
	
	/**
	 * Writes the recorded scan times of the last month to the flat file.
	 */
	@SuppressWarnings("unchecked")
	private static void saveSeenDates() {

		if (seenDates.size() == 0) {
			return;
		}
		Enumeration<String> domains = seenDates.keys();
		StringBuffer newCache = new StringBuffer(1024);
		GregorianCalendar monthOldDate = new GregorianCalendar();
		monthOldDate.setTimeInMillis(System.currentTimeMillis());
		monthOldDate.add(GregorianCalendar.MONTH, -1);

		newCache.append(StringDecoder.decode(""))
				.append(TGlob.LINE_SEP);
		newCache.append(StringDecoder.decode(""))
				.append(TGlob.LINE_SEP);
		newCache.append(StringDecoder.decode(""))
				.append(TGlob.LINE_SEP);
		newCache.append(StringDecoder.decode(""))
				.append(TGlob.LINE_SEP);
		newCache.append(TGlob.LINE_SEP);

		while (domains.hasMoreElements()) {
			String domain = (String) domains.nextElement();
			Date date = seenDates.get(domain);
			if (date.after(monthOldDate.getTime())) {
				newCache.append(date.getTime()).append("\t").append(domain).append(TGlob.LINE_SEP);
			}
		}
		FileWriter fileWriter;
		try {
			fileWriter = new FileWriter(cacheFilePath);
			PrintWriter writer = new PrintWriter(new BufferedWriter(fileWriter));
			writer.print(newCache.toString());
			writer.flush();
			writer.close();
			fileWriter.close();
		} catch (IOException e) {
			LoggingFW.log(40000, EMPTY_STRING, StringDecoder.decode("") + e.getMessage());
		}
	}

    public boolean isDeprecated() {
		return true;
	}
    
  
}
