/*
 * Swing window that shows enter/exit performance records in a LogTable and counts how many are
 * still open. It registers itself with LoggingFW as the performance viewer and runs a ServerSocket
 * accept loop on a background thread. Each accepted client gets its own reader thread, which
 * deserializes log4j LoggingEvents and passes each one to the local logger's appenders. Records
 * arrive through the PerformanceViewer callback addRecord, which hands them to the event dispatch
 * thread. There processRecord files them by source IP, then thread name, then serial number, so a
 * second record with a known serial completes the first. The Listen, Stop and Clear buttons
 * restart the server, close the sockets and empty the grid.
 */
package com.velronia.commons.util.logging.perfmon;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.logging.PerformanceInfo;
import com.velronia.commons.util.logging.PerformanceViewer;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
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
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;
import org.apache.log4j.spi.LocationInfo;
import org.apache.log4j.spi.LoggerRepository;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableInformation;

import unnamed.StringDecoder;

/**
 * A frame to hold a JTable and display Logging records in it
 */
public class MainFrame extends JFrame implements PerformanceViewer, ListSelectionListener {


	ImageIcon imgExit;
	ImageIcon imgStart;
	ImageIcon imgStop;
	ImageIcon imgClear;
	/**
	 * Sockets accepted by startListening; stopServer closes each in turn.
	 */
	private ArrayList clientSockets = new ArrayList();
	/**
	 * Maps source IP to a map of thread name to a map of serial-number string to GridRowEntry.
	 * startServer replaces it with a fresh table, and only processRecord reads or writes it, on
	 * the event dispatch thread.
	 */
	private Hashtable allInputRecords;
	JPanel contentPane;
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
	LogTable grdMain;
	BorderLayout borderLayout1 = new BorderLayout();
	JPanel jPanel1 = new JPanel();
	BorderLayout borderLayout2 = new BorderLayout();
	JPanel jPanel2 = new JPanel();
	JScrollPane jScrollPane1 = new JScrollPane();
	private int clientCount = 0;
	private ServerSocket serverSocket;
	/**
	 * Makes sure LoggingFW.setPerformanceViewer is called only once, so restarting with the Listen
	 * button does not register this frame again.
	 */
	private boolean viewerIsSet = false;
	JLabel jLabel1 = new JLabel();

	JTextField txtMaxElapsedTime;
	JLabel jLabel2 = new JLabel();
	JLabel lblPendingRecords;

	JPanel pnlDetail;
	JLabel jLabel3;
	JLabel jLabel4;
	JLabel jLabel5;
	JLabel txtEntryTime;
	JLabel txtExitTime;
	JLabel txtStackNumber;
	JCheckBox chkAutoScroll;
	JLabel jLabel6;
	JButton btnClear;

	/**
	 * Threshold in milliseconds taken from txtMaxElapsedTime. Completed rows faster than this are
	 * shrunk to 1 pixel high; at 0 no row shrinks, because the elapsed time must also be at least
	 * 0.
	 */
	int maxElapsedTime = 0;
	/**
	 * Count of rows shown without an exit time. startServer resets it, processRecord raises it for
	 * an open entry and lowers it for a completing record.
	 */
	int pendingRecords = 0;

	/**
	 * Process a window event. This is overridden to handle a window closing event and exit the viewer
	 * 
	 * @param evt
	 */
	protected void processWindowEvent(WindowEvent evt) {
		super.processWindowEvent(evt);
		// Closing the window ends the whole JVM through exitViewer, not just this frame.
		if (evt.getID() == WindowEvent.WINDOW_CLOSING) {
			exitViewer(null);
		}
	}

	/*--------------------------------------------------------------------------
	 * 
	 * Private functions
	 * 
	 */
	private void updateMaxElapsedTime() {
		try {
			// Parsed again on every key release. For text that is not a whole number, including an
			// empty field, the last valid threshold is kept and a message is printed.
			maxElapsedTime = Integer.parseInt(txtMaxElapsedTime.getText());
		} catch (NumberFormatException ex) {
			System.out.println(StringDecoder.decode(""));
		}
	}

	
	private void processRecord(PerformanceInfo newR) {
		
		// All grid, label and map access must run on the event dispatch thread. addRecord ensures
		// this; a call from any other thread is logged and rejected with an exception.
		if (!SwingUtilities.isEventDispatchThread()) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			throw new RuntimeException(StringDecoder.decode(""));
		}

