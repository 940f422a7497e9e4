/*
 * Supplies the Syncrify-specific hooks that LetsEncryptHandler calls: fixed pfx file names, the
 * product name, a breadcrumb, admin email through AdminNotifier, and a restart request gated by
 * the autoRestart setting.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.handler.LetsEncryptHandler;
import com.velronia.sradef.util.BreadcrumbHolder;
import com.velronia.sradef.util.ShutdownManager;
import com.velronia.syncrify.util.AdminNotifier;

import unnamed.StringDecoder;

public class SyncrifyLetsEncrypt extends LetsEncryptHandler {

	/**
	 * Both paths are bare file names with no folder, and the temporary name is the final name plus
	 * ".new".
	 */
	private static final String 
		pfxFilePath = "letenc.pfx",
		pfxFilePathTemp = "letenc.pfx.new";
	
	@Override
	protected String getPfxFilePath() {
		return pfxFilePath;
	}	

	@Override
	protected int sendEmail(String subject, String mailTo, String content) {
		int rc; 
		// System info is put before the content, so every mail body starts with it; the notifier's
		// code is returned unchanged, and code 3 is also logged at level 40000.
		rc = 
			new AdminNotifier().trySendToAdmin( 
					subject, 
					mailTo, 
					AdminNotifier.getSystemInfo() + content
					);
		if(rc == 3) {
			LoggingFW.log(
					40000, 
					this, 
					StringDecoder.decode("") 
					);
		}
		
		return rc;
	}


	@Override
	protected void childHandler() {
		addBreadcrum( 
				new BreadcrumbHolder( 
						StringDecoder.decode(""), 
						StringDecoder.decode(""),
						StringDecoder.decode("") 
						),
				StringDecoder.decode("") 
				);
	}

	/**
	 * Path where the temporary pfx certificate is created.
	 */
	@Override
	protected String getPfxFilePathTemp() {
		return pfxFilePathTemp;
	}	

	@Override
	protected String getProductName() {
		return "Syncrify";
	}

	/**
	 * Schedules a restart if automatic restart is enabled
	 */
	@Override
	protected void restartProcess() {
		// When autoRestart is false, nothing is logged or requested; otherwise the log entry is
		// written before ShutdownManager is asked to restart.
		if(AppConfig.getInstance().getBooleanValue( "autoRestart" ))	{
			LoggingFW.log( 
					20000, 
					this, 
					StringDecoder.decode("") 
					);
			ShutdownManager.getInstance().requestRestart("");
		}
	}

}
