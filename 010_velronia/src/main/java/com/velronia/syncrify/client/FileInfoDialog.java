/*
 * Shows an undecorated, always-on-top, non-modal popup with one file's name, its comparison
 * status, its size and date on the client and on the server, an optional note, and a coloured star
 * that marks the status. displayDialog runs on the event-dispatch thread: it places the popup at
 * the parent's screen location, fills the labels through displayFileInfo, stamps lastDisplayed and
 * shows or repaints the popup. hideIfNecessary then starts a single watcher thread, which checks
 * once a second and hides the popup when lastDisplayed is more than 5 seconds old. Clicking the
 * panel refreshes lastDisplayed, so it stays open longer. The watcher thread reads lastDisplayed,
 * which is written on the event-dispatch thread.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.gui.panel.GradientPanel;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.OsDetector;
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
import javax.swing.SwingUtilities;

import unnamed.StringDecoder;

/**
 * A window to display information about a particular file including its
 * status, its size and modification time on the client and on the server.
 * The window hides itself a few seconds after it was last displayed.
 */
public class FileInfoDialog extends JDialog {

	private JLabel lblStatus;
	private JLabel lblSizeOnServer;
	private JLabel txtSizeOnClient;
	/**
	 * Starts at 200, but setupPanel recomputes it from the layout before the constructor calls
	 * setSize.
	 */
	private int myHeight;
	private JLabel lblFileName;
	private JLabel lblServer;
	private int myWidth;
	/**
	 * Time in milliseconds of the last display or click; it is package-visible and the watcher
	 * thread compares it with the current time.
	 */
	long lastDisplayed;
	private JLabel lblDateOnServer;
	private Image redStar;
	private JLabel lblNote;
	/**
	 * Created where it is declared, so it already exists when the constructor calls setupPanel.
	 */
	ImagedPanel pnlMain = new ImagedPanel();
	private JLabel txtDateOnClient;
	private Image greenStar;
	private JLabel txtFileName;
	private Image greyStar;
	private Image blueStar;
	private JLabel lblDateOnClient;
	private JLabel txtStatus;
	private JLabel txtSizeOnServer;
	private JLabel lblClient;
	private JLabel txtDateOnServer;
	public FileInfoDialog() {
		// Passing false makes the dialog non-modal, so showing it does not block the caller.
		super( SyncrifyClientSwing.getInstance(), false );
		myWidth = 370;
		myHeight = 200;
		lastDisplayed = 0;
		displayThreadStarted = false;
		// setupPanel must run before setSize because it sets myHeight; with the shown layout the
		// window ends up 370x260.
		setupPanel();
		setSize( new Dimension( myWidth, myHeight) );
		setUndecorated(true);
		setAlwaysOnTop(true);
	}

	private void loadImages() {

		try {
			// All four loads share one try block, so after a failure the remaining stars stay null
			// and ImagedPanel then draws no star.
			redStar		= new ImageIcon( getClass().getClassLoader().getResource( StringDecoder.decode("") ) ).getImage();
			greenStar	= new ImageIcon( getClass().getClassLoader().getResource( StringDecoder.decode("") ) ).getImage();
			blueStar	= new ImageIcon( getClass().getClassLoader().getResource( StringDecoder.decode("") ) ).getImage();
			greyStar	= new ImageIcon( getClass().getClassLoader().getResource( StringDecoder.decode("") ) ).getImage();
		} catch( Throwable th ) {
			LoggingFW.log( 40000, this, StringDecoder.decode("") + th.getMessage() );
		} 
	}

	private JLabel lblSizeOnClient;
	
