package com.velronia.commons.util.net.imap.server;

import com.velronia.commons.util.TokenHolder;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * This class parses the command sent by IMAP clients for the SEARCH command.
 * Basically, this class eats up things like UID, Flags, and other parameters.
 */
public class ImapSearchHolder {
	// Caution - we assume a separate value of NOT for each predicate.
	// This may not be true for expressions like
	// 'A OR (B AND (NOT A))'
	// 'B OR (A AND (NOT B))'
	
	private static final String ANSWERED = "ANSWERED";
	private static final String BCC = "BCC";
	private static final String BEFORE = "BEFORE";
	private static final String BODY = "BODY";
	private static final String CC = "CC";
	private static final String DELETED = "DELETED";
	private static final String DRAFT = "DRAFT";
	private static final String FLAGGED = "FLAGGED";
	private static final String FROM = "FROM"; 
	private static final String HEADER = "HEADER";
	private static final String KEYWORD = "KEYWORD";
	private static final String LARGER = "LARGER";
	
	// NOT - See the warning about this flag at the beginning of this file
	private static final String NOT = "NOT";
	private static final String NEW = "NEW";
	private static final String OLD = "OLD";
	private static final String ON = "ON";
	private static final String OR = "OR";
	private static final String RECENT = "RECENT";
	private static final String SEEN = "SEEN";
	private static final String SENTBEFORE = "SENTBEFORE";
	private static final String SENTON = "SENTON";
	private static final String SENTSINCE = "SENTSINCE";
	private static final String SINCE = "SINCE";
	private static final String SMALLER = "SMALLER";
	private static final String SUBJECT = "SUBJECT";
	private static final String TEXT = "TEXT";
	private static final String TO = "TO";
	private static final String UID = "UID";
	private static final String UNANSWERED = "UNANSWERED";
	private static final String UNDELETED = "UNDELETED";
	private static final String UNDRAFT = "UNDRAFT";
	private static final String UNFLAGGED = "UNFLAGGED";
	private static final String UNKEYWORD = "UNKEYWORD";
	private static final String UNSEEN = "UNSEEN";
	 
	/**
	 * Parses an example command and prints every field. "SEARCH" is ignored, "1:*" becomes the
	 * sequence set, and NOT turns DELETED into FLAG_FOUND_WITH_NOT.
	 */
	public static void main(String[] arg) {
		String test = "SEARCH 1:* NOT DELETED";
		
		ImapSearchHolder nsh = new ImapSearchHolder(test);
		nsh.debug();
	}
	
	// Sequence set
	private String sequenceSet = null;
	
	// Various flags, which may be accompanied by a NOT flag
	private boolean foundA_NOT_predicate = false;
	/**
	 * Flag predicates hold FLAG_MISSING, FLAG_FOUND or FLAG_FOUND_WITH_NOT. String predicates are
	 * null when absent and start with NOT_STRING when negated.
	 */
	private int  answered = 0;
	private String bcc = null;
	private String before = null;   // Date in the format 01-Mar-2011
	private String body = null;
	private String cc = null;
	private int  deleted = 0;
	private int  draft = 0;
	private int  flagged = 0;
	private String from = null;
	private String header = null;
	private String keyword = null;
	private String larger = null;
	/**
	 * A marker put in front of the value of a negated string predicate. Consumers must look for
	 * this exact text.
	 */
	public static final String NOT_STRING = "_NOT_";
	private int  newMessages = 0;
	private int  old = 0;
	private String on = null;
	private String or = null;
	private int  recent = 0;
	private int  seen = 0;
	private String sentBefore = null;
	private String sentOn = null;
	private String sentSince = null;
	private String since = null;
	private String smaller = null;
	private String subject = null;
	private String text = null;
	private String to = null;
	private String uid = null;
	private int  unAnswered = 0;
	private int  unDeleted = 0;
	private int  unDraft = 0;
	private int  unFlagged = 0;
	private String unKeyword = null;
	private int  unSeen = 0;
	
