/*
 * Holds the fields describing one stored message or attachment and, through loadMainBody, reads
 * that message file from disk and returns its main body text.
 */
package com.velronia.xeams.popxeams.panel;

import com.velronia.commons.util.TGlob;
import com.velronia.xeams.bean.MessageFileHolder;
import com.velronia.xeams.rulesengine.MailParser;
import com.velronia.xeams.rulesengine.RulesEngine;

import java.io.IOException;

import unnamed.StringDecoder;

public class MessageAttachment {

	private String fileName, title, description;
	/**
	 * Stays -1 until setStorageType is called; loadMainBody passes it to RulesEngine.resolveKey to
	 * pick the storage directory.
	 */
	private int storageType = -1; // To locate the message file
	private String
		value,
		text,
		label,
		body,
		displayName;
	
	/**
	 * Swing lists and combo boxes show this text for the object by default.
	 */
	@Override
	public String toString() {
		return displayName;
	}
	
	public int getStorageType() {
		return storageType;
	}
	public void setLabel(String s_label) {
		label = s_label;
	}
	public String getBody() {
		return body;
	}
	public void setText(String newText) {
		text = newText;
	}
	public String getTitle() {
		return title;
	}
	public void setValue(String s_value) {
		value = s_value;
	}
	public String getDescription() {
		return description;
	}
	public String getDisplayName() {
		return displayName;
	}
	public void setDisplayName(String s_displayName) {
		displayName = s_displayName;
	}
	public String getLabel() {
		return label;
	}

	public void setFileName(String s_fileName) {
		fileName = s_fileName;
	}
	public void setDescription(String s_description) {
		description = s_description;
	}
	public void setStorageType(int storageType) {
		this.storageType = storageType;
	}
	public String getFileName() {
		return fileName;
	}
	public void setBody(String s_body) {
		body = s_body;
	}
	public void setTitle(String s_title) {
		title = s_title;
	}
	public String getValue() {
		return value;
	}
	
	/**
	 * Needs fileName and storageType set first: parseFileDate derives a subdirectory from
	 * fileName, resolveKey turns it into a directory, and the whole file is read and parsed. An
	 * IOException is not thrown but returned as a fixed prefix plus its message, so callers get
	 * text either way.
	 */
	public String loadMainBody() {
	    
	    String subDir = MessageFileHolder.parseFileDate(fileName);
	    String strDir = RulesEngine.resolveKey(storageType, subDir);
	    try {
            byte[] raw = TGlob.readFileToBytes(strDir + TGlob.FILE_SEP + fileName);
            MailParser mp = new MailParser(raw);
            return mp.getMainBody();
        } catch (IOException e) {
            return StringDecoder.decode("")+e.getMessage();
        }
	    
	}
    public String getText() {
        return text;
    }
    
}
