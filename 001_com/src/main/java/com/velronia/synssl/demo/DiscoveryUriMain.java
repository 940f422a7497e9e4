package com.velronia.synssl.demo;

import com.velronia.commons.letsencrypt.SynSSLException;
import com.velronia.synssl.AcmeClient;

import java.net.URI;

import unnamed.StringDecoder;

/**
 * Demo for {@link AcmeClient#getDirectoryUri()}
 *  
 */
public class DiscoveryUriMain
{
	public static void main(String[] args)
	{
		String authorityUri = "";
		if (System.getProperty(StringDecoder.decode(""), "").equalsIgnoreCase(StringDecoder.decode("")))
		{
			authorityUri = StringDecoder.decode("");
		}
		
		// Note that the Acme Client instance below is not complete since we do not 
		// have a certificate request and and order object. 
		AcmeClient client = new AcmeClient(null, null, null, null, null, authorityUri, null);
		try
		{
			URI uri = client.getDirectoryUri();
			System.out.println(StringDecoder.decode("")+uri);
		}
		catch (SynSSLException e)
		{
			System.out.println(StringDecoder.decode("") + e.getCause().getCause().getClass().getName() + StringDecoder.decode("")
					+ e.getClass().getName() + StringDecoder.decode("") + e.getMessage());
		}
	}
}
