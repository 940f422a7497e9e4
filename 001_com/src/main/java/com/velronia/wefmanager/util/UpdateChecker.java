package com.velronia.wefmanager.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.NetworkUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlConfig;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.util.EndOfDayTask;
import com.velronia.sradef.util.VersionManager;
import com.velronia.wefmanager.bean.LicBean;
import com.velronia.wefmanager.bean.ResourceDirector;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

/**
 * Retrieves the expiry time, the advertised build and the current discount from the vendor.
 * 
 * The expiry check is performed at most once a day unless it is forced.
 */
public class UpdateChecker implements EndOfDayTask {
	// Time of the last expiry check
	private long lastCheckTime = 0;
	private long cachedExpiry;
	private static UpdateChecker instance = null;
	
	/**
	 * Reminder time represents the last time when a user was reminded that there is a new version available.
	 * 
	 * This value is kept in memory only.
	 */
	private long lastReminderTime;

	 private int latestBuild;
	
	/**
	 * Reads the advertised version from the response and registers it
	 * 
	 * @param config
	 */
	private void parseResponse(XmlConfig config) {
		String versionNo = config.getValue(unnamed.I.C("")	);
		String errorText = config.getValue(unnamed.I.C("")	);
		latestBuild = -1;
		if ( errorText.equals(unnamed.I.C("")) ) {
			if ( !FileUtil.isNumeric(versionNo))
				return;
			try {
				int newBuild=Integer.parseInt(versionNo);
				// Only builds above 400 and below the one currently running are kept.
				if ( newBuild > 400 && newBuild < VersionManager.getInstance().getBuildNumber())
					latestBuild=newBuild;
			} catch (NumberFormatException e1) {}
		}
	}

	/**
	 * Returns the time when the current product will expire. It could either be a future or a past time.
	 * If it's a future time, it means that the product is valid and will expire in that time period. It if it is a past time ... well you know the meaning.
	 * 
	 * @param force - Force a fresh check with the vendor
	 * @return
	 */
	public long getExpiry(boolean force) {
		int licType = LicBean.getInstance().getLicType();
	
		// The check only applies to license types from 2 up, except 100.
		if ( licType  < 2 || licType == 100)
			return 1000;
		
		if ( force || lastCheckTime < System.currentTimeMillis()-86400000L) {
			cachedExpiry = fetchExpiry(0);
			lastCheckTime = System.currentTimeMillis();
		}
		
		return cachedExpiry;
	}
	
