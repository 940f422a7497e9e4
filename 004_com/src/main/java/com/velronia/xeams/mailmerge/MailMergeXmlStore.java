/*
 * Saves and loads mail merge definitions as an XML file in the config directory, one mailMerge
 * element per definition under a mailMerges element. saveMailMerges drops definitions with no
 * friendly name and those whose end date lies beyond the retention window, then writes the rest
 * with savePretty. loadMailMerges replaces the caller's list with the definitions it reads. Field
 * element names come from the constants below, so renaming one means that field's value is not
 * found in files written earlier.
 */
package com.velronia.xeams.mailmerge;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.xml.XmlDocumentHelper;
import com.velronia.xeams.bean.MailMergeBean;
import com.velronia.xeams.config.AppConfig;

import java.io.File;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

public class MailMergeXmlStore extends XmlDocumentHelper {

	private static final String ID = "";
	private static final String SUBJECT = "subject";
	private static final String SENDER_EMAIL = "senderEmail";
	private static final String MAIL_MERGE = "mailMerge";
	private static final String MAIL_MERGES = "mailMerges";
	private static final String FRIENDLY_NAME = "friendlyName";
	private static final String START_DATE = "startDate";
	private static final String IS_SUBJECT_REGEX = "isSubjectRegex";
	private static final String END_DATE = "endDate";
	
	static File getConfigFile() {
		return new File(AppConfig.getConfigPath(), StringDecoder.decode(""));
	}

	private void writeMailMerge(MailMergeBean item, Element itemElem) {

		addElementWithValue(itemElem, FRIENDLY_NAME, item.getFriendlyName());
		addElementWithValue(itemElem, SENDER_EMAIL, item.getSender());
		// Written as CDATA, so the subject keeps characters such as < and & without escaping.
		addCDATAElementWithValue (itemElem, SUBJECT, item.getSubject());
		addElementWithValue(itemElem, END_DATE, item.getEndDate()+"");
		addElementWithValue(itemElem, START_DATE, item.getStartDate()+ "");
		addElementWithValue(itemElem, IS_SUBJECT_REGEX, item.isSubjectARegex()+"");
		addElementWithValue(itemElem, ID, item.getId()+ "");

	}

	public boolean saveMailMerges(List<MailMergeBean> items) {
		document = createNewDocument();

		Node rootElement = document.createElement(StringDecoder.decode(""));
		// Retention in days; 30 if the setting is not a number
		int maxDays = TGlob.strToInt( System.getProperty("num.days.to.retain.mailmerge", StringDecoder.decode("")), 30);
		
		Element mmElem;
		Node itemsNode = document.createElement(MAIL_MERGES);

		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).getFriendlyName() == null ||
					items.get(i).getFriendlyName().isEmpty() == true) {
				continue;
			}
			
			// Remove any items that have expired
			if (items.get(i).getEndDate() < (System.currentTimeMillis() - (24*60*60*1000L) * maxDays)) continue;

			mmElem = document.createElement(MAIL_MERGE);
			writeMailMerge(items.get(i), mmElem);
			itemsNode.appendChild(mmElem);
		}

		rootElement.appendChild(itemsNode);
		document.appendChild(rootElement);
		// Dropped definitions stay in the caller's in-memory list; they are gone only after the
		// next load.
		return savePretty(getConfigFile());
	}

	public boolean loadMailMerges(List<MailMergeBean> items) {
		File file = getConfigFile();
		if (file.exists() == false)
			return false;
		// On a missing or unreadable file the caller's list is left untouched and false is
		// returned.
		if (readConfigFile(file) == false) {
			return false;
		}
		// Cleared only after a successful read, so a failed load does not empty the list.
		items.clear();

		Node itemsNode = goDeepAndGetElementNode(MAIL_MERGES, 2);
		if (itemsNode != null) {
			NodeList children = itemsNode.getChildNodes();
			MailMergeBean item;
			Node itemNode;

			for (int i = 0; i < children.getLength(); i++) {
				itemNode = children.item(i);
				// Skip new lines and other junk
				if (itemNode.getNodeType() != Node.ELEMENT_NODE)
					continue;

				item = new MailMergeBean();
				
				// The numeric fields pass 0 as the third argument; an end date read as 0 falls
				// outside the retention window and is dropped at the next save.
				item.setEndDate(getEmbeddedNodeValueLong(itemNode, END_DATE, 0));
				item.setFriendlyName(getEmbeddedNodeValue(itemNode, FRIENDLY_NAME));
				item.setId(getEmbeddedNodeValueLong(itemNode, ID, 0));
				item.setSender(getEmbeddedNodeValue(itemNode, SENDER_EMAIL));
				item.setStartDate(getEmbeddedNodeValueLong(itemNode, START_DATE, 0));
				item.setSubject(getEmbeddedNodeValue(itemNode, SUBJECT));
				item.setSubjectARegex(getEmbeddedNodeValue(itemNode, IS_SUBJECT_REGEX).equals(StringDecoder.decode("")));
				
				items.add(item);
			}
		}

		return true;

	}
	
}
