package com.velronia.ajaxtail.server;

import com.velronia.commons.tailer.FileTailer;

/**
 * This runnable is attached one to one with a TailHolderInSession. It creates the file
 * tailer and starts tailing the watched file.
 */
final class TailThreadTask implements Runnable {
	private TailHolderInSession tailSessionObj;
	private final TailHolderInSession parentTailSessionObj;
	
	/**
	 * startTailThread passes the same holder for both parameters.
	 */
	TailThreadTask (TailHolderInSession tailSessionObj,TailHolderInSession parentTailSessionObj){
		this.tailSessionObj = tailSessionObj;
		this.parentTailSessionObj = parentTailSessionObj;
	}

	public final void run() {
		// tailReader is assigned on this background thread, not the caller's.
		tailSessionObj.tailReader = new FileTailer();
		if (tailSessionObj.tailFilter == null || tailSessionObj.tailFilter.length() == 0) {
			tailSessionObj.tailReader.setFilter(null);
		} else {
			tailSessionObj.tailReader.setFilter(tailSessionObj.tailFilter);
		}
		// The holder is the listener. watchFile and linesToDisplay are read when the thread runs,
		// not when it was created.
		tailSessionObj.tailReader.startTailing(parentTailSessionObj, tailSessionObj.watchFile, tailSessionObj.linesToDisplay);
	}

}
