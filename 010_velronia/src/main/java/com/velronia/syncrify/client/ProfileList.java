/*
 * A modal dialog for picking one profile name from a list. The caller builds it, adds names with
 * addExistingProfiles, then calls doModal, which blocks until the dialog is hidden. A double-click
 * on a selected row stores that name and hides the dialog, while closing it any other way returns
 * the earlier value, null by default.
 */
package com.velronia.syncrify.client;

import com.velronia.ui.renderer.IconCellRenderer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import unnamed.StringDecoder;

public class ProfileList extends JDialog {

	private String selectedProfile;
	private JList<String> lstMain;
	private JPanel mainPanel = new JPanel();
	/**
	 * The JList built on this Vector reads it directly, so added names appear. No change events
	 * fire, so names must be added before the list is shown.
	 */
	private Vector<String> listData;
	
	public ProfileList(JDialog owner) {
		super(owner, true);
		
        getContentPane().add(mainPanel);

		mainPanel.setPreferredSize(new Dimension(200, 250));
		mainPanel.setLayout(new BorderLayout());
		setTitle(Localizer.getInstance().getMessage(StringDecoder.decode("")));
		pack();
		setLocationRelativeTo(owner);
		
		createControls();

		try
		{
			// If the icon resource is missing, the exception is caught and the list keeps its
			// default text renderer.
			javax.swing.ImageIcon i = new javax.swing.ImageIcon(getClass().getClassLoader().getResource(StringDecoder.decode("")));
			IconCellRenderer renderer = new IconCellRenderer(i);
			lstMain.setCellRenderer(renderer);
		} catch (Exception e)
		{
			// the list is shown without icons
		}
		
	}

	private void createControls() {
		listData = new Vector<String>();
		
		lstMain = new JList<String>(listData);

		JScrollPane jsp = new JScrollPane(lstMain);

		mainPanel.add(jsp);		

		lstMain.addMouseListener(new MouseAdapter() {

			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					handleProfileClick();
				}
			}
			
		});

	}
	
	public void addExistingProfiles(Collection<String> d) {
		listData.addAll(d);
	}

	public String doModal() {
		setVisible(true);
		return this.selectedProfile;
	}

	private void handleProfileClick() {
		int index = lstMain.getSelectedIndex();
		// A double-click with no selected row does nothing and keeps the dialog open.
		if (index < 0) {
			return;
		}
		selectedProfile = listData.get(index);
		setVisible(false);
		
	}
}
