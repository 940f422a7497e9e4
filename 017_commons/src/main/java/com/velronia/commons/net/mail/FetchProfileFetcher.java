package com.velronia.commons.net.mail;

import com.sun.mail.imap.IMAPFolder;
import com.velronia.commons.util.logging.LoggingFW;

import javax.mail.FetchProfile;

/**
 * Builds a FetchProfile using the IMAP MESSAGE fetch item. If the mail library lacks it, the error is logged and null is returned.
 */
public class FetchProfileFetcher {

	FetchProfile getFetchProfile() {		
		try {
			FetchProfile fp = new FetchProfile();
			fp.add( IMAPFolder.FetchProfileItem.MESSAGE );
	        return fp;
		} catch ( Throwable t ) {
			LoggingFW.log( 40000, this, "Unable to create FetchProfile. Try upgrading mail.jar to latest build. " + t.getMessage() );
			return null;
		}
	}

}
