/*
 * Holds one client's tailing state inside the web session. A background thread runs a
 * TailFileReader on watchFile and calls processTail with new text. That text is split into lines
 * and kept in a CircularBuffer sized to linesToDisplay, and getData renders it as escaped HTML.
 * The reader thread and request threads share lines, dataReady, stale and lastAccessTime, and the
 * methods that touch lines are synchronized on the instance. Once stale is set, whether by idling,
 * a limit in shouldClientStopWatching or a manual abort, processTail refuses further data.
 */
package com.velronia.ajaxtail.server;

import com.velronia.commons.contract.TailViewer;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.tail.TailFileReader;
import com.velronia.commons.util.CircularBuffer;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;

import unnamed.StringDecoder;

public class TailHolderInSession implements TailViewer {

	/**
	 * Created lazily by appendLines and set back to null by reset. While it is null, renderData
	 * returns an empty string.
	 */
	private CircularBuffer lines = null;
	String tailFilter;
	private String sessionId;
	private long creationTime;
	private long lastAccessTime;
	/**
	 * A value of zero or less turns off the time limit, in the same way that maxFileSize of zero
	 * or less turns off the size limit.
	 */
	private int maxWatchingTime; // in minutes
	private boolean manuallyAborted = false;
	private long maxFileSize;

	public boolean isStale() {
		return stale;
	}

	public void setMaxFileSize(long maxFileSize) {
		this.maxFileSize = maxFileSize;
	}

	public long getMaxFileSize() {
		return maxFileSize;
	}

	public void abortWatching() {
		if (tailWorker != null) {
			tailWorker.stop();
		}
	}

	/**
	 * Unlike abortWatching, this also sets manuallyAborted and stale, so processTail returns false
	 * from then on.
	 */
	public void manuallyAbortSession() {
		if (tailWorker != null) {
			tailWorker.stop();
		}

		manuallyAborted = true;
		stale = true;
	}

	/**
	 * Clears the buffered lines and restarts the timers and flags.
	 */
	private void reset() {
		lines = null;
		dataReady = false;
		creationTime = System.currentTimeMillis();
		lastAccessTime = creationTime;
		manuallyAborted = false;
		stale = false;
	}

	private String clientIP;

	public String getClientIP() {
		return clientIP;
	}

	public void setMaxWatchingTime(int maxWatchingTime) {
		this.maxWatchingTime = maxWatchingTime;
	}

	public boolean shouldClientStopWatching() {

		if (watchFile != null && maxFileSize > 0 && watchFile.length() > maxFileSize) {
			LoggingFW.log(20000, this, new StringBuilder(StringDecoder.decode("")).append(watchFile.getAbsolutePath()).append(
					StringDecoder.decode("")).append(clientIP).append(StringDecoder.decode("")).toString());

			stale = true;
			return true;
		}

		// For example, with maxWatchingTime 30 the watch stops once 1,800,000 ms have passed since
		// creationTime or the last reset. The 60000L literal keeps the product in long.
		if (watchFile != null && maxWatchingTime > 0 && creationTime + maxWatchingTime * 60000L < System.currentTimeMillis()) {
			LoggingFW.log(20000, this, new StringBuilder(StringDecoder.decode("")).append(watchFile.getAbsolutePath()).append(
					StringDecoder.decode("")).append(clientIP).append(StringDecoder.decode("")).toString());

			stale = true;
			return true;
		}

		return false;
	}

	public int getMaxWatchingTime() {
		return maxWatchingTime;
	}

	File watchFile;
	int linesToDisplay;

	public int getLinesToDisplay() {
		return linesToDisplay;
	}

	/**
	 * An empty filter is passed to the reader as null. Because tailWorker is assigned on the new
	 * thread, the field holds the previous reader, or null, until that thread runs.
	 */
	private void startTailing() {
		abortWatching(); // Stop watching the current file (if tailing any)
		dataReady = false;

		new Thread(new Runnable() {
			@Override
			public void run() {
				tailWorker = new TailFileReader();
				if (tailFilter == null || tailFilter.length() == 0) {
					tailWorker.setFilter(null);
				} else {
					tailWorker.setFilter(tailFilter);
				}
				tailWorker.tail(TailHolderInSession.this, watchFile, linesToDisplay);
			}
		}).start();
	}

	TailFileReader tailWorker;
	private boolean dataReady = false;

