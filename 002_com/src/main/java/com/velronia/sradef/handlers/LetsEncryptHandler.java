/*
 * Gets and renews a TLS certificate from an ACME server (Let's Encrypt) through a multi-step web
 * flow, and also renews it unattended. process reads one request parameter, calls one state
 * method, then puts that method's ViewResult page and message on the request and redirects. A new
 * request is validated and its challenge URL is probed (buildStateFromRequest), then startSession
 * stores SessionParams in the HTTP session. Later steps read those params back, create a
 * LetsEncryptClient through createWorker, request the certificate and record server settings. DNS
 * challenges span two requests, with the client kept in the session until completeSession.
 * Periodic renewal reads the properties that finishSetup saved and reports by email through
 * subclass hooks.
 */
package com.velronia.sradef.handlers;

import com.velronia.sradef.auth.RequestHandler;
import com.velronia.sradef.backup.Task;
import com.velronia.sradef.backup.PeriodicTaskRunner;
import com.velronia.sradef.backup.ViewResult;
import com.velronia.sradef.settings.ServerConfig;
import com.velronia.sradef.settings.SettingsRegistry;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.util.Platform;
import com.velronia.util.TempFileManager;
import com.velronia.util.ZipArchive;
import com.velronia.xml.JsonResponse;
import com.velronia.http.client.HttpClient;
import com.velronia.mail.convert.ContentTypeParser;
import com.velronia.letsencrypt.CertPaths;
import com.velronia.letsencrypt.LetsEncryptClient;
import com.velronia.letsencrypt.LetsEncryptConfig;
import com.velronia.letsencrypt.LetsEncryptException;
import com.velronia.letsencrypt.LetsEncryptManager;
import com.velronia.crypto.AppCheckedException;
import com.velronia.crypto.ErrorCodeException;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;

import javax.servlet.http.HttpServletRequest;

/**
 * Subclasses supply the certificate paths, the host label and mail sending; the flow itself lives
 * here. The inherited request field is set only by the one-argument constructor, and process and
 * the state methods read it.
 */
