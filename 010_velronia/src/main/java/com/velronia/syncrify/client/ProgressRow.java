package com.velronia.syncrify.client;

import static unnamed.StringDecoder.decode;

import com.velronia.commons.util.FileUtil;

/**
 * This class holds the information displayed in one row of a progress table.
 * The internal members correspond to the columns of the row.
 */
public class ProgressRow {
    /**
     * Total size of all the files that are going to be transferred in bytes
     */
    public long totalBytes;

    /**
     * The number of bytes transferred in the send/receive operation in bytes
     */
    public long transferredBytes;

    /**
     * Time elapsed for the entire operation in milliseconds
     */
    public long elapsedMillis;

    /**
     * Total number of files transferred
     */
    public int fileCount;

    /**
     * Total number of files skipped
     */
    public int skippedCount;

    /**
     * Returns a string array with one element corresponding to the columns of the row
     * @return The string array of data including total bytes, transferred bytes,
     * elapsed time, file count and skipped counts
     */
    public String[] toColumns() {
        String[] rc = new String[5];
        rc[0] = FileUtil.format(totalBytes);
        rc[1] = FileUtil.format(transferredBytes);
        if (elapsedMillis == -1) {
            rc[2] = Localizer.getInstance().getMessage(decode(""));
        } else {
            rc[2] = FileUtil.formatDuration(elapsedMillis) + decode("") + FileUtil.formatDuration2(elapsedMillis) + decode("");
        }

        if (fileCount == -1) {
            rc[3] = Localizer.getInstance().getMessage(decode(""));
        } else {
            rc[3] = String.valueOf(this.fileCount);
        }

        if (skippedCount == -1) {
            rc[4] = Localizer.getInstance().getMessage(decode(""));
        } else {
            rc[4] = String.valueOf(this.skippedCount);
        }

        return rc;
    }

    /**
     * Returns the transferred bytes converted by {@link FileUtil#convertBytes(long)}
     * @return The converted value of the transferred bytes
     */
    public long getTransferredBytes() {
        return this.transferredBytes;
    }
}
