/*
 * Parses the text of an IMAP SEARCH command into one field per search key, which callers then read
 * through getters. The constructor keeps the raw text and runs parseQuery. parseQuery walks the
 * space-separated tokens once: flag keys set an int field to STATE_SET or STATE_NOT, keys with an
 * argument store the following token as a string (with NOT_PREFIX in front when negated), and
 * tokens that look like numbers or ranges go to sequenceSet. The range getters and parseDate
 * derive numbers and dates from these stored strings each time they are called, and dump prints
 * every field for inspection.
 */
package com.velronia.commons.util.net.imap.server;

import com.velronia.commons.util.TokenHolder;
import unnamed.StringDecoder;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * IMAP search criteria for the SEARCH command.
 */
public class SearchCriteria {

	/**
	 * Supported search keys 
	 */
	private static final String UNFLAGGED_KEY  		= "UNFLAGGED";
	/**
	 * Keys are compared with equalsIgnoreCase in parseQuery, so a client may send them in any
	 * letter case.
	 */
	private static final String SEEN_KEY  			= "SEEN";
	private static final String BEFORE_KEY  		= "BEFORE";
	private static final String SENTBEFORE_KEY  	= "SENTBEFORE";
	private static final String DELETED_KEY  		= "DELETED";
	private static final String SUBJECT_KEY  		= "SUBJECT";
	private static final String OLD_KEY  			= "OLD";
	private static final String UNSEEN_KEY  		= "UNSEEN";
	private static final String SMALLER_KEY  		= "SMALLER";
	private static final String CC_KEY  			= "CC";
	private static final String ANSWERED_KEY  		= "ANSWERED";
	private static final String FROM_KEY  			= "FROM";
	private static final String TEXT_KEY  			= "TEXT";
	private static final String SENT_SINCE_KEY  	= "SENTSINCE";
	private static final String UNDRAFT_KEY  		= "UNDRAFT";
	private static final String UNKEYWORD_KEY  		= "UNKEYWORD";
	private static final String DRAFT_KEY  			= "DRAFT";
	private static final String SINCE_KEY  			= "SINCE";
	private static final String BODY_KEY  			= "BODY";
	private static final String UNDELETED_KEY  		= "UNDELETED";
	private static final String NOT_KEY  			= "NOT";
	private static final String UNANSWERED_KEY  	= "UNANSWERED";
	private static final String EMPTY_KEY_1  		= "";
	private static final String KEYWORD_KEY  		= "KEYWORD";
	private static final String UID_KEY  			= "UID";
	private static final String HEADER_KEY  		= "HEADER";
	private static final String FLAGGED_KEY  		= "FLAGGED";
	private static final String RECENT_KEY  		= "RECENT";
	private static final String LARGER_KEY  		= "LARGER";
	private static final String EMPTY_KEY_2  		= "";
	private static final String NEW_KEY  			= "NEW";
	private static final String EMPTY_KEY_3  		= "";
	private static final String EMPTY_KEY_4  		= "";
	private static final String SENTON_KEY  		= "SENTON";

	/**
	 * Possible states
	 */
	public static final int STATE_NONE 	= 0;
	public static final int STATE_SET 	= 1;
	public static final int STATE_NOT 	= 2;
	
	/**
	 * Text to indicate that the keyword is negated
	 */
	public static final String NOT_PREFIX = "_NOT_";
	
	/**
	 * NOT sets this, and it is cleared only when a recognised keyword consumes it. After parsing
	 * it therefore stays true if the query ends with NOT, or if NOT is followed only by
	 * unrecognised tokens.
	 */
	private boolean	negated  	= false;	// Is the keyword negated (NOT)?
	
	/**
	 * Messages that have been replied to					"ANSWERED"
	 */
	private int		answeredFlag 	= STATE_NONE;

	/**
	 * Keys that take an argument store the raw following token, or null when the key is absent. A
	 * negated key stores NOT_PREFIX followed by the token, so NOT BODY x leaves bodyTerm as
	 * "_NOT_x".
	 */
	private String toTerm 			= null;
	private String beforeTerm 		= null;
	private String bodyTerm 		= null;
	private String ccTerm			= null;
	
	/**
	 * Messages marked for removal							"DELETED"
	 */
	private int 	deletedFlag 	= STATE_NONE;
	
