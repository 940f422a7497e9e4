/*
 * Stand-in for org.moxieapps.gwt.uploader.client.events.FileQueueErrorEvent (the GWT upload widget, which no
 * registry serves): the file that failed, why, and the message.
 */
package org.moxieapps.gwt.uploader.client.events;

import org.moxieapps.gwt.uploader.client.File;

public class FileQueueErrorEvent {

    public enum ErrorCode { ZERO_BYTE_FILE,QUEUE_LIMIT_EXCEEDED }

    private final File file;
    private final ErrorCode errorCode;
    private final String message;

    public FileQueueErrorEvent(File file, ErrorCode errorCode, String message) {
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
