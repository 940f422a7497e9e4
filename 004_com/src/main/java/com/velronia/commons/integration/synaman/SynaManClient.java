/*
 * Sends a file to a SynaMan server over HTTP and turns the reply into a CommResult. The public
 * send method hands the work to uploadFile and turns any exception into an ERROR result that names
 * the endpoint. uploadFile writes a framed body: the XML from buildRequest as a UTF string, then
 * the file length as a long, then the raw bytes. On a 2xx status with a high enough header value,
 * it reads a UTF reply for parseResponse. When that reply is MODIFIED, a length-prefixed
 * replacement message follows and is rewritten into a temp file. No state is kept between calls.
 */
package com.velronia.commons.integration.synaman;

import com.velronia.commons.net.HttpClient;
import com.velronia.commons.net.mail.MailMessage2;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.TempFileManager2;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlConfig;
import com.velronia.commons.util.xml.XmlWriter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.List;

import unnamed.StringDecoder;

/**
 * A client to SynaMan instance
 * 
 */
public class SynaManClient {


	public static final String RETURN_CODE = "ReturnCode";
	public static final String MIN_EMAIL_SIZE = "MinEmailSize";
	public static final String RESPONSE = "SynaManResponse";
	public static final String SENDER_IP = "SenderIP";
	public static final String SENDER = "Sender";
	public static final String RECIPIENTS = "Recipients";
	public static final String RECIPIENT = "Recipient";
	public static final String REQUEST = "SynaManRequest";

	private CommResult uploadFile(String siteId, File file, String senderIP, String sender, List<String> recipients) throws MalformedURLException, IOException {
		String url = siteId + StringDecoder.decode(""); 
		HttpClient client = new HttpClient();
		HttpURLConnection  connection = client.openConnection2( url, 1 );
		// The timeout is set before getOutputStream, which is where HttpURLConnection opens the
		// connection if it is not open yet.
		connection.setConnectTimeout(5000);
		OutputStream os = connection.getOutputStream();
		String request = buildRequest(senderIP, sender, recipients);
		DataOutputStream dos = new DataOutputStream(os);
		// writeUTF fails with an exception if the encoded request exceeds 65535 bytes, so the XML
		// must stay under that size.
		dos.writeUTF(request);	// (a) Request in form of XML
		dos.writeLong(file.length());	// (b) Length of the file content
		TGlob.writeFileToOutputStream(file, os);		// (c) The file itself
		
		// Asking for the response code completes the request, so every byte of the file must be
		// written before this call.
		int rc = connection.getResponseCode();
		String rcStr = connection.getHeaderField(StringDecoder.decode(""));
		// rc2 stays 0 when the header is absent or not numeric. That fails the check below and
		// leads to the missing-header error, unless the status is 401.
		int rc2 = 0;
		try {
			if ( rcStr != null)
				rc2 = Integer.parseInt(rcStr);
		} catch (NumberFormatException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") );
		}
		
		// The server has to report at least 1467 in the header to be talked to
		if (rc2>=1467 && rc >= 200 && rc < 300  ) {
			InputStream is = connection.getInputStream();

			DataInputStream dis = new DataInputStream(is);
		 	
			// The reads must mirror the server's framing: a UTF string, then, only for MODIFIED, a
			// long length followed by exactly that many message bytes.
			String responseBody = dis.readUTF();
			CommResult result = parseResponse(responseBody);
			if ( result.getState() == CommResult.CommResultState.MODIFIED ) {
				// Get content length
				long len = dis.readLong();
				File temp = TempFileManager2.getInstance().createTempFile();
				TGlob.inputStreamToFile(temp, len, is);		// Write the contents of inputStream to temp file
				// Drop the DKIM signature and mark the message as detached
				MailMessage2 mm = new MailMessage2( temp );
				mm.removeHeader( "DKIM-Signature" );
				mm.addHeader( "X-LargeFileDetachedToWeb", StringDecoder.decode("") );
				// The temp path is deleted and rewritten, so the file handed to the result holds
				// the edited message bytes rather than the raw download.
				temp.delete();
				TGlob.saveBytesToFile(temp, mm.getBytes() );
				result.setModifiedFile(temp);
			}
			return result;
		} else {
			// The error cases are tested in a fixed order: 401 first, then a missing header, then
			// any status of 300 or above. For example, status 200 with a header value of 1000
			// matches none of them and returns ERROR with no description.
			CommResult result = new CommResult();
			result.setState( CommResult.CommResultState.ERROR);
			if ( rc == 401  ) {
				result.setErrorDescrip( StringDecoder.decode("") );
				return result;
			} else if ( rc2 == 0  ) {
				result.setErrorDescrip( StringDecoder.decode("") );
				return result;
			} else if ( rc >= 300  ) {
				result.setErrorDescrip( StringDecoder.decode("") + rc + StringDecoder.decode("") + url );
			}
			return result;
		}
	}

