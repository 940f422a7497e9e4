/*
 * Holds one cached entry (content text, label, enabled flag, creation and update times) and writes
 * it to and reads it from an XML file through the XmlConfigFile base. save builds a new DOM
 * document with one child element per field under a single root, putting a node from extraPadding
 * before each element, and then writes it with saveDocumentWithBackup. load reads the file back
 * into the fields and marks the instance loaded. A new instance starts enabled, with both
 * timestamps set to the current time.
 */
package com.velronia.commons.cache;

import com.velronia.commons.util.config.XmlConfigFile;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

import unnamed.StringDecoder;

public class EntryState extends XmlConfigFile {
	private String content;
	private String label;
	private boolean enabled;
	private long createdAt;
	private long updatedAt;
	/**
	 * False until load succeeds or setLoaded is called; EntryStore.store sets it to true before
	 * writing.
	 */
	private boolean loaded;

	public EntryState() {
		this.updatedAt = System.currentTimeMillis();
		this.createdAt = System.currentTimeMillis();
		this.enabled = true;
	}
	
	public void save(File file) {
		// The inherited document is replaced on every save, so nothing from an earlier load or
		// save carries into the new file.
		document = this.createNewDocument();

		Node root = document.createElement(StringDecoder.xorDecode("")); 
		document.appendChild(root);

		Text textNode;
		Element label1;
		
		// Content and label are written as CDATA sections, so markup characters in them are stored
		// without escaping.
		label1 = document.createElement(StringDecoder.xorDecode("")); textNode = document.createCDATASection(this.content); label1.appendChild(textNode);
		root.appendChild(this.extraPadding(2));
		root.appendChild(label1);

		label1 = document.createElement(StringDecoder.xorDecode("")); textNode = document.createCDATASection(this.label); label1.appendChild(textNode);
		root.appendChild(this.extraPadding(2));
		root.appendChild(label1);
		
		// Numbers and the flag become decimal or boolean text through string concatenation; for
		// example, an updatedAt of 1500 is written as "1500".
		label1 = document.createElement(""); 	textNode = document.createTextNode("" + this.updatedAt); label1.appendChild(textNode);
		root.appendChild(this.extraPadding(2));
		root.appendChild(label1);			
		

		label1 = document.createElement(StringDecoder.xorDecode("")); 	textNode = document.createTextNode("" + this.enabled); label1.appendChild(textNode);
		root.appendChild(this.extraPadding(2));
		root.appendChild(label1);			
		
		label1 = document.createElement(StringDecoder.xorDecode("")); 	textNode = document.createTextNode("" + this.createdAt); label1.appendChild(textNode);
		root.appendChild(this.extraPadding(2));
		root.appendChild(label1);			
		
		root.appendChild(this.extraPadding(2));		root.appendChild(label1);
		
		
		root.appendChild(this.extraPadding(0));

		this.saveDocumentWithBackup(file.getAbsolutePath());
	}
	
	/**
	 * Returns false without touching any field when the file is missing or cannot be parsed, so
	 * the constructor defaults stay in place.
	 */
	public boolean load(File file) {
		if (!file.exists())
			return false;

		if (!this.readConfigFile(file)) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + file.getAbsolutePath()); 
			return false;
		}
		
		this.content = this.getEmbeddedNodeValue(StringDecoder.xorDecode(""));
		this.label = this.getEmbeddedNodeValue(StringDecoder.xorDecode(""));
		// A missing or unreadable time element falls back to 0.
		this.updatedAt = this.getEmbeddedNodeValueLong("", 0);
		this.createdAt = this.getEmbeddedNodeValueLong(StringDecoder.xorDecode(""), 0);
		String enabledstring = this.getEmbeddedNodeValue(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		// Enabled becomes true only when the stored text exactly equals the expected literal; any
		// other text, including the fallback passed to getEmbeddedNodeValue, gives false.
		this.enabled = enabledstring.equals(StringDecoder.xorDecode(""));
		this.setLoaded(true);
		return true;		
	}

	public long getUpdatedAt() {
		return this.updatedAt;
	}
	public boolean isLoaded() {
		return this.loaded;
	}
	public long getCreatedAt() {
		return this.createdAt;
	}
	public String getContent() {
		return this.content;
	}
	public String getLabel() {
		return this.label;
	}
	public boolean isEnabled() {
		return this.enabled;
	}
	
	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}	
	public void setLabel(String label) {
		this.label = label;
	}
	public void setCreatedAt(long createdAt) {
		this.createdAt = createdAt;
	}
	public void setUpdatedAt(long updatedAt) {
		this.updatedAt = updatedAt;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}	
	public void setContent(String content) {
		this.content = content;
	}	
}
