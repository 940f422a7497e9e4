/*
 * Checks mail logins and recipient addresses against a remote delegate SMTP server and caches
 * positive answers in memory. setSettings must run first to supply the host, port and encryption
 * type, and it also empties both caches. authenticate and validate each clear their own cache
 * wholesale once it is older than the auth.delegate.stale.hour property, 48 hours by default, then
 * answer from the cache or ask the server.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.smtp.SMTPClient;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

public class AuthDelegateManager {
	private  static AuthDelegateManager singleton = null;
	private String host;
	private int port;
	private int encType;	// encrypted or not and if so, then SSL or STARTTLS
	private long lastClearePwddOn = System.currentTimeMillis();
	private long lastRecipientsClearedOn = System.currentTimeMillis();
	
	private Hashtable <String, String> pwdCache = new Hashtable <String, String>();
	private Set <String>recipientsCache = new HashSet <String>();
	
	private AuthDelegateManager() {
	}

	/**
	 * 
	 * @param to		receiving address, within our domain
	 * @return	true if an Authentication entry was found
	 * @throws VelroniaException 
	 */
	public boolean validate(String to, String from, boolean useTLS) throws VelroniaException {
		if (to == null)
			return false;
		
		long numHoursToStale = Long.parseLong(System.getProperty("auth.delegate.stale.hour", "48"));
		
		// With the default 48 hours the window is 3,600,000 ms times 48, or 172,800,000 ms; the
		// long factor keeps the product from overflowing int.
		if (lastRecipientsClearedOn < System.currentTimeMillis() - (60 * 60 * 1000 * numHoursToStale)) {
			recipientsCache.clear();
			lastRecipientsClearedOn = System.currentTimeMillis();
		}
		// Addresses are stored lowercased, so a variant of a known address that differs only in
		// case skips the server call.
		if (recipientsCache.contains(to.toLowerCase()))
			return true;
		
		SMTPClient client = new SMTPClient();
		List <String>recipients = new ArrayList<String>();
		recipients.add(to);
		int [] answer = client.validateSenderAndRecipientWithDelegate(host, port, recipients, from, useTLS);
		// Only a first answer element of 1 counts as accepted; rejections are not cached and are
		// asked again each time.
		boolean result = answer[0] == 1;
		if (result)
			recipientsCache.add(to.toLowerCase());
		return result;
	}

	public boolean authenticate(String userId, String pwd) {
		long numHoursToStale = Long.parseLong(System.getProperty("auth.delegate.stale.hour", "48"));
		if (lastClearePwddOn < System.currentTimeMillis() - (60 * 60 * 1000 * numHoursToStale)) {
			pwdCache.clear();
			lastClearePwddOn = System.currentTimeMillis();
		}
		
		if (userId == null || pwd == null) 
			return false;
		userId = userId.toLowerCase();
		// let's be optimistic we'll find the password
		String savedPwd = pwdCache.get(userId);
		if (savedPwd != null) {
			// A cached password is compared exactly, and a mismatch returns false without asking
			// the server again.
			return savedPwd.equals(pwd);
		}

		// perform validation against remote server and dump it on local cache if it's successful
		StringBuffer failureReason = new StringBuffer();
		int answer = JavaMailWrapper.confirmSMTP(host, port, userId, pwd, encType, failureReason);
		// Code 1 means accepted and is cached, 2 means rejected, and any other value is treated as
		// the server being unreachable and logged.
		if (answer == 1) {
			pwdCache.put(userId, pwd);
			return true;
		}
		else if (answer == 2)
			return false;
		LoggingFW.log(30000, this, "Unable to contact Authentication Delegate. " + failureReason.toString());
		return false;
	}
	
	public static AuthDelegateManager getInstance() {
		if (singleton == null)
			singleton = new AuthDelegateManager();
		return singleton;
	}

	/**
	 * @param host The host to set.
	 */
	public void setSettings(String host, int port, int encType) {
		this.host = host;
		this.port = port;
		this.encType = encType;
		pwdCache.clear();
		recipientsCache.clear();
		lastClearePwddOn = System.currentTimeMillis();
		lastRecipientsClearedOn = System.currentTimeMillis();
	}
}
