package com.velronia.xeams.gateway;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.net.mail.ReverseResolver;
import com.velronia.commons.util.TGlob;
import com.velronia.xeams.config.AppConfig;

import java.io.File;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import unnamed.StringDecoder;

/**
 * Maintains a list of trusted gateway IPs.
 */
public class GatewayIpList {
	
	// ---- Variables declaration ---- //
	private Set<String> entries = new HashSet<String>(11);
	private static final String gatewayFileName = "gateway.dat"; //$NON-NLS-1$
	
	// ---- Default instance of this class ---- //
	private static GatewayIpList instance = null;
	
	public static GatewayIpList getInstance() {
		
		if (instance == null) {
			instance = new GatewayIpList();
			instance.loadFromFile();
		}
		return instance;
	}

	private void loadFromFile() {
		
		// ---- Look for the existence of the file. If missing, just return ---- //
		File gwList = new File(AppConfig.getConfigPath() + gatewayFileName);
		if (!gwList.exists()) {
			return;
		}
		
		// ---- File exists, so load it into memory ---- // 
		entries = new HashSet<String>(11);
		TGlob.fillSetWithFileEntries(entries, gwList);
	}
	
	/**
	 * Looks up the specified IP against the recorded entries. Returns null
	 * for a null or empty IP.
	 */
	public String resolve(String ip) {
	
		if (ip == null || ip.length() == 0) {
			return null;
		}
		
		// ---- Initialize the resolver and match it against the entries ---- //
		ReverseResolver rr = new ReverseResolver(ip);
		return rr.findMatch(entries);
	}

	private GatewayIpList () {}
	
	

	/**
	 * Writes the list to the gateway file in the config path
	 */
	public void save() {
		
		if (entries == null) {
			return;
		}

		// ---- Get a iterator for the set ---- //
		Iterator it = entries.iterator();
		StringBuffer sb = new StringBuffer(1024);
		
		// ---- Prepare the headers ---- //
		sb.append(StringDecoder.decode("")) //$NON-NLS-1$
			.append(TGlob.FILE_SEP);
		sb.append(StringDecoder.decode("")) //$NON-NLS-1$
			.append(new Date(System.currentTimeMillis()).toString())
			.append(TGlob.FILE_SEP)
			.append(TGlob.FILE_SEP);
		
		while (it.hasNext()) {
			sb.append( (String) it.next())
				.append(TGlob.FILE_SEP);
		}
	
		TGlob.saveToFile(new File(AppConfig.getConfigPath() + gatewayFileName), sb.toString());

	}

	/**
	 * Inserts a new gateway IP address to the list
	 */
	public void addAddress(String address) throws InvalidInputException {
		if (TGlob.isValidIP(address)) {
			entries.add(address);
			return;
		} 
		throw new InvalidInputException(StringDecoder.decode("")); 
	}
	
	/**
	 * Checks to see if the specified IP address is recorded 
	 */
	public boolean containsAddress(String address) throws InvalidInputException {
		if (TGlob.isValidIP(address, true)) {
			return entries.contains(address);
		}
		throw new InvalidInputException(StringDecoder.decode("")); 
	}
}
