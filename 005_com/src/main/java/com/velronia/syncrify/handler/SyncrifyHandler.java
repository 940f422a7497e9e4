package com.velronia.syncrify.handler;

import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.util.NetAddresses;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.zip.ZipSettings;
import com.velronia.commons.util.CommonUtil;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.sradef.util.VersionManager;
import com.velronia.syncrify.bean.Brander;
import com.velronia.syncrify.util.LicenseManager;
import com.velronia.syncrify.util.AdminNotifier;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;

import unnamed.StringDecoder;

/**
 * Base handler for the pages of Syncrify. It extends the BaseRequestHandler such that 
 * functionality specific to Syncrify is added to the base functionality.
 */
public abstract class SyncrifyHandler extends BaseRequestHandler {

	public static final String CONFIG_CUSTOM_CLIENT_AVAILABLE = "";
	
	public static final int ADMIN_LEVEL = 2;	
	
	/**
	 * Path of the default client file in the config folder
	 */
	public static final String CLIENT_DEFAULT_FILE = 
		StaticConfig.getInstance().getConfigFolder() 
		+ CommonUtil.PATH_SEPARATOR 
		+ StringDecoder.decode(""); 
	
	/**
	 * Dispatches to a warning page if the JVM is not supported.
	 * <p>
	 * @return TRUE if the dispatching was made to JSP and FALSE otherwise
	 */
	protected boolean displayJreUpgradeWarning() {
		if(ZipSettings.isSupportedVendor()) {
			return false;
		}
		
		dispatchToJsp( StringDecoder.decode("") );		
		return true;
	}
	
	/**
	 * Sets the URLs and titles used by the pages as request attributes 
	 */
	public void setPageUrls() {
		if(AppConfig.getInstance().getBooleanValue("")) {
			request.setAttribute(
					StringDecoder.decode(""), 
					StringDecoder.decode("")
					);
		}
		
		int maxClients = new LicenseManager().getMaxClients();
		if(AppConfig.getInstance().getBooleanValue( "" ) || maxClients >= 50) {
			request.setAttribute( 
					StringDecoder.decode(""), 
					StringDecoder.decode("") 
					);
		}
		
		String 
		urlCompanyHomePage 		= Brander.getInstance().getCompanyHome(),
		urlTechSupport 			= Brander.getInstance().getSupportUrl(),
		urlAbout 				= Brander.getInstance().getAboutUrl(),
		urlSearch 				= Brander.getInstance().getSearchUrl(),
		windowTitle 			= Brander.getInstance().getBrowserTitle();		
		if(worker.getAuthorizationLevel() > 0 && (worker.getAuthorizationLevel() & 2) == 2) { // Admin user
			request.setAttribute( 
					StringDecoder.decode(""), 
					StringDecoder.decode("") 
					);
			request.setAttribute( 
					StringDecoder.decode(""), 
					StringDecoder.decode("") 
					);
			request.setAttribute( 
					StringDecoder.decode(""), 
					StringDecoder.decode("") 
					);
			request.setAttribute( 
					StringDecoder.decode(""), 
					Brander.getInstance().getSearchUrl() 
					);
			request.setAttribute( 
					StringDecoder.decode(""), 
					StaticConfig.getInstance().getApplicationTitle()		
						+ StringDecoder.decode("") 
						+ VersionManager.getInstance().getFullVersion() 
					);
		} else {
			if(urlCompanyHomePage == null || urlCompanyHomePage.trim().length() == 0) {
				urlCompanyHomePage = StringDecoder.decode("");
			}
			if(urlTechSupport == null || urlTechSupport.trim().length() == 0) {
				urlTechSupport = StringDecoder.decode("");
			}
			if(urlAbout == null || urlAbout.trim().length() == 0) {
				urlAbout = StringDecoder.decode("");
			}
			if(urlSearch == null || urlSearch.trim().length() == 0) {
				urlSearch = StringDecoder.decode("");
			}
			
			if(windowTitle == null || windowTitle.trim().length() == 0) {
				windowTitle = 
					StaticConfig.getInstance().getApplicationTitle()			
					+ StringDecoder.decode("") 
					+ VersionManager.getInstance().getFullVersion();
			} else {
				windowTitle = windowTitle
					+ StringDecoder.decode("") 
					+ VersionManager.getInstance().getFullVersion();
			}
			
			// If technical support is an email address, add a prefix to it
			if(EmailAddressUtil.isValid(urlTechSupport)) {
				urlTechSupport = StringDecoder.decode("") + urlTechSupport;
			}
	
			request.setAttribute( 
					StringDecoder.decode(""), 
					urlCompanyHomePage 
					);
			request.setAttribute( 
					StringDecoder.decode(""), 
					urlTechSupport 
					);
			request.setAttribute( 
					StringDecoder.decode(""), 
					urlAbout 
					);
			request.setAttribute( 
					StringDecoder.decode(""), 
					urlSearch 
					);
			request.setAttribute( 
					StringDecoder.decode(""), 
					windowTitle 
					);
		}
		
		if(AppConfig.getInstance().getStringValue( 
				StringDecoder.decode(""), "" 
				).equals( 
						StringDecoder.decode("") 
						)) {
			request.setAttribute( 
					StringDecoder.decode(""), 
					""
					);
			
			request.setAttribute( 
					StringDecoder.decode(""), 
					""
					);
		} else {
			String value = StringDecoder.decode("");
			request.setAttribute( 
					StringDecoder.decode(""), 
					value
					);

			
			value = StringDecoder.decode("");
			request.setAttribute( 
					StringDecoder.decode(""), 
					value
					);
		}


		if(worker.getAuthorizationLevel() > 0) {
			if((worker.getAuthorizationLevel() & 2) == 2) {
				request.setAttribute(
						StringDecoder.decode(""), 
						StringDecoder.decode("")
						);
			} else if((worker.getAuthorizationLevel() & 1) == 1) {
				request.setAttribute(
						StringDecoder.decode(""), 
						""
						);
			}
		}		

		
		boolean someFlag 
			= AppConfig.getInstance().getBooleanValue( 
					StringDecoder.decode("")
					);
		if(someFlag == false) {
			request.setAttribute( 
					StringDecoder.decode(""), 
					StringDecoder.decode("")
					);
		} else {
			request.setAttribute( 
					StringDecoder.decode(""), 
					""
					);
		}
	}

	
	/**
	 * Handles the page specific part of the request.
	 */
	protected abstract void dealWithIt() ;

