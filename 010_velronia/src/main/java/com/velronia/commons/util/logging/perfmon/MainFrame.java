/*
 * Swing monitor window that collects timed performance records and shows them in a table.
 * startServer resets the table and record maps, then starts a background thread that runs a server
 * socket, registers this frame with LoggingFW and hands each accepted connection to its own log4j
 * SocketNode thread. Records arrive through addRecord, which queues them onto the event dispatch
 * thread; processRecord then files them by source IP, thread name and serial number. The first
 * record for a key adds a row, and a later one completes that row. Selecting a row fills the
 * detail panel, and stopServer closes every socket so that listening can be started again.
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
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.DateFormat;
import java.util.ArrayList;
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
 * Implements PerformanceViewer so that LoggingFW can pass it records, and ListSelectionListener so
 * that it can react to row selection in its own table.
 */
public class MainFrame extends JFrame implements PerformanceViewer, ListSelectionListener {

	BorderLayout borderLayout2;

	LogTable grdMain;

	JPanel jPanel1;

	JLabel jLabel4;

	JPanel contentPane;

	JLabel jLabel6;

	/**
	 * Incremented for each accepted connection and never decremented; it is used only in the log
	 * message after each accept.
	 */
	private int clientCount = 0;

	/**
	 * Holds every accepted client socket so that stopServer can close them. Entries are added on
	 * the listening thread.
	 */
	private ArrayList clientSockets = new ArrayList();

	JLabel txtEntryTime;

	JLabel jLabel3;

	JLabel txtExitTime;

	JLabel jLabel1;

	/**
	 * Makes sure the frame registers with LoggingFW only once, even though startListening runs
	 * again each time the server is restarted.
	 */
	private boolean viewerIsSet = false;

	JButton btnStop;

	/**
	 * Three-level index of source IP, then thread name, then serial number as a string, ending in
	 * a GridRowEntry. startServer replaces it, so restarting forgets every earlier record.
	 */
	private Hashtable allInputRecords;

	JMenu jMenuHelp;

	ImageIcon imgStop;

	ImageIcon imgStart;

	ImageIcon imgClear;

	JMenuItem jMenuFileExit;

	JLabel lblPendingRecords;

	JCheckBox chkAutoScroll;

	/**
	 * Completed rows whose elapsed time falls in [0, maxElapsedTime) are shrunk to a height of 1.
	 * At the default of 0 that range is empty, so no row shrinks.
	 */
	int maxElapsedTime = 0;

	JMenuBar jMenuBar1;

	JLabel txtStackNumber;

	JButton btnExit;

	/**
	 * Count of rows that were added with no exit time and have not yet been completed. It is shown
	 * in lblPendingRecords.
	 */
	int pendingRecords = 0;

	private ServerSocket serverSocket;

	JPanel jPanel2;

	JLabel statusBar;

	JTextField txtMaxElapsedTime;

	JLabel jLabel2;

	JLabel jLabel5;

	JScrollPane jScrollPane1;

	BorderLayout borderLayout1;

	JPanel pnlDetail;

	JButton btnListen;

	JMenuItem jMenuHelpAbout;

	JMenu jMenuFile;

	ImageIcon imgExit;

	JToolBar jToolBar;

	JButton btnClear;

