/*
 * Turns a parsed message into four hashes, then reads, updates or removes the FINGERPRINT row
 * keyed by them. computeHashes must run first, because loadRecord and delete read the key from the
 * hashes field, which starts null. loadRecord fetches the row or prepares an unsaved one;
 * addScoreCount then folds a score into that record and saves it, so it needs loadRecord before
 * it. Each database method returns its pooled connection in a finally block.
 */
package com.velronia.xeams.util.fingerprint;

import static unnamed.StringDecoder.decode;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.pool.ConnectionPool;
import com.velronia.xeams.db.ExFINGERPRINT;
import com.velronia.xeams.rulesengine.MailParser;
import com.velronia.xeams.util.MailPart;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Computes the fingerprint hashes of a message and keeps score statistics for them
 * in the FINGERPRINT table.
 */
public class FingerprintStore {
	private FingerprintKey hashes = null;
	private ExFINGERPRINT record = null;
	/**
	 * True when loadRecord found no row, which makes addScoreCount insert instead of post.
	 */
	private boolean isNewRecord = false;

	public ExFINGERPRINT loadRecord() throws VelroniaException {

		Connection dbConn = null;
		try {
			dbConn = ConnectionPool.getInstance().getConnection();
		} catch (SQLException e) {
			throw new VelroniaException(decode(""), e);
		}
		record = new ExFINGERPRINT(dbConn);
		try {
			if (!record.fetchByPk(new Integer(hashes.getSubject()), new Integer(hashes.getAttachments()), new Integer(hashes.getHtml()), new Integer(hashes.getBody()))) {
				record.setATTACHMENTS(new Integer(hashes.getAttachments()));
				record.setSUBJECT(new Integer(hashes.getSubject()));
				record.setHTML(new Integer(hashes.getHtml()));
				record.setBODY(new Integer(hashes.getBody()));
				record.setAVGSCORE(new Integer(0));
				record.setDATEADDED(new Timestamp(System.currentTimeMillis()));
				record.setLASTMODIFIED(new Timestamp(System.currentTimeMillis()));
				// These extreme start values make the first addScoreCount replace both bounds: a
				// score of 35 sets both minimum and maximum to 35.
				record.setMAXSCORE(new Integer(-500000));
				record.setMINSCORE(new Integer(500000 - 0));
				record.setOCCURCOUNT(new Integer(0));

				isNewRecord = true;
			} else {
				isNewRecord = false;
			}
		} catch (NumberFormatException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		} finally {
			ConnectionPool.getInstance().release(dbConn);
		}
		return record;
	}
	/**
	 * Returns true for null or when no character is an ASCII digit; bodyHash uses it to drop any
	 * word holding a digit.
	 */
	private boolean hasNoDigits(String nextWord) {
		if (nextWord == null){
			return true;
		}
		char[] chars = nextWord.toCharArray();
		for (int i = 0; i < nextWord.length(); i++) {
			if (chars[i] >= '0' && chars[i] <= '9') {
				return false;
			}
		}
		return true;
	}

	/**
	 * Sorting the kept words makes the hash ignore word order, so subjects with the same words
	 * longer than two characters hash alike in any order; a null subject gives 0.
	 */
	private int subjectHash(MailParser mailInfo) {
		// Get Subject; tokenize, sort, integer hash
		String subject = mailInfo.getSubject();
		if (subject == null) {
			return 0;
		}
		subject = subject.toLowerCase();
		String[] words = subject.split(decode(""));
		List<String> wordList = new ArrayList<String>(words.length);
		for (int i = 0, l = words.length; i < l; i++) {
			if (words[i].trim().length() > 2 ) { // Remove small words
				wordList.add(words[i]);
			}
		}
		Collections.sort(wordList); // First sort wordList and then store in a string buffer
		StringBuffer subjectBuffer = new StringBuffer(1024);
		subjectBuffer.append(decode(""));
		// Store words in a buffer
		for (int i = 0, l = wordList.size(); i < l; ++i) {
			String nextWord = wordList.get(i);
			subjectBuffer.append(nextWord).append(" ");
		}
		return subjectBuffer.toString().hashCode();
	}
	/**
	 * Concatenates the decoded text of every attachment part; a null or empty list gives 0, and
	 * computeHashes stores the result as the attachments hash.
	 */
	private int contentHash(MailParser mailInfo) {
		StringBuffer subjectBuffer = new StringBuffer(512);
		List<MailPart> attachmentInfos = mailInfo.getAttachmentInfos();
		if (attachmentInfos == null || attachmentInfos.size() == 0){
			return 0;
		}
		
		for (int i = 0; i < attachmentInfos.size(); i++) {
			String nextAttachment = attachmentInfos.get(i).getDecodedText(false);
			subjectBuffer.append(nextAttachment);
		}
		return subjectBuffer.toString().hashCode();
	}
	
