/*
 * Searches the per-day Lucene indexes written by MessageIndex and returns the matching messages as
 * MessageFileHolder objects. Each search first turns a start date, day count, type flags and
 * domain id into existing index folders (findIndexFiles). It then opens them as one MultiReader
 * (openReader), runs a query over one or more fields, and builds a holder from each hit's stored
 * fileName and msgType. Holders are kept only if they pass the recipient filter built through
 * addFilterAddress, so filters must be added before searching.
 */
package com.velronia.xeams.index;

import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.bean.MessageFileHolder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiReader;
import org.apache.lucene.queryParser.MultiFieldQueryParser;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Searcher;

import unnamed.StringDecoder;

public class MessageSearcher {
	
	private Set<String> recipientFilter = new HashSet<String>();  // addresses to filter on, stored in lower case
	
	/**
	 * Null and empty input is ignored. Keys are lower-cased, so adding A@X and a@x stores one
	 * entry.
	 */
	public void addFilterAddress(String address) {
		if ( address == null || address.isEmpty() ) {
			return;
		}
		recipientFilter.add(address.toLowerCase());
	}
	
	private boolean passesFilter(MessageFileHolder holder) {
		// With no filter addresses every holder passes. Otherwise the envelope recipients are
		// lower-cased, split as CSV and trimmed, and any one found in the set accepts the holder.
		// Failing that, holder.getFrom() is looked up as returned, without lower-casing.
		if ( recipientFilter == null || recipientFilter.size() == 0 ) {
			return true;
		}
		List<String> dbRecipients = TGlob.csvToList(holder.getEnvelopeRecipient().toLowerCase());    // envelope recipients of the message
		for (Iterator<String> r = dbRecipients.iterator(); r.hasNext(); ) {
			String dbRcpt = r.next();
			if ( recipientFilter.contains(dbRcpt.trim())) {
				return true;
			}
		}
		return recipientFilter.contains(holder.getFrom());
	}
	
	/**
	 * Look for the given IP address e.g. 203.0.113.4 in the indexes specified by
	 * startDate and numberOfDays.
	 * @param dt           start search from this date
	 * @param numOfDays     specify 1 to search one date and so on
	 * @param ipAddress
	 * @param flags        type of messages to search
	 * @param domainId
	 * @return List<MessageFileHolder>
	 */
	public List<MessageFileHolder> searchByIpAddress(Date dt, int numOfDays, String ipAddress, int flags, int domainId) {
		// Delegates to searchField on the ipaddress field. A term that is not an email address,
		// such as an IP, has its dots replaced there before parsing.
		String fieldName = "ipaddress";
		return searchField(dt, numOfDays, ipAddress, flags, domainId, fieldName);
	}	

	/**
	 * The same text is parsed against both subject and body, so a hit in either field matches.
	 * Unlike searchField, the term is not tested as an address and its dots are not replaced.
	 */
	public List<MessageFileHolder> searchBySubjectOrBody(Date dt, int numOfDays, String subjStr, int flags, int domainId) {
		List<MessageFileHolder> files = new ArrayList<MessageFileHolder>(100);
		MultiReader mReader = openReader(findIndexFiles(dt, numOfDays, flags, domainId));
		Searcher searcher = new IndexSearcher(mReader);
		StandardAnalyzer analyzer = new StandardAnalyzer();
		String[] fields = new String[] {"subject", "body"};
		String[] queryArr = new String[] {subjStr, subjStr}; 

		Hits hits = null;
		String fileName = null;
		try {
			org.apache.lucene.search.Query query = MultiFieldQueryParser.parse(queryArr, fields, analyzer);
			hits = searcher.search(query);
			for ( int i=0; i<hits.length(); i++) {
				fileName = null;
				try {
					Document doc = hits.doc(i);
					fileName = doc.get("fileName");
					String msgType =  doc.get("msgType");
					// A hit without a numeric msgType makes parseInt throw. The catch below logs
					// it and skips only that hit.
					MessageFileHolder holder = new MessageFileHolder(fileName, Integer.parseInt(msgType));
					if ( passesFilter(holder) ) {
						files.add(holder);
					}
				} catch (Exception e) {
					LoggingFW.log(40000, this, e.getMessage(), e);
				}
			}
		} catch (ParseException e) {
			// A query that cannot be parsed, or an I/O error during the search, is only logged.
			// The method then returns what it has collected, often an empty list.
			LoggingFW.log(40000, this, e.getMessage(), e);
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}

		return files;		
	}

