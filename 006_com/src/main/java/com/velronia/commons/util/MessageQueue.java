package com.velronia.commons.util;

import java.util.ArrayList;

/**
 * Message queue is a basic implementation of the concurrent queue.
 */
public class MessageQueue {
	
	
	ArrayList <Object> items = new ArrayList<Object>();
	
	public synchronized Object take(Object match) {
		return takeWithTimeout(match, 0);
	}
	
	public synchronized void put(Object item) {
		items.add(item);
		notifyAll();
	}
	
	/**
	 * takes an object from the queue. The function waits until a matching object appears
	 * in the queue or the timeout expires. Match is the means of determining if the
	 * incoming object is desired.
	 * 
	 * @param match - used for matching incoming object; we use equals method to compare.
	 * @param milliSecondTimeout - if 0 then take could block indefinitely
	 * @return object from queue, or null on timeout or interruption
	 */
	public synchronized Object takeWithTimeout(Object match, long milliSecondTimeout) {

		boolean timeoutNotSet = true; // used for logic to prevent indefinite wait
		try {
			while(true) {  // <-- scan for a match

				for (int j = items.size() -1; j >= 0; j--) {
					Object item = items.get(j);
					if (match.equals(item) ) {
						items.remove(j);
						return item;
					}
				}  // for
				
				/* manage timeout */
				if (!timeoutNotSet) {  // <-- return null to signal timeout
					return null;
				}
				
				wait(milliSecondTimeout);   // <-- pause

				if (milliSecondTimeout != 0) {
					timeoutNotSet = false;
				}
			}  // while
		} catch (InterruptedException e) {
			return null;
		}
	} // take
	
	public synchronized int size() {
		return items.size();
	}
}
