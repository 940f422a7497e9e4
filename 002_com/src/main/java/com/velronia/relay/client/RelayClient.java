package com.velronia.relay.client;

import com.velronia.xml.JsonResponse;
import com.velronia.xml.LicenseBuilder;
import com.velronia.util.FileUtils;
import com.velronia.util.TempFileManager;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.http.HttpClient;
import com.velronia.mail.convert.MailMessage;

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

public class RelayClient {

	// Tags used in our XML.
	public static final String RESPONSE_ROOT_TAG = "SynaManResponse";
	
	public static final String RECIPIENTS_TAG = "Recipients";
	public static final String MIN_EMAIL_SIZE_TAG = "MinEmailSize";
	public static final String RETURN_CODE_TAG = "ReturnCode";
	public static final String RECIPIENT_TAG = "Recipient";
	
	public static final String REQUEST_ROOT_TAG = "SynaManRequest";
	
	public static final String SENDER_IP_TAG = "SenderIP";
	public static final String SENDER_TAG = "Sender";

	/**
	 * Generate the request XML that will be added to the request
	 * @param senderIp Ip address of the sender
	 * @param sender Email address of the sender
	 * @param recipients Email addresses of all the recipients in the email
	 * @return the request XML, or an empty string if it could not be built
	 */
	private String buildRequestXml(final String senderIp, final String sender, List<String> recipients) {
		final LicenseBuilder b = new LicenseBuilder(REQUEST_ROOT_TAG);
		
		b.addTag(SENDER_IP_TAG, senderIp);
		b.addTag(SENDER_TAG, sender == null ? "" : sender);

		if (recipients != null && recipients.size() > 0)
			b.addTagList(RECIPIENTS_TAG, RECIPIENT_TAG, recipients);

		try { return b.toXml(); } 
		catch (IOException e) { return ""; }
	}

	public RelayResult send(final String serverUrl, final File f, final String senderIp, final String sender, List<String> recipients) {
		RelayResult result = null;
		try {
			result = transmit(serverUrl, f, senderIp, sender, recipients);
		} catch (MalformedURLException e) {
			result = new RelayResult();		
			result.setStatus(ResultStatus.ERROR);
			result.setMessage(StringDecoder.decode("") + serverUrl + StringDecoder.decode("") + e.getMessage());
		} catch (IOException e) {
			result = new RelayResult();
			result.setStatus(ResultStatus.ERROR);
			result.setMessage(StringDecoder.decode("") + serverUrl + StringDecoder.decode("") + e.getMessage());
		} catch (Throwable e) {
			result = new RelayResult();
			result.setStatus(ResultStatus.ERROR);
			result.setMessage(StringDecoder.decode("") + serverUrl + StringDecoder.decode("") + e.getMessage());
		}
		return result; 
	}

	private RelayResult parseResponse(final String responseXml) {
		final JsonResponse r = new JsonResponse(responseXml);

		// Extract the text values from the response XML tree
		String code = r.getTagValue(RETURN_CODE_TAG);
		final String minEmailSize = r.getTagValue(MIN_EMAIL_SIZE_TAG);

		// Build the final result we will return to the caller
		RelayResult result = new RelayResult();
		if (code == null)
			code = "";
		if (code.equals("1"))
			result.setStatus(ResultStatus.OK);
		else if (code.equals(StringDecoder.decode("")))
			result.setStatus(ResultStatus.WARNING);
		else if (code.equals(StringDecoder.decode(""))) {
			result.setStatus(ResultStatus.REJECTED);
		} else {
			result.setStatus(ResultStatus.ERROR);
		}

		// Convert the MinEmailSize to a long. Use -1 on parse errors, 
		// which also indicates to the caller that there were errors.
		try {
			result.setMinEmailSize(Long.parseLong(minEmailSize));
		} catch (Exception e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + responseXml);
			result.setMinEmailSize(-1);
		}
		
		return result;
	}

	/**
	 * Send the message to the relay server for remote validation
	 * @return A wrapper value that has two elements. A status and a mime messsage incase the message was received
	 * @throws IOException
	 * @throws MalformedURLException
	 */
	private RelayResult transmit(String serverUrl, File f, String senderIp, String sender, List<String> recipients) throws MalformedURLException, IOException {

		serverUrl += StringDecoder.decode("");
		final HttpURLConnection conn = new HttpClient().openConnection2(serverUrl, 1);
		conn.setConnectTimeout(5000);
		final OutputStream osw = conn.getOutputStream();
		final String requestXml = buildRequestXml(senderIp, sender, recipients);
	
        DataOutputStream osw2 = new DataOutputStream(osw);
        osw2.writeUTF(requestXml);
        osw2.writeLong(f.length());
        FileUtils.copyFileTo(f, osw);
        
        final int retCode = conn.getResponseCode();
		final String verStr = conn.getHeaderField(StringDecoder.decode(""));
		int ver = 0;
		if (verStr != null) {
			try {
				ver = Integer.parseInt(verStr);
			} catch (final NumberFormatException e) {
				LoggingFW.log(40000, this, StringDecoder.decode(""));
			}
		}

		RelayResult result = null;
		if (ver >= 1467 && retCode >= 200 && retCode < 300) {
			final InputStream in = conn.getInputStream();
			final DataInputStream in2 = new DataInputStream(in);
			final String xml = in2.readUTF();
			result = parseResponse(xml);

			// The email itself follows the response XML only when the status is OK
			final boolean fileFound = result.getStatus() == ResultStatus.OK;
			if (fileFound) {
				final long size = in2.readLong();
				File tempFile = null;
				tempFile = TempFileManager.getInstance().createTempFileDefault();
				FileUtils.copyStreamToFile(tempFile, size, in);

				// Remove the DKIM-Signature from our copy of the email.
				final MailMessage msg = new MailMessage(tempFile);
				msg.removeHeader("DKIM-Signature");
				tempFile.delete();
				FileUtils.writeFile(tempFile, msg.getRaw());

				result.setFile(tempFile);

			}
		} else {
			result = new RelayResult();
			result.setStatus(ResultStatus.ERROR);
			if (retCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
				result.setMessage(StringDecoder.decode(""));
			} else if (ver == 0) {
				result.setMessage(StringDecoder.decode(""));
			} else if (retCode >= 300) {
				result.setMessage(StringDecoder.decode("") + retCode + StringDecoder.decode("") + serverUrl);
			}
		}

		return result;
	}

}
