/*
 * A Swing window that receives performance records over the network and shows them in a table. The
 * constructor builds the components and starts a background thread. That thread accepts socket
 * connections and gives each one to a log4j SocketNode thread, which feeds the logger repository.
 * The frame registers itself with LoggingFW as the performance viewer, so records come back
 * through addRecord, which queues processRecord on the event dispatch thread. processRecord pairs
 * records by source IP, thread name and serial number: the first record adds a row, and a matching
 * later one fills in the elapsed time. startServer resets the grid, the record maps and the
 * pending count before listening starts.
 */
package com.velronia.commons.util.logging.perfmon;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.logging.PerformanceInfo;
import com.velronia.commons.util.logging.PerformanceViewer;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.log4j.LogManager;
import org.apache.log4j.net.SocketNode;

import unnamed.StringDecoder;

/**
 * Acts both as the sink LoggingFW pushes records into and as the selection listener of its own
 * table.
 */
public class MainFrame extends JFrame implements PerformanceViewer, ListSelectionListener {

	/**
	 * Sockets accepted by the listening thread, kept so stopServer can close them.
	 */
	private ArrayList clientSockets;
	private ServerSocket serverSocket;
	/**
	 * Counts connections accepted since construction; startServer does not reset it, and it is
	 * only used in a log message.
	 */
	private int clientCount;
	BorderLayout borderLayout1 = new BorderLayout();

	ImageIcon imgExit, imgStart, imgStop, imgClear;
	/**
	 * Threshold compared with GridRowEntry elapsed time. While it is 0, no row is shrunk, because
	 * no elapsed time is both below 0 and at least 0.
	 */
	int maxElapsedTime;
	/**
	 * Rows whose exit time was -1 on arrival, minus matched exit records; reset by startServer and
	 * shown in lblPendingRecords.
	 */
	int pendingRecords;

	public static void main(String[] args) {
		new MainFrame().setVisible(true);
	}

