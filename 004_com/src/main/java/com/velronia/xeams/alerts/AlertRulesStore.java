/*
 * Saves and loads a list of AlertRule objects as an XML file in the configuration directory, with
 * one file per slot number. loadRules parses the file through the inherited XmlDocumentHelper,
 * finds the rules container, and turns each child element into an AlertRule through readAlertRule,
 * appending it to the evaluator's list. saveRules builds a new document (root, then container,
 * then one element per rule filled by writeAlertRule) with padding nodes for indentation, and
 * writes it to the same path. Both methods work on the inherited document field, and saving
 * replaces whatever a load left in it.
 */
package com.velronia.xeams.alerts;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlDocumentHelper;
import com.velronia.xeams.config.AppConfig;

import java.io.File;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

public class AlertRulesStore extends XmlDocumentHelper {

	/**
	 * Computed once when the class loads, from the configuration path; getFilePath adds the slot
	 * to it.
	 */
	public static final String basePath = AppConfig.getConfigPath() + StringDecoder.decode(""); //$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * Selects which file on disk this store reads and writes.
	 */
	private int slot = 0;
	
	public AlertRulesStore(int slot) {
		this.slot = slot;		
	}

	/**
	 * Copies each field from a named child of the rule node into the rule; the score is read as an
	 * integer with 0 passed as the fallback.
	 */
	private void readAlertRule(AlertRule alertRule, Node node) {
		alertRule.setAlertBody(getEmbeddedNodeValue(node, StringDecoder.decode(""))); //$NON-NLS-1$
		alertRule.setAlertRecipients(getEmbeddedNodeValue(node, StringDecoder.decode(""))); //$NON-NLS-1$
		alertRule.setAlertScore(getEmbeddedNodeValueInt(node, StringDecoder.decode(""), 0)); //$NON-NLS-1$
		alertRule.setAlertSender(getEmbeddedNodeValue(node, StringDecoder.decode(""))); //$NON-NLS-1$
		alertRule.setAlertSubject(getEmbeddedNodeValue(node, StringDecoder.decode("")) ); //$NON-NLS-1$
		// The flag is true whenever the stored text is non-empty.
		alertRule.setAttacheOriginal(!getEmbeddedNodeValue(node, StringDecoder.decode("")).equals("")); //$NON-NLS-1$ //$NON-NLS-2$		
		alertRule.setAttachmentFilter(getEmbeddedNodeValue(node, StringDecoder.decode("")));		 //$NON-NLS-1$
		alertRule.setBodyFilter(getEmbeddedNodeValue(node, StringDecoder.decode("")));  //$NON-NLS-1$
		alertRule.setFriendlyName(getEmbeddedNodeValue(node, "")); //$NON-NLS-1$						
		alertRule.setIpFilter(getEmbeddedNodeValue(node, StringDecoder.decode(""))); //$NON-NLS-1$
		alertRule.setRecipientFilter(getEmbeddedNodeValue(node, StringDecoder.decode(""))); //$NON-NLS-1$
		alertRule.setSenderFilter(getEmbeddedNodeValue(node, StringDecoder.decode(""))); //$NON-NLS-1$
		alertRule.setSubjectFilter(getEmbeddedNodeValue(node, StringDecoder.decode(""))); //$NON-NLS-1$
	}
	
	/**
	 * Adds one child element per rule field to the rule node, each preceded by a one-level padding
	 * node; the order of these blocks sets the order of the elements in the saved file.
	 */
	private void writeAlertRule(AlertRule alertRule, Node node) { 
		
		// Body of the notification
		Element eBody = document.createElement(StringDecoder.decode("")); //$NON-NLS-1$
		// The body is written as CDATA, so its multi-line template with CRLF breaks is stored as
		// written, while the other fields use plain text nodes.
		eBody.appendChild(document.createCDATASection(alertRule.getAlertBody()));
		node.appendChild(extraPadding(1));
		node.appendChild(eBody);
				
		// Recipients  of the notification
		Element eRecipient = document.createElement(StringDecoder.decode("")); //$NON-NLS-1$
		eRecipient.appendChild(document.createTextNode(alertRule.getAlertRecipients() ));
		node.appendChild(extraPadding(1));
		node.appendChild(eRecipient);
		
		// Score to apply
		Element eScore = document.createElement(StringDecoder.decode("")); //$NON-NLS-1$
		// The int score becomes decimal text; for example, 5 is stored as "5".
		eScore.appendChild(document.createTextNode(alertRule.getAlertScore() +"" ));
		node.appendChild(extraPadding(1));
		node.appendChild(eScore);

		// Alert sender
		Element eAlertSender = document.createElement(StringDecoder.decode("")); //$NON-NLS-1$
		eAlertSender.appendChild(document.createTextNode(alertRule.getAlertSender()));
		node.appendChild(extraPadding(1));
		node.appendChild(eAlertSender);
		
		// Notifications subject
		Element eSubject = document.createElement(StringDecoder.decode("")); //$NON-NLS-1$
		eSubject.appendChild(document.createTextNode(alertRule.getAlertSubject()));
		node.appendChild(extraPadding(1));
		node.appendChild(eSubject);
		
		// Any attachment filter
		Element eAttachmentFilter = document.createElement(StringDecoder.decode("")); //$NON-NLS-1$
		eAttachmentFilter.appendChild(document.createTextNode(alertRule.getAttachmentFilter()));
		node.appendChild(extraPadding(1));
		node.appendChild(eAttachmentFilter);
		
		// Any body filter
		Element eBodyFilter = document.createElement(StringDecoder.decode("")); //$NON-NLS-1$
		eBodyFilter.appendChild(document.createTextNode(alertRule.getBodyFilter()));
		node.appendChild(extraPadding(1));
		node.appendChild(eBodyFilter);
		
		// The Friendly name
		Element eFriendlyName = document.createElement(""); //$NON-NLS-1$
		eFriendlyName.appendChild(document.createTextNode(alertRule.getFriendlyName()));
		node.appendChild(extraPadding(1));
		node.appendChild(eFriendlyName);
		
		// IP filter
		Element eIpAddressFilter = document.createElement(StringDecoder.decode("")); //$NON-NLS-1$
		eIpAddressFilter.appendChild(document.createTextNode(alertRule.getIpFilter()));
		node.appendChild(extraPadding(1));
		node.appendChild(eIpAddressFilter);
		
		// Recipient filter
		Element eRecipientFilter = document.createElement(StringDecoder.decode("")); //$NON-NLS-1$
		eRecipientFilter.appendChild(document.createTextNode(alertRule.getRecipientFiler()));
		node.appendChild(extraPadding(1));
		node.appendChild(eRecipientFilter);
		
		// Sender filter
		Element eSenderFilter = document.createElement(StringDecoder.decode("")); //$NON-NLS-1$
		eSenderFilter.appendChild(document.createTextNode(alertRule.getSenderFilter()));
		node.appendChild(extraPadding(1));
		node.appendChild(eSenderFilter);
		
		// Any Subject filter
		Element eSubjectFilter = document.createElement(StringDecoder.decode("")); //$NON-NLS-1$
		eSubjectFilter.appendChild(document.createTextNode(alertRule.getSubjectFilter()));
		node.appendChild(extraPadding(1));
		node.appendChild(eSubjectFilter);
		
		// Attach original email or not
		Element eAttachOriginal = document.createElement(StringDecoder.decode("")); //$NON-NLS-1$
		// The boolean is written as "true" or "false".
		eAttachOriginal.appendChild(document.createTextNode(alertRule.isAttacheOriginal() + "")); //$NON-NLS-1$
		node.appendChild(extraPadding(1));
		node.appendChild(eAttachOriginal);
	}
	
