package com.velronia.sradef.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.RemoteCredentials;
import com.velronia.commons.net.mail.MailUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.WatchdogConfigAdapter;
import com.velronia.sradef.servlet.helper.ServletHelperBase;
import com.velronia.watchdog.api.WatchdogApi;
import com.velronia.watchdog.api.WatchdogServerInfo;

import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

/**
 * Handles configuration of Watchdog.
 */
public abstract class WatchdogConfig extends ServletHelperBase {
	private static final String PLACEHOLDER_TEXT = "";
	private static final String BLANK_TEXT = "";
	protected static final String CONNECTION_ERROR = "";

	/**
	 * Handles the submit from the screen.
	 */
	private void processConfigForm(){
		if (!isWatchdogAllowed()){
			this.displayWatchdogConfig(false);
			return;
		}

		WatchdogConfigAdapter		dao 					= new WatchdogConfigAdapter();
		boolean						confirmed				= (request.getParameter(StringDecoder.decode(""))!=null);
		boolean						wasEnabled 				= dao.isEnabled();
		boolean						isEnabled 				= request.getParameter(StringDecoder.decode(""))!=null;
		boolean						isCompanyBoundary		= request.getParameter("")!=null;
		String						fqdn					= request.getParameter("");
		
		//**************************************************************************************************
		// Case 1 -- Product not enabled for either wasEnabled or isEnabled
		//**************************************************************************************************
		if (!wasEnabled && !isEnabled){
			this.setInfoMsg(StringDecoder.decode(""));
			this.displayWatchdogConfig(false);
			return;
		}
		
		//**************************************************************************************************
		// Case 2 -- Product was enabled and is now being disabled
		//**************************************************************************************************
		if (wasEnabled && !isEnabled){
			this.updateRegistration(isEnabled, isCompanyBoundary);
			this.displayWatchdogConfig(false);
			return;
		}

		//**************************************************************************************************
		// Case 3 -- New product on a brand-new computer. Customer wants to register.
		//**************************************************************************************************
		if (!wasEnabled && isEnabled){
			// Check if we can connect and if we cannot, return back to the user. The check is skipped
			// once the user has confirmed.
			if (!confirmed ){
				StringBuffer buffer = new StringBuffer();
				if (!this.verifyConnection(buffer, fqdn)){
					this.setErrorMsg( buffer.toString());	// Server should have replied the problem.
					this.displayWatchdogConfig(true);
					return;
				}
			}
		}
		
		//**************************************************************************************************
		// Case 4 -- Product registered and email ID listed. 
		//**************************************************************************************************
		// If user said yes, we proceed with it. but by first checking the session to see if the confirmation
		// field is filled with the same value that we are about to email out.
		if (confirmed){
			String sessionToken = (String)request.getSession().getAttribute(StringDecoder.decode(""));
			if (sessionToken==null){
				LoggingFW.log(40000, this, StringDecoder.decode(""));
				this.setErrorMsg(StringDecoder.decode(""));
				this.displayWatchdogConfig(false);
				return;
			}
			if (!sessionToken.equals((request.getParameter(StringDecoder.decode(""))))){
				this.setErrorMsg(StringDecoder.decode(""));
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				this.displayWatchdogConfig(true);
				return;
			}
		} else {
			String emailId = request.getParameter("");
			if (isEnabled && (emailId==null || !emailId.equals(dao.getNotificationEmail()))){
				if (emailId!=null && emailId.trim().length()!=0){
					// Switch to the dialog mode and get user to click the enable and enter some text to confirm the
					// display changes in the Jsp.
					WatchdogApi		api			= new WatchdogApi();
					try {
						List<String> emails = FileUtil.tokenize(emailId);
						if (emails.size() > 1){
							request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
						}
						int 			emailCount 	= 0;
						for (String email : emails){
							email = email.trim();
							// Make sure we are working with a valid email id. 
							if(MailUtils.isValidEmail( email ) == false){
								request.setAttribute("", email + StringDecoder.decode("") );
								this.displayWatchdogConfig(true);
								return;
							}
							String count = api.getReportCount(email);
							if (FileUtil.isNumeric(count))
								emailCount += Integer.parseInt(count);
						}
						request.getSession().setAttribute(StringDecoder.decode(""), Integer.toString(emailCount) );
						
						request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
						this.displayWatchdogConfig(true);
						return;
					} catch (VelroniaException e) {
						request.setAttribute("", "");
						this.displayWatchdogConfig(true);
						return;
					}
				}
				request.setAttribute("", StringDecoder.decode(""));
				this.displayWatchdogConfig(true);
				return;
			}
		}
		// Perform the update.
		this.updateRegistration(isEnabled, isCompanyBoundary);
		this.displayWatchdogConfig(false);
	}

