/*
 * Tallies total and completed items against a limit and gathers text into a message buffer. Both
 * mark methods lift a not-yet-counted total to 0 before adding one to total and completed, and
 * merge sums another counter's three numbers into this one while skipping any counter that has not
 * been counted.
 */
package com.velronia.syncrify.client;

/**
 * Holds a total, a limit and a completed count along with an accumulated message.
 * A total of -1 means that nothing has been counted yet.
 */
public class TransferCounter {
	protected int limit;
	protected int total;
	protected int completed;
	protected StringBuffer message = new StringBuffer();
	
	public TransferCounter () {
		total = -1;
		completed = 0;
		limit = 0;
	}
	public TransferCounter(String serverMessage) {
		total = -1;
		completed = 0;
		limit = 0;
		
		message.append(serverMessage);
	}
	
	/**
	 * Only this constructor starts total at 0, so hasTotal is already true and isEmptyAndLimitZero
	 * holds when limit is 0.
	 */
	public TransferCounter (int limit) {
		this.limit = limit;
		completed = 0;
		total = 0;
		
	}
	
	public void appendMessage(String msg) {
		message.append(msg);
	}
	public int getLimit() {
		return limit;
	}
	public int getTotal() {
		return total;
	}
	public void merge(TransferCounter tc) {
		if (tc.total == -1)
			return;
		
		if (total == -1)
			total = 0;
				
		this.total += tc.total;
		this.limit += tc.limit;
		this.completed += tc.completed;
	}
	
	public void markDone() {
		if (total < 0)
			total = 0;
		total++;
		completed++;
	}
	public void markStarted() {
		if (total < 0)
			total = 0;
		total++;
		completed++;
	}
	public String getMessage() {
		return message.toString();
	}
	public boolean hasTotal() {
		return total >= 0;
	}
	public boolean isLimitReached() {
		return completed == 0 && limit == total;
	}
	
	public boolean isEmptyAndLimitZero() {
		return limit == 0 && completed == total;
	}

	public int getCompleted () {
		return completed;
	}
}
