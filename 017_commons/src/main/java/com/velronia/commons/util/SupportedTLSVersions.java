/*
 * Lists the TLS protocol names offered by the JVM's default SSLContext and narrows them to a
 * comma-joined subset of SSLv2Hello, TLSv1.2 and TLSv1.3.
 */
package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

public class SupportedTLSVersions {

	public String[] getSupportedVersions() {
		try {
			return SSLContext.getDefault().getSupportedSSLParameters().getProtocols();
		} catch (NoSuchAlgorithmException e) {
			LoggingFW.log(40000, this, "Unable to get TLS versions. Returning defaults. Error: " + e.getMessage());
		}
		// Fallback list, used only when the default SSLContext cannot be obtained.
		return new String[] { "SSLv2Hello", "TLSv1", "TLSv1.1", "TLSv1.2" };
	}

	public String getAtLeast1_2() {

		StringBuffer buffer = new StringBuffer();

		String[] available = getSupportedVersions();
		for (String oneVer : available) {

			// Case-insensitive match; the fallback list, for example, gives "SSLv2Hello,TLSv1.2",
			// and an empty string results if nothing matches.
			if (oneVer.equalsIgnoreCase("SSLv2Hello") || oneVer.equalsIgnoreCase("TLSv1.2") || oneVer.equalsIgnoreCase("TLSv1.3")) {
				if (buffer.length() > 0)
					buffer.append(",");
				buffer.append(oneVer);
			}
		}
		return buffer.toString();
	}
}
