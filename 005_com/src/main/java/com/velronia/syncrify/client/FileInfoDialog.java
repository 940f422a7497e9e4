package com.velronia.syncrify.client;

import com.velronia.commons.gui.panel.GradientPanel;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.PlatformDetector;
import com.velronia.commons.util.logging.LoggingFW;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class FileInfoDialog extends JDialog {

	/**
	 * This panel displays the backdrop. This panel includes the gradient background,
	 * one of the four icons and a few labels.
	 * 
	 */
	class ImagedPanel extends GradientPanel {
		
		/** The image will be drawn in the upper left corner */
		private Image image;
		/**
		 * Overriden method that will first draw the background, this is how the gradient comes
		 * than it will draw the image.
		 */
		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			if (image == null) {
				return;
			}
	        g.drawImage(image, 7, 7, null);
		}
		
	}

	ImagedPanel pnlMain = new ImagedPanel();
	
	private JLabel txtDateOnClient;
	private JLabel txtDateOnServer;
	private JLabel txtFileName;
	private JLabel txtSizeOnServer;
	private JLabel txtStatus;
	private JLabel txtSizeOnClient;
	
	private JLabel lblNote;
	private JLabel lblFileName;
	private JLabel lblSizeOnServer;
	private JLabel lblSizeOnClient;
	private JLabel lblDateOnServer;
	private JLabel lblDateOnClient;
	private JLabel lblStatus;
	private JLabel lblServer;
	private JLabel lblClient;
	
	private int myWidth = 370;
	private int myHeight = 200;
	
    private Image redStar;
    private Image greenStar;
    private Image blueStar;
    private Image greyStar;

    private void loadImages() {
    	try {
	    	redStar = new ImageIcon(this.getClass().getClassLoader().getResource(unnamed.F.c(""))).getImage();
	        greenStar = new ImageIcon(this.getClass().getClassLoader().getResource(unnamed.F.c(""))).getImage();
	        blueStar = new ImageIcon(this.getClass().getClassLoader().getResource(unnamed.F.c(""))).getImage();
		    greyStar = new ImageIcon(this.getClass().getClassLoader().getResource(unnamed.F.c(""))).getImage();
    	} catch (Throwable t) {
    		LoggingFW.log (40000, this, unnamed.F.c("") + t.getMessage());
    	}
    }
    
    /**
     * Loads the specified file and node to display information about the folder or file.
     * 
     * 
     * @param pc a File representing local resource, could be null
     * @param fileTreeNode a node pulled from the tree, could also be null
     */
    public void displayFileInfo (File pc, FileTreeNode fileTreeNode) {
		if (pc == null || fileTreeNode == null) {
			return;
		}
		
		txtFileName.setText(pc.getName());
		
		if (fileTreeNode.getFileType() == FileTreeNode.FT_MISSING_ON_SERVER) {
			txtStatus.setText (Messages.getInstance().getString(unnamed.F.c("")));
			pnlMain.image = blueStar;
		} else if (fileTreeNode.getFileType() == FileTreeNode.FT_MISSING_ON_CLIENT) {
			txtStatus.setText (Messages.getInstance().getString(unnamed.F.c("")));
			pnlMain.image = greenStar;
		} else if (fileTreeNode.getFileType() == FileTreeNode.FT_NOT_MATCHED) {
			txtStatus.setText (Messages.getInstance().getString(unnamed.F.c("")));
			pnlMain.image = redStar;
		} else {
			txtStatus.setText (Messages.getInstance().getString(unnamed.F.c("")));
			pnlMain.image = greyStar;
		}
		
		if (pc.exists()) {
			txtSizeOnClient.setText(CommonUtil.formatByteSize(pc.length()) + unnamed.F.c("") + CommonUtil.formatNumber(pc.length()) + unnamed.F.c(""));
			txtDateOnClient.setText(CommonUtil.formatDateTime2(pc.lastModified()));
		} else {
			txtSizeOnClient.setText (unnamed.F.c(""));
			txtDateOnClient.setText(unnamed.F.c(""));
		}
		
		if (fileTreeNode.getFileType() == FileTreeNode.FT_MISSING_ON_SERVER) {
			txtSizeOnServer.setText (unnamed.F.c(""));
			txtDateOnServer.setText(unnamed.F.c(""));
		} else {
			txtSizeOnServer.setText(CommonUtil.formatByteSize(fileTreeNode.getSizeOnServer()) + unnamed.F.c("") +
					 CommonUtil.formatNumber(fileTreeNode.getSizeOnServer()) + unnamed.F.c(""));
			txtDateOnServer.setText(CommonUtil.formatDateTime2(fileTreeNode.getDateOnServer()));	
		}
		
		if (fileTreeNode.getNote() != null) {
			lblNote.setText (unnamed.F.c("") + Messages.getInstance().getString(unnamed.F.c("")) + unnamed.F.c("") + fileTreeNode.getNote() + unnamed.F.c(""));
		} else {
			lblNote.setText("");
		}
    }
	
	/**
	 * Creates labels,adds them to the panel and also sets their bounds.
	 */
	private void setupPanel () {
		loadImages();
		
		pnlMain.setLayout(null);
		pnlMain.setPreferredSize(new Dimension(myWidth, myHeight));


		String prefix = unnamed.F.c("");
		String suffix = unnamed.F.c("");

		lblFileName = new JLabel(prefix + Messages.getInstance().getString(unnamed.F.c("")) + suffix);
		lblSizeOnClient = new JLabel(prefix + Messages.getInstance().getString(unnamed.F.c("")) + suffix);
		lblSizeOnServer = new JLabel(prefix + Messages.getInstance().getString(unnamed.F.c("")) + suffix);
		lblDateOnClient = new JLabel(prefix + Messages.getInstance().getString(unnamed.F.c("")) + suffix);
		lblDateOnServer = new JLabel(prefix + Messages.getInstance().getString(unnamed.F.c("")) + suffix);
		lblStatus = new JLabel(prefix + Messages.getInstance().getString(unnamed.F.c("")) + suffix);
		lblServer = new JLabel (prefix + unnamed.F.c("") + Messages.getInstance().getString(unnamed.F.c("")) + unnamed.F.c("") + suffix);
		lblClient = new JLabel (prefix + unnamed.F.c("") + Messages.getInstance().getString(unnamed.F.c("")) + unnamed.F.c("") + suffix);
		lblNote = new JLabel (""); // Message will be plugged in later

		txtFileName = new JLabel("");
		txtSizeOnClient = new JLabel("");
		txtSizeOnServer = new JLabel("");
		txtDateOnClient = new JLabel("");		
		txtDateOnServer = new JLabel("");
		txtStatus = new JLabel("");

		/* ------------------------------------------- */
		/* Modify font in OS Families B, C and D */
		/* ------------------------------------------- */
		if (PlatformDetector.isOsFamilyB() ||
			PlatformDetector.isOsFamilyC() ||
			PlatformDetector.isOsFamilyD()) {
			Font font = new Font (lblClient.getFont().getName(), 
								 lblClient.getFont().getStyle(), 
								 lblClient.getFont().getSize() - 2);
			lblFileName.setFont(font);
			lblSizeOnClient.setFont(font);
			lblSizeOnServer.setFont(font);
			lblDateOnClient.setFont(font);		
			lblDateOnServer.setFont(font);
			lblStatus.setFont(font);
			lblServer.setFont(font);
			lblClient.setFont(font);
			lblNote.setFont(font);

			txtFileName.setFont(font);
			txtSizeOnClient.setFont(font);
			txtSizeOnServer.setFont(font);
			txtDateOnClient.setFont(font);
			txtDateOnServer.setFont(font);
			txtStatus.setFont(font);
		}
		/* ------------------------------------------- */
		
		int left = 10;
		int mid = 85;
		int w0 = 70;
		int w1 = 260;
		int h = 20;
		int top = 30;
		int height = 20;
		
		// Name
		lblFileName.setBounds (left, top, w0, h);
		lblFileName.setHorizontalAlignment(SwingConstants.RIGHT);
		txtFileName.setBounds (mid, top, w1, h);
		top += height;

		// Status
		lblStatus.setBounds (left, top, w0, h);
		lblStatus.setHorizontalAlignment(SwingConstants.RIGHT);
		txtStatus.setBounds (mid, top, w1, h);
		top += 30;

		// Client and its subitems (size and data)
		lblClient.setBounds (left, top, w0, h);
		lblSizeOnClient.setBounds (left, top + height * 1, w0, h);
		lblSizeOnClient.setHorizontalAlignment(SwingConstants.RIGHT);
		txtSizeOnClient.setBounds (mid, top + height * 1, w1, h);
		lblDateOnClient.setBounds (left, top + height * 2, w0, h);
		lblDateOnClient.setHorizontalAlignment(SwingConstants.RIGHT);
		txtDateOnClient.setBounds (mid, top + height * 2, w1, h);
		top += 3*height;

		lblServer.setBounds (left, top, w0, h);
		// Server and its subitems (size and data)
		lblSizeOnServer.setBounds (left, top + height * 1, w0, h);
		lblSizeOnServer.setHorizontalAlignment(SwingConstants.RIGHT);
		txtSizeOnServer.setBounds (mid, top + height * 1, w1, h);
		lblDateOnServer.setBounds (left, top + height * 2, w0, h);
		lblDateOnServer.setHorizontalAlignment(SwingConstants.RIGHT);
		txtDateOnServer.setBounds (mid, top + height * 2, w1, h);
		top += 4*height;

		lblNote.setBounds (left, top, w0+w1+mid, h);

		pnlMain.add(lblClient);
		pnlMain.add(lblDateOnClient);
		pnlMain.add(lblDateOnServer);
		pnlMain.add(lblFileName);
		pnlMain.add(lblServer);
		pnlMain.add(lblSizeOnClient);
		pnlMain.add(lblSizeOnServer);
		pnlMain.add(lblStatus);
		
		pnlMain.add(lblNote);
		pnlMain.add(txtDateOnClient);
		pnlMain.add(txtDateOnServer);
		pnlMain.add(txtFileName);
		pnlMain.add(txtSizeOnClient);
		pnlMain.add(txtSizeOnServer);
		pnlMain.add(txtStatus);
		
		// Set the height of the dialog
		myHeight = top + 40;
		
		// Add the mouse listener for click
		pnlMain.addMouseListener(new MouseAdapter() {
			public void mouseClicked (MouseEvent evt) {
				lastDisplayed = System.currentTimeMillis();
			}
		}); 
		
		pnlMain.setBorder(BorderFactory.createLineBorder(Color.darkGray));
		this.setContentPane(pnlMain);
	}
	
	public FileInfoDialog () {
		super(SyncrifyClientSwing.getInstance(), false);
		setupPanel();
		this.setSize(new Dimension(myWidth, myHeight));
		this.setUndecorated(true);
		this.setAlwaysOnTop(true);
	}

	long lastDisplayed = 0;
	
	/**
	 * Displays the dialog at the specified location. Gets the information from the 
	 * File and FileTreeNode and loads the information on labels and also sets the 
	 * status image. If the dialog is not pariticularly visible it will make it visible
	 * 
	 * @param source component
	 * @param file file represents the arbitrary local resource
	 * @param node file tree node
	 */
	public void displayDialog (final Component source, final File file, final FileTreeNode node) {
		Runnable r = new Runnable() {
			public void run() {
				Point sourceLocation = source.getLocationOnScreen();
				setLocation (sourceLocation);
				displayFileInfo(file, node);
				lastDisplayed = System.currentTimeMillis();

				/* If the dialog is already visible, just repaint, otherwise make the dialog visible */ 
				if (isVisible()) {
					pnlMain.repaint();
				} else {
					setVisible(true);
				}
				hideIfNecessary();
			}
		};
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeLater(r);
		}
	}

	/** This thread ensures that it stays visible for at least 5 seconds after the last access*/
	private boolean displayThreadStarted = false;

	/**
	 * This method checks every 1 second and if the dialog is past its life and it is also
	 * visible the will make it invisible
	 */
	final void hideIfNecessary () {
		if (displayThreadStarted) {
			return;
		}
		Runnable r = new Runnable() {
			public void run () {
				while (true) {
					CommonUtil.sleepQuietly(1000);
					if (lastDisplayed < System.currentTimeMillis() - 5000 && // longer than 5 seconds
						isVisible()) {
						setVisible(false);
					}
				}
			}
		};
		displayThreadStarted = true;
		Thread t = new Thread(r);
		t.start();
	}
	
}
