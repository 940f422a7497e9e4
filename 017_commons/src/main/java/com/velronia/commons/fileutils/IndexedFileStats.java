/*
 * Carries two counts that IndexedFile.checkIndexIntegrity fills in: the index entry total, and the
 * deleted count, which is set only when the .dat and .idx delete counts agree.
 */
package com.velronia.commons.fileutils;

public class IndexedFileStats {
    
    /**
     * Set from the index file length divided by eight, after it matches the data record total.
     */
    private long totalMessages;
    private long totalDeletedCount;
    
    public long getTotalMessages() {
        return totalMessages;
    }
    public void setTotalMessages(long totalMessages) {
        this.totalMessages = totalMessages;
    }
    public long getTotalDeletedCount() {
        return totalDeletedCount;
    }
    public void setTotalDeletedCount(long totalDeletedCount) {
        this.totalDeletedCount = totalDeletedCount;
    }

}
