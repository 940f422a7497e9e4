package com.velronia.xeams.distlist;

import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlDocumentHelper;
import com.velronia.xeams.bean.DistributionListHolderBean;
import com.velronia.xeams.cluster.ClusterManager;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.connector.ProfileSelectorHolder;
import com.velronia.xeams.connector.ProfileSelectorRegistry;
import com.velronia.xeams.rulesengine.BypassList;
import com.velronia.xeams.users.UserRepository;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

/**
 * Registry of distribution lists, keyed by lower-cased alias and persisted
 * in an XML config file.
 */
public class DistributionListRegistry extends XmlDocumentHelper{

	public static final String EMPTY = "";
	private static final String PID_KEY = "pid";
	private static final String ALIAS_KEY = "alias";
	private static final String FORWARD_TO_KEY = "forwardTo";
	private static final String MADPK_KEY = "madpk";
	private static final String QR_TIMES_KEY = "qrTimes";	
	
	/**
	 * Map of alias and their list objects
	 */
	private Map<String, DistributionListHolderBean> beansByAlias = new Hashtable<String, DistributionListHolderBean>(13);

	/**
	 * The physical path to the config file
	 */
	public final static String configPath = AppConfig.getConfigPath() + StringDecoder.decode("");

	/**
	 * Singleton pattern
	 */
	private static DistributionListRegistry instance = null;
	
	/**
	 * Singleton
	 * @return globally available instance
	 */
	public static DistributionListRegistry getInstance(){
		if (instance == null){
			instance = new DistributionListRegistry();
		}
		return instance;
	}
	
	/**
	 * Reload the instance
	 */
	public static void reset(){
		instance = null;
		getInstance();
	}
	
	/**
	 * Parse the given lists and add those whose alias matches the given profile,
	 * keeping only the forwards that match the profile
	 * 
	 * @param rawText				XML document with dist list information
	 * @param relevantProfileId		Id of the profile to match against
	 * @return						No. of forwards applied or -1 in case of error
	 */
	public int applyMatchingForwards(String rawText, int relevantProfileId){
		DistributionListRegistry reg = new DistributionListRegistry();
		if (reg.loadFromString(rawText) == false){
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			return -1;
		}
		
		int applied = 0;
		ProfileSelectorHolder profile = ProfileSelectorRegistry.getInstance().findProfileById(relevantProfileId);
		
		for (String alias : reg.beansByAlias.keySet()){
			
			// Do not process this forward if it does not match the address of the profile
			if (profile.matches(alias) == false)
				continue;
			
			// Get the list that was parsed
			DistributionListHolderBean dist = reg.beansByAlias.get(alias);
			
			// Keep only the forwards that match the profile
			String matchingForwards = dist.getMatchingForwards(profile);
			if (matchingForwards == null || matchingForwards.length() <= 0)
				continue;
			
			applied++;
			addList(alias, matchingForwards, -1, relevantProfileId, dist.isNotify());
		}
		return applied;
	}
	
	/**
	 * This method loads the lists from a string.
	 * @param xml	XML document with dist list information
	 */
	public boolean loadFromString(String xml){
		if (readConfig(TGlob.strToInputStream(xml)) == false){
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			return false;
		}
		loadEntries();
		return true;
	}
	
	/**
	 * Return a list of all the aliases
	 * @return
	 */
	public List<String> getAliases(){
		ArrayList<String> al = new ArrayList<String>(); 
		al.addAll(beansByAlias.keySet());
		Collections.sort(al);
		return al;
	}

	/**
	 * This method adds a list. If it already exists
	 * then it is replaced.
	 * 
	 * @param alias			Alias of the list
	 * @param forward		Forward addresses in CSV
	 * @param madpk			Madpk value of the list
	 * @param pid			Profile id
	 * @param reportTimes	If true, the report is toggled on the new list
	 * @return				The list previously stored under this alias, if any
	 */
	public DistributionListHolderBean addList(String alias, String forward, int madpk, int pid, boolean reportTimes){
		
		if (alias == null || forward == null)
			return null;
		
		DistributionListHolderBean bean = new DistributionListHolderBean(alias.toLowerCase(), forward.toLowerCase(), madpk, pid);
		if (reportTimes){
			bean.toggleReport(); 
		}
		return beansByAlias.put(alias.toLowerCase(), bean);		
	}
	
	/**
	 * Remove a given alias
	 * @param alias		Name of the alias to remove
	 */
	public void removeAlias(String alias){
		if (alias == null)
			return;
		beansByAlias.remove(alias.toLowerCase());
	}
	
