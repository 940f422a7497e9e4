/*
 * Runs one named backup profile unattended in a small window that shows only a label, a progress
 * bar and a status line, then ends the JVM. startProcessing starts a worker thread that calls
 * startBackup, which loads and checks the profile, reads an optional pair of directory arguments
 * and hands the profile to a BackupEngine with this object as its listener. The engine reports
 * back through the listener methods: progress and status are passed to the Swing event thread, and
 * backupCompleted builds the report, decides whether to send a notification and saves the log.
 * startBackup and the engine callbacks set selectedProfile, totalFoldersInCurrentProfile and
 * currentlyRunningBackupIndex, and the progress and reporting code reads them.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.gui.label.GradientLabel;
import com.velronia.commons.gui.panel.EnhancedStatusBar;
import com.velronia.commons.util.DialogHelper;
import com.velronia.commons.util.logging.LoggingFW;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import unnamed.StringDecoder;

/**
 * Application to automatically execute a named profile. It only shows a
 * progress bar and a status line.
 */
public class SyncrifyClientAutoRun extends JFrame implements BackupEventListener {
	private BackupProfile selectedProfile;
	/**
	 * -1 means no folder is running yet, and updatePercentCompleteMT ignores progress while it
	 * holds this value; updateCurrentlyRunningBackupIndex sets it and startBackup resets it.
	 */
	private int currentlyRunningBackupIndex = -1;

	private static final String LOG_STR = "";

	private JProgressBar backupProgress = new JProgressBar();

	private String[] commandLineArgs;

	private File backupLogFile;

	private String profileFile;

	/**
	 * Holds error lines from displayError and the final summary, and backupCompleted saves it;
	 * 32000 only sets the starting capacity.
	 */
	private StringBuffer backupLog = new StringBuffer(32000);

	/**
	 * Divisor for the overall progress, set in startBackup before the engine is created, so it
	 * must be above zero once an index has been reported.
	 */
	private int totalFoldersInCurrentProfile = 0;

	private EnhancedStatusBar statusBar = new EnhancedStatusBar();

	private String getSelectedProfileName() {
		final String PROFILE_SUFFIX = BackupProfile.PROFILE_SUFFIX;

		// Assumes profileFile ends with PROFILE_SUFFIX: a 12-character file name with a
		// 4-character suffix gives its first 8 characters as the profile name.
		return profileFile.substring(0, profileFile.length() - PROFILE_SUFFIX.length());
	}

