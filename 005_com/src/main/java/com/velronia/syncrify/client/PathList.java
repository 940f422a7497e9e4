package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.protocol.ProtocolResponses;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import unnamed.StringDecoder;

/**
 * Sends the path list to the server and receives a status and a set of 
 * entries back from the server.
 */
public class PathList implements ProtocolResponses{
	
	private String authKey;
	private String deviceId;
	private String deviceName;
	private String userId;
	private String sourcePath;
	private long serverTimestamp = 0;
	private int state;

	// states
	public static final int STATE_INIT  = 0;
	public static final int STATE_ERROR = 1;
	public static final int STATE_NO_CACHING = 2;
	public static final int STATE_SUCCESS = 3;
	public static final int STATE_NOTHING_TO_SEND = 4;
	public static final int STATE_IGNORE = 5;
	
	/**
	 * Set of entries received from the server. A set does not contain duplicate elements. 
	 */
	private Set<String> serverEntries;

	public int getState() {
		return state;
	}

	public boolean containsEntry(String entry) {
		return serverEntries.contains(entry);
	}
	
	/**
	 * Indicates if the server answered with IGNORE_PLEASE
	 * 
	 * @return
	 */
	public boolean isIgnorePlease() {
		if(state == STATE_IGNORE) return true;
		return false;
	}
	
	
	
	/**
	 * Returns true if the state is SUCCESS and serverEntries size is greater than zero.
	 * Otherwise, return false.
	 * 
	 * @return
	 */
	public boolean hasSuccessEntries() {
		if(state != STATE_SUCCESS) 
			return false;
		if(serverEntries.size() <= 0) 
			return false;
		
		return true;
		
	}
	
	/**
	 * Constructor
	 */
	public PathList() {
		state = STATE_INIT;
		serverEntries = new HashSet<String>();
		sourcePath = null;
		userId = null;
		deviceId = null;
		deviceName = null;
		authKey = null;
	}


	
	/**
	 * Send the status of the client to the server and obtain the server status back.
	 * If the server could not be reached, set the state to 
	 * error. Do not send the timestamp in the request.
	 * 
	 * @param source
	 * @param uid
	 * @param deviceId
	 * @param devName
	 * @param privateKey
	 * @param pathList
	 */
	public void sendStatus(String source, String uid, String deviceId, String devName, 
			String privateKey,  String pathList) {

		sourcePath = source;
		userId = uid;
		this.deviceId = deviceId;
		deviceName = devName;
		authKey = privateKey;
		
		
		String response = postRequest(source, uid, deviceId, devName, privateKey, false, pathList);
		
		if(response == null) {
			state = STATE_ERROR;
			return;
		}
		if(response.startsWith("SUCCESS")) { //$NON-NLS-1$
			state = STATE_SUCCESS;
			parseResponse(response);
		}
		else if(response.startsWith("NOTHING_TO_SEND")) { //$NON-NLS-1$
			state = STATE_NOTHING_TO_SEND;
			parseResponse(response);
		}
		else if(response.startsWith("IGNORE_PLEASE")) { //$NON-NLS-1$
			state = STATE_IGNORE;
			parseResponse(response);
		}
		else if(response.startsWith("NO_CACHING")) //$NON-NLS-1$
			state = STATE_NO_CACHING;
		else {
			state = STATE_NO_CACHING;
		}
	}
	
	public boolean isNothingToSend() {
		if(state == STATE_NOTHING_TO_SEND)
			return true;
		return false;		
	}
	
	/**
	 * Resend the same request with the timestamp parameter
	 * 
	 * @param response
	 */
	public void resend(String response) {
		if(state == STATE_NO_CACHING)
			return;
		if(serverTimestamp == 0) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode(""));			 //$NON-NLS-1$
			return;
		}

		postRequest(sourcePath, userId, deviceId, deviceName, authKey, true,  response);
		
		
	}
	
	/**
	 * Iterate over the set of received entries
	 * 
	 * @return Iterator for accessing the received entries.
	 */
	public Iterator<String> entryIterator() { return serverEntries.iterator();	}

	
	private String postRequest(String source, String uid, String deviceId, String devName, 
		String privateKey, boolean useTimestamp, String pathList) {
		
		// Get URL
		// -----------------------------------------------
		String url = source;
		
		BackupExecutor be = new BackupExecutor();
		String strServiceName = "";  //$NON-NLS-1$
		url = be.buildUrl(url, strServiceName);
		
		
		// POST
		// -----------------------------------------------
		try {
			Map<String, String> data = new HashMap<String, String>();
			data.put("uid", uid); //$NON-NLS-1$
			data.put("", deviceId); //$NON-NLS-1$
			data.put(StringDecoder.xorDecode(""), devName); //$NON-NLS-1$
			data.put(StringDecoder.xorDecode(""), pathList); //$NON-NLS-1$
			data.put(StringDecoder.xorDecode(""), privateKey); //$NON-NLS-1$
			data.put(StringDecoder.xorDecode(""), ClientConfig.getInstance().getHostName()); //$NON-NLS-1$
			if(useTimestamp && serverTimestamp > 0)
				data.put(StringDecoder.xorDecode(""), "" + serverTimestamp); //$NON-NLS-1$
			
			return new ResolvingConnector().postText(url, data, "UTF-8"); //$NON-NLS-1$

		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") +e.getMessage()); //$NON-NLS-1$
		}
		return null;
	}
	
	
	
	private void parseResponse(String response) {
		LineNumberReader lnr = new LineNumberReader(new StringReader(response));
		String line;
		
		try {
			int section = 1;
			while((line = lnr.readLine()) != null) {
				if(section ==1  && line.trim().length() == 0) {
					section = 2;
					continue;
				}
				if(section ==1 && line.startsWith(StringDecoder.xorDecode(""))) { //$NON-NLS-1$
					serverTimestamp = Long.parseLong(line.substring(StringDecoder.xorDecode("").length())); //$NON-NLS-1$
				}
				if(section == 2) 
					serverEntries.add(line.trim());
			}
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + e.getMessage()); //$NON-NLS-1$
			state = STATE_ERROR;
		} catch (NumberFormatException nfe) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + nfe.getMessage());				 //$NON-NLS-1$
			state = STATE_ERROR;
		}
		
	}
		

	
	
}
