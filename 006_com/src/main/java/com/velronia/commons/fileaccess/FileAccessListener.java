package com.velronia.commons.fileaccess;

public interface FileAccessListener {

	/**
	 * Returns the name of this listener.
	 * 
	 * @return A string containing the name of this listener
	 */
	public String getName();

	/**
	 * Handles the notification of the event. If this method locks up, no more file watch events will be logged.
	 * 
	 * @param accessEvent A watch event that must be handled
	 */
	public void handleEvent(FileAccessRecord accessEvent);

}
