package com.velronia.commons.net.mail;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

public class TrackingTagger {

	private String domain;
	private static final String SEPARATOR = "_";
	private List<HeaderFilter> rules = new ArrayList<HeaderFilter>(10);
		private static TrackingTagger instance = null;
	
	/**
	 * Constructor
	 */
	private TrackingTagger(){}
	
	private static final String TRACK_PREFIX = "smTrack=";
	
	/**
	 * Format:	smTrack={baseTag}_{to}-{from}
	 * @param baseTag tag placed after the prefix; should contain neither '-' nor '@'
	 * @param from email address of the user sending the mail
	 * @param to  email address of the user receiving the mail, stored with '@' replaced by '`'
	 * @return the tracking tag, or from itself when it is null or blank
	 */
	public String buildTrackingTag(String baseTag, String from, String to ){		
		
		if ( baseTag.indexOf('-')>=0 || baseTag.indexOf('@')>=0 ){
			LoggingFW.log( 40000, this, StringDecoder.decode(""), new Throwable());			
		}
		
		if ( from == null || from.trim().length()==0)
			return from;
		
		from = replaceDomain( from );
		
		if ( to == null )
			to = "";
		
		to = to.replace('@', '`');
		return TRACK_PREFIX + baseTag + SEPARATOR + to + "-" + from;
	}
	
			
	/**
	 * Sets the domain name used by replaceDomain.
	 * @param input The input domain
	 */
	public void setDomain(String input) {
		this.domain = input;
	}

	
	
	/**
	 * Processes every tracking tag in the list against the passed in message.
	 * @param rules tracking tags
	 * @param msg raw message
	 * @param messageID message id handed to the handlers
	 * @return true if any handler accepted a tag
	 */
	public boolean tagMessage( List<String> rules, byte[] msg, String messageID ){		
		
		if  ( rules == null || rules.size() == 0 )
			return false;
				
		MailMessage2 m = new MailMessage2( msg );		
		String subject = MailMessage2.getFirstHeader(m.getHeaderBlock(), "Subject");
		int size = rules.size();
		String rule = null;
		boolean tagged = false;
		
		for (int i = 0; i < size; i++) {
			rule = (String) rules.get(i);
			if ( processTag( rule, msg, messageID, subject) )
				tagged = true;
		}
		
		
		return tagged;
	}
	
	

	
	
	
	/**
	 * 
	 * @param address an email address
	 * @return the address with its domain replaced by the configured one, or the address unchanged
	 */
	public String replaceDomain( String address ){
		
		try {
			if ( domain == null || domain.isEmpty() )
				return address ;
			
			int index = address.indexOf('@');
			if (index==-1 )
				return address;
			
			return address.substring(0, index + 1)  + domain;
		} catch (Throwable e) {
			LoggingFW.log( 30000, this, StringDecoder.decode("") + e.getMessage());
			return address;
		}
		
	}
	
	
		
	/**
	 * Parses a tracking tag and passes its parts to every registered handler.
	 * 
	 * @param baseTag
	 * @param dataActual
	 * @param messageId
	 * @param subject
	 * @return true if any handler accepted the tag
	 */
	public boolean processTag( String baseTag, byte[] dataActual, String messageId, String subject){
		
		if ( baseTag == null )
			return false	;
		
		if (baseTag.toLowerCase().startsWith(TRACK_PREFIX.toLowerCase())==false)
			return false;
		
		int separatorIndex1 = baseTag.indexOf(SEPARATOR);
		int proceedingIndex = baseTag.indexOf('-');
				
		if ( proceedingIndex < TRACK_PREFIX.length() )
			return false;
	
		if ( separatorIndex1 < TRACK_PREFIX.length())
			return false;
		
		
		String s		= baseTag;
		
		String orderNo  = s.substring(TRACK_PREFIX.length() , separatorIndex1);		
		String userID   = s.substring(proceedingIndex + 1);		
		String fromAddy = s.substring(separatorIndex1 + 1, proceedingIndex);
		String toAddy   = fromAddy.replace('`', '@');
		
		List<HeaderFilter> handlers = rules;
		HeaderFilter tHandler = null;
		boolean retVal = false;
		
		for (int i = 0; i < handlers.size(); i++) {
			tHandler = handlers.get(i);
			try {
				if ( tHandler.accepts( orderNo, userID, messageId, toAddy, subject) )
					retVal = true;							
			} catch (Exception e) {
				LoggingFW.log( 40000, this, e.getMessage());
			}
			
		}
		
		return retVal;
		
	}
	
		
	public static TrackingTagger getInstance(){
		if ( instance ==null )
			instance = new TrackingTagger();
		
		return instance;
	}

	public void addRule(HeaderFilter rule) {
		this.rules.add( rule);
		LoggingFW.log( 10000, this, StringDecoder.decode(""));
	}

	/**
	 * Returns the domain name used by replaceDomain.
	 * @return the domain
	 */
	public String getDomain() {
		return domain;
	}
}
