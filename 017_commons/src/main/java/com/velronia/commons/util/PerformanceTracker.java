package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * <p>
 * This helper class provides the ability to track time it takes for key-operations to complete.  
 * You can perform additional analysis by calling <code>getRecordDescriptions</code> method. 
 * You can then manipulate or sort the return value and print tell the  worst performing operations. 
 */

public class PerformanceTracker {

	private static final String LOG_STR = "PerformanceTracker"; 

	/**
	 * Holds one step's duration, from the previous record to the moment this event was built. For
	 * the first record it runs from tracker creation.
	 */
	class TrackerEvent implements Comparable<TrackerEvent>{

		String description; 
		long previousEvent; 
		long eventTime;

		TrackerEvent(long previousTime, String description){
			this.description = description;
			this.eventTime = System.currentTimeMillis();  
			previousEvent = previousTime; 
		}

		@Override
		public int compareTo(TrackerEvent o) {
			// The arguments are swapped so sorting puts the longest span first. Long.compare
			// avoids the overflow a subtraction could hit.
			return Long.compare(o.getTimeSpan(), this.getTimeSpan());
		}

		long getTimeSpan() {
			return eventTime-previousEvent;  
		}

		@Override
		public String toString(){
			// The span is in milliseconds, as both ends come from System.currentTimeMillis.
			return "[" + TGlob.padStringR("" + getTimeSpan(), 6, ' ') + "] " + description; 
		}
	}

	private List<TrackerEvent> records = new ArrayList<TrackerEvent>();
	/**
	 * Set at construction, so the first record also measures any setup time.
	 */
	private long previousEventTime = System.currentTimeMillis(); 
	private String jobDescription; 

	/**
	 * Create the performance with the supplied description
	 * @param jobDescription
	 */
	public PerformanceTracker(String jobDescription) {
		this.jobDescription = jobDescription; 
	}

	/**
	 * Converts the event records into a list of strings with the time and event description
	 * @return a list of strings representing each event records
	 */
	public List<String> getRecordDescriptions(){

		List<String> buffer = new ArrayList<String>(); 

		for (TrackerEvent oneEvent: records){
			buffer.add(oneEvent.toString());
		}

		return buffer; 
	}

	/**
	 * Converts the worst records in a list of string with key information
	 * @return the worst events in a list of string format
	 */
	public List<String> getWorstDescriptions(){

		List<TrackerEvent> orderedEvents = new ArrayList<TrackerEvent>();
		orderedEvents.addAll(records);

		// A copy is sorted, so records keeps insertion order for getRecordDescriptions.
		Collections.sort(orderedEvents);

		List<String> buffer = new ArrayList<String>(); 

		for (TrackerEvent oneEvent: orderedEvents){
			buffer.add(oneEvent.toString());
		}

		return buffer; 
	}

	/**
	 * Adds a record with the specified description. 
	 * @param description  The description of the event that just occurred. 
	 */
	public void addRecord(String description){
		records.add(new TrackerEvent(previousEventTime, description));
		// Reset after adding, so the next span starts here. The moment between the two clock reads
		// is not counted.
		previousEventTime = System.currentTimeMillis();
	}

	public void printWorstRecords(){

		LoggingFW.log(10000, LOG_STR, "===================== Printing: " + jobDescription + " ==================");

		// Any failure is logged instead of thrown, and the closing line is still written.
		try {
			List<String> worstRec = getWorstDescriptions();
			for (String oneRec: worstRec)
				LoggingFW.log(10000, LOG_STR, oneRec);
		} catch (Throwable t){
			LoggingFW.log(40000, LOG_STR, "Cannot print: " + t.getMessage());
		}
		
		LoggingFW.log(10000, LOG_STR, "===================== Done printing: " + jobDescription + " ==================");

	}
	
}