		/*--------------------------------------------------------------------------
		 * 
		 * Get the first level table, keyed by source IP
		 * 
		 */
		Hashtable ht1;
		// The nested tables are created lazily, on the first record from a new source IP or
		// thread.
		if ((ht1 = (Hashtable) allInputRecords.get(newR.getSourceIP())) == null) {
			ht1 = new Hashtable(11);
			allInputRecords.put(newR.getSourceIP(), ht1);
		}

		/*--------------------------------------------------------------------------
		 * 
		 * Get the second level HashMap, keyed by thread name
		 * 
		 */
		HashMap ht2;
		if ((ht2 = (HashMap) ht1.get(newR.getThreadName())) == null) {
			ht2 = new HashMap(5000);
			ht1.put(newR.getThreadName(), ht2);
		}
		
        /*--------------------------------------------------------------------------
         * 
         * Check whether this is an exit record or entry record.
         * 
         * EXIT TYPE - record has been seen before
         * 
         * Fetch the entry stored when we handled the ENTRY type record.
         * Update its exit time and show it
         * 
         * ENTRY TYPE - record is being seen the first time
         * 
         * Create a new grid entry for this record and store it
         * 
         */
		GridRowEntry r;
		// Serial numbers are turned into strings to serve as keys, so the lookup tells whether
		// this serial was already seen from the same IP and thread. Example: serial 42 first
		// arrives and is stored under "42"; the next record with serial 42 takes the else branch
		// and supplies the exit time.
		if ((r = (GridRowEntry) ht2.get(newR.getSerialNumber() + "")) == null) {
			/*--------------------------------------------------------------------------
			 * 
			 * ENTRY TYPE:
			 * 
			 */
			r = new GridRowEntry(newR);
			ht2.put(r.getSerialNumber() + "", r);

			/*--------------------------------------------------------------------------
			 * 
			 * Increase the count of incomplete requests
			 * 
			 */
			if (r.getExitTime() == -1) {
				// A first record that already carries an exit time is shown as complete and is not
				// counted as pending.
				pendingRecords++;
				lblPendingRecords.setText("" + pendingRecords);
			}

			/*--------------------------------------------------------------------------
			 * 
			 * Add the new data in our GRID
			 * 
			 */
			int gridPos;
			// The row index is kept on the entry so that the later completing record updates this
			// same row.
			r.setGridRow(gridPos = grdMain.addRow(r));
			if (chkAutoScroll.isSelected()) {
				grdMain.scrollRectToVisible(grdMain.getCellRect(gridPos, -1, true));
			}
		} else {
			/*--------------------------------------------------------------------------
			 * 
			 * EXIT TYPE:
			 * 
			 * The first part of the record sequence is saved. Add the exit time as well.
			 * 
			 */
			r.setExitTime(newR.getExitTime());

			/*--------------------------------------------------------------------------
			 * 
			 * This record has been added to our Grid. Update the elapsed time, so that we 
			 * can see the difference in our GRID
			 * 
			 */
			grdMain.setValueAt(r.getElapsedTime() + "", r.getGridRow(), 1);

			/*--------------------------------------------------------------------------
			 * 
			 * Resize the row height of those rows in our GRID that have elapsed time less 
			 * than the threshold defined
			 * 
			 */
			if (r.getElapsedTime() < maxElapsedTime && r.getElapsedTime() >= 0) {
				// Example: with a threshold of 100, an entry entered at 1000 and left at 1040 has
				// an elapsed time of 40, so its row shrinks to 1 pixel; an elapsed time of 150
				// keeps full height. The >= 0 test skips the -1 that getElapsedTime returns while
				// the exit time is unset.
				grdMain.setRowHeight(r.getGridRow(), 1);
			}

			/*--------------------------------------------------------------------------
			 * 
			 * EXIT time has been populated above. Decrease the count
			 * 
			 */
			pendingRecords--;
			lblPendingRecords.setText("" + pendingRecords);
		}
	}

	public String formatDate(long dateTime) {
		try {
			// Formats a SHORT date with a LONG time in the default locale. An unset exit time of
			// -1 still formats, as one millisecond before the epoch.
			return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG).format(new Date(dateTime));
		} catch (Exception ex) {
			ex.printStackTrace();
			return "";
		}
	}

	private void startServer() {
		// While the server is listening, only Stop is enabled.
		btnListen.setEnabled(false);
		btnStop.setEnabled(true);

		pendingRecords = 0;
		// Each start builds a new LogTable and a new record map, so rows and pending counts from
		// an earlier run are dropped.
		setupMainGrid();
		allInputRecords = new Hashtable(11);
		grdMain.clear();

		Runnable runnable = new Runnable() {
			public void run() {
				startListening();
			}
		};

		// The accept loop blocks, so it runs on its own thread and startServer returns to its
		// caller at once.
		Thread t = new Thread(runnable);
		t.start();

		statusBar.setText(StringDecoder.decode(""));
	}

	public MainFrame() {
		// Window events must be enabled for processWindowEvent to receive the closing event.
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		try {
			// The UI must be built before startServer, which uses btnListen, jScrollPane1 and
			// statusBar. An exception in either call is printed, and the frame is still
			// constructed.
			jbInit();
			startServer();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void stopServer() {
		try {
			btnListen.setEnabled(true);
			btnStop.setEnabled(false);
			// Closing the ServerSocket makes the blocked accept throw, which ends startListening's
			// loop. Closing each client socket ends its readEvents loop. An IOException stops the
			// remaining closes.
			serverSocket.close();
			for (int i = 0; i < clientSockets.size(); i++) {
				((Socket) clientSockets.get(i)).close();
			}
		} catch (IOException ex) {
		}
	}

	private void startListening() {
		// The port comes from a system property with a default string; if the resulting value is
		// not an integer, the port is 7500.
		int port = 0;
		try {
			String portSt = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
			port = Integer.parseInt(portSt);
		} catch (NumberFormatException ex) {
			port = 7500;
		}

		LoggingFW.log(20000, this, StringDecoder.decode("") + port);

		// Registration runs on the listener thread, during the first start only.
		if (!viewerIsSet) {
			LoggingFW.setPerformanceViewer(this);
			viewerIsSet = true;
		}

		try {
			// An IOException from bind or accept ends this method and its thread; the buttons are
			// not reset here.
			serverSocket = new ServerSocket(port);
			while (true) {
				Socket clientSocket = serverSocket.accept();
				clientSockets.add(clientSocket);
				clientCount++;

				// Copied to a final local so the anonymous Runnable can capture it.
				final Socket eventSocket = clientSocket;
				new Thread(new Runnable() {
					public void run() {
						readEvents(eventSocket);
					}
				}).start();
				LoggingFW.log(20000, this, StringDecoder.decode("") + clientCount);
			}
		} catch (IOException ex) {
		}
	}

	/**
	 * Lists the class names that resolveClass in readEvents will load: LoggingEvent and the types
	 * its serialized form carries. Any other class in the stream is refused before it is resolved.
	 */
	private static boolean isLoggingEventClass(String name) {
		return name.equals(LoggingEvent.class.getName()) || name.equals(LocationInfo.class.getName())
				|| name.equals(ThrowableInformation.class.getName()) || name.equals(Level.class.getName())
				|| name.equals(Priority.class.getName()) || name.equals(Hashtable.class.getName())
				|| name.equals(String.class.getName()) || name.equals(String[].class.getName());
	}

	private void readEvents(Socket socket) {
		ObjectInputStream ois = null;
		try {
			// resolveClass is overridden so that any class not accepted by isLoggingEventClass
			// raises InvalidClassException, which ends the read loop.
			ois = new ObjectInputStream(new BufferedInputStream(socket.getInputStream())) {
				protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					if (!isLoggingEventClass(desc.getName())) {
						throw new InvalidClassException(desc.getName(), "Unsupported class");
					}
					return super.resolveClass(desc);
				}
			};
			LoggerRepository hierarchy = LogManager.getLoggerRepository();
			while (true) {
				// Reads until the stream ends or fails. Each event goes to the local logger of the
				// same name only if its level meets that logger's effective level. Any exception,
				// including the end of the stream, leaves the loop, and the finally block closes
				// the stream and the socket.
				LoggingEvent event = (LoggingEvent) ois.readObject();
				Logger remoteLogger = hierarchy.getLogger(event.getLoggerName());
				if (event.getLevel().isGreaterOrEqual(remoteLogger.getEffectiveLevel())) {
					remoteLogger.callAppenders(event);
				}
			}
		} catch (Exception ex) {
		} finally {
			try {
				if (ois != null) {
					ois.close();
				}
			} catch (IOException ex) {
			}
			try {
				socket.close();
			} catch (IOException ex) {
			}
		}
	}

	/**
	 * Exit when the user selects Exit from the File menu
	 * 
	 * @param e
	 */
	public void exitViewer(ActionEvent e) {
		// The event argument is not used, which is why processWindowEvent can pass null.
		System.exit(0);
	}

	private void setupMainGrid() {
		grdMain = new LogTable();
		// JViewport.add replaces the viewport's view, so the previous table leaves the display.
		// The listener is attached to the new table's selection model.
		jScrollPane1.getViewport().add(grdMain, null);
		ListSelectionModel rowSM = grdMain.getSelectionModel();
		rowSM.addListSelectionListener(this);
	}

	public void valueChanged(ListSelectionEvent event) {
		// Column 5 holds the record object itself; the detail panel shows its enter time, exit
		// time and stack number.
		PerformanceInfo r = (PerformanceInfo) grdMain.getValueAt(grdMain.getSelectedRow(), 5);
		txtEntryTime.setText(formatDate(r.getEnterTime()));
		txtExitTime.setText(formatDate(r.getExitTime()));
		txtStackNumber.setText(r.getStackNumber() + "");
	}

	private void clearGrid() {
		// Only the table is cleared; allInputRecords and pendingRecords keep their contents until
		// the next startServer.
		grdMain.clear();
		grdMain.invalidate();
	}

	public void addRecord(final PerformanceInfo r) {
		// May be called from any thread. Records are queued to the event dispatch thread, which
		// processRecord requires, and are processed in the order they were queued.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				processRecord(r);
			}
		});
	}

	public void jMenuHelpAbout_actionPerformed(ActionEvent e) {
		MainFrame_AboutBox dlg = new MainFrame_AboutBox(this);
		Dimension dlgSize = dlg.getPreferredSize();
		Dimension frmSize = getSize();
		Point loc = getLocation();
		// Centres the dialog over the frame. Example: a 400x383 frame at (100,50) with a 200x100
		// dialog gives (100+100, 141+50) = (200,191).
		dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
		// Because the dialog is modal, show() blocks until it is closed.
		dlg.setModal(true);
		dlg.pack();
		dlg.show();
	}

	/**
	 * Builds the menus, the toolbar, the top panel (threshold field, pending label, auto-scroll
	 * box) and the detail panel; both panels use a null layout with absolute bounds. The table
	 * itself is added later by setupMainGrid.
	 */
	private void jbInit() throws Exception {
		imgExit = new ImageIcon(MainFrame.class.getResource(StringDecoder.decode("")));
		imgStart = new ImageIcon(MainFrame.class.getResource(StringDecoder.decode("")));
		imgStop = new ImageIcon(MainFrame.class.getResource(StringDecoder.decode("")));
		imgClear = new ImageIcon(MainFrame.class.getResource(StringDecoder.decode("")));
		contentPane = (JPanel) this.getContentPane();
		contentPane.setLayout(borderLayout1);
		this.setSize(new Dimension(400, 383));
		this.setTitle(StringDecoder.decode(""));
		statusBar.setText(StringDecoder.decode(""));
		jMenuFile.setText(StringDecoder.decode(""));
		jMenuFileExit.setText(StringDecoder.decode(""));
		jMenuFileExit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				exitViewer(e);
			}
		});
		jMenuHelp.setText(StringDecoder.decode(""));
		jMenuHelpAbout.setText(StringDecoder.decode(""));
		jMenuHelpAbout.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				jMenuHelpAbout_actionPerformed(e);
			}
		});
		btnExit.setIcon(imgExit);
		btnExit.setToolTipText(StringDecoder.decode(""));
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
		btnListen.setToolTipText(StringDecoder.decode(""));
		btnStop.setIcon(imgStop);
		btnStop.setPreferredSize(new Dimension(29, 27));
		btnStop.setToolTipText(StringDecoder.decode(""));
		btnStop.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				stopServer();
			}
		});
		jPanel1.setLayout(borderLayout2);
		jPanel2.setPreferredSize(new Dimension(10, 80));
		jPanel2.setLayout(null);
		jLabel1.setText(StringDecoder.decode(""));
		jLabel1.setBounds(new Rectangle(9, 6, 187, 15));
		txtMaxElapsedTime = new JTextField();
		txtMaxElapsedTime.setToolTipText(StringDecoder.decode(""));
		// Starts empty, so maxElapsedTime stays 0 until a number is typed.
		txtMaxElapsedTime.setText("");
		txtMaxElapsedTime.setBounds(new Rectangle(206, 3, 57, 21));
		txtMaxElapsedTime.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				updateMaxElapsedTime();
			}
		});
		jLabel2.setToolTipText(StringDecoder.decode(""));
		jLabel2.setText(StringDecoder.decode(""));
		jLabel2.setBounds(new Rectangle(9, 30, 162, 15));
		lblPendingRecords = new JLabel();
		lblPendingRecords.setFont(new Font(StringDecoder.decode(""), 1, 11));
		lblPendingRecords.setForeground(Color.red);
		lblPendingRecords.setToolTipText(StringDecoder.decode(""));
		lblPendingRecords.setText("");
		lblPendingRecords.setBounds(new Rectangle(206, 30, 58, 15));
		pnlDetail = new JPanel();
		pnlDetail.setPreferredSize(new Dimension(10, 100));
		pnlDetail.setLayout(null);
		jLabel3 = new JLabel();
		jLabel3.setText(StringDecoder.decode(""));
		jLabel3.setBounds(new Rectangle(10, 10, 97, 15));
		jLabel4 = new JLabel();
		jLabel4.setText(StringDecoder.decode(""));
		jLabel4.setBounds(new Rectangle(10, 33, 97, 15));
		jLabel5 = new JLabel();
		jLabel5.setText(StringDecoder.decode(""));
		jLabel5.setBounds(new Rectangle(10, 57, 97, 15));
		txtEntryTime = new JLabel();
		txtEntryTime.setText("");
		txtEntryTime.setBounds(new Rectangle(151, 10, 197, 15));
		txtExitTime = new JLabel();
		txtExitTime.setText("");
		txtExitTime.setBounds(new Rectangle(151, 33, 197, 15));
		txtStackNumber = new JLabel();
		txtStackNumber.setText("");
		txtStackNumber.setBounds(new Rectangle(151, 57, 197, 15));
		chkAutoScroll = new JCheckBox();
		// Auto-scroll is on by default; processRecord checks it for each new row.
		chkAutoScroll.setSelected(true);
		chkAutoScroll.setText("");
		chkAutoScroll.setBounds(new Rectangle(203, 50, 83, 20));
		jLabel6 = new JLabel();
		jLabel6.setText(StringDecoder.decode(""));
		jLabel6.setBounds(new Rectangle(9, 53, 183, 15));
		btnClear = new JButton();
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
		// The BorderLayout constraints for these panels come from StringDecoder.decode.
		contentPane.add(jToolBar, StringDecoder.decode(""));
		contentPane.add(statusBar, StringDecoder.decode(""));
		contentPane.add(jPanel1, StringDecoder.decode(""));
		jPanel1.add(jPanel2, StringDecoder.decode(""));
		jPanel1.add(jScrollPane1, StringDecoder.decode(""));
		jPanel1.add(pnlDetail, StringDecoder.decode(""));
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

}
