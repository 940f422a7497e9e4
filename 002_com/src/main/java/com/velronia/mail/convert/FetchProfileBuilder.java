package com.velronia.mail.convert;

import com.sun.mail.imap.IMAPFolder;
import com.velronia.commons.util.logging.LoggingFW;

import javax.mail.FetchProfile;

/** The fetch profile that has an IMAP folder fetch whole messages at once (null when the mail library lacks it). */
public class FetchProfileBuilder {

	public FetchProfile buildFetchProfile() {
		try {
			FetchProfile fp = new FetchProfile();
			fp.add(IMAPFolder.FetchProfileItem.MESSAGE);
			return fp;
		} catch (Throwable t) {
			LoggingFW.log(40000, this, "No IMAP message fetch item: " + t.getMessage());
			return null;
		}
	}
}
