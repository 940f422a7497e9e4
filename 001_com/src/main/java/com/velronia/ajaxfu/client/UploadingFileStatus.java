/*
 * Carries one snapshot of an upload's progress from the server to the client. The service's
 * getUploadingFileStatus fills it from the session's upload status, formatting size, transferred
 * amount and percent as display strings. When the session has no upload, it fills the fields with
 * empty strings, defaults and zero instead.
 */
package com.velronia.ajaxfu.client;

import java.io.Serializable;

public class UploadingFileStatus implements Serializable {

    /**
     * Set to the empty string when the session has no upload in progress.
     */
    private String fileName;
    private String approximateSize;
    /**
     * The only numeric field, while percentDoneString holds the same value formatted for display.
     * The no-upload case sets it to 0.
     */
    private double percentDone;
    private String percentDoneString;
    private String transferredSoFar;
    private String speed;
    private String timeRemaining;
    private String timeElapsed;

    public String getApproximateSize() {
        return approximateSize;
    }

    public String getSpeed() {
        return speed;
    }

    public void setPercentDone(double val) {
        this.percentDone = val;
    }

    public String getTransferredSoFar() {
        return transferredSoFar;
    }

    public String getPercentDoneString() {
        return percentDoneString;
    }

    public void setTimeRemaining(String timeRemaining) {
        this.timeRemaining = timeRemaining;
    }

    public void setTransferredSoFar(String transferredSoFar) {
        this.transferredSoFar = transferredSoFar;
    }

    public void setTimeElapsed(String timeElapsed) {
        this.timeElapsed = timeElapsed;
    }

    public String getTimeElapsed() {
        return timeElapsed;
    }

    public String getTimeRemaining() {
        return timeRemaining;
    }

    public double getPercentDone() {
        return this.percentDone;
    }

    public String getFileName() {
        return this.fileName;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public void setPercentDoneString(String percentDoneString) {
        this.percentDoneString = percentDoneString;
    }

    public void setApproximateSize(String approximateSize) {
        this.approximateSize = approximateSize;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
