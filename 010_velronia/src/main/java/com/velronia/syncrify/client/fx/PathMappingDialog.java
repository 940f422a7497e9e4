/*
 * JavaFX controller that lets the user repoint each BackupFolder to a location on this machine.
 * loadItems turns each folder into a FileNode row that holds a directory flag, a display path, a
 * label and a reference back to the folder. Clicking a row opens a directory or file chooser and
 * writes the chosen path straight into that BackupFolder through setRootPath. initialize must run
 * before loadItems because it binds the table columns, and cancelled records whether the dialog
 * was left through onCancel.
 */
package com.velronia.syncrify.client.fx;

import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.OsDetector;
import com.velronia.syncrify.client.BackupFolder;
import com.velronia.syncrify.client.Localizer;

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

import unnamed.StringDecoder;

public class PathMappingDialog implements Initializable {

	@FXML
	Label infoLabel;

	@FXML
	Button	browseButton;

	/**
	 * Shared with mappingTable by loadItems. Rows are appended and never cleared, so a second
	 * loadItems call adds its rows after the existing ones.
	 */
	ObservableList<FileNode> rows = FXCollections.observableArrayList();

	@FXML
	Button closeButton;

	@FXML
	TableView<FileNode> mappingTable;



	/**
	 * Set only by onCancel; onClose leaves it false. Edits already written to the folders by
	 * onRowClicked stay in place either way.
	 */
	boolean cancelled = false;

	List<BackupFolder> sourceItems;

	/**
	 * Load items in the table
	 */
	public void loadItems(List<BackupFolder> list) {
		mappingTable.setItems(rows);
		this.sourceItems  = list;
		int index = 0;
		// index follows the loop position, so list.get(index) is always the same element as src.
		for(BackupFolder src : list) {
			String subPath = list.get(index).getSubPath();
			String rootPath = list.get(index).getRootPath(); 
			// When isCategoryZero is false, a fragment is removed from the root first, and then a
			// leading two-character drive prefix is dropped. For example, D:/backup becomes
			// /backup, while a bare D: is kept because the length must exceed 2.
			if(!OsDetector.isCategoryZero()) {
				rootPath = FileUtil.replace(rootPath, StringDecoder.decode(""), "");

				// Remove drive letter
				if( rootPath.length() > 2 && rootPath.charAt(1) == ':')
					rootPath = rootPath.substring(2);
			}

			FileNode item = new FileNode();
			// A subPath that is empty after trimming marks a single file. The file name becomes
			// the shown path, and the label becomes the absolute parent plus the separator plus
			// that name, or empty when there is no parent. For example, /home/a/x.txt gives the
			// path x.txt and the label /home/a/x.txt.
			if(subPath.trim().length() == 0) {  // single file
				item.setDirectory(false);
				File file = new File(rootPath);
				subPath = file.getName();	
				if(file.getParentFile() != null)
					rootPath = new StringBuilder(file.getParentFile().getAbsolutePath()).append(FileUtil.FILE_SEPARATOR).append(subPath).toString();
				else
					rootPath = "";
			}
			else {
				item.setDirectory(true);
				// The directory label is blanked when it matches the path, ignoring case.
				if(subPath.equalsIgnoreCase(rootPath))
					rootPath = "";
			}

			item.connection = list.get(index);;
			item.path = subPath;
			item.label = rootPath;
			index++;
			rows.add(item);
		}
	}

	/**
	 * Choose a new location for the selected row
	 */
	@FXML
	protected void onRowClicked(MouseEvent event) {
		int row = mappingTable.getSelectionModel().getSelectedIndex();

		// Ensure row index is valid
		if( row < 0 || row >= rows.size()) {
			System.out.println(StringDecoder.decode(""));
			return;
		}
		FileNode f = rows.get(row);
		// Built from the folder's current root path, not the row label, so it reflects earlier
		// remaps; it seeds the chooser only when that path exists.
		File dir = new File(f.connection.getRootPath());
		if(f.directory) {								// Directory
			DirectoryChooser dc = new DirectoryChooser();
			if(dir.exists()) {
				dc.setInitialDirectory(dir);
			}
			File newDir = dc.showDialog(browseButton.getScene().getWindow());
			if( newDir != null ) {
				// The new path goes to the BackupFolder at once. The label is then updated and
				// refresh redraws the rows.
				f.connection.setRootPath(newDir.getAbsolutePath());
				f.label = newDir.getAbsolutePath();
				mappingTable.refresh();
			}
		}
		else {									// Files
			FileChooser fc = new FileChooser();
			if(dir.exists()) {
				// For file rows the root path is the file itself, so the chooser opens in its
				// parent folder with the name filled in.
				fc.setInitialDirectory(dir.getParentFile());
				fc.setInitialFileName(dir.getName());
			}
			File newFile = fc.showOpenDialog(browseButton.getScene().getWindow());
			if( newFile != null ) {
				f.connection.setRootPath(newFile.getAbsolutePath());
				f.label = newFile.getAbsolutePath();
				mappingTable.refresh();
			}
		}
	}

	/**
	 * Cancel
	 */
	@FXML
	protected void onCancel(ActionEvent event) {
		cancelled = true;
		Stage stage = (Stage) closeButton.getScene().getWindow();
		stage.close();
	}


	/**
	 * Initialize the view
	 */
	@Override
	public void initialize(URL location, ResourceBundle resources) {

		//======================================================================
		// Set text
		//======================================================================
		browseButton.setText(Localizer.getInstance().getMessage(StringDecoder.decode("")));
		closeButton.setText(Localizer.getInstance().getMessage(StringDecoder.decode("")));
		infoLabel.setText(Localizer.getInstance().getMessage(StringDecoder.decode("")));

		//======================================================================
		// Set icons
		//======================================================================
		browseButton.setGraphic( Icons.loadImageView(""));
		closeButton.setGraphic(Icons.loadImageView(""));

		//======================================================================
		// Set column headers
		//======================================================================
		ObservableList<TableColumn<FileNode,?>> cols = mappingTable.getColumns();

		// Columns are taken by position, so the FXML must declare type, destination and source in
		// that order; with fewer than three columns, cols.get throws.
		TableColumn<FileNode,?> typeCol = cols.get(0);
		TableColumn<FileNode,?> destCol = cols.get(1);
		TableColumn<FileNode,?> sourceCol = cols.get(2);

		typeCol.setText("");
		destCol.setText(Localizer.getInstance().getMessage(StringDecoder.decode("")));
		sourceCol.setText(Localizer.getInstance().getMessage(StringDecoder.decode("")));

		// PropertyValueFactory looks up each name as a property or getter on FileNode when cells
		// are drawn.
		typeCol.setCellValueFactory(new PropertyValueFactory<>(""));
		destCol.setCellValueFactory(new PropertyValueFactory<>(StringDecoder.decode("")));
		sourceCol.setCellValueFactory(new PropertyValueFactory<>(StringDecoder.decode("")));
	}

	/**
	 * Close dialog
	 */
	@FXML
	protected void onClose(ActionEvent event) {
		Stage stage = (Stage) closeButton.getScene().getWindow();
		stage.close();
	}
}
