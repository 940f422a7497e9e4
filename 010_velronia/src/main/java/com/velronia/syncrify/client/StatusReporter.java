/*
 * Collects messages tagged with the name of the thread that added them, and holds that thread
 * until cancel() is called or a step budget runs out. addMessage stores the text, then sleeps in
 * 500 ms steps, checking the cancelled flag before each step. If the budget runs out, it sets
 * timedOut. getMessageText returns every message, each ending with CRLF.
 */
package com.velronia.syncrify.client;

import java.util.Iterator;
import java.util.Vector;

import unnamed.StringDecoder;

/**
 * This class is used to hold a list of messages, each prefixed with the name of the thread that added it.
 */
public class StatusReporter {

	private Vector<String> messages = new Vector<String>();
	private long startTime;
	private int timeoutMillis;
	private boolean timedOut, cancelled;

	// ---------------------------------------------------------
	// Constructor
	// ---------------------------------------------------------
	public StatusReporter() {
		startTime = System.currentTimeMillis();
		
		// The property must parse as an int, or the constructor throws NumberFormatException.
		// Example: 1 gives 3,600,000, doubled to 7,200,000 steps of 500 ms each.
		int timeout = Integer.parseInt(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
		this.timeoutMillis = 60 * 60 * 1000 * timeout;
		timeoutMillis *= 2;
		
	}

	// ---------------------------------------------------------
	// addMessage
	// ---------------------------------------------------------
	public void addMessage(String message) {
		message = Thread.currentThread().getName() + StringDecoder.decode("") + message;
		messages.add(message);
		// Wait in 500 ms steps until cancelled or the step count runs out
		int i;
		for (i = 1; i <= timeoutMillis; i++) {
			if (cancelled) {
				return;
			}
			try {
				// Interruptions are swallowed, so only cancel() ends the wait early.
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
		}
		// After a full loop, i is timeoutMillis + 1. With a budget of zero or less, the loop is
		// skipped and i stays 1, so timedOut is set in that case too.
		if (i >= timeoutMillis) {
			timedOut = true;
		}
	}

	// ---------------------------------------------------------
	// getStartTime
	// ---------------------------------------------------------
	public long getStartTime() {
		return this.startTime;
	}

	// ---------------------------------------------------------
	// getMessageText
	// ---------------------------------------------------------
	public String getMessageText() {
		final StringBuffer sb = new StringBuffer();
		Iterator<String> it;
		for (it = messages.iterator(); it.hasNext(); sb.append(it.next()).append("\r\n")) {
		}
		return sb.toString();
	}

	// ---------------------------------------------------------
	// cancel
	// ---------------------------------------------------------
	public void cancel() {
		this.cancelled = true;
	}

	// ---------------------------------------------------------
	// isTimedOut
	// ---------------------------------------------------------
	public boolean isTimedOut() {
		return this.timedOut;
	}
}
