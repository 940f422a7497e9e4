package com.velronia.sradef.util;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

/**
 * <p/>Loads skin properties such as site name and e-mail addresses from the 
 * skin.dat file in the configuration folder.
 */
public final class SkinSettings {

	private String hostDomainName; 	
	private Properties skinProperties;
	private static SkinSettings instance = null;

	/**
	 * Builds the instance on first call only, so skin.dat is read once and later edits to the file
	 * are not seen by this instance.
	 */
	public static SkinSettings getInstance() {		
		if (instance == null)
			instance = new SkinSettings();
		return instance;
	}

	
	private SkinSettings () {
		// The folder and file name are joined by plain concatenation, so getConfigFolder() must
		// end with a path separator for the file to be found inside that folder.
		File skinFile =  new File(StaticConfig.getInstance().getConfigFolder() + "skin.dat"); 
		skinProperties = new Properties();
		// When the file is missing, the properties stay empty, getProperty returns "" for every
		// key, and hostDomainName stays null.
		if (skinFile.exists()) {

			try {
				FileReader fr = new FileReader(skinFile);
				skinProperties.load(fr);
			} catch (IOException ex) {
				// A read error is logged and construction goes on with whatever keys were loaded
				// before the error.
				LoggingFW.log(40000, this, ex.getMessage(), ex);
			}
			
			skinProperties.getProperty("address1", ""); 
			skinProperties.getProperty("address2", ""); 
			skinProperties.getProperty("city", ""); 
			skinProperties.getProperty("companyCopyright", ""); 
			skinProperties.getProperty("companyName", ""); 
			skinProperties.getProperty("companyUrl", ""); 
			skinProperties.getProperty("country", ""); 
			skinProperties.getProperty("emailSales", ""); 
			skinProperties.getProperty("emailSupport", ""); 
			skinProperties.getProperty("fax", ""); 
			// Returns "" when the key is absent from an existing file, unlike the null left when
			// the file is missing.
			hostDomainName = skinProperties.getProperty("hostDomainName", "");
			skinProperties.getProperty("hostSiteName", ""); 
			skinProperties.getProperty("hostSiteSlogan", ""); 
			skinProperties.getProperty("phoneGeneral", ""); 
			skinProperties.getProperty("phoneSales", ""); 
			skinProperties.getProperty("phoneSupport", ""); 
			skinProperties.getProperty("state", ""); 
			skinProperties.getProperty("webUrl", "");
			skinProperties.getProperty("zip", "");
			
		} else {
			LoggingFW.log(40000, this, "Skin.dat file NOT found.");
		}
	}

	
	/**
     * Returns the domain name this web site is assigned to.
	 * @return   domain name this web site is assigned to.
	 */
	public final String getHostDomainName() {
		return hostDomainName;
	}

	
	/**
     * Gets the value of the property identified by the key. If no such property 
     * exists, an empty string is returned.
     * @param key The key of the property to return the value for. 
	 * @return Returns the value of the property identified by the key. If no such 
     * property exists, an empty string is returned.
	 */
	public final String getProperty(String key) {
		return skinProperties.getProperty(key, "");
	}
}
