package com.velronia.xeams.remote;

import com.velronia.xeams.bean.MessageFileHolder;
import com.velronia.xeams.rulesengine.reports.ReportCollector;
import com.velronia.xeams.webfront.EngineStatusHolder;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * RMI interface of the master node. Slaves use it to register themselves and to
 * report back to the master. 
 */
public interface RemoteMasterFacade extends Remote{

	/**
	 * Sends the profile in a compressed format to the requesting slave.
	 * @param profileId int
	 * @return byte[] - compressed profile
	 */
	public byte [] pullProfile(int profileId) throws RemoteException;
	
	public int ping(int slaveId, EngineStatusHolder holder) throws RemoteException;
	
	/**
	 * Terminates the specified slave instance and removes all the file references within the CacheManager that are originated on this slave. 
	 * @param slaveIp int the id of the slave
	 */
	public void terminateSlave(int slaveIp) throws RemoteException;
	
    /**
     * Merges the incoming collector with the one in the master
     * 
     * @param collector ReportCollector
     * @throws RemoteException
     */
    public void mergeReportCollector(final int seq, final int slaveId, ReportCollector collector) throws RemoteException;

    /**
     * Adds the MessageFileHolder to the cached list. 
     * 
     * @param serverMachineIp int the id of the slave where the file was originated
     * @param holder MessageFileHolder file holder
     */
    public void addCachedFileHolder(int serverMachineIp, MessageFileHolder holder ) throws RemoteException;
	
	/**
	 * Updates the specified Bayesian database with the given contents 
	 * 
	 * @param slaveId int 
	 * @param profileId int 
	 * @param spam boolean - selects which of the two Bayesian databases is updated
	 * @param db String - the database contents
	 */
	public void updateBayesian(int slaveId, int profileId, boolean spam, String db) throws RemoteException;
	
	/**
	 * Requests the master node to provide a serialized Bayesian database
	 * @param slaveId int
	 * @param profileId int
	 */
	public void requestFullBayesianDownload( int slaveId, int profileId ) throws RemoteException;
	
	
	/**
	 * Sends the message file cache of a slave to the master.
	 * 
	 * @param slaveId int the id of the slave that is providing the cache data
	 * @param uncompressedQuickFiles byte[] first bunch
	 * @param uncompressedRegularFiles byte[] second bunch
	 * @param uncompressedSlowFiles byte[] third bunch
	 * @param profileId int
	 * @throws RemoteException
	 */
	public void sendInitialMessageCache(int slaveId, byte[] uncompressedQuickFiles, byte[] uncompressedRegularFiles, byte[] uncompressedSlowFiles, int profileId) throws RemoteException;


	/**
	 * Registers the slave with the master.  
	 * 
	 * @param slaveFacade
	 * @return slave id
	 * @throws RemoteException
	 */
	public int registerSlave(RemoteSlaveFacade slaveFacade) throws RemoteException;

}
