/*
 * Lets a user register this server with the Watchdog service, unregister it, check that the
 * configured host is reachable, or send a test notification. handle picks one of these from a
 * command parameter, and each command path ends in displayWatchdogConfig. That method fills
 * request attributes from either the submitted form or the stored WatchdogConfigAdapter, loads the
 * report summary and forwards to the JSP. Saving runs over several requests: a reachability check,
 * then an email step that totals instance counts into the session, then a submission carrying a
 * session code that must match the session value before updateRegistration persists anything.
 * Subclasses supply the identity data and the permission check.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.RemoteConfig;
import com.velronia.commons.net.mail.Mailer;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.WatchdogConfigAdapter;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.watchdog.api.ServerRecord;
import com.velronia.watchdog.api.WatchdogClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import unnamed.StringDecoder;

/**
 * performs registration and updates the registration status.
 * 
 */
public abstract class WatchdogConfig extends BaseRequestHandler {

	/**
	 * Session attribute key holding the time of the last report fetch, read as milliseconds by
	 * fetchReportSummary.
	 */
	private static final String WATCHDOG_KEY= "";
	/**
	 * Session attribute key under which fetchReportSummary caches the server record list.
	 */
	private static final String CONFIG_KEY	= "";
	/**
	 * Request attribute key that the email-validation steps of saveSettings use to show their
	 * errors.
	 */
	protected static final String CONNECTION_ERROR  = "";

	/**
	 * asks Watchdog to send a test notification and reports the outcome.
	 */
	private void testConnection() {
		// Both the report key and the host come from the stored configuration, not from the form,
		// so a test uses the last saved registration.
		WatchdogClient wdClient = new WatchdogClient();
		WatchdogConfigAdapter wdConfig = new WatchdogConfigAdapter();

		String trackKey = wdConfig.getReportKey();
		String host 	= wdConfig.getFqdn();
		StringBuffer errors = new StringBuffer();
		try {
			// On failure the client fills errors, and that text becomes the error message as it
			// stands.
			if (wdClient.sendTestNotification(trackKey, host, errors)) {

				// The wording of the success message depends on the stored boundary flag, and the
				// stored notification email is appended in either case.
				String msg = wdConfig.isBoundary() ? StringDecoder.decode("")
						+ wdConfig.getNotificationEmail()
						: StringDecoder.decode("")
								+ wdConfig.getNotificationEmail();
				setInfoMsg( StringDecoder.decode("")+ msg);
			} else {
				setErrorMsg(errors.toString());
			}

		} catch (VelroniaException e) {
			setErrorMsg(StringDecoder.decode("") + e.getMessage());
		}
		// Passing false shows the stored settings rather than echoing form fields.
		displayWatchdogConfig(false);
	}

	
	private void verifyConnection() {
		WatchdogConfigAdapter wdc  = new WatchdogConfigAdapter();
		StringBuffer msg = new StringBuffer();
		
		// A reachable server that still wrote to msg counts as an error, so the user sees the
		// warnings; only an empty buffer gives the info message.
		if(checkServerReachable( msg, wdc.getFqdn()) ){
			if(msg.length() > 0 ){
				setErrorMsg( StringDecoder.decode("")+ msg.toString());
			}else {
				setInfoMsg(StringDecoder.decode(""));
			}
		}else {
			setErrorMsg(  StringDecoder.decode("")+msg.toString());
		}
		displayWatchdogConfig(false);
	}

	abstract protected String getSerialNumber();
	

