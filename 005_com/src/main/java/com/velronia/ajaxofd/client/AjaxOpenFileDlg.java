/*
 * GWT entry point that adds a text box and a button to the host page. A click opens a modal dialog
 * with a tree of server folders fetched over the OpenFileDlgService RPC. The tree starts with root
 * names; selecting a folder requests its subfolders and, when a hidden page element holds a value,
 * its files, adding them as child BrowserTreeItems. OK writes the selected node's path, joined
 * with the separator fetched at load, back into the text box. The selected item, current tree,
 * separator and a lazily built loading popup are shared across the asynchronous callbacks.
 */
package com.velronia.ajaxofd.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.DockPanel;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Tree;
import com.google.gwt.user.client.ui.TreeItem;

import unnamed.StringDecoder;

public class AjaxOpenFileDlg implements EntryPoint {
    /**
     * Text shown beside the image in the loading popup; it is created in the constructor, before
     * the popup exists.
     */
    private Label statusLabel;
    private final OpenFileDlgServiceAsync service;
    private String fileSeparator;
    private TextBox pathBox;
    /**
     * Last item picked in the tree; folder loads use it, and OK builds the path from it.
     */
    private TreeItem selectedItem;
    private Button openButton;
    /**
     * Replaced by a new tree each time the dialog is created.
     */
    private Tree fileTree;
    /**
     * Passed as the filter when file names are requested.
     */
    private String pendingSelection;
    /**
     * Built on the first showStatus call and reused after that.
     */
    private PopupPanel loadingPopup;
    private boolean hiddenFieldPresent; // This is set to true when the given hidden field is found in the browser page.

    /**
     * Reports an RPC failure both on the console and in a browser alert.
     */
    private void showError(String error) {
        System.out.println(error);
        Window.alert(error);
    }


    /**
     * Builds a fresh tree whose selection handler loads a folder's contents, then starts loading
     * the root names; the roots arrive asynchronously, after this method has returned.
     */
    private Tree createTree() {
        fileTree = new Tree();
        fileTree.addStyleName(StringDecoder.xorDecode(""));
        fileTree.addSelectionHandler(new SelectionHandler<TreeItem>() {
            public void onSelection(SelectionEvent<TreeItem> event) {

                // Reselecting the current item does nothing. A BrowserTreeItem marked as a file
                // loads nothing, while folders and any other item type load their contents.
                if (event.getSelectedItem() != selectedItem) {
                    selectedItem = event.getSelectedItem();
                    if (selectedItem instanceof BrowserTreeItem) {
                        if (!((BrowserTreeItem) selectedItem).isFile()) loadSelectedFolder();
                    } else {
                        loadSelectedFolder();
                    }
                }
            }
        });
        loadRootNodes();
        return fileTree;
    }


    /**
     * True only when the element with the decoded id exists and, read as a Hidden widget, has a
     * non-null value; this decides whether file names are requested.
     */
    private boolean isHiddenElementPresent() {
        Element element = DOM.getElementById(StringDecoder.xorDecode(""));
        if (element == null || new ExistingHidden(element).getValue() == null) return false;
        return true;

    }

    /**
     * Shows a status message, adds each returned name as a top-level folder item, then hides the
     * popup; a null result adds nothing.
     */
    private void loadRootNodes() {
        showStatus(StringDecoder.xorDecode(""));
        service.getRootNames(new AsyncCallback<String[]>() {
                                 public void onSuccess(String[] result) {
                                     if (result != null) {
                                         for (int i = 0; i < result.length; i++) {
                                             addItem(null, result[i], false);
                                         }
                                     }
                                     showStatus(""); //$NON-NLS-1$
                                 }

                                 public void onFailure(Throwable caught) {
                                     showError(caught.getMessage());
                                 }
                             }
        );
    }

    /**
     * Needs a selected item. The folder path is captured before the call, so the file request that
     * follows the reply targets the folder that was asked for.
     */
    private void loadSelectedFolder() {
        if (selectedItem == null) {
            Window.alert(StringDecoder.xorDecode(""));
            return;
        }
        showStatus(StringDecoder.xorDecode(""));
        final String folder = buildPath(selectedItem);
        service.getFolderNames(folder, new AsyncCallback<String[]>() {
                                   public void onFailure(Throwable caught) {
                                       showError(caught.getMessage());
                                   }

                                   public void onSuccess(String[] result) {
                                       if (result == null) {
                                           Window.alert(StringDecoder.xorDecode(""));
                                           showStatus("");
                                           return;
                                       }
                                       for (int i = 0; i < result.length; i++) {
                                           addItem(selectedItem, result[i], false);
                                       }
                                       // Subfolders are added synchronously here, so files from
                                       // the later reply are appended after them.
                                       loadFileNames(folder, pendingSelection);
                                       showStatus("");
                                   }
                               }
        );

    }

