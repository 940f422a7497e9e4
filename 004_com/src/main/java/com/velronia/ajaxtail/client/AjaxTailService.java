/*
 * Synchronous GWT RPC contract served at the relative path "ajaxtail"; the client calls it through
 * the generated async interface, and each watchFile call returns one poll.
 */
package com.velronia.ajaxtail.client;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

@RemoteServiceRelativePath("ajaxtail")
public interface AjaxTailService extends RemoteService {
	String greetServer(String name);
	
	LogFileHolder[] fetchFileList();
	
	InitialParamHolder fetchInitialParameters();
	
	TailDataHolder watchFile(String sessionId, String fileKey, String keyword, int refresh, String regularExpressionFilter );
}
