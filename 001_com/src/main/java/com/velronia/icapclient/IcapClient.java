package com.velronia.icapclient;

import com.velronia.icapclient.dto.IcapOptionsResponse;
import com.velronia.icapclient.dto.ICAPHeaderInformation;
import com.velronia.icapclient.dto.ICAPMode;
import com.velronia.icapclient.dto.ICAPRequestInformation;
import com.velronia.icapclient.dto.ICAPResource;
import com.velronia.icapclient.exception.ContentBlockedException;

import java.io.IOException;

public interface IcapClient {
	
	public ICAPHeaderInformation processRequest(ICAPMode mode, ICAPRequestInformation request, ICAPResource content) throws IOException, ContentBlockedException;

	public ICAPHeaderInformation processResource(ICAPMode mode, ICAPResource content) throws IOException, ContentBlockedException ;

	public IcapOptionsResponse getOptions() throws IOException ;

	public IcapOptionsResponse sendRequest(ICAPRequestInformation request) throws IOException ;
}