	@Override
	public void backupCompleted(int exitCode, long startTime, int verificationExitCode, int preflightExitCode, String preflightMessage, boolean aborted) {
		SyncReporter reporter = new SyncReporter();
		long endTime = System.currentTimeMillis();

		long duration = endTime - startTime;

		LoggingFW.log(10000, LOG_STR, "" + CounterState.getInstance().getValueString() + StringDecoder.decode(""));

		BackupStats stats = reporter.renderReport(selectedProfile, exitCode, backupLogFile, duration, endTime, true, verificationExitCode, ClientSettings2.getInstance().isSyncOnStart(), aborted);
		// renderReport may return null, and a blank BackupStats is put in its place so that the
		// later getSummary and isFlagged calls still have an object.
		if (stats == null) {
			stats = new BackupStats();

			LoggingFW.log(40000, this, "" + CounterState.getInstance().getValueString() + StringDecoder.decode(""));

			stats.label = "";

		}

		LoggingFW.log(10000, LOG_STR, "" + CounterState.getInstance().getValueString() + StringDecoder.decode("") + stats.getSummary().length());

		if (selectedProfile != null) {
			ServerClient serverClient = new ServerClient();

			String serverName = selectedProfile.getName();
			String url = serverClient.buildBaseUrl(selectedProfile.getHostAt(getPreferredHostIndex(), true), "");

			String messageText = "";

			MessageFormatter formatter = serverClient.createFormatter(selectedProfile.getFormatName());

			// A non-negative exit code is a success, or a warning if the stats are flagged; a
			// negative one is a failure. In the warning and failure cases, a non-empty
			// preflightMessage replaces the profile name passed as serverName to sendReport.
			if (exitCode >= 0) {
				if (!stats.isFlagged()) {
					// This is a success case
					messageText = formatter.formatSuccess(selectedProfile);
				}
				else {
					// This is a warning case
					messageText = formatter.formatWarning(selectedProfile);
					// In case of warning we are sending the preflight message
					if (preflightMessage != null && !preflightMessage.isEmpty()) {
						serverName = preflightMessage;
					}
				}
			}
			else {
				// This is a failure case
				messageText = formatter.formatFailure(selectedProfile);
				if (preflightMessage != null && !preflightMessage.isEmpty()) { // Request to send preflight
					serverName = preflightMessage;
				}
			}
			boolean isFirst = exitCode == 0;

			// Sending depends on preflightExitCode: instanceCount always allows it,
			// defaultLogLevel allows it only for a non-zero exitCode, and defaultPoolSize only for
			// exitCode 0. For example, defaultPoolSize with exitCode 2 sends nothing unless one of
			// the other two values also matches.
			boolean fSendEmail = preflightExitCode == ClientSettings2.instanceCount || (preflightExitCode == ClientSettings2.defaultLogLevel && !isFirst)
					|| (preflightExitCode == ClientSettings2.defaultPoolSize && isFirst);

			// -3 blocks sending even if the rule above allowed it.
			if (exitCode == -3) { // Overwrites everything
				fSendEmail = false;
			}

			if (selectedProfile.isNotifyEnabled() && fSendEmail) {
				LoggingFW.log(10000, LOG_STR, "" + CounterState.getInstance().getValueString() + StringDecoder.decode("") + messageText);
				ServerClient clientHelper = new ServerClient();
				// A completed run sends the full details with the flag set to true; otherwise only
				// the summary is sent.
				if (stats.completed) {
					clientHelper.sendReport(url, selectedProfile.getRecipient(), selectedProfile.getSender(), serverName, messageText, stats.details, true, false);
				}
				else {
					clientHelper.sendReport(url, selectedProfile.getRecipient(), selectedProfile.getSender(), serverName, messageText, stats.getSummary(), false, false);
				}
				LoggingFW.log(10000, LOG_STR, "" + CounterState.getInstance().getValueString() + StringDecoder.decode(""));
			}

			if (!fSendEmail) {
				LoggingFW.log(20000, this, "" + CounterState.getInstance().getValueString() + StringDecoder.decode(""));
			}
		}

		String newLine = "\r\n";

		// This runs even when selectedProfile is null, so every run saves a summary under the name
		// taken from profileFile.
		backupLog.append(newLine).append(newLine).append(StringDecoder.decode("")).append(newLine);
		backupLog.append(stats.getSummary());

		reporter.saveReport(getSelectedProfileName(), backupLog);

		// The log file is deleted only after renderReport has read it.
		if (backupLogFile != null) { // It will be null if there is a critical failure while starting
			backupLogFile.delete();
		}
		LoggingFW.log(10000, LOG_STR, "" + CounterState.getInstance().getValueString() + StringDecoder.decode(""));
	}

	private void updatePercentCompleteMT(int value) {
		if (currentlyRunningBackupIndex == -1) {
			return; // Something is wrong
		}

		// Integer arithmetic maps per-folder progress onto the whole profile: with 4 folders,
		// index 1 and 50 reported, 50/4 + 1*100/4 = 12 + 25 = 37. Results outside 0..99 are
		// dropped, so the bar never shows 100.
		value = value / totalFoldersInCurrentProfile + currentlyRunningBackupIndex * 100 / totalFoldersInCurrentProfile; // Unit of work
		if (value < 0 || value >= 100) {
			return;
		}

		backupProgress.setValue(value);
	}

