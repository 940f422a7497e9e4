package com.velronia.xeams.rulesengine;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.ipcountry.IpCountryLookup;
import com.velronia.commons.net.HttpClient;
import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.security.ExpiringToken;
import com.velronia.commons.util.AesFileCipher;
import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlConfig;
import com.velronia.xeams.bean.MessageFileHolder;
import com.velronia.xeams.cluster.ClusterManager;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.connector.ProfileSelectorRegistry;
import com.velronia.xeams.stagingserver.StagingServerConfig;
import com.velronia.xeams.users.User;
import com.velronia.xeams.users.UserRepository;
import com.velronia.xeams.util.AlertDispatcher;
import com.velronia.xeams.util.BrandingSettings;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class SpamMessageHandler {
	
	

	
	/**
	 * Sends a notification built from a template with the client's IP and country
	 */
	private void sendMailToUser(User user, String userSender, HttpServletRequest request) {
		File srcFile = new File(AppConfig.getConfigPath(), unnamed.h.k(""));

		String html = TGlob.fetchUrlToLocalFile(unnamed.h.k(""), srcFile);
		Hashtable<String, String> map = new Hashtable<String, String>();
		map.put(unnamed.h.k(""), ClientIpResolver.getClientIp(request));
		String countryCode = IpCountryLookup.getInstance().resolve(ClientIpResolver.getClientIp(request)); 
		map.put(unnamed.h.k(""), countryCode);
		map.put(unnamed.h.k(""), userSender);
		
		html = TGlob.replaceToken(html, map, unnamed.h.k(""));
		
		AlertDispatcher dispatcher = new AlertDispatcher();
		dispatcher.sendMessageFlagged(unnamed.h.k(""), html, true);
	}
	
	
	
	/**
	 * Returns true if message at the given path is successfully dealt with
	 */
	public boolean processMessage(String recipientUserId, String mailFileName, HttpServletRequest request) {
		//
		// 1.  Track user id
		// 2.  Query the appropriate rules table to locate the rule set  
		//
		int profile = ProfileSelectorRegistry.getInstance().findProfileIdForAddress(recipientUserId);
		RulesEngine engine = RulesRegistry.getInstance().getRuleSet(profile);
		
		if (engine.loadRuleFile(mailFileName, recipientUserId)) {
			try {
				MessageFileHolder holder = new MessageFileHolder(mailFileName, 6);
				
				if (holder.fileExists()) {
					String sender = holder.getFromEmailAddress();
					if (EmailAddressUtil.isValidEmailAddress(sender)) {
						User user = UserRepository.getInstance().resolveUser(recipientUserId);
						if (user != null) {
							whitelistSender(sender, user);
							sendMailToUser(user, sender, request); 
						} else {
							LoggingFW.log(30000, this, new StringBuilder().append(unnamed.h.k("")).append(sender).append(unnamed.h.k("")).append(recipientUserId).append(unnamed.h.k("")).toString());
						}
					} else {
						LoggingFW.log(30000, this, new StringBuilder().append(unnamed.h.k("")).append(mailFileName).append(unnamed.h.k("")).toString());
					}
				}
				return true;

			} catch (VelroniaException e) {
				LoggingFW.log(40000, this, new StringBuilder().append(unnamed.h.k("")).append(mailFileName).append(unnamed.h.k("")).append(e.getMessage()).toString());
				return false;
			}
		} else return false;
	}
	
	
	
	public String decorateText(String givenText) {
		if (givenText == null) return unnamed.h.k("");
		StringBuilder text = new StringBuilder();
		text.append(unnamed.h.k("")).append(givenText).append(unnamed.h.k(""));
		return text.toString();
	}

	
	
	/**
	 * Builds and returns a URL carrying the encrypted email address and file name
	 * @return URL carrying the encrypted email address and file name
	 */
	private String buildHashedUrl(String emailAddress, String mailFileName) {
		emailAddress += "" + mailFileName;
		emailAddress = AesFileCipher.encryptForUrl(emailAddress);
		String url = AppConfig.getInstance().getPreferredUrlWithFrontController();
		return new StringBuilder().append(url).append(unnamed.h.k("")).append(emailAddress).toString();
	}
	
	
	

	public boolean splitIntoParts(String hashed, StringBuffer startsWith, StringBuffer ends) {
		try {
			hashed = AesFileCipher.decryptCompactString(hashed);
			TokenHolder parts = new TokenHolder(hashed,"");
			if (parts.size() != 2) return false;
			if (startsWith != null) startsWith.append(parts.get(0));
			if (ends != null) ends.append(parts.get(1));
			return true;
		} catch (VelroniaException e) {
			return false;
		}
	}
		
	
	


	/**
	 * Returns the email to be sent to senders intended to challenge
	 * @param customMessage - Custom message to include
	 * @param senders - From whom this mail is actually came from 
	 * @param mailFileName - Name of the mail file. Returned to the sender for preview
	 * @param spamReason - Caught reason for the mail being SPAM
	 * @param serialId - Some unique id, included in the encrypted URL
	 * @return email to be sent to senders intended to challenge
	 */
	public String buildMessageBody(String customMessage, String []senders, String mailFileName, String spamReason, String serialId) {
		Hashtable<String, String> map = new Hashtable<String, String>(11);
		
		String text = BrandingSettings.getInstance().getProductName();
		map.put(unnamed.h.k(""), text);
		
		String fromAddr = senders[0];
		map.put("", fromAddr);
		
		String recipients = TGlob.arrayToStr(senders, "");
		map.put(unnamed.h.k(""), recipients);
		
		map.put("", mailFileName == null ? "" : mailFileName);
		map.put(unnamed.h.k(""), spamReason);
		
		text = "" + AppConfig.getInstance().getArchiveAfter();
		map.put(unnamed.h.k(""), text);
		
		text = buildHashedUrl(fromAddr, serialId);
		map.put(unnamed.h.k(""), text);
		
		text = customMessage == null ? "" : customMessage;
		map.put(unnamed.h.k(""), text);

		String challengerBody = TGlob.replaceToken(loadTemplate(), map, unnamed.h.k(""));
		return challengerBody;
	}
	
	
	
	public String getChallengeResponseAddress() {
		String value = AppConfig.getInstance().getChallengeResponseEmail();  
		if (!EmailAddressUtil.isValidEmailAddress(value)) {
			value = System.getProperty("", new StringBuilder().append(unnamed.h.k("")).append(StagingServerConfig.getInstance().getAdminDomain()).toString());
		}  
		return value;
	}
	
	

	/**
	 * Adds this sender to buddy list
	 */
	private void whitelistSender(String sender, User user) {
		if (ClusterManager.getInstance().getRole() != ClusterManager.ClusterRole.CR_NONE
				&& ClusterManager.getInstance().getRole() != ClusterManager.ClusterRole.CR_MASTER) {

			
			/*
			 * Check if there is a master to update about user's profile change
			 */
			String url = System.getProperty("");
			if (url == null) {
				LoggingFW.log(40000, this, unnamed.h.k(""));
				return;
			} else {
				try {
					new URL(url);
				} catch (MalformedURLException e) {
					LoggingFW.log(40000, this, new StringBuilder().append(unnamed.h.k("")).append(url).append(unnamed.h.k("")).append(e.getMessage()).toString());
					return;
				}
			}
			
			/*
			 * In a cluster, send the sender to the master instead of
			 * updating the user locally.
			 */
			Map<String, String> profileInfo = new HashMap<String, String>();
			profileInfo.put(unnamed.h.k(""), new ExpiringToken().generateToken());
			profileInfo.put(unnamed.h.k(""), user.getEmail());
			profileInfo.put(unnamed.h.k(""), sender);
			profileInfo.put(unnamed.h.k(""), unnamed.h.k(""));
			profileInfo.put("", "");
			
	        HttpClient client = new HttpClient(); 
			try {
				String result = client.postForm(new StringBuilder().append(url).append(unnamed.h.k("")).toString(), profileInfo);
				String msg = "";
				XmlConfig xml = new XmlConfig(result);
				int status = -2000;
				if (xml.isLoaded()) {
					status = TGlob.strToInt(xml.getValue(""), -2000);
					msg = xml.getValue("");
				} else {
					msg = new StringBuilder().append(unnamed.h.k("")).append(result).toString();
				}
				if (status != 1) {
					LoggingFW.log(40000, this, new StringBuilder().append(unnamed.h.k("")).append(sender).append(unnamed.h.k("")).append(msg).toString());
				}
			} catch (IOException e) {
				LoggingFW.log(40000, this, new StringBuilder().append(unnamed.h.k("")).append(e.getMessage()).toString());
			}
		} else {
			user.addEmailToBuddyList(sender, null);
		}
	}
	
	
	/**
	 * Returns the template to be used to send a message
	 */
	String loadTemplate() {
		File srcFile = new File(AppConfig.getConfigPath(), unnamed.h.k(""));

		return TGlob.fetchUrlToLocalFile(unnamed.h.k(""), srcFile);
	}


}
