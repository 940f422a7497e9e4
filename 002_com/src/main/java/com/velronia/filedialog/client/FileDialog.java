/*
 * Puts a text box and a browse button on the host page; clicking the button opens a modal dialog
 * holding a folder tree that is filled lazily over RPC. The roots load when the tree is created.
 * Selecting an item fetches its subdirectories and then, only when a preselected hidden field was
 * found at startup, its files, and adds them under the selected item. A path is rebuilt by walking
 * an item's parents and joining them with a separator fetched once at startup. Every RPC shows a
 * centred busy popup through showStatus and hides it again with an empty status, and the callbacks
 * and the Select button all read the shared selectedItem.
 */
package com.velronia.filedialog.client;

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

public class FileDialog implements EntryPoint {
	
	private TextBox pathBox;
	private Button browseButton;
	/**
	 * The item currently selected in the tree; it stays null until the user picks one, and RPC
	 * callbacks add results under whatever item holds this field when the response arrives.
	 */
	private TreeItem selectedItem = null;
	/**
	 * Created on the first showStatus call and reused afterwards.
	 */
	private PopupPanel busyPopup = null;
	private final FileBrowserServiceAsync service = GWT.create(FileBrowserService.class);
	private Label statusLabel = new Label (StringDecoder.decode(""));
	private Tree tree;
	/**
	 * Stays empty until getPathSeparator answers. Since every string ends with "", buildPath then
	 * joins names directly, so "/" then "usr" then "lib" gives "/usrlib".
	 */
	private String pathSeparator = "";
	/**
	 * Set once in onModuleLoad; loadFiles returns without a server call while it is false.
	 */
	private boolean hasPreselectedValue = false;
	/**
	 * Never reassigned here, so loadFiles always receives an empty wildcard, and for that the
	 * server applies no filter.
	 */
	private String rootPath = "";
	
	/**
	 * Fetches the subdirectories of the selected item, adds each one as an unloaded folder, then
	 * asks for its files.
	 */
	private void loadChildren (){

		if (this.selectedItem == null){
			Window.alert (StringDecoder.decode(""));
			return;
		}
		showStatus (StringDecoder.decode(""));
		// The path is fixed here and captured by the callback, so loadFiles uses this path even if
		// the selection changes meanwhile.
		final String path = buildPath (this.selectedItem);
		service.listSubdirectories (path, new AsyncCallback<String[]>() {

			@Override
			public void onSuccess(String[] result) {
				// The server returns null when access is denied or the path does not exist.
				if (result == null){
					Window.alert (StringDecoder.decode(""));
					showStatus ("");
					return;
				}

				for (int i=0; i<result.length; i++){
					addItem (selectedItem, result[i], false);
				}

				// Files are requested only after the folders have been added, so they always
				// appear after the subfolders.
				loadFiles (path, rootPath);
				showStatus ("");
			}

			@Override
			public void onFailure(Throwable caught) {
				showError (caught.getMessage ());
			}
		});
	}

	/**
	 * Recursive: a root item's text is the root path itself. For example, root "C:\" already ends
	 * with "\", so its child gives "C:\Windows", and a grandchild gives "C:\Windows\System32".
	 */
	private String buildPath (TreeItem item){
		if (item.getParentItem () == null)
			return item.getText ();

		String parentPath = buildPath (item.getParentItem ());
		if (parentPath.endsWith(this.pathSeparator))
			return parentPath + item.getText ();
		else
			return parentPath + this.pathSeparator + item.getText ();
	}

	/**
	 * Adds each filesystem root as a top-level folder; a null result adds nothing but still hides
	 * the popup.
	 */
	private void loadRoots () {
		showStatus (StringDecoder.decode(""));
		service.listRoots (new AsyncCallback<String[]>() {

			@Override
			public void onFailure(Throwable caught) {
				showError (caught.getMessage ());
			}

			@Override
			public void onSuccess(String[] result) {
				if (result != null){
					for (int i=0; i<result.length; i++){
						addItem (null, result[i], false);
					}
				}
				showStatus ("");
			}
		});
	}

