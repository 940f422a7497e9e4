/*
 * Stand-in for org.moxieapps.gwt.uploader.client.events.FileQueueErrorHandler (the GWT upload widget, which no
 * registry serves).
 */
package org.moxieapps.gwt.uploader.client.events;

public interface FileQueueErrorHandler {

    boolean onFileQueueError(FileQueueErrorEvent event);
}
