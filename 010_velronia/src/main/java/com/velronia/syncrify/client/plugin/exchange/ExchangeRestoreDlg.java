/*
 * Modal Swing dialog that lets the user pick which Exchange files to restore for a SyncSource.
 * doModal stores the source and plugin, builds the controls and blocks in setVisible(true) until a
 * button listener hides the dialog. The modalResult flag those listeners set then decides whether
 * a RestoreFileFilter of the checked names is installed on the plugin. The list is backed by the
 * fileNames vector of checkboxes, which is filled from matching files in the plugin's local folder
 * plus names the server returns, then sorted ignoring case. A popup menu inverts every checkbox.
 */
package com.velronia.syncrify.client.plugin.exchange;

import com.velronia.commons.gui.list.CheckBoxList;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileFilterRules;
import com.velronia.syncrify.client.FileRecord;
import com.velronia.syncrify.client.Localizer;
import com.velronia.syncrify.client.SyncSource;
import com.velronia.syncrify.client.plugin.BackupPlugin;
import com.velronia.syncrify.client.plugin.RestoreSelection;
import com.velronia.syncrify.client.ProfileFetcher;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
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

public class ExchangeRestoreDlg extends JDialog {
	/**
	 * The same vector is given to the CheckBoxList in the constructor; addAFile, sortFiles,
	 * toggleSelection and createFilefilterForRestore all work on it directly.
	 */
	protected Vector<JCheckBox> fileNames ;
	protected static final int HEIGHT_PADDING = 110;
	protected EmptyBorder emptyBorder = new EmptyBorder(5,5,5,5);
	protected JPanel mainPanel = new JPanel();
	protected JButton btnRestore;
	protected static final int DLG_WIDTH = 350;
	/**
	 * Only the Restore listener sets this to true; the constructor and the Exit listener set it to
	 * false.
	 */
	protected boolean modalResult ;
	protected JList<JCheckBox> fileList;
	protected static final int TITLED_BORDER=2 ;
	/**
	 * Works out to 350 - 50 = 300, so the main panel prefers 350 by 300.
	 */
	protected static final int DLG_HEIGHT = DLG_WIDTH - 50 ;
	protected ExchangeBackupPlugin selectedPlugin;
	/** The profile whose files are offered for restore */
	protected SyncSource profile ;
	protected static final int THREED_BORDER=1 ;
	protected Border loweredBorder = new CompoundBorder( new SoftBevelBorder(THREED_BORDER), new EmptyBorder(5, 5, 5, 5)) ;

    
    /**
     * Every call from fillFiles passes true, so all entries start checked.
     */
    private void addAFile (String fileName, boolean isSelected) {
    	JCheckBox chk = new JCheckBox(fileName);
    	chk.setSelected(isSelected);
    	fileNames.add(chk);
    }
    
