/*
 * Shows a modal dialog that lists the stored versions of one file from a FileVersionHolder and
 * lets the user pick one to download. The constructor calls buildLayout, which creates the version
 * drop-down before buildTable fills both the drop-down and the table from the holder, so list
 * position i and table row i + 1 describe the same version. The OK button runs confirmDownload,
 * which turns the selection into a version number. For encrypted files it first asks the service
 * to verify the password asynchronously. Every successful path ends in downloadFile, which hands
 * name, version and password to the VersionDialogHandler and hides the dialog.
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
	private FileVersionHolder versionHolder;
	private ListControl fileTable;
	private String sessionId;
	private DockPanel layout;
	/**
	 * Column indexes shared by the header row (row 0) and every version row of the table.
	 */
	private int versionColumn = 0, lastModifiedColumn = 1, sizeColumn = 2;
	private VersionDialogHandler handler;
	private PasswordTextBox passwordBox;
	private String folderPath;
	private FileManServiceAsync fileManService;
	private ListBox versionList;

	public FileVersionDialog(FileVersionHolder fileVersionHolder, VersionDialogHandler handler, FileManServiceAsync fileManService, String sessionId, String folderPath) {
		// The dialog is not auto-hidden by outside clicks, and it is modal.
		super(false, true);
		this.handler = handler;
		this.versionHolder = fileVersionHolder;
		this.sessionId = sessionId;
		this.folderPath = folderPath;
		this.fileManService = fileManService;

		this.setText(StringDecoder.decode("") + fileVersionHolder.getFileName());
		// layout is only assigned inside buildLayout, so this call has to come before setWidget.
		buildLayout();
		this.setWidget(layout);
	}

	private Widget buildTable() {
		// Create a new flex table
		final ListControl table = new ListControl();
		this.fileTable = table;

		table.getCellFormatter().setWidth(0, versionColumn, StringDecoder.decode(""));
		table.getCellFormatter().setWidth(0, lastModifiedColumn, StringDecoder.decode(""));
		table.getCellFormatter().setWidth(0, sizeColumn, StringDecoder.decode(""));

		Label lbl = new Label(StringDecoder.decode(""));
		lbl.setStyleName(StringDecoder.decode(""));
		table.setWidget(0, this.versionColumn, lbl);

		lbl = new Label("");
		lbl.setStyleName(StringDecoder.decode(""));
		table.setWidget(0, this.lastModifiedColumn, lbl);

		lbl = new Label(StringDecoder.decode(""));
		lbl.setStyleName(StringDecoder.decode(""));
		table.setWidget(0, this.sizeColumn, lbl);

		table.setCellPadding(0);
		table.setStyleName(StringDecoder.decode(""));
		table.setHeight(StringDecoder.decode(""));

		// Padding rows run from the last version up to this bound
		int rowCount = 16 - versionHolder.getTotalFiles();
		String name;
		int i;
		// This loop needs getFiles() to hold at least getTotalFiles() entries. Version i goes to
		// table row i + 1, because row 0 is the header, and to drop-down position i.
		for (i = 0; i < versionHolder.getTotalFiles(); i++) {
			VersionedFile f = versionHolder.getFiles()[i];
			// Integer.MAX_VALUE is shown with a fixed decoded label instead of the number;
			// confirmDownload produces the same value for position 0.
			if (f.getVersionNumber() == Integer.MAX_VALUE) {
				name = StringDecoder.decode("");
			} else {
				name = "" + f.getVersionNumber();
			}
			// versionList must already exist here; buildLayout creates it before it calls
			// buildTable.
			this.versionList.addItem(name);

			table.setWidget(i + 1, this.versionColumn, new Label(name));
			table.setWidget(i + 1, this.lastModifiedColumn, new Label(f.getLastModified()));
			table.setWidget(i + 1, this.sizeColumn, new Label(f.getSize()));
		}

		// Worked example: 5 versions give a bound of 11, so padding fills table rows 6 to 11. With
		// 8 or more versions the bound is at or below the count, and no padding row is added.
		for (i = versionHolder.getTotalFiles(); i < rowCount; i++) {
			table.setWidget(i + 1, this.versionColumn, new HTML(StringDecoder.decode("")));
			table.setWidget(i + 1, this.lastModifiedColumn, new HTML(StringDecoder.decode("")));
			table.setWidget(i + 1, this.sizeColumn, new HTML(StringDecoder.decode("")));
		}

		return table;
	}

	/**
	 * Only encrypted files get a password box, so for other files this does nothing.
	 */
	public void setAppropriateFocus() {
		if (this.passwordBox!=null){
			this.passwordBox.setFocus(true);
		}
	}
	
	private void buildLayout() {
		layout = new DockPanel();
		layout.setStyleName(StringDecoder.decode(""));

		final HTML desc = new HTML(StringDecoder.decode("") + this.versionHolder.getTotalFiles());
		desc.setStyleName(StringDecoder.decode(""));

		final Button closeButton = new Button(StringDecoder.decode(""));
		closeButton.setStyleName(StringDecoder.decode(""));
		closeButton.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent sender) {
				hide();
			}
		});

		final Button okButton = new Button(StringDecoder.decode(""));
		okButton.setStyleName(StringDecoder.decode(""));
		okButton.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent sender) {
				confirmDownload();
			}
		});

		VerticalPanel vpTmp = new VerticalPanel();
		vpTmp.setStyleName(StringDecoder.decode(""));
		vpTmp.add(desc);
		// The password row and passwordBox exist only for encrypted holders; confirmDownload and
		// setAppropriateFocus test passwordBox for null to tell the two cases apart.
		if (this.versionHolder.isEncrypted()) {
			HorizontalPanel hp = new HorizontalPanel();
			hp.setStyleName(StringDecoder.decode(""));
			Label label = new HTML(StringDecoder.decode(""));
			hp.add(label);
			this.passwordBox = new PasswordTextBox();
			hp.add(this.passwordBox);
			vpTmp.add(hp);
		}

		// Create a drop box with the list of items
		versionList = new ListBox();
		versionList.setStyleName(StringDecoder.decode(""));
		
		HorizontalPanel hpTmp = new HorizontalPanel();
		hpTmp.setStyleName(StringDecoder.decode(""));
		hpTmp.add(closeButton);
		hpTmp.add(okButton);
		hpTmp.add(versionList);
		closeButton.setTitle(StringDecoder.decode(""));

		// This must run after versionList is created, because buildTable adds one item per version
		// to it.
		Widget fileTable = this.buildTable();
		final ScrollPanel sp = new ScrollPanel();
		sp.setStyleName(StringDecoder.decode(""));
		sp.add(fileTable);

		layout.add(vpTmp, DockPanel.NORTH);
		layout.add(sp, DockPanel.CENTER);
		layout.add(hpTmp, DockPanel.SOUTH);
	}

	private void confirmDownload() {

		// An empty password is rejected with a message, and the dialog stays open.
		if (this.passwordBox != null) {
			if (this.passwordBox.getText().isEmpty()) {
				this.handler.showMessage(StringDecoder.decode(""), StringDecoder.decode(""));
				return;
			}
		}

		int version;
		// Position 0 always maps to Integer.MAX_VALUE, whatever its label. Other positions are
		// parsed from the item value; for example, an item "3" yields 3.
		if (this.versionList.getSelectedIndex() == 0) {
			version = Integer.MAX_VALUE;
		} else {
			try {
				version = Integer.parseInt(this.versionList.getValue(this.versionList.getSelectedIndex()));
			} catch (Exception e) {
				version = Integer.MAX_VALUE;
			}
		}
		// Copied into a final local so the anonymous callback below can use it.
		final int selectedVersion = version;

		// if encrypted, then check password, else simply ask the back end
		if (this.versionHolder.isEncrypted()) {
			AsyncCallback<Boolean> callback = new AsyncCallback<Boolean>() {
				public void onFailure(Throwable caught) {
					// A failed call only shows the error text; the dialog stays open so the user
					// can try again.
					handler.showMessage(StringDecoder.decode(""), caught.getMessage());
				}

				@Override
				public void onSuccess(Boolean result) {
					// Only a true answer starts the download; false shows a message and leaves the
					// dialog open.
					if (result) {
						downloadFile(selectedVersion, passwordBox.getText());
						return;
					}
					handler.showMessage(StringDecoder.decode(""), StringDecoder.decode(""));
				}
			};
			// This returns at once; the answer arrives later in the callback, and the dialog stays
			// visible until onSuccess reaches downloadFile.
			this.fileManService.verifyEncryptionPassword(sessionId, this.folderPath, this.versionHolder.getFileName(), this.passwordBox.getText(), callback);
		} else {
			// Unencrypted files pass a fixed decoded string as the password.
			downloadFile(selectedVersion, StringDecoder.decode(""));
		}
	}

	private void downloadFile(int version, String password) {
		// The handler gets the file name, the chosen version and the password; the dialog closes
		// right after handing them off.
		this.handler.downloadVersionedFile(this.versionHolder.getFileName(), version, password);
		this.hide();
	}
}