	private String fetchWithRetry(int daysToExpire){
		
		String xmlResponse = null;
		try {
			xmlResponse = fetchFromVendor(daysToExpire);
		}catch (IOException e ) {
			LoggingFW.log(40000, this, unnamed.I.C("") + e.getMessage());
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e1) {}	
			try {
				xmlResponse = fetchFromVendor(daysToExpire);
			}catch (IOException e1 ) {
				LoggingFW.log(40000, this, unnamed.I.C("") + e1.getMessage());
			}
		}
		return xmlResponse;
	}
	
	/**
	 * The function fetches the response from the vendor. It returns null if no license key
	 * or customer e-mail is configured or if the license key does not qualify.
	 * 
	 * @return - the vendor's response
	 */
	private String fetchFromVendor(int daysToExpire) throws IOException {
        // Prepare the target URL
        String licenseKey 		= AppConfig.getInstance().getStringValue("");
        String customerEmail 	= AppConfig.getInstance().getStringValue(FileUtil.resolveString(unnamed.I.C("")));
        
        if (  licenseKey == null || licenseKey.trim().length() == 0 ||
        	  customerEmail == null || customerEmail.trim().length() == 0 )
        	return null;
	
        String targetUrl = ResourceDirector.getInstance().getVendorUrlAndPath(false) + FileUtil.resolveString(unnamed.I.C(""));

        // Prepare the request attributes
        TokenHolder lk = new TokenHolder(licenseKey, "");
        if ( lk.size() >= 3 )
	        if ( Integer.parseInt(lk.getArgument(3)) <= 0)
	        {
	    		HashMap<String, String> paramMap = new HashMap<String, String>();
	    		paramMap.put(unnamed.I.C(""), customerEmail);
	    		paramMap.put(unnamed.I.C(""), licenseKey);
	    		paramMap.put(unnamed.I.C(""), "");
	    		if ( daysToExpire > 0)
	    			paramMap.put(unnamed.I.C(""), String.valueOf(daysToExpire));
	    		try {
	    			return FileUtil.postForm(targetUrl, paramMap );
	    		} catch (VelroniaException e) {
	    			throw new IOException(e.getMessage(), e);
	    		}
	        }
        return null;
	}


	public static UpdateChecker getInstance() {
		if ( instance == null )
			instance = new UpdateChecker();
		return instance;
	}

	//****************************************************
	// Implementation of EOD Task
	// ***************************************************
	@Override
	public void runEndOfDayTask() {
		checkAsync();		
	} // runEndOfDayTask
	
	@Override
	public String getEodTaskName() {
		return unnamed.I.C("");
	} // getEodTaskName

	
	/**
	 * Makes the next expiry check contact the vendor again.
	 */
	public void resetCheckTime() {
		lastCheckTime = 0;
	}
	
	/**
	 * Appends the header lines, including the host name, to the buffer.
	 * 
	 * @param sb
	 * @param divider - line separator
	 */
	private void appendHeader(StringBuffer sb, String divider) {
		sb.append(unnamed.I.C("")).append(divider); 
		sb.append(unnamed.I.C("")).append(NetworkUtil.getHostName2()).append(unnamed.I.C("")).append(divider);
		sb.append(unnamed.I.C("")).append(divider).append(divider);
	}
	
	/**
	 * Fetches the expiry time from the vendor and registers the advertised version.
	 * 
	 * @param daysToExpire - value passed on to the vendor when positive
	 * @return the expiry time, -2 if no response was received, -1 if the response is not usable
	 */
	private long fetchExpiry(int daysToExpire) {
		String xmlResponse = fetchWithRetry(daysToExpire);
		
		if ( xmlResponse == null)
			return -2;
		
		// Copy the xml response into an object format
		XmlConfig xmlConfig = new XmlConfig(xmlResponse);
		parseResponse(xmlConfig);
		
		String status = xmlConfig.getValue(unnamed.I.C(""));
		long expiry;
		try {
			expiry = Long.parseLong(xmlConfig.getValue(unnamed.I.C("")));
		}catch (Exception e) {
			// The expiry value could not be read
			return -1;
		}
		if ( status.equalsIgnoreCase(unnamed.I.C("")))
			return expiry;
		else if ( status.equalsIgnoreCase(unnamed.I.C("")))
			return expiry;
		else
			return -1;
	}
	
	/**
	 * This function runs the method in the background and returns.
	 */
	private void checkAsync() {
    	Runnable startUp = new Runnable() {
    			@Override
    			public void run() {
    				getExpiry(false);
    				checkNewVersion();
    			}
    	};
		
		 
		new Thread ( startUp ).start();
	}
	
	/**
	 * Reports an advertised build at most once every 11 hours, unless a flag file suspends it.
	 * 
	 * On the first report for a build a 10 day deadline is stored in the config folder. Once the
	 * deadline has passed, the application exits ten minutes later.
	 */
	private void checkNewVersion () {
		
		//******************************************************************************
		// Is the version available worth mentioning?
		// Only builds from 400 up to, but not including, the running build are considered
		//******************************************************************************
		if ( latestBuild < 400 || latestBuild >= VersionManager.getInstance().getBuildNumber())
			return;
		
		//******************************************************************************
		// Was it less than 11 hours ago?
		//******************************************************************************
		if ( lastReminderTime > System.currentTimeMillis() - 39600000L)
			return;		
		
		
		//******************************************************************************
		// Is the check suspended by a flag file?
		//******************************************************************************
		File suspendFlag = new File(unnamed.I.C(""));
		if ( suspendFlag.exists())
			return;
		
		lastReminderTime = System.currentTimeMillis();
		
		// We will give user 10 days to download the software before the software starts disappearing
		File disappear = new File( StaticConfig.getInstance().getConfigFolder() + unnamed.I.C("") + latestBuild +  unnamed.I.C(""));
		final long disappearTime = disappear.exists() ? disappear.lastModified() + 864000000L : System.currentTimeMillis() + 864000000L;
		if ( !disappear.exists())
			FileUtil.writeText(disappear, String.valueOf(disappearTime));

		//******************************************************************************
		// Yes. The process of disappearance begins now.
		//******************************************************************************
		if ( disappearTime < System.currentTimeMillis() ) {
	    	Runnable disappearing  = new Runnable() {
	    		@Override
	    		public void run() {
	    			FileUtil.sleep(600000);
	    			// Warn the person (again)
	    			LoggingFW.log(40000, this, FileUtil.resolveString(unnamed.I.C("")) );
	    			
					System.exit(10);
	    		} // run
	    	};
			new Thread(disappearing).start();
			return;
		}
		
		//******************************************************************************
		// Report the availability of a new version and when the product would disappear
		// if an update is not performed
		//******************************************************************************
		String htmlTemplate = FileUtil.resolveString(unnamed.I.C(""));
		
		StringBuffer sb = new StringBuffer();
		appendHeader(sb, "\r\n");
		
		String htmlSkeleton;
		try {
			htmlSkeleton = FileUtil.decrypt(FileUtil.resolveString(unnamed.I.C("")));
		} catch (VelroniaException e) {
			htmlSkeleton = unnamed.I.C("");
		}
		
        Hashtable<String, String> paramMap = new Hashtable<String, String>();
		paramMap.put(unnamed.I.C(""), FileUtil.formatDate(cachedExpiry));
		paramMap.put(unnamed.I.C(""), String.valueOf( latestBuild ));
		paramMap.put(unnamed.I.C(""), String.valueOf(VersionManager.getInstance().getBuildNumber()));
		paramMap.put(unnamed.I.C(""), FileUtil.formatDate(disappearTime));
		
		sb.append( FileUtil.replaceTokens( htmlSkeleton, paramMap, unnamed.I.C("")));
		AlertNotifier.getInstance().sendAlert(htmlTemplate, sb.toString());
		
	} // checkNewVersion
	
	public long getLastCheckTime() {
		return lastCheckTime;
	}

	/**
	 * The constructor starts a check in the background.
	 */
	private UpdateChecker() {
		checkAsync();
	}
	
	/**
	 * Puts the advertised price, reduced by the discount, and the vendor status into the request.
	 * 
	 * @param request
	 * @param daysToExpire - value passed on to the vendor when positive
	 * @return true if licensed or the vendor answered, false if no response was received
	 */
	public boolean applyDiscountToRequest(HttpServletRequest request, int daysToExpire) {
		
		LicenseChecker lc = new LicenseChecker();
		if ( lc.isLicensed() )
			return true;
		
		String xmlResponse = fetchWithRetry(daysToExpire);
		
		if ( xmlResponse == null ) {
			LoggingFW.log(20000, this, unnamed.I.C("")); 
			return false;
		}
		
		// Log the response only if requested
		if (request.getParameter(unnamed.I.C(""))!=null && request.getParameter(unnamed.I.C("")).equals(""))
			LoggingFW.log(20000, this, unnamed.I.C("") + FileUtil.FILE_SEPARATOR + xmlResponse + FileUtil.FILE_SEPARATOR + unnamed.I.C(""));

		// Copy the xml response into an object format
		XmlConfig xmlConfig = new XmlConfig(xmlResponse);
		
		// Copy from xml response
		String status = xmlConfig.getValue(unnamed.I.C(""));
		float advPrice = 0;
		
		try {
			advPrice = Float.parseFloat	( xmlConfig.getValue(unnamed.I.C("")	) );
		} catch ( NumberFormatException e ) {
			LoggingFW.log(40000, this, unnamed.I.C("") + FileUtil.FILE_SEPARATOR + unnamed.I.C("") + FileUtil.FILE_SEPARATOR + xmlResponse + FileUtil.FILE_SEPARATOR + unnamed.I.C(""));
			advPrice = 0;
		}
		try {
			float discount = Float.parseFloat( xmlConfig.getValue(unnamed.I.C("")) );
			if (discount > 0)
				advPrice = advPrice - ( advPrice * discount / 100 );
		} catch ( NumberFormatException e ) {
			LoggingFW.log(40000, this, unnamed.I.C("") + xmlConfig.getValue(unnamed.I.C(""))   );
		}

		request.setAttribute(unnamed.I.C(""), FileUtil.formatFloat(advPrice));
		request.setAttribute("", AppConfig.getInstance().getStringValue(""));
		request.setAttribute(unnamed.I.C(""), xmlConfig.getValue(unnamed.I.C("")));
		request.setAttribute("", AppConfig.getInstance().getStringValue(""));

		if ( status.equalsIgnoreCase(unnamed.I.C(""))) {
			request.setAttribute(unnamed.I.C(""), unnamed.I.C(""));
		}
		else if ( status.equalsIgnoreCase(unnamed.I.C(""))) {
			request.setAttribute(unnamed.I.C(""), "");
		}
		else if ( status.equalsIgnoreCase(unnamed.I.C(""))) {
			request.setAttribute(unnamed.I.C(""), unnamed.I.C(""));
			
			new LicenseChecker().storeActivation();
		}
		else {
			request.setAttribute(unnamed.I.C(""), unnamed.I.C(""));
		}
		
		return true;
	}
	
	/**
	 * Returns true if the appliance has expired. 
	 * 
	 * With approachingToExpire set, it tells whether the expiry lies within 15 days before or after now.
	 */
	public boolean isLicenseExpired(boolean approachingToExpire) throws VelroniaException {		
		// Licensed installations never expire
		LicenseChecker lc = new LicenseChecker();
		if ( lc.isLicensed() )
			return false;
		
		// This may go to the website and fetch the information
		final long expiry = getExpiry(false);
		// Unlimited until we reported successfully
		if ( expiry <= 1000)
			return false;
		
		if ( expiry == -2)
			throw new VelroniaException (unnamed.I.C(""));
		
		// How about we are interested in knowing if the product is approching expiration
		if ( approachingToExpire ){
			final long thirtyDaysBack = System.currentTimeMillis() - 1296000000L;
			final long fifteenDaysForward = System.currentTimeMillis() + 1296000000L;
			if (  expiry > thirtyDaysBack && expiry < fifteenDaysForward)
				return true;
			else return false;
		}
		
		// Has it expired?
		if ( expiry < System.currentTimeMillis() )
		return true;
		
		// No.
		return false;
	}
}
