package com.velronia.wefmanager.handler;

import com.velronia.commons.util.FileUtils;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;

import java.io.File;
import java.io.IOException;

import unnamed.StringDecoder;

public class FileNotFound extends BaseRequestHandler
{

	@Override
	public boolean handle()
	{
		// Let's check if the custom message file exists, if it does then read it and display it
		File customMessage = new File(StaticConfig.getInstance().getConfigFolder() + StringDecoder.decode(""));
		String messageContent = null;
		if ( customMessage.exists())
		{
			try
			{
	            messageContent = FileUtils.readFile(customMessage);
			}
			catch ( IOException e )
			{
				// Fall back to the default message below
			}
		}

		if ( messageContent == null)
			messageContent = StringDecoder.decode("");

		request.setAttribute("", messageContent);
		dispatchToJsp(StringDecoder.decode(""));
		return true;
	}

}
