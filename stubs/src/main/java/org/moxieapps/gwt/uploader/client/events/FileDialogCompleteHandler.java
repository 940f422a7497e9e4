/*
 * Stand-in for org.moxieapps.gwt.uploader.client.events.FileDialogCompleteHandler (the GWT upload widget, which no
 * registry serves).
 */
package org.moxieapps.gwt.uploader.client.events;

public interface FileDialogCompleteHandler {

    boolean onFileDialogComplete(FileDialogCompleteEvent event);
}
