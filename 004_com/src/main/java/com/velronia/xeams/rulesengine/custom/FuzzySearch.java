/*
 * Scores a message by how closely its fuzzy signature matches messages DailyRecordStore already
 * holds from other senders. parseMessage filters out trusted or incomplete messages, matchCorpus
 * hashes the plain summary and compares it with pending and stored records, and computeScore turns
 * the matching percentages into one value using the rules table. The rules come from a config file
 * read by loadRules in the constructor, or from four built-in rules when it can't be loaded.
 * Matched messages are then added to the store, so later messages are compared against them.
 */
package com.velronia.xeams.rulesengine.custom;

import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.fuzzy.SpamSumHasher;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.MailParser;
import com.velronia.xeams.util.DailyRecordStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import unnamed.StringDecoder;

public class FuzzySearch extends CustomFilter {

	/**
	 * Tried in list order by computeScore; loaded rules keep the file's order.
	 */
	List<FuzzyRule> rules = new Vector<FuzzyRule>();

	/**
	 * Read once at class load, so the property must hold an integer. A single record match counts
	 * only at or above this score, and the combined result must reach it too before the filter
	 * scores.
	 */
	public static final int minMatchingCriteria = Integer.parseInt(System.getProperty(StringDecoder.decode(""),""));

	/**
	 * A match with a pending record at or above this score makes matchCorpus return 0.
	 */
	public static final int minMatchingCriteriaForGoodCorpus = Integer.parseInt(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
	
	@Override
	public int parseMessage(EmailMessage message, StringBuffer twb,
			SMProfile smProfile, MessageDetail info) {
		DailyRecordStore.enabled = true;
		MailParser pm = (MailParser) message;
		// Don't bother if they were authenticated or Whitelisted
		if ( info.isSenderIPWhiteListed() ||
				info.isSenderAllowedToRelay() || 
				info.isSenderIsAuthenticated()   ){
			return 0;
		}
		if (pm.getSmtpMailFrom() == null || pm.getSmtpMailFrom().isEmpty()){
			return 0;
		}
		
		if ( pm.getAllRecipients() == null) {
			return 0;
		}

		if ( pm.getPlainSummary() == null || pm.getPlainSummary().length() < 20) {
			return 0;	
		}
		
		String headerValue = pm.getFirstHeader("");
		if (headerValue != null && headerValue.trim().length() > 0){
			return 0;	
		}
		// This address is both the sender of the new record and the one compared for the
		// same-sender exclusion in matchCorpus.
		String compareFrom = FuzzySearch.useEnvelopeFrom() ? pm.getSmtpMailFrom() : pm.getFromEmail();
		
		try {
			StringBuffer sbuf = new StringBuffer();
			int retval = this.matchCorpus(compareFrom, pm.getAllRecipients(), pm.getPlainSummary(), info, sbuf);

			// Add this message to the list of messages received today
			if ( info.getMessageSource() != 3){
				DailyRecordStore.getInstance().addDayRecord( pm.getPlainSummary(), compareFrom, pm.getAllRecipients(), info.getLcid() );
			}
			

			if ( retval < minMatchingCriteria ) {
				return 0;
			} else {
				// Fuzzy match has succeeded
				int score = retval * this.weight / 100;
				String between = StringDecoder.decode("");
				
				// When the property matches, the names of up to ten matched records collected in
				// sbuf are added to the note.
				if ( System.getProperty("", "").equals(StringDecoder.decode(""))){
					between += StringDecoder.decode("") + sbuf.toString();
				}
				printScoreString(twb, score, between);
				return score;
			}
		} catch (Throwable e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		}
		
		return 0;
	}

	/**
	 * For each rule in order, counts the values inside its inclusive range; the first rule
	 * reaching its message count returns the truncated average of those values. With the defaults,
	 * scores 92 and 95 miss rule one (97 to 100) but both fit rule two (90 to 97, two messages),
	 * giving 93. If no rule is met the result is 0.
	 */
	int computeScore(ArrayList<Double> hashesMatch) {
		// Return the average score of the first rule that has enough matches in its range

		int ctr = 0;
		for (ctr=0; ctr < rules.size(); ctr++){

			int countMessages = 0;
			int totalPercentageScore = 0;

			for (int innerCtr = 0; innerCtr < hashesMatch.size(); innerCtr++) {
				if ( hashesMatch.get(innerCtr) >= rules.get(ctr).getMinPercentage() && hashesMatch.get(innerCtr) <= rules.get(ctr).getMaxPercentage() ){
					countMessages++;
					totalPercentageScore += hashesMatch.get(innerCtr);
				}
			}

			if ( countMessages >= rules.get(ctr).getNoOfEmails() ){
				int avg = totalPercentageScore / countMessages;
				return avg;
			}

		}
		return 0;
	}

	private boolean loadRules() {
		// Load the configuration file
		String line = "";
		File config = new File(AppConfig.getConfigPath(), StringDecoder.decode(""));

		// When this property matches and no file exists, no default file is written and the
		// built-in rules are used.
		if ( System.getProperty("", StringDecoder.decode("")).equals(StringDecoder.decode("")) && ! config.exists()){
			return false;
		}
		// Write a default rules file if it doesn't exist
		if (! config.exists()){
			FileWriter fw = null;
			try {
				fw = new FileWriter(config, true);
				String headerText = StringDecoder.decode("");
				headerText += StringDecoder.decode("");
				headerText += StringDecoder.decode("");
				headerText += StringDecoder.decode("");
				headerText += StringDecoder.decode("");
				headerText += StringDecoder.decode("");
				headerText += StringDecoder.decode("");
				headerText += StringDecoder.decode("");
				headerText += StringDecoder.decode("");
				headerText += StringDecoder.decode("");
				headerText += StringDecoder.decode("");
				headerText += StringDecoder.decode("");
				fw.write(headerText + "\r\n");
				fw.write(StringDecoder.decode(""));
				fw.write(StringDecoder.decode(""));
				fw.write(StringDecoder.decode(""));
				fw.write(StringDecoder.decode(""));
			} catch (Exception e){
				LoggingFW.log(40000, this, StringDecoder.decode("") + config.getAbsolutePath() + StringDecoder.decode("") + e.getMessage());
			} finally {
				try{
					fw.close();
				} catch (Exception e)
				{

				}
			}
		}
		try {
			BufferedReader in = new BufferedReader( new FileReader(config));
			// A file that exists but yields no valid lines still returns true, leaving rules empty
			// so computeScore returns 0 for every message.
			while ( (line=in.readLine()) != null) {
				if (line.isEmpty()){
					continue;
				}
				if ( line.startsWith(StringDecoder.decode(""))){
					continue;
				}

				TokenHolder dl = new TokenHolder(line, "");
				// Only lines with exactly three tokens become rules, read as message count,
				// minimum and maximum percentage; a value that doesn't parse becomes 0.
				if ( dl.size() == 3){
					FuzzyRule fr = new FuzzyRule( TGlob.extractInt(dl.get(0), 0), TGlob.extractInt(dl.get(1), 0),
							TGlob.extractInt(dl.get(2), 0));
					rules.add(fr);
				}
			}
			in.close();
		}
		catch (IOException ioe){
			LoggingFW.log( 40000, this, StringDecoder.decode("") + config );
			// Returning false makes the constructor drop any rules read before the error and use
			// the defaults.
			return false;
		}
		return true;
	}

	@Override
	public String getFilterName() {
		return StringDecoder.decode("");
	}

	/**
	 * Whether the envelope sender is compared instead of the From address
	 */
	public static boolean useEnvelopeFrom() {
		return System.getProperty("", "").equals(
				StringDecoder.decode(""));
	}

	private int matchCorpus(String sender, String[] recipients, String body, MessageDetail info, StringBuffer sbuf) {
		// Parse the incoming message into a record
		HashRecord saved = DailyRecordStore.getInstance().createRecord(body, sender, recipients, info.getLcid());
		SpamSumHasher ssh = new SpamSumHasher();
		ArrayList<Double> saveScores = new ArrayList<Double>();

		if ( saved.isValid() == false) {
			return 0;
		}

		// Skip the message if it closely matches a pending record
		for (int ctr = 0; ctr < DailyRecordStore.getInstance().getPendingRecords().size(); ctr++) {
			HashRecord dr = (HashRecord) DailyRecordStore.getInstance().getPendingRecords().get(ctr);
			String sig1 = saved.getSignature();
			String sig2 = dr.getSignature();
			int matchScore = ssh.compareSignatures(sig1, sig2);
			// A close match with a pending record ends the check before any stored record is
			// compared.
			if (matchScore >= FuzzySearch.minMatchingCriteriaForGoodCorpus){
				return 0;
			}
		}

		// Compare against all stored records by date, ignoring those from the same sender
		java.util.Set messagesToday = DailyRecordStore.getInstance().getRecordsByDate().keySet();

		int count = 0;
		for (Iterator iter = messagesToday.iterator(); iter.hasNext();) {
			int innerCtr = 0;
			String dateKey = (String) iter.next();
			while (innerCtr < ((List) DailyRecordStore.getInstance().getRecordsByDate().get(dateKey)).size()) {
				HashRecord dr = (HashRecord) ((List) DailyRecordStore.getInstance().getRecordsByDate().get(dateKey))
						.get(innerCtr);
				String sig1 = saved.getSignature();
				String sig2 = dr.getSignature();
				int matchScore = ssh.compareSignatures(sig1, sig2);
				// Matches from the same sender are ignored, so one sender repeating a message
				// doesn't score against itself.
				if ( matchScore >= FuzzySearch.minMatchingCriteria) {
					if ( ! ((HashRecord) ((List) DailyRecordStore.getInstance().getRecordsByDate().get(dateKey)).get(
							innerCtr)).getSender().equals( saved.getSender())) {
						// Only the first ten names go to sbuf, but every match adds its score.
						if (count<10){
							sbuf.append(dr.getDisplayName()).append( "");
	 
						}
						saveScores.add(new Double(matchScore));
						count++;
					}
				}
				innerCtr++;
			}
		}

		if ( saveScores.size() > 0) {
			int s1 = computeScore(saveScores);
			return s1;
		} else {
			return 0;
		}
	}

	@Override
	public String getFilterDescription() {
		return StringDecoder.decode("");
	}

	public FuzzySearch() {
		// Fall back to default rules when the rules file can't be loaded
		if (!this.loadRules()) {
			LoggingFW.log(10000, this,  StringDecoder.decode(""));
			rules.clear();
			rules.add(new FuzzyRule(1, 97, 100));
			rules.add(new FuzzyRule(2, 90, 97));
			rules.add(new FuzzyRule(3, 80, 89));
			rules.add(new FuzzyRule(4, 70, 80));
		}
	}

	class FuzzyRule {

		int noOfEmails;
		int minPercentage;
		int maxPercentage;
		
		public int getMinPercentage(){
			return minPercentage;
		}
		
		public int getMaxPercentage(){
			return maxPercentage;
		}
		
		public FuzzyRule(int noOfEmails, int min, int max){
			this.noOfEmails = noOfEmails;
			this.minPercentage = min;
			this.maxPercentage = max;
		}
		public int getNoOfEmails(){
			return noOfEmails;
		}
	}

	/**
	 * One message of the corpus: its fuzzy signature, its sender, its message id and recipients. Written to the
	 * record files as one tab-separated line and read back from it.
	 */
	public static class HashRecord {

		private String signature = "";
		private String sender = "";
		private int lcid;
		private String recipients = "";

		/** Reads a record from a line of a record file. */
		public HashRecord(String line) {
			// The -1 limit keeps trailing empty fields; with fewer than four fields, signature and
			// sender stay empty and isValid is false.
			String[] fields = line == null ? new String[0] : line.split("\t", -1);
			if (fields.length < 4) return;
			signature = fields[0];
			sender = fields[1];
			lcid = TGlob.extractInt(fields[2], 0);
			recipients = fields[3];
		}

		/** Makes the record of a message's text from its sender, recipients and message id. */
		public HashRecord(String body, String sender, String[] recipients, int lcid) {
			this.signature = new SpamSumHasher().hash(body).toString();
			this.sender = sender;
			this.lcid = lcid;
			this.recipients = String.join(",", recipients);
		}

		public boolean isValid() {
			return signature.length() > 0 && sender.length() > 0;
		}

		public String getSignature() {
			return signature;
		}

		public String getSender() {
			return sender;
		}

		/** How a matched record is named in the filter's notes: its sender and message id. */
		public String getDisplayName() {
			return sender + " (" + lcid + ")";
		}

		/**
		 * Writes the layout the line constructor reads back, e.g. "s\tf\t5\ta,b"; a tab inside a
		 * field would shift the fields on reading.
		 */
		public String toLine() {
			return signature + "\t" + sender + "\t" + lcid + "\t" + recipients;
		}
	}
}
