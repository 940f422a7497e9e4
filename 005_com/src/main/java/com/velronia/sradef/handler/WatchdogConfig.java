/*
 * Manages this server's link to a remote watchdog service: handle reads an action parameter and
 * runs a form submit, a host probe, a test notification or a plain page view. Settings persist
 * through WatchdogConfigAdapter, remote calls go through WatchdogApi, and every path ends in
 * displayWatchdogConfig, which fills request attributes, loads a report summary and dispatches to
 * the JSP. Subclasses supply identity data, the server type and whether the feature is allowed;
 * messages reach the page only as request attributes.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.VersionInfo;
import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.WatchdogConfigAdapter;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.watchdog.api.WatchdogApi;
import com.velronia.watchdog.api.WatchdogEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses implement the abstract getters and may override setupWorker, which handle calls
 * before running any action.
 */
public abstract class WatchdogConfig extends BaseRequestHandler {
	/**
	 * Value given to checkbox attributes when a box is absent or a saved setting is off.
	 */
	private static final String DEFAULT_VALUE = "";
	protected static final String CONNECTION_ERROR = "";
	private static final String EMPTY_VALUE = "";

	protected abstract String getFriendlyName(); 
	
	/**
	 * Probes the saved host. A successful probe that still wrote text to the buffer is reported as
	 * an error carrying that text; only an empty buffer gives the info message. The page is then
	 * redrawn from saved settings.
	 */
	private void verifyHost() {
		WatchdogConfigAdapter adapter = new WatchdogConfigAdapter();
		StringBuffer buffer = new StringBuffer();
		if ( verifyWatchdog( buffer, adapter.getFqdn() ) ) {
			if ( buffer.length() > 0 ) {
				setErrorMsg( unnamed.StringDecoder.xorDecode( "" ) + buffer.toString() );
			} else {
				setInfoMsg( unnamed.StringDecoder.xorDecode( "" ) );
			}
		} else {
			setErrorMsg( unnamed.StringDecoder.xorDecode( "" ) + buffer.toString());				
		}
		displayWatchdogConfig(false);
	}
	
	protected String getJspFileName() {
		return unnamed.StringDecoder.xorDecode( "" );
	}

	/**
	 * Asks the service to check reporting for the saved key and host. On success the info message
	 * ends with the notification email after a prefix chosen by the boundary flag; otherwise the
	 * buffer's text, or the exception message after a fixed prefix, becomes the error.
	 */
	private void sendTestNotification() {
		WatchdogApi watchdogApi = new WatchdogApi();
		WatchdogConfigAdapter adapter = new WatchdogConfigAdapter();
		
		String activationKey = adapter.getReportKey();
		String hostName = adapter.getFqdn();
		StringBuffer candidateURL = new StringBuffer();
		try {
			if ( watchdogApi.checkReport( activationKey, hostName, candidateURL ) ) {
				setInfoMsg( unnamed.StringDecoder.xorDecode( "" )
					+ ( adapter.isBoundary() 
						? unnamed.StringDecoder.xorDecode( "" ) + adapter.getNotificationEmail()
						: unnamed.StringDecoder.xorDecode( "" ) +  adapter.getNotificationEmail() ) );
			} else {
				setErrorMsg( candidateURL.toString() );
			}
		} catch ( VelroniaException e ) {
			setErrorMsg( unnamed.StringDecoder.xorDecode( "" ) + e.getMessage() );
		}
		displayWatchdogConfig(false);
	}

	protected abstract String getCompanyName();
	
	protected abstract boolean isWatchdogAllowed(); 
	
