/*
 * Fetches the public IP and its provider from a remote service when an instance is built. The
 * constructor runs fetch, which parses the JSON reply and stores both strings for the getters. It
 * throws ErrorCodeException on an unsuccessful reply or an I/O failure, so no instance exists
 * without a successful fetch.
 */
package com.velronia.http;

import com.velronia.crypto.ErrorCodeException;
import com.velronia.xml.JsonResponse;

import java.io.IOException;

import unnamed.StringDecoder;

public class PublicIpFetcher {
  private String publicIp;
  private String provider;

  public String getPublicIp() {
  	return publicIp;
  }

  private void fetch() throws ErrorCodeException {
    HttpClient hic;
		try {
	      hic = new HttpClient();
	      String response = hic.fetchTextWithTimeout(StringDecoder.decode(""), 30000);
	      JsonResponse resp = new JsonResponse( response );
	      if( resp.isSuccess() ) {
	          publicIp = resp.getString("");
	          provider = resp.getString("");
	      } else {
	      	throw new ErrorCodeException( StringDecoder.decode("") );
	      }
		} catch (IOException e) {
	      throw new ErrorCodeException( StringDecoder.decode("") + e.getMessage(),e );
		} 
  }

  public PublicIpFetcher() throws ErrorCodeException {
    fetch();
  }

  public String getProvider() {
  	return provider;
  }  
}
