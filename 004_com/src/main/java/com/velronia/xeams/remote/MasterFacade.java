package com.velronia.xeams.remote;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.NetworkUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.IpAddress;
import com.velronia.xeams.bean.MessageFileHolder;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.connector.ProfileSelectorHolder;
import com.velronia.xeams.rulesengine.EngineSettings;
import com.velronia.xeams.rulesengine.RulesRegistry;
import com.velronia.xeams.rulesengine.bayesian.WordList;
import com.velronia.xeams.rulesengine.reports.ReportCollector;
import com.velronia.xeams.rulesengine.reports.ReportsManager;
import com.velronia.xeams.util.BrandingSettings;
import com.velronia.xeams.util.CacheManager;
import com.velronia.xeams.util.MessageFileCache;
import com.velronia.xeams.webfront.EngineStatusHolder;

import java.io.IOException;
import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import unnamed.StringDecoder;

/**
 * Master node of the cluster. There is a single instance of this class that handles
 * message caches across one or more profiles and keeps track of the connected slaves.
 */
public class MasterFacade implements RemoteMasterFacade {
	
	/**
	 * The id given to the most recently registered slave.
	 */
	private int nextSlaveId = 0;
	
	/**
	 * The single instance of this class. 
	 */
	private static MasterFacade instance = null;
	
	/**
	 * List of registered slave agents running on remote machines.
	 */
	private Vector<SlaveHolder> slaves; 
		
	/**
	 * Returns the single instance of this class 
	 * 
	 * @return MasterFacade
	 */
	public static MasterFacade getInstance(){
		if( instance == null )
			instance = new MasterFacade();
		return instance;
	}
	
	/**
	 * Default constructor. 
	 */
	private MasterFacade(){
		slaves = new Vector<SlaveHolder>(5);
		start();		
		startCleanupThread();
	}
	
	@Override
	public void sendInitialMessageCache( int slaveId, byte[] uncompressedQuickFiles, byte[] uncompressedRegularFiles, byte[] uncompressedSlowFiles, int profileId ){
    	
    	SlaveHolder slave = getSlaveHolderById( slaveId );
    	
    	if( slave.flagged) {
    		LoggingFW.log( 30000, this, StringDecoder.decode("") );   //$NON-NLS-1$
    		return;
    	}    	
    	    	
    	LoggingFW.log( 10000, this, StringDecoder.decode("") + slaveId + StringDecoder.decode("") + profileId); //$NON-NLS-1$ //$NON-NLS-2$
    	
    	try {
			Vector<MessageFileHolder> qf = (Vector<MessageFileHolder>)TGlob.deserializeObjectFromBytes(true, uncompressedQuickFiles);
			Vector<MessageFileHolder> rf = (Vector<MessageFileHolder>)TGlob.deserializeObjectFromBytes(true, uncompressedRegularFiles);
			Vector<MessageFileHolder> sf = (Vector<MessageFileHolder>)TGlob.deserializeObjectFromBytes(true, uncompressedSlowFiles);
		
			setMachineIpOnFiles( qf, slave.registeredTime);
			setMachineIpOnFiles( rf, slave.registeredTime);
			setMachineIpOnFiles( sf, slave.registeredTime);
    		
			//----------------------------------------------------
			// Mark this particular slave flagged. It means
			// that the slave won't be asked to update its
			// file cache anymore. 		
	    	slave.flagged = true;
			//----------------------------------------------------
			
			CacheManager.getInstance().getCache(profileId).addAllToList( qf, 1 );
			CacheManager.getInstance().getCache(profileId).addAllToList( rf, 2 );
			CacheManager.getInstance().getCache(profileId).addAllToList( sf, 0 );
			
		} catch (ClassNotFoundException e) {
			LoggingFW.log( 40000, this, e.getMessage(), e );
			
		} catch (IOException e) {
			LoggingFW.log( 40000, this, e.getMessage(), e );
			
		}
		
	}
	
	