	/**
	 * Puts the display names of reported entries into a request attribute, and does nothing when
	 * no key is saved or the feature is off. The list is cached in the session and fetched again
	 * when absent or when the stored fetch time is more than 600,000 ms old; a missing time reads
	 * as 0, which counts as stale. Service errors are only logged, leaving the attribute unset.
	 */
	@SuppressWarnings("unchecked")
	protected void fetchReportSummary() {
		WatchdogConfigAdapter adapter = new WatchdogConfigAdapter();
		if ( adapter.getReportKey() == null || adapter.getReportKey().trim().length() == 0 || ( adapter.isEnabled() == false )) {
			return;
		}
		WatchdogApi watchdogApi = new WatchdogApi();
		try {
			List<WatchdogEntry> list = (List<WatchdogEntry>) request.getSession().getAttribute( "" );
			long lastFetch = request.getSession().getAttribute( "" ) == null ? 0 : (Long)request.getSession().getAttribute( "" );
			if ( list == null || lastFetch < System.currentTimeMillis() - 10 * 60 * 1000 ) { // cache the value for 10 minutes
				list = watchdogApi.fetchReports( adapter.getReportKey() );
				request.getSession().setAttribute( "", list );
			}
						List<String> users = new ArrayList<String>();
			for ( WatchdogEntry entry : list ) {
				users.add( entry.getDisplayName() );
			}
			request.setAttribute( unnamed.StringDecoder.xorDecode( "" ), users );
		} catch (VelroniaException e) {
			LoggingFW.log( 40000, this, unnamed.StringDecoder.xorDecode( "" ) + e.getMessage() );
		}
	}

	/**
	 * Appends protocol, host, optional port suffix and a trailing literal to fqdn, and returns the
	 * port. Three config entries are tried in order, each paired with its own protocol, and the
	 * first positive one wins. Ports 80 and 443 get no suffix, so 8443 adds a separator plus 8443
	 * while 443 adds nothing.
	 */
	private int buildHostPort( String _hostName, StringBuffer fqdn ) {
		String protocol = unnamed.StringDecoder.xorDecode("");
		int port = Integer.parseInt( AppConfig.getInstance().getIntValue( "", 0) + "" );
		if ( port <= 0) {
			port = Integer.parseInt( AppConfig.getInstance().getIntValue( "", 0) + "" );
			protocol = unnamed.StringDecoder.xorDecode("");
		}
		if (port <= 0) {
			port = Integer.parseInt( AppConfig.getInstance().getIntValue( "", 0) + "" );
			protocol = unnamed.StringDecoder.xorDecode("");
		}
		String suffix = "";
		if ( port != 80 && port != 443 ) {
			suffix = unnamed.StringDecoder.xorDecode("") + port;
		}
		String url = protocol + _hostName + suffix + "";
		fqdn.append( url );
		return port;
	}
	
	/**
	 * Info and error messages go to separate request attributes; a later call replaces an earlier
	 * message of the same kind.
	 */
	protected void setInfoMsg( String msg ) {
		request.setAttribute( unnamed.StringDecoder.xorDecode( "" ), msg );
	}
	
	protected abstract long getSupportExpiration();	
	
