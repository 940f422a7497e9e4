/*
 * Loads a token and a secret once, when constructed, by reading an XML document from a URL given
 * by StringDecoder with a 30-second read timeout. A document that XmlConfig does not report as
 * loaded, or any IOException, surfaces as VelroniaException from the constructor.
 */
package com.velronia.commons.net;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.xml.XmlConfig;

import java.io.IOException;

import unnamed.StringDecoder;

public class RemoteCredentials {

	private String token;
	private String secret;
	
	public RemoteCredentials () throws VelroniaException{
		load ();
	}
	private void load() throws VelroniaException {
			String url = StringDecoder.decode(""); //$NON-NLS-1$
			String content = ""; //$NON-NLS-1$
			try {
				content = new HttpFetcher().readTextWithTimeout(url, 30000);
				XmlConfig x = new XmlConfig(content);	
				if(x.isLoaded()){
					token = x.getValue(""); //$NON-NLS-1$
					secret = x.getValue(""); //$NON-NLS-1$	
				}
				else {
					throw new VelroniaException (StringDecoder.decode("")); //$NON-NLS-1$
				}
			} catch (IOException e) {
				throw new VelroniaException (StringDecoder.decode("")+e.getMessage(), e); //$NON-NLS-1$
			}
	}
	public String getToken (){
		return this.token;
	}
	public String getSecret (){
		return this.secret;
	}

}
