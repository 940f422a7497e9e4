package com.velronia.xeams.remote;

import com.velronia.commons.exception.NotYetImplementedException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.LinkedQueue;
import com.velronia.commons.util.NetworkUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.bean.MessageFileHolder;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.connector.ProfileSelectorHolder;
import com.velronia.xeams.connector.ProfileSelectorRegistry;
import com.velronia.xeams.rulesengine.EngineSettings;
import com.velronia.xeams.rulesengine.RulesEngine;
import com.velronia.xeams.rulesengine.RulesRegistry;
import com.velronia.xeams.rulesengine.bayesian.WordList;
import com.velronia.xeams.rulesengine.reports.ReportCollector;
import com.velronia.xeams.util.BrandingSettings;
import com.velronia.xeams.util.CacheManager;
import com.velronia.xeams.webfront.EngineStatusHolder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.List;

import unnamed.StringDecoder;

/**
 * Provides master access to various functions in the slave
 * 
 * @see MasterFacade
 * 
 * 
 */
public class SlaveFacade implements RemoteSlaveFacade {

	protected long serverRunningSince;

	protected static SlaveFacade singleton = null;

	// Uniquely identifies this slave with the master
	protected int slaveId;

	// Space to hold cached files from this slave if the connection to the master
	// is lost
	protected LinkedQueue<MessageFileHolder> cachedFiles;

	// Number of times the server failed to respond to the heartbeat request
	protected int totalFailureCount;

	// To check if the master failed to answer the query
	protected boolean masterAlive;
	
	protected RemoteMasterFacade masterFacade = null;
	
	// Shuts down us from the outside
	protected boolean terminated;
	
	protected static final int CACHE_FLUSH_BUFFER = 100;
	
	// Have we sent this server the messages in our cache?
	protected boolean initialMessageCacheSent;

	protected long lastContactTime;

	private SlaveFacade() {
		this.cachedFiles = new LinkedQueue<MessageFileHolder>();
		this.serverRunningSince = System.currentTimeMillis();
		this.terminated = false;
		this.masterAlive = false;
		this.totalFailureCount = 0;
		
		// Start pinging the master in a background thread to make sure that we can still talk to it.
		watchForMaster();
	}

	/**
	 * Sends a request to the master to fetch the content from the given profile.
	 * The content is expected to be serialized, so we will first decompress it
	 * and cast it to a String
	 * 
	 * @param profileId
	 */
	public String fetchProfileFromMaster(int profileId) {

		if (masterFacade == null) {
			return "";
		}

		try {

			byte[] uncompressedProfileContent;
			if ((uncompressedProfileContent = masterFacade.pullProfile(profileId)) != null) {

				String ruleSetContent = "";
				try {
					ruleSetContent = (String) TGlob.decompress(uncompressedProfileContent);
				} catch (ClassNotFoundException e) {
					LoggingFW.log(40000, this, e.getMessage(), e);
				} catch (IOException e) {
					LoggingFW.log(40000, this, e.getMessage(), e);
				}
				return ruleSetContent;

			} else {
				return "";
			}

		} catch (RemoteException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage(), e);
		}

