/*
 * Modal popup that reports one upload's progress and lets the user abort it. The constructor lays
 * captions and value labels out in a grid, and callers then push text through the setters while
 * the upload runs. setFileSizeText counts size reports that equal a fixed marker and hides the
 * window on the fifth one. setRunning clears that count. hide() marks the upload as not running
 * and shows any pending error message through the UploadAbortHandler exactly once.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PopupPanel;

import unnamed.StringDecoder;

/**
 * The abort button and error reporting both go through the UploadAbortHandler given to the
 * constructor.
 */
public class FileUploadStatusWindow extends PopupPanel {
	// Class members
	private Label fileNameLabel, fileSizeLabel, transferredLabel, percentCompleteLabel, progressTextLabel, progressDetailLabel, statusDetailLabel;
	/**
	 * Its width, not a stored number, shows the progress; setPercentCompleteText resizes it.
	 */
	private Image progressBar;
	/**
	 * Only setRunning sets this to true, while hide() always sets it back to false.
	 */
	private boolean running;
	private Button abortButton;
	private String errorMsg; // This is used to show any error messages
	private UploadAbortHandler abortHandler = null;
	/**
	 * Raised only by setFileSizeText and cleared only by setRunning and the constructor.
	 */
	private int invalidCount;

	// Setters and Getters
	public void setRunning(boolean value) {
		this.invalidCount = 0; // Reset the count of invalid size reports; reaching the maximum hides this window
		// Puts back the button's normal text, since the abort click replaces it.
		this.abortButton.setText(StringDecoder.decode("")); //$NON-NLS-1$
		this.running = value;
	}

	public boolean isRunning() {
		return running;
	}

	public int getTotalInvalids() {
		return invalidCount;
	}

	public void setFileNameText(String text) {
		fileNameLabel.setText(text);
	}

	/**
	 * Each text argument that is null, empty or only whitespace clears its label, so stale text
	 * from an earlier report never stays on screen.
	 */
	public void setPercentCompleteText(String text, int percent, String progressText, String detailText, String statusDetailText) {

		// The bar is twice percent pixels wide and 12 high: 0 gives 0, 37 gives 74 and 100 gives
		// 200. The value is used as given.
		progressBar.setPixelSize(percent * 2, 12);

		if (progressText != null && progressText.trim().length() != 0) {
			progressTextLabel.setText(progressText);
		} else {
			progressTextLabel.setText(""); //$NON-NLS-1$
		}
		if (detailText != null && detailText.trim().length() != 0) {
			progressDetailLabel.setText(detailText);
		} else {
			progressDetailLabel.setText(""); //$NON-NLS-1$
		}

		if (statusDetailText != null && statusDetailText.trim().length() != 0) {
			statusDetailLabel.setText(statusDetailText);
		} else {
			statusDetailLabel.setText(""); //$NON-NLS-1$
		}

		// The text argument is always shown, even when empty, unlike the three optional texts
		// above.
		percentCompleteLabel.setText(text);
	}

	public void setFileSizeText(String text) {
		fileSizeLabel.setText(text);

		// The marker is compared without regard to case, and a null text is never counted.
		if (text != null && text.equalsIgnoreCase(StringDecoder.decode(""))) //$NON-NLS-1$
			invalidCount++;

		// The count is not reset here, so once it reaches 5 every later size report hides the
		// window again until setRunning is called.
		if (invalidCount >= 5)
			hide();

	}

	/** Method allows you to show an alert with this message before hiding this window */
	public void setErrorMsg(String value) {
		// Nothing is shown now; the message waits for the next hide(), which also runs when the
		// invalid-size limit is reached.
		errorMsg = value;
	}

	public void setTransferredText(String text) {
		transferredLabel.setText(text);
	}

	/** Hide this Popup Panel */
	@Override
	public void hide() {
		// The popup is hidden and marked as not running before the message is shown, so the alert
		// does not appear over the upload window.
		super.hide();
		running = false;

		if (errorMsg != null && errorMsg.length() > 0) {
			abortHandler.showMessage(StringDecoder.decode(""), errorMsg);
		}
		// Clearing it makes a repeated hide() show the same message only once.
		errorMsg = null; // if it was set, reset it.
	}

	/** Returns the current error message that might be pending to be reported to the user */
	public String getErrorMsg() {
		return errorMsg;
	}

