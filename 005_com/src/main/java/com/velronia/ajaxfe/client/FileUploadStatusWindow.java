/*
 * Modal progress popup for file uploads; callers fill in its labels through setters while an
 * upload runs. The constructor lays out a 9×3 grid with caption labels in column 1 and value
 * labels in column 2, followed by a progress image and an abort button. Clicking abort forwards
 * the current file-name text to the UploadAbortHandler passed in, and that same handler displays
 * any message stored with setErrorMsg when the popup hides. setRunning starts a run and resets the
 * button and an invalid-size counter, hide clears the running flag, and setFileSizeText can close
 * the popup by itself after repeated matches of one marker value.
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

	private Label fileNameLabel;
	private Label fileSizeLabel;
	private Label transferredLabel;
	private Label percentLabel;
	private Label rateLabel;
	private Label remainingLabel;
	private Label elapsedLabel;
	private Image progressImage;
	private Button abortButton;
	private UploadAbortHandler uploadAbortHandler;
	private String errorMsg;
	private boolean running;
	private int totalInvalids;
	
	public FileUploadStatusWindow(UploadAbortHandler uah) {
		
		totalInvalids = 0;
		
		uploadAbortHandler = null;
		
		fileNameLabel = new Label(StringDecoder.xorDecode(""));
		fileSizeLabel = new Label();				// Will be filled in later
		transferredLabel = new Label();				// Will be filled in later
		percentLabel = new Label();					// Will be filled in later

		rateLabel = new Label();					// Will be filled in later
		remainingLabel = new Label();				// Will be filled in later
		elapsedLabel = new Label();					// Will be filled in later

		progressImage = new Image(StringDecoder.xorDecode(""));
		running = false;		
		abortButton = new Button(StringDecoder.xorDecode(""));
		
		errorMsg = null;

		this.uploadAbortHandler = uah;

		addStyleName(StringDecoder.xorDecode(""));

		progressImage.addStyleName(StringDecoder.xorDecode(""));

		// Outside clicks do not close the popup, and because it is modal, other widgets do not
		// receive them while it is shown.
		setAutoHideEnabled(false);
		setModal(true);
		
		Label filenameTxt = new Label(StringDecoder.xorDecode(""));
		Label sizeTxt = new Label(StringDecoder.xorDecode(""));
		Label transferredTxt = new Label(StringDecoder.xorDecode(""));
		Label ratioTxt = new Label(StringDecoder.xorDecode(""));
		Label rateTxt = new Label(StringDecoder.xorDecode(""));
		Label remainingTxt = new Label(StringDecoder.xorDecode(""));
		Label elapsedTxt = new Label(StringDecoder.xorDecode(""));

		filenameTxt.addStyleName(StringDecoder.xorDecode(""));
		sizeTxt.addStyleName(StringDecoder.xorDecode(""));
		transferredTxt.addStyleName(StringDecoder.xorDecode(""));
		elapsedTxt.addStyleName(StringDecoder.xorDecode(""));
		ratioTxt.addStyleName(StringDecoder.xorDecode(""));
		rateTxt.addStyleName(StringDecoder.xorDecode(""));
		remainingTxt.addStyleName(StringDecoder.xorDecode(""));
		
		Grid grid = new Grid(9, 3);
		grid.setWidget(0, 0, new Image(StringDecoder.xorDecode("")));
		grid.setWidget(0, 1, filenameTxt);
		grid.setWidget(1, 1, sizeTxt);
		grid.setWidget(2, 1, transferredTxt);
		grid.setWidget(3, 1, ratioTxt);
		grid.setWidget(4, 1, rateTxt);
		grid.setWidget(5, 1, remainingTxt);
		grid.setWidget(6, 1, elapsedTxt);
		grid.setWidget(0, 2, fileNameLabel);
		grid.setWidget(1, 2, fileSizeLabel);
		grid.setWidget(2, 2, transferredLabel);
		grid.setWidget(3, 2, rateLabel);
		grid.setWidget(4, 2, remainingLabel);
		grid.setWidget(5, 2, elapsedLabel);
		grid.setWidget(6, 2, percentLabel);
		grid.setWidget(7, 2, progressImage);
		grid.setWidget(8, 2, abortButton);
		
		percentLabel.setWidth(StringDecoder.xorDecode(""));
		
		setWidget(grid);

		// The click is forwarded only when the file-name label holds text. The button text changes
		// at that point, and setRunning restores it.
		abortButton.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
				if (fileNameLabel != null && fileNameLabel.getText().length() > 0) {
					abortButton.setText(StringDecoder.xorDecode(""));
					uploadAbortHandler.abortUploads(fileNameLabel.getText());
				}
			}
		});
		abortButton.setStyleName(StringDecoder.xorDecode(""));
	}
	
	public int getTotalInvalids() { return totalInvalids; }

	public void setTransferredText(String s) {
		transferredLabel.setText(s);
	}

	public void setErrorMsg(String s) {
		errorMsg = s;
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * Resets the invalid counter and the button text on every call, whether b is true or false.
	 */
	public void setRunning(boolean b) {
		totalInvalids = 0;
		abortButton.setText(StringDecoder.xorDecode(""));
		running = b;
	}

	@Override
	public void hide() {
		super.hide();
		running = false;
		if (errorMsg != null && errorMsg.length() > 0)
			uploadAbortHandler.showMessage(StringDecoder.xorDecode(""), errorMsg);	
		errorMsg = null;
	}

	/**
	 * The counter grows across calls until setRunning resets it. The fifth case-insensitive match
	 * hides the popup, every further match calls hide again because the test is >= 5, and null
	 * never counts.
	 */
	public void setFileSizeText(String s) {
		fileSizeLabel.setText(s);
		if( s != null && s.equalsIgnoreCase(StringDecoder.xorDecode(""))) {
			totalInvalids++;
		}
		
		if(totalInvalids >= 5)
			hide();
	}

	public void setFileNameText(String s) {
		fileNameLabel.setText(s);
	}

	public void setPercentCompleteText(String s, int percent, String rate, String remaining, String elapsed) {
		
		// The bar width is twice the percent, so 0 to 100 maps to 0 to 200 pixels at a fixed
		// height of 12; for example, 37 gives 74 pixels.
		int pixels = percent * 2;
		progressImage.setPixelSize(pixels, 12);
		
		// A null or blank value clears the label rather than leaving the previous update's text in
		// place.
		if (rate != null && rate.trim().length() != 0)
			rateLabel.setText(rate);
		else
			rateLabel.setText("");
		
		if (remaining != null && remaining.trim().length() != 0)
			remainingLabel.setText(remaining);
		else
			remainingLabel.setText("");

		if (elapsed != null && elapsed.trim().length() != 0)
			elapsedLabel.setText(elapsed);
		else
			elapsedLabel.setText("");

		percentLabel.setText(s);
	}

	public String getErrorMsg() {
		return errorMsg;
	}

}
