package com.velronia.ajaxofd.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.client.DOM;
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

/**
 * Entry point for the User interface of AjaxOFD
 */
public class AjaxOpenFileDlg implements EntryPoint {
	
	private final OpenFileDlgServiceAsync service ;	
	private Button openButton; // ToolBar Button 
	private TreeItem selectedItem ;
	private Tree tree;
	private PopupPanel waitPopup ;
	private Label statusLabel;
	private String fileSeparator;
	private TextBox pathBox;
	private boolean hasExistingPath;
	private String fileFilter;

	/**
	 * This is the entry point method.
	 */
	public void onModuleLoad() {
		
		openButton = new Button (unnamed.StringDecoder.decode(""));
		pathBox = new TextBox ();
		
		pathBox.setText(""); // Default - when no value is specified for the input field
		
		
		Element hiddenE;
		String val;


		if ((hiddenE = DOM.getElementById(unnamed.StringDecoder.decode(""))) != null && (val = hiddenE.getAttribute(unnamed.StringDecoder.decode(""))) != null) {

			pathBox.setText(val);
		}// if
		
		pathBox.setStyleName(unnamed.StringDecoder.decode(""));
		pathBox.setName(unnamed.StringDecoder.decode(""));

		openButton.setStyleName(unnamed.StringDecoder.decode(""));
		openButton.setTitle(unnamed.StringDecoder.decode(""));
		
		loadFileSeparator(); // Load File Separator from the server
		
  		// Wire up the text box to the open Path dialog box		
		RootPanel.get(unnamed.StringDecoder.decode("")).add(pathBox);
		RootPanel.get(unnamed.StringDecoder.decode("")).add(openButton);
		pathBox.setFocus(true);
		
		hasExistingPath = hasHiddenValue();
		
		
		openButton.setTitle(unnamed.StringDecoder.decode(""));
		openButton.addClickHandler(new ClickHandler() {
			public void onClick (ClickEvent event) {
				
				event.preventDefault();
				buildDialog(pathBox.getText()).showRelativeTo(openButton);				
			}//onClick
		});
	}//onModuleLoad
	
	
	/**
	 * To retrieve the file separator once and for all from the server
	 */
	private void loadFileSeparator () {

		service.getFileSeparator(new AsyncCallback<java.lang.String>() {
			public void onFailure (Throwable t) {
				
				showError(t.getMessage());
			}//onFailure
			
			public void onSuccess (String result) {
				
				if (result != null) {
					fileSeparator = result;
				}
			}//onSuccess
		});
	}//loadFileSeparator

	/**
	 * To load file names based on the path
	 * @param path the path to use for loading
	 * @param fileFilter the filter passed to the server
	 */
	private void loadFileNames (String path, String fileFilter) {
		if(!hasExistingPath) {
			return;
		}
		
		service.getFileNames(path, fileFilter, new AsyncCallback<String[]>() {
			public void onFailure (Throwable t) {
				
				showError(t.getMessage());
			}//onFailure
			
			public void onSuccess (String[] result) {
				int i;
				if (result == null) {
					Window.alert(unnamed.StringDecoder.decode(""));
					showWaitMessage("");
					return;
				}// if
				
				for (i = 0; i < result.length;) {
					addItem(selectedItem, result[i++], true);
				}// for
				
				showWaitMessage("");
			}//onSuccess
		});
	}//loadFileNames	
	
	/**
	 * To load names of the folders below the selected item
	 */
	private void loadFolderNames () {
		if (selectedItem == null) {
			Window.alert(unnamed.StringDecoder.decode(""));
			return;
		}
		showWaitMessage(unnamed.StringDecoder.decode(""));
		final String path = getItemPath(selectedItem);

		service.getFolderNames(path, new AsyncCallback<String[]>() {
			public void onSuccess (String[] result) {
				int i;
				if (result == null) {
					Window.alert(unnamed.StringDecoder.decode(""));
					showWaitMessage("");
					return;
				}// if
				
				for (i = 0; i < result.length;) {
					addItem(selectedItem, result[i++], false);
				}// for
				
				// load the names of files from the server and display it along with the FOLDERS
				loadFileNames(path, fileFilter);
				
				showWaitMessage("");
			}//onSuccess
			
			public void onFailure (Throwable t) {
				
				showError(t.getMessage());
			}//onFailure
		});
		
	}//loadFolderNames
	
