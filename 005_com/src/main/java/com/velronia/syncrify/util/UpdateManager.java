package com.velronia.syncrify.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.NetAddresses;
import com.velronia.commons.util.config.ConfigurationAdapter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.util.EndOfDayTask;
import com.velronia.sradef.util.VersionManager;
import com.velronia.syncrify.backup.BackupManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

/**
 * Checks for new Versions, sends notifications to Administrators.
 * <ul>
 * 	<li>Checks for a new version</li>
 *  <li>If a new version is available, it notifies the admin via email</li>
 * </ul>
 */

public class UpdateManager implements EndOfDayTask {
	
	private long lastCheckTime;
	private static UpdateManager instance = null;
	private int storedBuildNumber = -1;
	private long expiryDate;
	private long lastFetchTime = 0;

	private void appendLines(StringBuffer sbMessage, String CRLF) {
		sbMessage.append(StringDecoder.decode("")).append(CRLF);
		sbMessage.append(StringDecoder.decode("")).append(NetAddresses.getLocalIp()).append(StringDecoder.decode("")).append(CRLF);
		sbMessage.append(StringDecoder.decode("")).append(CRLF);
		sbMessage.append(CRLF);
	}
	

	/**
	 * Forces the expiry time to be fetched again on the next call
	 */
	public void resetLastFetch () {
		this.lastFetchTime = 0;
	}
	@Override
	public String getEodTaskName() {
		return StringDecoder.decode("");
	}
	
	/**
	 * When an older stored build number is known, warns the administrator by email that the running build
	 * expires 10 days after it was first noticed, and shuts the application down once that time has passed.
	 * Does not do anything if the last check was done at some time less than 11 hours from system time
	 *  
	 */
	private void enforceExpiry() {
		File localBuildExpiration;
		
		long currentBuild = VersionManager.getInstance().getBuildNumber();
		
		// Do nothing if initialized to default value or already on the newer version
		if (storedBuildNumber < 400 || storedBuildNumber >=currentBuild) {
			return;
		}
		
		
		// Run at most once every 11 hours
		if (lastCheckTime > System.currentTimeMillis()  - 11 * 60 * 60 * 1000) {
			return;
		}

		// Skip if the marker file exists
		if (new File(StringDecoder.decode("")).exists()) {
			return;
		}
		
		lastCheckTime = System.currentTimeMillis();
		
		
		long expiry = 0;

		localBuildExpiration = new File (StaticConfig.getInstance().getConfigFolder() + StringDecoder.decode("") + storedBuildNumber + StringDecoder.decode("")); 
		
		// The running build expires 10 days after its marker file was written
		if (localBuildExpiration.exists()) {
			expiry = localBuildExpiration.lastModified() + 10L * 24L * 60L * 60L * 1000L;
		} else {
			// First time: create the marker file
			expiry = System.currentTimeMillis() + 10L * 24L * 60L * 60L * 1000L;
			CommonUtil.writeFile(localBuildExpiration, "" + expiry);
		}
		
		// Past the expiration time: shut down the application
		if (expiry < System.currentTimeMillis()) {
			LoggingFW.log(40000, this, StringDecoder.decode(StringDecoder.decode("")));
			System.exit(10);
			return;
			
		}
		
		String to = StringDecoder.decode(StringDecoder.decode(""));

		StringBuffer sbMessage = new StringBuffer();
		appendLines(sbMessage, "\r\n");
		
		String htmlMessage;
		try {
			htmlMessage = CommonUtil.fetchUrl(StringDecoder.decode(StringDecoder.decode("")));
		} catch (VelroniaException se) {
			htmlMessage = StringDecoder.decode("");
		}

		Hashtable<String, String> attributes = new Hashtable<String, String>();
		attributes.put(StringDecoder.decode(""), CommonUtil.formatDate(expiryDate));
		attributes.put(StringDecoder.decode(""), "" + storedBuildNumber);
		attributes.put (StringDecoder.decode(""), "" + VersionManager.getInstance().getBuildNumber());
		attributes.put (StringDecoder.decode(""), CommonUtil.formatDate(expiry));
		
		sbMessage.append(CommonUtil.substitute(htmlMessage,  attributes, StringDecoder.decode("")));
		ThrottledAlertSender.getInstance().sendMail(to,  sbMessage.toString());
	}
	