	/**
	 * Tests the connectivity to the given server.
	 */
	private void testConnection(){
		WatchdogApi 		api 	= new WatchdogApi();
		WatchdogConfigAdapter	cfg		= new WatchdogConfigAdapter();

		String reportKey = cfg.getReportKey();
		String fqdn		= cfg.getFqdn();
		StringBuffer buffer = new StringBuffer();
		try {
			if (api.testReport( reportKey, fqdn, buffer)){
				String msg;
				if( cfg.isBoundary() ){
					msg = StringDecoder.decode("") + cfg.getNotificationEmail();
				} else {
					msg = StringDecoder.decode("") + cfg.getNotificationEmail();
				}
				this.setInfoMsg(StringDecoder.decode("") + msg );
			} else {
				this.setErrorMsg( buffer.toString() );
			}
		} catch (VelroniaException e) {
			this.setErrorMsg(StringDecoder.decode("") + e.getMessage());
		}
		this.displayWatchdogConfig( false );
	}

	/**
	 * Checks if a connection can be made to a given FQDN.
	 */
	private void checkFqdn(){
		WatchdogConfigAdapter cfg = new WatchdogConfigAdapter();
		StringBuffer buffer = new StringBuffer();
		if( this.verifyConnection( buffer, cfg.getFqdn() ) ){
			if( buffer.length() > 0 ){
				this.setErrorMsg( StringDecoder.decode("") + buffer.toString() );
			} else {
				this.setInfoMsg( StringDecoder.decode("") );
			}
		} else {
			this.setErrorMsg(StringDecoder.decode("") + buffer.toString()) ;
		}
		this.displayWatchdogConfig( false );
	}
	
	/**
	 * Returns the expiration date of this product.
	 */
	protected abstract long getSupportExpiration();

	/**
	 * Returns the name of the product in human readable form.
	 */
	protected abstract String getFriendlyName();
		
	/**
	 * Returns the Jsp file to dispatch too.
	 */
	protected String getJspFileName(){
		return StringDecoder.decode("");
	}
	
	/**
	 * Sets the error message.
	 */
	protected void setErrorMsg (String msg){
		request.setAttribute( "", msg );
	}

	/**
	 * Sets the value in the info message variable
	 */
	protected void setInfoMsg( String msg ){
		request.setAttribute( StringDecoder.decode(""), msg);
	}
	
	/**
	 * Returns the preferred host name of this computer. If not available, returns an empty string.
	 */
	protected String getPreferredHostName(){
		try {
			return new RemoteCredentials().getSecret()  ;
		} catch (VelroniaException e) {
			return PLACEHOLDER_TEXT;
		}
	}			
	
	@Override
	public boolean handle() {
		setupWorker();
		String command = request.getParameter( StringDecoder.decode("") );
		if( command != null && command.equals( "" ) ){
			// Performs a Save operation
			this.processConfigForm();
			
		} else if( command != null && command.equals( "" ) ){
			// Performs a check on the FQDN field
			this.checkFqdn();
			
		} else if( command != null && command.equals( "" ) ){
			// Performs a test connection
			this.testConnection();
			
		} else {
			// Come here first time around. Displays the screen with current values.
			this.displayWatchdogConfig( false );
		}
		return false;
	}
	
	/**
	 * Returns the serial number for this product.
	 */
	protected abstract String getSerialNumber();

	/**
	 * Returns the company name for this product.
	 */
	protected abstract String getCompanyName();

	/**
	 * Sets up the products context.
	 */
	protected void setupWorker(){
		
	}