    /**
     * Wraps the escaped name in HTML constants chosen by kind and sets the file flag. A null
     * parent adds the item at the top level of the tree.
     */
    private void addItem(TreeItem treeItem, String text, boolean isFile) {
        BrowserTreeItem returnItem = null;
        SafeHtmlBuilder b = new SafeHtmlBuilder();


        if (isFile) {
            b.appendHtmlConstant(StringDecoder.xorDecode(""));
            b.appendEscaped(text);
            b.appendHtmlConstant(StringDecoder.xorDecode(""));
            returnItem = new BrowserTreeItem(b.toSafeHtml());
            returnItem.setFile(true);
        } else {

            b.appendHtmlConstant(StringDecoder.xorDecode(""));
            b.appendEscaped(text);
            b.appendHtmlConstant(StringDecoder.xorDecode(""));
            returnItem = new BrowserTreeItem(b.toSafeHtml());
            returnItem.setFile(false);

        }

        if (treeItem == null) {
            fileTree.addItem(returnItem);
        } else {
            treeItem.addItem(returnItem);
        }

    }

    /**
     * Recursively joins item texts from the root down, adding the separator only when the parent
     * path does not already end with it. With separator \, root C:\ and children dir then a.txt:
     * C:\ ends with \, so the path becomes C:\dir, then C:\dir\a.txt.
     */
    private String buildPath(TreeItem treeItem) {
        if (treeItem.getParentItem() == null) {
            return treeItem.getText();
        } else {
            String sPath = buildPath(treeItem.getParentItem());
            if (sPath.endsWith(fileSeparator)) {
                return sPath + treeItem.getText(); // no separator between paths
            } else {
                return sPath + fileSeparator + treeItem.getText();
            }
        }
    }

    /**
     * Fetched once at load. Until the reply arrives, paths use the initial separator, and a null
     * reply keeps it.
     */
    private void loadFileSeparator() {
        service.getFileSeparator(new AsyncCallback<String>() {
            public void onFailure(Throwable caught) {
                showError(caught.getMessage());
            }

            public void onSuccess(String result) {
                if (result != null) {
                    fileSeparator = result;
                }
            }
        });
    }


    /**
     * An empty message hides the popup; any other text is put on the label and the modal popup,
     * which does not auto-hide, is shown centred. The message must not be null.
     */
    private void showStatus(String message) {
        if (loadingPopup == null) {
            loadingPopup = new PopupPanel(false, true);
            Grid progressGrid = new Grid(1, 2);
            progressGrid.setWidget(0, 0, new Image(StringDecoder.xorDecode("")));
            progressGrid.setWidget(0, 1, statusLabel);
            loadingPopup.setWidget(progressGrid);
        }
        if (message.isEmpty()) {
            loadingPopup.hide();
        } else {
            statusLabel.setText(message);
            loadingPopup.setPopupPositionAndShow(new PopupPanel.PositionCallback() {
                public void setPosition(int offsetWidth, int offsetHeight) {
                    // Centres using the popup's measured size: a 1000 by 800 window and a 200 by
                    // 50 popup give left 400 and top 375.
                    int left = (Window.getClientWidth() - offsetWidth) / 2;
                    int top = (Window.getClientHeight() - offsetHeight) / 2;
                    loadingPopup.setPopupPosition(left, top);
                }
            });
        }
    }