	//Construct the frame
	public MainFrame() {
		clientSockets = new ArrayList();
		clientCount = 0;
		viewerIsSet = false;
		maxElapsedTime = 0;
		pendingRecords = 0;

		// Enables window events so processWindowEvent sees the closing event without a registered
		// listener.
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		// jbInit must run before startServer, because startServer uses the buttons, the scroll
		// pane and the detail labels. An exception from either is printed, and the frame is still
		// returned.
		try {
			jbInit();
			startServer();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Ensures LoggingFW.setPerformanceViewer is called once, even though startListening runs on
	 * every start.
	 */
	private boolean viewerIsSet;
	BorderLayout borderLayout2 = new BorderLayout();
	JMenuBar jMenuBar1 = new JMenuBar();
	JMenu jMenuFile = new JMenu();
	JMenuItem jMenuFileExit = new JMenuItem();
	JMenu jMenuHelp = new JMenu();
	JMenuItem jMenuHelpAbout = new JMenuItem();
	JToolBar jToolBar = new JToolBar();
	JButton btnExit = new JButton();
	JButton btnListen = new JButton();
	JButton btnStop = new JButton();
	JLabel statusBar = new JLabel();
	JPanel contentPane;
	/**
	 * Source IP to (thread name to (serial number as string to GridRowEntry)); replaced with an
	 * empty table by each startServer.
	 */
	private Hashtable allInputRecords;

	//Component initialization
	private void jbInit() throws Exception {

		imgExit = new ImageIcon(MainFrame.class.getResource( StringDecoder.decode("") ));
		imgStart = new ImageIcon(MainFrame.class.getResource( StringDecoder.decode("") ));
		imgStop = new ImageIcon(MainFrame.class.getResource( StringDecoder.decode("") ));
		imgClear = new ImageIcon(MainFrame.class.getResource( StringDecoder.decode("") ));
				
		contentPane = (JPanel) this.getContentPane();
		contentPane.setLayout(borderLayout1);
		this.setSize(new Dimension(400, 383));
		this.setTitle( StringDecoder.decode("") );
		statusBar.setText(" ");
		jMenuFile.setText( StringDecoder.decode("") );
		jMenuFileExit.setText( StringDecoder.decode("") );
		jMenuFileExit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				exitViewer(e);
			}
		});
		jMenuHelp.setText( StringDecoder.decode("") );
		jMenuHelpAbout.setText( StringDecoder.decode("") );
		jMenuHelpAbout.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				jMenuHelpAbout_actionPerformed(e);
			}
		});
		btnExit.setIcon(imgExit);
		btnExit.setToolTipText( StringDecoder.decode("") );
		btnExit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				exitViewer(e);
			}
		});
		btnListen.setIcon(imgStart);
		btnListen.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				startServer();
			}
		});
		btnListen.setToolTipText( StringDecoder.decode("") );
		btnStop.setIcon(imgStop);
		btnStop.setPreferredSize(new Dimension(29, 27));
		btnStop.setToolTipText( StringDecoder.decode("") );
		btnStop.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				stopServer();
			}
		});
		jPanel1.setLayout(borderLayout2);
		jPanel2.setPreferredSize(new Dimension(10, 80));
		// With a null layout, the children below are placed at absolute pixel positions by
		// setBounds.
		jPanel2.setLayout(null);
		jLabel1.setText( StringDecoder.decode("") );
		jLabel1.setBounds(new Rectangle(9, 6, 187, 15));
		txtMaxElapsedTime.setToolTipText( StringDecoder.decode("") );
		txtMaxElapsedTime.setText("");
		txtMaxElapsedTime.setBounds(new Rectangle(206, 3, 57, 21));
		txtMaxElapsedTime.addKeyListener(new MaxElapsedKeyListener(this));
		jLabel2.setToolTipText( StringDecoder.decode("") );
		jLabel2.setText( StringDecoder.decode("") );
		jLabel2.setBounds(new Rectangle(9, 30, 162, 15));
		lblPendingRecords.setFont(new java.awt.Font( StringDecoder.decode("") , 1, 11));
		lblPendingRecords.setForeground(Color.red);
		lblPendingRecords.setToolTipText( StringDecoder.decode("") );
		lblPendingRecords.setText("");
		lblPendingRecords.setBounds(new Rectangle(206, 30, 58, 15));
		pnlDetail.setPreferredSize(new Dimension(10, 100));
		pnlDetail.setLayout(null);
		jLabel3.setText( StringDecoder.decode("") );
		jLabel3.setBounds(new Rectangle(10, 10, 97, 15));
		jLabel4.setText( StringDecoder.decode("") );
		jLabel4.setBounds(new Rectangle(10, 33, 97, 15));
		jLabel5.setText( StringDecoder.decode("") );
		jLabel5.setBounds(new Rectangle(10, 57, 97, 15));
		txtEntryTime.setText("");
		txtEntryTime.setBounds(new Rectangle(151, 10, 197, 15));
		txtExitTime.setText("");
		txtExitTime.setBounds(new Rectangle(151, 33, 197, 15));
		txtStackNumber.setText("");
		txtStackNumber.setBounds(new Rectangle(151, 57, 197, 15));
		// Auto-scroll starts on; processRecord checks it each time a row is added.
		chkAutoScroll.setSelected(true);
		chkAutoScroll.setText("");
		chkAutoScroll.setBounds(new Rectangle(203, 50, 83, 20));
		jLabel6.setText( StringDecoder.decode("") );
		jLabel6.setBounds(new Rectangle(9, 53, 183, 15));
		btnClear.setMaximumSize(new Dimension(29, 27));
		btnClear.setMinimumSize(new Dimension(29, 27));
		btnClear.setPreferredSize(new Dimension(29, 27));
		btnClear.setIcon(imgClear);
		btnClear.setText("");
		btnClear.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				clearGrid();
			}
		});
		jToolBar.add(btnExit);
		jToolBar.add(btnListen);
		jToolBar.add(btnStop);
		jToolBar.add(btnClear, null);
		jMenuFile.add(jMenuFileExit);
		jMenuHelp.add(jMenuHelpAbout);
		jMenuBar1.add(jMenuFile);
		jMenuBar1.add(jMenuHelp);
		this.setJMenuBar(jMenuBar1);
		contentPane.add(jToolBar,  StringDecoder.decode("") );
		contentPane.add(statusBar,  StringDecoder.decode("") );
		contentPane.add(jPanel1,  StringDecoder.decode("") );
		jPanel1.add(jPanel2,  StringDecoder.decode("") );
		jPanel1.add(jScrollPane1,  StringDecoder.decode("") );
		jPanel1.add(pnlDetail,  StringDecoder.decode("") );
		jPanel2.add(jLabel1, null);
		jPanel2.add(txtMaxElapsedTime, null);
		jPanel2.add(jLabel2, null);
		jPanel2.add(lblPendingRecords, null);
		jPanel2.add(chkAutoScroll, null);
		jPanel2.add(jLabel6, null);
		pnlDetail.add(jLabel3, null);
		pnlDetail.add(jLabel4, null);
		pnlDetail.add(jLabel5, null);
		pnlDetail.add(txtEntryTime, null);
		pnlDetail.add(txtExitTime, null);
		pnlDetail.add(txtStackNumber, null);
	}

	/**
	 * These fields are declared after jbInit, but field initializers run before the constructor
	 * body, so they already exist when jbInit uses them.
	 */
	JScrollPane jScrollPane1 = new JScrollPane();
	LogTable grdMain;
	JLabel jLabel1 = new JLabel();
	JTextField txtMaxElapsedTime = new JTextField();
	JLabel jLabel2 = new JLabel();
	JLabel lblPendingRecords = new JLabel();
	JPanel pnlDetail = new JPanel();
	JLabel jLabel3 = new JLabel();
	JLabel jLabel4 = new JLabel();
	JLabel jLabel5 = new JLabel();
	JLabel txtEntryTime = new JLabel();
	JLabel txtExitTime = new JLabel();
	JLabel txtStackNumber = new JLabel();
	JCheckBox chkAutoScroll = new JCheckBox();
	JLabel jLabel6 = new JLabel();

	//Format a timestamp as date and time
	public String formatDate(long val) {
		try {
			// Formats in the default locale and time zone, with a short date and a long time; any
			// exception is printed and an empty string is returned.
			return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG).format(new Date(val));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	//Clear the contents off the main grid
	private void clearGrid() {
		// Only the table is emptied; allInputRecords and pendingRecords keep their contents.
		grdMain.clear();
		grdMain.invalidate();
	}

	private void setupMainGrid() {
		// Each call creates a fresh table, places it in the scroll pane's viewport and attaches
		// this frame to its selection model.
		grdMain = new LogTable();
		jScrollPane1.getViewport().add(grdMain, null);
		grdMain.getSelectionModel().addListSelectionListener(this);
	}

	//File | Exit action performed
	public void exitViewer(ActionEvent e) {
		// The event is not read, so callers such as processWindowEvent may pass null.
		System.exit(0);
	}

	void updateMaxElapsedTime() {
		try {
			// For example, text "250" sets the threshold to 250. Empty or non-numeric text prints
			// a message and keeps the previous value.
			maxElapsedTime = Integer.parseInt(txtMaxElapsedTime.getText());
		}
		catch (NumberFormatException nfe) {
			System.out.println( StringDecoder.decode("") );
		}
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		// Column 5 holds the PerformanceInfo object itself; its enter time, exit time and stack
		// number fill the detail panel.
		PerformanceInfo ph = (PerformanceInfo) grdMain.getValueAt( grdMain.getSelectedRow(), 5);
		txtEntryTime.setText( formatDate(ph.getEnterTime()));
		txtExitTime.setText( formatDate(ph.getExitTime()));
		txtStackNumber.setText( "" + ph.getStackNumber());
	}

	private void startListening() {
		int port = 0;
		try {
			// The port comes from a system property with a default. If the text is not a number,
			// the port falls back to 7500.
			port = Integer.parseInt ( System.getProperty ( StringDecoder.decode("") , StringDecoder.decode("") ));
		}
		catch (NumberFormatException numEx) {
			port = 7500;
		}
		
		LoggingFW.log(20000, this, StringDecoder.decode("") + port );
			
		
		if (!viewerIsSet) {
			LoggingFW.setPerformanceViewer ( this );
			viewerIsSet = true;
		}

		try {
			// Runs on the background thread, so the blocking accept loop does not freeze the
			// window. Closing the server socket makes accept throw an IOException, which ends the
			// loop silently; a failure to bind ends it the same way.
			serverSocket = new ServerSocket(port);
			while (true) {
				Socket s = serverSocket.accept();
				clientSockets.add(s);

				clientCount++;
				// Each connection gets its own thread running log4j's SocketNode. SocketNode reads
				// serialized logging events from the socket and passes them to the logger
				// repository.
				new Thread(new SocketNode(s, LogManager.getLoggerRepository()) ).start();

				LoggingFW.log(20000, this, StringDecoder.decode("") + clientCount);
			}
		}
		catch (java.io.IOException ioe) {
		}
	}

	private void processRecord(PerformanceInfo ph) {
		// Swing components and the unsynchronized maps are touched here, so any call off the event
		// dispatch thread is logged and rejected with an exception.
		if ( !SwingUtilities.isEventDispatchThread() ){
			LoggingFW.log ( 40000, this, StringDecoder.decode("") );
			throw new RuntimeException ( StringDecoder.decode("") );
		}
			
		
		Hashtable map;
		GridRowEntry newEntry;

		// Retrieve an entry for this IP address
		map = (Hashtable) allInputRecords.get(ph.getSourceIP());
		if (map == null) {
			map = new Hashtable(11);
			allInputRecords.put(ph.getSourceIP(), map);
		}

		// Retrieve an entry for this thread
		HashMap mapRecords = (HashMap) map.get(ph.getThreadName());
		if (mapRecords == null) {
			mapRecords = new HashMap(5000);
			map.put(ph.getThreadName(), mapRecords);
		}

		// Retrieve an entry for this serial number
		newEntry = (GridRowEntry) mapRecords.get( ph.getSerialNumber() + "");

		// Process a new entry. Note that it may be possible that this
		// is a Stop record. In which we'll need to process the stop record
		// accordingly.
		if (newEntry == null) {
			newEntry = new GridRowEntry(ph);
			mapRecords.put(newEntry.getSerialNumber() + "", newEntry); // Put the record in a map for future reference ...
			// An exit time of -1 marks a record with no exit yet, which is counted as pending.
			if (newEntry.getExitTime() == -1) {
				pendingRecords++;
				lblPendingRecords.setText(pendingRecords + "");
			}

			// Add it to the grid ...
			int row = grdMain.addRow(newEntry);

			// The row index from addRow is stored in the entry, so the later exit record updates
			// the same row.
			newEntry.setGridRow(row);
			if (chkAutoScroll.isSelected()) {
				// Column -1 still gives the row's vertical extent, which is enough to scroll the
				// row into view.
				grdMain.scrollRectToVisible(grdMain.getCellRect(row, -1, true));
			}
		}
		else {
			
			// A second record with a known key is treated as the exit. Its exit time is copied and
			// the new elapsed time is written into column 1 as text.
			newEntry.setExitTime(ph.getExitTime());
			grdMain.setValueAt ( newEntry.getElapsedTime() + "", newEntry.getGridRow(), 1 );

			// Adjust the row heights if necessary ...
			if (newEntry.getElapsedTime() < maxElapsedTime && newEntry.getElapsedTime() >= 0) {
				// For example, with a threshold of 100, an elapsed time of 40 gives a row height
				// of 1 and nearly hides the row. Times of 150 or below 0 keep the normal height.
				grdMain.setRowHeight(newEntry.getGridRow(), 1);
			}
			
			pendingRecords--;
			lblPendingRecords.setText(pendingRecords + "");

		}
	}

	/**
	 * Starts the server.
	 */

	JButton btnClear = new JButton();

	private void startServer() {
		// Disabling Listen while Stop is enabled keeps a second press from starting another
		// listening thread.
		btnListen.setEnabled(false);
		btnStop.setEnabled(true);

		// State is reset before the listening thread starts, so records that arrive go into the
		// fresh grid and maps.
		pendingRecords = 0;
		setupMainGrid();
		allInputRecords = new Hashtable(11);
		grdMain.clear();

		// Start the server in a separate thread
		Runnable r = new Runnable() {
			public void run() {
				startListening();
			}
		};

		new Thread(r).start();
		statusBar.setText( StringDecoder.decode("") );
	}

	/**
	 * This method stops the server. Note, however, that the server cannot be resumed, and 
	 * must be restarted.
	 */
	private void stopServer() {
		// Closing the server socket ends the listening loop, and closing each client socket ends
		// its SocketNode read. IOExceptions are ignored.
		try {
			btnListen.setEnabled(true);
			btnStop.setEnabled(false);

			serverSocket.close();
			for (int i = 0; i < clientSockets.size(); i++) {
				((Socket) clientSockets.get(i)).close();
			}
		}
		catch (IOException ioe) {
		}
	}

	//Overridden so we can exit when window is closed
	@Override
	protected void processWindowEvent(WindowEvent e) {
		// The superclass runs first so registered listeners get the event before the JVM exits.
		super.processWindowEvent(e);
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			exitViewer(null);
		}
	}

	//Help | About action performed
	public void jMenuHelpAbout_actionPerformed(ActionEvent e) {
		MainFrame_AboutBox dlg = new MainFrame_AboutBox(this);
		Dimension dlgSize = dlg.getPreferredSize();
		Dimension frmSize = getSize();
		Point loc = getLocation();
		// Centers the dialog on the frame. For example, a 400x383 frame at (100,50) and a 200x100
		// dialog give (200-100... )/... that is (400-200)/2+100 = 200 and (383-100)/2+50 = 191.
		dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
		dlg.setModal(true);
		dlg.pack();
		// The dialog is modal, so this call blocks until the dialog is closed.
		dlg.show();
	}

	// Records arrive from other threads; process them on the event dispatch thread
	@Override
	public void addRecord(final PerformanceInfo ph) {
		// May be called from any thread. invokeLater queues records in arrival order on the event
		// dispatch thread, which meets processRecord's thread check.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				processRecord(ph);
			}
		});
	}

	JPanel jPanel1 = new JPanel();
	JPanel jPanel2 = new JPanel();

}
