package com.velronia.syncrify.client.fx;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;
import com.velronia.syncrify.client.BackupListener;
import com.velronia.syncrify.client.BackupListener2;
import com.velronia.syncrify.client.BackupProfile;
import com.velronia.syncrify.client.Messages;
import com.velronia.syncrify.client.BackupRunner;
import com.velronia.syncrify.client.DataDirManager;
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
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;

import unnamed.StringDecoder;

public class BackupProgressController implements Initializable, BackupListener2, BackupListener {
	
  @FXML private Label statusLabel;
  @FXML private Label infoLabel;
  @FXML private TextArea logArea;
  @FXML private javafx.scene.control.Button closeButton;
  @FXML private javafx.scene.control.Button copyButton; // Copy log to clipboard button

  
  private File backupFile;
  
  private long backupStartTime; // Long storing the start time of the backup.
  private long scanEndTime;    // Long storing when the backup source has been scanned.
  private long backupEndTime;   // Long capturing when the backup was finished.

  private long lmdOnClient = 0;
  private long lmdOnServer = 0;
  private long sizeOnClient = 0;
  private long sizeOnServer = 0;
  private int  blockSize = -1;
  private long totalBlocks = 0;
  private List<Integer> unMatchingBlockList = new ArrayList<Integer>(100); // List of unmatching block IDs
  private long deltaSize = -1;


  @FXML
  private void closeWindow(ActionEvent event) {
  	Stage stage = (Stage) closeButton.getScene().getWindow();
  	stage.close();
  }
  
  @FXML
  private void copyLog(final ActionEvent e) {
  	logArea.selectAll();
  	logArea.copy();
  }
  

  /**
   * Set the text of the log area
   * @param txt Text to display
   */
  private void setLogText(final String txt) {
  	Runnable  updateLogAreaRunnable = new Runnable() {
    	@Override
    	public void run() {
    		logArea.setText(txt);
    	}
    };
    
    if (Platform.isFxApplicationThread()) {
    	updateLogAreaRunnable.run();
    } else {
    	Platform.runLater(updateLogAreaRunnable);
    }
  }
  
  
  /**
   * Update the status text
   * @param newStatus  String to display as status
   */
  private void setStatusText(final String newStatus) {
    Runnable  updateStatusRunnable = new Runnable() {
    	@Override
    	public void run() {
    		statusLabel.setText(newStatus);
    	}
    };
    
    if (Platform.isFxApplicationThread()) {
    	updateStatusRunnable.run();
    } else {
    	Platform.runLater(updateStatusRunnable);
    }
  }
  
  
	/**
	 * Set the default values of the members
	 */
	public BackupProgressController() {
    blockSize        = -1;
    
    lmdOnClient      =  0;
    lmdOnServer      =  0;
    
    sizeOnClient     =  0;
    sizeOnServer     =  0;
    totalBlocks      =  0;
    deltaSize        = -1;
  }

	
  @Override
  public void initialize(URL url, ResourceBundle rb) {
    closeButton.setText(Messages.getInstance().getString(StringDecoder.xorDecode("")));
    closeButton.setGraphic(Icons.loadImageView(""));
    logArea.setText(StringDecoder.xorDecode(""));
    statusLabel.setText("");
    logArea.setWrapText(true);
    
    copyButton.setText(Messages.getInstance().getString(StringDecoder.xorDecode("")));
    copyButton.setGraphic(Icons.loadImageView(""));
  }
  
  
  public void startBackup(final File backupSource, final File backupTarget, final BackupProfile profile, final String authToken) {
    infoLabel.setText(StringDecoder.xorDecode(""));
    backupFile = backupSource;
     
    Runnable backupRunnable = new Runnable() {
      @Override
      public void run() {
        runBackup(backupSource, backupTarget, profile, authToken);
      }
    };    
    Thread backupThread = new Thread(backupRunnable);
    backupThread.start();
 }
 

