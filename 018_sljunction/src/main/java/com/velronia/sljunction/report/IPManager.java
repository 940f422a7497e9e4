package com.velronia.sljunction.report;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sljunction.logparser.LogParserFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Process-wide registry of per-IP summaries, keyed by the exact address string given to
 * getIPSummaryHolder and reached through getInstance.
 */
public class IPManager {
	

	/** Time at which the cache was last cleared. Since the cache is cleared everytime a new file
	 * is loaded, this also indicates the start of collection of information on an IP/port */
	private long collectionStartTime;

	private Hashtable ipList;
	private static IPManager singleton = null;

	private IPManager() {
		clearCache();
	}

	/** Clear the current set of entries in IPManager in memory */
	public void clearCache() {
		this.ipList = new Hashtable(259);
		this.collectionStartTime=System.currentTimeMillis();
	}

	public Enumeration getAllIPSummaryRecords() {
		return this.ipList.elements();
	}

	public long getCollectionStartTime() {
		return collectionStartTime;
	}

	/**
	 * Never returns null: the first lookup of an address creates an empty holder and stores it,
	 * and later lookups with the same string get that same holder.
	 */
	public IPSummaryHolder getIPSummaryHolder( String ipAddress ) {
		IPSummaryHolder candidate = (IPSummaryHolder) this.ipList.get(ipAddress);
		if (candidate==null) {
			candidate = new IPSummaryHolder();
			this.ipList.put(ipAddress,candidate);
		}
		return candidate;
	}

	public static IPManager getInstance() {
		if (IPManager.singleton==null)
			IPManager.singleton = new IPManager();
		return IPManager.singleton;
	}

	/** read the specified file, parse each line for syslog information and record the parsed data
	 * @param logFile - A a text file containing syslog messages
	 */
	public int loadFromFile( File logFile ) {
		try {
			int lineNumber = 0;
			LineNumberReader lr = new LineNumberReader(new FileReader(logFile));
			// The cache is cleared only after the file has opened, so a missing file leaves the
			// previous data and start time in place.
			clearCache();
			while (true) {
				String data = lr.readLine();
				if (data==null) break;
		    lineNumber++;
				LogParserFactory.getInstance().getParser(data).parse(data);
			}
			// Returns the number of lines read, so an empty file gives 0 and an empty cache. -1
			// means the file was not found and -2 a read error.
			return lineNumber;
		}
		catch (FileNotFoundException fnfe) {
			LoggingFW.log(40000,this,fnfe.getMessage());
			return -1;
		}
		catch (IOException ie) {
			LoggingFW.log(40000,this,ie.getMessage());
			return -2;
		}
	}
}