	/**
	 * Messages marked as draft							"DRAFT"
	 */
	private int 	draftFlag 		= STATE_NONE;
	
	/**
	 * Messages that are flagged for urgent/special attention "FLAGGED"
	 */
	private int		flaggedFlag 	= STATE_NONE;
	
	
	/**
	 * Messages that contain the specified string(s) in the FROM header field.
	 */
	private String fromTerm 		= null;
	
	/**
	 * HEADER fills this with the field name, a colon, then the remaining tokens. getHeaderName and
	 * getHeaderValue split it again at the first colon.
	 */
	private String headerField		= null;
	private String keywordTerm 		= null;
	private String largerTerm 		= null;
	
	/**
	 * Messages that have RECENT and not SEEN				"NEW"
	 */
	private int		newFlag 			= STATE_NONE;
	
	/**
	 * Messages that do not have RECENT						"OLD"
	 */
	private int		oldFlag 			= STATE_NONE;

	private String bccTerm 			= null;
	
	/**
	 * This is built from the two tokens after its key, joined by a colon, with NOT_PREFIX in front
	 * when negated.
	 */
	private String headerTerm 		= null;

	/**
	 * Messages that have the RECENT flag set 		"RECENT"
	 * 
	 */
	private int 	recentFlag 		= STATE_NONE;
	
	/**
	 * Messages that have the SEEN flag set 		"SEEN"
	 */
	private int 	seenFlag 		= STATE_NONE;
	
	private String sentBeforeTerm 	= null;
	private String sentOnTerm 		= null;
	private String sentSinceTerm 	= null;
	private String sinceTerm 		= null;
	private String smallerTerm 		= null;
	private String subjectTerm 		= null;
	private String textTerm 		= null;
	private String recipientTerm 	= null;
	/**
	 * Holds the argument of UID, which getUidStart and getUidEnd later split at the colon.
	 */
	private String uidRange 		= null;

	private int unansweredFlag 		= STATE_NONE;
	private int undeletedFlag 		= STATE_NONE;
	private int undraftFlag 		= STATE_NONE;
	private int unflaggedFlag 		= STATE_NONE;
	private String unkeywordTerm 	= null;
	
	/**
	 * Messages that do not have the \Seen flag set 
	 */
	private int 	unseenFlag 			= STATE_NONE;	
	
	
	/**
	 * Holds the number-like token from the query. Each new one replaces the previous, so only the
	 * last one is kept.
	 */
	private String sequenceSet = null;
	
	/**
	 * The raw IMAP search query sent from the client
	 */
	private String rawQuery;
	
	
	/**
	 * Parsing happens in the constructor, so every getter reflects the query as soon as the object
	 * exists. A null query throws NullPointerException at the first length call in parseQuery.
	 */
	public SearchCriteria(String query) {
		
		// The query is saved before parseQuery strips the enclosing parentheses, so getRawQuery
		// returns the text exactly as given.
		rawQuery = query; 	// Save a copy of the raw query
		
		parseQuery(query);	
		
	}

