/*
 * Runs CertificateManager from the command line against the testing certificate type, calling it
 * in the order it needs: challenges first, then certificate info, then a written certificate file.
 * Progress and values go to standard output. A SynSSLException at any step ends the run with its
 * message printed. printDiagnostics prints a strict DNS lookup and calls the platform check,
 * discarding its result.
 */
package com.velronia.synssl.examples;

import com.velronia.commons.letsencrypt.CertificateRecord;
import com.velronia.commons.letsencrypt.ChallengeInfo;
import com.velronia.commons.letsencrypt.LetsEncryptConfig;
import com.velronia.commons.letsencrypt.SynSSLException;
import com.velronia.commons.util.PlatformDetector;
import com.velronia.commons.util.net.DnsLookup;
import com.velronia.synssl.CertificateManager;

import java.io.File;
import java.sql.Timestamp;
import java.util.List;

import unnamed.StringDecoder;

public class ConsoleTester {

	public static void printDiagnostics() {		
		// Passes null as the first argument and prints whatever the strict lookup returns.
		System.out.println(DnsLookup.getInstance().lookupStrict(null, StringDecoder.xorDecode("")));
		
		PlatformDetector.isOsFamilyA();
		
	}
	
	public static void main(String[] args) {

		LetsEncryptConfig.LetsEncryptCertType certType = LetsEncryptConfig.LetsEncryptCertType.testing;
		LetsEncryptConfig certRequestConfig = new CertificateRequestConfig(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), certType);
		
		try {
			CertificateManager certManager = new CertificateManager(certRequestConfig);
			// Uses challenge 0 only; an empty list throws IndexOutOfBoundsException, which the
			// catch below does not handle.
			List<ChallengeInfo> challengeList = certManager.getChallenges();
			System.out.println(new StringBuilder(StringDecoder.xorDecode("")).append(challengeList.get(0).getChallengeType()).toString());
			System.out.println(new StringBuilder(StringDecoder.xorDecode("")).append(challengeList.get(0).getChallengeUrl()).toString());

			// Must follow getChallenges, which sets the challenge list and order that this call
			// depends on.
			CertificateRecord certInfo =certManager.getCertificateInfo();
			
			System.out.println(StringDecoder.xorDecode(""));
			if (certInfo != null) {
				System.out.println(StringDecoder.xorDecode(""));
				System.out.println(new StringBuilder(StringDecoder.xorDecode("")).append(certInfo.getCertPath()).toString());
				System.out.println(new StringBuilder(StringDecoder.xorDecode("")).append(certInfo.getEmail()).toString());
				System.out.println(StringDecoder.xorDecode(""));
				// The Long getters are unboxed into Timestamp, which reads them as epoch
				// milliseconds.
				System.out.println(new StringBuilder(StringDecoder.xorDecode("")).append(new Timestamp(certManager.getRegistrationDate()).toString()).toString());
				System.out.println(new StringBuilder(StringDecoder.xorDecode("")).append(new Timestamp(certManager.getExpirationDate()).toString()).toString());
			}

			System.out.println(StringDecoder.xorDecode(""));
			System.out.println(StringDecoder.xorDecode(""));
			
			File appSpecificCertFile = new File(certRequestConfig.getWorkingDirPath(), StringDecoder.xorDecode(""));

			// The file's absolute path is passed as createCertificateFile's hostname argument,
			// alongside decoded file and server names.
			certManager.createCertificateFile(appSpecificCertFile.getAbsolutePath(), StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
			
			System.out.println(StringDecoder.xorDecode(""));
			System.out.println(new StringBuilder(StringDecoder.xorDecode("")).append(certInfo.getHostName()).toString());
			System.out.println(StringDecoder.xorDecode(""));
		} 
		catch (SynSSLException e) {
			System.out.println(new StringBuilder(StringDecoder.xorDecode("")).append(e.getMessage()).toString());
		}
	}
}
