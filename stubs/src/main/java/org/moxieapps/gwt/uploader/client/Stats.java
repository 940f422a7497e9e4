/*
 * Stand-in for org.moxieapps.gwt.uploader.client.Stats (the GWT upload widget, which no registry serves):
 * the counts of an Uploader's queue.
 */
package org.moxieapps.gwt.uploader.client;

public class Stats {

    private final int filesQueued;
    private final int uploadsInProgress;

    Stats(int filesQueued, int uploadsInProgress) {
        this.filesQueued = filesQueued;
        this.uploadsInProgress = uploadsInProgress;
    }

    public int getFilesQueued() {
        return filesQueued;
    }

    public int getUploadsInProgress() {
        return uploadsInProgress;
    }
}