	/**
	 * Copies the stored lines into a new buffer sized to linesToDisplay.
	 */
	private synchronized void trimLines() {
		if (lines == null) {
			return;
		}

		try {
			// The new buffer has capacity linesToDisplay, so copying the old entries into it
			// applies the changed line count.
			CircularBuffer temp = new CircularBuffer(linesToDisplay);

			for (int ctrm = 0, ctrt = 0; ctrm < lines.size(); ctrm++) {
				temp.add(lines.get(ctrt++));
			}
			lines = temp;
		} catch (InvalidInputException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
	}

	public void setTailFilter(String tailFilter) {
		tailWorker.setFilter(tailFilter);
	}

	/**
	 * Passing true refreshes lastAccessTime, which keeps processTail from treating the client as
	 * idle.
	 */
	public String getData(boolean retrieved) {
		if (retrieved) {
			lastAccessTime = System.currentTimeMillis();
		}
		return renderData();
	}

	public long getLastAccessTime() {
		return lastAccessTime;
	}

	public void setWatchFile(File watchFile) {
		this.watchFile = watchFile;
	}

	private boolean stale = false;

	public void setStale(boolean stale) {
		this.stale = stale;
	}

	public long getCreationTime() {
		return creationTime;
	}

	public String getSessionId() {
		return sessionId;
	}

	public boolean isManuallyAborted() {
		return manuallyAborted;
	}

	/**
	 * Renders lines as HTML strings.
	 */
	private synchronized String renderData() {
		if (lines == null) {
			return "";
		}
		StringBuffer strBuff = new StringBuffer(4096);
		
		for (int ctr = 0; ctr < lines.size(); ctr++) {
			String line = lines.get(ctr).toString();
			
			strBuff.append(encodeSpaces(TGlob.fixHtmlString(line))).append(StringDecoder.decode(""));
		}
		
		return strBuff.toString();
	}

	/**
	 * Raised in the constructor and lowered in finalize, so it tracks instances not yet finalized.
	 */
	public static int instanceCounter = 0;

	private synchronized void appendLines(String strData) {
		try {
			if (lines == null) {
				lines = new CircularBuffer(linesToDisplay);
			}
		} catch (InvalidInputException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}

		// Each line becomes one buffer entry, so "a\nb" adds two entries.
		LineNumberReader lnr = new LineNumberReader(new StringReader(strData));
		try {
			while ((strData = lnr.readLine()) != null) {
				lines.add(strData);
			}
		} catch (IOException e) {
			// never will be
		}
	}

	@Override
	public boolean processTail(String strData, long sequenceId) {

		if (stale) {
			return false;
		}

		// With idleMinutes 1, if getData(true) has not been called within 60,000 ms, the holder
		// becomes stale and rejects the data.
		if (lastAccessTime < System.currentTimeMillis() - 60000L * idleMinutes) {
			stale = true;
			return false;
		}

		// Set before the lines are appended. DefaultTailProvider.watchFile polls this flag for up
		// to 100 seconds before reading.
		dataReady = true;
		appendLines(strData);
		return true;
	}

	private int idleMinutes = 1;
	private String userLoginId = null;

	public String getUserLoginId() {
		return userLoginId;
	}

	/**
	 * Tailing starts right away, so the reader thread is already running when the caller stores
	 * this object in the session.
	 */
	public TailHolderInSession(File watchFile, String sessionId, String clientIP, String tailFilter, int linesToDisplay) {
		creationTime = System.currentTimeMillis();
		lastAccessTime = creationTime;
		this.clientIP = clientIP;
		this.watchFile = watchFile;
		this.linesToDisplay = linesToDisplay;
		this.tailFilter = tailFilter;
		this.sessionId = sessionId;

		startTailing();
		instanceCounter++;
	}

	/**
	 * Replaces every space in the given line.
	 */
	private String encodeSpaces(String hdrLine) {
		return TGlob.replaceStr(hdrLine, " ", StringDecoder.decode(""), true);
	}

	public boolean isDataReady() {
		return dataReady;
	}

	public void setUserLoginId(String userLoginId) {
		this.userLoginId = userLoginId;
	}

	public File getWatchFile() {
		return watchFile;
	}

	@Override
	public void finalize() {
		instanceCounter--;
		LoggingFW.log(10000, StringDecoder.decode(""), new StringBuilder(StringDecoder.decode("")).append(
				userLoginId).append(StringDecoder.decode("")).append(clientIP).append(StringDecoder.decode("")).append(instanceCounter).toString());
	}

	/**
	 * The filter is always replaced. Tailing restarts only when the file or the line count
	 * changes. A new file discards the buffer and timers through reset, while a new count only
	 * resizes the buffer, for example from 50 to 100 lines on the same file.
	 */
	public void updateWatch(File newFile, String newFilter, int newLinesToDisplay) {
		boolean lineCountDiffers = (linesToDisplay != newLinesToDisplay);
		boolean underlyingFileDiffers = (! watchFile.equals(newFile));

		tailFilter = newFilter;
		if (lineCountDiffers || underlyingFileDiffers) {
			linesToDisplay = newLinesToDisplay;
			watchFile = newFile;
			if (underlyingFileDiffers) {
				reset();
			} else {
				trimLines();
			}
			startTailing();
		}

		if (newFilter == null || newFilter.length() == 0) {
			tailWorker.setFilter(null);
		} else {
			tailWorker.setFilter(newFilter);
		}
	}

	public void checkForSessionExpiration() {
		// Uses twice the idle window, so with idleMinutes 1 the holder becomes stale after 120,000
		// ms without a retrieving getData call.
		if (lastAccessTime < System.currentTimeMillis() - 60000L * idleMinutes * 2L) {
			stale = true;
		}
	}
}
