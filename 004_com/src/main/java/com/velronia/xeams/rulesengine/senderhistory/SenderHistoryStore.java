/*
 * Holds the sender entries for one file index in a table keyed by lowercase email. It loads the
 * file on construction and rewrites it on save. Only recordOutboundHam adds a sender; the other
 * record methods update senders that are already present. A save with refresh false tells the
 * cluster the file changed.
 */
package com.velronia.xeams.rulesengine.senderhistory;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.cluster.ClusterManager;
import com.velronia.xeams.config.AppConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import unnamed.StringDecoder;

/**
 * This class is responsible for loading and saving history for inbound
 * senders.
 * 
 *
 */
@SuppressWarnings({"rawtypes", "rawtypes"})
public class SenderHistoryStore {

	/**
	 * Stores the history. 
	 * Key = email address
	 * Value = SenderHistoryEntry
	 */
	private Hashtable<String, SenderHistoryEntry> entries;

	private int fileIndex;

	static final String EMPTY = "";

	private synchronized void load()  {

		File file = new File(getFilePath());
		// The cutoff is now minus the configured limit in days; a limit of 30 moves it back
		// 2,592,000,000 ms.
		long olderThan = System.currentTimeMillis() - (24L * 60 * 60 * 1000) *  AppConfig.getInstance().getSenderHistoryLimit();
		try {
			String fileContent = TGlob.getFileContents(file);
			LineNumberReader reader = new LineNumberReader( new StringReader(fileContent));
			while(true) {
				String line = reader.readLine();
				if ( line == null) {
					break;
				}
				line = line.trim();
				if ( line.startsWith(StringDecoder.decode("")) ) {
					continue;
				} else if ( line.length() == 0) {
					continue;
				}

				// A line that fails to parse is logged and still reaches the age check below. Its
				// time stays 0, so it is dropped whenever the cutoff is positive.
				SenderHistoryEntry she = new SenderHistoryEntry(null);
				try {
					she.parseRecord(line);
				} catch ( InvalidInputException e) {
					LoggingFW.log(30000, this, e.getMessage());
				}

				// keep only entries newer than the configured sender history limit
				if(she.getLastCommunicationTime() > olderThan) {
					entries.put(she.getEmail(), she);
				}

			}
		} catch (FileNotFoundException e) {
			// A missing file is logged and leaves the table empty, as for a new index.
			LoggingFW.log(20000, this, StringDecoder.decode("") + fileIndex);
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
	}



	public SenderHistoryEntry getEntry(String from) {
		if ( from == null) {
			return null;
		}
		// Keys are stored lowercase, so the sender is lowercased before lookup.
		return entries.get(from.toLowerCase());
	}

	public String removeEntry(String email) {
		// Uses the key exactly as given, without lowercasing, and returns the removed entry's
		// description or null.
		SenderHistoryEntry out = entries.remove(email);
		return (out == null ) ? null : out.describe();
	}


	public int removeIgnoreCase(String email) {
		Enumeration enumeration = entries.keys();
		List<String> keysToBeRemoved = new ArrayList<String>();
		while ( enumeration.hasMoreElements()) {
			String nextElement = (String) enumeration.nextElement();
			// A key matches when its extracted address equals email, ignoring case; the return
			// value counts the keys removed.
			if ( EmailAddressUtil.extractEmail(nextElement).equalsIgnoreCase(email)) {
				keysToBeRemoved.add(nextElement);
			}
		}
		// Keys are removed only after the enumeration finishes, so the table does not change while
		// it is walked.
		Iterator<String> iterator = keysToBeRemoved.iterator();
		while ( iterator.hasNext()) {
			String key = (String) iterator.next();
			entries.remove(key);
		}
		return keysToBeRemoved.size();
	}

	public synchronized void save(boolean refresh ) {
		// Sized at about 30 characters per entry plus 50 for the header.
		StringBuffer sb = new StringBuffer(entries.size()*30+50);
		sb.append(StringDecoder.decode("")).append(TGlob.LINE_SEP);
		sb.append(StringDecoder.decode("")).append(TGlob.LINE_SEP);
		sb.append(EMPTY).append(TGlob.LINE_SEP);

		// Records follow the header in the table's enumeration order, which is not sorted.
		Enumeration<SenderHistoryEntry> elements = entries.elements();
		while ( elements.hasMoreElements()) {
			SenderHistoryEntry senderHistoryEntry = (SenderHistoryEntry) elements
					.nextElement();
			sb.append(senderHistoryEntry.toRecordLine()).append(TGlob.LINE_SEP);
		}

		TGlob.saveToFile(new File(getFilePath()), sb.toString());

		if ( refresh == false ) {
			ClusterManager.getInstance().notifyFileChanged(getFilePath(), 11, false);
		}

	}

	public void recordPossibleSpam(String from) {
		if ( from == null ) { 
			return;
		}
		SenderHistoryEntry senderHistoryEntry = entries.get(from.toLowerCase());
		if ( senderHistoryEntry == null) { 
			return;
		}
		senderHistoryEntry.incrementPossibleSpam();
	}


	// Returns a new list, but its entries are the same objects held in the table.
	public List<SenderHistoryEntry> getEntries() {
		List<SenderHistoryEntry> out = new ArrayList<SenderHistoryEntry>(entries.size());
		out.addAll(entries.values());
		return out;
	}

	private String getFilePath() {
		// The path is built from the config path and the index padded to width 3 with '0'.
		return AppConfig.getConfigPath() + EMPTY + TGlob.padStringR(EMPTY + fileIndex, 3, '0') + EMPTY;
	}

	public void recordInboundSpam(String from) {
		if ( from == null ) {
			return;
		}
		SenderHistoryEntry senderHistoryEntry = entries.get(from.toLowerCase());
		if ( senderHistoryEntry == null) { 
			return;
		}
		senderHistoryEntry.incrementInboundSpam();
	}



	/**
	 * @return the index
	 */
	public int getFileIndex() {
		return fileIndex;
	}

	public void recordOutboundHam(String from) {
		if ( from == null) {
			return;
		}
		SenderHistoryEntry senderHistoryEntry = entries.get(from.toLowerCase());
		if ( senderHistoryEntry == null) {
			// The only place a new sender enters the table, keyed and named in lowercase.
			senderHistoryEntry = new SenderHistoryEntry(from.toLowerCase());
			entries.put(from.toLowerCase(), senderHistoryEntry);
		}
		senderHistoryEntry.incrementOutboundHam();
	}

	public SenderHistoryStore(int indx) {
		this.fileIndex = indx;
		// The table starts with capacity 1003, and the file is loaded before the constructor
		// returns.
		entries = new Hashtable<String, SenderHistoryEntry>(1003);
		load();
	}

	public void recordInboundHam(String from) {
		if ( from == null) {
			return;
		}
		SenderHistoryEntry senderHistoryEntry = entries.get(from.toLowerCase());
		if ( senderHistoryEntry == null) {
			return;
		}
		senderHistoryEntry.incrementInboundHam();
	}
	
	//------ Test


	/**
	 * Just a test case for SenderHistoryStore.
	 * 
	 * @param a
	 */
	public static void main(String[] a) {

		{
			// Prints memory figures, builds store 1, calls recordInboundSpam one million times,
			// runs gc and prints the figures again. That method only updates known senders, so the
			// loop changes only entries loaded from the file.
			System.out.println(StringDecoder.decode("") + TGlob.getMemoryAllocated() + StringDecoder.decode("") + TGlob.getMemoryUsed());
			SenderHistoryStore store = new SenderHistoryStore(1);
			for(int i=0;i<1000000;i++) {
				store.recordInboundSpam(StringDecoder.decode("")+i+StringDecoder.decode(""));
			}
		}
		java.lang.System.gc();
		java.lang.System.gc();
		java.lang.System.gc();
		java.lang.System.gc();
		System.out.println(StringDecoder.decode("") + TGlob.getMemoryAllocated() + StringDecoder.decode("") + TGlob.getMemoryUsed());
	}
}