	private void startListening() {

		int port;

		try {
			// Reads the port from a system property, falling back to the given default. If the
			// result is not a valid integer, the port becomes 7500.
			port = Integer.parseInt(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
		} catch (NumberFormatException e) {
			port = 7500;
		}

		LoggingFW.log(20000, this, new StringBuilder(StringDecoder.decode("")).append(port).toString());

		// Set this viewer as the main viewer
		if (!viewerIsSet) {
			// From here on, LoggingFW is given this frame as its performance viewer.
			LoggingFW.setPerformanceViewer(this);
			viewerIsSet = true;
		}

		try {
			serverSocket = new ServerSocket(port);
			// Blocks in accept on the listening thread. The loop ends only when accept throws an
			// IOException, for example after stopServer closes serverSocket.
			while (true) {
				Socket socket = serverSocket.accept();

				clientSockets.add(socket);
				clientCount++;

				// SocketNode reads serialized log4j events from the socket and logs them through
				// the repository's loggers. Each client gets its own thread, so the accept loop is
				// never held up.
				new Thread(new SocketNode(socket, LogManager.getLoggerRepository())).start();

				LoggingFW.log(20000, this, new StringBuilder(StringDecoder.decode("")).append(clientCount).toString());
			}
		} catch (IOException ie) {
		}
	}

	private void stopServer() {

		try {
			btnListen.setEnabled(true);
			btnStop.setEnabled(false);

			// Closing the server socket makes the pending accept in startListening fail, which
			// ends that thread. Closing each client socket ends its SocketNode's read loop.
			serverSocket.close();

			for (int i = 0; i < clientSockets.size(); i++) {
				Socket s = (Socket) clientSockets.get(i);
				s.close();
			}

		} catch (IOException ie) {
		}
	}

	// Construct the frame
	public MainFrame() {
		jMenuBar1 = new JMenuBar();
		jMenuFile = new JMenu();
		jMenuFileExit = new JMenuItem();
		jMenuHelp = new JMenu();
		jMenuHelpAbout = new JMenuItem();
		jToolBar = new JToolBar();
		btnExit = new JButton();
		btnListen = new JButton();
		btnStop = new JButton();
		statusBar = new JLabel();
		borderLayout1 = new BorderLayout();
		jPanel1 = new JPanel();
		borderLayout2 = new BorderLayout();
		jPanel2 = new JPanel();
		jScrollPane1 = new JScrollPane();
		jLabel1 = new JLabel();
		txtMaxElapsedTime = new JTextField();
		jLabel2 = new JLabel();
		lblPendingRecords = new JLabel();
		pnlDetail = new JPanel();
		jLabel3 = new JLabel();
		jLabel4 = new JLabel();
		jLabel5 = new JLabel();
		txtEntryTime = new JLabel();
		txtExitTime = new JLabel();
		txtStackNumber = new JLabel();
		chkAutoScroll = new JCheckBox();
		jLabel6 = new JLabel();
		btnClear = new JButton();
		// Needed so that processWindowEvent receives window events and can exit on close.
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		try {
			// jbInit must run before startServer, because startServer puts the new grid into
			// jScrollPane1 and changes the buttons and status bar that jbInit configures.
			jbInit();
			startServer();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void updateMaxElapsedTime() {
		try {
			// Called on every key release. If the text is not a valid integer, the previous
			// threshold stays in force.
			maxElapsedTime = Integer.parseInt(txtMaxElapsedTime.getText());

		} catch (NumberFormatException e) {
			System.out.println(StringDecoder.decode(""));
		}
	}

	// Component initialization
	private void jbInit() throws Exception {

		imgExit = new ImageIcon(MainFrame.class.getResource(StringDecoder.decode("")));
		imgStart = new ImageIcon(MainFrame.class.getResource(StringDecoder.decode("")));
		imgStop = new ImageIcon(MainFrame.class.getResource(StringDecoder.decode("")));
		imgClear = new ImageIcon(MainFrame.class.getResource(StringDecoder.decode("")));

		// Setup the main content pane
		contentPane = (JPanel) this.getContentPane();
		contentPane.setLayout(borderLayout1);

		// Setup main frame properties
		this.setSize(new Dimension(400, 383));
		this.setTitle(StringDecoder.decode(""));
		statusBar.setText(" ");
		jMenuFile.setText(StringDecoder.decode(""));
		jMenuFileExit.setText(StringDecoder.decode(""));
		jMenuFileExit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				exitViewer(e);
			}
		});
		jMenuHelp.setText(StringDecoder.decode(""));
		jMenuHelpAbout.setText(StringDecoder.decode(""));

		// Setup event listeners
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
		// A null layout means each child is placed only by the setBounds rectangle it is given.
		jPanel2.setLayout(null);
		jLabel1.setText(StringDecoder.decode(""));
		jLabel1.setBounds(new Rectangle(9, 6, 187, 15));
		txtMaxElapsedTime.setToolTipText(StringDecoder.decode(""));
		txtMaxElapsedTime.setText(""); //$NON-NLS-1$
		txtMaxElapsedTime.setBounds(new Rectangle(206, 3, 57, 21));
		txtMaxElapsedTime.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				updateMaxElapsedTime();
			}
		});
		jLabel2.setToolTipText(StringDecoder.decode(""));
		jLabel2.setText(StringDecoder.decode(""));
		jLabel2.setBounds(new Rectangle(9, 30, 162, 15));
		lblPendingRecords.setFont(new Font(StringDecoder.decode(""), 1, 11));
		lblPendingRecords.setForeground(Color.red);
		lblPendingRecords.setToolTipText(StringDecoder.decode(""));
		lblPendingRecords.setText(""); //$NON-NLS-1$
		lblPendingRecords.setBounds(new Rectangle(206, 30, 58, 15));
		pnlDetail.setPreferredSize(new Dimension(10, 100));
		pnlDetail.setLayout(null);
		jLabel3.setText(StringDecoder.decode(""));
		jLabel3.setBounds(new Rectangle(10, 10, 97, 15));
		jLabel4.setText(StringDecoder.decode(""));
		jLabel4.setBounds(new Rectangle(10, 33, 97, 15));
		jLabel5.setText(StringDecoder.decode(""));
		jLabel5.setBounds(new Rectangle(10, 57, 97, 15));
		txtEntryTime.setText(""); //$NON-NLS-1$
		txtEntryTime.setBounds(new Rectangle(151, 10, 197, 15));
		txtExitTime.setText(""); //$NON-NLS-1$
		txtExitTime.setBounds(new Rectangle(151, 33, 197, 15));
		txtStackNumber.setText(""); //$NON-NLS-1$
		txtStackNumber.setBounds(new Rectangle(151, 57, 197, 15));
		chkAutoScroll.setSelected(true);
		chkAutoScroll.setText(""); //$NON-NLS-1$
		chkAutoScroll.setBounds(new Rectangle(203, 50, 83, 20));
		jLabel6.setText(StringDecoder.decode(""));
		jLabel6.setBounds(new Rectangle(9, 53, 183, 15));
		btnClear.setMaximumSize(new Dimension(29, 27));
		btnClear.setMinimumSize(new Dimension(29, 27));
		btnClear.setPreferredSize(new Dimension(29, 27));
		btnClear.setIcon(imgClear);
		btnClear.setText(""); //$NON-NLS-1$
		btnClear.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				clearGrid();
			}
		});

		// Now, tie everything together
		jToolBar.add(btnExit);
		jToolBar.add(btnListen);
		jToolBar.add(btnStop);
		jToolBar.add(btnClear, null);
		jMenuFile.add(jMenuFileExit);
		jMenuHelp.add(jMenuHelpAbout);
		jMenuBar1.add(jMenuFile);
		jMenuBar1.add(jMenuHelp);
		this.setJMenuBar(jMenuBar1);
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

	// Overridden so we can exit when window is closed
	protected void processWindowEvent(WindowEvent e) {
		// Default window handling runs first, then closing the window ends the whole process.
		super.processWindowEvent(e);
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			exitViewer(null);
		}
	}

	public void exitViewer(ActionEvent evt) {
		System.exit(0);
	}

	// Resets the grid and starts listening for clients on a background thread
	private void startServer() {

		// Only one of Listen and Stop is enabled at a time; stopServer swaps them back.
		btnListen.setEnabled(false);
		btnStop.setEnabled(true);
		pendingRecords = 0;
		// A fresh LogTable is built on every start and replaces the previous view, so old rows
		// disappear along with the reset maps below.
		setupMainGrid();
		allInputRecords = new Hashtable(11);
		grdMain.clear();

		Runnable t = new Runnable() {
			public void run() {
				startListening();
			}
		};
		
		// Runs startListening off the event dispatch thread, because accept blocks.
		new Thread(t).start();
		
		statusBar.setText(StringDecoder.decode(""));
	}

	public void jMenuHelpAbout_actionPerformed(ActionEvent e) {
		MainFrame_AboutBox dlg = new MainFrame_AboutBox(this);
		Dimension dlgSize = dlg.getPreferredSize();
		Dimension frmSize = getSize();
		Point loc = getLocation();
		// Centres the dialog on the frame. For example, a 400x383 frame at (100,50) and a 200x100
		// dialog give (200,191), because (383-100)/2 truncates to 141.
		dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
		dlg.setModal(true);
		dlg.pack();
		dlg.show();
	}

	private void processRecord(PerformanceInfo pi) {

		// Everything below touches Swing components and unsynchronized maps, so it must run on the
		// event dispatch thread. addRecord is the route that guarantees this.
		if (!javax.swing.SwingUtilities.isEventDispatchThread()) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			throw new RuntimeException(StringDecoder.decode(""));
		}

		// First drill down to the correct HashMap. If at any
		// level the destination HashMap does not exist, create one.
		Hashtable currentIpEntry;
		if ((currentIpEntry = (Hashtable) allInputRecords.get(pi.getSourceIP())) == null) {
			currentIpEntry = new Hashtable(11);
			allInputRecords.put(pi.getSourceIP(), currentIpEntry);
		}

		HashMap currentThreadEntry;
		if ((currentThreadEntry = (HashMap) currentIpEntry.get(pi.getThreadName())) == null) {
			currentThreadEntry = new HashMap(5000);
			currentIpEntry.put(pi.getThreadName(), currentThreadEntry);
		}

		GridRowEntry row;
		// A serial number not yet seen for this IP and thread starts a new row. A repeat is taken
		// to be the completion of that earlier call.
		if ((row = (GridRowEntry) currentThreadEntry.get(pi.getSerialNumber() + "")) == null) {
			// This is a new entry
			row = new GridRowEntry(pi);
			currentThreadEntry.put(row.getSerialNumber() + "", row);

			// If this records has not completed, add to the pending list
			if (row.getExitTime() == -1) {
				// this is a pending record - update count
				pendingRecords++;
				lblPendingRecords.setText(pendingRecords + "");
			}

			// add it to the grid
			int i = grdMain.addRow(row);
			// The table index is stored on the entry so that the completing record can update the
			// same row later.
			row.setGridRow(i);

			// Scroll so that the row added is visible
			if (chkAutoScroll.isSelected()) {
				grdMain.scrollRectToVisible(grdMain.getCellRect(i, -1, true));
			}

		} else {
			// This is a pending record and must modifiy the
			// one already in the grid

			row.setExitTime(pi.getExitTime());
			// Column 1 holds the elapsed time as text.
			grdMain.setValueAt(row.getElapsedTime() + "", row.getGridRow(), 1);

			// For example, with a threshold of 50, a completed call of 30 shrinks to height 1 and
			// drops almost out of sight, while one of 80 stays full height. A negative elapsed
			// time never shrinks.
			if (row.getElapsedTime() < maxElapsedTime && row.getElapsedTime() >= 0) {
				grdMain.setRowHeight(row.getGridRow(), 1);
			}

			// Each completing record lowers the pending count shown in the panel.
			pendingRecords--;
			lblPendingRecords.setText(pendingRecords + "");
		}
	}

	public String formatDate(long date) {

		try {
			// Formats the millisecond timestamp with a short date and a long time in the default
			// locale. On failure it prints the trace and returns an empty string.
			return (DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG)).format(new java.util.Date(date));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	public void addRecord(final PerformanceInfo pi) {
		// May be called from any thread. invokeLater runs the records on the event dispatch thread
		// in the order they were queued.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				processRecord(pi);
			}
		});
	}

	private void clearGrid() {
		// Only the table is emptied. allInputRecords and pendingRecords are left unchanged.
		grdMain.clear();
		grdMain.invalidate();
	}

	public void valueChanged(ListSelectionEvent e) {
		int row = grdMain.getSelectedRow();
		// Column 5 holds the PerformanceInfo object itself, which is read back here to fill the
		// detail labels.
		PerformanceInfo pi = (PerformanceInfo) grdMain.getValueAt(row, 5);

		txtEntryTime.setText(formatDate(pi.getEnterTime()));
		txtExitTime.setText(formatDate(pi.getExitTime()));
		txtStackNumber.setText(pi.getStackNumber() + "");

	}

	private void setupMainGrid() {

		grdMain = new LogTable();
		// Installs the new table as the scroll pane's view.
		jScrollPane1.getViewport().add(grdMain, null);

		// Set selection listeners
		grdMain.getSelectionModel().addListSelectionListener(this);

	}
}
