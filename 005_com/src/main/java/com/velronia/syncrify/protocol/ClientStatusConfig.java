/*
 * Holds one client's reported status and settings, and converts them to and from XML through the
 * XmlConfigFile base class. parseConfig fills the full set of fields plus a list of per-profile
 * ping records, and toXml writes the same values back out. parseShortConfig and toShortXml do the
 * same for a small record made of protocol version, status message and last sync time. Both
 * writers rebuild the inherited document field on each call, so they share it and the latest call
 * replaces it. The parsed state can also be repackaged into ActiveClientBean and
 * ActiveClientDetailBean, with a primary key and a user id derived from the fields.
 */
package com.velronia.syncrify.protocol;

import com.velronia.commons.util.Base64FileUtil;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.config.XmlConfigFile;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.bean.ActiveClientBean;
import com.velronia.syncrify.bean.ActiveClientDetailBean;
import com.velronia.syncrify.bean.PingDataForProfile;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.My;

/**
 * Inherits the document field and the readConfig, getEmbeddedNodeValue*, createNewDocument and
 * saveDocumentToString helpers that the parse and serialize methods below are built on.
 */
public class ClientStatusConfig extends XmlConfigFile {
	
	// Command codes
	public final static int CMD_DEFAULT 	= 100000;
	/**
	 * CMD_DEFAULT and CMD_NONE share the value 100000, so a comparison cannot tell them apart; the
	 * real command codes start at 100001.
	 */
	public final static int CMD_NONE 		= 100000;
	
	public final static int REGISTER 		= 100001;
	public final static int UNREGISTER		= 100002;
	public final static int UPDATE_CONFIG   = 100003;
	public final static int REQUEST_STATUS  = 100004;
	public final static int HEARTBEAT  		= 100005;
	public final static int SYNC_REQUEST  	= 100006;
	public final static int REQUEST_LOG 	= 100007;

	
	// Possible states of the client 
	public static final int STATE_IDLE = 1;
	public static final int STATE_RUNNING = 2;
	public static final int STATE_PAUSED = 3;
	public static final int STATE_WAITING = 4;
	public static final int STATE_COMPLETE = 5;
	public static final int STATE_SUSPENDED = 6;
	public static final int STATE_STOPPED = 7;
	public static final int STATE_DISCONNECTED = 8;
	public static final int STATE_ERROR = 9;
	public static final int STATE_UNKNOWN = 10;
	
	// Protocol version
	protected int protocolVersion;
	
	// Client identifier
	protected String clientId;
	
	// The client machine host name
	protected String clientHostName;
	
	// The client machine IP address
	protected String clientIp;
	
	// The time that this client started up
	protected long clientRunningSince;
	
	// The maximum number of threads that this client can have 
	protected int maxClientThread;
	
	// The temp directory on the client machine
	protected String tempPath;
	
	// Whether this client is enabled
	protected boolean enabled;
	
	// Whether this client is allowed to issue admin commands
	protected boolean administrationAllowed;

	/* All ping detail records */
	protected List<PingDataForProfile> pingDetails = new ArrayList<PingDataForProfile>();
	
	// Build number of the client
	protected int clientBuildNumber;

	// Synchronization log
	protected String logData;
	
	// Whether a synchronization is pending
	protected boolean pendingSync;		// Default is false
	
	// Time of the last synchronization
	protected long lastSyncTime;
	
	
	
	/**
	 * DEFAULT_VALUE is declared further down, but static constants are set before instance
	 * initializers run, so statusMessage already gets its value here.
	 */
	protected String statusMessage = DEFAULT_VALUE;
	
	// Set once a configuration has been parsed
	protected boolean configLoaded;	

	protected static final String DEFAULT_VALUE = "";
	protected static final long RETRY_MULTIPLIER = 2;
	/**
	 * Captured when the object is constructed and never changed afterwards; isStale measures age
	 * from this moment.
	 */
	protected long startTime = System.currentTimeMillis();
	
	
	public int getProtocolVersion() {
		return protocolVersion;
	}
	
	public long getStartTime() {
		return startTime;
	}
	