	/**
	 * retrieves all the parameters, updates the registration and displays the updated
	 * config
	 */
	private void saveSettings() {
		// Subclasses can forbid registration, and the page is then only redisplayed.
		if (!isWatchdogAllowed()) {
			displayWatchdogConfig(false);
			return;
		}
		WatchdogConfigAdapter wdConfig = new WatchdogConfigAdapter();

		// A checkbox is sent only when checked, so presence of the parameter, not its value,
		// decides the flag.
		boolean wdReg = request.getParameter(StringDecoder.decode("")) != null;
		boolean wasRegistered = wdConfig.isEnabled();
		boolean boundary = request.getParameter("") != null;
		String  host = request.getParameter("");
		// cleared once a session code has been supplied
		boolean newlyRegistering = true;

		// With the box unchecked, nothing is done if the server was not registered, and it is
		// unregistered if it was.
		if (!wasRegistered && !wdReg) {
			/*
			 * FW was not registered and the registration is being updated to NOT
			 * register itself again.
			 */
			setInfoMsg(StringDecoder.decode(""));
			displayWatchdogConfig(false);
			return; // NOTHING TO DO
		} else if (wasRegistered && !wdReg) {
			/*
			 * FW is being unregistered
			 */
			updateRegistration(wdReg, boundary);
			displayWatchdogConfig(false);
			return;
		}

		String sessionCode =  request
				.getParameter(StringDecoder.decode(""));
		// Only a first registration request without a session code checks reachability, and the
		// form is kept on failure so the user can fix the host.
		if (!wasRegistered && wdReg && sessionCode == null) {
			// First time registration.
			StringBuffer msg = new StringBuffer();
			if(!checkServerReachable(msg, host)){
				setErrorMsg( msg.toString());
				displayWatchdogConfig(true);
				return;
			}
		}

		if(sessionCode != null){
			// A missing session value means the earlier step did not run in this session, so the
			// request is rejected and stored settings are shown.
			String sessionCodeFromSession = (String) request.getSession().getAttribute(StringDecoder.decode(""));
			if ( sessionCodeFromSession == null) {
				LoggingFW.log(40000, this, StringDecoder.decode(""));
				setErrorMsg(StringDecoder.decode(""));
				displayWatchdogConfig(false);
				return;
			}
			
			// On a mismatch the form is redisplayed with the user's input retained.
			if (!sessionCodeFromSession.equals(request.getParameter( StringDecoder.decode("")))) {
				setErrorMsg(StringDecoder.decode(""));
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				displayWatchdogConfig(true);
				return;
			}
			newlyRegistering = false;
		}


		// A null email when registering is handled just below as an empty one.
		String  email = request.getParameter(""); // email could be null

			/* total the maximum instance counts reported for the given addresses */
		if ( newlyRegistering && wdReg && (email == null || !email.equals(wdConfig.getNotificationEmail()))) {
			// The email is required before any Watchdog lookup is made.
			if ( email == null || email.trim().length() == 0) {
				request.setAttribute(CONNECTION_ERROR,  StringDecoder.decode(""));
				displayWatchdogConfig(true);
				return;
			}
			WatchdogClient client = new WatchdogClient();
			List emailsList = null;
			int maxInstances = 0;
			try {
				// The field may hold several addresses, and having more than one sets an extra
				// request attribute.
				emailsList = FileUtils.splitToList( email );
				if (emailsList.size() > 1) {
					request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				}
				for (Iterator iEmail = emailsList.iterator(); iEmail.hasNext();) {
					String tmp = (String)iEmail.next();
					tmp = tmp.trim();
					// The first invalid address stops the whole step, and its text is put in front
					// of the error.
					if(!Mailer.isValidAddress(tmp)){
						request.setAttribute(CONNECTION_ERROR, tmp+StringDecoder.decode(""));
                		displayWatchdogConfig(true);
                		return;
					}else{
						
						// Non-numeric replies add nothing; for example, replies of "5", "3" and
						// "n/a" total 8.
						String maxSupport = client.getMaxInstances(tmp);
						if (FileUtils.isNumeric(maxSupport)) {
							maxInstances += Integer.parseInt(maxSupport);
						}
					}
				}
                String maxSupport = maxInstances +"";
				
				// The total is kept in the session for the next request, and the form is
				// redisplayed instead of registering now.
				request.getSession().setAttribute( StringDecoder.decode(""), maxSupport);
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				displayWatchdogConfig(true);
				return;
			} catch (VelroniaException e) {
				// Any Watchdog failure during the lookups leaves the form on screen with a
				// connection error.
				request.setAttribute(CONNECTION_ERROR,  "");
				displayWatchdogConfig(true);
				return;
			}
		}
		// Reached when the settings change on an existing registration, or once a valid session
		// code has been supplied.
		updateRegistration(wdReg, boundary);
		displayWatchdogConfig(false);
	}

	/**
	 * Appends protocol, host and port to the buffer and returns the port
	 */
	private int appendHostAndPort(String host, StringBuffer sb) {
		// Three port settings are tried in order, each with its own protocol, and the first
		// positive one wins; if all are zero or less, the last lookup's value is returned.
		int port;
		String protocol = StringDecoder.decode("");
		if ( (port = AppConfig.getInstance().getIntValue("", 0)) <= 0) {
			port = AppConfig.getInstance().getIntValue("", 0);
			protocol = StringDecoder.decode("");
		}
		if (port <= 0) {
			port = AppConfig.getInstance().getIntValue("", 0);
			protocol = StringDecoder.decode("");
		}
		
		// The well-known ports 80 and 443 are left out of the URL; any other port, such as 8443,
		// is appended after a separator.
		String portString =  ( (port == 80 || port == 443) ? "" : ""+StringDecoder.decode("")+port);	

		host = protocol + host + portString +  "";
		sb.append(host);
		return port;
	}

