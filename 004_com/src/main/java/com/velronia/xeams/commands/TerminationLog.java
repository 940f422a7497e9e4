package com.velronia.xeams.commands;

import com.velronia.commons.util.AttackerTracker;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.bean.IDStatus;
import com.velronia.xeams.bean.NameIntegerPair;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import unnamed.StringDecoder;

/** 
 * Used to log connection termination reasons
 * connWriter=logs/connTerminate.log;
 * Warning: This class is not thread safe.
 */
public class TerminationLog implements IDStatus {
	
	private int peakCount=0;
	
	/**
	 * Singleton instance
	 */
	private static TerminationLog instance=null;
	
	/**
	 * Writers corresponding to termination reason
	 */	
	private PrintWriter smtpErrorWriter,
	connWriter,
	authWriter,
	timeoutWriter,
	helloWriter,
	fromWriter,
	rcptWriter;
	
	
	/**
	 * Paths of log files
	 */
	private static final String fromLogPath = "logs/fromTerminate.log",
	rcptLogPath = "logs/rcptTerminate.log",
	helloLogPath="logs/helloTerminate.log",
	authLogPath = "logs/authTerminate.log",
	connLogPath = "logs/connTerminate.log",
	timeoutLogPath = "logs/timeoutTerminate.log",
	smtpErrorLogPath = "logs/smtpError.log";
	
	
	/**
	 * Number of sessions that have not been terminated yet
	 */
	private int activeCount=0;
	
	/**
	 * Total number of sessions that have been started. 
	 */
	private int totalCount=0;
	
	
	/**
	 * Number of termination counts by reasons. 
	 */
	private int[] countsByType;
	
	/**
	 * Private so that this will be a singleton. 
	 */
	private TerminationLog () {
		countsByType = new int[10];
		try {
			connWriter = new PrintWriter(new FileWriter(connLogPath), true);
			helloWriter= new PrintWriter(new FileWriter(helloLogPath), true);
			fromWriter = new PrintWriter(new FileWriter(fromLogPath), true);
			rcptWriter = new PrintWriter(new FileWriter(rcptLogPath), true);
			timeoutWriter= new PrintWriter(new FileWriter(timeoutLogPath), true);
			smtpErrorWriter = new PrintWriter(new FileWriter(smtpErrorLogPath), true);
			authWriter=  new PrintWriter(new FileWriter(authLogPath), true);
		} catch ( IOException e) {
			LoggingFW.log(40000, this, e.getMessage());
		}
	}

	
	/**
	 * Peak count of active connections 
	 * @return
	 */
	public int getPeakCount() {
		return this.peakCount;
	}
	
	/**
	 * Returns lines from specific logs along with the offenders found in the log, each marked
	 * whether it is currently being tracked by Attacker Tracker
	 * @param logType
	 * @return ArrayList of the latest log lines; the offenders are added to topOffenders
	 */
	public ArrayList<String> getRecentEntries(int logType, int requestedCount, ArrayList<NameIntegerPair> topOffenders) {
		ArrayList<String> list = new ArrayList<String>();
		
		String path = getLogPath(logType);
		if (path==null) {
			return list;
		}
		// Use hash map to compute count of offenders
		HashMap<String, Integer> offenderMap = new HashMap<String, Integer>(599);
		try {
			LineNumberReader reader = new LineNumberReader(new BufferedReader(new FileReader(path)));
			// Initial capacity of 5000 lines
			ArrayList<String> allLinesList = new ArrayList<String>(5000);
			String line;
			
			while ( (line=reader.readLine())!=null) {
				allLinesList.add(line);
				
				// Ignore if it a newline
				if (line.trim().length()==0) continue;
				
				String attacker = TGlob.firstToken(line, "\t") ;
				
				Integer count = offenderMap.get(attacker);
				if (count==null) {
					count = new Integer(1);
				} else {
					count = new Integer(count.intValue()+1);
				}
				
				// Update the hash map
				offenderMap.put(attacker, count);
			}
			reader.close();
			
			// Copy all hashed items in an array list for sorting.
			for (Iterator itr = offenderMap.keySet().iterator() ; itr.hasNext();) {
				String key = (String) itr.next();
				int count = ((Integer)offenderMap.get(key)).intValue();
				NameIntegerPair nip = new NameIntegerPair(key, String.valueOf(AttackerTracker.getInstance().isTracked(key)? 1:0), count);
				topOffenders.add(nip);
			}
			Collections.sort(topOffenders);
			
			
			
			// Return the latest requested entries
			int requestedIdx = 0; 
			int totalIdx = allLinesList.size()-1;
			while (totalIdx>=0) {
				if (requestedIdx>requestedCount) {
					return list;
				}
				
				// Add at the end of the list
				String str = (String)allLinesList.get(totalIdx--);
				list.add(str);
				requestedIdx++;
			}
		} catch (FileNotFoundException e ) {
			LoggingFW.log(40000, this, e.getMessage());
		} catch (IOException e ) {
			LoggingFW.log(40000, this, e.getMessage());
		}
		
		return list;
	}
	
