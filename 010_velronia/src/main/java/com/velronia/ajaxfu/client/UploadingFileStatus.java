/*
 * Carries a snapshot of one upload's progress from server to client; percentDone is a number, and
 * every other field is a preformatted string the client can show as is. It is Serializable so it
 * can cross the RPC boundary, and its setters store values without checks.
 */
package com.velronia.ajaxfu.client;

import java.io.Serializable;

public class UploadingFileStatus implements Serializable {
    private String fileName;
    private String approximateSize;
    private String transferredSoFar;
    /**
     * In the server's active-item path this fraction and percentDoneString come from the same
     * value, so they agree.
     */
    private double percentDone;
    private String percentDoneString;
    private String timeElapsed;
    private String timeRemaining;
    private String speed;
    
    public void setApproximateSize (String val) {
	approximateSize = val;
    }

    public void setFileName (String name) {
	fileName = name;
    }
    public void setPercentDone (double val) {
	percentDone = val;	
    }
    
    public void setPercentDoneString (String val) {
	percentDoneString  = val;	
    }

    public void setTimeElapsed (String time) {
	timeElapsed = time;
    }
    
    public void setTimeRemaining (String time) {
	timeRemaining = time;
    }
    
    public void setSpeed (String val) {
	speed = val;
    }
    
    public void setTransferredSoFar (String val) {
	transferredSoFar = val;	
    }

    public double getPercentDone() {
	return percentDone;
    }
    
    public String getPercentDoneString() {
	return percentDoneString;
    }
    
    public String getApproximateSize () {
	return approximateSize;
    }

    public String getTransferredSoFar () {
	return transferredSoFar;
    }
    
    public String getFileName () {
	return fileName;
    }

    public String getTimeElapsed() {
	return timeElapsed;
    }
    
    public String getTimeRemaining() {
	return timeRemaining;
    }

    public String getSpeed() {
	return speed;
    }
}
