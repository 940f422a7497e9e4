/*
 * Swing panel that browses folders on a remote server through an HTTP command interface and copies
 * files in both directions. The folders appear in a lazily loaded tree beside a file table. Most
 * server calls build a parameter map with buildRequestParams and post it with an HttpClient
 * carrying token. Each then parses the XmlResponse and treats a result code equal to the command
 * number as success. Slow work runs on new threads, and UI changes go to the event thread through
 * showStatus, showMessage, populateView and similar wrappers. Transfers share selectedFiles,
 * localRoot, pendingUploads, progressModel, progressDialog and the cancelled flag; the
 * ProgressListener callbacks onChange and onStatus start the copy loops. setup must run before
 * loadAll, because the layout and every request read session.
 */
package com.velronia.wefmanager.client;

import static unnamed.Strings.decode;

import com.velronia.filedrop.FileDropListener;
import com.velronia.filedrop.FileDropTree;
import com.velronia.http.HttpClient;
import com.velronia.http.RangeMatcher;
import com.velronia.util.FileUtils;
import com.velronia.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.text.regex.RegexUtils;
import com.velronia.wefmanager.upload.CancelCheck;
import com.velronia.wefmanager.upload.FileUploader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Implements the drop, tree, progress and transfer callback interfaces itself, so this one object
 * is handed as the listener to FileDropTree, FileTableModel, ProgressDialog, FileUploader and the
 * HttpClient download calls.
 */
