/*
 * Shared names for the custom X- headers, plus a few standard headers, that the mail code reads
 * and writes, together with one integer parameter taken from a system property. HeaderParser looks
 * up RECIPIENT_HEADER and ENVELOPE_FROM_HEADER by these names. InternetHeaders compares names
 * without regard to case, but the spelling, such as X-SM versus X-SM_, must still match exactly.
 */
package com.velronia.commons.net.mail;

public interface MailHeaderNames
{
   /**
    * Read by HeaderParser.getRecipient.
    */
   public static final String RECIPIENT_HEADER                  = "X-SMRecipient";
   
   public static final String TRANSFORM_ID_HEADER               = "X-SM_TRANSFORM_ID";  

   public static final String IMAP_FETCHER_HEADER               = "X-SM-ImapFetcher";
   
   public static final String EMPTY_VALUE_1                     = "";      
   
   public static final String FORGED_SENDER_HEADER              = "X-SMForgedSender";


   public static final String DESTINATION_SERVER_HEADER         = "X-SMDestinationServer";
   public static final String POP3_FETCHER_RECIPIENT_HEADER     = "X-SM_Pop3FetcherRecipient";

   /**
    * Read by HeaderParser.getEnvelopeFrom.
    */
   public final static String ENVELOPE_FROM_HEADER              = "X-SM_EnvelopeFrom";

   public static final String SCORE_HEADER                      = "X-SMScore";

   public static final String DESIRED_ENV_SENDER_HEADER         = "X-SMDesiredEnvSender";
   
   public static final String CLASSIFICATION_HEADER             = "X-SMClassification";


   public static final String CUSTOM_AUTH_HEADER                = "X-SMCustomAuth";
   public static final String PROXY_HEADER                      = "X-SM_Proxy"; 
   
   public static final String MAILING_LIST_HEADER               = "X-SM_MAILING_LIST";

   public static final String BYPASS_HEADER                     = "X-BYPSHEADER";
   
   
   // Parameters
   public final static int CONFIGURED_LIMIT                     = Integer.parseInt( System.getProperty( unnamed.I.d(""), unnamed.I.d("") ) );
   
   public static final String EMPTY_VALUE_2                     = "";
      
   public static final String B4_FIXUP_RECIPIENTS_HEADER        = "X-SM-B4FixupRecipients"; 
   
   public static final String EMPTY_VALUE_3                     = "";
   
   public static final String EMPTY_VALUE_4                     = "";
   
   public static final String EMPTY_VALUE_5                     = "";
   
   // Large file
   public static final String LARGE_FILE_DETACHED_HEADER        = "X-LargeFileDetachedToWeb";
   
   public static final String REVERSE_DNS_HEADER                = "X-SM_ReverseDNS";
   
   public final static String HELO_IN_ENVELOPE_HEADER           = "X-SM_HeloStrInEnvelope";

   public static final String E2E_ENCRYPTED_HEADER              = "X-SM_E2E_Encrypted";
   
   public static final String RECEIVED_ON_HEADER                = "X-SM_RECEIVED_ON";
   
   public static final String TRACK_RETURN_HEADER               = "X-SM_TRACK_RETURN";

   public static final String EMPTY_VALUE_6                     = "";
      
   /**
    * DKIM-Signature, In-Reply-To and Message-ID are standard message headers rather than X-
    * extensions.
    */
   public static final String DKIM_SIGNATURE_HEADER             = "DKIM-Signature";
   
   public static final String LCID_HEADER                       = "X-LCID";
   
   public static final String IN_REPLY_TO_HEADER                = "In-Reply-To";
   
   public static final String APPR_TRANSFORM_HEADER             = "X-SM-ApprTransform";

   public static final String MESSAGE_ID_HEADER                 = "Message-ID";

   public static final String EMPTY_VALUE_7                     = "";

}
