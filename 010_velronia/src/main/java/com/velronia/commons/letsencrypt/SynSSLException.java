/*
 * Carries a message and one of the numeric codes below to VelroniaException. The codes run from
 * 100 to 113, are all distinct, and are declared out of numeric order: 109 and 111 come after 113.
 * LetsEncryptService throws EC_GENERIC_IO_EXCEPTION for a failed save and EC_PFX_CONVERSION_ERROR
 * for a failed certificate command.
 */
package com.velronia.commons.letsencrypt;

import com.velronia.commons.exception.VelroniaException;

public class SynSSLException extends VelroniaException
{
	public static final int EC_NO_PROVIDER_FOUND = 100;
	public static final int EC_GENERIC_ACME_EXCEPTION = 101;
	/** Let's Encrypt key could not be created */
	public static final int EC_USER_KEY_CREATION_EXCEPTION = 102;
	public static final int EC_META_DATA_FETCHING_ERROR = 103;
	public static final int EC_FAILED_ACCOUNT_CREATION = 104;
	public static final int EC_DOMAIN_KEY_CREATION_EXCEPTION = 105;
	public static final int EC_ORDER_CREATION_EXCEPTION = 106;
	
	public static final int EC_GENERAL_CONTRACT_ERROR = 107;
	public static final int EC_TRIGGER_EXCEPTION = 108;;
	public static final int EC_CSR_CREATION_ERROR = 110;
	public static final int EC_GENERIC_IO_EXCEPTION = 112;
	public static final int EC_PFX_CONVERSION_ERROR = 113;
	public static final int EC_CHALLENGE_FAILED = 109;
	
	
	
	public static final int EC_ORDER_UPDATE_EXCEPTION = 111;
	public SynSSLException(String message, int errorCode)
	{
		super(message, errorCode);
	}
	/**
	 * Same as the two-argument form but also passes the underlying cause on.
	 */
	public SynSSLException(String message, int errorCode, Throwable t)
	{
		super(message, errorCode, t) ;
	}
}
