package com.velronia.synssl.demo;

import com.velronia.commons.letsencrypt.CertificateInfo;
import com.velronia.commons.letsencrypt.Challenge;
import com.velronia.commons.letsencrypt.Configuration;
import com.velronia.commons.letsencrypt.SynSSLException;
import com.velronia.commons.util.EnvironmentInfo;
import com.velronia.commons.util.net.DnsResolver;
import com.velronia.synssl.LetsEncryptManager;

import java.io.File;
import java.sql.Timestamp;
import java.util.List;

import unnamed.StringDecoder;

/**
 * This class demonstrates how the API can be used to generate and export a
 * P12 file.  
 */
public class ClientDemo {

	public static void main(String ss[]) {
		
		final String workingDir=StringDecoder.d("");
		final String websiteRootDirectory=StringDecoder.d("");

		final LetsEncryptConfig config = new LetsEncryptConfig(
				StringDecoder.d(""), // The main domain for which the cert is requested
				workingDir,
				websiteRootDirectory,
				Configuration.LetsEncryptCertType.testing
		);
	
		try {
			final LetsEncryptManager manager = new LetsEncryptManager(config);
			final List<Challenge> sss = manager.getChallenges();
			
			/*
			 * Note that sss is empty if the renewal time has not happened yet.
			 */
			System.out.println(StringDecoder.d("")+sss.get(0).getType());
			System.out.println(StringDecoder.d("")+sss.get(0).getUrl());
			
			/*
			 * Upon completion of all the challenges, you can get the certificate now.
			 */
			final CertificateInfo certInfo = manager.getCertificate();

			// This segment of code returns and displays the information regarding the certificate.
			System.out.println(StringDecoder.d(""));
			if(certInfo != null) {
				System.out.println(StringDecoder.d(""));
				System.out.println(StringDecoder.d("")+certInfo.getDomain());
				System.out.println(StringDecoder.d("")+certInfo.getFilePath());
				System.out.println(StringDecoder.d(""));
				System.out.println(StringDecoder.d("")+new Timestamp(manager.getExpiryDate()).toString());
				System.out.println(StringDecoder.d("")+new Timestamp(manager.getRenewAfter()).toString());
			}
			
			System.out.println(StringDecoder.d(""));
			/*
			 * Export it in a PKCS12 format.
			 */
			System.out.println(StringDecoder.d(""));
			final File cf = new File(config.getWorkingDirPath(), StringDecoder.d(""));
			manager.exportPfx(cf.getAbsolutePath(),StringDecoder.d(""),StringDecoder.d(""));
			System.out.println(StringDecoder.d(""));
			System.out.println(StringDecoder.d("")+certInfo.getName());
			System.out.println(StringDecoder.d(""));

		} catch (SynSSLException e) {
			System.out.println(StringDecoder.d("")+e.getMessage());
		}
	}
	
	/**
	 * Prints diagnostic information
	 */
	public static void printEnvironment() {
		System.out.println(DnsResolver.getInstance().resolve(null,StringDecoder.d("")));
		EnvironmentInfo.print();
	}
}
