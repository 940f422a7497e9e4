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
 * A modal PopupPanel that shows the progress of an upload and lets the user
 * abort it.
 */

public class FileUploadStatusWindow extends PopupPanel {

	/** The handler for aborting uploads */
	private UploadAbortHandler abortHandler = null;

	/** Label showing the progress text */
	private Label progressText;

	/** Image showing % completed so far */
	private Image progressBar;

	/** Label showing the completion text */
	private Label percentText;

	/** 
	 * Number of times the file size was set to the invalid value. Once it 
	 * reaches 5, this window is hidden
	 */
	private int invalidCount = 0;

	/** Label showing the name of the file */
	private Label fileNameLabel = new Label (StringDecoder.decode(""));

	/** Label showing file size */
	private Label fileSizeLabel = new Label ();

	/** Label showing estimated time left */
	private Label timeText;

	/** Label showing speed of upload */
	private Label speedText;

	/** Number of bytes transferred so far */
	private Label transferredLabel = new Label ();

	/** Flag indicating whether this animation is running */
	private boolean running;

	/** Button that aborts the upload */ 
	private Button abortButton;


	/** Show the name of the file being uploaded */
	public void setFileNameText (String s) {
		this.fileNameLabel.setText (s);
	}

	/** 
	 * Calls super.hide() to hide this popup panel and resets the local 
	 * variable 'running'
	 */
	@Override
	public void hide () {
		super.hide();
		running = false;
	}

	/**
	 * Show the size of the file being uploaded
	 * <p>Each time the invalid value is set, a counter is increased; once it 
	 * reaches 5, this window is hidden.
	 */
	public void setFileSizeText (String s) {
		this.fileSizeLabel.setText (s);
		if (s != null && s.equalsIgnoreCase(StringDecoder.decode("")))
			invalidCount ++;

		if (invalidCount >= 5)
			this.hide();
	}

	/** Flag indicating whether the animation is running */
	public void setRunning (boolean b) {
		invalidCount = 0;
		this.abortButton.setText("");
		this.running = b;
	}

	/** Show the number of bytes transferred so far */
	public void setTransferredText (String s) {
		this.transferredLabel.setText (s);
	}

	/**
	 * Constructor parameter is used to define an instance that would be called 
	 * to abort one or more uploads
	 
	 * @param abortHandler
	 */
	public FileUploadStatusWindow(UploadAbortHandler abortHandler) {
		this.progressText = new Label ();
		this.percentText = new Label ();
		this.speedText = new Label ();
		this.timeText = new Label ();
		this.progressBar = new Image (StringDecoder.decode(""));
		this.running = false;
		this.abortButton = new Button ("");
		this.abortHandler = abortHandler;
		this.addStyleName (StringDecoder.decode(""));
		this.progressBar.addStyleName (StringDecoder.decode(""));
		this.setAutoHideEnabled(false);
		this.setModal(true);

		// Labels that we'll use
		Label progressNameLabel = new Label (StringDecoder.decode("")); 
		Label fileSizeNameLabel = new Label (StringDecoder.decode(""));
		Label transferredNameLabel = new Label (StringDecoder.decode(""));
		Label estimatedNameLabel = new Label (StringDecoder.decode(""));
		Label speedNameLabel = new Label (StringDecoder.decode(""));
		Label timeNameLabel = new Label (StringDecoder.decode(""));
		Label statusNameLabel = new Label (StringDecoder.decode(""));

		progressNameLabel.addStyleName(StringDecoder.decode(""));
		fileSizeNameLabel.addStyleName(StringDecoder.decode(""));
		transferredNameLabel.addStyleName(StringDecoder.decode(""));
		statusNameLabel.addStyleName(StringDecoder.decode(""));
		estimatedNameLabel.addStyleName(StringDecoder.decode(""));
		speedNameLabel.addStyleName(StringDecoder.decode(""));
		timeNameLabel.addStyleName(StringDecoder.decode(""));

		Grid grid = new Grid (9, 3);
		grid.setWidget (0, 0, new Image (StringDecoder.decode("")));
		grid.setWidget (0, 1, progressNameLabel);
		grid.setWidget (1, 1, fileSizeNameLabel);
		grid.setWidget (2, 1, transferredNameLabel);
		grid.setWidget (3, 1, estimatedNameLabel);
		grid.setWidget (4, 1, speedNameLabel);
		grid.setWidget (5, 1, timeNameLabel);
		grid.setWidget (6, 1, statusNameLabel);
		grid.setWidget (0, 2, this.fileNameLabel);
		grid.setWidget (1, 2, this.fileSizeLabel);
		grid.setWidget (2, 2, this.transferredLabel);
		grid.setWidget (3, 2, this.percentText);
		grid.setWidget (4, 2, this.speedText);
		grid.setWidget (5, 2, this.timeText);
		grid.setWidget (6, 2, this.progressText);
		grid.setWidget (7, 2, this.progressBar);
		grid.setWidget (8, 2, this.abortButton);
		this.progressText.setWidth(StringDecoder.decode(""));

		this.setWidget(grid);
		this.abortButton.addClickHandler (new ClickHandler() {
			public void onClick(ClickEvent event) {
				if (fileNameLabel != null && fileNameLabel.getText().length() > 0) {
					abortButton.setText(StringDecoder.decode(""));
					FileUploadStatusWindow.this.abortHandler.abortUploads (fileNameLabel.getText());
				}
			}
		});
		this.abortButton.setStyleName (StringDecoder.decode(""));
	}

	/** 
	 * Return the number of times this component got invalid information to 
	 * display
	 */
	public int getTotalInvalids () {
		return this.invalidCount;
	}

	/** 
	 * Returns true if the animation is running, false otherwise
	 */
	public boolean isRunning () {
		return running;
	}

	/** 
	 * Show current progress of upload as text and a bar whose width is
	 * twice the given width factor.
	 */
	public void setPercentCompleteText (String fileName, int widthFactor, 
			String completeText, String speed, String time) {

		// Bar
		this.progressBar.setPixelSize(widthFactor*2, 12);

		// Text inside progress panel
		this.percentText.setText(completeText != null && completeText.trim().length() != 0 ? completeText : "");
		this.speedText.setText(speed != null && speed.trim().length() != 0 ? speed : "");
		this.timeText.setText(time != null && time.trim().length() != 0 ? time : "");
		this.progressText.setText(fileName);
	}
}