	/**
	 * Returns without change if either argument is null; otherwise it overwrites every value
	 * label, so nothing from the previously shown file remains.
	 */
	public void displayFileInfo( File file, FileTreeNode node ) {
		if( file == null || node == null ) {
			return;
		}
		
		txtFileName.setText( file.getName() );
		// Missing on server gives a blue star, missing on client a green star, not matched a red
		// star, and any other type, including FT_UNKNOWN and FT_NORMAL_FILE, a grey star.
		if( node.getFileType() == FileTreeNode.FT_MISSING_ON_SERVER ) {
			txtStatus.setText( Localizer.getInstance().getMessage( StringDecoder.decode("") ) );
			pnlMain.image = blueStar;
		} else if( node.getFileType() == FileTreeNode.FT_MISSING_ON_CLIENT ) {
		    txtStatus.setText( Localizer.getInstance().getMessage( StringDecoder.decode("") ) );
			pnlMain.image = greenStar;
		} else if( node.getFileType() == FileTreeNode.FT_NOT_MATCHED ) {
			txtStatus.setText( Localizer.getInstance().getMessage( StringDecoder.decode("") ) );
			pnlMain.image = redStar;
		} else {
			txtStatus.setText( Localizer.getInstance().getMessage( StringDecoder.decode("") ) );
			pnlMain.image = greyStar;
		}
		
		// Client values come from the local filesystem, not the node; for a file that does not
		// exist both fields get fixed placeholder text.
		if( file.exists() ) {
			// The same length is shown twice, once through FileUtil.formatSize and once through
			// FileUtil.formatBytes, with decoded separators between them.
			txtSizeOnClient.setText( FileUtil.formatSize( file.length() ) + StringDecoder.decode("") + FileUtil.formatBytes( file.length() ) + StringDecoder.decode(""));
			txtDateOnClient.setText( FileUtil.formatDate( file.lastModified() ) );
		} else {
			txtSizeOnClient.setText( StringDecoder.decode("")  );
			txtDateOnClient.setText( StringDecoder.decode("")  );
		}
			
		// Server values come from the node, except for files missing on the server, which get
		// placeholders instead.
		if( node.getFileType() == FileTreeNode.FT_MISSING_ON_SERVER ) {
			txtSizeOnServer.setText( StringDecoder.decode("") );
			txtDateOnServer.setText( StringDecoder.decode("") );
		} else {
			txtSizeOnServer.setText( FileUtil.formatSize( node.getSizeOnServer() ) + StringDecoder.decode("") + FileUtil.formatBytes( node.getSizeOnServer() ) + StringDecoder.decode(""));
			txtDateOnServer.setText( FileUtil.formatDate( node.getDateOnServer() ) );
		}
		
		if( node.getNote() != null ) {
			lblNote.setText( StringDecoder.decode("") + Localizer.getInstance().getMessage( StringDecoder.decode("") ) + StringDecoder.decode("") + node.getNote() + StringDecoder.decode("")); 
		} else {
			// Clearing the note here stops a note from an earlier file showing next to this one.
			lblNote.setText( "" );
		}		
	}

	/**
	 * Sets up the visual components in the panels
	 */
	