	/**
	 * The feature is available if the time stored in the config lies within the last 
	 * 30 days. Otherwise, for license types up to 1, the admin is dispatched to a JSP 
	 * page and this function returns TRUE.
	 * 
	 * @return TRUE is the feature is not available and FALSE otherwise. 
	 */
	protected boolean isFeatureNotAvailable() {
		int iLicType = new LicenseManager().getLicenseType();
		long 
			lastSubmitTime;
		String lastSubmittedTime;
		
		lastSubmittedTime = AppConfig.getInstance().getStringValue( StringDecoder.decode("") );
		lastSubmitTime = CommonUtil.parseLongOrDefault(
				lastSubmittedTime, 0L
				);
		if(lastSubmitTime > System.currentTimeMillis() - 
				30L * 24 * 60 * 60 * 1000) {
			return false;
		}
		
		if(iLicType <= 1) {
			dispatchToJsp( StringDecoder.decode("") );
			return true;
		} 
		
		return false;
	}

	/**
	 * Send the email message to the admin. The subject is not used.
	 * 
	 * @param theSubject
	 * @param theToText
	 * @param theBody
	 */
	protected void sendEmailToAdmin( 
			String theSubject, 
			String theToText, 
			String theBody 
			) {

		new AdminNotifier().trySendToAdmin( 
				AppConfig.getInstance().getStringValue( 
						"" 
						),
				theToText, 
				theBody 
				);
	}

	@Override
	public boolean handle() {
		setPageUrls();

		// Code specific to the page
		dealWithIt();

		return true;
	}

	/**
	 * Display the home page for the level of the worker. 
	 */
	protected void displayHome() {
		if(worker.getAuthorizationLevel() == 1) {
			dispatchToJsp(StringDecoder.decode(""));
		} else if(worker.getAuthorizationLevel() == 2) {
			dispatchToJsp("");
		} else if(worker.getAuthorizationLevel() == 8) {
			dispatchToJsp(StringDecoder.decode(""));
		}
	}

	/**
	 * Reads the email header template and substitutes the host name in it.
	 * 
	 * @return the email header, or an empty string if the template is missing or 
	 * cannot be read
	 */
	protected String getAutoEmailHeader() {
		String returnValue = "";
		String hostName = "";
		URL templateFile = null;

		templateFile = getClass().getResource( 
				StringDecoder.decode("")
				);
		if(templateFile == null) {
			return returnValue;
		}

		try {
			InputStream stream = templateFile.openStream();
			returnValue = CommonUtil.readStream( 
					stream );
			stream.close();

			// Now substitute the values
			Hashtable<String, String> table 
			= new Hashtable<String, String>();
			hostName = NetAddresses.getHostNameSilently(); 
			table.put( 
					StringDecoder.decode(""), 
					hostName
			);			

			returnValue = CommonUtil.substitute( 
					returnValue, 
					table, 
					StringDecoder.decode("")
					);

			returnValue = 
				returnValue
				+ StringDecoder.decode("");

		} catch (IOException e) {
			LoggingFW.log(40000, this, 
					StringDecoder.decode("") 
					+ e.getMessage());
			returnValue = "";
		}		

		return returnValue ;
	}

}
