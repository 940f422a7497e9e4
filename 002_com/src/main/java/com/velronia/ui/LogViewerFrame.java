package com.velronia.ui;

import com.velronia.tools.log.viewer.LogRecord;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.tools.log.viewer.RecordListener;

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
 * This is the frame of the Log Viewer.
 */

public class LogViewerFrame extends JFrame implements RecordListener, ListSelectionListener {
	// Private attributes
	int openCount;

	// Data retrieved from log message and updated internally
	private boolean loggerRegistered = false;
	int heightLimit = 0;

	/**
	 * All incoming connections. When listening stops, these are closed together with the server socket.
	 */
	private ArrayList clientSockets = new ArrayList();

	/**
	 * The server socket that accepts the connections.
	 */
	private ServerSocket serverSocket;

	/**
	 * Index of the rows shown in the table: first by application, then by service, then by record id.
	 */
	private Hashtable eventIndex;

	private int socketCount = 0;

	// Visual components
	BorderLayout frameLayout;
	JToolBar toolBar;
	ImageIcon exitIcon;

	JPanel contentPane;

	JButton exitButton;
	JButton startButton;
	ImageIcon startIcon;
	JButton stopButton;
	ImageIcon stopIcon;
	JButton clearButton;
	ImageIcon clearIcon;

	JMenuBar menuBar = new JMenuBar();
	JMenu fileMenu = new JMenu();
	JLabel statusLabel;
	JMenuItem exitMenuItem = new JMenuItem();
	JMenu helpMenu = new JMenu();
	JMenuItem aboutMenuItem = new JMenuItem();

	JPanel tablePanel;
	BorderLayout borderLayout;
	JPanel filterPanel;
	JScrollPane tableScroll;
	JLabel filterLabel;
	JTextField filterField;
	JLabel thresholdLabel;
	JLabel countLabel;
	JPanel detailPanel;
	JLabel timeTitle;
	JLabel hostTitle;
	JLabel sizeTitle;
	JLabel timeValue;
	JLabel hostValue;
	JLabel sizeValue;
	JCheckBox autoScrollBox;
	JLabel autoScrollLabel;
	LogTable logTable;

	/**
	 * Constructor for the Log Viewer Frame
	 * 
	 */
	public LogViewerFrame() {
		// Create a Frame
		super();

		// Create the visual components
		toolBar = new JToolBar();
		exitButton = new JButton();
		startButton = new JButton();
		stopButton = new JButton();
		statusLabel = new JLabel();
		frameLayout = new BorderLayout();
		tablePanel = new JPanel();
		borderLayout = new BorderLayout();
		filterPanel = new JPanel();
		tableScroll = new JScrollPane();
		filterLabel = new JLabel();
		filterField = new JTextField();
		thresholdLabel = new JLabel();
		countLabel = new JLabel();
		detailPanel = new JPanel();
		timeTitle = new JLabel();
		hostTitle = new JLabel();
		sizeTitle = new JLabel();
		timeValue = new JLabel();
		hostValue = new JLabel();
		sizeValue = new JLabel();
		autoScrollBox = new JCheckBox();
		autoScrollLabel = new JLabel();
		clearButton = new JButton();

		// Enable Frame events
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);