	/**
	 * Returns the expiration date of Syncrify. The value is fetched from the server at most once a day.
	 * @return the expiration time in milliseconds after epoch
	 */
	public long getExpiryTime () {
        long expiry = 0;

        LicenseManager lManager = new LicenseManager();
        if (lManager.getLicenseType() < 2) {
        	return 1000L;
        }
        if (BackupManager.getInstance().getLicenseState() == 1) {
        	return 1000L;
        }

        if (lManager.isExpired() ) {
        	return lManager.getExpiryDate().getTime();
        }
        
        // Check with the server every 24 hours
        if (lastFetchTime < System.currentTimeMillis() - 86400000) {
        	expiryDate = fetchExpiryFromServer(0);
        	lastFetchTime = System.currentTimeMillis();
        }
        expiry = expiryDate;

		return expiry;
	}
	
	
	/**
	 * Returns the locally stored build number. 
	 * @return Build number from disk, prior to a new version update
	 */
	public int getStoredBuildNumber () {
		return this.storedBuildNumber;
	}
	
	
	/*
	 * Starts a background thread to handle:
	 *   a) Downloading timestamp for the Trial Expiry time
	 *   b) Checking for any new versions of the Syncrify
	 *   c) Check to see if you have exceeded the trial period
	 */
	private void startBackgroundCheck() {
        Runnable r = new Runnable() {
            public void run() {
            	getExpiryTime();
                try {
                    boolean newBuild = VersionManager.getInstance().checkForNewVersion();
                    
                    // Report a new build only once
                    if (newBuild && AppConfig.getInstance().getIntValue(StringDecoder.decode(""), 0) >= 0 && AppConfig.getInstance().getIntValue(StringDecoder.decode(""), 0) < VersionManager.getInstance().getNewBuildNumber()) {
                    	reportNewBuild();
                    }
                    
                    enforceExpiry();
                    
                } catch (Throwable e) {
                	// Failures of the background check are ignored
                }
            }
        };

        Thread t = new Thread(r);
        t.start();
	}

	/**
	 * Checks to see if Syncrify is almost expiring.<br>
	 * <b>Notice</b>
	 * <i>This method should be queried in the background since it does a lot of work and may slow you down
	 * @param checkForSoon if true, returns true if the expiry date is less than 15 days away from now (before or after), else it returns true
	 * if Syncrify has expired
	 * @return true if Syncrify trial version has expired. False, if it is still valid or 
	 * if the application is licensed or if the application could not be licensed
	 */
	public boolean isNearExpiry(boolean checkForSoon) {
		long expiry = getExpiryTime();
		
		// Expiry is initialized to 0. If it is not set, then something went wrong in the background
		// thread. The other options is -2 (no internet connectivity) and -1 (Something happened 
		// during parsing)
		if (expiry <= 1000) {
			return false;
		}
		long now = System.currentTimeMillis();
		
		if (checkForSoon) {
			if (expiry >= 15L * 24L * 60L * 60L * 1000L + now ||  expiry <= now - 15L * 24L * 60L * 60L * 1000L ) {
				return false;
			} else {
				return true;
			}
		} else {
			if (expiry < now) {
				return true;
			}
		}
		return false;
		
	}
	
	@Override
	public void runEndOfDayTask() {
		startBackgroundCheck();
		
	}
	
