/*
 * Persists a MailingListManager's lists to an XML file under the application's config path and
 * rebuilds them from it. saveMailingLists builds a fresh DOM with one child per list, written by
 * writeListElement, then saves it with a backup and broadcasts the change through ClusterManager.
 * loadMailingLists first calls restoreLastBackup and reads the file. For each element child of the
 * lists node it fills a new MailingList through readListElement and passes it to the manager's
 * addList. Both methods work on the inherited document field, which each call replaces or rereads.
 */
package com.velronia.xeams.mailinglist;

import com.velronia.commons.util.PersistentCounter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlDocumentHelper;
import com.velronia.xeams.cluster.ClusterManager;
import com.velronia.xeams.config.AppConfig;

import java.io.File;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

public class MailingListConfig extends XmlDocumentHelper {
	/**
	 * Static final, so the path is resolved once when the class loads; a config path changed
	 * afterwards is not picked up.
	 */
	private static final String configFilePath = AppConfig.getConfigPath () + StringDecoder.decode("");
	
	
	public boolean saveMailingLists (MailingListManager mlm) {
		LoggingFW.log (10000, this, StringDecoder.decode("") + configFilePath);
		// A new document on every save, so nothing from an earlier load or save carries over.
		document = createNewDocument ();
		Node dblRageInfogramRs = document.createElement (StringDecoder.decode(""));

		document.appendChild (dblRageInfogramRs);
		
		Node mailingListsNode = document.createElement (StringDecoder.decode(""));

		Element mlNode;
		List<MailingList> lists = mlm.getLists ();
		boolean saved = true;
		for (int i=0; i< lists.size (); i++) {
			mlNode = document.createElement (StringDecoder.decode(""));
			saved = saved && writeListElement (lists.get (i), mlNode);
			// Padding level 2 goes before each list. After each list comes level 2, or level 1
			// after the last one: with three lists, i == 2 takes the level-1 branch.
			mailingListsNode.appendChild (extraPadding (2));
			mailingListsNode.appendChild (mlNode);
			mailingListsNode.appendChild (extraPadding (i==(lists.size ()-1) ? 1 : 2));
		}
		
		dblRageInfogramRs.appendChild (extraPadding (1));
		dblRageInfogramRs.appendChild (mailingListsNode);
		dblRageInfogramRs.appendChild (extraPadding (0));
		
		// Only a successful save is broadcast to the cluster; on failure an error is logged and
		// false returned with no broadcast.
		if (saveDocumentWithBackup (configFilePath)) {
			ClusterManager.getInstance ().broadcastChange (configFilePath, 7, false);
			return true;
		}
		
		LoggingFW.log (40000, this, StringDecoder.decode(""));
		return false;
	}
	
	public boolean loadMailingLists (MailingListManager mlm) {		
		File file = new File (configFilePath);
		LoggingFW.log (10000, this, StringDecoder.decode(""));

		// Runs before the existence check, so a file that restoreLastBackup puts in place is seen
		// by file.exists().
		restoreLastBackup (configFilePath);
		
		// A missing file yields false with no lists added, while a read failure is only logged and
		// parsing goes on with whatever the document holds.
		if (file.exists () == false) return false;
		if (readConfigFile (configFilePath) == false) {
			LoggingFW.log (40000, this, StringDecoder.decode(""));
		}
		
		// If no lists element is found at depth 2, the method still returns true with nothing
		// added.
		Node mailingListsNode = goDeepAndGetElementNode (StringDecoder.decode(""), 2);

		if (mailingListsNode != null) {
			NodeList children = mailingListsNode.getChildNodes ();
			MailingList ml;
			Node listNode;
			
			for (int i=0; i< children.getLength (); i++) {
				
				listNode = children.item (i);
				// Skip new lines and other junk
				if (listNode.getNodeType () != Node.ELEMENT_NODE) continue;
				
				// Each element child becomes its own MailingList; text nodes such as line breaks
				// were skipped by the check above.
				ml = new MailingList ();
				readListElement (ml, listNode);
				mlm.addList (ml);
				
			}
		}

		return true;
		
	}

