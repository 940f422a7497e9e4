package com.velronia.xeams.spf;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.util.BrandingSettings;

/**
 * Performs an SPF check and builds a report of its outcome.
 */
public class SpfCheck {

	protected String sender = EMPTY_TEXT;
	protected String ip, domain;
	protected String result;
	protected SpfRequest context;
	protected SpfRecord2 lookup;

	// SPF RESULTS RETURNED
	public static final String RESULT_ERROR = "error";
	public static final String RESULT_NONE = "none";
	public static final String RESULT_UNKNOWN = "unknown";
	
	public static final String EMPTY_TEXT = "";
	public static final String EMPTY_SUFFIX = "";
	public static final String EMPTY_PREFIX = "";
	public static final String EMPTY_DOMAIN = "";
	
	private String buildReport () {
		
		StringBuffer buff = new StringBuffer();
		buff.append(unnamed.h.k(""));
		
		buff.append(normalizeResult(result) + EMPTY_SUFFIX);
		buff.append(domain + " ");
		
		if (result.equals("")) {
			buff.append(unnamed.h.k("") + sender + unnamed.h.k(""));
			
		} else if (result.equals("")) {
			buff.append(unnamed.h.k("") + sender + unnamed.h.k(""));
			
		} else if (result.equals("")) {
			buff.append(unnamed.h.k("") + sender + unnamed.h.k(""));
			
		} else if (result.equals("")) {
			buff.append(unnamed.h.k("") + sender + unnamed.h.k(""));
			
		} else if (result.equals(RESULT_NONE)) {
			buff.append(unnamed.h.k(""));
			
		} else if (result.equals(RESULT_ERROR)) {
			buff.append(unnamed.h.k(""));
			
		} else if (result.equals(RESULT_UNKNOWN)) {
			buff.append (unnamed.h.k("") + BrandingSettings.getInstance().getProductName() + unnamed.h.k(""));
		}
		
		return buff.toString();
	}
	
	/**
	 * Maps an internal result value to the value shown to callers.
	 * 
	 * @param result
	 */
	protected static String normalizeResult (String result) {
		
		if (result.equals("")) {
			return "pass";
			
		} else if (result.equals("")) {
			return unnamed.h.k("");
			
		} else if (result.equals("")) {
			return unnamed.h.k("");			
			
		} else if (result.equals("")) {
			return unnamed.h.k("");
			
		} else if (result.equals(RESULT_ERROR)) {
			return "error";
			
		} else if (result.equals(RESULT_NONE)) {
			return "none";
		}
		
		return "unknown";
	}
	
	/**
	 * Performs SPF check and returns the normalized result
	 * @param Sender Sender of the message
	 * @param IpAddress Ip address from which the message was sent.
	 * @param EhloAddress From mail greeting
	 * @param spfVer Version prefix of the record to look up
	 * @return The result as returned by {@link #normalizeResult}
	 */
	public String checkSpf (String Sender, String IpAddress, String EhloAddress, String spfVer) {
		
		this.sender = Sender;
		this.ip = IpAddress; 
		this.domain = EhloAddress;
		this.result = RESULT_UNKNOWN;
		
		// Senders with these prefixes skip the lookup
		if (Sender.trim().startsWith(unnamed.h.k("")) || Sender.trim().startsWith(unnamed.h.k(""))) {
			this.result = "";
			return normalizeResult(this.result);
		}
		
		try {
			this.context = null;
			this.lookup = null;
			
			context = new SpfRequest(IpAddress, EhloAddress, Sender);
			
			context.label = spfVer;
			this.lookup = new SpfRecord2 (DnsLookup.lookupSpfResult(EhloAddress, context.label), context);
			
			result = this.lookup.evaluate();
			/**
			 * Optionally evaluates a second record and takes its result when it matches
			 */
			if (System.getProperty(unnamed.h.k(""), "false").equals(unnamed.h.k("")) && result.equals("")) {
				SpfRecord2 lookup2 = new SpfRecord2 (DnsLookup.lookupSpfResult(unnamed.h.k(""), ""), context);
				String result2 = lookup2.evaluate();
				if (result2.equals("")) {
					result = result2;
				}
			}

		} catch (UnknownException e) {
			LoggingFW.log(10000, this, unnamed.h.k("") + context.sender + unnamed.h.k("") + 
					context.domain + unnamed.h.k("") + context.ip + unnamed.h.k("") + e.getMessage());
			result = RESULT_UNKNOWN;
			
		} catch (ErrorException e) {
			LoggingFW.log(10000, this, unnamed.h.k("") + context.sender + unnamed.h.k("") + 
				context.domain + unnamed.h.k("") + context.ip + unnamed.h.k("") + e.getMessage()); 
			result = RESULT_ERROR;
			
		} catch (NoneException e) {
			LoggingFW.log(10000, this, unnamed.h.k("") + context.sender + unnamed.h.k("") + 
					context.domain + unnamed.h.k("") + context.ip + unnamed.h.k("") + e.getMessage());
			result = RESULT_NONE;
		}
		
		return normalizeResult(result);
	}

	/**
	 * Maps a value shown to callers back to its internal result value.
	 */
	protected static String toInternalResult (String result) {
		
		if (result.equals("pass")) {
			return "";
			
		} else if (result.equals(unnamed.h.k(""))) {
			return "";
			
		} else if (result.equals(unnamed.h.k(""))) {
			return "";
			
		} else if (result.equals(unnamed.h.k(""))) {
			return "";
			
		} else if (result.equals(unnamed.h.k(""))) {
			return "";
			
		} else if (result.equals(unnamed.h.k(""))) {
			return "";
			
		} else if (result.equals(RESULT_ERROR)) {
			return "error";
			
		} else if (result.equals(RESULT_NONE)) {
			return "none";
		}
		
		return "unknown";
	}

	public SpfRecord2 getLookup () throws Exception {
		return this.lookup;
	}

	public String getReport () {
		return buildReport();
	}
	

	public SpfCheck () throws UnknownException, ErrorException {
		this.ip = EMPTY_TEXT;
		this.domain = EMPTY_TEXT;
	}
}
