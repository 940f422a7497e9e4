package com.velronia.sradef.handler;

import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.servlet.helper.BaseHandler;

import unnamed.StringDecoder;

/**
 * Saves the current configuration and reports the result.
 */
public class SaveConfig extends BaseHandler
{

	/**
	 * Handle the request
	 */
	@Override
	public boolean handle()
	{
		if( AppConfig.getInstance().saveConfig() )
			displayError( StringDecoder.decode( "" ),
					StringDecoder.decode( "" ) );
		else
			displayError( StringDecoder.decode( "" ),
					StringDecoder.decode( "" ) );

		return true;
	}

}