	/**
	 * sets the error message
	 */
	protected void setErrorMsg(String msg) {
		request.setAttribute("", msg);
	}

	/**
	 * Makes sure the Host is reachable; the data is also set in the buffer
	 */
	private boolean checkServerReachable( StringBuffer msg , String host) {
		// isServerReachable receives the bare host, the built URL and the port, and may write
		// diagnostics into msg even when it returns true.
		WatchdogClient helloClient = new WatchdogClient();
		StringBuffer logBuf = new StringBuffer();
		
		// msg is expected to be empty
		int port = appendHostAndPort(host, logBuf); // logBuf will store protocol + hostname + port
		try {
			if(helloClient.isServerReachable(msg, host, logBuf.toString(), port, getServerType())){
				return true;
			} else {
				return false;
			}
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			// An exception is logged and turned into a message, so callers only ever see a
			// boolean.
			msg.append(StringDecoder.decode(""));
			return false;
		}
	}

	abstract protected String getCompanyName();
	/**
	 * report's summary is either set in the user's session or is re-fetched
	 * again if 10 minutes have elapsed since they were fetched.
	 */
	 protected void fetchReportSummary() {

		WatchdogConfigAdapter wdConfig = new WatchdogConfigAdapter();
		// No report can be fetched without a report key, and none is fetched when registration is
		// disabled.
		if (wdConfig.getReportKey() == null || wdConfig.getReportKey().trim().length() == 0) {
			return;
		}

		if (!wdConfig.isEnabled()) {
			return;
		}
		 
		WatchdogClient wdClient = new WatchdogClient();
		try {
			List servers = (List) request.getSession().getAttribute(CONFIG_KEY);
			// A missing timestamp counts as 0, which forces a fetch.
			long lastReportFetchTime = (request.getSession().getAttribute(WATCHDOG_KEY) == null ) ? 0 : (Long)request.getSession().getAttribute(WATCHDOG_KEY) ;

			// The cached list is reused for up to 10 minutes (10 * 60 * 1000 = 600000 ms) and
			// refetched when it is absent or older.
			if ((servers == null) || lastReportFetchTime < System.currentTimeMillis() - 10 * 60 * 1000) {
				servers = wdClient.getServerRecords(wdConfig.getReportKey());
				request.getSession().setAttribute(CONFIG_KEY, servers);
			}

			// Each record is turned into an array for the page.
			List arrayArray = new ArrayList();
            for (Iterator it = servers.iterator(); it.hasNext();) {
				 
                ServerRecord serverObj = (ServerRecord) it.next();
				arrayArray.add(serverObj.toArray());
			}
			request.setAttribute(StringDecoder.decode(""), arrayArray);

		} catch (VelroniaException e) {
			// A failure is only logged, so the page still renders without a summary.
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		}
	}

	/**
	 * sets the message
	 */
	protected void setInfoMsg(String msg) {
		request.setAttribute(StringDecoder.decode(""), msg);
	}

	/**
	 * sets up the watchdog entry for this machine.
	 * @param wdReg whether to register with Watchdog
	 * @param boundary whether boundary monitoring is requested
	 */
	private void updateRegistration(boolean wdReg, boolean boundary ) {
		 
		String email = request.getParameter("");
		String host = request.getParameter("");
		WatchdogClient wdClient = new WatchdogClient();
		// An invalid host stops here with an error, before any remote call or any change to the
		// stored config.
		if(! wdClient.isValidHost(host) ){
			setErrorMsg(  StringDecoder.decode(""));
			return;
		}
		WatchdogConfigAdapter wdConfig = new WatchdogConfigAdapter();
		if (wdReg) {
			try {
				// A new report key is requested for every registration, and it is stored together
				// with the verification time before the server is registered.
				String trackKey = wdClient.requestReportKey(this.getCompanyName(),this.getSerialNumber(),  AppConfig.getInstance().getStringValue(""), email, getSupportExpiration());

				wdConfig.setReportKey(trackKey);
				wdConfig.setLastVerificationDate(System.currentTimeMillis());
				StringBuffer logBuf = new StringBuffer();
				// The port saved with the configuration is the one appendHostAndPort selected, not
				// one from the form.
				int port = appendHostAndPort( host, logBuf);
				wdConfig.setPort(port);
				String machineName = getFriendlyName();

				String hostPlusPort = logBuf.toString();
				// The client is given the inverse of the boundary flag; a false result is only
				// logged, and the settings are still saved below.
				if( wdClient.registerServer( machineName, host, port, hostPlusPort, getServerType(), trackKey, !boundary)){
					LoggingFW.log(20000, this, StringDecoder.decode(""));
				}else {
					LoggingFW.log( 40000 , this, 
							StringDecoder.decode( ""));
				}
			} catch (VelroniaException e) {
				// A failure returns before the enabled flag, host or email are saved.
				LoggingFW.log(40000, this, StringDecoder.decode("")	+ e.getMessage());
				setErrorMsg(StringDecoder.decode(""));
				return;
			}
		} else {

			String trackKey = wdConfig.getReportKey();
			// Unregistering is attempted only when a key exists, and the key is cleared only when
			// Watchdog confirms.
			if (trackKey != null && trackKey.length() > 0) {
				try {
					if (wdClient.unregister(trackKey)) {
						wdConfig.setReportKey("");
						LoggingFW.log(20000, this, StringDecoder.decode(""));
					} else {
						LoggingFW.log(30000, this, StringDecoder.decode(""));
					}
				} catch (VelroniaException e) {
					LoggingFW.log(40000, this, StringDecoder.decode("")	+ e.getMessage());
					setErrorMsg(StringDecoder.decode(""));
					return;
				}
			}
		}
		// Stored settings change only when neither branch returned early.
		setInfoMsg( StringDecoder.decode(""));
		wdConfig.setEnabled(wdReg);
		wdConfig.setBoundary(boundary);
		wdConfig.setFqdn(host);   
		wdConfig.setNotificationEmail(email);
		wdConfig.save();
	}

