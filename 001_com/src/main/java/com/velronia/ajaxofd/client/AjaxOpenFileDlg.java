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

/**
 * This is main class; equivalent to main() in other languages. All GWT programs 
 * implement EntryPoint interface. 
 *
 */
public class AjaxOpenFileDlg implements EntryPoint
{
	/**
	* Asynchronous proxy of the open file dialog RPC service
	*/
	private final OpenFileDlgServiceAsync service;
	
	/**
	 * Tree that is used to navigate and to select folders, files, etc 
	 */
	private Tree tree;
	
	/**
	 * Text box that holds the selected path
	 */
	private TextBox pathBox;
	
	/**
	 * Button that opens the file dialog
	 */
	private Button openButton;

	/**
	 * Currently selected item from all those in the directory tree 
	 */
	private TreeItem selectedItem = null;
	
	/**
	 * Popup that indicates that data is being loaded
	 */
	private PopupPanel statusPopup = null;
	
	/**
	 * Label with the status message shown in the popup
	 */
	private Label statusLabel = new Label(StringDecoder.decode(""));

	/**
	 * Path/File separator used by the server. It is queried from the server when the module loads
	 * and is used to build the path of a tree item.
	 */
	private String fileSeparator = "";
	
	/**
	 * Whether the hidden value is present on the page. File names are only loaded when it is.
	 */
	private boolean hiddenValuePresent = false;
	
	/**
	 * Filter passed to the server when loading file names.
	 */
	private String fileFilter = ""; 
	
	/**
	 * Creates the entry point and the RPC service proxy.
	 */
	public AjaxOpenFileDlg()
	{
		service = (OpenFileDlgServiceAsync) GWT.create(OpenFileDlgService.class);
	}
	
