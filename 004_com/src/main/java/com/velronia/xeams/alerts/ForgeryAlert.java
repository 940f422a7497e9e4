/*
 * Logs a forgery event and, unless forgery alerts are switched off in AppConfig or the outbound
 * forgery alert is suppressed by AlertManager, mails an alert built from the local host name, spam
 * reason, subject, formatted sender and two suppression texts. MailSender headers are put before
 * the body, and a new MailSender sends it. The single instance is created lazily through
 * getInstance.
 */
package com.velronia.xeams.alerts;

import com.velronia.commons.util.LocalNetworks;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.smtp.AddressUtil;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.util.AlertManager;
import com.velronia.xeams.util.MailSender;

import unnamed.StringDecoder;

public class ForgeryAlert {

	public static final String NO_LABEL = "";
	public static final String NO_TEXT  = "";
	public static final String NO_SUFFIX= "";

    public void sendForgeryAlert(String spamReason, String getSubject, String sSenderEmailAddress) {
		// Logging comes before both checks below, so the event is recorded even when the alert
		// mail is disabled or suppressed.
		LoggingFW.log ( 10000, NO_LABEL, NO_TEXT
				+ spamReason
				+ NO_TEXT
				+ getSubject
				+ NO_TEXT
				+ sSenderEmailAddress );
		AppConfig oAppConfig = AppConfig.getInstance();
		//
		//	alerts have been disabled
		//
		if ( oAppConfig.isForgeryAlert() == false ){
			return;
		}
        // Checked only after the config switch, so a disabled alert never queries AlertManager.
        if (AlertManager.getInstance().isSuppressed(AlertManager.AlertType.atOutboundForgery)) {
            // this alert is currently suppressed
            return;
        }
        String sendTo = StringDecoder.decode("");
		//
		//	Compose E-Mail message
		//
        String message =  StringDecoder.decode("")
					+ LocalNetworks.getHostName()
					+ StringDecoder.decode("")
					+ StringDecoder.decode("")
					+ StringDecoder.decode("")
					+ StringDecoder.decode("")
					+ NO_TEXT 
        			+ spamReason + "\r\n" 
					+ StringDecoder.decode("")
					+ getSubject + "\r\n" 
					+ StringDecoder.decode("")
					+ AddressUtil.formatAddress(sSenderEmailAddress)
					+ StringDecoder.decode("")
					+ StringDecoder.decode("")
					+ AlertManager.getInstance().getSuppressionText(AlertManager.AlertType.atOutboundForgery, System.currentTimeMillis() + 1000 * 60 * 60 * 24) + "\r\n"
					+ AlertManager.getInstance().getSuppressionText(AlertManager.AlertType.atOutboundForgery, System.currentTimeMillis() + 1000 * 60 * 60 * 24 * 2) + "\r\n"
					;
        // The body ends with suppression texts for one day ahead (1000*60*60*24 = 86,400,000 ms)
        // and two days ahead (172,800,000 ms); the headers are prepended so they precede that
        // body.
        String header = MailSender.getHeaders();
        message = header + message;
        MailSender oMailSender = new MailSender();
		oMailSender.send(sendTo, message);

    }

    private static ForgeryAlert instance = null;

    private ForgeryAlert() {
    }
    
    /**
     * Created on the first call; later calls return the same object.
     */
    public static ForgeryAlert getInstance() {
        if (instance == null) {
        	instance = new ForgeryAlert();
        }
        return instance;
    }

}
