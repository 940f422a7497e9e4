package com.velronia.syncrify.api;

/**
 * One may implement this interface to monitor progress of a backup operation or a restore operation.
 */
public interface ProgressListener {

	
	/**
	 * Possible result values passed to fileProcessed.
	 * @see #fileProcessed(String, int, long)
	 */
	public static final int MODE_ONE = 1;
	public static final int MODE_TWO = 2;
	public static final int MODE_THREE = 3;
	public static final int MODE_FOUR = 4;
	public static final int MODE_FIVE = 5;

	/**
	 * Invoked when a backup or restore is completed.
	 * @param result -1, 0 or 1.
	 * @param bytesTransferred 
	 */
	void backupCompleted(int result, long bytesTransferred);

	/**
	 * Frequent information messages. 
	 * @param message
	 */
	void displayInfo(String message);

	/**
	 * Called to indicate that a particular file has been processed.
	 * @param fileName
	 * @param result one of the MODE_ constants
	 * @param progress
	 */
	void fileProcessed(String fileName, int result, long progress);

	/**
	 * Error messages.
	 * @param message
	 */
	void displayError(String message);

	/**
	 * Status messages
	 * @param message
	 */
	void displayStatus(String message);

	/**
	 * Should return true if the backup process or the restore process should be aborted.
	 */
	boolean isAborted();
}
