/*
 * Keeps the configured mail-fetch accounts as an in-memory list of PopFetcherHolder and persists
 * them to an XML file under the configuration path. readFetchers restores the last backup, parses
 * the file and rebuilds the list from every element child of the root. saveFetchers builds a fresh
 * document from the list and writes it with a backup. The lazily created single instance loads the
 * file in its constructor. When no file exists yet, the constructor moves the accounts held in
 * AppConfig's fetch list into the new file. Callers edit the list through addFetcher, delete and
 * getFetcher, and must call saveFetchers to persist their changes.
 */
package com.velronia.xeams.pop3;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlDocumentHelper;
import com.velronia.xeams.bean.PopFetcherHolder;
import com.velronia.xeams.config.AppConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Pop3FetcherManager extends XmlDocumentHelper {
	private static Pop3FetcherManager instance = null;

	/**
	 * The list is replaced, not cleared, by readFetchers, and getAllFetchers hands out this same
	 * object.
	 */
	List<PopFetcherHolder> fetchers = new ArrayList<PopFetcherHolder> ();

	
	// The XML tags
	private final static String ROOT_ELEMENT_KEY = "Pop3FetchConf";
	/**
	 * This tag is used only when writing; reading accepts any element child of the root.
	 */
	private final static String FETCHER_ELEMENT_KEY = "popFetcher";

	/**
	 * Each child tag below holds one holder property, written by writeFetcherToElement and read
	 * back by readFetcherFromNode.
	 */
	private final static String POP_SERVER_KEY = "popFetchPopServer";
	private final static String COUNT_KEY = "popFetchCount";
	private final static String PASSWORD_KEY = "popFetchPwd";
	private final static String RECIPIENT_KEY = "popFetchRecipient";
	private final static String USER_KEY = "popFetchUser";
	private final static String POP_SECURITY_KEY = "popSecurity";
	private final static String IS_IMAP_KEY = "popFetchIsImap";
	
	/**
	 * Returns the live list, so changes a caller makes to it show up in the manager and are
	 * written by the next saveFetchers.
	 */
	public List<PopFetcherHolder> getAllFetchers() {
		return fetchers;
	}
	
	
	public String getFileName() {
		return AppConfig.getConfigPath() + unnamed.h.k("");
	}

	/**
	 * Returns false only when the file is absent, which the constructor uses as its cue to
	 * migrate. A parse failure is logged rather than returned.
	 */
	public boolean readFetchers() {
		// The restore runs before the existence check, so any file it puts back is seen by the
		// check.
		restoreLastBackup(getFileName());
		File f = new File(getFileName());
		if ( !f.exists() ) return false;

		if (! readConfigFile(f)) {
			LoggingFW.log ( 40000, this, 
				unnamed.h.k(""));
		}
		// A new list is built, so lists already returned by getAllFetchers keep their old
		// contents.
		fetchers = new ArrayList<PopFetcherHolder> ();

		NodeList nl = getDocument().getDocumentElement().getChildNodes();

		if ( nl != null) {
			for ( int i = 0; i < nl.getLength(); i++) {
				Node n = nl.item(i);
				// Whitespace and other non-element nodes are skipped. Each element child becomes
				// one holder, whatever its tag name.
				if (n.getNodeType() == Node.ELEMENT_NODE) {
					PopFetcherHolder pfh = new PopFetcherHolder();
					readFetcherFromNode(pfh, n);
					fetchers.add(pfh);
				}
			}
		}
		return true;
	}
	
	
	public void saveFetchers() {
		// A fresh document is built on each save, so fetchers deleted from the list disappear from
		// the file.
		document = createNewDocument();	
		final Element rootElement = document.createElement(ROOT_ELEMENT_KEY);
		document.appendChild(rootElement);

		for ( Iterator iter = fetchers.iterator(); iter.hasNext(); ) {
			PopFetcherHolder pfh = (PopFetcherHolder) iter.next();
			final Element el = document.createElement(FETCHER_ELEMENT_KEY);
			writeFetcherToElement(pfh, el);
			rootElement.appendChild(el);
		}
		
		if ( !saveDocumentWithBackupPretty(getFileName())) {
			LoggingFW.log(40000, this, unnamed.h.k("") + getFileName());
		}
	}
	
	/**
	 * A holder equal to one already in the list is rejected with false. The list is only changed
	 * in memory until saveFetchers.
	 */
	public boolean addFetcher(PopFetcherHolder pfh) {
		if (exists(pfh)) return false;
		fetchers.add(pfh);
		return true;
	}
	
	private void readFetcherFromNode(PopFetcherHolder pfh, Node node) {
		pfh.setPopFetchPopServer(getEmbeddedNodeValue(node, POP_SERVER_KEY));
		pfh.setPopFetchPwd(getEmbeddedPassword(node, PASSWORD_KEY));
		pfh.setPopFetchRecipient(getEmbeddedNodeValue(node, RECIPIENT_KEY));
		pfh.setPopFetchUser(getEmbeddedNodeValue(node, USER_KEY));
		// A count or security element that is missing or not a number reads as 0.
		pfh.setPopFetchCount(getEmbeddedNodeValueInt(node, COUNT_KEY, 0));
		pfh.setPopSecurity(getEmbeddedNodeValueInt(node, POP_SECURITY_KEY, 0));
		pfh.setImap(getEmbeddedNodeValue(node, IS_IMAP_KEY).equalsIgnoreCase(unnamed.h.k("")));
	} 
	
	public PopFetcherHolder getFetcher ( int index) {
		return fetchers.get(index);
	}
	
	private void writeFetcherToElement(PopFetcherHolder pfh, Element el) {
		// Each value is turned into text by string concatenation, so a null field is written as
		// the text null.
		addElementWithValue(el, COUNT_KEY, pfh.getPopFetchCount() + "");
		addElementWithValue(el, POP_SERVER_KEY, pfh.getPopFetchPopServer() + "");
		addElementWithValue(el, POP_SECURITY_KEY, pfh.getPopSecurity() + "");
		addPasswordElement(el, PASSWORD_KEY, pfh.getPopFetchPwd() + "");
		addElementWithValue(el, RECIPIENT_KEY, pfh.getPopFetchRecipient() + "");
		addElementWithValue(el, USER_KEY, pfh.getPopFetchUser() + "");
		addElementWithValue(el, IS_IMAP_KEY, pfh.isImap() + "");
	}

	/**
	 * The first call builds the instance, and its constructor reads the file and may migrate and
	 * save.
	 */
	public static Pop3FetcherManager getInstance() {
		if (instance == null) {
			instance = new Pop3FetcherManager();
		}
		return instance;
	}
	
	/**
	 * Returns the removed holder. An index outside the list throws IndexOutOfBoundsException.
	 */
	public PopFetcherHolder delete (int index) {
		return fetchers.remove(index);
	}

	public boolean testConnectivity(int index, StringBuffer error) {
		// Any error text is appended to the given buffer by PopFetchService.testConnection.
		return PopFetchService.getInstance().testConnection(fetchers.get(index), error);
	}

	protected boolean exists(PopFetcherHolder pfh) {
		for (Iterator iter = fetchers.iterator(); iter.hasNext(); ) {
			PopFetcherHolder current = (PopFetcherHolder) iter.next();
			// Matches by equals, in a linear scan of the list.
			if (current.equals(pfh)) return true;
		}
		return false;
	}	
	
	private Pop3FetcherManager () {
		if (! readFetchers()){    // First time reading it..may need to convert it to new format
			if (AppConfig.getInstance().getPopFetchList().size() > 0) {
				for (Iterator iter = AppConfig.getInstance().getPopFetchList().iterator(); iter.hasNext(); ) {
					PopFetcherHolder pfh = (PopFetcherHolder) iter.next();
					// Skips duplicates by equals, so repeated entries in the old list are added
					// once.
					if (! fetchers.contains(pfh)) {
						fetchers.add(pfh);
					}
				}
				// The new file is written before the old list is cleared and the configuration
				// saved, so at each step the accounts are held in at least one of the two places.
				saveFetchers();
				AppConfig.getInstance().getPopFetchList().clear();
				AppConfig.getInstance().saveConfig();
			}
		}

	}
}