	/**
	 * Handles a form post. Staying disabled only sets a message, and turning off saves at once.
	 * Newly enabling without a probe first needs verifyWatchdog to pass. A probe needs a parameter
	 * matching the session token and then skips the email check. Otherwise a missing email is an
	 * error and a new one is validated and looked up, and the form is redrawn without saving.
	 * Settings are saved only when no step stops early.
	 */
	private void processSubmit() {
		if ( ! isWatchdogAllowed() ) {
			displayWatchdogConfig(false);
			return;
		}
		WatchdogConfigAdapter settings = new WatchdogConfigAdapter();
		boolean verificationRequired = true;
		
		boolean wantsProbe = request.getParameter( unnamed.StringDecoder.xorDecode( "" ) ) != null;
		boolean currentlyEnabled = settings.isEnabled();
		boolean wantsToEnable = request.getParameter( unnamed.StringDecoder.xorDecode( "" ) ) != null;
		boolean wantsReplaceHost = request.getParameter( "" ) != null;

		String hostName = request.getParameter( "" );
		
		// After these two branches, wantsToEnable is true for all of the remaining code.
		if ( currentlyEnabled == false && wantsToEnable == false ) {
			setInfoMsg( unnamed.StringDecoder.xorDecode( "" ) ); // if it was not enabled and they chose not to enable, then we don't continue need to do anything
			displayWatchdogConfig(false);
			return;
		} else if ( currentlyEnabled == true && wantsToEnable == false ) {
			saveSettings( wantsToEnable, wantsReplaceHost );
			displayWatchdogConfig(false);
			return;
		}
	
		// If it was not enabled, the user wants to enable it and no probe was requested, then we need to verify host
		if ( !currentlyEnabled && wantsToEnable && wantsProbe == false ) {
			StringBuffer candidateURL = new StringBuffer();
			// A failed probe shows the buffer text and redraws the form with the submitted values.
			if ( !verifyWatchdog( candidateURL, hostName ) ) {
				setErrorMsg( candidateURL.toString() );
				displayWatchdogConfig(true);
				return;
			}
		}
		
		String emailAddress = request.getParameter( "" );
		// A missing session token is logged and the saved settings are shown. A mismatch redraws
		// the submitted form with an extra attribute. A match clears verificationRequired, so the
		// email lookup below is skipped.
		if ( wantsProbe ) {
			String token = (String) request.getSession().getAttribute( unnamed.StringDecoder.xorDecode( "" ) );
			if ( token == null ) {
				LoggingFW.log( 40000, this, unnamed.StringDecoder.xorDecode( "" ) );
				setErrorMsg( unnamed.StringDecoder.xorDecode( "" ) );
				displayWatchdogConfig( false );
				return;
			} else if ( ! token.equals( request.getParameter( unnamed.StringDecoder.xorDecode( "" )) ) ){
				setErrorMsg( unnamed.StringDecoder.xorDecode( "" ) );
				request.setAttribute( unnamed.StringDecoder.xorDecode( "" ), unnamed.StringDecoder.xorDecode( "" ) );
				displayWatchdogConfig(true);
				return;
			} else {
				verificationRequired = false;
			}
		}		

		// An email equal to the saved one skips the lookup and goes straight to saving.
		if ( verificationRequired && wantsToEnable && ( emailAddress == null || ! emailAddress.equals( settings.getNotificationEmail() ) ) ) {
			if ( emailAddress == null || emailAddress.trim().length() == 0 ) {
				request.setAttribute( "", unnamed.StringDecoder.xorDecode( "" ) );
				displayWatchdogConfig(true);
				return;
			}
			// If all the verification has succeeded, now we will validate the email address
			WatchdogApi watchdogApi = new WatchdogApi();

			try {
				// Each trimmed address must pass EmailAddressUtil, and the first invalid one ends
				// the request with an error naming it. Responses that are not positive numbers add
				// nothing, so responses 3, x and 2 give a count of 5.
				List<String> addrs = CommonUtil.splitAddresses( emailAddress );
				if ( addrs.size() > 1 ) {
					request.setAttribute( unnamed.StringDecoder.xorDecode( "" ), unnamed.StringDecoder.xorDecode( "" ) );
				}
				int count = 0;
				for ( String addr2 : addrs ) {
					String addr = addr2.trim();
					if ( ! EmailAddressUtil.isValid( addr ) ) {
						request.setAttribute( "", addr + unnamed.StringDecoder.xorDecode( "" ) );
						displayWatchdogConfig(true);
						return;
					}
					String response = watchdogApi.lookupCount( addr );
					if ( CommonUtil.isPositiveNumber( response ) )  {
						count += Integer.parseInt( response ); 
					} 
				}
		        // The total replaces emailAddress and is stored in the session as text; this path
		        // redraws the form and saves nothing.
		        emailAddress = count + "";
		        
				request.getSession().setAttribute( unnamed.StringDecoder.xorDecode( "" ), emailAddress + ""  );
				request.setAttribute( unnamed.StringDecoder.xorDecode( "" ), unnamed.StringDecoder.xorDecode( "" ) );
				displayWatchdogConfig(true);
				return;
			} catch (VelroniaException e) {
				// A lookup failure sets an attribute and redraws the form without saving.
				request.setAttribute( "", "" );
				displayWatchdogConfig(true);
				return;
			} 
		}
		// If we have got here, it means that everything has been okay, so we will save all the configuration in app config
		saveSettings( wantsToEnable, wantsReplaceHost );
		displayWatchdogConfig( false );
		return;
	}
	  
