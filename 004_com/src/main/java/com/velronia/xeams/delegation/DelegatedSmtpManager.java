/*
 * Keeps a list of per-domain next-hop SMTP settings (domain, host, port) read from an XML file in
 * the application config directory, and uses it to check recipients against the next-hop server.
 * The single instance reads the file once when it is created. upsertHost and removeDomain change
 * the in-memory list, then rewrite the whole file through saveConfigs. deliver takes the host and
 * port from that list, or from the static host table when the domain has no entry, runs an SMTP
 * verification and maps the outcome onto the RESULT_ constants, reading and updating the recipient
 * cache when enabled. A per-domain port state table, kept in memory until clearPortStates, records
 * the outcome of a probe on port 2525 and steers later checks for that domain.
 */
package com.velronia.xeams.delegation;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.Messages;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.SmtpClient;
import com.velronia.commons.util.net.SmtpListener;
import com.velronia.commons.util.net.StaticHostTable;
import com.velronia.commons.util.xml.XmlReader;
import com.velronia.commons.util.xml.XmlWriter;
import com.velronia.xeams.bean.DelegatedSmtpConfigHolder;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.rulesengine.RecipientCache;
import com.velronia.xeams.util.MailServerConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DelegatedSmtpManager {

	/**
	 * Created on the first getInstance call.
	 */
	private static DelegatedSmtpManager instance = null;
	private static final String EMPTY = "";
	/**
	 * Kept in file order; lookups use the first case-insensitive domain match.
	 */
	private List<DelegatedSmtpConfigHolder> delegatedSmtpConfigs;

	private static final short PORT_STATE_NONE = 0;
	private static final short PORT_STATE_OK = 1;
	private static final short PORT_STATE_FALLBACK = 2;
	private static final short PORT_STATE_FAILED = 3;
	/**
	 * Keyed by the domain taken from the recipient; deliver treats an absent key the same as
	 * PORT_STATE_NONE.
	 */
	private Hashtable<String, Short> portStates = new Hashtable<String, Short>();

	/**
	 * Read the configurations	
	 */
	private void loadConfigs() {		
		// A missing file leaves the list empty and logs nothing.
		if (!getConfigFile().exists())
			return;
		
		try {
			XmlReader xr;
			FileInputStream fis =  new FileInputStream(getConfigFile());
			try {
				xr = new XmlReader(fis);
				NodeList entries = xr.getElementsByTagName(unnamed.I.C(""));
				// Entries whose domain is missing or only whitespace are skipped; the host may
				// still be null.
				for (int i = 0; i < entries.getLength(); i++) {					
					String domain = xr.getChildText(entries.item(i), unnamed.I.C(""));
					String hostName = xr.getChildText(entries.item(i), unnamed.I.C(""));					
					String port = xr.getChildText(entries.item(i), unnamed.I.C(""));
					if (domain != null && !domain.trim().isEmpty()) {
						// The port defaults to 25 when it is missing or not an integer, e.g. "abc"
						// gives 25 and "2525" gives 2525.
						int tmppPort = 25;
						if (TGlob.isValidInteger(port))
							tmppPort = Integer.parseInt(port);
						
						this.delegatedSmtpConfigs.add(new DelegatedSmtpConfigHolder(domain, hostName, tmppPort));
					}
				}
			} catch (Exception e) {
				// A parse error is logged, and entries added before the failure stay in the list.
				LoggingFW.log(40000, this, unnamed.I.C("") + getConfigFile() + unnamed.I.C("") + e.getMessage());				
			}
			fis.close();
		} catch (IOException e) {
			LoggingFW.log(40000, this, unnamed.I.C("") + getConfigFile() + unnamed.I.C("") + e.getMessage());
		}
	}
	
	/**
	 * Returns the name of the file in which configuration is saved
	 * @return
	 */
	private File getConfigFile() {
		return new File(AppConfig.getConfigPath(), unnamed.I.C(""));
	}	
	
	/**
	 * Returns an instance that is backed by a file
	 * @return
	 */
	public static DelegatedSmtpManager getInstance() {
		// Nothing guards against two callers creating instances at the same moment.
		if (instance == null)
			instance = new DelegatedSmtpManager();
		return instance;
	}
	
	/**
	 * Returns the current configurations
	 * @return
	 */
	public List<DelegatedSmtpConfigHolder> getConfigs() {
		// Returns the live list, so caller changes affect deliver and the next saveConfigs.
		return this.delegatedSmtpConfigs;
	}

	/**
	 * The constructor. Reads the current configuration from XML
	 */
	private DelegatedSmtpManager() {
		this.delegatedSmtpConfigs = new ArrayList<DelegatedSmtpConfigHolder>();
		this.loadConfigs();
	}
	
	/**
	 * Locate the information for given domain
	 * @param domain
	 * @return
	 */
	private DelegatedSmtpConfigHolder findByDomain(String domain) {
		for (DelegatedSmtpConfigHolder holder : this.delegatedSmtpConfigs) {						
			if (holder.getDomainName().equalsIgnoreCase(domain)) {
				return holder;
			}
		}
		return null;
	}
	
	/**
	 * Removes given domain from the system
	 * @param domain
	 * @return
	 */
	public boolean removeDomain(String domain) {
		// Only the first match is removed; when nothing matches, the method returns false without
		// saving.
		for(int i = 0;i < this.delegatedSmtpConfigs.size();i++) {			
			if (this.delegatedSmtpConfigs.get(i).getDomainName().equalsIgnoreCase(domain)) {
				this.delegatedSmtpConfigs.remove(i);
				saveConfigs();
				return true;
			}
		}
		return false;
	}

	/**
	 * Saves the configuration to the xml file
	 */
	public void saveConfigs() {
		// Rebuilds the whole document from the list, so after the call the file mirrors memory.
		XmlWriter xw = new XmlWriter(unnamed.I.C(""));		
		Element elRoot = xw.getDocument().createElement(unnamed.I.C(""));		
		for (DelegatedSmtpConfigHolder delegatedSmtpConfigHolder : this.delegatedSmtpConfigs) {
			XmlWriter xwEntry = new XmlWriter(xw.getDocument(), elRoot, unnamed.I.C(""));			
			xwEntry.addTextElement(unnamed.I.C(""), delegatedSmtpConfigHolder.getDomainName());
			xwEntry.addTextElement(unnamed.I.C(""), delegatedSmtpConfigHolder.getHostName());			
			xwEntry.addIntElement(unnamed.I.C(""), delegatedSmtpConfigHolder.getPort());
		}
		xw.appendElement(elRoot);
		xw.savePretty(getConfigFile());
	}
	
	/**
	 * Insert given configurations to the DelegationManager
	 * 
	 * @param domainName
	 * @param serverNameOrIp
	 * @return the number of entries if an item was modified, or the negated new number
	 * of entries if the item was added
	 */
	public int upsertHost(String domainName, String serverNameOrIp, int port) {
		boolean added = true;
		// The loop does not stop at the first match, so every duplicate entry for the domain gets
		// the new host and port.
		for (DelegatedSmtpConfigHolder delegatedSmtpConfigHolder : this.delegatedSmtpConfigs) {			
			if (delegatedSmtpConfigHolder.getDomainName().equalsIgnoreCase(domainName)) {				
				delegatedSmtpConfigHolder.setHostName(serverNameOrIp);
				delegatedSmtpConfigHolder.setPort(port);
				added = false;
			}			
		}
		// Size is read before any add. With 3 entries, an update returns 3, while an add makes 4
		// entries and returns -4.
		int result = this.delegatedSmtpConfigs.size();
		if (added) {
			this.delegatedSmtpConfigs.add(new DelegatedSmtpConfigHolder(domainName, serverNameOrIp, port));			
			result = result + 1;
			result *= -1;
		}
		// The file is rewritten for both updates and adds.
		saveConfigs();
		return result;
	}

	public static final int RESULT_FAILED = 0;
	public static final int RESULT_DELIVERED = 1;
	public static final int RESULT_REJECTED = 2;
	public static final int RESULT_SKIPPED = 3;
	
	
	/** Verification result code that is treated like a normal acceptance. */
	public static final int PORT_ALTERNATE = 4;
	
	/**
	 * Verifies the recipient with the next hop server.
	 * 
	 * @param recipient
	 * @return 0 if verification failed, 1 if the recipient is valid, 2 if rejected and 3 if skipped
	 */
	public int deliver(String sender, String recipient) {
		
		// When disabled, no cache lookup or connection takes place.
		if ( AppConfig.getInstance().isValidateRecipientWithNextHop() == false ) {
			return RESULT_SKIPPED;
		}

	  boolean useCache = (System.getProperty("", unnamed.I.C("")).equalsIgnoreCase(unnamed.I.C("")));
	  
	  // A cached answer returns at once, with no connection.
	  if (useCache && RecipientCache.getInstance().isCachedValid(recipient)) {	  	
	  	return RESULT_DELIVERED;
	  } else if (useCache && RecipientCache.getInstance().isCachedInvalid(recipient)) {
	  	return RESULT_REJECTED;
	  }
	  
		String domain = MailServerConnection.getDomain(recipient);
		
		DelegatedSmtpConfigHolder domainConfig = findByDomain(domain);
		String serverNameOrIp = null;		
		int port;
		
		if (domainConfig == null) {
			
			// Skip the check depending on a system property
			if (System.getProperty("",EMPTY).equals(unnamed.I.C(""))) {
				// Same value as RESULT_SKIPPED.
				return 3;
			}
			
			// Without a delegated entry, host and port come from the static host table's route for
			// the domain.
			String oneMxRecord = StaticHostTable.getInstance().findRoute(domain);
			port = StaticHostTable.getInstance().getPort(oneMxRecord);
			serverNameOrIp = StaticHostTable.getInstance().getHost(oneMxRecord);
			
			/*
			 * Use port 2525 for a domain that has been marked for the fallback port
			 */			
			 
			 Short state = portStates.get(domain);
			 // The fallback state is set further down when the 2525 probe returns 2.
			 if (state != null && state.shortValue() == PORT_STATE_FALLBACK) {
			 	port = 2525;
			 }
		} else {
			serverNameOrIp = domainConfig.getHostName();
			port = domainConfig.getPort();		
		}		
		
		// Either branch can give an empty host, e.g. a delegated entry saved without a host.
		if(serverNameOrIp == null || serverNameOrIp.isEmpty()) {
			LoggingFW.log(40000, "", unnamed.I.C("") + recipient + unnamed.I.C(""));					
			return RESULT_FAILED;
		}
		
		// Padded to 9 characters so the logged conversation lines line up.
		final String prfx = TGlob.padStringR("" + Messages.getInstance().getString(unnamed.I.C("")), 9, ' ');
		SmtpListener  listener = new SmtpListener() {			
			@Override
			public void sentToServer(String line) {
				if (line == null)
					line = "";
				LoggingFW.log(10000, "", unnamed.I.C("") + prfx + unnamed.I.C("") + line.trim());
			}

			@Override
			public void receivedFromServer(String info) {
				if(info == null)
					info = "";
				LoggingFW.log(10000, "", unnamed.I.C("") + prfx + unnamed.I.C("") + info.trim());
			}					
		};
		
		LoggingFW.log(10000, "", unnamed.I.C("") + serverNameOrIp + unnamed.I.C("") + port);		
		
		SmtpClient client = new SmtpClient(listener);
		int result = client.verify(serverNameOrIp, sender, recipient, port, true);		
		
		// Result 5 returns before any cache update or port probe.
		if (result == 5) {
			return RESULT_FAILED;
		}
		
		// The 2525 probe runs only after a result of 1 or PORT_ALTERNATE, with the setting on and
		// no state yet recorded for the domain, so each domain is probed once until
		// clearPortStates.
		if (result == PORT_ALTERNATE  || result == 1) {
			
			if (AppConfig.getInstance().isDrvEnabledOnPort2525ForExchange() == false) { 
				
				// That's all
			
			} else 
				
			if (portStates.get(domain) == null || portStates.get(domain).shortValue() == PORT_STATE_NONE) { // This is a new test
				// Probe outcomes 0, 1 and 2 map to OK, FAILED and FALLBACK; any other value
				// records nothing, so the next call probes again.
				int val = client.verify(serverNameOrIp, sender, unnamed.I.C("") + domain, 2525, true);				
				if (val == 0) {
					LoggingFW.log(20000, "", unnamed.I.C("") + serverNameOrIp  + unnamed.I.C("") + domain);
					portStates.put(domain, new Short(PORT_STATE_OK));
					
				} else if (val == 1) {							
					// Jump to failed state
					LoggingFW.log(30000, "", unnamed.I.C("") + serverNameOrIp  + unnamed.I.C("") + domain + unnamed.I.C(""));					
					portStates.put(domain, new Short(PORT_STATE_FAILED));
					
				} else if (val == 2) {
					LoggingFW.log(20000, "", unnamed.I.C("") + serverNameOrIp  + unnamed.I.C("") + domain);
					portStates.put(domain, new Short(PORT_STATE_FALLBACK));
					// Only a plain 1 is retried on 2525, and the retry replaces result, so a
					// rejection there becomes RESULT_REJECTED. A PORT_ALTERNATE result is kept.
					if (result == 1)
						result = client.verify(serverNameOrIp, sender, recipient, 2525, true); // Retry the recipient on port 2525
				}
			}
		}
		
		// Tuck the recipient information in the cache			
		if (result == 1 || result == PORT_ALTERNATE) {
			// Only 1 and PORT_ALTERNATE count as delivered and 2 as rejected; every other value
			// ends in RESULT_FAILED.
			if (useCache)
				RecipientCache.getInstance().markValid(recipient);
			LoggingFW.log(10000, "", recipient + unnamed.I.C("") + serverNameOrIp);
			return RESULT_DELIVERED;

		} else if (result == 2) {
			if (useCache)
				RecipientCache.getInstance().markInvalid(recipient);
			LoggingFW.log(10000, "", recipient + unnamed.I.C("") + serverNameOrIp);
			return RESULT_REJECTED;

		} else if (result == 0) {
			// For result 0, the last reply code and client state are logged before the general
			// failure entry.
			LoggingFW.log(30000, "", unnamed.I.C("") + recipient + unnamed.I.C("") + 
					client.getLastReplyCode() + unnamed.I.C("") + client.getState());
		}
		LoggingFW.log(40000, "", unnamed.I.C("") + recipient + unnamed.I.C(""));
		// Failures are never cached, so the next check of this recipient contacts the server
		// again.
		return RESULT_FAILED;
	}
	
	/**
	 * Clearing makes every domain probe port 2525 again on its next check; any throwable from
	 * clearing is swallowed.
	 */
	public void clearPortStates() {
		try{
			portStates.clear();
		}catch(Throwable t) {}
	}
	
}