	/**
	 * Verifies whether we can connect with the given target FQDN
	 */
	private boolean verifyConnection(StringBuffer buffer, String fqdn){
		WatchdogApi api = new WatchdogApi();
		StringBuffer url = new StringBuffer();
		int port = buildServerUrl(fqdn, url);
		try {
			if( api.verifyConnection( buffer, fqdn, url.toString(), port, getServerType() )){
				return true;
			}
		} catch (VelroniaException e) {
			LoggingFW.log( 40000, this, StringDecoder.decode("") + e.getMessage());
			buffer.append( StringDecoder.decode("") );
		}
		return false;
	}

	/**
	 * Indicates whether the support for watchdog is allowed.
	 * @return boolean True if support is available.
	 */
	protected abstract boolean isWatchdogAllowed();

	/**
	 * Returns the type of product this is.
	 */
	protected abstract WatchdogApi.WatchdogServerType getServerType();
	
	/**
	 * Displays the watchdog configuration. This is used from several locations within the system 
	 * and as such this helper technique is needed.
	 * @param popupMode true to show the values submitted by the user again.
	 */
	protected void displayWatchdogConfig(boolean popupMode) {
		if (popupMode){
			// In popup mode data has come from the user and need to be returned to the user. 
			LoggingFW.log( 10000, this, StringDecoder.decode("") + request.getParameter(""));
			forwardParams( request, response );

			request.setAttribute(	StringDecoder.decode(""), 
									(request.getParameter(StringDecoder.decode(""))!=null) ? StringDecoder.decode("") : "");

			request.setAttribute(	StringDecoder.decode(""), 
									(request.getParameter(StringDecoder.decode(""))!=null) ? StringDecoder.decode("") : "");
			
			request.setAttribute(	StringDecoder.decode(""),
									(request.getParameter(StringDecoder.decode(""))!=null) ? StringDecoder.decode("") : "" );

			request.setAttribute(	"",
									(request.getParameter("")!=null) ? StringDecoder.decode("") : "" );

		} else {
			// Otherwise we load the data from our own set up.
			WatchdogConfigAdapter	dao =  new WatchdogConfigAdapter();
			request.setAttribute(	StringDecoder.decode(""), (dao.isEnabled() ? StringDecoder.decode("") : "") );
			String fqdn = dao.getFqdn();
			if( fqdn == null || fqdn.trim().isEmpty() ){
				fqdn = this.getPreferredHostName();
			}
			request.setAttribute( "", 		(dao.isBoundary() ? StringDecoder.decode("") : "") );
			request.setAttribute( "", 		fqdn );
			
			request.setAttribute(	"", 	dao.getNotificationEmail());
		}
		
		// Finally get a summary of report, which includes server list and number of events reported
		this.fetchReportSummary();
		this.dispatchToJsp(this.getJspFileName());
	}
	