	/*
	 * name under which this server is registered with Watchdog
	 */
	abstract protected String getFriendlyName();

    protected void displayWatchdogConfig(boolean retainUserChanges) {
        WatchdogConfigAdapter wdConfig;
        // True echoes the submitted form, so the user's input survives a validation error; false
        // reloads the saved configuration.
        if (retainUserChanges) {
        	LoggingFW.log(10000, this, StringDecoder.decode("") + request.getParameter( ""));
            forwardParams(request, response);
            request.setAttribute( StringDecoder.decode(""), (request.getParameter( StringDecoder.decode("")) != null) ? StringDecoder.decode("")	: "");
            request.setAttribute( StringDecoder.decode(""),  (request.getParameter( StringDecoder.decode("")) != null) ? StringDecoder.decode("")	: "");
            request.setAttribute( StringDecoder.decode(""), (request.getParameter( StringDecoder.decode("")) != null) ?  StringDecoder.decode("")	: "");
            request.setAttribute( "", (request.getParameter( "") != null) ? StringDecoder.decode("") : "");
        } else {
            wdConfig = new WatchdogConfigAdapter();
            request.setAttribute( StringDecoder.decode(""), (wdConfig.isEnabled()) ? StringDecoder.decode(""): "");
        	String fqdn = wdConfig.getFqdn();
        	// A blank stored host is replaced by the value from getPreferredHostName.
        	if(fqdn == null || fqdn.trim().isEmpty()){
        		fqdn = getPreferredHostName();
        	}
            request.setAttribute( "", (wdConfig.isBoundary()) ? StringDecoder.decode("") : "");
            request.setAttribute("", fqdn);
            request.setAttribute( "", wdConfig.getNotificationEmail());
        }
        // Every display, whatever its mode, also loads the server summary before forwarding to the
        // page.
        this.fetchReportSummary();
        dispatchToJsp(getJspFileName());
    }

	@Override
	public boolean handle()  {
		setupWorker();

	    // A missing or unknown command just shows the page.
	    String cmd = request.getParameter(StringDecoder.decode(""));
	    if (cmd != null && cmd.equals( "")) {
	        saveSettings();
	    } else if (cmd != null && cmd.equals( "")) {
	        verifyConnection();
	    } else if (cmd != null && cmd.equals( "")) {
	        testConnection();
	    } else {
	        displayWatchdogConfig(false);
	    }
            
        return false;
	}	
	
	abstract protected boolean isWatchdogAllowed();
	
	protected String getJspFileName(){
        return StringDecoder.decode("");
	}

	/**
	 * Hook that handle calls before reading the command; subclasses may override it.
	 */
	protected void setupWorker(){
		// nothing to do
	}
	
	 /**
	  * Returns the value of RemoteConfig's getLatestVersion, or an empty string if that call
	  * throws.
	  */
	 protected String getPreferredHostName(){
		 try {
			return RemoteConfig.getInstance().getLatestVersion();
		} catch (VelroniaException e) {
			 return "";
		}
	 }
	 
	 abstract protected WatchdogClient.WatchdogServerType getServerType();

	 abstract protected long getSupportExpiration();
	
}
