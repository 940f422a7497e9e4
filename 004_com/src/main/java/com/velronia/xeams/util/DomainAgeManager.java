package com.velronia.xeams.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.TempFileManager2;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.DnsResolver;
import com.velronia.commons.util.net.WhoisClient;
import com.velronia.commons.util.regex.RegexUtil;
import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.commons.util.scheduler.TaskScheduler;
import com.velronia.xeams.config.AppConfig;
import unnamed.StringDecoder;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Caches the creation dates of domains looked up through whois so that
 * subsequent look ups do not query the network again. Every look up of a
 * cached domain updates its last used timestamp. When the cache is saved,
 * entries that were not used within the configured number of days are left
 * out, so they are purged on the next load.
 */
public class DomainAgeManager implements ScheduledTask, Serializable {

// ==========================================================================
// Constants 	
// ==========================================================================
	private static final String LOG_STR = "";
	private Map<String, DomainAgeHolder> domains = new Hashtable<String, DomainAgeHolder>();
    private static final int MAX_CACHE_SIZE_FOR_DOMAIN_AGE = TGlob.strToInt(System.getProperty("", StringDecoder.decode("")), 500000);

    private static DomainAgeManager singleton = null;
    private static final String DOMAIN_AGE_FILENAME  = "";	
    
    static String[][] regexArray = new String[][]{
        {StringDecoder.decode(""),String.valueOf(StringDecoder.decode("").length())},       
        {StringDecoder.decode(""),String.valueOf(StringDecoder.decode("").length())},    
        {StringDecoder.decode(""),String.valueOf(StringDecoder.decode("").length())},  
        {StringDecoder.decode(""),String.valueOf(StringDecoder.decode("").length())},  
        {StringDecoder.decode(""),String.valueOf(StringDecoder.decode("").length())},  
        {StringDecoder.decode(""),String.valueOf(StringDecoder.decode("").length())},  
        {StringDecoder.decode(""),String.valueOf(StringDecoder.decode("").length())},  
        {StringDecoder.decode(""),String.valueOf(StringDecoder.decode("").length())},    
        {StringDecoder.decode(""),String.valueOf(StringDecoder.decode("").length())},    
        {StringDecoder.decode(""),String.valueOf(StringDecoder.decode("").length())},
        {StringDecoder.decode(""),StringDecoder.decode("")},    
        {StringDecoder.decode(""),String.valueOf(StringDecoder.decode("").length())},  
        {StringDecoder.decode(""),StringDecoder.decode("")},            
    };    
    
// ==========================================================================
// Public Methods   
// ==========================================================================
    
    /**
     * 
     * If there are lots of domains and only a few of them are being used, then it 
     * makes sense to prune them. 
     * 
     */
    public void save(){

    	int ra3 = TGlob.strToInt(System.getProperty("", StringDecoder.decode("")), 30);
    	StringBuffer sb = new StringBuffer();
    	for(Iterator i=domains.keySet().iterator(); i.hasNext();){
    		String domainName = (String) i.next();
    		DomainAgeHolder dh = (DomainAgeHolder) domains.get(domainName);
    		if(dh.lastUsed > (System.currentTimeMillis() - (86400000L * ra3))){
    			StringBuffer sb12= sb.append(domainName).append("");
    			StringBuffer sb13= sb12.append(dh.toString());
    			sb13.append("\r\n");
    		} 
    	}
    	TGlob.saveToFile(getFile(), sb.toString());
    }
    
	/**
	 * Loads the saved domain ages and registers with the task scheduler.
	 */
    private DomainAgeManager(){
    	load();
    	TaskScheduler.getInstance().addTask(this);
    }
    
    @Override
    public String getScheduledTaskName(){
    	return "";
    }

    /**
     * Returns a string containing creation date of all the cached
     * domains.
     */
    public String printDomains(boolean isHTML){
    	
    	List<String> list = new ArrayList<String>();
    	list.addAll(domains.keySet());
    	Collections.sort(list);
    	
    	StringBuffer sb = new StringBuffer();
    	
    	if(isHTML){
		    sb.append(StringDecoder.decode(""));
		    sb.append("\r\n");
		    
    	}else{
	    
    		String txt="";
        	
	    	// Save the file
	    	File file = TempFileManager2.getInstance().createTempFile();
	    	try {
	    		TGlob.serializeObjectToFile(false, domains, file.getAbsolutePath());
				txt = TGlob.formatFileSize(file.length()) + StringDecoder.decode("") + TGlob.formatNumber(file.length()) + "";
	    	} catch (IOException e) {
				txt = StringDecoder.decode("") + e.getMessage();
			}
	    	sb.append(StringDecoder.decode("")).append(domains.size()).append(StringDecoder.decode(""))
	    		.append(txt).append("\r\n");
    		sb.append(StringDecoder.decode(""));
    		sb.append("\r\n");
    		sb.append(StringDecoder.decode(""));
    		sb.append("\r\n");
	    	if(file.exists()){
	    		file.delete();
	    	}		    	
	    } // if..else
	    
	    
		for (Iterator<String> iter = list.iterator(); iter.hasNext();) {
			String domain = iter.next();
			DomainAgeHolder dg = (DomainAgeHolder) domains.get(domain);
			if (isHTML) {
				sb.append(domain).append("");
				sb.append(TGlob.formatDateOnlyShort(dg.creationDate)).append("");
				sb.append(TGlob.formatDate(dg.lastUsed)).append("\r\n");
			} else {
				sb.append(domain).append(StringDecoder.decode("")).append(TGlob.formatDateOnly(dg.creationDate));
				sb.append(StringDecoder.decode("")).append(TGlob.formatDate(dg.lastUsed)).append("\r\n");
			}
		}
		
		return sb.toString();
	}

    
// ==========================================================================
// Overriding Methods of ScheduledTask
// ==========================================================================

