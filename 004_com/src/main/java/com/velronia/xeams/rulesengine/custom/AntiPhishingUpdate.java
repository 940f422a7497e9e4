/*
 * Keeps one shared instance that holds three anti-phishing data sets: cached URL and victim
 * entries read from configuration-directory files, a separately downloaded URL list, and a list of
 * AntiPhishingSenders built from a remote file, a local file and an exclusion file. The private
 * constructor loads the cached files and the URL list, then registers the instance with the task
 * scheduler, whose runs refresh each set in turn. Remote URL and victim data are fetched at most
 * once per 12 hours, sender data only when its local file is missing or older than a day. Callers
 * read the data through getAllUrls, getAllVictims, getOpenPhishUrls and getAntiPhishingSenders.
 */
package com.velronia.xeams.rulesengine.custom;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.commons.util.scheduler.TaskScheduler;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.util.BrandingSettings;
import com.velronia.xeams.util.UrlFetcher;

import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import unnamed.StringDecoder;

/**
 * This file gathers URLs from internal and external sources.
 */
public class AntiPhishingUpdate implements ScheduledTask {
	/**
	 * Zero lets the first refreshFromRemote call pass the 12-hour check; it is stamped after every
	 * attempted fetch, whether the downloads succeeded or not.
	 */
	private long lastFetchTime = 0L;
	private HashSet<String> localUrls = new HashSet<String>(1009);
	private static final String urlsFilePath = AppConfig.getConfigPath() + StringDecoder.decode("");
	/**
	 * Null until a download succeeds, and reset to null when no key is configured; getAllUrls
	 * skips it while null.
	 */
	private List<String> openPhishUrls;
	
	private static final String victimsRemoteUrl = BrandingSettings.getInstance().getUpdateUrl() + StringDecoder.decode("");
	private static final String urlsRemoteUrl = BrandingSettings.getInstance().getUpdateUrl() + StringDecoder.decode("");
	private static final String victimsFilePath = AppConfig.getConfigPath() + StringDecoder.decode("");

	private static AntiPhishingUpdate instance = null;

	private List<AntiPhishingSenders> senders;
	
	private static final String EMPTY = "";
	
	private Vector <String> victims = new Vector<String>(100); 
	
	/**
	 * This method refreshes the entries if necesary and returns back the entries
	 * 
	 * @return never null
	 */
	public List<AntiPhishingSenders> getAntiPhishingSenders(){
		if (senders == null) refreshSenders(); 
		return senders;
	}
	
	private void refreshSenders() {
		// Logic for refreshing first
		
		File curr;
		// Skips the reload only when the local sender file exists, senders is already built and
		// the file changed within the last 86,400,000 ms (24 h); the first call always reloads
		// because senders is null.
		if ((curr = new File(AppConfig.getConfigPath(), StringDecoder.decode(""))).exists() && senders != null && curr.lastModified() > System.currentTimeMillis() - 24 * 60 * 60 * 1000L) return;
		
		// Ok first attempt to re-load the file from remote
		String contents = TGlob.fetchUrlToLocalFile(StringDecoder.decode(""), curr, 1);

		List <String> all = new ArrayList<String>();
		TGlob.fillSetWithFileEntries(all, contents, true);

		// Replaces the previous list outright; only entries whose valid flag is set are kept, here
		// and for the local file below.
		senders = new ArrayList<AntiPhishingSenders>();
		for (String current : all ){
			AntiPhishingSenders ap;
			if ((ap = new AntiPhishingSenders(current)).valid) senders.add(ap);
		}
		
		/* Second, load additional entries from a local file */
		if ((curr = new File(AppConfig.getConfigPath(), StringDecoder.decode(""))).exists()){
			try {
				all = TGlob.fileToList(curr);
				for (String current : all ){
					AntiPhishingSenders ap;
					if ((ap = new AntiPhishingSenders(current)).valid) senders.add(ap);
				}
			} catch (IOException e) {
			 	LoggingFW.log(40000, this,StringDecoder.decode("") + curr + StringDecoder.decode("") + e.getMessage());
			}
			
		}
		
		/* Third, remove the excluded addresses */
		if ((curr = new File(AppConfig.getConfigPath(), StringDecoder.decode(""))).exists()){
			try {
				List <String> goodBoys = TGlob.fileToList(curr);
				// Matches are gathered first and removed afterwards, because removing from senders
				// inside its own for-each loop would throw ConcurrentModificationException; each
				// exclusion line is trimmed and compared ignoring case.
				List <AntiPhishingSenders> call = new ArrayList<AntiPhishingSenders>();
				for (String gb : goodBoys){
					for (AntiPhishingSenders ap : senders)
						if (ap.address.equalsIgnoreCase(gb.trim())) 
							call.add(ap);
				}
				
				for (AntiPhishingSenders ap : call) senders.remove(ap);
				
			} catch (IOException e) {
			 	LoggingFW.log(40000, this,StringDecoder.decode("") + curr + StringDecoder.decode("") + e.getMessage());
			}
		}
	}

