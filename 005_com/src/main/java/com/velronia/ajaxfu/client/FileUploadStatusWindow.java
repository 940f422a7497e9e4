/*
 * Shows a modal popup that tracks one upload. Callers pass progress text and percentages through
 * the UploadStatusDisplay setters, which write them into labels laid out in a grid and resize a
 * progress-bar image. setRunning raises a running flag and hide drops it. setFileSizeText counts
 * responses that match a fixed marker and closes the popup once five have been seen since the last
 * setRunning. The abort button passes the shown file name to the handler given to the constructor.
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
 * Popup that shows progress of the file being uploaded.
 * 
 */
public class FileUploadStatusWindow extends PopupPanel implements UploadStatusDisplay {
	private Label timeRemainingLabel;
	private Button abortButton;
	private Label fileNameLabel;
	/**
	 * Counts file-size responses matching the marker since the last setRunning call; only
	 * setRunning resets it, hide does not.
	 */
	private int totalInvalids = 0;
	private Label speedLabel;
	private Label fileSizeLabel;
	private UploadAbortHandler abortHandler = null;
	private Label percentLabel;
	private Label timeElapsedLabel;
	private Label transferredLabel; 

	/**
	 * Set by setRunning and cleared by hide, so isRunning turns false whenever the popup closes,
	 * including at the invalid-response limit.
	 */
	private boolean running = false;
	/**
	 * The progress image.
	 */
	private Image progressImage;

	@Override
	public void setPercentCompleteText(String completeString, int percentage, String responseText, String responseText2, String speed) {

		 // The bar is two pixels wide per percent at a fixed height of 12, so 50 gives 100 px and
		 // 100 gives 200 px; nothing here clamps values above 100.
		 progressImage.setPixelSize(percentage * 2, 12);
		// A null or whitespace-only value blanks the label instead of keeping the earlier text;
		// the remaining-time and speed labels below follow the same rule.
		if (responseText == null || responseText.trim().length() == 0){
			timeElapsedLabel.setText("");
		} else {
			timeElapsedLabel.setText(responseText);
		}
		if (responseText2 == null || responseText2.trim().length() == 0){
			timeRemainingLabel.setText("");
		} else {
			timeRemainingLabel.setText(responseText2);
		}
		if (speed == null || speed.trim().length() == 0){
			speedLabel.setText("");
		} else {
			speedLabel.setText(speed);
		}

		percentLabel.setText(completeString);
	}

	@Override
	public void hide() {
		super.hide();
		running = false;
	}

	@Override
	public boolean isRunning() {
		return running;
	}

	@Override
	public void setRunning(boolean running) {
		// Each start or stop of a run resets the invalid count and restores the abort button
		// caption, which the click handler changes when an abort is sent.
		this.totalInvalids = 0;
		this.abortButton.setText(StringDecoder.decode(""));

		this.running = running;
	}

	@Override
	public int getTotalInvalids(){
		return totalInvalids;
	}

	@Override
	public void setFileNameText(String msg) {
		fileNameLabel.setText(msg);
	}

	@Override
	public void setTransferredText(String msg) {
		transferredLabel.setText(msg);
	}

	@Override
	public void setFileSizeText(String serverResponseMessage) {
		fileSizeLabel.setText(serverResponseMessage);
		// The label is updated first, then the message is compared with the marker ignoring case;
		// a null message never counts.
		if (serverResponseMessage != null && serverResponseMessage.equalsIgnoreCase(StringDecoder.decode(""))){
			this.totalInvalids++;
		}
		// Close the popup after too many invalid responses
		if (this.totalInvalids >= 5) {
			hide();
		}
	}
	
	/**
	 * Constructor.
	 * 
	 * @param abortHandler
	 *            Handler notified when the user aborts the upload.
	 */
	public FileUploadStatusWindow(final UploadAbortHandler abortHandler) {
		fileNameLabel = new Label(StringDecoder.decode(""));
		fileSizeLabel = new Label();
		transferredLabel = new Label();
		percentLabel = new Label();
		timeElapsedLabel = new Label();
		timeRemainingLabel = new Label();
		speedLabel = new Label();
		progressImage = new Image(StringDecoder.decode(""));
		abortButton = new Button(StringDecoder.decode(""));
		// Kept in a field so the anonymous click handler can reach it through
		// FileUploadStatusWindow.this.
		this.abortHandler = abortHandler;

		addStyleName(StringDecoder.decode(""));
		progressImage.addStyleName(StringDecoder.decode(""));
		
		// Don't allow auto-close
		setAutoHideEnabled(false);

		// Modal dialog
		setModal(true);

		// Caption labels shown in the grid's middle column
		Label estimateLabel = new Label(StringDecoder.decode(""));
		Label transferredLbl = new Label(StringDecoder.decode(""));
		Label sizeLabel = new Label(StringDecoder.decode(""));
		Label fileNameLbl = new Label(StringDecoder.decode(""));
		Label progressLabel = new Label(StringDecoder.decode(""));
		Label timeElapseLabel = new Label(StringDecoder.decode(""));
		Label timeRemaining = new Label(StringDecoder.decode(""));
		


			estimateLabel.addStyleName(StringDecoder.decode(""));
			transferredLbl.addStyleName(StringDecoder.decode(""));
			sizeLabel.addStyleName(StringDecoder.decode(""));
			timeRemaining.addStyleName(StringDecoder.decode(""));
			fileNameLbl.addStyleName(StringDecoder.decode(""));
			progressLabel.addStyleName(StringDecoder.decode(""));
			timeElapseLabel.addStyleName(StringDecoder.decode(""));

		
		// Captions in the middle column, values in the right column
		Grid grid = new Grid(9, 3);
		// The grid has nine rows and three columns: column 0 holds only an image in row 0,
		// captions fill column 1 in rows 0 to 6, and values fill column 2 in rows 0 to 8, with the
		// progress bar in row 7 and the abort button in row 8.
		grid.setWidget(0, 0, new Image(StringDecoder.decode("")));
		grid.setWidget(0, 1, estimateLabel);
		grid.setWidget(1, 1, transferredLbl);
		grid.setWidget(2, 1, sizeLabel);
		grid.setWidget(3, 1, fileNameLbl);
		grid.setWidget(4, 1, progressLabel);
		grid.setWidget(5, 1, timeElapseLabel);
		grid.setWidget(6, 1, timeRemaining);
		grid.setWidget(0, 2, fileNameLabel);
		grid.setWidget(1, 2, fileSizeLabel);
		grid.setWidget(2, 2, transferredLabel);
		grid.setWidget(3, 2, timeElapsedLabel );
		grid.setWidget(4, 2, timeRemainingLabel );
		grid.setWidget(5, 2, speedLabel );
		grid.setWidget(7, 2, progressImage);
		grid.setWidget(6, 2, percentLabel );				
		grid.setWidget(8, 2, abortButton);
		
		
		percentLabel.setWidth(StringDecoder.decode(""));
		setWidget(grid);

		// Abort the current upload when the button is clicked
		abortButton.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
				// Clicks are ignored while no file name is shown; otherwise the caption changes
				// before the handler receives the name.
				if (fileNameLabel != null && fileNameLabel.getText().length() > 0) {
					abortButton.setText(StringDecoder.decode(""));
					FileUploadStatusWindow.this.abortHandler.abortUploads(fileNameLabel.getText());
				}
			}
		});
		abortButton.setStyleName(StringDecoder.decode(""));


	}
}
