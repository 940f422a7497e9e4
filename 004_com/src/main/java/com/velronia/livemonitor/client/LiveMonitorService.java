/*
 * GWT RPC interface served at the livemonservice path relative to the module. The client calls
 * getMessageHolder through its async counterpart on each poll.
 */
package com.velronia.livemonitor.client;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.velronia.livemonitor.shared.LiveMonStatusHolder;

@RemoteServiceRelativePath("livemonservice")
public interface LiveMonitorService extends RemoteService {
	String[] getColumnNames () throws IllegalArgumentException ;
	LiveMonStatusHolder getMessageHolder() ;
}