	/**
	 * Sends the profile in a compressed format to the requesting slave.
	 * @param profileId int
	 * @return byte[] - compressed profile
	 */
	@Override
	public byte[] pullProfile(int profileId) {
		
		String profileXml = RulesRegistry.getInstance().getRuleSet( profileId ).getProfileXml(); 
			
		try{
			return TGlob.compress(profileXml);
			
		}catch(IOException e){
			LoggingFW.log( 40000, this, e.getMessage(), e );
			return null;
		}
		
	}
	
	/**
	 * Internally cleans up disconnected slaves.
	 */
	private void removeDisconnectedSlaves(){
		
		Iterator<SlaveHolder> iter = slaves.iterator();
		SlaveHolder sh;
		
		while( iter.hasNext()){
			sh = iter.next();
			if( !sh.isRecentlyContacted()){
				LoggingFW.log(  20000, this, new StringBuilder( StringDecoder.decode("") ).append( sh.slaveId ).append( StringDecoder.decode("") ).append( TGlob.formatDate( sh.lastContactTime )).append(
					StringDecoder.decode("")).toString()); //$NON-NLS-1$
				CacheManager.getInstance().updateAll(sh.registeredTime);
				iter.remove();
			}
		}
		
	}
	
    /**
     * Notifies the slave instances (single or multiple) about the latest profile change. This method uses the
     * updateProfile method of the RemoteSlaveFacade to let all the slaves know. 
     * 
     * @param profile EngineSettings
     * @return int the number of registered slaves, or -1 if the profile could not be sent 
     */
	public int notifySlavesAboutProfileChange( EngineSettings profile ){
		
		removeDisconnectedSlaves();
		
		String rawProfile = profile.toXml();
		byte[] compressedProfile = null;
		try{
			compressedProfile = TGlob.compress(rawProfile);
			
		}catch(IOException e){
			LoggingFW.log( 40000, this, e.getMessage(), e );
			return -1;			
		}
		
		
		if( rawProfile.length() == 0 ){
			LoggingFW.log( 40000, this, StringDecoder.decode("") );   //$NON-NLS-1$
			return -1;
		}
		
		// Show some debug stats
		if( LoggingFW.isDebugEnabled(this) ) {
			LoggingFW.log( 10000, this, new StringBuilder( StringDecoder.decode("") ).append( compressedProfile.length ).append( StringDecoder.decode("") ).append( rawProfile.length() ).append( StringDecoder.decode("") ).append( profile.getProfileId() ).toString() ); //$NON-NLS-1$
		}

		if( slaves == null ) return 0;
		
		SlaveHolder sh; 
		for( int i=0; i<slaves.size(); i++ ){
			try{
				sh = slaves.get(i);
				// send only to those who were recently contacted. 
				if( sh != null && sh.isRecentlyContacted()) sh.slaveFacade.updateProfile( compressedProfile, profile.getProfileId() );
				
			}catch(RemoteException e){
				LoggingFW.log( 40000, this, e.getMessage(), e );				
			}			
		}

		return slaves.size(); 
	}
	
	/**
	 * Creates and returns RMI URL
	 */
	protected static String getRMIBindString(){
		
		int rmiRegPort = AppConfig.getInstance().getRmiLookupPort();
		StringBuffer url = new StringBuffer(100);
		String host = null;
		
		// Application can be bound to a specific host 
		if(((host = AppConfig.getInstance().getRmiBindingHost()) == null) || 
				(host.trim().length()==0)){
			host = NetworkUtils.getLocalIp();
		}
		
		url.append("").append(host).append("").append(rmiRegPort); //$NON-NLS-1$
		url.append(StringDecoder.decode("")); //$NON-NLS-1$
		
		return url.toString();
	}
	
