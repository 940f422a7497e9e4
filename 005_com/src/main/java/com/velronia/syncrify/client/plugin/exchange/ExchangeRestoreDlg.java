/*
 * Shows a modal dialog that lists restorable Exchange files as checkboxes and turns the user's
 * choice into a file filter on the plugin. doModal stores the profile and plugin, builds the
 * controls, and fills the list from the plugin's local folder and the server's file list. It then
 * blocks in setVisible until the dialog is hidden. The button handlers record the outcome in
 * modalResult, and doModal reads it afterwards. The fileNames vector backs the list and is shared
 * by filling, sorting, toggling and filter building.
 */
package com.velronia.syncrify.client.plugin.exchange;

import com.velronia.commons.gui.list.CheckBoxList;
import com.velronia.commons.util.PatternFileFilter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.BackupExecutor;
import com.velronia.syncrify.client.BackupProfile;
import com.velronia.syncrify.client.ConfigBase;
import com.velronia.syncrify.client.Messages;
import com.velronia.syncrify.client.plugin.BackupPlugin;
import com.velronia.syncrify.client.plugin.RestoreSelection;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.SoftBevelBorder;

import unnamed.StringDecoder;

public class ExchangeRestoreDlg extends JDialog {
	
	
	/**
	 * Passed to SoftBevelBorder as its bevel type; 1 equals BevelBorder.LOWERED, which gives
	 * loweredBorder its sunken look.
	 */
	protected static final int THREED_BORDER		= 1;
	protected static final int TITLED_BORDER		= 2;
		
	protected static final int DLG_WIDTH		= 350;
	protected static final int DLG_HEIGHT 		= 300;	
	protected static final int HEIGHT_PADDING 	= 110;

	protected JPanel mainPanel = new JPanel();
	protected JList<JCheckBox> fileList;
	/**
	 * Holds one checkbox per file name. A checkbox's text is the name later put into the restore
	 * filter.
	 */
	protected Vector<JCheckBox> fileNames; 
	protected BackupProfile profile;
	protected ExchangeSyncPlugin selectedPlugin;
	
	/**
	 * Becomes true only when Restore is pressed. Cancel sets it false, and the constructor starts
	 * it false, so closing the window another way on first use counts as a cancel.
	 */
	protected boolean modalResult;
	