    private void createButtonPanel (JPanel buttonPanel) {
    	    
	    buttonPanel.setSize(25, 70);
	    buttonPanel.setBorder (new BevelBorder(BevelBorder.RAISED));
		btnRestore = new JButton(Localizer.getInstance().getMessage(unnamed.G.L("")));
		JButton btnExit = new JButton(Localizer.getInstance().getMessage(unnamed.G.L("")));
		btnRestore.setPreferredSize(new Dimension (120, 30));
		btnExit.setPreferredSize(new Dimension (120, 30));
        assignIcon (btnRestore, unnamed.G.L(""));
        assignIcon (btnExit, unnamed.G.L(""));
    	
        buttonPanel.add(btnRestore);
        buttonPanel.add(btnExit);
        
        btnExit.addActionListener( new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// Hiding a modal dialog returns control to doModal, which then reads the flag.
				modalResult = false ;
				setVisible(false);
			}
        });
        
        btnRestore.addActionListener( new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				restoreFiles() ;
			    // The flag is set to true before hiding, so doModal takes the confirm branch.
			    modalResult = true ;
				setVisible(false);
			}
        });

    	
    }
    
    private void assignIcon (AbstractButton button, String relativePath) {
    	try {
			// Catching Throwable also covers a null URL from getResource for a missing resource;
			// the error is logged and the button simply has no icon.
			ImageIcon icon = new ImageIcon(getClass().getClassLoader().getResource(relativePath));
			button.setIcon(icon);
		} catch (Throwable t) {
			LoggingFW.log (30000, this, unnamed.G.L("") + relativePath + unnamed.G.L(""));
		}
		
    }
    
	public ExchangeRestoreDlg (JFrame parent) {
		// The true argument makes the dialog modal, which is what makes setVisible(true) in
		// doModal block.
		super(parent, true);

		fileNames = new Vector<JCheckBox>();
		// The list is created over the still-empty vector; entries are added later by fillFiles.
		fileList = new CheckBoxList<JCheckBox>(fileNames);
		modalResult = false ;
		getContentPane().add(mainPanel);
		mainPanel.setPreferredSize(new Dimension(DLG_WIDTH, DLG_HEIGHT));
		mainPanel.setLayout(new BorderLayout());
		setTitle (unnamed.G.L("") + Localizer.getInstance().getMessage (unnamed.G.L("")));
        // pack runs while mainPanel is still empty, so the size comes from its preferred 350 by
        // 300.
        pack();
        setLocationRelativeTo(parent) ;
	}

	/**
	 * Shows the dialog and returns the user's choice.
	 */
	public RestoreSelection doModal (SyncSource sourceToRest, BackupPlugin plugin) {
		
		profile = sourceToRest ;
		// A plugin that is not an ExchangeBackupPlugin fails with ClassCastException here, before
		// any control is built.
		selectedPlugin = (ExchangeBackupPlugin) plugin ;
		
		// Controls are built here rather than in the constructor because fillFiles needs the
		// profile and plugin just stored.
		createControls() ;
		setVisible(true);
		
		RestoreSelection respSel = new RestoreSelection() ;
		// Closing through the window frame does not touch modalResult, so on a first use the
		// dialog counts as cancelled.
		if (modalResult) {
			respSel.setConfirmed(true);
			// A filter is created only on confirm; on cancel the plugin's filter is left as it
			// was.
			createFilefilterForRestore() ;
		} else {
			respSel.setConfirmed(false) ;			
		}
		
		return respSel ;
		
	}
	
	private void sortFiles () {
		
		Collections.sort(fileNames, new Comparator<JCheckBox> () {

			@Override
			public int compare(JCheckBox file1, JCheckBox file2) {
		    	// Lowercasing makes the order ignore case: "alpha" sorts before "Beta", whereas
		    	// plain compareTo would put "Beta" first because 'B' (66) is less than 'a' (97).
		    	String str1 = file1.getText().toLowerCase() ;
		    	String str2 = file2.getText().toLowerCase() ;
		    	return str1.compareTo(str2) ; 
			}
			
		});
	}
	
	private void fillFiles() {
		
		File path = new File (selectedPlugin.getBackupSettings().getLocalFolder());
		FileFilterRules filefilter = new FileFilterRules() ;
		filefilter.addInclude (unnamed.G.L("")) ;
		
		// A null array from listFiles, for a missing or unreadable folder, skips the local
		// entries, and the server query still runs.
		File[] backedUpFiles = path.listFiles(filefilter) ;
		// Local names are remembered so that server entries with the same name are not added
		// twice.
		Set <String> matches = new HashSet<String> () ;
		if (backedUpFiles != null) 
			for (File file : backedUpFiles) {
				matches.add(file.getName());
				addAFile (file.getName(), true) ;
			}
		
		// Now fetch information from the source to see what we can get 
		ProfileFetcher fetcher = new ProfileFetcher() ;		
		try {
			String temp = fetcher.fetchFileList(profile.getServerUrl(-1, false), profile.getUserName(), profile.getPassword(), profile.getProfileName(), profile.getProfileId(), selectedPlugin.getRemotePath(), false, false, false, false, 0);
			List<FileRecord> fList = fetcher.parseFileList(temp);
			for (FileRecord r : fList) {
				if (! matches.contains(r.getFileName()))
					addAFile (r.getFileName(), true) ;
			}
		} catch (IOException e) {
			// An IOException is only logged; the local entries remain, and sorting still follows.
			LoggingFW.log(40000, this, unnamed.G.L("") + e.getMessage());
		}
		
		// The sort runs once, after both the local and server entries have been added.
		sortFiles () ;
		
	}
	
	private void createControls () {
		
        JPanel listPanel = new JPanel() ;
        JPanel buttonPanel = new JPanel() ;
		createButtonPanel(buttonPanel);
		
        listPanel.setSize (DLG_WIDTH, DLG_HEIGHT);
		listPanel.setLayout(new BorderLayout());
		listPanel.add (new JScrollPane (fileList), unnamed.G.L("")) ;
		mainPanel.add(listPanel, unnamed.G.L("")) ;
		mainPanel.add(buttonPanel, unnamed.G.L("")) ;

		//--- Create Popup menu for file list	
	    JPopupMenu popupMenu = new JPopupMenu();
	    JMenuItem menuSelectUnselect = new JMenuItem(Localizer.getInstance().getMessage(unnamed.G.L("")));
	    
	    menuSelectUnselect.addActionListener( new ActionListener() {
	    	public void actionPerformed (ActionEvent event) {
	    		toggleSelection() ;
			}
	    });
	    popupMenu.add(menuSelectUnselect);
	    // The popup is attached to the list itself, so a right-click on the list opens the invert
	    // action.
	    fileList.setComponentPopupMenu (popupMenu);
		
		// The list is filled last, after it has been placed in its scroll pane and given the popup
		// menu.
		fillFiles();
	}
	
	private void restoreFiles () {
		
	}

	/**
	 * Each checkbox is flipped rather than all being set to one state: with 2 of 3 checked, 1
	 * stays checked afterwards.
	 */
	protected void toggleSelection() {
		int index = 0 ;
		while (index < fileNames.size()) {
			fileNames.get(index).setSelected (!fileNames.get(index).isSelected());
			index++ ;
		}
		// updateUI makes the list render again, because changing a checkbox's state does not
		// notify the JList.
		fileList.updateUI();
	}

	private void createFilefilterForRestore ()  {
		
		Set <String> selectedNames = new HashSet<String>() ;
		
		// Only checkboxes selected when the dialog closed contribute, and each is identified by
		// its label text.
		for (int index = 0; index < fileNames.size(); index++) 
			if (fileNames.get(index).isSelected() ) selectedNames.add (fileNames.get(index).getText()) ;
				
		// RestoreFileFilter.accept compares the directory with File.equals, which compares path
		// strings, so a directory given with a different spelling of the same path is rejected.
		RestoreFileFilter filefilter = new RestoreFileFilter (new File(selectedPlugin.getBackupSettings().getLocalFolder()), selectedNames) ;
		selectedPlugin.setFileFilter(filefilter);
		
	}

}