	/**
	 * Singleton interface to get an instance of Termination Log.
	 * @return TerminationLog
	 */
	public static TerminationLog getInstance() {
		if (instance==null) {
			instance = new TerminationLog();
		}
		return instance;
		
	}
	
	/**
	 * Record starting of a session. This routine increments the session start count. 
	 */
	public synchronized void recordStart() {
		totalCount++; 
		activeCount++;		
		if (peakCount<activeCount) {
			peakCount=activeCount;
		}
	}
	
	/**
	 * Gets a count of total number of connections handles till the current time of execution.
	 * @return int, a count of total connections handles till the current time of execution.
	 */
	public int getTotalCount() {
		return totalCount;
	}
	
	/**
	 * Maps a termination type to a log path. The path can return null. 
	 * @param typeId
	 * @return String
	 */
	private String getLogPath(int typeId) {
		switch(typeId) {
		case 0: 	return connLogPath;
		case 1: 	return helloLogPath;
		case 2: 	return fromLogPath;
		case 3: 	return rcptLogPath;
		case 5: 	return timeoutLogPath;
		case 6: 	return smtpErrorLogPath; 
		case 7: 	return authLogPath;
		default: return null; 
		}
	}
	
	/** 
	 * Call this method to log the termination reason. The method logs the reason and 
	 * updates current status of active sessions. 
	 * @param typeId int, the termination reason
	 * @param message String, message to be logged. 
	 */
	public synchronized void logEvent(int typeId, String message) {
		if (typeId<0) return;
		
		activeCount--;
		// Modify the count of current status
		countsByType[typeId]=countsByType[typeId]+1;

		// Add the timestamp
		long currentTime = System.currentTimeMillis();
		message += "\t"+currentTime;
		
		// Add the type ID
		message+="\t"+typeId; 
		
		PrintWriter writer = getWriter(typeId);

		if (writer!= null) { 
			writer.println(message);
		}
	}
	
	/**
	 * Gets the current count of active sessions
	 * @return int
	 */
	public synchronized int getActiveCount() {
		if (activeCount<0) activeCount=0;
		return activeCount;
	}
	
	/**
	 * Counts done by specified type. 
	 * @param typeId
	 * @return int
	 */
	public int getCountByType(int typeId) {
		return countsByType[typeId];
	}

	/**
	 * Safely closes all underlying streams and writers. 
	 */
	public void closeWriters() {
		 
		// Flush and close
		connWriter.flush();
		connWriter.close();
		
		helloWriter.flush();
		helloWriter.close();
		
		fromWriter.flush();
		fromWriter.close();
		
		rcptWriter.flush();
		rcptWriter.close();
		
		timeoutWriter.flush();
		timeoutWriter.close();
		
		smtpErrorWriter.flush();
		smtpErrorWriter.close();
		
		authWriter.flush();
		authWriter.close();
	}
	
	/** 
	 * Maps a termination type to its writer. The writer can be null.
	 * @param typeId
	 * @return PrintWriter
	 */
	private PrintWriter getWriter(int typeId) {
		switch(typeId){
			case 0: 	return connWriter;
			case 1: 	return helloWriter;  
			case 2: 	return fromWriter;  
			case 3: 	return rcptWriter;
			case 5: 	return timeoutWriter; 
			case 6: 	return smtpErrorWriter;  
			case 7: 	return authWriter;  
			default:
				return null;
		}
	}
	
	/**
	 *  Formats log line 
	 */
	public String formatLogLine( String line ){
		if ( line == null || line.length() == 0) {
			return "";
		}
		StringBuffer buffer = new StringBuffer(512);
		StringTokenizer strTokenizer = new StringTokenizer(line, "\t");
		
		// Line will contain the IP Address, Time and the Reason Id
		if( strTokenizer.countTokens()!=3) {
			return StringDecoder.decode(""); // Incorrectly formatted line
		}
		buffer.append(StringDecoder.decode(""))
		   .append(strTokenizer.nextToken())
		   .append(StringDecoder.decode(""));

		// Get the time
		long lTime;
		try {
			lTime = Long.parseLong(strTokenizer.nextToken());
		}
		catch ( NumberFormatException exception) {
			lTime = 0L;
		}
		buffer.append(TGlob.formatDate(lTime))
			.append(StringDecoder.decode(""));

			return buffer.toString();
	
	}
	
}  // of class
