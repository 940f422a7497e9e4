/*
 * Shows the progress of one file upload in a modal popup. Labels, a progress bar image and an
 * abort button sit in a grid. The caller pushes each update through the setters: name, size,
 * transferred amount, and percent with its timing values. Pressing abort passes the displayed file
 * name to the UploadAbortHandler given at construction. Two fields are shared state: setRunning
 * resets the totalInvalids counter, setFileSizeText raises it and hides the window once it reaches
 * five, and hide clears the running flag.
 */
package com.velronia.ajaxfu.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PopupPanel;

import unnamed.StringDecoder;

/**
 * Status of a file that's being uploaded
 *
 */
public class FileUploadStatusWindow extends PopupPanel {

    private Label fileNameLabel = new Label(StringDecoder.decode(""));
    private Label fileSizeLabel = new Label();
    private Label transferredLabel = new Label();
    private Label percentCompleteLabel = new Label();
    private Label elapsedTimeLabel = new Label();
    private Label remainingTimeLabel = new Label();
    private Label speedLabel = new Label();
    
    private Button abortButton = new Button(StringDecoder.decode(""));
    private Image progressImage = new Image(StringDecoder.decode(""));
    /**
     * Receives the abort request; assigned once in the constructor and never replaced.
     */
    private UploadAbortHandler abortHandler = null;
    
    /**
     * Counts setFileSizeText calls whose value matched the decoded marker since the last
     * setRunning; at five the window hides itself.
     */
    private int totalInvalids = 0;
    /**
     * Read through isRunning; setRunning sets it and every hide clears it.
     */
    private boolean running = false;
    
    public FileUploadStatusWindow (final UploadAbortHandler fuah) {
	super();
	abortHandler = fuah;
	
	addStyleName (StringDecoder.decode(""));
	progressImage.addStyleName (StringDecoder.decode(""));

	// The popup stays up until hide is called, and being modal it keeps events from other widgets
	// while shown.
	setAutoHideEnabled(false);
	setModal(true);
	
	Label fileNameHeaderLabel = new Label(StringDecoder.decode(""));
	Label fileSizeHeaderLabel = new Label(StringDecoder.decode(""));
	Label transferredHeaderLabel = new Label(StringDecoder.decode(""));
	Label elapsedTimeHeaderLabel = new Label(StringDecoder.decode(""));
	Label remainingTimeHeaderLabel = new Label(StringDecoder.decode(""));
	Label speedHeaderLabel = new Label(StringDecoder.decode(""));
	Label percentCompleteHeaderLabel = new Label(StringDecoder.decode(""));
	
	fileNameHeaderLabel.addStyleName(StringDecoder.decode(""));
	fileSizeHeaderLabel.addStyleName(StringDecoder.decode(""));
	transferredHeaderLabel.addStyleName(StringDecoder.decode(""));
	percentCompleteHeaderLabel.addStyleName(StringDecoder.decode(""));
	elapsedTimeHeaderLabel.addStyleName(StringDecoder.decode(""));
	remainingTimeHeaderLabel.addStyleName(StringDecoder.decode(""));
	speedHeaderLabel.addStyleName(StringDecoder.decode(""));
	
	
	// Nine rows by three columns: column 0 holds one image at row 0, column 1 holds header labels
	// for rows 0 to 6, and column 2 holds the matching values, with the progress bar at row 7 and
	// the abort button at row 8.
	Grid grid = new Grid (9, 3);
	
	grid.setWidget(0,0, new Image(StringDecoder.decode("")));
	grid.setWidget(0,1, fileNameHeaderLabel);
	grid.setWidget(1,1, fileSizeHeaderLabel);
	grid.setWidget(2,1, transferredHeaderLabel);
	grid.setWidget(3,1, elapsedTimeHeaderLabel);
	grid.setWidget(4,1, remainingTimeHeaderLabel);
	grid.setWidget(5,1, speedHeaderLabel);
	grid.setWidget(6,1, percentCompleteHeaderLabel);
	
	grid.setWidget(0,2, fileNameLabel);
	grid.setWidget(1,2, fileSizeLabel);
	grid.setWidget(2,2, transferredLabel);
	grid.setWidget(3,2, elapsedTimeLabel);
	grid.setWidget(4,2, remainingTimeLabel);
	grid.setWidget(5,2, speedLabel);
	grid.setWidget(6,2, percentCompleteLabel);
	grid.setWidget(7,2, progressImage);
	grid.setWidget(8,2, abortButton);
	
	percentCompleteLabel.setWidth (StringDecoder.decode(""));
	setWidget (grid);
	
	
	abortButton.addClickHandler(new ClickHandler() {
	    public void onClick (ClickEvent clickEvent) {
		// A click with an empty file name does nothing; otherwise the button text changes first
		// and keeps that text until setRunning resets it.
		if (fileNameLabel != null && fileNameLabel.getText().length() > 0) {			
		    abortButton.setText(StringDecoder.decode(""));
		    abortHandler.abortUploads (fileNameLabel.getText());
		}
	    }
	    
	});
	abortButton.setStyleName(StringDecoder.decode(""));
	
    }

    public void setPercentCompleteText (String complete, int totalWidth, String elapsedTime, String remainingTime, String speed) {
	// The bar is twice totalWidth pixels wide and always 12 pixels high, so totalWidth 40 gives an
	// 80 by 12 bar.
	progressImage.setPixelSize(totalWidth * 2, 12);
	
	// Null or whitespace-only values clear the label instead of leaving blanks; remaining time and
	// speed follow the same rule below.
	if (elapsedTime == null || elapsedTime.trim().length() == 0) {
	    elapsedTimeLabel.setText("");
	}
	else {
	    elapsedTimeLabel.setText (elapsedTime);	    
	}
	
	if (remainingTime == null || remainingTime.trim().length() == 0) { 
	    remainingTimeLabel.setText("");
	}
	else {
	    remainingTimeLabel.setText (remainingTime);	    
	}

	
	if (speed == null || speed.trim().length() == 0) { 
	    speedLabel.setText("");
	}
	else {
	    speedLabel.setText (speed);	    
	}

	
	
	// Unlike the three timing values, complete is passed to the label unchanged.
	percentCompleteLabel.setText (complete);
    }
    
    public void setFileSizeText (String fileSize) {
	fileSizeLabel.setText (fileSize);	
	// The match ignores case, and the count keeps growing across calls until setRunning resets it.
	if (fileSize != null && fileSize.equalsIgnoreCase(StringDecoder.decode(""))) {
	    totalInvalids++;
	}

	// Once the count has reached five, every later call hides the window, whether or not its value
	// matches, because only setRunning lowers the counter.
	if (totalInvalids >= 5) {
	    hide();
	}	
    }

    
    public void setTransferredText (String text) {
	transferredLabel.setText (text);
    }
    
    public boolean isRunning() {
	return running;
    }
    
    public int getTotalInvalids() {
	return totalInvalids;
    }
    
    /**
     * Starting or stopping a run clears the invalid count and restores the button text, so a new
     * upload starts from a fresh state.
     */
    public void setRunning(boolean runningStatus) {
	totalInvalids = 0;
	abortButton.setText(StringDecoder.decode(""));
	running = runningStatus;
    }
    
    public void setFileNameText (String name) {
	fileNameLabel.setText (name);
    }

    @Override
    public void hide() {
	// Clearing running here also covers the self-hide triggered from setFileSizeText.
	super.hide();
	running = false;
    }
}