	/**
	 * Tokens are walked left to right with a manual index, so keys that take arguments can consume
	 * the following token or tokens by advancing i. A key that appears twice overwrites its
	 * earlier value.
	 */
	private void parseQuery(String query) {
		
		
		// Trim off the enclosing "( ... )", if present
		//
		if (query.length() >= 2 && query.startsWith("(") && query.endsWith(")")) 
			query = query.substring(1, query.length()-1);
		
		// Parse the tokens in space-delimited fashion
		//
		TokenHolder dl = new TokenHolder(query, " ", '"', false);
	
	
		
		// Map the query terms to different IMAP keys
		//
		for (int i = 0, n = dl.size(); i < n; i++) {
			
			String term = dl.get(i);
			
			// A token counts as a keyword when it has no colon, or a colon only at index 0, and
			// does not start with a digit. For example, "SEEN" is a keyword, while "1:4" (colon at
			// index 1) and "7" (leading digit) go to setSequenceSet. A keyword that none of the
			// branches below matches is ignored.
			if (term.indexOf(':') < 1 && !Character.isDigit(term.charAt(0))) {
				// This token is an IMAP search keyword
				if (term.equalsIgnoreCase(NOT_KEY)) { 
					// NOT applies only to the next recognised keyword; each branch below reads
					// negated and then clears it.
					negated = true; 		// Record the fact that the next term is negated
				} else if (term.equalsIgnoreCase(ANSWERED_KEY)) {
					// Flag keys take no argument, so i is not advanced and the next token is
					// examined normally.
					if (negated) { answeredFlag = STATE_NOT; negated = false; } 
					else 		 {  answeredFlag = STATE_SET; }
				} else if (term.equalsIgnoreCase(EMPTY_KEY_1)) {
					if (negated) { toTerm = NOT_PREFIX + dl.get(i+1); negated = false; } 
					else 		 { toTerm = dl.get(i+1); }
					// Skipping the argument stops it from being read again as a keyword or as a
					// sequence set.
					i++;
				} else if (term.equalsIgnoreCase(BEFORE_KEY)) {
					if (negated) { beforeTerm = NOT_PREFIX + dl.get(i+1); negated = false; } 
					else 		 { beforeTerm = dl.get(i+1); }
					i++;
				} else if (term.equalsIgnoreCase(BODY_KEY)) {
					if (negated) { bodyTerm = NOT_PREFIX + dl.get(i+1); negated = false; } 
					else 		 { bodyTerm = dl.get(i+1); }
					i++;
				} else if (term.equalsIgnoreCase(CC_KEY)) {
					if (negated) { ccTerm = NOT_PREFIX + dl.get(i+1); negated = false; } 
					else 		 { ccTerm = dl.get(i+1); }
					i++;
				} else if (term.equalsIgnoreCase(DELETED_KEY)) {
					if (negated) { deletedFlag = STATE_NOT; negated = false; } 
					else 		 { deletedFlag = STATE_SET; }
				} else if (term.equalsIgnoreCase(DRAFT_KEY)) {
					if (negated) { draftFlag = STATE_NOT; negated = false; } 
					else 		 { draftFlag = STATE_SET; }
				} else if (term.equalsIgnoreCase(FLAGGED_KEY)) {
					if (negated) { flaggedFlag = STATE_NOT; negated = false; } 
					else 		 { flaggedFlag = STATE_SET; }
				} else if (term.equalsIgnoreCase(FROM_KEY)) {
					if (negated) { fromTerm = NOT_PREFIX + dl.get(i+1); negated = false; } 
					else 		 { fromTerm = dl.get(i+1); }
					i++;
				} else if (term.equalsIgnoreCase(HEADER_KEY)) {
					// Negation prefixes the whole name:value string, so getHeaderName then returns
					// the name with NOT_PREFIX in front.
					if (negated) { headerField = NOT_PREFIX +  dl.get(i+1) + ":" + dl.rest(i+1); negated = false; } 
					else 		 { headerField = dl.get(i+1) + ":" + dl.rest(i+1); }
					// Returning ends the loop, so no token after HEADER sets any other field,
					// whatever follows it.
					return;
				} else if (term.equalsIgnoreCase(KEYWORD_KEY)) {
					if (negated) { keywordTerm = NOT_PREFIX + dl.get(i+1); negated = false; } 
					else 		 { keywordTerm = dl.get(i+1); }
					i++;
				} else if (term.equalsIgnoreCase(LARGER_KEY)) {
					if (negated) { largerTerm = NOT_PREFIX + dl.get(i+1); negated = false; } 
					else 		 { largerTerm = dl.get(i+1); }
					i++;
				} else if (term.equalsIgnoreCase(NEW_KEY)) {
					if (negated) { newFlag = STATE_NOT; negated = false; } 
					else 		 { newFlag = STATE_SET; }
				} else if (term.equalsIgnoreCase(OLD_KEY)) {
					if (negated) { oldFlag = STATE_NOT; negated = false; } 
					else 		 { oldFlag = STATE_SET; }
				} else if (term.equalsIgnoreCase(EMPTY_KEY_2)) {
					if (negated) { bccTerm = NOT_PREFIX + dl.get(i+1); negated = false; } 
					else 		 { bccTerm = dl.get(i+1); }
					i++;
				} else if (term.equalsIgnoreCase(EMPTY_KEY_3)) {
					if (negated) { headerTerm = NOT_PREFIX + dl.get(i+1) + ":" + dl.get(i+2); negated = false; } 
					else 		 { headerTerm = dl.get(i+1) + ":" + dl.get(i+2); }
					// Two argument tokens were consumed, so the index advances twice.
					i++;
					i++;
				} else if (term.equalsIgnoreCase(RECENT_KEY)) {
					if (negated) { recentFlag = STATE_NOT; negated = false; } 
					else 		 { recentFlag = STATE_SET; }
				} else if (term.equalsIgnoreCase(SEEN_KEY)) {
					if (negated) { seenFlag = STATE_NOT; negated = false; } 
					else 		 { seenFlag = STATE_SET; }
				} else if (term.equalsIgnoreCase(SENTBEFORE_KEY)) {
					if (negated) { sentBeforeTerm = NOT_PREFIX + dl.get(i+1); negated = false; } 
					else 		 { sentBeforeTerm = dl.get(i+1); }
					i++;
				} else if (term.equalsIgnoreCase(SENTON_KEY)) {
					if (negated) { sentOnTerm = NOT_PREFIX + dl.get(i+1); negated = false; } 
					else 		 { sentOnTerm = dl.get(i+1); }
					i++;
				} else if (term.equalsIgnoreCase(SENT_SINCE_KEY)) {
					if (negated) { sentSinceTerm = NOT_PREFIX + dl.get(i+1); negated = false; } 
					else 		 { sentSinceTerm = dl.get(i+1); }
					i++;
				} else if (term.equalsIgnoreCase(SINCE_KEY)) {
					if (negated) { sinceTerm = NOT_PREFIX + dl.get(i+1); negated = false; } 
					else 		 { sinceTerm = dl.get(i+1); }
					i++;
				} else if (term.equalsIgnoreCase(SMALLER_KEY)) {
					if (negated) { smallerTerm = NOT_PREFIX + dl.get(i+1); negated = false; } 
					else 		 { smallerTerm = dl.get(i+1); }
					i++;
				} else if (term.equalsIgnoreCase(SUBJECT_KEY)) {
					if (negated) { subjectTerm = NOT_PREFIX + dl.get(i+1); negated = false; } 
					else 		 { subjectTerm = dl.get(i+1); }
					i++;
				} else if (term.equalsIgnoreCase(TEXT_KEY)) {
					if (negated) { textTerm = NOT_PREFIX + dl.get(i+1); negated = false; } 
					else 		 { textTerm = dl.get(i+1); }
					i++;
				} else if (term.equalsIgnoreCase(EMPTY_KEY_4)) {
					if (negated) { recipientTerm = NOT_PREFIX + dl.get(i+1); negated = false; } 
					else 		 { recipientTerm = dl.get(i+1); }
					i++;
				} else if (term.equalsIgnoreCase(UID_KEY)) {
					// A negated UID range keeps NOT_PREFIX in front of its first number inside
					// uidRange.
					if (negated) { uidRange = NOT_PREFIX + dl.get(i+1); negated = false; } 
					else 		 { uidRange = dl.get(i+1); }
					i++;
				} else if (term.equalsIgnoreCase(UNANSWERED_KEY)) {
					if (negated) { unansweredFlag = STATE_NOT; negated = false; } 
					else 		 { unansweredFlag = STATE_SET; }
				} else if (term.equalsIgnoreCase(UNDELETED_KEY)) {
					if (negated) { undeletedFlag = STATE_NOT; negated = false; } 
					else 		 { undeletedFlag = STATE_SET; }
				} else if (term.equalsIgnoreCase(UNDRAFT_KEY)) {
					if (negated) { undraftFlag = STATE_NOT; negated = false; } 
					else 		 { undraftFlag = STATE_SET; }
				} else if (term.equalsIgnoreCase(UNFLAGGED_KEY)) {
					if (negated) { unflaggedFlag = STATE_NOT; negated = false; } 
					else 		 { unflaggedFlag = STATE_SET; }
				} else if (term.equalsIgnoreCase(UNKEYWORD_KEY)) {
					if (negated) { unkeywordTerm = NOT_PREFIX + dl.get(i+1); negated = false; } 
					else 		 { unkeywordTerm = dl.get(i+1); }
					i++;
				} else if (term.equalsIgnoreCase(UNSEEN_KEY)) {
					if (negated) { unseenFlag = STATE_NOT; negated = false; } 
					else 		 { unseenFlag = STATE_SET; }
				}
				
			} else {
				setSequenceSet(term);		// A specific message number of sequence of message numbers
			}
		}

	}


