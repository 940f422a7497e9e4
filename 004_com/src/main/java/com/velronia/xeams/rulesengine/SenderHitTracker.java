package com.velronia.xeams.rulesengine;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.NetworkUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.DnsResolver;
import com.velronia.commons.util.net.IpAddress;
import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.commons.util.scheduler.TaskScheduler;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.gateway.GatewayIpList;
import com.velronia.xeams.spf.SpfCache;
import com.velronia.xeams.util.AccessListManager;

import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import unnamed.StringDecoder;

public class SenderHitTracker implements ScheduledTask {
	/** This map holds the counts of email per time interval. The key of the 
	 * first hashtable is the date String calculated as calculateDateString(). The key
	 * of the second hashtable is the long value of IP, as calculated using IpAddress.ipToLong(). The 
	 * value is the count.
	 *  */
	private Hashtable<String, Hashtable<Long, HitCount>> dailyHits;
	private long lastPurgeTime = 0L;
	private Set<String> allowList;
	private static SenderHitTracker instance = null;
	private HashSet<String> rejectedDomains;
	private static final String emptyValue = "";


    /**
     * Cumulative hit count for given sender across configured number of days
     * @param senderIp
     * @return
     */
	public int getHitCount(String senderIp){
        if (allowList.contains(senderIp)){
        	return 0;
        }
        
        try {
			long senderIpVal;
			if (System.getProperty("", StringDecoder.decode("")).equals(StringDecoder.decode(""))){
				senderIpVal = IpAddress.ipPrefixToLong(senderIp);
			} else {
				senderIpVal = IpAddress.ipToLong(senderIp);
			}
			
			int hits = 0;
	        int maxDays = getWindowDays();
	        for (int i=0; i<maxDays; i++){
	        	Hashtable<Long, HitCount> dayValues = getDayTable(i);
	        	if (dayValues != null){
		        	HitCount count = dayValues.get(senderIpVal);
		        	if (count != null){
		        		hits = hits + count.count;
		        	}
	        	}
	        }
	        return hits;
			
		} catch (InvalidInputException e) {
			// should never happen
		}
		return 0;
		
    }
	