	/**
	 * True when the element with the configured id exists and its wrapped value is non-null.
	 */
	private boolean isPreselected (){
		final Element hiddenField = DOM.getElementById (StringDecoder.decode(""));
		if (hiddenField != null){
			ElementHiddenField field = new ElementHiddenField (hiddenField);
			if (field.getValue() != null)
				return true;
		}
		return false;
	}

	/**
	 * Builds a new dialog and a new tree on every call, so the roots are fetched again each time
	 * the dialog opens. The first argument (true) makes the dialog modal and the second (false)
	 * disables auto-hide.
	 */
	private DialogBox buildDialog(String fileName){					// unused param fileName
		final DialogBox dialog = new DialogBox (false, true);
		DockPanel panel = new DockPanel ();
		final ScrollPanel scrollPanel = new ScrollPanel ();
		FlowPanel buttonPanel = new FlowPanel ();
		final Button selectButton = new Button (StringDecoder.decode(""));
		Button cancelButton = new Button (StringDecoder.decode(""));
		tree = createTree ();

		dialog.setStyleName (StringDecoder.decode(""));
		scrollPanel.setStyleName (StringDecoder.decode(""));
		selectButton.setStyleName (StringDecoder.decode(""));
		cancelButton.setStyleName (StringDecoder.decode(""));
		buttonPanel.setStyleName (StringDecoder.decode(""));
		scrollPanel.add (tree);
		buttonPanel.add (selectButton);
		buttonPanel.add (cancelButton);
		panel.add (scrollPanel, DockPanel.NORTH);
		panel.add (buttonPanel, DockPanel.SOUTH);
		dialog.setText (StringDecoder.decode(""));
		dialog.setWidget (panel);

		selectButton.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				if (selectedItem == null){
					Window.alert (StringDecoder.decode(""));
					return;
				}
				// Writes the selected item's full path into the page's text box, then closes the
				// dialog.
				pathBox.setText (buildPath (selectedItem));
				dialog.hide ();
			}
		});

		cancelButton.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				dialog.hide ();
			}
		});

		return dialog;
	}

	/**
	 * Logs the message to the console as well as alerting it.
	 */
	private void showError (String message){
		System.out.println (message);
		Window.alert (message);
	}

	/**
	 * Creates the tree and wires the handler that loads children on selection.
	 */
	private Tree createTree (){
		tree = new Tree ();
		tree.addStyleName (StringDecoder.decode(""));
		tree.addSelectionHandler(new SelectionHandler<TreeItem> () {
			@Override
			public void onSelection(SelectionEvent<TreeItem> event) {
				// Reselecting the current item is ignored, so no duplicate fetch starts for it.
				if ( event.getSelectedItem() != selectedItem){
					selectedItem = event.getSelectedItem();
					if (selectedItem instanceof FolderTreeItem){
						// Files are created with childrenLoaded true, so selecting a file never
						// contacts the server; folders start false.
						if (! ((FolderTreeItem) selectedItem).getChildrenLoaded() ){
							loadChildren ();
						}
					} else {
						loadChildren ();
					}
				}
			}
		});

		// Roots are requested at once, but the tree is returned before they arrive.
		loadRoots ();
		return tree;
	}

	@Override
	public void onModuleLoad() {
		browseButton = new Button ( StringDecoder.decode(""));
		pathBox = new TextBox ();
		pathBox.setText("");
		// Preselect the path from the host page element's attribute, if present
		Element ele = DOM.getElementById (StringDecoder.decode(""));
		String testVal;
		// The text box keeps its empty text unless both the element and its attribute exist.
		if ( ele != null && (testVal = ele.getAttribute(StringDecoder.decode(""))) != null ){
			pathBox.setText(testVal);
		}
		pathBox.setStyleName (StringDecoder.decode(""));
		pathBox.setName (StringDecoder.decode(""));
		browseButton.setStyleName (StringDecoder.decode(""));
		browseButton.setTitle (StringDecoder.decode(""));
		// The request is asynchronous, so any path built before it answers uses an empty
		// separator.
		loadPathSeparator();	
		
		RootPanel.get("").add (pathBox);	
		RootPanel.get(StringDecoder.decode("")).add (browseButton);
		pathBox.setFocus (true);
		// Checked only once, so a hidden field added to the page later has no effect.
		this.hasPreselectedValue = isPreselected();
		
		browseButton.setTitle (StringDecoder.decode(""));
		browseButton.addClickHandler (new ClickHandler() {

			@Override
			public void onClick(ClickEvent event) {
				// Suppresses the click's default browser action, so that only the dialog opens.
				event.preventDefault ();
				buildDialog (pathBox.getText ()).showRelativeTo (browseButton);
			}
		});
	}

	/**
	 * Lists a directory's files under the selected item; with an empty wildcard the server returns
	 * all of its plain files.
	 */
	private void loadFiles (final String path, String wildcard){
		if (! hasPreselectedValue)
			return;
				
		service.listFiles (path, wildcard,  new AsyncCallback<String[]>() {

			@Override
			public void onSuccess(String[] result) {
				if (result == null){
					Window.alert (StringDecoder.decode(""));
					showStatus ("");
					return;
				}
				for (int i=0; i<result.length; i++){
					// Passing true for isFile marks each file's children as loaded, so selecting a
					// file never triggers a fetch.
					addItem (selectedItem, result[i], true);
				}
				showStatus ("");
			}

			@Override
			public void onFailure(Throwable caught) {
				showError (caught.getMessage ());
			}
		});

	}

	/**
	 * An empty status hides the popup; any other text updates the label and centres the popup. For
	 * example, a window 1200 by 800 with a popup 200 by 40 places the popup at left 500, top 380.
	 */
	private void showStatus (String status){
		if ( busyPopup == null ) {
			this.busyPopup = new PopupPanel (false, true);
			Grid grid = new Grid(1, 2);
			grid.setWidget(0, 0, new Image (StringDecoder.decode("")));
			grid.setWidget(0, 1, statusLabel);
			busyPopup.setWidget (grid);
		}

		if ( status.isEmpty() ){
			busyPopup.hide();
		} else {
			statusLabel.setText (status);
			busyPopup.setPopupPositionAndShow (new PopupPanel.PositionCallback() {
				@Override
				public void setPosition(int offsetWidth, int offsetHeight) {
					int left = (Window.getClientWidth() - offsetWidth) / 2;
					int top = (Window.getClientHeight() - offsetHeight) / 2;
					busyPopup.setPopupPosition (left, top);
				}
			});
		}
	}

	/**
	 * Both branches create a FolderTreeItem; they differ only in the markup around the name and in
	 * the childrenLoaded flag. appendEscaped makes a name containing "<" show as text rather than
	 * markup.
	 */
	private void addItem (TreeItem parent, String item, boolean isFile){
		TreeItem child = null;
		SafeHtmlBuilder buf = new SafeHtmlBuilder ();
		if (isFile){
			buf.appendHtmlConstant (StringDecoder.decode(""));
			buf.appendEscaped(item);
			buf.appendHtmlConstant (StringDecoder.decode(""));
			child = new FolderTreeItem (buf.toSafeHtml ());
			((FolderTreeItem) child).setChildrenLoaded (true);
		} else {
			buf.appendHtmlConstant (StringDecoder.decode(""));
			buf.appendEscaped(item);
			buf.appendHtmlConstant (StringDecoder.decode(""));
			child = new FolderTreeItem (buf.toSafeHtml ());
			((FolderTreeItem) child).setChildrenLoaded (false);
		}

		// A null parent puts the item at the top level of the tree, which is how roots are added.
		if ( parent == null)
			tree.addItem (child);
		else
			parent.addItem (child);
	}

	/**
	 * A null result leaves the separator empty, and a failure only reports the error.
	 */
	private void loadPathSeparator (){
		service.getPathSeparator(new AsyncCallback<String>() {
			@Override
			public void onSuccess(String result) {
				if (result != null){
					pathSeparator = result;
				}
			}

			@Override
			public void onFailure(Throwable caught) {
				showError (caught.getMessage ());
			}
		});
	}
}