	private void setupPanel() {
		// Loads the images first so the stars exist before the first display.
		loadImages();
		
		// With a null layout every label below must be placed with setBounds.
		pnlMain.setLayout( null );
		pnlMain.setPreferredSize( new Dimension( myWidth, myHeight) );
		String PRE = StringDecoder.decode("");
		String POST = StringDecoder.decode("");
				
		lblFileName		= new JLabel( PRE + Localizer.getInstance().getMessage( StringDecoder.decode("") ) + POST);
		lblSizeOnClient	= new JLabel( PRE + Localizer.getInstance().getMessage( StringDecoder.decode("") ) + POST);
		lblSizeOnServer	= new JLabel( PRE + Localizer.getInstance().getMessage( StringDecoder.decode("") ) + POST);
		lblDateOnClient = new JLabel( PRE + Localizer.getInstance().getMessage( StringDecoder.decode("") ) + POST);
		lblDateOnServer = new JLabel( PRE + Localizer.getInstance().getMessage( StringDecoder.decode("") ) + POST);
		lblStatus		= new JLabel( PRE + Localizer.getInstance().getMessage( StringDecoder.decode("") ) + POST);
		lblServer		= new JLabel( PRE + StringDecoder.decode("") + Localizer.getInstance().getMessage( StringDecoder.decode("") ) + StringDecoder.decode("") + POST);
		lblClient		= new JLabel( PRE + StringDecoder.decode("") + Localizer.getInstance().getMessage( StringDecoder.decode("") ) + StringDecoder.decode("") + POST);
		lblNote			= new JLabel( "" );
		
		txtFileName		= new JLabel( "" );
		txtSizeOnClient	= new JLabel( "" );
		txtSizeOnServer = new JLabel( "" );
		txtDateOnClient = new JLabel( "" );
		txtDateOnServer = new JLabel( "" );
		txtStatus		= new JLabel( "" );
		
		// On these OS categories every label shares one font two points smaller than lblClient's
		// default font.
		if( OsDetector.isCategoryOne() || OsDetector.isCategoryTwo() || OsDetector.isCategoryFour() ) {
			Font changedFont	= new Font( lblClient.getFont().getName(), lblClient.getFont().getStyle(), lblClient.getFont().getSize() - 2 );
			lblFileName.setFont(changedFont);
			lblSizeOnClient.setFont(changedFont);
			lblSizeOnServer.setFont(changedFont);
			lblDateOnClient.setFont(changedFont);
			lblDateOnServer.setFont(changedFont);
			lblStatus.setFont(changedFont);
			lblServer.setFont(changedFont);
			lblClient.setFont(changedFont);
			lblNote.setFont(changedFont);			
			txtFileName.setFont(changedFont);
			txtSizeOnClient .setFont(changedFont);
			txtSizeOnServer .setFont(changedFont);
			txtDateOnClient .setFont(changedFont);
			txtDateOnServer .setFont(changedFont);
			txtStatus		.setFont(changedFont);
		}
		
		// Captions sit in a right-aligned column at x 10 and 70 wide; values sit in a column at x
		// 85 and 260 wide.
		int startX		= 10;
		int margin		= 85;
		int labelWidth	= 70;
		int valueWidth	= 260;
		int labelHeight	= 20;
		int gap			= 20;
		int y			= 30;
		
		lblFileName.setBounds( startX, y, labelWidth, labelHeight);
		lblFileName.setHorizontalAlignment(JLabel.RIGHT);
		txtFileName.setBounds( margin, y, valueWidth, labelHeight);
		
		y += gap;
		lblStatus.setBounds( startX, y, labelWidth, labelHeight);
		lblStatus.setHorizontalAlignment(JLabel.RIGHT);
		txtStatus.setBounds( margin, y, valueWidth, labelHeight);
		
		// Trace of y: the name row is at 30, status at 50, and the client block starts at 80 with
		// rows at 100 and 120.
		y += 30;
		lblClient.setBounds( startX, y, labelWidth, labelHeight);
		
		lblSizeOnClient.setBounds( startX, y + gap * 1, labelWidth, labelHeight);
		lblSizeOnClient.setHorizontalAlignment(JLabel.RIGHT);
		txtSizeOnClient.setBounds( margin, y + gap * 1, valueWidth, labelHeight);
		lblDateOnClient.setBounds( startX, y + gap * 2, labelWidth, labelHeight);
		lblDateOnClient.setHorizontalAlignment(JLabel.RIGHT);
		txtDateOnClient.setBounds( margin, y + gap * 2, valueWidth, labelHeight);

		
		// The server block starts at 140, with rows at 160 and 180.
		y += gap * 3; // server panel		
		lblServer.setBounds( startX, y, labelWidth, labelHeight);
		
		lblSizeOnServer.setBounds( startX, y + gap * 1, labelWidth, labelHeight);
		lblSizeOnServer.setHorizontalAlignment(JLabel.RIGHT);
		txtSizeOnServer.setBounds( margin, y + gap * 1, valueWidth, labelHeight);
		lblDateOnServer.setBounds( startX, y + gap * 2, labelWidth, labelHeight);
		lblDateOnServer.setHorizontalAlignment(JLabel.RIGHT);
		txtDateOnServer.setBounds( margin, y + gap * 2, valueWidth, labelHeight);
		
		// The note goes at 220; it is 415 wide (70 + 260 + 85), which is wider than the 370-pixel
		// window, so the panel clips it.
		y += gap * 4; // note
		lblNote.setBounds( startX, y, labelWidth + valueWidth + margin, labelHeight);
		pnlMain.add( lblClient );
		pnlMain.add( lblDateOnClient );
		pnlMain.add( lblDateOnServer );		
		pnlMain.add( lblFileName );
		pnlMain.add( lblServer );
		pnlMain.add( lblSizeOnClient );
		pnlMain.add( lblSizeOnServer );
		pnlMain.add( lblStatus );
		pnlMain.add( lblNote );
		
		pnlMain.add( txtDateOnClient );
		pnlMain.add( txtDateOnServer );
		pnlMain.add( txtFileName );
		pnlMain.add( txtSizeOnClient );
		pnlMain.add( txtSizeOnServer );
		pnlMain.add( txtStatus );
			
		// With y at 220 this gives a height of 260.
		myHeight = y + 40;
		// A click resets the timer, so the watcher keeps the popup open for another 5 seconds from
		// the click.
		pnlMain.addMouseListener( new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				lastDisplayed = System.currentTimeMillis();	
			}
		});
		pnlMain.setBorder( BorderFactory.createLineBorder( Color.darkGray ) );
		setContentPane(pnlMain);
	}

	
	private boolean displayThreadStarted;

	
	/**
	 * Displays an information dialog with with details of the file and given node.
	 * This is a non blocking call.
	 * 
	 * @param parent	The visual component (usually a tree) that requested this dialog.
	 * 					This method uses this component to get the location on the screen.
	 * 					It is then able to position itself correctly.
	 * @param file		The file under mouse
	 * @param node		The node (from a tree) related to this file
	 */
	public void displayDialog( final Component parent, final File file, final FileTreeNode node ) {
		Runnable rDisplayer = new Runnable() {
			@Override
			public void run() {
				// The popup's top-left corner is placed on the parent's top-left corner on screen.
				Point pLocation = parent.getLocationOnScreen();
				setLocation( pLocation );
				displayFileInfo( file, node );
				
				// Stamped before showing, so the watcher measures its 5 seconds from this point.
				lastDisplayed = System.currentTimeMillis();
				// If the popup is already visible, the panel is repainted so the new star appears;
				// setting the field alone does not repaint it.
				if( isVisible() ) {
					pnlMain.repaint();
				} else {
					setVisible(true);	
				}	
				// The first call starts the watcher thread; later calls return at once.
				hideIfNecessary();
			}
		};
		
		// Either path runs rDisplayer on the event-dispatch thread, where Swing components should
		// be updated.
		if( SwingUtilities.isEventDispatchThread() ) {		// Run it in event-dispatch thread
			rDisplayer.run();
		} else {
			SwingUtilities.invokeLater( rDisplayer );
		}
	}
	
	final void hideIfNecessary() {
		// In the shown code this is called only from rDisplayer on the event-dispatch thread, so
		// at most one watcher thread is started.
		if( displayThreadStarted ) {
			return;
		} else {
			displayThreadStarted = true;
			Runnable displayThread = new Runnable() {
				@Override
				public void run() {
					while(true) {
						FileUtil.sleep(1000);
						// Example: if the popup is shown at time 0, the checks at 1 to 5 seconds
						// leave it alone, and the check at about 6 seconds finds it more than 5000
						// ms old and hides it.
						if( lastDisplayed < ( System.currentTimeMillis() - 5000 ) && isVisible() ) {
							// hide window
							setVisible(false);
						}
					}
				}
			};
			new Thread( displayThread ).start();
		}
		
	}
	
	/**
	 * Panel that draws the status image near its top-left corner.
	 */
	class ImagedPanel extends GradientPanel {
		/**
		 * Set by displayFileInfo; while it is null, paintComponent draws only the gradient.
		 */
		private Image image;
		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			if( image != null ) {
				// The star is drawn after super.paintComponent, so it sits on top of the gradient,
				// 7 pixels in from the top-left corner.
				g.drawImage( image, 7, 7, null );
			}
		}
	}
}
