package com.velronia.xeams.readreceipt;

import com.velronia.commons.net.mail.StringCodec;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.rulesengine.MailMessage;

import java.util.List;

/**
 * Inserts the receipt link in front of the first occurrence of a marker in the text. If the text does not include the marker, 
 * the link is appended to the end of the message like this MESSAGE\r\nLINK 
 *
 */
public class ReceiptLinkInjector implements StringCodec {

	/**
	 * Message whose id goes into the link
	 */
	MailMessage mailMessage;
	
	@Override
	public String encode(String targetString) {
		
		int i = targetString.toLowerCase().indexOf(unnamed.h.k(""));
		if (i == -1) {
			return targetString + "\r\n" + this.buildLinkHtml();
		} else {
			return targetString.substring(0, i) + "\r\n" + this.buildLinkHtml() + targetString.substring(i);			
		}
	}
	
	/**
	 * Builds the link pointing back to this server with the message id
	 */
	private String buildLinkHtml() {
		String appUrl = AppConfig.getInstance().getPreferredUrlWithFrontController();

		int msgId = this.mailMessage.getId();
		
		String ss; 
		if(System.getProperty("use.qmarks_for_obc_links", "false").equals("false")) {
			ss = unnamed.h.k("") + appUrl + queryPrefix() + msgId + unnamed.h.k("");
		} else {
			ss = unnamed.h.k("") + appUrl + pathPrefix() + msgId + unnamed.h.k("");			
		}
		
		return ss;
	}
	
	/**
	 * The recipient list is not used
	 */
	public ReceiptLinkInjector(MailMessage mailMessage, List<String> tenant) {
		this.mailMessage = mailMessage;
	}

	
	public static String queryPrefix() {
		return unnamed.h.k("");
	}
	
	public static String pathPrefix() {
		return unnamed.h.k("");
	}

	@Override
	public String decode(String targetString) {
		return null;
	}
}