	/**
	 * A constructor
	 */
	public AjaxOpenFileDlg () {
		
		selectedItem = null ;
		
		waitPopup = null ;
		statusLabel = new Label (unnamed.StringDecoder.decode(""));
		fileSeparator = "" ;
		hasExistingPath = false;
		fileFilter = ""; // Empty means no filter
		
		service = (OpenFileDlgServiceAsync) GWT.create(OpenFileDlgService.class);
	}//AjaxOpenFileDlg	
	
	/**
	 * To show the specified message 
	 * @param msg the message to be shown
	 */
	private void showWaitMessage (String msg) {
		
		if(waitPopup == null) {
			
			waitPopup = new PopupPanel (false, true);
			Grid grid = new Grid (1, 2);
			grid.setWidget (0, 0, new Image(unnamed.StringDecoder.decode("")));
			grid.setWidget (0, 1, statusLabel);
			waitPopup.setWidget(grid);
		}// if
		
		if (msg.isEmpty()) {
			waitPopup.hide();
			return;
		}// if
		
		statusLabel.setText(msg);		
		waitPopup.setPopupPositionAndShow (new PopupPanel.PositionCallback() {
			public void setPosition (int offsetWidth, int offsetHeight) {
				// making the popup to appear on the center
				int left = (Window.getClientWidth() - offsetWidth) / 2;
				int top = (Window.getClientHeight() - offsetHeight) / 2;
				waitPopup.setPopupPosition(left, top);
			}//
		});
	}//showWaitMessage
	
	/**
	 * This method checks to see if the page already has a hidden field which is supposed to contain a path to a file
	 * @return a boolean value whether the page already has a hidden field
	 */
	private boolean hasHiddenValue () {
		
		com.google.gwt.user.client.Element hiddenE = DOM.getElementById(unnamed.StringDecoder.decode(""));
		if (hiddenE == null) {
			return false;// Case where the page was set up to display links to files rather than allow to open them from a dialog
		}// if
		
		ExistingHidden currentFile = new ExistingHidden (hiddenE);
			
		if (currentFile.getValue() != null) {
			
			return true;
		}
		return false ;	
	}// hasHiddenValue
	
	/**
	 * Displays the specified message to the user	 
	 * @param str the message to be displayed to the user
	 */
	private void showError (String str) {
		System.out.println(str);
		Window.alert(str);	
	}// showError
	
	/**
	 * To add a particular node to the tree
	 * @param parent the parent of the node to be added
	 * @param str the name of the node to be added
	 * @param isFile whether or not the item being added is a file node 
	 */
	private void addItem (TreeItem parent, String str, boolean isFile) {
		SafeHtmlBuilder sb = new SafeHtmlBuilder();
		BrowserTreeItem ti;
		
		if (isFile) {			
			
			sb.appendHtmlConstant(unnamed.StringDecoder.decode(""));
			sb.appendEscaped(str);
			sb.appendHtmlConstant(unnamed.StringDecoder.decode(""));
			ti = new BrowserTreeItem (sb.toSafeHtml());
			ti.setFile(true);
		} else {
			sb.appendHtmlConstant(unnamed.StringDecoder.decode(""));
			sb.appendEscaped(str);
			sb.appendHtmlConstant(unnamed.StringDecoder.decode(""));
			ti = new BrowserTreeItem (sb.toSafeHtml());
			ti.setFile(false);
		}// if
		
		if (parent == null) {
			tree.addItem(ti);
		} else {
			parent.addItem(ti);
		}// if
		
	}// addItem
	
