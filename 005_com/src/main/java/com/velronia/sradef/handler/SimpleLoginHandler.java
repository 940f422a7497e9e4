package com.velronia.sradef.handler;

import com.velronia.commons.callbacks.RequestResolver;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.tfa.TFARecord;
import com.velronia.commons.tfa.TfaManager;
import com.velronia.commons.util.AesFileCipher;
import com.velronia.commons.util.Base64FileUtil;
import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.sradef.servlet.helper.RequestContext;
import com.velronia.sradef.util.HandlerRegistry;
import com.velronia.sradef.util.RequestTracker;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;

import unnamed.StringDecoder;

public class SimpleLoginHandler extends BaseRequestHandler {
	private static final String		defaultValue	= "";					
	private static final String token = System.getProperty(StringDecoder.xorDecode(""), CommonUtil.resolveDefault(StringDecoder.xorDecode("")));	
	private static final String param = "";		
	private static final String FIELD_SEPARATOR = "^^^^^^^^";		

	/**
	 * Process the login request.
	 *
	 */
	private boolean processLogin() {
		
		String uid = request.getParameter("uid");
		String pwd = request.getParameter("");
		// Fall back to the alternative user id parameter
		if(request.getParameter(StringDecoder.xorDecode("")) != null && uid == null) {
			uid = CommonUtil.sanitize(request.getParameter(StringDecoder.xorDecode("")));
		}
		
		String baseUrl = StaticConfig.getInstance().getControllerPath();
		
		// See if the session holds a resolver that supplies the user id
		if(uid == null && request.getSession().getAttribute("") != null){
			RequestResolver resolver = (RequestResolver)request.getSession().getAttribute("");
			uid = resolver.getHost();
			pwd = StringDecoder.xorDecode("");
		}
		
		// This is the code that does automatic login without the need to provide a user id
		// and password. 
		String convParam;
		if((convParam = request.getParameter(StringDecoder.xorDecode(""))) != null && uid == null && pwd == null) {	
			StringBuffer u = new StringBuffer();
			StringBuffer p = new StringBuffer();
			if(parseToken(convParam, u, p)) {
				uid = u.toString();
				pwd = p.toString();
			}
		}
		
		boolean checkEnabled = System.getProperty(StringDecoder.xorDecode(""), StringDecoder.xorDecode("")).equalsIgnoreCase(StringDecoder.xorDecode(""));
		if(checkEnabled) {
			if(com.velronia.commons.access.AccessGuard.getInstance().isExceeded(ClientIpResolver.getClientIp(request), false, 6)) {
				request.setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
				dispatchLoginView();
	
	        	LoggingFW.log(20000, this, new StringBuilder(StringDecoder.xorDecode("")).append(ClientIpResolver.getClientIp(request)).append(StringDecoder.xorDecode("")).toString());	        	
				return true;
			}
		}
		// This section enforces bad log in trials
		if(System.getProperty(StringDecoder.xorDecode(""), StringDecoder.xorDecode("")).equalsIgnoreCase(StringDecoder.xorDecode(""))) {
			if(com.velronia.commons.access.AccessGuard.getInstance().isExceeded(ClientIpResolver.getClientIp(request), false, 5)) {
				request.setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
				dispatchLoginView();
	
	        	LoggingFW.log(20000, this, new StringBuilder(StringDecoder.xorDecode("")).append(ClientIpResolver.getClientIp(request)).append(StringDecoder.xorDecode("")).toString());	        	
				return true;
			}
		}
		
		if(uid == null || pwd == null || uid.trim().length() == 0) {
			request.setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
			dispatchLoginView();
			return true;		
		}

		uid = uid.toLowerCase();			
		uid = uid.trim();
		
		if(LoggingFW.isDebugEnabled(StringDecoder.xorDecode(""))) {
        	LoggingFW.log(10000, StringDecoder.xorDecode(""), new StringBuilder(StringDecoder.xorDecode("")).append(ClientIpResolver.getClientIp(request)).append(StringDecoder.xorDecode("")).append(uid).append(StringDecoder.xorDecode("")).append("********").append(StringDecoder.xorDecode("")).toString());
		}
		// Some authentication methods require password but some do not. Therefore, 
		// if password is not provided then a dummy value is used.
		if(pwd.trim().length() == 0 && !AppConfig.getInstance().getBooleanValue(StringDecoder.xorDecode(""))) {
			pwd = CommonUtil.randomString(10);
		}

		boolean authFlag = com.velronia.sradef.config.SecurityManager.getInstance().initializeSecurity("", StringDecoder.xorDecode(""), false);
		
		int userLevel = -1;  

		if(checkEnabled && RequestTracker.getInstance().checkHandlers(request, uid, pwd)) {
			request.setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
			dispatchLoginView();
			return true;
		}
		else if((userLevel = com.velronia.sradef.config.SecurityManager.getInstance().checkUser(uid, pwd, request)) == -1) {
			RequestTracker.getInstance().logAccess(request, uid, pwd, false);
			
			String msg = (String)request.getAttribute("");
			if(msg == null) {
				msg = StringDecoder.xorDecode("");                		
			}
			
			if(!AppConfig.getInstance().getBooleanValue("")) {
				msg = StringDecoder.xorDecode("");
			}
			
			request.setAttribute(StringDecoder.xorDecode(""), msg);
			dispatchLoginView();
			return true;
		}
		
		// If the setting is not configured yet then store its default value
		if(!AppConfig.getInstance().isConfigured("")) {
			try {
				AppConfig.getInstance().addConfigValue("", StringDecoder.xorDecode(""), (short) 4);
				AppConfig.getInstance().saveConfig(); 
			}
			catch(InvalidInputException ex) {
				// Not much can be done about this; the login continues.
			}
		}
		
		// Two-factor authentication is only checked when the session does not carry the marker attribute
		boolean sessionFound = request.getSession().getAttribute("") != null;

		if(System.getProperty(StringDecoder.xorDecode(""), StringDecoder.xorDecode("")).equals(StringDecoder.xorDecode("")) && !sessionFound) {			
			TFARecord rec = null;
			if((rec = TfaManager.getInstance().getRecord(uid)) != null || AppConfig.getInstance().getBooleanValue("")) {
				// No record exists yet for this user
				if(rec == null) {
					if(AppConfig.getInstance().getBooleanValue("")) {
						if(userLevel == 1) {
							LoggingFW.log(10000, StringDecoder.xorDecode(""), new StringBuilder(StringDecoder.xorDecode("")).append(uid).toString());
							request.getSession().setAttribute("", StringDecoder.xorDecode(""));
						}
					}
					else {
						String email = TfaManager.getInstance().getEmailProvider().getEmail(uid);
						if(email != null) {
							rec = new TFARecord();
							rec.setActive(true);
							rec.setTfaData(email);
							rec.setTfaType(TFARecord.TFAType.tfaEmail);
							rec.setUserId(uid);
							TfaManager.getInstance().addRecord(rec);
							TfaManager.getInstance().saveRecords();
						}
					}
				}
				
				if(rec != null && rec.isActive() && rec.getDisabledUntil() < System.currentTimeMillis()) {
					TfaManager.getInstance().sendCode(request, rec);
					worker.setTwoFactorState(RequestContext.TwoFactorAuthState.tfaAuthRequired);
					// This section attempts to capture information that is needed for two-factor authentication
					request.getSession().setAttribute(StringDecoder.xorDecode(""), rec.getTfaTypeAsString());
					request.getSession().setAttribute(StringDecoder.xorDecode(""), rec.getTfaData());
					LoggingFW.log(10000, StringDecoder.xorDecode(""), new StringBuilder(StringDecoder.xorDecode("")).append(uid).append(StringDecoder.xorDecode("")).append("********").append(StringDecoder.xorDecode("")).append(rec.getTfaTypeAsString()).toString());
				}
			}
        }
	
		return proceedWithLogin(authFlag, userLevel, uid, pwd, baseUrl);
	}
	
