/*
 * Carries the results of an outbound mail diagnostics run: the HELO and reverse-lookup checks, the
 * connecting IP, STARTTLS and MTA-STS use, the DMARC, SPF and DKIM result texts, and an error code
 * with its message. The fields are protected and, apart from view, have only getters, so they are
 * filled by subclasses or by classes in this package. The protected status constants and LOG_STR
 * serve that same code.
 */
package com.velronia.xeams.bean;

import com.velronia.commons.util.net.ProtocolListener;

/**
 * <p>
 * Represents the outbound diagnostics results.
 * </p> 
 *
 */
public class OutboundDignosticsBean {

	public static final String NA = "";
	public static final String YES = "yes";
	public static final String NO = "";
	
	/**
	 * Diagnostics outbound - EC = Error Code
	 */
	public static final int EC_CONN_TIMED_OUT = 1;
	public static final int EC_IO_EXCEPTION   = 2;
	public static final int EC_GENERIC        = 3;

	public static final String MISSING = "missing";
	
	protected static final String LOG_STR = "OutboundDiagnostics";

	protected boolean mtaStsEnabled;
	
	protected boolean heloGood;
	protected boolean reverseLookupResolved;
	protected String heloDomainIP;
	
	// Outbound Domain specific items
	protected String reverseLookupValue;
	protected boolean localDomain;
	protected String connectingIP;
	protected boolean startTlsUsed;

	protected String dmarcResults;
	protected String spfResults;
	protected String dkimResults;
	protected int dmarcResultsBitmap;
	protected String errorMessage;


	/**
	 * The only field with a setter. Callers attach the listener through setView; nothing in this
	 * class calls it.
	 */
	protected ProtocolListener view;
	
	public boolean isReverseLookupResolved() {
		return reverseLookupResolved;
	}

	public boolean isMtaStsEnabled() {
		return mtaStsEnabled;
	}

	public boolean isHeloGood() {
		return heloGood;
	}

	public String getConnectingIP() {
		return connectingIP;
	}

	public String getHeloDomainIP() {
		return heloDomainIP;
	}

	public String getDmarcResults() {
		return dmarcResults;
	}

	public boolean isLocalDomain() {
		return localDomain;
	}
	
	public boolean isStartTlsUsed() {
		return startTlsUsed;
	}
	
        protected String heloString;

	public String getHeloString() {
		return heloString;
	}


	public int getErrorCode() {
		return errorCode;
	}
	
	/**
	 * Defaults to 0, which matches none of the EC_ codes 1 to 3.
	 */
	protected int errorCode;

	public int getDmarcResultsBitmap() {
		return dmarcResultsBitmap;
	}

	public String getSpfResults() {
	    return spfResults;
	}


	public ProtocolListener getView() {
		return view;
	}

	public void setView(ProtocolListener view) {
		this.view = view;
	}

	public String getReverseLookupValue() {
		return reverseLookupValue;
	}

	public String getDkimResults() {
		return dkimResults;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
	/**
	 * Status codes for individual diagnostic steps, kept separate from the EC_ error codes above.
	 * ERROR has the value 0, the same as an unset errorCode.
	 */
	protected static final int SUCCESS = 1;
	
	protected static final int ERROR = 0;
	protected static final int TEMP_FAILURE = 5;
	
	protected static final int UNKNOWN_USER = 2;
	
	/**
	 * CRLF line ending, the terminator that SMTP uses for protocol lines.
	 */
	public static final String NL = "\r\n";


}
