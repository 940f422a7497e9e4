/*
 * Stand-in for org.moxieapps.gwt.uploader.client.events.UploadStartHandler (the GWT upload widget, which no
 * registry serves).
 */
package org.moxieapps.gwt.uploader.client.events;

public interface UploadStartHandler {

    boolean onUploadStart(UploadStartEvent event);
}