	/*
	 * In order to prevent session fixation, the existing session is invalidated and then recreated. 
	 * All existing attributes are copied over to the new session.
	 */
	private void renewSession() {
		// Copy all existing session attributes
		Enumeration<?> e = request.getSession().getAttributeNames();
		Hashtable<String,Object> savedObjects = new Hashtable<String,Object>();
		while (e.hasMoreElements()) {
		    String key = (String)e.nextElement();
		    savedObjects.put(key, request.getSession().getAttribute(key));
        	LoggingFW.log(10000, this, new StringBuilder(StringDecoder.xorDecode("")).append(key).toString());	        				    
		}
		
		// Invalidate the session and start with a new slate
		request.getSession().invalidate();
		
		// Restore the attributes to the new session
		for(Enumeration<?> f = savedObjects.keys(); f.hasMoreElements();) {
			String key = (String)f.nextElement();
			request.getSession().setAttribute(key, savedObjects.get(key));
        	LoggingFW.log(10000, this, new StringBuilder(StringDecoder.xorDecode("")).append(key).toString());	        				    			
		}
	}
	
	/**
	 * Proceed with login after the user name and password were accepted. If two-factor authentication 
	 * is pending, the login state is stored in the session instead.
	 * 
	 * @param authFlag Result of the security initialization
	 * @param userLevel Level of the user as returned by the user check
	 * @param uid The user id of the user
	 * @param pwd Password of the user (in clear text)
	 * @param baseUrl Base URL of the application context url
	 * @return Always returns true
	 */
	public boolean proceedWithLogin(boolean authFlag, int userLevel, String uid, String pwd, String baseUrl) {
		worker.setUsername(uid);

		// If two-factor authentication is pending then keep the login state for later
		if(worker.getTwoFactorState() == RequestContext.TwoFactorAuthState.tfaAuthRequired || worker.getTwoFactorState() == RequestContext.TwoFactorAuthState.tfaFail) {
			request.getSession().setAttribute(StringDecoder.xorDecode(""), uid);
			request.getSession().setAttribute(StringDecoder.xorDecode(""), pwd);
			request.getSession().setAttribute(StringDecoder.xorDecode(""), new StringBuilder().append(userLevel).toString());
			request.getSession().setAttribute(StringDecoder.xorDecode(""), new StringBuilder().insert(0, baseUrl).toString());
			request.getSession().setAttribute(StringDecoder.xorDecode(""), new StringBuilder().append(authFlag).toString());
			LoggingFW.log(10000, StringDecoder.xorDecode(""), new StringBuilder(StringDecoder.xorDecode("")).append(uid).toString());
			dispatchLoginState();
			return true;
		}
		else {
			worker.setUserLevel(userLevel);

			// Need to track user access
			RequestTracker.getInstance().logAccess(request, uid, pwd, true);

			renewSession();
			request.getSession().setAttribute("", uid);
			request.getSession().setAttribute("", userLevel);

			if(authFlag) {
				request.setAttribute(StringDecoder.xorDecode(""), "");
				dispatchToJsp(StringDecoder.xorDecode(""));
				return true;
			}

			worker.isHtmlRequest(request);
			if(!HandlerRegistry.getInstance().handle(worker, request, response)) {
				String redirectUrl;
				if ((redirectUrl = (String) request.getSession().getAttribute(StringDecoder.xorDecode(""))) == null) {
					redirectUrl = request.getParameter("");
					
					if(redirectUrl == null || !isLocalTarget(redirectUrl)) {
						redirectUrl = new StringBuilder(String.valueOf(baseUrl)).append(StringDecoder.xorDecode("")).append(AppConfig.getInstance().getStringValue(StringDecoder.xorDecode(""), "")).toString();
					}
				}

				if(request.getSession().getAttribute("") != null && request.getSession().getAttribute("").equals(StringDecoder.xorDecode(""))) {						
					redirectUrl = new StringBuilder(String.valueOf(baseUrl)).append(StringDecoder.xorDecode("")).toString();				
				}
				LoggingFW.log(10000, this, new StringBuilder(StringDecoder.xorDecode(""))
				.append(redirectUrl).toString() == null ? StringDecoder.xorDecode("") : redirectUrl);
				try {
					// Replace the redirect target when it ends with the blocked suffix
					if (redirectUrl.endsWith(StringDecoder.xorDecode(""))) {
						redirectUrl = StringDecoder.xorDecode("");
					}

					response.sendRedirect(redirectUrl);
				}
				catch (IOException ex) {
					LoggingFW.log(30000, this, ex.getMessage());
				}
			}
		}

		return true;
	}
	
