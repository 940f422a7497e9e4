/*
 * Manages how this server is announced through an external discovery service: the enabled flag,
 * the subdomain and which HTTP listener is announced. dealWithIt routes a request to an update, an
 * immediate announcer run, or just the settings page. An update compares the posted values with
 * AppConfig and then does one of four things: redisplays unchanged values, notifies the service
 * and disables, checks and registers a new subdomain over HTTP, or stores the new port and
 * enables. Both enabling paths save the config and then run the announcer task. Results reach the
 * JSP through request attributes.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.config.ConfigurationAdapter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;
import com.velronia.sradef.config.AppConfig;
import com.velronia.syncrify.util.DiscoveryAnnouncer;

import unnamed.StringDecoder;

public class Discovery extends SyncrifyHandler {

	private void showDiscoverySettings() {
		/**
		 * discoveryEnabled --> identifies if discovery is enabled.
		 */
		
		if ( AppConfig.getInstance().getBooleanValue("discoveryEnabled")) {
			// The page gets one value when discovery is enabled and an empty string otherwise.
			request.setAttribute( "discoveryEnabled", StringDecoder.xorDecode(""));
		} else {
			request.setAttribute( "discoveryEnabled", "");
		}
		request.setAttribute( "discoverySubDomain", new StringBuilder().insert( 0, AppConfig.getInstance().getStringValue("discoverySubDomain")).toString());
		// discoveryPort defaults to 0 and acts as a selector: updateDiscoverySettings maps 1 and 2
		// to other listener ports.
		request.setAttribute( "discoveryPort", new StringBuilder().append(AppConfig.getInstance().getIntValue("discoveryPort", 0)).toString());
		dispatchToJsp(StringDecoder.xorDecode(""));
	}
	
	
	/**
	 * Initiates the check sequence with the Discover Service
	 * @param subDomain
	 * @return true if the server endpoint info was sent and received (regardless of status)
	 * 			else it return false (could not connect to the register service)
	 */
	private boolean checkSubDomainAvailable( String subDomain, int port, int httpPort, boolean isSSL) {
		// Only the availability status leads to registration, and its result is returned. The
		// other outcomes set a message or render an error page and return false.
		String uri;
		
		/*
		 * Do not allow empty subdomains to be selected.
		 */
		if ( subDomain == null || subDomain.trim().length()==0 || subDomain.trim().indexOf(' ') >= 0) {
			// The check uses the trimmed value, so " abc " passes while "a b", empty or null are
			// refused before any network call.
			request.setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
			return false;
		}
		
		uri = DiscoveryAnnouncer.getDiscoveryHost() + StringDecoder.xorDecode("") + subDomain;
		
		try {
			String xml = CommonUtil.fetchUrl(uri);
			ConfigurationAdapter config = new ConfigurationAdapter( xml);
			// Without a parsed document the error page is shown instead of the settings.
			if ( config.hasDocument()) {
				String status = config.getValueOrEmpty( "status");
				if ( status.equals( StringDecoder.xorDecode(""))) {
					// register subdomain
					return registerSubDomain(subDomain, port, httpPort, isSSL);
				} else {
					request.setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
					showDiscoverySettings();
				}
			} else {
				displayError(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
			}
		} catch ( VelroniaException e) {
			dispatchToJsp( StringDecoder.xorDecode(""));
		}
		return false;
	}
	

	private void updateDiscoverySettings() {		
		// Old values come from AppConfig and new ones from the form; the three change flags choose
		// the branch below.
		boolean oldDiscoveryEnabled = AppConfig.getInstance().getBooleanValue("discoveryEnabled");
		String oldDiscoverySubDomain =  AppConfig.getInstance().getStringValue("discoverySubDomain");
		int oldDiscoveryPort = AppConfig.getInstance().getIntValue("discoveryPort", 0);
				
		// Enabled means the parameter is present at all, whatever its value.
		boolean newDiscoveryEnabled = request.getParameter("discoveryEnabled") != null;
		boolean newDiscoveryStatusChanged = (oldDiscoveryEnabled != newDiscoveryEnabled);
		String newDiscoverySubDomain = request.getParameter("discoverySubDomain");
		// The subdomain comparison ignores case, so changing "Home" to "home" counts as unchanged.
		boolean newDiscoverySubDomainChanged = !oldDiscoverySubDomain.equalsIgnoreCase(newDiscoverySubDomain);
		// parseInt needs a numeric value; a missing or non-numeric parameter throws
		// NumberFormatException out of this method.
		int newDiscoveryPort = Integer.parseInt(request.getParameter("discoveryPort"));
		boolean newDiscoveryPortChanged = (oldDiscoveryPort != newDiscoveryPort);
		
		// Example: stored enabled, "home", 0 and posted enabled, "home", 0 give modified false, so
		// the page is only redisplayed.
		boolean modified = newDiscoveryStatusChanged || newDiscoverySubDomainChanged || newDiscoveryPortChanged;
		
		/*
		 *  Nothing has changed.
		 */
		if ( !modified) {
			// Show new values by reading the config
			showDiscoverySettings();
			return;
		}

		/*
		 * User has disabled discovery. 
		 */
		if ( !newDiscoveryEnabled) {
			// Try to check the status of clientId /subDomain
			checkDiscoveryStatus();
			
			// When setConfigValue returns false, the value is added instead. Every key in this
			// file uses this set-then-add pattern, with the short argument varying per key (1, 2
			// or 4).
			try {
				if ( !AppConfig.getInstance().setConfigValue( "discoveryEnabled", "false")) {
					AppConfig.getInstance().addConfigValue("discoveryEnabled", "false", (short) 4);
				}
			} catch (InvalidInputException e) {
			}
			// The config is saved even if the change above threw InvalidInputException, because
			// that exception is swallowed. checkDiscoveryStatus only logs its failures, so
			// disabling proceeds either way.
			AppConfig.getInstance().saveConfig();
			// Show new values by reading the config
			request.setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
			showDiscoverySettings();
			return;
		}
		
		/*
		 * Discovery is enabled. If the subdomain was updated, check
		 * if desired subdomain is accessible.
		 */
		if ( newDiscoverySubDomainChanged) {
			int httpPort = 0;
			boolean isSSL = false;
			
			// Selector 1 reads httpPort2, 2 reads httpPortSSL and sets SSL, and any other value
			// reads httpPort. The default -2 makes an unset key fail the check below.
			if ( newDiscoveryPort == 1) {
				httpPort = AppConfig.getInstance().getIntValue("httpPort2", -2);
			} else if ( newDiscoveryPort == 2) {
				httpPort = AppConfig.getInstance().getIntValue("httpPortSSL", -2);
				isSSL = true;
			} else {
				httpPort = AppConfig.getInstance().getIntValue("httpPort", -2);
			}
			
			// A zero, negative or unset listener port stops here, before the service is contacted.
			if ( httpPort <= 0 ) {
				request.setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
				showDiscoverySettings();
				return;
			}
			
			// The settings page is shown here only when checkSubDomainAvailable returns true.
			if ( checkSubDomainAvailable( newDiscoverySubDomain, newDiscoveryPort, httpPort, isSSL)) {
				showDiscoverySettings();
			}
			
			return;
		}
		
		/*
		 *  Subdomain is unchanged: store the discovery port and enable discovery
		 */
		try {
			// Reached only when discovery is enabled with an unchanged subdomain. Only the port
			// and the enabled flag are written; the stored subdomain and client ID are kept.
			boolean ok = AppConfig.getInstance().setConfigValue( "discoveryPort", String.valueOf(newDiscoveryPort));
			if ( !ok) {
				AppConfig.getInstance().addConfigValue("discoveryPort", String.valueOf(newDiscoveryPort), (short) 2);
			}
			
			ok = AppConfig.getInstance().setConfigValue( "discoveryEnabled", StringDecoder.xorDecode(""));
			if ( !ok) {
				AppConfig.getInstance().addConfigValue("discoveryEnabled", StringDecoder.xorDecode(""), (short) 4);
			}
			AppConfig.getInstance().saveConfig();
			// The announcer task runs after the save, so it runs against the stored values.
			DiscoveryAnnouncer.getInstance().runScheduledTask( false);

		} catch ( InvalidInputException e) {
		}
		request.setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		showDiscoverySettings();
		return;
		
	}
	
	/**
	 * Register a new subdomain
	 * @param subDomain
	 */
	private boolean registerSubDomain( String subDomain, int port, int httpPort, boolean isSSL) {
		String uri;
		String ts = CommonUtil.getCurrentTimestamp();
		// The URL carries the protocol choice, a current timestamp, the listener port and the
		// subdomain, each after a fixed decoded part.
		String proto = isSSL == true ? StringDecoder.xorDecode("") : StringDecoder.xorDecode("");
		
		uri = DiscoveryAnnouncer.getDiscoveryHost() + StringDecoder.xorDecode("") + proto +
			StringDecoder.xorDecode("") + ts + StringDecoder.xorDecode("") + httpPort +
			StringDecoder.xorDecode("") + subDomain;
				
		try {
			String xml = CommonUtil.fetchUrl(uri);
			ConfigurationAdapter config = new ConfigurationAdapter( xml);
			String status = config.getValueOrEmpty(StringDecoder.xorDecode(""));
			String clientID = config.getValueOrEmpty(StringDecoder.xorDecode(""));
			String msg = config.getValueOrEmpty("message");
			
			/*
			 * Success 
			 */
			if ( status.equals(StringDecoder.xorDecode(""))) {
				// Update config and get discovery service started
				boolean ok = AppConfig.getInstance().setConfigValue( "discoveryClientID", clientID);
				// On success all four keys are stored, including the client ID from the reply,
				// which checkDiscoveryStatus later sends with the subdomain. The port key stores
				// the selector, not httpPort. After that the config is saved and the announcer
				// run.
				if ( !ok) AppConfig.getInstance().addConfigValue("discoveryClientID", clientID, (short) 1);
				
				ok = AppConfig.getInstance().setConfigValue( "discoveryEnabled", StringDecoder.xorDecode(""));
				if ( !ok) AppConfig.getInstance().addConfigValue("discoveryEnabled", StringDecoder.xorDecode(""), (short) 4);
								
				ok = AppConfig.getInstance().setConfigValue( "discoverySubDomain", subDomain);
				if ( !ok) AppConfig.getInstance().addConfigValue("discoverySubDomain", subDomain, (short) 1);
				
				ok = AppConfig.getInstance().setConfigValue( "discoveryPort", String.valueOf(port));
				if ( !ok) AppConfig.getInstance().addConfigValue("discoveryPort", String.valueOf(port), (short) 2);
				
				AppConfig.getInstance().saveConfig();
				DiscoveryAnnouncer.getInstance().runScheduledTask( false);
				return true;
			} 
			
			// A "false" status puts its message on the page and returns true, so the caller
			// redisplays the settings with that message.
			if ( status.equals("false")) {
				request.setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode("") + msg);
				return true;
			}
			
			// Any other status is treated as a server error and returns false.
			displayInternalServerError();
		} catch ( VelroniaException e) {
			LoggingFW.log( 40000, this, e.getMessage(), e);
			displayInternalServerError();
		} catch ( InvalidInputException e) {
			LoggingFW.log( 40000, this, e.getMessage(), e);
			displayInternalServerError();
		} 
		return false;
	}
	
	@Override
	protected void dealWithIt() {
		// cmd picks an update, an immediate announcer run, or plain display. Any other value, or
		// none, just displays.
		String cmd=null;

		if ( ( cmd = request.getParameter(StringDecoder.xorDecode(""))) != null &&
				( cmd.equals(StringDecoder.xorDecode(""))) ) {
			updateDiscoverySettings();
			return;
		}
		
		if ( cmd != null &&
				( cmd.equals(StringDecoder.xorDecode(""))) ) {
			DiscoveryAnnouncer.getInstance().runScheduledTask( false);
			showDiscoverySettings();
			return;
		}
		
		showDiscoverySettings();
	}
	
	
	
	private void checkDiscoveryStatus() {
		/*
		 * Try to notify discovery service that instance is being disconnected.
		 */
		String subDomain = AppConfig.getInstance().getStringValue("discoverySubDomain");
		String clientID = AppConfig.getInstance().getStringValue("discoveryClientID");
		// Built from the stored subdomain and client ID, so it must run before the disable path
		// changes the config.
		String uri = DiscoveryAnnouncer.getDiscoveryHost() + StringDecoder.xorDecode("") +
			subDomain + StringDecoder.xorDecode("") + clientID;
		
		try {
			String xml = CommonUtil.fetchUrl(uri);
			ConfigurationAdapter config = new ConfigurationAdapter(xml);
			
			String status = config.getValueOrEmpty(StringDecoder.xorDecode(""));
			// A non-success reply or a VelroniaException is only logged. Nothing is shown to the
			// user, and the caller goes on to disable.
			if ( status.equalsIgnoreCase(StringDecoder.xorDecode(""))) return; // success 
			
			String msg = config.getValueOrEmpty("message");
			LoggingFW.log( 40000, this, StringDecoder.xorDecode("") +  msg);
		} catch ( VelroniaException e) {
			LoggingFW.log( 40000, this, StringDecoder.xorDecode("") +  e.getMessage());
		}
	}
}
