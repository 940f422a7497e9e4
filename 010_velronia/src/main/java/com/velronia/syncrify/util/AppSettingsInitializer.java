package com.velronia.syncrify.util;

import com.velronia.commons.util.CommonUtil;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.util.SubscriberConfig;
import com.velronia.sradef.util.VersionManager;

/**
 * <p>Initializes the subscriber settings from the version and application configuration</p>
 * 
 * 
 */
public class AppSettingsInitializer  {

	/**
	 * Simply sets up all the settings (edition, product code, license key and revision)
	 */
	public AppSettingsInitializer() {

		SubscriberConfig.getInstance().setEdition(1);
		SubscriberConfig.getInstance().setProductCode(VersionManager.getInstance().getBuildNumber()) ;
		
		// Set License Key
		SubscriberConfig.getInstance().setLicenseKey(AppConfig.getInstance().getStringValue(CommonUtil.normalize(unnamed.G.L(""))));
		
		// Set revision parameter 
		SubscriberConfig.getInstance().setRevision(AppConfig.getInstance().getIntValue(unnamed.G.L(""), 0));
	}
}