	String stripSubAddress(String email) {
		if ( email == null ) {
			return null;
		}
    	int a = email.indexOf('+');		// plus sign
    	int b = email.indexOf('@');        // @
    	if ( a == -1 ) {
    		return email;
    	}
    	if ( b == -1 ) {
    		return email.substring(0, a );
    	}
    	if ( a > b ) {
    		return email;
    	}
    	return email.substring(0 , a) + email.substring(b);
	}

	/**
	 * Look for the given email address in the indexes specified by startDate and
	 * numberOfDays.
	 * @param dt			start search from this date
	 */
	public List<MessageFileHolder> searchBySender(Date dt, int numOfDays, String sender, int flags, int domainId) {
		String fieldName = "sender";
		return searchField(dt, numOfDays, sender, flags, domainId, fieldName);
	}

	/**
	 * Each folder is opened as an IndexReader. Folders that fail to open are logged and left out,
	 * so the MultiReader covers only the readable indexes and holds none if nothing opens.
	 */
	private MultiReader openReader(List<File> files) {
		List<IndexReader> readers = new ArrayList<IndexReader>(files.size());
		for ( int i=0 ; i<files.size(); i++) {
			try {
				readers.add(IndexReader.open(files.get(i)));
			} catch (CorruptIndexException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
			} catch (IOException e) {
    			LoggingFW.log(40000, this, e.getMessage(), e);		    			
			}
		}
		IndexReader[] arr = new IndexReader[readers.size()];  
		// Each pass stores readers.get(i) in arr[i] and then advances i.
		for (int i=0; i<readers.size(); arr[i] = readers.get(i++));
		MultiReader mReader =  new MultiReader(arr);
		return mReader;		
	}

	public List<MessageFileHolder> searchBySenderOrRecipient(Date dt, int numOfDays, String email, int flags, int domainId) {
		List<MessageFileHolder> files = new ArrayList<MessageFileHolder>(100);
		MultiReader mReader = openReader(findIndexFiles(dt, numOfDays, flags, domainId));
		Searcher searcher = new IndexSearcher(mReader);
		StandardAnalyzer analyzer = new StandardAnalyzer();
		String[] fields = new String[] {"sender", "recipients"};
		if ( !EmailAddressUtil.isEmailAddress(email)) {
			email = TGlob.replaceStr(email, ".", StringDecoder.decode(""), true);  // replace the dots in a term that is not an address
		}
		String email_stripSub = stripSubAddress(email); 
		String[] queryArr = new String[] {email, email_stripSub}; 

		Hits hits = null;
		String fileName = null;
		try {
			org.apache.lucene.search.Query query = MultiFieldQueryParser.parse(queryArr, fields, analyzer);
			hits = searcher.search(query);
			for ( int i=0; i<hits.length(); i++) {
				fileName = null;
				try {
					Document doc = hits.doc(i);
					fileName = doc.get("fileName");
					String msgType =  doc.get("msgType");
					MessageFileHolder holder = new MessageFileHolder(fileName, Integer.parseInt(msgType));
					if ( passesFilter(holder) ) {
						files.add(holder);
					}
				} catch (Exception e) {
					LoggingFW.log(40000, this, e.getMessage(), e);
				}
			}
		} catch (ParseException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}

		return files;		
		
	}