	// Slave registers itself with the master when it comes up. 
	@Override
	public int registerSlave(RemoteSlaveFacade slaveFacade){

		String ip = "";  //$NON-NLS-1$
		try{
			ip = slaveFacade.getName();
		}catch(RemoteException e){
			LoggingFW.log( 40000, this, e.getMessage(), e );					
		}
		
		nextSlaveId++;
		SlaveHolder holder = new SlaveHolder();
		holder.slaveId = nextSlaveId; 
		holder.slaveFacade = slaveFacade;
		holder.lastContactTime = System.currentTimeMillis();
		
		// Remove any previous instances for the same IP
		try{
			holder.registeredTime = IpAddress.ipToLong(ip);
			removeSlavesByIp( holder.registeredTime );
		}catch( InvalidInputException e ){
			LoggingFW.log( 40000, this, new StringBuilder( StringDecoder.decode("") ).append( ip ).toString() ); //$NON-NLS-1$
			holder.registeredTime = 0;
		}
		
		LoggingFW.log( 20000, this, new StringBuilder(StringDecoder.decode("") ).append( ip ).append( StringDecoder.decode("") ).append( nextSlaveId ).toString() );   //$NON-NLS-1$ //$NON-NLS-2$
		slaves.add(holder);
		return nextSlaveId;
	}

	/**
	 * Records a heartbeat from a slave and updates its status. Also requests the slave's file cache once it has been up for two minutes.
	 */
	@Override
	public int ping(int slaveId, EngineStatusHolder status) {

		SlaveHolder holder = getSlaveHolderById( slaveId );
		
		if( holder == null ) {
			LoggingFW.log( 30000, this, new StringBuilder( StringDecoder.decode("") ).append( slaveId ).append( StringDecoder.decode("") ).toString() );   //$NON-NLS-1$
			return 0; // So slave can shutdown based on this information
		}
		
		// Update quickcache only one time after slave comes up and if file cache is not initialized yet  
		if( !holder.flagged && holder.creationTime < (System.currentTimeMillis()-(2*60*1000)) ){  // 2 minutes delay for updating cache
			
			LoggingFW.log( 10000, this, new StringBuilder(StringDecoder.decode("") ).append( IpAddress.longToIp(holder.registeredTime) ).toString() );  //$NON-NLS-1$

			try{
				holder.flagged = holder.slaveFacade.requestFileCache();
			}catch(RemoteException e){
				LoggingFW.log( 40000, this, e.getMessage() );
			}
		}
		
		holder.lastContactTime = System.currentTimeMillis();
		holder.engineStatus = status;
		holder.engineStatus.setMachineIp(IpAddress.longToIp(holder.registeredTime));
		LoggingFW.log( 10000, this, new StringBuilder( StringDecoder.decode("") ).append( slaveId ).toString() );   //$NON-NLS-1$

		return 1;
	}
	
	
    /*
     * Start a background thread to remove and cleanup
     * disconnected slaves. 
     * */
    private void startCleanupThread(){
    	
        Runnable r = new Runnable(){
            
            @Override
            public void run(){
                while( true ){
                    try{
                        Thread.sleep( 5000 );
                        
                    }catch( InterruptedException e){
                        continue;
                    }
                    removeDisconnectedSlaves();
                }            
            }        
        };
        new Thread(r).start();
        
    }
	
    /**
     * Removes the given profile from all recently contacted slaves 
     * @param psh ProfileSelectorHolder the profile to remove
     */
    public void removeProfileInSlaves( ProfileSelectorHolder psh ){
    	
		SlaveHolder sh;		
		
		for( int i=0; i<slaves.size(); i++ ){
			sh = (SlaveHolder)slaves.get(i);			
			try{
				if(sh.isRecentlyContacted()) sh.slaveFacade.removeProfile( psh.getProfileId() );
				
			}catch(RemoteException e){
				LoggingFW.log( 40000, this, e.getMessage(), e );					
			}
		}  	
	    	
    }
    
	
	// ===================================================================================
	// ===================================================================================
	// Methods related to RemoteMasterFacade class					
	// ===================================================================================
	// ===================================================================================
    
    
    /**
     * Terminates a slave and removes any message files associated with this slave from the CacheManager
     * that are not yet processed. 
     */
	@Override
	public void terminateSlave(int slaveId) {
		
		SlaveHolder holder = getSlaveHolderById( slaveId );
		
		if( holder != null ){
			LoggingFW.log( 20000, this, new StringBuilder( StringDecoder.decode("") ).append( IpAddress.longToIp(holder.registeredTime) ).append( StringDecoder.decode("") ).toString() );  //$NON-NLS-1$
			slaves.remove(holder);	
			
			CacheManager.getInstance().updateAll(holder.registeredTime);
		}

	}