	/**
	 * Overriding method of ScheduledTask
	 */
	@Override
	public void runScheduledTask(boolean isPaused) {
		save();
	}
	


// ==========================================================================
// Private Methods  
// ==========================================================================
	private File getFile(){
		return new File(AppConfig.getConfigPath(), DOMAIN_AGE_FILENAME);
	}
	
	
	/**
	 * Returns the shared instance, creating it on first use.
	 */
	public static DomainAgeManager getInstance(){
		if(singleton == null){
			singleton = new DomainAgeManager(); 
		}
		return singleton;
	}

    /**
     * 
     * The date when the domain was created
     * @param domainName
     * @param whoisData
     * @param regexString
     * @param groupIndex
     * @return the creation time in milliseconds, or 0 if none could be parsed
     */
    long extractCreationDate(String domainName, String whoisData, String regexString, int groupIndex){
    	long seconds = 0;
        String date = RegexUtil.findFirstText(whoisData, regexString);
        if(date == null || date.isEmpty() || date.length() < groupIndex){
        	return seconds;
        }
        
        
        // if there is a colon ":" in the string, then we have to include only
        // after that.
        int pos = date.indexOf(':');
        if(pos > 0){
        	groupIndex = pos + 1;
        }
        date = date.substring(groupIndex).trim();
        if(date.toLowerCase().startsWith(StringDecoder.decode(""))){
        	date = date.substring(StringDecoder.decode("").length());
        }
                        
        if(regexString.equals(regexArray[8][0])){
        	SimpleDateFormat sdf = new SimpleDateFormat(StringDecoder.decode(""));
        	try {
				Date parsed = sdf.parse(date);
				seconds = parsed.getTime();
				return seconds;
			} catch (ParseException ignored) {}
        }
        
        if(regexString.equals(regexArray[10][0])){
        	SimpleDateFormat sdf = new SimpleDateFormat(StringDecoder.decode(""));
        	try {
				Date parsed = sdf.parse(date);
				seconds = parsed.getTime();
				return seconds;
			} catch (ParseException ignored) {}
        }     
        
        if(regexString.equals(regexArray[1][0])){
        	if(date.matches(StringDecoder.decode(""))){
	        	SimpleDateFormat sdf = new SimpleDateFormat(StringDecoder.decode(""));
	        	try {
					Date parsed = sdf.parse(date);
					seconds = parsed.getTime();
					return seconds;
				} catch (ParseException ignored) {}
        	}
        }
        
        if(regexString.equals(regexArray[12][0])){
        	if(domainName.endsWith(StringDecoder.decode(""))){
	        	SimpleDateFormat sdf = new SimpleDateFormat(StringDecoder.decode(""));
	        	try {
					Date parsed = sdf.parse(date);
					seconds = parsed.getTime();
					return seconds;
				} catch (ParseException ignored) {}
        	}
        }     
        
        // Try multiple formats till one of them parses successfully
    	SimpleDateFormat sdf = new SimpleDateFormat(StringDecoder.decode(""));
    	try {
			Date parsed = sdf.parse(date);
			seconds = parsed.getTime();
			return seconds;
		} catch (ParseException ignored) {}

    	sdf = new SimpleDateFormat(StringDecoder.decode(""));
    	try {
			Date parsed = sdf.parse(date);
			seconds = parsed.getTime();
			return seconds;
		} catch (ParseException ignored) {}

		sdf = new SimpleDateFormat(StringDecoder.decode(""));
    	try {
			Date parsed = sdf.parse(date);
			seconds = parsed.getTime();
			return seconds;
		} catch (ParseException ignored) {}

		sdf = new SimpleDateFormat(StringDecoder.decode(""));
    	try {
			Date parsed = sdf.parse(date);
			seconds = parsed.getTime();
			return seconds;
		} catch (ParseException ignored) {}
		
		sdf = new SimpleDateFormat(StringDecoder.decode(""));
	    try {
			Date parsed = sdf.parse(date);
			seconds = parsed.getTime();
			return seconds;
		} catch (ParseException ignored) {}
	
		sdf = new SimpleDateFormat(StringDecoder.decode(""));
	    try {
				Date parsed = sdf.parse(date);
				seconds = parsed.getTime();
				return seconds;
			} catch (ParseException ignored) {}
	
		sdf = new SimpleDateFormat(StringDecoder.decode(""));
	    try {
				Date parsed = sdf.parse(date);
				seconds = parsed.getTime();
				return seconds;
			} catch (ParseException ignored) {}		
						
		sdf = new SimpleDateFormat(StringDecoder.decode(""));
	    try {
			Date parsed = sdf.parse(date);
			seconds = parsed.getTime();
			return seconds;
		} catch (ParseException ignored) {}
	    
	    return seconds; // Should be zero, but just in case there was no match
        
    } // extractCreationDate
    
