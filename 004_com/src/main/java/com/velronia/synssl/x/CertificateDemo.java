/*
 * Runs the certificate flow once against the staging server. It prints the first challenge and
 * then the renewal details. Finally it writes a certificate file from a CSR held in the configured
 * directory. A SynSSLException ends the run with its message printed.
 */
package com.velronia.synssl.x;

import com.velronia.commons.letsencrypt.Challenge;
import com.velronia.commons.letsencrypt.CertificateInfo;
import com.velronia.commons.letsencrypt.LetsEncryptConfig;
import com.velronia.commons.letsencrypt.SynSSLException;
import com.velronia.commons.util.SystemProperties;
import com.velronia.commons.util.net.DnsResolver;
import com.velronia.synssl.CertificateHandler;
import unnamed.StringDecoder;

import java.io.File;
import java.sql.Timestamp;
import java.util.List;

public class CertificateDemo {
	public static void main (String[] args) {
		CertificateParams parms = new CertificateParams( StringDecoder.decode( "" ),
				StringDecoder.decode( "" ),
				StringDecoder.decode( "" ),
				LetsEncryptConfig.LetsEncryptCertType.testing);

		try {
		    CertificateHandler achr = new CertificateHandler(parms);

			List<Challenge> certificates  = achr.getChallenges();

		    // get(0) throws IndexOutOfBoundsException on the empty list getChallenges returns when
		    // expiry is over a week away, and only SynSSLException is caught.
		    System.out.println ( StringDecoder.decode( "" ) + certificates.get(0).getType());
		    System.out.println ( StringDecoder.decode( "" ) + certificates.get(0).getValue());

			// Must follow getChallenges, which sets the list that getRenewalInfo checks before
			// renewing.
			CertificateInfo info = achr.getRenewalInfo();
		    System.out.println ( StringDecoder.decode( "" ));
			if (info != null) {
			    System.out.println ( StringDecoder.decode( "" ));
			    System.out.println ( StringDecoder.decode( "" ) + info.getWebRootPath());
			    System.out.println ( StringDecoder.decode( "" ) + info.getLocation());

			    System.out.println ( StringDecoder.decode( "" ));
			    System.out.println ( StringDecoder.decode( "" ) + new Timestamp(achr.getIssuedMillis()).toString());
			    System.out.println ( StringDecoder.decode( "" ) + new Timestamp(achr.getExpiryMillis()).toString());
			}
		    System.out.println ( StringDecoder.decode( "" ));
		    System.out.println ( StringDecoder.decode( "" ));

		    // The CSR is looked for in the same directory the handler uses as its base.
		    File z = new File (parms.getDirName(),  StringDecoder.decode( "" ));
		    achr.createCertificate(z.getAbsolutePath(),  StringDecoder.decode( "" ),  StringDecoder.decode( "" ));

	        System.out.println (StringDecoder.decode( "" ));
	        System.out.println ( StringDecoder.decode( "" ) + info.getHostName());
	        System.out.println (StringDecoder.decode( "" ));

		} catch (SynSSLException e) {
			System.out.println ( StringDecoder.decode( "" ) + e.getMessage());
		}
	}

	public static void printSystemInfo() {
		// The lookup result is printed directly, with null passed as its first argument.
		System.out.println (DnsResolver.getInstance().lookupAny(null,  StringDecoder.decode( "" )));
		SystemProperties.isMac();
}
}
