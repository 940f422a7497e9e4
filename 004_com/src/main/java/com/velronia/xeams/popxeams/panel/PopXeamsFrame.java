/*
 * Polls every configured POP3 connection profile, runs each message through a rules engine and
 * lists the results in two tables, one for accepted messages and one for junk, plus a text log
 * tab. A background worker thread repeats checkSpamForAllProfiles and then sleeps checkingInterval
 * minutes; the suspend toggle starts the worker with startTimer and stops it with stopTimer
 * through the shared keepRunning flag and an interrupt. Worker threads reach Swing only through
 * updateStatus, updateLogMessage and addEmailToGrid, which hand the work to the event dispatch
 * thread when needed. Junk messages live as files in a folder resolved by RulesEngine, and a
 * Properties map from file name to profile display name is saved after each check and reloaded
 * when the junk table is rebuilt. The single instance comes from getInstance, and init must then
 * be called to load settings, check the licence, fill the junk table and start or suspend polling.
 */
package com.velronia.xeams.popxeams.panel;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.gui.panel.EnhancedStatusBar;
import com.velronia.commons.net.mail.MailMessage2;
import com.velronia.commons.util.FileComparator;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.PatternFileFilter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.bean.EmailCheckResult;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.gui.GenericEditDialog;
import com.velronia.xeams.gui.label.UnderlinedLabel;
import com.velronia.xeams.gui.panel.UpdatePanel;
import com.velronia.xeams.gui.table.EmailSummaryTable;
import com.velronia.xeams.rulesengine.RulesEngine;
import com.velronia.xeams.rulesengine.RulesRegistry;
import com.velronia.xeams.rulesengine.MailParser;
import com.velronia.xeams.rulesengine.NumberedFileFilter;
import com.velronia.xeams.util.OutboundQueue;
import com.velronia.xeams.util.ConfigDownloader;
import com.velronia.xeams.util.MailTool;
import com.velronia.xeams.util.SettingsXmlStore2;

