/*
 * Sends one email file to a remote HTTP service and turns the reply into a SyncResult. The public
 * entry point send calls postFile and converts every thrown exception into an ERROR result.
 * postFile first writes the request built by buildRequest, then the file length and the raw file
 * bytes. It checks the status code and a numeric response header, and on success hands the
 * returned string to parseResponse. When that result is MODIFIED, postFile also reads a
 * replacement email from the same stream, edits two of its headers, and attaches it to the result
 * as a temporary file.
 */
package com.velronia.commons.integration.synaman;

import com.velronia.commons.net.HttpClient;
import com.velronia.commons.net.mail.RawMail;
import com.velronia.commons.util.config.XmlConfigWriter;
import com.velronia.commons.util.config.ConfigurationAdapter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.CommonUtil;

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
 * Posts an email file together with its sender and recipients to a remote service and reads back the result.
 */
public class SynaManClient {
    public static final String MIN_EMAIL_SIZE_KEY = "MinEmailSize";
    public static final String RECIPIENT_KEY = "Recipient";
    public static final String SENDER_IP_KEY = "SenderIP";
    public static final String RETURN_CODE_KEY = "ReturnCode";
    public static final String RESPONSE_KEY = "SynaManResponse";
    public static final String REQUEST_KEY = "SynaManRequest";
    public static final String RECIPIENTS_KEY = "Recipients";
    public static final String SENDER_KEY = "Sender";

	/**
	 * Posts the file to the service and parses the reply. A modified email is stored in a temporary file
	 * that is attached to the result.
	 */
    private SyncResult postFile(String serviceUrl, File dataFile, String senderIp, String from, List<String> to) throws MalformedURLException, IOException {
    	// A fixed suffix from StringDecoder is added here; the reassignment is local, so send
    	// still reports the URL as the caller passed it.
    	serviceUrl += StringDecoder.xorDecode("");
        HttpClient httpClient = new HttpClient();
        HttpURLConnection con = httpClient.connect(serviceUrl, 1);
        con.setConnectTimeout(5000);

        OutputStream os = con.getOutputStream();
        String headerString = buildRequest(senderIp, from, to);

        // Write HTTP request data to the output stream
        DataOutputStream dos = new DataOutputStream(os);
        // writeUTF sends a two-byte length followed by modified UTF-8, so a request that encodes
        // to more than 65535 bytes throws an IOException, which send turns into an ERROR result.
        dos.writeUTF(headerString);
        // The eight-byte length tells the server exactly how many file bytes follow the request
        // string.
        dos.writeLong(dataFile.length());

        // Write file content
        CommonUtil.copyFileTo(dataFile, os);

        // Handle response
        int resp =con.getResponseCode();
        // A missing or non-numeric header leaves filterResultInt at 0, and 0 always falls into the
        // error branch below.
        String filterResult = con.getHeaderField(StringDecoder.xorDecode(""));
        int filterResultInt = 0;
        if (filterResult != null) {
        	try {
                filterResultInt = Integer.parseInt(filterResult);        		
        	} catch (NumberFormatException e) {
    			LoggingFW.log(40000, this, StringDecoder.xorDecode(""));
        	}
        }
        SyncResult cr = null;
        // Both a header value of at least 1467 and a 2xx status are needed. For example, header
        // 1500 with status 200 succeeds, while header 1000 with status 200 gives an ERROR result
        // with no message set.
        if (filterResultInt >= 1467 && resp >= 200 && resp < 300) {
        	InputStream is = con.getInputStream();
        	DataInputStream dis = new DataInputStream(is);
        	String response = dis.readUTF();
        	cr = parseResponse(response);
        	// The server sends a length and the file body after the response string only in this
        	// state, so the length is read only here.
        	if (cr.getState() == SyncResult.CommResultState.MODIFIED) {
				long l = dis.readLong();
        		File targetFile = TempFileManager.getInstance().createDefaultTempFile();
            	CommonUtil.copyToFile(targetFile, l, is);
            	RawMail rm = new RawMail(targetFile);
            	rm.removeHeader("DKIM-Signature");
            	rm.addHeader("X-LargeFileDetachedToWeb", StringDecoder.xorDecode(""));
        		// The temporary file is replaced with the edited mail, and that file, not a copy,
        		// is attached to the result.
        		targetFile.delete();
            	CommonUtil.writeBytes(targetFile, rm.getData());
            	cr.setFile(targetFile);
        	}
        } else {
        	cr = new SyncResult();
        	cr.setState(SyncResult.CommResultState.ERROR);
        	// The message checks run in order: a 401 status wins, then a missing or invalid
        	// header, then a status of 300 or more, which puts the code and the suffixed URL into
        	// the message.
        	if (resp == 401) {
        		cr.setMessage(StringDecoder.xorDecode(""));
        	} else if (filterResultInt == 0) {
        		cr.setMessage(StringDecoder.xorDecode(""));
        	} else if (resp >= 300) {
        		cr.setMessage(StringDecoder.xorDecode("") + resp + StringDecoder.xorDecode("") + serviceUrl);
        	}
        }
    	return cr;
    }
    
