/*
 * Serializable result carrier holding a success flag, an error message and an array of active
 * client strings; fields stay false or null until set, and the array reference is stored and
 * returned as given.
 */
package com.velronia.ajaxfe.client;

import java.io.Serializable;

public class ActiveClientsHolder implements Serializable
{
	private String errorMessage;
	private String[] activeClients;
	private boolean success;

	public void setErrorMessage(String errorMessage) 
	{
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() 
	{
		return errorMessage;
	}

	public void setActiveClients(String[] activeClients) 
	{
		this.activeClients = activeClients;
	}

	public boolean isSuccess() 
	{
		return success;
	}

	public String[] getActiveClients() 
	{
		return activeClients;
	}

	public void setSuccess(boolean success)
	{
		this.success = success;
	}

}
