/*
 * Specializes the Let's Encrypt certificate handler with this server's host, certificate file
 * names, admin email notification and an optional restart after renewal. All of these are
 * overrides of the base handler's methods.
 */
package com.velronia.wefmanager.web;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.backup.RestartManager;
import com.velronia.sradef.handlers.LetsEncryptHandler;
import com.velronia.sradef.settings.SettingsRegistry;
import com.velronia.wefmanager.auth.EmailSender;
import unnamed.StringDecoder;

public class LetsEncryptRenewer extends LetsEncryptHandler {
	@Override
	protected String getHost() {
		return StringDecoder.decode("");
	}

	/**
	 * Sends an email and returns its status
	 */
	@Override
	protected int sendCertificateEmail(String strSerialNumber2, String strThumbprint, String strSerialNumberExpiredThumbprint) {
		int nStatus;		
		// System info is prepended to the third argument. A result of 3 is logged at level 40000
		// and returned unchanged.
		nStatus = new EmailSender().sendToAdminOnce(strSerialNumber2, strThumbprint, EmailSender.getSystemInfo() + strSerialNumberExpiredThumbprint);    		
		if (nStatus == 3) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
		}
		return nStatus;
	}
	

	
	private static final String CERT_FILE_NAME = "letenc.pfx";
	private static final String CERT_NEW_FILE_NAME = "letenc.pfx.new";
	@Override
	protected String getCertificateFileName() {		
		return CERT_FILE_NAME;
	}	
	
	
	@Override
	protected String getCertificatePath() {		
		// The path hook returns the ".new" name, while getCertificateFileName returns the plain
		// name.
		return CERT_NEW_FILE_NAME;
	}
	
	@Override
	protected void onRenewed() {
        SettingsRegistry sr = SettingsRegistry.getInstance();
        boolean autoRestart = sr.getBoolean("autoRestart");
        
        // The restart is requested only when the autoRestart setting is true, and the request is
        // logged at level 20000.
        if (autoRestart) {
        	LoggingFW.log(20000, this, StringDecoder.decode(""));
			RestartManager.getInstance().restartAfterDelay("");        
        }
	}
}
