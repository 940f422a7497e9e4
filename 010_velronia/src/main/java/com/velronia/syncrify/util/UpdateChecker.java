package com.velronia.syncrify.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.CalendarUtil;
import com.velronia.commons.util.CommandLine;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.config.ConfigFile;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.util.EndOfDayTask;
import com.velronia.sradef.util.VersionManager;
import com.velronia.syncrify.backup.BackupScheduler;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/***************************************************************************************************
 * Checks the license timestamp and the availability of a new build, and sends notification
 * mails about them
 **************************************************************************************************/
public class UpdateChecker implements EndOfDayTask {

	private int storedBuildNumber = -1;
	private long remoteTimestamp;
	private long lastFetchTime = 0;
	private long lastNoticeTime; 
	private static UpdateChecker instance = null;
	

	/**
	 * Checks for product updates on the current build as well as a new build in a parallel thread
	 */
	private void checkForUpdatesAsync() {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				getLicenseTime();
				try {
					// Check for updates anyway
					boolean newVersionExists = VersionManager.getInstance().checkForNewVersion();
					if (newVersionExists) {
						// Is there really a new build ?
						if (AppConfig.getInstance().getIntValue(unnamed.G.L(""), 0) >= 0) {
							if (AppConfig.getInstance().getIntValue(unnamed.G.L(""), 0) < VersionManager.getInstance().getNewBuildNumber()) {
								saveNewBuildNumber();
							}
						}
					}
					writeExpiryFile();
				} catch(Throwable t) {
					// ignored
				}
			}
		};
		Thread thread = new Thread(r);
		thread.start();
	}
	
	/***
	 * Writes expiration file.
	 * A cached expiry date will be checked once every 11 hours to check if expiry is still in future
	 */
	private void writeExpiryFile(){
		if (storedBuildNumber < 400 || storedBuildNumber >= VersionManager.getInstance().getBuildNumber()){
			return;
		}
		
		// Check if current time is more than 11 hours since the last notice
		if (lastNoticeTime > System.currentTimeMillis() - 1000*60*60*11){ // 11 hours in milliseconds
			return;
		}
		
		// Nothing to do when this file exists
		File file = new File(unnamed.G.L(""));
		if (file.exists()){
			return;
		}
		
		lastNoticeTime = System.currentTimeMillis();
		long expiryDate = 0;
		
		// What is the current expiry date ?
		file = new File(StaticConfig.getInstance().getConfigFolder() + unnamed.G.L("") + 
				storedBuildNumber + unnamed.G.L(""));
		if (file.exists()){
			expiryDate = file.lastModified() + 1000L*60*60*24*10; // 10 days after
		} else {
			// Create this file 
			expiryDate = System.currentTimeMillis() + 1000L*60*60*24*10; // 10 days after
			FileUtil.writeToFile(file, expiryDate + "");
		}
		
		// Exit once the expiry date has passed
		if (expiryDate < System.currentTimeMillis()){
			LoggingFW.log(40000, this, FileUtil.getMessage(unnamed.G.L("")));
			System.exit(10);
			return;
		}
		
		// Build mail and send it
		String recipient = FileUtil.getMessage(unnamed.G.L(""));
		StringBuffer msg = new StringBuffer();
		appendHeader(msg, "\r\n");
		
		String expiryTemplate = null;
		try {
			expiryTemplate = FileUtil.readResource(FileUtil.getMessage(unnamed.G.L("")));
		} catch (VelroniaException e) {
			expiryTemplate = unnamed.G.L("");
		}
		
		// build the list of variables this template will substitute
		Hashtable vars = new Hashtable();
		vars.put(unnamed.G.L(""), FileUtil.formatDate(remoteTimestamp));
		vars.put(unnamed.G.L(""), storedBuildNumber + "");
		vars.put(unnamed.G.L(""), VersionManager.getInstance().getBuildNumber() + "");

		StringBuffer exp = new StringBuffer();
		exp.insert(0, FileUtil.formatDate(expiryDate));
		vars.put(unnamed.G.L(""), exp.toString());
		
		msg.append(FileUtil.replaceVariables(expiryTemplate, vars, unnamed.G.L("")));
		
		// Send mail about the service expiry
		NotificationMailer.getInstance().sendMail(recipient, msg.toString());
	}
	

	/**
	 * Adds a few request attributes to the supplied request
	 * 
	 * @param request
	 * @param delay
	 */
	public void populateRequest(HttpServletRequest request, int delay){
		String remoteInfo = fetchWithRetry(delay);
		if (remoteInfo != null) {
			ConfigFile configFile = new ConfigFile(remoteInfo);
			String responseCode = configFile.getValue(unnamed.G.L(""));
			
			loadStoredBuildNumber(configFile);
			float updCost = 0;
			try {
				updCost = Float.parseFloat(configFile.getValue(unnamed.G.L(""))); 
			} catch (NumberFormatException e) {
				updCost = 0;
			}
			try {
				float lcd = 0;
				if (!responseCode.equalsIgnoreCase(unnamed.G.L(""))) {
					lcd = Float.parseFloat(configFile.getValue(unnamed.G.L("")));
				}
				if (lcd > 0) {
					updCost = updCost - (updCost * lcd /100);
				}
			} catch (NumberFormatException e) {
				LoggingFW.log(40000, this, unnamed.G.L("") + 
					configFile.getValue(unnamed.G.L("")));
			}
	
			request.setAttribute(unnamed.G.L(""), FileUtil.formatAmount(updCost));
			request.setAttribute("", AppConfig.getInstance().getStringValue(""));
			request.setAttribute(unnamed.G.L(""), configFile.getValue(unnamed.G.L("")));
			request.setAttribute("", AppConfig.getInstance().getStringValue(""));
			
			// Was response valid or invalid ?
			if (responseCode.equalsIgnoreCase(unnamed.G.L(""))) {
				request.setAttribute(unnamed.G.L(""), unnamed.G.L(""));
			} else if (responseCode.equalsIgnoreCase(unnamed.G.L(""))) {
				request.setAttribute(unnamed.G.L(""), "");
			} else {
				request.setAttribute(unnamed.G.L(""), unnamed.G.L(""));
			}
		}
	}

	/***
	 * Returns timestamp of the current build. If force reset is turned on, it rests the last
	 * fetch time and refetches the latest timestamp
	 * 
	 * @param resetCounter
	 * @return
	 */
	public long getTimestamp(boolean resetCounter){
		if (resetCounter){
			this.lastFetchTime = 0;
		}
		return getLicenseTime();
	}
	
	/**
	 * Returns the stored Build Number that was used to send out alert email
	 * @return
	 */
	public int getStoredBuildNumber(){
		return storedBuildNumber;
	}

	/**
	 * End of the day task 
	 */
	@Override
	public void runEndOfDayTask() {
		checkForUpdatesAsync();
	}
	
	/**
	 * Adds header fields
	 * 
	 * @param body
	 * @param lineBreak
	 */
	private void appendHeader(StringBuffer body, String lineBreak){
		body.append(unnamed.G.L(""))
			.append(lineBreak);
		body.append(unnamed.G.L(""))
			.append(CalendarUtil.formatCurrentDate()).append(unnamed.G.L("")).append(lineBreak)
			.append(unnamed.G.L(""))
			.append(lineBreak)
			.append(lineBreak);
	}

	/**
	 * Returns EndofDay Task Name
	 */
	@Override
	public String getEodTaskName() {
		return unnamed.G.L("");
	}

	/**
	 * With find2WeekWindow set, returns true if the timestamp lies within 15 days before or after
	 * now; otherwise returns true if the timestamp is in the past
	 * @param find2WeekWindow
	 * @return
	 */
	public boolean isWithinWindow(boolean find2WeekWindow){
		long sampleTimeStamp = getLicenseTime();
		if (sampleTimeStamp <= 1000) {
			return false;
		}
		if (find2WeekWindow){
			long backWindow = System.currentTimeMillis() - 15 * 86400000l;
			long fwdWindow  = System.currentTimeMillis() + 15 * 86400000l;
			if (sampleTimeStamp > backWindow && sampleTimeStamp < fwdWindow){
				return true;
			}
			return false;
		} else {
			if (sampleTimeStamp < System.currentTimeMillis()){
				return true;
			}
			return false;
		}
	}
	private UpdateChecker(){
		checkForUpdatesAsync();
	}

	//-----------------------LOCAL HELPER FUNCTIONS-------------------------------------
	
	

	/**
	 * Loads stored build number from specified object
	 * @param configFile
	 */
	private void loadStoredBuildNumber(ConfigFile configFile){
		String newBuildNumber = configFile.getValue(unnamed.G.L("")); 
		String responseCode = configFile.getValue(unnamed.G.L(""));
		
		// parse build number from config file
		this.storedBuildNumber = -1;
		if (responseCode.equals(unnamed.G.L("")) && FileUtil.isNumeric(newBuildNumber)) {
			try {
				int x = Integer.parseInt(newBuildNumber);
				if (x <= 400) {
					return;
				} else if (x < VersionManager.getInstance().getBuildNumber()) {
					this.storedBuildNumber = x;
					return;
				}
			} catch (NumberFormatException e) {
				return; // do nothing!
			}
		}
		
	}
	
	/**
	 * Attempts to get remote info up to two times
	 * @param delay
	 * @return
	 */
	private String fetchWithRetry(int delay){
		String remoteInfoString = null;
		// A second attempt is made if an IOException occurs
		try {
			remoteInfoString = fetchRemoteInfo(delay);
		} catch (IOException e) {
			LoggingFW.log(40000, this, unnamed.G.L("") + e.getClass().getName() +
					unnamed.G.L("") + e.getMessage());
			
			// Retry once
			try {
				remoteInfoString = fetchRemoteInfo(delay);
			} catch (IOException e1) {
				LoggingFW.log(40000, this, unnamed.G.L("") + e.getClass().getName() +
						unnamed.G.L("") + e1.getMessage());
			}
		}
		
		return remoteInfoString;
	}


	
	/**
	 ** Fetches remote info via HTTP and returns them. The caller is responsible for parsing the values
	 * 
	 * @return
	 */
	private String fetchRemoteInfo(int delay) throws IOException  {
		LicenseManager lm = new LicenseManager();
		String requestURL = AppConfig.getInstance().getStringValue("");
		String codebase = LabelProvider.getInstance().getLabel(1, false);
		
		// Nothing is fetched when the third argument of the stored value is positive
		if (Integer.parseInt((new CommandLine(requestURL, "")).getArgument(3)) > 0) {
			return null;
		}
		
		Map map = new HashMap();
		map.put(unnamed.G.L(""), AppConfig.getInstance().getStringValue(FileUtil.getMessage(unnamed.G.L(""))));
		map.put(unnamed.G.L(""), requestURL);
		map.put(unnamed.G.L(""), lm.getLicenseCount()+ "");
		if (delay > 0) {
			map.put(unnamed.G.L(""), delay + "");
		}
		
		String remoteInfoString = FileUtil.postRequest(codebase, map, 10000);
		return remoteInfoString;
	}
	
	/**
	 ** Fetches remote time via HTTP and returns the timestamp
	 * 
	 * @return
	 */
	private long fetchRemoteTime(int delay){
		long sampleTimeStamp = 0;

		String remoteInfo = fetchWithRetry(delay);
		if (remoteInfo == null) {
			return -2;
		}
		
		ConfigFile configFile = new ConfigFile(remoteInfo);
		String responseCode = configFile.getValue(unnamed.G.L(""));
		
		loadStoredBuildNumber(configFile);
		try {
			sampleTimeStamp = Long.parseLong(configFile.getValue(unnamed.G.L(""))); 
		} catch (Exception e){
			return -1;
		}

		// Was response valid or invalid ?
		if (responseCode.equalsIgnoreCase(unnamed.G.L(""))) {
			return sampleTimeStamp;
		} else if (responseCode.equalsIgnoreCase(unnamed.G.L(""))) {
			return sampleTimeStamp;
		} else {
			return -1;
		}
	}
	
	/**
	 * Saves a newer build number after sending a notification mail about it
	 */
	protected void saveNewBuildNumber() {
		
		// get build number and set subject line
		int buildNumber = VersionManager.getInstance().getNewBuildNumber();
		if (buildNumber < 10 ) {
			// No newer build number was retrieved
			LoggingFW.log(30000, this, unnamed.G.L(""));
			return;
		}
		String subject = unnamed.G.L("") + buildNumber;
		
		// what is the current date ?
		StringBuffer body = new StringBuffer();
		String nl = "\r\n";
		appendHeader(body, nl);
		
		// Tell them current build and the latest build
		body.append(unnamed.G.L(""))
			.append(VersionManager.getInstance().getBuildNumber())
			.append(unnamed.G.L(""))
			.append(buildNumber).append(nl).append(nl);
		body.append(unnamed.G.L("")).append(nl);
		body.append(unnamed.G.L("")).append(nl);
		// Info
		body.append(unnamed.G.L("")).append(nl);
		body.append(unnamed.G.L("")).append(nl).append(nl);
		// Signature
		body.append(unnamed.G.L(""));
		
		
		// send notification
		if (NotificationMailer.getInstance().sendMail(subject, body.toString())) {
			// save it in configuration file
			try {
				if (!AppConfig.getInstance().setConfigValue(unnamed.G.L(""), buildNumber + "")) {
					AppConfig.getInstance().addConfigValue(unnamed.G.L(""), buildNumber + "", (short) 2);
				}
				AppConfig.getInstance().saveConfig();
			} catch (InvalidInputException e) {
				LoggingFW.log(40000, this, e.getMessage());
			}
		}
		
	}

	/**
	 * Sets lastFetchTime to 0
	 */
	public void resetLastFetch ( ) {
		lastFetchTime = 0;
	}

	/**
	 * Returns instance of UpdateChecker
	 * 
	 * @return
	 */
	public static UpdateChecker getInstance(){
		if (instance == null) {
			instance = new UpdateChecker();
		}
		return instance;
	}

	/**
	 * Returns current timestamp from Update Checker
	 * 
	 * @return
	 */
	public long getLicenseTime() {
		LicenseManager lf = new LicenseManager();
		
		// Remote values are not fetched for these license types
		if (lf.getLicenseType() < 2){
			return 1000; 
		}
		
		// is backup already active ?
		if (BackupScheduler.getInstance().getLicenseState() == 1){
			return 1000; 
		}
		
		// Have we already hit it ?
		if (lf.isExpired()){
			return lf.getExpiryDate().getTime();
		}

		// When was last time you "fetched" the data ?
		if (lastFetchTime < System.currentTimeMillis() - 1000l*60*60*24) {
			remoteTimestamp = fetchRemoteTime(0);
			lastFetchTime = System.currentTimeMillis();
		}
		return remoteTimestamp;
		 
		
	}

}