	/**
	 * Display the search criteria enclosed in this class
	 * 
	 * @param 	args
	 */
	public static void main(String[] args) {
	
		// Builds criteria from a fixed decoded query and prints every field through dump.
		String query = StringDecoder.decode("");
		
		new SearchCriteria(query).dump();
	}
	
	
	
	/**
	 * Outputs the values in this object to the standard output
	 */
	public void dump() {
		// Each line pairs a decoded label with one field. Flags go through stateLabel and strings
		// through orEmpty, so a null field prints a default text instead of "null".
		System.out.println(StringDecoder.decode("") + stateLabel(answeredFlag));
		System.out.println(StringDecoder.decode("") + orEmpty(toTerm));
		System.out.println(StringDecoder.decode("") + orEmpty(ccTerm));
		System.out.println(StringDecoder.decode("") + stateLabel(deletedFlag));
		System.out.println(StringDecoder.decode("") + stateLabel(draftFlag));
		System.out.println(StringDecoder.decode("") + stateLabel(flaggedFlag));
		// The raw negated value is printed, which shows a NOT still pending at the end of parsing.
		System.out.println(StringDecoder.decode("") + negated);
		System.out.println(StringDecoder.decode("") + orEmpty(fromTerm));
		System.out.println(StringDecoder.decode("") + orEmpty(headerField));
		System.out.println(StringDecoder.decode("") + orEmpty(keywordTerm));
		System.out.println(StringDecoder.decode("") + orEmpty(largerTerm));
		System.out.println(StringDecoder.decode("") + stateLabel(newFlag));
		System.out.println(StringDecoder.decode("") + stateLabel(oldFlag));
		System.out.println(StringDecoder.decode("") + orEmpty(bccTerm));
		System.out.println(StringDecoder.decode("") + orEmpty(headerTerm));
		System.out.println(StringDecoder.decode("") + stateLabel(recentFlag));
		System.out.println(StringDecoder.decode("") + stateLabel(seenFlag));
		System.out.println(StringDecoder.decode("") + orEmpty(sentBeforeTerm));
		System.out.println(StringDecoder.decode("") + orEmpty(sentOnTerm));
		System.out.println(StringDecoder.decode("") + orEmpty(sentSinceTerm));
		System.out.println(StringDecoder.decode("") + orEmpty(sinceTerm));
		System.out.println(StringDecoder.decode("") + orEmpty(smallerTerm));
		System.out.println(StringDecoder.decode("") + orEmpty(subjectTerm));
		System.out.println(StringDecoder.decode("") + orEmpty(textTerm));
		System.out.println(StringDecoder.decode("") + orEmpty(recipientTerm));
		System.out.println(StringDecoder.decode("") + orEmpty(uidRange));
		System.out.println(StringDecoder.decode("") + stateLabel(unansweredFlag));
		System.out.println(StringDecoder.decode("") + stateLabel(undeletedFlag));
		System.out.println(StringDecoder.decode("") + stateLabel(undraftFlag));
		System.out.println(StringDecoder.decode("") + stateLabel(unflaggedFlag));
		System.out.println(StringDecoder.decode("") + orEmpty(unkeywordTerm));
		System.out.println(StringDecoder.decode("") + stateLabel(unseenFlag));
		// Start and end are computed at print time, so a missing sequence set, or one without a
		// colon, shows 0 for both.
		System.out.println(StringDecoder.decode("") + getSequenceStart() + StringDecoder.decode("") + getSequenceEnd());
	}
	
