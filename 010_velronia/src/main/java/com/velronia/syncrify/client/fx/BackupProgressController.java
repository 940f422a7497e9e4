/*
 * Shows the progress and the final report of one backup run while the engine works on a separate
 * thread. startBackup stores the source file and starts a thread that calls runBackup, which hands
 * this object to BackupEngine. The engine's callbacks store sizes, dates, block counts and
 * milestone times in fields, and buildResults later formats them into the log area. Text updates
 * go through setLogText and setStatusText, which move the change onto the JavaFX application
 * thread when the caller is on another thread.
 */
package com.velronia.syncrify.client.fx;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;
import com.velronia.syncrify.client.BackupEngine;
import com.velronia.syncrify.client.BackupEventListener;
import com.velronia.syncrify.client.BackupProfile;
import com.velronia.syncrify.client.DataDirectory;
import com.velronia.syncrify.client.Localizer;
import com.velronia.syncrify.client.SyncProgressListener;
import com.velronia.ui.Dialogs;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;

import unnamed.StringDecoder;

public class BackupProgressController implements Initializable, SyncProgressListener, BackupEventListener {

	@FXML
	private Label statusLabel;
	private long endTime;
	private long scanTime, totalBlocks;
	@FXML
	private Button closeButton;
	private int blockSize;
	private long deltaSize, startTime;

	/**
	 * getUnMatchingBlockList returns this list by reference, so anything added through that getter
	 * is what buildResults counts and lists.
	 */
	private List<Integer> unMatchingBlockList = new ArrayList<Integer>(100);
	
	@FXML
	private TextArea logArea;
	private long lmdOnClient;
	private long lmdOnServer;
	private long sizeOnClient, sizeOnServer;

	@FXML
	private Button copyButton;
	private File sourceFile;

	@FXML
	private Label headerLabel;
	
	public BackupProgressController() {
		lmdOnClient     = 0;
		lmdOnServer     = 0;
		sizeOnClient    = 0;
		sizeOnServer    = 0;
		totalBlocks   = 0;
		// blockSize and deltaSize stay at -1 unless their setters are called, and in that case the
		// report prints -1.
		blockSize       = -1;
		deltaSize       = -1;
	}

	/**
	 * Sets the text of the log area on the JavaFX application thread
	 */
	private void setLogText( String text) {

		// JavaFX controls may be changed only on the application thread. A call from the backup
		// thread is therefore queued with Platform.runLater, while a call already on that thread
		// runs at once. Each call replaces the whole log text.
		Runnable runnable = new Runnable() {
			
			@Override
			public void run() {
				logArea.setText(text);				
			}
		};
		
		if (Platform.isFxApplicationThread()) {
			runnable.run();
		}else {
			Platform.runLater(runnable);
		}
	}

	private void setStatusText( String text) {

		Runnable runnable = new Runnable() {
			
			@Override
			public void run() {
				statusLabel.setText(text);				
			}
		};
		
		if (Platform.isFxApplicationThread()) {
			runnable.run();
		}else {
			Platform.runLater(runnable);
		}
	}
	
	
	public void startBackup( File top, File destinationFolder, BackupProfile profile, String password) {
		// The header label is set directly, so this must be called on the JavaFX application
		// thread. The backup runs on the new thread and this method returns without waiting.
		headerLabel.setText( StringDecoder.decode(""));;
		sourceFile = top;
		Runnable run = new Runnable() {
			
			@Override
			public void run() {
				runBackup( top, destinationFolder, profile, password);
			}
		};
		
		Thread hello = new Thread( run);
		hello.start();
		
	}
	

	protected void runBackup( File top, File destinationFolder, BackupProfile profile, String password) {
		
		// Run the backup now
		BackupEngine engine = new BackupEngine(this);
		// Only VelroniaException is caught here; it is logged at level 40000 and its message
		// replaces the log text.
		try {
			engine.execute(profile, top, destinationFolder, password, this, profile.getSettings());

		} catch (VelroniaException e) {
			LoggingFW.log( 40000, this, e.getMessage());
			displayError( e.getMessage());
		}
		
	}

