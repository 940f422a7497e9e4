package com.velronia.syncrify.client;

import java.io.File;

/**
 * Callback used to restore a selected file with rsync.
 */

public interface ClientCallback {
    public boolean restoreSelectedFileWithRsync(File csRoot, StringBuffer sb, BackupFolder pathNode);
}
