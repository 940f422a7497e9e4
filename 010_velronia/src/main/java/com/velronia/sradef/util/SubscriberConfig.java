/*
 * A singleton that fetches subscriber messages as XML from a remote URL through the XmlConfigFile
 * base and serves them filtered by ids the user chose to hide. getSubscribers starts a background
 * refresh and then filters the in-memory list against an exclude list from AppConfig.
 * saveSubscribers appends the current ids to that exclude list. Fetches are throttled by
 * lastCheckTime, and the refreshing flag stops refresh from starting a fetch while one is running.
 * The query uses edition, license key, product code and revision, so these must be set before the
 * first fetch.
 */
package com.velronia.sradef.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.CommandLine;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.NetworkUtils;
import com.velronia.commons.util.config.XmlConfigFile;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

public class SubscriberConfig extends XmlConfigFile {

	/**
	 * Last fetched entries, each with a positive id. A fetch with an accepted action clears and
	 * rebuilds it, and callers only ever get filtered copies.
	 */
	private List<Subscriber> subscribers;

	/**
	 * Milliseconds of the last completed check. 0 means no check yet, which always lets the next
	 * fetch through; resetLastCheck restores 0.
	 */
	private long             lastCheckTime   = 0;
	private static SubscriberConfig instance = null;

	private String           licenseKey;
	private int              edition;
	private int              productCode;

	/**
	 * True while a fetch runs, so refresh returns without starting another.
	 */
	private boolean          refreshing      = false;

	private static final String EMPTY = "";
	
	private int revision = 0;
	



	public void setLicenseKey(String licenseKey) {
		this.licenseKey = licenseKey;
	}


	private SubscriberConfig() {
		subscribers = new ArrayList<Subscriber>();
	}


	public int getSubscriberCount() {
		return getSubscribers().size();
	}





	
	/**
	 * The setters run first because the query is built from their values. The non-forced fetch
	 * still runs, since lastCheckTime is 0.
	 */
	public static void main(String[] args) {
		SubscriberConfig.getInstance().setEdition(1);
		SubscriberConfig.getInstance().setProductCode(345);
		SubscriberConfig.getInstance().setLicenseKey(StringDecoder.decode(""));
		SubscriberConfig.getInstance().fetchSubscribers(false);
	}




	public void resetLastCheck() {
		lastCheckTime = 0;
	}