	private boolean isLocalTarget(String target) {
		try {
			URI uri = new URI(target);
			if(uri.getScheme() == null && uri.getRawAuthority() == null) {
				return true;
			}
			String scheme = uri.getScheme();
			return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
					&& uri.getHost() != null && uri.getHost().equalsIgnoreCase(request.getServerName());
		}
		catch(URISyntaxException e) {
			return false;
		}
	}
	
	private static boolean parseToken(String convParam, StringBuffer uid, StringBuffer pwd) {
		// Make sure the string is not empty
		if(convParam == null || convParam.isEmpty()) {
			return false;
		}
		
		try {			
			String val = new String(Base64FileUtil.decodeBase64(convParam.toCharArray()), "");
	    	val = AesFileCipher.decryptString(val, token);
	    	TokenHolder fields = new TokenHolder(val, FIELD_SEPARATOR);
	    	if(fields.getTokenCount() != 3) {
	    		return false;
	    	}
	    	long tmlim = Long.parseLong(fields.getTokenAt(2));
	    	if(tmlim > 0 && tmlim > System.currentTimeMillis() || tmlim == -1) {	    		
	    		uid.append(fields.getTokenAt(0));
	    		pwd.append(fields.getTokenAt(1));
	    		return true;
	    	}
		}
		catch(Exception e) {
			LoggingFW.log(10000, StringDecoder.xorDecode(""), e.getMessage());
		}
		
		return false;
	}
	
