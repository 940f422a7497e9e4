package com.velronia.commons.ant.task;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import unnamed.StringDecoder;

/**
 * 
 * The DownloadProgressManager should be asked for download values only. This
 * class does not download anything.
 * 
 * This is a lazily created singleton.
 *
 */

public class DownloadProgressManager {

	private static DownloadProgressManager instance = null; 
	
	private Hashtable<String, DownloadFileHolder> fileHolders;

	private int downloadCount;
	private int errorCount;
	private String lastErrorMessage;
	private int total;
	
	private int finishCount;

	private boolean multipleDownloads;

	private String fileName;
	private int soFar;
	
	private boolean jobFinished = false;
	
	/**
	 * Maintains information related to a download file.
	 * 
	 * 
	 */
	class DownloadFileHolder {
		String name;
		int size;
		int done;
	}

	/**
	 * Default constructor is set to private. Use singleton access to obtain the
	 * object instance.
	 */
	private DownloadProgressManager() {
		
		multipleDownloads = false ;
		
		// Default initial size is 11; start with a smaller table.
		this.fileHolders = new Hashtable<String, DownloadFileHolder>(5);
		resetCounters();
	}

	/**
	 * Singleton interface. Creates the instance on first use.
	 * 
	 * @return The single instance of this class.
	 */
	public static DownloadProgressManager getInstance() {
		if (instance == null) {
			instance = new DownloadProgressManager();
		}
		return instance;
	}

	public void resetCounters() {
		if (multipleDownloads) {
			this.fileHolders = new Hashtable<String, DownloadFileHolder>(5);
		} else {
			jobFinished = false ;
			fileName = "";
			soFar = -1;
			total = -1;
			downloadCount = 0;
			errorCount = 0;
		}
	}

	public void enableMultipleDownloads(boolean enable) {
		multipleDownloads = enable;
	}

	public int getdownloadCount() {
		return downloadCount;
	}

	/**
	 * Sets a flag indicating the operation has finished.
	 * 
	 */
	public void markTheJobFinished() {
		jobFinished = true;
	}

	/**
	 * Percentage done for the given file name.
	 * 
	 * @param fileName
	 * @return percentage done; -1 if multiple downloads are enabled and the
	 *         file is unknown.
	 */
	public float getPercentDone(String fileName) {
		if (multipleDownloads) {
			DownloadFileHolder fileHolder = fileHolders.get(fileName);
			if (fileHolder == null) {
				return -1.0f;
			}
			float percentDone = ((float) fileHolder.done / (float) fileHolder.size) * 100;
			return percentDone;
		} else {
			if (soFar > 0 && total > 0)
				return (((float) soFar / (float) total) * 100);
			else
				return 0.0f;
		}
	}

	public void addProgress(String fileName, int soFar, int total) {
		if (!fileName.equals(this.fileName)) {
			downloadCount++;
		}
		if (multipleDownloads) {
			DownloadFileHolder fileHolder = fileHolders.get(fileName);
			if (fileHolder == null) {
				fileHolder = new DownloadFileHolder();
				fileHolder.name = fileName;
				fileHolder.size = total;
				this.fileHolders.put(fileName, fileHolder);
			}
			fileHolder.done = soFar;
		} else {
			// This is a single download scenario. Instead of using per download
			// basis counters,
			// we maintain attributes fileName, soFar and total
			this.fileName = fileName;
			this.soFar = soFar;
			this.total = total;
		}
	}

	public int getErrorCount() {
		return errorCount;
	}

	public void downloadCompleted(String fileName) {
		DownloadFileHolder fileHolder = fileHolders.get(fileName);
		if (fileHolder != null) {
			this.fileHolders.remove(fileName);
		}
		if (!multipleDownloads) {
			this.soFar = total;
		}
		this.finishCount++;
	}

	public synchronized void incrementErrorCount() {
		this.errorCount++;
	}

	public synchronized void setLastErrorMessage(String lastErrorMessage) {
		this.lastErrorMessage = lastErrorMessage;
	}

	/**
	 * If multiple downloads has been enabled, then this call will return a
	 * list of String objects that are file names.
	 * 
	 * @return List Not -null- if multiple downloads has been enabled.
	 */
	public List<String> getCurrentFileNames() {
		if (multipleDownloads) {
			Enumeration<String> keys = this.fileHolders.keys();
			List<String> v = new ArrayList<String>(this.fileHolders.size());

			while (keys.hasMoreElements())
				v.add((String) keys.nextElement());

			return v;
		} else {
			return null;
		}
	}

	public int getTotal() { return total; }
	public int getSoFar() { return soFar; }
	public String getLastErrorMessage() { return lastErrorMessage; }
	public int getFinishCount() { return finishCount; }
	public boolean isJobFinished() {return jobFinished; }

	/**
	 * Convinience method for obtaining the percent done information in a string
	 * format. Uses NumberFormat for formatting the value.
	 * 
	 * @param fileName
	 *            String
	 * @return String
	 */
	public String getPercentDoneStr(String fileName) {
		float f;
		if ((f = getPercentDone(fileName)) <= 0.0f)
			return "";
		
		NumberFormat numberFormatter = NumberFormat.getNumberInstance();
		numberFormatter.setMaximumFractionDigits(1);
		numberFormatter.setMinimumFractionDigits(1);
		String pStr = new StringBuilder(numberFormatter.format(f)
				 ).append(StringDecoder.decode("")
				 ).toString();
		return pStr;
	}
	
	public String getFileName() {
		return fileName;
	}


	
}