	@Override
	public void mergeReportCollector(int seq, int slaveId, ReportCollector collector) {
		
		// Merge the statistics collected by the slave into the collector of the master.
		ReportCollector master = ReportsManager.getInstance().getCurrentCollector(collector.getProfileId());
		LoggingFW.log(10000, this,  new StringBuilder(StringDecoder.decode("")).append(master.printCachedSize()).toString()); //$NON-NLS-1$
		ReportsManager.getInstance().mergeCollector2(collector);
		LoggingFW.log(10000, this,   new StringBuilder(StringDecoder.decode("")).append(master.printCachedSize()).toString());  //$NON-NLS-1$
	}

	/**
	 * Finds and returns a connected slave based on its IP address, if it was recently contacted. 
	 * @param ip long 
	 * @return SlaveHolder or null if not found
	 */	
	protected SlaveHolder getSlaveHolderByIp( long ip ){
		SlaveHolder sm;
	    for(int i=0; i<slaves.size();i++){
	    	sm = slaves.get(i);
	    	if( sm.registeredTime == ip && sm.isRecentlyContacted() )
	    		return sm;
	    	
	    }
	    return null;
		
	}

	// Set the machine IP across a bunch of MessageFileHolders. 
	private void setMachineIpOnFiles( Vector<MessageFileHolder> v, long ip ){
		for( int i=0; i<v.size(); i++ )
			v.get(i).setMachineIp(ip);		
	}

	
	/**
	 * Starts and attempts to bind the current instance of this class with the RMI Registry. 
	 */
	protected boolean start() {
		
		if(!AppConfig.getInstance().isClusteringEnabledOld() || 
				!AppConfig.getInstance().isClusterMasterOld()){
			
			LoggingFW.log( 10000, this, StringDecoder.decode("") );  //$NON-NLS-1$
			return true;
		}
		
		String url = getRMIBindString();
		try{
			LocateRegistry.createRegistry( AppConfig.getInstance().getRmiLookupPort() );
			UnicastRemoteObject.exportObject(this, AppConfig.getInstance().getRmiMasterPort());
			Naming.rebind( url.toString(), this );			
			LoggingFW.log( 20000, this, new StringBuilder( BrandingSettings.getInstance().getProductName() ).append( StringDecoder.decode("") ).append( AppConfig.getInstance().getRmiMasterPort() ).toString() ); //$NON-NLS-1$

		}catch(RemoteException e){
			LoggingFW.log( 40000, this, e.getMessage(), e );
			return false;

		}catch(MalformedURLException e){
			LoggingFW.log( 40000, this, e.getMessage(), e );									
			return false;			
		}
		return true;
	}

	/**
	 * Removes slaves with the same IP address.
	 * 
	 * @param ip long
	 */
	private void removeSlavesByIp( long ip ){		
		Iterator<SlaveHolder> iter = slaves.iterator();
		SlaveHolder sh;
		
		while( iter.hasNext()){
			sh = iter.next();
			if( sh.registeredTime == ip){
				LoggingFW.log( 20000, this, new StringBuilder( StringDecoder.decode("") ).append( sh.slaveId ).append( StringDecoder.decode("") ).append( TGlob.formatDate( sh.lastContactTime ) ).toString() );  //$NON-NLS-1$
				CacheManager.getInstance().updateAll(sh.registeredTime);
				iter.remove();
			}
		}		
	}
	