	/**
	 * Maps ReturnCode 1, 2 and 3 to MODIFIED, NO_CHANGE and NO_LICENSE. Any other value, including
	 * a missing one, gives ERROR. A missing or non-numeric MinEmailSize makes parseLong throw,
	 * which is logged and stored as -1.
	 */
	private CommResult parseResponse(String xml) {
		XmlConfig config = new XmlConfig ( xml );
		String returnCode = config.getValue( RETURN_CODE );
		String minFileSizeEnforced = config.getValue( MIN_EMAIL_SIZE);
		CommResult result = new CommResult();
		if ( returnCode == null )
			returnCode = "";

		if ( returnCode.equals("1") ) {
			result.setState( CommResult.CommResultState.MODIFIED);
		} else if ( returnCode.equals("2") ) {
			result.setState( CommResult.CommResultState.NO_CHANGE);
		} else if ( returnCode.equals("3") ) {
			result.setState( CommResult.CommResultState.NO_LICENSE);
		} else {
			result.setState( CommResult.CommResultState.ERROR);
		}
		try {
			result.setMinEmailSize(Long.parseLong(minFileSizeEnforced));
		} catch ( Exception e ) {
			LoggingFW.log( 40000, this, StringDecoder.decode("") + xml);
			result.setMinEmailSize(-1);
		}
		return result;
	}

	/**
	 * Builds an XML that contains the sender's IP address, the sender and the recipients if known.
	 * 
	 * @param senderIP
	 * @param sender
	 * @param recipients
	 * @return
	 */
	private String buildRequest( String senderIP, String sender, List<String> recipients ) {
		// A null sender becomes an empty element, and the recipients element is left out when the
		// list is null or empty. An IOException yields an empty string, which uploadFile still
		// sends.
		XmlWriter xw = new XmlWriter( SynaManClient.REQUEST );
		xw.addTextElement( SynaManClient.SENDER_IP, senderIP );
		xw.addTextElement( SynaManClient.SENDER, sender==null ? "" : sender);

		if ( recipients != null && recipients.size()>0 ) {
			xw.addElements( SynaManClient.RECIPIENTS, SynaManClient.RECIPIENT, recipients );
		}

		try {
			return xw.toXmlString();
		} catch (IOException e) {
			return "";
		}
	}

	/**
	 * Sends the Large file to SynaMan server for storage and returns the outcome.
	 * 
	 * 
	 * @param endPoint
	 * @param file
	 * @param senderIP
	 * @param sender
	 * @param recipients
	 * @return
	 */
	public CommResult send(String endPoint, File file, String senderIP, String sender, List<String> recipients ) {
		// The Throwable catch also turns runtime failures, such as a null file, into an ERROR
		// result instead of letting them reach the caller.
		try {
			return uploadFile(endPoint, file, senderIP, sender, recipients);
		} catch (MalformedURLException e) {
			CommResult result = new CommResult();
			result.setState( CommResult.CommResultState.ERROR);
			result.setErrorDescrip( StringDecoder.decode("") + endPoint + StringDecoder.decode("") + e.getMessage() );
			return result;
		} catch (IOException e) {
			CommResult result = new CommResult();
			result.setState( CommResult.CommResultState.ERROR);
			result.setErrorDescrip( StringDecoder.decode("") + endPoint + StringDecoder.decode("") + e.getMessage() );
			return result;
		} catch ( Throwable t ){
			CommResult result = new CommResult();
			result.setState( CommResult.CommResultState.ERROR);
			result.setErrorDescrip( StringDecoder.decode("") + endPoint + StringDecoder.decode("") + t.getMessage() );
			return result;
		}
	}
}
