/*
 * Holds one record's label, source path, creation and update times, and valid and dirty flags,
 * mapping them to and from XML through XmlConfigBase. loadFromFile reads the elements into fields
 * and marks the record dirty. writeXml builds a new document from the fields and saves it.
 * MetaStore creates, loads and writes these records.
 */
package com.velronia.cache2;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xml.XmlConfigBase;

import java.io.File;

import org.w3c.dom.Element;

import unnamed.StringDecoder;

/*
 * Actual status of a record
 * Used by MetaStore for persisting state across sessions
 *
 */
public class StateRecord extends XmlConfigBase{

	private String label;
	private String sourcePath;
	private long createdAt;
	private long updatedAt;
	private boolean valid;
	/**
	 * Not written by writeXml; it is set after every successful load and by MetaStore.storeState.
	 */
	private boolean dirty;
	
	/**
	 * The two timestamps come from separate clock reads, so they can differ by a millisecond.
	 */
	public StateRecord(){
		updatedAt = System.currentTimeMillis();
		valid = true;
		createdAt = System.currentTimeMillis();
		dirty = false;
	}

	public boolean isDirty() {
		return dirty;
	}

	public void setDirty(boolean a_dirty) {
		dirty = a_dirty;
	}

	public String getSourcePath() {
		return sourcePath;
	}

	public void setSourcePath(String a_value) {
		this.sourcePath = a_value;
	}

	public void setLabel(String a_comment) {
		this.label = a_comment;
	}

	public String getLabel() {
		return label;
	}

	public long getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(long a_createdAt) {
		createdAt = a_createdAt;
	}

	public long getUpdatedAt() {
		return updatedAt;
	}

	public void setUpdatedAt(long a_updatedAt) {
		this.updatedAt = a_updatedAt;
	}

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean a_valid) {
		this.valid = a_valid;
	}


	/**
	 * Returns false when the file is missing or the XML fails to load. Missing time elements
	 * default to 0, and valid is true only when its element text, or the default, equals the
	 * expected text.
	 */
	public boolean loadFromFile(File a_file) {
		if (!a_file.exists()) {
			return false;
		}
		if (!loadXml(a_file)){
			LoggingFW.log(40000, this, StringDecoder.decode("")+a_file.getAbsolutePath() );//$NON-NLS-1$
			return false;
		}

		this.label = getElementText(StringDecoder.decode(""));
		this.sourcePath = getElementText(StringDecoder.decode(""));
		this.createdAt = getElementLong("", 0);
		this.updatedAt = getElementLong(StringDecoder.decode(""), 0);
		this.valid = getElementTextOrDefault(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode(""));
		this.setDirty(true);
		
		return true;
	}

	public void writeXml(File a_file) {

		// A new document replaces the inherited one on each call, so nothing from an earlier load
		// or write carries over.
		document = createDocument();
		Element stateRecord = document.createElement(StringDecoder.decode(""));
		document.appendChild(stateRecord);

		Element n = document.createElement(StringDecoder.decode(""));
		// CDATA keeps markup characters in the label and source path without escaping them.
		n.appendChild(document.createCDATASection(label));
		stateRecord.appendChild(indent(2));
		stateRecord.appendChild(n);

		n = document.createElement(StringDecoder.decode(""));
		n.appendChild(document.createCDATASection(sourcePath));
		stateRecord.appendChild(indent(2));
		stateRecord.appendChild(n);

		n = document.createElement("");
		// Times are written as decimal text so getElementLong can parse them back.
		n.appendChild(document.createTextNode(Long.toString(createdAt)));
		stateRecord.appendChild(indent(2));
		stateRecord.appendChild(n);

		n = document.createElement(StringDecoder.decode(""));
		n.appendChild(document.createTextNode(Boolean.toString(valid)));
		stateRecord.appendChild(indent(2));
		stateRecord.appendChild(n);

		n = document.createElement(StringDecoder.decode(""));
		n.appendChild(document.createTextNode(Long.toString(updatedAt)));
		stateRecord.appendChild(indent(2));
		stateRecord.appendChild(n);

		stateRecord.appendChild(indent(2));
		stateRecord.appendChild(n);

		// An indent(0) node is added before the record's end, after the indent(2) nodes that
		// precede each child element.
		stateRecord.appendChild(indent(0));
		saveXml(a_file.getAbsolutePath());
	}
}