	/**
	 * Remove a given alias only if it belongs to the given profile id
	 * @param alias		Name of the alias to remove
	 * @param pid		Profile id
	 * @return			true if the alias was removed
	 */
	public boolean removeAliasForPid(String alias, int pid){
		if (alias == null)
			return false;
		DistributionListHolderBean bean = beansByAlias.get(alias.toLowerCase());
		if (bean != null && bean.pid == pid){
			beansByAlias.remove(alias.toLowerCase());
			return true;
		}
		return false;
	}
	
	/**
	 * Remove all the lists that belong to the input pid. 
	 * Profile ids below 100 are ignored.
	 * @param pid		Profile id 
	 * @return			No. of aliases removed
	 */
	public int removeByPid(int pid){
		
		if (pid < 100)
			return 0;

		//Find those aliases that belong to the pid
		List<String> aliases = new ArrayList<String>();
		for (DistributionListHolderBean dlist : beansByAlias.values()){
			if (dlist.pid == pid){
				aliases.add(dlist.alias.toLowerCase());
			}
		}
		
		// Remove them
		int removed = 0;
		for (String s : aliases){
			removed++;
			beansByAlias.remove(s);
		}
		
		return removed;
	}
	
	/**
	 * Get all the aliases whose address maps to the input profile id
	 * @param profileId
	 * @return
	 */
	public List<String> getAliasesForProfile(int profileId){
		Iterator<String> it = beansByAlias.keySet().iterator();
		List<String> matching = new ArrayList<String>();
		while (it.hasNext()){
			String alias = it.next();
			if ( ProfileSelectorRegistry.getInstance().findProfileIdForAddress(alias) == profileId){
				matching.add(alias);
			}	
		}
		Collections.sort(matching);
		return matching;
	}
	
	/**
	 * Re-assign each list to the profile its alias currently maps to. Saves if anything changed.
	 * @return			No. of lists whose profile id changed
	 */
	public int refreshProfileIds(){
		int changed = 0;
		for (String alias : beansByAlias.keySet()){
			int pid = ProfileSelectorRegistry.getInstance().findProfileIdForAddress(alias);
			DistributionListHolderBean bean = beansByAlias.get(alias);
			if (bean.pid != pid){
				changed++;
				bean.pid = pid;
			}
		}
		if (changed > 0){
			save();
		}
		return changed;
	}
	
	/**
	 * This method sends out the report for each list with the given alias
	 * @param alias
	 */
	public void sendReportForAlias(String alias){
		
		for (DistributionListHolderBean bean : beansByAlias.values()){
			if (bean.alias.equalsIgnoreCase(alias)){
				bean.sendNotificationMail(true, false, null);
			}
		}
	}
	
