/*
 * Stand-in for org.moxieapps.gwt.uploader.client.events.UploadErrorHandler (the GWT upload widget, which no
 * registry serves).
 */
package org.moxieapps.gwt.uploader.client.events;

public interface UploadErrorHandler {

    boolean onUploadError(UploadErrorEvent event);
}