	/**
	 * Builds the probe URL and port with buildHostPort and returns the service's probe result. The
	 * caller's buffer carries failure text back; on an exception a fixed text is appended to it,
	 * the error is logged and false is returned.
	 */
	private boolean verifyWatchdog( StringBuffer candidateURL2, String fqdn ) {
		WatchdogApi watchdogApi = new WatchdogApi();
		StringBuffer fullyQualifiedHostName = new StringBuffer();
		int port = buildHostPort( fqdn, fullyQualifiedHostName ); 
		try {
			if ( watchdogApi.probeWatchdog(candidateURL2, fqdn, fullyQualifiedHostName.toString(), port, getServerType())) {
				return true; 
		    }
		    return false;
		} catch (VelroniaException e) {
			LoggingFW.log( 40000, this, unnamed.StringDecoder.xorDecode( "" ) + e.getMessage() );
			candidateURL2.append( unnamed.StringDecoder.xorDecode( "" ) );
			return false;
		}
	}	
	
	/**
	 * Default for a blank saved host: VersionInfo's latest-version value, or an empty string if
	 * that call throws.
	 */
	protected String getPreferredHostName() {
		try {
			return VersionInfo.getInstance().getLatestVersion();
		} catch (VelroniaException e) {
			return ""; 
		}
	}
	
	
	
	/**
	 * A missing or unmatched action just shows the page; false is returned on every path.
	 */
	@Override
	public boolean handle() {
		setupWorker();
		String actionToExecute = request.getParameter( unnamed.StringDecoder.xorDecode( "" ) );
		if ( actionToExecute != null && actionToExecute.equals( "" ) ) {
			processSubmit();
		} else if ( actionToExecute != null && actionToExecute.equals( "" ) ) {
			verifyHost();
		} else if ( actionToExecute != null && actionToExecute.equals( "" ) ) {
			sendTestNotification();
		} else { // We will just display the page
			displayWatchdogConfig(false); 
		}
		return false;		
	}
	
	
	protected abstract WatchdogApi.WatchdogServerType getServerType();
	

	protected void setErrorMsg( String msg ) {
		request.setAttribute( "", msg );
	}
	
	protected abstract String getSerialNumber();
	
	protected void setupWorker() {
	}	
	
