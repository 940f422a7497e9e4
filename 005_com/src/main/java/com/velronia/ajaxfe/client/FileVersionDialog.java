/*
 * Modal dialog that lists the stored versions of one file from a FileVersionHolder and downloads
 * the one the user picks. buildLayout assembles a header with the version count, a password field
 * for encrypted files, a scrolling table of version, date and size, and a button row with a list
 * box whose items match the table's versions. On download, verifyAndDownload refuses an empty
 * password and turns the list selection into a version number. For encrypted files it first asks
 * the server through FileManServiceAsync.verifyEncryptionPassword, then calls
 * VersionDialogHandler.downloadVersionedFile and hides itself. The folderPath and rootPath given
 * to the constructor serve only as the clientId and referer of that server call.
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

	private DockPanel panel;
	private FileVersionHolder versionHolder;
	private ListControl versionTable;
	private String folderPath;
	private String rootPath;
	private PasswordTextBox passwordBox;
	private FileManServiceAsync fileService;

	private VersionDialogHandler handler;

	/**
	 * Column indices shared by the width settings, the header row and every data row in
	 * buildVersionTable.
	 */
	private int nameColumn = 0;
	private int dateColumn = 1;
	private int sizeColumn = 2;
	private ListBox versionListBox;
	
	
	private void buildLayout() {
		
		panel = new DockPanel();
		panel.setStyleName(StringDecoder.xorDecode(""));

		HTML vers = new HTML(StringDecoder.xorDecode("") + versionHolder.getTotalFiles());
		vers.setStyleName(StringDecoder.xorDecode(""));

		final Button closeButton = new Button(StringDecoder.xorDecode(""));
		closeButton.setStyleName(StringDecoder.xorDecode(""));
		closeButton.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
				hide();
			}
		});

		final Button downloadButton = new Button(StringDecoder.xorDecode(""));
		downloadButton.setStyleName(StringDecoder.xorDecode(""));
		downloadButton.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
				verifyAndDownload();
			}
		});
		
		VerticalPanel vp = new VerticalPanel();
		vp.setStyleName(StringDecoder.xorDecode(""));
		vp.add(vers);
		
		// passwordBox stays null for unencrypted files, which is what verifyAndDownload and
		// setAppropriateFocus test for.
		if(versionHolder.isEncrypted()) {
			HorizontalPanel hp2 = new HorizontalPanel();
			hp2.setStyleName(StringDecoder.xorDecode(""));
			hp2.add(new HTML(StringDecoder.xorDecode("")));
			passwordBox = new PasswordTextBox();
			hp2.add(passwordBox);
			vp.add(hp2);
		}

		// The list box has to exist before buildVersionTable runs below, because that method adds
		// one item per version to it.
		versionListBox = new ListBox();
		versionListBox.setStyleName(StringDecoder.xorDecode(""));
		
		HorizontalPanel hp = new HorizontalPanel();
		hp.setStyleName(StringDecoder.xorDecode(""));
		hp.add(closeButton);
		hp.add(downloadButton);
		hp.add(versionListBox);

		closeButton.setTitle(StringDecoder.xorDecode(""));

		Widget flexTable = buildVersionTable();

		ScrollPanel sp = new ScrollPanel();
		sp.setStyleName(StringDecoder.xorDecode(""));
		sp.add(flexTable);

		panel.add(vp, DockPanel.NORTH);
		panel.add(sp, DockPanel.CENTER);
		panel.add(hp, DockPanel.SOUTH);
	}

	/**
	 * Fields are assigned before buildLayout because the layout reads versionHolder; super(false,
	 * true) makes the dialog non-auto-hiding and modal.
	 */
	public FileVersionDialog(FileVersionHolder vh, VersionDialogHandler vdh, FileManServiceAsync fileService, String folderPath, String rootPath) {
		super(false, true);
		handler = vdh;
		this.versionHolder = vh;
		this.folderPath = folderPath;
		this.rootPath = rootPath;
		this.fileService = fileService;
		
		this.setText(StringDecoder.xorDecode("") + vh.getFileName());

		buildLayout();
		setWidget(panel);
	}
	
	private void verifyAndDownload() {
		
		if(this.passwordBox != null) {
			if(this.passwordBox.getText().isEmpty()) {
				this.handler.showMessage(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
				return;
			}
		}
		
		// version is final so the anonymous callback can capture it, which is why the try/catch
		// works through a separate v. Index 0 always means Integer.MAX_VALUE; otherwise the item
		// text is parsed, so "3" gives 3, while "abc" throws and falls back to Integer.MAX_VALUE.
		final int version;
		if(versionListBox.getSelectedIndex() == 0)
			version = Integer.MAX_VALUE;
		else {
			int v;
			try {
				v = Integer.parseInt(versionListBox.getValue(versionListBox.getSelectedIndex()));
			} catch (Exception ex) {
				v = Integer.MAX_VALUE;
			}
			version = v;
		}
		
		if(this.versionHolder.isEncrypted()) {
			// The dialog stays open while the check runs. The password is read again when the
			// answer arrives, and only a true result leads to the download and hide.
			this.fileService.verifyEncryptionPassword(this.folderPath, this.rootPath, this.versionHolder.getFileName(), this.passwordBox.getText(), new AsyncCallback<Boolean>() {
				public void onFailure(Throwable caught) {
					handler.showMessage(StringDecoder.xorDecode(""), caught.getMessage());
				}
				@Override
				public void onSuccess(Boolean result) {
					if(result)
						downloadVersion(version, passwordBox.getText());
					else
						handler.showMessage(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
				}
			});
			return;
		} else 
			downloadVersion(version, StringDecoder.xorDecode(""));
	}
	
	public void setAppropriateFocus(){
		if(this.passwordBox != null)
			this.passwordBox.setFocus(true);
	}
	
	/**
	 * Delegates the download and closes the dialog; both the encrypted and unencrypted paths end
	 * here.
	 */
	private void downloadVersion(int version, String password) {
		handler.downloadVersionedFile(this.versionHolder.getFileName(), version, password);
		hide();
	}
	
	private Widget buildVersionTable() {
		
		versionTable = new ListControl();
		
		versionTable.getCellFormatter().setWidth(0, nameColumn, StringDecoder.xorDecode(""));
		versionTable.getCellFormatter().setWidth(0, dateColumn, StringDecoder.xorDecode(""));
		versionTable.getCellFormatter().setWidth(0, sizeColumn, StringDecoder.xorDecode(""));

		
		Label headerFileName = new Label(StringDecoder.xorDecode(""));
		headerFileName.setStyleName(StringDecoder.xorDecode(""));
		Label headerDate = new Label("");
		headerDate.setStyleName(StringDecoder.xorDecode(""));
		Label headerSize = new Label(StringDecoder.xorDecode(""));
		headerSize.setStyleName(StringDecoder.xorDecode(""));

		versionTable.setWidget(0, nameColumn, headerFileName);
		versionTable.setWidget(0, dateColumn, headerDate);
		versionTable.setWidget(0, sizeColumn, headerSize);

		versionTable.setCellPadding(0);
		versionTable.setStyleName(StringDecoder.xorDecode(""));

		versionTable.setHeight(StringDecoder.xorDecode(""));
		
		// Row 0 holds the headers, so version i goes to table row i + 1 while it is list-box item
		// i. A version number of Integer.MAX_VALUE gets a fixed label instead of its number.
		for (int i = 0; i < versionHolder.getTotalFiles(); i ++) {
			
			String verNo;
			VersionedFile v = versionHolder.getFiles()[i];
			
			if(v.getVersionNumber() == Integer.MAX_VALUE)
				verNo = StringDecoder.xorDecode("");
			else
				verNo = "" + v.getVersionNumber();
			
			versionListBox.addItem(verNo);
			
			versionTable.setWidget(i + 1, nameColumn, new Label(verNo));
			versionTable.setWidget(i + 1, dateColumn, new Label(v.getLastModified()));
			versionTable.setWidget(i + 1, sizeColumn, new Label(v.getSize()));
		}

		// Pad the table with empty rows up to a fixed height
		int length = 16 - versionHolder.getTotalFiles();
		// The loop runs from the file count up to 16 minus that count. With 4 versions it fills
		// rows 5 to 12, with 0 it fills rows 1 to 16, and with 8 or more it adds none.
		for (int i = versionHolder.getTotalFiles(); i < length; i ++) {
			
			versionTable.setWidget(i + 1, nameColumn, new HTML(StringDecoder.xorDecode("")));
			versionTable.setWidget(i + 1, dateColumn, new HTML(StringDecoder.xorDecode("")));
			versionTable.setWidget(i + 1, sizeColumn, new HTML(StringDecoder.xorDecode("")));
		}
		
		return versionTable;
	}
}
