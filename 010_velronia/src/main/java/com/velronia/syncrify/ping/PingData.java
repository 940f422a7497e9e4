/*
 * Holds what a client reports when it pings: host, start time, build, thread limit, flags, extra
 * data and per-profile run times, plus an envelope of protocol version, payload and last-seen
 * time. Both XML forms are built in the document inherited from XmlConfigFile: toXml and
 * loadFromEncodedXml handle the full client detail with its profiles, while toProtocolXml and
 * loadFromXml handle only the envelope. Each build call replaces that document, so the last call
 * decides what saveDocumentToString returns. toClientBean and toClientDetailBean map fields into
 * beans, and createdAt lets isExpired age the object out after two minutes.
 */
package com.velronia.syncrify.ping;

import com.velronia.commons.util.Base64Codec;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.config.XmlConfigFile;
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

import unnamed.StringDecoder;

/**
 * Holds a client's ping data and creates and parses its XML.
 */
public class PingData extends XmlConfigFile {

	/**
	 * Tag passed to LoggingFW with every log call in this class.
	 */
	protected static final String LOG_TAG = "PingData";

	/**
	 * Creation time of this object; used by isExpired.
	 */
	protected long createdAt = System.currentTimeMillis();

	/**
	 * Protocol version.
	 */
	protected int protocolVersion = 1; // Setting a default version. 1

	/**
	 * Ping data
	 */
	protected String payload = "";

	/**
	 * Last-seen time, written in both XML forms; both loaders fall back to -100 when its element
	 * is missing.
	 */
	protected long lastSeen;

	/**
	 * Client start time; together with clientHostName it forms the key returned by getClientPk.
	 */
	protected long clientRunningSince;
	protected String clientHostName;
	protected boolean enabled;
	protected String clientIp;
	protected int clientBuildNumber;
	protected String tempPathOnClient;
	protected boolean administrationAllowed;
	protected boolean serviceStopped;
	protected int maxClientThread;
	protected String extraData;
	/**
	 * Per-profile ping details. loadFromEncodedXml and addProfile only append here and nothing
	 * clears the list, so loading the same XML twice doubles the entries.
	 */
	protected List<PingDataForProfile> profiles = new ArrayList<PingDataForProfile>();
	protected String clientId;

	protected static final long FORMAT_VERSION = 2;

	public final static int CODE_100000 = 100000;
	public final static int CODE_100001 = 100001;
	public final static int CODE_100002 = 100002;
	public final static int CODE_100003 = 100003;
	public final static int CODE_100004 = 100004;
	public final static int CODE_100005 = 100005;
	public final static int CODE_100006 = 100006;
	public final static int CODE_100007 = 100007;
	/**
	 * Holds the same value as CODE_100000, so the two constants compare equal.
	 */
	public final static int CODE_100000_ALT = 100000;

	public final static int TYPE_1 = 1;
	public final static int TYPE_2 = 2;
	public final static int TYPE_3 = 3;
	public final static int TYPE_4 = 4;
	public final static int TYPE_5 = 5;
	public final static int TYPE_6 = 6;
	public final static int TYPE_7 = 7;
	public final static int TYPE_8 = 8;
	public final static int TYPE_9 = 9;
	public final static int TYPE_10 = 10;

	/**
	 * Set to true once the XML has been loaded
	 */
	protected boolean configLoaded = false;

	/**
	 * @return Returns the lastSeen.
	 */
	public long getLastSeen() {
		return lastSeen;
	}

	/**
	 * @param lastSeen
	 *            The lastSeen to set.
	 */
	public void setLastSeen(long lastSeen) {
		this.lastSeen = lastSeen;
	}

	/**
	 * @return Returns the protocolVersion.
	 */
	public int getProtocolVersion() {
		return protocolVersion;
	}

	/**
	 * @param protocolVersion
	 *            The protocolVersion to set.
	 */
	public void setProtocolVersion(int protocolVersion) {
		this.protocolVersion = protocolVersion;
	}