	/**
	 * Returns the given value, or a default text if it is null.
	 */
	private String orEmpty(String value) {
		// This keeps dump output free of the literal "null" that string concatenation would
		// otherwise produce.
		if (value == null) return StringDecoder.decode("");
		return value;
	}
	
	/**
	 * Returns the display text for a flag state.
	 */
	private String stateLabel(int state) {
		// Any value other than STATE_SET or STATE_NOT gets the third label. That includes
		// STATE_NONE and any out-of-range int passed to a setter.
		if (state == STATE_SET) return StringDecoder.decode("");
		else if (state == STATE_NOT) return StringDecoder.decode("");
		else return StringDecoder.decode("");
	}
	

	// Getters and Setters
	//

	public int getAnswered() { return answeredFlag; }
	/**
	 * Flag getters return STATE_NONE, STATE_SET or STATE_NOT after parsing. String getters return
	 * null when the key was absent and keep NOT_PREFIX when it was negated, so callers must check
	 * for the prefix before using the value.
	 */
	public int getUnanswered() { return unansweredFlag; }
	public String getBcc() { return bccTerm; }
	public int getDeletedFlag() { return deletedFlag; }
	public int getDraft() { return draftFlag; }
	public int getUnflagged() { return unflaggedFlag; }
	public String getFrom() { return fromTerm; }
	public String getHeaderField() { return headerField; }
	/**
	 * Returns the part before the first colon, so "Subject:hi" gives "Subject". It returns null
	 * when no header was set, or when the stored text has no colon, which only setHeaderField can
	 * produce because the parser always adds one.
	 */
	public String getHeaderName() { 
		if (headerField == null) { return null; }
		int i;
		if ((i = headerField.indexOf(':')) >= 0) {
			return headerField.substring(0, i);
		}
		return null;
	}
	/**
	 * Returns everything after the first colon, so "X-Tag:a:b" yields "a:b", and an empty value
	 * yields an empty string.
	 */
	public String getHeaderValue() { 
		if (headerField == null) { return null; }
		int i;
		if ((i = headerField.indexOf(':')) >= 0) {
			return headerField.substring(i + 1);
		}
		return null;
	}
	public String getKeyword() { return keywordTerm; }
	public String getUnkeyword() { return unkeywordTerm; }
	public String getLarger() { return largerTerm; }
	public String getSmaller() { return smallerTerm; }
	public String getSentBefore() { return sentBeforeTerm;}
	public String getSentOn() { return sentOnTerm; }
	public String getSentSince() {
		return sentSinceTerm;
	}
	public String getSince() { return sinceTerm; }
	public String getSubject() { return subjectTerm; }
	public String getText() { return textTerm; }
	public String getTo() { return toTerm; }
	public int getUndeletedFlag() { return undeletedFlag; }
	public String getUid() { return uidRange; }
	public int getUndraftFlag() { return undraftFlag; }

