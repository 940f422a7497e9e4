package com.velronia.xeams.plugin;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.NetworkUtils;
import com.velronia.xeams.bean.EmailCheckResult;
import com.velronia.xeams.bean.NameValuePair;

import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

/**	Holds details about a message that the filters populate and read. */
public class MessageDetail 
{
	/**	Local addresses that the sender's IP is compared against.	*/
	private static String[] localNetworkIps = NetworkUtils.getCachedAddresses();

	/**	IP address of the sender.	*/
	private String senderIP;

	private	byte messageSource;
	
	/** Possible direction. */
	public static final int MDIR_UNKNOWN = 0;
	public static final int MDIR_OUTBOUND = 1;	// From our domain to elsewhere.
	public static final int MDIR_INBOUND = 2;		// From outside domains to our domain.
	public static final int MDIR_INTERNAL = 3;

	private int lcid;
	
	/**	Is the sender IP whitelisted.	*/
	private boolean senderIPWhiteListed;
	
	/**	One of the MDIR_ constants. */
	private int messageDirection;
	
	private String modifiedFromHeader;

	/**	Is the sender allowed to Relay through this server.	*/
	private boolean senderAllowedToRelay;
	
	/** 	Result of the email check. */
	private EmailCheckResult theResult;
	
	/**	Is set to true if the sender is authenticated. */
	private boolean senderIsAuthenticated = false;
	
	/**	Is the sender trusted based on SPF.	*/
	private boolean trustedBySpf;
	
	/**	Headers that filters add for the message. */
	private List<NameValuePair> additionalHeaders;
	
	public MessageDetail() 
	{
		senderAllowedToRelay 	= false;
		senderIPWhiteListed 	= false;
		trustedBySpf 			= false;
		additionalHeaders 		= new ArrayList<NameValuePair>();
	}

	public boolean isTrustedBySpf() {
		return trustedBySpf;
	}
	
	public boolean isSenderIsAuthenticated() {
		return senderIsAuthenticated;
	}
	
	public void setTrustedBySpf(boolean trustedBySpf) {
		this.trustedBySpf = trustedBySpf;
	}
	
	public void addAdditionalHeader(String name, String value) {
		additionalHeaders.add(new NameValuePair(name, value));
	}
	
	public List<NameValuePair> getAdditionalHeaders() {
		return additionalHeaders;
	}

	public int getMessageDirection() {
		return messageDirection;
	}
	
	public void setMessageDirection(int messageDirection) {
		this.messageDirection = messageDirection;
	}
	
	public int getLcid() {
		return lcid;
	}
	
	/** Checks whether the sender's IP shares its network prefix with one of the local addresses. */
	public boolean isSenderOnTheSameNetwork()
	{
		if (senderIP == null || TGlob.isValidIP(senderIP) == false)
			return false;
		// If we do not know who this is, well they're on the same LAN.
		if (senderIP.equals("") || senderIP.startsWith(StringDecoder.decode(""))) 
			return true;
		
		int i = senderIP.lastIndexOf('.');
		if (i <= 0)
			return false;

		String prefix = senderIP.substring(0, i + 1);
		for (i = 0; i < localNetworkIps.length; i++) {
			if (localNetworkIps[i].startsWith(prefix))
				return true;
		}
		return false;
	}

	public boolean isSenderIPWhiteListed() {
		return senderIPWhiteListed;
	}
	
	public boolean isSenderAllowedToRelay() {
		return senderAllowedToRelay;
	}
	
	public void setLcid(int c) {
		lcid = c;
	}
	
	public void setModifiedFromHeader(String modifiedFromHeader) {
		this.modifiedFromHeader = modifiedFromHeader;
	}
	
	public String getModifiedFromHeader() {
		return modifiedFromHeader;
	}
	
	public void setSenderIPWhiteListed(boolean senderIPWhiteListed) {
		this.senderIPWhiteListed = senderIPWhiteListed;
	}
	
	public void setSenderAllowedToRelay(boolean senderAllowedToRelay) {
		this.senderAllowedToRelay = senderAllowedToRelay;
	}
	
	public EmailCheckResult getTheResult() {
		return theResult;
	}
	
	public void setTheResult(EmailCheckResult theResult) {
		this.theResult = theResult;
	}
	
	public void setMessageSource(byte messageSource) {
		this.messageSource = messageSource;
	}
	
	public byte getMessageSource() {
		return messageSource;
	}
	
	public String getSenderIP() {
		return senderIP;
	}
	
	public void setSenderIP(String senderIP) {
		this.senderIP = senderIP;
	}

	public void setSenderIsAuthenticated(boolean senderIsAuthenticated) {
		this.senderIsAuthenticated = senderIsAuthenticated;
	}
}
