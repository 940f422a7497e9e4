package com.velronia.commons.util.net.smtp;

/**
 * Provides response received from the SMTP server.
 */
public class SmtpResponse {

   /**
    * Positive preliminary response (1xx).
    */
   public static final byte TYPE_CODE_1 = 1;
   
   /**
    * Positive completion response (2xx).
    */
   public static final byte TYPE_CODE_2 = 2;

   /**
    * Positive intermediate response (3xx).
    */
   public static final byte TYPE_CODE_3 = 3;

   /**
    * Transient negative completion response (4xx).
    */
   public static final byte TYPE_CODE_4 = 4;

   /**
    * Permanent negative completion response (5xx).
    */
   public static final byte TYPE_CODE_5 = 5;

   public static final byte TYPE_CODE_6 = 6;

   /**
    * Text received with the response
    */
   public String text;
   
   /**
    * Type of the response
    */
   public byte type;

   /**
    * Reference to the exception that might have occurred
    */
   public Exception exception;

   /**
    * Certificates received through server in this session
    */
   private CertificateInfo certificates;

   /**
    * Constructs an empty SmtpResponse object.
    */
   public SmtpResponse() {
      // Do nothing
   }

   /**
    * @return the certificateInfo
    */
   public CertificateInfo getCertificates() {
      return certificates;
   }

   /**
    * Constructs an object with the specified type code and text
    * 
    * @param typeCode Type of SMTP response
    * @param smtpResponse Text received with the response
    */
   public SmtpResponse(byte typeCode, String smtpResponse) {
      super();
      text = smtpResponse;
      type = typeCode;
   }

   /**
    * @param certificates the certificateInfo to set
    */
   public void setCertificates(CertificateInfo certificates) {
      this.certificates = certificates;
   }
}
