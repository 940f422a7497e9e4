/*
 * Plugs the product into the shared Let's Encrypt handler by supplying its certificate file names,
 * product name, breadcrumb, restart step and mail sender. The base class calls these hooks, and
 * this class keeps no state of its own.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.handler.LetsEncryptHandler;
import com.velronia.sradef.util.BreadcrumbHolder;
import com.velronia.sradef.util.ShutdownManager;
import com.velronia.syncrify.util.MailSender;

import unnamed.StringDecoder;

public class SyncrifyLetsEncrypt extends LetsEncryptHandler {

	/**
	 * Plain file names with no folder, returned unchanged by the two path getters.
	 */
	private static final String pfxFileName 	= "letenc.pfx";
	private static final String pfxFileNameTemp = "letenc.pfx.new";

	@Override
	protected String getPfxFilePathTemp() {
		return pfxFileNameTemp;
	}
	@Override
	protected String getPfxFilePath() {
		return pfxFileName;
	}

	@Override
	protected String getProductName() {
		return "Syncrify";
	}

	@Override
	protected void restartProcess() {
		// Shut down only when automatic restart is enabled
		if ( AppConfig.getInstance().getBooleanValue("autoRestart")) {
			LoggingFW.log(20000, this, StringDecoder.decode(""));
			ShutdownManager.getInstance().shutdownWithDelay("");
		}
	}

	@Override
	protected void childHandler() { 
		addBreadcrum( new BreadcrumbHolder(
					StringDecoder.decode(""), 
					StringDecoder.decode(""), 
					StringDecoder.decode("")
				), StringDecoder.decode("")
		); 
	}

	@Override
	protected int sendEmail(String from, String to, String content) {
		MailSender  mailSender  = new MailSender();
		
		// System info is prepended to every message body. A status of 3 is logged at level 40000,
		// and every status, including 3, is returned unchanged to the base class.
		int status = mailSender.sendAdminMailNoThrow(from, to, MailSender.getSystemInfo() + content);
		if ( status == 3) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
		} 
		return status;
	}
	
}
