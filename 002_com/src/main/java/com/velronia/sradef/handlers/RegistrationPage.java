/*
 * A registration page, left to subclasses to finish, for signing a server up with a remote
 * watchdog service, confirming notification addresses and showing its summary records. process()
 * routes one action parameter to submit, live check or simulated failure; every path ends in
 * renderView(), which fills request attributes, refreshes the records table and redirects.
 * Settings are kept in EmailSettings and are written only by registerOrDeleteAccount(). The HTTP
 * session carries the pending confirmation code between a submit and the next, and caches summary
 * records. Subclasses supply the company, product, contact, trial period, server type and whether
 * the server is configured.
 */
package com.velronia.sradef.handlers;

import static unnamed.StringDecoder.decode;

import com.velronia.crypto.ErrorCodeException;
import com.velronia.http.PublicIpFetcher;
import com.velronia.mail.convert.ContentTypeParser;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.settings.EmailSettings;
import com.velronia.sradef.settings.SettingsRegistry;
import com.velronia.sradef.auth.RequestHandler;
import com.velronia.watchdog.api.KennelKeeper;
import com.velronia.watchdog.api.SummaryRecord;

import java.util.ArrayList;
import java.util.List;

abstract public class RegistrationPage extends RequestHandler {

	private static final String JSP_REG_PAGE 			= "";

	private static final String ATTRIB_EMAIL_REG 		= "";	// NOT USED

	protected static final String ATTRIB_SUMMARY_RECORDS = "";

	public RegistrationPage() { }

	@Override
	public boolean process() {

		// The hook runs before any action, so subclasses can set up state every branch relies on.
		prepare();

		String action = (String) request.getParameter( decode( ""));
		// Branches are tested in order; a missing or unmatched action only redraws the page from
		// saved settings.
		if( action != null && action.equals("")) {

			handleSubmit();
		}
		else if( action != null && action.equals("")) {

			handleLiveCheck();
		}
		else if( action != null && action.equals( decode( ""))) {

			handleSimulateFailure();
		}
		else {

			renderView( false);
		}
	
		// Returns false on every path, including after a redirect.
		return false;
	}

	/**
	 * Override this method if you have additional functionalities 
	 */
	protected void prepare() {}

	private void handleLiveCheck() {
		
		// Performs a live check. 

		EmailSettings emailSettings = new EmailSettings(); // contains fqdn
		String fqdn = emailSettings.getExtraText(); // not getExtraSetting(), because that is an ID
		StringBuffer buffer = new StringBuffer();
		boolean b = performLiveCheck( buffer, fqdn);
		// A passing check with no detail gives a warning; any detail text, or a failed check, is
		// shown as a message with that text appended.
		if( b) {
			if( buffer.length() > 0 ) {
				setMessage( decode( "") + buffer.toString());
			}
			else {

				setWarning( decode( ""));
			}
		}
		else { // failed to live check

			setMessage( decode( "") + buffer.toString());
		}
		
		renderView( false);
	}

	protected abstract String getProductName();

	private boolean performLiveCheck( StringBuffer buffer, String fqdn) {

		boolean b = false;

		KennelKeeper kennelKeeper = new KennelKeeper();
		
		StringBuffer url = new StringBuffer();
		// The URL is built from configured ports, not from the host alone, so the check probes the
		// address the service would actually register.
		int port = appendHostAndPort( fqdn, url);
		try {
			b = kennelKeeper.liveCheck( buffer, fqdn, url.toString(), port, getServerType());
		} catch (ErrorCodeException e) {
			
			// A service error is logged and noted in the buffer, and false is returned so callers
			// treat it as a failed check.
			LoggingFW.log( 40000, this, decode( "") + e.getMessage());
			buffer.append( decode( ""));
		}

		return b;
	}

	private void handleSimulateFailure() {
		
		KennelKeeper kk = new KennelKeeper();
		EmailSettings es = new EmailSettings();
		// The saved extra setting holds the account key returned at registration; the failure is
		// simulated against that key and the saved FQDN.
		String id = es.getExtraSetting();
		String fqdn = es.getExtraText(); // not getExtraSetting()
		StringBuffer dummy = new StringBuffer();
		try {
			boolean b = kk.simulateFailure( id, fqdn, dummy); 
			if( b) {
				
				// Which notice is shown depends on the saved boundary flag; both name the saved
				// notification address.
				String x = es.isBoundary() ? (decode( "") + es.getNotifyEmail()) : (decode( "") + es.getNotifyEmail());
				setWarning( decode( "") + x);
			}
			else {
				
				setMessage( dummy.toString());
			}
		} catch (ErrorCodeException e) {
			
			setMessage( decode( "") + e.getMessage());
		}
		
		renderView( false);
	}
	
