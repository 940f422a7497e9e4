/*
 * Callback that receives a file and an integer percentage for progress reporting.
 */
package com.velronia.commons.contract;

import java.io.File;

public interface AesEncryptionStatus {

    void updateEncryptionStatus(File file, int percentage);
}