	/**
	 * Setters store values without checks, so a flag may receive any int and a term any string,
	 * including null.
	 */
	public void setAnsweredFlag(int answeredFlag) { this.answeredFlag = answeredFlag; }
	public void setUnanswered(int answeredFlag) { this.unansweredFlag = answeredFlag; }
	public void setBcc(String bccTerm) { this.bccTerm = bccTerm; }
	public void setDeletedFlag(int deletedFlag) {
		this.deletedFlag = deletedFlag;
	}
	public void setDraft(int draftFlag) {
		this.draftFlag = draftFlag;
	}
	public void setUnflagged(int unflaggedFlag) {
		this.unflaggedFlag = unflaggedFlag;
	}
	public void setFrom(String fromTerm) {
		this.fromTerm = fromTerm;
	}
	public void setHeaderField(String headerField) {
		this.headerField = headerField;
	}
	public void setKeyword(String keywordTerm) {
		this.keywordTerm = keywordTerm;
	}
	public void setUnkeyword(String keywordTerm) {
		this.unkeywordTerm = keywordTerm;
	}
	public void setLarger(String largerTerm) {
		this.largerTerm = largerTerm;
	}
	public void setSmaller(String smallerTerm) {
		this.smallerTerm = smallerTerm;
	}
	public void setSentBefore(String sentBeforeTerm) {
		this.sentBeforeTerm = sentBeforeTerm;
	}
	public void setSentOn(String sentOnTerm) {
		this.sentOnTerm = sentOnTerm;
	}
	public void setSentSince(String sentSince) {
		this.sentSinceTerm = sentSince;
	}
	public void setSince(String sinceTerm) {
		this.sinceTerm = sinceTerm;
	}
	public void setSubject(String subjectTerm) {
		this.subjectTerm = subjectTerm;
	}
	public void setText(String textTerm) {
		this.textTerm = textTerm;
	}
	public void setTo(String toTerm) {
		this.toTerm = toTerm;
	}
	public void setUndeletedFlag(int undeletedFlag) {
		this.undeletedFlag = undeletedFlag;
	}
	public void setUid(String uidRange) {
		this.uidRange = uidRange;
	}