	/**
	 * True once more than 120 * 1000 = 120000 ms have passed since createdAt. For example, an
	 * object created at 5000 is not expired when the clock reads 125000 (5000 < 5000 is false) but
	 * is expired at 125001.
	 */
	public boolean isExpired() {
		if (createdAt < System.currentTimeMillis() - (120 * 1000)) {
			return true;
		} else {
			return false;
		}
	}

	public String toXml() {
		LoggingFW.log(10000, LOG_TAG, StringDecoder.decode(""));

		// Starts a fresh document on each call and discards anything loaded or built before, so
		// the full and protocol forms never share one document.
		this.document = this.createNewDocument();
		Node root = document.createElement(StringDecoder.decode(""));
		Element element = null;
		document.appendChild(root);

		// Start adding elements
		element = document.createElement("hostName");
		element.appendChild(document.createTextNode(clientHostName));
		// Each root child is preceded by a padding node for nesting level 1, and level 0 padding
		// is appended just before the root closes.
		root.appendChild(extraPadding(1));
		root.appendChild(element);

		element = document.createElement(StringDecoder.decode(""));
		element.appendChild(document.createTextNode(clientRunningSince + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(element);

		element = document.createElement(StringDecoder.decode(""));
		element.appendChild(document.createTextNode(maxClientThread + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(element);

		element = document.createElement(StringDecoder.decode(""));
		element.appendChild(document.createTextNode(tempPathOnClient));
		root.appendChild(extraPadding(1));
		root.appendChild(element);

		element = document.createElement(StringDecoder.decode(""));
		element.appendChild(document.createTextNode(clientBuildNumber + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(element);

		element = document.createElement("enabled");
		element.appendChild(document.createTextNode(enabled + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(element);

		element = document.createElement(StringDecoder.decode(""));
		element.appendChild(document.createTextNode(administrationAllowed + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(element);

		element = document.createElement(StringDecoder.decode(""));
		element.appendChild(document.createTextNode(serviceStopped + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(element);

		element = document.createElement(StringDecoder.decode(""));
		// A null clientId is written as empty text, so the element always has a text node.
		element.appendChild(document.createTextNode(clientId == null ? "" : clientId));
		root.appendChild(extraPadding(1));
		root.appendChild(element);

		element = document.createElement(StringDecoder.decode(""));
		element.appendChild(document.createTextNode(lastSeen + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(element);

		element = document.createElement(StringDecoder.decode(""));
		// Extra data goes into a CDATA section, so markup characters in it are kept as they are
		// instead of being escaped.
		element.appendChild(document.createCDATASection(extraData));
		root.appendChild(extraPadding(1));
		root.appendChild(element);

		// Child node
		appendProfiles(root);

		// Enclosing Element
		root.appendChild(extraPadding(0));

		// Returns the serialized document; the document itself also stays in this object until the
		// next build or load.
		return saveDocumentToString();
	}

	/**
	 * Add profiles to the root node.
	 * 
	 * @param root
	 */
	protected void appendProfiles(Node root) {
		// Builds one profiles element with a child per profile, each holding lastRun, nextRun,
		// profileName, serverHost and uid. With no profiles it still appends an empty profiles
		// element to the root.
		Node profilesElement = document.createElement("profiles");

		for (int ii = 0; ii < profiles.size(); ii++) {
			// Padding level 2 comes before each profile and level 3 before each of its fields, one
			// step deeper than the level 1 used for root children.
			profilesElement.appendChild(extraPadding(2));
			Node profileElement = document.createElement(StringDecoder.decode(""));

			Node lastRun = document.createElement(StringDecoder.decode(""));
			// Numeric values become text by concatenation with an empty string.
			lastRun.appendChild(document.createTextNode(profiles.get(ii).getLastRun() + ""));

			profileElement.appendChild(extraPadding(3));
			profileElement.appendChild(lastRun);

			Node nextRun = document.createElement(StringDecoder.decode(""));
			nextRun.appendChild(document.createTextNode(profiles.get(ii).getNextRun() + ""));

			profileElement.appendChild(extraPadding(3));
			profileElement.appendChild(nextRun);

			Node profileName = document.createElement("profileName");
			profileName.appendChild(document.createTextNode(profiles.get(ii).getProfileName()));

			profileElement.appendChild(extraPadding(3));
			profileElement.appendChild(profileName);

			Node serverHost = document.createElement(StringDecoder.decode(""));
			serverHost.appendChild(document.createTextNode(profiles.get(ii).getServerHost()));

			profileElement.appendChild(extraPadding(3));
			profileElement.appendChild(serverHost);

			Node uid = document.createElement("uid");
			uid.appendChild(document.createTextNode(profiles.get(ii).getUid()));

			profileElement.appendChild(extraPadding(3));
			profileElement.appendChild(uid);

			profileElement.appendChild(extraPadding(2));

			profilesElement.appendChild(profileElement);
		}
		// Level 1 padding closes the profiles element, and another level 1 padding comes before it
		// on the root, matching the other root children.
		profilesElement.appendChild(extraPadding(1));

		root.appendChild(extraPadding(1));
		root.appendChild(profilesElement);
	}

	/**
	 * Maps the summary fields into an ActiveClientBean. The primary key comes from getClientPk,
	 * and the user id is the uid shared by the most profiles, or an empty string when there are no
	 * profiles.
	 */
	public ActiveClientBean toClientBean() {
		ActiveClientBean bean = new ActiveClientBean();
		bean.setClientBuildNumber(clientBuildNumber);
		bean.setClientHostName(clientHostName);
		bean.setClientIP(clientIp);
		bean.setClientPK(getClientPk());
		bean.setClientRunningSince(clientRunningSince);
		bean.setEnabled(enabled);

		bean.setUserId(getMostFrequentUserId());
		bean.setAdministrationAllowed(administrationAllowed);
		bean.setClientId(clientId);

		return bean;
	}

	/**
	 * Reads the protocol version, payload and last seen time from the XML.
	 */
	public boolean loadFromXml(String xml) {
		// When readConfig fails the method returns false without touching any field, and
		// configLoaded stays false.
		if (readConfig(FileUtil.prepareInput(xml)) == false) {
			return false;
		}

		// Missing values fall back to protocol version 0 and last-seen time -100; the payload is
		// read by name with no default given.
		setProtocolVersion(getEmbeddedNodeValueInt(StringDecoder.decode(""), 0));
		setPayload(getEmbeddedNodeValue("payload"));
		setLastSeen(getEmbeddedNodeValueLong(StringDecoder.decode(""), -100));

		configLoaded = true;
		return true;
	}

	public void loadFromEncodedXml(String xml) {
		// The input goes through the UTF-8 encoded preparation before parsing. A failed read
		// returns silently with configLoaded still false, so callers must check isConfigLoaded to
		// tell success from failure.
		if (readConfig(FileUtil.prepareEncodedInput(xml, "UTF-8")) == false) {
			return;
		}
		// Defaults for missing elements are start time 0, thread limit -1, build number -1 and
		// last seen -100.
		setClientRunningSince(getEmbeddedNodeValueLong(StringDecoder.decode(""), 0));
		setClientHostName(getEmbeddedNodeValue("hostName"));
		setMaxClientThread(getEmbeddedNodeValueInt(StringDecoder.decode(""), -1));
		setTempPathOnClient(getEmbeddedNodeValue(StringDecoder.decode("")));
		setClientBuildNumber(getEmbeddedNodeValueInt(StringDecoder.decode(""), -1));
		setExtraData(getEmbeddedNodeValue(StringDecoder.decode("")));
		setEnabled(getEmbeddedNodeValue("enabled", StringDecoder.decode("")).equals(StringDecoder.decode("")));
		// Both flags fall back to the text false when their element is missing, and each is true
		// only when its text equals the expected value exactly, since String.equals is
		// case-sensitive.
		setAdministrationAllowed(getEmbeddedNodeValue(StringDecoder.decode(""), "false").equals(StringDecoder.decode("")));
		serviceStopped = getEmbeddedNodeValue(StringDecoder.decode(""), "false").equals(StringDecoder.decode(""));
		setLastSeen(getEmbeddedNodeValueLong(StringDecoder.decode(""), -100));
		setClientId(getEmbeddedNodeValue(StringDecoder.decode("")));

		Node profilesNode = goDeepAndGetElementNode("profiles", 2);
		// Without a profiles element, the profile list is left as it was.
		if (profilesNode != null) {
			NodeList nList = profilesNode.getChildNodes();
			for (int ii = 0; ii < nList.getLength(); ii++) {
				Node node = nList.item(ii);
				// Only element children count as profiles, so text nodes between them, such as
				// padding, are skipped.
				if (node.getNodeType() == Element.ELEMENT_NODE) {
					PingDataForProfile profile = new PingDataForProfile();
					// A field missing from a profile defaults to 0 for the run times and to an
					// empty string for name, host and uid.
					profile.setLastRun(getEmbeddedNodeValueLong(node, StringDecoder.decode(""), 0));
					profile.setNextRun(getEmbeddedNodeValueLong(node, StringDecoder.decode(""), 0));
					profile.setProfileName(getEmbeddedNodeValue(node, "profileName", ""));
					profile.setServerHost(getEmbeddedNodeValue(node, StringDecoder.decode(""), ""));
					profile.setUid(getEmbeddedNodeValue(node, "uid", ""));
					profiles.add(profile);
				}
			}
		}
		// Set even when no profiles element was found.
		configLoaded = true;
	}

	/**
	 * Builds the envelope XML with only the protocol version, payload and last-seen time, the same
	 * three values loadFromXml reads back.
	 */
	public String toProtocolXml() {
		this.document = this.createNewDocument();
		Node root = document.createElement(StringDecoder.decode(""));
		Element element = null;
		Node node = null;
		document.appendChild(root);

		// Start adding elements
		element = document.createElement(StringDecoder.decode(""));
		element.appendChild(document.createTextNode(protocolVersion + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(element);

		node = document.createElement("payload");
		// A null payload is written as an empty CDATA section rather than failing.
		node.appendChild(document.createCDATASection(payload == null ? "" : payload));
		root.appendChild(extraPadding(1));
		root.appendChild(node);

		element = document.createElement(StringDecoder.decode(""));
		element.appendChild(document.createTextNode(lastSeen + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(element);

		return saveDocumentToString();
	}

	/**
	 * @return Returns the clientIp.
	 */
	public String getClientIp() {
		return clientIp;
	}

	/**
	 * @param clientIp
	 *            The clientIp to set.
	 */
	public void setClientIp(String clientIp) {
		this.clientIp = clientIp;
	}

	/**
	 * @return Returns the clientRunningSince.
	 */
	public long getClientRunningSince() {
		return clientRunningSince;
	}

	/**
	 * The client id as "host name + running since"
	 */
	public String getClientPk() {
		// Plain concatenation with no separator: host name server1 and start time 5000 give
		// server15000.
		return clientHostName + clientRunningSince;
	}

	/**
	 * Find from the profiles information the most frequent UID.
	 * 
	 * @return UID
	 */
	protected String getMostFrequentUserId() {
		// Counts each uid in a Hashtable, then keeps the key whose count is strictly greater than
		// the best so far. Example: uids a, b, a give a=2 and b=1, so a is returned. On a tie, the
		// key that the Hashtable enumerates first wins, and an empty profile list returns an empty
		// string.
		String s = "";
		int count = 0;
		Hashtable ht = new Hashtable();
		Integer i = null;
		Enumeration en = null;
		for (int ii = 0; ii < profiles.size(); ii++) {
			// Hashtable rejects null keys, so every profile must have a non-null uid or put throws
			// NullPointerException.
			String uid = profiles.get(ii).getUid();
			if ((i = (Integer) ht.get(uid)) == null) {
				ht.put(uid, new Integer(1));
			} else {
				ht.put(uid, new Integer(i.intValue() + 1));
			}
		}
		count = 0;
		en = ht.keys();
		while (en.hasMoreElements()) {
			String key = (String) en.nextElement();
			i = (Integer) ht.get(key);
			if (i.intValue() > count) {
				s = key;
				count = i.intValue();
			}
		}
		return s;
	}

	/**
	 * @param clientRunningSince
	 *            The clientRunningSince to set.
	 */
	public void setClientRunningSince(long clientRunningSince) {
		this.clientRunningSince = clientRunningSince;
	}

	/**
	 * @return Returns the extraData.
	 */
	public String getExtraData() {
		return extraData;
	}

	/**
	 * @param extraData
	 *            The extraData to set.
	 */
	public void setExtraData(String extraData) {
		this.extraData = extraData;
	}

	/**
	 * @return Returns the maxClientThread.
	 */
	public int getMaxClientThread() {
		return maxClientThread;
	}

	/**
	 * @param maxClientThread
	 *            The maxClientThread to set.
	 */
	public void setMaxClientThread(int maxClientThread) {
		this.maxClientThread = maxClientThread;
	}

	/**
	 * @param profile
	 *            The profile to add.
	 */
	public void addProfile(PingDataForProfile profile) {
		// Appends without any check for duplicates or null.
		this.profiles.add(profile);
	}

	/**
	 * @return Returns the tempPathOnClient.
	 */
	public String getTempPathOnClient() {
		return tempPathOnClient;
	}

	/**
	 * @param tempPathOnClient
	 *            The tempPathOnClient to set.
	 */
	public void setTempPathOnClient(String tempPathOnClient) {
		this.tempPathOnClient = tempPathOnClient;
	}

	/**
	 * @return Returns the enabled.
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * @param enabled
	 *            The enabled to set.
	 */
	public void setEnabled(boolean enabled) {

		this.enabled = enabled;
	}

	/**
	 * @return Returns the administrationAllowed.
	 */
	public boolean isAdministrationAllowed() {
		return administrationAllowed;
	}

	/**
	 * @param administrationAllowed
	 *            The administrationAllowed to set.
	 */
	public void setAdministrationAllowed(boolean administrationAllowed) {

		this.administrationAllowed = administrationAllowed;
	}

	/**
	 * @return Returns the serviceStopped.
	 */
	public boolean isServiceStopped() {
		return serviceStopped;
	}

	/**
	 * @param serviceStopped
	 *            The serviceStopped to set.
	 */
	public void setServiceStopped(boolean serviceStopped) {
		this.serviceStopped = serviceStopped;
	}

	public String getClientHostName() {
		return clientHostName;
	}

	public void setClientHostName(String string) {
		clientHostName = string;
	}

	/**
	 * @return Returns the configLoaded.
	 */
	public boolean isConfigLoaded() {
		return configLoaded;
	}

	public long getCreatedAt() {
		return createdAt;
	}

	public String getPayload() {
		return payload;
	}

	public void setPayload(String payload) {
		this.payload = payload;
	}

	public void setClientBuildNumber(int build) {
		clientBuildNumber = build;
	}

	public int getClientBuildNumber() {
		return clientBuildNumber;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	/**
	 * String data to Base64 encoded data and return the string value. If there
	 * is an error the original string is returned.
	 */
	public static String decodeBase64(String s) {
		// Encodes the UTF-8 bytes of s as Base64 text. Every Java platform must support UTF-8, so
		// the catch that logs and returns s unchanged is reached only if that charset lookup
		// fails; a null s throws NullPointerException.
		try {
			return new String(Base64Codec.encode(s.getBytes("UTF-8")));
		} catch (UnsupportedEncodingException e) {
			LoggingFW.log(40000, LOG_TAG, StringDecoder.decode("") + e.getMessage());
			return s;
		}
	}

	/**
	 * String data to Base64 decoded data and return the string value. If there
	 * is an error the original string is returned.
	 */
	public static String decodeBase64Utf8(String s) {
		try {
			// Decodes the Base64 characters to bytes and reads them as UTF-8; if the charset is
			// unsupported, the catch logs the message and returns s unchanged.
			return new String(Base64Codec.decode(s.toCharArray()), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			LoggingFW.log(40000, LOG_TAG, StringDecoder.decode("") + e.getMessage());
			return s;
		}
	}

	/**
	 * Fills the detail bean with the thread limit, the temp path and the profiles list held by
	 * this object.
	 */
	public ActiveClientDetailBean toClientDetailBean() {
		ActiveClientDetailBean bb = new ActiveClientDetailBean();
		bb.setMaxClientThread(maxClientThread);
		bb.setTempPathOnClient(tempPathOnClient);
		bb.setPingDetailsForProfile(profiles);
		return bb;
	}
}