	/**
	 * An invalid host sets an error and saves nothing. Enabling generates a new report key from
	 * the subclass data, stores it with the current time and the port, then registers; a false
	 * registration is only logged, but an exception aborts before saving. Disabling unregisters
	 * any saved key and clears it only when that succeeds. Then the enabled flag, boundary flag,
	 * host and email are saved.
	 */
	private void saveSettings( boolean wantsToEnable, boolean wantsReplaceHost ) {
		String emailAddress = request.getParameter( "" );
		String fqdn = request.getParameter( "" );
		
		WatchdogApi watchdogApi = new WatchdogApi();
		if ( !watchdogApi.validateHost(fqdn)) {
			setErrorMsg( unnamed.StringDecoder.xorDecode( "" ) );
			return;
		}
		
		WatchdogConfigAdapter settings = new WatchdogConfigAdapter();
		if ( wantsToEnable ) {
			try {
				String reportKey = watchdogApi.generateReportKey(
						getCompanyName(), 
						getSerialNumber(), 
						AppConfig.getInstance().getStringValue( "" ), 
						emailAddress, 
						getSupportExpiration());
				settings.setReportKey( reportKey );
				settings.setLastVerificationDate( System.currentTimeMillis() );
				StringBuffer fullyQualifiedHostName = new StringBuffer();
				int port = buildHostPort( fqdn, fullyQualifiedHostName );
				
				settings.setPort( port );
				
				
				if ( watchdogApi.registerWatchdog(
					getFriendlyName(), 
						fqdn, 
						port,
						fullyQualifiedHostName.toString(), 
						getServerType(), 
						reportKey, 
						! wantsReplaceHost ) ) 
				{
					LoggingFW.log( 20000, this, unnamed.StringDecoder.xorDecode( "" ) );	
				} else {
					LoggingFW.log( 40000, this, unnamed.StringDecoder.xorDecode( "" ) );					
				}
			} catch (VelroniaException e) {
				LoggingFW.log( 40000, this, unnamed.StringDecoder.xorDecode( "" ) + e.getMessage() );
				setErrorMsg( unnamed.StringDecoder.xorDecode( "" ) );
				return;
			}
		} else {
			// Since the user has asked to remove the link, now update the value in website
			String reportKey = settings.getReportKey();
			if ( reportKey != null && reportKey.length() > 0 ) {
				try {
					if ( watchdogApi.unregister( reportKey ) ) {
						settings.setReportKey( "" );
						LoggingFW.log( 20000, this, unnamed.StringDecoder.xorDecode( "" ) );
					} else {
						LoggingFW.log( 30000, this, unnamed.StringDecoder.xorDecode( "" ) );
					}
				} catch (VelroniaException e) {
					LoggingFW.log( 40000, this, unnamed.StringDecoder.xorDecode( "" ) + e.getMessage() );
					setErrorMsg( unnamed.StringDecoder.xorDecode( "" ) );
					return;					
				}
			}
		}
		
		// Save all the configuration setting
		setInfoMsg( unnamed.StringDecoder.xorDecode( "" ) );
		settings.setEnabled( wantsToEnable ? true : false );
		settings.setBoundary( wantsReplaceHost ? true : false );
		settings.setFqdn( fqdn );
		settings.setNotificationEmail( emailAddress );
		settings.save();
	}

	/**
	 * With submitted true the form is refilled from the request, and each checkbox attribute is
	 * set by whether its parameter is present. Otherwise fields come from saved settings, and a
	 * blank host is replaced by getPreferredHostName. Both paths then load the report summary and
	 * dispatch to getJspFileName.
	 */
	protected void displayWatchdogConfig( boolean submitted ) {
		if ( submitted ) {
	 		LoggingFW.log( 10000, this, unnamed.StringDecoder.xorDecode( "" ) + request.getParameter( "" ) );
			forwardParams(request, response);
			request.setAttribute( unnamed.StringDecoder.xorDecode( "" ), request.getParameter( unnamed.StringDecoder.xorDecode( "" ) ) != null ?  unnamed.StringDecoder.xorDecode( "" ) : DEFAULT_VALUE );
			request.setAttribute( unnamed.StringDecoder.xorDecode( "" ), request.getParameter( unnamed.StringDecoder.xorDecode( "" ) ) != null ? unnamed.StringDecoder.xorDecode( "" ) : "" );
			request.setAttribute( unnamed.StringDecoder.xorDecode( "" ), request.getParameter( unnamed.StringDecoder.xorDecode( "" ) ) != null ? unnamed.StringDecoder.xorDecode( "" ) : EMPTY_VALUE );
			request.setAttribute( "", request.getParameter( "" ) != null ? unnamed.StringDecoder.xorDecode( "" ) : DEFAULT_VALUE );
		} else {
			WatchdogConfigAdapter settings = new WatchdogConfigAdapter();
	        request.setAttribute( unnamed.StringDecoder.xorDecode( "" ), settings.isEnabled() ? unnamed.StringDecoder.xorDecode( "" ) : DEFAULT_VALUE );
			String fqdn = settings.getFqdn();
			if ( fqdn == null || fqdn.trim().isEmpty() ) {
				fqdn = getPreferredHostName();
			}
			request.setAttribute( "", settings.isBoundary() ? unnamed.StringDecoder.xorDecode( "" ) : DEFAULT_VALUE );
	        request.setAttribute( "" , fqdn );
	        request.setAttribute( "", settings.getNotificationEmail() );
		}
		fetchReportSummary();
		dispatchToJsp( getJspFileName() );
	}


}
