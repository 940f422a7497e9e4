package com.velronia.commons.net.mail;

/**
 * Fields of an interface are implicitly public static final. MessagePeeker reads ENVELOPE_FROM,
 * SENDER_IP and HEADER_SMRECIPIENTS through getHeader.
 */
public interface SpecialEmailHeaders {

	/**
	 * Read once, when this interface is initialised, from the system property
	 * smtp.bypass.magic.num, with 53 as the default. A non-numeric value throws
	 * NumberFormatException during initialisation. Later changes to the property have no effect.
	 */
	int BY_PASS_MAGIC_NUMBER = Integer.parseInt(System.getProperty("smtp.bypass.magic.num", "53"));

	// Outbound
	String HEADER_FORGED_SENDER = "X-SMForgedSender";
	String HEADER_USE_CUSTOM_CREDENTIALS = "X-SMCustomAuth";

	// For approval-based outbound transformations 
	String APPROVAL_TRANS_BYPASS = "X-SM-ApprTransform";
	
	// No retry attemps for some messages
	String NO_RETRY_ATTEMPT = "X-SM-NoRetry";

	/**
	 * Used in Approval-based transformations, contains the temp file name for the temporary email
	 */
	String INBOUND_TRANSFORMATION_TEMP_EMAIL = "X-SM_INBOUND_TET";

	String HEADER_LCID = "X-LCID";
	String HEADER_GATEWAY_IP = "X-SM_GatewayIP";
	String HEADER_DESTINATION_SERVER = "X-SMDestinationServer";
	String HEADER_MAILINGLIST = "X-SM_MAILING_LIST";
	String HEADER_RECEIVED_ON = "X-SM_RECEIVED_ON";

	// Attached email from mobile worker
	String POP3_FETCHER_RECIPIENT = "X-SM_Pop3FetcherRecipient";
	String POP3_FETCHER = "X-SM_Pop3Fetcher";
	String IMAP_FETCHER = "X-SM-ImapFetcher";

	String HELO_STRING = "X-SM_HeloStrInEnvelope";
	String ENVELOPE_FROM = "X-SM_EnvelopeFrom";

	/**
	 * Its value must contain no dash or @, because SmtpMessageTracker splits tracking values on
	 * those characters.
	 */
	String HEADER_TRACK_MESSAGE = "X-SM_TRACK_RETURN";

	// Score added by server
	String SM_SCORE = "X-SMScore";
	String HEADER_IN_REPLY_TO = "In-Reply-To";
	String HEADER_SMRECIPIENTS = "X-SMRecipient";
	String HEADER_MESSAGE_ID = "Message-ID";

	/**
	 * Bypass DKIM signature check header
	 */
	String BYPASS_HEADER_TEXT = "X-BYPSHEADER";

	// Special signal to SM to NOT retyr messages. That is because we already sent it once.
	String OB_NDR = "X-SM_OBNDR";

	String LARGE_FILE_DETACHED = "X-LargeFileDetachedToWeb";

	// Special headers for tunnel mode
	String REVERSE_DNS = "X-SM_ReverseDNS";
	String SENDER_IP = "X-SM_SENDER_IP";

	String TLS_REQUIRED = "X-SM_TLSRequired";
	String XEAMS_PROXY = "X-SM_Proxy";
	String MSG_CLASSIFICATION = "X-SMClassification";
	String E2E_ENCRYPTION = "X-SM_E2E_Encrypted";
	String TRANSFORM_ID = "X-SM_TRANSFORM_ID";
	
	String DKIM_SIGNATURE = "DKIM-Signature";

	/**
	 * A special mail from sender
	 */
	String MAIL_FROM_SENDER = "X-SMDesiredEnvSender";

	/**
	 * Special header, when present during SMTP transimssion the message is simply dequeued and loggeed as success
	 */
	String DEV_NULL = "X-SMSentToDevNull";

	/**
	 * Add a custom header to the argument - containing raw bytes of body
	 */
	String SAVE_MSG_FOR_DEBUGGING = "X-SM_SAVE_BODY_4DEBUGGING";

	/**
	 * Add a custom header to the argument
	 */
	String B4_RECIPIENT_FIXUP = "X-SM-B4FixupRecipients";

}