	/**
	 * Look for the given email address in the indexes specified by startDate and
	 * numberOfDays.
	 * 
	 * @param dt			start search from this date
	 * @param numOfDays   add these many days, starting from specified 'date' 
	 * @param email		address to look for
	 * @param flags		specify 'type of messages' to search
	 */
	public List<MessageFileHolder> searchByRecipient(Date dt, int numOfDays, String email, int flags, int domainId) {
		String fieldName = "recipients";
		return searchField(dt, numOfDays, email, flags, domainId, fieldName);
	}
	
	/**
	 * QueryParser uses fieldName as the default field, so a term naming no field of its own is
	 * looked up there. The folders are found before the dot replacement, which affects only the
	 * query text.
	 */
	private List<MessageFileHolder> searchField(Date dt, int numOfDays, String str, int flags, int domainId, String fieldName) {
		List<MessageFileHolder> files = new ArrayList<MessageFileHolder>(100);
		List<File> idxFiles = findIndexFiles(dt, numOfDays, flags, domainId);
		if ( !EmailAddressUtil.isEmailAddress(str) ) {
			str = TGlob.replaceStr(str, ".", StringDecoder.decode(""), true);  // replace the dots in a term that is not an address
		}
		MultiReader mReader = openReader(idxFiles);
		Searcher searcher = new IndexSearcher(mReader);
		StandardAnalyzer analyzer = new StandardAnalyzer();
		QueryParser parser;
		Hits hits = null;
		String fileName = null;
		try {
			parser = new QueryParser(fieldName, analyzer);
			org.apache.lucene.search.Query query = parser.parse(str);
			hits = searcher.search(query);
			for ( int i=0; i<hits.length(); i++) {
				fileName = null;
				try {
					Document doc = hits.doc(i);
					fileName = doc.get("fileName");
					String msgType =  doc.get("msgType");
					MessageFileHolder holder = new MessageFileHolder(fileName, Integer.parseInt(msgType));
					if ( passesFilter(holder) ) {
						files.add(holder);
					}
				} catch (Exception e) {
					LoggingFW.log(40000, this, e.getMessage(), e);
				}
			}
		} catch (ParseException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}

		return files;		
	}

	/**
	 * Collects index folders for numOfDays consecutive days starting on dt; zero or a negative
	 * count gives an empty list. Each path comes from MessageIndex.buildPath with the date string
	 * as folder name and domainId in the year-key slot. Domain 3 with type 1 therefore gives root
	 * + date + FILE_SEP + 31 + FILE_SEP. Folders that do not exist are skipped.
	 */
	private List<File> findIndexFiles(Date dt, int numOfDays, int flags, int domainId){
		List<File> files = new ArrayList<File>();
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTime(dt);
		String dtString = null;
		for ( int i=1; i<=numOfDays; i++) {
			// The date string is taken before the calendar advances, so with numOfDays 2 the days
			// searched are dt and the day after.
			dtString = TGlob.calculateDateString(gc.getTime());
			gc.add(Calendar.DATE, 1);
			if (flags == 6) {		// collects the indexes of message types 1, 2 and 0
				String apFolder = MessageIndex.buildPath(dtString, domainId, 1);
				File apF = new File(apFolder);
				if (apF.exists()) {
					files.add(apF);
				}
				apFolder = MessageIndex.buildPath(dtString, domainId, 2);
				apF = new File(apFolder);
				if (apF.exists()) {
					files.add(apF);
				}
				apFolder = MessageIndex.buildPath(dtString, domainId, 0);
				apF = new File(apFolder);
				if (apF.exists()) {
					files.add(apF);
				}
			} else {
				// Any other flags value is used directly as the message type of the folder.
				String apFolder = MessageIndex.buildPath(dtString, domainId, flags);
				File apF = new File(apFolder);
				if (apF.exists()) {
					files.add(apF);
				}
			}
		}
		return files;
	}	
}
