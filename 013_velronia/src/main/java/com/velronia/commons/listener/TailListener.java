package com.velronia.commons.listener;

/**
 * Receives the text a {@link com.velronia.commons.tailer.FileTailer} reads from a watched file.
 */
public interface TailListener {

	/**
	 * Called with new lines of the watched file.
	 * @return false to stop the tailing
	 */
	boolean processTail(String newText, long watchID);
}
