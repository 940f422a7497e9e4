/*
 * Stand-in for org.moxieapps.gwt.uploader.client.events.UploadErrorEvent (the GWT upload widget, which no
 * registry serves): the file that failed, why, and the message.
 */
package org.moxieapps.gwt.uploader.client.events;

import org.moxieapps.gwt.uploader.client.File;

public class UploadErrorEvent {

    public enum ErrorCode { HTTP_ERROR,IO_ERROR }

    private final File file;
    private final ErrorCode errorCode;
    private final String message;

    public UploadErrorEvent(File file, ErrorCode errorCode, String message) {
        this.file = file;
        this.errorCode = errorCode;
        this.message = message;
    }

    public File getFile() {
        return file;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
