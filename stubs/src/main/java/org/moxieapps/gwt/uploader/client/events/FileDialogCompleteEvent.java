/*
 * Stand-in for org.moxieapps.gwt.uploader.client.events.FileDialogCompleteEvent (the GWT upload widget,
 * which no registry serves): how many files were just queued, and how many wait in all.
 */
package org.moxieapps.gwt.uploader.client.events;

public class FileDialogCompleteEvent {

    private final int numberOfFilesQueued;
    private final int totalFilesInQueue;

    public FileDialogCompleteEvent(int numberOfFilesQueued, int totalFilesInQueue) {
        this.numberOfFilesQueued = numberOfFilesQueued;
        this.totalFilesInQueue = totalFilesInQueue;
    }

    public int getNumberOfFilesQueued() {
        return numberOfFilesQueued;
    }

    public int getTotalFilesInQueue() {
        return totalFilesInQueue;
    }
}
