/*
 * Builds a JavaMail fetch profile that asks an IMAP folder to fetch whole messages. Any failure is
 * logged and null is returned, so callers must check the result.
 */
package com.velronia.commons.net.mail;

import com.sun.mail.imap.IMAPFolder;
import com.velronia.commons.util.logging.LoggingFW;

import javax.mail.FetchProfile;

public class FetchProfileFactory {

	FetchProfile createFetchProfile(){
		
		try {
			FetchProfile _retVal = new FetchProfile();
			_retVal.add(IMAPFolder.FetchProfileItem.MESSAGE);

			return _retVal;
		} catch (Throwable _t) {
			LoggingFW.log(40000, this, unnamed.h.k("") + _t.getMessage());
			return null;
		}

	}
}
