/*
 * Runs a Swing control panel that starts, stops and restarts the rules engine, shows its live
 * statistics and log, edits its configuration and applies pending updates. A polling thread calls
 * updateView every 3 seconds. updateView asks the engine over HTTP through sendUrl whether it is
 * alive, then calls setStatusImage, which records currentState, enables the matching buttons and
 * asks a running engine once to push messages. Pushed statistics arrive in updateStatus from
 * ClientConnectionHandler threads accepted by the monitor server socket. Log lines arrive in
 * receiveLogMessage after the frame registers with LoggingFW. Each start, stop or restart first
 * calls changeStateToChanging, which interrupts the poller and raises changingStatus; a worker
 * thread then performs the action, sleeps, and calls startStatusPoll, which clears the flag and
 * starts a fresh poller.
 */
package com.velronia.xeams.controlpanel;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.ZipUtil;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.logging.RemoteViewer;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.contract.UpdateListener;
import com.velronia.xeams.gui.label.GradientLabel;
import com.velronia.xeams.gui.label.PieChartLabel;
import com.velronia.xeams.gui.label.UnderlinedLabel;
import com.velronia.xeams.gui.panel.UpdatePanel;
import com.velronia.xeams.gui.table.NameValuePairTable;
import com.velronia.xeams.rulesengine.EngineMonitor;
import com.velronia.xeams.util.ServiceLauncher;
import com.velronia.xeams.util.SettingsStore;
import com.velronia.xeams.util.UpdateManager;
import com.velronia.xeams.util.BrandingSettings;

import unnamed.StringDecoder;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.StringTokenizer;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Control panel frame for starting, stopping and monitoring the rules engine.
 */
public class ControlPanelFrame extends JFrame implements EngineMonitorListener, UpdateListener, RemoteViewer {

	/**
	 * Lock object for changingStatus, which the polling, state-change and start threads read and
	 * write.
	 */
	String changingStatusSync = "";
	JLabel statusBar = new JLabel();
	BorderLayout borderLayout1 = new BorderLayout();
	JPanel jPanel1 = new JPanel();
	BorderLayout borderLayout2 = new BorderLayout();
	JPanel jPanel2 = new JPanel();
	GradientLabel lblHeader = new GradientLabel();
	FlowLayout flowLayout1 = new FlowLayout();
	/**
	 * Uses a null layout; jbInit places every child with absolute bounds.
	 */
	JPanel pnlStatus;
	JTabbedPane tabMain = new JTabbedPane();
	JPanel pnlConfig = new JPanel();
	JPanel jPanel3 = new JPanel();
	JButton btnExit = new JButton();
	JLabel lblServerStatus = new JLabel();
	JButton btnStopRulesEngine = new JButton();
	JButton btnRestart = new JButton();
	JButton btnStartRulesEngine = new JButton();
	BorderLayout borderLayout3 = new BorderLayout();
	FlowLayout flowLayout2 = new FlowLayout();
	JPanel jPanel4 = new JPanel();
	JButton btnSave = new JButton();
	JPanel jPanel5 = new JPanel();
	JScrollPane jScrollPane1 = new JScrollPane();
	BorderLayout borderLayout4 = new BorderLayout();
	JPanel pnlMonitor;
	BorderLayout borderLayout5 = new BorderLayout();
	JPanel jPanel6 = new JPanel();
	JPanel jPanel7 = new JPanel();
	BorderLayout borderLayout6 = new BorderLayout();
	BorderLayout borderLayout7 = new BorderLayout();
	JScrollPane jScrollPane2 = new JScrollPane();
	JTextArea txtServerLog = new JTextArea();
	JPanel jPanel8 = new JPanel();
	JPanel jPanel9 = new JPanel();
	GridLayout gridLayout1 = new GridLayout();
	UnderlinedLabel jLabel1 = new UnderlinedLabel();
	UnderlinedLabel jLabel2 = new UnderlinedLabel();
	JLabel lblTotalMessageCount = new JLabel();
	JLabel lblMemoryUsed = new JLabel();
	UnderlinedLabel jLabel5 = new UnderlinedLabel();
	JLabel lblAllocatedMemory = new JLabel();
	UnderlinedLabel jLabel7 = new UnderlinedLabel();
	JLabel lblServerRunningSince = new JLabel();
	UnderlinedLabel jLabel9 = new UnderlinedLabel();
	JLabel lblTotalSpamCount = new JLabel();
	UnderlinedLabel jLabel11 = new UnderlinedLabel();
	JLabel lblTotalPossibleSpamCount = new JLabel();
	UnderlinedLabel jLabel3 = new UnderlinedLabel();
	JCheckBox chkShowReason = new JCheckBox();
	BorderLayout borderLayout8 = new BorderLayout();
	PieChartLabel lblPieChart = new PieChartLabel();
	JButton btnShowAdmin = new JButton();
	BorderLayout updatePanelBorder = new BorderLayout();
	/**
	 * Created in the constructor before jbInit, because jbInit adds this panel to a tab and
	 * fillProxySettings writes into it.
	 */
	UpdatePanel pnlUpdate;
	JPanel pnlUpdateHolder = new JPanel();
	BorderLayout borderLayout13 = new BorderLayout();
	JPanel pnlLog = new JPanel();
	BorderLayout borderLayout9 = new BorderLayout();
	JPanel jPanel10 = new JPanel();
	JPanel jPanel11 = new JPanel();
	JScrollPane jScrollPane3 = new JScrollPane();
	BorderLayout borderLayout10 = new BorderLayout();
	JTextArea txtLog = new JTextArea();
	BorderLayout borderLayout11 = new BorderLayout();
	JTextArea jTextArea1 = new JTextArea();
	JPanel jPanel12 = new JPanel();
	JPanel jPanel13 = new JPanel();
	JButton btnClear = new JButton();
	JCheckBox chkServerOnly = new JCheckBox();
	/**
	 * Row keys shared by fillConfigGrid and getGridValue: a value can only be read back by
	 * saveConfig if the key written into column 0 matches the key looked up.
	 */
	private final String WEB_SERVER_PORT = "";
	private final String CONNECTOR_SERVER_PORT = "";
	private final String TARGET_SMTP = "";
	private final String TARGET_SMTP_PORT = "";
	private final String ARCHIVE_AFTER = "";
	private final String ENABLE_SPAM_WALL = "";

	private NameValuePairTable grdConfig = new NameValuePairTable(StringDecoder.decode(""), StringDecoder.decode(""), true);
	/**
	 * State codes passed to setStatusImage and kept in currentState.
	 */
	private int RUNNING = 1;
	private int STOPPED = 2;
	private int COMINGUP = 3;
	/**
	 * True while a start, stop or restart is in progress; updateView then shows COMINGUP instead
	 * of probing the server.
	 */
	boolean changingStatus = false;
	/**
	 * Replaced on every startStatusPoll; changeStateToChanging interrupts it, so it must be set
	 * before any button can be pressed, which the constructor does.
	 */
	private Thread pollingThread;
	JLabel jLabel4 = new JLabel();
	/**
	 * The selected index 0 to 3 sets the minimum severity shown by receiveLogMessage: 20000,
	 * 30000, 40000 or 50000.
	 */
	JComboBox<String> cmbPriority = new JComboBox<String>(new String[] { StringDecoder.decode(""), StringDecoder.decode(""), "", StringDecoder.decode("") });
	JLabel jLabel6 = new JLabel();
	JPopupMenu ppmPanel = new JPopupMenu();
	JMenuItem ppmRemoteConnect = new JMenuItem();
	JMenuItem ppmRemoteDisconnect = new JMenuItem();
	
	/**
	 * Stays null if binding fails, which makes the accept loop in startMonitorServer return at
	 * once.
	 */
	private ServerSocket monitorServerSocket = null;
	/**
	 * Makes setStatusImage send the start-sending request only once per RUNNING period; STOPPED
	 * and COMINGUP reset it.
	 */
	private boolean rulesEngineNotifiedToSendMessages = false;
	/**
	 * Host prefix that the one-argument sendUrl and
	 * sendNotificationToRulesEngineToSendMessages(boolean) put in front of each URL.
	 */
	private String activeHostName = "";
	/**
	 * Holds the one auto-update check thread, or null when none runs; checkForUpdateAutomatically
	 * refuses to start a second.
	 */
	Thread autoCheckThread = null;
	/**
	 * Keeps the accept loop running; exitProgram clears it before closing the socket.
	 */
	private boolean msRunning = false;
	/**
	 * Last state given to setStatusImage; exitProgram, isItOkToCheck and checkIfPatchingRequiredMT
	 * decide on it.
	 */
	private int currentState;
	
