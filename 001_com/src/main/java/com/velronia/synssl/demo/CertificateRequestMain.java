/*
 * Demo that builds a test-type SynSslConfig and, through CertificateManager, prints the directory
 * URI, fetches the certificate record and writes a PFX file.
 */
package com.velronia.synssl.demo;

import com.velronia.commons.letsencrypt.CertificateRequest;
import com.velronia.commons.letsencrypt.CertificateService;
import com.velronia.synssl.CertificateManager;

import java.io.File;

import unnamed.StringDecoder;

public class CertificateRequestMain {


	public static void main(String[] args) {
		SynSslConfig config = new SynSslConfig(StringDecoder.decode("") // domain name
				, StringDecoder.decode("") // working dir
				, StringDecoder.decode("") // root path of website
				, CertificateRequest.LetsEncryptCertType.testing);
		try {
			// Any exception from construction through PFX creation is caught below and only its
			// stack trace is printed.
			CertificateService client = new CertificateManager(config);
			System.out.println(StringDecoder.decode("")+client.getDirectoryUri().toString());
			File targetPath = new File(StringDecoder.decode(""));
			client.getCertificateRecord();
			// The PFX is written under the absolute form of the target path; the last argument is
			// an empty string.
			client.createPfxFile(targetPath.getAbsolutePath(), StringDecoder.decode(""), "");
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
