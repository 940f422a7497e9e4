package com.velronia.syncrify.util;

import com.velronia.commons.util.CommonUtil;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.util.NewsFeedManager;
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

		NewsFeedManager.getInstance().setInterval(1);
		NewsFeedManager.getInstance().setCategory(VersionManager.getInstance().getBuildNumber()) ;
		
		// Set License Key
		NewsFeedManager.getInstance().setSourceName(AppConfig.getInstance().getStringValue(CommonUtil.normalize(unnamed.G.L(""))));
		
		// Set revision parameter 
		NewsFeedManager.getInstance().setSourceId(AppConfig.getInstance().getIntValue(unnamed.G.L(""), 0));
	}
}
