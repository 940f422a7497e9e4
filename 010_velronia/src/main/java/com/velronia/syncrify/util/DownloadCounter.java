package com.velronia.syncrify.util;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;

import java.util.Hashtable;

import static unnamed.StringDecoder.decode;

/**
 * Keeps a counter of downloads per URL.
 */
public class DownloadCounter {

	private static DownloadCounter instance = null;
	private static final String LOG_TAG = "DownloadWatcher";
	private Hashtable<String, Integer> downloadCounts;
	
	/**
	 * Subtracts 1 from the download count of the given URL
	 * @param downloadUrl Intended to represent a unique name representing a file being downloaded
	 * @return The new count, or 0 if the URL has no positive count; the count is then left unchanged
	 */
	public int decrementDownload(String downloadUrl){
		Integer ret = downloadCounts.get(downloadUrl);
		if (null == ret || ret.intValue() <= 0){
			LoggingFW.log(10000, LOG_TAG, 
					decode("") + downloadUrl
							+ decode(""));
			return 0;
		}
		
		int _ret = ret.intValue() - 1;
		
		LoggingFW.log(10000, LOG_TAG, 
				decode("") + downloadUrl
						+ decode("") + _ret);
		downloadCounts.put(downloadUrl, new Integer(_ret));
		return _ret;
	}
	
	public int incrementDownload(String downloadUrl){
		Integer ret = downloadCounts.get(downloadUrl);
		if (null == ret){
			LoggingFW.log(10000, LOG_TAG, 
					decode("") + downloadUrl
							+ decode(""));
			downloadCounts.put(downloadUrl, new Integer(1));
			return 1;
		}
		
		int _ret = ret.intValue() + 1;
		
		LoggingFW.log(10000, LOG_TAG, 
				decode("") + downloadUrl
						+ decode("") + _ret);	
		downloadCounts.put(downloadUrl, new Integer(_ret));
		return _ret;
	}
	
	public Hashtable<String, Integer> getCounts(){
		return downloadCounts;
	}
	
	public static DownloadCounter getInstance(){
		if (null == instance){
			instance = new DownloadCounter();
		}
		return instance;
	}
	
	private DownloadCounter(){
		downloadCounts = new Hashtable<String, Integer>();
	}

	/**
	 * Returns true if the given URL has reached the maximum download limit
	 * @param downloadUrl
	 */
	public boolean isLimitReached(String downloadUrl) {
		Integer ret = downloadCounts.get(downloadUrl);
		if (null == ret || ret.intValue() <= 0){
			// Current download URL has no positive count
			return false;
		} else {
			int maxDem = AppConfig.getInstance().getIntValue(decode(""), 10);
			if (ret >= maxDem){
				return true;
			}
		}
		return false;
	}

}