	public void setUndraft(int undraftFlag) {
		this.undraftFlag = undraftFlag;
	}
	/**
	 * Reports a NOT still pending after parsing, not whether any particular key was negated;
	 * per-key negation is held in STATE_NOT or NOT_PREFIX.
	 */
	public boolean isNegated() {
		return negated;
	}
	public void setNegated(boolean negated) {
		this.negated = negated;
	}
	public int getNew() {
		return newFlag;
	}
	public void setNew(int newFlag) {
		this.newFlag = newFlag;
	}
	public int getOldFlag() {
		return oldFlag;
	}
	public void setOldFlag(int oldFlag) {
		this.oldFlag = oldFlag;
	}
	public String getBody() {
		return bodyTerm;
	}
	public void setBody(String bodyTerm) {
		this.bodyTerm = bodyTerm;
	}
	public int getFlagged() {
		return flaggedFlag;
	}
	public void setFlagged(int flaggedFlag) {
		this.flaggedFlag = flaggedFlag;
	}
	public int getRecent() {
		return recentFlag;
	}
	public void setRecent(int recentFlag) {
		this.recentFlag = recentFlag;
	}
	public String getRecipient() {
		return recipientTerm;
	}
	public void setRecipient(String recipientTerm) {
		this.recipientTerm = recipientTerm;
	}
	public int getSeenFlag() {
		return seenFlag;
	}
	public void setSeenFlag(int seenFlag) {
		this.seenFlag = seenFlag;
	}
	public int getUnseenFlag() {
		return unseenFlag;
	}
	public void setUnseenFlag(int unseenFlag) {
		this.unseenFlag = unseenFlag;
	}
	public String getBefore() {
		return beforeTerm;
	}
	public String getCc() {
		return ccTerm;
	}
	public String getHeaderTerm() {
		return headerTerm;
	}
	public void setHeaderTerm(String headerTerm) {
		this.headerTerm = headerTerm;
	}
	
	/**
	 * Returns the last number-like token as sent, for example "1:10", without parsing it.
	 */
	public String getSequenceSet() {
		return sequenceSet;
	}
	public void setCc(String ccTerm) {
		this.ccTerm = ccTerm;
	}
	public void setBefore(String beforeTerm) {
		this.beforeTerm = beforeTerm;
	}
	