	public void saveSubscribers() {
		String value = AppConfig.getInstance().getStringValue("", EMPTY);
		StringBuffer subIds = new StringBuffer();

		// Negative ids, such as the -1 fallback entry, are skipped so they never reach the exclude
		// list.
		for (int i = 0; i < subscribers.size(); i++) {
			if (subscribers.get(i).getId() < 0) {
				continue;
			}

			if (subIds.length() > 0) {
				subIds.append(StringDecoder.decode(""));
			}
			subIds.append(subscribers.get(i).getId());
		}

		// Ids are appended to any existing list rather than merged, so an id already present is
		// added again.
		if (value == null || value.trim().length() == 0) {
			value = subIds.toString();
		} else {
			value = value + StringDecoder.decode("") + subIds.toString();
		}

		// Persist the "don't show" ids back to the disk
		try {
			// When setConfigValue returns false, the value is added as a new entry instead. The
			// configuration is saved in both cases, and only InvalidInputException is caught and
			// logged.
			if (!AppConfig.getInstance().setConfigValue("", value)) {
				AppConfig.getInstance().addConfigValue("", value, (short) 1);
			}
			AppConfig.getInstance().saveConfig();
		} catch (InvalidInputException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
	}

	public List<Subscriber> getSubscribers() {
		// refresh(false) only starts a thread, so this call filters the list as it is now, and a
		// fetch it starts shows up on a later call.
		refresh(false);

		// Remove the one that user has opted not to see
		String excludeList = AppConfig.getInstance().getStringValue("", EMPTY);
		List<Subscriber> filteredSubscribers = new ArrayList<Subscriber>(subscribers.size());

		// With no exclude list the whole list is copied and the fallback file is never consulted.
		if (excludeList == null || excludeList.trim().length() == 0) {
			filteredSubscribers.addAll(subscribers);
			return filteredSubscribers;
		}

		// The exclude list is split into arguments by CommandLine. Tokens that are not integers
		// are dropped by the empty catch; for example, tokens "12", "x", "40" exclude ids 12 and
		// 40.
		CommandLine cmd = new CommandLine(excludeList, StringDecoder.decode(""));
		List<Integer> idsToExclude = new ArrayList<Integer>(cmd.getArgCount());
		for (int i = 0; i < cmd.getArgCount(); i++) {
			try {
				idsToExclude.add(new Integer(cmd.getArg(i)));  // May cause a Number Format Exception
			} catch (NumberFormatException e) {
			}
		}

		for (int i = 0; i < subscribers.size(); i++) {
			if (!idsToExclude.contains(new Integer(subscribers.get(i).getId()))) {
				filteredSubscribers.add(subscribers.get(i));
			}
		}

		// Fall back to an entry built from a file in the config folder when nothing is left
		File fallbackFile = new File(StaticConfig.getInstance().getConfigFolder(), StringDecoder.decode(""));
		// The fallback entry is added only when the file exists and filtering left nothing. If
		// reading fails, the entry still gets the decoded default text. Its id of -1 keeps
		// saveSubscribers from storing it.
		if (fallbackFile.exists()) {
			if (filteredSubscribers.size() == 0) {
				String fileData = StringDecoder.decode("");
				Subscriber s;
				try {
					fileData = FileUtil.readFile(fallbackFile);

				} catch (IOException e) {
					LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
				}
				s = new Subscriber();
				s.setId(-1);
				s.setMessage(fileData);
				s.setTarget(Subscriber.NewsTarget.TP_WEB);
				filteredSubscribers.add(s);
			}
		}


		return filteredSubscribers;
	}

	public String getLicenseKey() {
		return licenseKey;
	}


	public void setEdition(int edition) {
		this.edition = edition;
	}


	public void setProductCode(int productCode) {
		this.productCode = productCode;
	}

	public int getProductCode() {
		return productCode;
	}


	public int getEdition() {
		return edition;
	}

	


	private void fetchSubscribers(boolean force) {

		// 864000000 ms is ten days, so without force a fetch runs at most once per ten days after
		// a completed check.
		if (lastCheckTime != 0 && lastCheckTime > System.currentTimeMillis() - 864000000L
				&& !force) { 
			return; // Don't look again within specified time interval units
		}


		// The host name is sent only as its hashCode, and revision is the last parameter.
		String queryStr = getVersionPrefix()  
				+ StringDecoder.decode("")+edition+StringDecoder.decode("")+licenseKey+StringDecoder.decode("")+productCode+StringDecoder.decode("")+NetworkUtils.getHostName2().hashCode()+StringDecoder.decode("")+revision;

		try {

			String content = FileUtil.readUrlWithTimeout(queryStr, 5000);
			// A parse failure returns without setting lastCheckTime, so the next refresh tries
			// again right away.
			if (!readConfig(FileUtil.toInputStream(content))) {
				LoggingFW.log(40000, this, StringDecoder.decode(""));
				return;
			}

			String action=getEmbeddedNodeValue(EMPTY, StringDecoder.decode("")); 

			// Two actions stamp lastCheckTime and keep the old list, and one of them also clears
			// StateManager's state. Two further values fall through to rebuild the list, and any
			// other value logs the content and returns.
			if (action.equalsIgnoreCase(StringDecoder.decode(""))) {
				LoggingFW.log(40000, this, StringDecoder.decode("")+ content);
				lastCheckTime = System.currentTimeMillis();
				return;

			} else if (action.equalsIgnoreCase(StringDecoder.decode(""))) {
				LoggingFW.log(20000, this, StringDecoder.decode(""));
				StateManager.getInstance().getState().clear();
				lastCheckTime = System.currentTimeMillis();
				return;
			} else if (action.equalsIgnoreCase(StringDecoder.decode("")) || action.equalsIgnoreCase(StringDecoder.decode(""))) {

			} else {
				LoggingFW.log(40000, this, StringDecoder.decode("") + content);
				lastCheckTime = System.currentTimeMillis();
				return;
			}

			// The list is cleared only once the action is accepted, so a rejected response leaves
			// the previous entries in place.
			subscribers.clear();
			Element rootElement = goDeepAndGetElementNode(StringDecoder.decode(""), 2);
			NodeList childNodes = rootElement.getChildNodes();
			int nodeType;
			for (int i = 0; i < childNodes.getLength(); i++) {
				Node node = childNodes.item(i);
				nodeType = node.getNodeType();
				if (nodeType == Node.ELEMENT_NODE) {
					Element e = (Element) node;
					String idValue = e.getAttribute(StringDecoder.decode(""));
					String typeValue = e.getAttribute(StringDecoder.decode(""));

					String newsMsg = getEmbeddedNodeValue(node);
					try {
						newsMsg = URLDecoder.decode(newsMsg, "");
						Subscriber s = new Subscriber();
						// Only the matching type value sets the email target; otherwise
						// Subscriber's default target stays.
						if (typeValue != null && (typeValue.equals(""))) {
							s.setTarget(Subscriber.NewsTarget.TP_EMAIL);
						}

						s.setId(Integer.parseInt(idValue));
						s.setMessage(newsMsg);
						// Ids of zero or less are dropped. An unparsable id or a decode failure is
						// logged, and that element is skipped.
						if (s.getId() > 0) {
							subscribers.add(s);
						}
					} catch (UnsupportedEncodingException e1) {
						LoggingFW.log(40000, this, e1.getMessage(), e1);
					} catch (NumberFormatException e1) {
						LoggingFW.log(40000, this, e1.getMessage(), e1);
					}
					if (LoggingFW.isDebugEnabled(this)) {
						LoggingFW.log(10000, this, StringDecoder.decode("")+idValue+ StringDecoder.decode("")+newsMsg);
					}
				}
			}

			if (LoggingFW.isDebugEnabled(this)) {
				LoggingFW.log(10000, this, StringDecoder.decode("") + content);
			}


			lastCheckTime = System.currentTimeMillis();
			return;

		} catch (VelroniaException e) {
			// lastCheckTime stays unchanged on failure, so the fetch is retried on the next
			// refresh.
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			LoggingFW.log(10000, this, StringDecoder.decode("") + queryStr + StringDecoder.decode("") + e.getMessage());
		}
	}



	private String getVersionPrefix() {
		return StringDecoder.decode("");
	}



	

	/**
	 * With force, the fetch runs on the caller's thread; otherwise it runs on a new thread and
	 * this returns at once.
	 */
	private void refresh(boolean force) {
		if (refreshing) {
			return;
		}
		if (force) {
			refreshing = true;
			fetchSubscribers(true);
			refreshing = false;
		} else {
			Runnable job = new Runnable() {
				public void run() {
					refreshing = true;
					fetchSubscribers(false);
					refreshing = false;
				}
			};

			Thread t = new Thread(job);
			t.start();
		}

	}


	/**
	 * Lazily creates the single instance on the first call.
	 */
	public static SubscriberConfig getInstance() {
		if (instance == null) {
			instance = new SubscriberConfig();
		}
		return instance;
	}


	public void setRevision(int revision) {
		this.revision = revision;
	}



}