	// The unparsed search command
	private String originalSearchString;
	
	/** Flag is missing */
	public static final int FLAG_MISSING      = 0;
	
	/** Flag was found, regular entry */
	public static final int FLAG_FOUND        = 1;
	
	/** Flag was found as a NOT predicate */
	public static final int FLAG_FOUND_WITH_NOT   = 2;
	
	/**
	 * Parsing runs at construction, and the raw text is kept unchanged for
	 * getOriginalSearchString. theString must not be null, because parse reads its length.
	 */
	public ImapSearchHolder(String theString) {
		originalSearchString = theString;
		parse(theString);
	}
	
	/**
	 * Prints each field to standard output, showing "Missing" for absent values. The sequence line
	 * shows 0 for any bound that cannot be parsed.
	 */
	public void debug() {
		System.out.println("answered = " + this.getFlagString(answered));
		System.out.println("bcc = " + this.getStringVal(bcc));
		System.out.println("cc = " + this.getStringVal(cc));
		System.out.println("deleted = " + this.getFlagString(deleted));
		System.out.println("draft = " + this.getFlagString(draft));
		System.out.println("flagged = " + this.getFlagString(flagged));
		System.out.println("NOT = " + this.foundA_NOT_predicate);

		System.out.println("from = " + this.getStringVal(from));
		System.out.println("header = " + this.getStringVal(header));
		System.out.println("keyword = " + this.getStringVal(keyword));
		System.out.println("larger = " + this.getStringVal(larger));
		System.out.println("new = " + this.getFlagString(newMessages));
		System.out.println("old = " + this.getFlagString(old));
		System.out.println("on = " + this.getStringVal(on));
		System.out.println("or = " + this.getStringVal(or));
		System.out.println("recent = " + this.getFlagString(recent));
		System.out.println("seen = " + this.getFlagString(seen));
		System.out.println("sentBefore = " + this.getStringVal(sentBefore));
		System.out.println("sentOn = " + this.getStringVal(sentOn));
		System.out.println("sentSince = " + this.getStringVal(sentSince));
		System.out.println("since = " + this.getStringVal(since));
		System.out.println("smaller = " + this.getStringVal(smaller));
		System.out.println("subject = " + this.getStringVal(subject));
		System.out.println("text = " + this.getStringVal(text));
		System.out.println("to = " + this.getStringVal(to));
		System.out.println("uid = " + this.getStringVal(uid));
		System.out.println("unAnswered = " + this.getFlagString(unAnswered));
		System.out.println("unDeleted = " + this.getFlagString(unDeleted));
		System.out.println("unDraft = " + this.getFlagString(unDraft));
		System.out.println("unFlagged = " + this.getFlagString(unFlagged));
		System.out.println("unKeyword = " + this.getStringVal(unKeyword));
		System.out.println("unSeen = " + this.getFlagString(unSeen));
		System.out.println("Sequence set: " + this.getStartingSequence() + " to " + this.getEndingSequence());
	}

	public int getAnswered() {
		return answered;
	}

	public String getBcc() {
		return bcc;
	}

	public String getBefore() {
		return before;
	}

	public String getBody() {
		return body;
	}

	public String getCc() {
		return cc;
	}

	public int getDeleted() {
		return deleted;
	}

	public int getDraft() {
		return draft;
	}
	
	/**
	 *  This returns the ending sequence number in the sequence set. It returns zero if there is an error.
	 */
	public int getEndingSequence() {
		if (sequenceSet == null)
			return 0;
		// Only the token after the first colon is read. "1:*" gives Integer.MAX_VALUE, "2:4:6"
		// gives 4, and a lone "5" has fewer than two tokens, so it gives 0. Zero therefore means
		// both "no range" and "unparseable".
		TokenHolder th = new TokenHolder(this.sequenceSet, ":");
		if (th.getTokenCount() < 2)
			return 0;
		try {
			// The trim is applied only to the "*" comparison. The numeric parse reads the token as
			// it is.
			if (th.getTokenAt(1).trim().equals("*"))
				return Integer.MAX_VALUE;
			else
				return Integer.parseInt(th.getTokenAt(1));
		} catch (NumberFormatException e) {
			return 0;
		}
	}
	
