/*
 * Handles a login request from posted credentials, an encrypted login token, or a request header
 * held in the session, then applies throttling limits, checks the user with SecurityManager and
 * may require a second factor. handle chooses between verifying a submitted two-factor code and a
 * fresh processLogin, and processLogin calls proceedWithLogin once the user is known. While a
 * second factor is pending, proceedWithLogin stores the login data in the session.
 * verifyTwoFactorCode later reads that data back and calls proceedWithLogin again with the state
 * set to passed. On success the session is renewed with its attributes kept, and the user is shown
 * a form or redirected. createCode builds the tokens that parseCredentialToken reads, and both use
 * the shared cipherKey.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.callback.RequestKeyResolver;
import com.velronia.commons.tfa.TFARecord;
import com.velronia.commons.tfa.TwoFactorAuthManager;
import com.velronia.commons.util.FileCipher;
import com.velronia.commons.util.Base64Codec;
import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.sradef.servlet.helper.RequestContext;
import com.velronia.sradef.util.AccessGuard;
import com.velronia.sradef.util.RequestThrottle;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;

import unnamed.StringDecoder;

public class SimpleLoginHandler extends BaseRequestHandler {

	/**
	 * Joins and splits the three fields of a login token. createCode writes with it and
	 * parseCredentialToken splits on it, so a user id or password containing it changes the field
	 * count and the token is rejected.
	 */
	private static final String SEPARATOR = "^^^^^^^^"; 
	private static final String EMPTY = ""; 
	/**
	 * Key for encrypting and decrypting login tokens, read from a system property with a fallback
	 * from FileUtils.lookupValue; a token only parses with the key that created it.
	 */
	private static final String cipherKey = System.getProperty(StringDecoder.decode(""),  
			FileUtils.lookupValue(StringDecoder.decode(""))); 
	private static final String BLANK = ""; 

    /**
     * Gives the user a new session holding the same attributes. All attributes are copied into a
     * table and the session is invalidated; the next getSession call then creates a fresh session,
     * and the attributes are copied back into it. Called by proceedWithLogin after a successful
     * login.
     */
    private void preserveSessionAttributes() {
		Enumeration en = request.getSession().getAttributeNames();
		Hashtable h=new Hashtable();
		
		while (en.hasMoreElements()) {
			String name =(String) en.nextElement();
			h.put(name, request.getSession().getAttribute(name));
			LoggingFW.log(10000, this, StringDecoder.decode("")+name);  
		}
		// The copies must be taken before this point, because the old session's attributes are
		// gone once it is invalidated.
		request.getSession().invalidate();
		Enumeration keys = h.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			request.getSession().setAttribute(key, h.get(key));
			LoggingFW.log(10000, this, StringDecoder.decode("")+key); 
		}
	}
    
    /**
     * Builds a login token that parseCredentialToken accepts: user id, password and t are joined
     * by SEPARATOR, encrypted with cipherKey, Base64 encoded and URL encoded. t is the expiry time
     * in milliseconds, or -1 for a token that never expires; for example "alice", "secret", -1
     * gives the plain text alice^^^^^^^^secret^^^^^^^^-1 before encryption.
     */
    public static String createCode(String userId, String pwd, long t) throws VelroniaException {
        String temp = FileCipher.encryptText(userId + SEPARATOR + pwd + SEPARATOR + t, cipherKey);
        String encode = StringDecoder.decode("");        
        try {
			encode = new String(Base64Codec.encode(temp.getBytes("")));
			encode = URLEncoder.encode(encode, "");
		} catch (UnsupportedEncodingException e) {
		}
        return encode;
    }
	
	/**
	 * Shows the page used while a two-factor code is pending, choosing the mobile or desktop JSP
	 * by client type.
	 */
	private void dispatchLoginPage() {
		if (worker.isMobileClient(request)) dispatchToJsp(StringDecoder.decode("")); 
		else dispatchToJsp(StringDecoder.decode("")); 
	}

    /**
     * Finishes a login for a user whose credentials were already checked, and always returns true.
     * While the two-factor state is required or failed, it only stores the login data and shows
     * the code page. Otherwise it records a successful attempt, renews the session and either
     * shows a form or redirects.
     */
    public boolean proceedWithLogin(boolean gotoFormResponse, int userLevel, String uid, String pwd, String gotoPage) {
        worker.setUserId(uid);
        //Two factor authentication still pending: keep the login data in the session and show the code page
        if (worker.getTwoFactorAuthState() == RequestContext.TwoFactorAuthState.tfaAuthRequired || worker.getTwoFactorAuthState() == RequestContext.TwoFactorAuthState.tfaFail) {
            // Every value is stored as a string, so verifyTwoFactorCode can read each one back
            // with a single cast and then parse the level and the flag.
            request.getSession().setAttribute(StringDecoder.decode(""), uid); 
            request.getSession().setAttribute(StringDecoder.decode(""), pwd); 
            request.getSession().setAttribute(StringDecoder.decode(""), Integer.toString(userLevel)); 
            request.getSession().setAttribute(StringDecoder.decode(""), new StringBuilder().insert(0,gotoPage).toString()); 
            request.getSession().setAttribute(StringDecoder.decode(""), new StringBuilder().append(gotoFormResponse).toString()); 
            LoggingFW.log(10000, StringDecoder.decode(""),  StringDecoder.decode("")+uid);  
            dispatchLoginPage();
            return true;
        }

        worker.setUserLevel(userLevel);        
        
        // Records a successful attempt with the throttle, the counterpart of the failed attempt
        // recorded in processLogin.
        RequestThrottle.getInstance().recordRequest(request, uid, pwd, true);
        
        // Gives the logged-in user a new session, then stores the user id and level on that new
        // session.
        preserveSessionAttributes();        	
        request.getSession().setAttribute("", uid); 
        request.getSession().setAttribute("", userLevel); 
        //Decide to display the form or proceed with the default page
        if (gotoFormResponse) {
            request.setAttribute(StringDecoder.decode(""), ""); 
            dispatchToJsp(StringDecoder.decode("")); 
        } else {
            worker.isMobileClient(request);
            // If AccessGuard has already written the response itself, no redirect may follow, so
            // the method returns at once.
            if (AccessGuard.getInstance().dispatch(worker, request, response)) {
                //The Access Guard has taken care of the dispatching 
                return true;
            }
            // The redirect target is chosen in this order: a page kept in the session, then a
            // request parameter but only when isLocalPath accepts it, then gotoPage plus a
            // configured suffix.
            String page = (String) request.getSession().getAttribute(StringDecoder.decode("")); 
            if (page == null) {
                page = request.getParameter(""); 
                // Rejecting non-local values keeps a request parameter from sending the user to
                // another host.
                if (page != null && !isLocalPath(page)) page = null;
            }
            if (page == null) page = new StringBuilder(String.valueOf(gotoPage)).append(StringDecoder.decode("")).append(AppConfig.getInstance().getStringValue(StringDecoder.decode(""), "")).toString(); 
            // A session attribute equal to a fixed value replaces any earlier choice with gotoPage
            // plus a fixed suffix.
            if (request.getSession().getAttribute("") != null) { 
                if (request.getSession().getAttribute("").equals(StringDecoder.decode(""))) page = new StringBuilder(String.valueOf(gotoPage)).append(StringDecoder.decode("")).toString();  
            }
            LoggingFW.log(10000, this,  StringDecoder.decode("")+(page==null?StringDecoder.decode(""):page) );  
              
            try {
            	// A page ending in a fixed suffix is swapped for a fixed page. page cannot be null
            	// here, because each branch above leaves it set.
            	if (page.endsWith(StringDecoder.decode(""))) page = StringDecoder.decode("");
                response.sendRedirect(page);
            } catch (IOException exp) {                
                // A failed redirect is only logged; the method still returns true.
                LoggingFW.log(30000, this, exp.getMessage()); 
            }          
        }        
        
        return true;
    }

	/**
	 * Completes a login that was paused for a second factor, using the five values
	 * proceedWithLogin stored in the session. If any of them is missing, the request is handled as
	 * a fresh login.
	 */
	private boolean verifyTwoFactorCode() {
		String uid = (String) request.getSession().getAttribute(StringDecoder.decode(""));          
		String pwd = (String) request.getSession().getAttribute(StringDecoder.decode(""));  
		String userlevel = (String) request.getSession().getAttribute(StringDecoder.decode("")); 
		String goToPage = (String) request.getSession().getAttribute(StringDecoder.decode("")); 
		String gotoFormResponse = (String) request.getSession().getAttribute(StringDecoder.decode("")); 
		if (uid == null || pwd == null || userlevel == null || goToPage == null || gotoFormResponse == null) {
			processLogin();
			return true;
		}        	
		
		String tfaCode = request.getParameter(StringDecoder.decode("")); 
		// No code was submitted: the code page is shown again with a message, and the stored login
		// data is kept.
		if (tfaCode == null) {
		    request.setAttribute(StringDecoder.decode(""), StringDecoder.decode("")); 
		    LoggingFW.log(10000, StringDecoder.decode(""), StringDecoder.decode("") + uid );  
		    dispatchLoginPage();
		    return true;
		}
        if (TwoFactorAuthManager.getInstance().verify(request, uid, tfaCode)) {
		    LoggingFW.log(10000, StringDecoder.decode(""), StringDecoder.decode("") + uid );
		    // Setting the state to passed makes proceedWithLogin skip its storing branch and
		    // finish the login. The stored strings are turned back into the flag and the level.
		    worker.setTwoFactorAuthState(RequestContext.TwoFactorAuthState.tfaPass);
	        return proceedWithLogin(gotoFormResponse.equalsIgnoreCase(StringDecoder.decode("")), Integer.parseInt(userlevel), uid, pwd, goToPage);
		} else {
		    // A wrong code leaves the stored data in place, so the user can retry from the code
		    // page.
		    LoggingFW.log(10000, StringDecoder.decode(""), StringDecoder.decode("") + uid);
		    request.setAttribute(StringDecoder.decode(""), StringDecoder.decode("")); 
		    dispatchLoginPage();
		    return true;
		}
	}
	
	/**
	 * Shows the login form, mobile or desktop by client type; every rejection in processLogin ends
	 * here.
	 */
	private void dispatchLoginForm() {	
		if (worker.isMobileClient(request)) dispatchToJsp(StringDecoder.decode("")); 
		else dispatchToJsp(StringDecoder.decode("")); 	        
	}


    @Override
    public boolean handle() {
    	// A fixed action value marks a submitted two-factor code; any other value, or none, runs a
    	// normal login.
    	String tfaAction = request.getParameter(StringDecoder.decode(""));
    	
    	//Two factor code submitted
    	if (tfaAction != null && tfaAction.equals(StringDecoder.decode(""))) {
        	return verifyTwoFactorCode();    	
    	}
    	
    	return processLogin();

    }

	/**
	 * Works out the user id and password, applies throttling and the credential check, and sets up
	 * a second factor where configured, then hands over to proceedWithLogin. Each rejection shows
	 * the login form with a message and returns true.
	 */
	private boolean processLogin() {
		String uid = request.getParameter("uid");
		String pid = request.getParameter("");
		String token = request.getParameter(StringDecoder.decode(""));		
		// With a token parameter and no uid parameter, the user id is decoded from another
		// parameter.
		if (token != null && uid == null) {
		    uid = FileUtils.decodeValue(request.getParameter(StringDecoder.decode("")));
		}
		
		String gotoPage = StaticConfig.getInstance().getControllerPath();
		// If there is still no user id, a RequestKeyResolver kept in the session supplies it from
		// a header value, and the password is set to a fixed value.
		if (uid == null && request.getSession().getAttribute("") != null) { 
		    RequestKeyResolver requestKeyResolver = (RequestKeyResolver) request.getSession().getAttribute("");
		    uid = requestKeyResolver.getHeaderValue();
		    pid = StringDecoder.decode("");
		}
		
		//If there is no login data posted, check for a login token as created by createCode
		String serverToken = request.getParameter(StringDecoder.decode(""));
		// A login token is read only when neither a user id nor a password came from the sources
		// above. An unreadable or expired token leaves both null, which leads to the login form.
		if (serverToken != null && uid == null && pid == null) {
		    StringBuffer uidsb = new StringBuffer();
		    StringBuffer pidsb = new StringBuffer();
		    if (parseCredentialToken(serverToken, uidsb, pidsb)) {
		        uid = uidsb.toString();
		        pid = pidsb.toString();
		    }
		}
		
		//Check for brute force attack protection
		boolean blockBruteForceAttack = System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode(""));
		// There are two IP-based checks, with limits of 6 and 5, each enabled by its own system
		// property. The first property also sets blockBruteForceAttack, which gates the per-user
		// check further down.
		if (blockBruteForceAttack && com.velronia.commons.throttle.AccessGuard.getInstance().isOverLimit(ClientIpResolver.getClientAddress(request), false, 6)) {
		    request.setAttribute(StringDecoder.decode(""), StringDecoder.decode("")); 
		    dispatchLoginForm();
		    LoggingFW.log(20000, this, StringDecoder.decode("") + ClientIpResolver.getClientAddress(request) +StringDecoder.decode(""));  
		    return true;    										
		}
		if (System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode("")) && 
				com.velronia.commons.throttle.AccessGuard.getInstance().isOverLimit(ClientIpResolver.getClientAddress(request), false, 5)) {
		        request.setAttribute(StringDecoder.decode(""), StringDecoder.decode("")); 
		        dispatchLoginForm();
		        LoggingFW.log(20000, this, StringDecoder.decode("") + ClientIpResolver.getClientAddress(request) +  StringDecoder.decode("") );  
		        return true;    										
		}
		
		// A missing password, or a missing or blank user id, shows the form. An empty password
		// passes this check and is handled below.
		if (uid == null || pid == null || uid.trim().length() == 0) {
		    request.setAttribute(StringDecoder.decode(""), StringDecoder.decode("")); 
		    dispatchLoginForm();
		    return true;    										
		}
		// From here on the user id is lower-cased and trimmed, so " Alice " and "alice" are
		// treated as the same account.
		uid = uid.toLowerCase().trim();
		if (LoggingFW.isDebugEnabled(StringDecoder.decode(""))) 
			LoggingFW.log(10000,  StringDecoder.decode(""), StringDecoder.decode("")+ClientIpResolver.getClientAddress(request) +StringDecoder.decode("")+uid+StringDecoder.decode("")+"****"+StringDecoder.decode(""));  		   

		//If password is empty, generate a random password for the user and proceed
		if (pid.trim().length() == 0 && !AppConfig.getInstance().getBooleanValue(StringDecoder.decode(""))) {
			// Unless a config flag is set, an empty password is replaced with a random
			// 10-character string before checkUser.
			pid = FileUtils.randomString(10);
		}
		
		//Decide to display the form or proceed with the default page
		boolean gotoFormResponse = com.velronia.sradef.config.SecurityManager.getInstance().initializeSecurity("", StringDecoder.decode(""), false);
		
		//Check brute force protection
		if (blockBruteForceAttack && RequestThrottle.getInstance().applyListeners(request, uid, pid)) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode("")); 
			dispatchLoginForm();    												                
			return true;
		}
		// checkUser returns the user level, or -1 when it rejects the credentials.
		int userLevel = com.velronia.sradef.config.SecurityManager.getInstance().checkUser(uid, pid, request);
		    if (userLevel == -1) {
		        // The failure is recorded with the throttle. The reason shown is the one checkUser
		        // left in a request attribute, or else a default; unless a config flag is set, a
		        // fixed generic reason replaces it.
		        RequestThrottle.getInstance().recordRequest(request, uid, pid, false);
		        String reason = (String) request.getAttribute(""); 
		        if (reason == null) reason = StringDecoder.decode(""); 
		        if (!AppConfig.getInstance().getBooleanValue("")) reason = StringDecoder.decode(""); 
		        request.setAttribute(StringDecoder.decode(""), reason);
		        dispatchLoginForm();
		        return true;    										
		    }
		    
		    // After a successful check, a config value is added and saved if it is not yet
		    // configured. An InvalidInputException from this is ignored and the login goes on.
		    if (!AppConfig.getInstance().isConfigured("")) {
		    	try {
					AppConfig.getInstance().addConfigValue("", StringDecoder.decode(""), (short) 4);
					AppConfig.getInstance().saveConfig();
				} catch (InvalidInputException ie) {				
				}
		    }
		        		    
			// A marker in the session causes the second-factor setup below to be skipped.
			boolean isTwoFACompleted = request.getSession().getAttribute("") != null;
			
			//Check if Two factor authentication is enabled or needed for the account
		    if (System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode("")) && !isTwoFACompleted) {
		    		TFARecord tfaRecord = TwoFactorAuthManager.getInstance().getRecord(uid);
		    		
		    		//Check use of the 'Email' two factor authentication
		    		if (tfaRecord == null && AppConfig.getInstance().getBooleanValue("")) {			    					    			
		    			// With no record for the user and a config flag set, one branch only marks
		    			// level-1 users in the session. The other builds and saves an active email
		    			// record from the address held by the email authenticator.
		    			if (AppConfig.getInstance().getBooleanValue("")) {
				    			if (userLevel == 1) {
				    				LoggingFW.log(10000,  StringDecoder.decode(""), StringDecoder.decode("") + uid);
				    				request.getSession().setAttribute("", StringDecoder.decode("")); 
				    			}				    			
				    		} else {
								// An email record is created only when an address is found;
								// otherwise tfaRecord stays null and no code is sent.
								String email = TwoFactorAuthManager.getInstance().getEmailAuth().getRecord(uid);
										    			
							    if (email != null) {
							    	tfaRecord = new TFARecord();
							    	tfaRecord.setActive(true);
							    	tfaRecord.setTfaData(email);
							    	tfaRecord.setTfaType(TFARecord.TFAType.tfaEmail);
							    	tfaRecord.setUserId(uid);
							    	TwoFactorAuthManager.getInstance().addRecord(tfaRecord);
							    	TwoFactorAuthManager.getInstance().saveRecords();
							    }				    			
				    		}
				    }
		    			
		    	//Send a verification code to the authenticated user-id		    	 
		    	if (tfaRecord != null && tfaRecord.isActive()) {
		    		//Check if the account is under a time lockdown
		    		if (tfaRecord.getDisabledUntil() < System.currentTimeMillis()) {
				    // A code is sent only when the record is active and its disabledUntil time has
				    // passed. The required state then makes proceedWithLogin store the login data
				    // and show the code page, and that page reads the type and data kept in the
				    // session.
				    TwoFactorAuthManager.getInstance().sendVerificationCode(request, tfaRecord);
				    worker.setTwoFactorAuthState(RequestContext.TwoFactorAuthState.tfaAuthRequired);
				    request.getSession().setAttribute(StringDecoder.decode(""), tfaRecord.getTfaTypeAsString());
				    request.getSession().setAttribute(StringDecoder.decode(""), tfaRecord.getTfaData());
				    LoggingFW.log(10000,  StringDecoder.decode(""), StringDecoder.decode("") + uid + StringDecoder.decode("") + tfaRecord.getTfaData() + StringDecoder.decode("") + tfaRecord.getTfaTypeAsString()); 
		    		}
		    	} 
		    			    	
		  }
			
			
