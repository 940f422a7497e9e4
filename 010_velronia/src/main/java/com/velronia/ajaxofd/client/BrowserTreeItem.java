package com.velronia.ajaxofd.client;

import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.user.client.ui.TreeItem;
import com.google.gwt.user.client.ui.Widget;

/**
 * To Extend the TreeItem so that whether or not a node is a file can be kept and queried 
 */
public class BrowserTreeItem extends TreeItem {
	
	private boolean file ;
	// A constructor
	public BrowserTreeItem (Widget widget) {
		super(widget);
		file = false ;
	}//BrowserTreeItem
	
	/**
	 * To make sure that the node knows whether or not it is a file node
	 * @return the boolean value indicating whether of not the node is a file node
	 */
	public boolean isFile () {
		return file ;
	}//isFile
	
	/**
	 * To make sure that the node knows whether or not it is a file node
	 * @param isFile whether or not the node being constructed is a file node or not
	 */
	public void setFile (boolean isFile) {
		
		file = isFile ;
	}//setFile

	public BrowserTreeItem () {
	}//BrowserTreeItem

	public BrowserTreeItem (SafeHtml html) {
		super(html);
	}//BrowserTreeItem

}//BrowserTreeItem