	public int getFlagged() {
		return flagged;
	}
	
	/**
	 * This method is for debugging. It returns a string "Found", "Found with NOT" or "Missing" for each predicate of the IMAP search.
	 */
	private String getFlagString(int b) {
		// Any value other than FLAG_FOUND or FLAG_FOUND_WITH_NOT, including values set through the
		// setters, prints as "Missing".
		if (b == FLAG_FOUND)
			return "Found";
		else if (b == FLAG_FOUND_WITH_NOT)
			return "Found with NOT";
		else
			return "Missing";
	}
	
	public String getFrom() {
		return from;
	}
	
	public String getHeader() {
		return header;
	}
	
	/**
	 * This method returns the header name. For example, 'Subject' etc. If it returns null, then it calling method must analyze the whole string, by using 'getHeader()'
	 */
	public String getHeaderName() {
		if (header == null)
			return null;
		// The header is split at the first colon, so a value that contains colons stays whole. For
		// a negated HEADER, the name keeps the NOT_STRING prefix, for example "_NOT_Subject".
		int i = header.indexOf(':');
		if (i >= 0)
			return (header.substring(0, i));
		return null;
	}
	
	/**
	 * This method returns the text after the colon in the full header name. If it returns null, then it calling method must analyze the whole string, by using 'getHeader()'
	 */
	public String getHeaderValue() {
		if (header == null)
			return null;
		int i = header.indexOf(':');
		if (i >= 0)
			return (header.substring(i + 1));
		return null;
	}
	
	public String getKeyword() {
		return keyword;
	}

	public String getLarger() {
		return larger;
	}

	public int getNewMessages() {
		return newMessages;
	}

	public int getOld() {
		return old;
	}

	public String getOn() {
		return on;
	}

	public String getOr() {
		return or;
	}
	
	public String getOriginalSearchString() {
		return originalSearchString;
	}

	public int getRecent() {
		return recent;
	}

	public int getSeen() {
		return seen;
	}

	public String getSentBefore() {
		return sentBefore;
	}

	public String getSentOn() {
		return sentOn;
	}

	public String getSentSince() {
		return sentSince;
	}

	public String getSequenceSet() {
		return sequenceSet;
	}

	public String getSince() {
		return since;
	}

	public String getSmaller() {
		return smaller;
	}

	/**
	 *  This returns the starting sequence number in the sequence set. It returns zero if there is an error.
	 */
	public int getStartingSequence() {
		if (sequenceSet == null)
			return 0;
		// Works like getEndingSequence but reads the token before the colon. "1:*" gives 1, and
		// "*:5" gives Integer.MAX_VALUE. A single number without a colon gives 0.
		TokenHolder th = new TokenHolder(this.sequenceSet, ":");
		if (th.getTokenCount() < 2)
			return 0;
		try {
			if (th.getTokenAt(0).trim().equals("*"))
				return Integer.MAX_VALUE;
			else
				return Integer.parseInt(th.getTokenAt(0));
		} catch (NumberFormatException e) {
			return 0;
		}
	}
	
	/**
	 * This method is for debugging. It returns a string "Missing" for null items, otherwise it returns the value of the predicate.
	 * @param theVal
	 */
	private String getStringVal(String theVal) {
		// Only null is reported as "Missing". An empty string prints as empty.
		if (theVal == null)
			return "Missing";
		else
			return theVal;
	}

	public String getSubject() {
		return subject;
	}

	public String getText() {
		return text;
	}

	public String getTo() {
		return to;
	}

	public String getUid() {
		return uid;
	}
	
