package com.velronia.commons.net.mail;

import com.sun.mail.imap.IMAPFolder;
import com.velronia.commons.util.logging.LoggingFW;

import javax.mail.FetchProfile;

import unnamed.StringDecoder;

/**
 * This is a internal factory class to create <code>FetchProfile</code> objects
 * 
 */
public class FetchProfileFactory
{
	
	/**
	 * Creates a FetchProfile that fetches the whole message.
	 * 
	 * @return A fetch profile for the folder
	 */
	FetchProfile createFetchProfile ()
	{
		try
		{
			FetchProfile fp = new FetchProfile ();
            
            fp.add (IMAPFolder.FetchProfileItem.MESSAGE);
            
            return fp;
        }
        catch (Throwable e)
        {
			LoggingFW.log (40000, this, StringDecoder.xorDecode("") +e.getMessage());
        }
		return null;
	}
}
