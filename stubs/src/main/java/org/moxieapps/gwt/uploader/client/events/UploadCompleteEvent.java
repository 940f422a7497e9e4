/*
 * Stand-in for org.moxieapps.gwt.uploader.client.events.UploadCompleteEvent (the GWT upload widget, which no
 * registry serves): the file the Uploader's UploadComplete handler is called for.
 */
package org.moxieapps.gwt.uploader.client.events;

import org.moxieapps.gwt.uploader.client.File;

public class UploadCompleteEvent {

    private final File file;

    public UploadCompleteEvent(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
