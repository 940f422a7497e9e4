/*
 * Swing window that pairs ENTER and EXIT performance records and shows them in a LogTable.
 * startServer builds a fresh grid and record map, then starts a background thread in
 * startListening. That thread registers the frame with LoggingFW as the performance viewer and
 * accepts socket clients, each served by its own log4j SocketNode thread. addRecord passes each
 * record to the event dispatch thread. There, processRecord matches it by source IP, thread name
 * and serial number, then adds a row or completes one and updates the pending count. stopServer
 * closes the listening socket and the client sockets.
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

@SuppressWarnings({"rawtypes","unchecked"})
public class MainFrame extends JFrame implements PerformanceViewer, ListSelectionListener{

	// Nested map from source IP to a Hashtable of thread name to a HashMap of serial-number string
	// to GridRowEntry; startServer replaces it, so records seen before a restart are no longer
	// matched.
	private Hashtable allInputRecords;

	BorderLayout borderLayout1;
	BorderLayout borderLayout2;
	JButton btnClear;
	JButton btnExit;
	JButton btnListen;
	JButton btnStop;
	JCheckBox chkAutoScroll;

	// Class used to locate the icon resources; jbInit loads it by name on first use and reuses it
	// afterwards.
	static Class mainFrameClass;
	// Counts every accepted connection; nothing in this class decrements it.
	private int clientCount;
	// Every socket accepted by startListening; stopServer closes each of them.
	private ArrayList clientSockets = new ArrayList();
	JPanel contentPane;
	LogTable grdMain;
	ImageIcon imgClear;
	ImageIcon imgExit;
	ImageIcon imgStart;
	ImageIcon imgStop;
	JLabel jLabel1;
	JLabel jLabel2;
	JLabel jLabel3;
	JLabel jLabel4;
	JLabel jLabel5;
	JLabel jLabel6;
	JMenuBar jMenuBar1;
	JMenu jMenuFile;
	JMenuItem jMenuFileExit;
	JMenu jMenuHelp;
	JMenuItem jMenuHelpAbout;
	JPanel jPanel1;
	JPanel jPanel2;
	JScrollPane jScrollPane1;
	JToolBar jToolBar;
	JLabel lblPendingRecords;
	// Threshold in milliseconds read from txtMaxElapsedTime; completed records with a smaller
	// elapsed time are collapsed to a one-pixel row.
	int maxElapsedTime;
	// Records whose ENTER arrived with an exit time of -1 and whose matching second record has not
	// yet arrived.
	int pendingRecords;
	JPanel pnlDetail;
	private ServerSocket serverSocket;
	JLabel statusBar;
	JLabel txtEntryTime;
	JLabel txtExitTime;
	JTextField txtMaxElapsedTime;
	JLabel txtStackNumber;
	
	// Ensures LoggingFW.setPerformanceViewer is called at most once, even when listening is
	// restarted.
	private boolean viewerIsSet;

	public MainFrame(){
		clientCount = 0;
		viewerIsSet = false;
		maxElapsedTime = 0;
		pendingRecords = 0;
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
		// Window events must be enabled so that processWindowEvent receives WINDOW_CLOSING.
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);

		// jbInit has to run before startServer, which uses the buttons, the status bar and
		// jScrollPane1; a failure in either is only printed, leaving the frame partly built.
		try{
			jbInit();
			startServer();
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	/** Queues the record for processing on the event dispatch thread */
	public void addRecord(PerformanceInfo aRecord){
		// A final copy is needed so the anonymous Runnable can capture the record.
		final PerformanceInfo fRecord = aRecord;
		Runnable task = new Runnable(){

			public void run(){
				processRecord(fRecord);
			}
		};
		// This to put it into event queue
		SwingUtilities.invokeLater(task);
	}

	// Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so it can
	// be called inside the field-caching expressions in jbInit.
	static Class loadClass(String className){
		try{
			return Class.forName(className);
		} catch(ClassNotFoundException e){
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	private void clearGrid(){
		// Only the table is emptied; allInputRecords and pendingRecords keep their contents.
		grdMain.clear();
		grdMain.invalidate();
	}

	public void exitViewer(ActionEvent e){
		// Ends the JVM with status 0 whatever the event; processWindowEvent passes null.
		System.exit(0);
	}

	public String formatDate(long timeValue){
		// Short date with long time in the default locale; any exception is printed and an empty
		// string is returned.
		try{
			return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG).format(
					new Date(timeValue));
		} catch(Exception e){
			e.printStackTrace();
		}
		return "";
	}

	public void jMenuHelpAbout_actionPerformed(ActionEvent e){
		MainFrame_AboutBox dlg = new MainFrame_AboutBox(this);
		Dimension dlgSize = dlg.getPreferredSize();
		Dimension frmSize = this.getSize();
		Point loc = this.getLocation();
		// Centres the dialog on the frame: with a frame 400 wide at x 100 and a dialog 200 wide, x
		// is (400-200)/2+100 = 300.
		dlg.setLocation((frmSize.width-dlgSize.width)/2+loc.x, (frmSize.height-dlgSize.height)/2+loc.y);
		dlg.setModal(true);
		dlg.pack();
		// The dialog is modal, so this call blocks until it is closed.
		dlg.show();
	}

	private void jbInit() throws Exception{
		// Each icon is resolved relative to MainFrame's package through getResource.
		imgExit = new ImageIcon(((mainFrameClass == null) ? (mainFrameClass = loadClass("com.velronia.commons.util.logging.perfmon.MainFrame"))
						: mainFrameClass).getResource("ExitButton.gif"));
		imgStart = new ImageIcon(((mainFrameClass == null) ? (mainFrameClass = loadClass("com.velronia.commons.util.logging.perfmon.MainFrame"))
				: mainFrameClass).getResource("Run.gif"));
		imgStop = new ImageIcon(((mainFrameClass == null) ? (mainFrameClass = loadClass("com.velronia.commons.util.logging.perfmon.MainFrame"))
				: mainFrameClass).getResource("Stop.gif"));
		imgClear = new ImageIcon(((mainFrameClass == null) ? (mainFrameClass = loadClass("com.velronia.commons.util.logging.perfmon.MainFrame"))
				: mainFrameClass).getResource("Recycle.gif"));
		
		contentPane = (JPanel)this.getContentPane();
		contentPane.setLayout(borderLayout1);
		this.setSize(new Dimension(400, 383));
		this.setTitle("Velronia Performance Monitor");
		statusBar.setText(" ");
		jMenuFile.setText("File");
		jMenuFileExit.setText("Exit");
		jMenuFileExit.addActionListener(new java.awt.event.ActionListener(){

			public void actionPerformed(ActionEvent e){
				exitViewer(e);
			}
		});
		jMenuHelp.setText("Help");
		jMenuHelpAbout.setText("About");
		jMenuHelpAbout.addActionListener(new java.awt.event.ActionListener(){

			public void actionPerformed(ActionEvent e){
				jMenuHelpAbout_actionPerformed(e);
			}
		});
		btnExit.setIcon(imgExit);
		btnExit.setToolTipText("Exit");
		btnExit.addActionListener(new ActionListener(){

			public void actionPerformed(ActionEvent e){
				exitViewer(e);
			}
		});
		btnListen.setIcon(imgStart);
		btnListen.addActionListener(new ActionListener(){

			public void actionPerformed(ActionEvent e){
				startServer();
			}
		});
		btnListen.setToolTipText("Start Listening");
		btnStop.setIcon(imgStop);
		btnStop.setPreferredSize(new Dimension(29, 27));
		btnStop.setToolTipText("Stop server from receiver further messages");
		btnStop.addActionListener(new ActionListener(){

			public void actionPerformed(ActionEvent e){
				stopServer();
			}
		});
		jPanel1.setLayout(borderLayout2);
		jPanel2.setPreferredSize(new Dimension(10, 80));
		// A null layout means the children are placed only by the setBounds rectangles below.
		jPanel2.setLayout(null);
		jLabel1.setText("Performance Threshold (ms)");
		jLabel1.setBounds(new Rectangle(9, 6, 187, 15));
		txtMaxElapsedTime.setToolTipText("Display records where elasped time is greater than this number");
		txtMaxElapsedTime.setText("0");
		txtMaxElapsedTime.setBounds(new Rectangle(206, 3, 57, 21));
		// The listener re-reads the threshold on every key release, so it takes effect without
		// pressing Enter.
		txtMaxElapsedTime.addKeyListener(new MaxElapsedKeyListener(this));
		jLabel2.setToolTipText("Records where ENTER is logged but no EXIT");
		jLabel2.setText("Number of pending records:");
		jLabel2.setBounds(new Rectangle(9, 30, 162, 15));
		lblPendingRecords.setFont(new java.awt.Font("Dialog", 1, 11));
		lblPendingRecords.setForeground(Color.red);
		lblPendingRecords.setToolTipText("Records where ENTER is logged but no EXIT");
		lblPendingRecords.setText("0");
		lblPendingRecords.setBounds(new Rectangle(206, 30, 58, 15));
		pnlDetail.setPreferredSize(new Dimension(10, 100));
		pnlDetail.setLayout(null);
		jLabel3.setText("Entry time:");
		jLabel3.setBounds(new Rectangle(10, 10, 97, 15));
		jLabel4.setText("Exit time:");
		jLabel4.setBounds(new Rectangle(10, 33, 97, 15));
		jLabel5.setText("Stack number:");
		jLabel5.setBounds(new Rectangle(10, 57, 97, 15));
		txtEntryTime.setText("");
		txtEntryTime.setBounds(new Rectangle(151, 10, 197, 15));
		txtExitTime.setText("");
		txtExitTime.setBounds(new Rectangle(151, 33, 197, 15));
		txtStackNumber.setText("");
		txtStackNumber.setBounds(new Rectangle(151, 57, 197, 15));
		chkAutoScroll.setSelected(true);
		chkAutoScroll.setText("");
		chkAutoScroll.setBounds(new Rectangle(203, 50, 83, 20));
		jLabel6.setText("Auto scroll to new records");
		jLabel6.setBounds(new Rectangle(9, 53, 183, 15));
		btnClear.setMaximumSize(new Dimension(29, 27));
		btnClear.setMinimumSize(new Dimension(29, 27));
		btnClear.setPreferredSize(new Dimension(29, 27));
		btnClear.setIcon(imgClear);
		btnClear.setText("");
		btnClear.addActionListener(new ActionListener(){

			public void actionPerformed(ActionEvent e){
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

		contentPane.add(jToolBar, BorderLayout.NORTH);
		contentPane.add(statusBar, BorderLayout.SOUTH);
		contentPane.add(jPanel1, BorderLayout.CENTER);

		jPanel1.add(jPanel2, BorderLayout.NORTH);
		jPanel1.add(jScrollPane1, BorderLayout.CENTER);
		jPanel1.add(pnlDetail, BorderLayout.SOUTH);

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

	private void processRecord(PerformanceInfo aRecord){
		// The record maps and the grid are not synchronized, so this method insists on the event
		// dispatch thread; otherwise it logs at level 40000 and throws.
		if(!SwingUtilities.isEventDispatchThread()){
			LoggingFW.log(40000, this, "Process record is called in a different thread than event queue");
			throw new RuntimeException("Process record is called in a different thread than event queue");
		}

		// Finds or creates the per-source and per-thread maps, so the first record from a new IP
		// or thread starts empty tables.
		Hashtable clientThreads = (Hashtable)allInputRecords.get(aRecord.getSourceIP());
		if(clientThreads == null){
			clientThreads = new Hashtable(11);
			allInputRecords.put(aRecord.getSourceIP(), clientThreads);
		}
		HashMap threadMessages = (HashMap)clientThreads.get(aRecord.getThreadName());
		if(threadMessages == null){
			threadMessages = new HashMap(5000);
			clientThreads.put(aRecord.getThreadName(), threadMessages);
		}
		// The serial number is used as a string key, e.g. serial 42 becomes "42". The first record
		// for a key creates a row, and a later one with the same key is treated as its exit.
		GridRowEntry entryRecord = (GridRowEntry)threadMessages.get(aRecord.getSerialNumber() + "");
		if(entryRecord == null){
			entryRecord = new GridRowEntry(aRecord);
			threadMessages.put(entryRecord.getSerialNumber() + "", entryRecord);
			// An exit time of -1 marks an ENTER whose EXIT has not arrived, so it counts as
			// pending.
			if(entryRecord.getExitTime() == -1){
				pendingRecords++;
				lblPendingRecords.setText(pendingRecords + "");
			}
			// The row index returned by addRow is stored in the entry, so the later exit update
			// can find its row again.
			int lastRow = grdMain.addRow(entryRecord);
			entryRecord.setGridRow(lastRow);

			// if autoscroll is selected then scroll to the new row
			if(chkAutoScroll.isSelected()){
				grdMain.scrollRectToVisible(grdMain.getCellRect(lastRow, -1, true));
			}
		}else{
			// For the second record only the exit time is taken; column 1 receives the new elapsed
			// time.
			entryRecord.setExitTime(aRecord.getExitTime());
			grdMain.setValueAt(entryRecord.getElapsedTime() + "", entryRecord.getGridRow(), 1);
			// Fast rows are shrunk to one pixel rather than removed, so row indexes stay valid.
			// With a threshold of 50, elapsed 30 is shrunk and 80 stays; negative elapsed times
			// are never shrunk.
			if(entryRecord.getElapsedTime() < maxElapsedTime && entryRecord.getElapsedTime() >= 0){
				grdMain.setRowHeight(entryRecord.getGridRow(), 1);
			}
			// Decremented for every matching second record, regardless of whether the first one
			// was counted.
			pendingRecords--;
			lblPendingRecords.setText(pendingRecords + "");
		}
	}

	protected void processWindowEvent(WindowEvent e){
		// Standard handling runs first; a closing window then ends the whole program.
		super.processWindowEvent(e);
		if(e.getID() == WindowEvent.WINDOW_CLOSING){
			exitViewer(null);
		}
	}

	private void setupMainGrid(){
		// A new table is created each time and placed in the scroll pane's viewport; the selection
		// listener fills the detail panel.
		grdMain = new LogTable();
		jScrollPane1.getViewport().add(grdMain, null);
		grdMain.getSelectionModel().addListSelectionListener(this);
	}

	private void startListening(){
		int port;
		try{
			// Port comes from the system property com.velronia.pvport, defaulting to 7500; a
			// non-numeric value also falls back to 7500.
			port = Integer.parseInt(System.getProperty("com.velronia.pvport", "7500"));
		} catch(NumberFormatException e){
			port = 7500;
		}

		LoggingFW.log(20000, this, "Will start listening for clients on port: " + port);

		if(!viewerIsSet){
			LoggingFW.setPerformanceViewer(this);
			viewerIsSet = true;
		}

		try{
			serverSocket = new ServerSocket(port);

			// The loop only ends when accept or another call throws IOException, such as after
			// stopServer closes serverSocket.
			while(true){
				Socket socket = serverSocket.accept();
				clientSockets.add(socket);
				clientCount++;
				// Each client gets its own thread running a log4j SocketNode that reads events
				// into the default logger repository.
				Thread t = new Thread(new SocketNode(socket, LogManager.getLoggerRepository()));
				t.start();
				LoggingFW.log(20000, this, "Total clients connected are: " + clientCount);
			}
		} catch(IOException ioe){
			// the server socket was closed or could not be opened; stop accepting clients
		}
	}

	private void startServer(){
		// Only one of the listen and stop buttons is enabled at a time; stopServer swaps them
		// back.
		btnListen.setEnabled(false);
		btnStop.setEnabled(true);
		pendingRecords = 0;
		// The grid and record map are rebuilt here, so a restart begins with an empty view.
		setupMainGrid();
		allInputRecords = new Hashtable(11);
		grdMain.clear();
		Runnable task = new Runnable(){

			public void run(){
				startListening();
			}
		};
		// Listening blocks in accept, so it runs on a new thread rather than the caller's.
		Thread t = new Thread(task);
		t.start();
		// Set once the thread is started, before the socket is known to be bound.
		statusBar.setText("Server started successfully...");
	}

	private void stopServer(){
		try{
			btnListen.setEnabled(true);
			btnStop.setEnabled(false);
			// Closing the server socket makes the blocking accept throw, ending startListening;
			// the client sockets are then closed in order, and an IOException stops the rest
			// silently.
			serverSocket.close();

			for(int i = 0; i < clientSockets.size(); i++){
				Socket s = (Socket)clientSockets.get(i);
				s.close();
			}

		} catch(IOException ex){}
	
	}
	
	final void updateMaxElapsedTime(){
		try{
			// Text that is not an integer, including empty text, leaves the previous threshold
			// unchanged.
			maxElapsedTime = Integer.parseInt(txtMaxElapsedTime.getText());
		} catch(NumberFormatException e){
			System.out.println("Number format is not correct");
		}
	}

	/**
	 * Shows the entry time, exit time and stack number of the selected row.
	 */
	public void valueChanged(ListSelectionEvent e){
		// getSelectedRow returns -1 when nothing is selected, so the detail fields are left as
		// they are.
		int selectedRow = grdMain.getSelectedRow();
		if(selectedRow < 0){
			return;
		}

		// column 5 holds the record itself
		PerformanceInfo aRow = (PerformanceInfo)grdMain.getValueAt(selectedRow, 5);
		txtEntryTime.setText(formatDate(aRow.getEnterTime()));
		txtExitTime.setText(formatDate(aRow.getExitTime()));
		txtStackNumber.setText(aRow.getStackNumber() + "");

	}
}