	/* UID is a special case because it can be of the range 1:*, which has to be parsed */
	/**
	 * This returns the sequence number of the ending uid. It returns Integer.MAX_VALUE for '*' or the number itself for an integer. 
	 * It may return zero for numeric parsing exception or when the uid is null.
	 *
	 */
	public int getUidEnd() {
		// Same splitting rules as getEndingSequence, applied to the UID argument. An empty or null
		// uid gives 0 before any tokenizing.
		if (uid == null || uid.length() == 0)
			return 0;
		TokenHolder th = new TokenHolder(this.uid, ":");
		if (th.getTokenCount() < 2)
			return 0;
		try {
			if (th.getTokenAt(1).trim().equals("*"))
				return Integer.MAX_VALUE;
			else
				return Integer.parseInt(th.getTokenAt(1));
		} catch (NumberFormatException e) {
			return 0;
		}
	}
	
	/* UID is a special case because it can be of the range 1:*, which has to be parsed */
	/**
	 * This returns the sequence number of the beginning uid. It returns Integer.MAX_VALUE for '*' or the number itself for an integer. 
	 * It may return zero for numeric parsing exception or when the uid is null.
	 *
	 */
	public int getUidStart() {
		// Same splitting rules as getStartingSequence, applied to the UID argument. "1:*" gives 1.
		if (uid == null || uid.length() == 0)
			return 0;
		TokenHolder th = new TokenHolder(this.uid, ":");
		if (th.getTokenCount() < 2)
			return 0;
		try {
			if (th.getTokenAt(0).trim().equals("*"))
				return Integer.MAX_VALUE;
			else
				return Integer.parseInt(th.getTokenAt(0));
		} catch (NumberFormatException e) {
			return 0;
		}
	}
	
	public int getUnAnswered() {
		return unAnswered;
	}

	public int getUnDeleted() {
		return unDeleted;
	}

	public int getUnDraft() {
		return unDraft;
	}

	public int getUnFlagged() {
		return unFlagged;
	}

	public String getUnKeyword() {
		return unKeyword;
	}

	public int getUnSeen() {
		return unSeen;
	}

	public boolean isFoundA_NOT_predicate() {
		return foundA_NOT_predicate;
	}
	
	/**
	 *  This method returns true is the IMAP search predicate expects searching of message contents.
	 */
	public boolean isContentSearching() {
		// Only body, subject, to, cc and from count here. Bcc, text and header do not. A negated
		// value is non-empty because of its prefix, so it still counts.
		if (getBody() != null && getBody().length() > 0)
			return true;
		if (getSubject() != null && getSubject().length() > 0)
			return true;
		if (getTo() != null && getTo().length() > 0)
			return true;
		if (getCc() != null && getCc().length() > 0)
			return true;
		if (getFrom() != null  && getFrom().length() > 0)
			return true;
		return false;
	}
	
