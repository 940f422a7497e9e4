/*
 * Supplies product-specific parts to LetsEncryptHandler: the certificate file letenc.pfx and its
 * .new temporary copy, the product name, mail sending through EmailSender, and a restart step.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.handler.LetsEncryptHandler;
import com.velronia.sradef.util.ShutdownManager;
import com.velronia.wefmanager.util.EmailSender;

import unnamed.StringDecoder;

public class SynaManLetsEncrypt extends LetsEncryptHandler {
	

	@Override
	protected int sendEmail(String to, String subject, String message) {
		EmailSender sender = new EmailSender();
		// The footer goes before the message text; the sender's code is returned unchanged, and a
		// code of 3 is also logged.
		int er = sender.sendAdminQuietly( to, subject,  EmailSender.buildFooter()+message );
		if( er == 3){
			LoggingFW.log( 40000, this,  StringDecoder.decode(""));
		}
		return er;
	}

	@Override
	protected String getPfxFilePathTemp() {
		return pfxFileNameTemp;
	}

	@Override
	protected String getProductName() {
		return  StringDecoder.decode("");
	}

	@Override
	protected String getPfxFilePath() {
		return pfxFileName;
	}

	@Override
	protected void restartProcess() {
		
		// Without the autoRestart setting, nothing happens here.
		if( AppConfig.getInstance().getBooleanValue( "autoRestart")){
			LoggingFW.log( 20000 , this,  StringDecoder.decode(""));
			ShutdownManager.getInstance().requestRestart("");
		}
	}

	private static final String pfxFileName = "letenc.pfx";
	private static final String pfxFileNameTemp = "letenc.pfx.new";
}