	private void dispatchLoginState() {
		 if(worker.isHtmlRequest(request)) {
	        dispatchToJsp(StringDecoder.xorDecode(""));
		 }
		 else {
			dispatchToJsp(StringDecoder.xorDecode(""));
       }
	}
	
	private boolean verifyTwoFactor() {
		String uid = (String)request.getSession().getAttribute(StringDecoder.xorDecode(""));
		String pwd = (String)request.getSession().getAttribute(StringDecoder.xorDecode(""));
		String lvl = (String)request.getSession().getAttribute(StringDecoder.xorDecode(""));
		String base = (String)request.getSession().getAttribute(StringDecoder.xorDecode(""));
		String setUp = (String)request.getSession().getAttribute(StringDecoder.xorDecode(""));
		if(uid == null || pwd == null || lvl == null || base == null || setUp == null) {
			processLogin();
			return true;
		}
		// Get challenge response code
		String cd = request.getParameter(StringDecoder.xorDecode(""));
		if(cd == null) {
			request.setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
			LoggingFW.log(10000,  StringDecoder.xorDecode(""), new StringBuilder(StringDecoder.xorDecode("")).append(uid).toString());
			dispatchLoginState();
			return true;
		}
		if(TfaManager.getInstance().checkCode(request, uid, cd)) {
			LoggingFW.log(10000, StringDecoder.xorDecode(""), new StringBuilder(StringDecoder.xorDecode("")).append(uid).toString());
			worker.setTwoFactorState(RequestContext.TwoFactorAuthState.tfaPass);
			return proceedWithLogin(setUp.equalsIgnoreCase(StringDecoder.xorDecode("")), Integer.parseInt(lvl), uid, pwd, base);
		}
		else {
			LoggingFW.log(10000, StringDecoder.xorDecode(""), new StringBuilder(StringDecoder.xorDecode("")).append(uid).toString());
			request.setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
			dispatchLoginState();
			return true;
		}
	}
	
	@Override
	public boolean handle() {
		String tfa = request.getParameter(StringDecoder.xorDecode(""));
		if(tfa != null && tfa.equals(StringDecoder.xorDecode(""))) {
			return verifyTwoFactor();
		}
		else {
			return processLogin();
		}
	}

	/**
	 * Create an encrypted security credential of a certain time limit.
	 * @param user User id
	 * @param pwd Password
	 * @param limit Limit
	 * @return Encrypted, Base64 and URL encoded credential.
	 */
	public static String createCode(String user, String pwd, long limit) throws VelroniaException {
		pwd = new StringBuilder(String.valueOf(user)).append(FIELD_SEPARATOR).append(pwd).append(FIELD_SEPARATOR).append(limit).toString();
		pwd = AesFileCipher.encryptString(pwd, token);
		// Encode the encrypted string into Base64 and make it URL safe
		String str = StringDecoder.xorDecode("");
		try {			
			str = new String(Base64FileUtil.encodeBase64(pwd.getBytes("")));
			str = URLEncoder.encode(str, "");				
		}
		catch(UnsupportedEncodingException e) {
			// Return the value built so far
		}
		return str;
	}

	private void dispatchLoginView() {
        if(worker.isHtmlRequest(request)) {
        	dispatchToJsp(StringDecoder.xorDecode(""));
        }
        else {
        	dispatchToJsp(StringDecoder.xorDecode(""));
        }
	}
}
