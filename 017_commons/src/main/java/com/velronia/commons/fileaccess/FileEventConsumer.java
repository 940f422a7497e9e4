package com.velronia.commons.fileaccess;

/**
 * An interface that consumes the file event
 *
 */
public interface FileEventConsumer {
	
	/**
	 * Called once per logged event with an EventConsumer built for this consumer alone.
	 */
	public void log( EventConsumer ocon );
	
	public String getConsumerName();
}
