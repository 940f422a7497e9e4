package com.velronia.commons.integration.synaman;

import com.velronia.commons.net.HttpClient;
import com.velronia.commons.net.mail.MailMessage2;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.lookup.XmlBuilder;
import com.velronia.commons.util.lookup.XmlConfig;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.TempFileManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.List;

/**
 * Uploads emails to a SynaMan servlet and parses its reply.
 */
public class SynaManClient {

	public static final String RECIPIENTS = "Recipients";
	public static final String MIN_EMAIL_SIZE = "MinEmailSize";
	public static final String SYNAMAN_RESPONSE = "SynaManResponse";
	public static final String SENDER_IP = "SenderIP";
	public static final String RECIPIENT = "Recipient";
	public static final String SENDER = "Sender";
	public static final String RETURN_CODE = "ReturnCode";
	public static final String SYNAMAN_REQUEST = "SynaManRequest";

	/**
	 * Makes a connection to the upload servlet, and uploads the email file.
	 * 
	 * @param urlToServlet Base URL of the servlet; a path suffix is appended
	 * @param emailFile Email file to upload
	 * @param senderIp Sender's IP address
	 * @param sender Sender. Can be null
	 * @param recipients List of recipients. Can be empty or null
	 * @return Return code and optionally resultant email
	 * @throws IOException if the connection or transfer fails
	 * @throws MalformedURLException if the URL is invalid
	 */
	private SynaManResult upload( String urlToServlet, File emailFile, String senderIp, String sender, List<String> recipients) throws MalformedURLException, IOException{

		urlToServlet += unnamed.I.d("");
		HttpClient huc = new HttpClient();
		HttpURLConnection hucResponse = huc.openConnectionWithType( urlToServlet, 1 );
		hucResponse.setConnectTimeout(5000);
		OutputStream out = hucResponse.getOutputStream();

		String v = buildRequestBody(senderIp, sender, recipients);
		DataOutputStream dout = new DataOutputStream( out );
		dout.writeUTF( v );
		dout.writeLong( emailFile.length() );
		FileUtils.copyFileToStream( emailFile, out );

		int rc = hucResponse.getResponseCode();

		String size = hucResponse.getHeaderField( unnamed.I.d("") );
		int emailSize = 0;
		if( size != null ){
			try{ 
				emailSize = Integer.parseInt(size); 
			}catch( NumberFormatException e ){
				LoggingFW.log( 40000, this, unnamed.I.d("") );
			}// end try
		}// end if

		SynaManResult cResults = null;

		// Anything but a 2xx reply whose header value is at least 1467 is treated as an error
		if( emailSize < 1467 || rc < 200 || rc >= 300 ){
			cResults = new SynaManResult();
			cResults.setState( SynaManResult.CommResultState.ERROR );
			if( rc == 401 ){
				cResults.setErrorMessage( unnamed.I.d("") );
			}else if( emailSize == 0 ){
				cResults.setErrorMessage( unnamed.I.d("") );
			}else if( rc >= 300 ){
				cResults.setErrorMessage( unnamed.I.d("") + rc + unnamed.I.d("") + urlToServlet );
			}// end if
		}else {
			
			/// The result consists of the email plus results
			InputStream in = hucResponse.getInputStream();
			DataInputStream din = new DataInputStream( in );

			// Read the response XML
			String stringResult = din.readUTF();

			// Need to grab the file only if it exists
			cResults = parseResponse( stringResult );
			if( cResults.getState() == SynaManResult.CommResultState.MODIFIED ){
				// Get the email
				long l = din.readLong();
				File modifiedFile = TempFileManager.getInstance().createTempFile();
				FileUtils.writeStreamToFile( modifiedFile, l, in );
				MailMessage2 msg = new MailMessage2( modifiedFile );
				msg.removeHeader( "DKIM-Signature" );
				msg.setHeader( "X-LargeFileDetachedToWeb", unnamed.I.d("") );
				modifiedFile.delete();
				byte[] bytesToChange = msg.getBytes();

				FileUtils.writeBytesToFile( modifiedFile, bytesToChange );
				cResults.setModifiedEmail( modifiedFile );
			}// end if

		}// end if

		return cResults;
	}// end method