	/**
	 * We are only interested to know if the value embedded in the form was set.
	 * @return true if the hidden element exists and has a value
	 */
	private boolean hasHiddenValue()
	{
		Element ele;
		if ( ( ele = DOM.getElementById(StringDecoder.decode("")) ) != null )
		{
			ExistingHidden hid = new ExistingHidden(ele);
			if ( hid.getValue() != null )
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Creates tree and returns it. Only loads roots. All subsequent loads are performed on demand, with user activity.
	 * @return A tree with root attributes loaded
	 */
	private Tree createTree()
	{
		tree = new Tree();
		tree.addStyleName(StringDecoder.decode(""));
		tree.addSelectionHandler( new SelectionHandler<TreeItem>()
			{
				/**
				 * Selection handler for tree branches 
				 */
				@Override
				public void onSelection(SelectionEvent<TreeItem> event)
				{
					if ( event.getSelectedItem() != selectedItem )
					{
						// Record the new selection and load contents of the folder
						selectedItem = event.getSelectedItem();
						
						if ( selectedItem instanceof BrowserTreeItem )
						{
							if ( ! ( ( BrowserTreeItem )selectedItem ).isFile() )
							{
								loadFolderContents();
							}
						}
						else
						{
							loadFolderContents();
						}
					}
				}
		});
		
		// Attempt to load root names
		loadRootNames();
		
		return tree;
	}
	
	/**
	 * Builds the full path of a tree item by joining the texts of its ancestors with the file separator.
	 * @param item
	 * @return Item or element path
	 */
	private String getItemPath(TreeItem item)
	{
		if ( item.getParentItem() == null )
		{
			return item.getText();
		}
		
		String path = getItemPath( item.getParentItem() );
		
		if ( path.endsWith(fileSeparator) )
		{
			return path + item.getText();
		}
		else
		{
			return path + fileSeparator + item.getText();
		}
	}
	
	/**
	 * Dump the error message out to the screen
	 * @param pMess
	 */
	private void showError(String pMess)
	{
		System.out.println(pMess);
		Window.alert(pMess);
	}
	
	/**
	 * Load the file separator used by the server
	 */
	private void loadFileSeparator()
	{
		service.getFileSeparator( new AsyncCallback<String>() 
		{
			public void onSuccess(String filesep)
			{
				if ( filesep != null )
				{
					fileSeparator = filesep;
				}
			}
			public void onFailure(Throwable caught)
			{
				showError(caught.getMessage());
			}
		});
	}
	
	/**
	 * Load root file names into the tree
	 */
	private void loadRootNames()
	{
		showStatus(StringDecoder.decode(""));
		
		service.getRootNames( new AsyncCallback<String[]>()
		{
			public void onSuccess(String[] result)
			{
				if ( result != null )
				{
					for ( int i = 0; i < result.length; i++ )
					{
						addFileOrFolder(null, result[ i ], false);
					}
				}
				// Clear the status
				showStatus("");
			}
			
			@Override
			public void onFailure(Throwable caught)
			{
				showError(caught.getMessage());
			}
		});
	}

	/**
	 * Add file or folder to the tree. The name is escaped in case there are special characters in the 
	 * file name that might be considered tags
	 * @param item Parent item to which we add a child
	 * @param fileFolderName File or folder name - name not including the path
	 */
	private void addFileOrFolder(TreeItem item, String fileFolderName, boolean isFile)
	{
		SafeHtmlBuilder shb = new SafeHtmlBuilder();
		TreeItem newItem = null;
		
		if ( isFile )
		{
			shb.appendHtmlConstant(StringDecoder.decode("") );
				shb.appendEscaped(fileFolderName);
			shb.appendHtmlConstant(StringDecoder.decode(""));
			newItem = new BrowserTreeItem(shb.toSafeHtml());
			( ( BrowserTreeItem )newItem ).setFile(isFile);
		}
		else
		{
			shb.appendHtmlConstant(StringDecoder.decode(""));
			shb.appendEscaped(fileFolderName);
			shb.appendHtmlConstant(StringDecoder.decode(""));
			newItem = new BrowserTreeItem( shb.toSafeHtml() );
			( ( BrowserTreeItem )newItem ).setFile(isFile);
		}
		
		// Add the new item that we just created to the client side of the tree 
		if ( item == null )
		{
			tree.addItem(newItem);
		} 
		else
		{
			item.addItem(newItem);
		}
	}
	
	
	/**
	 * Load and display file names of a folder below the selected item.
	 * @param folder Folder or location from where we get file names from 
	 * @param filter Filter passed to the server
	 */
	private void loadFiles(String folder, String filter)
	{
		// Only load file names if the hidden value is present
		if ( ! hiddenValuePresent )
		{
			return;
		}
		
		service.getFileNames( folder, filter, new AsyncCallback<String[]>()
		{
			public void onSuccess(String[] result)
			{
				if ( result == null )
				{
					Window.alert(StringDecoder.decode(""));
					showStatus("");
					return;
				}
				
				for ( int i = 0; i < result.length; i++ )
				{
					addFileOrFolder(selectedItem, result[ i ], true);
				}
				
				showStatus("");
			}
			
			@Override
			public void onFailure(Throwable caught)
			{
				showError( caught.getMessage() );
			}
		} );
	}

	/**
	 *  Load contents of the folder
	 *  Folder names are loaded first. Then loadFiles() is invoked, which takes care of the file names.
	 */
	private void loadFolderContents()
	{
		// Nothing to load if nothing is selected
		if ( selectedItem == null )
		{
			Window.alert(StringDecoder.decode(""));
			return;
		}
		
		showStatus(StringDecoder.decode(""));
		
		final String aPath = getItemPath(selectedItem);
		
		service.getFolderNames( aPath, new AsyncCallback<String[]>()
		{
			@Override
			public void onFailure(Throwable caught)
			{
				showError( caught.getMessage() );
			}
			
			public void onSuccess(String[] result)
			{
				if ( result == null )
				{
					Window.alert(StringDecoder.decode(""));
					showStatus("");
					return;
				}
				
				for ( int i = 0; i < result.length; i++ )
				{
					addFileOrFolder(selectedItem, result[ i ], false);
				}
				
				loadFiles(aPath, fileFilter);
				
				// We are done loading; Hide the status that indicates loading is in progress
				showStatus("");
			}
		} );
	}

	/**
	 * @see com.google.gwt.core.client.EntryPoint#onModuleLoad()
	 */
	public void onModuleLoad()
	{
		// Create the Open button and the file path editor
		openButton = new Button(StringDecoder.decode(""));
		pathBox = new TextBox();
		
		pathBox.setText("");
		
		// Take the initial path from an element of the page, if present
		com.google.gwt.dom.client.Element fromServer;
		if ( ( fromServer = DOM.getElementById(StringDecoder.decode("")) ) != null )
		{
			String s;
			
			// Try to load the file path value
			if ( ( s = fromServer.getAttribute(StringDecoder.decode("")) ) != null )
			{
				pathBox.setText(s);
			}
		}
		
		pathBox.setStyleName(StringDecoder.decode(""));
		pathBox.setName(StringDecoder.decode(""));
		openButton.setStyleName(StringDecoder.decode(""));
		openButton.setTitle(StringDecoder.decode(""));
		
		// Query the file separator from the server
		loadFileSeparator();
		
		RootPanel.get("").add(pathBox);
		RootPanel.get(StringDecoder.decode("")).add(openButton);
		
		// Give focus to the path box, allowing user to start typing immediately
		pathBox.setFocus(true);
		
		hiddenValuePresent = hasHiddenValue();
		
		openButton.setTitle(StringDecoder.decode(""));
		
		/**
		 * Set the event handlers 
		 */
		openButton.addClickHandler(new ClickHandler()
		{
			@Override
			public void onClick(ClickEvent event)
			{
				event.preventDefault();
				createFileDialog( pathBox.getText() ).showRelativeTo(openButton);
			}
		});
	}
	
	/**
	 * Creates a dialog box which contains the tree and the select and cancel buttons 
	 * @param pOldParh Current path of the path box
	 * @return The dialog with its event handlers
	 */
	private DialogBox createFileDialog(String pOldParh)
	{
		final DialogBox dlg = new DialogBox(false, true);
		final DockPanel dock = new DockPanel();
		final ScrollPanel scroll = new ScrollPanel();
		final FlowPanel flow = new FlowPanel();
		Button select = new Button(StringDecoder.decode(""));
		Button cancel = new Button(StringDecoder.decode(""));
		
		tree = createTree();
		
		dlg.setStyleName(StringDecoder.decode(""));
		scroll.setStyleName(StringDecoder.decode(""));
		select.setStyleName(StringDecoder.decode(""));
		cancel.setStyleName(StringDecoder.decode(""));
		flow.setStyleName(StringDecoder.decode(""));
		
		scroll.add(tree);
		flow.add(select);
		flow.add(cancel);
		dock.add( scroll, DockPanel.NORTH );
		dock.add( flow, DockPanel.SOUTH );
		dlg.setText(StringDecoder.decode(""));
		dlg.setWidget(dock);

		select.addClickHandler(new ClickHandler()
		{
			public void onClick(ClickEvent event)
			{
				if ( selectedItem == null )
				{
					Window.alert(StringDecoder.decode(""));
				}
				else
				{
					pathBox.setText( getItemPath(selectedItem) );
					dlg.hide();
				}
			}
		});
		
		cancel.addClickHandler(new ClickHandler()
		{
			public void onClick(ClickEvent event)
			{
				dlg.hide();
			}
		});
		
		return dlg;
	}
	
	/**
	 * Display status or busy message. The way we do this is something like: showStatus("loading... please wait")
	 * or showStatus("") - to reset the flag. The things we are dealing with at the moment are: statusPopup and
	 *  statusLabel
	 * @param pMess
	 */
	private void showStatus(String pMess)
	{
		if ( statusPopup == null )
		{
			statusPopup = new PopupPanel(false, true);
			
			Grid grid = new Grid(1, 2);
			Image img = new Image(StringDecoder.decode(""));
			
			grid.setWidget(0, 0, img);
			grid.setWidget(0, 1, statusLabel);
			statusPopup.setWidget(grid);
		}
		
		//
		// If we are setting an empty string -- end of the operation
		//
		if ( pMess.isEmpty() )
		{
			statusPopup.hide();
			return;
		}
		
		statusLabel.setText( pMess );
		statusPopup.setPopupPositionAndShow( new PopupPanel.PositionCallback()
		{
			public void setPosition(int offsetWidth, int offsetHeight)
			{
				int left = ( Window.getClientWidth() - offsetWidth ) / 2;
				int top  = ( Window.getClientHeight() - offsetHeight ) / 2;
				statusPopup.setPopupPosition(left, top);
			}
		});
	}
}
