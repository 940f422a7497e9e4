/*
 * Keeps the staging server settings in one lazily created instance: ports, flags, a set of local
 * domains, relay hosts, a pending list and refresh listeners. The private constructor fills these
 * by reading the config file through StagingConfigFile, then registers with LocalDnsResolver,
 * which calls getIP to resolve a local domain's forward-to host. Setters change memory only;
 * saveConfiguration refreshes listeners, writes the file and, on a cluster master, queues it for
 * other nodes, while reset clears the collections and rereads the file. isAllowedRecipient uses
 * the same domain set to judge relaying by authenticated senders.
 */
package com.velronia.xeams.stagingserver;

import com.velronia.commons.contract.HostResolver;
import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.LocalDnsResolver;
import com.velronia.xeams.bean.LocalDomain;
import com.velronia.xeams.bean.RelayHostHolder;
import com.velronia.xeams.cluster.ClusterManager;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.contract.Refreshable;
import com.velronia.xeams.util.AccessListManager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class StagingServerConfig implements HostResolver {

	private	int primaryPort;
	private	int secondaryPort; 
	private boolean enabled;

	private HashSet<LocalDomain> localDomains;
	private Vector<String> pendingList;
	private	boolean verbose;
	private boolean validating;

	private List<RelayHostHolder> relayHosts;
	private static StagingServerConfig instance = null;

	private	int retryCount	= -1;
	private String localHostName;
	
	private ArrayList<Refreshable> listeners;

	public boolean removeLocalDomain(String domain) {
		if(domain == null || domain.trim().length() == 0) return false;

		Iterator<LocalDomain> it = localDomains.iterator();
		while(it.hasNext()) {
			LocalDomain d = it.next();

			if(d.getLocalHostName() != null && d.getLocalHostName().equalsIgnoreCase(domain.trim())) {
				return localDomains.remove(d);
			}
		}
		return false;
	}

	@Override
	public String getIP(String localDomain) {
		Iterator<LocalDomain> it = localDomains.iterator();
		while(it.hasNext()) {
			LocalDomain d = it.next();
			if(d.getLocalHostName() != null && d.getLocalHostName().equalsIgnoreCase(localDomain.trim())) {
				String fwdTo = d.getForwardTo();
				if(fwdTo == null) return null;
				if (fwdTo.indexOf("") == -1) {
					// Only one entry, resolve that one entry
					fwdTo  = resolveAddress(fwdTo);
				} else {
					// There are more than one hosts. Select a random one.
					TokenHolder list = new TokenHolder(fwdTo, "");
					// Picks a host at a random index so lookups spread across the listed hosts;
					// with three hosts the bounds passed are 0 and 2.
					fwdTo = list.get(TGlob.getARandomInt(0, list.size()-1)).trim();
					fwdTo  = resolveAddress(fwdTo);
				}

				// On a failed resolution the scan goes on with the remaining entries, and null is
				// returned if none resolves.
				if (fwdTo != null) {
					return fwdTo;
				}
			}
		}
		return null;
	}

	/**
	 * Returns what HashSet.add returns, so whether a second entry with the same name is rejected
	 * depends on LocalDomain's equals and hashCode.
	 */
	public boolean addLocalDomain(String domain, String fwdTo, int madPk) {
		if(domain == null) return false;
		LocalDomain ld = new LocalDomain(domain, fwdTo, madPk);
		return localDomains.add(ld);
	}

	public List<RelayHostHolder> getRelayHosts() {
		return relayHosts;
	}

	/**
	 * Listeners are refreshed before the file is written; the return value is only the write
	 * result, whatever happens with cluster propagation.
	 */
	public boolean saveConfiguration() {
		StagingConfigFile f = new StagingConfigFile();
		LoggingFW.log(10000, "StagingServerSave", unnamed.h.k(""));
		notifyListeners();
		LoggingFW.log(10000, "StagingServerSave", unnamed.h.k(""));
		boolean wrote = f.writeConfig(this);
		LoggingFW.log(10000, "StagingServerSave", unnamed.h.k("")+wrote);
		
		// Propagate the config file to the other nodes in the cluster.
		// This operation is only performed if this node is the master node in a cluster.
		if((AppConfig.getInstance().getSyncTasksForCM() & 3) == 3
				&& ClusterManager.getInstance().getNodeRole() == ClusterManager.ClusterRole.CR_MASTER) {
			LoggingFW.log(10000, "StagingServerSave", unnamed.h.k(""));
			ClusterManager.getInstance().addMesage(StagingConfigFile.CONFIG_FILE, 21, true);
			LoggingFW.log(10000, "StagingServerSave", unnamed.h.k(""));
		}

		return wrote;
	}

	public static StagingServerConfig getInstance() {
		if(instance == null) {
			instance = new StagingServerConfig();
		}
		return instance;
	}

	public LocalDomain findLocalDomainByAddress(String emailAddress) {
		String domain = EmailAddressUtil.getDomain(emailAddress);
		return findLocalDomain(domain);
	}

	public void addRelayHost(String domain, String host, String user) {
		relayHosts.add(new RelayHostHolder(domain, host, user));	
	}

	public void setSecondaryPort(int secondaryPort) {
		this.secondaryPort = secondaryPort;
	}

	/**
	 * Compares without trimming; a null name matches nothing, since equalsIgnoreCase returns false
	 * for null.
	 */
	public LocalDomain findLocalDomain(String name) {
		Iterator<LocalDomain> it = localDomains.iterator();
		while(it.hasNext()) {
			LocalDomain ld = it.next();
			if(ld.getLocalHostName().equalsIgnoreCase(name)) {
				return ld;
			}
		}
		return null;
	}

	public void addListener(Refreshable listener) {
		listeners.add(listener);
	}

	public void clearAll() {
		pendingList.clear();
		relayHosts.clear();
	}

	/**
	 * Prefers the admin email's domain when it is local, otherwise the first entry of the domain
	 * copy, whose order follows HashSet iteration rather than insertion, otherwise an empty
	 * string.
	 */
	public String getAdminDomain() {
		AppConfig ac = AppConfig.getInstance();
		String adminDomain = EmailAddressUtil.getDomain(ac.getAdminEmail());
		if(hasLocalDomain(adminDomain)) {
			return adminDomain;
		} 
		List<LocalDomain> lst = getLocalDomains();
		if(lst != null && lst.size() > 0) {
			return lst.get(0).getLocalHostName();
		}
		return "";
	}

	public boolean isValidating() {
		return validating;
	}

	/**
	 * Clears all three collections before rereading the file, then notifies listeners so they see
	 * the reloaded state; unlike saveConfiguration it writes nothing.
	 */
	public void reset() {
		localDomains.clear();
		pendingList.clear();
		relayHosts.clear();
		reloadConfiguration();
		notifyListeners();
	}

	public void setLocalHostName(String localHostName) {
		this.localHostName = localHostName;
	}

	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	/**
	 * Updates every entry whose name matches ignoring case, not just the first, and saves only
	 * when at least one matched, so an unknown name writes nothing.
	 */
	public void updateLocalDomain(String updatedDomain, String updatedFwdTo, int updatedMdPk) {
		boolean found = false;
		Iterator<LocalDomain> it = localDomains.iterator();
		while(it.hasNext()) {
			LocalDomain d = it.next();
			if(d.getLocalHostName().equalsIgnoreCase(updatedDomain)) {
				d.setForwardTo(updatedFwdTo);
				d.setMadPk(updatedMdPk);
				found = true;
			}
		}
		if(found) {
			LoggingFW.log(10000, "StagingServerSave", unnamed.h.k("")+updatedDomain);
			saveConfiguration();
			LoggingFW.log(10000, "StagingServerSave", unnamed.h.k(""));
				
		}
	}

	public boolean isEnabled() {
		return enabled;
	}

	public List<LocalDomain> getLocalDomains() {	
		List<LocalDomain> lst = new ArrayList<LocalDomain> (localDomains.size());
		lst.addAll(localDomains);
		return lst;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Reads the fields directly, so an unset primary port of 0 is not taken as the 12500 default
	 * here.
	 */
	public boolean usesPort25() {
		if(primaryPort == 25 || secondaryPort == 25) {
			return true;
		}
		return false;
	}

	/**
	 * The collections must exist before reloadConfiguration fills them, and resolver registration
	 * follows the load.
	 */
	private StagingServerConfig() {
		localDomains = new HashSet<LocalDomain>(11);
		pendingList = new Vector<String>(32);
		listeners = new ArrayList<Refreshable>(3);
		relayHosts = new ArrayList<RelayHostHolder>();

		reloadConfiguration();

		LocalDnsResolver.getInstance().addResolver(this);

	}

	public void setPrimaryPort(int primaryPort) {
		this.primaryPort = primaryPort;
	}

	public boolean reloadConfiguration() {
		StagingConfigFile f = new StagingConfigFile();
		return f.readConfig2(this);
	}

	private void notifyListeners() {
		for(int i = 0; i < listeners.size(); i++) {
			listeners.get(i).refresh();
		}
	}

	public int getPrimaryPort() {
		// A zero or negative port is replaced by 12500 and stored, so after setPrimaryPort(0) the
		// field holds 12500 from the first read on.
		if(primaryPort <= 0) {
			primaryPort = 12500;
		}
		return primaryPort;
	}


	public boolean isVerbose() {
		return verbose;
	}

	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	public void setValidating(boolean valid) {
		validating = valid;
	}

	public List<String> getPendingList() {
		return pendingList;
	}

	public int getRetryCount() {
		return retryCount;
	}

	public int getSecondaryPort() {
		return secondaryPort;
	}

	public void clearLocalDomains() {
		localDomains.clear();
	}

	/**
	 * Needs validating on and an authenticated user on the access list. A local sender domain
	 * passes only if no recipient domain is local, or the list is null; a non-local sender domain
	 * passes for any recipients. Sender a@local with recipients x@remote and y@local returns false
	 * at y.
	 */
	public boolean isAllowedRecipient(String authenticatedUser, String mailFrom, List<String> recipients) {
		if(validating == false) return false;
		if(authenticatedUser == null || authenticatedUser.isEmpty()) return false; // No authentication, no service
		
		String trustedDomain = EmailAddressUtil.getDomain(mailFrom);
			
		// Trusted domain verification, only applies to authenticated users.
		if(AccessListManager.getInstance().isAllowed(authenticatedUser)) {
			// Verify only if the trusted domain is in the local domain list. Otherwise, it is a remote domain.
			if(hasLocalDomain(trustedDomain)) {
				if(recipients != null) {
					Iterator<String> it = recipients.iterator();
					while(it.hasNext()) {

						// If any of the recipient is in your domain, return false to make it unauthorized.
						String recipientDomain = EmailAddressUtil.getDomain(it.next());
						
						if(hasLocalDomain(recipientDomain)) {
							return false;
						}
					}
					return true;
				} else {
					// No recipients
					return true;
				}
			} else {
				// Not in the local domain list, allowed for all recipients
				return true;
			}
			
		}
		
		return false;
	}

	private String resolveHost(String host, int retryCount) throws UnknownHostException{
		// A count of zero or below still makes one attempt. Each failure sleeps 200 ms, the last
		// included, so three failures take about 600 ms before the log entry and the thrown
		// UnknownHostException.
		if(retryCount <= 0) retryCount = 1;
		for(int i = 0; i < retryCount; i++) {
			try {
				InetAddress ip = InetAddress.getByName(host);
				return ip.getHostAddress();
			} catch (UnknownHostException uhe) {
				// Retry after a short pause.
			}
			TGlob.sleep(200);
		}
		LoggingFW.log(40000, this, unnamed.h.k("")+host+unnamed.h.k(""));
		throw new UnknownHostException(host);	
	}


	public boolean hasLocalDomain(String domain) {
		if(domain == null) return false;
		if(domain.isEmpty()) return false;
		domain = domain.toLowerCase();
		Iterator<LocalDomain> it = localDomains.iterator();
		while(it.hasNext()) {
			LocalDomain ld = it.next();
			if(ld.getLocalHostName().equalsIgnoreCase(domain)) {
				return true;
			}
		}
		return false;
	}

	public String getLocalHostName2() {
		return localHostName;
	}

	/**
	 * Matches the argument against each holder's host, not its domain, with case-sensitive equals,
	 * and removes only the first match.
	 */
	public void removeRelayHost(String domain) {
		if(domain == null) return;
		for(int i = 0; i <relayHosts.size(); i++) {
			if(relayHosts.get(i).getHost().equals(domain)) {
				relayHosts.remove(i);
				break;
			}
		}
	}
	
	/**
	 * Splits at the first colon, so mx1:2525 resolves mx1 and appends port 2525; a colon at index
	 * 0 is not split. Any failure, including a non-numeric port or an unresolvable host, returns
	 * null.
	 */
	private String resolveAddress(String address) {
		try {
			if(address == null || address.trim().length() <= 0) {
				return null;
			}

			// IP address may be followed by optional a port number. Separate them out.
			int idx = address.indexOf(':');
			if(idx > 0) {
				int port = Integer.parseInt(address.substring(idx + 1));
				address = address.substring(0, idx);
				return resolveHost(address, 3) + "" + port;
			}
			return resolveHost(address, 3);
		} catch(Throwable t) {
			return null;
		}
	}

}
