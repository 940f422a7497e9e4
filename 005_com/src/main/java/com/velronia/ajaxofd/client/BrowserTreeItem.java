/*
 * TreeItem that also records whether it stands for a file, defaulting to a folder; the dialog uses
 * the flag to skip loading when a file is selected.
 */
package com.velronia.ajaxofd.client;

import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.user.client.ui.TreeItem;
import com.google.gwt.user.client.ui.Widget;

public class BrowserTreeItem extends TreeItem {

    public BrowserTreeItem(Widget widget) {
        super(widget);
    }

    private boolean file = false;

    public boolean isFile() {
        return file;
    }

    public BrowserTreeItem(SafeHtml safeHtml) {
        super(safeHtml);
    }


    public void setFile(boolean file) {
        this.file = file;
    }


    public BrowserTreeItem() {
    }
}
