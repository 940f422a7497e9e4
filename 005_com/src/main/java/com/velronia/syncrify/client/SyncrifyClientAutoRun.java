/*
 * Runs one backup profile without user input, in a small window with a title, a progress bar and a
 * status bar, and then ends the JVM. The constructor stores the profile file name and the
 * command-line arguments and builds the window. startProcessing runs startBackup on a new thread.
 * startBackup loads and connects the profile and hands the work to BackupRunner, which reports
 * back through this object's BackupListener callbacks. Callbacks that touch Swing are moved onto
 * the event thread, and backupCompleted builds the report, decides on a notification and writes
 * the collected log.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.gui.label.GradientLabel;
import com.velronia.commons.gui.panel.EnhancedStatusBar;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import unnamed.StringDecoder;

public class SyncrifyClientAutoRun extends JFrame implements BackupListener{
	/**
	 * Set in startBackup before the runner starts, and used as the divisor when per-folder
	 * progress is turned into overall progress.
	 */
	private int totalFoldersInCurrentProfile =0;	
	private String profileFile;	
	private String [] commandLineArgs;
	/**
	 * Filled by startBackup, displayError and backupCompleted, then written out through
	 * ReportBuilder.writeReport at the end of backupCompleted.
	 */
	private StringBuffer backupLog;
	/**
	 * Stays -1 until the runner reports a folder index; while it is -1, progress updates are
	 * dropped.
	 */
	private int currentlyRunningBackupIndex = -1;
	private JProgressBar backupProgress = new JProgressBar();
	private BackupProfile selectedProfile;
	private static final String LOG_STR="";
	private EnhancedStatusBar statusBar = new EnhancedStatusBar();
	/**
	 * Supplied by the runner and deleted once backupCompleted has written the report.
	 */
	private File backupLogFile;

	/**
	 * Both abort queries return false, so this listener never asks the runner to stop.
	 */
	public boolean isRestoreAborted(){return false;}
	
	public boolean isBackupAborted(){return false;}
	
	/**
	 * The close operation is reset to EXIT_ON_CLOSE on each close request. If showChoice returns
	 * false, it becomes DO_NOTHING_ON_CLOSE, so that request leaves the window open.
	 */
	private void addCloseEvent(){
		
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				
				SyncrifyClientAutoRun.this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				
				if (com.velronia.commons.util.FileUtil.showChoice(SyncrifyClientAutoRun.this, 
						Messages.getInstance().getText(StringDecoder.xorDecode("")), 
						Messages.getInstance().getText(StringDecoder.xorDecode("")), 
						new String [] {Messages.getInstance().getText(StringDecoder.xorDecode("")), Messages.getInstance().getText(StringDecoder.xorDecode(""))}) == false) {
					
					SyncrifyClientAutoRun.this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
				}
				
			}
		});
	}

	public void decrementThreadCount() {
	}
	
	/**
	 * The text also goes to ClientStatusManager as the server name. The status bar is updated
	 * directly on the event thread, or queued with invokeLater from any other thread.
	 */
	public void displayStatus(final String status) {
		ClientStatusManager.getInstance().setServerName(status);
		
		Runnable r = new Runnable() { public void run() { statusBar.setMessage(status); }
		};
		
		if (SwingUtilities.isEventDispatchThread()){			
			r.run();
		} else {
			SwingUtilities.invokeLater(r);
		}
	}
	
	public void fileProcessed(String fileName, int index, long size) {
	}
	
	public void updateCurrentlyRunningBackupIndex(int currentlyRunningBackupIndex) {
		this.currentlyRunningBackupIndex = currentlyRunningBackupIndex;
	}
	
	public void updatePercentComplete(final int perCom){
		Runnable r = new Runnable(){ public void run() { updatePercentCompleteMT(perCom); }};
		if(SwingUtilities.isEventDispatchThread()) r.run(); else 	SwingUtilities.invokeLater(r);		
	}
	
	/**
	 * Integer arithmetic: with 4 folders, index 2 and perCom 50, the result is 50/4 + 2*100/4 = 12
	 * + 50 = 62. Results outside 0 to 99 are ignored, so this method never sets the bar to 100.
	 */
	private void updatePercentCompleteMT(int perCom){
		if (currentlyRunningBackupIndex == -1) return;			
		int percentComplete = perCom / this.totalFoldersInCurrentProfile + 
				(currentlyRunningBackupIndex * 100/this.totalFoldersInCurrentProfile);
		
		if (percentComplete < 0 || percentComplete >=100) return;
		backupProgress.setValue(percentComplete);
	}
	
	public void setLogFile (File logFile) {
		backupLogFile = logFile;
	}
	
	public void incrementThreadCount() {
	}
	
	private void startBackup() {
		// Resets the index so progress reports are ignored until the runner names the current
		// folder.
		this.currentlyRunningBackupIndex = -1;
		
		final String profileName = getSelectedProfileName();
		this.selectedProfile = new BackupProfile(profileName);
		// An invalid profile is reported through backupCompleted with completedOK -1 and errorCode
		// ClientConfig.errorCount, and no connection is attempted.
		if (!selectedProfile.isValid()) {
			backupLog.append(Messages.getInstance().getText(StringDecoder.xorDecode("")));
			backupCompleted(-1, 20, -1, ClientConfig.errorCount, LOG_STR, false);
			return;
		}
		
		totalFoldersInCurrentProfile = selectedProfile.getFolders().size();
		
		BackupRunner br = new BackupRunner(this);
		br.debugMode = true;
		
		// Connect to server 
		if (selectedProfile.connect(false) == false) {
			LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() + 
					StringDecoder.xorDecode("") + selectedProfile.getErrorMessage());
			
			// A failed connection uses the profile's own result code as the error code.
			backupCompleted(-1, 20, -1, selectedProfile.getResultCode(), LOG_STR, false);
			return;
		}
		
		// Optional source and destination given on the command line
		File source = null, destination = null;
		// Each recognized flag consumes the following argument through ++i. A flag in the last
		// position is skipped, and a later flag of the same kind overrides an earlier one.
		for (int i = 0; i < commandLineArgs.length; i++) {
			if (commandLineArgs [i].equals(StringDecoder.xorDecode("")) && i+1 < commandLineArgs.length) {
					source = new File(commandLineArgs [++i]);
			} else if (commandLineArgs [i].equals(StringDecoder.xorDecode("")) && i+1 < commandLineArgs.length) {
				destination = new File(commandLineArgs [++i]);
			}				
		}

		// If only one of the two paths is given, the run is dropped: the error is logged and the
		// profile saved, without running the runner or calling backupCompleted.
		if (source == null && destination!= null || source != null && destination == null) {
			source = null;
			destination = null;
			LoggingFW.log(40000, this, 
					AppInfo.getInstance().formatCount() + StringDecoder.xorDecode(""));			
			selectedProfile.save(false);
			return;
		}
		
		// Any Throwable from the runner is logged, and execution continues so that the profile is
		// still saved below.
		try {
			br.runBackup(this.selectedProfile, source , destination, true, false);
		} catch (Throwable e){
			LoggingFW.log(40000, this, 
					AppInfo.getInstance().formatCount() + e.getMessage(), e);		
		}
		
		// Save the updated profile
		if (selectedProfile.save(false) == false) { 
			LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() + 
					StringDecoder.xorDecode("") + selectedProfile.getErrorMessage());
		}
	}
	
	public void displayError(String error) {
		// Each error adds one prefixed line, ended by CRLF, to the log that backupCompleted writes
		// out.
		backupLog.append(StringDecoder.xorDecode("") + error + "\r\n");
	}
	
	/**
	 * Constructs a new instance of SyncrifyClientAutoRun
	 */
	public SyncrifyClientAutoRun(String profileFile, String [] args) {
		// The StringBuffer starts with room for 32000 characters.
		this.backupLog = new StringBuffer(32000);
		this.profileFile = profileFile;
		this.commandLineArgs = args;
		
		initComponents();
	}
	
	/**
	 * The backup runs on its own thread, so the caller (possibly the event thread) returns at once
	 * and the window can keep repainting.
	 */
	public void startProcessing() {
		Runnable runnable = new Runnable() { 
			public void run() {
				startProcessingMT();
			}
		};
		Thread th = new Thread(runnable);
		th.start();
	}
	
	public void displayInfoMessage(String message) {
		LoggingFW.log(20000, this, AppInfo.getInstance().formatCount() + message);
	}

	
	/**
	 * Any failure is printed to standard error only. The process then exits with status 0 whatever
	 * the outcome.
	 */
	private void startProcessingMT() {
		try {
			startBackup();
		} catch (Throwable t) {
			System.err.println(t.getMessage());
		}
		
		System.exit(0);
	}

	/**
	 * The suffix is cut by length without checking its text. A 12-character name and a 4-character
	 * extension give the first 8 characters. A name shorter than the extension throws
	 * StringIndexOutOfBoundsException.
	 */
	private String getSelectedProfileName(){
		String sufix = BackupProfile.EXTENSION;
		String strr = this.profileFile.substring(0, profileFile.length() - sufix.length());
		return strr;
	}

	/**
	 * Initializes the GUI controls 
	 */	
	private void initComponents() {
		
		try {
			setIconImage(new ImageIcon (getClass().getClassLoader().
					getResource(StringDecoder.xorDecode(""))).getImage());
		} catch (Throwable t){ 		} // A missing icon is ignored

		JPanel topPanel = new JPanel(new BorderLayout());

		GradientLabel backupTitleHeader = new GradientLabel();
		backupTitleHeader.setText(" " + Messages.getInstance().getText(StringDecoder.xorDecode(""), this.profileFile));
		backupTitleHeader.setLeftColor(Color.gray);
		backupTitleHeader.setPreferredSize(new Dimension(10, 20));
						
		this.backupProgress.setPreferredSize(new Dimension(200, 40));
		this.statusBar.setPreferredSize(new Dimension(300, 20));
		
		// Set default maximum and minimum values of progress bars
		backupProgress.setMinimum(0);
		backupProgress.setMaximum(100);
		backupProgress.setVisible(true);
		
		topPanel.add(backupTitleHeader, StringDecoder.xorDecode(""));
		topPanel.add(backupProgress, StringDecoder.xorDecode(""));
		topPanel.add(statusBar, StringDecoder.xorDecode(""));
		
		setSize(450, 70);
		this.add(topPanel);

		// To intercept user initiated close and prevent if necessary
		addCloseEvent();
	}							
	
	/**
	 * The duration is the current time minus the time argument. The report comes from
	 * ReportBuilder.generateReport, and a notification may follow before the log is appended and
	 * written.
	 */
	public void backupCompleted(final int completedOK, final long time, 
			final int serverSpaceRecovered, final int errorCode, final String selFolder, final boolean fullBak) {		
		ReportBuilder rb = new ReportBuilder();
		long endTime = System.currentTimeMillis();
		long msecs = (endTime - time);
				
		LoggingFW.log(10000, LOG_STR, AppInfo.getInstance().formatCount() + 
				StringDecoder.xorDecode(""));
		SyncStatistics stats = rb.generateReport(selectedProfile, completedOK, backupLogFile, 
				msecs, endTime, true, serverSpaceRecovered, 
				ClientConfig.getInstance().getVerboseLogging(), fullBak);
		
		// A null report is replaced by an empty SyncStatistics, so the code below can call stats
		// without null checks.
		if (stats == null) {
			stats = new SyncStatistics();
			LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() + 
					StringDecoder.xorDecode(""));
			stats.suffix = LOG_STR ;
		}
				
		LoggingFW.log(10000, LOG_STR, AppInfo.getInstance().formatCount() + 
				StringDecoder.xorDecode("") + stats.getCombinedName().length());
		
			if (selectedProfile != null) {
				BackupExecutor be =  new BackupExecutor();
				String profileName			= selectedProfile.getName();
				String serverName			= be.formatServerName(selectedProfile.getServerUrl(getPreferredHostIndex(), true), LOG_STR);
				TemplateResolver template	= be.getTemplates(selectedProfile.getNotificationFormat());
				String subject;

				// For completedOK of 0 or more, the subject is the local name if stats is not
				// completed, and the remote name otherwise. A negative value uses the fallback
				// name. In the remote and fallback cases, a non-empty selFolder replaces the
				// profile name.
				if (completedOK >= 0) {
					if (!stats.isCompleted()) {
						subject = template.resolveLocalName(selectedProfile);
					} else {
						subject = template.resolveRemoteName(selectedProfile);
						if (selFolder != null && !selFolder.isEmpty()) profileName = selFolder;
					}
				} else {
					subject = template.resolveFallbackName(selectedProfile);
					if (selFolder != null && !selFolder.isEmpty()) profileName = selFolder;
				}

				// The error code selects when a notification goes out
				boolean completed = completedOK == 0;
				boolean sendNotification = errorCode == ClientConfig.errorCount
						|| (errorCode == ClientConfig.modeBasic && !completed)
						|| (errorCode == ClientConfig.modeAdvanced && completed);
				if (completedOK == -3) sendNotification = false;

				if (selectedProfile.isNotifyEnabled() && sendNotification)
				{
					LoggingFW.log(10000, LOG_STR, AppInfo.getInstance().formatCount() + 
							StringDecoder.xorDecode("") + subject);

					be = new BackupExecutor();
					// A paused run sends stats.message with the paused flag set; any other run
					// sends the combined name.
					if (stats.paused) {
						be.sendNotification (serverName, selectedProfile.getNotificationRecipient(), selectedProfile.getNotificationSender(), profileName, subject, stats.message, true, false);
					} else {
						be.sendNotification (serverName, selectedProfile.getNotificationRecipient(), selectedProfile.getNotificationSender(), profileName, subject, stats.getCombinedName(), false, false);
					}

					LoggingFW.log(10000, LOG_STR, AppInfo.getInstance().formatCount() + 
							StringDecoder.xorDecode("") );
				}// End - Send Email 

				if (sendNotification == false) {
					LoggingFW.log(20000, this, AppInfo.getInstance().formatCount() + 
							StringDecoder.xorDecode(""));
				} // If - Do not send email
		} // If selectedProfile != null

		// The header and the combined statistics are added to the log whether or not a
		// notification was sent.
		String errorHeaderStr = StringDecoder.xorDecode("");
		backupLog.append ("\r\n" + "\r\n" + errorHeaderStr + "\r\n");
		backupLog.append (stats.getCombinedName());
						
		// The report is named after the profile file without its extension. The runner's log file
		// is deleted only after this write.
		rb.writeReport(getSelectedProfileName(), backupLog);
		
		if (backupLogFile != null) {
			backupLogFile.delete();
		}		
		
		LoggingFW.log(10000, LOG_STR, AppInfo.getInstance().formatCount() + 
				StringDecoder.xorDecode(""));
	}
	
	/**
	 * Every question from the runner is answered no.
	 */
	public boolean askAQuestion(String question) {
		return false;
	}		
	/**
	 * Reads the preferred host from the loaded profile; backupCompleted uses it to pick the server
	 * URL it formats.
	 */
	public int getPreferredHostIndex() {
		return selectedProfile.getPreferredHost();
	}
	
	public void restoreCompleted(int completedOK, int restoreCount,
			long time, File dirToMapFile) {
	}
}