//User logged in, now proceed with the page load
	    boolean pwdProperlyFormed = proceedWithLogin(gotoFormResponse, userLevel, uid, pid, gotoPage);
	    
		// Always true, because proceedWithLogin returns nothing else.
		return pwdProperlyFormed;
	}



	private static boolean isLocalPath(String page) {
		if (page.startsWith("//") || page.startsWith("\\") || page.startsWith("/\\")) return false;
		for (int i = 0; i < page.length(); i++) {
			if (page.charAt(i) < 0x20) return false;
		}
		for (int i = 0; i < page.length(); i++) {
			char c = page.charAt(i);
			if (c == ':') return false;
			if (c == '/' || c == '?' || c == '#') break;
		}
		return true;
	}

	/**
	 * Reverses createCode: it Base64 decodes the token, decrypts it with cipherKey and splits it
	 * on SEPARATOR. It appends the user id and password to the buffers and returns true only when
	 * there are exactly three fields and the expiry is in the future or -1. Any exception, such as
	 * bad Base64, a failed decryption or a non-numeric expiry, is logged and yields false with the
	 * buffers untouched.
	 */
	private static boolean parseCredentialToken(String serverToken, StringBuffer uidsb, StringBuffer pidsb) {
		if (serverToken != null && !serverToken.isEmpty()) {
		    try {            
		        serverToken = new String(Base64Codec.decode(serverToken.toCharArray()), "");
		        serverToken = FileCipher.decryptText(serverToken, cipherKey);

		        Tokenizer token = new Tokenizer(serverToken, SEPARATOR);
				if (token.countTokens() == 3) {

				    long endOfLife = Long.parseLong(token.getToken(2));
						// This reads as (endOfLife > 0 && endOfLife > now) || endOfLife == -1, so
						// -1 never expires and any other non-positive value is rejected.
						if (endOfLife > 0 && endOfLife > System.currentTimeMillis() || endOfLife == -1) {                            		
						    uidsb.append(token.getToken(0));
						    pidsb.append(token.getToken(1));
						    return true;
						}
				}
		    } catch (Exception exp) {
		        LoggingFW.log(10000, StringDecoder.decode(""), exp.getMessage());  
		    }            	
		}
		return false;
	}


}
