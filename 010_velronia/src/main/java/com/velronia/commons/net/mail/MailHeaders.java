/*
 * Names the mail headers, mostly custom X- headers, as shared string constants for code that reads
 * or rewrites message headers. One integer is read from a system property when the interface is
 * first initialized.
 */
package com.velronia.commons.net.mail;

import unnamed.StringDecoder;

/**
 * Every field here is implicitly public, static and final, so implementing classes inherit the
 * names directly.
 */
public interface MailHeaders 
{
    String DESIRED_ENV_SENDER_HEADER = "X-SMDesiredEnvSender";
    String CUSTOM_AUTH_HEADER = "X-SMCustomAuth";
    String DKIM_SIGNATURE_HEADER = "DKIM-Signature";

    String MAILING_LIST_HEADER = "X-SM_MAILING_LIST";
    String EMPTY_1 = "";
    String TRANSFORM_ID_HEADER = "X-SM_TRANSFORM_ID";
    String LARGE_FILE_DETACHED_HEADER = "X-LargeFileDetachedToWeb";
    String DESTINATION_SERVER_HEADER = "X-SMDestinationServer";
    String APPR_TRANSFORM_HEADER = "X-SM-ApprTransform";
    String EMPTY_2 = "";
    String PROXY_HEADER = "X-SM_Proxy";
    String POP3_FETCHER_RECIPIENT_HEADER = "X-SM_Pop3FetcherRecipient";
    String ENVELOPE_FROM_HEADER = "X-SM_EnvelopeFrom";
    String IN_REPLY_TO_HEADER = "In-Reply-To";
    String HELO_STRING_HEADER = "X-SM_HeloStrInEnvelope";
    String FORGED_SENDER_HEADER = "X-SMForgedSender";
    
    String BYPASS_HEADER = "X-BYPSHEADER";
    
    String IMAP_FETCHER_HEADER = "X-SM-ImapFetcher";
    String EMPTY_3 = ""; 
    String SCORE_HEADER = "X-SMScore";
    String EMPTY_4 ="";
    String LCID_HEADER = "X-LCID";
    String RECEIVED_ON_HEADER = "X-SM_RECEIVED_ON";
    String E2E_ENCRYPTED_HEADER = "X-SM_E2E_Encrypted";
    
    /**
     * Evaluated once, on first initialization of the interface, which reads the property or its
     * default. A non-numeric value throws NumberFormatException there and leaves the interface
     * unusable for the rest of the run.
     */
    int CONFIGURED_INT = Integer.parseInt (System.getProperty (StringDecoder.decode (""), StringDecoder.decode ("")));
    String EMPTY_5 = "";
    String EMPTY_6 = "";
    String B4_FIXUP_RECIPIENTS_HEADER = "X-SM-B4FixupRecipients";
    String RECIPIENT_HEADER = "X-SMRecipient";
    String REVERSE_DNS_HEADER = "X-SM_ReverseDNS";    
    String CLASSIFICATION_HEADER = "X-SMClassification";
    String MESSAGE_ID_HEADER = "Message-ID";
    String TRACK_RETURN_HEADER = "X-SM_TRACK_RETURN";    
    String EMPTY_7 = "";
}
