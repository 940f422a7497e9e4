/*
 * Sends an administrator alert when an outgoing message arrives from a forged source.
 * notifyForgery first skips senders whose extracted address is in a file-backed list kept in the
 * configuration directory, then writes a log entry, then returns if forgery alerts are off in
 * AppConfig or suppressed in AlertManager. Otherwise it builds the alert text from the host name,
 * two suppression texts (one day and two days ahead), the source, the real From value, the decoded
 * header and the details, puts the report header in front, and sends it through a new
 * AlertDispatcher. The single instance is created on the first getInstance call.
 */
package com.velronia.xeams.alerts;

import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.util.FileBackedList;
import com.velronia.commons.util.NetworkUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.smtp.SmtpClient2;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.util.AlertDispatcher;
import com.velronia.xeams.util.AlertManager;

import java.io.File;

import unnamed.StringDecoder;

// ************************************************************************
// CLASS
// ************************************************************************
/**
 * This class takes care of notifying the administrator to forged sources
 * trying to send outgoing email 
 */
public class ForgeryAlertNotifier {

	public static final String emptyKey = "";
	public static final String emptyText = "";
	public static final String emptyLabel = "";	
	
	private static ForgeryAlertNotifier instance = null;
	
	/**
	 * The skip list is stored in a file in the configuration directory; notifyForgery checks
	 * sender addresses against it.
	 */
	private FileBackedList recordStore = new FileBackedList(false, false, true) {

		@Override
		protected String getFileDescription() {
			return StringDecoder.decode(""); //$NON-NLS-1$
		}

		@Override
		public boolean readIfNecessary() {
			return super.readIfNecessary();
		}

		@Override
		protected File getFile() {
			return new File(AppConfig.getConfigPath(), StringDecoder.decode("")); //$NON-NLS-1$
		}
	};
	
	/**
	 * Constructor
	 */
	private ForgeryAlertNotifier() {}
	
	/**
	 * Get a singleton instance
	 */
	public static ForgeryAlertNotifier getInstance() {
		// The instance is created on the first call and reused after that.
		if ( instance == null ) {
			instance = new ForgeryAlertNotifier();			
		}
		return instance;
	}
	
	/**
	 * Notify of an outgoing forgery
	 */
	public void notifyForgery(String source, String realFrom, String header, String details) {
		// --------------------------------------
		// Skip senders listed in the record store
		// --------------------------------------
		if ( realFrom != null ) {
			// The From value is reduced to its bare address before lookup, so a display name
			// around it does not stop a match.
			String address = EmailAddressUtil.extractAddress(realFrom);
			// Lets the list load its backing file as needed before containsValue is checked.
			recordStore.readIfNecessary();
			if (recordStore.containsValue(address)) {
				return;
			}
		}
		
		// -----------------------------------------
		// Notify the admin if needed 
		// -----------------------------------------
		LoggingFW.log(10000, emptyText, 
				emptyText + source + emptyText + realFrom + emptyText + header);
		// The log entry above is written even when alerts are disabled or suppressed; only the
		// sending is skipped in those cases.
		if ( !AppConfig.getInstance().isForgeryAlert() || AlertManager.getInstance().isSuppressed( AlertManager.AlertType.atOutboundForgery)) {
			// Admin don't want to be notified
			return;
		}
		
		// The message
		String recipient = StringDecoder.decode(""); //$NON-NLS-1$
		// The two suppression texts use now plus 86,400,000 ms (one day) and plus two days; the
		// second product is computed as long.
		String msg = StringDecoder.decode("") + //$NON-NLS-1$
				NetworkUtils.getHostName3() +
				StringDecoder.decode("")+ //$NON-NLS-1$
				StringDecoder.decode("")+ //$NON-NLS-1$
				StringDecoder.decode("")+ //$NON-NLS-1$
				StringDecoder.decode("") +  //$NON-NLS-1$
		    	AlertManager.getInstance().getSuppressionText( AlertManager.AlertType.atOutboundForgery, System.currentTimeMillis() + 1000*60*60*24*1 ) + "\r\n" +//$NON-NLS-1$
		    	AlertManager.getInstance().getSuppressionText( AlertManager.AlertType.atOutboundForgery, System.currentTimeMillis() + 1000L*60*60*24*2) + "\r\n" + //$NON-NLS-1$
		    	StringDecoder.decode("")+ //$NON-NLS-1$
		    	StringDecoder.decode("") +"\r\n"+ //$NON-NLS-1$ //$NON-NLS-2$
		    	"" + source + "\r\n" + //$NON-NLS-1$ //$NON-NLS-2$
		    	StringDecoder.decode("") + realFrom + "\r\n" +  //$NON-NLS-1$ //$NON-NLS-2$
		    	StringDecoder.decode("") + SmtpClient2.decodeHeader(header) + StringDecoder.decode("") +  //$NON-NLS-1$ //$NON-NLS-2$
				StringDecoder.decode("") + details + StringDecoder.decode("") ;  //$NON-NLS-1$ //$NON-NLS-2$
		    	
		// The report header comes before the message body.
		msg = AlertDispatcher.buildReportHeader() + msg;
		
		AlertDispatcher alertDispatcher = new AlertDispatcher();
		alertDispatcher.sendMessage(recipient, msg);
	}
	
}
