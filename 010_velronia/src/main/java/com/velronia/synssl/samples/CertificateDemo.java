/*
 * Runs CertificateManager end to end as a console program. It builds settings for a testing
 * certificate, configures the manager through its constructor, and prints the first name/value
 * pair. It then prints the certificate info and times, and finally asks for a certificate file. A
 * SynSSLException from any step ends the run with its message printed.
 */
package com.velronia.synssl.samples;

import com.velronia.commons.letsencrypt.CertificateInfo;
import com.velronia.commons.letsencrypt.NameValuePair2;
import com.velronia.commons.letsencrypt.RewriteRules.LetsEncryptCertType;
import com.velronia.commons.letsencrypt.SynSSLException;
import com.velronia.commons.util.OsDetector;
import com.velronia.commons.util.net.DnsLookup;
import com.velronia.synssl.CertificateManager;

import unnamed.StringDecoder;

import java.io.File;
import java.sql.Timestamp;
import java.util.List;

/**
 * <p>Test program that requests a certificate through the certificate manager.</p>
 */

public class CertificateDemo {

	
	/**
	 * Prints a DNS lookup result; the value returned by OsDetector is discarded, and main never
	 * calls this method.
	 */
	public static void printHostInfo(){
		System.out.println(DnsLookup.getInstance().resolveAddress(null, StringDecoder.decode("")));
		
		OsDetector.isCategoryZero();
			
		
	}
	
	public static void main(String[] args) {
	
		
		// With the testing type, CertificateSettings leaves caUri empty, because only the
		// production type picks a decoded URI.
		CertificateSettings certificateSettings = 
				new CertificateSettings(StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), LetsEncryptCertType.testing);
		try{
		CertificateManager cm = new CertificateManager(certificateSettings);
		

		// The list is filled only when the stored expiry is within seven days of now. The list is
		// also kept by the manager, and getCertificateInfo returns early unless it has been set.
		List<NameValuePair2> list = cm.getNameValuePairs();		

		
		System.out.println(StringDecoder.decode("")+list.get(0).getName());
		
		System.out.println(StringDecoder.decode("")+list.get(0).getValue());
		
		
		// Uses the AcmeClient created by getNameValuePairs to obtain and store a new certificate
		// when expiry is near; otherwise returns the info built in configure.
		CertificateInfo info = cm.getCertificateInfo();
		
		System.out.println(StringDecoder.decode(""));
	
		
		if (info !=null){
			System.out.println(StringDecoder.decode(""));
			System.out.println(StringDecoder.decode("")+info.getCertFilePath());
			System.out.println(StringDecoder.decode("")+info.getWebRootPath());
			
			
			System.out.println(StringDecoder.decode(""));
		
			// The issue and expiry times are epoch milliseconds, so Timestamp renders them as
			// local date-times.
			System.out.println(StringDecoder.decode("")+new Timestamp(cm.getIssueTime()).toString());
			System.out.println(StringDecoder.decode("")+new Timestamp(cm.getExpiryTime()).toString());
		
		}
		
		System.out.println(StringDecoder.decode(""));
		
		System.out.println(StringDecoder.decode(""));
		
		// The file is placed in the manager's working directory and deleted first if it exists.
		// The call throws SynSSLException if it is missing or empty afterwards.
		cm.createCertificateFile( 
				(new File(certificateSettings.getWorkingDirPath(), StringDecoder.decode(""))).getAbsolutePath(), 
				StringDecoder.decode(""), StringDecoder.decode(""));
		
		
		System.out.println(StringDecoder.decode(""));
		
		System.out.println(StringDecoder.decode("")+info.getHostName());
		
		System.out.println(StringDecoder.decode(""));
		
		}catch(SynSSLException ex){
			System.out.println(StringDecoder.decode("") + ex.getMessage());			
		}
		
	}
}
