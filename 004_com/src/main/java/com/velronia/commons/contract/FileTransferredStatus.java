/*
 * Callback that receives a running byte count as a single long value.
 */
package com.velronia.commons.contract;

public interface FileTransferredStatus {

    void bytesTransferredSoFar(long fileSize);
}
