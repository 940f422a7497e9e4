package com.velronia.synssl.demo;

import com.velronia.commons.letsencrypt.AccountInfo;
import com.velronia.commons.letsencrypt.CertificateRecord;
import com.velronia.commons.letsencrypt.CertificateRequest;
import com.velronia.commons.letsencrypt.SynSSLException;
import com.velronia.commons.util.OSInfo;
import com.velronia.commons.util.net.DnsLookup;
import com.velronia.synssl.CertificateManager;

import java.io.File;
import java.sql.Timestamp;

import unnamed.StringDecoder;

public class CertificateStatusDemo
{

	public static void printStatus()
	{
		System.out.println(DnsLookup.getInstance().queryName(null, StringDecoder.decode("")));
		OSInfo.printInfo();

	}

	public static void main(String[] args)
	{

		SynSslConfig config = new SynSslConfig(StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), CertificateRequest.LetsEncryptCertType.testing);

		try
		{
			CertificateManager client = new CertificateManager(config);

			// This sample code shows how a client application may use the APIs to retrieve details about the certificate and
			// write it to a PFX file.

			// Display the account info
			AccountInfo info = client.getAccountInfo();
			System.out.println(StringDecoder.decode("") + info.getAccountId());
			System.out.println(StringDecoder.decode("") + info.getEmail()); // Email associated with the account

			// Display status of the certificate
			CertificateRecord certRec = client.getCertificateInfo();
			System.out.println(StringDecoder.decode(""));

			if (certRec != null)
			{
				System.out.println(StringDecoder.decode(""));
				System.out.println(StringDecoder.decode("") + certRec.getCertPath()); // Path to the Certificate file
				System.out.println(StringDecoder.decode("") + certRec.getEmail()); // An alias applied to the certificate
				System.out.println(StringDecoder.decode(""));
				System.out.println(StringDecoder.decode("") + new Timestamp(client.getLastUpdated()).toString()); // The date the certificate was applied
				System.out.println(StringDecoder.decode("") + new Timestamp(client.getRenewTime()).toString());
			}

			System.out.println(StringDecoder.decode(""));

			// Generate and save a PFX file
			System.out.println(StringDecoder.decode(""));
			client.createPfxFile(new File(config.getWorkingDirPath(), StringDecoder.decode("")).getAbsolutePath(), StringDecoder.decode("")
					, StringDecoder.decode(""));
			System.out.println(StringDecoder.decode(""));

			// This is what a client application may show on the UI about the certificate state
			System.out.println(StringDecoder.decode("") + certRec.getDomain());
			System.out.println(StringDecoder.decode(""));
		}
		catch (SynSSLException ex)
		{
			System.out.println(StringDecoder.decode("") + ex.getMessage());
		}
	}

}