	//Construct the frame
	public ControlPanelFrame() {
		// Needed so processWindowEvent receives window events, including WINDOW_CLOSING.
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		try {
			AppConfig.CURRENT_PROG = 4;
			// Must precede jbInit, which lays out this panel and fills its proxy fields.
			pnlUpdate = new UpdatePanel(this);
			jbInit();
			// Starts polling first, so pollingThread exists before anything calls
			// changeStateToChanging.
			startStatusPoll();
			// One synchronous check sets the status image and currentState without waiting for the
			// first 3-second poll.
			updateView();
			fillConfigGrid();
			// The monitor server blocks in accept, so it runs on its own thread.
			startMonitorServerMT();
			loadImages();
			startRemoveLogViewer();
			// Runs in the background and only asks to restart when the engine is RUNNING and
			// updates are waiting.
			checkIfPatchingRequiredMT();
		} catch (Exception e) {
			// Any failure during setup is only printed; the frame is still returned and may be
			// partly built.
			e.printStackTrace();
		}
	}
	
	/**
	 * Implements <code>EngineMonitorListener</code> contract. Anytime the server
	 * status changes (either because of a new message event or just a general
	 * refresh) we get a new instance of <code>EngineMonitor</code>
	 *  
	 * @see EngineMonitorListener
	 */
	@Override
	public void updateStatus(final EngineMonitor monitor) {
		// All label and text area changes run on the event dispatch thread, because monitor
		// callbacks come from connection handler threads.
		Runnable runnable = new Runnable() {
			public void run() {
				StringBuffer sb = new StringBuffer(512);
				
				lblAllocatedMemory.setText(memFormat(monitor.getTotalMemory()));
				// Used memory is total minus free, both from the monitor snapshot.
				lblMemoryUsed.setText(memFormat(monitor.getTotalMemory() - monitor.getFreeMemory()));
				lblServerRunningSince.setText(new Date(monitor.getServerRunningSince()).toString());
				lblTotalSpamCount.setText(""+monitor.getTotalSpam());
				// The total is the sum of good, possible-spam and spam counts, e.g. 90 + 6 + 4
				// gives 100.
				lblTotalMessageCount.setText(""+(monitor.getTotalGood() + monitor.getTotalPossibleSpam() + monitor.getTotalSpam()));
				lblTotalPossibleSpamCount.setText(""+monitor.getTotalPossibleSpam());
				
				lblPieChart.setTotalGoodCount(monitor.getTotalGood());
				lblPieChart.setTotalPossibleCount(monitor.getTotalPossibleSpam());
				lblPieChart.setTotalSpamCount(monitor.getTotalSpam());
				// Asks the chart to repaint with the three counts just set.
				lblPieChart.updateUI();
				
				if (chkShowReason.isSelected()) {
					sb.append(StringDecoder.decode("")).append(TGlob.LINE_SEP);
				}
				
				sb.append(TGlob.formatDate(System.currentTimeMillis()));
				
				// Status 0, status 1 and any other value each append a different label before the
				// subject.
				if (monitor.getStatus() == 0) {
					sb.append(StringDecoder.decode(""));
				} else if (monitor.getStatus() == 1) {
					sb.append(StringDecoder.decode(""));
				} else {
					sb.append(StringDecoder.decode(""));
				}
				
				sb.append(monitor.getSubject()).append(TGlob.LINE_SEP);
				
				// Reason and score lines are added only while the checkbox is ticked, matching the
				// separator line added above.
				if (chkShowReason.isSelected()) {
					sb.append(StringDecoder.decode("")).append(monitor.getSpamReason()).append(TGlob.LINE_SEP);
					sb.append(StringDecoder.decode("")).append(monitor.getScore()).append(TGlob.LINE_SEP);
				}
				
				// Keeps the log bounded: past 100,000 characters the first 70,000 are dropped, so
				// 100,001 characters shrink to 30,001 before the new entry is appended.
				if (txtServerLog.getText().length() > 100000) {
					txtServerLog.setText(txtServerLog.getText().substring(70000, txtServerLog.getText().length()));
				}
				txtServerLog.append(sb.toString());
				
				// Moving the caret to the end scrolls the view to the newest entry.
				txtServerLog.setCaretPosition(txtServerLog.getText().length());
			}
		};
		// Runs at once when already on the event dispatch thread, otherwise queues the work there;
		// the same pattern recurs below.
		if (SwingUtilities.isEventDispatchThread())
			runnable.run();
		else
			SwingUtilities.invokeLater(runnable);
	}

	/* (non-Javadoc)
	 * @see com.velronia.xeams.contract.UpdateListener#liveUpdateCompleted(boolean)
	 */
	@Override
	public void liveUpdateCompleted(boolean success) {
		
		// A failed update only shows an error; no restart is offered.
		if (! success) {
			TGlob.showErrorW(this, StringDecoder.decode(""));
			return;
		}
		
		Runnable runnable = new Runnable() {
			public void run() {
				// After a successful update the user may choose to exit, since exitProgram is the
				// only action offered here.
				if (TGlob.ask(ControlPanelFrame.this, StringDecoder.decode("") + TGlob.LINE_SEP + StringDecoder.decode(""))) {
					exitProgram();
				}
			}
		};
		if (SwingUtilities.isEventDispatchThread())
			runnable.run();
		else
			SwingUtilities.invokeLater(runnable);
	}

	/**
	 * Shows the given error message to the user.
	 * @param msg Message to show to the user.
	 */
	final void showError(final String msg) {
		// Safe to call from worker threads: the dialog is always shown on the event dispatch
		// thread.
		Runnable runnable = new Runnable() {
			public void run() {
				TGlob.showErrorW(ControlPanelFrame.this, msg);
			}
		};
		if (SwingUtilities.isEventDispatchThread())
			runnable.run();
		else
			SwingUtilities.invokeLater(runnable);
	}

	/**
	 * Exits out of the Control Panel
	 * 
	 * @param e
	 *            Not used
	 */
	private void btnExit_actionPerformed(ActionEvent e) {
		exitProgram();
	}