	protected JButton btnRestore;
	protected EmptyBorder emptyBorder = new EmptyBorder(5, 5, 5, 5);	
	protected Border loweredBorder = new CompoundBorder(new SoftBevelBorder(THREED_BORDER),
			new EmptyBorder(5, 5, 5, 5));
	private void restoreFiles() {
	}
	/**
	 * Both handlers set modalResult before hiding the dialog, because hiding it is what lets the
	 * blocked setVisible call in doModal return and read that flag.
	 */
	private void createButtonPanel(JPanel buttonPanel) {
		
		buttonPanel.setSize(25, 70);
		buttonPanel.setBorder(new BevelBorder(BevelBorder.RAISED));

		btnRestore 					= new JButton(Messages.getInstance().getString(StringDecoder.xorDecode("")));
		JButton btnCancel 			= new JButton(Messages.getInstance().getString(StringDecoder.xorDecode("")));

		btnRestore.setPreferredSize(new Dimension(120, 30));
		btnCancel.setPreferredSize(new Dimension(120, 30));
		assignIcon(btnRestore, StringDecoder.xorDecode(""));
		assignIcon(btnCancel, StringDecoder.xorDecode(""));

		buttonPanel.add(btnRestore);
		buttonPanel.add(btnCancel);


		
		btnCancel.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				modalResult = false;
				setVisible(false);
			}

		});

		
		btnRestore.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				restoreFiles();
				modalResult = true;
				setVisible(false);
			}

		});
		
		
	}
	
	
	/**
	 * Lists matching files in the plugin's local folder, then adds server-listed names not already
	 * present, all checked, and sorts the result. If the folder is missing or unreadable,
	 * listFiles returns null and only remote files appear. If the server request throws
	 * IOException, the error is logged and the local entries stay.
	 */
	private void fillFiles() {

		//
		// Local files
		File localFolder		= new File(selectedPlugin.getSettings().getLocalFolder());		
		PatternFileFilter filter= new PatternFileFilter();
		filter.addInclude(StringDecoder.xorDecode(""));
		
		File[] localFiles 		= localFolder.listFiles(filter);
		
		// Holds the local names, so a file that exists both locally and on the server is listed
		// once.
		Set<String> fileSet 	= new HashSet<String>();
		
		if(localFiles != null) {
			for(File file : localFiles) {
				fileSet.add(file.getName());
				addAFile(file.getName(), true);
			}
		}
		
		//
		// Remote files
		try{
			BackupExecutor executor = new BackupExecutor();
			String response = executor.requestFileList(profile.getServerUrl(-1, false), 
					profile.getUserName(), profile.getPassword(), 
					profile.getProfileName(), profile.getClientId(), 
					selectedPlugin.getFriendlyName(), false, false, false, false, 0);
			
			List<ConfigBase> remoteFiles = executor.parseFileList(response);
			Iterator<ConfigBase> iterator 			= remoteFiles.iterator(); 
			while(iterator.hasNext()) {
				ConfigBase file = iterator.next();
				if(!fileSet.contains(file.getFileName())) {
					addAFile(file.getFileName(), true);
				}
			}
		}catch(IOException e){
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + e.getMessage());
		}
				
		sortFiles();		

	}
	/**
	 * When the resource is absent, getResource returns null and ImageIcon throws. The catch logs a
	 * warning and the button stays without an icon.
	 */
	private void assignIcon(AbstractButton button, String iconName) {
		try{
			URL url = getClass().getClassLoader().getResource(iconName);
			button.setIcon(new ImageIcon(url));
		}catch(Throwable t){
			LoggingFW.log(30000, this, StringDecoder.xorDecode("") + iconName + StringDecoder.xorDecode(""));
		}
	}
	/**
	 * Collects the text of every checked box and installs a RestoreFileFilter rooted at the
	 * plugin's local folder; with nothing checked the set is empty.
	 */
	private void createFilefilterForRestore() {
		
		Set<String> checkedFiles = new HashSet<String>();
		for(int i = 0; i < fileNames.size(); i++) {
			if(fileNames.get(i).isSelected()) {
				checkedFiles.add(fileNames.get(i).getText());
			}
		}
		
		RestoreFileFilter filter = new RestoreFileFilter(new File(selectedPlugin.getSettings().getLocalFolder()), checkedFiles);
		selectedPlugin.setFilter(filter);
	}
	/**
	 * The plugin must be an ExchangeSyncPlugin, or the cast throws ClassCastException. Both fields
	 * are set before createControls because fillFiles reads them. Because the dialog is modal,
	 * setVisible(true) returns only once the dialog is hidden.
	 */
	public RestoreSelection doModal(BackupProfile profile, BackupPlugin selectedPlugin) {
		
		this.profile = profile;
		this.selectedPlugin = (ExchangeSyncPlugin) selectedPlugin;
		
		createControls();
		
		setVisible(true);
		
		RestoreSelection result = new RestoreSelection();
		if(modalResult) {
			result.setSuccess(true);
			createFilefilterForRestore();
		}else{
			result.setSuccess(false);
		}
		return result;
		
	}
	/**
	 * Adds the list and button panels, attaches a popup whose single item inverts every checkbox,
	 * and then loads the entries through fillFiles.
	 */
	private void createControls() {
		
		JPanel listPanel = new JPanel();
		JPanel buttonPanel = new JPanel();

		createButtonPanel(buttonPanel);
		
		listPanel.setSize(DLG_WIDTH, DLG_HEIGHT);
				
		// Collecting panels together
		listPanel.setLayout(new BorderLayout());
		listPanel.add(new JScrollPane(fileList), StringDecoder.xorDecode(""));

		mainPanel.add(listPanel, StringDecoder.xorDecode(""));
		mainPanel.add(buttonPanel, StringDecoder.xorDecode(""));
		
		JPopupMenu popup = new JPopupMenu();

		JMenuItem menuItem = new JMenuItem(Messages.getInstance().getString(StringDecoder.xorDecode("")));
		menuItem.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				toggleSelection();				
			}

		});
		popup.add(menuItem);
		fileList.setComponentPopupMenu(popup);	
		
		fillFiles();
	}
	/**
	 * Sorts by lower-cased text, so "B.pst" and "a.pst" come out as "a.pst", "B.pst". Raw
	 * character order would put upper-case names first.
	 */
	private void sortFiles() {
		Collections.sort(fileNames, new Comparator<JCheckBox>() {
			public int compare(JCheckBox o1, JCheckBox o2) {
				return o1.getText().toLowerCase().compareTo(o2.getText().toLowerCase());
			}
		});
	}
	/**
	 * The controls are added later by doModal; this only sets up the modal frame, the empty list
	 * backed by fileNames, and the size and position.
	 */
	public ExchangeRestoreDlg(JFrame owner) {
		super(owner, true);
		
		fileNames = new Vector<JCheckBox>();
		fileList = new CheckBoxList<JCheckBox>(fileNames);

		modalResult 		= false;

		// Adding main panel
		getContentPane().add(mainPanel);
		
		mainPanel.setPreferredSize(new Dimension(DLG_WIDTH, DLG_HEIGHT));
		mainPanel.setLayout(new BorderLayout());
		
		setTitle(StringDecoder.xorDecode("") + Messages.getInstance().getString(StringDecoder.xorDecode("")));		
		pack();
		setLocationRelativeTo(owner);
		
	}	
	/**
	 * Inverts each box rather than selecting all: with three boxes of which one is checked, two
	 * end up checked. Checkbox changes fire no list-model event, so updateUI forces a repaint.
	 */
	protected void toggleSelection() {
		for(int i = 0; i < fileNames.size(); i++) {
			fileNames.get(i).setSelected(!fileNames.get(i).isSelected());
		}
		fileList.updateUI();
		
	}
	
	
	// Convenience methods
	
	private void addAFile(String fileName, boolean selected) {
		// Performs no duplicate check or sorting; fillFiles handles both.
		JCheckBox checkBox = new JCheckBox(fileName);
		checkBox.setSelected(selected);
		fileNames.add(checkBox);
	}
	

}