	/**
	 * To build the tree representing the folder structure right from the root of the central computer
	 * @return the tree
	 */
	private Tree createTree () {
		
		tree = new Tree ();	
		tree.addStyleName(unnamed.StringDecoder.decode(""));
		tree.addSelectionHandler(new SelectionHandler<TreeItem>() {
			public void onSelection (SelectionEvent<TreeItem> event) {
				
				if (!(event.getSelectedItem() == selectedItem)) {
					selectedItem = (TreeItem)event.getSelectedItem() ;
					
					if (selectedItem instanceof BrowserTreeItem) {
						if (((BrowserTreeItem)selectedItem).isFile() == true) {
							return;
						}// if
					}// if
					
					loadFolderNames();
				}// if
			}// onSelection
		});// addSelectionHandler

		loadRootNames();
			
		return tree;
	}// createTree
	
	/**
	 * To load the root names from the server
	 */
	private void loadRootNames () {
		
		showWaitMessage(unnamed.StringDecoder.decode(""));
		service.getRootNames(new AsyncCallback<String[]>() {
			
			public void onSuccess (String[] result) {
				int i;

				if (result != null) {
					for (i = 0; i < result.length;) {
						addItem(null, result[i++], false);
					}// for
				}// if

				
				showWaitMessage("");

			}//onSuccess
			
			public void onFailure (Throwable t) {
				showError(t.getMessage());
			}//onFailure
		 });
	}// loadRootNames
	
	
	/**
	 * A very important method used to extract the full path of the treeItem based on the fileSeparator 
	 * @param t the treeitem for which the path is to be extracted
	 * @return the path of the treeitem (if complete) from the root of the central server
	 */
	private String getItemPath (TreeItem t) {		
		
		String parentPath ;
		if(t.getParentItem() == null) {
			return t.getText();
		}// if
		
		parentPath = getItemPath(t.getParentItem());
		if(parentPath.endsWith(fileSeparator)) {
			
			return parentPath + t.getText();
		}// if
		return parentPath + fileSeparator + t.getText();		
	}// getItemPath
	
	/**
	 * To create and run the dialog box that favors the use of Tree widget to display files and folders
	 * @param path the path to work with
	 * @return the DialogBox that was created for Ajax OpenFileDlg
	 */
	private DialogBox buildDialog (String path) {
		
		
		// Create the dialog box
		final DialogBox dialogBox = new DialogBox (false, true);

		// Set ids and styles
		DockPanel dockPanel = new DockPanel ();
		ScrollPanel scrollPanel = new ScrollPanel ();
		FlowPanel panel = new FlowPanel ();
		Button ok = new Button(unnamed.StringDecoder.decode(""));
		Button cancel = new Button ("");
		tree = createTree();

		dialogBox.setStyleName(unnamed.StringDecoder.decode(""));
		scrollPanel.setStyleName(unnamed.StringDecoder.decode(""));		
		ok.setStyleName(unnamed.StringDecoder.decode(""));
		cancel.setStyleName(unnamed.StringDecoder.decode(""));
		panel.setStyleName(unnamed.StringDecoder.decode(""));
		
		// arrange the widgets
		scrollPanel.add(tree);
		panel.add(ok);
		panel.add(cancel);
	    dockPanel.add(scrollPanel, DockPanel.NORTH);
	    dockPanel.add(panel, DockPanel.SOUTH);

	    // Place widgets in the dialog box
		dialogBox.setText(unnamed.StringDecoder.decode(""));
	    dialogBox.setWidget(dockPanel);
        
	    // Create the actions
		ok.addClickHandler(new ClickHandler() {
			public void onClick (ClickEvent event) {
				
				if(selectedItem == null) {
					Window.alert(unnamed.StringDecoder.decode(""));
					return;
				}// if				
					
				pathBox.setText(getItemPath(selectedItem));
				dialogBox.hide();				
			}
		});			
			
		cancel.addClickHandler(new ClickHandler() {
			public void onClick (ClickEvent event) {
				
				dialogBox.hide();
			}
		});
					
	
		return dialogBox;
	}// buildDialog
	
}// class AjaxOpenFileDlg