	/**
	 * Overridden so we can exit when window is closed
	 * 
	 * @param e
	 *            ...
	 */
	@Override
	protected void processWindowEvent(WindowEvent e) {
		// Default close does nothing (see jbInit), so closing the window exits only through
		// exitProgram.
		super.processWindowEvent(e);
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			exitProgram();
		}
	}

	/**
	 * Waits a few seconds and, if the server is running and updates are
	 * pending, asks the user whether to restart the server.
	 */
	private void checkIfPatchingRequiredMT() {
		Runnable runnable = new Runnable() {
			public void run() {
				try {
					// Waits 5 seconds so the status polls have had time to set currentState before
					// it is checked.
					Thread.sleep(5000);
					if (currentState != RUNNING) {
						return;
					}
					if (checkIfPatchingRequired() && TGlob.ask(ControlPanelFrame.this,
							StringDecoder.decode("") + BrandingSettings.getInstance().getProductName() + "")) {
						// Restart runs the same stop, start and poll sequence as the Restart
						// button.
						buttonRestartPressed();
					}
				} catch (InterruptedException ie) {
					;
				}
			}
		};
		new Thread(runnable).start();
	}

	/**
	 * Checks whether files waiting to be applied are present in the pending
	 * update folder.
	 * 
	 * @return <code>true</code> if patching required, or <code>false</code>
	 *         otherwise.
	 */
	final boolean checkIfPatchingRequired() {
		// A missing folder is created and reported as needing no patch; failure to create it is
		// only logged.
		File dir = new File("");
		if (! dir.exists()) {
			if (! dir.mkdir()) {
				LoggingFW.log(30000, this, StringDecoder.decode(""));
			}
			return false;
		}
		
		// Keeps names that do not start with the excluded prefix and that end with one of the two
		// accepted suffixes; the match on the prefix ignores case.
		String[] bakFiles = dir.list(new FilenameFilter() {

			public boolean accept(File dir, String name) {
				if (name.toLowerCase().startsWith(StringDecoder.decode("")))
					return false;
				
				if (! (name.endsWith(StringDecoder.decode("")) || name.endsWith(StringDecoder.decode("")))) {
					return false;
				}

				return true;
				
			}
			
		});
		// True only when at least two files match: one match returns false, as does a null list.
		if (bakFiles != null && bakFiles.length > 1) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Patches recent jar files.
	 * 
	 * @param jarName
	 *            The jar's name.
	 * @return <code>true</code> if the patching was successful, otherwise
	 *         <code>false</code>
	 */
	private boolean patchJarFiles(String jarName) {
		// The installed jar and its pending replacement have the same name but live in different
		// folders.
		File existingJarFile = new File(StringDecoder.decode("") + jarName);
		File pendingJar = new File("" + TGlob.FILE_SEP + jarName);

		if (existingJarFile.exists()) {
			String existingJarFileName = existingJarFile.getAbsolutePath();

			// Drops the last four characters of the absolute path and adds the backup suffix.
			String destName = existingJarFileName.substring(0, existingJarFileName.length() - 4) + StringDecoder.decode("");
			
			File backUpJarFile = new File(destName);
			
			// delete the existing backup file
			if (backUpJarFile.exists())
				backUpJarFile.delete();
			
			// the rename fails if the jar is locked; then the patch cannot continue
			if (! existingJarFile.renameTo(backUpJarFile)) {
				LoggingFW.log(30000, this, StringDecoder.decode("") + existingJarFile.getName());
				return false;
			} else {
				// If this second rename fails, the original jar remains under its backup name and
				// false is returned.
				if (! pendingJar.renameTo(existingJarFile)) {
					LoggingFW.log(30000, this, StringDecoder.decode(""));
					return false;
				}
			}
		} else {
			// With no installed jar there is nothing to back up; the pending jar is simply moved
			// into place.
			if (!pendingJar.renameTo(existingJarFile)) {
				LoggingFW.log(30000, this, StringDecoder.decode(""));
				return false;
			}
		}

		return true;
	}

	/**
	 * Patches recent <code>zip</code> file related to Web Front end.
	 * 
	 * @param zipFileName
	 *            The zip file's name.
	 * @return <code>true</code> if the patching was successful, otherwise
	 *         <code>false</code>
	 */
	private boolean patchWebFront(String zipFileName) {
		try {
			File f = new File("" + TGlob.FILE_SEP + zipFileName);
			String fullPath = f.getAbsolutePath();
			// A missing zip returns false; the zip is deleted only after an unzip that reports
			// more than zero entries, so a zero count leaves it in place and returns false.
			if (f.exists()) {
				if (ZipUtil.unzip(fullPath, "") > 0) {
					f.delete();
					return true;
				} 
			} 
		} catch (VelroniaException ze) {
			// Unzip errors are logged and reported as failure.
			LoggingFW.log(40000, this, ze.getMessage());
			return false;
		}
		return false;
	}

	/**
	 * Saves the proxy settings on a separate thread.
	 */
	private void saveProxySettingsMT() {
		Runnable runnable = new Runnable() {
			public void run() {
				saveProxySettings();
			}
		};
		new Thread(runnable).start();
	}

	/**
	 * Saves proxy server, port, user name and password for auto-update purpose. The info was
	 * already gathered into the update panel and here we store it.
	 */
	private void saveProxySettings() {
		// The SettingsStore fields hold proxy data by position: description is the host, retry
		// count the port, token the user and label the password; fillProxySettings reads them back
		// the same way.
		String currentProxyAddress = pnlUpdate.getProxyHost();

		// if they are same as what is already stored, don't save
		if (pnlUpdate.getProxyHost().equals(SettingsStore.getInstance().getDescription())
				&& pnlUpdate.getProxyPort().equals(String.valueOf(SettingsStore.getInstance().getRetryCount()))
				&& pnlUpdate.getProxyUser().equals(SettingsStore.getInstance().getToken())
				&& pnlUpdate.getProxyPwd().equals(SettingsStore.getInstance().getLabel())) {
			return;
		}

		Runnable runnable = new Runnable() {
			public void run() {
				// With the proxy disabled all four stored values are cleared and the port set to
				// 0.
				if (pnlUpdate.isProxyEnabled()) {
					SettingsStore.getInstance().setDescription(pnlUpdate.getProxyHost());
					try {
						// A non-numeric port stops here and save is never called, though the host
						// was already set in the store.
						SettingsStore.getInstance().setRetryCount(Integer.parseInt(pnlUpdate.getProxyPort()));
					} catch (NumberFormatException nfe) {
						statusBar.setText(StringDecoder.decode(""));
						return;
					}
					SettingsStore.getInstance().setToken(pnlUpdate.getProxyUser().trim());
					SettingsStore.getInstance().setLabel(pnlUpdate.getProxyPwd().trim());
				} else {
					SettingsStore.getInstance().setDescription("");
					SettingsStore.getInstance().setRetryCount(0);
					SettingsStore.getInstance().setLabel("");
					SettingsStore.getInstance().setToken("");
				}
				
				// The auto-update flag is stored whether or not the proxy is enabled.
				SettingsStore.getInstance().setEnabled(pnlUpdate.isAutoUpdateEnabled());
				
				// A failed save is shown only on the status bar.
				boolean success = SettingsStore.getInstance().save();
				if (! success) {
					statusBar.setText(StringDecoder.decode(""));
				}
			}
		};

		if (SwingUtilities.isEventDispatchThread())
			runnable.run();
		else
			SwingUtilities.invokeLater(runnable);
	}

	private void clearLog() {
		txtLog.setText("");
	}
	
	private void buttonStopPressed() {
		// Shows COMINGUP and stops the poller before the engine is asked to stop.
		changeStateToChanging();
		
		Runnable runnable = new Runnable() {
			public void run() {
				TGlob.hourGlass(ControlPanelFrame.this, true);
				terminateRulesEngine();
				// Gives the engine 3 seconds to shut down before polling resumes and clears
				// changingStatus.
				try {Thread.sleep(3000);} catch (InterruptedException ie) {;}
				startStatusPoll();
				TGlob.hourGlass(ControlPanelFrame.this, false);
			}
		};
		
		Thread thread = new Thread(runnable);
		thread.start();
	}

	/**
	 * Asks the rules engine to start or stop sending status messages to this
	 * control panel.
	 * @param isConnecting
	 * @param optHostName Remote hostname or IP address. Leave empty to notify all.
	 */
	private void sendNotificationToRulesEngineToSendMessages(boolean isConnecting, final String optHostName) {
		String ipAddress = "";
		try {
			// The local address goes into the connect URL; if the lookup fails it stays empty and
			// the request is still sent.
			ipAddress = InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException uhe) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + uhe.getMessage());
		}
		LoggingFW.log(20000, this, StringDecoder.decode(""));
		
		String url;
		// Connecting prints the engine's reply; disconnecting ignores it.
		if (isConnecting) {
			url = StringDecoder.decode("") + ipAddress + StringDecoder.decode("");
			String status = sendUrl(url, optHostName);
			System.out.println(status);
		} else {
			url = StringDecoder.decode("");
			sendUrl(url, optHostName);
		}
		
	}
	
	/**
	 * Notifies the rules engine on the active host.
	 * 
	 * @param shouldSend
	 *            <code>true</code> when you need a response, otherwise
	 *            <code>false</code>
	 */	
	private void sendNotificationToRulesEngineToSendMessages(boolean shouldSend) {
		// Uses activeHostName as the target host.
		sendNotificationToRulesEngineToSendMessages(shouldSend, activeHostName);
	}
	
	/**
	 * Clears status controls.
	 */
	private void clearStatusControls() {
		lblAllocatedMemory.setText("");
		lblMemoryUsed.setText("");
		lblServerRunningSince.setText("");
		lblTotalSpamCount.setText("");
		lblTotalMessageCount.setText("");
		lblTotalPossibleSpamCount.setText("");
	}
	
	/**
	 * Starts the periodic check when enabled; otherwise interrupts the running check thread, which
	 * then ends its loop.
	 */
	private void toggleAutoUpdate() {
		if (pnlUpdate.isAutoUpdateEnabled()) 
			checkForUpdateAutomatically();
		else {
			if (autoCheckThread != null)
				autoCheckThread.interrupt();
		}
	}
	
	/**
	 * Turns on polling for the current status of the server.
	 */
	void startStatusPoll() {
		// The polling here checks if the server is 
		// up and running and then updates the image accordingly.
		final Runnable runnable = new Runnable() {
			public void run() {
				while (true)
					try {
						// Thread.interrupted also clears the flag; checking before and after the
						// sleep stops the loop whether the interrupt comes during the sleep or
						// during updateView.
						if (Thread.interrupted()) {
							break;
						}
						
						Thread.sleep(3000);
						if (Thread.interrupted()) {
							break;
						}
						
						// Each pass probes the engine and refreshes the status image.
						updateView();
					} catch (InterruptedException ie) {
						break;
					}
			}
		};

		// Clearing the flag first makes the first poll probe the server instead of showing
		// COMINGUP again.
		synchronized(changingStatusSync) {
			changingStatus = false;
		}
		
		// The previous poller is not stopped here; callers interrupt it beforehand through
		// changeStateToChanging.
		pollingThread = new Thread(runnable);
		pollingThread.start();
	}

	/*
	 * Display the received message in the local UI
	 * @see com.velronia.commons.util.logging.RemoteViewer#receiveLogMessage(java.lang.String, java.lang.String, int)
	 */
	@Override
	public void receiveLogMessage(String msg, String className, int severty) {
		
		// Filters by the combo index: at index 2 a 30000 message is dropped and a 40000 one shown;
		// an index outside 0 to 3 lets every message through.
		int index = cmbPriority.getSelectedIndex();
		
		if (index == 0 && severty < 20000)
			return;
		if (index == 1 && severty < 30000)
			return;
		if (index == 2 && severty < 40000)
			return;
		if (index == 3 && severty < 50000)
			return;
		
		Runnable runnable = new Runnable() {
			private String messageText = null;
			private String sourceName = null;
			private int levelValue;

			// init copies the arguments into the runnable's own fields, so the queued task keeps
			// the values of this call.
			public Runnable init(String messageText, String className, int level) {
				this.messageText = messageText;
				this.sourceName = className;
				this.levelValue = level;
				return this;
			}
			
			public void run() {
				try {
					// With the server-only box ticked, only messages whose class name equals the
					// server source are shown.
					if (chkServerOnly.isSelected()) {
						if (this.sourceName.equals(StringDecoder.decode("")))
							txtLog.append(this.messageText + TGlob.LINE_SEP);
						else
							return;
							
					} else {
						txtLog.append(this.messageText + TGlob.LINE_SEP);
					}
					// Keeps the log scrolled to the newest line.
					txtLog.setCaretPosition(txtLog.getText().length());
				} catch (Exception e) {
					// don't log anything here
				}
			}
		}.init(msg, className, severty);
		
		if (SwingUtilities.isEventDispatchThread())
			runnable.run();
		else
			SwingUtilities.invokeLater(runnable);		
	}
	
	/**
	 * Updates status bar and buttons depending on whether the server is running
	 * or not.
	 */
	private void updateView() {
		// Reads the flag under the lock, then acts on the copy outside it.
		boolean isChanging = false;
		
		synchronized(changingStatusSync) {
			isChanging = changingStatus;
		}
		
		// During a state change the server is not probed; COMINGUP is shown instead.
		if (isChanging) {
			LoggingFW.log(10000, this, StringDecoder.decode(""));
			setStatusImage(COMINGUP);
			return;
		}
			
		// isServerAlive makes a blocking HTTP request, so this normally runs on the polling
		// thread.
		if (isServerAlive()) {
			LoggingFW.log(10000, this, StringDecoder.decode(""));
			setStatusImage(RUNNING);
			return;
		} 
			
		LoggingFW.log(10000, this, StringDecoder.decode(""));
		setStatusImage(STOPPED);
	}

	private void startRulesEngineOld(boolean changeState) {
		
		// Pending patches are applied first; on failure polling resumes and the engine is not
		// started.
		if (! applyPatch()) {
			startStatusPoll();
			return;
		}
		
		
		// Stops the poller while the engine process is being launched.
		pollingThread.interrupt();
		Runnable runnable = new Runnable() {
			public void run() {
				try {

					String cmd;
					String classPath;
					try {
						classPath = buildClassPath();
					} catch (VelroniaException e1) {
						showError(e1.getMessage());
						return;
					}

					cmd = AppConfig.getInstance().getJvmPath() + " " + AppConfig.getInstance().getVmParams() + StringDecoder.decode("") + classPath + StringDecoder.decode("");
					
					// A service command longer than 3 characters replaces the built java command
					// entirely.
					if (AppConfig.getInstance().getNtServiceCommand().length() > 3) {
						cmd = AppConfig.getInstance().getNtServiceCommand();
					}
					
					LoggingFW.log(20000, this, StringDecoder.decode("") + cmd);
					Process child = Runtime.getRuntime().exec(cmd, null);
					// Both output streams of the child are drained on their own threads so the
					// child cannot stall on a full pipe.
					StreamPumper errorPumper = new StreamPumper(child.getErrorStream(), StringDecoder.decode(""));
					StreamPumper outPumper = new StreamPumper(child.getInputStream(), "");
					errorPumper.start();
					outPumper.start();
					try {
						// Blocks this worker until the child process exits, then clears
						// changingStatus.
						int exitStatus = child.waitFor();
						System.out.println(StringDecoder.decode("") + exitStatus);
					} catch (InterruptedException ie) {
						;
					}
					synchronized(changingStatusSync) {
						changingStatus = false;
					}
				} catch (IOException ioe) {
					LoggingFW.log(40000, this, ioe.getMessage());
				}
			}
		};
		
		// When changeState is false the state is switched to COMINGUP here.
		if (! changeState) {
			changeStateToChanging();
		}
		
		Thread thread = new Thread(runnable);
		thread.start();
	}
	
	/**
	 * Constructs a classpath that will be later used to start the
	 * rules engine.
	 * 
	 * @return A classpath
	 * @throws VelroniaException 
	 */
	final String buildClassPath() throws VelroniaException {
		// A missing library folder is reported with a message that includes a system property
		// value.
		File lib = new File(StringDecoder.decode(""));
		if (! lib.exists()) {
			throw new VelroniaException(StringDecoder.decode("") + System.getProperty(StringDecoder.decode("")));
		}
		
		// Only files ending in one of the two accepted suffixes become classpath entries.
		String[] jars = lib.list(new FilenameFilter() {

			public boolean accept(File dir, String name) {
				if (name.endsWith(StringDecoder.decode("")) || name.endsWith(StringDecoder.decode(""))) {
					return true;
				} else {
					return false;
				}
			}
			
		});
		
		StringBuffer sb = new StringBuffer(512);
		// Every entry is followed by the path separator, so the result also ends with one.
		for (int i = 0; i < jars.length; i++) {
			sb.append(StringDecoder.decode("")).append(jars[i]).append(TGlob.PATH_SEP);
		}
		
		LoggingFW.log(20000, this, StringDecoder.decode("") + sb.toString());
		return sb.toString();
	}

	
	/**
	 * Starts the internal monitoring server and hands every accepted
	 * connection to its own handler thread.
	 */
	private void startMonitorServer() {
		// The port comes from a system property, with a default used when the property is absent.
		int port = Integer.parseInt(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
		try {
			// On bind failure the socket stays null, the user sees an error and the loop below
			// returns at once.
			monitorServerSocket = new ServerSocket(port);
			LoggingFW.log(20000, this, StringDecoder.decode("") + port);
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			showError(StringDecoder.decode("") + BrandingSettings.getInstance().getProductName() + StringDecoder.decode("") + StringDecoder.decode(""));
		}

		msRunning = true;
		while (msRunning) {
			if (monitorServerSocket == null)
				return;
			LoggingFW.log(10000, this, StringDecoder.decode(""));
			
			try {
				// Each accepted connection gets its own ClientConnectionHandler thread, given this
				// frame so it can deliver updates to it.
				new Thread(new ClientConnectionHandler(monitorServerSocket.accept(), ControlPanelFrame.this)).start();
			} catch (IOException e) {
				// Accept failures are ignored; after exitProgram closes the socket the loop stops
				// because msRunning is false.
				;
			}
		}
	}
	
	/**
	 * Spawn the monitering server in its own thread
	 */
	private void startMonitorServerMT() {
		Runnable runnable = new Runnable() {
			public void run() {
				startMonitorServer();
			}
		};
		
		new Thread(runnable).start();
	}
	
	/**
	 * @param amount
	 *            The memory amount to format
	 * @return String Formatted memory
	 */
	private String memFormat(long amount) {
		StringBuffer sb = new StringBuffer(100);

		// Divides by 1,024,000, so 52,428,800 bytes prints as 51.2 in the default locale format.
		sb.append((DecimalFormat.getNumberInstance().format(amount / 1.024E06)));
		sb.append(StringDecoder.decode(""));

		return sb.toString();
	}
	
	/**
	 * Returns <code>true</code> if connection to the server is established, and <code>false</code>
	 * if no connection is established. 
	 * 
	 * @return whether the server responded as expected
	 */
	private boolean isServerAlive() {
		// Probes the active host; sendUrl returns an empty string on any I/O failure.
		String response = sendUrl(StringDecoder.decode(""));
		
		if (response.trim().length() == 0)
			return false;			// could not connect to the port
		
		// The match ignores case; a reply without the expected marker shows an error dialog and
		// counts as not alive.
		if (response.toLowerCase().indexOf(StringDecoder.decode("")) >= 0) {
			return true;
		} else {
			TGlob.showErrorW(this, StringDecoder.decode(""));
			return false;
		}
	}
	
	private void buttonStartPressed() {
		
		changeStateToChanging();
		
		Runnable runnable = new Runnable() {
			public void run() {
				TGlob.hourGlass(ControlPanelFrame.this, true);
				startRulesEngine();
				// Allows 7 seconds for the engine to come up before polling resumes and clears
				// changingStatus.
				try {Thread.sleep(7000);} catch (InterruptedException ie) {;}
				startStatusPoll();
				TGlob.hourGlass(ControlPanelFrame.this, false);
			}
		};
		
		Thread thread = new Thread(runnable);
		thread.start();
	}

	/**
	 * Applies the pending updates found in the pending update folder.
	 * 
	 * @return <code>true</code> if the patching was successfully done, or
	 *         <code>false</code> otherwise.
	 */
	private boolean applyPatch() {
		File pendingUpdateNotifyFile = new File("");
		// With no pending-update folder there is nothing to apply, which counts as success.
		if (! pendingUpdateNotifyFile.exists()) {
			return true;
		}

		// notify update manager that attempt should be made to apply update
		UpdateManager.applyPendingUpdate(true);

		String [] bakFileList = pendingUpdateNotifyFile.list(new FilenameFilter() {

			public boolean accept(File dir, String name) {
				if (name.toLowerCase().startsWith(StringDecoder.decode("")))
					return false;
				
				if (! (name.endsWith(StringDecoder.decode("")) || name.endsWith(StringDecoder.decode(""))))
					return false;
				
				return true;
			}
		});
		
		// A null listing is also treated as nothing to apply.
		if (bakFileList == null)
			return true;
		
		boolean success = true;
		// Every file is attempted even after a failure; success ends false if any single patch
		// failed.
		for (int j = 0; j < bakFileList.length; j++) {
			String fileToPatch = bakFileList[j];
			
			// Files with the jar suffix are swapped in by patchJarFiles; only the file with the
			// one exact web-front name goes to patchWebFront, and other matches are skipped.
			if (fileToPatch.endsWith(StringDecoder.decode(""))) {
				if (! patchJarFiles(fileToPatch)) {
					success = false;
				} 
			} else if (fileToPatch.equalsIgnoreCase("")) {
				if (! patchWebFront(fileToPatch)) {
					success = false;
				} 
			}
		}
		
		// Any failure shows one error and returns false, which keeps the engine from starting.
		if (! success) { 
			showError(StringDecoder.decode(""));
			return false;
		} 
		
		return true;

	}
		
	private void jbInit() throws Exception {

		// contentPane and titledBorder1 are fields declared at the end of the class.
		contentPane = (JPanel) this.getContentPane();
		titledBorder1 = new TitledBorder(StringDecoder.decode(""));
		contentPane.setLayout(borderLayout1);
		this.setSize(new Dimension(500, 450));
		statusBar.setText(" ");
		jPanel1.setLayout(borderLayout2);
		lblHeader.setFont(new Font(StringDecoder.decode(""), 1, 18));
		lblHeader.setPreferredSize(new Dimension(380, 24));
		lblHeader.setText(StringDecoder.decode(""));
		jPanel2.setLayout(flowLayout1);
		flowLayout1.setAlignment(FlowLayout.LEFT);
		btnExit.setPreferredSize(new Dimension(155, 45));
		btnExit.setText(StringDecoder.decode(""));
		btnExit.addActionListener(new java.awt.event.ActionListener() {

			public void actionPerformed(ActionEvent e) {
				btnExit_actionPerformed(e);
			}
		});
		jPanel3.setBorder(BorderFactory.createEtchedBorder());
		jPanel3.setLayout(flowLayout2);
		pnlStatus = new JPanel();
		// Null layout: the status image and the three buttons use the bounds set on them.
		pnlStatus.setLayout(null);
		lblServerStatus.setText(StringDecoder.decode(""));
		lblServerStatus.setBounds(new Rectangle(24, 7, 138, 199));
		btnStopRulesEngine.setBounds(new Rectangle(274, 162, 89, 51));
		btnStopRulesEngine.setToolTipText(StringDecoder.decode(""));
		btnStopRulesEngine.setVerticalTextPosition(SwingConstants.BOTTOM);
		btnStopRulesEngine.setHorizontalTextPosition(SwingConstants.CENTER);
		btnStopRulesEngine.setText(StringDecoder.decode(""));
		btnStopRulesEngine.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				buttonStopPressed();
			}
		});
		btnRestart.setBounds(new Rectangle(274, 104, 89, 51));
		btnRestart.setToolTipText(StringDecoder.decode(""));
		btnRestart.setVerticalTextPosition(SwingConstants.BOTTOM);
		btnRestart.setHorizontalTextPosition(SwingConstants.CENTER);
		btnRestart.setText(StringDecoder.decode(""));
		btnRestart.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				buttonRestartPressed();
			}
		});
		btnStartRulesEngine.setBounds(new Rectangle(274, 46, 89, 51));
		btnStartRulesEngine.setToolTipText(StringDecoder.decode(""));
		btnStartRulesEngine.setVerticalTextPosition(SwingConstants.BOTTOM);
		btnStartRulesEngine.setHorizontalTextPosition(SwingConstants.CENTER);
		btnStartRulesEngine.setText(StringDecoder.decode(""));
		btnStartRulesEngine.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				buttonStartPressed();
			}
		});
		pnlConfig.setLayout(borderLayout3);
		flowLayout2.setAlignment(FlowLayout.RIGHT);
		btnSave.setText(StringDecoder.decode(""));
		btnSave.addActionListener(new java.awt.event.ActionListener() {

			public void actionPerformed(ActionEvent e) {
				saveConfig();
			}
		});
		jPanel5.setLayout(borderLayout4);
		pnlMonitor = new JPanel();
		pnlMonitor.setLayout(borderLayout5);
		jPanel6.setPreferredSize(new Dimension(10, 140));
		jPanel6.setLayout(borderLayout6);
		jPanel7.setLayout(borderLayout7);
		txtServerLog.setFont(new Font(StringDecoder.decode(""), 0, 11));
		txtServerLog.setText("");
		txtLog.setFont(new Font(StringDecoder.decode(""), 0, 11));
		jPanel9.setPreferredSize(new Dimension(140, 10));
		jPanel9.setLayout(borderLayout8);
		jPanel8.setLayout(gridLayout1);
		gridLayout1.setColumns(2);
		gridLayout1.setRows(7);
		jLabel1.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabel1.setText(StringDecoder.decode(""));
		jLabel2.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabel2.setText(StringDecoder.decode(""));
		jLabel5.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabel5.setText(StringDecoder.decode(""));
		jLabel7.setToolTipText("");
		jLabel7.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabel7.setText(StringDecoder.decode(""));
		jLabel9.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabel9.setText(StringDecoder.decode(""));
		jLabel11.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabel11.setText(StringDecoder.decode(""));
		jLabel3.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabel3.setText(StringDecoder.decode(""));
		chkShowReason.setText("");
		lblServerRunningSince.setText("");
		lblAllocatedMemory.setText("");
		lblMemoryUsed.setText("");
		lblTotalMessageCount.setText("");
		lblTotalSpamCount.setText("");
		lblTotalPossibleSpamCount.setText("");
		btnShowAdmin.setPreferredSize(new Dimension(155, 45));
		btnShowAdmin.setText(StringDecoder.decode(""));
		btnShowAdmin.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				showAdminConsole();
			}
			
		});
		pnlUpdateHolder.setLayout(borderLayout13);
		pnlLog.setLayout(borderLayout9);
		jPanel11.setLayout(borderLayout10);
		jPanel10.setLayout(borderLayout11);
		jTextArea1.setFont(new Font(StringDecoder.decode(""), 0, 12));
		jTextArea1.setOpaque(false);
		jTextArea1.setPreferredSize(new Dimension(551, 40));
		jTextArea1.setText(StringDecoder.decode(""));
		jTextArea1.setLineWrap(true);
		jTextArea1.setWrapStyleWord(true);
		btnClear.setBounds(new Rectangle(415, 5, 75, 25));
		btnClear.setPreferredSize(new Dimension(75, 25));
		btnClear.setText(StringDecoder.decode(""));
		btnClear.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				clearLog();
			}
		});
		jPanel13.setLayout(null);
		chkServerOnly.setToolTipText(StringDecoder.decode(""));
		// Server-only filtering is on by default.
		chkServerOnly.setSelected(true);
		chkServerOnly.setText(StringDecoder.decode(""));
		chkServerOnly.setBounds(new Rectangle(239, 6, 171, 23));
		jLabel4.setText(StringDecoder.decode(""));
		jLabel4.setBounds(new Rectangle(3, 10, 80, 15));
		cmbPriority.setPreferredSize(new Dimension(50, 21));
		cmbPriority.setBounds(new Rectangle(94, 7, 65, 21));
		jLabel6.setFont(new Font(StringDecoder.decode(""), 0, 11));
		jLabel6.setText(StringDecoder.decode(""));
		jLabel6.setBounds(new Rectangle(171, 9, 63, 16));
		jPanel13.setPreferredSize(new Dimension(1, 40));
		ppmRemoteConnect.setText(StringDecoder.decode(""));
		ppmRemoteConnect.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				establishRemoteConnection();
			}
		});
		ppmRemoteDisconnect.setText(StringDecoder.decode(""));
		ppmRemoteDisconnect.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				disconnectFromRemoteMachine();
			}
		});
		contentPane.add(statusBar, StringDecoder.decode(""));
		contentPane.add(jPanel1, StringDecoder.decode(""));
		jPanel1.add(jPanel2, StringDecoder.decode(""));
		jPanel2.add(lblHeader, null);
		jPanel1.add(tabMain, StringDecoder.decode(""));
		tabMain.add(pnlStatus, StringDecoder.decode(""));
		tabMain.add(pnlMonitor, StringDecoder.decode(""));
		pnlMonitor.add(jPanel6, StringDecoder.decode(""));
		jPanel6.add(jPanel8, StringDecoder.decode(""));
		jPanel8.add(jLabel1, null);
		jPanel8.add(lblServerRunningSince, null);
		jPanel8.add(jLabel7, null);
		jPanel8.add(lblAllocatedMemory, null);
		jPanel8.add(jLabel5, null);
		jPanel8.add(lblMemoryUsed, null);
		jPanel8.add(jLabel2, null);
		jPanel8.add(lblTotalMessageCount, null);
		jPanel8.add(jLabel9, null);
		jPanel8.add(lblTotalSpamCount, null);
		jPanel8.add(jLabel11, null);
		jPanel8.add(lblTotalPossibleSpamCount, null);
		jPanel6.add(jPanel9, StringDecoder.decode(""));
		jPanel9.add(lblPieChart, StringDecoder.decode(""));
		pnlMonitor.add(jPanel7, StringDecoder.decode(""));
		jPanel7.add(jScrollPane2, StringDecoder.decode(""));
		jScrollPane2.getViewport().add(txtServerLog, null);
		tabMain.add(pnlConfig, "");
		// Selecting the config tab reloads the grid; every tab change also calls
		// saveProxySettings, which returns early when the proxy values are unchanged.
		tabMain.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (tabMain.getSelectedComponent() == pnlConfig) {
					fillConfigGrid();
				} 
				saveProxySettings();
			}
		});
		// Popup triggers fire on press on some platforms and on release on others, so both are
		// checked.
		tabMain.addMouseListener(new MouseAdapter() {

			private void handlePopup(MouseEvent e) {
                if (e.isPopupTrigger()) {
                	ppmPanel.show(e.getComponent(), e.getX(), e.getY());
                }
			}

			public void mouseReleased(MouseEvent e) {
				handlePopup(e);
			}

			public void mousePressed(MouseEvent e) {
				handlePopup(e);
			}

		});
		pnlConfig.add(jPanel4, StringDecoder.decode(""));
		jPanel4.add(btnSave, null);
		jPanel1.add(jPanel3, StringDecoder.decode(""));
		jPanel3.add(btnShowAdmin, null);
		jPanel3.add(btnExit, null);
		pnlStatus.add(lblServerStatus, null);
		pnlStatus.add(btnStartRulesEngine, null);
		pnlStatus.add(btnRestart, null);
		pnlStatus.add(btnStopRulesEngine, null);
		pnlConfig.add(jPanel5, StringDecoder.decode(""));
		jPanel5.add(jScrollPane1, StringDecoder.decode(""));
		pnlUpdateHolder.add(pnlUpdate, StringDecoder.decode(""));
		jScrollPane1.getViewport().add(grdConfig, null);
		jPanel8.add(jLabel3, null);
		jPanel8.add(chkShowReason,  null);
		tabMain.add(pnlUpdateHolder,   StringDecoder.decode(""));
		tabMain.add(pnlLog,   StringDecoder.decode(""));
		pnlLog.add(jPanel10,  StringDecoder.decode(""));
		jPanel10.add(jTextArea1,  StringDecoder.decode(""));
		jPanel10.add(jPanel12,  StringDecoder.decode(""));
		pnlLog.add(jPanel11,  StringDecoder.decode(""));
		jPanel11.add(jScrollPane3,  StringDecoder.decode(""));
		jPanel11.add(jPanel13,  StringDecoder.decode(""));
		jPanel13.add(jLabel6, null);
		jPanel13.add(chkServerOnly, null);
		jPanel13.add(btnClear, null);
		jPanel13.add(jLabel4, null);
		jPanel13.add(cmbPriority, null);
		jScrollPane3.getViewport().add(txtLog, null);
		ppmPanel.add(ppmRemoteConnect);
		ppmPanel.addSeparator();
		ppmPanel.add(ppmRemoteDisconnect);
        // Passes 0 as the last editable column to the grid.
        grdConfig.setLastEditableColumn(0);
		// Closing the window is handled only by processWindowEvent, which calls exitProgram.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		
		// Loads the stored proxy values into the update panel before the first save comparison can
		// run.
		fillProxySettings();
		
		if (SettingsStore.getInstance().isEnabled()) {		// if automatic update is enabled then start next cycle of update check
			checkForUpdateAutomatically();
		}
		
		cmbPriority.setSelectedItem("");

		UpdateManager um = new UpdateManager();
		// The title is built from UpdateManager's path and revision values.
		setTitle(StringDecoder.decode("") + um.getPath("") + StringDecoder.decode("") + um.getRevision(""));
		
	}
	
	/**
	 * Loads images on the buttons, combo boxes and anything else that has an
	 * ability to show an image
	 */
	private void loadImages() {
		assignIcon(btnExit, StringDecoder.decode(""));
		assignIcon(btnStartRulesEngine, StringDecoder.decode(""));
		assignIcon(btnStopRulesEngine, StringDecoder.decode(""));
		assignIcon(btnRestart, StringDecoder.decode(""));
		assignIcon(btnShowAdmin, StringDecoder.decode(""));

		try {
			// Indices 0 to 4 follow the order tabs were added in jbInit: status, monitor, config,
			// update, log.
			tabMain.setIconAt(0, new ImageIcon(ClassLoader.getSystemResource(StringDecoder.decode(""))));
			tabMain.setIconAt(1, new ImageIcon(ClassLoader.getSystemResource(StringDecoder.decode(""))));
			tabMain.setIconAt(2, new ImageIcon(ClassLoader.getSystemResource(StringDecoder.decode(""))));
			tabMain.setIconAt(3, new ImageIcon(ClassLoader.getSystemResource(StringDecoder.decode(""))));
			tabMain.setIconAt(4, new ImageIcon(ClassLoader.getSystemResource(StringDecoder.decode(""))));
			
			URL frameIconURL = ClassLoader.getSystemResource(StringDecoder.decode(""));

			// Without a frame icon resource the default window icon stays.
			if (frameIconURL == null)
				return;
			
			ImageIcon img = new ImageIcon(frameIconURL);
			setIconImage(img.getImage());
		} catch (Exception e) {
			// A failing tab icon stops the remaining icons and is only logged.
			LoggingFW.log(30000, this, e.getMessage());
		}
		
	}

	/**
	 * Assigns images to buttons and drop-down lists etc.
	 * 
	 * @param btn
	 *            The button to assign
	 * @param iconFileName
	 *            Name of the icon file
	 */
	private void assignIcon(AbstractButton btn, String iconFileName) {
		try {
			// A missing icon leaves the button without one and is logged.
			btn.setIcon(new ImageIcon(ClassLoader.getSystemResource(iconFileName)));
		} catch (Exception e) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + iconFileName + StringDecoder.decode(""));
		}
	}
	
	/**
	 * Notifies the services manager or the background thread manager to start
	 * the rules engine.
	 */
	final void startRulesEngine() {
		// Failure to launch is shown to the user and not retried.
		if (! new ServiceLauncher().runService()) {
			showError(StringDecoder.decode(""));
		}
	}
	
	/**
	 * Refreshes the configuration and fills the grid with its values.
	 */
	private void fillConfigGrid() {
		// Reloads the configuration so the grid shows current stored values.
		AppConfig.getInstance().refresh();
		grdConfig.clear();
		// The WEB_SERVER_PORT row holds getPort and the CONNECTOR_SERVER_PORT row holds
		// getWebServerPort; saveConfig writes them back with the same pairing.
		grdConfig.addRow(WEB_SERVER_PORT, String.valueOf(AppConfig.getInstance().getPort()));
		grdConfig.addRow(CONNECTOR_SERVER_PORT, String.valueOf(AppConfig.getInstance().getWebServerPort()));
		grdConfig.addRow(ENABLE_SPAM_WALL, String.valueOf(AppConfig.getInstance().isSmtpProxyServerEnabled()));
		grdConfig.addRow(TARGET_SMTP, String.valueOf(AppConfig.getInstance().getTargetSmtpHost()));
		grdConfig.addRow(TARGET_SMTP_PORT, String.valueOf(AppConfig.getInstance().getTargetSmtpPort()));
		grdConfig.addRow(ARCHIVE_AFTER, String.valueOf(AppConfig.getInstance().getArchiveAfter()));
		
	}

	/**
	 * Stores the config values from the grid.
	 */
	private void saveConfig() {
		try {
			// commit any pending cell edit before the values are read
			grdConfig.getCellEditor(grdConfig.getSelectedRow(), grdConfig.getSelectedColumn()).stopCellEditing();
		} catch (NullPointerException npe) {
			// With no cell selected or no editor the commit fails; it is logged and saving
			// continues.
			LoggingFW.log(30000, this, npe.getMessage(), npe);
		}
		
		try {
			// Setters run in order; a bad number stops at that row and skips saveConfig, while
			// setters already called keep their new values in memory.
			AppConfig.getInstance().setPort(Integer.parseInt(getGridValue(WEB_SERVER_PORT)));
			AppConfig.getInstance().setWebServerPort(Integer.parseInt(getGridValue(CONNECTOR_SERVER_PORT)));
			// The spam wall is enabled only when the cell text equals the expected word, ignoring
			// case.
			AppConfig.getInstance().setSmtpProxyServerEnabled(getGridValue(ENABLE_SPAM_WALL).equalsIgnoreCase(StringDecoder.decode("")));
			AppConfig.getInstance().setTargetSmtpHost(getGridValue(TARGET_SMTP));
			AppConfig.getInstance().setTargetSmtpPort(Integer.parseInt(getGridValue(TARGET_SMTP_PORT)));
			AppConfig.getInstance().setArchiveAfter(Integer.parseInt(getGridValue(ARCHIVE_AFTER)));
				
			if (AppConfig.getInstance().saveConfig()) {
				TGlob.showMsgW(ControlPanelFrame.this, StringDecoder.decode(""));
			} else {
				TGlob.showErrorW(ControlPanelFrame.this, StringDecoder.decode(""));
			}
			return;
		} catch (NumberFormatException e) {
			TGlob.showErrorW(this, StringDecoder.decode("") + e.getMessage() + StringDecoder.decode(""));
			return;
		} catch (InvalidInputException ie) {
			TGlob.showErrorW(this, StringDecoder.decode("") +  ie.getMessage() + StringDecoder.decode(""));
			return;
		}

	}

	/**
	 * The config grid contains name-value pairs. This method pulls out the
	 * value based on the keyString.
	 * 
	 * @param keyString
	 *            The name to look for
	 * @return The name-value pair as a <code>String</code>
	 * @throws InvalidInputException
	 *             Thrown if the name does not exist
	 */
	private String getGridValue(String keyString) throws InvalidInputException {
		// Scans rows in order and returns column 1 of the first row whose column 0 equals the key.
		for (int i = 0; i < grdConfig.getRowCount(); i++) {
			String value = grdConfig.getValueAt(i, 0).toString();
			if (value.equals(keyString)) {
				return grdConfig.getValueAt(i, 1).toString();
			} 
		}
		// No matching row throws, which saveConfig reports as an input error.
		throw new InvalidInputException(keyString + StringDecoder.decode(""));
	}
	
	/**
	 * Fires up the connection to another machine.
	 * Notifies the rules engine to start sending status messages to
	 * the control panel.
	 */
	private void establishRemoteConnection() {
		String hostName = TGlob.getInput(this, StringDecoder.decode(""), "");
		
		// The entered host name becomes the URL prefix in sendUrl.
		sendNotificationToRulesEngineToSendMessages(true, hostName); 
	}

	/**
	 * Disconnects the control panel from a remote host.
	 */
	private void disconnectFromRemoteMachine() {
		String hostName = TGlob.getInput(this, StringDecoder.decode(""), "");
		
		// Sends the stop-sending request to the host the user enters.
		sendNotificationToRulesEngineToSendMessages(false, hostName); 
	}
	
	private void showAdminConsole() {
		try {
			System.out.println(StringDecoder.decode("") + System.getProperty(StringDecoder.decode("")));
			// Launch failures are only logged.
			Runtime.getRuntime().exec(StringDecoder.decode(""));
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage());
		}
	}
	
	/**
	 * Exits the program.
	 */
	private void exitProgram() {
		try {
			
			// Only a running engine is told to stop sending messages.
			if (currentState == RUNNING) {
				sendNotificationToRulesEngineToSendMessages(false);
			} 
			
			// Clearing the flag before closing the socket lets the accept loop end once accept
			// fails.
			msRunning = false;
			if (monitorServerSocket != null && ! monitorServerSocket.isClosed()) {
				monitorServerSocket.close();
			}
			
			// Shuts down logging last, after the notifications that may log.
			LoggingFW.terminate();
			
		} catch (Exception e) {
			// Errors during cleanup are logged and the process still exits.
			LoggingFW.log(40000, this, e.getMessage());
		}
		System.exit(0);
		
	}
	
	
	@Override
	public boolean isAutoUpdate() {
		return SettingsStore.getInstance().isEnabled();
	}

	@Override
	public boolean isItOkToCheck() {
		// Update checks are allowed only while the engine is RUNNING; the error dialog appears
		// only when auto-update is off in the panel, while automatic checks are refused with just
		// a log entry.
		if (currentState != RUNNING){
		 	LoggingFW.log(20000, this, BrandingSettings.getInstance().getProductName() + StringDecoder.decode(""));
		 	if (! pnlUpdate.isAutoUpdateEnabled()) {
		 		TGlob.showErrorW(this, BrandingSettings.getInstance().getProductName() + StringDecoder.decode(""));
		 	}
		 	return false;
		} else {
			return true;
		}
		
	}
	
	@Override
	public void autoUpdateStateChanged(boolean selected) {
		// Stores the new setting, then starts or interrupts the check thread to match it.
		SettingsStore.getInstance().setEnabled(selected);
		SettingsStore.getInstance().save();
		
		toggleAutoUpdate();
	}
	
	/**
	 * Loops in the background and checks periodically for a newer version and if found notifies
	 * the end-user.
	 */
	private void checkForUpdateAutomatically() {
		Runnable runnable = new Runnable() {
			public void run() {
				// Re-reads the setting each cycle, so turning auto-update off ends the loop after
				// the current sleep.
				while (SettingsStore.getInstance().isEnabled()) {
					try {
						// Waits 7,200,000 ms, that is 2 hours, between checks.
						Thread.sleep(7200000);
					} catch (InterruptedException ie) {
						// An interrupt from toggleAutoUpdate ends the loop at once.
						LoggingFW.log(10000, this, StringDecoder.decode(""));
						break;
					}
					
					// While patches are already pending no new check is made.
					if (checkIfPatchingRequired()) {
						LoggingFW.log(20000, this, StringDecoder.decode(""));
						continue;
					}
					
					LoggingFW.log(20000, this, StringDecoder.decode(""));
					// Passes the stored proxy user, password, host and port, in the field mapping
					// used by saveProxySettings.
					pnlUpdate.checkForUpdate(true, SettingsStore.getInstance().getToken(), 
							SettingsStore.getInstance().getLabel(), SettingsStore.getInstance().getDescription(), SettingsStore.getInstance().getRetryCount());
				}
				
				// Clearing the field lets a later call start a fresh thread.
				autoCheckThread = null;
			}
		};
		
		// Only one check thread may exist; a second call just logs and returns.
		if (autoCheckThread != null) {
			LoggingFW.log(10000, this, StringDecoder.decode(""));
			return;
		}
		
		autoCheckThread = new Thread(runnable);
		autoCheckThread.start();
	}
	
	/**
	 * Fills proxy related config info in the update pane.
	 */
	private void fillProxySettings() {
		pnlUpdate.setProxyHost(SettingsStore.getInstance().getDescription());
		pnlUpdate.setProxyPort(String.valueOf(SettingsStore.getInstance().getRetryCount()));
		pnlUpdate.setProxyUser(SettingsStore.getInstance().getToken());
		pnlUpdate.setProxyPwd(SettingsStore.getInstance().getLabel());
		// The proxy counts as enabled when the stored host is non-null and not blank.
		if (SettingsStore.getInstance().getDescription() != null) 
			pnlUpdate.setEnableProxy(SettingsStore.getInstance().getDescription().trim().length() > 0);
		else
			pnlUpdate.setEnableProxy(false);
		
	}
	
	/**
	 * Sends a url to the active host.
	 * 
	 * @param url
	 *            The URL to send
	 * @return The response, or an empty string if the request failed
	 */	
	private String sendUrl(final String url) {
		return sendUrl(url, activeHostName);
	}	

	private void startRemoveLogViewer() {
		// Registers this frame with LoggingFW so log messages reach receiveLogMessage.
		LoggingFW.registerRemoteViewer(this, 4947);
	}

	private void buttonRestartPressed() {
		
		changeStateToChanging();
		
		Runnable runnable = new Runnable() {
			public void run() {
				TGlob.hourGlass(ControlPanelFrame.this, true);
				// Stop, wait 3 seconds, start, wait 7 seconds, then resume polling; the hourglass
				// stays up about 10 seconds.
				terminateRulesEngine();
				try {Thread.sleep(3000);} catch (InterruptedException ie) {;}
				startRulesEngine();
				try {Thread.sleep(7000);} catch (InterruptedException ie) {;}
				startStatusPoll();
				TGlob.hourGlass(ControlPanelFrame.this, false);
			}
		};
		
		Thread thread = new Thread(runnable);
		thread.start();
		
	}
	
	final void terminateRulesEngine() {
		// Sends the stop request to the active host and ignores the reply.
		sendUrl(StringDecoder.decode(""));
	}
	
	/**
	 * Sends a url to the given <code>optHostName</code>.
	 * 
	 * @param url
	 *            The URL to send.
	 * @param optHostName
	 *            The hostname or IP. If do not want to send to a hostname or
	 *            IP, then leave empty.
	 * @return The response, or an empty string if the request failed
	 */
	private String sendUrl(String url, String optHostName) {
		
		// The host name, possibly empty, is put directly in front of the path.
		url = optHostName + url;

		// The two tokens read here are discarded; nextToken throws NoSuchElementException,
		// uncaught here, when no token remains.
		StringTokenizer st = new StringTokenizer(url);
		st.nextToken("");
		st.nextToken(StringDecoder.decode(""));

		try {
			// A malformed URL raises MalformedURLException, an IOException, so it also yields an
			// empty string.
			URL u = new URL(url);
			InputStream is = u.openConnection().getInputStream();
			
			BufferedReader in = new BufferedReader(new InputStreamReader(is));
			StringBuffer sb = new StringBuffer(20);
			String inputLine;

			// Lines are joined with no separators.
			while ((inputLine = in.readLine()) != null) {
				sb.append(inputLine);
			}
			// We read everything now. Close input stream.
			in.close();
			is.close();
			return sb.toString();
		} catch (IOException ioe) {
			return "";
		}
		
	}
	
	private void changeStateToChanging() {
		// Interrupts the poller first so a poll in progress does not overwrite COMINGUP.
		pollingThread.interrupt();
		
		// A separate thread raises changingStatus under the lock and calls updateView, which then
		// shows COMINGUP.
		Runnable runnable = new Runnable() {
			public void run() {
				synchronized(changingStatusSync) {
					LoggingFW.log(10000, this, StringDecoder.decode("") + currentState);
					changingStatus = true;
				}
				try {
					updateView();
					Thread.sleep(1);
				} catch (InterruptedException ie) {
					;
				}
			}
		};
		
		Thread thread = new Thread(runnable);
		thread.start();
	}
	
	/**
	 * Update the image icon with status image
	 * @param which One of <code>RUNNING</code>, <code>STOPPED</code> or
	 *            <code>COMINGUP</code>.
	 */
	private void setStatusImage(int which) {
	    Runnable runnable;
	    final String imageName;
	    final String msg;
	    
	    // currentState is set at once on the calling thread, before any UI work.
	    currentState = which;
	    
		if (which == RUNNING) {
			imageName = StringDecoder.decode("");
			msg = BrandingSettings.getInstance().getProductName() + StringDecoder.decode("");
			btnStartRulesEngine.setEnabled(false);
			btnStopRulesEngine.setEnabled(true);
			btnRestart.setEnabled(true);
			btnShowAdmin.setEnabled(true);
			
			// The start-sending request is a blocking HTTP call made on the calling thread, once
			// per RUNNING period.
			if (! rulesEngineNotifiedToSendMessages) {
				sendNotificationToRulesEngineToSendMessages(true);
				rulesEngineNotifiedToSendMessages = true;
			}
			
		} else if (which == STOPPED) {
			imageName = StringDecoder.decode("");
			msg = BrandingSettings.getInstance().getProductName() + StringDecoder.decode("");
			btnStartRulesEngine.setEnabled(true);
			btnStopRulesEngine.setEnabled(false);
			btnRestart.setEnabled(false);
			btnShowAdmin.setEnabled(false);
			// Resetting the flag makes the next RUNNING state send the request again.
			rulesEngineNotifiedToSendMessages = false;
		} else {
			imageName = StringDecoder.decode("");
			msg = StringDecoder.decode("");
			btnStartRulesEngine.setEnabled(false);
			btnStopRulesEngine.setEnabled(false);
			btnRestart.setEnabled(false);
			btnShowAdmin.setEnabled(false);
			rulesEngineNotifiedToSendMessages = false;
		}


		// Button states above are set on the calling thread; only the icon and status text are
		// deferred to the event dispatch thread.
		runnable = new Runnable() {
	        public void run() {
				try {
					// A missing image resource is logged and leaves the previous icon and text.
					lblServerStatus.setIcon(new ImageIcon(ClassLoader.getSystemResource(imageName)));
					statusBar.setText(msg);
				} catch (Exception e) {
					LoggingFW.log(30000, this, StringDecoder.decode("") + imageName + StringDecoder.decode(""));
				}
	        }
	    };
	        
		if (SwingUtilities.isEventDispatchThread()) 
			runnable.run();
		else 
			SwingUtilities.invokeLater(runnable);

	}

	/**
	 * Set in jbInit from the frame's content pane.
	 */
	JPanel contentPane;
	TitledBorder titledBorder1;

	public static void main(String[] args) {
		// Building the frame starts all background threads before it is shown.
		new ControlPanelFrame().setVisible(true);
	}
}