	/**
	 * The slot number is appended to basePath, so stores with different slots use separate files.
	 */
	private String getFilePath() {
		return basePath + slot + ""; //$NON-NLS-1$
	}

	/**
	 * Rules are appended to the evaluator's existing list, not swapped in. The method returns
	 * false when the file is missing, cannot be parsed, or throws while rules are read. Rules
	 * added before an exception stay in the list.
	 */
	public boolean loadRules(AlertRuleEvaluator alertRuleEvaluator) {
		if (!new File(getFilePath()).exists()) return false;
		if (!readConfigFile(getFilePath())) return false;
		/* *****************************************************************
		 * 
		 * Read Alert Rules
		 * 
		 ***************************************************************** */
		try {
			// Looks up the rules container in the parsed document; if there is none, no rules are
			// added and the load still counts as a success.
			Node eRules = goDeepAndGetElementNode(StringDecoder.decode(""), 3);//$NON-NLS-1$
			if (eRules != null) {
				NodeList nListChildren = eRules.getChildNodes();
				for (int tempChildNode = 0; tempChildNode < nListChildren.getLength(); tempChildNode++) {
					// now XML element
					Node fstNode = nListChildren.item(tempChildNode);
					// Only element children become rules; the whitespace padding nodes between
					// them are skipped.
					if (fstNode.getNodeType() == Node.ELEMENT_NODE) {
						AlertRule alertRule = new AlertRule();
						// Each rule element gets its own new AlertRule, so loaded rules never
						// share state.
						readAlertRule(alertRule, fstNode);
						alertRuleEvaluator.getAlertRules().add(alertRule);
					}
				}
				return true;
			} else {
				return true;
			}
		} catch (Exception ex) {
			// The exception message is logged at level 40000 and the load reports failure.
			LoggingFW.log(40000, this, ex.getMessage());
			return false;
		}
	}
	
	public boolean saveRules(AlertRuleEvaluator alertRuleEvaluator) {
		boolean retVal = true;
		LoggingFW.log(10000, this, StringDecoder.decode("") + getFilePath()); //$NON-NLS-1$

		// A new document replaces the one held from loading, so the file afterwards holds exactly
		// the rules now in the evaluator's list.
		document = this.createNewDocument();
		// Create the root element
		Node ePolicyAlerts = document.createElement(StringDecoder.decode("")); //$NON-NLS-1$
		document.appendChild(ePolicyAlerts);

		// Save Rules
		Node eRules = document.createElement(StringDecoder.decode("")); //$NON-NLS-1$
		// The list is raw and each entry is cast to AlertRule below, so an entry of another type
		// throws ClassCastException.
		List list = alertRuleEvaluator.getAlertRules();
		for (int i=0; i< list.size(); i++) {
			Element e = document.createElement(StringDecoder.decode("")); //$NON-NLS-1$
			writeAlertRule((AlertRule) list.get(i), e);
			eRules.appendChild(extraPadding(2));
			eRules.appendChild(e);
			// Padding after a rule is two levels between rules and one after the last, which lines
			// up the container's closing tag; with three rules, indexes 0 and 1 get 2 and index 2
			// gets 1. An empty list leaves the container without children.
			eRules.appendChild(extraPadding(i == list.size()-1? 1: 2));
		}
		ePolicyAlerts.appendChild(extraPadding(1));
		ePolicyAlerts.appendChild(eRules);
		// Zero-level padding puts the root's closing tag at the left margin.
		ePolicyAlerts.appendChild(extraPadding(0));
		
		saveDocument(getFilePath());
		return retVal;
	}

}
