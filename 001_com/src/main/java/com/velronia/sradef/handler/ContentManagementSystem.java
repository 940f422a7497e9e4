package com.velronia.sradef.handler;

import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.plugin.PluginManager;
import com.velronia.sradef.servlet.helper.ServletHelperBase;
import com.velronia.sradef.util.PageIncludeProcessor;
import com.velronia.sradef.util.RequestMessages;
import com.velronia.sradef.util.SiteManager;

import unnamed.StringDecoder;

/**
 * Content management system main page
 */
public class ContentManagementSystem  extends ServletHelperBase {

	@Override
	public boolean handle() {
		if ( !SiteManager.getInstance().isCurrentSite( request, dbConnection )) {
			PageIncludeProcessor.clearSessionAttributes( request );
		}

		// Flag 0x200 of the worker's feature flags
		if ( !StaticConfig.getInstance().isHostBased() || ( worker.getFeatureFlags() & 0x200 ) != 512 ) {
			request.setAttribute( StringDecoder.decode( "" ) , "" );  // Do not change the right side
		} else {
			request.setAttribute( StringDecoder.decode( "" ) , StringDecoder.decode( "" ) );  // Do not change the right side
		}

		RequestMessages.setRequestMessage( request, StringDecoder.decode( "" ) );
		setSystemInfo();
		request.setAttribute( StringDecoder.decode( "" ), StringDecoder.decode( "" ) );  // Do not change the right side
		dispatchToJsp( StringDecoder.decode( "" ) );  // Do not change the right side
		return true;
	}

	private void setSystemInfo() {
		request.setAttribute( StringDecoder.decode( "" ) , PluginManager.getInstance().getEnabledPlugins()); // Do not change the right side
	}
}
