/*
 * Serializable carrier for an array of FileHolder results together with a count and a node name
 * and text; FileManagerServer.searchFiles returns it.
 */
package com.velronia.ajaxfe.client;

import java.io.Serializable;

@SuppressWarnings("serial")
public class SpecialFileHolder implements Serializable {
	private FileHolder[] fileHolders;
	/**
	 * Stored apart from fileHolders; nothing here keeps it equal to the array's length.
	 */
	private int resultCount;
	private String nodeName;
	private String nodeText;
	public void setResultCount(int resultCount) {
		this.resultCount = resultCount;
	}
	public String getNodeName() {
		return nodeName;
	}
	public String getNodeText() {
		return nodeText;
	}
	public int getResultCount() {
		return resultCount;
	}
	public void setNodeText(String nodeText) {
		this.nodeText = nodeText;
	}
	public FileHolder[] getFileHolders() {
		return fileHolders;
	}
	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}
	public void setFileHolders(FileHolder[] fileHolders) {
		this.fileHolders = fileHolders;
	}
}
