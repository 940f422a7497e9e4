/*
 * Callback that receives a download's total length, downloaded length and percentage.
 */
package com.velronia.commons.net;

public interface DownloadProgressListener {
    public boolean downloadStatusUpdate(long totalLength, long downloadedLength, int progressPercentage);
}