	/**
	 * Joins the lowercased body URLs, each cut at its first '?' so query strings don't change the
	 * value; computeHashes stores the result as the html hash, and no URL text gives 0.
	 */
	private int attachmentHash(MailParser mailInfo) {
		// Hash the body URLs without their query strings
		StringBuffer subjectBuffer = new StringBuffer(1024);

		List<String> attachmentsList = mailInfo.getBodyUrls();
		String nextWord = null;
		for (int i = 0; i < attachmentsList.size(); i++) {
			nextWord = attachmentsList.get(i);
			if (nextWord == null) continue;
			
			int questionIndex = nextWord.indexOf('?');
			// Only cuts when '?' is past index 0; for example a value ending in ?id=7 loses that
			// suffix.
			if (questionIndex > 0){
				nextWord = nextWord.substring(0, questionIndex);
			}
			subjectBuffer.append(nextWord.toLowerCase());
		}
		if (subjectBuffer.length() == 0){
			return 0;
		}
		return subjectBuffer.toString().hashCode();
	}
	
	
	/**
	 * Keeps only words longer than three characters with no digits, joined without spaces, so
	 * changed numbers or short words don't alter the hash; a null body or no kept words gives 0.
	 */
	private int bodyHash(MailParser mailInfo) {
		// Get trimmed body; tokenize, integer hash

		String body = mailInfo.getTrimmedBody();
		if (body == null) {
			return 0;
		}
		body = body.toLowerCase();
		String[] words = body.split(decode(""));
		StringBuffer bodyBuffer = new StringBuffer(1024);
		// Store words in a buffer
		String nextWord = null;
		for (int i = 0, l = words.length; i < l; i++) {
			nextWord = words[i];
			if (nextWord.length() > 3 && hasNoDigits(nextWord)) { // Skip short words and words containing digits
				bodyBuffer.append(words[i]);
			}
		}
		if (bodyBuffer.length() == 0){
			return 0;
		}
		return bodyBuffer.toString().hashCode();
	}
	public FingerprintKey computeHashes(MailParser mailInfo) {
		hashes = new FingerprintKey();
		int subjectHash = subjectHash(mailInfo);
		hashes.setSubject(subjectHash);
		int attachmentHash = contentHash(mailInfo);
		hashes.setAttachments(attachmentHash);
		int htmlHash = attachmentHash(mailInfo);
		hashes.setHtml(htmlHash);
		int bodyHash = bodyHash(mailInfo);
		hashes.setBody(bodyHash);
		return hashes;
	}

	/**
	 * occurColnt is how many occurrences this score stands for; with no record loaded the method
	 * only logs and returns.
	 */
	public void addScoreCount(int score, int occurColnt) {
		if (record == null) {
			LoggingFW.log(40000, this, decode(""));
			return;
		}
		if (record.getMINSCORE().intValue() > score) {
			record.setMINSCORE(new Integer(score));
		}
		if (record.getMAXSCORE().intValue() < score) {
			record.setMAXSCORE(new Integer(score));
		}

		int occurCount = record.getOCCURCOUNT();
		int avgScore = record.getAVGSCORE();
		if (occurCount == 0) {
			record.setAVGSCORE(new Integer(score));
			record.setOCCURCOUNT(new Integer(1));
		} else {
			// Weights the old average by the old count plus occurColnt minus one and adds score
			// once, e.g. average 10, count 4, occurColnt 1, score 20 gives (10*4+20)/5 = 12 with
			// integer division.
			int newAvgScore = (avgScore * (occurCount + (occurColnt - 1)) + score) / (occurCount + occurColnt);
			record.setAVGSCORE(new Integer(newAvgScore));
			record.setOCCURCOUNT(new Integer(occurCount + occurColnt));
		}
		record.setLASTMODIFIED(new Timestamp(System.currentTimeMillis()));
		try {
			if (isNewRecord) {
				try {
					// A new record's count was just set to 1 above, so a batch of occurColnt
					// occurrences overrides it.
					if (occurColnt > 1) {
						record.setOCCURCOUNT(new Integer(occurColnt));
					}
					record.insert();
				} catch (SQLException e1) {
					// Insert failed; add the count to an existing record instead
					ExFINGERPRINT tmpRec = new ExFINGERPRINT(record.getDBConn());
					boolean isRecordFound = tmpRec.fetchByPk(record.getSUBJECT(), record.getATTACHMENTS(), record.getHTML(), record.getBODY());
					if (isRecordFound) {
						int count = tmpRec.getOCCURCOUNT();
						tmpRec.setOCCURCOUNT(new Integer(count + occurColnt));
						tmpRec.post();
					}
				}
			} else {
				record.post();
			}
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
	}

	public void addScore(int score) {
		addScoreCount(score, 1);
	}

	/**
	 * Returns true only when the row existed and was deleted; a missing row or any logged
	 * connection or SQL error gives false. It also replaces the record field.
	 */
	public boolean delete() {
		Connection dbConn = null;
		try {
			dbConn = ConnectionPool.getInstance().getConnection();
		} catch (SQLException e) {
			LoggingFW.log(40000, this, decode("") + e.getMessage());
			return false;
		}
		record = new ExFINGERPRINT(dbConn);
		try {
			if (!record.fetchByPk(new Integer(hashes.getSubject()), new Integer(hashes.getAttachments()), new Integer(hashes.getHtml()), new Integer(hashes.getBody()))) {
				return false;
			}
			record.delete();
		} catch (NumberFormatException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return false;
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return false;
		} finally {
			ConnectionPool.getInstance().release(dbConn);
		}
		return true;
	}
}
