/*
 * Serializable result of an active-clients query: a success flag, an error message and a string
 * array. Setters store each value as given, the array by reference, and getters return it
 * unchanged; nothing here ties the three together.
 */
package com.velronia.ajaxfe.client;

import java.io.Serializable;

public class ActiveClientsHolder implements Serializable {
	private String errorMessage ; 
	private boolean success ;
	private String [] activeClients; 
	
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	public void setSuccess(boolean success) {
		this.success = success;
	}
	public void setActiveClients(String []activeClients) {
		this.activeClients = activeClients;
	}
	public String[] getActiveClients() {
		return activeClients;
	}
	public String getErrorMessage() {
		return errorMessage;
	}
	public boolean isSuccess() {
		return success;
	}
	
}
