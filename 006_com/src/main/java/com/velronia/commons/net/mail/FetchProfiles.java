package com.velronia.commons.net.mail;

import com.sun.mail.imap.IMAPFolder;
import com.velronia.commons.util.logging.LoggingFW;

import javax.mail.FetchProfile;

import unnamed.StringDecoder;

public class FetchProfiles {

	/**
	 * @return a fetch profile for whole IMAP messages, or null on failure
	 */
	FetchProfile createMessageProfile() {
		try {
			FetchProfile fetchProfile = new FetchProfile();
			fetchProfile.add(IMAPFolder.FetchProfileItem.MESSAGE);
			return fetchProfile;
		} catch (Throwable e) {
			LoggingFW.log(40000, this, String.format("%s%s", StringDecoder.decode(""), e.getMessage()));
			return null;
		}
	}

}