	/**
	 * Called by FXML loader once the FXML is loaded
	 */
	@Override
	public void initialize(URL location, ResourceBundle resources) {

		closeButton.setText( Localizer.getInstance().getMessage( StringDecoder.decode("")));
		closeButton.setGraphic( Icons.loadImage( ""));
		logArea.setText( StringDecoder.decode(""));
		statusLabel.setText("");
		logArea.setWrapText( true);
		
		copyButton.setText( Localizer.getInstance().getMessage( StringDecoder.decode("")));
		copyButton.setGraphic( Icons.loadImage( ""));

	}
	
	@FXML
	private void copyLog( ActionEvent event) {
		// Selecting everything first makes copy put the full log on the clipboard, and the text
		// stays selected afterwards.
		logArea.selectAll();
		logArea.copy();
	}
	
	@FXML
	private void closeWindow( ActionEvent e) {
		Stage stage = (Stage) closeButton.getScene().getWindow();
	    stage.close();		
	}

	public void showSystemInfo() {

		headerLabel.setText( Localizer.getInstance().getMessage( StringDecoder.decode("")));
		
		// Reuses the log area to show the install directory on the first line, then one line per
		// system property. The lines follow the order of the Properties enumeration and are not
		// sorted.
		Properties props = System.getProperties();
		Enumeration<Object> names = props.keys();
		StringBuffer sb = new StringBuffer();

		// First line holds the data directory
		sb.append( StringDecoder.decode("")).append( DataDirectory.getInstance().getInstallDir()).append( FileUtil.LINE_SEPARATOR);
		
		// Iterate and add the properties
		for( ;names.hasMoreElements();){
			String key = names.nextElement().toString();
			String val = props.getProperty(key);
			sb.append(key).append( StringDecoder.decode("")).append(val).append( FileUtil.LINE_SEPARATOR);
		}

		// Set to the display area
		logArea.setText( sb.toString());
	}

	@Override
	public List<Integer> getUnMatchingBlockList() {
		return unMatchingBlockList;
	}

	@Override
	public boolean askAQuestion(String question) {
		
		boolean response = Dialogs.confirm( closeButton.getScene().getWindow(), question);
		return response;
		
	}

	@Override
	public void updateStatus(String x) {
		setStatusText(x);
	}

	@Override
	public void backupCompleted(int status, long size, int fileCount, int errorCount, String message, boolean aborted) {
	}