	/**
	 * This method toggles a report for a given alias
	 * @param alias
	 * @return
	 */
	public boolean toggleReportForAlias(String alias){
		
		for (DistributionListHolderBean bean : beansByAlias.values()){
			if (bean.alias.equalsIgnoreCase(alias)){
				bean.toggleReport();
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Get the CSV list of forwards for the given alias
	 * @param alias
	 * @return
	 */
	public String getForwardList(String alias){
		if (alias == null)
			return EMPTY;
	
		DistributionListHolderBean bean = beansByAlias.get(alias.toLowerCase()); 
		if (bean == null){
			return EMPTY;
		}
		return bean.getForwardList();		
	}
	
	/**
	 * Send all the reports that are due
	 */
	public void sendDueReports(){
		
		boolean reportsSent = false;
		
		for (DistributionListHolderBean bean : beansByAlias.values()){
			try{
				if (bean.sendNotificationReportIfRequired())
					reportsSent = true;
			}catch (Throwable e){
				LoggingFW.log(40000, this, StringDecoder.decode("") + e.getClass().getName() + StringDecoder.decode("") + e.getMessage(), e);
			}
		}
		
		if (reportsSent){
			save();
		}
	}
	
	/**
	 * Returns the resolved recipients if there exists an alias, null otherwise. 
	 * @param alias
	 * @return
	 */
	public List<String> getResolvedRecipients(String alias){
		
		return resolveRecipients(alias, 1);
	}
	
	private List<String> resolveRecipients(String alias, int level){
		
		// Stop expanding nested lists beyond the configured depth
		if (level > TGlob.strToInt(System.getProperty("max.levels.for.distribution.list", StringDecoder.decode("")), 7)){
			return new ArrayList<String>();
		}
		
		if (alias == null)
			return null;

		DistributionListHolderBean bean = beansByAlias.get(alias.toLowerCase()); 
		if (bean == null)
			return null;
						
		// As we are searching for sub-aliases, there is a chance of duplicates. Using 
		// a set to prevent duplicates
		Set<String> resolvedRecipients = new HashSet<String>();
		List<String> subAliases = TGlob.csvToList(bean.getForwardList());
		for (String subAlias : subAliases){
		
			// An entry is either a sub-list, whose members are resolved, 
			// or a direct recipient
			DistributionListHolderBean subBean =  beansByAlias.get(subAlias); 
			if (subBean == null){
				// The subAlias is a recipient. Add it as a recipient
				resolvedRecipients.add(subAlias);
			}
			else{
				resolvedRecipients.addAll(resolveRecipients(subAlias, level + 1));
			}
		}
		
		subAliases.clear();
		subAliases.addAll(resolvedRecipients);
		return subAliases;
	}
	
	public DistributionListHolderBean getByAlias(String alias){
		
		if (alias == null)
			return null;
		
		return beansByAlias.get(alias.toLowerCase());
	}
	
	/**
	 * Return list of DistributionListBeans whose normalized alias equals the given address,
	 * ignoring case
	 * @param aliasPattern	Email address to search for
	 * @return				A list of distribution groups
	 */
	public List<DistributionListHolderBean> getListsMatchingAlias(String aliasPattern){
		
		List<DistributionListHolderBean> beans = new ArrayList<DistributionListHolderBean>();
		for (DistributionListHolderBean bean : beansByAlias.values()){
			if (EmailAddressUtil.normalizeAddress(bean.alias).equalsIgnoreCase(aliasPattern)){
				beans.add(bean);
			}
		}
		Collections.sort(beans);
		return beans;
	}

	/**
	 * This method returns the lists that contain recipients unknown to the user repository
	 * @return				Name of all those aliases that have unknown recipients, 
	 * or whose check failed
	 */
	public List<String> getListsWithUnknownMembers(){
		List<String> report = new ArrayList<String>();
		
		if ( System.getProperty("skip.dist.list.for.lic.count", "false").equalsIgnoreCase(StringDecoder.decode(""))){
			return report;
		}

		// Check if bypassed recipients are to be excluded... 
		boolean excludeCommunities = System.getProperty("exclude.bypassed.recipients.from.dlist.calc", "false").equals(StringDecoder.decode("")); 
		
		for (String alias : beansByAlias.keySet()){
			try{
				if (alias == null) 
					continue;
				
				// If the alias itself is in the BypassList, continue
				DistributionListHolderBean bean = beansByAlias.get(alias);				
				if (BypassList.getInstance().isListed(alias))
					continue;

				// Check if any of the recipients is not a known user
				String[] recipients = bean.getForwardList().split(",");
				if (recipients != null){
					boolean aliasHasUnknownResolvedMember = false;
					for (String recipient : recipients){
						// Optionally skip bypassed recipients
						if (( !excludeCommunities || !BypassList.getInstance().isListed(recipient)) && UserRepository.getInstance().resolveUser(recipient.toLowerCase().trim()) == null){
							aliasHasUnknownResolvedMember = true;
							break; 
						}
					}
					if (aliasHasUnknownResolvedMember == true){
						report.add(alias);
						continue;
					}
				}
			}catch (Throwable t){
				LoggingFW.log(40000, this, StringDecoder.decode("") + alias);
				report.add(alias);
			}
		}		
		Collections.sort(report);		
		return report;
	}
	
	/**
	 * Loads the registry from the config file
	 */
	private DistributionListRegistry(){
		loadFromFile();
	}
	
	/**
	 * Returns true, if the alias is found in the registry 
	 * @param alias
	 * @return
	 */
	public boolean containsAlias(String alias){
		if (alias == null)
			return false;
		if (beansByAlias.get(alias) != null)
			return true;
		else
			return false;
	}
	
	/**
	 * Load the configuration file
	 */
	private synchronized boolean loadFromFile(){
		
		File f = new File(configPath);
		LoggingFW.log(10000, this, StringDecoder.decode("")); 
		
		// If the configuration needs to be restored, it will restore
		restoreLastBackup(configPath);
		
		if (f.exists() == false){ 
			return false;
		}
		else{
			if (readConfigFile(configPath) == false){
				LoggingFW.log(40000, this, StringDecoder.decode(""));
				return false;
			}
			else{
				loadEntries();
				return true;
			}
		}
	}
	
	/**
	 * Return the sorted list of all DistributionListHolder beans.
	 * 
	 * @return
	 */
	public List<DistributionListHolderBean> getAllLists(){
		ArrayList<DistributionListHolderBean> al = new ArrayList<DistributionListHolderBean>();  
		al.addAll(beansByAlias.values());
		Collections.sort(al);
		return al;
	}

	/**
	 * Returns all the lists for the input profile id
	 * @param profileId
	 * @return
	 */
	public List<DistributionListHolderBean> getByPid(int profileId){
		List<DistributionListHolderBean> beans = new ArrayList<DistributionListHolderBean>();
		for (DistributionListHolderBean bean : beansByAlias.values()){
			if (bean.pid == profileId){
				beans.add(bean);
			}
		}
		Collections.sort(beans);
		return beans;
	}
	
	/**
	 * Load all the list entries from the loaded document
	 */
	private void loadEntries(){
		
		Node node;
		if ((node = goDeepAndGetElementNode(StringDecoder.decode(""), 2)) == null)
			return;
		
		NodeList nodeList = node.getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++){
			
			Node childNode = nodeList.item(i);
			if (childNode.getNodeType() != Node.ELEMENT_NODE)
				continue;
			
			DistributionListHolderBean bean = new DistributionListHolderBean();
			readBean(bean, childNode);			
			beansByAlias.put(bean.getAlias().toLowerCase(), bean);
		}
	}
	
	private void readBean(DistributionListHolderBean bean, Node node){
		bean.setAlias(getEmbeddedNodeValue(node, ALIAS_KEY));
		bean.setForwardList(getEmbeddedNodeValue(node, FORWARD_TO_KEY));
		bean.setMadpk(getEmbeddedNodeValueInt(node, MADPK_KEY, -1));
		bean.setPid(getEmbeddedNodeValueInt(node, PID_KEY, 0));
		
		bean.setReportTimesFromString(getEmbeddedNodeValue(node, QR_TIMES_KEY));
		bean.setLastNotificationDate(getEmbeddedNodeValueLong(node, EMPTY, 0));
	}
	
	/**
	 * This method saves all the records in the registry to the config file
	 */
	public synchronized void save(){
		
		LoggingFW.log(10000, this, StringDecoder.decode("") + configPath); 
		document = createNewDocument();
		
		// Root element
		Node rootNode = document.createElement(StringDecoder.decode(""));
		document.appendChild(rootNode);
		
		List<String> aliases = getAliases();
		
		// List
		Node listNode = document.createElement(StringDecoder.decode(""));
		for (int i = 0; i < aliases.size(); i++){
			Node node = document.createElement(StringDecoder.decode("")); 
			writeBean(node, beansByAlias.get(aliases.get(i)), 3);
			listNode.appendChild(extraPadding(2));
			listNode.appendChild(node);
			listNode.appendChild(extraPadding(2));
		}
		
		// Add the list node to the root
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(listNode);
		
		if (saveDocumentWithBackup(configPath)){
			ClusterManager.getInstance().broadcastChange(configPath, 6, false);
		}
	}

	/**
	 * Write the bean in XML format
	 * @param parent
	 * @param bean
	 * @param depth
	 */
	private void writeBean(Node parent, DistributionListHolderBean bean, int depth){
		
		Element e;
		(e = document.createElement(ALIAS_KEY)).appendChild(document.createTextNode(bean.getAlias()));
		parent.appendChild(extraPadding(depth)); 
		parent.appendChild(e);

		(e = document.createElement(FORWARD_TO_KEY)).appendChild(document.createTextNode(bean.getForwardList()));
		parent.appendChild(extraPadding(depth)); 
		parent.appendChild(e);
		
		(e = document.createElement(MADPK_KEY)).appendChild(document.createTextNode(bean.getMadpk() + EMPTY));
		parent.appendChild(extraPadding(depth)); 
		parent.appendChild(e);
		
		(e = document.createElement(PID_KEY)).appendChild(document.createTextNode(bean.getPid() + EMPTY));
		parent.appendChild(extraPadding(depth)); 
		parent.appendChild(e);

		(e = document.createElement(QR_TIMES_KEY)).appendChild(document.createTextNode(bean.getReportTimesAsString()));
		parent.appendChild(extraPadding(depth)); 
		parent.appendChild(e);

		(e = document.createElement("")).appendChild(document.createTextNode(bean.getLastNotificationDate() + EMPTY));
		parent.appendChild(extraPadding(depth)); 
		parent.appendChild(e);
	}
}
