/*
 * Holds one source-to-destination folder mapping of an IMAP worker and runs its watch on a
 * background thread. start2 stops any current idle watch, then starts a thread that builds a
 * FolderIdleWatcher with a DefaultMessageProcessor, processes messages since midnight and then
 * starts idling. The task field is assigned only when that thread reaches runWatch, so stopTask
 * called right after start2 can still see the earlier task or null.
 */
package com.velronia.xeams.imap.watcher;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;

import unnamed.StringDecoder;

public class FolderWatcher {
	protected String source;
	protected String destination;
	protected FolderIdleWatcher task;
	protected String action;
	protected long id;
	private static final String blankKey = "";
	public static String blankText1;
	public static String blankText2 = "";
	public static String blankText3;
	public static String blankText4;
	
	static {
		blankText1 = "";
		blankText3 = "";
		blankText4 = "";
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}

	public void start2(final WatchConfig config) {
		if (task != null) {
			stopTask();
		}		
		Runnable r = new Runnable() {
			@Override
			public void run() {
				runWatch(config);
			}
		};
		Thread t = new Thread(r);
		t.start();
	}

	/**
	 * Does nothing when there is no task or the task is not idling; otherwise it ends the idle
	 * watch.
	 */
	public void stopTask() {
		if (task == null) {
			return;
		}
		if (task.isIdleRunning()) {
			task.stopIdle();
		}
	}

	private void runWatch(WatchConfig config) {
		MessageProcessor processor = new DefaultMessageProcessor();
		task = new FolderIdleWatcher(processor, config, this);
		try {
			LoggingFW.log(20000, "", StringDecoder.k("") + config.serverHost + StringDecoder.k("") + source);
			// The catch-up pass runs first, so mail that arrived since midnight is handled before
			// the idle watch starts.
			task.processSince(TGlob.calculateMidnightTime());
			LoggingFW.log(20000, "", StringDecoder.k("") + config.serverHost + StringDecoder.k("") + source);
			task.startIdle();
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, StringDecoder.k("") + config.serverHost + StringDecoder.k("") + source + StringDecoder.k("") + e.getMessage());
		}		
	}

	// Returns the number after the first separator, or 0 if there is none
	public static long parseIdSuffix(String folderAndId) {
		// Example: 42-7 gives 7; a missing separator gives 0, and so does a non-numeric tail such
		// as 42-x.
		if (folderAndId == null) {
			return 0;
		}		
		int iDash = folderAndId.indexOf(ImapWorkerRegistry.SEPARATOR);
		if (iDash == -1) {
			return 0;
		}			
		return TGlob.strToLong(folderAndId.substring(iDash + 1), 0);
	}
}