		return "";
	}

	/**
	 * Cache the message in a local queue
	 * 
	 * @param holder
	 */
	public void sendSavedFileName(MessageFileHolder holder) {
		this.cachedFiles.add(holder);
	}

	protected void flushQueues() {

		if (this.cachedFiles.isEmpty())
			return;
		
		if (masterAlive == false)
			return;

		int processed = 0;
		while (true) {
			
			if (processed >= CACHE_FLUSH_BUFFER)
				break;
			
			MessageFileHolder mfh = this.cachedFiles.poll();
			try {
				this.masterFacade.addCachedFileHolder(this.slaveId, mfh);
			} catch (RemoteException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
				break;
			}
			
			if (this.cachedFiles.isEmpty())
				break;
			
			processed++;
		}
		
		if (processed >= CACHE_FLUSH_BUFFER)
			LoggingFW.log(30000, this, StringDecoder.decode("") + cachedFiles.size());
	}
	/**
	 * Sends any updates made to the Bayesian database to the master.  It will not retry in case the inserts
	 * fail for some reason.
	 * 
	 * @param classifierId
	 * @param isSpam
	 * @param word
	 */
	public boolean sendBayesianUpdate(int classifierId, boolean isSpam, String word) {
		if (masterAlive == false)
			return false;
		
		try {
			LoggingFW.log(10000, this, StringDecoder.decode(""));
			((RemoteMasterFacade) this.masterFacade).updateBayesian(this.slaveId, classifierId, isSpam, word);
			return true;
		} catch (RemoteException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		
		return false;
	}
	
	/**
	 * Any updates made on the master will have to be written to us
	 */
	@Override
	public void updateProfile(byte[] compressedRuleSetObject, int receivingEngineId) {
		
		LoggingFW.log(10000, this, StringDecoder.decode("") + compressedRuleSetObject.length);
		
		try {
			String ruleSetContent = (String) TGlob.decompress(compressedRuleSetObject);
			
			EngineSettings settings = new EngineSettings(receivingEngineId);
			if (settings.parse(ruleSetContent) == false)
				return;
			
			// Use the settings that we have parsed and set them directly on to
			// the rule set... No file writing
			if (settings.getStatus() > 0) {
				RulesRegistry.getInstance().getRuleSet(settings.getStatus()).setSettings(settings);
				LoggingFW.log(10000, this, StringDecoder.decode("") + settings.getStatus());
			} else
				LoggingFW.log(40000, this, StringDecoder.decode("") + settings.getStatus());
			
		} catch (ClassNotFoundException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
	}
	
	@Override
	public void alterProfile(ProfileSelectorHolder profileSelector) {
		ProfileSelectorRegistry.getInstance().saveProfile(profileSelector);
	}
	
	@Override
	public int getId() {
		return this.slaveId;
	}
	
	/**
	 * Checks whether the master's web server answers and, if so, connects to the master
	 */
	private boolean checkMasterReachable() {
		
		if (AppConfig.getInstance().isClusteringEnabledOld() && !AppConfig.getInstance().isClusterMasterOld()) {

			String masterSiteUrl = StringDecoder.decode("") + AppConfig.getInstance().getRmiBindingHost() + "" + AppConfig.getInstance().getWebServerPort() + StringDecoder.decode("");
	
			try {
				String fetchUrl = TGlob.fetchUrl(masterSiteUrl);
				if (fetchUrl != null && fetchUrl.indexOf(StringDecoder.decode("")) > 0) {					
					return connectToMaster();
					
				} else {
					return false;
				}
			} catch (VelroniaException e) {
				return false;
			}

		}
		
		return true;
	}
	
	@Override
	public void removeProfile(int profileId) {
		if (ProfileSelectorRegistry.getInstance().deleteProfileAt(profileId)) {
			LoggingFW.log(20000, this, StringDecoder.decode("") + profileId + StringDecoder.decode(""));
		} else {
			LoggingFW.log(30000, this, StringDecoder.decode("") + profileId + StringDecoder.decode(""));
		}
	}
	/**
	 * Connect to the master
	 * 
	 */
	private boolean connectToMaster() {
		boolean handshakeSucceeded = false;

		try {

			try {
				// Make our PORT available to the outside world
				UnicastRemoteObject.exportObject(this, AppConfig.getInstance().getRmiSlavePort());
			} catch (RemoteException e) {
				LoggingFW.log(30000, this, e.getMessage());
			}

			// Get a reference to the remote object from the remote side
			String rmiUrl = "";

			rmiUrl = "" + AppConfig.getInstance().getRmiBindingHost() + "" + AppConfig.getInstance().getRmiLookupPort();
			this.masterFacade = (RemoteMasterFacade) Naming.lookup(MasterFacade.getRMIBindString());

			// Get us a unique id so that the master can distinguish between us
			// and other slaves
			this.slaveId = this.masterFacade.registerSlave(this);
			LoggingFW.log(20000, this, StringDecoder.decode("") + AppConfig.getInstance().getRmiBindingHost() + StringDecoder.decode("") + this.slaveId);

			int[] profileIds;
			// If there are no profiles, then request the data for profile
			// Id 1
			if ((profileIds = ProfileSelectorRegistry.getInstance().getProfileIds()) != null) {
				LoggingFW.log(20000, this, StringDecoder.decode("") + profileIds.length);
				for (int i = 0; i < profileIds.length; i++) {

					// Profile ids 99 and 0 are not requested from the master
					if (profileIds[i] == 99 || profileIds[i] == 0) {
						// Skip this...						
					} else {
						
						LoggingFW.log(20000, this, StringDecoder.decode("") + profileIds[i]);
						((RemoteMasterFacade) this.masterFacade).requestFullBayesianDownload(this.slaveId, profileIds[i]);
					}
				}
			} else {
				LoggingFW.log(20000, this, StringDecoder.decode(""));
				((RemoteMasterFacade) this.masterFacade).requestFullBayesianDownload(this.slaveId, 1);
			}
			
			this.initialMessageCacheSent = false;

			this.masterAlive = true;
			handshakeSucceeded = true;
		} catch (RemoteException e) {
			LoggingFW.log(40000, this, e.getMessage());
		} catch (MalformedURLException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		} catch (NotBoundException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		} 

		return handshakeSucceeded;
	}
	
	/**
	 * Send the current message cache to the server
	 */
	public boolean sendInitialMessageCacheToServer(List<MessageFileHolder> inbox, List<MessageFileHolder> outbox, List< MessageFileHolder> quarantine, int profileId) {
		if (masterAlive == false)
			return false;
		
		try {
			masterFacade.sendInitialMessageCache(
					slaveId, 
					TGlob.serializeObjectToBytes(true, inbox), 
					TGlob.serializeObjectToBytes(true, outbox),
					TGlob.serializeObjectToBytes(true, quarantine),
					profileId);
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}

		return false;
	}
	/**
	 * We will ping the master and make sure if it is there for us. If not, we
	 * will store all the events happening during that period and buffer them
	 * until the server is back. The ping interval is 10 seconds currently
	 */
	private void pingMasterLoop() {
		
		SlaveFacade pointer = this;
		while (pointer.terminated == false) {
			

			try {
				Thread.sleep(10 * 1000);
			} catch (InterruptedException e) {
				// Ignore this...
			}
			
			// Make sure we have not been shut down since we started sleeping
			if (pointer.terminated == true) {
				break;
			}
			
			// Try to reach the master again
			if (masterAlive == false) {
				pointer.checkMasterReachable();
			}
			
			if (pointer.terminated == true) 
				break;
			
			// If there is no master known by us right now then do nothing
			if (pointer.masterFacade == null || masterAlive == false) {
				LoggingFW.log(20000, this, StringDecoder.decode(""));
				continue;
			}
			
			// ping the master
			try {

				long pingStartTimeMs = System.currentTimeMillis();
				int pingResult = pointer.masterFacade.ping(this.slaveId, new EngineStatusHolder());
				long pingEndTimeMs = System.currentTimeMillis();
				if (pingResult == 1) {

					this.totalFailureCount = 0;
					this.masterAlive = true;
					this.lastContactTime = System.currentTimeMillis();
					
					LoggingFW.log(10000, this, StringDecoder.decode("") + (pingEndTimeMs - pingStartTimeMs) + StringDecoder.decode(""));
					
					// Flush the file names
					long startTime = System.currentTimeMillis();
					flushQueues();
					LoggingFW.log(10000, this, StringDecoder.decode("") + (System.currentTimeMillis() - startTime) + StringDecoder.decode(""));
				} else if (pingResult == 0) {
					
					LoggingFW.log(20000, this, StringDecoder.decode(""));
					LoggingFW.log(10000, this, StringDecoder.decode("") + (pingEndTimeMs - pingStartTimeMs) + StringDecoder.decode(""));
					masterAlive = false;
				}

			} catch (RemoteException e) {
				LoggingFW.log(30000, this, StringDecoder.decode("") + e.getMessage());
				this.totalFailureCount++;
				masterAlive = false;
			} catch(NullPointerException e) {
				LoggingFW.log(30000, this, StringDecoder.decode("") + e.getMessage(), e);
				this.totalFailureCount++;
				masterAlive = false;
			}
		}

	}
	
	/**
	 * Singleton
	 */
	public static SlaveFacade getInstance() {
		if (singleton == null) {
			singleton = new SlaveFacade();
		}

		return singleton;
	}

	private void mergeBayesianList(byte[] compressedWordList, int classifierId, boolean isSpamDatabase, int minCount, int maxCount, boolean clearDatabase) {
		
		try {
			
			WordList refreshedWordList = (WordList) TGlob.deserializeObjectFromBytes(true, compressedWordList);
			if (isSpamDatabase) {
				LoggingFW.log(10000, this, StringDecoder.decode("") + classifierId);
				RulesRegistry.getInstance().getRuleSet(classifierId).getBayesian().getSpamCorpus().mergeList(refreshedWordList, minCount, maxCount, clearDatabase);
			} else {
				LoggingFW.log(10000, this, StringDecoder.decode("") + classifierId);
				RulesRegistry.getInstance().getRuleSet(classifierId).getBayesian().getHamCorpus().mergeList(refreshedWordList, minCount, maxCount, clearDatabase);
			}
		} catch (ClassNotFoundException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
	}

	/**
	 * Writes the received Bayesian data to the Bayesian datbase
	 * 
	 * @param compressedWordList
	 * @param classifierId
	 * @param isSpamDatabase
	 * @param minCount
	 * @param maxCount
	 * @param clearDatabase
	 */
	@Override
	public void updateBayesianDatabase(byte[] compressedWordList, int classifierId, boolean isSpamDatabase, int minCount, int maxCount, boolean clearDatabase) {
		mergeBayesianList(compressedWordList, classifierId, isSpamDatabase, minCount, maxCount, clearDatabase);
	}
	
	/**
	 * Sends the name of this host to the master
	 */
	@Override
	public String getName() {
		return NetworkUtils.getLocalIp();
	}

	@Override
	public boolean requestFileCache() {
		return CacheManager.getInstance().refreshAll();
	}
	
	/**
	 * @return  Returns unix time this object last accessed the master. Compare this with system unix time to evaluate if the master is gone.
	 */
	public long getLastContactTime() {
		return this.lastContactTime;
	}

	/**
	 * Sends the report collector to the master. The master will merge its
	 * existing collector with the one being received. Returns true if everything
	 * went fine. False otherwise...
	 * 
	 * @param reportCollector
	 */
	public boolean sendReportCollector(int engineId, ReportCollector reportCollector) {
		
		if (masterAlive == false)
			return false;
		
		try {
			masterFacade.mergeReportCollector(this.slaveId, engineId, reportCollector);
			return true;
		} catch (RemoteException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return false;
		}
	}
	
	/**
	 * Teminates the slave. 
	 * 
	 */
	public void terminateSlave() {
		
		this.terminated = true;
		
		if (masterAlive) {
			
			try {
				
				LoggingFW.log(20000, this, StringDecoder.decode(""));
				masterFacade.terminateSlave(this.slaveId);
			} catch (RemoteException e) {
				LoggingFW.log(30000, this, StringDecoder.decode("") + e.getMessage());
			}
		}
	
	}
	
	/**
	 * Get the slave to check for the master in another thread 
	 */
	public void watchForMaster() {
		if (AppConfig.getInstance().isClusteringEnabledOld() && !AppConfig.getInstance().isClusterMasterOld()) {
			
			final Runnable runnable = new Runnable() {
				
				@Override
				public void run() {

					LoggingFW.log(20000, this, StringDecoder.decode("") + BrandingSettings.getInstance().getProductName() + StringDecoder.decode(""));
					pingMasterLoop();
				}
			};
			
			new Thread(runnable).start();
		} else {
			LoggingFW.log(10000, this, StringDecoder.decode(""));
		}
	}
	
	public boolean isMasterAlive() {
		return masterAlive;
	}
	
	/**
	 * Move a file from one engine id to another
	 */
	@Override
	public boolean moveFile(int fromEngineId, String fileName, int intoEngineId, int i) {
		throw new NotYetImplementedException(StringDecoder.decode(""));
	}
	
	/**
	 * Sends the content of the given file stored for the given profile, or null if it cannot be read
	 * 
	 * @param fileName
	 * @param profileId
	 */
	@Override
	public byte[] getFileContent(String fileName, int profileId) {

		LoggingFW.log(10000, this, StringDecoder.decode("") + fileName);
		String fileDate = MessageFileHolder.parseFileDate(fileName);
		try {
			String directory = RulesEngine.resolveKey(profileId, fileDate) + TGlob.FILE_SEP;
			String filePath = directory + fileName;
			if (!isWithinDirectory(directory, filePath)) {
				return null;
			}
			return TGlob.readFileToBytes(filePath);
		} catch (FileNotFoundException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Returns true if the given path lies inside the given directory
	 */
	private static boolean isWithinDirectory(String directory, String path) throws IOException {
		String base = new File(directory).getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		String target = new File(path).getCanonicalPath();
		return target.startsWith(base);
	}

	/**
	 * Main
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		
		getInstance();
		
		while (true) {
			
			String command = TGlob.prompt(StringDecoder.decode(""), "");
			if (command.equals(StringDecoder.decode(""))) {
				System.exit(0);
			} else {
				// ignore
			}
		}
	}
}
