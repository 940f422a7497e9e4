/*
 * Shows FolderEntry locations in a table and lets the user point each one at another folder or
 * file before confirming. populateRows turns each entry into a FileTreeItem row and keeps the
 * entry in node, so onBrowse can change its base path in place. initialize sets the localized
 * texts and binds three table columns to FileTreeItem properties. The caller reads confirmed after
 * the window closes.
 */
package com.velronia.syncrify.client.fx;

import static unnamed.StringDecoder.xorDecode;

import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.PlatformDetector;
import com.velronia.syncrify.client.FolderEntry;
import com.velronia.syncrify.client.Messages;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseEvent;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

public class RestoreChooserController implements Initializable {

	@FXML
	Button cancelButton, okButton;
	@FXML
	Label infoLabel;

	@FXML
	TableView<FileTreeItem> fileTable;

	List<FolderEntry> entries;
	boolean confirmed = false;

	/**
	 * This is the table's backing list. populateRows attaches it and appends to it, and never
	 * clears it.
	 */
	ObservableList<FileTreeItem> rows = FXCollections.observableArrayList();

	@SuppressWarnings("unchecked")
	public void populateRows(List<FolderEntry> entries) {
		String name, label;

		fileTable.setItems(rows);
		this.entries = entries;

		for (int i = 0; i < entries.size(); i++) {
			name = entries.get(i).getName();
			label = entries.get(i).getBasePath();

			// Drop drive letters like "F:" so the directory chooser can open the path on non-Windows systems
			if (!PlatformDetector.isOsFamilyA()) {
				label = CommonUtil.replaceText(label, xorDecode(""), "", true, false);
				// After the replacement, a path with a colon at index 1 loses its first two
				// characters, so "F:/data" becomes "/data". Paths of two characters or fewer are
				// left unchanged.
				if (label.length() > 2 && label.charAt(1) == ':') {
					label = label.substring(2);
				}
			}

			FileTreeItem fti = new FileTreeItem();
			if (name.trim().length() == 0) {
				// It is entry of type file, name will have to be figured out
				fti.setFolder(false);

				File f = new File(label);

				// For example, the base path /home/u/a.txt gives the name a.txt and the label
				// /home/u plus the separator plus a.txt. A path with no parent gives an empty
				// label.
				name = f.getName();
				if (f.getParentFile() != null) {
					label = f.getParentFile().getAbsolutePath() + CommonUtil.FILE_SEPARATOR + name;
				} else {
					label = "";
				}
			} else {
				fti.setFolder(true);

				// A folder whose name equals its path, ignoring case, gets an empty label.
				if (name.equalsIgnoreCase(label)) {
					label = "";
				}

			}
			// path receives the display name and name receives the location text. onBrowse later
			// overwrites name with the newly chosen absolute path.
			fti.node = entries.get(i);
			fti.path = name;
			fti.name = label;
			rows.add(fti);
		}
	}

	/*
	 * Lets the user choose a new location for the selected entry
	 * */
	@FXML
	protected void onBrowse(MouseEvent e) {
		int row = fileTable.getSelectionModel().getSelectedIndex();
		// With no row selected, the click is only logged to standard output.
		if (row < 0 || row >= rows.size()) {
			System.out.println(xorDecode(""));
			return;
		}

		FileTreeItem fti = rows.get(row);
		// The chooser starts from the entry's current base path, not from the displayed label, and
		// only if that path exists.
		File f = new File(fti.node.getBasePath());

		if (fti.isFolder()) {
			DirectoryChooser dc = new DirectoryChooser();
			if (f.exists()) {
				dc.setInitialDirectory(f);
			}

			f = dc.showDialog(okButton.getScene().getWindow());
			if (f == null) {
				// User cancelled
				return;
			}

			// The new path is written to the FolderEntry itself, so the caller's list holds it
			// even if the dialog is cancelled afterwards.
			fti.node.setBasePath(f.getAbsolutePath());
			fti.name = f.getAbsolutePath();
		} else {
			FileChooser fc = new FileChooser();
			if (f.exists()) {
				// The file chooser opens in the file's parent folder with the file name
				// preselected.
				fc.setInitialDirectory(f.getParentFile());
				fc.setInitialFileName(f.getName());
			}

			f = fc.showOpenDialog(okButton.getScene().getWindow());
			if (f == null) {
				// User cancelled
				return;
			}

			fti.node.setBasePath(f.getAbsolutePath());
			fti.name = f.getAbsolutePath();
		}

		// The row was changed by assigning fields, which the table does not observe, so the table
		// has to be refreshed.
		fileTable.refresh();
	}

	@Override
	public void initialize(URL url, ResourceBundle rb) {
		okButton.setText(Messages.getInstance().get(xorDecode("")));
		cancelButton.setText(Messages.getInstance().get(xorDecode("")));
		infoLabel.setText(Messages.getInstance().get(xorDecode("")));

		okButton.setGraphic(Icons.loadImageView(""));
		cancelButton.setGraphic(Icons.loadImageView(""));

		@SuppressWarnings("unchecked")
		TableColumn<FileTreeItem, String> nameColumn = (TableColumn<FileTreeItem, String>) fileTable.getColumns()
				.get(0);
		@SuppressWarnings("unchecked")
		TableColumn<FileTreeItem, String> start = (TableColumn<FileTreeItem, String>) fileTable.getColumns().get(1);
		@SuppressWarnings("unchecked")
		TableColumn<FileTreeItem, String> end = (TableColumn<FileTreeItem, String>) fileTable.getColumns().get(2);

		nameColumn.setText("");
		start.setText(Messages.getInstance().get(xorDecode("")));
		end.setText(Messages.getInstance().get(xorDecode("")));

		nameColumn.setCellValueFactory(new PropertyValueFactory<FileTreeItem, String>(""));
		start.setCellValueFactory(new PropertyValueFactory<FileTreeItem, String>(xorDecode("")));
		end.setCellValueFactory(new PropertyValueFactory<FileTreeItem, String>(xorDecode("")));
	}

	@FXML
	protected void onOk(ActionEvent e) {
		// Only OK sets confirmed. Cancel or closing the window leaves it false.
		confirmed = true;
		((Stage) cancelButton.getScene().getWindow()).close();
	}

	@FXML
	protected void onCancel(ActionEvent e) {
		((Stage) cancelButton.getScene().getWindow()).close();
	}

} /* End of RestoreChooserController */