	// Constructor
	public FileUploadStatusWindow(UploadAbortHandler handler) {
		super();
		invalidCount = 0;

		// Instantiate all the components
		fileNameLabel = new Label(StringDecoder.decode("")); //$NON-NLS-1$
		fileSizeLabel = new Label();
		transferredLabel = new Label();
		percentCompleteLabel = new Label();
		progressTextLabel = new Label();
		progressDetailLabel = new Label();
		statusDetailLabel = new Label();
		progressBar = new Image(StringDecoder.decode("")); //$NON-NLS-1$
		running = false;
		abortButton = new Button(StringDecoder.decode("")); //$NON-NLS-1$
		errorMsg = null;

		abortHandler = handler;	// To allow for aborting during upload process

		addStyleName(StringDecoder.decode("")); //$NON-NLS-1$
		progressBar.addStyleName(StringDecoder.decode("")); //$NON-NLS-1$

		// With auto-hide off and the popup modal, clicks outside it neither close it nor reach the
		// page behind it.
		setAutoHideEnabled(false);
		setModal(true);

		Label fileNameCaption = new Label(StringDecoder.decode("")); //$NON-NLS-1$
		Label fileSizeCaption = new Label(StringDecoder.decode("")); //$NON-NLS-1$
		Label transCaption = new Label(StringDecoder.decode("")); //$NON-NLS-1$
		Label progTextCaption = new Label(StringDecoder.decode("")); //$NON-NLS-1$
		Label progDetailCaption = new Label(StringDecoder.decode("")); //$NON-NLS-1$
		Label statusDetailCaption = new Label(StringDecoder.decode("")); //$NON-NLS-1$
		Label percCompleteCaption = new Label(StringDecoder.decode("")); //$NON-NLS-1$

		fileNameCaption.addStyleName(StringDecoder.decode("")); //$NON-NLS-1$
		fileSizeCaption.addStyleName(StringDecoder.decode("")); //$NON-NLS-1$
		transCaption.addStyleName(StringDecoder.decode("")); //$NON-NLS-1$
		percCompleteCaption.addStyleName(StringDecoder.decode("")); //$NON-NLS-1$
		progTextCaption.addStyleName(StringDecoder.decode("")); //$NON-NLS-1$
		progDetailCaption.addStyleName(StringDecoder.decode("")); //$NON-NLS-1$
		statusDetailCaption.addStyleName(StringDecoder.decode("")); //$NON-NLS-1$

		// The grid has 9 rows and 3 columns. Column 0 holds only the image in row 0, column 1
		// holds the captions in rows 0 to 6, and column 2 holds the values, with the bar in row 7
		// and the button in row 8.
		final Grid g = new Grid(9, 3);
		g.setWidget(0, 0, new Image(StringDecoder.decode(""))); //$NON-NLS-1$
		g.setWidget(0, 1, fileNameCaption);
		g.setWidget(1, 1, fileSizeCaption);
		g.setWidget(2, 1, transCaption);
		g.setWidget(3, 1, progTextCaption);
		g.setWidget(4, 1, progDetailCaption);
		g.setWidget(5, 1, statusDetailCaption);
		g.setWidget(6, 1, percCompleteCaption);
		g.setWidget(0, 2, fileNameLabel);
		g.setWidget(1, 2, fileSizeLabel);
		g.setWidget(2, 2, transferredLabel);
		g.setWidget(3, 2, progressTextLabel);
		g.setWidget(4, 2, progressDetailLabel);
		g.setWidget(5, 2, statusDetailLabel);
		g.setWidget(6, 2, percentCompleteLabel);
		g.setWidget(7, 2, progressBar);
		g.setWidget(8, 2, abortButton);

		percentCompleteLabel.setWidth(StringDecoder.decode("")); //$NON-NLS-1$

		this.setWidget(g);

		abortButton.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
				// Abort is ignored until a file name is shown. The name text is what the handler
				// gets to say which upload to stop.
				if (fileNameLabel != null && fileNameLabel.getText().length() > 0) {
					// The button text changes before the call; setRunning restores it for the next
					// upload.
					abortButton.setText(StringDecoder.decode("")); //$NON-NLS-1$
					abortHandler.abortUploads(fileNameLabel.getText());
				}
			}
		});

		abortButton.setStyleName(StringDecoder.decode("")); //$NON-NLS-1$
	}
}
