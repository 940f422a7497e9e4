/*
 * Writes MySQLPluginSettings into a plugin node as one child element per field and reads those
 * fields back from the same node. Each element is preceded by padding at indent level 6, and one
 * last padding at level 5 closes the block. The password is stored encoded with ENCODE_KEY and
 * tagged with an attribute. readXml first stores the raw text and then decodes it only when that
 * attribute carries the expected marker, so untagged passwords are used as read. Both methods set
 * the inherited document field before calling the inherited helpers.
 */
package com.velronia.syncrify.client.plugin.mysql;

import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.config.XmlConfigFile;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class MysqlConfigXmlHandler extends XmlConfigFile {

	/**
	 * Both encode and decode use this key, so a value written with one key must be read back with
	 * the same key.
	 */
	private static final int ENCODE_KEY = 10;

	public void writeXml(Document document, Node dbPluginNode, MySQLPluginSettings dbSettings){
		this.document = document;
		
		int indent_lvl = 6;
		
		Element element = document.createElement("");
		element.appendChild(document.createTextNode(dbSettings.getName())); 
		dbPluginNode.appendChild(extraPadding(indent_lvl));				
		dbPluginNode.appendChild(element);			

		element = document.createElement(unnamed.G.L(""));
		element.appendChild(document.createTextNode(dbSettings.getServerName())); 
		dbPluginNode.appendChild(extraPadding(indent_lvl));
		dbPluginNode.appendChild(element);

		element = document.createElement(unnamed.G.L(""));
		element.appendChild(document.createTextNode(dbSettings.getDatabaseName())); 
		dbPluginNode.appendChild(extraPadding(indent_lvl));
		dbPluginNode.appendChild(element);

		element = document.createElement(unnamed.G.L(""));								
		element.appendChild(document.createTextNode(dbSettings.getUserId())); 
		dbPluginNode.appendChild(extraPadding(indent_lvl));
		dbPluginNode.appendChild(element);
		
		element = document.createElement(unnamed.G.L(""));								
		// Numbers and booleans are written by string concatenation; for example, port 3306 becomes
		// "3306" and true becomes "true".
		element.appendChild(document.createTextNode(dbSettings.getPort() + "")); 
		dbPluginNode.appendChild(extraPadding(indent_lvl));
		dbPluginNode.appendChild(element);
		
		element = document.createElement(unnamed.G.L(""));
		element.appendChild(document.createTextNode(dbSettings.getBackupFolder()));
		dbPluginNode.appendChild(extraPadding(indent_lvl));			
		dbPluginNode.appendChild(element);			


		element = document.createElement(unnamed.G.L(""));
		element.appendChild(document.createTextNode(FileUtil.encode(dbSettings.getPassword(), ENCODE_KEY)));
		// This attribute is what readXml checks before decoding, so dropping it would leave the
		// password encoded after reading.
		this.setAttributeValue(element, "", unnamed.G.L(""));
		dbPluginNode.appendChild(extraPadding(indent_lvl));
		dbPluginNode.appendChild(element);			
		
		element = document.createElement(unnamed.G.L(""));
		element.appendChild(document.createTextNode(dbSettings.isCompress() + ""));
		dbPluginNode.appendChild(extraPadding(indent_lvl));			
		dbPluginNode.appendChild(element);

		element = document.createElement("");
		element.appendChild(document.createTextNode(dbSettings.isEnabled()+""));
		dbPluginNode.appendChild(extraPadding(indent_lvl));			
		dbPluginNode.appendChild(element);

		element = document.createElement(unnamed.G.L(""));
		element.appendChild(document.createTextNode(dbSettings.isDeleteOldBackups()+""));
		dbPluginNode.appendChild(extraPadding(indent_lvl));			
		dbPluginNode.appendChild(element);



		dbPluginNode.appendChild(extraPadding(indent_lvl - 1));

	}
	
	public void readXml(Document document, Node node, MySQLPluginSettings dbSettings){
		this.document = document;
		dbSettings.setDatabaseName(getEmbeddedNodeValue(node, unnamed.G.L("")));
		dbSettings.setServerName(getEmbeddedNodeValue(node, unnamed.G.L("")));
		dbSettings.setName(getEmbeddedNodeValue(node, ""));
		dbSettings.setUserId(getEmbeddedNodeValue(node, unnamed.G.L("")));
		// 1433 is passed as the fallback value for the port.
		dbSettings.setPort(getEmbeddedNodeValueInt(node, unnamed.G.L(""), 1433));
		// The raw stored text is kept here and replaced with its decoded form below only when the
		// marker attribute matches.
		dbSettings.setPassword(getEmbeddedNodeValue(node, unnamed.G.L("")));
		dbSettings.setBackupFolder(getEmbeddedNodeValue(node, unnamed.G.L("")));
		
		// Each flag is true only when the text equals the fixed string exactly, because
		// String.equals is case-sensitive; any other text gives false.
		dbSettings.setCompress( getEmbeddedNodeValue(node, unnamed.G.L(""), "").equals(unnamed.G.L("")));
		dbSettings.setEnabled( getEmbeddedNodeValue(node, "", unnamed.G.L("")).equals(unnamed.G.L("")));
		dbSettings.setDeleteOldBackups( getEmbeddedNodeValue(node, unnamed.G.L(""), unnamed.G.L("")).equals(unnamed.G.L("")));
		
		// the stored password is decoded only when its attribute marks it as encoded
		Node passNode =goDeepAndGetElementNode(node, unnamed.G.L(""), 3); 
		if(passNode != null){
			StringBuffer value = new StringBuffer();
			if(getAttributeValue(passNode, "", value) && value.toString().trim().equals(unnamed.G.L(""))){
				dbSettings.setPassword(FileUtil.decode(dbSettings.getPassword(), ENCODE_KEY));
			}
		}
			
	}
	
	
}
