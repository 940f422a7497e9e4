package com.velronia.sljunction.syslog;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * 
 * Defines methods that can be used by remote programs to register and interact with the SysLogServer
 * 
 *
 */
public interface LogMonitor extends Remote {
	/**
	 * Returns the array of filter strings that should be compared with the log message to decide 
	 * if this Monitor should receive this log or not.
	 * @return String array of filter strings to be compared against the log message 
	 * @throws RemoteException
	 */
	public String [] getFilterString () throws RemoteException;
	/**
	 * Sends the log message to the application on the other end
	 * @param inLog The log message to process or store
	 * @throws RemoteException
	 */
	public void log (String inLog) throws RemoteException;
	/**
	 * Returns the name of this monitor
	 * @return Name of this remote monitor which is used for communication and title
	 * @throws java.rmi.RemoteException
	 */
	public String monitorName () throws RemoteException;
}
