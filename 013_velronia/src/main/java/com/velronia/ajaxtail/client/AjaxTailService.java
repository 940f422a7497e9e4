/*
 * Declares the RPC calls served at the relative path ajaxtail.
 */
package com.velronia.ajaxtail.client;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

/**
 * The client side stub for the RPC service.
 */
@RemoteServiceRelativePath("ajaxtail")
public interface AjaxTailService extends RemoteService {
	String greetServer(String name);
	
	/**
	 * sessionKey selects the tail kept in the HTTP session, so repeated calls continue the same
	 * watch.
	 */
	TailDataHolder watchFile(String sessionKey, String fileKey, String filterText, int linesToDisplay, String highlightPattern );
	
	LogFileHolder[] fetchFileList();
	InitialParamHolder fetchInitialParameters();
}
