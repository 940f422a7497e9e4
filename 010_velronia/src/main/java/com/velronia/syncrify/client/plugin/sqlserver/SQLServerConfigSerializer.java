/*
 * Writes a SQL Server plugin configuration into an XML tree as a flat run of child elements under
 * a given root, and reads it back into a SQLServerConfig. writeConfig appends one element per
 * setting, each preceded by padding at level 6, and ends with padding one level less. readConfig4
 * looks each setting up by element name through inherited helpers and turns boolean settings into
 * true only when the text equals a fixed value. The password is written masked and tagged with an
 * attribute, and it is unmasked on read only when that tag is found, so both sides rely on
 * MASK_LENGTH.
 */
package com.velronia.syncrify.client.plugin.sqlserver;

import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.config.XmlConfigFile;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import unnamed.StringDecoder;

/**
 * This class stores MS SQL Server backup instance info configuration into XML file
 */
public class SQLServerConfigSerializer extends XmlConfigFile{

	/**
	 * Passed both to FileUtil.encode when writing and to TGlob.decryptPassword when reading;
	 * changing it stops passwords already stored with the old length from being read back.
	 */
	private static final int MASK_LENGTH = 10;
		
	/**
	 * Writes the given configuration
	 * @param root
	 * @param params
	 */
	public void writeConfig(Document doc, Node root, SQLServerConfig params) {
		// Kept in the inherited field before any inherited helper below is called.
		this.document = doc;
		// Padding depth put before each child element; the closing padding after the last element
		// uses level - 1, that is 5.
		int level = 6;
		Element e;
		
		e = doc.createElement("");
		e.appendChild(doc.createTextNode(params.getName())); 
		root.appendChild(extraPadding(level));
		root.appendChild(e);
		
		e = doc.createElement(StringDecoder.decode(""));
		e.appendChild(doc.createTextNode(params.getDatabaseSpec())); 
		root.appendChild(extraPadding(level));
		root.appendChild(e);
		
		e = doc.createElement(StringDecoder.decode(""));
		e.appendChild(doc.createTextNode(params.getFileLocation())); 
		root.appendChild(extraPadding(level));
		root.appendChild(e);
		
		e = doc.createElement(StringDecoder.decode(""));
		e.appendChild(doc.createTextNode(params.getHost())); // host name
		root.appendChild(extraPadding(level));
		root.appendChild(e);

		e = doc.createElement(StringDecoder.decode(""));
		e.appendChild(doc.createTextNode(params.getInstanceName())); // instance name
		root.appendChild(extraPadding(level));
		root.appendChild(e);

		e = doc.createElement(StringDecoder.decode(""));
		// Goes through getPort, so a stored port of 0 or less is written as 1433.
		e.appendChild(doc.createTextNode("" + params.getPort())); // port
		root.appendChild(extraPadding(level));
		root.appendChild(e);

		e = doc.createElement(StringDecoder.decode(""));
		e.appendChild(doc.createTextNode(params.getLogin())); // user's name
		root.appendChild(extraPadding(level));
		root.appendChild(e);

		e = doc.createElement(StringDecoder.decode(""));
		// The password is masked before writing, and the attribute set on the next line marks it
		// so readConfig4 knows to unmask it.
		e.appendChild(doc.createTextNode(FileUtil.encode(params.getPassword(), MASK_LENGTH))); // password
		setAttributeValue(e, "", StringDecoder.decode(""));
		root.appendChild(extraPadding(level));
		root.appendChild(e);

		e = doc.createElement(StringDecoder.decode(""));
		e.appendChild(doc.createTextNode("" + params.isAutoRestore())); 
		root.appendChild(extraPadding(level));
		root.appendChild(e);

		e = doc.createElement("");
		e.appendChild(doc.createTextNode("" + params.isEnabled())); 
		root.appendChild(extraPadding(level));
		root.appendChild(e);
		
		e = doc.createElement(StringDecoder.decode(""));
		e.appendChild(doc.createTextNode("" + params.isRetainWorkFile())); 
		root.appendChild(extraPadding(level));
		root.appendChild(e);

		e = doc.createElement(StringDecoder.decode(""));
		e.appendChild(doc.createTextNode("" + params.isIntegratedSecurity())); 
		root.appendChild(extraPadding(level));
		root.appendChild(e);
		
		root.appendChild(extraPadding(level - 1));
	}

	/**
	 * Fills ret from the children of n1 in the layout writeConfig produces; a missing port falls
	 * back to 1433, and each boolean falls back to the default string passed as the third argument
	 * before it is compared.
	 */
	public void readConfig4(Document doc, Node n1, SQLServerConfig ret) {
		this.document = doc;

		ret.setDatabaseSpec(getEmbeddedNodeValue(n1, StringDecoder.decode("")));
		ret.setFileLocation(getEmbeddedNodeValue(n1, StringDecoder.decode("")));
		ret.setName(getEmbeddedNodeValue(n1, ""));
		ret.setHost(getEmbeddedNodeValue(n1, StringDecoder.decode("")));
		ret.setInstanceName(getEmbeddedNodeValue(n1, StringDecoder.decode("")));
		ret.setPort(getEmbeddedNodeValueInt(n1, StringDecoder.decode(""), 1433));
		// Holds the text exactly as stored for now; the block at the end replaces it with the
		// unmasked value only when the marking attribute matches.
		ret.setPassword(getEmbeddedNodeValue(n1, StringDecoder.decode("")));
		ret.setLogin(getEmbeddedNodeValue(n1, StringDecoder.decode("")));
		ret.setAutoRestore(getEmbeddedNodeValue(n1, StringDecoder.decode(""), "").equals(StringDecoder.decode("")));
		ret.setEnabled(getEmbeddedNodeValue(n1, "", StringDecoder.decode("")).equals(StringDecoder.decode("")));
		ret.setRetainWorkFile(getEmbeddedNodeValue(n1, StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode("")));
		ret.setIntegratedSecurity(getEmbeddedNodeValue(n1, StringDecoder.decode(""), "").equals(StringDecoder.decode("")));
		

		// Finds the password element, searching at most 3 levels deep, to check its attribute; if
		// the element or the attribute is absent, the password stays as read above.
		Node n2 = goDeepAndGetElementNode(n1, StringDecoder.decode(""), 3);
		if (n2 != null) {
			StringBuffer sb = new StringBuffer();
			if (getAttributeValue(n2, "", sb)) {
				if (sb.toString().trim().equals(StringDecoder.decode(""))) {
					// Unmasks in place, using the value set from the same element earlier in this
					// method.
					ret.setPassword(TGlob.decryptPassword(ret.getPassword(), MASK_LENGTH));
				}
			}
		}
		
		
	}	
}