	/**
	 * Finds and returns a connected slave based on its id, if it was recently contacted. 
	 * @param slaveId int 
	 * @return SlaveHolder or null if not found
	 */	
	protected SlaveHolder getSlaveHolderById(int slaveId){
		SlaveHolder sm;
	    for(int i=0; i<slaves.size();i++){
	    	sm = slaves.get(i);
	    	if( sm.slaveId == slaveId && sm.isRecentlyContacted() )
	    		return sm;
	    	
	    }
	    return null;
		
	}
	
	
    /**
     * Returns the list of EngineStatusHolders for all the slaves
     * 
     * @return List
     */
    public List<EngineStatusHolder> getStatusForAllSlaves(){

		List<EngineStatusHolder> engStatus = new ArrayList<EngineStatusHolder>(slaves.size());
    	for( int i=0; i<slaves.size();i++)
    		engStatus.add( ((SlaveHolder)slaves.get(i)).engineStatus );
    	
        return engStatus;        
    }	

	/**
	 * Returns the content of a single file from a slave. 
	 * @param serverMachineIp long IP of the slave holding the file, or -1 to search all slaves
	 * @param filePath String path of the file
	 * @param profileId int
	 * @return byte[] file content
	 * @throws IOException if the file could not be obtained
	 */
	public byte[] getFileContentFromSlave(long serverMachineIp, String filePath, int profileId) throws IOException{
		SlaveHolder sh;      
	    byte[] ba;      
      
	    // If serverMachineIp is not given, we might need to try and locate the file in all the slaves
	    if( serverMachineIp == -1 ){
	    
	    	for( int i=0; i<slaves.size(); i++ ){
	    		sh = slaves.get(i);
	    		if( sh != null && sh.isRecentlyContacted() ){
	    			ba = sh.slaveFacade.getFileContent( filePath, profileId );
	    			if( ba != null ) return ba;
	    		}
	    	}
	    	
	    	throw new IOException( StringDecoder.decode("") ); //$NON-NLS-1$
	    	
	    	
	    }else{
      
	    	if( (sh = getSlaveHolderByIp( serverMachineIp )) == null )		
	    		throw new IOException( StringDecoder.decode("") ); //$NON-NLS-1$
	    
	    	if( (ba = sh.slaveFacade.getFileContent( filePath, profileId )) != null ) return ba;
     
	    	throw new IOException( StringDecoder.decode("") ); //$NON-NLS-1$
	    }
		
	}
	
	

	@Override
	public void addCachedFileHolder(int slaveId, MessageFileHolder holder) {

		SlaveHolder slaveHolder = getSlaveHolderById( slaveId );  // to get the IP
		
		if( slaveHolder == null ) return; // Slave might have died already!  
		
		holder.setMachineIp(slaveHolder.registeredTime);
		// further collect the message file holder to local cache
    	MessageFileCache cache = CacheManager.getInstance().getCache( holder.getProfileId() );
    	if( cache != null ) cache.addToCache( holder );				
		
	}

	@Override
	public void updateBayesian( int slaveId, int profileId, boolean spam, String contents) {

		LoggingFW.log( 10000, this, new StringBuilder( StringDecoder.decode("") ).append( slaveId ).append( StringDecoder.decode("") ).toString() );  //$NON-NLS-1$
		
		if(spam)
			RulesRegistry.getInstance().getRuleSet(profileId).getBayesian().getHamCorpus().updateDatabase(contents);
		else{
			RulesRegistry.getInstance().getRuleSet(profileId).getBayesian().getSpamCorpus().updateDatabase(contents);
			
		}
		
	}
	
	
    /**
     * Alters the existing profile with new values 
     * @param psh ProfileSelectorHolder the new profile representation
     */
    public void alterProfileInSlaves( ProfileSelectorHolder psh ){
    	
		SlaveHolder sh;		
		for( int i=0; i<slaves.size(); i++ ){
			sh = (SlaveHolder)slaves.get(i);			
			try{
				if( sh.isRecentlyContacted()) sh.slaveFacade.alterProfile(psh);
				
			}catch(RemoteException e){
				LoggingFW.log( 40000, this, e.getMessage(), e );					
			}
		}  			

    }

    
    
