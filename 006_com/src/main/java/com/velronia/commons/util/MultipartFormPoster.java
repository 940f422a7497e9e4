package com.velronia.commons.util;

import com.velronia.commons.net.HttpClient;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Posts form data to a service using HTTP POST.
 *
 */
public class MultipartFormPoster {

	String sessionId = null;
	
	public MultipartFormPoster() {
	}
	
	/**
	 * Posts the form without log files or attached files
	 * @param aServiceUrl
	 * @return
	 */
	public String postForm( String aServiceUrl, String aFirstName, String aLastName, String aEmailAddress, String aSubject, String aMessage, boolean aIncludeSystemProperties) {
		return postFormWithFiles(aServiceUrl, aFirstName, aLastName, aEmailAddress, aSubject, aMessage, aIncludeSystemProperties, false, null);
	}
	
	/**
	 * Posts the form along with the given files
	 * @param aServiceUrl
	 * @param aFirstName
	 * @param aLastName
	 * @param aEmailAddress
	 * @param aSubject
	 * @param aMessage
	 * @param aIncludeSystemProperties
	 * @param aAddLogFiles
	 * @param aFiles
	 * @return
	 */
	public String postFormWithFiles( String aServiceUrl, String aFirstName, String aLastName, String aEmailAddress, String aSubject, String aMessage, boolean aIncludeSystemProperties, boolean aAddLogFiles, List<File> aFiles) {
		try {
			// Keep only the protocol, host and port of the service URL
			URL newURL = new URL( aServiceUrl);
			aServiceUrl = newURL.getProtocol() + unnamed.I.d("") + newURL.getHost();
			if(newURL.getPort() > 0) {
				aServiceUrl = aServiceUrl + unnamed.I.d("") + newURL.getPort();
			}
			aServiceUrl = aServiceUrl + unnamed.I.d("");
		} catch (MalformedURLException e) {
			LoggingFW.log(40000, this, unnamed.I.d(""));
			return "";
		}
		
		// Create the parameters for the POST
		HttpClient client = new HttpClient();
		
       
		Map<String, String> lPostData = new HashMap<String, String>();
		lPostData.put( unnamed.I.d(""), sessionId == null ? IoUtil.generateUniqueId() : sessionId);
		lPostData.put( "", String.valueOf( System.currentTimeMillis()));
		lPostData.put( unnamed.I.d(""), aFirstName);
		lPostData.put( unnamed.I.d(""), aLastName);
		lPostData.put( "", aEmailAddress);
		lPostData.put( unnamed.I.d(""), aSubject);
		lPostData.put( unnamed.I.d(""), unnamed.I.d(""));
		
		if( aAddLogFiles) {
			lPostData.put( unnamed.I.d(""), unnamed.I.d(""));
		}

		if(aFiles != null && aFiles.size() > 0) {
			lPostData.put( unnamed.I.d(""), "" + aFiles.size());
			int index = 0;
			for( int i = 0; i < aFiles.size(); i = i + 1) {
				lPostData.put( unnamed.I.d("")+index, Base64Codec.readFileBase64( aFiles.get(i)));
				lPostData.put( unnamed.I.d("")+index, aFiles.get(i).getName());
				index = index + 1;
			}
		}

		// The message is sent Base64 encoded
		lPostData.put( unnamed.I.d(""), new String(Base64Codec.encode( aMessage.getBytes())));
		
		// Send whether system properties are to be included
		lPostData.put( unnamed.I.d(""), "" + aIncludeSystemProperties);
		
		lPostData.put( unnamed.I.d(""), unnamed.I.d(""));
				
		// Post the form to the server
		try {
			return client.postFormTextWithTimeout( aServiceUrl, lPostData, "", 60000);
		} catch (IOException e) {
			LoggingFW.log(40000, this, unnamed.I.d("")+e.getMessage()+ unnamed.I.d("")+aEmailAddress+ unnamed.I.d("")+aLastName+ unnamed.I.d("")+aSubject);
			return unnamed.I.d("");
		}
	}

	/**
	 * Allows the session id to be set so all attempts are linked together
	 * @param value
	 */
	public void setSessionId(String value) {
		this.sessionId = value;
	}

}