	protected abstract String getEmailAddress();
	
	protected abstract long getTrialPeriod();

	protected abstract boolean isServerConfigured();

	protected abstract KennelKeeper.WatchdogServerType getServerType();

	protected abstract String getCompanyName();

	protected String getRedirectTarget() {
		
		return decode( "");
	}

	protected void setMessage( String s) {

		request.setAttribute( "", s);
	}

	protected void setWarning( String s) {

		request.setAttribute( decode( ""), s);
	}

	/**
	 * Works as a small state machine on the saved enabled flag and the submitted registration
	 * checkbox. Only the final registerOrDeleteAccount() call saves anything; every earlier return
	 * leaves the settings unchanged.
	 */
	private void handleSubmit() {
		
		// DATA IS PERSISTED ONLY WHEN THIS METHOD IS CALLED
		
		if( !isServerConfigured()) {
			
			renderView( false);
			return;
		}

		EmailSettings settings = new EmailSettings();

		boolean isConfirmationPending = true; // cleared once the submitted confirmation code matches
		boolean isConfirmationRequired = request.getParameter( decode( "")) != null;
		boolean wasRegistered = settings.isEnabled();
		boolean willBeRegistered = request.getParameter( decode( "")) != null;
		boolean isBoundary = request.getParameter( "") != null;

		String fqdn = request.getParameter( "");
		// Not registered and not asking to be: nothing to do but warn.
		if( !wasRegistered && !willBeRegistered) {
			
			setWarning( decode( ""));
			renderView( false);
			return;
		}
		
		// Unticking a registered account deletes it remotely at once, with no confirmation step.
		if( wasRegistered && !willBeRegistered) { // delete the account on the server
			
			registerOrDeleteAccount( willBeRegistered, isBoundary);
			renderView( false);

			return;
		}

		// A first-time registration must pass a live check before any confirmation email is sent;
		// on failure the form is redrawn from the request so the user's input is kept.
		if(  !wasRegistered && willBeRegistered && !isConfirmationRequired) { // register the account on the server
			
			// Do a live check here, and save only if it passes  

			StringBuffer buffer = new StringBuffer();
			boolean b = performLiveCheck( buffer, fqdn);
			if( b) {
				// do nothing
			}
			else {
				
				setMessage( buffer.toString());
				renderView( true);
				return;
			}
		}

		// When a confirmation parameter is present, the code stored in the session by an earlier
		// submit must match it; a missing session code (for example after the session expired)
		// stops the submit.
		if( isConfirmationRequired) { // the web browser is supplying a conformation code. Let's confirm it

			String confCodeOnServer = (String) request.getSession().getAttribute( decode( ""));
			if( confCodeOnServer == null) {
				
				LoggingFW.log( 40000, this, decode( ""));
				setMessage( decode( ""));
				renderView( false);
				
				return;
			}

			if( !confCodeOnServer.equals( request.getParameter( decode( "")))) { 
								
				setMessage( decode( ""));
				request.setAttribute( decode( ""), decode( ""));
				renderView( true);

				return;
			}
			
			isConfirmationPending = false;
		}
		
		String emailAddress = request.getParameter( "");
		// Confirmation email is sent only when registering, no code has just been confirmed, and
		// the address differs from the saved one; an unchanged address goes straight to saving.
		if( isConfirmationPending && willBeRegistered && !emailAddress.equals(settings.getNotifyEmail())) { // notify list has changed. Send the email.
			
			if( emailAddress == null || emailAddress.trim().length() == 0) {
				
				request.setAttribute( "", decode( ""));
				renderView( true);
				return;
			}
			
			KennelKeeper kennelKeeper = new KennelKeeper();
			try {
				
				List<String> addressList = FileUtils.splitAddresses( emailAddress);
				// With several addresses an extra attribute is set, so the view can say that more
				// than one address was found.
				if( addressList.size() > 1) {
					
					request.setAttribute( decode( ""), decode( ""));
				}
				int sum=0;
				for( String addr : addressList) {

					addr = addr.trim();
					// One invalid address stops the whole submit before later addresses are
					// contacted, though earlier ones have already been sent a confirmation.
					if( !ContentTypeParser.isValidEmailAddress( addr)) {
						
						request.setAttribute( "", addr + decode( ""));
						renderView( true);
						return;
					}

					String s = kennelKeeper.confirmNotificationEmail( addr);
					// Responses that are not numeric are skipped. If two addresses return "12" and
					// "30", the expected code is "42"; if none is numeric it is "0".
					if( FileUtils.isNumeric( s)) {
						sum += Integer.parseInt( s);
					}
				}
				
				String confirmationCode = "" + sum;

				request.getSession().setAttribute( decode( ""), confirmationCode); // save the value returned 
				request.setAttribute( decode( ""), decode( ""));
				renderView( true);
				// Returns without saving; the settings are written only on the next submit, once
				// the code matches.
				return;
			} catch (ErrorCodeException e) {

				request.setAttribute( "", "");
				renderView( true);
				return;
			}
		}
		
		registerOrDeleteAccount( willBeRegistered, isBoundary);
		renderView( false);
	}