	/**
	 * Build the XML stream in anticipation of sending it to the server
	 * 
	 * @param senderIp Sender IP
	 * @param sender Sender
	 * @param listOfRecipients List of recipients. Can be empty or null
	 * 
	 * @return XML String for request
	 */
	private String buildRequestBody(String senderIp, String sender, List<String> listOfRecipients) {
		XmlBuilder request = new XmlBuilder( SYNAMAN_REQUEST );
		request.addElement( SENDER_IP, senderIp );
		request.addElement( SENDER, sender == null ? "" : sender );
		if( listOfRecipients != null && listOfRecipients.size() > 0 )
			request.addElementList( RECIPIENTS, RECIPIENT, listOfRecipients );
		String v;
		try {
			v = request.build();
		} catch (IOException e) {
			// Ignore - means we are unable to build the XML, so might as well send an empty string
			v = "";
		}// end try
		
		return v;
	}// end method

	/**
	 * Makes a connection to the upload servlet, and uploads the email file.
	 * 
	 * @param urlToServlet  String referencing the URL where the servlet lives
	 * @param email File containing the email to upload
	 * @param senderIp Sender's IP address
	 * @param sender Sender; can be null
	 * @param recipients List of recipients; can be null
	 * 
	 * @return Result of the upload; on failure it holds the error state and a message
	 */
	public SynaManResult send( String urlToServlet, File email, String senderIp, String sender, List<String> recipients ) {
		SynaManResult cResults;
		try {
			cResults = upload( urlToServlet, email, senderIp, sender, recipients );
			
		} catch (MalformedURLException e) {			
			cResults = new SynaManResult();
			cResults.setState( SynaManResult.CommResultState.ERROR );
			cResults.setErrorMessage( unnamed.I.d("") +  urlToServlet + unnamed.I.d("") + e.getMessage() );
		}catch (IOException e) {			
			cResults = new SynaManResult();
			cResults.setState( SynaManResult.CommResultState.ERROR );
			cResults.setErrorMessage( unnamed.I.d("") +  urlToServlet + unnamed.I.d("") + e.getMessage() );
		} catch (Throwable e) {	
			cResults = new SynaManResult();
			cResults.setState( SynaManResult.CommResultState.ERROR );
			cResults.setErrorMessage( unnamed.I.d("") +  urlToServlet + unnamed.I.d("") + e.getMessage() );
		}// end try

		return cResults;
	}// end method

	/**
	 * Parse the response XML.
	 * 
	 * @param response Reply from the server
	 * 
	 * @return Object holding all the different values
	 */
	private SynaManResult parseResponse( String response ) {

		XmlConfig config = new XmlConfig( response );

		String exitCode = config.getValue( RETURN_CODE );
		String mailSize = config.getValue( MIN_EMAIL_SIZE );

		SynaManResult cResults = new SynaManResult();
		if( exitCode == null ) exitCode = "";
		
		if( exitCode.equals( "1" ) )
			cResults.setState( SynaManResult.CommResultState.MODIFIED );
		else if(  exitCode.equals( unnamed.I.d("") ) )
			cResults.setState( SynaManResult.CommResultState.NO_CHANGE );
		else if(  exitCode.equals( unnamed.I.d("") ) )
			cResults.setState( SynaManResult.CommResultState.NO_LICENSE );
		else
			cResults.setState( SynaManResult.CommResultState.ERROR );
		try{
			cResults.setMinEmailSize(Long.parseLong( mailSize ));
		}catch( Exception ex ){
			LoggingFW.log( 40000, this, unnamed.I.d("") + response );
			cResults.setMinEmailSize(-1L);
		}// end try

		return cResults;
	}// end method
}// end class