	/**
	 * Parses the individual tokens in the date value and returns it. Returns null if cannot parse or parsing fails.
	 * <p>Expected format is day-month-year, separated by '-', with the month given by name.
	 * 
	 * @param 	token	The input tokens that includes the date clause.
	 * @return	A date instance is returned. Otherwise, null.
	 */
	public static Date parseDate(String token) {
		// Splitting on '-' must give exactly three parts: day, month name and year. A two-part
		// value such as "12-2020" returns null at once.
		TokenHolder dl = new TokenHolder(token, "-", '"', false);
		if (dl.size() != 3) {
			return null;
		}
		try {
			// The index of the matching entry in this twelve-entry table is passed directly as the
			// Calendar month, which is zero-based, so a match at index 0 sets Calendar.JANUARY.
			String month[] = {StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""),
					StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""),
					StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""),
					StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode("")};
			int    day 	= Integer.parseInt( dl.get(0) );
			int    year 	= Integer.parseInt( dl.get(2) );
			
			int    m = -1; 
			String s = dl.get(1);
			for (int i = 0; i < month.length; i++) {
				if (s.equalsIgnoreCase(month[i])) {
					m = i;
				}
			}
			// No month name matched, so the date is rejected.
			if (m == -1) 	return null;
			
			
			// The calendar uses the default time zone, and the hour, minute and second are set to
			// zero, so the result is the start of that day in local time.
			Calendar cal = GregorianCalendar.getInstance();
			cal.set(year, m, day, 0, 0, 0);
			return cal.getTime();
		} catch (Exception ex) {
			// Any failure, such as a non-numeric day or year throwing NumberFormatException,
			// yields null instead of an exception.
			return null;
		}
	}
	

	/**
	 * Captures the message sequence set
	 * 
	 * @param 	sequenceSet
	 */
	public void setSequenceSet(String sequenceSet) {
		this.sequenceSet = sequenceSet;
	}
	
	/**
	 * Returns the starting message number, or 0 if no sequence set was given or the value could not be read.
	 * <p>Returns Integer.MAX_VALUE if the start term matches the marker string.
	 * 
	 * @return	Starting message number or Integer.MAX_VALUE
	 */
	public int getSequenceStart() {
		// With no sequence set, both ends report 0.
		if (sequenceSet == null) return 0;
		
		
		// Splitting on the colon turns "2:7" into two parts, so the start is 2. A single number
		// such as "5" gives one part and therefore 0.
		TokenHolder dl = new TokenHolder(sequenceSet, ":");
		if (dl.size() < 2) return 0;
		
		try {	
			String s = dl.get(0).trim();
			// A start equal to the decoded marker maps to Integer.MAX_VALUE. Otherwise the
			// untrimmed part is parsed, and a parse failure gives 0.
			if (s.equals(StringDecoder.decode(""))) return Integer.MAX_VALUE;
			else 			   return Integer.parseInt(dl.get(0));
		} catch (NumberFormatException ex) {
			return 0;
		}
	}
	/**
	 * Returns the ending message number, or 0 if no sequence set was given or the value could not be read.
	 * <p>Returns Integer.MAX_VALUE if the end term matches the marker string.
	 * 
	 * @return	Ending message number or Integer.MAX_VALUE
	 */	
	public int getSequenceEnd() {
		if (sequenceSet == null) return 0;
		
		// For "2:7" the second part gives an end of 7. A one-part set gives 0, as it does for the
		// start.
		TokenHolder dl = new TokenHolder(sequenceSet, ":");
		if (dl.size() < 2) return 0;
		
		try {
			String s = dl.get(1).trim();
			// The end is compared with the same decoded marker as the start and maps to
			// Integer.MAX_VALUE in the same way.
			if (s.equals(StringDecoder.decode(""))) 	return Integer.MAX_VALUE;
			else 				return Integer.parseInt(dl.get(1));
		} catch (NumberFormatException ex) {
			return 0;
		}
	}
	/**
	 * Returns the starting UID, or 0 if no UID range was given or the value could not be read.
	 * <p>Returns Integer.MAX_VALUE if the start term matches the marker string.
	 * 
	 * @return	Starting UID or Integer.MAX_VALUE
	 */
	public int getUidStart() {
		// Unlike the sequence getters, this one also returns 0 straight away for an empty range.
		if (uidRange == null || uidRange.length() == 0) return 0;
		
		
		// The UID range is split the same way as the sequence set, so "100:200" gives a start of
		// 100.
		TokenHolder dl = new TokenHolder(uidRange, ":");
		if (dl.size() < 2) return 0;
		
		try {	
			String s = dl.get(0).trim();
			if (s.equals(StringDecoder.decode(""))) return Integer.MAX_VALUE;
			else 			   return Integer.parseInt(dl.get(0));
		} catch (NumberFormatException ex) {
			return 0;
		}
	}
	/**
	 * Returns the ending UID, or 0 if no UID range was given or the value could not be read.
	 * <p>Returns Integer.MAX_VALUE if the end term matches the marker string.
	 * 
	 * @return	Ending UID or Integer.MAX_VALUE
	 */	
	public int getUidEnd() {
		if (uidRange == null || uidRange.length() == 0) return 0;
		
		// For "100:200" the end is 200, and a range without a colon gives 0.
		TokenHolder dl = new TokenHolder(uidRange, ":");
		if (dl.size() < 2) return 0;
		
		try {
			String s = dl.get(1).trim();
			if (s.equals(StringDecoder.decode(""))) 	return Integer.MAX_VALUE;
			else 				return Integer.parseInt(dl.get(1));
		} catch (NumberFormatException ex) {
			return 0;
		}
	}
	
	/**
	 * Returns true if any of the following flags have been set: bodyTerm, subjectTerm, recipientTerm, ccTerm, fromTerm
	 * 
	 * @return
	 */
	public boolean hasTextCriteria() {
		// Only body, subject, recipient, cc and from count here; text, to, bcc, keyword and header
		// terms do not. A negated term also counts, because its prefix makes it non-empty.
		if (getBody() != null && getBody().length() > 0) return true;
		if (getSubject() != null && getSubject().length() > 0) return true;
		if (getRecipient() != null && getRecipient().length() > 0) return true;
		if (getCc() != null && getCc().length() > 0) return true;
		if (getFrom() != null && getFrom().length() > 0) return true;
		return false;
	}
	/**
	 * Returns the raw search query sent by the mail client
	 * 
	 * @return
	 */
	public String getRawQuery() {
		return rawQuery;
	}

}