	private void registerOrDeleteAccount( boolean willBeRegistered, boolean isBoundary) {
		
		String emailAddress = (String) request.getParameter( "");
		String fqdn_ext = (String) request.getParameter( "");

		KennelKeeper kennelKeeper = new KennelKeeper();
		
		// A rejected FQDN returns before any remote call or save.
		if( !kennelKeeper.isFQDNKosher( fqdn_ext)) {
			
			setMessage( decode( ""));
			return;
		}

		EmailSettings settings = new EmailSettings();
		
		if( willBeRegistered) {

			try {
				
				String id = kennelKeeper.registerCompany( getCompanyName(), getEmailAddress(), SettingsRegistry.getInstance().getString( ""), emailAddress, getTrialPeriod());
				// The key, interval and port are set on the same settings object that is saved at
				// the end of this method.
				settings.setExtraSetting( id); // the key is the extra setting
				settings.setInterval( System.currentTimeMillis());

				StringBuffer url = new StringBuffer();
				int port = appendHostAndPort( fqdn_ext, url);
				settings.setPort(port);
				// A false result is only logged; the settings below are still saved as registered.
				boolean b = kennelKeeper.registerServer( getProductName(), fqdn_ext, port, url.toString(), getServerType(), id, !isBoundary);
				if( b) {
				
					LoggingFW.log( 20000, this, decode( "") );
				}
				else {

					LoggingFW.log( 40000, this, decode( ""));
				}
			} catch (ErrorCodeException e) {

				LoggingFW.log( 40000, this, decode( "") + e.getMessage());
				setMessage( decode( ""));
				return;
			}
		}
		else if( !willBeRegistered) {

			String key = settings.getExtraSetting(); // the key is the extra setting
			// Without a stored key there is no remote account to delete, but the local settings
			// are still saved as disabled.
			if( key == null || key.length() <= 0) {
				
				; // do nothing
			}
			else {
				
				try {
					
					boolean b = kennelKeeper.deleteAccount( key);
					if( b) {
						
						// The key is cleared only after the remote delete succeeds; a false result
						// keeps it.
						settings.setExtraSetting( ""); // clear this setting
						LoggingFW.log( 20000, this, decode( ""));
					}
					else {

						LoggingFW.log( 30000, this, decode( ""));
					}
				} catch (ErrorCodeException e) {

					LoggingFW.log( 40000, this, decode( "")  + e.getMessage());
					setMessage( decode( "") );
					// A service error returns before the save, so the account stays enabled
					// locally.
					return;
				}
			}
		}

		setWarning( decode( ""));	
		settings.setEnabled( willBeRegistered); 
		settings.setBoundary( isBoundary);
		settings.setExtraText(fqdn_ext);
		settings.setNotifyEmail(emailAddress);
		settings.saveSettings();
	}