import unnamed.StringDecoder;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class PopXeamsFrame extends JFrame {

	private JTextArea txtJunkReason;

	private BorderLayout borderLayout9;
	/**
	 * Properties file under the config path that maps stored junk file names to profile display
	 * names; checkSpamForAllProfiles overwrites it and fillJunkGridWithPreviouslyDeletedEmails
	 * reads it.
	 */
	private final String EMAILFILE_PROFILE_MAPPING_FILE = AppConfig.getConfigPath() + StringDecoder.decode("");
	private JTabbedPane jTabbedPane2;

	private JPanel jPanel5;
	private BorderLayout borderLayout7;
	private JScrollPane jScrollPane6;
	private EmailSummaryTable grdJunk;
	private JPanel jPanel7;
	private UnderlinedLabel lblJunkFrom1;
	private JLabel lblGoodSubject;
	/**
	 * Size threshold compared with MailTool.getMessageSize; a message larger than 150000 takes the
	 * header-only branch in checkSpamForOneProfile and its body is never fetched.
	 */
	private int maxEmailSize = 150000;

	private JPanel jPanel4;
	private JTabbedPane tbMain;
	private JLabel lblJunkDate;
	private JScrollPane scrJunk;
	private BorderLayout borderLayout2;
	private JPanel jPanel8;
	private JMenuItem ppmViewCode;
	private JMenuItem ppmRestore;
	private JLabel lblJunkCC;
	private String proxyPwd;
	private JLabel lblGoodCC;
	private BorderLayout borderLayout4;
	private UnderlinedLabel lblJunkDate1;
	JMenuItem jMenuItem3;
	private JMenuItem ppmView;
	private UnderlinedLabel lblJunkTo1;
	JMenuItem jMenuItem4;
	private JMenuItem mnuManageProfiles;
	/**
	 * Polling thread created by startTimer; stopTimer interrupts it, and the thread sets this
	 * field back to null itself when interrupted during its sleep.
	 */
	Thread workerThread = null;
	private JPopupMenu mnuPopupGrid;
	JMenuItem jMenuItem5;
	private BorderLayout borderLayout8;
	/**
	 * In-memory file-name-to-profile map shared by the check and the junk-table rebuild; entries
	 * added by either are written out at the end of checkSpamForAllProfiles.
	 */
	private Properties profileFileNameMapping;
	private JButton btnExit;
	private JMenuItem ppmPurgeAll;
	private BorderLayout borderLayout5;
	private JMenuItem mnuCheckNow;
	/**
	 * Chooses which RulesEngine the registry returns in checkSpamForOneProfile and which rule
	 * profile the filter dialog edits.
	 */
	private int rulesProfileId;
	private JSplitPane jSplitPane2;
	/**
	 * True while the background junk-table fill started by
	 * fillJunkGridWithPreviouslyDeletedEmailsMT runs; addEmailToGrid skips scrolling to the newest
	 * row while it is set.
	 */
	private boolean initialJunkGridFill;
	private JSplitPane jSplitPane1;
	private GridLayout gridLayout3;
	private JLabel lblJunkSubject;
	private JPanel jPanel1;
	private JScrollPane jScrollPane2;
	private JCheckBox chkRenderHtml;
	private UnderlinedLabel lblJunkCC1;
	JMenuItem jMenuItem6;
	private JLabel lblGoodFrom;
	private UnderlinedLabel lblGoodSubject1;
	private JMenu jMenuFile;
	private JMenuItem jMenuFileExit;
	private GridLayout gridLayout2;
	JMenuItem jMenuItem1;
	private UnderlinedLabel lblGoodDate1;
	private String proxyHost;
	private int proxyPort;
	private JLabel lblGoodDate;
	private GridLayout gridLayout4;
	private EnhancedStatusBar eStatusBar;
	private JPanel jPanel2;
	private UnderlinedLabel lblGoodCC1;
	private JScrollPane jScrollPane1;
	private JMenuBar jMenuBar1;
	JMenuItem jMenuItem2;
	private JTabbedPane jTabbedPane3;
	private String proxyUser;
	/**
	 * Minutes between polls; the worker sleeps checkingInterval * 60000 ms, so the default 20
	 * gives 1,200,000 ms.
	 */
	int checkingInterval = 20;
	JMenu mnuEdit;
	private JLabel lblJunkTo;
	private JPanel pnlLog;
	private JToolBar jToolBar;
	/**
	 * Loop condition of the polling thread, set to true by startTimer and to false by stopTimer.
	 */
	boolean keepRunning;
	private JPanel jPanel3;
	private UnderlinedLabel lblGoodTo1;
	private BorderLayout borderLayout3;
	JMenu jMenu2;
	private boolean webProxyEnabled;
	
	private static final String LOG_STR = "";
	
	private GridLayout gridLayout1;
	private JMenuItem mnuProfile;
	private JPanel jPanel9;
	private JEditorPane txtGoodEmail;
	private JScrollPane jScrollPane5;
	private JMenu jMenuHelp;
	private Vector<ConnectionSettings> popProfiles; // Stores ConnectionSettings objects
	private EmailSummaryTable grdGood;
	private JButton btnCheck;
	private UnderlinedLabel lblJunkSubject1;
	private JScrollPane jScrollPane4;
	private JPanel jPanel6;
	JMenuItem mnuOptions;
	private JMenuItem jMenuHelpAbout;
	private JMenuItem ppmPurge;
	private JButton btnFilter;
	private JScrollPane jScrollPane3;
	/**
	 * Command template for the external viewer; viewEmailMessage replaces a placeholder in it with
	 * the junk file path before running it.
	 */
	private String emailViewer;
	private JTextArea txtStatus;
	private JLabel lblJunkFrom;
	private JPanel pnlClean;
	private JTextArea txtGoodReason;
	private JLabel lblGoodTo;
	private JPanel pnlJunk;
	private UnderlinedLabel lblGoodFrom1;
	private BorderLayout borderLayout6;
	private JToggleButton btnSuspend;
	private JPanel contentPane;
	private boolean autoUpdate;
	
	// The single instance of this frame.
	private static PopXeamsFrame singleton=null;
	private BorderLayout borderLayout1;

	private JEditorPane txtJunkEmail;
	
	public int getCheckingInterval() {
		return checkingInterval;
	}

	/**
	 * Shows the raw stored text of the junk-table row that is selected, in a modal editor dialog.
	 * The MessageAttachment sits in column 6, and its file name is joined to the junk folder from
	 * RulesEngine.resolveKey(0, ...). A read failure shows the exception message in an error box
	 * instead of the dialog.
	 */
	private void viewEmailCode() {
		int row = grdJunk.getSelectedRow();
		MessageAttachment fa = (MessageAttachment)grdJunk.getValueAt(row,6);
		String nonGarbledJunkContent = null;

		String junkEmailPath = RulesEngine.resolveKey(0, LOG_STR) + TGlob.FILE_SEP + fa.getFileName();
		try {
			String content = TGlob.getFileContents(junkEmailPath);
			GenericEditDialog dlg = new GenericEditDialog (this, StringDecoder.decode(""), true);
			TGlob.centerForm(dlg, this);
			dlg.doModal(StringDecoder.decode(""), content);
			return;
		} catch(IOException ex1) {
			TGlob.showErrorW(this, ex1.getMessage() );
			return;
		}
		
	}

	/**
	 * Starts the polling thread: each pass checks all profiles first, then shows the next check
	 * time and sleeps. While the timer runs, the manual check button is disabled and stays so
	 * until stopTimer re-enables it.
	 */
	private void startTimer() {
		Runnable worker = new Runnable () {
			public void run () {

				while(keepRunning) {
					checkSpamForAllProfiles();
					try {
						// Next check time is now plus checkingInterval minutes in medium time
						// format; for example, a pass ending at 10:05:00 with interval 20 shows
						// 10:25:00.
						Calendar now = new GregorianCalendar();
						now.add(Calendar.MINUTE, checkingInterval);
						DateFormat df = DateFormat.getTimeInstance(DateFormat.MEDIUM);
						updateStatus(StringDecoder.decode("") + df.format(now.getTime()));
						
						Thread.sleep( checkingInterval * 60000 );        
					} catch (InterruptedException ex) { 
						LoggingFW.log(20000, this, StringDecoder.decode(""));
						workerThread=null;
						return;
					}				
				}
			}
		};
		
		this.assignIcon(btnSuspend, StringDecoder.decode(""));
		this.btnCheck.setEnabled(false);
		// keepRunning is set before the thread starts, so the first test of the while condition
		// sees true.
		this.keepRunning = true;
		this.workerThread = new Thread (worker);
		workerThread.start();
	}

	public void setRulesProfileId(int rulesProfileId) {
		this.rulesProfileId = rulesProfileId;
	}

	/**
	 * A negative licence result opens the setup wizard in mode 0 and checks again; if the result
	 * is still negative the process exits. A result from 0 to 30 appends a days-left notice to the
	 * title. With checkLicense as written, only 1 or -10000 come back, so a licensed start always
	 * takes the title branch with 1 day shown.
	 */
	private void checkPermission() {
		int daysLeft;
		
		if( (daysLeft = checkLicense()) < 0 ) {
			
			SetupWizard dlg = new SetupWizard(PopXeamsFrame.this, StringDecoder.decode(""), true, 0 );
			TGlob.centerForm(dlg, null);
			dlg.setVisible(true);
			dlg.dispose();
			if ( (daysLeft = checkLicense()) < 0 ) {
				System.exit(0);
			}
			
		
		} else if(daysLeft <= 30) {
			
			setTitle( getTitle() + StringDecoder.decode("") + 
					TGlob.unGarber(StringDecoder.decode("")) + " " + daysLeft + " " + TGlob.unGarber(StringDecoder.decode("")) );
		}
	}

	public void setWebProxyEnabled(boolean webProxyEnabled) {
		this.webProxyEnabled = webProxyEnabled;
	}

	/**
	 * Centres the About box on the frame: x = (frame width - dialog width) / 2 + frame x. For
	 * example, a 529-wide frame at x 100 and a 300-wide dialog give 229 / 2 = 114, plus 100, so x
	 * is 214. The preferred size is read before pack.
	 */
	public void jMenuHelpAbout_actionPerformed(ActionEvent e) {
		PopXeamsFrame_AboutBox dlg = new PopXeamsFrame_AboutBox(this);
		Dimension dlgSize = dlg.getPreferredSize();
		Dimension frmSize = getSize();
		Point loc = getLocation();
		dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
		dlg.setModal(true);
		dlg.pack();
		dlg.setVisible(true);
	}

	/**
	 * Singleton pattern...
	 */
	private PopXeamsFrame() {

		// Private constructor reached only through getInstance. It creates every component object
		// first, because jbInit only configures and nests components it expects to exist.
		jMenuBar1 = new JMenuBar();
		jMenuFile = new JMenu();
		jMenuFileExit = new JMenuItem();
		jMenuHelp = new JMenu();
		jMenuHelpAbout = new JMenuItem();
		jToolBar = new JToolBar();
		btnExit = new JButton();
		btnCheck = new JButton();
		btnSuspend = new JToggleButton();
		eStatusBar = new EnhancedStatusBar();
		borderLayout1 = new BorderLayout();
		jPanel1 = new JPanel();
		borderLayout2 = new BorderLayout();
		mnuCheckNow = new JMenuItem();
		mnuProfile = new JMenuItem();
		tbMain = new JTabbedPane();
		pnlClean = new JPanel();
		pnlJunk = new JPanel();
		pnlLog = new JPanel();
		borderLayout3 = new BorderLayout();
		jScrollPane1 = new JScrollPane();
		txtStatus = new JTextArea();
		jSplitPane1 = new JSplitPane();
		borderLayout4 = new BorderLayout();
		jPanel2 = new JPanel();
		jSplitPane2 = new JSplitPane();
		borderLayout5 = new BorderLayout();
		jPanel3 = new JPanel();
		borderLayout6 = new BorderLayout();
		jPanel4 = new JPanel();
		borderLayout7 = new BorderLayout();
		jPanel5 = new JPanel();
		jScrollPane4 = new JScrollPane();
		grdGood = new EmailSummaryTable();
		scrJunk = new JScrollPane();
		grdJunk = new EmailSummaryTable();
		borderLayout8 = new BorderLayout();
		jPanel6 = new JPanel();
		jPanel7 = new JPanel();
		gridLayout1 = new GridLayout();
		gridLayout2 = new GridLayout();
		lblGoodTo1 = new UnderlinedLabel();
		lblGoodCC1 = new UnderlinedLabel();
		lblGoodFrom1 = new UnderlinedLabel();
		lblGoodSubject1 = new UnderlinedLabel();
		lblGoodDate1 = new UnderlinedLabel();
		lblGoodTo = new JLabel();
		lblGoodCC = new JLabel();
		lblGoodFrom = new JLabel();
		lblGoodSubject = new JLabel();
		lblGoodDate = new JLabel();
		chkRenderHtml = new JCheckBox();
		borderLayout9 = new BorderLayout();
		jPanel8 = new JPanel();
		jPanel9 = new JPanel();
		gridLayout3 = new GridLayout();
		gridLayout4 = new GridLayout();
		lblJunkTo1 = new UnderlinedLabel();
		lblJunkCC1 = new UnderlinedLabel();
		lblJunkFrom1 = new UnderlinedLabel();
		lblJunkSubject1 = new UnderlinedLabel();
		lblJunkDate1 = new UnderlinedLabel();
		lblJunkTo = new JLabel();
		lblJunkCC = new JLabel();
		lblJunkFrom = new JLabel();
		lblJunkSubject = new JLabel();
		lblJunkDate = new JLabel();
		btnFilter = new JButton();
		jTabbedPane2 = new JTabbedPane();
		jScrollPane2 = new JScrollPane();
		jScrollPane5 = new JScrollPane();
		txtGoodReason = new JTextArea();
		txtGoodEmail = new JEditorPane();
		jTabbedPane3 = new JTabbedPane();
		jScrollPane3 = new JScrollPane();
		jScrollPane6 = new JScrollPane();
		txtJunkEmail = new JEditorPane();
		txtJunkReason = new JTextArea();
		mnuManageProfiles = new JMenuItem();
		mnuPopupGrid = new JPopupMenu();
		ppmView = new JMenuItem();
		ppmViewCode = new JMenuItem();
		ppmRestore = new JMenuItem();
		ppmPurge = new JMenuItem();
		ppmPurgeAll = new JMenuItem();
		profileFileNameMapping = new Properties();
		mnuEdit = new JMenu();
		jMenuItem1 = new JMenuItem();
		jMenuItem2 = new JMenuItem();
		jMenuItem3 = new JMenuItem();
		jMenu2 = new JMenu();
		jMenuItem4 = new JMenuItem();
		mnuOptions = new JMenuItem();
		jMenuItem5 = new JMenuItem();
		jMenuItem6 = new JMenuItem();
		// Without this mask, processWindowEvent would not receive the closing event that exits the
		// program.
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);

		// Any exception from jbInit is only printed, so the frame can come back partly built
		// instead of failing.
		try {
			
			String logHost = System.getProperty(StringDecoder.decode(""), "");
			String logPort = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
			// Remote performance logging is set up only when the host property is non-blank.
			// Performance logging is switched on before the port is parsed, so a non-numeric port
			// leaves it on locally while the NumberFormatException is swallowed and no remote
			// target is set.
			if(logHost.trim().length() > 0) {
				try {
					LoggingFW.enablePerformanceLogging(true);
					LoggingFW.enableRemoteLoggingForPerformance(logHost, Integer.parseInt(logPort) );
				} catch(NumberFormatException ex1) {
					// Do nothing.
				}
			}
			

			AppConfig.CURRENT_PROG = 2;
			// Initial capacity 5; the Vector grows as profiles are added through addProfile or the
			// profile manager.
			popProfiles = new Vector<ConnectionSettings>(5);
			jbInit();

		} catch (Exception e) {
			e.printStackTrace();
		} // end catch
	}

	/**
	 * Runs the update dialog modally; the call blocks until the dialog closes, and the dialog is
	 * then disposed.
	 */
	private void invokeUpdateWizard() {
		PopXeamsUpdateDialog popXeamsUpdateDlg =
			new PopXeamsUpdateDialog(this, StringDecoder.decode(""), true);
		TGlob.centerForm(popXeamsUpdateDlg, this);
		popXeamsUpdateDlg.setVisible(true);
		popXeamsUpdateDlg.dispose();
	}

	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}

	public int getProxyPort() {
		return proxyPort;
	}

	/**
	 * Reads the stored junk file for the row selected in the junk table as bytes, wraps it in a
	 * MailMessage2 and routes it through OutboundQueue to userName, then confirms. The junk file
	 * and its table row are left in place.
	 */
	private void restoreSpamEmail(String userName) {
		int row = grdJunk.getSelectedRow();
		MessageAttachment fa = (MessageAttachment)grdJunk.getValueAt(row,6);
		String nonGarbledJunkContent = null;

		String junkEmailPath = RulesEngine.resolveKey(0, LOG_STR) + TGlob.FILE_SEP + fa.getFileName();
		try {
			byte [] content = TGlob.readFileToBytes(junkEmailPath);
			OutboundQueue.getInstance().routeMessage(new MailMessage2(content), userName, true);
			TGlob.showMsgW(this, StringDecoder.decode("") + userName);
			return;
		} catch(IOException ex1) {
			TGlob.showErrorW(this, ex1.getMessage() );
			return;
		}
		
		
	}

	public void setCheckingInterval (int interval){
		this.checkingInterval = interval;
	}

	/**
	 * Loads toolbar, tab and frame icons from system class loader resources. Tab indexes 0, 1 and
	 * 2 match the order in which jbInit adds the clean, junk and log panels. Any exception stops
	 * the remaining assignments, so a failure on one tab icon also skips the later tabs and the
	 * frame logo.
	 */
	private void loadImages () {

		assignIcon( btnExit, StringDecoder.decode("") );
		assignIcon( btnCheck, StringDecoder.decode("") );

		assignIcon( btnFilter, StringDecoder.decode("") );
		
		try {
			tbMain.setIconAt(0, new ImageIcon( ClassLoader.getSystemResource( StringDecoder.decode("") ) ));
			tbMain.setIconAt(1, new ImageIcon( ClassLoader.getSystemResource( StringDecoder.decode("") ) ));
			tbMain.setIconAt(2, new ImageIcon( ClassLoader.getSystemResource( StringDecoder.decode("") ) ));
		
			URL logoLocn = ClassLoader.getSystemResource( StringDecoder.decode("") );
			// A missing logo resource returns quietly and the frame keeps its default icon.
			if(logoLocn == null) {
				return;
			}
			ImageIcon logo = new ImageIcon(logoLocn);
			this.setIconImage(logo.getImage());
		} catch(Exception ex1) {
			return;
		}
	}

	/**
	 * Standard initi function to bring up the frame...
	 * @throws Exception
	 */
	private void jbInit() throws Exception {

		// Builds the window in a fixed order: labels, sizes and listeners first, then the
		// component tree, divider positions, selection listeners, icons, the popup menu and the
		// window-opened hook. loadImages must run after the three tabs are added, because
		// setIconAt on a missing tab throws and loadImages would swallow that and skip the rest of
		// its icons.
		contentPane = (JPanel) this.getContentPane();
		contentPane.setLayout(borderLayout1);

		setSize(new Dimension(529, 452));
		setTitle(StringDecoder.decode(""));


		eStatusBar.setMessage(" ");

		jMenuFile.setText(StringDecoder.decode(""));
		jMenuFileExit.setText(StringDecoder.decode(""));
		jMenuFileExit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				jMenuFileExit_actionPerformed(e);
			}
		});
		jMenuHelp.setText(StringDecoder.decode(""));
		jMenuHelpAbout.setText(StringDecoder.decode(""));
		jMenuHelpAbout.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				jMenuHelpAbout_actionPerformed(e);
			}
		});

		btnExit.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				btnExitPressed(e);
			}
		});
		btnExit.setMaximumSize(new Dimension(50, 50));
		btnExit.setMinimumSize(new Dimension(50, 50));
		btnExit.setPreferredSize(new Dimension(50, 50));
		btnExit.setToolTipText(StringDecoder.decode(""));
		btnCheck.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				btnCheckPressed(e);
			}
		});
		btnCheck.setMaximumSize(new Dimension(50, 50));
		btnCheck.setMinimumSize(new Dimension(50, 50));
		btnCheck.setPreferredSize(new Dimension(50, 50));
		btnCheck.setToolTipText(StringDecoder.decode(""));
		btnSuspend.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				btnSuspend_actionPerformed(e);
			}
		});
		btnSuspend.setMaximumSize(new Dimension(50, 50));
		btnSuspend.setMinimumSize(new Dimension(50, 50));
		btnSuspend.setPreferredSize(new Dimension(50, 50));
		btnSuspend.setToolTipText(StringDecoder.decode(""));
		jPanel1.setLayout(borderLayout2);
		mnuProfile.setText(StringDecoder.decode(""));
		mnuProfile.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addProfile();
			}
		});
		// Wired to addProfile but hidden, so the menu offers profile handling only through the
		// profile manager item.
		mnuProfile.setVisible(false);
		
		mnuCheckNow.setText(StringDecoder.decode(""));
		pnlLog.setLayout(borderLayout3);
		pnlClean.setLayout(borderLayout4);
		this.jSplitPane1.setOrientation(JSplitPane.VERTICAL_SPLIT);
		this.pnlJunk.setLayout(borderLayout5);
		this.jSplitPane2.setOrientation(JSplitPane.VERTICAL_SPLIT);
		this.jSplitPane2.setPreferredSize(new Dimension(12, 17));
		this.jPanel2.setLayout(borderLayout6);
		this.jPanel4.setMinimumSize(new Dimension(10, 10));
		jPanel4.setPreferredSize(new Dimension(10, 100));
		jPanel4.setLayout(borderLayout8);
		jPanel3.setLayout(borderLayout7);
		jPanel5.setPreferredSize(new Dimension(10, 100));
		jPanel5.setLayout(borderLayout9);
		jPanel6.setPreferredSize(new Dimension(100, 10));
		jPanel6.setLayout(gridLayout1);
		jPanel7.setLayout(gridLayout2);
		// Each header panel is a 6-row, 1-column grid. The caption panels get five labels, and
		// jPanel7 also gets chkRenderHtml as its sixth row, so captions and values line up row by
		// row.
		gridLayout1.setColumns(1);
		gridLayout1.setRows(6);
		gridLayout2.setColumns(1);
		gridLayout2.setRows(6);
		lblGoodTo1.setRequestFocusEnabled(true);
		lblGoodTo1.setFont(new Font(StringDecoder.decode(""), Font.BOLD, 11));
		lblGoodTo1.setHorizontalAlignment(SwingConstants.RIGHT);
		lblGoodTo1.setText(LOG_STR);
		lblGoodTo1.switchColorOrientation();
		lblGoodCC1.setFont(new Font(StringDecoder.decode(""), Font.BOLD, 11));
		lblGoodCC1.setHorizontalAlignment(SwingConstants.RIGHT);
		lblGoodCC1.setText(StringDecoder.decode(""));
		lblGoodCC1.switchColorOrientation();
		lblGoodFrom1.setFont(new Font(StringDecoder.decode(""), Font.BOLD, 11));
		lblGoodFrom1.setHorizontalAlignment(SwingConstants.RIGHT);
		lblGoodFrom1.setText(StringDecoder.decode(""));
		lblGoodFrom1.switchColorOrientation();
		lblGoodSubject1.setFont(new Font(StringDecoder.decode(""), Font.BOLD, 11));
		lblGoodSubject1.setHorizontalAlignment(SwingConstants.RIGHT);
		lblGoodSubject1.setText(StringDecoder.decode(""));
		lblGoodSubject1.switchColorOrientation();
		lblGoodDate1.setFont(new Font(StringDecoder.decode(""), Font.BOLD, 11));
		lblGoodDate1.setHorizontalAlignment(SwingConstants.RIGHT);
		lblGoodDate1.setText(StringDecoder.decode(""));
		lblGoodDate1.switchColorOrientation();
		lblGoodTo.setText(LOG_STR);
		lblGoodCC.setText(LOG_STR);
		lblGoodFrom.setText(LOG_STR);
		lblGoodSubject.setText(LOG_STR);
		lblGoodDate.setText(LOG_STR);
		chkRenderHtml.setText(StringDecoder.decode(""));
		chkRenderHtml.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				chkRenderHtml_mouseClicked(e);
			}
		});
		// With the box hidden and not selected anywhere in this class, displayGoodEmail and
		// displayJunkEmail take their unselected branch.
		chkRenderHtml.setVisible(false);
		jPanel8.setPreferredSize(new Dimension(100, 10));
		jPanel8.setLayout(gridLayout3);
		jPanel9.setLayout(gridLayout4);
		gridLayout3.setColumns(1);
		gridLayout3.setRows(6);
		gridLayout4.setColumns(1);
		gridLayout4.setRows(6);
		lblJunkTo1.setFont(new Font(StringDecoder.decode(""), Font.BOLD, 11));
		lblJunkTo1.setHorizontalAlignment(SwingConstants.RIGHT);
		lblJunkTo1.setText(LOG_STR);
		lblJunkTo1.switchColorOrientation();
		lblJunkCC1.setFont(new Font(StringDecoder.decode(""), Font.BOLD, 11));
		lblJunkCC1.setHorizontalAlignment(SwingConstants.RIGHT);
		lblJunkCC1.setText(StringDecoder.decode(""));
		lblJunkCC1.switchColorOrientation();
		lblJunkFrom1.setFont(new Font(StringDecoder.decode(""), Font.BOLD, 11));
		lblJunkFrom1.setHorizontalAlignment(SwingConstants.RIGHT);
		lblJunkFrom1.setText(StringDecoder.decode(""));
		lblJunkFrom1.switchColorOrientation();
		lblJunkSubject1.setFont(new Font(StringDecoder.decode(""), Font.BOLD, 11));
		lblJunkSubject1.setHorizontalAlignment(SwingConstants.RIGHT);
		lblJunkSubject1.setText(StringDecoder.decode(""));
		lblJunkSubject1.switchColorOrientation();
		lblJunkDate1.setFont(new Font(StringDecoder.decode(""), Font.BOLD, 11));
		lblJunkDate1.setHorizontalAlignment(SwingConstants.RIGHT);
		lblJunkDate1.setText(StringDecoder.decode(""));
		lblJunkDate1.switchColorOrientation();
		lblJunkDate.setText(LOG_STR);
		lblJunkSubject.setText(LOG_STR);
		lblJunkFrom.setText(LOG_STR);
		lblJunkCC.setText(LOG_STR);
		lblJunkTo.setText(LOG_STR);
		btnFilter.setMaximumSize(new Dimension(50, 50));
		btnFilter.setMinimumSize(new Dimension(50, 50));
		btnFilter.setPreferredSize(new Dimension(50, 50));
		btnFilter.setToolTipText(StringDecoder.decode(""));
		btnFilter.setMnemonic('0');
		btnFilter.setText(LOG_STR);
		btnFilter.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				invokeFilterEditor();
			}
		});
		txtGoodReason.setText(LOG_STR);
		jScrollPane3.setForeground(Color.black);
		txtJunkEmail.setText(LOG_STR);
		txtJunkReason.setText(LOG_STR);
		mnuManageProfiles.setText(StringDecoder.decode(""));
		mnuManageProfiles.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				invokeProfileManager();
			}
		});
		jPanel1.setBorder(BorderFactory.createEtchedBorder());
		ppmView.setText(StringDecoder.decode(""));
		ppmView.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				viewEmailMessage();
			}
		});

		ppmViewCode.setText(StringDecoder.decode(""));
		ppmViewCode.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				viewEmailCode();
			}
		});

		ppmRestore.setText(StringDecoder.decode(""));
		ppmRestore.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				restoreSpamEmail();
			}
		});

		ppmPurge.setText(StringDecoder.decode(""));
		ppmPurge.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				deleteSelectedFile();
			}
		});

		ppmPurgeAll.setText(StringDecoder.decode(""));
		ppmPurgeAll.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				deleteAllJunk();
			}
		});
		mnuEdit.setText(StringDecoder.decode(""));
		jMenuItem1.setText(StringDecoder.decode(""));
		jMenuItem1.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				jMenuItem1_actionPerformed(e);
			}
		});
		jMenuItem2.setText(StringDecoder.decode(""));
		jMenuItem2.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				jMenuItem2_actionPerformed(e);
			}
		});
		jMenuItem3.setText(StringDecoder.decode(""));
		jMenuItem3.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				jMenuItem3_actionPerformed(e);
			}
		});
		jMenu2.setText(StringDecoder.decode(""));
		jMenuItem4.setText(StringDecoder.decode(""));
		jMenuItem4.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Same handler as btnFilter, so the toolbar button and this menu item open the
				// same filter dialog.
				invokeFilterEditor();
			}
		});
		mnuOptions.setText(StringDecoder.decode(""));
		mnuOptions.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				displayConfigurationDialog();
			}
		});
		// Options item is hidden; displayConfigurationDialog is reachable only if it is made
		// visible.
		mnuOptions.setVisible(false);
		jMenuItem5.setText(StringDecoder.decode(""));
		jMenuItem5.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				displaySetupWizard();
			}
		});
		jMenuItem6.setText(StringDecoder.decode(""));
		jMenuItem6.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				invokeUpdateWizard();
			}
		});

		// Toolbar order is exit, check, suspend, filter.
		this.jToolBar.add(btnExit);
		this.jToolBar.add(btnCheck);
		this.jToolBar.add(btnSuspend);
		this.jToolBar.add(btnFilter, null);

		jMenuFile.add(mnuManageProfiles);
		jMenuFile.add(mnuProfile);
		jMenuFile.add(mnuCheckNow);
		jMenuFile.addSeparator();
		jMenuFile.add(jMenuFileExit);
		jMenuHelp.add(jMenuHelpAbout);
		jMenuBar1.add(jMenuFile);
		jMenuBar1.add(mnuEdit);
		jMenuBar1.add(jMenu2);
		jMenuBar1.add(jMenuHelp);

		setJMenuBar(jMenuBar1);
		contentPane.add(jToolBar, StringDecoder.decode(""));
		contentPane.add(eStatusBar, StringDecoder.decode(""));
		contentPane.add(jPanel1, StringDecoder.decode(""));
		jPanel1.add(tbMain, StringDecoder.decode(""));
		tbMain.add(pnlClean, StringDecoder.decode(""));
		pnlClean.add(jSplitPane1, StringDecoder.decode(""));
		jSplitPane1.add(jPanel2, StringDecoder.decode(""));
		jPanel2.add(jPanel4, StringDecoder.decode(""));
		jPanel4.add(jPanel6, StringDecoder.decode(""));
		jPanel6.add(lblGoodTo1, null);
		jPanel6.add(lblGoodCC1, null);
		jPanel6.add(lblGoodFrom1, null);
		jPanel6.add(lblGoodSubject1, null);
		jPanel6.add(lblGoodDate1, null);
		jPanel4.add(jPanel7, StringDecoder.decode(""));
		jPanel7.add(lblGoodTo, null);
		jPanel7.add(lblGoodCC, null);
		jPanel7.add(lblGoodFrom, null);
		jPanel7.add(lblGoodSubject, null);
		jPanel7.add(lblGoodDate, null);
		jSplitPane1.add(jScrollPane4, StringDecoder.decode(""));
		jScrollPane4.getViewport().add(grdGood, null);
		

		tbMain.add(pnlJunk, StringDecoder.decode(""));
		pnlJunk.add(jSplitPane2, StringDecoder.decode(""));
		jSplitPane2.add(jPanel3, StringDecoder.decode(""));
		jPanel3.add(jPanel5, StringDecoder.decode(""));
		jPanel5.add(jPanel8, StringDecoder.decode(""));
		jPanel8.add(lblJunkTo1, null);
		jPanel8.add(lblJunkCC1, null);
		jPanel8.add(lblJunkFrom1, null);
		jPanel8.add(lblJunkSubject1, null);
		jPanel8.add(lblJunkDate1, null);
		jPanel5.add(jPanel9, StringDecoder.decode(""));
		jSplitPane2.add(scrJunk, StringDecoder.decode(""));
		scrJunk.getViewport().add(grdJunk, null);
		
		tbMain.add(pnlLog, StringDecoder.decode(""));
		pnlLog.add(jScrollPane1, StringDecoder.decode(""));
		jScrollPane1.getViewport().add(txtStatus, null);
		// Added after the five value labels, so the checkbox takes the sixth row of jPanel7's
		// grid.
		jPanel7.add(chkRenderHtml, null);
		jPanel2.add(jTabbedPane2, StringDecoder.decode(""));

		this.jTabbedPane2.add(jScrollPane2, StringDecoder.decode(""));
		this.jTabbedPane2.add(jScrollPane5, LOG_STR);
		jScrollPane5.getViewport().add(txtGoodReason, null);
		jPanel9.add(lblJunkTo, null);
		jPanel9.add(lblJunkCC, null);
		jPanel9.add(lblJunkFrom, null);
		jPanel9.add(lblJunkSubject, null);
		jPanel9.add(lblJunkDate, null);
		jPanel3.add(jTabbedPane3, StringDecoder.decode(""));

		jTabbedPane3.add(jScrollPane3, StringDecoder.decode(""));
		jScrollPane3.getViewport().add(txtJunkEmail, null);
		jTabbedPane3.add(jScrollPane6, LOG_STR);
		jScrollPane6.getViewport().add(txtJunkReason, null);
		jScrollPane2.getViewport().add(txtGoodEmail, null);
		mnuPopupGrid.add(ppmView);
		mnuPopupGrid.add(ppmViewCode);
		mnuPopupGrid.add(ppmRestore);
		mnuPopupGrid.addSeparator();
		mnuPopupGrid.add(ppmPurge);
		mnuPopupGrid.add(ppmPurgeAll);
		
		mnuEdit.add(jMenuItem1);
		mnuEdit.add(jMenuItem2);
		mnuEdit.add(jMenuItem3);
		jMenu2.add(jMenuItem4);
		jMenu2.add(jMenuItem5);
		jMenu2.addSeparator();
		jMenu2.add(mnuOptions);
		jMenu2.add(jMenuItem6);
		
		// Both dividers start 100 px down, matching the 100 px preferred height of the header
		// panels jPanel4 and jPanel5.
		jSplitPane1.setDividerLocation(100);
		jSplitPane2.setDividerLocation(100);

		registerSelectedListeners();
		loadImages();
		associatePopupMenus();

		this.addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent e) {
				windowIsMadeVisible();
			}
		});

	}
	

	public void setAutoUpdate(boolean autoUpdate) {
		this.autoUpdate = autoUpdate;
		
	}

	
	public void setProxyUser(String proxyUser) {
		this.proxyUser = proxyUser;
	}

	/**
	 * Starts a short thread that sleeps one second and ends; it changes no frame state.
	 */
	private void windowIsMadeVisible() {
		Runnable runner = new Runnable() {
			public void run() {
				try {
					Thread.sleep(1000); // milliseconds
				} catch (InterruptedException ie) {
				}
			}
		};

		Thread t = new Thread(runner);
		t.start();
	}
	public int getRulesProfileId() {
		return rulesProfileId;
	}
	/**
	 * Returns 1 when the named system property is set and equals LOG_STR. Otherwise it returns
	 * -10000 when the downloaded config file is missing, and 1 when the file exists.
	 * checkPermission treats any negative result as unlicensed.
	 */
	private int checkLicense() {
		String e;
		if ( (e = System.getProperty( StringDecoder.decode("") )) != null && e.equals(LOG_STR) ) {
			return 1;
		}

		File licFile = new File(ConfigDownloader.getConfigFilePath());
		if(licFile.exists() == false) {
			return -10000;
		}
		return 1;
	}


	public void setProxyPwd(String proxyPwd) {
		this.proxyPwd = proxyPwd;
	}

	/**
	 * A failure to load the icon is logged at level 30000 with the resource name instead of being
	 * thrown, and the button keeps whatever icon it had.
	 */
	private void assignIcon(AbstractButton b, String icon) {
		try {
			b.setIcon( new ImageIcon( ClassLoader.getSystemResource( icon ) ) );	
		} catch (Exception e) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + icon + StringDecoder.decode("") );
		}
	}

	/**
	 * Picks the mailbox that a restored junk message goes to. Column 0 holds the profile display
	 * name, which is matched case-insensitively; if no profile matches, for example after the
	 * profile was removed, the user is asked to type a name.
	 */
	private void restoreSpamEmail() {
		int row = grdJunk.getSelectedRow();
		ConnectionSettings p= getPopProfileByName ( grdJunk.getValueAt(row,0).toString() );
		String userName;
		if(p == null) {
			userName = TGlob.getInput(this, StringDecoder.decode(""));
		} else {
			userName = p.getMailbox();
		}
		restoreSpamEmail(userName);
	}

	/**
	 * Does nothing but log when autoUpdate is false. Otherwise it runs UpdatePanel.checkForUpdate
	 * with the stored proxy settings on a separate thread, so init returns without waiting on the
	 * network.
	 */
	private void runAutoUpdate() {
		if(isAutoUpdate() == false) {
			LoggingFW.log(20000, this, StringDecoder.decode(""));
			return;
		}
		
		Runnable runner = new Runnable () {
			public void run () {
				UpdatePanel updatePanel = new UpdatePanel(null);
				updatePanel.checkForUpdate(true, PopXeamsFrame.this.proxyUser, PopXeamsFrame.this.proxyPwd, PopXeamsFrame.this.proxyHost, PopXeamsFrame.this.proxyPort);
				
			}
			
		};
		
		Thread t1 = new Thread( runner ); 
		t1.start();

	}

	/**
	 * A null or blank value is replaced by a default chosen by looking for a substring in a system
	 * property's lower-cased value, so viewEmailMessage gets a command template.
	 */
	public void setEmailViewer (String emailViewer) {

		this.emailViewer = emailViewer;
		if(this.emailViewer == null || emailViewer.trim().length() == 0) {
			String os = System.getProperty( StringDecoder.decode("") ).toLowerCase();
			if ( os.indexOf( StringDecoder.decode("") ) >= 0 ) {
				this.emailViewer = LOG_STR;
			} else {
				this.emailViewer = LOG_STR;
			}
		}
	}
	/**
	 * Switches the preview's content type, then assigns the pane its own current text back.
	 */
	private void chkRenderHtml_mouseClicked(MouseEvent e) {
		if(chkRenderHtml.isSelected()) {
			txtGoodEmail.setContentType( LOG_STR );
		} else {
			txtGoodEmail.setContentType( LOG_STR );
		}
		txtGoodEmail.setText( txtGoodEmail.getText() );
	}

	/**
	 * Runs on whatever thread calls it, either the polling thread or the thread from
	 * checkForSpamMT. Profiles are checked one after another in list order. The mapping file is
	 * then rewritten from scratch (append false), a write failure is only logged, and the busy
	 * cursor is cleared.
	 */
	final void checkSpamForAllProfiles() {
		for(int i=0;i<popProfiles.size();i++) {
			ConnectionSettings p = popProfiles.get(i);
			checkSpamForOneProfile(p);
		} // end for 
		try { 
			profileFileNameMapping.store(new BufferedOutputStream (new FileOutputStream(EMAILFILE_PROFILE_MAPPING_FILE, false)), StringDecoder.decode("")); 

		} catch(IOException ex1) {
			LoggingFW.log(40000, this, ex1.getMessage() );
		}
		TGlob.hourGlass(this, false);
	}

	/**
	 * Opens the filter dialog modally for the current rulesProfileId and disposes it when it
	 * closes.
	 */
	private void invokeFilterEditor() {
		PopFilterDialog filterDlg = 
			new PopFilterDialog(this, StringDecoder.decode(""), true, rulesProfileId);
		TGlob.centerForm( filterDlg , this);
		filterDlg.setVisible(true);
		filterDlg.dispose();
	}

	/**
	 * Empty text becomes a single space, the same value jbInit sets at start. Calls on the event
	 * dispatch thread update the bar directly; calls from worker threads are queued with
	 * invokeLater.
	 */
	final void updateStatus(String status) {
		if (status.length() == 0)
			status = " ";
		if (SwingUtilities.isEventDispatchThread()) {
			eStatusBar.setMessage(status);
		} else {
			final String strFinal = status;
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					eStatusBar.setMessage(strFinal);
				}
			});
		}
	}


	/**
	 * Appends the text as given without adding a newline, so callers include TGlob.LINE_SEP
	 * themselves. Calls from worker threads are queued with invokeLater.
	 */
	private void updateLogMessage(final String message) {
		if (SwingUtilities.isEventDispatchThread()) {
			txtStatus.append( message );
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					txtStatus.append( message );
				}
			});
		}

	}

	/**
	 * Deletes the stored file of the selected junk row. On success it rebuilds the whole junk
	 * table from disk on the calling thread, then confirms. A failed delete or a missing file
	 * shows an error with the path.
	 */
	private void deleteSelectedFile() {
		int row = grdJunk.getSelectedRow();
		MessageAttachment fa = (MessageAttachment)grdJunk.getValueAt(row,6);
		String nonGarbledJunkContent = null;

		String junkEmailPath = RulesEngine.resolveKey(0, LOG_STR) + TGlob.FILE_SEP + fa.getFileName();
		File f = new File(junkEmailPath) ;
		if(f.exists()) {
			if(f.delete() == false) {
				TGlob.showErrorW(this, StringDecoder.decode("") + junkEmailPath );
			} else {
				fillJunkGridWithPreviouslyDeletedEmails();
				TGlob.showMsgW(this, StringDecoder.decode("") + junkEmailPath +
						StringDecoder.decode("") );
			}
		} else {
			TGlob.showErrorW(this, StringDecoder.decode("") + junkEmailPath + StringDecoder.decode("") );
		}
	}


	/**
	 * The popup trigger is tested on both press and release because Swing platforms differ in
	 * which of the two mouse events reports isPopupTrigger.
	 */
	private void associatePopupMenus() {
		grdJunk.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				showPopup(e);
			}
			public void mouseReleased(MouseEvent e) {
				showPopup(e);
			}
			private void showPopup(MouseEvent e) {
				if (e.isPopupTrigger()) {
					mnuPopupGrid.show(e.getComponent(),
							e.getX(), e.getY());
				}
			}
		});
	}

	/**
	 * Rebuilds the junk table from the files in the junk folder. A missing mapping file is only
	 * logged, and profile names then fall back to the getProperty default. Each file is parsed
	 * with MailParser into a MessageAttachment; the fields hold the same kinds of data as in
	 * checkSpamForOneProfile. An IOException on one file is logged and that file is skipped.
	 */
	private void fillJunkGridWithPreviouslyDeletedEmails() {
		String nonGarbledJunkContent = null;
		File spamLocn = new File (RulesEngine.resolveKey(0, LOG_STR));

		Properties emailProfileMap = new Properties();
		try {
			emailProfileMap.load(new FileInputStream(EMAILFILE_PROFILE_MAPPING_FILE));
		} catch(IOException ex1) {
			LoggingFW.log(30000, this, ex1.getMessage() );
		}
		grdJunk.clear();
		if(spamLocn.exists()) {
			String fileName = null;
			List directoryContent = TGlob.getDirectoryContent(RulesEngine.resolveKey(0, LOG_STR), 
					new NumberedFileFilter(), 1, false);
			for(int i=0;i<directoryContent.size();i++) {
				
				try {
					FileComparator fc = (FileComparator)directoryContent.get(i);
					byte [] emlBody = TGlob.readFileToBytes(fc.getFile() );

					// Reads a companion status file: the message path with its last four
					// characters removed and LOG_STR appended. For example, ".../0042.abc" becomes
					// ".../0042" plus that suffix.
					String emailStatus = TGlob.getFileContents( fc.getFile().getAbsolutePath().substring(0, (fc.getFile().getAbsolutePath().length() - 4)) + LOG_STR );

					String profileName = emailProfileMap.getProperty(fc.getFile().getName(), LOG_STR);
					
					MailParser p = new MailParser(emlBody);
					
					MessageAttachment fa = new MessageAttachment();
					fa.setDescription( p.getHeader( LOG_STR, LOG_STR) );
					
					Date sentDate = p.getSentDate();
					if(sentDate != null) {
						fa.setText( TGlob.formatDate( sentDate.getTime() ) );
					} else {
						fa.setText( LOG_STR );
					}
					
					fa.setDisplayName( p.getFrom() );
					// Value column gets the length of the main body as text; for a 512-character
					// body it is "512".
					fa.setValue( p.getMainBody().length() + LOG_STR );
					fa.setBody( p.getSubject() );
					fa.setTitle( p.getHeader(LOG_STR, LOG_STR) );
					fa.setLabel(profileName );
					fa.setFileName(fc.getFile().getName());
					
					// The mapping entry is stored again so the next save in
					// checkSpamForAllProfiles keeps it.
					profileFileNameMapping.put(fc.getFile().getName(), profileName);
					// Storage type 0 matches what checkSpamForOneProfile gives junk messages.
					fa.setStorageType(0);
					addEmailToGrid(fa, emailStatus, grdJunk);
				} catch(IOException ex1) {
					LoggingFW.log(30000, this, ex1.getMessage() );
				}
			}
		}
	}

	/**
	 * Index 0 is the clean-mail tab, the first panel added to tbMain in jbInit.
	 */
	void jMenuItem1_actionPerformed(ActionEvent e) {
		tbMain.setSelectedIndex(0);
	}

	/**
	 * Creates the frame on the first call and returns the same object afterwards. The constructor
	 * only builds the UI; the caller must run init to load settings and start polling.
	 */
	public static PopXeamsFrame getInstance() {
		if( singleton == null) {
			singleton = new PopXeamsFrame();
			if ( singleton == null ) {
				LoggingFW.log(30000, LOG_STR, StringDecoder.decode("") );
			}
		}
		return singleton;
	}


	/**
	 * Settings are saved only when the dialog's doModal returns true.
	 */
	private void displayConfigurationDialog() {
		PopXeamsConfigDialog configDialog = 
			new PopXeamsConfigDialog (this, StringDecoder.decode(""), true);
		TGlob.centerForm(configDialog, this);
		if(configDialog.doModal( this )) {
			savePopConfig();
		}
	}


	public boolean isWebProxyEnabled() {
		return webProxyEnabled;
	}

	/**
	 * Centres the editor on this frame when the frame is visible, otherwise on the screen. A fresh
	 * ConnectionSettings is filled by the dialog and added only when the dialog returns true.
	 */
	private void addProfile() {
		ProfileEditor editor = new ProfileEditor (this, StringDecoder.decode(""), true);
		if(this.isVisible()) {
			TGlob.centerForm (editor, this);
		} else {
			TGlob.centerForm (editor, null);
		}
		ConnectionSettings config = new ConnectionSettings();
		if(editor.doModal( config )) {
			addProfile(config);
		}
		editor.dispose();
	}

	/**
	 * The store fills this frame's settings by passing the frame itself to loadSettings. A failure
	 * shows an error and exits, because polling cannot run without profiles and settings.
	 */
	private void readPopConfig () {

		SettingsXmlStore2 xStore = new SettingsXmlStore2();
		if (xStore.loadSettings(this) == false) {
			TGlob.showErrorW (this, StringDecoder.decode("") );
			System.exit(0);
		}
	}


	/**
	 * On the event dispatch thread the row is added directly, without scrolling. From worker
	 * threads a task is queued that adds the row and then scrolls to the last row, unless the
	 * initial junk fill is running.
	 */
	private void addEmailToGrid( final MessageAttachment fa , final String status, final EmailSummaryTable grid) {
		if (SwingUtilities.isEventDispatchThread()) {
			grid.addRow(fa, status);
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					grid.addRow(fa, status);
					if(grid.getRowCount() > 0 && initialJunkGridFill == false) {
						grid.scrollRectToVisible( grid.getCellRect(grid.getRowCount()-1, -1, true) );
					}
				}
			});
		}
	}

	public String getProxyUser() {
		return proxyUser;
	}
	/**
	 * A deselected toggle means polling should run; init selects the toggle before calling
	 * stopTimer when auto-start is off, so the toggle matches the timer state.
	 */
	void btnSuspend_actionPerformed(ActionEvent e) {
		if( btnSuspend.isSelected() == false ) {
			startTimer();
		} else {
			stopTimer();
		}
	}

	/**
	 * Connects to one profile over POP3 and classifies every message on the server. Each message
	 * fills a MessageAttachment from headers. re.checkMessage returns true for junk: junk rows get
	 * storage type 0, raise junkCount, go to the junk table and are marked with markMessage(i,
	 * false); other rows take the result's message type and go to the accepted table. A
	 * VelroniaException on one message is logged and the loop continues; one on connect or count
	 * ends the profile and is written to the log tab.
	 */
	private void checkSpamForOneProfile(ConnectionSettings p) {
		LoggingFW.log(20000, this, StringDecoder.decode("") );
		MailTool rm = new MailTool (p.getUserName(), p.getPassword(), p.getDisplayName(), "pop3", p.getServerHost(), p.getMailbox(), false);
		
		updateStatus(StringDecoder.decode("")); 

		try {
			long startTimeStamp = System.currentTimeMillis();
			rm.connect();
			if(rm.getMessageCount() > 0) {
				updateLogMessage( TGlob.LINE_SEP + StringDecoder.decode("") + TGlob.LINE_SEP + 
						StringDecoder.decode("") );
				updateLogMessage ( p.getDisplayName() + StringDecoder.decode("") + 
						TGlob.formatDate( System.currentTimeMillis() ) + 
						TGlob.LINE_SEP );

				// The count is read once, so indexes 0 to msgCount - 1 are used throughout the
				// loop.
				int i, msgCount = rm.getMessageCount();
				int junkCount = 0;
				// The engine is looked up once per profile, so a change to rulesProfileId takes
				// effect on the next profile checked.
				RulesEngine re = RulesRegistry.getInstance().getRuleSet(this.rulesProfileId);
				for(i=0;i<msgCount;i++) {
					try {
						int msgSize = -1;
						MessageAttachment fa;
						String emailFile;
						updateStatus(StringDecoder.decode("") + (i+1) + StringDecoder.decode("") + msgCount ); 
						msgSize = rm.getMessageSize(i);
						
						fa = new MessageAttachment();

						// Messages above the size limit are checked without loading their content.
						if(msgSize > maxEmailSize) {
							// emailFile here is a fixed decoded string instead of message text,
							// and the size column shows msgSize itself.
							emailFile = StringDecoder.decode("");
							fa.setLabel( p.getDisplayName() );
							fa.setDescription( rm.getFromAddress(i) );
							fa.setText( rm.getMessageUid(i) );
							fa.setDisplayName( rm.getFrom(i) );
							fa.setValue( msgSize + LOG_STR );
							fa.setBody( rm.getSubject(i) );
							fa.setTitle( rm.getToAddresses(i) );
						} else {
							LoggingFW.log(20000, this, StringDecoder.decode("") );
							// Decoded with the platform default charset; emailFile.length() then
							// counts characters, so the size shown can differ from the byte size
							// reported by the server.
							emailFile = new String(rm.getMessageBytes(i));
							fa.setLabel( p.getDisplayName() );
							fa.setDescription( rm.getFromAddress(i) );
							fa.setText( rm.getMessageUid(i) );
							fa.setDisplayName( rm.getFrom(i) );
							fa.setValue( emailFile.length() + LOG_STR );
							fa.setBody( rm.getSubject(i) );
							fa.setTitle( rm.getToAddresses(i) );
						}
						
						updateStatus(StringDecoder.decode("") + (i+1) + StringDecoder.decode("") + msgCount ); 

						EmailCheckResult filterResult = new EmailCheckResult();
						if(re.checkMessage(emailFile, filterResult)) {
							updateLogMessage (StringDecoder.decode("") + rm.getSubject(i) + TGlob.LINE_SEP);
							fa.setStorageType(0);
							junkCount ++;
							addEmailToGrid(fa, filterResult.getReason().toString(), grdJunk);
							
							rm.markMessage(i, false);
							
						} else {
							fa.setStorageType(filterResult.getMsgType());
							addEmailToGrid(fa, filterResult.getReason().toString(), grdGood);
						}
						updateStatus(StringDecoder.decode("") + (i+1) ); 
						// fa has already been handed to addEmailToGrid before its file name is set
						// here; the mapping key is the local file name reported by the rules
						// engine.
						fa.setFileName(filterResult.getLocalFileName().toString());
						profileFileNameMapping.put(filterResult.getLocalFileName().toString(), p.getDisplayName() );
					} catch (VelroniaException ex2) {
						LoggingFW.log(40000, this, ex2.getMessage() );
						updateLogMessage (StringDecoder.decode("") + (i+1) + StringDecoder.decode("") );
					}

					
				}
				// Elapsed milliseconds cover the time from before connect to the end of the
				// message loop.
				updateLogMessage ( StringDecoder.decode("") + (System.currentTimeMillis() - startTimeStamp)  + 
						StringDecoder.decode("") + TGlob.LINE_SEP );
				updateLogMessage ( StringDecoder.decode("") + msgCount + StringDecoder.decode("") + junkCount  + StringDecoder.decode("") + TGlob.LINE_SEP );
				updateStatus(StringDecoder.decode("")); 
				rm.disconnect();
			}
		} catch( VelroniaException ex1) {
			LoggingFW.log(40000, this, ex1.getMessage() );
			updateLogMessage( StringDecoder.decode("") + ex1.getMessage());
		}
		updateStatus(LOG_STR);
	}

	/**
	 * Any window closing goes through the exit handler, so closing the frame ends the JVM whatever
	 * the default close operation is.
	 */
	protected void processWindowEvent(WindowEvent evt) {
		super.processWindowEvent(evt);
		if (evt.getID() == WindowEvent.WINDOW_CLOSING) {
			jMenuFileExit_actionPerformed(null);
		}

	}
	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}

	/**
	 * Opens the same wizard class that checkPermission uses, but with mode argument 3, centred on
	 * the screen.
	 */
	private void displaySetupWizard () {
		SetupWizard dlg = new SetupWizard (this, StringDecoder.decode(""), true, 3);
		TGlob.centerForm( dlg, null);
		dlg.setVisible(true);



	}
	/**
	 * The flag is set on the calling thread before the fill thread starts, so rows the fill queues
	 * skip auto-scrolling. The fill thread clears the flag when it finishes.
	 */
	private void fillJunkGridWithPreviouslyDeletedEmailsMT() {
		this.initialJunkGridFill = true;
		Runnable r = new Runnable () {
			public void run() {
				PopXeamsFrame.this.fillJunkGridWithPreviouslyDeletedEmails();
				PopXeamsFrame.this.initialJunkGridFill = false;
			}
		};
		Thread t = new Thread (r);
		t.start();
	}
	
	/**
	 * Returns the first profile whose display name matches case-insensitively, so "home" finds
	 * "Home"; returns null when none matches or the list is empty.
	 */
	private ConnectionSettings getPopProfileByName(String name) {

		ConnectionSettings mPop3Profile = null;
		for(int i=0;i<popProfiles.size();i++) {
			mPop3Profile = popProfiles.get(i);
			if(mPop3Profile.getDisplayName().equalsIgnoreCase(name)) {
				return mPop3Profile;
			}
		}
		return null;
	}

	void btnCheckPressed(ActionEvent e) {
		this.checkForSpamMT();
	}
	public void jMenuFileExit_actionPerformed(ActionEvent e) {
		System.exit(0);
	}
	/**
	 * keepRunning is cleared before the interrupt, so the loop also ends at its next condition
	 * test if the interrupt arrives while a check is running. It also re-enables the manual check
	 * button that startTimer disabled.
	 */
	private void stopTimer() {
		this.keepRunning = false;
		this.assignIcon(btnSuspend, StringDecoder.decode(""));
		updateStatus(LOG_STR);
		this.btnCheck.setEnabled(true);

		if(this.workerThread != null) {
			this.workerThread.interrupt();
		}
	}
	/**
	 * Application config is saved first; only a failure of the frame's own settings store is
	 * reported to the user.
	 */
	private void savePopConfig() {

		SettingsXmlStore2 xStore = new SettingsXmlStore2();
		AppConfig.getInstance().saveConfig();
		if (xStore.saveSettings(this) == false) {
			TGlob.showErrorW (this, StringDecoder.decode("") );
		}
	}

	public boolean isAutoUpdate() {
		return autoUpdate;
	}

	/**
	 * The dialog works on the live profile list, so its changes are used by the next
	 * checkSpamForAllProfiles pass.
	 */
	private void invokeProfileManager() {
		PopProfileManager  profileManager = new PopProfileManager (this, StringDecoder.decode(""), true);
		TGlob.centerForm(profileManager, this);
		// pass by reference.
		profileManager.doModal( popProfiles );
		profileManager.dispose();
	}
	/**
	 * Fills the accepted-mail preview from the row's MessageAttachment in column 6 and the reason
	 * text in column 5. Both carets move to 0, so each view starts at the top. The labels take the
	 * fields set in checkSpamForOneProfile: description (the sender address) goes to lblGoodCC,
	 * text to date, displayName to from, body to subject and title to the recipient label.
	 */
	private void displayGoodEmail( int row) {
		try {
			MessageAttachment fa = (MessageAttachment)grdGood.getValueAt(row,6);
			
			StringBuffer mainBody = new StringBuffer();
			if(chkRenderHtml.isSelected()) {
				txtGoodEmail.setContentType( LOG_STR );
				mainBody.append(StringDecoder.decode("")).append(TGlob.LINE_SEP);
				mainBody.append( fa.loadMainBody() );
				mainBody.append(TGlob.LINE_SEP).append(StringDecoder.decode(""));
				txtGoodEmail.setText(mainBody.toString());
				
			} else {
				txtGoodEmail.setContentType( LOG_STR );
				txtGoodEmail.setText( fa.loadMainBody() );
			}
			
			txtGoodReason.setText( (String)grdGood.getValueAt(row,5) );
			txtGoodReason.setCaretPosition(0);
			txtGoodEmail.setCaretPosition(0);	
			
			lblGoodCC.setText( fa.getDescription() );
			lblGoodDate.setText( fa.getText() );
			lblGoodFrom.setText( fa.getDisplayName() );
			lblGoodSubject.setText( fa.getBody() );
			lblGoodTo.setText( fa.getTitle() );

		} catch (NullPointerException ex) {
			// A row without a usable attachment only logs, so a bad row leaves the previous
			// preview showing instead of breaking selection handling.
			LoggingFW.log(30000, this, ex.getMessage() );
		} catch(ClassCastException ex1) {
			LoggingFW.log(30000, this, ex1.getMessage() );

		}
	}

	/**
	 * Both tables allow a single selected row. Events still adjusting are ignored, so a preview
	 * loads once per finished selection, using the lowest selected index.
	 */
	private void registerSelectedListeners() {
		grdGood.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
		grdGood.getSelectionModel().addListSelectionListener( new ListSelectionListener() {

			public void valueChanged(ListSelectionEvent e)
			{
				if (e.getValueIsAdjusting())
				{
					return;
				}
				ListSelectionModel lsm = (ListSelectionModel)e.getSource();
				// Find out which indexes are selected.
				if ( !lsm.isSelectionEmpty() )
				{
					int minIndex = lsm.getMinSelectionIndex();
					displayGoodEmail(minIndex);
				}
			}
		});
		grdJunk.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
		grdJunk.getSelectionModel().addListSelectionListener( new ListSelectionListener() {

			public void valueChanged(ListSelectionEvent e)
			{
				if (e.getValueIsAdjusting())
				{
					return;
				}
				ListSelectionModel lsm = (ListSelectionModel)e.getSource();
				// Find out which indexes are selected.
				if ( !lsm.isSelectionEmpty() )
				{
					int minIndex = lsm.getMinSelectionIndex();
					displayJunkEmail(minIndex);
				}
			}
		});
	}

	/**
	 * Runs the external viewer on the selected junk file, after putting the file path into the
	 * emailViewer template. If the command cannot start, the IOException is dropped and nothing is
	 * shown.
	 */
	private void viewEmailMessage() {
		int row = grdJunk.getSelectedRow();
		MessageAttachment fa = (MessageAttachment)grdJunk.getValueAt(row,6);
		String nonGarbledJunkContent = null;

		String junkEmailPath = RulesEngine.resolveKey(0, LOG_STR) + TGlob.FILE_SEP + fa.getFileName();
		try {
			Runtime.getRuntime().exec( TGlob.replaceStr(this.emailViewer, StringDecoder.decode(""), junkEmailPath) );
		} catch(IOException ex1) {
			return;
		}
		
	}

	public String getEmailViewer() {
		return emailViewer;
	}

	public Vector<ConnectionSettings> getPopProfiles() {
		return popProfiles;
	}
	void btnExitPressed(ActionEvent e) {
		System.exit(0);
	}
	void jMenuItem2_actionPerformed(ActionEvent e) {
		tbMain.setSelectedIndex(1);
	}
	/**
	 * Appends the profile, then writes the frame settings and the application config; the result
	 * of the settings save is not checked.
	 */
	public void addProfile (ConnectionSettings profile) {
		popProfiles.add (profile);
		SettingsXmlStore2 xStore = new SettingsXmlStore2();
		xStore.saveSettings(this);
		AppConfig.getInstance().saveConfig();
	}
	/**
	 * Must run once after getInstance, in this order: load settings (exits on failure), pause one
	 * second, check the licence (may exit), fill the junk table in the background, start or
	 * suspend polling, then check for updates.
	 */
	public void init() {
		this.readPopConfig();
		try {
			Thread.sleep(1000);
		} catch(InterruptedException ex1) { /* Do nothing. */ }
		this.checkPermission();
		this.fillJunkGridWithPreviouslyDeletedEmailsMT();
		
		// Only the exact value "yes" (the default) starts polling; a value such as "YES" or "true"
		// leaves the timer suspended with the toggle selected.
		String autoStart = System.getProperty(StringDecoder.decode(""), "yes");
		if(autoStart.equals("yes")) {
			LoggingFW.log(20000, this, StringDecoder.decode(""));
			this.startTimer();
		} else {
			btnSuspend.setSelected(true);
			this.stopTimer();
		}
		runAutoUpdate();
	}
	/**
	 * Same preview logic as displayGoodEmail, using the junk widgets. The row bound is checked
	 * first because a selection event can name a row that a rebuild of the table has already
	 * removed.
	 */
	private void displayJunkEmail( final int row) {
		try {
			if(row >= grdJunk.getRowCount()) {
				// The row may no longer exist in the grid.
				return;
			}
			MessageAttachment fa = (MessageAttachment)grdJunk.getValueAt(row,6);
			
			StringBuffer mainBody = new StringBuffer();
			if(chkRenderHtml.isSelected()) {
				txtJunkEmail.setContentType( LOG_STR );
				mainBody.append(StringDecoder.decode("")).append(TGlob.LINE_SEP);
				mainBody.append( fa.loadMainBody() );
				mainBody.append(TGlob.LINE_SEP).append(StringDecoder.decode(""));
				txtJunkEmail.setText(mainBody.toString());
				
			} else {
				txtJunkEmail.setContentType( LOG_STR );
				txtJunkEmail.setText( fa.loadMainBody() );
			}
			
			txtJunkReason.setText( (String)grdJunk.getValueAt(row,5) );
			txtJunkReason.setCaretPosition(0);
			txtJunkEmail.setCaretPosition(0);	
			
			lblJunkCC.setText( fa.getDescription() );
			lblJunkDate.setText( fa.getText() );
			lblJunkFrom.setText( fa.getDisplayName() );
			lblJunkSubject.setText( fa.getBody() );
			lblJunkTo.setText( fa.getTitle() );
		} catch (NullPointerException ex) {
			LoggingFW.log(30000, this, ex.getMessage() );
		} catch(ClassCastException ex1) {
			LoggingFW.log(30000, this, ex1.getMessage() );

		}

	}
	public String getProxyHost() {
		return proxyHost;
	}
	/**
	 * Deletes every file in the junk folder that matches either include pattern. One summary
	 * message reports whether any delete failed. The table is then rebuilt from disk whatever the
	 * outcome. If the folder does not exist, nothing happens and no message is shown.
	 */
	private void deleteAllJunk() {
		boolean result = true;
		File spamFolder = new File (RulesEngine.resolveKey(0, LOG_STR));
		if(spamFolder.exists()) {
			PatternFileFilter pff = new PatternFileFilter();
			pff.addInclude( StringDecoder.decode("") );
			pff.addInclude( LOG_STR );
			File [] filesToBeDeleted = spamFolder.listFiles( pff );
			for(int i=0;i<filesToBeDeleted.length;i++) {
				if(filesToBeDeleted[i].delete() == false) {
					result = false;
				}
			}
			if(result == false) {
				TGlob.showErrorW(this, StringDecoder.decode(""));
			} else {
				TGlob.showMsgW(this, StringDecoder.decode("") );
			}
			fillJunkGridWithPreviouslyDeletedEmails();
			this.grdJunk.updateUI();
		}
	}
	void jMenuItem3_actionPerformed(ActionEvent e) {
		tbMain.setSelectedIndex(2);
	}


	public String getProxyPwd() {
		return proxyPwd;
	}
	/**
	 * Runs a full check on a new thread so the window stays responsive. The busy cursor is set
	 * here, after the thread starts, and checkSpamForAllProfiles clears it when the check ends.
	 */
	private void checkForSpamMT() {
		Runnable task = new Runnable () {
			public void run () {
				PopXeamsFrame.this.checkSpamForAllProfiles();
			}
		};
		(new Thread (task)).start();
		TGlob.hourGlass(this, true);
	}
}