	/**
	 * Updates registration with the given enabled and boundary flag.
	 * @param wasEnabled boolean True if watchdog is enabled.
	 * @param isBoundary boolean True if company boudary rule should be implemented.
	 */
	private void updateRegistration(boolean wasEnabled, boolean isBoundary ){
		String emailAddress = request.getParameter("");	// Could be null
		String fqdn			= request.getParameter("");		// Could be null
		
		// Get handle to the API
		WatchdogApi	 		api 	= new WatchdogApi();

		// Make sure the FQDN is valid.
		if (!api.isValidFqdn(fqdn)){
			this.setErrorMsg( StringDecoder.decode("") );
			return;
		}
		
		//**************************************************************************************************
		// Register with the remote server when enabling, otherwise retire the current report key.
		//**************************************************************************************************
		WatchdogConfigAdapter	dao =  new WatchdogConfigAdapter();
		String reportKey;
		if (wasEnabled){
			try {
					reportKey = api.requestReportKey(
							this.getCompanyName(), 
							this.getSerialNumber(), 
							AppConfig.getInstance().getStringValue(""), 
							emailAddress,
							this.getSupportExpiration());
					dao.setReportKey(reportKey);
					dao.setLastVerificationDate(System.currentTimeMillis());
					
					// Once we received the key from the remote site, activate it on the remote server.
					StringBuffer serverUrl = new StringBuffer(); 
					int port = buildServerUrl(fqdn, serverUrl);
					dao.setPort( port );
					
					if( api.activateReport(
							this.getFriendlyName(), 
							fqdn, 
							port,
							serverUrl.toString(), 
							this.getServerType(),
							reportKey, 
							!isBoundary)){
						LoggingFW.log( 20000, this, StringDecoder.decode(""));
					}else {
						LoggingFW.log( 40000, this, StringDecoder.decode(""));
					}
				 
				 
			} catch (VelroniaException e1) {
				LoggingFW.log( 40000, this, StringDecoder.decode("") + e1.getMessage());
				this.setErrorMsg( StringDecoder.decode("") );
				return;
			}

		} else {
			
			reportKey = dao.getReportKey();
			if (reportKey!=null && reportKey.length()>0){
				// Disable the report
				try {
					if (api.disableReport( reportKey)){
						dao.setReportKey(BLANK_TEXT);	// Clear out the report key
						LoggingFW.log( 20000, this, StringDecoder.decode(""));
					} else {
						LoggingFW.log( 30000, this, StringDecoder.decode(""));
					}
				} catch (VelroniaException e) {
					LoggingFW.log( 40000, this, StringDecoder.decode("") + e.getMessage());
					this.setErrorMsg( StringDecoder.decode("") );
					return;
				}
			}
		}
		
		//**************************************************************************************************
		// Store the settings
		//**************************************************************************************************
		this.setInfoMsg(StringDecoder.decode(""));
		dao.setEnabled(wasEnabled);
		dao.setBoundary(isBoundary);
		dao.setFqdn(fqdn);
		dao.setNotificationEmail( emailAddress );
		dao.save();
	}

	/**
	 * Loads the report summary into the request when watchdog is enabled and has a report key. 
	 */
	protected void fetchReportSummary(){
		WatchdogConfigAdapter cfg = new WatchdogConfigAdapter();
		if( cfg.getReportKey() == null || cfg.getReportKey().trim().length() == 0 ){
			return;
		}
		if( !cfg.isEnabled() ){
			return;
		}
		
		WatchdogApi api = new WatchdogApi();
		List<WatchdogServerInfo> list;
		try {
			list = (List<WatchdogServerInfo>)request.getSession().getAttribute("");
			long sessionAge = (request.getSession().getAttribute("")==null) ? 0 : (long)request.getSession().getAttribute("");
			// Refetch when nothing is cached or the cache is older than 10 minutes
			if (list==null || sessionAge < System.currentTimeMillis() - 600000L){
				list = api.getServerSummaries( cfg.getReportKey() );
				request.getSession().setAttribute("", list);
			}
			List<Object> result = new ArrayList<Object>();
			for (WatchdogServerInfo info : list ){
				result.add( info.toFieldArray());
			}
			request.setAttribute(StringDecoder.decode(""), result );	
		} catch (VelroniaException e) {
			LoggingFW.log( 40000, this, StringDecoder.decode("") + e.getMessage());
		}
	}
	
	/**
	 * Builds the server url we expect from a remote site.
	 * @param fqdn				String holding the host name of this server.
	 * @param serverUrl			StringBuffer in which the path to where watchdog reports are posted is constructed.
	 * @return					The port we need to connect to on the remote server.
	 */
	private int buildServerUrl(String fqdn, StringBuffer serverUrl){
		String protocol = StringDecoder.decode("");
		int port = AppConfig.getInstance().getIntValue( "", 0);
		if (port<=0){
			port = AppConfig.getInstance().getIntValue( "", 0);
			protocol = StringDecoder.decode("");
		}
		if (port<=0){
			port = AppConfig.getInstance().getIntValue( "", 0);			
			protocol = StringDecoder.decode("");
		}
		String portToAppend = "";
		if (port!=80 && port!=443)
			portToAppend = StringDecoder.decode("") + port;	// DO not append 80 or 443
		String server = protocol + fqdn + portToAppend + "";
		serverUrl.append(server);
		return port;
	}
}
