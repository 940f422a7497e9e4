/*
 * Describes one connected client: its user id, client identifiers, address, host name, build
 * number, start time, and whether it is enabled and allows administration. Besides plain
 * accessors, it builds a display label for the user through the user manager and orders clients by
 * user id.
 */
package com.velronia.syncrify.bean;

import com.velronia.commons.net.mail.JavaMailWrapper;
import com.velronia.commons.util.FileUtil;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManagerFactory;

import unnamed.StringDecoder;

public class ActiveClientBean implements Comparable<ActiveClientBean>{
	private String userId, clientId, clientIP, clientHostName, clientPK, connectingUrlOnClient;
	private int clientBuildNumber;
	private long clientRunningSince;
	private boolean administrationAllowed;
	private boolean enabled;

	public String getClientIP() {
		return clientIP;
	}
	public void setConnectingUrlOnClient(String connectingUrlOnClient) {
		this.connectingUrlOnClient = connectingUrlOnClient;
	}
	public boolean isEnabled() {
		return enabled;
	}
	public String getUserId() {
		return userId;
	}
	public long getClientRunningSince() {
		return clientRunningSince;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	public void setClientRunningSince(long clientRunningSince) {
		this.clientRunningSince = clientRunningSince;
	}
	public String getConnectingUrlOnClient() {
		return connectingUrlOnClient;
	}
	public void setClientId(String clientId) {
		this.clientId = clientId;
	}
	/**
	 * Formats the stored millisecond timestamp with FileUtil.
	 */
	public String getClientRunningSinceAsString(){
		return FileUtil.formatDateTime(clientRunningSince);
	}
	
	/*
	 * Returns a string containing the user full name and his/her userId
	 */
	public String getUserIdOrName(){
		// A null id returns an empty string before any lookup is made.
		if(this.userId == null){
			return "";
		}
		// Looks the user up on every call, through a user manager freshly created by the factory.
		// When no holder is found, the bare user id is returned.
		DefaultUserHolder userHolder = UserManagerFactory.getInstance().createUserManager().fetchUserHolder(this.userId, null);
		
		if(userHolder == null){
			return this.userId;
		}else{
			// The order of the two parts depends on the id: when it is a valid e-mail the full
			// name comes first, otherwise the id comes first.
			if(JavaMailWrapper.isValidEmail(this.userId)){
				return StringDecoder.decode("")+userHolder.getFullName()+StringDecoder.decode("")+this.userId+StringDecoder.decode("");
			}else{
				return StringDecoder.decode("")+this.userId+StringDecoder.decode("")+userHolder.getFullName()+StringDecoder.decode("");
			}
		}			
	}
	@Override
	public int compareTo(ActiveClientBean compareWithBean){
		//Ascending
		if(this.userId != null && compareWithBean.userId != null){
			return this.userId.compareTo(compareWithBean.userId);
		}else{
			return 0;
		}
	}
	
	public String getClientPK() {
		return clientPK;
	}
	public int getClientBuildNumber() {
		return clientBuildNumber;
	}
	public boolean isAdministrationAllowed() {
		return administrationAllowed;
	}
	public String getClientId() {
		return clientId;
	}
	public void setClientBuildNumber(int clientBuildNumber) {
		this.clientBuildNumber = clientBuildNumber;
	}
	public void setClientHostName(String clientHostName) {
		this.clientHostName = clientHostName;
	}
	public void setClientPK(String clientPK) {
		this.clientPK = clientPK;
	}
	public void setClientIP(String clientIP) {
		this.clientIP = clientIP;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getClientHostName() {
		return clientHostName;
	}
	public void setAdministrationAllowed(boolean administrationAllowed) {
		this.administrationAllowed = administrationAllowed;
	};
}
