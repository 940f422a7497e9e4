package com.velronia.commons.util;

import com.velronia.commons.net.HttpPostAndGetRoutines;
import com.velronia.commons.util.config.SimpleXMLReader;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebSmtpClient {	
	/** Magic number for missing recipient */
	public static final int CC_MISSING_RECIPIENT = -100;
	
	/** Magic number for invalid response from WebSmtp */
	protected static final int CC_INVALID_RESPONSE_FROM_WEBSMTP = -101;
	
	/** Magic number for unexpected response from WebSmtp */
	protected static final int CC_UNEXPECTED_RESPONSE_FROM_WEBSMTP = -103;
	
	/** Magic number for communication error */
	protected static final int CC_COMMUNICATION_ERROR = -102;
	
	/** Magic number for attachment errors */
	protected static final int CC_ATTACHMENT_ERROR = -104;
	
	/** Invalid recipient */
	public static final int CC_INVALID_RECIPIENT = -105;
	
	/** No mx or A found for recipient */
	public static final int CC_NO_MX_FOUND_FOR_RECIPIENT_DOMAIN = -106;
	
	/** Request blocked */
	public static final int CC_BLOCKED = -107;
	
	/** Incomplete request */
	protected static final int SC_INCOMPLETE_REQUEST = -1;
	
	/** Invalid request */
	protected static final int SC_INCORRECT_REQUEST = -2;
	
	/** Incorrect token */
	protected static final int SC_INCORRECT_TOKEN = -3;
	
	/** Software client no longer supported */
	protected static final int SC_NO_SUPPORT = -4;
	
	/** E-mail sent successfully */
	public static final int SC_SUCCESS = 1;
	
	/** E-mail sent successfully but after delay */
	public static final int SC_SUCCESS_WITH_DELAY = 2;
	
	/**
	 * Generate a token that will be used to verify the authenticity of this request.
	 */
	protected String createMagicNumber() {
		String s = "" + System.currentTimeMillis();
		
		StringBuffer fValue = new StringBuffer();
		char[] ca = TGlob.stringReverse(s).toCharArray();
		for ( int i = 0; i < ca.length; i++ ) {
			fValue.append(ca[i]);
			if ( i %3 == 0 ) {
				fValue.append(TGlob.getARandomCharsOnly(2));
			}
		}
		
		return fValue.toString();
	}
	
	/** 
	 * For every token, we will provide another token used for anonymous requests. 
	 * It is the original value less a fixed offset. 
	 */
	protected long getAllowAnonymousNumber ( long magicNumber ) {
		return magicNumber - 432000000000L;
	}
	
	/**
	 * Retrieve an embedded value in the token
	 * @param magicNumber token created by createMagicNumber
	 * @return the embedded value; -1 if the token is null, -2 if it cannot be parsed
	 */
	protected long getMagicNumber ( String magicNumber ) {
		if ( magicNumber == null ) return -1;		
		StringBuffer buffer = new StringBuffer();
		
		String revS = TGlob.stringReverse(magicNumber);
		char[] ca = revS.toCharArray();
		for ( char oneChar : ca ) {
			if ( Character.isDigit(oneChar) ) {
				buffer.append(oneChar);
			}
		}
		
		return TGlob.strToLong(buffer.toString(), -2);
	}

	
	/**
	 * Send e-mail through WebSMTP
	 * 
	 * @param recipient comma separated list of recipients
	 */
	public int sendEmail(int appId, String companyName, String serialNumber, String senderEmail, String senderName, String recipient, String subject, String body, boolean html, WebSmtpGrantor grantor, List<File> attachments) {
		if ( recipient == null ) return 0;
		
		int retValue = CC_MISSING_RECIPIENT;
		List<String> recipients = TGlob.csvToList(recipient);
		for ( String oneRecipient : recipients ) {
			retValue = sendEmailToOneRecipient (appId, companyName, serialNumber, senderEmail, senderName, oneRecipient, subject, body, attachments, html, grantor);
		}
		
		return retValue;
	}
	
	/**
	 * Send e-mail to one recipient through WebSMTP
	 * 
	 * @param grantor If null, anonymous requests are not permitted.
	 */
	private int sendEmailToOneRecipient (int appId, String companyName, String serialNumber, String senderEmail, String senderName, String recipient, String subject, String body, List<File>attachments, boolean html, WebSmtpGrantor grantor) {
		HttpPostAndGetRoutines client = new HttpPostAndGetRoutines();
		String magicNumber = createMagicNumber();
		
		String host = "https://relay.example/WebSmtp/mail.jsp";
		
		try {
			// Step 1: Submit basic details to see if this request will be accepted
			String req = host + "?ct=" + magicNumber + "&ai=" + appId + "&sn=" + serialNumber + "&cn=" + URLEncoder.encode(companyName, "UTF-8");
			if ( grantor != null && grantor.isAnonymousAllowed()) {
				long anonReq = getAllowAnonymousNumber(getMagicNumber(magicNumber));
				req = host + "?ct=" + magicNumber + "&ai=" + appId  + "&aa=" + anonReq;
			}
			
			String xmlData = client.getUrlAsString(req, 50000);
			SimpleXMLReader reader = new SimpleXMLReader(xmlData);
			if ( !reader.isValid() ) {
				LoggingFW.log(40000, this, "Invalid response received from websmtp for req1");
				return CC_INVALID_RESPONSE_FROM_WEBSMTP;
			}
			
			int statusCode = TGlob.strToInt(reader.getValue("statusCode"), CC_UNEXPECTED_RESPONSE_FROM_WEBSMTP);
			if ( statusCode != 1 ) {
				return statusCode;
			}
			
			String token = reader.getValue("token");
			
			// Attach attachments
			if ( attachments != null ) {
				for ( File oneAttachment : attachments ) {
					if ( !oneAttachment.exists() ) {
						LoggingFW.log(40000, this, "Expected attachment file not found. " + oneAttachment.getAbsolutePath());
						return CC_ATTACHMENT_ERROR;
					}
					
					if ( oneAttachment.length() > 1024*1024*10 ) {
						LoggingFW.log(40000, this, "Attachment is too big. Max allowed size is 10MB. " + oneAttachment.getAbsolutePath());
						return CC_ATTACHMENT_ERROR;
					}
					
					Map <String, String>attParameters = new HashMap<String, String>();
					attParameters.put ("st", token);
					attParameters.put ("att", "1");
					attParameters.put ( "sz", "" + oneAttachment.length());
					attParameters.put ( "fn", oneAttachment.getName());

					attParameters.put ( "dt", new String(Base64.encode(TGlob.readFileToBytes(oneAttachment))));
					
					// Attachments are to be sent to the server one by one
					client = new HttpPostAndGetRoutines();
					xmlData = client.postUrlAsString(host, attParameters, "UTF-8", 600000);
					
					reader = new SimpleXMLReader(xmlData);
					if ( !reader.isValid() ) {
						LoggingFW.log(40000, this, "Invalid response received from websmtp for req2");
						return CC_INVALID_RESPONSE_FROM_WEBSMTP;
					}
					
					statusCode = TGlob.strToInt(reader.getValue("statusCode"), CC_UNEXPECTED_RESPONSE_FROM_WEBSMTP);
					if ( statusCode != 1 ) {
						return statusCode;
					}
				}				
			}
			
			// Step 2: Submit the actual e-mail
			Map <String, String>parameters = new HashMap<String, String>();
			parameters.put ("st", token);
			parameters.put ("fe", senderEmail);
			parameters.put ( "fn", senderName ==  null ? "" : senderName);
			parameters.put ( "r", recipient);
			parameters.put ( "sj", subject);
			parameters.put ("bd", body);
			parameters.put ("rc", html ? "1" : "0");
			
			client = new HttpPostAndGetRoutines();
			xmlData = client.postUrlAsString(host, parameters);
			
			reader = new SimpleXMLReader(xmlData);
			if ( !reader.isValid() ) {
				LoggingFW.log(40000, this, "Invalid response received from websmtp for req3");
				return CC_INVALID_RESPONSE_FROM_WEBSMTP;
			}
			
			return TGlob.strToInt(reader.getValue("statusCode"), CC_UNEXPECTED_RESPONSE_FROM_WEBSMTP);			
		} catch (IOException ioex) {
			LoggingFW.log(40000, this, "Unable to send email. " + ioex.getClass().getName() + " - " + ioex.getMessage());
			return CC_COMMUNICATION_ERROR;
		}				
	}
}
