/*
 * Serializable result object carrying the list of active clients together with a success flag and
 * an error message; it only stores what its setters are given.
 */
package com.velronia.ajaxfe.client;

import java.io.Serializable;

public class ActiveClientsHolder implements Serializable
{
	/**
	 * Stays null until setActiveClients is called.
	 */
	private String[] activeClients = null;
	private boolean success;
	private String errorMessage;
	
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	public String[] getActiveClients() {
		return activeClients;
	}
	public void setActiveClients(String[] activeClients) {
		this.activeClients = activeClients;
	}
	public String getErrorMessage() {
		return errorMessage;
	}
	public void setSuccess(boolean success) {
		this.success = success;
	}
	public boolean isSuccess() {
		return success;
	}
}
