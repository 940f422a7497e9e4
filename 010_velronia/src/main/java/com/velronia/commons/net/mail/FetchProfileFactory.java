package com.velronia.commons.net.mail;

import com.sun.mail.imap.IMAPFolder;
import com.velronia.commons.util.logging.LoggingFW;

import javax.mail.FetchProfile;

import unnamed.StringDecoder;

public class FetchProfileFactory {

	/**
	 * Creates a custom fetch profile for use in IMAP FETCH commands
	 * @return Fetch profile object. Null if an exception occurs.
	 */
	FetchProfile createFetchProfile(){
		try {
			FetchProfile fp = new FetchProfile();
			fp.add(IMAPFolder.FetchProfileItem.MESSAGE);
			return fp;
		} catch(Throwable t) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + t.getMessage());
			return null;
		}
	}
}
