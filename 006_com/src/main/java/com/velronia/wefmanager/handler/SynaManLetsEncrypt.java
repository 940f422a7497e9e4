/*
 * Supplies what the inherited certificate handler needs from this application: the names of the
 * final and temporary PFX files, mail delivery through MailSender, an optional server restart and
 * the product name.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.handler.LetsEncryptHandler;
import com.velronia.sradef.util.ServerLifecycle;
import com.velronia.wefmanager.util.MailSender;

import unnamed.StringDecoder;

public class SynaManLetsEncrypt extends LetsEncryptHandler {

	private static final String PFX_FILE_TEMP = "letenc.pfx.new";
	private static final String PFX_FILE = "letenc.pfx";
			
	//////////////////////////////////////////////////////////////////////
	@Override
	protected String getPfxFilePath() {
		// Same value as PFX_FILE, written as a literal.
		return "letenc.pfx";
	}

	//////////////////////////////////////////////////////////////////////
	@Override
	protected String getPfxFilePathTemp() {
		return "letenc.pfx.new";
	}

	//////////////////////////////////////////////////////////////////////
	@Override
	protected int sendEmail(String to, String subject, String msg) {
		MailSender s = new MailSender ();
		// The prefix is added to the message body, not the subject; result 3 is logged as an error
		// and then returned unchanged.
		int r = s.send (to, subject, MailSender.getSubjectPrefix() + msg);
		if (r == 3) {
			LoggingFW.log (40000, this, StringDecoder.decode ("") );
		}
		return r;
	}

	//////////////////////////////////////////////////////////////////////
	@Override
	protected void restartProcess() {
		// Restarts only when the autoRestart setting is true; otherwise the call has no effect.
		if (AppConfig.getInstance().getBooleanValue ("autoRestart")) {
			LoggingFW.log (20000, this, StringDecoder.decode ("") );
			ServerLifecycle.getInstance().restartServer ("");
		}
	}

	//////////////////////////////////////////////////////////////////////	
	@Override
	protected String getProductName() {
		return StringDecoder.decode ("");
	}
}
