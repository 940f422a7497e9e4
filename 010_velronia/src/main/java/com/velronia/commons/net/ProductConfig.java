/*
 * Fetches a remote configuration text over HTTP with a timeout of 30000, parses it with ConfigFile
 * and keeps its product key and id. getInstance builds the single instance lazily, so its first
 * call does the fetch and throws VelroniaException on failure.
 */
package com.velronia.commons.net;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.config.ConfigFile;

import java.io.IOException;

public class ProductConfig{

	private String productKey;

	private String productId;

	private static ProductConfig instance = null;

	public String getProductKey(){ return productKey; }

	public String getProductId(){ return productId; }

	private ProductConfig() throws VelroniaException{
		loadConfig();
	}

	public void loadConfig() throws VelroniaException{
		try{
			HttpClient client = new HttpClient();
			String text = client.fetchTextWithTimeout( "", 30000 );
			ConfigFile config = new ConfigFile( text );
			if( config.isLoaded() ){
				productKey = config.getValue( "" );
				productId = config.getValue( "" );
			}else{
				throw new VelroniaException( "" );
			}
		}catch( IOException ioex ){
			throw new VelroniaException( "" + ioex.getMessage(), ioex );
		}
	}

	public static ProductConfig getInstance() throws VelroniaException {
		// If the constructor throws, instance stays null, so the next call retries the fetch.
		if( instance == null ) instance = new ProductConfig();
		return instance;
	}

}