	/**
	 * Build the final report that is displayed by the dialog once backup is done
	 */
	@Override
	public void buildResults() {
		StringBuffer buffer = new StringBuffer();
		// Report lines end with a literal CRLF, while showSystemInfo uses FileUtil.LINE_SEPARATOR.
		String CRLF = "\r\n";
		
		buffer.append( StringDecoder.decode("")).append(sourceFile.getName()).append(CRLF);
		buffer.append( StringDecoder.decode("")).append( FileUtil.formatSize(sizeOnClient)).append( StringDecoder.decode("")).append(FileUtil.formatNumber(sizeOnClient)).append( StringDecoder.decode("")).append(CRLF);
		buffer.append( StringDecoder.decode("")).append( FileUtil.formatSize(sizeOnServer)).append( StringDecoder.decode("")).append(FileUtil.formatNumber(sizeOnServer)).append( StringDecoder.decode("")).append(CRLF);
		// Durations are raw milliseconds set by milestoneAchived. With start 1000, scan 4000 and
		// end 9000, this line prints 3000 and the next prints 5000. A milestone that never arrives
		// leaves its field at 0.
		buffer.append( StringDecoder.decode("")).append(scanTime - startTime).append( StringDecoder.decode("")).append(CRLF);
		buffer.append( StringDecoder.decode("")).append(endTime - scanTime).append( StringDecoder.decode("")).append(CRLF);
		buffer.append( StringDecoder.decode("")).append( FileUtil.formatDate(lmdOnClient)).append(CRLF);
		buffer.append( StringDecoder.decode("")).append( FileUtil.formatDate(lmdOnServer)).append(CRLF);
		buffer.append( StringDecoder.decode("")).append(totalBlocks).append(CRLF);
		buffer.append( StringDecoder.decode("")).append( blockSize).append( StringDecoder.decode("")).append(CRLF);
		// Matching blocks are total minus unmatched, so 10 total blocks with 3 unmatched entries
		// prints 7.
		buffer.append( StringDecoder.decode("")).append(totalBlocks - unMatchingBlockList.size()).append(CRLF);
		buffer.append( StringDecoder.decode("")).append( unMatchingBlockList.size()).append(CRLF);
		buffer.append( StringDecoder.decode("")).append(FileUtil.formatSize(deltaSize)).append(StringDecoder.decode("")).append(CRLF);

		// If there are unmatching blocks, add their numbers as well
		if ( unMatchingBlockList.size() > 0 ) {
			buffer.append(CRLF).append( StringDecoder.decode("")); // Make the numbers appear on a new line

			// No separator before the first number
			for ( int j=0; j<unMatchingBlockList.size(); j++) {
				if ( j == 0)
					buffer.append( unMatchingBlockList.get(j));
				else
					buffer.append( StringDecoder.decode("")).append(unMatchingBlockList.get(j));
			}

			buffer.append( StringDecoder.decode(""));
		}

		setLogText(buffer.toString());
		
		// Resets the status label to a single space once the report is in place.
		setStatusText(" ");
	}

	@Override
	public void updatePercentComplete(int x) {
	}

	@Override
	public void setLMDOnClient(long x) {
		this.lmdOnClient = x;
	}

	@Override
	public void setTotalBlocks(int x) {
		this.totalBlocks = x;
	}

	@Override
	public void setBlockSize(int x) {
		this.blockSize = x;
	}

	@Override
	public void setDeltaSize(long x) {
		this.deltaSize = x;
	}

	@Override
	public void setSizeOnServer(long x) {
		this.sizeOnServer = x;
	}

	@Override
	public void setSizeOnClient(long x) {
		this.sizeOnClient = x;
	}

	@Override
	public void setLMDOnServer(long x) {
		this.lmdOnServer = x;
	}

	@Override
	public int getPreferredHostIndex() {
		// This and the two abort checks return fixed answers: host index 0, and never aborted.
		return 0;
	}

	@Override
	public boolean isBackupAborted() {
		return false;
	}

	@Override
	public void milestoneAchived(int x) {
		// Milestone 0 stamps the start, 1 the end of scanning and 2 the end of the run; any other
		// value is ignored.
		switch (x) {
		case 0:
			startTime = System.currentTimeMillis();
			break;
		case 1:
			scanTime = System.currentTimeMillis();
			break;
		case 2:
			endTime = System.currentTimeMillis();
			break;
		}
	}

	@Override
	public boolean isRestoreAborted() {
		return false;
	}

	@Override
	public void displayInfoMessage(String text) {
		setLogText( text);
	}

	@Override
	public void displayStatus(String text) {
		updateStatus( text);		
	}

	@Override
	public void displayError(String text) {
		// Errors replace the whole log text, just as info messages do, rather than being appended.
		setLogText( text);
	}

	@Override
	public void decrementThreadCount() {
		
	}

	@Override
	public void incrementThreadCount() {
		
	}

	@Override
	public void updateCurrentlyRunningBackupIndex( int x) {
	}

	@Override
	public void fileProcessed(String title, int count, long size) {
		
	}

	@Override
	public void setLogFile(File logFile) {
		
	}

	@Override
	public void restoreCompleted( int status, int fileCount, long size, File target) {
		
	}

}
