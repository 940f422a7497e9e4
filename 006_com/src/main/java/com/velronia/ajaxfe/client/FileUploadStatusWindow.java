/*
 * Shows a modal progress popup for file uploads, in which a nine-row grid pairs caption labels
 * with value labels, a progress bar image and a cancel button. Callers push text in through the
 * setters, and setPercentCompleteText updates the bar and the timing labels together. setRunning
 * starts a run by clearing the invalid-size counter, and setFileSizeText closes the popup once
 * that counter reaches five. Closing through hide ends the run and passes any stored error message
 * to the abort handler, which also receives cancel requests from the button.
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

public class FileUploadStatusWindow extends PopupPanel {

	/**
	 * Counts setFileSizeText calls whose text matched the invalid marker, and only setRunning
	 * resets it.
	 */
	private int invalidCount = 0;
	private Label percentLabel;
	private Image progressBar;
	private Label fileSizeLabel;
	private Label extraLabel;
	private Label detailLabel;
	private Label elapsedLabel;
	private Label transferredLabel;
	/**
	 * Its text doubles as the cancel target, so the cancel button acts only while this label is
	 * non-empty.
	 */
	private Label fileNameLabel = new Label(StringDecoder.decode(""));
	private boolean running;
	private Button cancelButton;
	/**
	 * Receives cancel requests from the button and the error message shown by hide.
	 */
	private UploadAbortHandler abortHandler = null;
	private String errorMsg;  // This is for the main app to display the message
	
	public void setTransferredText(String msg) {
		transferredLabel.setText(msg);
	}
	
	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public int getTotalInvalids() {
		return invalidCount;
	}

	public void setFileNameText(String text) {
		fileNameLabel.setText(text);
	}

	/**
	 * Call this at the start of each run: it clears the invalid counter so matches from an earlier
	 * run cannot close the new one at once, and it resets the cancel button caption that a click
	 * changes.
	 */
	public void setRunning(boolean running) {
		invalidCount = 0;
		cancelButton.setText("");
		this.running = running;
	}

	/**
	 * Builds all widgets up front; auto-hide is off and the popup is modal, so clicks outside
	 * neither close it nor reach the page beneath.
	 */
	public FileUploadStatusWindow(UploadAbortHandler abortHandler) {
		fileSizeLabel = new Label();
		transferredLabel = new Label();
		percentLabel = new Label();
		elapsedLabel = new Label();
		 detailLabel = new Label();
		 extraLabel = new Label();
		progressBar = new Image(StringDecoder.decode(""));
		running = false;
		cancelButton = new Button("");
		errorMsg = null;
		this.abortHandler = abortHandler;
		this.addStyleName(StringDecoder.decode(""));
        progressBar.addStyleName(StringDecoder.decode(""));
		this.setAutoHideEnabled(false);
		this.setModal(true);

		Label l0 = new Label(StringDecoder.decode(""));
		Label l1 = new Label(StringDecoder.decode(""));
		Label l2 = new Label(StringDecoder.decode(""));
		Label l3 = new Label(StringDecoder.decode(""));
		Label l4 = new Label(StringDecoder.decode(""));
		Label l5 = new Label(StringDecoder.decode(""));
		Label l6 = new Label(StringDecoder.decode(""));

		l0.addStyleName(StringDecoder.decode(""));
		l1.addStyleName(StringDecoder.decode(""));
		l2.addStyleName(StringDecoder.decode(""));
		l6.addStyleName(StringDecoder.decode(""));
		l3.addStyleName(StringDecoder.decode(""));
		l4.addStyleName(StringDecoder.decode(""));
		l5.addStyleName(StringDecoder.decode(""));
        
        // Column 0 holds only the image in row 0, column 1 holds the seven captions in rows 0 to
        // 6, and column 2 holds the matching values, with the progress bar and the cancel button
        // in rows 7 and 8.
        Grid grid = new Grid(9, 3);
        grid.setWidget(0, 0, new Image(StringDecoder.decode("")));        
        grid.setWidget(0, 1, l0);
        grid.setWidget(1, 1, l1);
        grid.setWidget(2, 1, l2);
        grid.setWidget(3, 1, l3);
        grid.setWidget(4, 1, l4);
        grid.setWidget(5, 1, l5);
        grid.setWidget(6, 1, l6);
        
        grid.setWidget(0,  2, fileNameLabel);
        grid.setWidget(1,  2, fileSizeLabel);
        grid.setWidget(2,  2, transferredLabel);

        grid.setWidget(3,  2, elapsedLabel);
        grid.setWidget(4,  2, detailLabel);
        grid.setWidget(5,  2, extraLabel);
        grid.setWidget(6,  2, percentLabel);
        grid.setWidget(7,  2, progressBar);
        grid.setWidget(8,  2, cancelButton);
        percentLabel.setWidth(StringDecoder.decode(""));
        
        this.setWidget(grid);
        cancelButton.addClickHandler(new ClickHandler() {
			
			@Override
			public void onClick(ClickEvent event) {
				// A cancel click with no file name shown is ignored; otherwise the button caption
				// changes and the handler is asked to abort uploads for that name.
				if (fileNameLabel != null && fileNameLabel.getText().length() > 0) {
					cancelButton.setText(StringDecoder.decode(""));
					FileUploadStatusWindow.this.abortHandler.abortUploads(fileNameLabel.getText());
				}
				
			}
		});
        cancelButton.setStyleName(StringDecoder.decode(""));
	}

	public boolean isRunning() {
		return running;
		
	}

	
	@Override
	public void hide() {
		super.hide();
		running = false;
		if (errorMsg != null && errorMsg.length() > 0) {
			abortHandler.showMessage(StringDecoder.decode(""), errorMsg);
		}
		errorMsg = null;
	}
	/**
	 * Each matching text adds one to the counter, compared ignoring case, and null text is never
	 * counted.
	 */
	public void setFileSizeText(String text) {
		fileSizeLabel.setText(text);
		if (text != null && text.equalsIgnoreCase(StringDecoder.decode(""))) {
			invalidCount++;
		}
		// Once the count is at five, every later call hides again until setRunning clears it: the
		// fifth match hides the popup, and a sixth call with any text hides it again.
		if (invalidCount >= 5) {     // If this number reaches 5, the status window is hid
			hide();
		}
	}
	

	/**
	 * width is doubled for the bar's pixel width at a fixed 12 px height, so 40 gives an 80 by 12
	 * bar; a null, blank or whitespace-only label text is cleared rather than kept.
	 */
	public void setPercentCompleteText(String text, int width, String elapsed, String details, String remaining) {
		progressBar.setPixelSize(width * 2, 12);
		if (elapsed != null && elapsed.trim().length() != 0) {
			elapsedLabel.setText(elapsed);
		} else {
			elapsedLabel.setText("");
		}
		if (details != null && details.trim().length() != 0) {
			detailLabel.setText(details);
		} else {
			detailLabel.setText("");
		}
		if (remaining != null && remaining.trim().length() != 0) {
			extraLabel.setText(remaining);
		} else {
			extraLabel.setText("");
		}
			

		percentLabel.setText(text);
	}
}