	/**
	 * Posts the file and returns the result; any failure is reported as an ERROR result.
	 */
	public SyncResult send(String serviceUrl, File dataFile, String senderIp, String from, List<String> to) {
		// No exception leaves this method. Each failure becomes an ERROR result whose message
		// includes the service URL and the exception text.
		SyncResult cr = null;
		try {
			cr = postFile(serviceUrl, dataFile, senderIp, from, to);
		} catch (MalformedURLException ex) {
			cr = new SyncResult();
			cr.setState(SyncResult.CommResultState.ERROR);
			cr.setMessage(StringDecoder.xorDecode("") + serviceUrl + StringDecoder.xorDecode("") + ex.getMessage());
		} catch (IOException ex) {
			cr = new SyncResult();
			cr.setState(SyncResult.CommResultState.ERROR);
			cr.setMessage(StringDecoder.xorDecode("") + serviceUrl + StringDecoder.xorDecode("") + ex.getMessage());
		} catch (Throwable ex) {
			cr = new SyncResult();
			cr.setState(SyncResult.CommResultState.ERROR);
			cr.setMessage(StringDecoder.xorDecode("") + serviceUrl + StringDecoder.xorDecode("") + ex.getMessage());
		}

		return cr;
	}

	/**
	 * ReturnCode "1" maps to MODIFIED, and two other fixed codes map to NO_CHANGE and NO_LICENSE.
	 * Any other code, including a missing one, gives ERROR. A MinEmailSize that cannot be parsed,
	 * such as an empty value, is logged together with the whole response and stored as -1.
	 */
	private SyncResult parseResponse(String response) {
		ConfigurationAdapter xmlConfig = new ConfigurationAdapter(response);
		String code = xmlConfig.getValueOrEmpty(RETURN_CODE_KEY);
		String minSize = xmlConfig.getValueOrEmpty(MIN_EMAIL_SIZE_KEY);
		SyncResult cr = new SyncResult();

		if (code == null) {
			code = "";
		}

		if (code.equals("1")) {
			cr.setState(SyncResult.CommResultState.MODIFIED);
		} else if (code.equals(StringDecoder.xorDecode(""))) {
			cr.setState(SyncResult.CommResultState.NO_CHANGE);
		} else if (code.equals(StringDecoder.xorDecode(""))) {
			cr.setState(SyncResult.CommResultState.NO_LICENSE);
		} else {
			cr.setState(SyncResult.CommResultState.ERROR);
		}

		try {
			cr.setMinEmailSize(Long.parseLong(minSize));			
		} catch (Exception e) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + response);
			cr.setMinEmailSize(-1);
		}
		return cr;
	}

	/**
	 * The root element contains SenderIP and Sender, with an empty sender when from is null.
	 * Recipients is added only for a non-empty list. If serialization fails, an empty string is
	 * returned and postFile still sends it.
	 */
	private String buildRequest(String senderIp, String from, List<String> to) {
    	XmlConfigWriter request = new XmlConfigWriter(REQUEST_KEY);

    	request.addTextElement(SENDER_IP_KEY, senderIp);
    	request.addTextElement(SENDER_KEY, (from == null? "" : from));
    	if (to != null && to.size() > 0) {
    		request.addListElements(RECIPIENTS_KEY, RECIPIENT_KEY, to);
    	}
    	
		try {
			return request.toPrettyString();
		} catch (IOException ex) {
			// fall back to an empty request
		}
		return "";
	}
}
