/*
 * Gathers, as interface constants, the header names the mail code reads and writes. Most are
 * custom X- headers that carry processing state such as envelope sender, score, classification,
 * destination server, proxy and fetcher origin; the standard Message-ID, In-Reply-To and
 * DKIM-Signature names are here too. Every field of an interface is implicitly public, static and
 * final, so the repeated public final modifiers change nothing. The string fields are compile-time
 * constants that are copied into the classes using them, so reading them does not initialize the
 * interface. Only configuredLimit runs code: if the property text is not a decimal int,
 * Integer.parseInt throws, and first access then fails with ExceptionInInitializerError.
 */
package com.velronia.commons.net.mail;

import unnamed.StringDecoder;

public interface MailHeaders2 {

	public final String receivedOnHeader = "X-SM_RECEIVED_ON";

	public final String forgedSenderHeader = "X-SMForgedSender";

	public final String largeFileDetachedHeader = "X-LargeFileDetachedToWeb";

	public final String envelopeFromHeader = "X-SM_EnvelopeFrom";

	public final String scoreHeader = "X-SMScore";

	public final String sentToDevNullHeader = "X-SMSentToDevNull";

	public final String e2eEncryptedHeader = "X-SM_E2E_Encrypted";

	public final String reservedA = "";

	public final String reservedB = "";

	public final String destinationServerHeader = "X-SMDestinationServer";
	
	public final String reservedC = "";
	
	public final String pop3FetcherRecipientHeader = "X-SM_Pop3FetcherRecipient";

	public final String messageIdHeader = "Message-ID";

	public final String lcIdHeader = "X-LCID";
	
	public final String reverseDnsHeader = "X-SM_ReverseDNS";

	public final String reservedD = "";

	public final String imapFetcherHeader = "X-SM-ImapFetcher";

	public final String apprTransformHeader = "X-SM-ApprTransform";

	public final String bypassHeader = "X-BYPSHEADER";

	public final String classificationHeader = "X-SMClassification";

	public final String b4FixupRecipientsHeader = "X-SM-B4FixupRecipients";

	public final String desiredEnvSenderHeader = "X-SMDesiredEnvSender";

	public final String reservedE = "";

	public final String reservedF = "";

	public final String recipientHeader = "X-SMRecipient";

	// read from a system property when the interface is initialized
	public static final int configuredLimit = Integer
				.parseInt(System.getProperty(StringDecoder.xor_decode(""), StringDecoder.xor_decode("")));

	public final String reservedG = "";

	public final String proxyHeader = "X-SM_Proxy";

	public final String transformIdHeader = "X-SM_TRANSFORM_ID";

	public final String mailingListHeader = "X-SM_MAILING_LIST";

	public final String dkimSignatureHeader = "DKIM-Signature";

	public final String obndrHeader = "X-SM_OBNDR";

	public final String customAuthHeader = "X-SMCustomAuth";

	public final String inReplyToHeader = "In-Reply-To";

	public final String heloStrInEnvelopeHeader = "X-SM_HeloStrInEnvelope";

	public final String trackReturnHeader = "X-SM_TRACK_RETURN";

}