	/**
	 * Base64-decodes the input and builds a string with the named charset; if that charset is
	 * rejected, the exception is logged and the input comes back unchanged, still encoded.
	 */
	public static String decodeString(String input) {
		try {
			return new String(Base64FileUtil.decodeBase64(input.toCharArray()), "");
		} catch (UnsupportedEncodingException e) {
			LoggingFW.log(40000, "", new StringBuilder(My.xorDecode("")).append(e.getMessage()).toString());
		}
		return input;
	}
	
	
	/**
	 * Mirror of decodeString: gets the bytes in the named charset and Base64-encodes them; on
	 * UnsupportedEncodingException it logs and returns the plain input.
	 */
	public static String encodeString(String input) {
		try {
			return new String(Base64FileUtil.encodeBase64(input.getBytes("")));
		} catch (UnsupportedEncodingException e) {
			LoggingFW.log(40000, "", new StringBuilder(My.xorDecode("")).append(e.getMessage()).toString());
		}
		return input;
	}
	
	public int getClientBuildNumber() {
		return clientBuildNumber;
	}
	
	/**
	 * configLoaded stays false until parseConfig or parseShortConfig gets past readConfig;
	 * protocolVersion starts at 1 and parseShortConfig can overwrite it.
	 */
	public ClientStatusConfig(){
		super();
		protocolVersion = 1;
		configLoaded = false;
	}
	
	
	/**
	 * Carries only thread limit, temp path and ping records; identity fields go into
	 * ActiveClientBean instead.
	 */
	public ActiveClientDetailBean getActiveClientDetail() {
		ActiveClientDetailBean detail = new ActiveClientDetailBean();
		detail.setMaxClientThread(maxClientThread);
		detail.setTempPathOnClient(tempPath);
		detail.setPingDetailsForProfile(pingDetails);
		return detail;
	}
	
	
	public void setLastSyncTime(long lastSyncTime) {
		this.lastSyncTime = lastSyncTime;
	}
	
	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}
	
	public void parseConfig(String xmlDataString) {
		// If the XML cannot be read, the method returns before touching any field, so earlier
		// values and configLoaded stay as they were.
		if (!super.readConfig(CommonUtil.stringToInputStream(xmlDataString, ""))) return;
		
		// The numeric second argument is the fallback when the element is missing: 0 for
		// running-since, -1 for thread count and build number, -100 for last sync time.
		setClientRunningSince(getEmbeddedNodeValueLong(My.xorDecode(""), 0));
		setClientHostName(getEmbeddedNodeValue(""));
		setMaxClientThread(getEmbeddedNodeValueInt(My.xorDecode(""), -1));
		setTempPathOnClient(getEmbeddedNodeValue(My.xorDecode("")));
		setClientBuildNumber(getEmbeddedNodeValueInt(My.xorDecode(""), -1));
		setLogData(getEmbeddedNodeValue(My.xorDecode("")));
		// Each flag is true only when the element text equals the expected marker; any other text,
		// or a missing element, gives false.
		setEnabled(getEmbeddedNodeValue("",My.xorDecode("") ).equals(My.xorDecode("")));
		setAdministrationAllowed(getEmbeddedNodeValue(My.xorDecode(""), "").equals(My.xorDecode("")));
		setPendingSync(getEmbeddedNodeValue(My.xorDecode(""), "").equals(My.xorDecode("")));
		setLastSyncTime(getEmbeddedNodeValueLong(My.xorDecode(""), -100));
		setClientId(getEmbeddedNodeValue(My.xorDecode("")));
		
		// Ping details for each profile
		Node pingProfileDetailsNode = goDeepAndGetElementNode("", 2);				
		// Without the wrapper element the ping list is left untouched.
		if (pingProfileDetailsNode != null) {
			NodeList nodes = pingProfileDetailsNode.getChildNodes();			
			for (int i = 0; i < nodes.getLength(); i++) {
	        	Node node = nodes.item(i);        	
	        	// Only element children become records; whitespace text nodes between them are
	        	// skipped.
	        	if (node.getNodeType() == Node.ELEMENT_NODE) {
	        		PingDataForProfile pingDataForProfile = new PingDataForProfile(); 
	        		// Lookups here are relative to the current child node, so each record reads
	        		// its own values; a missing run time defaults to 0.
	        		pingDataForProfile.setLastRun(getEmbeddedNodeValueLong(node, My.xorDecode(""), 0));
	        		pingDataForProfile.setNextRun(getEmbeddedNodeValueLong(node, My.xorDecode(""), 0));
	        		pingDataForProfile.setProfileName(getEmbeddedNodeValue(node, "", ""));
	        		pingDataForProfile.setServerHost(getEmbeddedNodeValue(node, My.xorDecode(""), ""));
	        		pingDataForProfile.setUid(getEmbeddedNodeValue(node, "uid",""));
	        		// Records are appended without clearing the list first, so parsing a second
	        		// document adds to the records of the first.
	        		pingDetails.add(pingDataForProfile);
				}
			}
		}
		// Set only after every field and record has been read.
		configLoaded = true;
	}
	
	public void setLogData(String logData) {
		this.logData = logData;
	}	
	
	/** Serializes this record into xml format.
	 * @return The data in xml format
	 */
	public String toXml(){
		LoggingFW.log(10000, "", My.xorDecode(""));
		// Replaces the inherited document, so output never carries elements from an earlier toXml
		// or toShortXml call.
		document = createNewDocument();
		Node root = document.createElement(My.xorDecode(""));
		document.appendChild(root);
			
		Element clientHostNameElement = document.createElement("");
		clientHostNameElement.appendChild(document.createTextNode(clientHostName));
		// A padding node at level 1 goes before each direct child of the root; ping children use
		// levels 2 and 3, and a level-0 node closes the root at the end.
		root.appendChild(extraPadding(1));
		root.appendChild(clientHostNameElement);
		
		Element clientRunningSinceElement = document.createElement(My.xorDecode(""));
		clientRunningSinceElement.appendChild(document.createTextNode(new StringBuilder().append(clientRunningSince).toString()));
		root.appendChild(extraPadding(1));
		root.appendChild(clientRunningSinceElement);
		
		Element maxClientThreadElement = document.createElement(My.xorDecode(""));
		maxClientThreadElement.appendChild(document.createTextNode(new StringBuilder().append(maxClientThread).toString()));
		root.appendChild(extraPadding(1));
		root.appendChild(maxClientThreadElement);
		
		Element tempPathElement = document.createElement(My.xorDecode(""));
		tempPathElement.appendChild(document.createTextNode(tempPath));
		root.appendChild(extraPadding(1));
		root.appendChild(tempPathElement);
		
		Element clientBuildNumberElement = document.createElement(My.xorDecode(""));
		clientBuildNumberElement.appendChild(document.createTextNode(new StringBuilder().append(clientBuildNumber).toString()));
		root.appendChild(extraPadding(1));
		root.appendChild(clientBuildNumberElement);
		
		Element enabledElement = document.createElement("");
		enabledElement.appendChild(document.createTextNode(new StringBuilder().append(enabled).toString()));
		root.appendChild(extraPadding(1));
		root.appendChild(enabledElement);
		
		Element adminAllowedElement = document.createElement(My.xorDecode(""));
		adminAllowedElement.appendChild(document.createTextNode(new StringBuilder().append(administrationAllowed).toString()));
		root.appendChild(extraPadding(1));
		root.appendChild(adminAllowedElement);
		
		Element pendingSyncElement = document.createElement(My.xorDecode(""));
		pendingSyncElement.appendChild(document.createTextNode(new StringBuilder().append(pendingSync).toString()));
		root.appendChild(extraPadding(1));
		root.appendChild(pendingSyncElement);
		
		Node clientIdElement = document.createElement(My.xorDecode(""));
		// Only clientId is guarded against null here; the other strings go into text nodes as they
		// are.
		clientIdElement.appendChild(document.createTextNode( clientId==null? "":clientId));
		root.appendChild(extraPadding(1));
		root.appendChild(clientIdElement);
		
		Element lastSyncTimeElement = document.createElement(My.xorDecode(""));
		lastSyncTimeElement.appendChild(document.createTextNode(new StringBuilder().append(lastSyncTime).toString()));
		root.appendChild(extraPadding(1));
		root.appendChild(lastSyncTimeElement);
		
		Element logDataElement = document.createElement(My.xorDecode(""));
		// The log is written as CDATA, so its text is kept raw instead of escaped as character
		// data.
		logDataElement.appendChild(document.createCDATASection(logData));
		root.appendChild(extraPadding(1));
		root.appendChild(logDataElement);
		
		// The ping wrapper is added after all scalar fields, which is also where parseConfig looks
		// for it by name.
		appendPingDetails(root);
		
		root.appendChild(extraPadding(0));		
				
		return saveDocumentToString();	
	}

	public String getClientId() {
		return clientId;
	}

	public String getClientHostName() {
		return clientHostName;
	}
	
	public String getStatusMessage() {
		return statusMessage;
	}
	
	public String getLogData() {
		return logData;
	}
	
	public void setAdministrationAllowed(boolean administrationAllowed) {
		this.administrationAllowed = administrationAllowed;
	}
	
	/**
	 * Builds one wrapper element holding one child per ping record, each with last run, next run,
	 * profile name, server host and uid; with an empty list the wrapper still appears, holding
	 * only padding.
	 */
	protected void appendPingDetails(Node parentNode) {
		Node pingProfileDetails = document.createElement("");
		
		for (int i = 0; i < pingDetails.size(); i++) {
			pingProfileDetails.appendChild(extraPadding(2));
			Node pingDetail = document.createElement(My.xorDecode(""));
			Node lastRuntElement = document.createElement(My.xorDecode(""));
			lastRuntElement.appendChild(document.createTextNode(new StringBuilder().append(pingDetails.get(i).getLastRun()).toString()));
			pingDetail.appendChild(extraPadding(3));
			pingDetail.appendChild(lastRuntElement);
			
			Node nextRunElement = document.createElement(My.xorDecode(""));
			nextRunElement.appendChild(document.createTextNode(new StringBuilder().append(pingDetails.get(i).getNextRun()).toString()));
			pingDetail.appendChild(extraPadding(3));
			pingDetail.appendChild(nextRunElement);
			
			Node profileNameElement = document.createElement("");
			profileNameElement.appendChild(document.createTextNode(pingDetails.get(i).getProfileName()));
			pingDetail.appendChild(extraPadding(3));
			pingDetail.appendChild(profileNameElement);
			
			Node serverHostElement = document.createElement(My.xorDecode(""));
			serverHostElement.appendChild(document.createTextNode(pingDetails.get(i).getServerHost()));
			pingDetail.appendChild(extraPadding(3));
			pingDetail.appendChild(serverHostElement);
			
			Node uidElement = document.createElement("uid");
			uidElement.appendChild(document.createTextNode(pingDetails.get(i).getUid()));
			pingDetail.appendChild(extraPadding(3));
			pingDetail.appendChild(uidElement);
			
			pingDetail.appendChild(extraPadding(2));
			pingProfileDetails.appendChild(pingDetail);
		}
		
		// The level-1 padding before the wrapper's end matches the indent of the wrapper itself
		// inside the root.
		pingProfileDetails.appendChild(extraPadding(1));
		parentNode.appendChild(extraPadding(1));
		parentNode.appendChild(pingProfileDetails);
	}


	public void setProtocolVersion(int protocolVersion) {
		this.protocolVersion = protocolVersion;
	}

	public void setPendingSync(boolean pendingSync) {
		this.pendingSync = pendingSync;
	}

	public boolean isAdministrationAllowed() {
		return administrationAllowed;
	}

	/**
	 * Reads the three values that toShortXml writes, returning false and leaving fields as they
	 * were when the XML cannot be read.
	 */
	public boolean parseShortConfig(String xmlData) {
		
		if (!readConfig(CommonUtil.toInputStream(xmlData))) return false;		
		setProtocolVersion(getEmbeddedNodeValueInt(My.xorDecode(""), 0));
		setStatusMessage(getEmbeddedNodeValue(""));
		// Uses the same -100 fallback as parseConfig for a missing last sync time.
		setLastSyncTime(getEmbeddedNodeValueLong(My.xorDecode(""), -100));
		
		configLoaded = true;
		return true;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Writes only protocol version, status message and last sync time, the counterpart of
	 * parseShortConfig.
	 */
	public String toShortXml() {

		document = createNewDocument();
		Node root = document.createElement(My.xorDecode(""));
		document.appendChild(root);
			
		Element protocolVersionElement = document.createElement(My.xorDecode(""));
		protocolVersionElement.appendChild(document.createTextNode(new StringBuilder().append(protocolVersion).toString()));
		root.appendChild(extraPadding(1));
		root.appendChild(protocolVersionElement);
		
		Node statusMessageElement = document.createElement("");
		// A null status message is written as an empty CDATA section instead of being passed on as
		// null.
		statusMessageElement.appendChild(document.createCDATASection(statusMessage==null ? "" : statusMessage));
		root.appendChild(extraPadding(1));
		root.appendChild(statusMessageElement);
		
		Element lastSyncTimeElement = document.createElement(My.xorDecode(""));
		lastSyncTimeElement.appendChild(document.createTextNode(new StringBuilder().append(lastSyncTime).toString()));
		root.appendChild(extraPadding(1));
		root.appendChild(lastSyncTimeElement);
		
		return saveDocumentToString();
	}

	public void setClientIp(String clientIp) {
		this.clientIp = clientIp;
	}

	public boolean isPendingSync() {
		return pendingSync;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public int getMaxClientThread() {
		return maxClientThread;
	}

	/** Returns true if this record was created more than 2 minutes ago 
	 * @return true if this record is older than 2 minutes, false otherwise
	 */
	public boolean isStale() {		
		// Example: created at t=0, this is false at t=120000 ms and true from t=120001 ms, since
		// the age must exceed 120000 strictly.
		if (startTime < System.currentTimeMillis() - 120000)
			return true;
		return false;
	}
	
	public void setClientBuildNumber(int clientBuildNumber) {
		this.clientBuildNumber = clientBuildNumber;
	}

	public boolean isConfigLoaded() {
		return configLoaded;
	}

	
	public void setClientRunningSince(long clientRunningSince) {
		this.clientRunningSince = clientRunningSince;
	}

	public long getLastSyncTime() {
		return lastSyncTime;
	}

	/**
	 * Counts how often each uid appears among the ping records and returns the most frequent one;
	 * with no records the result is the initial empty string, and a null uid makes Hashtable throw
	 * NullPointerException.
	 */
	protected String getMostCommonUserId() {
		String mostCommonUserId = "";
		Hashtable<String, Integer> h = new Hashtable<String, Integer>();
		for (int i = 0; i < pingDetails.size(); i++) {
			String u = pingDetails.get(i).getUid();			
			Integer num = (Integer) h.get(u);
			if (num == null) {
				h.put(u, new Integer(1));
			} else {
				h.put(u, new Integer(num.intValue()+1));
			}
		}
		
		Enumeration<String> e = h.keys();
		int max = 0;
		while (e.hasMoreElements()) {
			String next = (String) e.nextElement();	
			int n = ((Integer)h.get(next)).intValue();
			// The comparison is strictly greater, so on a tie the uid that Hashtable's enumeration
			// yields first wins. Example: uids a, b, a give counts a=2, b=1, so a is returned.
			if (n > max) {
				max = n;
				mostCommonUserId = next;
			}
		}
		
		return mostCommonUserId;
	}
	
	
	public String getClientPk() {
		// Host name and start time are joined with no separator. Example: host "alpha" with
		// running-since 1000 gives "alpha1000", and a null host name gives "null1000".
		return new StringBuilder().append(clientHostName).append(clientRunningSince).toString();	
	}

	public String getTempPath() {
		return tempPath;
	}

	public void setMaxClientThread(int maxClientThread) {
		this.maxClientThread = maxClientThread;
	}

	public void setTempPathOnClient(String tempPathOnClient) {
		this.tempPath = tempPathOnClient;
	}

	public void addPingDetail(PingDataForProfile pingData) {
		pingDetails.add(pingData);		
	}

	public void setClientHostName(String clientHostName) {
		this.clientHostName = clientHostName;
	}

	public ActiveClientBean getActiveClientBean() {
		ActiveClientBean activeClientBean = new ActiveClientBean();
		activeClientBean.setClientBuildNumber(clientBuildNumber);
		activeClientBean.setClientHostName(clientHostName);
		// clientIp is neither parsed nor serialized by this class; it is only set through
		// setClientIp.
		activeClientBean.setClientIP(clientIp);
		activeClientBean.setClientPK(getClientPk());
		activeClientBean.setClientRunningSince(clientRunningSince);
		activeClientBean.setEnabled(enabled);
		// The user id comes from the ping records, not from a field, so it is empty until at least
		// one record has been parsed or added.
		activeClientBean.setUserId(getMostCommonUserId());
		activeClientBean.setAdministrationAllowed(administrationAllowed);
		activeClientBean.setClientId(clientId);
		return activeClientBean;
	}

	public String getClientIp() {
		return clientIp;
	}

	public long getClientRunningSince() {
		return clientRunningSince;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
}