	/**
	 * Uses pricing details stored on the server and utilizes that to store values in the request attributes.
	 * @param request Request to which attributes would be added
	 * @param numClients Used to query remote configuration server
	 */
	public void setPricingAttributes(HttpServletRequest request, int numClients) {
		String strConfig = fetchRemoteConfig(numClients);
		
		if (strConfig == null) {
			return;
		}

		ConfigurationAdapter xmlConfig = new ConfigurationAdapter (strConfig);
        
		String strStatus = xmlConfig.getValueOrEmpty(StringDecoder.decode(""));
		
		parseStoredBuild(xmlConfig);
		float base = 0;
		float off  = 0;
		try {
			base = Float.parseFloat(xmlConfig.getValueOrEmpty(StringDecoder.decode("")));
		} catch (NumberFormatException nfe) {
			// Missing or malformed base price counts as 0
			base = 0;
		}
		try {
			if (!strStatus.equalsIgnoreCase(StringDecoder.decode(""))) {
				off = Float.parseFloat(xmlConfig.getValueOrEmpty(StringDecoder.decode("")));
			}

			if (off > 0) {
				base = base - (base * off / 100);
			}
		} catch (NumberFormatException neverHappens) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + xmlConfig.getValueOrEmpty(StringDecoder.decode("")));	
		}
		
		// get pricing details from config
		request.setAttribute(StringDecoder.decode(""), CommonUtil.formatDecimal(base));
		request.setAttribute("", AppConfig.getInstance().getStringValue(""));
		request.setAttribute(StringDecoder.decode(""), xmlConfig.getValueOrEmpty(StringDecoder.decode("")));
		request.setAttribute("", AppConfig.getInstance().getStringValue(""));
		
		if (strStatus.equalsIgnoreCase(StringDecoder.decode(""))) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		} else if (strStatus.equalsIgnoreCase(StringDecoder.decode(""))) {
			request.setAttribute(StringDecoder.decode(""), "");
		} else {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		
	}


	/**
	 * Returns the single shared instance.
	 * @return
	 */
	public static UpdateManager getInstance() {
		if (instance == null) {
			instance = new UpdateManager();
		}
		return instance;
	}
	
	/*
	 * @see #getExpiryTime()
	 */
	public long refreshExpiryTime(boolean force) {
		if (force) {
			lastFetchTime = 0;
		}
		return getExpiryTime();
	}
	
	/**
	 * Note that this method parses the returned XML config and it updates {@link #storedBuildNumber}.
	 * @param numClients The expiry time is affected by the number of clients
	* @return the expiry in milliseconds after epoch.<br>
	* -1 if the expiry date could not be parsed or the status does not provide one<br>
	* -2 if it was not able to connect to the remote configuration server
	 */
	private long fetchExpiryFromServer (int numClients) {
		long retVal = -1;
		
		String response = fetchRemoteConfig(numClients);
		
		// Remote configuration server was not accessible
		if (response == null) {
			return -2;
		}

		ConfigurationAdapter xmlConfig = new ConfigurationAdapter (response);

		String strStatus = xmlConfig.getValueOrEmpty(StringDecoder.decode(""));
		
		parseStoredBuild(xmlConfig);
		
		try {
			retVal = Long.parseLong(xmlConfig.getValueOrEmpty(StringDecoder.decode("")));
		} catch (Exception e) {
			return -1;
		}
		
		if (strStatus.equalsIgnoreCase(StringDecoder.decode(""))) {
			return retVal;
		} else if (strStatus.equalsIgnoreCase(StringDecoder.decode(""))) {
			return retVal;
		} 

		
		return -1;
	}
	
	/*
	 * Parses the stored build number and populates {@link #storedBuildNumber}
	 * @param xmlConfig
	 */
	private void parseStoredBuild(ConfigurationAdapter xmlConfig) {
		String storedBuild = xmlConfig.getValueOrEmpty (StringDecoder.decode(""));
		String applicationId = xmlConfig.getValueOrEmpty(StringDecoder.decode(""));
		storedBuildNumber = -1;
		
		if (applicationId.equals(StringDecoder.decode("")) && CommonUtil.isNumeric(storedBuild)) {
				try {
					int tmp = Integer.parseInt(storedBuild);
					if (tmp > 400 && tmp < VersionManager.getInstance().getBuildNumber()) {
						storedBuildNumber = tmp;
					} 
				} catch (NumberFormatException neverHappens) {
					return;
				}
		} 
	}
	
	private UpdateManager () {
		startBackgroundCheck();
	}
	
	
	/**
	 * Returns the Remote Config XML file, retrying once after an I/O error.
	 *  @return String containing XML config, or null if it could not be fetched
	 */
	private String fetchRemoteConfig (int numClients) {
		String response = null;
		
		try {
			response = requestRemoteConfig(numClients);
		} catch (IOException ioe) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + ioe.getClass().getName() + StringDecoder.decode("") + ioe.getMessage());
			try {
				response = requestRemoteConfig(numClients);
			} catch (IOException ioe2) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + ioe.getClass().getName() + StringDecoder.decode("") + ioe2.getMessage());
			}
		}
		
		return response;
	}
	


	private String requestRemoteConfig(int numClients) throws IOException {
		LicenseManager lm = new LicenseManager();
	    String tenDigitKey = AppConfig.getInstance().getStringValue("");
	    String svcProvData = MessageFactory.getInstance().buildMessage(1, false);
		
		Map <String, String> vars = new HashMap <String, String>();
		 
	    int minor = Integer.parseInt(new TokenHolder(tenDigitKey, "").getField(3));
	    if (minor > 0) {
	    	return null;
	    }

	    // Request parameters for the remote configuration server
	    vars.put(StringDecoder.decode(""), AppConfig.getInstance().getStringValue(StringDecoder.decode(StringDecoder.decode(""))));
	    vars.put(StringDecoder.decode(""), tenDigitKey);
	    vars.put(StringDecoder.decode(""), "" + lm.getMaxClients());    
	    
	    if (numClients > 0) {
	    	vars.put(StringDecoder.decode(""), "" + numClients);
	    }
	    
	    return CommonUtil.postToUrl(svcProvData, vars, 10000);
	}

	protected void reportNewBuild() {
		int newBuildNumber = VersionManager.getInstance().getNewBuildNumber();

		if (newBuildNumber < 10) {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			return;
		}

		String to = StringDecoder.decode("") + newBuildNumber;
		StringBuffer sbMessage = new StringBuffer();
		final String CRLF = "\r\n";
		appendLines(sbMessage, CRLF);
		
		sbMessage.append(StringDecoder.decode("")).append(VersionManager.getInstance().getBuildNumber()).append(StringDecoder.decode("")).append(newBuildNumber).append(CRLF).append(CRLF);
		sbMessage.append(StringDecoder.decode("")).append(CRLF);
		
		
		sbMessage.append(StringDecoder.decode("")).append(CRLF);
		sbMessage.append(StringDecoder.decode("")).append(CRLF);
		sbMessage.append(StringDecoder.decode("")).append(CRLF).append(CRLF);
		sbMessage.append(StringDecoder.decode(""));
		

		// Remember the reported build so it is not reported again
		if (ThrottledAlertSender.getInstance().sendMail(to, sbMessage.toString())) {
			try {
				if (!AppConfig.getInstance().setConfigValue(StringDecoder.decode(""), "" + newBuildNumber)) {
					AppConfig.getInstance().addConfigValue(StringDecoder.decode(""), "" + newBuildNumber, (short) 2);
				}
				AppConfig.getInstance().saveConfig();
			} catch (InvalidInputException neverHappens) {
				LoggingFW.log(40000, this, neverHappens.getMessage());	
			}
			
		}
	}
}