  /**
   * Called after a file has been processed.
   */
  @Override
  public void fileProcessed(String fileName, int delta, long bytesTransferred) {
    // Not used here
  }

  
  /**
   * Run the backup. This object receives the progress and the results.
   *    
   * @param sourceDir  Source directory to backup files from
   * @param targetDir  Target directory to backup files to
   * @param profile    Backup profile to use
   * @param token      Token passed on to the backup runner
   */
  protected void runBackup(final File sourceDir, final File targetDir, final BackupProfile profile, final String token) {

    BackupRunner runner = new BackupRunner(this);
    
    try {
      runner.runBackup(profile, sourceDir, targetDir, token, this, profile.getRunOptions());
    } catch (VelroniaException e) {
      LoggingFW.log(40000, this, e.getMessage());
      displayError(e.getMessage());
    }
  }

  
  /**
   * Check if the user has aborted the backup.
   * @return    boolean Return a true when the user has requested the sync to be aborted 
   */
  public boolean isBackupAborted() {
  	return false;
  }

  
  /**
   * Check if the user has aborted the restore.
   * @return    boolean Return a true when the user has requested the restore to be aborted 
   */
  public boolean isRestoreAborted() {
    return false;
  }

  
  /**
   * Display the message in the log area
   * @param _msg    String
   */
  public void displayInfoMessage( String _msg ) {
    setLogText(_msg);
  }
 
  
  /**
   * Display the error message in the log area
   */
  public void displayError( String _msg ) {
    setLogText(_msg);           
  }
  
  
  /**
   * Display the results from the sync after the back up is completed.
   */
  @Override
  public void buildResults() {
  	
    // Display results from the sync
    StringBuffer buffer = new StringBuffer();
    String newline = "\r\n";
    
    buffer.append(StringDecoder.xorDecode("")).append(backupFile.getName()).append(newline);
    
    buffer.append(StringDecoder.xorDecode("")).append(CommonUtil.formatSize(sizeOnClient)).append(StringDecoder.xorDecode(""))
    	  .append(CommonUtil.formatNumber(sizeOnClient)).append(StringDecoder.xorDecode("")).append(newline);
    
    buffer.append(StringDecoder.xorDecode("")).append(CommonUtil.formatSize(sizeOnServer)).append(StringDecoder.xorDecode(""))
    	  .append(CommonUtil.formatNumber(sizeOnServer)).append(StringDecoder.xorDecode("")).append(newline);
    
    buffer.append(StringDecoder.xorDecode("")).append(scanEndTime - backupStartTime).append(StringDecoder.xorDecode("")).append(newline);
    buffer.append(StringDecoder.xorDecode("")).append(backupEndTime - scanEndTime).append(StringDecoder.xorDecode("")).append(newline);
    
    buffer.append(StringDecoder.xorDecode("")).append(CommonUtil.formatDate( lmdOnClient)).append(newline);
    buffer.append(StringDecoder.xorDecode("")).append(CommonUtil.formatDate( lmdOnServer)).append(newline);
    
    buffer.append(StringDecoder.xorDecode("")).append(totalBlocks).append(newline);
    buffer.append(StringDecoder.xorDecode("")).append(blockSize).append(StringDecoder.xorDecode("")).append(newline);
    buffer.append(StringDecoder.xorDecode("")).append(totalBlocks - unMatchingBlockList.size()).append(newline);
    buffer.append(StringDecoder.xorDecode("")).append(unMatchingBlockList.size()).append(newline);
    
    buffer.append(StringDecoder.xorDecode("")).append(CommonUtil.formatSize(deltaSize)).append(StringDecoder.xorDecode("")).append(newline);
    if (unMatchingBlockList.size() > 0) {
    	buffer.append(newline).append(StringDecoder.xorDecode("")); // Start the delta block listing
    	for (int i = 0; i < unMatchingBlockList.size(); i++) {
    		if (i == 0) {
    			buffer.append(unMatchingBlockList.get(i));
    		} else {
    			buffer.append(StringDecoder.xorDecode("")).append(unMatchingBlockList.get(i));
    		}
    	}
    	buffer.append(StringDecoder.xorDecode("")); // End the delta block listing
    }

    // Display these stats in log text area
    setLogText(buffer.toString());
        
    // Clear the status on the status bar
    setStatusText(" ");
  }
  
  
  /**
   * Display the message in the status bar message 
   */
  public void displayStatus(String _str) {
    updateStatus(_str);    
  }
    

  /**
   * Display the status/feedback in the status bar
   */
  @Override
  public void updateStatus( String _status ) {
    setStatusText(_status);
  }

 
  public void showSystemProperties() {
    infoLabel.setText(Messages.getInstance().getString(StringDecoder.xorDecode("")));

    Properties p = System.getProperties();
    Enumeration<Object> e = p.keys();
    StringBuffer buf = new StringBuffer();
    buf.append(StringDecoder.xorDecode("")).append(DataDirManager.getInstance().getCacheDir()).append(CommonUtil.LINE_SEPARATOR);
    while (e.hasMoreElements()) {
      String key = e.nextElement().toString();
      String val = p.getProperty(key);
      buf.append(key).append(StringDecoder.xorDecode("")).append(val).append(CommonUtil.LINE_SEPARATOR);
    }
    
    logArea.setText(buf.toString());
  }

 
  /**
   * Completion callbacks, not used here
   */
	@Override public void backupCompleted(int fileMatches, long fileMatchBytes, int fileRenamed,  int threadCount, String logFilePath, boolean dialogIsInvisible) {}
	@Override public void restoreCompleted(int sent, int updatedCount, long bytesSent, File logFile) {}

	@Override public int getPreferredHostIndex() { return 0; }
	
	@Override public void incrementThreadCount() {}
	@Override	public void decrementThreadCount() {}

	@Override
	public boolean askAQuestion(String askStatement) {
		return Dialogs.confirm(closeButton.getScene().getWindow(), askStatement);
	}



	// =====================================================================================================
	//
	// Progress callbacks - record the time at which each milestone is reached
	//
	// =====================================================================================================

	@Override 
	public void milestoneAchived(int milestone) {
		if (milestone == 0) {
			backupStartTime = System.currentTimeMillis();
	  } else if (milestone == 1) {
	   	scanEndTime = System.currentTimeMillis();
	  } else if (milestone == 2) {
	   	backupEndTime = System.currentTimeMillis();
	  }
	}
	
	@Override public void setLogFile(File logFile) {}
	@Override public void updateCurrentlyRunningBackupIndex(int index) {}
	@Override public void updatePercentComplete(int percentCompleted) {}


	/**
	 * Statistics reported during the backup, shown by buildResults
	 */
	@Override public void setLMDOnClient(long _lmdOnClient)         { lmdOnClient  = _lmdOnClient;  }
	@Override public void setLMDOnServer(long _lmdOnServer)         { lmdOnServer  = _lmdOnServer; }

	@Override public void setSizeOnClient(long _sizeOnClient)       { sizeOnClient = _sizeOnClient;  }
	@Override public void setSizeOnServer(long _sizeOnServer)       { sizeOnServer = _sizeOnServer; }
	@Override public void setBlockSize(int _blockSize)              { blockSize    = _blockSize; }
	@Override public void setTotalBlocks(int _totalBlocks)          { totalBlocks  = _totalBlocks; }
	@Override public void setDeltaSize(long _deltaSize)             { deltaSize    = _deltaSize;    }
	@Override public List<Integer> getUnMatchingBlockList()         { return unMatchingBlockList; }

}