		// Initialize components
		try {
			// Initiate the UI first
			buildUi();

			// Start the server
			startListening();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Build the UI
	 * 
	 * @throws Exception
	 * 
	 */
	private void buildUi() throws Exception {
		// Images
		exitIcon = new ImageIcon(LogViewerFrame.class.getResource(StringDecoder.decode("")));
		startIcon = new ImageIcon(LogViewerFrame.class.getResource(StringDecoder.decode("")));
		stopIcon = new ImageIcon(LogViewerFrame.class.getResource(StringDecoder.decode("")));
		clearIcon = new ImageIcon(LogViewerFrame.class.getResource(StringDecoder.decode("")));

		// Set Frame Layout
		contentPane = (JPanel) this.getContentPane();
		contentPane.setLayout(frameLayout);
		this.setSize(new Dimension(400, 383));
		this.setTitle(StringDecoder.decode(""));
		statusLabel.setText(StringDecoder.decode(""));

		// Setup MEnu items
		fileMenu.setText(StringDecoder.decode(""));
		exitMenuItem.setText(StringDecoder.decode(""));
		exitMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				exitApplication(e);
			}
		});
		helpMenu.setText(StringDecoder.decode(""));
		aboutMenuItem.setText(StringDecoder.decode(""));
		aboutMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				openAboutDialog(e);
			}
		});

		// Setup toolbar buttons.
		exitButton.setIcon(exitIcon);
		exitButton.setToolTipText(StringDecoder.decode(""));
		exitButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				exitApplication(e);
			}
		});

		startButton.setIcon(startIcon);
		startButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				startListening();
			}
		});
		startButton.setToolTipText(StringDecoder.decode(""));

		stopButton.setIcon(stopIcon);
		stopButton.setPreferredSize(new Dimension(29, 27));
		stopButton.setToolTipText(StringDecoder.decode(""));
		stopButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				stopListening();
			}
		});

		tablePanel.setLayout(borderLayout);

		filterPanel.setPreferredSize(new Dimension(10, 80));
		filterPanel.setLayout(null);

		filterLabel.setText(StringDecoder.decode(""));
		filterLabel.setBounds(new Rectangle(9, 6, 187, 15));
		filterField.setToolTipText(StringDecoder.decode(""));
		filterField.setText("");
		filterField.setBounds(new Rectangle(206, 3, 57, 21));
		filterField.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				updateHeightLimit();
			}
		});

		thresholdLabel.setToolTipText(StringDecoder.decode(""));
		thresholdLabel.setText(StringDecoder.decode(""));
		thresholdLabel.setBounds(new Rectangle(9, 30, 162, 15));
		countLabel.setFont(new Font(StringDecoder.decode(""), Font.BOLD, 11));
		countLabel.setForeground(Color.red);
		countLabel.setToolTipText(StringDecoder.decode(""));
		countLabel.setText("");
		countLabel.setBounds(new Rectangle(206, 30, 58, 15));

		detailPanel.setPreferredSize(new Dimension(10, 100));
		detailPanel.setLayout(null);

		timeTitle.setText(StringDecoder.decode(""));
		timeTitle.setBounds(new Rectangle(10, 10, 97, 15));
		hostTitle.setText(StringDecoder.decode(""));
		hostTitle.setBounds(new Rectangle(10, 33, 97, 15));
		sizeTitle.setText(StringDecoder.decode(""));
		sizeTitle.setBounds(new Rectangle(10, 57, 97, 15));
		timeValue.setText("");
		timeValue.setBounds(new Rectangle(151, 10, 197, 15));
		hostValue.setText("");
		hostValue.setBounds(new Rectangle(151, 33, 197, 15));
		sizeValue.setText("");
		sizeValue.setBounds(new Rectangle(151, 57, 197, 15));
		autoScrollBox.setSelected(true);
		autoScrollBox.setText("");
		autoScrollBox.setBounds(new Rectangle(203, 50, 83, 20));
		autoScrollLabel.setText(StringDecoder.decode(""));
		autoScrollLabel.setBounds(new Rectangle(9, 53, 183, 15));

		clearButton.setMaximumSize(new Dimension(29, 27));
		clearButton.setMinimumSize(new Dimension(29, 27));
		clearButton.setPreferredSize(new Dimension(29, 27));
		clearButton.setIcon(clearIcon);
		clearButton.setText("");
		clearButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				clearTable();
			}
		});

		// put together the file menu
		toolBar.add(exitButton);
		toolBar.add(startButton);
		toolBar.add(stopButton);
		toolBar.add(clearButton, null);
		fileMenu.add(exitMenuItem);
		helpMenu.add(aboutMenuItem);
		menuBar.add(fileMenu);
		menuBar.add(helpMenu);
		setJMenuBar(menuBar);

		// Put GUI together
		contentPane.add(toolBar, StringDecoder.decode(""));
		contentPane.add(statusLabel, StringDecoder.decode(""));
		contentPane.add(tablePanel, StringDecoder.decode(""));
		tablePanel.add(filterPanel, StringDecoder.decode(""));
		tablePanel.add(tableScroll, StringDecoder.decode(""));
		tablePanel.add(detailPanel, StringDecoder.decode(""));

		filterPanel.add(filterLabel, null);
		filterPanel.add(filterField, null);
		filterPanel.add(thresholdLabel, null);
		filterPanel.add(countLabel, null);
		filterPanel.add(autoScrollBox, null);
		filterPanel.add(autoScrollLabel, null);

		detailPanel.add(timeTitle, null);
		detailPanel.add(hostTitle, null);
		detailPanel.add(sizeTitle, null);
		detailPanel.add(timeValue, null);
		detailPanel.add(hostValue, null);
		detailPanel.add(sizeValue, null);
	}

	/**
	 * Method to start the log server & listening process.
	 */
	private void startListening() {
		// Change the state of buttons
		startButton.setEnabled(false);
		stopButton.setEnabled(true);

		// Reset the open events counter
		openCount = 0;

		// Setup the UI 1st. 2nd, setup the hashtables. 3rd, clear the table.
		setUpTable();
		eventIndex = new Hashtable(11);
		logTable.clear();

		// Create a Thread and start listening
		Runnable launcher = new Runnable() {
			public void run() {
				listenOnPort();
			}
		};
		Thread launcherThread = new Thread(launcher);
		launcherThread.start();
		statusLabel.setText(StringDecoder.decode(""));
	}

	/**
	 * Creates the log table, places it in the scroll pane and listens for row selection.
	 * 
	 */
	private void setUpTable() {
		// UI stuff for Log Table
		logTable = new LogTable();
		tableScroll.getViewport().add(logTable, null);
		logTable.getSelectionModel().addListSelectionListener(this);
	}

	/**
	 * Method clear the table and its attributes
	 */
	private void clearTable() {
		// Clear the table and make the JComponent aware that it needs to refresh.
		logTable.clear();
		logTable.invalidate();
	}

	/**
	 * Method to stop the log server & listening process.
	 */
	private void stopListening() {
		try {
			// Change the state of buttons
			startButton.setEnabled(true);
			stopButton.setEnabled(false);

			// Stop listening. Close the server socket and all incoming connections.
			serverSocket.close();
			for (int i = 0, j = 0; i < clientSockets.size(); i = ++j) {
				((Socket) clientSockets.get(j)).close();
			}
		} catch (IOException ioEx) {
			// If we get an exception while terminating the socket connection,
			// then
			// 1) the serversocket is already closed or 2) the child socket is
			// already closed.
		}
	}

	/**
	 * This is the method thats received a callback as soon as a LogRecord has been added. It loads the record into the table and Hastables.
	 */
	@Override
	public void onRecord(final LogRecord record) {
		// Hand the record over to the event dispatch thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				addRecord(record);
			}
		});
	}

	/**
	 * Method to add a row to the table. This is where we have the real business logic for building the log table.
	 * 
	 * @param record
	 */
	private void addRecord(LogRecord record) {
		if (!SwingUtilities.isEventDispatchThread()) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			throw new RuntimeException(StringDecoder.decode(""));
		}

		// Get the existing record, if any. Use the Application, Service to
		// double check. First get the hash table, if any, for the given
		// Application + Service combination. Then check for the existing record.
		// If not found, add a row in the table and add the record in the
		// hashtable. Else, update the existing row.

		// Get the Application's hashtable. If not then there is no service as
		// well.
		Hashtable serviceHash;
		serviceHash = (Hashtable) eventIndex.get(record.getApplication());
		if (serviceHash == null) {
			// Since this is a new application that we are seeing, lets add
			// the hash table for service
			serviceHash = new Hashtable(11);
			eventIndex.put(record.getApplication(), serviceHash);
		}

		// Hashmap
		HashMap rowHashMap;
		rowHashMap = (HashMap) serviceHash.get(record.getService());
		if (rowHashMap == null) {
			// Since this is a new service that we are seeing, lets add the
			// hashmap for rows
			rowHashMap = new HashMap(5000);
			serviceHash.put(record.getService(), rowHashMap);
		}

		// Now get the row which has the same RecordID
		LogTableRow existingRow;
		existingRow = (LogTableRow) rowHashMap.get(record.getId() + "");

		if (existingRow == null) {
			existingRow = new LogTableRow(record);
			rowHashMap.put(existingRow.getId() + "", existingRow);

			// We need to increment the open count right away and not at the
			// time of adding the row to the table. Because the count needs to
			// be relative to when an event comes in. NOT whenit is updated in
			// the table.
			if (existingRow.getEndTime() == -1) {
				openCount++;
				countLabel.setText(openCount + "");
			}

			// Lets add the record to the table
			int rowIndex;
			existingRow.setRowIndex(rowIndex = logTable.addRow(existingRow));

			// If autoscroll is turned on
			if (autoScrollBox.isSelected()) {
				logTable.scrollRectToVisible(logTable.getCellRect(rowIndex, -1, true));
			}
		}

		else {
			// It means that we have found the event.
			existingRow.setEndTime(record.getEndTime());

			// Update the row with the record
			logTable.setValueAt(existingRow.getDuration() + "", existingRow.getRowIndex(), 1);

			// Shrink the row of a finished record whose duration is below the
			// limit. An open record shows a duration of -1 and is left alone.
			if (existingRow.getDuration() < heightLimit && existingRow.getDuration() >= 0) {
				logTable.setRowHeight(existingRow.getRowIndex(), 1);
			}

			// Decrement the open count
			openCount--;
			countLabel.setText(openCount + "");
		}
	}

	/**
	 * Method to open the About Dialog.
	 * 
	 * @param event
	 */
	public void openAboutDialog(ActionEvent event) {
		// Start the dialog
		AboutDialog aboutDialog = new AboutDialog(this);

		// Get things in place
		Dimension dialogSize = aboutDialog.getPreferredSize();
		Dimension frameSize = this.getSize();
		Point loc = this.getLocation();
		aboutDialog.setLocation((frameSize.width - dialogSize.width) / 2 + loc.x, (frameSize.height - dialogSize.height) / 2 + loc.y);
		aboutDialog.setModal(true);

		// Set itsdimensions and then make it visible.
		aboutDialog.pack();
		aboutDialog.show();
	}

	/**
	 * Exits the application when the window is closed.
	 */
	@Override
	protected void processWindowEvent(WindowEvent e) {
		super.processWindowEvent(e);
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			exitApplication((ActionEvent) null);
		}
	}

	/**
	 * Method to call the System Exit function.
	 * 
	 * @param e
	 */
	public void exitApplication(ActionEvent e) {
		System.exit(0);
	}

	/**
	 * An implementation of the ListSelectionListener. This method captures selection events in the log table. It is used to update the detail table with the
	 * currently selected Row.
	 * 
	 * @param event
	 */
	@Override
	public void valueChanged(ListSelectionEvent event) {
		LogRecord record;
		record = (LogRecord) logTable.getValueAt(logTable.getSelectedRow(), 5);
		timeValue.setText(formatTime(record.getStartTime()));
		hostValue.setText(formatTime(record.getEndTime()));
		sizeValue.setText(record.getSize() + "");
	}

	/**
	 * Method to start listening on a given port.
	 */
	private void listenOnPort() {
		int portNumber;

		// Read the port number from a system property, falling back to 7500
		// when it cannot be parsed.
		try {
			portNumber = Integer.parseInt(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
		} catch (NumberFormatException nfEx) {
			// Parsing failed
			portNumber = 7500;
		}
		LoggingFW.log(20000, this, StringDecoder.decode("") + portNumber);

		// Register for record events if not already
		if (!loggerRegistered) {
			Logger2.register(this);
			loggerRegistered = true;
		}

		// start the socket
		try {
			// Create and listen on a socket with given port #
			serverSocket = new ServerSocket(portNumber);

			// Now continue in a loop to accept all connections
			while (true) {
				// Socket over
				Socket clientSocket;

				clientSocket = serverSocket.accept();
				clientSockets.add(clientSocket);
				socketCount++;

				// Start a SocketNode
				Thread socketThread = new Thread(new SocketNode(clientSocket, LogManager.getLoggerRepository()));
				socketThread.start();
				LoggingFW.log(20000, this, StringDecoder.decode("") + socketCount);
			}
		}

		// Cosing either of the 2 sockets will cause an exception.
		catch (IOException ioEx) {
			// If we get an exception while terminating the socket connection,
			// then
			// 1) the serversocket is already closed or 2) the child socket is
			// already closed.
		}
	}

	/**
	 * Sets the duration limit below which finished records get shrunk. It is read from the text field whenever a key is released there.
	 */
	private void updateHeightLimit() {
		// First get the value which is typed in the field - update if valid,
		// else print a message.
		try {
			heightLimit = Integer.parseInt(filterField.getText());
		} catch (NumberFormatException nfEx) {
			System.out.println(StringDecoder.decode(""));
		}
	}

	/**
	 * Method to format the time in display as a readable date time format.
	 * 
	 * @param epochTime
	 *            The time i Long to be converted to String
	 * @return String Formatted time string
	 */
	public String formatTime(long epochTime) {
		// Get an instance of date format which displays both date and tiem
		// The date uses short formatting and the time long formatting. All this
		// will be in the locale of the current specified user (current from the
		// Java perspective).
		try {
			return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG).format(new Date(epochTime));
		} catch (Exception logEx) {
			logEx.printStackTrace();
		}
		return "";
	}
}
