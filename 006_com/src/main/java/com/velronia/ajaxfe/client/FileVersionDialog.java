/*
 * Lists the stored versions of one file in a modal dialog and starts a download of the chosen one.
 * The constructor stores its inputs and builds the layout, which fills a scrolling table and a
 * drop-down with one entry per version in the holder's order. For an encrypted file, a download
 * first needs a non-empty password that the service confirms asynchronously. Only then, or
 * straight away for a plain file, does the handler receive the file name, version and password,
 * and the dialog closes. Index 0 of the drop-down, and any entry that does not parse as a number,
 * is sent as Integer.MAX_VALUE.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.DockPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.PasswordTextBox;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

import unnamed.StringDecoder;

public class FileVersionDialog extends DialogBox {

	private VersionDialogHandler handler;
	/**
	 * Created only when the holder is encrypted; downloadSelected and setAppropriateFocus treat a
	 * null box as a plain file.
	 */
	private PasswordTextBox passwordBox;
	private ListBox versionList;
	private FileVersionHolder versionHolder;
	private String sessionId;
	private FileManServiceAsync serviceAsync;
	private String userName;
	private ListControl versionTable;
	private DockPanel mainPanel;
	
	/**
	 * Column indexes shared by the header row and the data rows of the version table.
	 */
	private int versionColumn = 0;
	private int dateColumn = 1;
	private int sizeColumn = 2;
	
	/**
	 * Needs versionHolder set before it runs; it creates versionList before calling
	 * buildVersionTable, which adds one item per version to that list.
	 */
	private void buildLayout() {
		mainPanel = new DockPanel();
		mainPanel.setStyleName(StringDecoder.decode(""));
		
		HTML totalVersionLabel = new HTML(StringDecoder.decode("") + versionHolder.getTotalFiles());
		totalVersionLabel.setStyleName(StringDecoder.decode(""));
		
		final Button closeBtn = new Button(StringDecoder.decode(""));
		closeBtn.setStyleName(StringDecoder.decode(""));
		closeBtn.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				hide();
				
			}
		});
		
		final Button downloadBtn = new Button("");
		downloadBtn.setStyleName(StringDecoder.decode(""));
		downloadBtn.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				downloadSelected();
				
			}
		});
		
		VerticalPanel topPanel = new VerticalPanel();
		topPanel.setStyleName(StringDecoder.decode(""));
		topPanel.add(totalVersionLabel);
		
		if (versionHolder.isEncrypted()) {
			HorizontalPanel pwdPanel =  new HorizontalPanel();
			pwdPanel.setStyleName(StringDecoder.decode(""));
			pwdPanel.add(new HTML(StringDecoder.decode("")));
			passwordBox = new PasswordTextBox();
			pwdPanel.add(passwordBox);
			
			topPanel.add(pwdPanel);
		}
		
		versionList = new ListBox();
		versionList.setStyleName(StringDecoder.decode(""));
		
		
		HorizontalPanel bottomPanel = new HorizontalPanel();
		bottomPanel.setStyleName(StringDecoder.decode(""));
		
		bottomPanel.add(closeBtn);
		bottomPanel.add(downloadBtn);
		bottomPanel.add(versionList);
		
		closeBtn.setTitle(StringDecoder.decode(""));
		
		// This local shadows the versionTable field, which buildVersionTable sets to the same
		// widget.
		Widget versionTable = buildVersionTable();
		
		ScrollPanel scrollPanel = new ScrollPanel();
		scrollPanel.setStyleName(StringDecoder.decode(""));
		scrollPanel.add(versionTable);
		
		mainPanel.add(topPanel, DockPanel.NORTH);
		mainPanel.add(scrollPanel, DockPanel.CENTER);
		mainPanel.add(bottomPanel, DockPanel.SOUTH);
	}
	
	private void downloadSelected() {
		// An encrypted file with an empty password box stops here with a message and no service
		// call.
		if (passwordBox != null && passwordBox.getText().isEmpty()) {
			handler.showMessage(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}
		
		// If the selected index is 0, then the current version has been requested
		int selectedVersion;
		if (versionList.getSelectedIndex() == 0) {
			selectedVersion = Integer.MAX_VALUE;
		} else {
			try {
				// addItem(String) stores the text as the value too, so this parses the version
				// number shown; a non-numeric entry falls back to Integer.MAX_VALUE, as index 0
				// does.
				selectedVersion = Integer.parseInt(versionList.getValue(versionList.getSelectedIndex()));
			} catch (Exception e) {
				selectedVersion = Integer.MAX_VALUE;
			}
		}
		// Copied into a final local so the asynchronous callback can use it.
		final int version = selectedVersion;
		if (versionHolder.isEncrypted()) {
			// The password is checked by the service before any download; a failed call or a
			// mismatch shows a message and leaves the dialog open.
			serviceAsync.verifyEncryptionPassword(sessionId, userName, versionHolder.getFileName(),  passwordBox.getText(), new AsyncCallback<Boolean>() {
				@Override
				public void onFailure(Throwable error) {
					handler.showMessage(StringDecoder.decode(""), error.getMessage());
				}
				@Override
				public void onSuccess(Boolean matched) {
					if (matched) {
						// The password box is read again when the reply arrives, so its text at
						// that moment is what gets sent.
						downloadVersion(version, passwordBox.getText());
					} else {
						handler.showMessage(StringDecoder.decode(""), StringDecoder.decode(""));
					}
				}
			});
		} else {
			downloadVersion(version, StringDecoder.decode(""));
		}
	}
	
	/**
	 * Gives focus to the password box when there is one and does nothing for a plain file.
	 */
	public void setAppropriateFocus() {
		if (passwordBox != null) {
			passwordBox.setFocus(true);
		}
	}
	
	/**
	 * Hands the request to the handler, then closes the dialog whatever the handler does.
	 */
	private void downloadVersion(int version, String password) {
		handler.downloadVersionedFile(versionHolder.getFileName(), version, password);
		hide();
	}
	
	public FileVersionDialog(FileVersionHolder versionHolder, VersionDialogHandler handler, FileManServiceAsync serviceAsync, String sessionId, String userName) {
		// Auto-hide off, modal on.
		super(false, true);  
		this.handler = handler;
		this.versionHolder = versionHolder;
		this.sessionId = sessionId;
		this.userName = userName;
		this.serviceAsync = serviceAsync;
		
		setText(StringDecoder.decode("") + versionHolder.getFileName());
		
		// Must follow the field assignments above, because the layout reads versionHolder.
		buildLayout();
		setWidget(mainPanel);
	}
	
	private Widget buildVersionTable() {

		// Row 0 is the header, and the version at array index i goes to row i + 1.
		versionTable = new ListControl();
		
		versionTable.getCellFormatter().setWidth(0, versionColumn, 		StringDecoder.decode(""));
		versionTable.getCellFormatter().setWidth(0, dateColumn, 	StringDecoder.decode(""));
		versionTable.getCellFormatter().setWidth(0, sizeColumn, 	StringDecoder.decode(""));

		Label l0 = new Label(StringDecoder.decode(""));
		l0.setStyleName(StringDecoder.decode(""));
		Label l1 = new Label("");
		l1.setStyleName(StringDecoder.decode(""));
		Label l2 = new Label(StringDecoder.decode(""));
		l2.setStyleName(StringDecoder.decode(""));
		
		
		versionTable.setWidget(0, versionColumn, 		l0);
		versionTable.setWidget(0, dateColumn, 		    l1);
		versionTable.setWidget(0, sizeColumn, 	        l2);
		
        versionTable.setCellPadding(0);
		versionTable.setStyleName(StringDecoder.decode(""));
		versionTable.setHeight(StringDecoder.decode(""));
		
		String versionCell;
		VersionedFile f;
		for (int i = 0; i < versionHolder.getTotalFiles(); i ++) {
			
			f = versionHolder.getFiles()[i];
			
			// Integer.MAX_VALUE gets its own label instead of a number; the same text goes into
			// the drop-down and the table, so each list index matches its file index.
			if (f.getVersionNumber() == Integer.MAX_VALUE) {
				versionCell = StringDecoder.decode("");
			} else {
				versionCell = "" + f.getVersionNumber();
			}
			
			versionList.addItem(versionCell);
			versionTable.setWidget(i + 1, 	versionColumn, 			new Label(versionCell));
			versionTable.setWidget(i + 1, 	dateColumn, 			new Label(f.getLastModified()));
			versionTable.setWidget(i + 1, 	sizeColumn, 		    new Label(f.getSize()));
		}
		
		// Placeholder rows follow the data rows: with 3 versions the loop runs i from 3 to 12 and
		// fills rows 4 to 13, and with 8 or more versions it does not run.
		int totalRows = 16 - versionHolder.getTotalFiles();
		for (int i = versionHolder.getTotalFiles(); i < totalRows; i ++) {
			
			versionTable.setWidget(i + 1, 	versionColumn, 			new HTML(StringDecoder.decode("")));
			versionTable.setWidget(i + 1, 	dateColumn, 		    new HTML(StringDecoder.decode("")));
			versionTable.setWidget(i + 1, 	sizeColumn, 	        new HTML(StringDecoder.decode("")));
		}
		
		return versionTable;
	}
	
}