	@Override
	public void updatePercentComplete(final int percent) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				updatePercentCompleteMT(percent);
			}
		};
		// Swing components must be changed on the event thread, so the update runs directly there
		// and is queued from any other thread.
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		}
		else {
			SwingUtilities.invokeLater(r);
		}
	}

	@Override
	public void decrementThreadCount() {
	}

	@Override
	public void displayInfoMessage(String msg) {
		LoggingFW.log(20000, this, "" + CounterState.getInstance().getValueString() + msg);
	}

	@Override
	public boolean isBackupAborted() {
		return false;
	}

	/**
	 * Only builds the window; the backup does not begin until startProcessing is called.
	 */
	public SyncrifyClientAutoRun(String profileFile, String[] args) {
		this.profileFile = profileFile;

		commandLineArgs = args;

		initComponents();

	}

	private void initComponents() {
		try {
			// A missing icon resource throws, and the catch lets the window still open.
			setIconImage(new javax.swing.ImageIcon(getClass().getClassLoader().getResource(StringDecoder.decode(""))).getImage());
		}
		catch (Throwable t) {
			// Do not care if icon was not found
		}

		JPanel panel = new JPanel(new BorderLayout());
		GradientLabel label = new GradientLabel();
		label.setText(" " + Localizer.getInstance().format(StringDecoder.decode(""), profileFile));
		label.setLeftColor(java.awt.Color.gray);

		label.setPreferredSize(new java.awt.Dimension(10, 20));

		backupProgress.setPreferredSize(new java.awt.Dimension(200, 40));
		statusBar.setPreferredSize(new java.awt.Dimension(300, 20));

		backupProgress.setMinimum(0);
		backupProgress.setMaximum(100);
		backupProgress.setVisible(true);

		panel.add(label, StringDecoder.decode(""));
		panel.add(backupProgress, StringDecoder.decode(""));
		panel.add(statusBar, StringDecoder.decode(""));
		setSize(450, 70);

		add(panel);

		addCloseEvent();
	}

	@Override
	public boolean askAQuestion(String question) {
		// Always answering false keeps an unattended run from blocking on a question.
		return false; // In this case the answer is supposed to be false
	}

	@Override
	public void restoreCompleted(int exitCode, int errorCode, long startTime, File restoredToFolder) {
	}

	private void addCloseEvent() {
		// The handler first sets EXIT_ON_CLOSE and changes it to DO_NOTHING_ON_CLOSE if the user
		// declines. JFrame applies its default close operation after the listeners run, so the
		// user's answer decides whether the JVM exits.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent we) {
				// Confirmation for Exit
				setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
				
				String text1 = Localizer.getInstance().getMessage(StringDecoder.decode(""));
				String text2 = Localizer.getInstance().getMessage(StringDecoder.decode(""));
				
				if (!DialogHelper.showConfirm(
						SyncrifyClientAutoRun.this, 
						Localizer.getInstance().getMessage(StringDecoder.decode("")), 
						Localizer.getInstance().getMessage(StringDecoder.decode("")), 
						new String[] { text1, text2 })) {
					setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
				}
			} // EventHandler windowClosing
		});
	}

	@Override
	public int getPreferredHostIndex() {
		// backupCompleted uses this index to choose the profile host for the report URL.
		return PreferredHostResolver.getInstance().resolvePreferredHost(selectedProfile);
	}

	@Override
	public void displayError(String errorMessage) {
		// Errors go only into backupLog, not onto the screen, and reach the saved report at the
		// end.
		backupLog.append(StringDecoder.decode("")).append(errorMessage).append("\r\n");
	}

	@Override
	public void fileProcessed(String fileName, int mode, long bytesProcessed) {
	}

	/**
	 * Returns at once; the new thread runs the backup and then calls System.exit.
	 */
	public void startProcessing() {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				startProcessingMT();
			}
		};
		Thread t = new Thread(r);
		t.start();
	}

	private void startBackup() {
		BackupProfile profile;
		BackupEngine engine;
		String profileName;

		// Reset so that an index left from an earlier run cannot move the bar before the engine
		// reports a new one.
		currentlyRunningBackupIndex = -1;

		profileName = getSelectedProfileName();

		profile = new BackupProfile(profileName);
		selectedProfile = profile;

		// Verify the profile
		if (!selectedProfile.isValid()) {
			backupLog.append(Localizer.getInstance().getMessage(StringDecoder.decode("")));

			// An invalid profile is reported as a failure with preflightExitCode instanceCount,
			// which by the rule in backupCompleted allows a notification. The startTime passed is
			// 20.
			backupCompleted(-1, 20, -1, ClientSettings2.instanceCount, "", false);
			return;
		}

		// Calculate the total number of folders in the profile

		int count = selectedProfile.getFolders().size();
		totalFoldersInCurrentProfile = count;

		engine = new BackupEngine(this);

		engine.silent = true;

		// Verify the profile
		if (!selectedProfile.prepare(false)) {
			LoggingFW.log(40000, this, "" + CounterState.getInstance().getValueString() + StringDecoder.decode("") + selectedProfile.getLastError());
			// A failed prepare passes the profile's own exit code, so the sending rule decides
			// from that value.
			backupCompleted(-1, 20, -1, selectedProfile.getExitCode(), "", false);
			return;
		}

		File loadedFrom = null;
		File loadedTo = null;

		// Check if the commandline requests to run backup on a particular directory

		for (int i = 0; i < commandLineArgs.length; i++) {
			// Each flag takes the next argument by pre-incrementing i, so that value is not read
			// as a flag. A flag given as the last argument is ignored, and a repeated flag keeps
			// its last value.
			if (commandLineArgs[i].equals(StringDecoder.decode("")) && i + 1 < commandLineArgs.length) {
				loadedFrom = new File(commandLineArgs[++i]);
			}
			else if (commandLineArgs[i].equals(StringDecoder.decode("")) && i + 1 < commandLineArgs.length) {
				loadedTo = new File(commandLineArgs[++i]);
			}
		}

		// Check if the request to run on a particular directory was not well formed

		if ((loadedFrom == null && loadedTo != null) || (loadedFrom != null && loadedTo == null)) {
			loadedFrom = loadedTo = null;

			LoggingFW.log(40000, this, "" + CounterState.getInstance().getValueString() + StringDecoder.decode(""));

			selectedProfile.finish();
			return;
		}

		// Start the backup

		try {
			// Any Throwable from the engine is logged, and finish still runs after it.
			engine.start(selectedProfile, loadedFrom, loadedTo, true, false);
		}
		catch (Throwable t) {
			LoggingFW.log(40000, this, "" + CounterState.getInstance().getValueString() + t.getMessage(), t);
		}

		if (!selectedProfile.finish()) {
			LoggingFW.log(40000, this, "" + CounterState.getInstance().getValueString() + StringDecoder.decode("") + selectedProfile.getLastError());
		}
	}

	@Override
	public void incrementThreadCount() {
	}

	@Override
	public void setLogFile(File logFile) {
		this.backupLogFile = logFile;
	}

	@Override
	public void updateCurrentlyRunningBackupIndex(int index) {
		currentlyRunningBackupIndex = index;
	}

	@Override
	public boolean isRestoreAborted() {
		return false;
	}

	private void startProcessingMT() {
		try {
			startBackup();
		}
		catch (Throwable t) {
			System.err.println(t.getMessage());
		}

		// Exits with status 0 whether the backup succeeded or threw.
		System.exit(0);
	}

	@Override
	public void displayStatus(final String status) {
		// The status is stored as the server name on the calling thread before the label update is
		// passed to the event thread.
		ClientStatusManager.getInstance().setServerName(status);
		Runnable r = new Runnable() {
			@Override
			public void run() {
				statusBar.setText(status);
			}
		};
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		}
		else {
			SwingUtilities.invokeLater(r);
		}
	}
}
