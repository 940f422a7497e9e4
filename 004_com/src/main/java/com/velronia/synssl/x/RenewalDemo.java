/*
 * Obtains a certificate through the LetsEncryptService interface: it prints the ACME directory
 * URI, fetches certificate info, then writes a certificate file from a CSR.
 */
package com.velronia.synssl.x;

import com.velronia.commons.letsencrypt.LetsEncryptConfig;
import com.velronia.commons.letsencrypt.LetsEncryptService;
import com.velronia.synssl.CertificateHandler;
import unnamed.StringDecoder;

import java.io.File;

public class RenewalDemo  {
	public static void main (String[] args) {
		CertificateParams parms = new CertificateParams( StringDecoder.decode( "" ), 
			 StringDecoder.decode( "" ), 
			 StringDecoder.decode( "" ), 
			 LetsEncryptConfig.LetsEncryptCertType.testing);
		
		try {
			LetsEncryptService a = new CertificateHandler(parms);
			System.out.println ( StringDecoder.decode( "" ) + a.getAccountUri().toString());
			File z = new File( StringDecoder.decode( "" ));
			// The returned info is ignored; the call runs for its side effect of fetching and
			// recording a certificate before createCertificate.
			a.getCertificateInfo();
		    a.createCertificate(z.getAbsolutePath(),  StringDecoder.decode( "" ),  "");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