	/**
	 * Loads existing hits from one or more files
	 */
	private void loadHitsFromFiles() {
		int maxDays = getWindowDays();
        for (int i=0; i<maxDays; i++){
        	Hashtable<Long, HitCount> dayValues = getDayTable(i);
        	File file = getDayFile(TGlob.calculateDateString(i * -1));
    		try {
        		if (file.exists()){
    	            FileReader fr = new FileReader(file);
    	            LineNumberReader lnr = new LineNumberReader(fr);
    	        	
    	        	String line;
    	        	while ((line = lnr.readLine()) != null){
    	        		if (line.isEmpty()){
    	        			continue;
    	        		}
    	        		TokenHolder list = new TokenHolder(line, "");
    	        		if (list.size() != 2){
    	        			continue;
    	        		}
    	        		try {
    	        			Long ipVal = Long.parseLong(list.get(0));
    	        			int hits = Integer.parseInt(list.get(1));
    	        			HitCount count = new HitCount();
    	        			count.count = hits;
    	        			dayValues.put(ipVal, count);
    	        		} catch (NumberFormatException e) {
    	        			continue;
    	        		}
    	        	}
    	
    	            lnr.close();
    	            fr.close();
        		}
			} catch (IOException e) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + file + StringDecoder.decode("") + e.getMessage());			
			}
        }
	}

    /**
     * Hit count of one sender on one day
     *
     */
    private static class HitCount {
		int count;
    }

	/**
	 * @return singleton instance of this class
	 */
	public static SenderHitTracker getInstance(){
		if (instance == null){
			instance = new SenderHitTracker();
		}
		return instance;
	}

	
	/** 
	 * Saves the hit tables unless the system is shutting down.
	 */
	@Override
	public void runScheduledTask(boolean shutdown) {
		if (shutdown){
			return;
		}
		saveHits();
	}

	/**
	 * Records a hit for the sender unless it is allowed, in a private range, a gateway address
	 * or from a rejected domain.
	 * @param senderIp
	 */
	public void checkAndRecord(String senderIp){
        if (allowList.contains(senderIp)){
        	return;
        }
        
		try {
			if (NetworkUtils.isInPrivateRange(senderIp)){
				LoggingFW.log(10000, emptyValue, StringDecoder.decode("") + senderIp + StringDecoder.decode(""));
				return;	// we are not allowing these reserved ranges
			}
	        if (GatewayIpList.getInstance().containsAddress(senderIp)){
				LoggingFW.log(10000, emptyValue, StringDecoder.decode("") + senderIp + StringDecoder.decode(""));
	        	return;
	        }
	        if (AccessListManager.getInstance().isAllowed(senderIp)){
	        	// the IP is allowed, so skip
				LoggingFW.log(10000, emptyValue, StringDecoder.decode("") + senderIp + StringDecoder.decode(""));
	        	return;
	        }
	        if (isRejectedDomain(senderIp)){
	        	return;
	        }
		} catch (InvalidInputException e) {
			// should not ever happen
		}
        LoggingFW.log(10000, emptyValue, StringDecoder.decode("") + senderIp + StringDecoder.decode(""));
        recordHit(senderIp, 0);
    }
    	
    /**
     * Retrieves number of hits allowed from system properties
     * @return
     */
    public int getThreshold(){
    	try {
    		String str = System.getProperty("", StringDecoder.decode(""));
    		return Integer.parseInt(str);
    	} catch (Exception e){
    		return 2;	// default
    	}
    }
    
    /**
     * Returns true when the domain from the sender's reverse lookup is in the rejected list
     * or in the SPF cache. Any error results in false.
     * 
     * @param ipAddr
     * @return
     */
    private boolean isRejectedDomain(String ipAddr){
    	try {
			String ownerName = DnsResolver.lookupPtrRecords(ipAddr);
			if (ownerName.trim().equals(ipAddr)){
				return false;	// not having a reverse pointer is not cool, but that doesn't make it spammy
			}
			TokenHolder list = new TokenHolder(ownerName, "");
			String domain = list.getField(2);
			
			if (rejectedDomains.contains(domain)){
				LoggingFW.log(10000, emptyValue, StringDecoder.decode("") + ipAddr + StringDecoder.decode(""));
				return true;						// this is a rejected domain, so skip.
			} else {
				if (SpfCache.getInstance().contains(domain)){
					LoggingFW.log(10000, emptyValue, StringDecoder.decode("") + ipAddr + StringDecoder.decode(""));
					return true;
				} else {
					return false;
				}
			}
		} catch (Throwable e) {
			 LoggingFW.log(30000,  this, StringDecoder.decode("") + ipAddr + StringDecoder.decode("") + e.getMessage());		
		}
		
    	return false;
    }
    
    private void loadLists(){
    	allowList = new HashSet<String>();
    	File file = getAllowListFile();
        if (file.exists()){
        	TGlob.fillSetWithFileEntries(allowList, file);
        }
        
        rejectedDomains = new HashSet<String>();
        File rejListFile = getRejectedDomainsFile();
        if (rejListFile.exists()){
        	TGlob.fillSetWithFileEntries(rejectedDomains, rejListFile);
        }

        rejectedDomains.add(StringDecoder.decode(""));
        rejectedDomains.add(StringDecoder.decode(""));
        rejectedDomains.add(StringDecoder.decode(""));
        rejectedDomains.add(StringDecoder.decode(""));
        rejectedDomains.add(StringDecoder.decode(""));
        rejectedDomains.add(StringDecoder.decode(""));
        rejectedDomains.add(StringDecoder.decode(""));
        rejectedDomains.add(StringDecoder.decode(""));
        rejectedDomains.add(StringDecoder.decode(""));
    	
    }

    /**
     * Adds given IP or IP Prefix to the allow list and saves the list to disk.
     * @param senderIp
     */
    public void addToAllowList(String senderIp){
    	allowList.add(senderIp);
    	try {
			TGlob.setToFile(allowList, getAllowListFile(), false);
		} catch (IOException e) {
			LoggingFW.log(40000, this,  StringDecoder.decode("") + getAllowListFile() + StringDecoder.decode("") + e.getMessage());
		}
    }
    
    /**
     * @return configured number of days that sender data should be kept in system
     */
    public int getWindowDays(){
    	try {
    		String str = System.getProperty("", "");
    		return Integer.parseInt(str);
    	} catch (Exception e){
    		return 2;	// default
    	}
    }
    
    /**
     * For debugging purposes, format the tracked hits in a report
     * @return list of senders and hit counts
     */
    public String getReport(){
    	StringBuffer sb = new StringBuffer();
    	String newLine = "\r\n";
    	int uniqSenderCount = 0;
    	Enumeration<String> enumDates = dailyHits.keys();
    	while (enumDates.hasMoreElements()){
    		String day = enumDates.nextElement();
    		sb.append(StringDecoder.decode("") + day + StringDecoder.decode("") + newLine);   
    		Hashtable<Long, HitCount> dayValues = dailyHits.get(day);
    		Enumeration<Long> en = dayValues.keys();
    		while (en.hasMoreElements()){
    			Long ip = en.nextElement();
    			String ipStr = IpAddress.longToIp(ip);
    			String str = ipStr + StringDecoder.decode("") + dayValues.get(ip).count;
    			uniqSenderCount++;
    			sb
    			
    				.append(str)
	    			.append(newLine);
    		}
    	}
   
    	sb       
    		.append(newLine)
    		.append(StringDecoder.decode("") + uniqSenderCount)
    		.append(newLine);
    	return sb.toString();
    }
    
    private File getAllowListFile(){
    	return new File(AppConfig.getConfigPath(), StringDecoder.decode(""));
    }
    
    /**
     * Deletes the saved hit files and writes the current day tables to disk, one file per day
     * with a line per sender.
     */
    void saveHits(){
    	int maxDays = getWindowDays();

    	// first, delete all files that match filter
    	FilenameFilter filter = new FilenameFilter(){
			@Override
			public boolean accept(File dir, String name) {
				if (name == null){
					return false;
				}
				if (name.startsWith(StringDecoder.decode(""))){
					return true;
				}
				return false;
			}
    	};
    	
    	File fileFolder = new File(AppConfig.getConfigPath());
    	File[] files = fileFolder.listFiles(filter);
    	if (files != null){
	    	for (File file: files){
	    		file.delete();
	    	}
    	}
    	// end Delete all files that match filter
    	
    	// Write the files one by one
        for (int i=0; i<maxDays; i++){
        	Hashtable<Long, HitCount> dayValues = getDayTable(i);
    		String day = TGlob.calculateDateString( i * -1);
        	File file = getDayFile(day);
    		try {
    			PrintWriter pw = new PrintWriter (file);
    			Enumeration<Long> en = dayValues.keys();
    			while (en.hasMoreElements()){
    				Long ip = en.nextElement();
    				int hits = dayValues.get(ip).count;
    				String msg = ip + "" + hits;
    				pw.println( msg );
    			}
    			pw.close();
			} catch (IOException e) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + file + StringDecoder.decode("") + e.getMessage());		
			}
        	

        }	// for days
    	
    }
	
	private SenderHitTracker(){
		dailyHits = new Hashtable<String, Hashtable<Long, HitCount>>();
		loadLists();
		loadHitsFromFiles();
		TaskScheduler.getInstance().addTask(this);
	}
	
	
	private void purgeOldEntries(){
		// only perform cleanup if not done in last 10 mins
		if (lastPurgeTime + (60000 * 10) > System.currentTimeMillis() ){
			return;
		}
		
		try {
			// remove days older than last window duration
			Date maxAllowedDate = TGlob.dateStrToDate(TGlob.calculateDateString((getWindowDays() - 1) * -1));
   	    	Enumeration<String> enumDates = dailyHits.keys();
	    	while (enumDates.hasMoreElements()){
	    		String dateStr = enumDates.nextElement();
	    		Date d = TGlob.dateStrToDate(dateStr);
	    		if (d.before(maxAllowedDate)){
	    			dailyHits.remove(dateStr);
	    		}
	    	}
		} catch (InvalidInputException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		}
    	lastPurgeTime = System.currentTimeMillis();
	}

	
	@Override
	public String getScheduledTaskName() {
		return StringDecoder.decode("");
	}
	
    /**
     * Adds one hit to the cache.
     * @param senderIp
     * @param daysBack number of days from today 
     */
	private void recordHit(String senderIp, int daysBack){
		if (daysBack == 0){		// do only when called from checkAndRecord()
			purgeOldEntries();
		}
		
        try {
			long senderIpLong;
			if (System.getProperty("", StringDecoder.decode("")).equals(StringDecoder.decode(""))){
				senderIpLong = IpAddress.ipPrefixToLong(senderIp);
			} else {
				senderIpLong = IpAddress.ipToLong(senderIp);
			}

        	Hashtable<Long, HitCount> rec = getDayTable(daysBack);
        	HitCount hitValue = rec.get(senderIpLong);
        	if (hitValue == null){		// first instance of this IP
        		hitValue = new HitCount();
        		hitValue.count = 1;
        		rec.put(senderIpLong, hitValue);
        	} else {					// subsequent instance
        		hitValue.count++;
        	}
		} catch (InvalidInputException e) {
			// should never happen
		}
	}
	
	
	/**
	 * @return list of dates for which this tracker has hit values.
	 */
	public List<String> getTrackedDates(){
		List<String> ret = new ArrayList<String>();
		ret.addAll(dailyHits.keySet());
		return ret;
	}
	
	/**
	 * @param daysBack to get the date string for
	 * @return day table for given date string, creating as needed. 
	 */
	private Hashtable<Long, HitCount> getDayTable(int daysBack){
		String day = TGlob.calculateDateString( daysBack * -1);
		Hashtable<Long, HitCount> rec = dailyHits.get(day);
		if (rec == null){
			rec = new Hashtable<Long, HitCount>();
			dailyHits.put(day, rec);
		}
		return rec;
	}
	
	/**
	 * For performance testing purposes
	 */
	void fillTestData(){
        for (int j=0;j<5; j++){
        	for (int i=0;i<5000; i++){
        		int val = 100000 + i;
        		String ip = IpAddress.longToIp(val);
        		recordHit(ip, j);
        	}
        }
        lastPurgeTime = 0L;		// to allow a later purge
	}

	private File getDayFile(String day){
		return new File(AppConfig.getConfigPath(), 
				StringDecoder.decode("") + day + "");
	}
	
	/**
	 * Runs checkAndRecord in a separate thread
	 * @param senderIp
	 */
	public void checkAsync(final String senderIp) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				checkAndRecord(senderIp);
			}
		};
		(new Thread(r)).start();
	}
	
	
	private File getRejectedDomainsFile(){
		return new File(AppConfig.getConfigPath(), StringDecoder.decode(""));
	}
}
