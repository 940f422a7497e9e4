package com.velronia.xeams.alerts;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.NetworkUtils;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.util.AlertDispatcher;
import com.velronia.xeams.util.AlertManager;

import unnamed.StringDecoder;

// ************************************************************************
// CLASS
// ************************************************************************
/**
 * This class takes care of notifying the administrator to the presence of
 * unsent emails in the outbound queue 
 */
public class OutboundQueueAlerter {

	// Time the last alert was sent
	private long lastAlertTime = 0;
	
	
	/**
	 * Singleton instance
	 */
	private static OutboundQueueAlerter instance = null;
	
	/**
	 * Constructor
	 */
	private OutboundQueueAlerter() {}
	
	/**
	 * Get the singleton instance
	 */
	public static OutboundQueueAlerter getInstance() {
		if ( instance == null ) {
			instance = new OutboundQueueAlerter();
		}
		return instance;
	}
	
	public void notifyQueueBacklog( int backlog ) {
		// Ignore requests we have serviced recently
		if ( lastAlertTime + (1000*60*60) > System.currentTimeMillis() ) {
			return;
		}
		
		int maxTime = AppConfig.getInstance().getSmtpRetryInterval() * AppConfig.getInstance().getSmtpRetryCount();
		
		// -----------------------------------------
		// Notify the admin if needed 
		// -----------------------------------------
		if ( !AppConfig.getInstance().isForgeryAlert() || AlertManager.getInstance().isSuppressed( AlertManager.AlertType.atOutboundQueue)) {
			// Admin don't want to be notified
			return;
		}
		
		// The message
		String recipient = StringDecoder.decode(""); //$NON-NLS-1$
		String msg = StringDecoder.decode("") + //$NON-NLS-1$
		    	NetworkUtils.getHostName3() +
		    	StringDecoder.decode("") + //$NON-NLS-1$
		    	StringDecoder.decode("") + StringDecoder.decode("") + //$NON-NLS-1$ //$NON-NLS-2$
		    	backlog + StringDecoder.decode("") + //$NON-NLS-1$
		    	StringDecoder.decode("") + //$NON-NLS-1$
		    	TGlob.formatTimeWithUnits(maxTime*(60*1000L))+ StringDecoder.decode("") +  //$NON-NLS-1$
		    	StringDecoder.decode("") + //$NON-NLS-1$
		    	AlertManager.getInstance().getSuppressionText( AlertManager.AlertType.atOutboundQueue, System.currentTimeMillis() + 1000*60*60*24*1 ) + "\r\n" +//$NON-NLS-1$
		    	AlertManager.getInstance().getSuppressionText( AlertManager.AlertType.atOutboundQueue, System.currentTimeMillis() + 1000L*60*60*24*2) + "\r\n"; //$NON-NLS-1$

    	msg = AlertDispatcher.buildReportHeader() + msg;
		
		AlertDispatcher alertDispatcher = new AlertDispatcher();
		alertDispatcher.sendMessage(recipient, msg);
		
		lastAlertTime = System.currentTimeMillis();
	}
	
}
