package com.velronia.xeams.remote;

import com.velronia.xeams.connector.ProfileSelectorHolder;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * RMI interface of a slave node, called by the master.
 */
public interface RemoteSlaveFacade extends Remote
{


	public int getId() throws RemoteException;
    
    public boolean requestFileCache()  throws RemoteException ;


	public void alterProfile(ProfileSelectorHolder sel)  throws RemoteException ;
	
	public void removeProfile(int profileId)  throws RemoteException ;
	
	
	public byte[] getFileContent(String file, int qfs)  throws RemoteException ;
	
	public String getName() throws RemoteException;

	/**
	 * Updates the profile on this slave.
	 * 
	 * @param gzipCompressedProfile byte[]
	 * @param profileId int
	 */
	public void updateProfile(byte[] gzipCompressedProfile, int profileId) throws RemoteException ;

	/**
	 * Updates the specified Bayesian database with the provided serialized representation of WordList
	 * 
	 * @param serializedBayesianObjectBytes
	 * @param profileId int
	 * @param spam boolean
	 * @param corpusCount total number of messages contained within the supplied Bayesian database
	 * @param minLength minimum string length of the new dictionary
	 * @param forceUpdate boolean
	 */
	public void updateBayesianDatabase(byte[] serializedBayesianObjectBytes, int profileId, boolean spam, int corpusCount, int minLength, boolean forceUpdate) throws RemoteException; 
	
	
	
	/**
	 * Moves the specified file from the source location to the destination
	 * 
	 * @param profileId int
	 * @param filePath String file path to be moved
	 * @param sourceFolderId int the source message group
	 * @param destFolderId int the dest message group ID
	 * @return boolean successful value 
	 */	
	public boolean moveFile(int profileId, String filePath, int sourceFolderId, int destFolderId) throws RemoteException ;
}