	/**
	 * Appends one child per field, each after level-3 padding, in this order: name,
	 * accept-anonymously flag, description, list address, modify-reply-to flag, id,
	 * auto-subscription flag, then the addresses element. The local variable names differ from the
	 * fields written, so the getter on each line shows what an element holds. Booleans and the id
	 * are written as Java string conversion gives them, e.g. true or 42.
	 */
	private boolean writeListElement (MailingList ml, Node listNode) {
				
		Element listElem = document.createElement ("");
		listElem.appendChild (document.createTextNode (ml.getName ()));
		listNode.appendChild (extraPadding (3));
		listNode.appendChild (listElem);
		
		Element buildScriptNode = document.createElement (StringDecoder.decode(""));
		buildScriptNode.appendChild (document.createTextNode ("" + ml.isAcceptAnonymously ()));
		listNode.appendChild (extraPadding (3));
		listNode.appendChild (buildScriptNode);

		Element statusNode = document.createElement (StringDecoder.decode(""));
		statusNode.appendChild (document.createTextNode (ml.getDescription ()));
		listNode.appendChild (extraPadding (3));
		listNode.appendChild (statusNode);

		Element dataFileNode = document.createElement (StringDecoder.decode(""));
		dataFileNode.appendChild (document.createTextNode (ml.getListAddress ()));
		listNode.appendChild (extraPadding (3));
		listNode.appendChild (dataFileNode);

		Element lastRunNode = document.createElement (StringDecoder.decode(""));
		lastRunNode.appendChild (document.createTextNode ("" + ml.isModifyReplyToAddress ()));
		listNode.appendChild (extraPadding (3));
		listNode.appendChild (lastRunNode);

		Element idNode = document.createElement (StringDecoder.decode(""));
		idNode.appendChild (document.createTextNode ("" + ml.getListId ()));
		listNode.appendChild (extraPadding (3));
		listNode.appendChild (idNode);

		Element listDetailsNode = document.createElement (StringDecoder.decode(""));
		listDetailsNode.appendChild (document.createTextNode ("" + ml.isAllowAutoSubscription ()));
		listNode.appendChild (extraPadding (3));
		listNode.appendChild (listDetailsNode);

		Node listSenders = document.createElement (StringDecoder.decode(""));
		List<String> senders = ml.getEmails ();
		Element senderElem;
		
		for (int i=0; i<senders.size (); i++) {
			// Null and blank entries are skipped, so a list holding only blanks writes an
			// addresses element that contains nothing but padding.
			if (senders.get (i) != null && senders.get (i).trim ().length () != 0) {
				senderElem = document.createElement ("");
				senderElem.appendChild (document.createTextNode (senders.get (i)));
				listSenders.appendChild (extraPadding (4));
				listSenders.appendChild (senderElem);
			}
		}
		// Closing padding inside the addresses element sits one level below its entries.
		listSenders.appendChild (extraPadding (3));		
		
		listNode.appendChild (extraPadding (3));
		listNode.appendChild (listSenders);
		
		return true;
	}
	
	/**
	 * Reads each field by element name from the list element. The id call's third argument calls
	 * PersistentCounter.increment on every call, because Java evaluates arguments before
	 * getEmbeddedNodeValueInt runs.
	 */
	private void readListElement (MailingList ml, Node listNode) {
		
		ml.setName (getEmbeddedNodeValue (listNode, ""));
		ml.setDescription (getEmbeddedNodeValue (listNode, StringDecoder.decode("")));
		ml.setAcceptAnonymously (getEmbeddedNodeValue (listNode, StringDecoder.decode("")).equals (StringDecoder.decode("")));
		// Unlike acceptAnonymously, which needs a match, this flag and the modify-reply-to flag
		// are set by any text that differs from the literal they are compared against.
		ml.setAllowAutoSubscription (!getEmbeddedNodeValue (listNode, StringDecoder.decode("")).equals (""));
		ml.setListAddress (getEmbeddedNodeValue (listNode, StringDecoder.decode("")));		
		ml.setModifyReplyToAddress (!((getEmbeddedNodeValue (listNode, StringDecoder.decode(""))).equals ("")));
		ml.setListId (getEmbeddedNodeValueInt(listNode, StringDecoder.decode(""), PersistentCounter.getInstance().increment ("")));		

		// listNode is reused for the addresses element found at depth 2 under the list, and no
		// longer refers to the list element after this line.
		listNode = goDeepAndGetElementNode (listNode, StringDecoder.decode(""), 2);
		
		if (listNode != null) {
			NodeList children = listNode.getChildNodes ();
			for (int i=0; i< children.getLength (); i++) {
				listNode = children.item (i);
				// Skip new lines and other junk
				if (listNode.getNodeType () != Node.ELEMENT_NODE) continue;
				// Goes through addEmail, so invalid, duplicate or list-address entries from the
				// file are dropped silently and the rest lowercased; the list address is set
				// above, before this loop, so it can be excluded.
				ml.addEmail (getEmbeddedNodeValue (listNode));
			}
		}
		
	}
	
}
