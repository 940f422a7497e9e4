package com.velronia.commons.ant.task;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import unnamed.StringDecoder;

public class DownloadProgressManager {

	class DownloadFileHolder {
		String name;
		int done;	
		int total;
	}
		
	private int soFar = 0;
	private int total;
	private int downloadCount;
	private int errorCount;
	private String fileName;
	private int finishCount; 
	private String lastErrorMessage;
	private boolean jobFinished = false;
	
	private boolean multipleDownloads = false;
	private Hashtable<String, DownloadFileHolder> fileHolders;
	
	private static DownloadProgressManager instance = null;
	
	private DownloadProgressManager() {
		fileHolders = new Hashtable<String, DownloadFileHolder>(5);
		resetCounters();
	}
	
	/**
	 * This method resets the counters.
	 */
	public void resetCounters() {
		if (multipleDownloads) {
			fileHolders = new Hashtable<String, DownloadFileHolder>(5);
		} else {
			jobFinished = false;
			fileName = "";
			soFar = -1;
			total = -1;
			downloadCount = 0;
			errorCount = 0;
		}
	}
	
	/**
	 * This method basically is a setter and records the download progress information.
	 * 
	 * @param file - The file that is being downloaded
	 * @param soFar - The number of bytes downloaded out of total so far
	 * @param total - The number of bytes total for the file being downloaded
	 */
	public void addProgress(String file, int soFar, int total) {
		if (!file.equals(fileName))
			downloadCount++;
		
		if (multipleDownloads) {
			DownloadFileHolder dfh = fileHolders.get(file);
			if (dfh == null) {
				dfh = new DownloadFileHolder();
				dfh.name = file;
				dfh.total = total;
				fileHolders.put(file, dfh);
			}
			
			// Note: we don't keep a running total and soFar for multiple downloads
			// We set them after each download chunk is downloaded.
			dfh.done = soFar;
		} else {
			fileName = file;
			this.soFar = soFar;
			this.total = total;
		}	
	}
	
	/**
	 * Records the download completion for a single file
	 * @param fileName
	 */
	public void downloadCompleted(String fileName) {
		if (fileHolders.get(fileName) != null) {
			fileHolders.remove(fileName);
		}
		
		if (!multipleDownloads) {
			soFar = total;
		}
		finishCount++;
	}
	
	/**
	 * Marks the job finished flag as true. This flag can be accessed to find out when the job 
	 * finished. 
	 */
	public void markTheJobFinished() {
		this.jobFinished = true;
	}
	
	/**
	 * Returns the progress as a float - a percentage of what was downloaded.
	 * If the file has not been download started yet, then 0 will be returned.
	 * In the case of multiple downloads, -1 is returned for a file that is not being tracked.
	 * 
	 * @param dummy - In the case of multiple downlaods, the name of the file whose holder object is looked up
	 * @return The percent downloaded
	 */
	public float getPercentDone(String dummy) {
		if (multipleDownloads) {
			DownloadFileHolder dfh = fileHolders.get(dummy);
			if (dfh == null) { // Download of this file is over
				return -1;
			} else {
				return ((float)dfh.done / dfh.total) * 100;
			}
		} else {
			if (soFar <= 0 || total <= 0)
				return 0;
			else
				return 100 * ((float)soFar / (float)total);
		}
	}

	public String getPercentDoneStr(String whichFile) {
		float i = getPercentDone(whichFile);
		if (i <= 0)
			return "";
		NumberFormat nf = NumberFormat.getNumberInstance();
		nf.setMaximumFractionDigits(1);
		nf.setMinimumFractionDigits(1);

		return (nf.format(i) + StringDecoder.decode(""));
	}

	public synchronized void incrementErrorCount() {
		errorCount++;
	}
	
	/**
	 * Stores the last error message.
	 * @param message
	 */
	public synchronized void setLastErrorMessage(String message) {
		this.lastErrorMessage = message;
	}
	
	public int getSoFar() {
		return soFar;
	}

	/**
	 * Mostly for internal use. Returns the total size of file that is being downloaded.
	 */
	public int getTotal() {
		return total;
	}

	/**
	 * Mostly for internal use. Returns the total number of downloads so far.
	 */
	public int getdownloadCount() {
		return downloadCount;
	}
	
	/**
	 * Mostly for internal use. Returns the total number of downloads that ended in error
	 */
	public int getErrorCount() {
		return errorCount;
	}
	
	/**
	 * Mostly for internal use. Returns the total number of downloads that ended successfully
	 */
	public int getFinishCount() {
		return finishCount;
	}
	
	/**
	 * Mostly for internal use. Returns the name of the of the current download
	 */
	public String getFileName() {
		return fileName;
	}

	public List<String> getCurrentFileNames() {
		if (multipleDownloads) {
			Enumeration<String> ee = fileHolders.keys();
			List<String> list = new ArrayList<>(fileHolders.size());
			while (ee.hasMoreElements()) {
				list.add (ee.nextElement());
			}
			return list;
		}
		
		return null;
	}
	/**
	 * Returns true once the job has been marked finished.
	 */
	public boolean isJobFinished() {
		return jobFinished;
	}
		/**
	 * 
	 * Whether or not a single ant task downloads a single file or multiple files
	 * 
	 * @param b
	 */
	public void enableMultipleDownloads(boolean b) {
		multipleDownloads = b;
	}
	
	public static DownloadProgressManager getInstance() {
		if (instance == null) {
			instance = new DownloadProgressManager();
		}
		return instance;
	}

	public String getLastErrorMessage() {
		return lastErrorMessage;
	}


}