	/** {@inheritDoc}	 */
	@Override
	public void runScheduledTask(boolean isShutDownPending) {
		if (isShutDownPending) return; 		/* Do not allow any refresh operation past this point */
		// Order matters: the URL and victim caches are refreshed first, then the downloaded URL
		// list, then the sender list.
		refreshFromRemote();
		loadOpenPhishUrls();
		refreshSenders();
	}
	    
	void loadOpenPhishUrls() {
		// No key.. no need to download data yet
		if (System.getProperty("", StringDecoder.decode("")).equals(EMPTY)) {
			openPhishUrls = null;
			return;
		}

		try {
			File localFile = new File (AppConfig.getConfigPath(), StringDecoder.decode(""));
			String contents = TGlob.fetchUrlToLocalFile(StringDecoder.decode(""), localFile, 1);
			LineNumberReader lin = new LineNumberReader (new StringReader(contents));
			String str;
			List <String> phishes = new ArrayList<String>(); 
			while ((str = lin.readLine()) != null){
				if (str.isEmpty()) continue;
				phishes.add(str);
			}
			// Assigned only after the whole text is read, so an IOException leaves the previous
			// list in place.
			openPhishUrls = phishes;
			LoggingFW.log(10000, EMPTY,StringDecoder.decode(""));
		}catch (IOException e){
			LoggingFW.log(30000, this,StringDecoder.decode("") + e.getMessage());
		}
	}

	private AntiPhishingUpdate(){
		loadCachedEntries();
		loadOpenPhishUrls();
		
		TaskScheduler.getInstance().addTask(this);
	}
	
	private void loadCachedEntries(){
		File urlFile = new File (urlsFilePath);
		File victimsFile = new File (victimsFilePath);
		// && binds before ||, so a remote fetch is tried only when a cache file is missing; the
		// sets are cleared before filling so a reload replaces rather than merges.
		if (urlFile.exists() && victimsFile.exists() || refreshFromRemote()) {
			localUrls.clear();
			victims.clear();
			TGlob.fillSetWithFileEntries(localUrls, urlFile);
			if (victimsFile.exists()) TGlob.fillSetWithFileEntries(victims, victimsFile);
		}
	}
	
	 private boolean refreshFromRemote(){
		 // Fetch at most once every 12 hours
		 if (lastFetchTime > System.currentTimeMillis() - 12 * 60 * 60 * 1000L) return false;

		LoggingFW.log(20000, this, StringDecoder.decode(""));

		String phishUrls = UrlFetcher.fetchUrl(urlsRemoteUrl);		 
		boolean resetFromFile = false;
		
		if (phishUrls != null && phishUrls.length() > 0){
			TGlob.saveToFile(new File (urlsFilePath), phishUrls);
			resetFromFile = true;
		}

		// Reload the cached entries only when both downloads succeeded
		String victims;
		if ((victims = UrlFetcher.fetchUrl(victimsRemoteUrl)) != null && victims.length() > 0){
			TGlob.saveToFile(new File (victimsFilePath), victims);	
			LoggingFW.log(10000, EMPTY,StringDecoder.decode(""));
		}else {
			resetFromFile = false;
			LoggingFW.log(10000, EMPTY,StringDecoder.decode(""));
		}
		
		// Re-enters loadCachedEntries; when both files exist its || short-circuits, so
		// refreshFromRemote is not called again from there.
		if (resetFromFile) loadCachedEntries();
		
		lastFetchTime = System.currentTimeMillis();
		
		// True whenever a fetch was attempted, even if both downloads failed.
		return true;
	}

	/** {@inheritDoc}	 */
	@Override
	public String getScheduledTaskName() {
		return StringDecoder.decode("");
	}

	public Enumeration<String> getAllVictims() {
		return victims.elements();
	}

	public List<String> getOpenPhishUrls(){
		return openPhishUrls;
	}
	
	public static AntiPhishingUpdate getInstance(){
		if (instance == null) instance = new AntiPhishingUpdate();
		return instance;
	}

	
	public List<String> getAllUrls() {
		List <String> all = new ArrayList<String>(localUrls.size());
		for (String localUrl : localUrls) all.add(localUrl);
		// HashSet order is unspecified, so cached URLs come out in no fixed order, followed by the
		// downloaded list.
		if (openPhishUrls != null) all.addAll(openPhishUrls);
		return all;
	}
	
	
}
