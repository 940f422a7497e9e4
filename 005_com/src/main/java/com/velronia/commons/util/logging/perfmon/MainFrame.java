/*
 * Runs a desktop window that receives performance records over the network and shows each timed
 * operation as a row in a table. When the frame is built, startServer creates a fresh table and
 * record store and starts a background thread that accepts log4j socket connections, giving each
 * connection its own SocketNode thread. Records reach addRecord from any thread and are moved onto
 * the Swing event thread before processRecord stores them and updates the table. Records are
 * grouped by source IP, then by thread name, then by serial number, so a second record with the
 * same key completes the row made by the first. stopServer closes the server socket and client
 * sockets, and the Listen button runs startServer again with an empty table.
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
import java.awt.event.KeyEvent;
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

public class MainFrame extends JFrame implements PerformanceViewer, ListSelectionListener {

	BorderLayout borderLayout1 = new BorderLayout();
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
	BorderLayout borderLayout2 = new BorderLayout();
	JPanel jPanel1 = new JPanel();
	JPanel jPanel2 = new JPanel();
	JScrollPane jScrollPane1 = new JScrollPane();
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
	private ServerSocket serverSocket;

	/**
	 * Accepted client sockets, kept so that stopServer can close them; clientCount only goes up
	 * and is used only in the log message for each new connection.
	 */
	private ArrayList clientSockets = new ArrayList();
	private int clientCount = 0;

	ImageIcon imgExit, imgStart, imgStop, imgClear;
	//Construct the frame
	public MainFrame() {
		super();
		// Window events must be enabled so that processWindowEvent receives WINDOW_CLOSING;
		// without this, closing the window would not exit.
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		try {
			// jbInit must run first because startServer uses the buttons, status bar and scroll
			// pane that jbInit configures; if either step throws, the trace is printed and the
			// frame is still built.
			jbInit();
			startServer();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	private boolean viewerIsSet = false;
	/**
	 * Source IP maps to a table keyed by thread name, which maps to a HashMap from serial number
	 * (as a string) to its GridRowEntry; startServer replaces it on every restart.
	 */
	private Hashtable allInputRecords;

	private void processRecord(PerformanceInfo b) {

		// Must run on the event dispatch thread because it changes Swing components and
		// unsynchronized maps; any other thread gets logged and a RuntimeException, which is why
		// callers go through addRecord.
		if (!SwingUtilities.isEventDispatchThread()) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode(""));
			throw new RuntimeException(
					StringDecoder.xorDecode(""));
		}

		Hashtable threadRecords;
		if ((threadRecords = (Hashtable) this.allInputRecords.get(b.getSourceIP())) == null) {
			threadRecords = new Hashtable(11);
			this.allInputRecords.put(b.getSourceIP(), threadRecords);
		}

		HashMap requestRecords;
		if ((requestRecords = (HashMap) threadRecords.get(b.getThreadName())) == null) {
			requestRecords = new HashMap(5000);
			threadRecords.put(b.getThreadName(), requestRecords);
		}

		GridRowEntry gre;
		// The first record for a serial number adds a row, and a later record with the same source
		// IP, thread and serial number updates that row in place.
		if ((gre = (GridRowEntry) requestRecords.get(b.getSerialNumber() + "")) == null) {
			gre = new GridRowEntry(b);
			requestRecords.put(gre.getSerialNumber() + "", gre);

			// An exit time of -1 marks an operation that has started but not finished, so it
			// counts as pending until its matching record arrives.
			if (gre.getExitTime() == -1) {
				this.pendingRecords++;
				this.lblPendingRecords.setText(this.pendingRecords + "");
			}

			int row = grdMain.addRow(gre);
			gre.setGridRow(row);
			if (this.chkAutoScroll.isSelected()) {
				this.grdMain.scrollRectToVisible(this.grdMain.getCellRect(row, -1, true));
			}
		} else {
			// The second record supplies the exit time, and column 1 shows the new elapsed time
			// the entry reports.
			gre.setExitTime(b.getExitTime());
			this.grdMain.setValueAt(gre.getElapsedTime() + "", gre.getGridRow(), 1);

			// Finished rows faster than the threshold are shrunk to 1 pixel high. With
			// maxElapsedTime 500, an elapsed time of 120 collapses the row, while 800 keeps full
			// height; negative values are never collapsed.
			if (gre.getElapsedTime() < this.maxElapsedTime && gre.getElapsedTime() >= 0) {
				this.grdMain.setRowHeight(gre.getGridRow(), 1);
			}

			this.pendingRecords--;
			this.lblPendingRecords.setText(this.pendingRecords + "");
		}
	}

	@Override
	public void addRecord(final PerformanceInfo b) {

		// Moves the record onto the event thread, which processRecord requires.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				processRecord(b);
			}
		});

	}

	private void startServer() {
		this.btnListen.setEnabled(false);
		this.btnStop.setEnabled(true);
		// Resets the state for a new session: the pending count, a new LogTable in the scroll pane
		// and an empty record store, so rows and keys from an earlier session do not carry over.
		this.pendingRecords = 0;

		setupMainGrid();
		allInputRecords = new Hashtable(11);
		grdMain.clear();

		Runnable task = new Runnable() {
			@Override
			public void run() {
				startListening();
			}
		};
		// accept() blocks, so listening runs on its own thread to keep the UI responsive.
		new Thread(task).start();
		this.statusBar.setText(StringDecoder.xorDecode(""));
	}

	private void clearGrid() {
		grdMain.clear();
		grdMain.invalidate();
	}

	private void setupMainGrid() {
		grdMain = new LogTable();
		// setupMainGrid runs on every start, so the selection listener is attached to each new
		// table, not to the old one.
		jScrollPane1.getViewport().add(grdMain, null);
		this.grdMain.getSelectionModel().addListSelectionListener(this);
	}

	public String formatDate(long date) {
		try {
			// Formats with a short date and a long time in the default locale; if formatting
			// fails, the trace is printed and an empty string is returned.
			return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG).format(new Date(date));
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	//Component initialization
	private void jbInit() throws Exception {
		imgExit = new ImageIcon(MainFrame.class.getResource(StringDecoder.xorDecode("")));
		imgStart = new ImageIcon(MainFrame.class.getResource(StringDecoder.xorDecode("")));
		imgStop = new ImageIcon(MainFrame.class.getResource(StringDecoder.xorDecode("")));
		imgClear = new ImageIcon(MainFrame.class.getResource(StringDecoder.xorDecode("")));
		contentPane = (JPanel) this.getContentPane();
		contentPane.setLayout(borderLayout1);
		this.setSize(new Dimension(400, 383));
		this.setTitle(StringDecoder.xorDecode(""));
		statusBar.setText(" ");
		jMenuFile.setText(StringDecoder.xorDecode(""));
		jMenuFileExit.setText(StringDecoder.xorDecode(""));
		jMenuFileExit.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				exitViewer(e);
			}
		});
		jMenuHelp.setText(StringDecoder.xorDecode(""));
		jMenuHelpAbout.setText(StringDecoder.xorDecode(""));
		jMenuHelpAbout.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				jMenuHelpAbout_actionPerformed(e);
			}
		});
		btnExit.setIcon(imgExit);
		btnExit.setToolTipText(StringDecoder.xorDecode(""));
		btnExit.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				exitViewer(e);
			}
		});
		btnListen.setIcon(imgStart);
		btnListen.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				startServer();
			}
		});
		btnListen.setToolTipText(StringDecoder.xorDecode(""));
		btnStop.setIcon(imgStop);
		btnStop.setPreferredSize(new Dimension(29, 27));
		btnStop.setToolTipText(StringDecoder.xorDecode(""));
		btnStop.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				stopServer();
			}
		});
		jPanel1.setLayout(borderLayout2);
		jPanel2.setPreferredSize(new Dimension(10, 80));
		// jPanel2 and pnlDetail use no layout manager, so each child is placed by the absolute
		// bounds set below.
		jPanel2.setLayout(null);
		jLabel1.setText(StringDecoder.xorDecode(""));
		jLabel1.setBounds(new Rectangle(9, 6, 187, 15));
		txtMaxElapsedTime.setToolTipText(StringDecoder.xorDecode(""));
		txtMaxElapsedTime.setText("");
		txtMaxElapsedTime.setBounds(new Rectangle(206, 3, 57, 21));
		txtMaxElapsedTime.addKeyListener(new java.awt.event.KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				updateMaxElapsedTime();
			}
		});
		jLabel2.setToolTipText(StringDecoder.xorDecode(""));
		jLabel2.setText(StringDecoder.xorDecode(""));
		jLabel2.setBounds(new Rectangle(9, 30, 162, 15));
		lblPendingRecords.setFont(new Font(StringDecoder.xorDecode(""), Font.BOLD, 11));
		lblPendingRecords.setForeground(Color.red);
		lblPendingRecords.setToolTipText(StringDecoder.xorDecode(""));
		lblPendingRecords.setText("");
		lblPendingRecords.setBounds(new Rectangle(206, 30, 58, 15));
		pnlDetail.setPreferredSize(new Dimension(10, 100));
		pnlDetail.setLayout(null);
		jLabel3.setText(StringDecoder.xorDecode(""));
		jLabel3.setBounds(new Rectangle(10, 10, 97, 15));
		jLabel4.setText(StringDecoder.xorDecode(""));
		jLabel4.setBounds(new Rectangle(10, 33, 97, 15));
		jLabel5.setText(StringDecoder.xorDecode(""));
		jLabel5.setBounds(new Rectangle(10, 57, 97, 15));
		txtEntryTime.setText("");
		txtEntryTime.setBounds(new Rectangle(151, 10, 197, 15));
		txtExitTime.setText("");
		txtExitTime.setBounds(new Rectangle(151, 33, 197, 15));
		txtStackNumber.setText("");
		txtStackNumber.setBounds(new Rectangle(151, 57, 197, 15));
		// chkAutoScroll, btnClear and jLabel6 are declared further down, but field initializers
		// run before the constructor body, so they already exist here.
		chkAutoScroll.setSelected(true);
		chkAutoScroll.setText("");
		chkAutoScroll.setBounds(new Rectangle(203, 50, 83, 20));
		jLabel6.setText(StringDecoder.xorDecode(""));
		jLabel6.setBounds(new Rectangle(9, 53, 183, 15));
		btnClear.setMaximumSize(new Dimension(29, 27));
		btnClear.setMinimumSize(new Dimension(29, 27));
		btnClear.setPreferredSize(new Dimension(29, 27));
		btnClear.setIcon(imgClear);
		btnClear.setText("");
		btnClear.addActionListener(new java.awt.event.ActionListener() {
			@Override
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
		contentPane.add(jToolBar, StringDecoder.xorDecode(""));
		contentPane.add(statusBar, StringDecoder.xorDecode(""));
		contentPane.add(jPanel1, StringDecoder.xorDecode(""));
		jPanel1.add(jPanel2, StringDecoder.xorDecode(""));
		jPanel1.add(jScrollPane1, StringDecoder.xorDecode(""));
		jPanel1.add(pnlDetail, StringDecoder.xorDecode(""));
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

	public void exitViewer(ActionEvent e) {
		System.exit(0);
	}

	//Help | About action performed
	public void jMenuHelpAbout_actionPerformed(ActionEvent e) {

		MainFrame_AboutBox dlg = new MainFrame_AboutBox(this);
		Dimension dlgSize = dlg.getPreferredSize();
		Dimension frmSize = getSize();
		Point loc = getLocation();
		// Centers the dialog over the frame: with a 400-pixel-wide frame at x=100 and a 200-pixel
		// dialog, x = (400-200)/2 + 100 = 200; the same is done vertically.
		dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
		dlg.setModal(true);
		dlg.pack();
		// The dialog is modal, so this call blocks until it is closed.
		dlg.show();

	}

	int pendingRecords = 0;

	private void updateMaxElapsedTime() {
		try {
			// Runs on every key release; text that does not parse, including an empty field,
			// leaves the previous threshold unchanged.
			this.maxElapsedTime = Integer.parseInt(this.txtMaxElapsedTime.getText());
		} catch (NumberFormatException e) {
			System.out.println(StringDecoder.xorDecode(""));
		}
	}

	/**
	 * Number of milliseconds an operation may take before it is flagged on the UI;
	 * completed rows below this value are collapsed.
	 */
	int maxElapsedTime = 0;
	LogTable grdMain;
	JCheckBox chkAutoScroll = new JCheckBox();
	JButton btnClear = new JButton();
	JLabel jLabel6 = new JLabel();

	//Overridden so we can exit when window is closed
	@Override
	protected void processWindowEvent(WindowEvent e) {
		super.processWindowEvent(e);
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			// Closing the window ends the whole JVM through exitViewer.
			exitViewer(null);
		}
	}

	private void startListening() {

		int port;
		try {
			// Reads the port from a system property with a default; if the text is not an integer,
			// port 7500 is used.
			port = Integer.parseInt(System.getProperty(StringDecoder.xorDecode(""), StringDecoder.xorDecode("")));
		} catch (NumberFormatException e) {
			port = 7500;
		}

		LoggingFW.log(20000, this, StringDecoder.xorDecode("")
				+ port);
		// The frame registers itself as the performance viewer only once, even when Listen starts
		// the server again.
		if (!viewerIsSet) {
			LoggingFW.setPerformanceViewer(this);
			viewerIsSet = true;
		}

		try {
			serverSocket = new ServerSocket(port);

			for (;;) {
				Socket clientSocket = serverSocket.accept();
				clientSockets.add(clientSocket);
				clientCount++;

				// Each connection gets a log4j SocketNode on its own thread; it reads logging
				// events from the socket and passes them to the shared logger repository.
				Runnable r = new SocketNode(clientSocket, LogManager.getLoggerRepository());
				Thread t = new Thread(r);
				t.start();

				LoggingFW.log(20000, this, StringDecoder.xorDecode("") + clientCount);
			}

		} catch (IOException e) {
		}
	}

	private void stopServer() {
		try {
			this.btnListen.setEnabled(true);
			this.btnStop.setEnabled(false);

			// Closing the server socket first stops new connections and unblocks the accept() call
			// in startListening.
			serverSocket.close();
			for (int i = 0, j = 0; i < this.clientSockets.size(); i = j) {
				((Socket) clientSockets.get(j++)).close();
			}
		} catch (IOException e) {
		}
	}

	@Override
	public void valueChanged(ListSelectionEvent event) {
		// Returns -1 when nothing is selected, for example after the table has been cleared.
		int selectedRow = this.grdMain.getSelectedRow();
		// No row is selected, e.g. after the grid was cleared
		if (selectedRow < 0) {
			return;
		}
		// Column 5 holds the PerformanceInfo itself, which supplies the entry time, exit time and
		// stack number shown in the detail panel.
		PerformanceInfo pinfo = (PerformanceInfo) this.grdMain.getValueAt(selectedRow, 5);
		this.txtEntryTime.setText(formatDate(pinfo.getEnterTime()));
		this.txtExitTime.setText(formatDate(pinfo.getExitTime()));
		this.txtStackNumber.setText(pinfo.getStackNumber() + "");
	}
}