public abstract class LetsEncryptHandler 
                             extends RequestHandler {

	 /**
	   * In this scheme, the challenge file is placed in a document root directory entered by the user.
	   */
	  /** The ACME server a certificate is asked from: the real one, or its staging server for tries. */
	  private enum Environment { PRODUCTION, STAGING }

	  /**
	   * Only this type goes through the directory checks in buildStateFromRequest, and only for it
	   * does getStateFromSession pass the user's web root into the config.
	   */
	  protected static final String		CHALLENGE_OTHER					= "other";  
	  
	  /**
	    * In this scheme, the challenge file is placed in the default document root of the web app.
	    */
	  protected static final String		CHALLENGE_SELF 					= "self"; 
	  
	  
	  /**
	    * In this scheme, the challenge is answered through a DNS record.
	    */
	  protected static final String		CHALLENGE_DNS 					= "dns"; 
	  
	  /**
	   * Read once at class load from a system property, with a built-in fallback. It is passed to
	   * every requestCertificate call and saved by storeCertificateSettings only when no password
	   * setting exists yet.
	   */
	  protected static final	String		KEYSTORE_PASSWORD		 		= System.getProperty ("password", "password");
	  final protected static int		MAX_RETRIES						= 3; 
	 
	  public static final int			RESULT_SSL_ERROR 				= -100;
	  
	  /**
	    * If the operation was successful, the browser will be redirected to this page.
	    */
	  protected static final String		THANKS_PAGE						= "LetsEncryptThanks.jsp"; 
	  /**
	    * First, ask to enter domain name.
	    */
	  protected static final String     INTRO_PAGE                      = "LetsEncryptIntro.jsp";
	  
	  /**
	   * This is a reasonable guess
	   */
	  protected static final String		DEFAULT_WEB_ROOT 				= "htdocs/webapps/ROOT";
	  
	  /**
	   * Session attributes that preserve the worker and the request parameters across HTTP calls.
	   */
	  protected static final String		SESSION_WORKER_ATTR				= "LetsEncryptSessionWorker"; 
	  /**
	   * startSession writes this attribute, and getStateFromSession and completeSession read it.
	   * The worker attribute above is set only on the DNS path of getStateFromSession.
	   */
	  protected static final String		SESSION_PARAMS_ATTR				= "LetsEncryptSessionParams";
	  
	  public static final int		    RESULT_NO_CERT					= -1;	// No existing certificate
	  public static final int			RESULT_NOT_DUE					= -2; 	// Existing certificate is not due for renewal
	  public static final int			RESULT_BAD_CONFIG				= -3; 	// Problem reading configuration
	  public static final int			RESULT_IO_ERROR					= -4; 	// Read/Write error
	  public static final int			RESULT_RENEW_FAILED				= -5; 	// Renewal operation failed
	  public static final int			RESULT_CHALLENGE_FAILED			= -6; 
	  public static final int			RESULT_GENERIC_ERROR			= -7; 
	  
	  private static final String 		LOG_TAG							= "LetsEncHandler";
	  
	  /**
	    * Parameters of a certificate request, kept in the session between requests.
	    */
	  protected static class SessionParams {
		  public String webRootPath;
		  public String challengeType;
		  public boolean staging;
		  public String hostName;

		  /**
		   * Needs a non-empty host name and challenge type; webRootPath and staging are not
		   * checked. When this is false, performRenewal skips the request and returns its fallback
		   * message.
		   */
		  public boolean isComplete () {
			  if (hostName != null && hostName.length () > 0 && challengeType != null && challengeType.length () > 0) {
				  return true;
			  }
			  return false;
		  }
	  }
	  
	  public LetsEncryptHandler (HttpServletRequest request) {
		  this.request = request;
	  }
	  
	  public LetsEncryptHandler () {
	  }
	  
	  /**
		* Non blocking renewal request. Spawns a new thread and returns. Results can be later seen in the logs. 
		*/
	  public void startRenewal () {
		  // The renewal runs on a new thread, so the caller gets no result. Any Throwable,
		  // including Errors, is caught and logged, so the thread ends without an uncaught
		  // exception.
		  Runnable r = new Runnable () {
			  @Override
			  public void run () {
				  try {
					  renewCertificate (); 
				  } catch (Throwable t) {
					  LoggingFW.log (40000, this, unnamed.b.g("") + t.getMessage (), t);
				  }				  
			  }
		  }; 
		  // Each call starts its own thread, so two calls close together can run renewCertificate
		  // at the same time.
		  new Thread (r).start ();
	  }
	  
	  /**
	   * Renews the certificate with the stored settings. Returns 0 if no expiration date is known,
	   * 1 if the certificate is not due, 2 if a DNS update is required, 3 on success and 4 on failure.
	   */
	  protected int renewCertificate () {
		  // The codes returned here are 0 to 4, as listed in the comment above, and
		  // getRenewalState turns them into messages.
		  LoggingFW.log (10000, LOG_TAG, unnamed.b.g(""));
			
		  // -----------------------------------------------------------------------
		  // Is the certificate due for renewal?
	      // -----------------------------------------------------------------------
		  long certExp = getCertExpiry (); 
		  // getCertExpiry returns the stored renewal-after time in milliseconds. Zero means none
		  // was recorded, so no certificate was set up through this flow and nothing is attempted.
		  if (certExp == 0) {
			  LoggingFW.log (10000, LOG_TAG, unnamed.b.g(""));
			  return 0;   
		  }
		  
		  // A time still in the future means not due. For example, a value stored 80 days after
		  // issue keeps returning 1 until those 80 days have passed.
		  if (certExp > System.currentTimeMillis()) {
			  LoggingFW.log (10000, LOG_TAG, unnamed.b.g(""));
			  return 1;
		  }
		  
		  // This manager only reads the stored properties to learn the challenge type. The client
		  // created later loads its own copy through getProperties(true).
		  LetsEncryptManager manager = new LetsEncryptManager ();

	      // -----------------------------------------------------------------------
		  // Get the preferences stored in the config directory so they are in synch
	      // -----------------------------------------------------------------------
		  try {
			  manager.loadProperties (); 
			  LoggingFW.log (10000, LOG_TAG, unnamed.b.g(""));
		  } catch (IOException ex) {
			  LoggingFW.log (40000, this, unnamed.b.g("") + ex.getMessage ());
			  return 4; 
		  }
		  
		  String challengeType = manager.getProperties ().getProperty ("challengeType");
		  LoggingFW.log (10000, LOG_TAG, unnamed.b.g("") + challengeType );
		  // A DNS challenge cannot finish unattended because someone has to change a DNS record.
		  // The admin is emailed and code 2 is returned without contacting the ACME server.
		  if (challengeType.equals (CHALLENGE_DNS)) {
		      // -----------------------------------------------------------------------
			  // We need to ask the user to update DNS. We cannot wait here to complete
		      // -----------------------------------------------------------------------
			  LoggingFW.log (20000, this, unnamed.b.g(""));
			  String adminEmail = SettingsRegistry.getInstance ().getString ("adminEmail");
			  String subject = getChallengeLabel (challengeType, true);
			  // For the DNS type, readCertificateContent returns a fixed text built only from
			  // getHost, so the empty host name and the flags have no effect.
			  String cert = readCertificateContent ("", challengeType, null, true, false);
			  int 	 result = sendCertificateEmail (adminEmail, subject, cert);
			  // A send result of 3 is treated as a failed delivery and only logged; the return
			  // code stays the same.
			  if (result == 3) {
				  LoggingFW.log (40000, this, unnamed.b.g(""));
			  }
			  return 2; 
		  }
		  
		  LoggingFW.log (20000, this, unnamed.b.g(""));
		  	
		  
		  // -----------------------------------------------------------------------
		  // For other methods the renewal is done here and the user is notified
		  // about success or failure
	      // -----------------------------------------------------------------------

		  LetsEncryptClient lnc = createWorker (); 
		  // A null property set from the worker ends the run with code 4 before any certificate
		  // request is made.
		  if (lnc.getProperties (true) == null) {
			  LoggingFW.log (40000, this, unnamed.b.g(""));
			  return 4;
		  }
		
		  SessionParams sessionParams = new SessionParams ();
		  // The parameters are rebuilt from the same keys that finishSetup wrote, so an unattended
		  // renewal repeats the original request's host, challenge type, web root and staging
		  // choice.
		  sessionParams.challengeType = lnc.getProperties ().getProperty ("challengeType");
		  sessionParams.hostName = lnc.getProperties ().getProperty ("hostName");
		  // staging is true only when the stored value matches a fixed marker, ignoring case. A
		  // missing key falls back to a default before the comparison, so getProperty cannot
		  // return null here.
		  sessionParams.staging = lnc.getProperties ().getProperty ("staging", unnamed.b.g("")).equalsIgnoreCase (unnamed.b.g("")) ? true : false;
		  sessionParams.webRootPath = lnc.getProperties ().getProperty ("webRootPath");
		  // A self challenge with no stored root uses DEFAULT_WEB_ROOT. finishSetup stores an
		  // empty string for a null root, which is why isEmpty is checked as well as null.
		  if (sessionParams.challengeType.equalsIgnoreCase (CHALLENGE_SELF)) {
			  if (sessionParams.webRootPath == null || sessionParams.webRootPath.isEmpty ()) {
				  sessionParams.webRootPath = DEFAULT_WEB_ROOT;
			  }
		  }

		  // performRenewal returns null on success and an error text on failure; the error text is
		  // then put into the failure email.
		  String errMessage = performRenewal (lnc, sessionParams);
		  if (errMessage == null) {
			  LoggingFW.log (20000, this, unnamed.b.g(""));
			  
		      // -----------------------------------------------------------------------
			  // Note that we need to read from disk as the filename may have changed
		      // -----------------------------------------------------------------------
			  String cert = readCertificateContent (sessionParams.hostName, challengeType, null, true, true);
			  // On success the subject comes from getChallengeLabel with success true, and the
			  // body is read from disk with the renewal flag set.
			  String subject = getChallengeLabel (challengeType, true);
			  String adminEmail = SettingsRegistry.getInstance ().getString ("adminEmail");
			  int 	 result = sendCertificateEmail (adminEmail, subject, cert);
			  if (result == 3) {
				  LoggingFW.log (40000, this, unnamed.b.g(""));
			  }
			  // The subclass hook runs only on the success path, after the notification email has
			  // been attempted.
			  onRenewed ();
			  return 3; 
		  }
		  
		  LoggingFW.log (40000, this, unnamed.b.g("") + errMessage);
		  // On failure the body carries errMessage, and the label is chosen with success false.
		  String cert = readCertificateContent (sessionParams.hostName, challengeType, errMessage, false, false);
		  String subject = getChallengeLabel (challengeType, false);
		  String adminEmail = SettingsRegistry.getInstance ().getString ("adminEmail");
		  int 	 r = sendCertificateEmail (adminEmail, subject, cert);
		  if (r == 3) {
			  LoggingFW.log (40000, this, unnamed.b.g(""));
		  }
		  return 4;
	  }
	  
	  /**
	    * Builds the notification text; a stored text file is used if present.
	    */
	  protected String readCertificateContent (String hostName, 
			                                   String challengeType,
			                                   String errorMessage,
			                                   boolean success, boolean renewal) {
		  
		  // DNS notifications ignore the host name, error text and flags and use only getHost.
		  if (challengeType.equalsIgnoreCase (CHALLENGE_DNS)) {
			  return unnamed.b.g("") + getHost () + unnamed.b.g("") + unnamed.b.g("");
	      }
    	  
		  // Three cases (renewal success, first-issue success, failure) each prefer a text file in
		  // the server home directory. If the file is missing, or reading it throws, the error is
		  // logged and a built-in message is returned instead.
		  if (success) {
			  if (renewal) {
				  File f = new File (ServerConfig.getInstance ().getHomeDirectoryPath (), unnamed.b.g(""));
				  if (f.exists ()) {
					  try {
						  return FileUtils.readFileAsString (f);
					  } catch (IOException ioe) {
						  LoggingFW.log (40000, this, unnamed.b.g("") + f + unnamed.b.g("") + ioe.getMessage ());
					  }
				  }
				  return unnamed.b.g("") + hostName + unnamed.b.g("") + getHost () + unnamed.b.g("");
			  }
			  File f = new File (ServerConfig.getInstance ().getHomeDirectoryPath (), unnamed.b.g(""));
			  if (f.exists ()) {
				  try {
					  return FileUtils.readFileAsString (f);
				  } catch (IOException ioe) {
					  LoggingFW.log (40000, this, unnamed.b.g("") + f + unnamed.b.g("") + ioe.getMessage ());
				  }
			  }
			  return unnamed.b.g("") + hostName + unnamed.b.g("") + unnamed.b.g("") + getHost () + unnamed.b.g("");
		  }
		  
		  File f = new File (ServerConfig.getInstance ().getHomeDirectoryPath (), unnamed.b.g(""));
		  if (f.exists ()) {
			  try {
				  return FileUtils.readFileAsString (f);
			  } catch (IOException ioe) {
				  LoggingFW.log (40000, this, unnamed.b.g("") + f + unnamed.b.g("") + ioe.getMessage ());
			  }
		  }
		  // Only the failure text includes errorMessage. String concatenation turns a null error
		  // into the text "null".
		  return unnamed.b.g("") + hostName + unnamed.b.g("") + errorMessage;
	  }
	   
	  /**
	   * The path where the worker writes the new certificate. renameCertificateFile later moves
	   * the file from here to getCertificateFileName.
	   */
	  protected abstract String getCertificatePath (); 

	  /**
	   * The task's execute only calls startRenewal, so the periodic runner does not wait for the
	   * ACME exchange. The renewal itself decides whether anything is due.
	   */
	  public void registerRenewalTask () {
		  Task p = new Task () {
			  @Override
			 public void execute () {
				 startRenewal (); 
			 }
		     @Override
		     public String getName() {
			     return unnamed.b.g("");  
		     }
		  };
		  // Each call adds another task, so registering twice starts two renewals each time the
		  // runner fires.
		  PeriodicTaskRunner.getInstance().addTask(p);		  
	  }
	  
	  protected abstract String getHost ();
	   
	  @Override
	  public boolean process () {
		  ViewResult result = null;
		  
		  // Operation with parameters - displays form
		  String param = request.getParameter (unnamed.b.g(""));
		  // The branches are tested in order against one request parameter. An absent or
		  // unrecognised value falls through to the starting state.
		  if (param != null && param.equals (unnamed.b.g(""))) {
			  result = buildStateFromRequest ();
		  
		  } else if (param != null && param.equals (unnamed.b.g(""))) {
			  result = getStateFromSession ();

		  } else if (param != null && param.equals (unnamed.b.g(""))) {
			  result = getRenewalState ();

		  } else if (param != null && param.equals (unnamed.b.g(""))) {
			  result = getState ();
			  
	      } else if (param != null && param.equals (unnamed.b.g(""))) {
			  result = completeSession ();
		  
		  } else if (param != null && param.equals (unnamed.b.g(""))) {
			  result = renewFromConfig (); 
		  
		  } else { 
			  // Starting State: make sure OpenSSL is available in the background
			  ensureOpenSslInstalled (); 
			  // ensureOpenSslInstalled returns at once because the download runs on its own
			  // thread, so the intro page does not wait for it.
			  result = computeInitialState ();
		  }

		  // ###################################
		  // Common Behavior
		  // ###################################
		  if (result.getPage ().equals (unnamed.b.g(""))) {
			  // This attribute is chosen by the page the result points to, and both variants
			  // include getHost.
			  request.setAttribute (unnamed.b.g(""), unnamed.b.g("") + getHost () + unnamed.b.g(""));
		  } else {
			  request.setAttribute (unnamed.b.g(""), unnamed.b.g("") + getHost () + unnamed.b.g(""));
		  }

		  // Set some attributes that we want all actions to preserve 
		  String[][] mNavigTree = new String[][] {{"Home", unnamed.b.g("")}, {unnamed.b.g(""), unnamed.b.g("")}, {unnamed.b.g(""), unnamed.b.g("")}};
		  // Each inner pair is a label and a target used for navigation on every page this handler
		  // shows.
		  request.setAttribute (unnamed.b.g(""), mNavigTree);

		  // ###################################
		  // Set Content
		  // ###################################
		  request.setAttribute (unnamed.b.g(""), result.getMessage ());
		  // The hook runs after every shared attribute is set and before the redirect, so a
		  // subclass can add to or override them.
		  onStateReady ();
		  redirectTo (result.getPage ());
	      // The return value is the chosen state's success flag. States that never call setSuccess
	      // return whatever ViewResult holds by default.
	      return result.isSuccess ();
	  }
	  
      protected void onStateReady () {
    	  
      }
      
      protected void onRenewed () {
    	  
      }
	  
	  protected ViewResult computeInitialState () {
		  ViewResult result = null; 
		  // Pick up state - if any values pre-exist
		  LetsEncryptManager manager = new LetsEncryptManager ();
		  // A load error is swallowed, and the method goes on with whatever the manager holds. An
		  // unreadable file is therefore handled like a first visit.
		  try {
			  manager.loadProperties ();
		  } catch (IOException ioe) {
		  }
		  
		  // Zero means no renewal time is stored, so no certificate has been issued through this
		  // flow.
		  long certExp = manager.getRenewalAfter ();

		  String forceRenewal = request.getParameter (unnamed.b.g(""));
		  // An existing certificate shows the status page unless the force parameter is present.
		  // With the parameter, the intro form is shown, filled with the stored values.
		  if (certExp != 0 &&  forceRenewal == null) {
			  // Certificate exists - stop here
			  result = new ViewResult ();
			  String challengeType 	= manager.getProperties ().getProperty ("challengeType");
			  // Stored data without a challenge type is incomplete, so the user goes back to the
			  // intro page with a message.
			  if (challengeType == null || challengeType.isEmpty ()) {
				  result.setMessage (unnamed.b.g(""));
				  result.setPage (INTRO_PAGE);
				  return result;
			  }
			  
			  
			  String hostName 		= manager.getProperties ().getProperty ("hostName");
			  // A configured SSL port other than 443 is added after the host with a fixed
			  // separator, for example port 8443. A port of 0 or less, including the unset default
			  // of -1, adds nothing and sets a separate attribute instead.
			  if (SettingsRegistry.getInstance ().getIntWithDefault ("httpPortSSL", -1) > 0 && SettingsRegistry.getInstance ().getIntWithDefault ("httpPortSSL", -1) != 443)
				  hostName += unnamed.b.g("") + SettingsRegistry.getInstance ().getIntWithDefault ("httpPortSSL", -1); 
    		  
			  if (SettingsRegistry.getInstance ().getIntWithDefault ("httpPortSSL", -1) <= 0)
				  request.setAttribute (unnamed.b.g(""), unnamed.b.g(""));				  
			  request.setAttribute ("hostName", hostName);
			  request.setAttribute ("challengeType", challengeType);
			  request.setAttribute (unnamed.b.g(""), FileUtils.formatDate (certExp));
			  
			  // expDate falls back to 0 when it is missing or not a number, and the value 0 is
			  // then formatted as a date.
			  long exp = FileUtils.parseLong (manager.getProperties ().getProperty ("expDate"), 0L); 
			  request.setAttribute ("expDate", FileUtils.formatDate (exp));
			  
			  result.setSuccess (true);
			  result.setPage (unnamed.b.g(""));
			  return result;
		  }

		  // Stored values fill in the intro form, so a user who forced renewal does not have to
		  // retype them.
		  if (manager.getProperties ().get ("challengeType") != null) {
			  request.setAttribute (unnamed.b.g(""), manager.getProperties ().get ("challengeType"));
		  }
		  if (manager.getProperties ().get ("webRootPath") != null) {
			  request.setAttribute (unnamed.b.g(""), manager.getProperties ().get ("webRootPath"));
		  }
		  if (manager.getProperties ().get ("hostName") != null) {
			  request.setAttribute (unnamed.b.g(""), manager.getProperties ().get ("hostName"));
		  }
		  
		  result = new ViewResult ();
		  result.setSuccess (true);
		  result.setPage (INTRO_PAGE); 
		  return result;
	  }
	  
      /**
       * This gives the same result as the starting state but does not trigger the OpenSSL
       * download.
       */
      protected ViewResult getState () {
  		ViewResult result;
  		result = computeInitialState (); 
  		return result;
  	  }
	    
	  public void ensureOpenSslInstalled () {
		  // Only Windows is handled; on other platforms the method returns without doing anything.
		  if (Platform.isWindows ()) {
			  
			  // If done already, don't re-install
			  File opensslFile = new File (unnamed.b.g(""), unnamed.b.g(""));
			  // The file's existence shows that an earlier download was unpacked. Every call made
			  // before the file appears starts another download thread.
			  if (opensslFile.exists ()) {
				  return; 
			  }

			  Runnable r = new Runnable () {
				  @Override
				  public void run () {
					  downloadOpenSsl ();  
				  }
			  };
			  new Thread (r).start (); 			  
		  }
	  }
	  
	  /**
	    * Validates the request parameters and, if they are fine, starts a new session.
	    */
	  protected ViewResult buildStateFromRequest () {
		  // Every failed check returns the intro page. Only a request that passes all of them
		  // reaches startSession, which chooses the next page.
		  ViewResult result = new ViewResult ();
		  String hostName 		= request.getParameter ("hostName");
		  String webRootPath 	= request.getParameter (unnamed.b.g(""));
		  String challengeType 	= request.getParameter ("challengeType");
		  // staging is true only when the parameter is present and empty. For example, staging=
		  // gives true, while a missing parameter or staging=on gives false.
		  boolean staging 		= (request.getParameter ("staging") != null && request.getParameter ("staging").equals ("")) ? true : false; 
		  
		  // A missing challenge type returns the intro page with no message, as on a first visit.
		  if (challengeType == null) {
			  result.setPage (INTRO_PAGE);
			  return result;
		  }
		  
		  // For the other type the web root must be given, must exist, and must be a directory
		  // rather than a plain file.
		  if (challengeType.equals (CHALLENGE_OTHER)) {

			  // In case of Manual instructions, do the following checks next 
			  if (webRootPath == null || webRootPath.isEmpty ()) { 
				  result.setMessage (unnamed.b.g(""));
				  result.setPage (INTRO_PAGE);
		    	  return result; 
	          }
			  File f = new File (webRootPath);
			  if (!f.exists ()) {
			      result.setPage (INTRO_PAGE);
				  result.setMessage (unnamed.b.g(""));
			      return result; 
			  }
			  if (f.isFile ()) {
				  result.setMessage (unnamed.b.g(""));
			      result.setPage (INTRO_PAGE);
			      return result; 
			  }
		  }
		  
		  /*
		   * In the case of manual and self-serve challenges, test the challenge URL 
		   * before proceeding.
		   */
		  if (challengeType.equals (CHALLENGE_OTHER) || 
		      challengeType.equals (CHALLENGE_SELF)) {
			  
		    // A result of 1 means the probe reached the file. 0 and every other value return the
		    // intro page, showing the message verifyChallengeUrl placed on result. DNS challenges
		    // skip the probe.
		    switch (verifyChallengeUrl (hostName, result, webRootPath, challengeType)) {
			
			  case 0: 
				result.setPage (INTRO_PAGE);
				return result;
			  
			  case 1: 
			    break; 
			
			  default: 
			    result.setPage (INTRO_PAGE);
			    return result; 
			 }
		  }

		  startSession (result, hostName, challengeType, webRootPath, staging);
		  
		  return result; 
	  }
	  
      protected LetsEncryptConfig createConfig (final String hostName, 
    		                                    final boolean staging) {
    	  // The admin address is used only when it passes the email check; otherwise getEmail
    	  // returns null.
    	  String adminEmail = null;
    	  if (ContentTypeParser.isValidEmailAddress (SettingsRegistry.getInstance ().getString ("adminEmail")))
    	    adminEmail = SettingsRegistry.getInstance ().getString ("adminEmail"); 
    	  
    	  // These are final copies so the anonymous class below can use them.
    	  final Environment environment = staging ? Environment.STAGING : Environment.PRODUCTION;
    	  final String email = adminEmail;
    	  LetsEncryptConfig config = new LetsEncryptConfig () {
    		  private String acmeServerUrl;
    		  private String webRootPath;
    		  private String keyFilePath;
    		  private String challengeType;
    		  private String domainName;

    		  {
    			  // The instance initializer fixes the config's challenge type to "letsEncrypt"
    			  // whatever the user chose. It starts the web root at DEFAULT_WEB_ROOT until
    			  // setWebRootPath changes it. keyFilePath has no assignment in this class, so
    			  // getKeyFilePath returns null.
    			  domainName = hostName;
    			  challengeType = "letsEncrypt";
    			  webRootPath = DEFAULT_WEB_ROOT;
    			  // Production uses a built-in address; staging uses the fixed staging ACME URI.
    			  acmeServerUrl = (environment == Environment.PRODUCTION) ? unnamed.b.g("") : "acme://letsencrypt.org/staging";
    		  }

    		  @Override
    		  public String getEmail () {
    			  return email;
    		  }

    		  @Override
    		  public void setWebRootPath (String webRootPath) {
    			  this.webRootPath = webRootPath;
    		  }

    		  @Override
    		  public String getKeyFilePath () {
    			  return keyFilePath;
    		  }

    		  @Override
    		  public String getAcmeServerUrl () {
    			  return acmeServerUrl;
    		  }

    		  @Override
    		  public String getDomainName () {
    			  return domainName;
    		  }

    		  @Override
    		  public String getWebRootPath () {
    			  return webRootPath;
    		  }

    		  @Override
    		  public String getChallengeType() {
    			  return challengeType;
    		  }
    	  };
    	  return config;
      }
      
      /**
	    * Renames the issued certificate file to the name expected by the server.
	    */
	   public boolean renameCertificateFile () {
		   // Nothing happens, and false is returned, when no issued file exists at
		   // getCertificatePath.
		   File src = new File (getCertificatePath ()); 
		   if (src.exists ()) {
			   File dest = new File (getCertificateFileName ()) ;
			   // The existing destination is deleted first because File.renameTo can fail onto an
			   // existing file on some platforms. If that delete fails, the old file is kept and
			   // false is returned.
			   if (dest.exists ()) {
				   if (!dest.delete ()) {
					   LoggingFW.log (40000, this, unnamed.b.g("") + dest + unnamed.b.g(""));
					   return false; 
				   }
			   }
			   // A failed rename is logged and false is returned, which leaves the source file
			   // where it was.
			   if (src.renameTo (dest)) {
				   return true; 
			   } else {
				   LoggingFW.log (40000, this, unnamed.b.g("") + src + unnamed.b.g("") + dest + unnamed.b.g(""));
			   }
		   }
		   return false; 
	   }
      
      /**
       * The certificate file name the server expects. storeCertificateSettings saves it as
       * SslCertificateFileName if no name is set yet.
       */
      protected abstract String getCertificateFileName (); 
      
      protected ViewResult getRenewalState () {
    	  ViewResult result = new ViewResult ();
    	  // The renewal runs in the request thread, so the page waits for the whole ACME exchange.
    	  // Codes other than 0 to 4 leave the message unset, and the intro page is always
    	  // returned.
    	  int r = renewCertificate ();
    	  if (r == 0) {
    		  // No certificate has been issued so stop here
			  result.setMessage (unnamed.b.g(""));
    	  } else if (r == 1) {
			  result.setMessage (unnamed.b.g(""));
    	  } else if (r == 2) {
			  result.setMessage (unnamed.b.g(""));
    	  } else if (r == 3) {
			  result.setMessage (unnamed.b.g(""));
    	  } else if (r == 4) {
			  result.setMessage (unnamed.b.g(""));
    	  } 
		  result.setPage (INTRO_PAGE);	  
    	  return result; 
      }
      
      protected ViewResult getStateFromSession () {
    	  ViewResult result = new ViewResult ();
		  // No params means startSession never ran in this session, or the session has expired, so
		  // the user has to start over.
		  SessionParams sessionParams = (SessionParams) request.getSession().getAttribute (SESSION_PARAMS_ATTR);
		  if (sessionParams == null) {
			  result.setMessage (unnamed.b.g(""));
			  result.setPage (INTRO_PAGE);
			  return result;
		  }
		  
		  LetsEncryptConfig config = createConfig (sessionParams.hostName, sessionParams.staging); 
		  
		  
		  try {
			  // Only the other type passes the user's web root. The self type keeps the config's
			  // default root, which matches the directory that verifyChallengeUrl probed.
			  if (sessionParams.challengeType.equals (CHALLENGE_OTHER)) {
				  config.setWebRootPath (sessionParams.webRootPath);
			  }
			  
			  LetsEncryptClient  lnc = createWorker ();
			  // createWorker returns null when the worker class cannot be loaded or instantiated.
			  if (lnc == null) {
			      result.setMessage (unnamed.b.g(""));
			      result.setPage(INTRO_PAGE);
			      return result;
			  }
			  lnc.setConfig (config);

			  if (sessionParams.challengeType.equals (CHALLENGE_DNS)) {

				  // For a DNS challenge, the user has to update DNS and report back;
				  // the worker is kept in the session until then
				  CertPaths paths = lnc.getCertPaths (); 
				  // For DNS, the key and certificate paths are shown to the user, and the
				  // configured client is kept in the session for completeSession.
				  request.setAttribute (unnamed.b.g(""), paths.getKeyPath ());
				  request.setAttribute (unnamed.b.g(""), paths.getCertPath ());
				  request.getSession().setAttribute (SESSION_WORKER_ATTR, lnc);
				  result.setSuccess (true);
				  result.setPage (unnamed.b.g(""));
				  return result;
			  }
			  
			  // Certificate info is fetched before the request here. completeSession uses
			  // loadCertificateInfo instead to continue a client already in progress.
			  lnc.getCertificateInfo ();
	      	  File cert = lnc.requestCertificate (getBaseDirectory  (), 
	      			                               getCertificatePath (), 
	      			                               KEYSTORE_PASSWORD); 
	      	  
	      	  // Server settings are written only when the certificate file was actually produced.
	      	  if (cert.exists ()) {
	      		  storeCertificateSettings (cert, sessionParams);
	      	  }

	      	  // false marks a first issue rather than a renewal on the thanks page.
	      	  finishSetup (false, result, sessionParams, lnc); 
			  
		  } catch (LetsEncryptException e) {
			  LoggingFW.log(40000, this, unnamed.b.g("") + e.getMessage () + unnamed.b.g("") + e.getErrorCode ());
			  result.setMessage (e.getMessage ());
			  result.setPage (INTRO_PAGE);
			  return result;
			  
		  } catch (Throwable e1) {
			  LoggingFW.log(40000, this, unnamed.b.g("") + e1.getMessage () + unnamed.b.g("") + e1.getClass ().getName ());
			  result.setMessage (e1.getMessage ());
		      result.setPage (INTRO_PAGE);
			  return result;
		  }		  
    	  return result; 
      }

      protected String getChallengeLabel (String type, boolean success) {
    	  // DNS gets one label whatever the outcome; other types get a success or a failure label.
    	  if (type.equalsIgnoreCase (CHALLENGE_DNS)) {
    		  return unnamed.b.g("");    		  
    	  }
    	  if (success) 
    		  return unnamed.b.g(""); 
    	  return unnamed.b.g(""); 
      }
      
      /**
	    * Checks that the challenge file can be reached. Returns 1 if it can, 0 or a 
	    * negative value otherwise.
	    */
	   protected int verifyChallengeUrl (String hostName, ViewResult result, String webRootPath, String challengeType) {
		   // A self challenge always probes the default web root, whatever path was given.
		   if (challengeType.equals (CHALLENGE_SELF)) {
			   webRootPath = DEFAULT_WEB_ROOT;
		   }

		   // A file with a random name is written into the web root so that a remote check can
		   // fetch it over HTTP.
		   File challengeFile = createChallengeFile (webRootPath);
		   // A missing or empty file means it could not be written, for example because the
		   // directory is read-only. The message then names the directory and 0 is returned.
		   if (challengeFile.exists () && challengeFile.length ()!=0) {
			   String url = unnamed.b.g("") + hostName + "" + challengeFile.getName (); 
			   // hashCode is widened to long before the multiply, so hash*13 cannot overflow int.
			   // For example, a hash of -5 gives -65. The URL length is appended as well.
			   long hash = url.hashCode ();
			   url = unnamed.b.g("") + url + unnamed.b.g("") + hash*13 + unnamed.b.g("") + url.length (); 
			   HttpClient client = new HttpClient (); 
			   try {
				   // The call waits at most 30000 ms, and the reply is parsed as JSON carrying a
				   // status and, on failure, errorMsg and location.
				   String response = client.fetchTextWithTimeout (url, 30000);
				   JsonResponse json = new JsonResponse (response);
				   if (!json.isSuccess ()) {
					   LoggingFW.log (40000, this, unnamed.b.g("") + response); 
					   return -1;
				   }
				   // A missing or non-numeric status becomes -200, which goes to the negative
				   // branch and its generic message.
				   int status = FileUtils.parseIntOrDefault (json.getField (unnamed.b.g("")), -200);
				   if (status == 200) {
					   return 1; 
				   }
				   // Positive statuses are HTTP codes: 3xx reports the redirect location, 404 has
				   // its own message, and any other code is shown as a number. All of them return
				   // -2.
				   if (status > 0) {
					   LoggingFW.log (40000, this, unnamed.b.g("") + status + unnamed.b.g("") + json.getField ("errorMsg"));
					   if (status >= 300 && status < 400) {
						   result.setMessage (unnamed.b.g("") + json.getField ("location") + unnamed.b.g("") + unnamed.b.g("") + status);
					   } else if (status == 404) {
						   result.setMessage (unnamed.b.g(""));
					   } else {
						  result.setMessage (unnamed.b.g("") + status);
					   }
					   return -2;
				   } else {
					   LoggingFW.log (40000, this, unnamed.b.g("") + status + unnamed.b.g("") + json.getField ("errorMsg"));
					   // Negative statuses are lookup or connection failures. -2 and -4 get
					   // host-specific messages, other values a generic one, and all fall through
					   // to return 0.
					   if (status == -2) {
						   result.setMessage (unnamed.b.g("") + hostName + unnamed.b.g("")); 
					   } else if (status == -4) {
						   result.setMessage (unnamed.b.g("") + hostName + unnamed.b.g("") + unnamed.b.g("") + unnamed.b.g("") + unnamed.b.g("")); 
					   } else {
						   result.setMessage (unnamed.b.g(""));
					   }
				   }
			   } catch (IOException ioe) {
				   LoggingFW.log (40000, this, unnamed.b.g("") + ioe.getMessage ()); 
				   return -1;
			   } finally {
				   // The probe file is deleted on every path through the try, including the early
				   // returns.
				   challengeFile.delete ();
			   }
			   return 0; 
		   } 
		   result.setMessage (unnamed.b.g("") + webRootPath + unnamed.b.g("")); 
		   return 0;
	   }
	   
       protected void downloadOpenSsl () {
		  // The target directory is created first so that the zip can be unpacked into it.
		  File dir = new File (unnamed.b.g(""));
		  if (!dir.exists ()) {
			  dir.mkdirs (); 
		  }
		  
		  // Download to disk
		  File temp = TempFileManager.getInstance ().createTempFileDefault (); 
		  
		  // The download address comes from a system property, with a built-in fallback.
		  String sslUrl = System.getProperty ("http://xeams.com/files/opensslWin32.zip", unnamed.b.g(""));
	      // The archive is unpacked only when fileMatchesContent returns true for the temp file,
	      // the address, and a second address made by adding a suffix.
	      boolean success = HttpClient.fileMatchesContent (temp, sslUrl, sslUrl + unnamed.b.g(""));

	      if (success) {
				try {
					ZipArchive.extractAll (temp.getAbsolutePath (), unnamed.b.g("")); 
				} catch (ErrorCodeException b1) {
					// An unpack error is logged with the address and the method stops.
					LoggingFW.log (40000, this, unnamed.b.g("") + sslUrl + unnamed.b.g("") + unnamed.b.g("") + b1.getMessage ());
					return; 
				} 
	      }	else {
				LoggingFW.log (40000, this, unnamed.b.g("") + sslUrl + unnamed.b.g(""));
		  }
	  }
	   
	  /**
	   * renewCertificate treats a return value of 3 as a failed send and logs it.
	   */
	  protected abstract int sendCertificateEmail (String emailToAddress,
			                                       String Subject,
			                                       String message);
	  
	  public long getCertExpiry () {
		  // This manager is created without calling loadProperties, unlike computeInitialState.
		  // Zero means no renewal time is known.
		  return new LetsEncryptManager ().getRenewalAfter (); 
	  }
	  
	  
      /**
	    * User returned back from DNS administration and hopefully done the needful
	    */
	  protected ViewResult completeSession () {
		  ViewResult result = new ViewResult ();
		  // Both the client and the params must still be in the session; an expired session sends
		  // the user back to the intro page.
		  LetsEncryptClient  lnc = (LetsEncryptClient) request.getSession ().getAttribute (SESSION_WORKER_ATTR);
		  SessionParams sessionParams = (SessionParams) request.getSession ().getAttribute (SESSION_PARAMS_ATTR);
		  if (sessionParams == null || lnc == null) {
			  result.setMessage (unnamed.b.g(""));
			  result.setPage (INTRO_PAGE);
		      return result;
		  }
		  
		  try {		  
			  // loadCertificateInfo continues the exchange that getStateFromSession began before
			  // the user edited DNS.
			  lnc.loadCertificateInfo ();
	      	  File cert = lnc.requestCertificate (getBaseDirectory  (), 
	      			                               getCertificatePath (), 
	      			                               KEYSTORE_PASSWORD); 
	      	  
	      	  if (cert.exists ()) {
	      		  storeCertificateSettings (cert, sessionParams);
	      	  }
	      	  // true marks this as the DNS completion path on the thanks page.
	      	  finishSetup (true, result, sessionParams, lnc); 
			  
		  } catch (LetsEncryptException e) {
			  LoggingFW.log(40000, this, unnamed.b.g("") + e.getMessage () + unnamed.b.g("") + e.getErrorCode ());
			  result.setMessage (e.getMessage ());
			  result.setPage (INTRO_PAGE);
			  return result;
			  
		  } catch (AppCheckedException e1) {
			  // Only LetsEncryptException and AppCheckedException are caught here; other runtime
			  // exceptions propagate out of process.
			  LoggingFW.log(40000, this, unnamed.b.g("") + e1.getMessage ());
			  result.setMessage (e1.getMessage ());
		      result.setPage (INTRO_PAGE);
			  return result;
		  }    	  
    	  return result; 
      }	  
	  
	  protected String getBaseDirectory () {
		  // A system property overrides the directory; otherwise a platform-specific default is
		  // returned.
		  String p = System.getProperty (unnamed.b.g(""));
		  if (p != null) return p; 
		  if (Platform.isWindows ()) {
			  return unnamed.b.g("");
		  }
		  return unnamed.b.g("");
	  }
  
	   /**
	     * Stores the renewal settings and fills in the attributes for the thanks page.
	     */
	   protected void finishSetup (boolean renew, 
               final ViewResult result, 
               final SessionParams params,
               LetsEncryptClient lnc) {

		   // -----------------------------------------------------------------------------
		   // Put down some dates so that we can later renew
		   // -----------------------------------------------------------------------------
		   int daysLeft = FileUtils.parseIntOrDefault (System.getProperty (""), 80);
		   // These keys are the ones renewCertificate and renewFromConfig read back later, so
		   // renaming one breaks unattended renewal.
		   lnc.getProperties ().put ("challengeType", params.challengeType + ""); 
		   // renewalAfter is now plus daysLeft days in milliseconds, where daysLeft is 80 when the
		   // property is missing or not a number. For example, 80 days is 80 × 86,400,000 =
		   // 6,912,000,000 ms. The 24L keeps the product in long arithmetic.
		   lnc.getProperties ().put ("renewalAfter", (System.currentTimeMillis () + 24L * 60 * 60 * 1000 * daysLeft) + ""); 
		   // A null root is stored as an empty string because a Properties table rejects null
		   // values.
		   lnc.getProperties ().put ("webRootPath", params.webRootPath==null ? "" : params.webRootPath); 
		   lnc.getProperties ().put ("hostName", params.hostName); 
		   // staging is stored as a fixed marker or "false". renewCertificate and renewFromConfig
		   // compare against the same marker.
		   lnc.getProperties ().put ("staging", params.staging ? unnamed.b.g("") : "false"); 
		   try {
			   // A failure here is only logged; the thanks page is still set up.
			   lnc.renewCertificate ();
		   } catch (LetsEncryptException ex) {
			   LoggingFW.log(40000, this, unnamed.b.g(""));			   
		   }
		   
		   String host = params.hostName;
		   // The host shown on the thanks page gets the same port suffix rule as in
		   // computeInitialState.
		   if (SettingsRegistry.getInstance ().getIntWithDefault ("httpPortSSL", -1) > 0 && SettingsRegistry.getInstance ().getIntWithDefault ("httpPortSSL", -1) != 443)
			   host += unnamed.b.g("") + SettingsRegistry.getInstance ().getIntWithDefault ("httpPortSSL", -1); 

		   if (SettingsRegistry.getInstance ().getIntWithDefault ("httpPortSSL", -1) <= 0)
			   request.setAttribute (unnamed.b.g(""), unnamed.b.g(""));				  

		   request.setAttribute (unnamed.b.g(""), new File ("letsEncrypt").getAbsolutePath ());
		   request.setAttribute (unnamed.b.g(""), renew + ""); 
		   // The renewal date is computed again from a new clock reading, so it can differ by a
		   // few milliseconds from the stored value.
		   request.setAttribute (unnamed.b.g(""), FileUtils.formatDate (System.currentTimeMillis () + 24L * 60 * 60 * 1000 * daysLeft)); 
		   request.setAttribute (unnamed.b.g(""), host); 
		   request.setAttribute ("staging", params.staging+ ""); 
		   result.setPage (THANKS_PAGE);
	   }
		  	  
	   /**
	     * Creates the worker, loading it from an external JAR if one is present.
	     */
	   protected LetsEncryptClient createWorker () {
		   // The worker class is named by a built-in string and is loaded by reflection, so this
		   // class needs no compile-time link to it.
		   String worker = unnamed.b.g("");
		   
		   File libFile = new File (unnamed.b.g(""), unnamed.b.g(""));
		   try {
			   // Without the external JAR, the class is loaded from the application's own
			   // classpath.
			   if (!libFile.exists ()) {
				   Class<?> workerClass = Class.forName (worker); 
			       return (LetsEncryptClient) workerClass.newInstance ();   
			   }

			   // ---------------------------------------------------
			   // The JAR is available in a separate folder; load
			   // the worker from it
			   // ---------------------------------------------------
			   
		       URL[] urls = {libFile.toURI ().toURL ()};
		       // This class's loader is the parent, so LetsEncryptClient resolves to the same type
		       // and the cast below works. Every call creates a new loader.
		       URLClassLoader classLoader = new URLClassLoader (urls, getClass ().getClassLoader ());  
		       Class<?> workerClass = Class.forName (worker, true, classLoader);
		       return (LetsEncryptClient) workerClass.newInstance (); 
		       
		       
		   } catch (ClassNotFoundException cnfe) {
			   // Every failure is logged and null is returned. getStateFromSession and
			   // startSession check for null before using the worker.
			   LoggingFW.log (40000, this, unnamed.b.g("") + cnfe.getMessage ());
		   } catch (IllegalAccessException iae) {
			   LoggingFW.log (40000, this, unnamed.b.g("") + iae.getMessage ());
		   } catch (InstantiationException ie) {
			   LoggingFW.log (40000, this, unnamed.b.g("") + ie.getMessage ());
		   } catch (Throwable t) {
			   LoggingFW.log (40000, this, unnamed.b.g("") + t.getClass ().getName () + unnamed.b.g("") + t.getMessage ());
		   }
		   return null; 
	   }
	   
	   protected ViewResult renewFromConfig() {
		   ViewResult result = new ViewResult ();
		   // The intro page is set up front, so every outcome returns there, with a message only
		   // for a load or ACME error.
		   result.setPage (INTRO_PAGE);
		   
		   LetsEncryptManager manager = new LetsEncryptManager ();
		   try {
			   manager.loadProperties ();
		   } catch (IOException e) {
			  result.setMessage (unnamed.b.g("")); 
			  return result; 
		   }
		   
		   SessionParams sessionParams = new SessionParams ();
		   sessionParams.challengeType = manager.getProperties ().getProperty ("challengeType");
		   sessionParams.hostName = manager.getProperties ().getProperty ("hostName");
		   // staging is true only when the stored value equals the fixed marker finishSetup
		   // writes.
		   sessionParams.staging = manager.getProperties ().getProperty ("staging").equals (unnamed.b.g("")) ? true : false; 
		   sessionParams.webRootPath = manager.getProperties ().getProperty ("webRootPath");
		   
		   // The stored web root is not put into this config, so the config keeps
		   // DEFAULT_WEB_ROOT.
		   LetsEncryptConfig config = createConfig (sessionParams.hostName, sessionParams.staging);  
		   LetsEncryptClient  lnc = createWorker ();
		   try {
		       lnc.setConfig (config);
	      	   // This path does not call finishSetup, so renewalAfter and the other stored keys
	      	   // are not updated.
	      	   File cert = lnc.requestCertificate (getBaseDirectory  (), 
	      			                               getCertificatePath (), 
	      			                               KEYSTORE_PASSWORD); 
	      	   
	      	   if (cert.exists ()) {
	      		   storeCertificateSettings (cert, sessionParams);
	      	   }
		   } catch (LetsEncryptException e) {
			   result.setMessage (e.getMessage () + unnamed.b.g("") + e.getErrorCode ());
			   
		   } catch (AppCheckedException e1) {
			   // An AppCheckedException from saving settings goes to standard error only; no
			   // message is shown to the user.
			   e1.printStackTrace ();
		   }
		   return result; 
	   }
	   
	   protected void startSession (final ViewResult result,
	                                final String hostName, 
		                            final String challengeType, 
		                            final String webRootPath, 
		                            final boolean staging) {
	       // so store them in the session
		  SessionParams sessionParams = new SessionParams ();
		  sessionParams.hostName = hostName;
		  sessionParams.challengeType = challengeType; 
		  sessionParams.webRootPath = webRootPath;
		  sessionParams.staging = staging;
		  // The params are stored before the worker is created, so they stay in the session even
		  // when this step fails.
		  request.getSession().setAttribute(SESSION_PARAMS_ATTR, sessionParams);

		  try {
			  
			  LetsEncryptClient  lnc = createWorker ();
			  // When no worker can be loaded, the intro page is returned with a message.
			  if (lnc == null) {
			      result.setMessage (unnamed.b.g(""));
			      result.setPage(INTRO_PAGE);
			      return;
			  }
			  lnc.setConfig (createConfig (hostName, staging));

			  URI acmeServerUri;
			  // The ACME server URI is shown on the next page so the user can see which server
			  // will issue the certificate.
			  acmeServerUri = lnc.getServerUri ();
			  request.setAttribute (unnamed.b.g(""), acmeServerUri.toString ());
			  result.setPage (unnamed.b.g(""));

		  } catch (LetsEncryptException e) {
			  result.setMessage (e.getMessage ());
			  result.setPage (INTRO_PAGE);
			  return;
		  }
	   }
	   
	   protected void storeCertificateSettings (File cert, SessionParams params) throws AppCheckedException {
		   
		   // Mark the password as encrypted so that it is treated as secure
		   SettingsRegistry.getInstance ().markEncrypted ("SslCertificatePassword"); 
		   // setIfAbsent keeps values that already exist, so a certificate name, password or
		   // keystore type set earlier is not replaced.
		   SettingsRegistry.getInstance ().setIfAbsent ("SslCertificateFileName", getCertificateFileName (), (short) 1); 
		   SettingsRegistry.getInstance ().setIfAbsent ("SslCertificatePassword", KEYSTORE_PASSWORD, (short) 1); 
		   SettingsRegistry.getInstance ().setIfAbsent ("SslCertKeystoreType", unnamed.b.g(""), (short) 1); 
		   // The three settings above are persisted together by this one save.
		   SettingsRegistry.getInstance ().save ();
	   }
	   
	   /**
	     * Create a challenge file under the given directory
	     */
	   protected File createChallengeFile (final String baseDir) {
			// Eight random characters plus a fixed suffix make a name unlikely to clash with
			// existing files in the web root.
			String fileName = FileUtils.randomString (8) + unnamed.b.g("");
			File file = new File (baseDir, fileName);
			// If writing fails, verifyChallengeUrl sees a missing or empty file and reports the
			// directory.
			FileUtils.writeText (file, unnamed.b.g(""));
			return file; 
		}

	   
	   /**
	     * Perform renewal and return null if successful or text indicating the message
	     * if not.
	     */
	    protected String performRenewal (LetsEncryptClient  lnc, SessionParams sessionParams) {
		   try {
			   // Incomplete params skip the request and reach the fallback message at the end,
			   // which callers treat as a failure.
			   if (sessionParams.isComplete ()) {
				   
				   // -----------------------------------------------------------------------------
			       // Recreate the settings used for certificate request
				   // -----------------------------------------------------------------------------
				   
				   LoggingFW.log (20000, this, unnamed.b.g("") + sessionParams.hostName + unnamed.b.g("") + sessionParams.staging);
				   LetsEncryptConfig config = createConfig (sessionParams.hostName, sessionParams.staging);  
				   // Unlike getStateFromSession, the stored web root is passed here for every
				   // challenge type.
				   config.setWebRootPath (sessionParams.webRootPath);
				   lnc.setConfig (config); 

				   lnc.getCertificateInfo ();

				   int daysLeft = FileUtils.parseIntOrDefault (System.getProperty (""), 80);
				   // The next renewal time is put into the worker's properties before the request,
				   // using the same 80-day default as finishSetup.
				   lnc.getProperties ().put ("renewalAfter", (System.currentTimeMillis () + 24L * 60 * 60 * 1000 * daysLeft) + ""); 

				   
				   // -----------------------------------------------------------------------------
			       // Done preparing - now actually perform the renewal
				   // -----------------------------------------------------------------------------
				   LoggingFW.log (20000, this, unnamed.b.g(""));
				   File cert = lnc.requestCertificate (getBaseDirectory  (), 
						                               getCertificatePath (), 
						                               KEYSTORE_PASSWORD); 
				   
				   // Server settings are stored only when the certificate file exists.
				   if (cert.exists ()) {
					   storeCertificateSettings (cert, sessionParams);
				   }
				   // null tells renewCertificate that the renewal succeeded.
				   return null; 
			   }
		   } catch (LetsEncryptException e) {
			   LoggingFW.log (40000, this, unnamed.b.g("") + e.getMessage () + unnamed.b.g("") + e.getErrorCode ());
			   return e.getMessage (); 
		   } catch (NullPointerException ne) {
			   LoggingFW.log(40000, this, unnamed.b.g(""), ne);		
			   return unnamed.b.g("");
		   } catch (Throwable t) {
			   LoggingFW.log(40000, this, t.getClass ().getName () + unnamed.b.g("") + t.getMessage (), t);		
			   return t.getMessage ();
		   }
		   // This message is reached only when isComplete was false.
		   return unnamed.b.g(""); 
	   }
}
