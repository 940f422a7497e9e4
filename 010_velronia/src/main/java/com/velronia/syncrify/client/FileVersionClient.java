/*
 * Talks to the server's version service. Setters supply the server base, remote path, user id,
 * session key, service URL and enabled flag, and each request is built from them as a parameter
 * map. The map is sent through a ProxyAwareHttpConnector to a URL derived from the service URL.
 * listVersions parses the text reply line by line into VersionEntry objects, postVersionCommand
 * sends one action with a version number and reports whether the reply was the expected
 * acknowledgement, and findVersionAtTime picks from a fetched list.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.util.VersionEntry;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Client for the server's file version service.
 */
public class FileVersionClient {
	
	private String clientName;
	private int versionCount;
	
	private String userId, sessionKey;
	
	private String serverBase, remotePath;
	private boolean enabled;
	private String versionLabel;  
	
	private static final String NO_VERSION_MARKER = "NO_VERSION_AVAILABLE";

	private String serviceUrl;
	

	/**
	 * Picks the entry whose projectedSize for the given method is the largest value not above
	 * time; with values 10, 30 and 50 and a time of 40, it returns the entry with 30. Ties keep
	 * the earlier entry, and null comes back for an empty list or when every value exceeds time.
	 */
	public VersionEntry findVersionAtTime(long time, List<VersionEntry> listAll, int method){
		VersionEntry stillBestChoice = null;
		for( int i=0;i<listAll.size();i++){
			if( stillBestChoice == null && listAll.get(i).projectedSize(method) <= time){
				stillBestChoice  = listAll.get(i);
			} else if( stillBestChoice != null && listAll.get(i).projectedSize(method) <= time && 
					listAll.get(i).projectedSize(method) > stillBestChoice.projectedSize(method)){
				stillBestChoice  = listAll.get(i);
			}
		}
		return stillBestChoice;
	}

	/**
	 * This method returns the version label used in the GUI.
	 * @return the version label
	 */
	public String getVersionLabel() {
		return versionLabel;
	}

	public String getClientName() {
		return clientName;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	/** This method posts a version command to the server.
	 */
	private boolean postVersionCommand( String action, int versionToRestore) throws IOException{		
		// Each request carries the request key, user id and session key; a command request also
		// adds the version number and the action.
		Map<String,String> map = new HashMap<String, String>();
		map.put(unnamed.G.L(""), buildRequestKey());
		map.put("uid", userId);
		map.put("", sessionKey);
		map.put(unnamed.G.L(""), versionToRestore+"");
		map.put(unnamed.G.L(""), action);
						
		String cmdUrl = new ServerClient().buildUrl(serviceUrl, "over");
		
		ProxyAwareHttpConnector client = new ProxyAwareHttpConnector();		
		String serverReply = client.getTextWithParams(cmdUrl, map);
		// A null reply counts as a failed request and is logged together with the URL.
		if( serverReply == null){
			LoggingFW.log(40000, this, unnamed.G.L("")+cmdUrl);
			return false;
		} 
		// The reply is trimmed and compared ignoring case; any other text is logged and yields
		// false.
		serverReply = serverReply.trim();
		if( serverReply.equalsIgnoreCase(unnamed.G.L(""))){
			return true;
		}
		LoggingFW.log(40000, this, unnamed.G.L("")+serverReply);
		return false;
	}
		
	/**
	 * This method returns the session key, last known to be assigned.
	 * @return the session key
	 */
	public String getSessionKey(){
		return sessionKey;
	}

	public void setClientName(String clientName) {
		this.clientName = clientName;
	}

	public boolean sendVersionCommand (int versionToRestore) throws IOException { 		
		return postVersionCommand(unnamed.G.L(""), versionToRestore);
	}
	
	public void setSessionKey(String sessionKey) {
		this.sessionKey = sessionKey;
	}
	
	public List<VersionEntry> listVersions(boolean includeFailed) throws IOException{
		// Returns null without contacting the server when disabled, and also when the server gives
		// no reply; an empty list means the server reported no versions.
		if( ! enabled ){
			return null;
		}	
		Map<String,String> map = new HashMap<String, String>();
		map.put(unnamed.G.L(""), buildRequestKey());
		map.put("uid", userId);
		map.put("", sessionKey);
		String cmdUrl = new ServerClient().buildUrl(serviceUrl, "over");
		
		ProxyAwareHttpConnector client = new ProxyAwareHttpConnector();		
		String serverReply = client.getTextWithParams(cmdUrl, map);
		if( serverReply == null){
			LoggingFW.log(40000, this, unnamed.G.L(""));
			return null;
		}
		serverReply = serverReply.trim();
		List<VersionEntry>  listEntries = new ArrayList<VersionEntry>();
		
		if( serverReply.equals(NO_VERSION_MARKER)){			
			return listEntries;
		}
		LineNumberReader reader = new LineNumberReader(new StringReader(serverReply));
		String line;
		try {
			while ((line = reader.readLine()) != null) {
				VersionEntry entry = new VersionEntry(line);
				// Entries with result code -1 are kept only when includeFailed is true.
				if( entry.getResultCode() == -1 ){
					if( includeFailed == true){
						listEntries.add(entry);
					} else {
						continue;
					}
				} else {
					listEntries.add(entry);
				}
			}
		} catch( IOException ioe){
			// return the entries read so far
		} catch( InvalidInputException iie){
			// A line that cannot be parsed ends parsing; the whole reply is logged and the entries
			// parsed before it are still returned.
			LoggingFW.log(40000, this, unnamed.G.L("")+serverReply);
		}
		return listEntries;
	}
	
	public boolean sendVersionCommandQuiet(int versionToRestore) throws IOException { 		
		return postVersionCommand(unnamed.G.L(""), versionToRestore);
	}
		
	public void setRemotePath(String remotePath) {
		this.remotePath = remotePath;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	
	public void setVersionCount(int versionCount) {
		this.versionCount = versionCount;
	}
	
	public String getRemotePath() {
		return remotePath;
	}

	public String getUserId() {
		return userId;
	}

	public int getVersionCount() {
		return versionCount;
	}
	
	public void setServerBase(String serverBase) {
		this.serverBase = serverBase;
	}
	
	private String buildRequestKey(){
		// The key joins serverBase and remotePath with a fixed separator, so both setters must be
		// called before any request.
		return serverBase +unnamed.G.L("")+ remotePath;
	}

	public String getServerBase() {
		return serverBase;
	}

	public void setServiceUrl(String serviceUrl) {
		this.serviceUrl = serviceUrl;
		
	}
	
	public void setEnabled(boolean b){
		this.enabled = b;
	}
	
	public void setVersionLabel (String line){
		this.versionLabel = line;
	}

	public String getServiceUrl() {
		return serviceUrl;
	}	
}
