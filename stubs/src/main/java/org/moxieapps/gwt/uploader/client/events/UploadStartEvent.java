/*
 * Stand-in for org.moxieapps.gwt.uploader.client.events.UploadStartEvent (the GWT upload widget, which no
 * registry serves): the file the Uploader's UploadStart handler is called for.
 */
package org.moxieapps.gwt.uploader.client.events;

import org.moxieapps.gwt.uploader.client.File;

public class UploadStartEvent {

    private final File file;

    public UploadStartEvent(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