	@Override
	public void requestFullBayesianDownload(final int slaveId, final int profileId) {

		LoggingFW.log( 20000, this, new StringBuilder( StringDecoder.decode("") ).append( slaveId ).append( StringDecoder.decode("") ).append( profileId ).toString() ); //$NON-NLS-1$
		
		Runnable r = new Runnable(){

			@Override
			public void run() {

				SlaveHolder sh = null;
				try {

					
					if( (sh = getSlaveHolderById( slaveId )) == null || !sh.isRecentlyContacted()){
						LoggingFW.log( 30000, this, new StringBuilder( StringDecoder.decode("") ).append( slaveId ).toString() );  //$NON-NLS-1$
						return;
					} 
					
					
					long t1 = System.currentTimeMillis();
					WordList spam = RulesRegistry.getInstance().getRuleSet(profileId).getBayesian().getSpamCorpus();
					
					WordList grey = RulesRegistry.getInstance().getRuleSet(profileId).getBayesian().getHamCorpus();
					
					byte[] spamBytes = TGlob.serializeObjectToBytes( true, spam );
					byte[] greyBytes = TGlob.serializeObjectToBytes( true, grey );
					
					// Update both at the same time so the consistency can be maintained. 
					sh.slaveFacade.updateBayesianDatabase( spamBytes, profileId, false, (int)spam.getCorpusCount(), spam.getMinStringLength(), true );
					sh.slaveFacade.updateBayesianDatabase( greyBytes, profileId, true, (int)grey.getCorpusCount(), spam.getMinStringLength(), true );

					
					t1 = System.currentTimeMillis() - t1;
					LoggingFW.log( 20000, this, new StringBuilder( StringDecoder.decode("") ).append( t1 ).append( StringDecoder.decode("") ).toString() );  //$NON-NLS-1$
					
				}catch (IOException e) {
					// failures are ignored
					return;
					
				}
				
			}
			
		};
		
		new Thread(r).start();
		
	}
	
	public void sendBayesianUpdateToSlaves(byte[] serializedBayesianObjectBytes, int profileId, boolean spam, int corpusCount, int minLength) {
		
		// Iterate through all slaves and notify about updates.
		SlaveHolder slaveMap;
		for( int i=0; i<slaves.size(); i++ ){

			slaveMap = slaves.get(i);
			try{
				// Only recently contacted slaves receive the update; it is never sent as a full download. 
				if( slaveMap.isRecentlyContacted() ) {
					if( LoggingFW.isDebugEnabled(this) )
						LoggingFW.log( 10000, this, new StringBuilder( StringDecoder.decode("") ).append( IpAddress.longToIp(slaveMap.registeredTime) ).append( StringDecoder.decode("") ).append( slaveMap.slaveId ).toString() );  //$NON-NLS-1$

					slaveMap.slaveFacade.updateBayesianDatabase(serializedBayesianObjectBytes, profileId, spam, corpusCount, minLength, false);
				}
			}catch(RemoteException e){
				LoggingFW.log( 40000, this, e.getMessage(), e );					
			}			
		}  
		
	}

	

	public boolean moveRemoteFile(int profileId, String filePath,
			int sourceFolderId, int destFolderId) {
		
		SlaveHolder sh;
		boolean result;
		
		for( int i=0; i<slaves.size(); i++ ){
			sh = slaves.get(i);			
			try{
				if( sh.isRecentlyContacted()) 
					if( (result = sh.slaveFacade.moveFile(profileId, filePath, sourceFolderId, destFolderId)) )
						return result;
				
			}catch(RemoteException e){
				LoggingFW.log( 40000, this, e.getMessage(), e );	
				return false;
			}
		}  	
		
		
		return false;
	}

}
