/*
 * Stand-in for org.moxieapps.gwt.uploader.client.events.UploadCompleteHandler (the GWT upload widget, which no
 * registry serves).
 */
package org.moxieapps.gwt.uploader.client.events;

public interface UploadCompleteHandler {

    boolean onUploadComplete(UploadCompleteEvent event);
}
