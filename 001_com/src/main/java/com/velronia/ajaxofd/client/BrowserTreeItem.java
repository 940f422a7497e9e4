/*
 * Tree item that records whether it stands for a file. When a selected item is marked as a file,
 * the dialog skips loading its contents.
 */
package com.velronia.ajaxofd.client;

import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.user.client.ui.TreeItem;
import com.google.gwt.user.client.ui.Widget;

/**
 * Used to differentiate file-type elements from folder-type tree items
 *
 */
public class BrowserTreeItem extends TreeItem
{
	/**
	 * False by default, so items never marked with setFile act as folders.
	 */
	private boolean file = false;
	
	public BrowserTreeItem(SafeHtml pHTML)
	{
		super(pHTML);
	}
	
	public BrowserTreeItem(Widget pWidget)
	{
		super(pWidget);
	}

	public boolean isFile()
	{
		return file;
	}

	public void setFile(boolean file)
	{
		this.file = file;
	}

	public BrowserTreeItem()
	{
	}
}