@SuppressWarnings("serial")
public class FileManagerPanel 
	extends JPanel 
	implements FileDropListener, TreeWillExpandListener, TreeSelectionListener,
		ProgressListener, RangeMatcher, CancelCheck, FileActionListener {

	
	/**
	 * Time in milliseconds of the last click on the file table. pollStatusLoop compares its
	 * captured copy with this value to drop stale polls, and double clicks and popups reset it to
	 * 0.
	 */
	private long lastClickTime;
	private JTextField searchField;
	private FileTableModel fileTable;
	/**
	 * Passed to every HttpClient. setup may copy it from the session, and loadFolderList replaces
	 * it with the client's cookie when showAll is set.
	 */
	private String token;
	/**
	 * Replaced for each transfer by startUploadJob or startUpload. The copy loops hand
	 * progressModel to it and stop it at the end.
	 */
	private ProgressDialog progressDialog;
	private JComboBox<FolderItem> folderCombo;
	private JTextField pathField;
	/**
	 * Local files queued for sending to the server. chooseUploadFiles or fileDropped fill it, and
	 * expandFolderSelection flattens it.
	 */
	private List<File> selectedFiles;
	private boolean showAll;
	/**
	 * Reset to false when a copy starts and set by onComplete. Both copy loops and matchesRange
	 * check it so that a run stops early.
	 */
	private boolean cancelled;
	private MessageDialog statusBar;
	private LicenseChecker session;
	/**
	 * Stays null until the first listing of a shared root's top level; findNode starts every walk
	 * from here.
	 */
	private DefaultMutableTreeNode rootNode;
	private FileDropTree folderTree;
	private JPopupMenu popupMenu;
	private JMenuItem renameItem;
	private Container ownerContainer;
	private JMenu newMenu;
	private MessageDialog2 infoDialog;
	/**
	 * Remote files gathered by recursively listing the selected folder rows in startUploadJob.
	 * They are copied after the directly selected rows.
	 */
	private List<RemoteFile> pendingUploads;
	private TransferStats progressModel;
	/**
	 * Parent directory of the first chosen or dropped file. Its path length is cut from each
	 * file's absolute path to form the remote relative name.
	 */
	private File localRoot;
	private DefaultTreeModel treeModel;
	private JMenuItem toggleItem;
	/**
	 * Backs folderCombo directly, so loadFolderList refills the combo by editing this vector in
	 * place.
	 */
	private Vector<FolderItem> folderItems;
	private JMenuItem openItem;
	private FlowLayout flowLayout = new FlowLayout();

	@SuppressWarnings("unused")
	private static final String EMPTY_TEXT_C = "";
	@SuppressWarnings("unused")
	private static final String EMPTY_TEXT_D = "";
	@SuppressWarnings("unused")
	private static final String EMPTY_TEXT_E = "";
	@SuppressWarnings("unused")
	private static final String EMPTY_TEXT_F = "";


	/**
	 * Warms IconCache with four icons addressed relative to the session URL. A malformed URL skips
	 * the remaining preloads and is only logged.
	 */
	protected void preloadIcons() {

		try {
			IconCache.getInstance().cacheIcon(new URL(session.getUrl().toString() + decode("")));
			IconCache.getInstance().cacheIcon(new URL(session.getUrl().toString() + decode("")));
			IconCache.getInstance().cacheIcon(new URL(session.getUrl().toString() + decode("")));
			IconCache.getInstance().cacheIcon(new URL(session.getUrl().toString() + decode("")));
		} catch (MalformedURLException e) {
			LoggingFW.log(40000, this, decode("") + e.getMessage());
		}

	}

	/**
	 * Builds the file table's context menu, wiring each item to its action and fetching its icon
	 * from the server. The three leading calls with a null item only cache icons. Needs session
	 * already set, because every icon URL is built from it.
	 */
	private void buildPopupMenu() {

		popupMenu = new JPopupMenu();
		
		JMenuItem chooseUploadItem;
		JMenuItem copyItem;
		JMenuItem sendItem;
		JMenuItem itemInfoItem;
		JMenuItem checkStatusItem;
		JMenuItem createFolderItem;
		JMenuItem promptedActionItem;
		JMenuItem renameSelectedItem;
		JMenuItem deleteSelectedItem;
		JMenuItem refreshItem;

		setMenuIconFromUrl(null, decode(""));
		setMenuIconFromUrl(null, decode(""));
		setMenuIconFromUrl(null, decode(""));

		openItem = new JMenuItem(decode(""));
		setMenuIconFromUrl(openItem, decode(""));
		openItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				openProperties();
			}
		});

		JMenuItem uploadItem = new JMenuItem(decode(""));
		setMenuIconFromUrl(uploadItem, decode(""));
		uploadItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				startUploadThread();
			}
		});

		chooseUploadItem = new JMenuItem(decode(""));
		setMenuIconFromUrl(chooseUploadItem, decode(""));
		chooseUploadItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				chooseUploadFiles();
			}
		});

		// renameItem runs downloadInBackground. updatePopupState enables it only for a single
		// non-folder row.
		renameItem = new JMenuItem(decode(""));
		setMenuIconFromUrl(renameItem, decode(""));
		renameItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				downloadInBackground();
			}
		});		

		// updatePopupState sets this item's text and visibility per row. The handler picks command
		// 21 or 22 from the item's current text.
		toggleItem = new JMenuItem("");
		setMenuIconFromUrl(toggleItem, decode(""));
		toggleItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				sendToggleCommand(toggleItem.getText().equals(""));
			}
		});

		copyItem = new JMenuItem(decode(""));
		setMenuIconFromUrl(copyItem, decode(""));
		copyItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				copySelected();
			}
		});

		sendItem = new JMenuItem(decode(""));
		setMenuIconFromUrl(sendItem, decode(""));
		sendItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				sendSelectedItem();
			}
		});

		JMenuItem enableItem = new JMenuItem(decode(""));
		JMenuItem disableItem = new JMenuItem(decode(""));

		newMenu = new JMenu(decode(""));
		newMenu.add(enableItem);
		newMenu.add(disableItem);

		// enableItem opens updateSettings without the copy flag; disableItem below opens it with
		// the flag.
		enableItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				updateSettings(false);
			}
		});

		disableItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				updateSettings(true);
			}
		});

		itemInfoItem = new JMenuItem(decode(""));
		setMenuIconFromUrl(itemInfoItem, decode(""));
		itemInfoItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				showItemInfo();
			}
		});

		checkStatusItem = new JMenuItem(decode(""));
		setMenuIconFromUrl(checkStatusItem, decode(""));
		checkStatusItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				checkStatus();
			}
		});

		createFolderItem = new JMenuItem(decode(""));
		setMenuIconFromUrl(createFolderItem, decode(""));
		createFolderItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				createFolder();
			}
		});

		promptedActionItem = new JMenuItem(decode(""));
		setMenuIconFromUrl(promptedActionItem, decode(""));
		promptedActionItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				sendPromptedAction();
			}
		});

		renameSelectedItem = new JMenuItem(decode(""));
		setMenuIconFromUrl(renameSelectedItem, decode(""));
		renameSelectedItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				renameSelected();
			}
		});

		deleteSelectedItem = new JMenuItem(decode(""));
		setMenuIconFromUrl(deleteSelectedItem, decode(""));
		deleteSelectedItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				deleteSelected();
			}
		});

		refreshItem = new JMenuItem(decode(""));
		setMenuIconFromUrl(refreshItem, decode(""));
		refreshItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				refreshFolder();
			}
		});

		popupMenu.add(openItem);
		popupMenu.add(chooseUploadItem);
		popupMenu.add(uploadItem);
		popupMenu.add(renameItem);
		popupMenu.add(toggleItem);
		popupMenu.addSeparator();
		popupMenu.add(copyItem);
		popupMenu.add(sendItem);
		popupMenu.addSeparator();
		popupMenu.add(newMenu);

		// Attached to the table before the later items are added. Because the table holds the same
		// menu object, it still shows every item added afterwards.
		fileTable.setComponentPopupMenu(popupMenu);
		popupMenu.addSeparator();

		popupMenu.add(itemInfoItem);
		popupMenu.add(checkStatusItem);
		popupMenu.add(createFolderItem);
		popupMenu.addSeparator();
		popupMenu.add(promptedActionItem);
		popupMenu.add(renameSelectedItem);
		popupMenu.add(deleteSelectedItem);
		popupMenu.addSeparator();
		popupMenu.add(refreshItem);
		
		popupMenu.addPopupMenuListener(new PopupMenuListener(){

			@Override
			public void popupMenuCanceled(PopupMenuEvent arg0) {
			}

			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent arg0) {
			}

			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent arg0) {
				// Before each showing, the items are enabled, disabled or hidden to match the
				// current table selection.
				updatePopupState(arg0);
			}});
	}

	/**
	 * Sends one local file to the server under the current remote path. When resuming is asked and
	 * the registry check allows it, the server's current size becomes the start offset. That
	 * offset is counted as already done and appended to the encoded folder, and the chunked upload
	 * starts from it.
	 */
	private void uploadEntry(String remotePath, File file, int i, boolean isContinue, StringBuffer msg) throws UnsupportedEncodingException {

		String folder = getSelectedFolder();
		int remoteUploadDir = localRoot.getAbsolutePath().length();
		// The +1 skips the separator after the root path. Example: localRoot /home/u/docs and file
		// /home/u/docs/sub/a.txt give sub/a.txt. This relies on file lying under localRoot.
		String name = file.getAbsolutePath().substring(remoteUploadDir + 1);
		progressModel.reset(i, file.getName(), file.length());
		long offset = 0;
		boolean isNewFile = TransferRegistry.getInstance().getEntryFile(file.getName(), session.buildBaseUrl(false));
		boolean isFree = !isNewFile;
		if (isFree && isContinue)
			offset = fetchSize(folder, remotePath, name);
			
		if (remotePath != null && remotePath.startsWith(""))
			remotePath = remotePath.substring(1);
		
		String encodedFolder = session.encodeFolder(folder);
		String encodedPath = session.toForwardSlashes(remotePath + "" + name);
		
		if (offset > 0) {
			encodedFolder += decode("") + offset;
			progressModel.addBytes(offset);
			progressModel.setStartOffset(offset);
		}
		
		// The registry entry for the name is removed only when the upload reports success, so a
		// failed file keeps its entry.
		if (transferFile(file, encodedFolder, encodedPath, offset, msg)) {
			TransferRegistry.getInstance().deleteSavedEntry(file.getName());
		}
			
	}

	/**
	 * Starts the local-to-server copy on a new thread and hides the dialog when it ends. cancelled
	 * is reset before the thread starts, so a cancel from an earlier run does not stop this one.
	 * The busy cursor set here is cleared by uploadLocalFiles.
	 */
	@Override
	public void onChange(final boolean isContinue) {
		Runnable runnable = new Runnable() {
			public void run() {
				uploadLocalFiles(isContinue);
				progressDialog.setVisible(false);
			}
		};

		FileUtils.setBusy(ownerContainer, true);
		cancelled = false;
		new Thread(runnable).start();
	}

	/**
	 * Loads a node's children only while it still holds the single placeholder child, so expanding
	 * an already loaded folder sends no request. The load runs on its own thread, and the
	 * expansion is never vetoed.
	 */
	@Override
	public void treeWillExpand(TreeExpansionEvent treeExpansionEvent) throws ExpandVetoException {
		TreePath treepath = treeExpansionEvent.getPath();
		DefaultMutableTreeNode node = nodeFromPath(treepath);
		if (node != null) {
			if (hasDummyChild(node))
				loadNodeAsync(treepath);
		}
	}

	private void applyFieldSizes() {
		// All three fields share a 22 px height, so they line up in the toolbar's FlowLayout.
		int height = 22;
		folderCombo.setPreferredSize(new Dimension(150, height));
		pathField.setPreferredSize(new Dimension(200, height));
		searchField.setPreferredSize(new Dimension(50, height));
	}

	/**
	 * Progress callback for range transfers. It counts the bytes first and then returns false once
	 * cancelled, so the bytes of the call that sees the cancel are still counted.
	 */
	@Override
	public boolean matchesRange(long start, long end, int bytes) {
		progressModel.addBytes(bytes);
		if (cancelled) {
			return false;
		}

		return true;
	}

	/**
	 * Asks for confirmation, then sends command 14 for the selected rows and refreshes the folder
	 * on success.
	 */
	private void deleteSelected() {

		if (FileUtils.confirm(ownerContainer, decode("")))
			sendCommand(14, null, true);

	}

	/**
	 * Lists one folder of a shared root with command 4 and passes the result to populateView,
	 * which fills table and tree and clears the busy cursor. path names the shared root, oldPath
	 * the folder inside it, and filter the search text; null oldPath or filter are sent empty.
	 * With getFiles set, folders in the listing are also added under the selected tree node when
	 * missing.
	 */
	private void sendRequest(String path, String oldPath, String filter, boolean getFiles) {

		FileUtils.setBusy(ownerContainer, true);

		// An empty shared root means nothing is chosen in the combo, so no request is made.
		if (path == null || path.length() == 0)
			return;

		HttpClient client = new HttpClient(token);
		Map<String, String> params = buildRequestParams(4, false);
		params.put(decode(""), path + decode(""));
		params.put(decode(""), (oldPath == null ? "" : oldPath));
		params.put(decode(""), (filter == null ? "" : filter));

		try {
			String xml = client.fetchTextWithHeadersAndEncoding(session.buildBaseUrl(true), params, "");
			LoggingFW.log(10000, this, xml);
			XmlResponse response = new XmlResponse(xml);

			// The server echoes 4 on success. Any other code shows a message and leaves the view
			// as it was.
			if (response.getResultCode() == 4) {
				List<RemoteFile> files = response.getFileList();
				populateView(oldPath, path, files);

				if (getFiles)
					for (int i = 0; i < files.size(); i++)
						if (files.get(i).isFolder())
							addFolderNode(files.get(i).getFileName());

				return;
			}

			showStatus("");
			showMessage("");
			

		} catch (IOException ex) {
			showStatus("");
			showMessage(decode("") + ex.getMessage());

		}

	}

	@Override
	public void treeWillCollapse(TreeExpansionEvent treeexpansionevent) throws ExpandVetoException {
	}
	
	/**
	 * Total bytes for a server-to-local run: the sizes of all selected rows plus every gathered
	 * pendingUploads file. Example: rows of 100 and 200 bytes and one pending file of 50 give 350.
	 */
	private long selectedSize() {
		
		long totalSize = 0;		
		int[] rows = fileTable.getSelectedRows();
		
		for (int row = 0; row < rows.length; row++)
			totalSize += fileTable.getSizeAt(rows[row]);
		
		for (int row = 0; row < pendingUploads.size(); row++)
			totalSize += pendingUploads.get(row).getSize();
		
	    return totalSize;
		
	}

	private boolean transferFile(File file, String folder, String path, long offset, StringBuffer errors) {
		
		// Chunked upload through FileUploader with this panel as callback. It returns the
		// uploader's success flag, and problems are appended to errors.
		return new FileUploader().uploadChunks(this, file, folder, path, offset, errors, token);
		
	}

	private void setupRenderer() {
		folderTree.setCellRenderer(
				new IconTreeCellRenderer(session.getUrl().toString() + decode("")));
	}

	/**
	 * Handles a double click. A lone selected folder row is opened by selecting its tree node,
	 * which fires valueChanged and loads it. Anything else starts the transfer dialog through
	 * startUploadThread.
	 */
	private void openSelectedRow(int row, int column) {

		if (fileTable.isFolderRow(row) && fileTable.getSelectedRowCount() == 1) {
			String name = fileTable.getNameAt(row);
			// findNode returns the deepest matching node, so an unknown child name leaves node at
			// its parent instead of null.
			DefaultMutableTreeNode node = findNode(pathField.getText() + "" + name);
			if (node != null)
				folderTree.setSelectionPath(new TreePath(node.getPath()));
		} else {
			startUploadThread();
		}
	}

	/**
	 * Tells the server with command 19 that a batch transfer started or ended, with direction,
	 * error flag and elapsed milliseconds; start calls pass 0. Result 19 is accepted silently, 2
	 * gets its own message, and any other code gets a generic one.
	 */
	private void reportTransfer(boolean starting, boolean uploading, boolean hasError, String folder, String path,
			String name, long time) {

		Map<String, String> params = buildRequestParams(19, showAll);
		params.put(decode(""), folder + decode(""));
		params.put(decode(""), (path == null ? "" : path));
		params.put(decode(""), (name == null ? "" : name));
		params.put(decode(""), (uploading ? decode("") : decode("")));
		params.put(decode(""), (starting ? decode("") : decode("")));
		params.put(decode(""), (hasError ? decode("") : decode("")));
		params.put(decode(""), time + "");

		try {

			HttpClient client = new HttpClient(token);
			String xml = client.fetchTextWithHeadersAndEncoding(session.buildBaseUrl(true), params, "");
			LoggingFW.log(10000, this, xml);
			XmlResponse response = new XmlResponse(xml);
			if (response.getResultCode() == 19) {
				// This was fine
			} else if (response.getResultCode() == 2) {
				showMessage(decode(""));
				showStatus("");
			} else {
				showMessage("");
				showStatus("");

			}

		} catch (IOException ex) {
			showStatus("");

			showMessage(decode("") + ex.getMessage());

		}

	}

	/**
	 * Adds a node for every folder in files, each with one placeholder child so the tree shows an
	 * expand handle. hasDummyChild later recognises that placeholder and triggers the real load.
	 * Entries that are not folders are ignored.
	 */
	private void addTreeNodes(DefaultMutableTreeNode parent, List<RemoteFile> files) {

		int rows = files.size();

		// Make nodes for each folder
		for (int i = 0; i < rows; i++) {

			if (files.get(i).isFolder()) {
				DefaultMutableTreeNode node = new DefaultMutableTreeNode(files.get(i).getFileName());
				node.add(new DefaultMutableTreeNode(""));
				parent.add(node);
			}
		}

	}

	/**
	 * Prepares a server-to-local run on a worker thread. It replaces the progress dialog,
	 * recursively lists the selected folder rows into pendingUploads, and asks the dialog for a
	 * countdown. The second countdown argument is true when any selected name has a valid registry
	 * entry.
	 */
	private void startUploadJob() {
		if (progressDialog != null) {
			progressDialog.dispose();
		}

		progressDialog = new ProgressDialog(SwingUtilities.getWindowAncestor(FileManagerPanel.this), ownerContainer,
				FileManagerPanel.this, true, session == null ? null : session.buildBaseUrl(false));

		boolean notify = false;

		// Cleared first, so files gathered for an earlier run are not copied again.
		pendingUploads.clear();
		int n = fileTable.getSelectedRowCount();
		int[] selectedRows = fileTable.getSelectedRows();

		for (int i = 0; i < selectedRows.length; i++) {
			if (TransferRegistry.getInstance().isEntryValid(fileTable.getNameAt(selectedRows[i]), session.buildBaseUrl(false), false))
				notify = true;
			if (fileTable.isFolderRow(selectedRows[i]))
				listRemote(getSelectedFolder(), pathField.getText(), fileTable.getNameAt(selectedRows[i]));
		}

		// Example: two selected rows, one of them a folder holding three files, give a countdown
		// of 2 + 3 = 5, since the folder row counts itself as well.
		final int count = n;
		final boolean isWithParts = notify;
		Runnable runnable = new Runnable() {
			public void run() {
				progressDialog.showCountdown(count + pendingUploads.size(), isWithParts);
			}
		};
		statusBar.showMessage("");
		if (SwingUtilities.isEventDispatchThread())
			runnable.run();
		else
			SwingUtilities.invokeLater(runnable);

	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}

	/**
	 * Recursively collects every file below folder and filename in the shared root into
	 * pendingUploads. It calls itself for each subfolder with an empty filename. Failures are only
	 * logged, so a folder that cannot be listed adds nothing and the run goes on.
	 */
	private void listRemote(String rootPath, String folder, String filename) {

		HttpClient client = new HttpClient(token);
		Map<String, String> params = buildRequestParams(4, false);
		if (folder.length() > 0 && folder.charAt(0) != '/')
			folder = "" + folder;
		String fullPath = joinPath(folder, filename);

		params.put(decode(""), rootPath + decode(""));
		params.put(decode(""), (fullPath == null ? "" : fullPath));
		params.put(decode(""), "");

		LoggingFW.log(10000, this, decode("") + folder + decode("") + filename + decode(""));

		try {
			String xml = client.fetchTextWithHeadersAndEncoding(session.buildBaseUrl(true), params, "");
			LoggingFW.log(10000, this, xml);
			XmlResponse response = new XmlResponse(xml);

			if (response.getResultCode() == 4) {
				List<RemoteFile> files = response.getFileList();
				for (int i = 0; i < files.size(); i++) {
					// Each child is addressed by its own full path plus name, so below the first
					// level the recursion follows the server's paths rather than the folder
					// argument.
					String fn = joinPath(files.get(i).getFullPath(), files.get(i).getFileName());
					if (files.get(i).isFolder()) {
						LoggingFW.log(10000, this, decode("") + fn);
						listRemote(rootPath, fn, "");
					} else {
						LoggingFW.log(10000, this, decode("") + fn);
						pendingUploads.add(files.get(i));
					}
				}
				return;
			}

		} catch (IOException ex) {
			LoggingFW.log(40000, this, decode("") + ex.getMessage());
		}

	}

	private void disposeDialogAsync() {
		Runnable runnable = new Runnable() {
			public void run() {
				ProgressDialog t = new ProgressDialog(SwingUtilities.getWindowAncestor(FileManagerPanel.this),
						ownerContainer, FileManagerPanel.this, true,
						session == null ? null : session.buildBaseUrl(false));
				t.dispose();
			}
		};

		new Thread(runnable).start();

	}

	/**
	 * Shows text in the status dialog on the event thread. It runs directly when already there and
	 * is queued otherwise, so worker threads can call it.
	 */
	private void showStatus(final String string) {
		Runnable runnable = new Runnable() {
			public void run() {
				statusBar.showMessage(string);
			}
		};

		if (SwingUtilities.isEventDispatchThread())
			runnable.run();
		else
			SwingUtilities.invokeLater(runnable);

	}

	/**
	 * Requires exactly one selected row. It prompts with the current name prefilled, then sends
	 * the old and new names with command 13 and refreshes on success.
	 */
	private void renameSelected() {

		if (fileTable.getSelectedRowCount() == 0) {
			showMessage(decode(""));
			return;
		}

		if (fileTable.getSelectedRowCount() > 1) {
			showMessage(decode(""));
			return;
		}

		int row = fileTable.getSelectedRow();
		String oldName = fileTable.getNameAt(row);
		String name = FileUtils.prompt(ownerContainer, decode(""), oldName);
		Map<String, String> params = new HashMap<String, String>();

		params.put(decode(""), oldName);
		params.put(decode(""), name);

		sendCommand(13, params, true);

	}

	/**
	 * Reports a file action's outcome: status 3 gets one message form, and any other code a form
	 * that adds statusMessage.
	 */
	@Override
	public void onFileAction(File file, int statusCode, String statusMessage) {
		if (statusCode == 3)
			showMessage(
					decode("") + file.getName() + decode(""));
		else 
			showMessage(
					decode("") + file.getName() + decode("") + statusMessage);

	}

	@Override
	public void onComplete() {
		// Setting the flag stops both copy loops at their next check and makes matchesRange return
		// false.
		cancelled = true;
	}

	/**
	 * Runs startUploadJob off the event thread, because that job may list remote folders
	 * recursively.
	 */
	private void startUploadThread() {
		
		Runnable runnable = new Runnable() {
			public void run() {
				startUploadJob();
			}
		};

		statusBar.showMessage(decode(""));
		new Thread(runnable).start();

	}

	/**
	 * Initial load on a new thread, in a required order. Settings load before showDelayedMessage
	 * reads the startup message, and the folder list loads before index 0 is selected. That
	 * selection fires the combo's action listener, which lists the chosen shared root.
	 */
	public void loadAll() {
		Runnable runnable = new Runnable() {
			public void run() {
				setupRenderer();
				preloadIcons();
				loadFolderList();
				loadSettings();
				if (folderCombo.getModel().getSize() > 0)
					folderCombo.setSelectedIndex(0);

				showDelayedMessage();
			}

		};

		showStatus(decode(""));
		new Thread(runnable).start();

	}

	/**
	 * Prompts for a value and sends it with command 12 for the selected rows, refreshing on
	 * success.
	 */
	private void sendPromptedAction() {
		String value = FileUtils.prompt(ownerContainer, decode(""), "");
		Map<String, String> params = new HashMap<String, String>();
		params.put(decode(""), value);
		sendCommand(12, params, true);
	}

	/**
	 * Sends command 9 without refreshing and branches on the result text. One text refreshes, one
	 * shows the server message and then refreshes, and a third, after the user confirms, resends
	 * command 9 with an extra parameter and refreshes on success.
	 */
	private void createFolder() {

		XmlResponse response = sendCommand(9, null, false);
		if (response == null)
			return;
		if (response.getResultText().equalsIgnoreCase(decode(""))) {
			refreshFolder();
		} else if (response.getResultText().equalsIgnoreCase(decode(""))) {
			showMessage(response.getMessage());
			refreshFolder();
		} else if (response.getResultText().equalsIgnoreCase(decode(""))
				&& FileUtils.confirm(ownerContainer, decode(""))) {

			Map<String, String> params = new HashMap<String, String>();
			params.put(decode(""), decode(""));
			sendCommand(9, params, true);

		}
	}

	/**
	 * True only for a node whose sole child carries the placeholder label that addTreeNodes and
	 * resetNode insert. Nodes with no children or with real children count as loaded.
	 */
	private boolean hasDummyChild(MutableTreeNode node) {
		if (node.getChildCount() == 1 && node.getChildAt(0).toString().equals("")) {

			return true;
		}
		return false;
	}

	/**
	 * Turns the tree path into a folder string and requests it only when it differs from
	 * pathField, so selecting the folder already shown does not reload it. A null path with no
	 * tree selection does nothing; otherwise a null path maps to the root listing.
	 */
	private void refreshSelectedPath(TreePath treepath) {

		if (folderTree.getSelectionPath() == null && treepath == null)
			return;

		String path = pathToString(treepath);

		if (!path.equals(pathField.getText())) {
			sendRequest(getSelectedFolder(), path, searchField.getText(), false);
		}
	}

	/**
	 * Copies the selected rows, then each gathered pendingUploads file, from the server into the
	 * local directory remotePath. Folder rows are skipped in the first loop because their contents
	 * are already in pendingUploads. Both loops stop before the next file once cancelled is set.
	 */
	protected void uploadFiles(String remotePath, boolean isContinue) {

		int[] rowList = null;
		if ((rowList = fileTable.getSelectedRows()) == null || rowList.length == 0)
			return;

		boolean errorsFound = false;
		StringBuffer errorMsg = new StringBuffer();

		long totalSize = selectedSize();
		progressModel = new TransferStats();
		progressModel.setTotalSize(totalSize);
		progressModel.setStatus(rowList.length + pendingUploads.size());
		progressDialog.startRefreshing(progressModel);
		String rootFolder = pathField.getText();
		StringBuffer entryList = new StringBuffer();

		long startTime = System.currentTimeMillis();

		// Only batches, meaning several rows or one folder row, are reported to the server. A
		// single file row leaves entryList empty, which also skips the closing report.
		if (rowList.length > 1 || fileTable.isFolderRow(rowList[0])) {

			for (int i = 0; i < rowList.length; i++) {

				if (i == 0)
					entryList.append(fileTable.getNameAt(rowList[i]));
				else
					entryList.append(decode("")).append(fileTable.getNameAt(rowList[i]));

			}

			reportTransfer(true, true, false, getSelectedFolder(), rootFolder, entryList.toString(), 0);

		}

		for (int i = 0; i < rowList.length && !cancelled; i++) {

			if (!fileTable.isFolderRow(rowList[i])) {
				boolean status = transferEntry(remotePath, i, rootFolder, fileTable.getNameAt(rowList[i]),
						fileTable.getSizeAt(rowList[i]), errorMsg, isContinue);
				if (!status)
					errorsFound = true;
			}
		}

		for (int i = 0; i < pendingUploads.size(); i++) {

			if (cancelled)
				break;

			// Each gathered file keeps its position relative to the shown folder. A relative path
			// that resolves outside remotePath is refused and listed as an error.
			File target = new File(remotePath, pendingUploads.get(i).getRelativePath(rootFolder));
			if (!isWithin(new File(remotePath, ""), target)) {
				errorsFound = true;
				errorMsg.append(target.getPath()).append("\r\n");
				continue;
			}
			if (!target.exists())
				target.mkdirs();

			boolean status = transferEntry(target.getAbsolutePath(), i, pendingUploads.get(i).getFullPath(),
					pendingUploads.get(i).getFileName(), pendingUploads.get(i).getSize(), errorMsg, isContinue);
			if (!status) {
				errorsFound = true;
			}

		}

		// Ends the dialog's progress refresh that startRefreshing began.
		progressDialog.requestStop();
		if (errorsFound)
			showMessage(errorMsg.toString());

		if (entryList.length() > 1)
			reportTransfer(false, true, errorsFound, getSelectedFolder(), rootFolder, entryList.toString(),
					System.currentTimeMillis() - startTime);

	}

	/**
	 * Applies a listing on the event thread. It fills the table, selects the first row when there
	 * is one, shows folder in pathField, updates the tree and clears the busy cursor, so worker
	 * threads never touch these components directly.
	 */
	private void populateView(final String folder, final String path, final List<RemoteFile> serverFiles) {
		// Update UI in Swing event thread
		Runnable runnable = new Runnable() {
			public void run() {
				// Fill table of files
				populateTable(serverFiles);
				if (fileTable.getRowCount() >= 1)
					fileTable.setRowSelectionInterval(0, 0);

				pathField.setText(folder);
				fileTable.updateUI();

				// Update tree view
				updateTreeNode(path, serverFiles, folder);

				// Indicate we are done
				showStatus("");

				FileUtils.setBusy(ownerContainer, false);

			}
		};

		if (SwingUtilities.isEventDispatchThread())
			runnable.run();
		else
			SwingUtilities.invokeLater(runnable);

	}

	private void updateTreeNode(String path, List<RemoteFile> serverFiles, String folder) {
		// The first listing of the top level, with an empty folder and an empty tree, rebuilds the
		// whole tree. Later listings fill only a node that still holds its placeholder, so an
		// already loaded node keeps its children.
		if (folder.length() == 0 && (rootNode == null || rootNode.getChildCount() == 0)) {
			rebuildTree(path, serverFiles);
			treeModel.reload();
			return;
		}
		DefaultMutableTreeNode node = findNode(folder);
		if (hasDummyChild(node)) {
			node.removeAllChildren();
			addTreeNodes(node, serverFiles);
			folderTree.updateUI();
		}
	}

	/**
	 * On the event thread, flattens the chosen files and opens the countdown dialog through
	 * startUpload, then clears the busy cursor that fileDropped set.
	 */
	public void refreshAfterUpload() {
		Runnable runnable = new Runnable() {
			public void run() {
				expandFolderSelection();
				startUpload();
				FileUtils.setBusy(ownerContainer, false);
			}
		};

		if (SwingUtilities.isEventDispatchThread())
			runnable.run();
		else
			SwingUtilities.invokeLater(runnable);

	}

	/**
	 * Replaces the root with a node labelled by the shared root and adds one node per top-level
	 * folder. updateTreeNode reloads the model right after.
	 */
	private void rebuildTree(String folder, List<RemoteFile> serverFiles) {
		rootNode = new DefaultMutableTreeNode(FolderItem.of(folder));
		treeModel.setRoot(rootNode);
		addTreeNodes(rootNode, serverFiles);
		
	}

	/**
	 * Wires the toolbar controls. Changing the shared root clears the old tree and lists the new
	 * root's top level, and Enter in the path or search field relists the current path with the
	 * current filter.
	 */
	private JPanel createToolbar() {

		folderCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// Clears previous tree
				if (rootNode != null)
					rootNode.removeAllChildren();
				sendRequest(getSelectedFolder(), "", "", false);
			}
		});

		pathField.addKeyListener(new KeyAdapter() {
			public void keyTyped(KeyEvent ke) {
				if (ke.getKeyChar() == '\n') {
					refreshFolder();
				}
			}
		});

		searchField.addKeyListener(new KeyAdapter() {
			public void keyTyped(KeyEvent ke) {
				if (ke.getKeyChar() == '\n') {
					refreshFolder();
				}
			}
		});

		JPanel topPanel = new JPanel();
		topPanel.add(new JLabel(decode("")));
		topPanel.add(folderCombo);
		topPanel.add(pathField);
		topPanel.add(searchField);
		topPanel.setBorder(new EtchedBorder());
		topPanel.setLayout(flowLayout);

		return topPanel;
	}

	/**
	 * Shows an info dialog over the parent on the event thread, directly or queued, the same way
	 * showStatus does.
	 */
	private void showMessage(final String string) {
		Runnable runnable = new Runnable() {
			public void run() {
				FileUtils.showInfo(FileManagerPanel.this.getParent(), string);
			}
		};

		if (SwingUtilities.isEventDispatchThread())
			runnable.run();
		else
			SwingUtilities.invokeLater(runnable);

	}

	/**
	 * Sends a command for every selected row and returns the response, or null when nothing is
	 * selected, no shared root is chosen or the request fails. Names are joined with a pipe, so
	 * rows a.txt and b.txt go out as a.txt|b.txt. items are merged last and override base keys. On
	 * an echoed code, runCheckStatus refreshes the folder; otherwise the busy cursor is cleared
	 * here.
	 */
	protected XmlResponse sendCommand(int command, Map<String, String> items, boolean runCheckStatus) {

		if (fileTable.getSelectedRowCount() == 0) {
			showMessage(decode(""));
			return null;
		}

		int[] rowList = fileTable.getSelectedRows();
		StringBuffer lst = new StringBuffer();

		for (int i = 0; i < rowList.length;) {
			if (i > 0)
				lst.append('|');
			lst.append(fileTable.getNameAt(rowList[i++]));
		}

		String folder = getSelectedFolder();

		if (folder == null || folder.length() == 0) {
			return null;
		}

		FileUtils.setBusy(ownerContainer, true);
		HttpClient client = new HttpClient(token);
		Map<String, String> params = buildRequestParams(command, false);

		params.put(decode(""), folder + decode(""));
		params.put(decode(""), pathField.getText());
		params.put(decode(""), lst.toString());
		if (items != null) {
			params.putAll(items);
		}

		try {
			String xml = client.fetchTextWithHeadersAndEncoding(session.buildBaseUrl(true), params, "");
			LoggingFW.log(10000, this, xml);
			XmlResponse response = new XmlResponse(xml);
			if (response.getResultCode() == command) {
				if (runCheckStatus) {
					refreshFolder();
				} else {
					FileUtils.setBusy(ownerContainer, false);
				}
				return response;

			}

			showStatus("");
			showMessage("");
			FileUtils.setBusy(ownerContainer, false);
			// A response with another code is still returned after the generic message, so callers
			// can read its text.
			return response;

		} catch (IOException ex) {
			showStatus("");
			showMessage(decode("") + ex.getMessage());
			FileUtils.setBusy(ownerContainer, false);

		}

		return null;

	}

	/**
	 * Returns the node at the end of the path, or null for a null path or for a last component
	 * that is not a DefaultMutableTreeNode.
	 */
	private DefaultMutableTreeNode nodeFromPath(TreePath treepath) {
		if (treepath == null)
			return null;

		Object o = treepath.getLastPathComponent();
		if (o == null)
			return null;
		if (o instanceof DefaultMutableTreeNode)
			return (DefaultMutableTreeNode) o;

		return null;
	}

	/**
	 * FileActionListener callback that uploads f to key under path in folder, starting at offset
	 * 0. It returns the upload's success flag; errors go into a buffer nobody reads.
	 */
	@Override
	public boolean confirmFileAction(File f, String folder, String path, String key) {

		LoggingFW.log(20000, this, decode("") + folder + decode("") + path + decode("") + key);

		if (path != null && path.startsWith(""))
			path = path.substring(1);

		String encodedFolder = session.encodeFolder(folder);
		String actualPath = session.toForwardSlashes(path + "" + key);

		return transferFile(f, encodedFolder, actualPath, 0, new StringBuffer());

	}

	/**
	 * Command 7 without a refresh. One result text shows a fixed message, another shows the
	 * server's message, and any other result stays silent.
	 */
	private void showItemInfo() {

		XmlResponse response = sendCommand(7, null, false);
		if (response == null)
			return;
		if (response.getResultText().equalsIgnoreCase(decode(""))) {
			showMessage(decode(""));
		} else if (response.getResultText().equalsIgnoreCase(decode(""))) {

			showMessage(response.getMessage());

		}

	}

	/**
	 * Same pattern as showItemInfo, with command 8.
	 */
	private void checkStatus() {

		XmlResponse response = sendCommand(8, null, false);
		if (response == null)
			return;
		if (response.getResultText().equalsIgnoreCase(decode(""))) {
			showMessage(decode(""));
		} else if (response.getResultText().equalsIgnoreCase(decode(""))) {

			showMessage(response.getMessage());

		}

	}

	/**
	 * Walks down from the root, matching path tokens against child labels. A token with no
	 * matching child leaves the walk at the current node, and the next token is tried there, so an
	 * unknown path yields its deepest known ancestor. An empty path returns the root at once; a
	 * non-empty path that ends at the root is logged.
	 */
	private DefaultMutableTreeNode findNode(String fullPath) {

		if (fullPath == null || fullPath.length() == 0) {
			return rootNode;
		}

		Tokenizer strtok = new Tokenizer(fullPath, "");
		DefaultMutableTreeNode node = rootNode;
		for (int i = 0; i < strtok.countTokens(); i++) {

			String token = strtok.tokenAt(i);
			if (token.length() == 0)
				continue;

			Enumeration<?> children = node.children();
			while (children.hasMoreElements()) {
				DefaultMutableTreeNode n = (DefaultMutableTreeNode) children.nextElement();
				if (n.toString().equals(token)) {
					node = n;
					break;
				}
			}

		}

		if (node == rootNode) {
			LoggingFW.log(40000, this, decode("") + fullPath);

		}

		return node;

	}

	/**
	 * Does nothing unless downloads are allowed. Otherwise it starts a thread that queries the
	 * clicked item, capturing lastClickTime now so the thread can tell whether another click came
	 * in meanwhile.
	 */
	private void pollStatus(final String documentKey, final boolean lock) {
		if (!session.getSettings().canDownload())
			return;

		final long started = lastClickTime;
		Runnable runnable = new Runnable() {
			public void run() {
				pollStatusLoop(documentKey, lock, started);
			}
		};

		new Thread(runnable).start();

	}

	/**
	 * Runs downloadSelected on a new thread, so the network copy does not block the menu action.
	 */
	protected void downloadInBackground() {

		Runnable runnable = new Runnable() {
			public void run() {
				downloadSelected();
			}
		};

		new Thread(runnable).start();

	}

	/**
	 * Places the tree and the table side by side with the divider at 150 px. It also installs the
	 * mouse handlers for single-click polling, double-click opening and the popup menu.
	 */
	private JPanel createSplitPane() {

		JPanel panel = new JPanel();
		JPanel mainPanel = panel;
		mainPanel.setBorder(new EtchedBorder());

		JScrollPane leftPane = new JScrollPane(folderTree);
		JScrollPane rightPane = new JScrollPane(fileTable);
		JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftPane, rightPane);
		splitPane.setOneTouchExpandable(true);
		splitPane.setDividerLocation(150);
		mainPanel.setLayout(new BorderLayout());
		panel.add(splitPane, decode(""));
 
		// Shade the background of the table
		fileTable.getParent().setBackground(Color.WHITE);

		// Capture clicks on the file table
		fileTable.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent mouseevent) {
				// Recorded before the enabled check, so even a click on a disabled table
				// invalidates any pending poll.
				lastClickTime = System.currentTimeMillis();
				if (!mouseevent.getComponent().isEnabled())
					return;

				if (mouseevent.getButton() == MouseEvent.BUTTON1) {
					Point point = mouseevent.getPoint();
					int row = fileTable.rowAtPoint(point);
					int col = fileTable.columnAtPoint(point);

					if (mouseevent.getClickCount() == 2) {
						// Cancel any polling thread for previous click
						lastClickTime = 0;
						openSelectedRow(row, col);

					} else {
						// Wait for mouse double-click
						activateRow(row, col);

					}
				}
			}
		});

		// On a middle button click or right button click, bring up a
		// popup menu to perform an action on a selected item
		rightPane.addMouseListener(new MouseAdapter() {
			// Buttons 2 and 3 on the scroll pane's own area, such as the space below the rows,
			// also open the menu. The table itself gets the menu through setComponentPopupMenu.
			public void mouseClicked(MouseEvent mouseevent) {
				if (mouseevent.getButton() == MouseEvent.BUTTON2 || mouseevent.getButton() == MouseEvent.BUTTON3) {
					popupMenu.show(mouseevent.getComponent(), mouseevent.getX(), mouseevent.getY());
				}

			}
		});

		return panel;
	}

	/**
	 * Builds the folder string from the tree path. It skips the root at index 0 and puts the
	 * separator literal before each deeper label, so a root-only path gives an empty string.
	 */
	private String pathToString(TreePath treepath) {
		if (treepath == null)
			return "";

		Object ao[] = treepath.getPath();
		if (ao.length == 0)
			return "";

		StringBuffer buff = new StringBuffer();
		for (int i = 1; i < ao.length; i++)
			buff.append("").append(ao[i].toString());

		return buff.toString();
	}

	/**
	 * Searches the lower-cased text for two markers and returns the original-case text between
	 * them. If either marker is missing or sits at index 0, the whole text comes back.
	 */
	private String extractFileName(String text) {

		String original = text;
		text = text.toLowerCase();
		int i = text.indexOf(decode(""));
		int j = text.indexOf(decode(""));
		if (i > 0 && j > 0)
			return original.substring(i + decode("").length(), j);
		else
			return original;
	}

	/**
	 * Copies the selected file into FileWatcher's cache directory, then passes the local file to
	 * watchFile together with its remote folder, path and name.
	 */
	private void downloadSelected() {

		String folder = getSelectedFolder();
		String path = pathField.getText();
		final String name = fileTable.getNameAt(fileTable.getSelectedRow());
		File localDir = FileWatcher.getInstance(this).getCacheDir();
		File targetFile = new File(localDir, name);

		HttpClient client = new HttpClient(token);
		final String documentURL = session.buildUrlWithPaths(folder, path, name);

		try {

			// A name such as ../x resolves outside localDir. isWithin rejects it, and the
			// IOException branch shows an error instead.
			if (!isWithin(localDir, targetFile))
				throw new IOException(targetFile.getPath());

			statusBar.showMessage(decode(""));
			if (!client.downloadFileWithProgress(targetFile, documentURL, this))
				LoggingFW.log(40000, this, decode("") + name + decode("") + targetFile.getAbsolutePath());
			
			FileWatcher.getInstance(this).watchFile(targetFile, folder, path, name);

			statusBar.showMessage("");
			
		} catch (IOException ex) {
			LoggingFW.log(40000, this, ex.getMessage());
			showMessage(decode(""));
		}

	}

	/**
	 * Queries the selected file with command 17, reads a key from a successful reply and shows it
	 * in a prompt dialog. If the user picks something, extractFileName narrows the text and it is
	 * sent back with the same parameters plus two more. The reply to that second call is not
	 * inspected.
	 */
	protected void openProperties() {

		String folder = getSelectedFolder();
		if (folder == null || folder.length() == 0) { // this folder is required
			return;
		}

		HttpClient client = new HttpClient(token);
		Map<String, String> params = buildRequestParams(17, false);
		String fileName = fileTable.getNameAt(fileTable.getSelectedRow());
		String fullPath = pathField.getText() + "" + fileName;
		params.put(decode(""), folder + decode(""));
		params.put(decode(""), (fullPath == null ? "" : fullPath));
		params.put(decode(""), (""));

		try {

			String xml = client.fetchTextWithHeadersAndEncoding(session.buildBaseUrl(true), params, "");
			XmlResponse response = new XmlResponse(xml);
			// Stays empty when the reply is not a success; the prompt is shown either way.
			String documentKey = "";

			if (response.getResultCode() == 17 && response.getResultText().equalsIgnoreCase(decode(""))) {

				documentKey = response.getTextOf(decode(""));
			}

			infoDialog = new MessageDialog2(SwingUtilities.getWindowAncestor(FileManagerPanel.this), false, 0);
			String selection = infoDialog.showPrompt(documentKey);

			if (selection == null) {
				return;
			}

			params.put(decode(""), extractFileName(selection));
			params.put(decode(""), decode(""));
			client.fetchTextWithHeadersAndEncoding(session.buildBaseUrl(true), params, "");

		} catch (IOException ex) {
			showStatus("");
			showMessage(decode("") + ex.getMessage());
		}

	}

	/**
	 * Called from setup after session is set, which buildPopupMenu needs for its icon URLs. The
	 * toolbar and split pane are created first, so applyFieldSizes and the popup menu find their
	 * controls in place.
	 */
	private void initLayout() {

		setLayout(new BorderLayout());
		flowLayout.setAlignment(FlowLayout.LEFT);

		JPanel top = createToolbar();
		JPanel center = createSplitPane();
		applyFieldSizes();
		add(top, decode(""));
		add(center, decode(""));

		buildPopupMenu();

		disposeDialogAsync();

	}

	/**
	 * Opens the settings dialog prefilled with the edit or copy note. Editing is refused up front
	 * when no row is selected. The entered values go out with command 10 through sendCommand,
	 * which adds its own base parameters and then these, so these keys win.
	 */
	private void updateSettings(boolean isCopy) {

		if (fileTable.getSelectedRowCount() == 0 && !isCopy) {
			showMessage(decode(""));
			return;
		}

		SettingsDialog modal = new SettingsDialog(SwingUtilities.getWindowAncestor(this), ownerContainer, isCopy);
		// Let's prefill with original note
		if (isCopy)
			modal.setNote(session.getSettings().getNoteForCopy());
		else
			modal.setNote(session.getSettings().getNoteForEdit());

		ServerSettings serverSettings = modal.createSettings();

		if (serverSettings == null) { // Cancel was pressed
			return;
		}

		String folder = getSelectedFolder();
		if (folder == null || folder.length() == 0) { // this folder is required
			return;
		}

		FileUtils.setBusy(ownerContainer, true);

		Map<String, String> params = buildRequestParams(10, false);
		params.put(decode(""), folder + decode(""));
		params.put(decode(""), pathField.getText());
		params.put(decode(""), serverSettings.getDomain());
		params.put(decode(""), serverSettings.getPath());
		params.put(decode(""), serverSettings.getToken());
		params.put(decode(""), serverSettings.getProtocol());
		params.put(decode(""), serverSettings.getPassword());
		params.put(decode(""), serverSettings.getPort() + "");
		params.put(decode(""), serverSettings.isConnected() + "");
		params.put(decode(""), isCopy + "");
		params.put(decode(""), serverSettings.isSecure() + "");
		params.put("", serverSettings.getDomain());

		XmlResponse response = sendCommand(10, params, false);
		if (response == null)
			return;

		// On success the result text is searched with a pattern. A match is offered to the user
		// and opened in the browser if they accept; otherwise the whole text is shown as a notice.
		if (response.getResultCode() == 10) {
		
			String text = response.getResultText();
			String proxyUrl = RegexUtils.firstMatch( text, decode(""));
			if (proxyUrl != null && proxyUrl.length() > 0) {
				LoggingFW.log(20000, this, proxyUrl);
				String buttons[] = { decode(""), decode("") };
				String msg = decode("") + text + decode("");
				if (FileUtils.askOption(this, decode(""), msg, buttons))
					FileUtils.openInBrowser(proxyUrl);

			} else {
				notifyParent(decode("")
						+ text + decode(""));
			}

		} else {
			showStatus("");
			showMessage("");
		}

	}

	/**
	 * Downloads one remote entry into localPath and refuses names that resolve outside it. When
	 * resuming is asked, the registry allows it and a partial local file exists, the file's length
	 * is appended to the document key and counted as done. Example: a 4000-byte partial file
	 * starts progress at 4000. The temp registry entry is removed only on success. Any exception
	 * is logged, added to errorMsg, and returns false.
	 */
	private boolean transferEntry(String localPath, int index, String remotePath, String entryName, long entrySize,
			StringBuffer errorMsg, boolean isContinue) {
		
		File file = new File(localPath, entryName);
		HttpClient client = new HttpClient(token);

		try {

			if (!isWithin(new File(localPath, ""), file))
				throw new IOException(file.getPath());

			boolean isConfidential = false;
			progressModel.reset(index + 1, entryName, entrySize);
			isConfidential = TransferRegistry.getInstance().saveTempEntry(file.getName(), session.buildBaseUrl(false));

			boolean isContinued = false;
			String documentKey = session.buildUrlWithPaths(getSelectedFolder(), remotePath, entryName);
			boolean isFree = !isConfidential;
			if (isContinue && isFree && file.exists()) {
				documentKey += decode("") + file.length();
				progressModel.addBytes(file.length());
				progressModel.setStartOffset(file.length());
				isContinued = true;
			}

			LoggingFW.log(10000, this,
					decode("") + file.getAbsolutePath() + decode("") + documentKey);

			if (!client.downloadFileFollowingRedirects(file, documentKey, this, isContinued)) {
				LoggingFW.log(40000, this,
						decode("") + entryName + decode("") + file.getAbsolutePath());
				return false;
			} else {
				TransferRegistry.getInstance().deleteTempEntry(file.getName());
			}
			
			return true;

		} catch (Exception ex) {
			showStatus("");
			LoggingFW.log(40000, this,
					decode("") + localPath + decode("") + ex.getMessage());
			errorMsg.append(
					decode("") + file.getName() + decode("") + ex.getMessage() + "\r\n");
			return false;

		}

	}

	/**
	 * Asks the server with command 15 for the size of filename under remotePath. It returns that
	 * size when positive and 0 on any failure, wrong code, empty list or non-positive size, so
	 * callers then start from the beginning.
	 */
	private long fetchSize(String folder, String remotePath, String filename) {
		HttpClient client = new HttpClient(token);
		Map<String, String> params = buildRequestParams(15, false);
		String path = remotePath;
		if (path == null || !path.startsWith(""))
			path = "";

		path = path + filename;

		params.put(decode(""), folder + decode(""));
		params.put(decode(""), (path == null ? "" : path));
		try {

			String xml = client.fetchTextWithHeadersAndEncoding(session.buildBaseUrl(true), params, "");
			LoggingFW.log(10000, this, xml);
			XmlResponse response = new XmlResponse(xml);
			if (response.getResultCode() != 15)
				return 0;

			List<RemoteFile> list = response.getFileList();
			if (list.size() < 1)
				return 0;

			long size = list.get(0).getSize();
			if (size > 0)
				return size;

		} catch (IOException ex) {
			return 0;

		}

		return 0;

	}

	/**
	 * Lets the user pick files and records them, with the first file's parent as localRoot, then
	 * continues in refreshAfterUpload. Cancelling the chooser changes nothing.
	 */
	protected void chooseUploadFiles() {

		File list[];
		if ((list = FileUtils.chooseFiles(ownerContainer, null, null, 3)) == null)
			return;

		selectedFiles = new ArrayList<File>();
		for (int i = 0; i < list.length; i++) {
			if (i == 0)
				localRoot = list[i].getParentFile();
			selectedFiles.add(list[i]);
		}

		Runnable r = new Runnable() {
			public void run() {
				refreshAfterUpload();
			}
		};
		new Thread(r).start();
	}

	/**
	 * Copies the paths, permission flags and startup message from the command 16 reply into the
	 * session settings. A wrong code or an I/O error leaves the settings as they were.
	 */
	private void loadSettings() {

		HttpClient client = new HttpClient(token);
		Map<String, String> params = buildRequestParams(16, false);

		try {

			String xml = client.fetchTextWithHeadersAndEncoding(session.buildBaseUrl(true), params, "");
			LoggingFW.log(10000, this, xml);
			XmlResponse response = new XmlResponse(xml);
			if (response.getResultCode() != 16)
				return;

			session.getSettings().setDownloadPath(response.getTextOf(decode("")));
			session.getSettings().setUploadPath(response.getTextOf(decode("")));
			session.getSettings().setDownloadAllowed(response.getTextOf(decode("")).equals(decode("")));
			session.getSettings().setUploadAllowed(response.getTextOf("").equals(decode("")));
			session.getSettings().setShareAllowed(response.getTextOf(decode("")).equalsIgnoreCase(decode("")));
			session.getSettings().setStartupMessage(response.getTextOf(decode("")));

		} catch (IOException ex) {
			return;
		}

	}

	/**
	 * Refuses the whole batch if isNameChecked reports any chosen name, and shows that file.
	 * Otherwise it opens a new countdown dialog for the chosen files, flagged when any of them has
	 * a valid registry entry.
	 */
	private void startUpload() {

		boolean failed = false;
		for (File file : selectedFiles) {
			if (fileTable.isNameChecked(file.getName())) {
				showMessage(file + decode(""));
				return;
			}
		}

		for (int i = 0; i < selectedFiles.size(); i++) {
			if (TransferRegistry.getInstance().isEntryValid(selectedFiles.get(i).getName(), session.buildBaseUrl(false), true)) {
				failed = true;
				break;
			}
		}

		progressDialog = new ProgressDialog(SwingUtilities.getWindowAncestor(this), ownerContainer, this, false,
				session == null ? null : session.buildBaseUrl(false));
		progressDialog.setPath(pathField.getText());
		progressDialog.showCountdown(selectedFiles.size(), failed);

	}

	/**
	 * ProgressListener callback for server-to-local runs. msg serves as the local target directory
	 * for uploadFiles, which runs on a new thread after cancelled is reset.
	 */
	@Override
	public void onStatus(String msg, boolean isContinue) {

		Runnable runnable = new Runnable() {
			public void run() {
				uploadFiles(msg, isContinue);
				progressDialog.setVisible(false);
			}
		};

		cancelled = false;
		new Thread(runnable).start();

	}

	/**
	 * Rebuilds the table from a listing and pads it to at least 30 rows. Example: 12 entries leave
	 * rows at 18, so 18 empty rows follow; 40 entries drive it to -10 and add none. A null list
	 * leaves the table empty and unpadded.
	 */
	private void populateTable(List<RemoteFile> serverFiles) {

		int rows = 30;

		fileTable.clearRows();

		if (serverFiles == null) // It could be folder was empty
			return;

		int i;
		for (i = 0; i < serverFiles.size(); i++) {

			RemoteFile remote = serverFiles.get(i);
			String size = remote.isFolder() ? decode("") : FileUtils.formatSize(remote.getSize());
			fileTable.addRow();
			fileTable.setValueAt(
					new FileEntry(
							remote.getLastModified(),
							remote.getFileName(), 
							remote.getFlags()), i, 0);
			fileTable.setValueAt(remote.getDisplayName(), i, 2);
			fileTable.setValueAt(size, i, 1);
			fileTable.setValueAt(remote.getType(), i, 3);
			
			try {
				URL url = new URL(session.getUrl().toString() + remote.getLastModified());
				IconCache.getInstance().cacheIcon(url);
			} catch (MalformedURLException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
			}

			rows--;
		}

		for (i = 0; i < rows; i++) {
			fileTable.addRow();
		}

	}

	/**
	 * Replaces each chosen directory with the entries FileUtils.listFiles returns for it. Both
	 * files and directories are kept, so uploadLocalFiles can create empty ones remotely; entries
	 * that are neither are dropped.
	 */
	private void expandFolderSelection() {

		List<File> expandedList = new ArrayList<File>();
		for (int i = 0; i < selectedFiles.size(); i++) {
			if (selectedFiles.get(i).isFile())
				expandedList.add(selectedFiles.get(i));
			else if (selectedFiles.get(i).isDirectory()) {
				Collection<?> list = FileUtils.listFiles(selectedFiles.get(i), (Collection<?>) null);
				for (Object name : list) {
					File file = new File((String) name);
					if (file.isFile())
						expandedList.add(file);
					else if (file.isDirectory())
						expandedList.add(file);
				}
			}
		}

		selectedFiles = expandedList; // Update with flatenned

	}

	/**
	 * Prompts for a new name, prefilled from the first selected row, and sends it with command 5.
	 * A cancelled prompt sends nothing.
	 */
	private void copySelected() {
		String oldName = fileTable.getNameAt(fileTable.getSelectedRow());
		String name = FileUtils.prompt(ownerContainer, decode(""), oldName + decode(""));
		if (name == null)
			return;

		Map<String, String> params = new HashMap<String, String>();

		params.put(decode(""), name);

		sendCommand(5, params, true);

	}

	/**
	 * Sends each entry of selectedFiles to the current remote path. Files go through uploadEntry
	 * and empty directories through createRemoteFolder; non-empty directories are skipped because
	 * their files are listed on their own. A failing entry shows a message and the loop moves on.
	 * Afterwards the folder is refreshed, the busy cursor cleared, errors shown and a closing
	 * report sent.
	 */
	protected void uploadLocalFiles(boolean isContinue) {

		FileUtils.setBusy(ownerContainer, true);
		long totalSize = 0;
		StringBuffer entryList = new StringBuffer();
		long startTime = System.currentTimeMillis();

		for (int i = 0; i < selectedFiles.size(); i++) {
			totalSize += selectedFiles.get(i).length();
			if (i == 0)
				entryList.append(selectedFiles.get(i).getName());
			else
				entryList.append(decode("")).append(selectedFiles.get(i).getName());
		}

		progressModel = new TransferStats();
		progressModel.setTotalSize(totalSize);
		progressModel.setStatus(selectedFiles.size());

		String remotePath = pathField.getText();
		if (remotePath != null && remotePath.startsWith(""))
			remotePath = remotePath.substring(1);

		if (entryList.length() > 0)
			reportTransfer(true, false, false, getSelectedFolder(), remotePath, entryList.toString(), 0);

		progressDialog.startRefreshing(progressModel);
		StringBuffer errorMsg = new StringBuffer();

		// Indexes handed to uploadEntry are 1-based for the progress display.
		for (int i = 0; i < selectedFiles.size() && !cancelled; i++) {
			try {
				File file = selectedFiles.get(i);
				if (file.isFile())
					uploadEntry(remotePath, file, i + 1, isContinue, errorMsg);
				else if (file.isDirectory() && file.listFiles() != null && file.listFiles().length == 0)
					createRemoteFolder(remotePath, file);
			} catch (Exception ex) {
				showStatus("");
				showMessage(decode("") + ex.getMessage());
			}
		}

		progressDialog.requestStop();
		refreshFolder();
		FileUtils.setBusy(ownerContainer, false);

		if (errorMsg.length() > 0)
			showMessage(decode("") + errorMsg.toString());

		if (entryList.length() > 0)
			reportTransfer(false, false, errorMsg.length() > 0, getSelectedFolder(), remotePath,
					entryList.toString(), System.currentTimeMillis() - startTime);

	}

	// Creates an empty local folder on the server
	private void createRemoteFolder(String remotePath, File folder) {

		String rootFolder = getSelectedFolder();
		int rootLength = localRoot.getAbsolutePath().length();
		// Example: localRoot /home/u/docs and folder /home/u/docs/empty give the remote name empty
		// under remotePath.
		String name = folder.getAbsolutePath().substring(rootLength + 1);

		if (remotePath != null && remotePath.startsWith(""))
			remotePath = remotePath.substring(1);

		String address = session.buildBaseUrl(true);
		remotePath = session.toForwardSlashes(remotePath + "" + name);
		new FileUploader().uploadFile(folder, address, rootFolder, remotePath, token);

	}

	/**
	 * Chunk callback that counts bytes toward progress. It returns true unconditionally, so it
	 * never stops a transfer by itself.
	 */
	@Override
	public boolean check(File file, long offset, long bytes, int chunk, boolean last) {
		progressModel.addBytes(bytes);
		return true;
	}

	/**
	 * Does nothing for a blank message. Otherwise it waits three seconds on its own thread and
	 * then shows the startup message in a dialog.
	 */
	private void showDelayedMessage() {

		final String message = session.getSettings().getStartupMessage();
		if (message != null && message.trim().length() != 0) {
			Runnable runnable = new Runnable() {
				public void run() {
					FileUtils.sleep(3000);
					new MessageDialog2(SwingUtilities.getWindowAncestor(FileManagerPanel.this), true, 5000)
							.showMessage(message);
				}
			};
			new Thread(runnable).start();
		}

	}

	/**
	 * Caches the icon at the session URL plus icon and, for a non-null item, sets the cached image
	 * on it. Any failure is logged and leaves the item without an icon.
	 */
	private void setMenuIconFromUrl(JMenuItem item, String icon) {
		try {
			String address = session.getUrl().toString() + icon;
			URL url = new URL(address);
			IconCache.getInstance().cacheIcon(url);
			if (item == null)
				return;

			item.setIcon(IconCache.getInstance().getIcon("" + icon));
		} catch (Exception e) {
			LoggingFW.log(30000, this, decode("") + icon + decode(""));
		}
	}

	/**
	 * Sends command 21 when setPrivate is true and 22 otherwise, with no extra parameters, and
	 * refreshes on success.
	 */
	protected void sendToggleCommand(boolean setPrivate) {
		if (fileTable.getSelectedRowCount() == 0) {
			showMessage(decode(""));
		}

		Map<String, String> params = new HashMap<String, String>();

		if (setPrivate) {
			sendCommand(21, params, true);
		} else {
			sendCommand(22, params, true);
		}
	}

	/**
	 * Asks the server with command 17, with the lock flag, about documentKey. On one result text
	 * it waits a second and shows the reply only if lastClickTime still equals mark, so a later
	 * click, a double click or an opened popup suppresses it. Any other success text updates an
	 * existing info dialog instead.
	 */
	private void pollStatusLoop(String documentKey, boolean lock, long mark) {

		String folder = getSelectedFolder();
		if (folder == null || folder.length() == 0) // this folder is required
			return;

		HttpClient client = new HttpClient(token);
		Map<String, String> params = buildRequestParams(17, false);
		params.put(decode(""), folder + decode(""));
		params.put(decode(""), (documentKey == null ? "" : documentKey));
		params.put(decode(""), lock + "");

		try {

			String xml = client.fetchTextWithHeadersAndEncoding(session.buildBaseUrl(true), params, "");
			LoggingFW.log(10000, this, xml);
			XmlResponse response = new XmlResponse(xml);

			if (response.getResultCode() == 17) {

				if (response.getResultText().equalsIgnoreCase(decode(""))) {
					FileUtils.sleep(1000);

					// Did the user click elsewhere?
					if (mark != lastClickTime)
						return;

					infoDialog = new MessageDialog2(SwingUtilities.getWindowAncestor(FileManagerPanel.this), true, 0);
					infoDialog.showMessage(response.getTextOf(decode("")));
				} else {
					if (infoDialog != null)
						infoDialog.showMessage("");
				}

				return;

			} else {
				showStatus("");
				showMessage("");
			}

		} catch (IOException ex) {
			showStatus("");
			showMessage(decode("") + ex.getMessage());

		}

	}

	/**
	 * Adds a folder node with a placeholder under the selected tree node, unless a child with that
	 * label already exists. With no selection it does nothing.
	 */
	private void addFolderNode(String name) {

		List<RemoteFile> list = new ArrayList<>();
		RemoteFile rf = new RemoteFile();
		rf.setFolder(true);
		rf.setFileName(name);
		list.add(rf);

		DefaultMutableTreeNode node = nodeFromPath(folderTree.getSelectionPath());
		if (node != null) {

			Enumeration<?> children = node.children();
			while (children.hasMoreElements()) {
				DefaultMutableTreeNode n = (DefaultMutableTreeNode) children.nextElement();
				if (n.toString().equals(name))
					return;
			}
			addTreeNodes(node, list);

		}

	}

	/**
	 * Returns the node for the shown path to its unloaded state and reselects it. Clearing the
	 * selection first makes the reselection a real change, so valueChanged fires and reloads the
	 * node.
	 */
	private void resetNode() {

		DefaultMutableTreeNode node = findNode(pathField.getText());

		if (node != null) {
			node.removeAllChildren();
			node.add(new DefaultMutableTreeNode(""));
			folderTree.setSelectionPath(null);
			folderTree.setSelectionPath(new TreePath(node.getPath()));

		}

	}

	/**
	 * Fills folderItems with the shared roots from command 3. The vector is cleared first, so a
	 * failed request leaves the combo empty. With showAll set, token is replaced by the cookie
	 * this request received.
	 */
	private void loadFolderList() {

		folderItems.clear();

		HttpClient client = new HttpClient(token);
		Map<String, String> params = buildRequestParams(3, showAll);

		try {

			String xml = client.fetchTextWithHeadersAndEncoding(session.buildBaseUrl(true), params, "");
			if (showAll)
				token = client.getCookie();

			LoggingFW.log(10000, this, xml);
			XmlResponse response = new XmlResponse(xml);
			if (response.getResultCode() == 3) {
				folderItems.addAll(response.getSharedItems());
				return;
			} else {

				if (response.getResultCode() == 2) {
					showMessage(decode(""));
					showStatus("");
				} else {
					showMessage("");
					showStatus("");
				}
			}

		} catch (IOException ex) {
			showStatus("");
			showMessage(decode("") + ex.getMessage());

		}
	}

	/**
	 * Creates the models and controls but no layout, which setup builds later. The tree model
	 * starts with a null root until the first listing.
	 */
	public FileManagerPanel(Container container, boolean isAll) {
		folderItems = new Vector<>();
		folderCombo = new JComboBox<>(folderItems);
		showAll = false;
		pathField = new JTextField(""); // current path
		searchField = new JTextField(""); // search terms
		rootNode = null; // Tree root
		treeModel = new DefaultTreeModel(rootNode);
		folderTree = new FileDropTree(treeModel, this); // Folder tree
		fileTable = new FileTableModel(this); // List of files in current path
		progressModel = new TransferStats();
		localRoot = null;
		selectedFiles = new ArrayList<File>();
		pendingUploads = new ArrayList<RemoteFile>();

		ownerContainer = container;
		showAll = isAll;
		statusBar = new MessageDialog(SwingUtilities.getWindowAncestor(FileManagerPanel.this));
	}

	/**
	 * Shows a notice over the parent on the event thread, directly or queued.
	 */
	private void notifyParent(final String string) {
		Runnable runnable = new Runnable() {
			public void run() {
				FileUtils.showNotice(FileManagerPanel.this.getParent(), string);
			}
		};

		if (SwingUtilities.isEventDispatchThread())
			runnable.run();
		else
			SwingUtilities.invokeLater(runnable);

	}

	/**
	 * Runs refreshSelectedPath on a new thread, so its listing request does not block the event
	 * thread during selection or expansion.
	 */
	private void loadNodeAsync(final TreePath path) {
		Runnable runnable = new Runnable() {
			public void run() {
				refreshSelectedPath(path);
			}
		};

		new Thread(runnable).start();

	}

	/**
	 * Stores the session, takes its token when asked, builds the layout and registers this panel
	 * for tree expansion and selection events. The tree allows only one selected folder at a time.
	 */
	public void setup(LicenseChecker session, boolean refreshToken) {
		// Receive the session object and build the UI
		this.session = session;

		if (refreshToken) {
			this.token = session.getToken();
		}

		initLayout();
		fileTable.setShowVerticalLines(true);
		fileTable.setShowHorizontalLines(false);
		fileTable.setGridColor(new Color(0xf0, 0xf0, 0xf0));

		// Limit to single selection
		folderTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		folderTree.setShowsRootHandles(true);
		folderTree.addTreeWillExpandListener(this);
		folderTree.addTreeSelectionListener(this);

	}

	/**
	 * Base parameters for a command number come from FileUploader.buildParams with the session;
	 * callers then add their own keys.
	 */
	private Map<String, String> buildRequestParams(int numberOfItems, boolean internal) {
		return new FileUploader().buildParams(numberOfItems, internal, session);
	}

	@SuppressWarnings("unused")
	private void setMenuIconFromResource(JMenuItem item, String icon) {
		try {
			URL myURL = getClass().getClassLoader().getResource(icon);
			item.setIcon(new ImageIcon(myURL));
		} catch (Exception e) {
			LoggingFW.log(30000, this, decode("") + icon + decode(""));
		}
	}

	/**
	 * Requires exactly one selected row. It sends command 6 with that name in the current path,
	 * using its own request, and refreshes on success.
	 */
	protected void sendSelectedItem() {
		if (fileTable.getSelectedRowCount() != 1) {
			showMessage(decode(""));
			return;
		}

		int row = fileTable.getSelectedRow();
		String lst = fileTable.getNameAt(row);

		String folder = getSelectedFolder();
		if (folder == null || folder.length() == 0) { // folder is required
			return;
		}

		FileUtils.setBusy(ownerContainer, true);
		HttpClient client = new HttpClient(token);
		Map<String, String> params = buildRequestParams(6, false);

		params.put(decode(""), folder + decode(""));
		params.put(decode(""), pathField.getText());
		params.put(decode(""), lst.toString());

		try {
			String xml = client.fetchTextWithHeadersAndEncoding(session.buildBaseUrl(true), params, "");
			LoggingFW.log(10000, this, xml);
			XmlResponse response = new XmlResponse(xml);

			if (response.getResultCode() == 6) {
				refreshFolder();
				return;
			}

			showStatus("");
			showMessage("");

		} catch (IOException ex) {
			showStatus("");
			showMessage(decode("") + ex.getMessage());

		}

		return;
	}


	/**
	 * Compares canonical paths, so dot segments and links resolved by getCanonicalPath count. The
	 * separator is added before the prefix test, so base /a/b accepts /a/b/c but rejects /a/bc.
	 * Any I/O error counts as outside.
	 */
	private static boolean isWithin(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			if (filePath.equals(basePath))
				return true;
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return filePath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Relists the shown path with the current filter and lets newly listed folders appear in the
	 * tree.
	 */
	private void refreshFolder() {
		String oldpath = pathField.getText();
		sendRequest(getSelectedFolder(), oldpath, searchField.getText(), true);
	}

	/**
	 * Joins two path parts with a single separator, treating null parts as empty.
	 */
	private String joinPath(String a, String b) {

		if (a == null)
			a = "";
		if (b == null)
			b = "";

		if (a.length() > 0 && a.charAt(0) != '/')
			a = "" + a;

		if (b.startsWith(""))
			b = b.substring(1);

		if (a.endsWith("") || b.startsWith(""))
			return a + b;
		else
			return a + "" + b;
	}
	

	/**
	 * Collects dropped files into a batch. A queue of 1 starts a new batch, resets localRoot to
	 * that file's parent and sets the busy cursor. When index equals queue, the batch goes to
	 * refreshAfterUpload on a new thread.
	 */
	@Override
	public void fileDropped(Object folder, File file, int index, int queue) {

		if (queue == 1) { // Very first indication that a drag has occurred
			selectedFiles = new ArrayList<File>();
			localRoot = file.getParentFile();
			FileUtils.setBusy(ownerContainer, true);
		}

		selectedFiles.add(file);
		if (index == queue) {
			Runnable r = new Runnable() {
				public void run() {
					refreshAfterUpload();
				}
			};
			new Thread(r).start();
		}

	}

	/**
	 * Returns the chosen shared root's name, or an empty string when nothing is selected; callers
	 * stop on empty.
	 */
	private String getSelectedFolder() {
		int i = folderCombo.getSelectedIndex();
		if (i < 0) {
			LoggingFW.log(40000, this,
					decode(""));
			return "";
		}

		if (folderCombo.getItemAt(i) instanceof FolderItem) {
			return folderCombo.getItemAt(i).getName();
		}
		return folderCombo.getItemAt(i).toString();
	}

	/**
	 * Adjusts the items before the menu shows. With other than one selected row, renameItem is
	 * disabled and the rest keep their earlier state. The toggle follows the row flags: 0 or bit 1
	 * shows it, bit 2 without bit 1 hides it, so flags 3 shows it, and other values leave it
	 * unchanged. lastClickTime is reset so a pending poll cannot pop up over the menu.
	 */
	protected void updatePopupState(PopupMenuEvent e) {
		
		renameItem.setEnabled(true);
		newMenu.setEnabled(session.getSettings().canCreateFolder());

		if (fileTable.getSelectedRowCount() != 1) {
			renameItem.setEnabled(false);
			return;
		}

		final int row = fileTable.getSelectedRow();
		renameItem.setEnabled(!fileTable.isFolderRow(row));
		
		openItem.setEnabled(session.getSettings().canDownload());
		
		if(!session.getSettings().isShareAllowed()) {
			toggleItem.setVisible(false);
		}
		else {
			int flags = fileTable.getRowFlags(row);
			if (flags == 0) {
				toggleItem.setText("");
				toggleItem.setVisible(true);
			}
			else if ((flags & 1) == 1) {
				toggleItem.setText("");
				toggleItem.setVisible(true);
			}
			else if ((flags & 2) == 2) {
				toggleItem.setText("");
				toggleItem.setVisible(false);
			}

		}

		lastClickTime = 0;

	}
	
	/**
	 * A single click with exactly one selected row starts a status poll for the shown path plus
	 * the row name, with the lock flag set.
	 */
	private void activateRow(int row, int col) {

		if (fileTable.getSelectedRowCount() == 1) {
			String fileName = fileTable.getNameAt(row);
			final String documentKey = pathField.getText() + "" + fileName;

			pollStatus(documentKey, true);

		}

	}

	/**
	 * Every tree selection change, including a change to no selection, loads the new folder in the
	 * background.
	 */
	@Override
	public void valueChanged(TreeSelectionEvent treeselectionevent) {
		loadNodeAsync(treeselectionevent.getNewLeadSelectionPath());
	}
	
}
