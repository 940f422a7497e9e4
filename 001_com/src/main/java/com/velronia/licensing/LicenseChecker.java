/*
 * Asks a licensing server whether a key is valid and keeps the answer in fields that callers read
 * afterwards through the getters. checkLicense takes two host addresses from system properties and
 * calls requestLicense on each in turn, moving to the second host only when the first throws a
 * VelroniaException. requestLicense posts the trimmed key and the client id, checks a result code
 * in the XML reply, then hex-decodes and AES-decrypts an embedded payload, parses it as XML, and
 * copies status, credit, trial and expiry from it. Fields are written only on the paths that reach
 * them, so values from an earlier call stay in place when a later call ends elsewhere.
 */
package com.velronia.licensing;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.HttpFetcher;
import com.velronia.commons.util.AesFileCipher;
import com.velronia.commons.util.HexCodec;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlConfig;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import unnamed.StringDecoder;

/**
 * This class is used to contact a licensing server and get a response back regarding 
 * the license status of the transmitted key.
 */
public class LicenseChecker
{
	private int clientId;
	private String licenseKey;
	private long expiryMillis;
	private float credit;
	private int status;
	private boolean trial;
	private String statusText;
	/**
	 * Held only for callers: setMultiplier writes it, and no reply from the server changes it.
	 */
	private float multiplier;
	/**
	 * Set to true when the result code is not 1 or when the reply or decrypted payload cannot be
	 * loaded as XML; a reply that only reports a non-valid status leaves it as it was, and no
	 * method here sets it back to false.
	 */
	private boolean failed;
	
	public LicenseChecker(int clientId)
	{
		this.clientId = clientId;
	}
	
	public boolean checkLicense(String licenseKey)
	{
		// The same suffix is appended to both default addresses, so it only matters when the
		// matching system property is not set.
		String suffix = StringDecoder.decode("");

		String h1 = System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")+suffix);
		String h2 = System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")+suffix);

		// Only an exception moves on to the second host; a plain false from the first host, such
		// as a reply with status EXPIRED, is returned as it is.
		try
		{
			return requestLicense(h1, licenseKey);
		}
		catch (VelroniaException e)
		{
			// Fall through to the second host
		}
		try
		{
			return requestLicense(h2, licenseKey);
		}
		catch (VelroniaException e)
		{
			// Reached only when both hosts threw, and only the second host's message is logged.
			LoggingFW.log(40000, this, StringDecoder.decode("")+e.getMessage());
		}

		return false;
	}

	private boolean requestLicense(String host, String licenseKey) throws VelroniaException
	{
		HttpFetcher f = new HttpFetcher();
		Map<String, String> map = new HashMap<String, String>();
		
		map.put(StringDecoder.decode(""), licenseKey.trim());
		map.put("", ""+clientId);
		// Stored before the request, so getLicenseKey reports the trimmed key even when the
		// request then fails.
		this.licenseKey = licenseKey.trim();

		
		String xml;
        try
        {
        	// Posts the key and client id as form fields with a timeout argument of 60000; every
        	// IOException becomes a VelroniaException below, which is what lets checkLicense try
        	// the other host.
        	xml= f.postFormTextEncoded(host, map, "", 60000);
        }
        catch (IOException e)
        {
			// The four branches differ only in their message prefix, so the log tells a
			// FileNotFoundException, a failed TLS handshake and a refused connection apart from
			// other I/O errors.
			if (e  instanceof FileNotFoundException)
			{
			    throw new VelroniaException(StringDecoder.decode("")+e.getMessage(),   e);
			}
			else if (e  instanceof SSLHandshakeException)
			{
			    throw new VelroniaException(StringDecoder.decode("")+e.getMessage(),   e);
			}
			else if (e  instanceof ConnectException)
			{
			    throw new VelroniaException(StringDecoder.decode("")+e.getMessage(),   e);
			}
			else
			{
			    throw new VelroniaException(StringDecoder.decode("")+e.getMessage(),   e);
			}
        }

        XmlConfig config = new XmlConfig(xml);
        if (config.isLoaded())
        {

        	
        	try
        	{
        		int result  = FileUtil.parseInt(config.getValue(""), 0); 
        		
        		// Only a result of exactly 1 lets processing go on; any other value marks the call
        		// as failed.
        		if (result != 1)
        		{
        			LoggingFW.log(40000,this, StringDecoder.decode("")+result);
        			
        			failed = true;

        			return false;
        		}
	       		// xml now holds the hex text of the encrypted payload, which is turned into bytes,
	       		// then into a string, and then decrypted.
	       		xml = config.getValue("");
	    		
	    		//  We now got the encoded data, let's decode it
	    		String encryptedData = new String(HexCodec.decode(xml.toCharArray()), "");
	    		
	    		String decryptedData = AesFileCipher.decryptHex(encryptedData, "");
	    		
	    		XmlConfig c = new XmlConfig(decryptedData);
	    		if (c.isLoaded())
	    		{
	            	// A non-numeric status throws here and ends in the Throwable catch below,
	            	// which returns false without setting failed.
	            	status	    	=   Integer.parseInt(c.getValue(StringDecoder.decode("")));
	            	if (status == LicenseStatus.VALID)
	            	{
		            	credit		= Float.parseFloat(c.getValue(""));
		    			// Trial is true only when the value equals the expected literal exactly;
		    			// any other value makes it false.
		    			trial 		= c.getValue(StringDecoder.decode("")).equals("");
		    			expiryMillis= Long.parseLong(c.getValue(StringDecoder.decode("")));
	    			
		            	return true;
	            	}
	            	else
	            	{
	            		// Any other non-valid status leaves statusText as an earlier call set it.
	            		if (status == LicenseStatus.LIMIT_REACHED)
	            		{
	            			statusText = "";
	            		}
	            		else if (status == LicenseStatus.BLOCKED)
	            		{
	            			statusText = "";
	            		}
	            		else if (status == LicenseStatus.EXPIRED)
	            		{
	            			statusText = "";
	            		}
	            		return false;
	            	}
	    		}
	    		else
	    		{
	    			LoggingFW.log(40000,this, StringDecoder.decode("")+result+StringDecoder.decode("")+xml);
        			failed = true;
        			
    	    		return false;
	    		}
        	}
        	catch (Throwable t)
        	{
        		// Catches failures from hex decoding, decryption and number parsing alike; failed
        		// is not set on this path.
        		LoggingFW.log(40000,this, StringDecoder.decode("")+t.getMessage()+StringDecoder.decode("")+t.getClass().getName());
    	    	return false;
        	}
        	
        }
        else
        {
			LoggingFW.log(40000,this, StringDecoder.decode("")+xml);

			failed = true;
			
	    	return false;
        }
	}

	public boolean getFailed() {
		return failed;
	}
	
	public boolean getTrial() {
		return trial;
	}

	public long getExpiryMillis() {
		return expiryMillis;
	}

	public float getMultiplier() {
		return multiplier;
	}

	public int getStatus() {
		return status;
	}

	public String getLicenseKey() {
		// Returns an empty string instead of null before any check has run.
		if (licenseKey == null)
		{
			return "";
		}
		return licenseKey;
	}
	
	
	public void setMultiplier(float multiplier) {
		this.multiplier = multiplier;
	}

	public String getStatusText() {
		return statusText;
	}

	public float getCredit() {
		return credit;
	}
}
