/*
 * Runs one certificate pass against the testing authority: the constructor calls setup, then the
 * directory URI is printed, a certificate is requested if renewal is due, and the certificate is
 * exported to a file.
 */
package com.velronia.synssl.demo;

import com.velronia.commons.letsencrypt.CertificateManager;
import com.velronia.commons.letsencrypt.Configuration;
import com.velronia.synssl.LetsEncryptManager;

import java.io.File;

import unnamed.StringDecoder;

public class CertDemo {

	public static void main(String[] args) {
	final String san=StringDecoder.d("");
	final String workDir=StringDecoder.d("");
	final String webroot=StringDecoder.d("");

	final LetsEncryptConfig config = new LetsEncryptConfig(
			san, workDir, webroot, Configuration.LetsEncryptCertType.testing);

	try {
		final CertificateManager manager = new LetsEncryptManager(config);
		System.out.println(StringDecoder.d("")+manager.getDirectoryUri().toString());

		final File f = new File(StringDecoder.d(""));

		// Does nothing when renewal is still more than seven days away.
		manager.getPendingCertificate();

		manager.exportPfx(f.getAbsolutePath(), StringDecoder.d(""), "");
	
	} catch (Exception e) {
		e.printStackTrace();
	}
	}
}