	/**
	 * Only one outer pair of parentheses is stripped, and only when both ends are present. Inner
	 * parentheses stay attached to their tokens, so a token like "(SEEN" matches no predicate.
	 */
	private void parse(String theString) {
		
		// Remove external parenthesis as needed
		if (theString.length() >= 2 && theString.startsWith("(") && theString.endsWith(")"))
			theString = theString.substring(1, theString.length() - 1);
		
		// The arguments of most predicates are read as tokens i+1 (and i+2 for OR). The loop index
		// then skips past them, so an argument is never taken as a predicate.
		TokenHolder st = new TokenHolder(theString, " ", '"', false);
		
		for (int i = 0; i < st.getTokenCount(); i++) {
			String currentToken = st.getTokenAt(i);
			
			// Does the current token look like a UID or sequence set ? 
			//    If there is a colon in the position > 0
			//    or if it starts with a digit
			//       Examples..  42:42    1281: 
			//  then it is a sequence set, in concept
			if (currentToken.indexOf(':') > 0 || Character.isDigit(currentToken.charAt(0))) {
				setSequenceSet(currentToken);
				continue;
			}
			
			// Now, look for flags and predicates
			// Most predicates take an additional parameter, so i is incremented in cases where we need to as we find new predicates

			if (currentToken.equalsIgnoreCase(NOT))
				foundA_NOT_predicate = true;	
			else if (currentToken.equalsIgnoreCase(ANSWERED)) {
				if (foundA_NOT_predicate) {
					answered = FLAG_FOUND_WITH_NOT;
					foundA_NOT_predicate = false;
				} else
					answered = FLAG_FOUND;
			} else if (currentToken.equalsIgnoreCase(BCC)) {
				if (foundA_NOT_predicate) {
					// A negated string predicate stores NOT_STRING in front of its argument. For
					// example, "NOT SUBJECT hello" gives "_NOT_hello". Callers must check for and
					// strip the prefix. If a predicate repeats, the last occurrence wins.
					bcc = NOT_STRING + st.getTokenAt(i + 1);   // Prepend NOT_STRING in the beginning
					foundA_NOT_predicate = false;
				} else
					bcc = st.getTokenAt(i + 1);
				i++;
			} else if (currentToken.equalsIgnoreCase(BEFORE)) {
				if (foundA_NOT_predicate) {
					before = NOT_STRING + st.getTokenAt(i + 1);   // Prepend NOT_STRING in the beginning
					foundA_NOT_predicate = false;
				} else
					before = st.getTokenAt(i + 1);
				i++;
			} else if (currentToken.equalsIgnoreCase(BODY)) {
				if (foundA_NOT_predicate) {
					body = NOT_STRING + st.getTokenAt(i + 1);   // Prepend NOT_STRING in the beginning
					foundA_NOT_predicate = false;
				} else
					body = st.getTokenAt(i + 1);
				i++;
			} else if (currentToken.equalsIgnoreCase(CC)) {
				if (foundA_NOT_predicate) {
					cc = NOT_STRING + st.getTokenAt(i + 1);   // Prepend NOT_STRING in the beginning
					foundA_NOT_predicate = false;
				} else
					cc = st.getTokenAt(i + 1);
				i++;
			} else if (currentToken.equalsIgnoreCase(DELETED)) {
				if (foundA_NOT_predicate) {
					deleted = FLAG_FOUND_WITH_NOT;
					foundA_NOT_predicate = false;
				} else
					deleted = FLAG_FOUND;
			} else if (currentToken.equalsIgnoreCase(DRAFT)) {
				if (foundA_NOT_predicate) {
					draft = FLAG_FOUND_WITH_NOT;
					foundA_NOT_predicate = false;
				} else
					draft = FLAG_FOUND;            
			} else if (currentToken.equalsIgnoreCase(FLAGGED)) {
				if (foundA_NOT_predicate) {
					flagged = FLAG_FOUND_WITH_NOT;
					foundA_NOT_predicate = false;
				} else
					flagged = FLAG_FOUND;            
			} else if (currentToken.equalsIgnoreCase(FROM)) {
				if (foundA_NOT_predicate) {
					from = NOT_STRING + st.getTokenAt(i + 1);   // Prepend NOT_STRING in the beginning
					foundA_NOT_predicate = false;
				} else
					from = st.getTokenAt(i + 1);
				i++;
			} else if (currentToken.equalsIgnoreCase(HEADER)) {
				// header is a special case, since it can take 2 additional or one additional arguments
				if (foundA_NOT_predicate) {
					header = NOT_STRING + st.getTokenAt(i + 1) + ":" + st.getRemainingDataAfter(i + 1);   // Prepend NOT_STRING in the beginning
					foundA_NOT_predicate = false;
				} else
					header = st.getTokenAt(i + 1) + ":" + st.getRemainingDataAfter(i + 1);
				// HEADER ends parsing. Everything after the header name is folded into the value,
				// so predicates after HEADER are never seen. The stored form is name + ":" + rest,
				// and getHeaderName and getHeaderValue split it at the first colon.
				return;
			} else if (currentToken.equalsIgnoreCase(KEYWORD)) {
				if (foundA_NOT_predicate) {
					keyword = NOT_STRING + st.getTokenAt(i + 1);   // Prepend NOT_STRING in the beginning
					foundA_NOT_predicate = false;
				} else
					keyword = st.getTokenAt(i + 1);
				i++;
			} else if (currentToken.equalsIgnoreCase(LARGER)) {
				if (foundA_NOT_predicate) {
					larger = NOT_STRING + st.getTokenAt(i + 1);   // Prepend NOT_STRING in the beginning
					foundA_NOT_predicate = false;
				} else
					larger = st.getTokenAt(i + 1);
				i++;
			} else if (currentToken.equalsIgnoreCase(NEW)) {
				if (foundA_NOT_predicate) {
					newMessages = FLAG_FOUND_WITH_NOT;
					foundA_NOT_predicate = false;
				} else 
					newMessages = FLAG_FOUND;            
			} else if (currentToken.equalsIgnoreCase(OLD)) {
				if (foundA_NOT_predicate) {
					old = FLAG_FOUND_WITH_NOT;
					foundA_NOT_predicate = false;
				} else 
					old = FLAG_FOUND;            
			} else if (currentToken.equalsIgnoreCase(ON)) {
				if (foundA_NOT_predicate) {
					on = NOT_STRING + st.getTokenAt(i + 1);   // Prepend NOT_STRING in the beginning
					foundA_NOT_predicate = false;
				} else
					on = st.getTokenAt(i + 1);
				i++;
			} else if (currentToken.equalsIgnoreCase(OR)) {
				// OR takes TWO additional arguments
				if (foundA_NOT_predicate) {
					// OR keeps only the next two tokens, joined by a colon. For example, "OR SEEN
					// FLAGGED" becomes "SEEN:FLAGGED". Those two tokens are skipped, so they never
					// set their own fields. With NOT, the stored value starts with NOT_STRING.
					or = NOT_STRING + st.getTokenAt(i + 1) + ":" + st.getTokenAt(i + 2);   // Prepend NOT_STRING in the beginning
					foundA_NOT_predicate = false;
				} else
					or = st.getTokenAt(i + 1) + ":" + st.getTokenAt(i + 2);
				i++; i++;
			} else if (currentToken.equalsIgnoreCase(RECENT)) {
				if (foundA_NOT_predicate) {
					recent = FLAG_FOUND_WITH_NOT;
					foundA_NOT_predicate = false;
				} else 
					recent = FLAG_FOUND;            
			} else if (currentToken.equalsIgnoreCase(SEEN)) {
				if (foundA_NOT_predicate) {
					seen = FLAG_FOUND_WITH_NOT;
					foundA_NOT_predicate = false;
				} else 
					seen = FLAG_FOUND;            
			} else if (currentToken.equalsIgnoreCase(SENTBEFORE)) {
				if (foundA_NOT_predicate) {
					sentBefore = NOT_STRING + st.getTokenAt(i + 1);   // Prepend NOT_STRING in the beginning
					foundA_NOT_predicate = false;
				} else
					sentBefore = st.getTokenAt(i + 1);
				i++;
			} else if (currentToken.equalsIgnoreCase(SENTON)) {
				if (foundA_NOT_predicate) {
					sentOn = NOT_STRING + st.getTokenAt(i + 1);   // Prepend NOT_STRING in the beginning
					foundA_NOT_predicate = false;
				} else
					sentOn = st.getTokenAt(i + 1);
				i++;
			} else if (currentToken.equalsIgnoreCase(SENTSINCE)) {
				if (foundA_NOT_predicate) {
					sentSince = NOT_STRING + st.getTokenAt(i + 1);   // Prepend NOT_STRING in the beginning
					foundA_NOT_predicate = false;
				} else
					sentSince = st.getTokenAt(i + 1);
				i++;
			} else if (currentToken.equalsIgnoreCase(SINCE)) {
				if (foundA_NOT_predicate) {
					since = NOT_STRING + st.getTokenAt(i + 1);   // Prepend NOT_STRING in the beginning
					foundA_NOT_predicate = false;
				} else
					since = st.getTokenAt(i + 1);
				i++;
			} else if (currentToken.equalsIgnoreCase(SMALLER)) {
				if (foundA_NOT_predicate) {
					smaller = NOT_STRING + st.getTokenAt(i + 1);   // Prepend NOT_STRING in the beginning
					foundA_NOT_predicate = false;
				} else
					smaller = st.getTokenAt(i + 1);
				i++;
			} else if (currentToken.equalsIgnoreCase(SUBJECT)) {
				if (foundA_NOT_predicate) {
					subject = NOT_STRING + st.getTokenAt(i + 1);   // Prepend NOT_STRING in the beginning
					foundA_NOT_predicate = false;
				} else
					subject = st.getTokenAt(i + 1);
				i++;
			} else if (currentToken.equalsIgnoreCase(TEXT)) {
				if (foundA_NOT_predicate) {
					text = NOT_STRING + st.getTokenAt(i + 1);   // Prepend NOT_STRING in the beginning
					foundA_NOT_predicate = false;
				} else
					text = st.getTokenAt(i + 1);
				i++;
			} else if (currentToken.equalsIgnoreCase(TO)) {
				if (foundA_NOT_predicate) {
					to = NOT_STRING + st.getTokenAt(i + 1);   // Prepend NOT_STRING in the beginning
					foundA_NOT_predicate = false;
				} else
					to = st.getTokenAt(i + 1);
				i++;
			} else if (currentToken.equalsIgnoreCase(UID)) {
				if (foundA_NOT_predicate) {
					// The UID argument is consumed here, so a range like "1:*" after UID goes to
					// uid and not to the sequence set. A negated UID starts with NOT_STRING, so
					// getUidStart cannot parse its first bound and returns 0.
					uid = NOT_STRING + st.getTokenAt(i + 1);   // Prepend NOT_STRING in the beginning
					foundA_NOT_predicate = false;
				} else
					uid = st.getTokenAt(i + 1);
				i++;
			} else if (currentToken.equalsIgnoreCase(UNANSWERED)) {
				if (foundA_NOT_predicate) {
					unAnswered = FLAG_FOUND_WITH_NOT;
					foundA_NOT_predicate = false;
				} else 
					unAnswered = FLAG_FOUND;            
			} else if (currentToken.equalsIgnoreCase(UNDELETED)) {
				if (foundA_NOT_predicate) {
					unDeleted = FLAG_FOUND_WITH_NOT;
					foundA_NOT_predicate = false;
				} else
					unDeleted = FLAG_FOUND;            
			} else if (currentToken.equalsIgnoreCase(UNDRAFT)) {
				if (foundA_NOT_predicate) {
					unDraft = FLAG_FOUND_WITH_NOT;
					foundA_NOT_predicate = false;
				} else 
					unDraft = FLAG_FOUND;            
			} else if (currentToken.equalsIgnoreCase(UNFLAGGED)) {
				if (foundA_NOT_predicate) {
					unFlagged = FLAG_FOUND_WITH_NOT;
					foundA_NOT_predicate = false;
				} else
					unFlagged = FLAG_FOUND;            
			} else if (currentToken.equalsIgnoreCase(UNKEYWORD)) {
				if (foundA_NOT_predicate) {
					unKeyword = NOT_STRING + st.getTokenAt(i + 1);   // Prepend NOT_STRING in the beginning
					foundA_NOT_predicate = false;
				} else
					unKeyword = st.getTokenAt(i + 1);
				i++;
			} else if (currentToken.equalsIgnoreCase(UNSEEN)) {
				if (foundA_NOT_predicate) {
					unSeen = FLAG_FOUND_WITH_NOT;
					foundA_NOT_predicate = false;
				} else
					unSeen = FLAG_FOUND;            
			}
		}	
	}
	
