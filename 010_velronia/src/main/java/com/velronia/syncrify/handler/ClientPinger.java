/*
 * Registers a pinging client and answers with its session as XML. handle() pings only when the
 * check parameter matches. pingClient builds a ClientSession from the version parameter, the
 * client IP and the connecting URL. A valid session is registered with ClientSessionManager, and
 * the stored session then gets its address, connection and endpoints refreshed. If registration
 * returns null, a new session with response code 4 is sent instead. Invalid clients get a default,
 * empty session.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.syncrify.server.ClientSession;
import com.velronia.syncrify.session.ClientSessionManager;

import unnamed.StringDecoder;

public class ClientPinger extends BaseRequestHandler {	
	private static final String LOG_TAG = "ClientPinger";
	
	private void pingClient() {
		
		String clientVersion = request.getParameter(StringDecoder.decode(""));

		ClientSession myClient = new ClientSession();
		myClient.setClientVersion(clientVersion);
		myClient.setClientAddress(ClientIpResolver.getClientIp(request));  	
		myClient.setConnectingUrl(getConnectingUrl());

		// Debug-level log of the raw version parameter, under LOG_TAG.
		LoggingFW.log(10000, LOG_TAG, clientVersion);
		
		if (myClient.isValid()) { 
			ClientSession savedSession = ClientSessionManager.getInstance().registerClientSession(myClient);
			if (savedSession != null) {
				savedSession.updateClientAddress(ClientIpResolver.getClientIp(request));
			}

			if (savedSession != null) {
				savedSession.updateConnection(getConnectingUrl(), ClientIpResolver.getClientIp(request));
			}
			
			if (savedSession != null) {
				savedSession.updateEndpoints(getConnectingUrl(), ClientIpResolver.getClientIp(request));
			}
			
			// Registration returned null, so the reply carries response code 4 instead of a stored
			// session.
			if (savedSession == null) {  
				savedSession = new ClientSession();
				savedSession.setResponseCode(4);
			}
			
			myClient.prepareResponse(savedSession);
			
			displayXML(savedSession.convertToXml());

		} else { 
			LoggingFW.log(20000, this, StringDecoder.decode("") + ClientIpResolver.getClientIp(request) + StringDecoder.decode("") + clientVersion);
			
			ClientSession myClient2 = new ClientSession();
			displayXML(myClient2.convertToXml());
		}
	
	}
	
	
	@Override
	public boolean handle() {

		String checkNow = request.getParameter(StringDecoder.decode(""));
		if (checkNow != null && checkNow.equals(StringDecoder.decode(""))) {
			pingClient();
		}
		
		// Returns true even when the parameter does not match, in which case no response is
		// written.
		return true;
	}

}
