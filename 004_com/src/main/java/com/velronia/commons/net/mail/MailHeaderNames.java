/*
 * Collects the names of mail headers as shared String constants, plus one integer read from a
 * system property. Most names are X- extension headers. Because the String fields are compile-time
 * constants, code that reads them gets the values inlined and does not initialize the interface.
 * Only reading configuredNumber forces initialization and the property lookup.
 */
package com.velronia.commons.net.mail;

import unnamed.StringDecoder;

/**
 * Names of the mail message headers used by the mail subsystem.
 */
public interface MailHeaderNames {
	public static final String headerLcid = "X-LCID";
	
	// Reverse DNS header
	public static final String headerReverseDns = "X-SM_ReverseDNS";

	// Header used by Classification
	public static final String headerClassification = "X-SMClassification";


  /**
   * Evaluated once, when the interface is first initialized, using the second argument as the
   * default when the property is unset. If the resulting value is not a valid integer,
   * Integer.parseInt throws NumberFormatException, which then surfaces as
   * ExceptionInInitializerError at the first access.
   */
  public static final int configuredNumber = Integer.parseInt(System.getProperty(StringDecoder.decode(""),StringDecoder.decode("")));
  public static final String emptyStringZ = "";
  public static final String headerB4FixupRecipients = "X-SM-B4FixupRecipients";
  public static final String headerDestinationServer = "X-SMDestinationServer";
  public static final String headerScore = "X-SMScore";
  public static final String headerE2eEncrypted = "X-SM_E2E_Encrypted";
  /**
   * DKIM-Signature, In-Reply-To and Message-ID are standard mail header names rather than X-
   * extensions.
   */
  public static final String headerDkimSignature = "DKIM-Signature";
  public static final String headerInReplyTo = "In-Reply-To";
  public static final String emptyStringH = "";
  public static final String headerApprTransform = "X-SM-ApprTransform";
  public static final String emptyStringI = "";
  public static final String headerTrackReturn = "X-SM_TRACK_RETURN";
  public static final String headerMessageId = "Message-ID";
  public static final String emptyStringF = "";
  public static final String emptyStringD = "";
  public static final String headerRecipient = "X-SMRecipient";
  public static final String headerProxy = "X-SM_Proxy";
  public static final String headerEnvelopeFrom = "X-SM_EnvelopeFrom";
  public static final String headerPop3FetcherRecipient = "X-SM_Pop3FetcherRecipient";
  public static final String headerCustomAuth = "X-SMCustomAuth";
  public static final String emptyStringJ = "";
  public static final String headerDesiredEnvSender = "X-SMDesiredEnvSender";
  public static final String headerMailingList = "X-SM_MAILING_LIST";
  public static final String headerForgedSender = "X-SMForgedSender";
  //HELO Str in Envelope header
  public static final String headerHeloInEnvelope = "X-SM_HeloStrInEnvelope";
  public static final String emptyStringM = "";
  public static final String headerBypass = "X-BYPSHEADER";
  public static final String headerTransformId  = "X-SM_TRANSFORM_ID";
  public static final String headerReceivedOn = "X-SM_RECEIVED_ON";  
  
}