	/**
	 * This takes an IMAP dates, e.g. 01-Mar-2011, etc. and converts them into a Java date. It always sets the time to midnight
	 * @param theDate
	 */
	public static Date parseDate(String theDate) {
		TokenHolder th = new TokenHolder(theDate, "-", '"', false);
		// Exactly three dash-separated fields are required. Anything else returns null, as do an
		// unknown month name and a number that cannot be parsed.
		if (th.getTokenCount() != 3)
			return null;
		
		try {
			// Parse the 3 individual fields
			int month = -1;
			// The array index matches Calendar's zero-based month numbers, so "Mar" gives 2, which
			// is Calendar.MARCH. The month match ignores case.
			String months[] = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
			int day = Integer.parseInt(th.getTokenAt(0));
			int year = Integer.parseInt(th.getTokenAt(2));
			
			// Convert the month token
			String tempMonth = th.getTokenAt(1);
			for (int i = 0; i < months.length; i++) {
				// The loop has no break. This is harmless because the month names are unique.
				if (tempMonth.equalsIgnoreCase(months[i]))
					month = i;
			}
			if (month == -1)
				return null;
			
			// Build a date out of those fields
			Calendar c = GregorianCalendar.getInstance();
			// The default calendar is lenient and uses the local time zone, so an out-of-range day
			// rolls over. For example, 32-Jan-2011 becomes 1-Feb-2011.
			c.set(year, month, day, 0, 0, 0);     // Set time to zero
			return c.getTime();
		} catch (Exception e) {
			return null;
		}
	}

