/*
 * Serializable result holder that pairs a success flag and an error message with an array of
 * active client strings. success starts false, and the getter returns the stored array reference
 * itself.
 */
package com.velronia.ajaxfe.client;

import java.io.Serializable;

public class ActiveClientsHolder implements Serializable{

	private boolean success;
	private String errorMessage;
	private String [] activeClients;
	
	public boolean isSuccess() {
		return success;
	}
	
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	
	public void setSuccess(boolean success) {
		this.success = success;
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}
	public void setActiveClients(String[] activeClients) {
		this.activeClients = activeClients;
	}
	public String[] getActiveClients() {
		return activeClients;
	}
}