	/**
	 * Refresh records coming from the server for the table displayed at the end of the page.
	 * Records are cached for 10 minutes
	 */
	protected void refreshSummaryRecords() {

		EmailSettings emailSettings = new EmailSettings();

		// Nothing is fetched without a stored account key or while the account is disabled.
		if( emailSettings.getExtraSetting() == null || emailSettings.getExtraSetting().trim().length() == 0) {
			
			return;
		}
		
		if( !emailSettings.isEnabled()) { // account is deleted. No need to fetch records for this account
			
			return;
		}

		KennelKeeper kennelKeeper = new KennelKeeper();
		
		try {

			List<SummaryRecord> summaryRecords = (List<SummaryRecord>) request.getSession().getAttribute( "");
			Long millis = (Long) request.getSession().getAttribute( "");
			if( millis == null) {
				
				millis = new Long(0);
			}
			
			// Records are fetched again when none are cached or the cached timestamp is older than
			// 600,000 ms (ten minutes); a missing timestamp counts as 0, so it is always treated
			// as stale.
			if( summaryRecords == null || millis.longValue() < (System.currentTimeMillis() - (60 * 10 * 1000L))) { 
				
				summaryRecords = kennelKeeper.getSummaryRecords( emailSettings.getExtraSetting());
				request.getSession().setAttribute( "", summaryRecords);
			}
			else {
				
				// do nothing. the summary records cache is intact
			}
			
			// Now summaryRecords will hold a List<SummaryRecord>
			// Let's convert it to a List<String[]>
			
			List<String []> x2DStringData = new ArrayList<>();
			
			for( SummaryRecord r : summaryRecords) {
				
				// Each record becomes a String array so the view can draw it as a table row.
				x2DStringData.add( r.toArray());
			}
			
			request.setAttribute( decode( ""), x2DStringData);
		} catch (ErrorCodeException e) {

			LoggingFW.log( 40000, this, decode( "") + e.getMessage());
		}

		return;
	}

	protected String getHostAddress() {
		
		String hostAddr = "";
		try {
			// Any service error leaves the empty string, which renderView() then shows as the
			// FQDN.
			hostAddr = new PublicIpFetcher().getProvider();
		} catch (ErrorCodeException e) {
			// do nothing
		}

		return hostAddr;
	}

	/**
	 * Display
	 * 
	 * @param addingParametersToRequest if true, will not read values out of the saved settings. Use the request parameters coming in from the browser 
	 */
	protected void renderView( boolean addingParametersToRequest) {


		if( addingParametersToRequest) {
			
			// Draws the page from what the browser just sent, so a rejected form is shown again
			// with the user's input.
			LoggingFW.log( 10000, this, decode( "") + request.getParameter( ""));

			copyParametersToAttributes( request, response); // copy request parameters to attributes

			request.setAttribute( decode( ""),
					request.getParameter( decode( "")) != null ? decode( "") : "");

			request.setAttribute( decode( ""),
					request.getParameter( decode( "")) != null ? decode( "") : "");

			request.setAttribute( decode( ""),
					request.getParameter( decode( "")) != null ? decode( "") : "");

			request.setAttribute( "", 
					request.getParameter( "") != null ? decode( "") : "");
		}
		else {
			
			EmailSettings settings = new EmailSettings();
			
			request.setAttribute( decode( ""), 
					settings.isEnabled() ? decode( "") : "");

			String fqdn = settings.getExtraText();
			if( fqdn == null || fqdn.trim().isEmpty()) {
				
				// With no saved FQDN, the server's public address is offered as the default.
				fqdn = getHostAddress();
			}
			
			request.setAttribute( "", 
					settings.isBoundary() ? decode( "") : "");

			request.setAttribute( "", fqdn);

			request.setAttribute( "", settings.getNotifyEmail());
		}

		// Refresh the summary records before redirecting
		
		refreshSummaryRecords();

		redirectTo( getRedirectTarget());
	}
	
	private int appendHostAndPort( String host, StringBuffer outputBuffer) {

		String protocol = "";
		
		// Three port settings are tried in turn, each with its own protocol prefix; a value above
		// zero from the first wins, otherwise the second is read, and the third only if that gives
		// zero or less. The port can still end up 0 if all three are unset.
		int port = SettingsRegistry.getInstance().getIntWithDefault( "", 0);
		if( port > 0 ) {
			
			protocol = decode( "");
		}
		else {
			
			port = SettingsRegistry.getInstance().getIntWithDefault( "", 0);
			protocol= decode( "");
		}

		if( port <= 0) {
			
			port = SettingsRegistry.getInstance().getIntWithDefault( "", 0);
			protocol= decode( "");
		}

		String portString = "";
		// Ports 80 and 443 are left out of the URL. For 8443 the result is protocol, host,
		// separator, "8443", then the fixed suffix; for 443 it is protocol, host, suffix.
		if( port == 80 || port == 443) {
			
			portString = ""; // don't use the port value
		}
		else {
			
			portString = decode( "") + port;
		}

		host = protocol + host + portString + decode( "");
		
		outputBuffer.append( host);

		// The port is returned separately because callers pass it to the service and store it
		// alongside the URL.
		return port;
	}
}
