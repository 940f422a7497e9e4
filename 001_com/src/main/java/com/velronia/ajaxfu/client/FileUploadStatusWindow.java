/*
 * Shows the progress of a running upload in a modal popup that does not auto-hide. The constructor
 * lays out the grid of captions and value labels, the progress bar and the abort button, and the
 * setters then overwrite the value labels on each progress report. The running flag is set by
 * setRunning and cleared by hide. setRunning also restarts the invalid-size count that
 * setFileSizeText keeps. The abort button passes the shown file name to the UploadAbortHandler
 * given to the constructor.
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

public class FileUploadStatusWindow extends PopupPanel {

    /**
     * Bar whose width tracks the percentage, while its height stays at 12 pixels.
     */
    private Image progressImage = new Image(StringDecoder.decode(""));
    /**
     * Created and placed in the grid inside the constructor rather than at its declaration, so it
     * is non-null only once construction has finished.
     */
    private Label percentLabel;
    private Label fileNameLabel = new Label(StringDecoder.decode(""));
    private Label fileSizeLabel = new Label();
    private Label transferredLabel = new Label();
    private Label speedLabel = new Label();
    private Label timeRemainingLabel = new Label();
    private Label timeElapsedLabel = new Label();
    /**
     * Receives the abort request and is used only from the button's click handler.
     */
    private UploadAbortHandler abortHandler = null;
    private Button abortButton = new Button("");

    public void setTransferredText(String text) {
        transferredLabel.setText(text);
    }

    private boolean running = false;
    /**
     * Starting or stopping a run restarts the invalid-size count at zero and resets the button
     * text, so reports counted in an earlier run cannot hide the window in the next one.
     */
    public void setRunning(boolean running) {
        this.invalidCount = 0;
        this.abortButton.setText("");
        this.running = running;
    }
    public void setFileNameText(String text) { fileNameLabel.setText(text); }

    /**
     * Also clears running, so isRunning turns false whether the window is closed by a caller or by
     * setFileSizeText.
     */
    public void hide() {
        super.hide();
        this.running = false;
    }

    /**
     * Number of size reports equal to the marker since the last setRunning call, read through
     * getTotalInvalids.
     */
    private int invalidCount = 0;

    public void setFileSizeText(String text) {
        fileSizeLabel.setText(text);

        // Count the reports carrying the invalid size marker and
        // hide the window once five of them have been seen.
        if ( text != null && text.equalsIgnoreCase(StringDecoder.decode("")) ) {
            invalidCount++;
        }
        // The check runs on every call, not only on a match, so once the count reaches five every
        // later size report hides the window again until setRunning resets it.
        if ( invalidCount>= 5 ) {
            hide();
        }
    }

    public int getTotalInvalids() {
        return invalidCount;
    }

    public void setPercentCompleteText(String percentText, int percent,
                                       String speed, String timeRemaining, String timeElapsed) {

        // Two pixels per percent: 25 gives a 50-pixel bar and 100 a 200-pixel one, and the value
        // is used as given without clamping.
        progressImage.setPixelSize(percent*2, 12);

        // A null or blank value clears the label instead of leaving the previous report's text in
        // place, and the next two fields are handled the same way.
        if ( speed == null || speed.trim().length() == 0 ) {
            this.speedLabel.setText("");
        }
        else {
            this.speedLabel.setText(speed);
        }

        if ( timeRemaining == null || timeRemaining.trim().length() == 0 ) {
            this.timeRemainingLabel.setText("");
        }
        else {
            this.timeRemainingLabel.setText(timeRemaining);
        }

        if ( timeElapsed == null || timeElapsed.trim().length() == 0 ) {
            this.timeElapsedLabel.setText("");
        }
        else {
            this.timeElapsedLabel.setText(timeElapsed);
        }
        // Unlike the three fields above, the percent text is set as given with no blank check.
        percentLabel.setText(percentText);
    }

    public FileUploadStatusWindow(UploadAbortHandler handler) {

        this.abortHandler = handler;
        this.addStyleName(StringDecoder.decode(""));
        progressImage.addStyleName(StringDecoder.decode(""));
        // With auto-hide off, only hide closes the window, and being modal it ignores events
        // outside itself while shown.
        this.setAutoHideEnabled(false);
        this.setModal(true);

        Label lblFile = new Label(StringDecoder.decode(""));
        Label lblSize = new Label(StringDecoder.decode(""));
        Label lblTransferred = new Label(StringDecoder.decode(""));
        Label lblSpeed = new Label(StringDecoder.decode(""));
        Label lblTimeRemaining = new Label(StringDecoder.decode(""));
        Label lblTimeElapsed = new Label(StringDecoder.decode(""));
        Label lblPercentDone = new Label(StringDecoder.decode(""));
        lblFile.addStyleName(StringDecoder.decode(""));
        lblSize.addStyleName(StringDecoder.decode(""));
        lblTransferred.addStyleName(StringDecoder.decode(""));
        lblPercentDone.addStyleName(StringDecoder.decode(""));
        lblSpeed.addStyleName(StringDecoder.decode(""));
        lblTimeRemaining.addStyleName(StringDecoder.decode(""));
        lblTimeElapsed.addStyleName(StringDecoder.decode(""));

        // Rows 0-6 pair a caption in column 1 with its value label in column 2, row 7 holds the
        // bar and row 8 the button, and column 0 holds only the image in row 0.
        Grid grid = new Grid (9, 3);
        grid.setWidget(0, 0, new Image(StringDecoder.decode("")));
        grid.setWidget(0, 1, lblFile);
        grid.setWidget(1, 1, lblSize);
        grid.setWidget(2, 1, lblTransferred);
        grid.setWidget(3, 1, lblSpeed);
        grid.setWidget(4, 1, lblTimeRemaining);
        grid.setWidget(5, 1, lblTimeElapsed);
        grid.setWidget(6, 1, lblPercentDone);

        grid.setWidget(0, 2, fileNameLabel);
        grid.setWidget(1, 2, fileSizeLabel);
        grid.setWidget(2, 2, transferredLabel);
        grid.setWidget(3, 2, speedLabel);
        grid.setWidget(4, 2, timeRemainingLabel);
        grid.setWidget(5, 2, timeElapsedLabel);
        grid.setWidget(6, 2, percentLabel = new Label());
        grid.setWidget(7, 2, progressImage);
        grid.setWidget(8, 2, abortButton);

        percentLabel.setWidth(StringDecoder.decode(""));

        this.setWidget(grid);

        abortButton.addClickHandler(new ClickHandler() {
            public void onClick( ClickEvent event ) {

                // No abort is sent while no file name is shown, since the name is what the handler
                // receives.
                if ( fileNameLabel == null || fileNameLabel.getText().length() <= 0 ) {
                    return;
                }
                // The button text changes before the handler runs, and setRunning puts it back.
                abortButton.setText(StringDecoder.decode(""));

                abortHandler.abortUploads(fileNameLabel.getText());
            }
        });
        abortButton.setStyleName(StringDecoder.decode(""));
    }
    /**
     * True between setRunning(true) and the next hide or setRunning(false).
     */
    public boolean isRunning() {
        return running;
    }
}
