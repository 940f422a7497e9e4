/*
 * Contract for a client of a remote service built on toolarium ICAP DTOs. processRequest and
 * processResource send content in a given mode and return header information, and may throw
 * ContentBlockedException. getOptions and sendRequest return the remote service configuration.
 * Every method may throw IOException.
 */
package com.velronia.icapclient;

import com.github.toolarium.icap.client.dto.ICAPRemoteServiceConfiguration;
import com.github.toolarium.icap.client.dto.ICAPHeaderInformation;
import com.github.toolarium.icap.client.dto.ICAPMode;
import com.github.toolarium.icap.client.dto.ICAPRequestInformation;
import com.github.toolarium.icap.client.dto.ICAPResource;
import com.github.toolarium.icap.client.exception.ContentBlockedException;

import java.io.IOException;

public interface IcapClient {
	
	public ICAPHeaderInformation processRequest(ICAPMode mode, ICAPRequestInformation request, ICAPResource content) throws IOException, ContentBlockedException;

	public ICAPHeaderInformation processResource(ICAPMode mode, ICAPResource content) throws IOException, ContentBlockedException ;

	public ICAPRemoteServiceConfiguration getOptions() throws IOException ;

	public ICAPRemoteServiceConfiguration sendRequest(ICAPRequestInformation request) throws IOException ;
}
