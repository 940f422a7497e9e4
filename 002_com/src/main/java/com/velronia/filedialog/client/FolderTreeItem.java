/*
 * A tree item carrying one flag that records whether its children were already fetched. The dialog
 * sets the flag true for files and false for folders, and the selection handler fetches only while
 * it is false.
 */
package com.velronia.filedialog.client;

import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.user.client.ui.TreeItem;
import com.google.gwt.user.client.ui.Widget;

public class FolderTreeItem extends TreeItem {
	private boolean childrenLoaded = false; 
	public boolean getChildrenLoaded (){
		return this.childrenLoaded;
	}
	public void setChildrenLoaded (boolean a){
		this.childrenLoaded = a;
	}
	
	public FolderTreeItem(SafeHtml html) {
		super (html);
	}
	public FolderTreeItem(){
		super ();
	}
	public FolderTreeItem(Widget widget){
		super (widget);
	}
}