    /**
     * This is the entry point method.
     */
    public void onModuleLoad() {

        // Both widgets are later added to containers looked up by id, so the host page must
        // provide those elements.
        openButton = new Button(StringDecoder.xorDecode(""));
        pathBox = new TextBox();
        pathBox.setText(""); //$NON-NLS-1$
        // Take the initial text from an existing page element, if there is one
        com.google.gwt.dom.client.Element elementInputText = DOM.getElementById(StringDecoder.xorDecode(""));
        String valueInputText = null;
        if (elementInputText != null && (valueInputText = elementInputText.getAttribute(StringDecoder.xorDecode(""))) != null) {
            pathBox.setText(valueInputText); //$NON-NLS-1$
        }
        pathBox.setStyleName(StringDecoder.xorDecode(""));
        pathBox.setName(StringDecoder.xorDecode(""));
        openButton.setStyleName(StringDecoder.xorDecode(""));
        openButton.setTitle(StringDecoder.xorDecode(""));

        // get file separator so that it can be used when building paths
        loadFileSeparator();

        RootPanel.get(StringDecoder.xorDecode("")).add(pathBox);
        RootPanel.get(StringDecoder.xorDecode("")).add(openButton);

        pathBox.setFocus(true);


        // Checked once at load; files appear in the tree only if this is true.
        hiddenFieldPresent = isHiddenElementPresent();

        openButton.setTitle(StringDecoder.xorDecode(""));
        openButton.addClickHandler(new ClickHandler() {

            public void onClick(ClickEvent event) {
                event.preventDefault();
                // When the user clicks the button, open the dialog
                DialogBox dialogBox = createDialog(pathBox.getText());

                // Each click builds a new dialog and tree, shown next to the button.
                dialogBox.showRelativeTo(openButton);

            }
        });

    }

    /**
     * Lays out a modal dialog, not hidden by outside clicks, with the tree in a scroll panel above
     * the OK and Cancel buttons.
     */
    private DialogBox createDialog(String path) {
        final DialogBox dialogBox = new DialogBox(false, true);
        DockPanel dockPanel = new DockPanel();
        ScrollPanel scrollPanel = new ScrollPanel();
        FlowPanel buttonPanel = new FlowPanel();
        Button btnOk = new Button(StringDecoder.xorDecode(""));
        Button btnCancel = new Button("");

        fileTree = createTree();

        dialogBox.setStyleName(StringDecoder.xorDecode(""));
        scrollPanel.setStyleName(StringDecoder.xorDecode(""));
        btnOk.setStyleName(StringDecoder.xorDecode(""));
        btnCancel.setStyleName(StringDecoder.xorDecode(""));
        buttonPanel.setStyleName(StringDecoder.xorDecode(""));

        scrollPanel.add(fileTree);
        buttonPanel.add(btnOk);
        buttonPanel.add(btnCancel);

        dockPanel.add(scrollPanel, DockPanel.NORTH);
        dockPanel.add(buttonPanel, DockPanel.SOUTH);

        dialogBox.setText(StringDecoder.xorDecode(""));
        dialogBox.setWidget(dockPanel);

        btnOk.addClickHandler(new ClickHandler() {
            public void onClick(ClickEvent event) {
                // OK requires a selection; without one it alerts and leaves the dialog open. The
                // path written may name a folder or a file.
                if (selectedItem == null) {
                    Window.alert(StringDecoder.xorDecode(""));
                    return;
                }

                pathBox.setText(buildPath(selectedItem));
                dialogBox.hide();
            }
        });

        btnCancel.addClickHandler(new ClickHandler() {
            public void onClick(ClickEvent event) {
                dialogBox.hide();
            }
        });
        return dialogBox;
    }

    /**
     * Creates the RPC proxy through GWT.create, bound to the service's relative path, and sets the
     * defaults the callbacks rely on before onModuleLoad runs.
     */
    public AjaxOpenFileDlg() {
        service = (OpenFileDlgServiceAsync) GWT.create(OpenFileDlgService.class);
        selectedItem = null;
        loadingPopup = null;
        statusLabel = new Label(StringDecoder.xorDecode(""));
        fileSeparator = "";
        hiddenFieldPresent = false;
        pendingSelection = "";
    }

    /**
     * Does nothing unless the hidden element was present at load. Returned names are added as file
     * items under the item selected when the reply arrives.
     */
    private void loadFileNames(String folderName, String filter) {
        if (!hiddenFieldPresent) return;

        service.getFileNames(folderName, filter, new AsyncCallback<String[]>() {
            public void onFailure(Throwable caught) {
                showError(caught.getMessage());
            }

            public void onSuccess(String[] result) {
                if (result == null) {
                    Window.alert(StringDecoder.xorDecode(""));
                    showStatus("");
                    return;
                }
                for (int i = 0; i < result.length; i++) {
                    addItem(selectedItem, result[i], true);
                }
                showStatus(""); // $NON-NLS-1$
            }

        });
    }

}
