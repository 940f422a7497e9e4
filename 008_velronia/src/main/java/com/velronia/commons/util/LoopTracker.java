package com.velronia.commons.util;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class can be used for tracking processes which run in a loop. If a developer fails to resolve that the conversion has
 * finished, the process goes into an infinite loop. LoopTracker can be used to find which token has been continuously looping.
 * When a process begins, a token must be added to this class by calling the method addToken(). At the end of the process, a call
 * must be made to removeToken() method. A boolean switch is available whether a debugging stack trace should be captured or not.
 * This should come in handy to find out where in the code  a "rogue process" was created.  Calling printStuckMembers() returns
 * the processes running longer than a given time in a single "formatted string".  It has no knowledge
 * whether a process is in an infinite loop or it really takes that long. Only the developer can determine whether that
 * process really qualifies to be in an infinite loop or not.
 *
 *
 * Usage:
 * // Call addToken(), and supply true for adding stack trace
 * String aToken = LoopTracker.getInstance().addToken("Converstion Number 1", true);
 *
 * // Now run some code
 * convert(); // Something happens, let it throw an exception
 *
 * // Must remove the token.
 * LoopTracker.getInstance().removeToken(aToken);
 *
 * // Call printStuckMember in different thread, to get a report
 * String someReport = LoopTracker.getInstance().printStuckMember();
 */
public class LoopTracker {
	/**
	 * One tracked process: its token, an optional stack trace and its start time in milliseconds.
	 */
	class LoopTrackerTokenHolder {
		private String token; // Each process can have an associated token. Stack trace is optional.
		private String stackTrace; // Stack trace, if required. Invoke add token and pass true to get a stack trace at that moment.
		private long   time;

	} // End inner class

	private static LoopTracker instance = null;
	/**
	 * Maps the key returned by addToken to its holder.
	 */
	private Hashtable trackers = new Hashtable(599); // Stores LoopTrackerTokenHolder objects

	private LoopTracker() {

	}

	/**
	 * Created lazily on first call.
	 */
	public static LoopTracker getInstance() {
		if (instance == null) {
			instance = new LoopTracker();
		}

		return instance;
	}

	/**
	 * Adds a token. A token is associated with a process associated with this thread. It will be used later when a process
	 * completes by calling remove token. If this process is not removed in time, it is reported by printStuckMembers
	 *
	 * @param token A String depicting the process.
	 * @param includeStackTrace Whether a stack trace would be stored too.
	 * @return A value to be sent when invoking removeToken. It is made of the current time and a random number.
	 */
	public String addToken(String token, boolean includeStackTrace) {
		// A null token is not tracked. The empty key it returns is never used for an entry, so
		// passing it to removeToken has no effect.
		if (token == null) {
			return "";
		}

		LoopTrackerTokenHolder oneTracker = new LoopTrackerTokenHolder();

		if (includeStackTrace) {
			// Captured when the token is added, so the report shows where the process started.
			oneTracker.stackTrace = TGlob.getStackTrace(new Throwable());
		}
		oneTracker.token = token;
		oneTracker.time  = System.currentTimeMillis();

		// The key is the start time plus a random int, for example "12345-678". Two adds with the
		// same time and random value share a key, and the later one replaces the earlier.
		String key = oneTracker.time + "-" + TGlob.getARandomInt(0, 100000);
		trackers.put(key, oneTracker);

		return key;
	}

	public String printStuckMember() {
		// 60000 ms is one minute.
		return printStuckMembers(60000); // Find processes stuck for a minute
	}

	/**
	 * Returns the list of processes stuck in a lonely infinite loop. This method will be focused on finding processes
	 * which take more than specified amount of time to finish.
	 *
	 * @param stuckForTime Time in milliseconds
	 * @return A string containing report outlining processes that are considered stuck.
	 */
	public String printStuckMembers(long stuckForTime) {
		StringBuffer buffer = new StringBuffer(1024);
		int stuckCount = 0;
		int totalEntries = 0;
		Enumeration elements= trackers.elements();
		// CRLF is used on every platform.
		String NL = "\r\n"; // This is primarily used for reporting, so any OS should do just fine
		buffer.append("Displaying processes running for more than ").append(stuckForTime).append(" milliseconds").append(NL);
		buffer.append("-------------------------------------------------------------").append(NL);

		// Read once so every entry is judged against the same cutoff and the report time matches
		// it.
		long currentTime = System.currentTimeMillis();
		while (elements.hasMoreElements()) {
			// Counts every entry, stuck or not.
			totalEntries++;
			LoopTrackerTokenHolder oneTracker = (LoopTrackerTokenHolder) elements.nextElement();

			// Only add to buffer if this entry is over certain time
			if (oneTracker.time < currentTime - stuckForTime) {
				stuckCount++;
				buffer.append("------- Problem Number ").append(stuckCount).append(" -----------").append(NL);
				// The token is never null here because addToken does not store null tokens.
				buffer.append("Token: ").append(oneTracker.token.toString()).append(NL);
				buffer.append("Allocation Time: ").append(TGlob.formatDate(oneTracker.time)).append(NL);
				buffer.append("Stack Trace: ").append(oneTracker.stackTrace == null ? "None" : oneTracker.stackTrace).append(NL);
				buffer.append(NL);
			}
		}

		buffer.append(NL).append("--------------------------------------------");
		buffer.append(NL).append("Total entries      : ").append(totalEntries);
		buffer.append(NL).append("Total problem count: ").append(stuckCount);
		buffer.append(NL).append("Report Time: ").append(TGlob.formatDate(currentTime));
		return buffer.toString();
	}

	/**
	 * Removes a token. Value supplied here needs to match the value returned by addToken method.
	 */
	public void removeToken(String key) {
		if (key == null) {
			return;
		}

		// An unknown key is ignored.
		trackers.remove(key);
	}
}
