package com.velronia.livemonitor.client;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

/**
 * The live monitor's greeting RPC service, which GreetingServiceImpl serves.
 */
@RemoteServiceRelativePath("greet")
public interface GreetingService extends RemoteService {

	String greetServer(String input) throws IllegalArgumentException;
}
