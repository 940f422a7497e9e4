package com.velronia.commons.net.mail;

import com.sun.mail.imap.IMAPFolder;
import com.velronia.commons.util.logging.LoggingFW;

import javax.mail.FetchProfile;

import unnamed.StringDecoder;

/**
 * An instance of this class contains a method which is used to create a FetchProfile
 */
public class FetchProfileFactory {
    FetchProfile createFetchProfile() {
        try {

            FetchProfile fp = null;
            fp = new FetchProfile();
            fp.add(IMAPFolder.FetchProfileItem.MESSAGE);

            return fp;

        } catch (Throwable e) {
            // Log it and return no profile
            LoggingFW.log(40000, this,StringDecoder.revert("") + e.getMessage());
            return null;
        }
    }
}
