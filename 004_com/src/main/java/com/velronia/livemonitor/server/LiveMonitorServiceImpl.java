/*
 * Answers the live monitor RPC calls with four fixed column labels and with a status snapshot,
 * which it gets by passing the current request to the factory's publisher.
 */
package com.velronia.livemonitor.server;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.velronia.livemonitor.client.LiveMonitorService;
import com.velronia.livemonitor.shared.LiveMonStatusHolder;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

/**
 * The server side implementation of the RPC service.
 */
@SuppressWarnings("serial")
public class LiveMonitorServiceImpl extends RemoteServiceServlet implements
		LiveMonitorService {

	public String[] getColumnNames() throws IllegalArgumentException {
		return new String[] {"From", "", "Subject", StringDecoder.decode("")};		
	} // end getColumnNames
	
	
	@Override
	public LiveMonStatusHolder getMessageHolder() {
		
		HttpServletRequest req = getThreadLocalRequest();
		// Because the publisher is looked up on every call, a replacement set in the factory
		// applies from the next request.
		return LiveMonitorPubFactory.getInstance().getThePublisher().getMessageHolder(req);
		
	}

}