    /**
     * Returns the creation time of the domain, using the cache when possible.
     * @param domainName
     * @return the creation time in milliseconds, 0 if unknown, -1 for null
     */
    public long getDomainAge(String domainName){
    	
    	if(domainName == null){
    		return -1;
    	}
    	domainName = domainName.toLowerCase();
    	
    	if(!DnsResolver.getInstance().isResolvable(domainName)){
    		// No need to query since the hostname does not resolve.
    		LoggingFW.log(10000, LOG_STR, StringDecoder.decode("") + domainName + StringDecoder.decode(""));
        	return 0;     		
    	}

       	DomainAgeHolder holder = (DomainAgeHolder)domains.get(domainName);
    	if(holder != null){
    		holder.lastUsed = System.currentTimeMillis();
    		return holder.creationDate;
    	}
    	
    	int ra3 = MAX_CACHE_SIZE_FOR_DOMAIN_AGE;
    	boolean isMatura = domains.size() < ra3;
    	
    	long seconds=fetchDomainCreationDate(domainName);
    	
		// Only cache while the table is below its size limit.
    	if(isMatura && seconds > 0){
	    	DomainAgeHolder dh = new DomainAgeHolder();
	    	dh.creationDate = seconds;
	    	dh.lastUsed = System.currentTimeMillis();
	    	domains.put(domainName, dh);
    	}
    	
    	return seconds;
    	
    } // getDomainAge() 

	private void load(){
		File file = getFile();
		
		if(!file.exists()){
			return;
		}

		try {
			List<String> lines = TGlob.fileToList(file);
			for(Iterator<String> i=lines.iterator(); i.hasNext();){
				String line = i.next();
				TokenHolder dl = new TokenHolder(line, "");
				if(dl.count() != 3){
					continue;
				}
				DomainAgeHolder dh = new DomainAgeHolder();
				dh.creationDate = dl.getLong(1, 0);
				dh.lastUsed = dl.getLong(2, 0);
				
				// Load the values into the hash table only if the entry is 
				// syntax is proper 
				if(dh.isValid()){
					domains.put(dl.get(0), dh); 
				}
			}

		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		}
		LoggingFW.log(10000, LOG_STR, StringDecoder.decode("") + domains.size() + StringDecoder.decode("") + "");
	}
    
    /**
     * Queries whois for the domain and parses its creation date.
     * @param domainName
     * @return the creation time in milliseconds, or 0 if not found
     */
    long fetchDomainCreationDate(String domainName){
    	WhoisClient who = new WhoisClient();

    	if(ExtensionFilter.getInstance().isExcluded(domainName)){
    		LoggingFW.log(10000, "", domainName + StringDecoder.decode(""));
    		return 0;
    	}
    	
    	long seconds = 0;
    	
        String whoIsData = who.whoisQuery(domainName, null);
        
        if(whoIsData == null || whoIsData.isEmpty()){
    		LoggingFW.log(10000, "", StringDecoder.decode("") + domainName);
        	return 0;
        }

        for(int i=0; i<regexArray.length; i++){
        	String[] arr = (String[])regexArray[i];
        	String regexString = arr[0];
        	String temp = arr[1];
        	int groupIndex = Integer.parseInt(temp);
        	if((seconds=extractCreationDate(domainName, whoIsData, regexString, groupIndex)) > 0){
        		LoggingFW.log(10000, "", StringDecoder.decode("") + domainName + StringDecoder.decode("") + TGlob.formatDateOnly(seconds));
        		return seconds;
        	}        	
        }

		LoggingFW.log(10000, "", StringDecoder.decode("") + domainName);
        return 0;

    } // fetchDomainCreationDate()
    
// ==========================================================================
// Private Inner Classes  
// ==========================================================================
	class DomainAgeHolder implements Serializable{
		long creationDate;
		long lastUsed;
		boolean isValid(){
			if(creationDate > 0 && lastUsed > 0){
				return true;
			}
			return false;
		}
		
		DomainAgeHolder(String str) throws InvalidInputException{
			if(str == null || str.isEmpty()){
				throw new InvalidInputException(StringDecoder.decode(""));
			}
			TokenHolder dl = new TokenHolder(str, "");
			if(dl.count() != 3){
				throw new InvalidInputException(StringDecoder.decode("") + str);
			}
			creationDate = dl.getLong(1, 0);
			lastUsed = dl.getLong(2, 0);
		}
		
		DomainAgeHolder(){}
		
		@Override
		public String toString(){
			StringBuffer sb = new StringBuffer();
			sb.append(creationDate).append("").append(lastUsed);
			return sb.toString();
		}
		
	}
    
}
