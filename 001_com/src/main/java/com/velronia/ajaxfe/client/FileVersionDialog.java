/*
 * Shows a modal dialog for picking and downloading one stored version of a file. It has a table of
 * version, date and size, a drop-down of versions, and a password field only when the file is
 * encrypted. buildUi creates the drop-down before calling buildVersionTable, which fills the table
 * and the drop-down from the same FileVersionHolder in the same order. OK runs submitDownload: it
 * turns the selection into a version number and, for encrypted files, checks the password through
 * the async service first. It then asks the VersionDialogHandler to download and hides the dialog.
 * Cancel only hides.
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

	private PasswordTextBox passwordBox;
	/**
	 * Column indexes 0, 1 and 2 (version, date, size) are shared by the header row and every data
	 * row of the table.
	 */
	private int dateColumn = 1;
	private FileManServiceAsync service;
	private int sizeColumn = 2;
	private String userId;
	private DockPanel mainPanel;
	private VersionDialogHandler handler;
	private int versionColumn = 0;
	private ListControl versionTable;
	private ListBox versionList;
	private String folderPath;
	private FileVersionHolder fileHolder;

	public FileVersionDialog(FileVersionHolder fileHolder, VersionDialogHandler handler, FileManServiceAsync service,String userId, String folderPath) {
		super(false, true);
		
		this.handler = handler;
		this.fileHolder = fileHolder;
		this.userId = userId;
		this.folderPath = folderPath;		
		this.service = service;
		
		setText(StringDecoder.decode("")+fileHolder.getFileName());
		buildUi();
		setWidget(mainPanel);
	}

	private void submitDownload(){
		// passwordBox exists only for encrypted files, so this empty-password check applies only
		// to them. The dialog stays open after the message.
		if ( passwordBox != null && passwordBox.getText().isEmpty() ){
			handler.showMessage(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}
		
		int version;
		// Index 0, the first entry added by buildVersionTable, always maps to Integer.MAX_VALUE
		// whatever its text. Any other entry whose value fails to parse as an int falls back to
		// MAX_VALUE as well. For example, picking an entry "3" at index 2 gives 3.
		if ( versionList.getSelectedIndex() == 0 ){
			version = Integer.MAX_VALUE;
		} else {
			try {
				version = Integer.parseInt(versionList.getValue(versionList.getSelectedIndex()));
			} catch ( Exception ex ){
				version = Integer.MAX_VALUE;
			}
		}
		// Copied into a final local so the anonymous callback below can read it.
		final int selectedVersion = version;
		if ( fileHolder.isEncrypted() ){					
			// The check runs asynchronously, and the download only starts in onSuccess when the
			// result is true. A false result or a failure shows a message and leaves the dialog
			// open for another try.
			service.verifyEncryptionPassword(userId, folderPath, fileHolder.getFileName(), passwordBox.getText(), new AsyncCallback<Boolean>(){
				@Override
				public void onFailure(Throwable arg0) {
					handler.showMessage(StringDecoder.decode(""), arg0.getMessage());
				}
				@Override
				public void onSuccess(Boolean arg0) {
					if ( arg0 ){
						downloadVersion(selectedVersion, passwordBox.getText());
					} else {
						handler.showMessage(StringDecoder.decode(""), StringDecoder.decode(""));
					}					
				}
			});
		} else {
			// Files that are not encrypted skip the server check and pass a fixed decoded string
			// in place of a password.
			downloadVersion(selectedVersion, StringDecoder.decode(""));
		}
	}

	/**
	 * Hiding happens only here, so every path that fails validation keeps the dialog visible.
	 */
	private void downloadVersion(int version, String password) {
		handler.downloadVersionedFile(fileHolder.getFileName(), version, password);
		hide();
	}
	
	/**
	 * Row 0 holds the headers, and file i goes into row i + 1. Each label text is also added to
	 * versionList in the same order, so list index i matches table row i + 1. A version number
	 * equal to Integer.MAX_VALUE is shown as a fixed decoded label instead of the number.
	 */
	private Widget buildVersionTable() {
		versionTable = new ListControl();
		versionTable.getCellFormatter().setWidth(0/*Row*/, versionColumn/*Column*/, StringDecoder.decode(""));
		versionTable.getCellFormatter().setWidth(0/*Row*/, dateColumn/*Column*/, StringDecoder.decode(""));
		versionTable.getCellFormatter().setWidth(0/*Row*/, sizeColumn/*Column*/, StringDecoder.decode(""));

		Label versionLabel = new Label(StringDecoder.decode("")); versionLabel.setStyleName(StringDecoder.decode(""));
		Label dateLabel = new Label(""); dateLabel.setStyleName(StringDecoder.decode(""));
		Label sizeLabel = new Label(StringDecoder.decode("")); sizeLabel.setStyleName(StringDecoder.decode(""));
		
		versionTable.setWidget(0, versionColumn, versionLabel);
		versionTable.setWidget(0, dateColumn, dateLabel);
		versionTable.setWidget(0, sizeColumn, sizeLabel);

		versionTable.setCellPadding(0);
		versionTable.setStyleName(StringDecoder.decode(""));
		
		versionTable.setHeight(StringDecoder.decode(""));

		// Fill data rows
		for (int i = 0; i < fileHolder.getTotalFiles(); i++) {
			VersionedFile vfile = fileHolder.getFiles()[i];			
			String something;
			
			if (vfile.getVersionNumber() == Integer.MAX_VALUE) {
				something = StringDecoder.decode("");								
			} else {
				something = ""+vfile.getVersionNumber();
			}			
			versionList.addItem(something);								
			
			versionTable.setWidget(i + 1, versionColumn, new Label(something));
			versionTable.setWidget(i + 1, dateColumn, new Label(vfile.getLastModified()));
			versionTable.setWidget(i + 1, sizeColumn, new Label(vfile.getSize()));			
		}
		// Pads the table with filler rows. With 3 files, remainingLines is 13, so i runs from 3 to
		// 12 and fills rows 4 to 13. With 10 files, remainingLines is 6 and the loop does not run.
		final int PREFERRED_HEIGHT = 16;
		int remainingLines = PREFERRED_HEIGHT - fileHolder.getTotalFiles();
		for (int i =fileHolder.getTotalFiles(); i < remainingLines; i++) {
			versionTable.setWidget(i + 1, versionColumn, new HTML(StringDecoder.decode("")));
			versionTable.setWidget(i + 1, dateColumn, new HTML(StringDecoder.decode("")));
			versionTable.setWidget(i + 1, sizeColumn, new HTML(StringDecoder.decode("")));			
		}		
		return versionTable;
	}
	
	/**
	 * Does nothing for files that are not encrypted, since they have no password box.
	 */
	public void setAppropriateFocus() {
		if(passwordBox != null)
		{
			passwordBox.setFocus(true);
		}
	}
	
	private void buildUi() {
		
		mainPanel = new DockPanel();
		mainPanel.setStyleName(StringDecoder.decode(""));
				
		HTML totalVersionLabel = new HTML(StringDecoder.decode("")+fileHolder.getTotalFiles());		
		totalVersionLabel.setStyleName(StringDecoder.decode(""));
		
		Button cancelButton = new Button(StringDecoder.decode(""));
		// Alias of the same Button object, so setting the title through cancelVersionButton
		// affects cancelButton.
		Button cancelVersionButton = cancelButton;
		
		cancelButton.setStyleName(StringDecoder.decode(""));		
		cancelButton.addClickHandler(new ClickHandler(){
			@Override
			public void onClick(ClickEvent arg0) {
				hide();
			}});
		Button okButton = new Button("");
		okButton.setStyleName(StringDecoder.decode(""));
		Button okVersionButton = okButton; 
		okButton.addClickHandler(new ClickHandler(){
			@Override
			public void onClick(ClickEvent arg0) {
				submitDownload();
			}});
		
		VerticalPanel totalVersionPanel = new VerticalPanel(); totalVersionPanel.setStyleName(StringDecoder.decode(""));
		totalVersionPanel.add(totalVersionLabel);
		// passwordBox is created only on this branch. submitDownload and setAppropriateFocus rely
		// on it staying null otherwise.
		if ( fileHolder.isEncrypted() ){			
			HorizontalPanel passwordPanel = new HorizontalPanel();
			passwordPanel.setStyleName(StringDecoder.decode(""));
			
			passwordPanel.add(new HTML(StringDecoder.decode("")));
			passwordBox = new PasswordTextBox();
			passwordPanel.add(passwordBox);
			totalVersionPanel.add(passwordPanel);
		}

		// Must exist before buildVersionTable is called below, because that method adds the
		// version items to it.
		versionList = new ListBox();
		versionList.setStyleName(StringDecoder.decode(""));
		
		HorizontalPanel buttonPanel = new HorizontalPanel();
		buttonPanel.setStyleName(StringDecoder.decode(""));
		
		buttonPanel.add(cancelVersionButton);
		buttonPanel.add(okVersionButton);
		buttonPanel.add(versionList);
		
		cancelVersionButton.setTitle(StringDecoder.decode(""));
		Widget versionTableWidget = buildVersionTable();
				
		ScrollPanel versionTablePanel = new ScrollPanel();
		versionTablePanel.setStyleName(StringDecoder.decode(""));
		versionTablePanel.add(versionTableWidget);
				
		mainPanel.add(totalVersionPanel, DockPanel.NORTH);
		mainPanel.add(versionTablePanel, DockPanel.CENTER);
		mainPanel.add(buttonPanel, DockPanel.SOUTH);		
	}
}
