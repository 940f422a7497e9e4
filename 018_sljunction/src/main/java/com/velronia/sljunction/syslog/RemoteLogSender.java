package com.velronia.sljunction.syslog;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * 
 * Defines method that can be used by remote applications to retrieve messages as they arrive
 * 
 *
 */
public interface RemoteLogSender extends Remote{
	/**
	 * Adds a new monitor that will be able to receive log messages. A monitor is just a class implementing the LogMonitor interface
	 * @param inNewMonitor The monitor that will receive all log messages
	 * @throws java.rmi.RemoteException
	 */
	public void addMonitor( LogMonitor inNewMonitor) throws RemoteException;
	/**
	 * Removes a monitor that was being used to listen to incoming syslog messages
	 * @param inMonitorToRemove The monitor that will no longer receive, messages
	 * @throws java.rmi.RemoteException
	 */
	public void removeMonitor ( LogMonitor inMonitorToRemove) throws RemoteException;

}