	public void setAnswered(int answered) {
		this.answered = answered;
	}

	public void setBcc(String bcc) {
		this.bcc = bcc;
	}

	public void setBefore(String before) {
		this.before = before;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public void setCc(String cc) {
		this.cc = cc;
	}

	public void setDeleted(int deleted) {
		this.deleted = deleted;
	}

	public void setDraft(int draft) {
		this.draft = draft;
	}

	public void setFlagged(int flagged) {
		this.flagged = flagged;
	}

	public void setFoundA_NOT_predicate(boolean foundA_NOT_predicate) {
		this.foundA_NOT_predicate = foundA_NOT_predicate;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	public void setLarger(String larger) {
		this.larger = larger;
	}

	public void setNewMessages(int newMessages) {
		this.newMessages = newMessages;
	}

	public void setOld(int old) {
		this.old = old;
	}

	public void setOn(String on) {
		this.on = on;
	}

	public void setOr(String or) {
		this.or = or;
	}

	public void setRecent(int recent) {
		this.recent = recent;
	}

	public void setSeen(int seen) {
		this.seen = seen;
	}

	public void setSentBefore(String sentBefore) {
		this.sentBefore = sentBefore;
	}

	public void setSentOn(String sentOn) {
		this.sentOn = sentOn;
	}

	public void setSentSince(String sentSince) {
		this.sentSince = sentSince;
	}

	public void setSequenceSet(String sequenceSet) {
		this.sequenceSet = sequenceSet;
	}

	public void setSince(String since) {
		this.since = since;
	}

	public void setSmaller(String smaller) {
		this.smaller = smaller;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setUnAnswered(int unAnswered) {
		this.unAnswered = unAnswered;
	}

	public void setUnDeleted(int unDeleted) {
		this.unDeleted = unDeleted;
	}

	public void setUnDraft(int unDraft) {
		this.unDraft = unDraft;
	}

	public void setUnFlagged(int unFlagged) {
		this.unFlagged = unFlagged;
	}

	public void setUnKeyword(String unKeyword) {
		this.unKeyword = unKeyword;
	}

	public void setUnSeen(int unSeen) {
		this.unSeen = unSeen;
	}
}
