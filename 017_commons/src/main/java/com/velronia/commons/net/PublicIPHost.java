/*
 * Gets this machine's public IP, host name and dynamic flag by reading an XML document over HTTP
 * with a 30-second read timeout and taking its "ip", "hostName" and "dynamic" values. One instance
 * is created lazily and fetches on construction; its values stay until fetch is called again.
 */
package com.velronia.commons.net;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.config.SimpleXMLReader;

import java.io.IOException;

public class PublicIPHost {

	private String myPublicIP;
	private String myPublicHost;
	private boolean dynamic;
	
	
	private static PublicIPHost singleton = null;
	
	private PublicIPHost () throws VelroniaException {
		fetch();
	}
	
	/**
	 * The first call does the network fetch; if it throws, singleton stays null and the next call
	 * tries again.
	 */
	public static PublicIPHost getInstance() throws VelroniaException {
		if (singleton == null) {
			singleton = new PublicIPHost();
		}
		return singleton;
	}
	
	public void fetch() throws VelroniaException {
		try {
			String xmlString = new HttpPostAndGetRoutines().getUrlAsString("http://www.vendor.example/VendorWebApp/AgentInfo.jsp", 30000);
			SimpleXMLReader reader = new SimpleXMLReader(xmlString);

			if (!reader.isValid()) {
				throw new VelroniaException("Unable to parse XML returned from server.");
			}

			myPublicIP = reader.getValue("ip");
			myPublicHost = reader.getValue("hostName");
			dynamic = reader.getValue("dynamic").equalsIgnoreCase("true");
			
			
		} catch (IOException e) {
			throw new VelroniaException("Unable to fetch IP. " + e.getMessage(), e);
		}
	}

	
	
	public String getMyPublicHost() {
		return myPublicHost;
	}


	


	public String getMyPublicIP() {
		return myPublicIP;
	}


	public boolean isDynamic() {
		return dynamic;
	}
	
	public boolean isFQDNAvailable() {
		if (myPublicHost != null && !myPublicHost.isEmpty() && !myPublicHost.equals(myPublicIP)) {
			return true;
		} 
		return false;
	}
	
	
	
}
